/*
 * Stores a user through the settings page, writes three workouts straight through a new DBHelper,
 * then starts HomeActivity again, because startApp reads the workouts only when the activity is
 * created. The diary rows must follow the started column downward and show loads in the user's
 * current unit.
 */
package si.brimenix.smartlink;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import java.util.Date;

import org.junit.Test;

import si.pd.model.DBHelper;
import si.pd.vo.User;
import si.pd.vo.Workout;

/** The diary lists the saved workouts, newest first. */
public class DiaryTest extends AppTest {


	@Test
	public void savedWorkoutsAreListedNewestFirstInTheUsersUnit() throws Exception {
		startHomeWithUser(80);
		DBHelper db = new DBHelper(app());
		User user = db.getUserDAO().queryForAll().get(0);
		// The started timestamps go in out of order: the second workout has the largest and the
		// third the smallest.
		db.getWorkoutDAO().create(new Workout(12, 100, 120, 20, 1200, 300, 60, 360, new Date(1700000000000L), user));
		db.getWorkoutDAO().create(new Workout(8, 50, 60, 25, 400, 125, 3600, 3725, new Date(1750000000000L), user));
		db.getWorkoutDAO().create(new Workout(5, 40, 45, 30, 200, 60, 0, 60, new Date(1600000000000L), user));

		HomeActivity home = startHome();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals(android.text.format.DateFormat.getDateFormat(home).format(new Date(1750000000000L)), text(newest.findViewById(R.id.d_date)));
		// The newest row is the second workout: its total_time of 3725 s reads "1:02:05", and its
		// total load of 400 kg fills d_3.
		assertEquals("1:02:05", text(newest.findViewById(R.id.d_total_time)));
		assertEquals("8", text(newest.findViewById(R.id.d_rep)));
		assertEquals("400 kg", text(newest.findViewById(R.id.d_3)));
		assertEquals("12", text(list.getAdapter().getView(1, null, list).findViewById(R.id.d_rep)));
		assertEquals("5", text(list.getAdapter().getView(2, null, list).findViewById(R.id.d_rep)));

		app().userVO.switchUnit();
		// After switchUnit the same 400 kg becomes 400 * 2.2046 = 881.84, truncated to 881;
		// getView is called again so the row is built anew.
		assertEquals("881 lbs", text(list.getAdapter().getView(0, null, list).findViewById(R.id.d_3)));
	}
}
