/*
 * Runs a live workout screen fed by a Bluetooth force sensor. Startup loads the first stored user
 * in the background, then builds a two-page pager (data circle and chart) and connects to the
 * sensor by the last saved address or through a device picker. BlueToothService reports state
 * changes and received bytes through mHandler on the UI thread, and parseData turns each
 * "\r\n"-terminated frame into a force sample for the shared Exercise, the circle bar, the chart
 * and the battery gauge. at_type records the connection phase so that a dropped link opens the
 * right dialog, and finishing publishes the workout on the SmartLink application object.
 */
package si.brimenix.smartlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import si.pd.bluetooth.BlueToothService;
import si.pd.copatibility.Commons;
import si.pd.model.DBHelper;
import si.pd.vo.DataPoint;
import si.pd.vo.Exercise;
import si.pd.vo.ExercisePatternVO;
import si.pd.vo.User;
import si.brimenix.smartlink.view.Battery;
import si.brimenix.smartlink.view.ChartFragment;
import si.brimenix.smartlink.view.ChartView;
import si.brimenix.smartlink.view.CircleBar;
import si.brimenix.smartlink.view.DataFragment;
import si.brimenix.smartlink.view.DeviceListActivity;
import si.brimenix.smartlink.view.PagerAdapter;

public class MainActivity extends SherlockFragmentActivity {
	/**
	 * Connection phase; starts at AT_OFF, and after a disconnect AT_CONNECTING or
	 * AT_CONNECTION_LOST decides which dialog is shown.
	 */
	private int at_type = AT_OFF;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Values of msg.what handled by mHandler; MESSAGE_WRITE, MESSAGE_READ_EVENT and MESSAGE_TOAST
	 * are accepted but do nothing there.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_READ_EVENT = 6;

	private String mConnectedDeviceName = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BlueToothService mBlueToothService = null;

	int screen_width = 0;
	int screen_height = 0;
	int commandsheight = 0;
	Typeface bdcn;

	int j = 0;
	String btdevicename = "";

	private PagerAdapter mPagerAdapter;
	LinearLayout actionBarView, commands;
	public CircleBar circleBar;
	public ChartView chartView;
	ImageView bt_connected;
	Battery battery;


	ImageView s_indicator_1, s_indicator_2;

	/**
	 * Values taken by at_type.
	 */
	public static final int AT_IDLE=0;
	public static final int AT_START=1;
	public static final int AT_STOP=2;
	public static final int AT_GET_DATA=3;
	public static final int AT_SET_DATA=4;
	public static final int AT_SET_WRITE_DATA=5;
	public static final int AT_WRITE_DATA=6;
	public static final int AT_CONNECTING=7;
	public static final int AT_CONNECTION_LOST=8;

	public static final int AT_OFF=-1;


	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	/**
	 * Preference keys for the last connected device; they are written on STATE_CONNECTED and read
	 * back by CheckBT to reconnect without the picker.
	 */
	private static String BT_ADDRESS = "btaddress";
	private static String BT_DEVICE_NAME = "btdevice";
	private SharedPreferences myPrefs;

	/**
	 * A frame from the sensor ends with stopbit, and its fields are split on separator.
	 */
	private static String stopbit = "\r\n";
	private static String separator = ";";

	private BluetoothDevice btdevice;
	/**
	 * Holds received text until a "\r\n" terminator arrives; parseData consumes one frame and
	 * keeps the unfinished text after the last terminator.
	 */
	StringBuilder bigBuffer = new StringBuilder();
	/**
	 * Receives BlueToothService callbacks on the main thread, so every view and dialog change here
	 * runs on the UI thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
					// On connect, the device is remembered, the link icon is shown, and a paused
					// exercise continues.
					case BlueToothService.STATE_CONNECTED:
						setStatus(getString(R.string.bt_title_connected_to) + " " + mConnectedDeviceName);
						// Saves the address and name so that the next CheckBT(false) connects
						// straight to this device.
						SharedPreferences.Editor e = myPrefs.edit();
						e.putString(BT_ADDRESS, btdevice.getAddress());
						e.putString(BT_DEVICE_NAME, btdevice.getName());
						e.commit();
						bt_connected.setVisibility(View.VISIBLE);
						at_type=AT_IDLE;
						if(exercise!=null && exercise.isPaused()){
							resumeExercise();
						}
						dialogDismiss();

						break;
					// Marks AT_CONNECTING so that a following STATE_NONE is reported as a failed
					// connection.
					case BlueToothService.STATE_CONNECTING:
					setStatus(getString(R.string.bt_title_connecting)+" "+btdevicename);
					dialogMessage(getString(R.string.bt_title_connecting)+" "+btdevicename);
					at_type=AT_CONNECTING;
					break;

					// Handled exactly like STATE_NONE.
					case 1:
					case BlueToothService.STATE_NONE: // not connected
						setStatus(getString(R.string.bt_title_not_conected));
						dialogDismiss();
						// Stops the service's work but keeps the instance, so a later CheckBT
						// reuses it.
						clearBTService();
						// A started exercise is paused once and the phase becomes
						// AT_CONNECTION_LOST; the at_type check keeps a second STATE_NONE from
						// pausing it again.
						if(at_type!=AT_CONNECTION_LOST && exercise!=null && exercise.isStarted()){
							exercise.pause();
							at_type=AT_CONNECTION_LOST;
						}

						// Lost link offers Reconnect, failed connect offers Retry; any other phase
						// shows no dialog.
						if(at_type==AT_CONNECTION_LOST) {
							dialogConnectionlost(getString(R.string.bt_connection_lost));
						}else if(at_type==AT_CONNECTING) {
							connectionFailed(getString(R.string.bt_connection_failed));
						}
						// Reset so that a later disconnect starts from a neutral phase.
						at_type=AT_OFF;


						break;
					}
					break;
				case MESSAGE_WRITE:
					break;
				case MESSAGE_READ:
					// msg.obj holds the received bytes and msg.arg1 how many of them are valid.
					byte[] readBuf=(byte[])msg.obj;
					// Parsing problems end up here and do not escape the Handler.
					try {
						// Samples arriving while the exercise is paused are dropped rather than
						// buffered.
						if(!exercise.isPaused()){
							parseData(readBuf,msg.arg1);
						}
					}catch (Exception e1) {
						e1.printStackTrace();
					}
					break;

				case MESSAGE_READ_EVENT:
				break;

				case MESSAGE_DEVICE_NAME:
					mConnectedDeviceName = msg.getData().getString(
							DEVICE_NAME);
					break;
				case MESSAGE_TOAST:
					break;
				}
			}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen and screen kept on for the whole workout.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The initializing layout stays up until AsyncLoadData has finished and loadMainView
		// replaces it.
		setContentView(R.layout.initializing);
		new AsyncLoadData().execute();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(chartView!=null){
			chartView.onClose();
		}
		if(circleBar!=null){
			circleBar.onClose();
		}
	}
	/**
	 * A screen closed without Stop or Exit still drops the link; the Handler's pending messages
	 * go with it, so no dialog opens on the closed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearBTConnection();
		mHandler.removeCallbacksAndMessages(null);
	}
	DBHelper dbHelper;

	public User userVO;
	/**
	 * Reads users off the UI thread, then builds the UI in onPostExecute on the UI thread.
	 */
	class AsyncLoadData extends AsyncTask<Void, Integer, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			dbHelper = new DBHelper(MainActivity.this);
			try {
				List<User> listofusers=dbHelper.getUserDAO().queryForAll();
				// Only the first stored user is used; with no users, userVO stays null.
				if(listofusers.size()>0){
					userVO=listofusers.get(0);

					userVO.ctx=MainActivity.this;
					((SmartLink)getApplication()).userVO=userVO;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				// After finish() the code still closes the helper, and onPostExecute still runs.
				finish();
			}
			dbHelper.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// initData must come first, because loadMainView and the views it creates rely on
			// bdcn, myPrefs and mBluetoothAdapter.
			initData();
			loadMainView();
		}
	}
	/**
	 * Loads the bold font, opens the "settings" preferences and gets the Bluetooth adapter,
	 * finishing the activity when the device has none.
	 */
	void initData(){
		bdcn = Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeueLTPro-BdCn.otf");
		myPrefs = getSharedPreferences("settings", MODE_PRIVATE);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	/**
	 * Puts the custom action bar (link icon, battery) in place, swaps in the main layout, measures
	 * the screen, then builds the pager that needs those sizes.
	 */
	void loadMainView(){
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.actionbar);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bt_connected=(ImageView) actionBar.getCustomView().findViewById(
				R.id.bt_connected);
		battery=(Battery) actionBar.getCustomView().findViewById(
				R.id.battery);
		super.setContentView(R.layout.activity_main);
		commands=(LinearLayout) findViewById(R.id.commands);
		updateView();
		initialisePaging();
	}

	private void updateView() {
		// Pixels in one dp, used as a unit for margins.
		one = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		commandsheight = getResources().getDimensionPixelSize(R.dimen.commandsHeight);
		screen_width = Commons.getScreenWidth(this);
		screen_height = Commons.getScreenHeight(this);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Picker cancelled or Bluetooth refused ends the activity; a device chosen connects, and
		// Bluetooth enabled re-runs CheckBT.
		switch (requestCode) {

			case REQUEST_CONNECT_DEVICE_SECURE:

			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data);
			} else {
				finish();
			}
			break;
			case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				CheckBT(false);
			} else {
				Toast.makeText(this, R.string.bt_alert_required,
				Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		}
	}

	/**
	 * Connects to the address returned by DeviceListActivity; the outcome arrives later as
	 * STATE_CONNECTED or STATE_NONE in mHandler.
	 */
	private void connectDevice(Intent data) {
		String address = data.getExtras().getString(
				DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		btdevice = mBluetoothAdapter.getRemoteDevice(address);
		btdevicename = btdevice.getName();
		try {
			mBlueToothService.connect(btdevice);
		} catch (Exception e) {
			e.toString();
		}
	}
	TextView lcal,tcal,ltime,ttime,lrpm,trpm,laverage,taverage;
	int one;
	/**
	 * Binds the data page's views, wires the Stop and Resume buttons, creates a fresh Exercise and
	 * starts connecting.
	 */
	public void initCircleView(View view) {
		if(view!=null){
			updateView();
			// The circle bar is looked up only once and keeps the user set at that time.
			if(circleBar==null){
				circleBar = (CircleBar) view.findViewById(R.id.cbar);
				circleBar.setUserVO(userVO);
			}
			// Any exception while binding these views is caught and dropped, leaving the fields
			// that come after it null.
			try {
			s_indicator_1 = (ImageView) findViewById(R.id.s_indicator_1);
			s_indicator_2 = (ImageView) findViewById(R.id.s_indicator_2);
			lcal=(TextView) view.findViewById(R.id.lcal);
			tcal=(TextView) view.findViewById(R.id.tcal);
			ltime=(TextView) view.findViewById(R.id.ltime);
			ttime=(TextView) view.findViewById(R.id.ttime);
			lrpm=(TextView) view.findViewById(R.id.lrpm);
			trpm=(TextView) view.findViewById(R.id.trpm);
			laverage=(TextView) view.findViewById(R.id.laverage);
			taverage=(TextView) view.findViewById(R.id.taverage);

			tcal.setTypeface(bdcn);
			ttime.setTypeface(bdcn);
			lcal.setTypeface(bdcn);
			ltime.setTypeface(bdcn);
			laverage.setTypeface(bdcn);
			taverage.setTypeface(bdcn);
			lrpm.setTypeface(bdcn);
			trpm.setTypeface(bdcn);

			btnStopEnd=(Button) findViewById(R.id.btnStopEnd);
			btnResume=(Button) findViewById(R.id.btnResume);

			btnStopEnd.setTypeface(bdcn);
			btnResume.setTypeface(bdcn);
			}catch (Exception e) {
			}
		}

		// Stop saves the workout and closes the screen, but only when an exercise exists.
		if(btnStopEnd!=null){
			btnStopEnd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(exercise!=null){
						finishExercise();
						finish();
					}
				}
			});
		}
		if(btnResume!=null){
			btnResume.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resumeExercise();
				}
			});
		}

		// Each call replaces exercise; force must exceed 20 before parseData starts it.
		ExercisePatternVO exercisePatternVO=new ExercisePatternVO();
		exercisePatternVO.setStart_treshold(20);
		exercise=new Exercise(ttime, tcal, trpm, taverage,userVO,exercisePatternVO);
		// Starts the Bluetooth flow only after the exercise exists, because incoming data and
		// state changes use it.
		CheckBT(false);
	}

	Button btnStopEnd,btnResume;
	public Exercise exercise;
	/**
	 * When Resume is showing, the Stop label is put back and Resume hidden; btnResume must have
	 * been bound by initCircleView first.
	 */
	public void resumeExercise(){
		if(btnResume.getVisibility()==View.VISIBLE){
			btnStopEnd.setText(getString(R.string.STOP));
			btnResume.setVisibility(View.GONE);
		}
		exercise.resume();
	}
	/**
	 * Stops the exercise and stores its workout and points on the application object for other
	 * screens.
	 */
	public void finishExercise(){
		if(exercise!=null){
			exercise.stop();
			((SmartLink) getApplication()).workoutVO= exercise.getWorkout();
			((SmartLink) getApplication()).points=	exercise.getPoints();
			// RESULT_OK only when at least one repetition was counted; with an exercise but no
			// reps, the result is left as it was.
			if(exercise.getRepTotal()>0){
				setResult(Activity.RESULT_OK);
			}
		}else{
			setResult(Activity.RESULT_CANCELED);
		}
		// The link is dropped on every path, and the service is set to null.
		clearBTConnection();
	}
	/**
	 * Sizes the chart to the screen: e.g. width 720 with one = 2 gives 720 - 10 = 710, and the
	 * height is the screen minus the command bar.
	 */
	public void initChartView(View view) {
		if(view!=null){
			updateView();
			if(chartView==null){chartView = (ChartView) view.findViewById(R.id.chart);}
			try {
				int chartw = screen_width-one*5;
				int charth= screen_height-commandsheight;
				chartView.setLayoutParams(new LinearLayout.LayoutParams(chartw,
						charth));
				chartView.setDim(chartw, charth,userVO);
			}catch (Exception e) {}
		}
	}
	/**
	 * Asks to enable Bluetooth, makes sure the service exists, then connects to the saved device
	 * or, when button is true or no address is saved, opens the picker.
	 */
	public void CheckBT(boolean button) {
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Stops here; onActivityResult calls CheckBT(false) again once Bluetooth is on.
			return;
		}
		if (mBlueToothService == null) {
			setupBTService();
		}
		String address = myPrefs.getString(BT_ADDRESS, "");
		btdevicename = myPrefs.getString(BT_DEVICE_NAME, "");

		// An empty saved address (length 0) fails the length check and leads to the picker.
		if (address.length() > 3 && !button) {
			btdevice = mBluetoothAdapter.getRemoteDevice(address);
			try {
				mBlueToothService.connect(btdevice);
			} catch (Exception e) {
				e.toString();
			}
		} else {
			Intent intent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(intent, REQUEST_CONNECT_DEVICE_SECURE);
		}
	}

	private final void setStatus(String text) {
	}

	/**
	 * The service reports to mHandler, which ties its callbacks to this activity.
	 */
	private void setupBTService() {
		mBlueToothService = new BlueToothService(this, mHandler);
	}
	/**
	 * Hides the link icon as well; used by mHandler on STATE_NONE.
	 */
	private void clearBTService() {
		bt_connected.setVisibility(View.GONE);
		if (mBlueToothService != null) {
			mBlueToothService.stopAll();
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press is consumed, so leaving goes through the Stop or Exit buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	Fragment dataFragment;
	List<Fragment> fragments;
	/**
	 * Page 0 is DataFragment and page 1 ChartFragment; the pager fills the screen above the
	 * command bar.
	 */
	private void initialisePaging() {
		fragments = new Vector<Fragment>();
		dataFragment = new DataFragment();
		fragments.add(dataFragment);
		fragments.add(Fragment.instantiate(this,	ChartFragment.class.getName()));

		this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(),	fragments);

		ViewPager pager = (ViewPager) findViewById(R.id.mainviewpager);
		int cheight=screen_height-commandsheight;
		pager.setLayoutParams(new LinearLayout.LayoutParams(screen_width,	cheight));
		pager.setAdapter(this.mPagerAdapter);

		// Lights the indicator for the selected page and dims the other.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == 0) {
					s_indicator_1.setImageResource(R.drawable.screen_1);
					s_indicator_2.setImageResource(R.drawable.screen_0);
				} else {
					s_indicator_1.setImageResource(R.drawable.screen_0);
					s_indicator_2.setImageResource(R.drawable.screen_1);
				}
			}
		});
	}
	/**
	 * Force that counts as 100% on the circle bar.
	 */
	private int max_force=300;
	/**
	 * Appends the chunk, and when it contains "\r\n", handles the first complete frame
	 * "force;battery;".
	 */
	public void parseData(byte[] readBuf,int len){
		String value =new String(readBuf, 0, len);
		bigBuffer.append(value);
		String[] splitvalue = bigBuffer.toString().split(stopbit);
		// Only a newly received chunk that contains the terminator starts parsing; otherwise the
		// text waits in bigBuffer.
		if (value.indexOf(stopbit)>= 0) {
			// split drops trailing empty strings, so "412;87;" would give two fields; with "N/A"
			// appended it gives "412", "87", "N/A" and passes the length-3 check.
			String frame = splitvalue[0] + "N/A";
			String[] fields = frame.split(separator);


			if(fields.length==3 && isOK(fields[0])){
				// The cast applies before the division: "412.7" gives 412 / 2 = 206.
				Integer force=(int) Double.parseDouble(fields[0])/2;
				
				// The exercise starts on the first force above the start threshold (20 here).
				if(!exercise.isStarted() && force>exercise.exercisePatternVO.getStart_treshold()){
					exercise.start();
				}

				if(exercise.isStarted()){
					// Integer percent of max_force: 206 * 100 / 300 = 68.
					int proc=force*100/max_force;
					if(circleBar!=null){
						// The sample is recorded only while the circle bar exists.
						DataPoint dp=new DataPoint(force);
						exercise.add(dp);
						exercise.addPoint(dp);
						circleBar.setData(proc,exercise);
					}
					if(chartView!=null){
						// The chart receives the exercise's converted last value, not the raw
						// force.
						chartView.addPoint(exercise.getConvertedLastValue());
					}
				}


				// Battery level is shown only when it lies between 0 and 100.
				if(isOK(fields[1])){int blevel=(int) Double.parseDouble(fields[1]);if(blevel>=0 && blevel<=100){battery.setProc(blevel);}}
			}

			// Only the unfinished text after the last "\r\n" is carried over; any further complete
			// frames are discarded.
			bigBuffer = new StringBuilder(bigBuffer.substring(bigBuffer.lastIndexOf(stopbit) + stopbit.length()));
		}
	}
	/**
	 * Passes the value through the background step and sets it on circleBar on the UI thread.
	 */
	class AsynAddPoint extends AsyncTask<Integer, Void, Integer>{
	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Integer doInBackground(Integer... param) {
		return param[0];
	}

	@Override
	protected void onPostExecute(Integer proc) {
		circleBar.setProc(proc);
	}
}
	/**
	 * True for plain decimals such as "12" or "-3.5"; "1.", ".5", "+2" and "1e3" fail.
	 */
	boolean isOK(String val){
		return val.length() > 0 && isNumeric(val);
	}
	public static boolean isNumeric(String str)
	{
	  return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}

	/**
	 * Id of the exit confirmation built in onCreateDialog.
	 */
	private static final int DIALOG_EXIT = 1;
	/**
	 * One shared dialog; each dialog method dismisses the one showing before it replaces it.
	 */
	Dialog messagedialog;
	/**
	 * Shows a full-screen, non-cancellable message using the initializing layout, without buttons.
	 */
	public void dialogMessage(String message){
		if(messagedialog!=null){
			if(messagedialog.isShowing()){
				messagedialog.dismiss();
			}
		}
		messagedialog = new Dialog(this,R.style.windowslessDialog);
		messagedialog.setCancelable(false);
		messagedialog.setContentView(R.layout.initializing);
		TextView init_text=(TextView) messagedialog.findViewById(R.id.init_text);
		init_text.setText(message);
		// Width and height are set on a copy of the window attributes so the dialog covers the
		// whole screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(messagedialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		messagedialog.show();
		messagedialog.getWindow().setAttributes(lp);
		messagedialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * Connection failed: Retry opens the device picker and Exit saves the workout and closes the
	 * screen.
	 */
	public void connectionFailed(String message){
		if(messagedialog!=null){
			if(messagedialog.isShowing()){
				messagedialog.dismiss();
			}
		}
		messagedialog = new Dialog(this,R.style.windowslessDialog);
		messagedialog.setContentView(R.layout.initializing);
		messagedialog.setCancelable(false);
		TextView init_text=(TextView) messagedialog.findViewById(R.id.init_text);
		LinearLayout button_holder=(LinearLayout) messagedialog.findViewById(R.id.button_holder);
		button_holder.setVisibility(View.VISIBLE);
		init_text.setText(message);
		Button left=(Button) messagedialog.findViewById(R.id.btnLeft);
		left.setText(getString(R.string.RETRY));
		left.setTypeface(bdcn);
		Button right=(Button) messagedialog.findViewById(R.id.btnRight);
		right.setText(getString(R.string.EXIT));
		right.setTypeface(bdcn);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messagedialog.dismiss();
				finishExercise();
				finish();
			}
		});
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messagedialog.dismiss();
				// With true, CheckBT skips the saved address and shows the picker.
				CheckBT(true);
			}
		});
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(messagedialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		messagedialog.show();
		messagedialog.getWindow().setAttributes(lp);
		messagedialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * Link lost during an exercise: Reconnect tries the saved device and Exit saves the workout
	 * and closes the screen.
	 */
	public void dialogConnectionlost(String message){
		if(messagedialog!=null){
			if(messagedialog.isShowing()){
				messagedialog.dismiss();
			}
		}
		messagedialog = new Dialog(this,R.style.windowslessDialog);
		messagedialog.setContentView(R.layout.initializing);
		messagedialog.setCancelable(false);
		TextView init_text=(TextView) messagedialog.findViewById(R.id.init_text);
		LinearLayout button_holder=(LinearLayout) messagedialog.findViewById(R.id.button_holder);
		button_holder.setVisibility(View.VISIBLE);
		init_text.setText(message);
		Button left=(Button) messagedialog.findViewById(R.id.btnLeft);
		left.setText(getString(R.string.RECONECT));
		left.setTypeface(bdcn);
		Button right=(Button) messagedialog.findViewById(R.id.btnRight);
		right.setText(getString(R.string.EXIT));
		right.setTypeface(bdcn);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messagedialog.dismiss();
				finishExercise();
				finish();
			}
		});
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messagedialog.dismiss();
				// With false, CheckBT first tries the saved address again.
				CheckBT(false);
			}
		});
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(messagedialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		messagedialog.show();
		messagedialog.getWindow().setAttributes(lp);
		messagedialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	public void dialogDismiss(){
		if(messagedialog!=null){
			if(messagedialog.isShowing()){
				messagedialog.dismiss();
			}
		}
	}
	/**
	 * Exit drops the Bluetooth link and closes the screen; Cancel only closes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case DIALOG_EXIT:
			AlertDialog.Builder builderExit = new AlertDialog.Builder(this);
			builderExit.setTitle(R.string.dialog_exit_app_title);
			builderExit.setMessage(R.string.dialog_exit_app_message_on_back_press);
			builderExit.setCancelable(false)
				.setPositiveButton(R.string.EXIT,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						clearBTConnection();
						finish();
					}
				}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
			return builderExit.create();
		}
		return null;
	}
	/**
	 * Unlike clearBTService, this discards the service, so the next CheckBT creates a new one
	 * bound to mHandler.
	 */
	public void clearBTConnection(){
		if(mBlueToothService!=null){
			mBlueToothService.stopAll();
			mBlueToothService=null;
		}
	}
}
