/*
 * Starts HomeActivity with fresh preferences: the licence dialog shows its text and both buttons,
 * and no page exists yet. Agreeing stores "eulaAccepted", dismisses the dialog and builds the
 * pages, and a second start skips the licence. Refusing finishes the activity and stores nothing.
 */
package si.brimenix.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The licence on the first start. */
public class LicenceTest extends AppTest {

	@Test
	@Config(qualifiers = "xhdpi")
	public void firstStartShowsLicenceAndIAgreeStartsTheApp() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Dialog eula = dialog();
		assertTrue(eula.isShowing());
		assertTrue(((TextView) eula.findViewById(R.id.init_text)).getText().toString().contains("LICENCE AGREEMENT"));
		// At xhdpi with the default font scale, 18sp is 36 px, so this check can tell sp from px,
		// which a run at scale 1 could not.
		assertEquals("18sp", 18 * home.getResources().getDisplayMetrics().scaledDensity,
				((TextView) eula.findViewById(R.id.init_text)).getTextSize(), 0.1f);
		assertEquals("I AGREE", ((TextView) eula.findViewById(R.id.btnLeft)).getText().toString());
		assertEquals("EXIT", ((TextView) eula.findViewById(R.id.btnRight)).getText().toString());
		// No content view is set yet, so the start control cannot be found.
		assertNull(home.findViewById(R.id.btnStart));

		eula.findViewById(R.id.btnLeft).performClick();
		idle();
		assertFalse(eula.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("eulaAccepted", false));
		assertTrue(home.findViewById(R.id.btnStart).isShown());

		// Clears the record of the latest dialog, so the null below means the second start opened
		// no dialog.
		ShadowDialog.reset();
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(dialog());
		assertNotNull(again.findViewById(R.id.btnStart));
	}

	@Test
	public void exitClosesTheApp() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		dialog().findViewById(R.id.btnRight).performClick();
		assertTrue(home.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("eulaAccepted", false));
	}
}
