package si.pd.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import si.brimenix.smartlink.view.DeviceListActivity;

/**
 * Wraps the default Bluetooth adapter and a BlueToothService that is created on first use. The
 * parent Activity receives the enable and device-pick results under the request codes below.
 */
public class BlueToothManager {

	// Message types delivered to the Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_READ_EVENT = 6;

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	// Preference constants
	private static String PREF_BT_ADDRESS = "btaddress";
	private SharedPreferences myPrefs;

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	
	// Member object for the BlueToothService services
	private BlueToothService mBlueToothService = null;
	private BluetoothDevice btdevice;

	private Activity parentActivity; 
	private Handler mHandler;

	public BlueToothManager(Activity parent, Handler bthandler) {
		parentActivity = parent;
		mHandler= bthandler;
		myPrefs = parentActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/**
	 * Must run before CheckBT or connectDevice, because it is what sets mBluetoothAdapter. Returns
	 * false when the device has no Bluetooth adapter.
	 */
	public boolean init() {
		return isBluetoothSupported();
	}
	
	public boolean isBluetoothSupported() {
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			return false;
		}
		return true;
	}

	/**
	 * Expects the result Intent of DeviceListActivity carrying EXTRA_DEVICE_ADDRESS. Relies on the
	 * service that CheckBT creates once Bluetooth is on.
	 */
	public void connectDevice(Intent data) {
		 //Get the device MAC address
		 String address = data.getExtras()
		 .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		 //get the BluetoothDevice objects
		btdevice = mBluetoothAdapter.getRemoteDevice(address);
		 // Attempt to connect to the device
		try{
			 //connect to device
		 	mBlueToothService.connect(btdevice);
		 	}
		 catch(Exception ex){
		 ex.toString();
		 }
	}
	private void setupBTService() {
		mBlueToothService = new BlueToothService(parentActivity, mHandler);
	}
	
	/**
	 * While Bluetooth is off, this only starts the enable request and connects nothing, so it has
	 * to be called again after enabling.
	 */
	public void CheckBT(boolean button) {
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			parentActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else {
			if (mBlueToothService == null) {
				setupBTService();
			}
		    // use the saved device address if available, otherwise let user choose a device
		    String address = myPrefs.getString(PREF_BT_ADDRESS, "");
		    // The stored address is used only when it is longer than 3 characters and button is
		    // false. Passing true always opens the device list, even when an address is saved.
		    if(address.length()>3 && button == false){
		     btdevice = mBluetoothAdapter.getRemoteDevice(address);
		     // Attempt to connect to the device
		    try{
			    //connect to device
		 	   mBlueToothService.connect(btdevice);
		 	}
		    catch(Exception ex){
		    	ex.toString();
		    }
		    }else{
		    	Intent intent = new Intent(parentActivity, DeviceListActivity.class);
				parentActivity.startActivityForResult(intent, REQUEST_CONNECT_DEVICE_SECURE);
			}
		}
	}
	
	
	public void stop() {
		clearBTService();
	}	
	
	/**
	 * Only stops the service and keeps the object, so a later CheckBT reuses it instead of
	 * creating a new one.
	 */
	private void clearBTService() {
		if (mBlueToothService != null) {
			mBlueToothService.stopAll();
		}
	}
}
