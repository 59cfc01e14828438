/*
 * Loads the raw EULA resource into a string and shows it in a full-screen dialog that cannot be
 * cancelled. The dialog has two buttons, agree and exit. Agreeing stores eulaAccepted=true in the
 * default shared preferences, dismisses the dialog and calls the HomeActivity's startApp. Exiting
 * dismisses the dialog and finishes the activity. show must run first, because generateDialog
 * displays whatever is in message.
 */
package si.pd.eula;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import si.brimenix.smartlink.HomeActivity;
import si.brimenix.smartlink.R;

public class Eula {

	private SharedPreferences preferences;
	String message = "";
	Dialog messagedialog;

	int one;

	HomeActivity ctx;

	Typeface bdcn;

	public Eula(HomeActivity ctx) {
		this.ctx = ctx;
		
		//get saved preferences (if exist)
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		// one holds the pixel size of 1 dp on this display, truncated by the cast; a density of
		// 1.5 gives 1, and a density of 2.0 gives 2.
		one = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				this.ctx.getResources().getDisplayMetrics());

		bdcn = Typeface.createFromAsset(this.ctx.getAssets(),
				"fonts/HelveticaNeueLTPro-BdCn.otf");
	}

	public void show() {

		try {
			InputStream is = ctx.getResources().openRawResource(R.raw.eula);

			int size = is.available();

			// Read the entire EULA into a buffer
			byte[] buffer = new byte[size];
			// Reads into a buffer sized by available() in one read call.
			is.read(buffer);
			is.close();
			// Bytes are decoded with the platform default charset.
			message = new String(buffer);
			generateDialog();

		} catch (IOException e) {
			// A failed read is rethrown unchecked, so no dialog is shown.
			throw new RuntimeException(e);
		}

	}

	private void generateDialog() {

		messagedialog = new Dialog(ctx, R.style.windowslessDialog);
		messagedialog.setContentView(R.layout.eula_view);
		// Without cancel, back or an outside tap cannot close it; the user has to pick one of the
		// two buttons.
		messagedialog.setCancelable(false);

		TextView init_text = (TextView) messagedialog
				.findViewById(R.id.init_text);

		LinearLayout button_holder = (LinearLayout) messagedialog
				.findViewById(R.id.button_holder);
		button_holder.setVisibility(View.VISIBLE);

		init_text.setText(message);

		init_text.setTextSize(18);

		Button left = (Button) messagedialog.findViewById(R.id.btnLeft);
		left.setText(ctx.getString(R.string.IAGREE));
		left.setTypeface(bdcn);

		Button right = (Button) messagedialog.findViewById(R.id.btnRight);
		right.setText(ctx.getString(R.string.EXIT));
		right.setTypeface(bdcn);

		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				messagedialog.dismiss();
				ctx.finish();
			}
		});

		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("eulaAccepted", true);

				// commit writes synchronously, so the accepted flag is stored before startApp
				// runs.
				editor.commit();

				messagedialog.dismiss();

				ctx.startApp();
			}
		});
		// The layout params copy the dialog window's current attributes, override only width and
		// height to MATCH_PARENT, and are applied once the dialog has been shown.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(messagedialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		messagedialog.show();
		messagedialog.getWindow().setAttributes(lp);
		messagedialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
}
