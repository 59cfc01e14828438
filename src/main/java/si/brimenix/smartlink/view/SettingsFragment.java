/*
 * Shows and edits the user's profile settings, which live in the userVO held by the SmartLink
 * application object. onCreateView creates userVO if it is missing, binds each value label and
 * attaches click handlers. Auto pause, smart filter, gender and units are switched in place on a
 * tap, while weight and birth year open a text-entry dialog. Each change refreshes the affected
 * labels and then calls saveOrUpdate, which persists userVO only when birth year and weight are
 * both positive. The handlers and dialogs read fields set in onCreateView, so they only work once
 * the view has been created.
 */
package si.brimenix.smartlink.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.SQLException;

import si.pd.vo.User;
import si.brimenix.smartlink.HomeActivity;
import si.brimenix.smartlink.R;
import si.brimenix.smartlink.SmartLink;

public class SettingsFragment extends Fragment {

	/**
	 * Set in onCreateView. Every handler reaches the shared userVO, the database helper and the
	 * workouts adapter through this activity.
	 */
	public HomeActivity homeactivity;
	private Typeface bdcn;
	/**
	 * Gives a 100 ms buzz on each toggle tap, including the unit switch inside the weight dialog.
	 */
	private Vibrator myVib;

	/**
	 * Value labels are kept as fields so click handlers and dialogs can rewrite their text after
	 * userVO changes.
	 */
	private TextView v_Auto_pause;
	private TextView v_Smart_filter_usage;
	private TextView v_Gender;
	private TextView v_Units;
	private TextView v_Weight;
	private TextView v_Birth_year;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no container there is nothing to attach to, so no view is built and the fields and
		// handlers below are never set up.
		if (container == null) {
			return null;
		}
		// The cast requires the host to be a HomeActivity; any other host throws
		// ClassCastException here.
		homeactivity = (HomeActivity) getActivity();

		// load user settings
		if (((SmartLink) homeactivity.getApplication()).userVO == null)
			((SmartLink) homeactivity.getApplication()).userVO = new User(
					homeactivity);

		myVib = (Vibrator) homeactivity
				.getSystemService(Context.VIBRATOR_SERVICE);

		View view = inflater
				.inflate(R.layout.settings_view_fragment, container, false);
		// Loaded once per view creation and reused for every label and for both dialogs, which is
		// why the dialogs depend on onCreateView having run.
		bdcn = Typeface.createFromAsset(homeactivity.getAssets(),
				"fonts/HelveticaNeueLTPro-BdCn.otf");

		((TextView) view.findViewById(R.id.l_Auto_pause)).setTypeface(bdcn);
		((TextView) view.findViewById(R.id.l_Birth_year)).setTypeface(bdcn);
		((TextView) view.findViewById(R.id.l_Gender)).setTypeface(bdcn);
		((TextView) view.findViewById(R.id.l_Units)).setTypeface(bdcn);
		((TextView) view.findViewById(R.id.l_Weight)).setTypeface(bdcn);
		((TextView) view.findViewById(R.id.l_Smart_filter_usage))
				.setTypeface(bdcn);

		v_Smart_filter_usage = ((TextView) view
				.findViewById(R.id.v_Smart_filter_usage));
		v_Smart_filter_usage.setTypeface(bdcn);

		v_Auto_pause = ((TextView) view.findViewById(R.id.v_Auto_pause));
		v_Auto_pause.setTypeface(bdcn);
		v_Gender = ((TextView) view.findViewById(R.id.v_Gender));
		v_Gender.setTypeface(bdcn);
		v_Units = ((TextView) view.findViewById(R.id.v_Units));
		v_Units.setTypeface(bdcn);
		v_Birth_year = ((TextView) view.findViewById(R.id.v_Birth_year));
		v_Birth_year.setTypeface(bdcn);
		v_Weight = ((TextView) view.findViewById(R.id.v_Weight));
		v_Weight.setTypeface(bdcn);

		v_Auto_pause
				.setText(((SmartLink) homeactivity.getApplication()).userVO
						.getAuto_pause_string());
		v_Smart_filter_usage
				.setText(((SmartLink) homeactivity.getApplication()).userVO
						.getSmart_filter_string());

		RelativeLayout rv_Auto_pause = (RelativeLayout) view
				.findViewById(R.id.rv_Auto_pause);
		rv_Auto_pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each toggle first flips the value on userVO, then re-reads its display string,
				// so the label always reflects the model rather than the previous text.
				myVib.vibrate(100);

				((SmartLink) homeactivity.getApplication()).userVO
						.switchAuto_pause();
				v_Auto_pause
						.setText(((SmartLink) homeactivity.getApplication()).userVO
								.getAuto_pause_string());
				saveOrUpdate();
			}
		});

		RelativeLayout rv_Smart_filter = (RelativeLayout) view
				.findViewById(R.id.rv_Smart_filter);
		rv_Smart_filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myVib.vibrate(100);

				((SmartLink) homeactivity.getApplication()).userVO
						.switchSmart_filter_usage();
				v_Smart_filter_usage
						.setText(((SmartLink) homeactivity.getApplication()).userVO
								.getSmart_filter_string());
				saveOrUpdate();
			}
		});

		v_Gender.setText(((SmartLink) homeactivity.getApplication()).userVO
				.getGender_string());
		RelativeLayout rv_Gender = (RelativeLayout) view
				.findViewById(R.id.rv_Gender);
		rv_Gender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myVib.vibrate(100);

				((SmartLink) homeactivity.getApplication()).userVO.switchGender();
				v_Gender.setText(((SmartLink) homeactivity.getApplication()).userVO
						.getGender_string());
				saveOrUpdate();
			}
		});

		v_Units.setText(((SmartLink) homeactivity.getApplication()).userVO
				.getUnit_string());
		RelativeLayout rv_Units = (RelativeLayout) view
				.findViewById(R.id.rv_Units);
		rv_Units.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myVib.vibrate(100);

				((SmartLink) homeactivity.getApplication()).userVO.switchUnit();
				v_Units.setText(((SmartLink) homeactivity.getApplication()).userVO
						.getUnit_string());
				// Switching units also refreshes the weight label, so the weight is shown again
				// with text read after the switch.
				v_Weight.setText(((SmartLink) homeactivity.getApplication()).userVO
						.getWeight_string());
				saveOrUpdate();
			}
		});

		v_Birth_year.setText(((SmartLink) homeactivity.getApplication()).userVO
				.getBirthYear_string());
		RelativeLayout rv_Birth_year = (RelativeLayout) view
				.findViewById(R.id.rv_Birth_year);
		rv_Birth_year.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Birth year and weight take typed input, so these rows open dialogs that update
				// their own labels and save on OK.
				enterYearOfBirthDialog();
			}
		});

		v_Weight.setText(((SmartLink) homeactivity.getApplication()).userVO
				.getWeight_string());
		RelativeLayout rv_Weight = (RelativeLayout) view
				.findViewById(R.id.rv_Weight);
		rv_Weight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterWeightdialog();
			}
		});

		return view;
	}

	/**
	 * Called after every edit. The write is skipped until both required values are positive. For
	 * example, birth year 1985 with weight 0 writes nothing, but the adapter is still notified. An
	 * SQLException is only printed, and the in-memory change to userVO remains.
	 */
	private void saveOrUpdate() {
		try {
			// only persist once birth year and weight are both set
			if (((SmartLink) homeactivity.getApplication()).userVO.getBirthYear() > 0
					&& ((SmartLink) homeactivity.getApplication()).userVO.getWeight() > 0) {
				// Inserts userVO if it has no stored row yet, otherwise updates that row.
				homeactivity.dbHelper.getUserDAO().createOrUpdate(
						((SmartLink) homeactivity.getApplication()).userVO);
			}
			((SmartLink) homeactivity.getApplication()).workoutsAdapter
					.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void enterWeightdialog() {
		// The dialog reuses the generic text-entry layout. The unit label beside the field is made
		// visible only here.
		final Dialog dialog = new Dialog(homeactivity, R.style.normalDialog);

		dialog.setContentView(R.layout.dialog_textentry_view);

		// Set dialog title
		dialog.setTitle(getString(R.string.EnterYourWeight) + " "
				+ ((SmartLink) homeactivity.getApplication()).userVO.getUnit_string());
		final EditText e_textentry = (EditText) dialog
				.findViewById(R.id.e_text);

		// Prefills the field only when a weight is already set, and selects it so typing replaces
		// the old value.
		if (((SmartLink) homeactivity.getApplication()).userVO.getWeight() > 0) {
			e_textentry
					.setText(((SmartLink) homeactivity.getApplication()).userVO
							.getWeightNumber_string());
			e_textentry.selectAll();
		}

		e_textentry.setTypeface(bdcn);

		final TextView tv_text = (TextView) dialog.findViewById(R.id.tv_text);
		tv_text.setTypeface(bdcn);
		tv_text.setVisibility(View.VISIBLE);
		tv_text.setText(((SmartLink) homeactivity.getApplication()).userVO.getUnit_string());
		// Tapping the unit switches units for the whole profile at once. It updates the fragment
		// labels and the dialog title and saves immediately, so the change stays even if the
		// dialog is later cancelled. The number already typed in the field is left as it is.
		tv_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myVib.vibrate(100);

				((SmartLink) homeactivity.getApplication()).userVO.switchUnit();
				v_Units.setText(((SmartLink) homeactivity.getApplication()).userVO
						.getUnit_string());
				v_Weight.setText(((SmartLink) homeactivity.getApplication()).userVO
						.getWeight_string());
				dialog.setTitle(getString(R.string.EnterYourWeight) + " "
						+ ((SmartLink) homeactivity.getApplication()).userVO.getUnit_string());
				tv_text.setText(((SmartLink) homeactivity.getApplication()).userVO.getUnit_string());
				saveOrUpdate();
			}
		});

		Button okButton = (Button) dialog.findViewById(R.id.btnOK);
		okButton.setTypeface(bdcn);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input, or a number too large for an int, keeps the dialog open with an
				// error; any other text is parsed as a whole number before saving.
				if (e_textentry.getText().toString().length() > 0) {
					// Only whole numbers are accepted. For example, "72" stores 72, while "72.5"
					// fails to parse, shows the error and keeps the dialog open.
					try {
						((SmartLink) homeactivity.getApplication()).userVO.setWeight(Integer
								.parseInt(e_textentry.getText().toString()));
					} catch (NumberFormatException e) {
						e_textentry.setError(getString(R.string.alert_something_went_wrong));
						return;
					}
					v_Weight.setText(((SmartLink) homeactivity.getApplication()).userVO
							.getWeight_string());
					saveOrUpdate();
					// The dialog closes only after a successful parse and the save attempt.
					dialog.dismiss();
				} else {
					e_textentry.setError(getString(R.string.error_empty_field));
				}
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
		cancelButton.setTypeface(bdcn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel discards the typed text. Nothing on userVO changes unless the unit label
				// was tapped before.
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Uses the same layout as the weight dialog, but the unit label is left in its layout state
	 * and only the year field is used.
	 */
	public void enterYearOfBirthDialog() {

		final Dialog dialog = new Dialog(homeactivity, R.style.normalDialog);

		dialog.setContentView(R.layout.dialog_textentry_view);

		// Set dialog title
		dialog.setTitle(getString(R.string.EnterYourBirthYear));
		final EditText e_textentry = (EditText) dialog
				.findViewById(R.id.e_text);

		// A birth year of 0 or less counts as unset, so the field starts empty.
		if (((SmartLink) homeactivity.getApplication()).userVO.getBirthYear() > 0) {
			e_textentry
					.setText(((SmartLink) homeactivity.getApplication()).userVO
							.getBirthYear_string());
			e_textentry.selectAll();
		}

		e_textentry.setTypeface(bdcn);

		Button okButton = (Button) dialog.findViewById(R.id.btnOK);
		okButton.setTypeface(bdcn);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only the length is checked. For example, "1985" is accepted and stored as 1985,
				// while "85" or "19850" shows the birth-year error and keeps the dialog open.
				if (e_textentry.getText().toString().length() == 4) {
					((SmartLink) homeactivity.getApplication()).userVO.setBirthYear(Integer
							.parseInt(e_textentry.getText().toString()));
					v_Birth_year
							.setText(((SmartLink) homeactivity.getApplication()).userVO
									.getBirthYear_string());
					// Saving can still be skipped here if no weight has been entered yet. The new
					// year then lives only in userVO until a weight is also set.
					saveOrUpdate();
					dialog.dismiss();
				} else {
					e_textentry
							.setError(getString(R.string.error_birth_year_field));
				}
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
		cancelButton.setTypeface(bdcn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing without OK leaves the stored birth year unchanged.
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
