/*
 * Keeps at most one connecting thread and one reading thread; connect() and stopAll() close the
 * current socket and drop both before anything new starts. A thread that finishes reports back
 * through connected() or ended(), which act only while it is still the current one, so a thread
 * cancelled by a later call cannot change the state. Each state change reaches the Handler as
 * MESSAGE_STATE_CHANGE with the new state in arg1.
 */
package si.pd.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import si.brimenix.smartlink.MainActivity;

/**
 * Serial link to the sensor over an RFCOMM socket. One thread connects, then another reads the
 * socket and hands each chunk to the Handler under the MESSAGE_ numbers of BlueToothManager.
 */
public class BlueToothService {

	// Serial Port Profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private int mState = STATE_NONE;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BlueToothService(Context context, Handler handler) {
		mHandler = handler;
	}

	/**
	 * The Handler hears of a state only when it changes, since it answers STATE_NONE with
	 * stopAll().
	 */
	private synchronized void setState(int state) {
		if (mState != state) {
			mState = state;
			mHandler.obtainMessage(BlueToothManager.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
		}
	}

	/**
	 * Drops any link or attempt first.
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		// From a live link the state goes straight to STATE_CONNECTING without passing STATE_NONE,
		// so the Handler is never told to stop in between.
		setState(STATE_CONNECTING);
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}

	public synchronized void stopAll() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * Closing a socket makes the thread blocked in connect() or read() throw and exit. This runs
	 * only inside synchronized methods, so the fields are null before that thread can enter
	 * ended(), and it reports nothing.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * The device name goes first, so the connected state can show it.
	 */
	private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
		// A connect thread that connect() replaced or stopAll() dropped while it was connecting
		// arrives here with a socket no field refers to, so that socket is closed.
		if (from != mConnectThread) {
			from.cancel();
			return;
		}
		mConnectThread = null;
		Message msg = mHandler.obtainMessage(BlueToothManager.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(MainActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
		// From here the reading thread holds the socket, and cancelThreads closes it through that
		// thread.
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
	}

	/**
	 * A failed attempt or a dropped link ends in STATE_NONE; a thread that was already replaced or
	 * stopped reports nothing.
	 */
	private synchronized void ended(Thread from) {
		if (from == mConnectThread || from == mConnectedThread) {
			stopAll();
		}
	}

	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		/**
		 * Volatile because cancel() reads it from another thread while run() may still be
		 * assigning it; a cancel before the assignment closes nothing, and connected() then
		 * rejects the thread.
		 */
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// Blocks until the link is up or fails; a close from cancel() ends the wait with
				// an IOException.
				mmSocket.connect();
			} catch (IOException e) {
				close(mmSocket);
				ended(this);
				return;
			}
			connected(this, mmSocket, mmDevice);
		}

		void cancel() {
			close(mmSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		public void run() {
			// Each read hands over at most 1024 bytes, split wherever the stream happens to be.
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mmSocket.getInputStream();
				int bytes;
				// The Handler reads the bytes later on the main thread, so each message gets its
				// own copy.
				while ((bytes = in.read(buffer)) != -1) {
					mHandler.obtainMessage(BlueToothManager.MESSAGE_READ, bytes, -1,
							Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
			}
			// Reached at end of stream (-1) or on an IOException, including the one a close from
			// cancel() causes.
			ended(this);
		}

		void cancel() {
			close(mmSocket);
		}
	}
}
