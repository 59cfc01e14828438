/*
 * Entry activity: onCreate either runs startApp straight away, when the "eulaAccepted" preference
 * is set, or shows the licence and leaves the screen empty. startApp loads the first stored user
 * and all workouts into the SmartLink application object, where the pages read them, and builds a
 * three-page pager. initViews wires the start control, which opens MainActivity for a result, and
 * onActivityResult turns a successful result into the summary screen.
 */
package si.brimenix.smartlink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import si.pd.eula.Eula;
import si.pd.model.DBHelper;
import si.pd.vo.User;
import si.brimenix.smartlink.view.DiaryFragment;
import si.brimenix.smartlink.view.HomeFragment;
import si.brimenix.smartlink.view.PagerAdapter;
import si.brimenix.smartlink.view.SettingsFragment;

/**
 * The app's start: shows the licence until it is accepted, then pages the home, diary and
 * settings screens.
 */
public class HomeActivity extends SherlockFragmentActivity {

	/**
	 * Request code that onActivityResult checks again.
	 */
	private static final int REQUEST_WORKOUT = 1;
	/**
	 * Index of SettingsFragment, the third fragment that startApp adds.
	 */
	private static final int PAGE_SETTINGS = 2;

	public DBHelper dbHelper;
	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new DBHelper(this);
		// The other branch sets no content view, so pager stays null and R.id.btnStart does not
		// exist until startApp runs.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("eulaAccepted", false)) {
			startApp();
		} else {
			new Eula(this).show();
		}
	}

	/**
	 * Loads the first stored user and the workouts, newest first, into SmartLink and shows the
	 * pages.
	 */
	public void startApp() {
		SmartLink app = (SmartLink) getApplication();
		try {
			// Only the first user in the table is used; with none, userVO keeps its earlier value.
			List<User> listofusers = dbHelper.getUserDAO().queryForAll();
			if (listofusers.size() > 0) {
				app.userVO = listofusers.get(0);
				app.userVO.ctx = this;
			}
			// Passing false to orderBy sorts descending, so the largest started timestamp comes
			// first. On SQLException the pages are still built with whatever was loaded before the
			// failure.
			app.workouts = dbHelper.getWorkoutDAO().queryBuilder().orderBy("started", false).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		setContentView(R.layout.activity_home);
		// The list order fixes the page indexes: 0 home, 1 diary, 2 settings.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(new HomeFragment());
		// The diary sits between home and settings, so it is built whenever either shows.
		fragments.add(new DiaryFragment());
		fragments.add(new SettingsFragment());
		pager = (ViewPager) findViewById(R.id.homeviewpager);
		pager.setAdapter(new PagerAdapter(getSupportFragmentManager(), fragments));
	}

	/**
	 * A workout needs a stored user, so until there is one the start control opens the settings.
	 */
	public void initViews(View view) {
		view.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User userVO = ((SmartLink) getApplication()).userVO;
				// An ID above zero marks a user that has been stored; without one the start
				// control only turns the pager.
				if (userVO != null && userVO.getID() > 0) {
					startActivityForResult(new Intent(HomeActivity.this, MainActivity.class), REQUEST_WORKOUT);
				} else {
					pager.setCurrentItem(PAGE_SETTINGS);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a cancelled workout, opens no summary.
		if (requestCode == REQUEST_WORKOUT && resultCode == Activity.RESULT_OK) {
			startActivity(new Intent(this, SummaryActivity.class));
		}
	}
}
