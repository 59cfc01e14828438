/*
 * Runs DeviceListActivity on shadowed Bluetooth. The first test lists a bonded device, scans,
 * receives discovery broadcasts and picks a found device; the second has no bonded devices and
 * checks that the placeholder row cannot be chosen. Rows are built straight from the list's
 * adapter and clicked through performItemClick, so no layout pass is needed.
 */
package si.brimenix.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import si.brimenix.smartlink.view.DeviceListActivity;

/** The device picker. */
public class DeviceListTest extends AppTest {

	static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	static View row(ListView list, int position) {
		// A fresh row for the position, built without a recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	static String label(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.label)).getText().toString();
	}

	static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	@Test
	public void bondedAndFoundDevicesAreListedAndTheChosenOneReturned() {
		// The bonded set is fixed before the picker is built, so its first list holds this device.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device(SENSOR, "Sensor")));
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.bt_devices);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Sensor", label(list, 0));
		// Bonded devices show ic_connected, while found ones show ic_not_connected, as checked
		// further down.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ic_connected).getVisibility());

		Button scan = (Button) picker.findViewById(R.id.button_scan);
		scan.performClick();
		// Disabled while a scan runs; after ACTION_DISCOVERY_FINISHED it is enabled again and
		// shows the SCAN_FOR_DEVICES text.
		assertFalse(scan.isEnabled());
		BluetoothDevice found = device("66:77:88:99:AA:BB", "Other");
		// The same device is announced twice, and the count of 2 below shows it is listed once.
		for (int i = 0; i < 2; i++) {
			picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
			idle();
		}
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertTrue(scan.isEnabled());
		assertEquals(picker.getString(R.string.SCAN_FOR_DEVICES), scan.getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Other", label(list, 1));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.ic_not_connected).getVisibility());

		// Picking a row finishes the picker with RESULT_OK and the row's address under
		// EXTRA_DEVICE_ADDRESS, the same extra that pickSensor supplies.
		click(list, 1);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("66:77:88:99:AA:BB", shadowOf(picker).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void withoutBondedDevicesTheNonePairedRowReturnsNothing() {
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.bt_devices);
		// With no bonded devices, the single row holds the none_paired text.
		assertEquals(picker.getString(R.string.none_paired), label(list, 0));
		click(list, 0);
		// Clicking it neither finishes the picker nor sets a result, so the code stays
		// RESULT_CANCELED.
		assertFalse(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}
}
