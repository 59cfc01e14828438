/*
 * Shows the statistics of the workout just recorded and lets the user save it to the database,
 * dismiss it, export the recorded points to a file, or post a summary to their Facebook feed.
 * onCreate takes the current workout and user from the application object, wires the four buttons
 * and fills the text views with values converted to the user's unit. Sharing runs publishOnFbWall,
 * which opens a session and fetches the user, then publishStory, which checks for publish
 * permission and posts asynchronously. Exporting goes through saveAsDialog, which validates the
 * file name, and then saveMeasurement. Save and dismiss both clear the application's current
 * workout and finish the activity with a result.
 */
package si.brimenix.smartlink;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import si.pd.export.ExportMeasurement;
import si.pd.model.DBHelper;
import si.pd.vo.User;
import si.pd.vo.Workout;

public class SummaryActivity extends SherlockActivity {

	/**
	 * Bundle key under which onSaveInstanceState writes the pending-reauthorization flag.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * The workout and user are read from the application in onCreate; every summary text and the
	 * posted description are built from them, so both must be set before this activity starts.
	 */
	Workout w;
	User u;
	public MainActivity mainactivity;

	/**
	 * Selectors passed to saveAsDialog and saveMeasurement; they choose both the file extension
	 * and the export method.
	 */
	private final static int SAVE_TYPE_EXPORT_XLS = 0;
	private final static int SAVE_TYPE_EXPORT_CSV = 1;

	private UiLifecycleHelper uiHelper;
	private TextView shareResult;
	private GraphUser fbuser;

	private TextView s_max_load;
	private TextView s_rep;

	private TextView s_average_load;
	private TextView s_workout_time;

	private TextView s_rest_time;
	private TextView s_rpm;

	private TextView s_total_load;
	private TextView s_total_time;

	private Button btnSaveWorkout;
	private Button btnDismisWorkout;

	private Button shareButton;
	private Button btnExportWorkout;

	private DBHelper dbHelper;
	/**
	 * The permission publishStory needs before posting, compared against the session's granted
	 * permissions with isSubsetOf.
	 */
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");
	/**
	 * Set to true when publishStory has to ask for publish permission, and written to the saved
	 * instance state.
	 */
	private boolean pendingPublishReauthorization = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		w = ((SmartLink) getApplication()).workoutVO;
		u = ((SmartLink) getApplication()).userVO;
		// The callback field is initialised when the object is constructed, so it is already set
		// here; uiHelper.onCreate gets the saved state so the session can be restored.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setCustomView(R.layout.actionbar_home);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// Loaded once and applied to all four buttons below.
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/HelveticaNeueLTPro-BdCn.otf");
		// The layout must be set before any findViewById call below, or those lookups return null.
		super.setContentView(R.layout.workout_summary);

		dbHelper = new DBHelper(this);

		btnSaveWorkout = (Button) findViewById(R.id.btnSaveWorkout);
		btnDismisWorkout = (Button) findViewById(R.id.btnDismisWorkout);
		shareButton = (Button) findViewById(R.id.shareButton);
		btnExportWorkout = (Button) findViewById(R.id.btnExportWorkout);

		// Saving stores the workout if it is not in the database yet, puts it at the top of the
		// shared list and copies that list back to the application. It then clears the
		// application's current workout so a later summary cannot pick it up again. A workout
		// that the database refuses stays here, so it can be saved again or exported.
		btnSaveWorkout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// A SQLException returns early, so the adapter and the application's workout
					// list stay unchanged.
					dbHelper.getWorkoutDAO().createIfNotExists(
							((SmartLink) getApplication()).workoutVO);
				} catch (SQLException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(),
							getString(R.string.alert_something_went_wrong),
							Toast.LENGTH_SHORT).show();
					return;
				}
				((SmartLink) getApplication()).workoutsAdapter.insert(
						((SmartLink) getApplication()).workoutVO, 0);

				((SmartLink) getApplication()).workouts = ((SmartLink) getApplication()).workoutsAdapter.workouts;
				((SmartLink) getApplication()).workoutVO = null;

				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		btnExportWorkout.setTypeface(font);
		btnExportWorkout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The export button always requests the XLS format; saveAsDialog derives the file
				// extension from it.
				saveAsDialog(SAVE_TYPE_EXPORT_XLS);
			}
		});
		shareButton.setTypeface(font);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Publishing only starts with a connection; the status text replaces the share
				// button until a failure callback brings the button back.
				if (isNetworkAvailable()) {

					shareResult.setText(getString(R.string.PUBLISHING_PLEASE_WAIT));
					shareResult.setVisibility(View.VISIBLE);
					shareButton.setVisibility(View.GONE);
					publishOnFbWall();
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.turn_on_internet_conn),
							Toast.LENGTH_LONG).show();
				}

			}
		});

		btnSaveWorkout.setTypeface(font);
		btnDismisWorkout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((SmartLink) getApplication()).workoutVO = null;
				// Dismissing writes nothing to the database; the workout is only dropped from the
				// application.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		btnDismisWorkout.setTypeface(font);

		s_rep = (TextView) findViewById(R.id.s_rep);
		s_average_load = (TextView) findViewById(R.id.s_average_load);
		s_workout_time = (TextView) findViewById(R.id.s_workout_time);

		s_rest_time = (TextView) findViewById(R.id.s_rest_time);
		s_max_load = (TextView) findViewById(R.id.s_max_load);
		s_rpm = (TextView) findViewById(R.id.s_rpm);
		s_total_load = (TextView) findViewById(R.id.s_total_load);
		s_total_time = (TextView) findViewById(R.id.s_total_time);
		shareResult = (TextView) findViewById(R.id.shareResult);

		// Load values are converted for the user and suffixed with the unit string, e.g. a
		// converted maximum of 80 with unit string "kg" shows "80 kg".
		s_rep.setText(w.rep.toString());
		s_average_load.setText(w.getConvertetAverageValue(u) + " "
				+ u.getUnit_string());
		s_workout_time.setText(w.getWorkoutTime());
		s_rest_time.setText(w.getRestTime());
		s_max_load.setText(w.getConvertetMaxValue(u) + " " + u.getUnit_string());
		s_rpm.setText(w.rpm.toString());
		s_total_load.setText(w.getConvertetTotalLoadValue(u) + " "
				+ u.getUnit_string());
		s_total_time.setText(w.getTotalTime());
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; with no active
	 * network the info is null and the result is false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();

		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public void publishOnFbWall() {
		// Passing true allows the login screen to be shown; the callback chains an opened session
		// into the /me request and then publishStory.
		Session.openActiveSession(this, true, new Session.StatusCallback() {

			// callback when session changes state
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {

				if (session.isOpened()) {
					// make request to the /me API
					Request.executeMeRequestAsync(session,
							new Request.GraphUserCallback() {
								// callback after Graph API response with user
								// object
								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									if (user != null) {
										// Kept so publishStory can put the first name into the
										// caption.
										fbuser = user;
										publishStory();

									}
								}
							});
				} else {
					// OPENING is skipped because login is still in progress; only a finished,
					// unopened state that carries an exception restores the share button and shows
					// the error.
					if (state != SessionState.OPENING) {
						if (exception != null) {
							shareResult.setVisibility(View.GONE);
							shareButton.setVisibility(View.VISIBLE);
							shareButton
									.setText(getString(R.string.PUBLISH_ON_FB_WALL));
							Toast.makeText(
									getApplicationContext(),
									"Smart Link can't login to your account... Please try again...",
									Toast.LENGTH_SHORT).show();
							Toast.makeText(getApplicationContext(),
									exception.getMessage(), Toast.LENGTH_LONG)
									.show();
						}
					}

				}
			}
		});
	}

	/**
	 * Maps session states to the status text; an opened session shows the share button, while a
	 * closed one hides it with INVISIBLE, which keeps its space in the layout.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.equals(SessionState.OPENING)) {
			shareResult.setText(getString(R.string.CONNECTING_TO_FB_PLEASE_WAIT));
		} else if (state.equals(SessionState.OPENED)) {
			shareResult.setText(getString(R.string.PUBLISHING_PLEASE_WAIT));
		}

		if (state.isOpened()) {
			shareButton.setVisibility(View.VISIBLE);

		} else if (state.isClosed()) {

			shareButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Handed to UiLifecycleHelper in onCreate, so lifecycle-driven session changes reach
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private void publishStory() {
		Session session = Session.getActiveSession();
		// With no active session the method does nothing.
		if (session != null) {

			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			// Without publish permission it asks for it and returns, so no post is sent during
			// this call.
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			}

			Bundle postParams = new Bundle();
			postParams.putString("name", "Smart Link");
			String desc = "";
			// With a fetched user the caption uses their first name and third-person wording;
			// otherwise it falls back to first-person text.
			if (fbuser != null) {
				postParams.putString(
						"caption",
						fbuser.getFirstName()
								+ " has done training with Smart Link!");
				// With a converted total of 1200 and unit string "kg", desc begins "He just did
				// 1200 kg of heavy lifting :)".
				desc = "He just did " + w.getConvertetTotalLoadValue(u) + " "
						+ u.getUnit_string() + " of heavy lifting :)";
				desc += "\r\nHis maximal load was " + w.getConvertetMaxValue(u)
						+ " " + u.getUnit_string() + "!";
			} else {
				postParams.putString("caption",
						"Train and test yourself with Smart Link!");
				desc = "I just did " + w.getConvertetTotalLoadValue(u) + " "
						+ u.getUnit_string() + " of heavy lifting :)";
				desc += "\r\nMy maximal load was " + w.getConvertetMaxValue(u)
						+ " " + u.getUnit_string() + "!";
			}
			// The description lines are joined with CRLF.
			desc += "\r\nDo you like it?";
			postParams.putString("description", desc);
			postParams.putString("link", "http://www.trainer-app.example");
			postParams
					.putString("picture",
							"http://www.trainer-app.example/wp-content/uploads/2013/05/smartlink_ic_launcher.png");

			Request.Callback callback = new Request.Callback() {
				public void onCompleted(Response response) {
					// The post is reported as published only when a graph object arrives and no
					// error is attached; every other outcome restores the share button and shows
					// toasts.
					GraphObject go = response.getGraphObject();

					FacebookRequestError error = response.getError();

					// Simply check if we got Graph Object
					if (go != null) {

						JSONObject graphResponse = go.getInnerJSONObject();
						try {
							graphResponse.getString("id");
						} catch (JSONException e) {
						}

						if (error != null) {
							shareResult.setVisibility(View.GONE);
							shareButton.setVisibility(View.VISIBLE);
							shareButton
									.setText(getString(R.string.PUBLISH_ON_FB_WALL));
							Toast.makeText(getApplicationContext(),
									getString(R.string.alert_something_went_wrong),
									Toast.LENGTH_SHORT).show();
							Toast.makeText(getApplicationContext(),
									error.getErrorMessage(), Toast.LENGTH_SHORT)
									.show();

						} else {
							shareResult
									.setText(getString(R.string.PUBLISHED_ON_FB));
						}
					} else {
						shareResult.setVisibility(View.GONE);
						shareButton.setVisibility(View.VISIBLE);
						shareButton
								.setText(getString(R.string.PUBLISH_ON_FB_WALL));
						Toast.makeText(getApplicationContext(),
								getString(R.string.alert_something_went_wrong),
								Toast.LENGTH_SHORT).show();
						if (error != null) {
							Toast.makeText(getApplicationContext(),
									error.getErrorMessage(), Toast.LENGTH_SHORT)
									.show();
						}

					}
				}
			};

			// The post goes to the user's feed as a POST of the params bundle; RequestAsyncTask
			// sends it off the UI thread and then invokes the callback above.
			Request request = new Request(session, "me/feed", postParams,
					HttpMethod.POST, callback);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}

	}

	/**
	 * Returns true when every element of subset is in superset; an empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The flag is written before uiHelper adds its own session state to the same bundle.
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result of the login or permission screen to the active session so it can
		// finish opening or granting.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is consumed, so the user has to leave through save or dismiss;
		// repeated events from a held key fall through to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * An unknown type leaves the extension empty, so the dialog shows just "." and the file name
	 * ends in a dot.
	 */
	public void saveAsDialog(final int type) {
		String tlast = "";
		switch (type) {
		case SAVE_TYPE_EXPORT_XLS:
			tlast = ExportMeasurement.XLS;
			break;
		case SAVE_TYPE_EXPORT_CSV:
			tlast = ExportMeasurement.CSV;
			break;
		}

		final String last = tlast;

		final Dialog addDialog = new Dialog(this, R.style.normalDialog);
		addDialog.setContentView(R.layout.dialog_save_as_view);
		addDialog.setTitle(getString(R.string.SaveAsTitle));

		final EditText etitle = (EditText) addDialog.findViewById(R.id.e_filename);
		TextView extension = (TextView) addDialog.findViewById(R.id.extension_name);

		extension.setText("." + tlast);

		// The default file name is the current local time, year-month-day followed by hour, minute
		// and second joined with underscores.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
		Calendar cal = Calendar.getInstance();
		etitle.setText(dateFormat.format(cal.getTime()));

		Button addButton = (Button) addDialog.findViewById(R.id.btnAdd);
		Button cancelButton = (Button) addDialog.findViewById(R.id.btnCancel);
		Button clearButton = (Button) addDialog.findViewById(R.id.btnClear);

		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				etitle.setText("");
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addDialog.dismiss();
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty name sets an error on the field, and so does a name whose file already
				// exists under the app and measurement folders of external storage; in both cases
				// the dialog stays open.
				if (etitle.getText().toString().length() > 0) {
					String filename = Environment.getExternalStorageDirectory()
							+ "/" + getString(R.string.app_dir) + "/"
							+ getString(R.string.measurement_dir) + "/"
							+ etitle.getText().toString() + "." + last;
					File tempfile = new File(filename);

					// Only this branch exports and closes the dialog.
					if (!tempfile.exists()) {

						saveMeasurement(type, etitle.getText().toString());
						addDialog.dismiss();

					} else {
						etitle.setError(getString(R.string.file_exsists));
					}
				} else {
					etitle.setError(getString(R.string.error_empty_field));
				}

			}
		});

		addDialog.show();
	}

	private void saveMeasurement(int saveType, String filename) {
		// ExportMeasurement receives only the base name typed in the dialog, and both formats
		// write the points held by the application; an unknown saveType writes nothing.
		ExportMeasurement export = new ExportMeasurement(this, filename);

		switch (saveType) {
		case SAVE_TYPE_EXPORT_XLS:
			export.exportToXLS(((SmartLink) getApplication()).points);
			break;
		case SAVE_TYPE_EXPORT_CSV:
			export.exportToCSV(((SmartLink) getApplication()).points);
			break;
		}

	}
}
