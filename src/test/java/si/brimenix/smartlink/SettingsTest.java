/*
 * Drives the settings page of HomeActivity through clicks: four toggles, the weight and birth-year
 * dialogs, and storing the user in the database. settingsPage turns the home pager to its third
 * page and lets the looper run, and toggle clicks a row and reads back the text beside it. The
 * first test fixes the order the app needs: the user reaches the database only once a birth year
 * has been given as well, and after app().userVO is cleared, a new start shows the stored values
 * again.
 */
package si.brimenix.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;

import si.pd.model.DBHelper;
import si.pd.vo.User;

/** The settings page. */
public class SettingsTest extends AppTest {

	static HomeActivity settingsPage(HomeActivity home) {
		((ViewPager) home.findViewById(R.id.homeviewpager)).setCurrentItem(2);
		idle();
		return home;
	}


	/**
	 * row is the clickable row; value is the text view whose new text is returned.
	 */
	static String toggle(HomeActivity home, int row, int value) {
		home.findViewById(row).performClick();
		return text(home.findViewById(value));
	}

	@Test
	public void togglesAndDialogsSetTheUserWhoIsStoredOnceComplete() throws Exception {
		HomeActivity home = settingsPage(startHome());
		assertEquals("On", text(home.findViewById(R.id.v_Auto_pause)));
		assertEquals("Off", toggle(home, R.id.rv_Auto_pause, R.id.v_Auto_pause));
		assertEquals("On", text(home.findViewById(R.id.v_Smart_filter_usage)));
		assertEquals("Off", toggle(home, R.id.rv_Smart_filter, R.id.v_Smart_filter_usage));
		assertEquals("Male", text(home.findViewById(R.id.v_Gender)));
		assertEquals("Female", toggle(home, R.id.rv_Gender, R.id.v_Gender));
		assertEquals("kg", text(home.findViewById(R.id.v_Units)));
		assertEquals("lbs", toggle(home, R.id.rv_Units, R.id.v_Units));
		// Switching to lbs before any weight is entered shows the weight as a dash with the new
		// unit.
		assertEquals("- lbs", text(home.findViewById(R.id.v_Weight)));

		home.findViewById(R.id.rv_Weight).performClick();
		Dialog weight = dialog();
		// An empty entry and an oversized number each put an error on the field and keep the
		// dialog open; only 176 closes it.
		enter(weight, "");
		assertEquals(home.getString(R.string.error_empty_field), ((EditText) weight.findViewById(R.id.e_text)).getError());
		assertTrue(weight.isShowing());
		enter(weight, "99999999999");
		assertEquals(home.getString(R.string.alert_something_went_wrong), ((EditText) weight.findViewById(R.id.e_text)).getError());
		assertTrue(weight.isShowing());
		enter(weight, "176");
		assertFalse(weight.isShowing());
		assertEquals("176 lbs", text(home.findViewById(R.id.v_Weight)));
		DBHelper db = new DBHelper(home);
		assertEquals("not stored without a birth year", 0, db.getUserDAO().queryForAll().size());

		home.findViewById(R.id.rv_Birth_year).performClick();
		Dialog year = dialog();
		// Three digits are refused with the birth-year error, while four are accepted and complete
		// the user.
		enter(year, "198");
		assertEquals(home.getString(R.string.error_birth_year_field), ((EditText) year.findViewById(R.id.e_text)).getError());
		enter(year, "1985");
		assertEquals("1985", text(home.findViewById(R.id.v_Birth_year)));
		List<User> users = db.getUserDAO().queryForAll();
		assertEquals(1, users.size());
		// The stored weight is 176 lbs converted and truncated to 79, and auto pause is stored
		// off, as toggled above.
		assertEquals(79, users.get(0).getCalculatedWeight());
		assertFalse(users.get(0).getAuto_pause());

		// A restart loads the stored user.
		app().userVO = null;
		home = settingsPage(startHome());
		assertEquals("176 lbs", text(home.findViewById(R.id.v_Weight)));
		assertEquals("1985", text(home.findViewById(R.id.v_Birth_year)));
		assertEquals("Female", text(home.findViewById(R.id.v_Gender)));
		assertEquals("Off", text(home.findViewById(R.id.v_Smart_filter_usage)));
	}

	@Test
	public void startWithoutAStoredUserShowsTheSettings() {
		HomeActivity home = startHome();
		// No weight or birth year has been given, so no user is stored; Start therefore switches
		// to the settings page and starts no activity.
		home.findViewById(R.id.btnStart).performClick();
		assertEquals(2, ((ViewPager) home.findViewById(R.id.homeviewpager)).getCurrentItem());
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
