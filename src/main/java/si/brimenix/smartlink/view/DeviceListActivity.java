/*
 * Lets the user pick a Bluetooth device and returns its address in the EXTRA_DEVICE_ADDRESS result
 * extra. onCreate lists bonded devices through initAdapter and registers one receiver for found
 * devices and for the end of discovery. The scan button starts discovery and reloads the bonded
 * list. The receiver appends newly found unbonded devices and re-enables the button when discovery
 * ends. The result stays RESULT_CANCELED unless a selectable row is tapped, and onDestroy
 * unregisters the receiver.
 */
package si.brimenix.smartlink.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import si.pd.model.adaptor.BlueToothDevicesAdapter;
import si.pd.vo.BluetoothDeviceVO;
import si.brimenix.smartlink.R;

public class DeviceListActivity extends Activity {
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    private ArrayList<BluetoothDeviceVO> devices = new ArrayList<BluetoothDeviceVO>();
    private BlueToothDevicesAdapter mDevicesArrayAdapter;
    private BluetoothAdapter mBtAdapter;
    private Button scanButton;
    Typeface bdcn;
    private static final String TAG = "DeviceListActivity";
    private static final boolean D = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, hence this order.
        boolean supportsCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.bt_listview);
        bdcn = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTPro-BdCn.otf");
        if (supportsCustomTitle)
        {
            getWindow().setFeatureInt(  Window.FEATURE_CUSTOM_TITLE, R.layout.customtitle);  // Assign a layout to the window
            TextView myTitleText = (TextView) findViewById(R.id.customtitle);  // With this layout, get the TextView
            if ( myTitleText != null ) {
                myTitleText.setTypeface(bdcn);
                myTitleText.setText(this.getString(R.string.SELECT_DEVICE));    // Set the text to the TextView
            }
        }

        // Default result, so leaving without a choice reports cancellation.
        setResult(Activity.RESULT_CANCELED);


        this.scanButton = (Button) findViewById(R.id.button_scan);
        this.scanButton.setTypeface(bdcn);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // Discovery starts first, then the list is reset to the bonded devices; the
                // receiver appends the devices that discovery finds.
                initAdapter();
               ((Button) v).setText(DeviceListActivity.this.getString(R.string.scanning));
                // Stays disabled until the discovery-finished broadcast restores its text and
                // enables it.
                v.setEnabled(false);

            }
        });


        mDevicesArrayAdapter = new BlueToothDevicesAdapter(this, devices);
        ListView listViewd = (ListView) findViewById(R.id.bt_devices);
        listViewd.setAdapter(mDevicesArrayAdapter);
        listViewd.setOnItemClickListener(mDeviceClickListener);
        IntentFilter filtera = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filtera);
        IntentFilter filterb = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filterb);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        initAdapter();
    }

    /**
     * Clears the list and adds each bonded device with true as the third argument; when none are
     * bonded, a single text-only entry built from none_paired is added instead.
     */
    private void initAdapter(){
        mDevicesArrayAdapter.clear();
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                BluetoothDeviceVO btd = new BluetoothDeviceVO(device.getName(), device.getAddress(), true);
                mDevicesArrayAdapter.add(btd);
            }
        } else {
            String noDevices = getResources().getText(R.string.none_paired).toString();
            BluetoothDeviceVO btd = new BluetoothDeviceVO(noDevices);
            mDevicesArrayAdapter.add(btd);
        }
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Rows whose getIsLabel is true do nothing. For a device row, discovery is cancelled
            // before the address is returned and the activity finishes.
            BluetoothDeviceVO btvo  = devices.get(position);
            if(!btvo.getIsLabel()){
                mBtAdapter.cancelDiscovery();
                Intent intent = new Intent();
                intent.putExtra( EXTRA_DEVICE_ADDRESS, devices.get(position).getAddress());
                setResult( Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    @Override protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        this.unregisterReceiver(mReceiver);
    }

    public void onResume (){
        super.onResume();
    }

    /**
     * Cancels any discovery in progress so that each press starts a fresh scan; the receiver hides
     * the progress indicator when discovery ends.
     */
    private void doDiscovery() {
        // Indicate scanning in the title
        this.setProgressBarIndeterminateVisibility(true);
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // initAdapter already lists bonded devices, so only unbonded ones are added here,
                // each address only once.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    BluetoothDeviceVO btd = new BluetoothDeviceVO(device.getName(), device.getAddress(), false);
                    if(isNewDevice(devices, btd)){
                        mDevicesArrayAdapter.add(btd);
                    }

                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                scanButton.setText(getString(R.string.SCAN_FOR_DEVICES));
                scanButton.setEnabled(true);

            }
        }
    };
    /**
     * Linear scan comparing addresses; returns true only when no entry in devices has the same
     * address.
     */
    private boolean isNewDevice(ArrayList<BluetoothDeviceVO> devices, BluetoothDeviceVO cdevice ){
        for (BluetoothDeviceVO btd : devices) {
            if(btd.getAddress().equals(cdevice.getAddress())){
                return false;
            }
        }
        return true;
    }
}
