/*
 * Reads the launcher class name from the package manager's launch intent, builds that activity
 * with the same intent, runs the main looper, and then prints either the latest showing dialog or
 * the activity's window. print walks the view tree depth first and skips any view that is not
 * VISIBLE, along with its whole subtree.
 */
package si.brimenix.smartlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: starts the manifest's launcher activity as a launcher would and prints the texts of
 * its first screen. Run it with `mvn test -Dtest=Start`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns null when the manifest declares no launcher, so the
		// run relies on the manifest having one.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Idling lets posted work, such as a dialog shown on start, finish before the screen is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog may already be dismissed, hence the isShowing checks before its window
		// is chosen.
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("== " + launcher.getSimpleName() + (dialog != null && dialog.isShowing() ? ", dialog" : "") + " ==");
		print(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
	}

	static void print(View view) {
		// INVISIBLE and GONE both stop here, so the children of a hidden group are never printed,
		// even if they are visible themselves.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextView subclasses such as buttons print too; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
