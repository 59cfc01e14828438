/*
 * Shared base for the Robolectric tests: helpers that start HomeActivity, accept the licence,
 * store a user through the settings page, start MainActivity from the start control, answer the
 * device picker and write sensor frames into the shadowed socket. Work done on the app's Bluetooth
 * threads reaches the screen only through the main looper, so helpers that wait keep idling the
 * looper instead of asserting at once. Tests chain the helpers: startHomeWithUser, then workout,
 * then stopWorkout, and summary() runs the whole chain for one repetition.
 */
package si.brimenix.smartlink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowDialog;

import si.brimenix.smartlink.view.DeviceListActivity;

/**
 * Drives the app as a user would: starts the launcher, agrees to the licence, fills in the
 * settings, starts a workout and plays the sensor's part on the shadowed Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * The picker returns this address and sensorSocket uses it, so the app and the test meet on
	 * one device.
	 */
	static final String SENSOR = "00:11:22:33:44:55";

	SmartLink app() {
		return (SmartLink) RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work that ends on other threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds with a 10 ms sleep each, about five seconds, before the last check
		// fails with "timed out".
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Starts the launcher activity and agrees to the licence when it shows. */
	HomeActivity startHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The latest dialog may be one already dismissed, so it is clicked only while it is
		// showing; once the licence is accepted, a later start shows none.
		Dialog eula = dialog();
		if (eula != null && eula.isShowing()) {
			eula.findViewById(R.id.btnLeft).performClick();
		}
		idle();
		return home;
	}

	static void enter(Dialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.e_text)).setText(text);
		dialog.findViewById(R.id.btnOK).performClick();
	}

	/** Sets the weight and birth year on the settings page, which stores the user. */
	HomeActivity startHomeWithUser(int weight) {
		HomeActivity home = startHome();
		((ViewPager) home.findViewById(R.id.homeviewpager)).setCurrentItem(2);
		idle();
		home.findViewById(R.id.rv_Weight).performClick();
		// Each settings row opens a text dialog, and enter fills and confirms the latest one.
		enter(dialog(), "" + weight);
		home.findViewById(R.id.rv_Birth_year).performClick();
		enter(dialog(), "1985");
		((ViewPager) home.findViewById(R.id.homeviewpager)).setCurrentItem(0);
		idle();
		return home;
	}

	Intent workoutIntent;
	ActivityController<MainActivity> workoutController;

	/** Presses the start control and builds the MainActivity it asks for. */
	MainActivity startWorkout(HomeActivity home) throws Exception {
		// The start control starts MainActivity only when a stored user exists, so the caller must
		// have set one up first, for example with startHomeWithUser. The intent is kept so that
		// stopWorkout can hand the result back under the same request.
		home.findViewById(R.id.btnStart).performClick();
		workoutIntent = shadowOf(home).getNextStartedActivityForResult().intent;
		workoutController = Robolectric.buildActivity(MainActivity.class, workoutIntent).setup();
		final MainActivity main = workoutController.get();
		// The helpers that follow read main.exercise, so they wait until MainActivity has built
		// it.
		waitFor(() -> main.exercise != null);
		return main;
	}

	/** Presses Stop and hands MainActivity's result back; gives what HomeActivity starts then. */
	Intent stopWorkout(HomeActivity home, MainActivity main) {
		// Drains the activities started earlier, so the one returned below is only what handling
		// this result starts.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		main.findViewById(R.id.btnStopEnd).performClick();
		// HomeActivity starts SummaryActivity only for RESULT_OK under its workout request code,
		// so a null return means the workout did not end with OK.
		shadowOf(home).receiveResult(workoutIntent, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
		return shadowOf(home).getNextStartedActivity();
	}

	/** A workout of the given frames, after the timer has counted some workout time. */
	MainActivity workout(HomeActivity home, String[]... sets) throws Exception {
		bluetoothOn();
		MainActivity main = startWorkout(home);
		pickSensor(main, true);
		for (String[] frames : sets) {
			feed(frames);
		}
		Thread.sleep(150);
		idle();
		return main;
	}

	HomeActivity home;

	/** A workout of one repetition, stopped, and the summary that HomeActivity opens for it. */
	SummaryActivity summary() throws Exception {
		home = startHomeWithUser(80);
		Intent summary = stopWorkout(home, workout(home, rep()));
		return Robolectric.buildActivity(SummaryActivity.class, summary).setup().get();
	}

	/** The texts that a view draws. */
	static List<String> drawnTexts(View view) {
		// The shadow canvas records each text draw call, and they are read back in order.
		Canvas canvas = new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadow.extract(canvas);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			texts.add(drawn.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	static void bluetoothOn() {
		// Call this before startWorkout; pickSensor then expects MainActivity's next activity
		// started for a result to be the device picker.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Answers the device picker with the sensor, and waits until the link is up if asked to. */
	static void pickSensor(final MainActivity main, boolean wait) throws Exception {
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertTrue(picker.getComponent().getClassName().equals(DeviceListActivity.class.getName()));
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, SENSOR));
		if (wait) {
			waitFor(() -> connected(main));
		}
	}

	static boolean connected(MainActivity main) {
		// pickSensor waits until this icon in MainActivity's action bar is shown, the sign that
		// the link is up.
		return main.getSupportActionBar().getCustomView().findViewById(R.id.bt_connected).isShown();
	}

	static BluetoothSocket sensorSocket() throws IOException {
		// Uses the same address and serial-port UUID as BlueToothService; feed relies on this
		// giving the socket the app reads.
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SENSOR)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** Writes frames one by one, each read by the app before the next, then lets the Handler run. */
	static void feed(String... frames) throws Exception {
		ShadowBluetoothSocket socket = shadowOf(sensorSocket());
		InputStream in = sensorSocket().getInputStream();
		for (String frame : frames) {
			socket.getInputStreamFeeder().write(frame.getBytes());
			socket.getInputStreamFeeder().flush();
			// Waiting until nothing is left unread keeps each frame in a read of its own, so
			// several frames never reach the app merged into one chunk.
			while (in.available() > 0) {
				Thread.sleep(1);
			}
			Thread.sleep(5);
			// Lets the Handler process this frame's MESSAGE_READ before the next frame is written.
			idle();
		}
		Thread.sleep(20);
		idle();
	}

	/** Sensor frames "force;battery;\r\n" of the given raw forces. */
	static String[] frames(int battery, int... raw) {
		String[] frames = new String[raw.length];
		for (int i = 0; i < raw.length; i++) {
			// frames(80, 100) gives the single frame "100;80;\r\n".
			frames[i] = raw[i] + ";" + battery + ";\r\n";
		}
		return frames;
	}

	/** One repetition: force/2 rises from 50 to 200 and falls five times, to 75. */
	static String[] rep() {
		return frames(80, 100, 200, 300, 400, 350, 300, 250, 200, 150);
	}
}
