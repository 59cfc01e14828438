/*
 * Runs MainActivity against Robolectric's Bluetooth shadows: the request to enable Bluetooth,
 * picking and reconnecting the sensor, a failed connection, a lost link with reconnect or exit,
 * closing the screen, Stop, and BlueToothManager's own message flow. Connecting runs apart from
 * the test thread, as the held connect shows, so each test polls with waitFor before reading
 * state. ShadowBluetoothDevice.reset comes before every second connection, because the shadow
 * device hands out one socket and a Stop or a lost link leaves it closed.
 */
package si.brimenix.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import si.brimenix.smartlink.view.DeviceListActivity;
import si.pd.bluetooth.BlueToothManager;

/** Connecting the sensor, the live workout, a lost link and Stop. */
public class WorkoutTest extends AppTest {


	@Test
	public void bluetoothOffAsksToEnableItAndARefusalCloses() throws Exception {
		// bluetoothOn is not called here, and the first result request is the one to enable
		// Bluetooth.
		MainActivity main = startWorkout(startHomeWithUser(80));
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// Refusing the request shows bt_alert_required and finishes the activity.
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.bt_alert_required), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void pickedDeviceConnectsAndIsReconnectedNextTimeWithoutThePicker() throws Exception {
		bluetoothOn();
		HomeActivity home = startHomeWithUser(80);
		final MainActivity main = startWorkout(home);
		// blockConnect holds the connect, so the connecting dialog can be seen before the link is
		// up; unblocking lets the connect finish.
		shadowOf(sensorSocket()).blockConnect();
		pickSensor(main, false);
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertTrue(text(dialog().findViewById(R.id.init_text)).startsWith(main.getString(R.string.bt_title_connecting)));
		shadowOf(sensorSocket()).unblockConnect();
		waitFor(() -> connected(main));
		assertFalse(dialog().isShowing());
		main.findViewById(R.id.btnStopEnd).performClick();
		assertTrue(main.isFinishing());

		// The shadow hands out one socket, which Stop closed; a real device gives a new one.
		ShadowBluetoothDevice.reset();
		final MainActivity second = startWorkout(home);
		waitFor(() -> connected(second));
		// The second start requests no result, so the device from the first pick is reconnected
		// without the picker.
		assertNull(shadowOf(second).getNextStartedActivityForResult());
	}

	@Test
	public void failedConnectionOffersRetryAndExit() throws Exception {
		bluetoothOn();
		final MainActivity main = startWorkout(startHomeWithUser(80));
		// The socket is set to fail before the picker result arrives, so the connect that the pick
		// starts ends in bt_connection_failed.
		shadowOf(sensorSocket()).setConnectException(new IOException("no sensor"));
		sensorSocket().close();
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, SENSOR));
		waitFor(() -> text(dialog().findViewById(R.id.init_text)).equals(main.getString(R.string.bt_connection_failed)));
		assertEquals(main.getString(R.string.RETRY), text(dialog().findViewById(R.id.btnLeft)));
		assertEquals(main.getString(R.string.EXIT), text(dialog().findViewById(R.id.btnRight)));

		// Retry opens the device picker again and keeps the activity running.
		dialog().findViewById(R.id.btnLeft).performClick();
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(main.isFinishing());
	}

	@Test
	public void lostLinkPausesAndReconnectResumesOrExitEnds() throws Exception {
		HomeActivity home = startHomeWithUser(80);
		final MainActivity main = workout(home, rep());
		// Closing the feeder ends the input stream as a lost link would; this pauses the exercise
		// and shows the reconnect dialog.
		shadowOf(sensorSocket()).getInputStreamFeeder().close();
		waitFor(() -> main.exercise.isPaused());
		assertEquals(main.getString(R.string.bt_connection_lost), text(dialog().findViewById(R.id.init_text)));
		assertEquals(main.getString(R.string.RECONECT), text(dialog().findViewById(R.id.btnLeft)));

		// The sensor is back: a real device gives a new socket.
		ShadowBluetoothDevice.reset();
		// Reconnect goes straight to the known device without the picker, and the exercise
		// resumes, so the next rep counts as the second.
		dialog().findViewById(R.id.btnLeft).performClick();
		waitFor(() -> connected(main) && !main.exercise.isPaused());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		feed(rep());
		assertEquals(2, main.exercise.getRep());

		shadowOf(sensorSocket()).getInputStreamFeeder().close();
		waitFor(() -> main.exercise.isPaused() && dialog().isShowing());
		// Exit after a second lost link finishes the activity and stops the exercise, while
		// app().workoutVO still holds both reps.
		dialog().findViewById(R.id.btnRight).performClick();
		assertTrue(main.isFinishing());
		assertFalse(main.exercise.isStarted());
		assertEquals(Integer.valueOf(2), app().workoutVO.rep);
	}

	@Test
	public void closingTheScreenWithoutStopClosesTheLink() throws Exception {
		workout(startHomeWithUser(80), rep());
		assertTrue(sensorSocket().isConnected());
		// Pausing, stopping and destroying the activity without pressing Stop still closes the
		// socket once the looper runs, and the close raises no lost-link dialog.
		workoutController.pause().stop().destroy();
		idle();
		assertFalse(sensorSocket().isConnected());
		assertFalse("no lost-link dialog on a closed screen", dialog().isShowing());
	}

	@Test
	public void stopAfterRepsOpensTheSummaryAndWithoutRepsNothing() throws Exception {
		HomeActivity home = startHomeWithUser(80);
		MainActivity main = workout(home, rep());
		// stopWorkout returns the intent it started, here the summary, and the nine points are
		// handed to app().points.
		Intent summary = stopWorkout(home, main);
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
		assertEquals(9, app().points.size());
		assertEquals(Integer.valueOf(1), app().workoutVO.rep);

		ShadowBluetoothDevice.reset();
		main = startWorkout(home);
		final MainActivity second = main;
		waitFor(() -> connected(second));
		// Four frames that make no repetition: Stop then opens nothing, and the result is
		// RESULT_CANCELED.
		feed(frames(80, 100, 200, 150));
		assertNull(stopWorkout(home, main));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
	}

	@Test
	public void blueToothManagerOffersTheSameConnectCalls() throws Exception {
		// A plain Activity as the caller shows that BlueToothManager works outside MainActivity;
		// each handler message is logged as what:arg1.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> heard = new ArrayList<String>();
		BlueToothManager manager = new BlueToothManager(caller, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				heard.add(msg.what + ":" + msg.arg1);
			}
		});
		assertTrue(manager.init());
		// With the adapter off, CheckBT asks to enable it; after bluetoothOn the same call opens
		// DeviceListActivity.
		manager.CheckBT(false);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(caller).getNextStartedActivityForResult().intent.getAction());

		bluetoothOn();
		manager.CheckBT(false);
		Intent picker = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
		manager.connectDevice(new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, SENSOR));
		waitFor(() -> heard.contains(BlueToothManager.MESSAGE_STATE_CHANGE + ":3"));
		// The messages arrive in this order: a state change to 2, message 4 with arg1 0, then the
		// state change to 3 that waitFor awaited.
		assertEquals(Arrays.asList("1:2", "4:0", "1:3"), heard);
		feed("240;87;\r\n");
		// The nine-byte frame 240;87;\r\n arrives as one MESSAGE_READ whose arg1 is its length, 9.
		assertEquals(BlueToothManager.MESSAGE_READ + ":9", heard.get(3));
		manager.stop();
		idle();
		// stop reports a state change to 0 once the looper has run.
		assertEquals(BlueToothManager.MESSAGE_STATE_CHANGE + ":0", heard.get(4));
	}
}
