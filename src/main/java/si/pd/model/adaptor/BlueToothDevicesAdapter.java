/*
 * Feeds a list view with Bluetooth entries, where each item is either a section label or a device
 * row. getView picks a layout by the item's label flag and fills in the title when present. For
 * devices, it shows either the connected or the not-connected icon according to the paired flag. A
 * new view is inflated on every call for a non-null item instead of reusing convertView.
 */
package si.pd.model.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import si.pd.vo.BluetoothDeviceVO;
import si.brimenix.smartlink.R;

public class BlueToothDevicesAdapter extends  ArrayAdapter<BluetoothDeviceVO> {

	private LayoutInflater vi;
	private List<BluetoothDeviceVO> btdevices;
	
	
	public BlueToothDevicesAdapter(Context context, List<BluetoothDeviceVO> _btdevices) {
		// Resource id 0 is passed because getView inflates its own layouts; the same list is kept
		// for lookup by position.
		super(context,0, _btdevices);
		btdevices = _btdevices;
		vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}
	
	
	@Override
	public View getView(int position, View convertView,ViewGroup parent) {
		View v = convertView;

		BluetoothDeviceVO btdevice = btdevices.get(position);
		// For a null entry, convertView is returned unchanged, and it may itself be null.
		if(btdevice != null){
			if (btdevice.getIsLabel()) {
				v = vi.inflate(R.layout.bt_label, null);
				TextView label = (TextView) v.findViewById(R.id.label);
				if (btdevice.getTitle() != null) {
					label.setText(btdevice.getTitle());	
				}
			} else if (!btdevice.getIsLabel()) {
				v = vi.inflate(R.layout.bt_device, null);
				TextView label = (TextView) v.findViewById(R.id.label);
				if (btdevice.getTitle() != null) {
					label.setText(btdevice.getTitle());
				}
				// Exactly one of the two icons is visible in each device row.
				if (btdevice.getPaired()) {
					v.findViewById(R.id.ic_connected).setVisibility(View.VISIBLE);
					v.findViewById(R.id.ic_not_connected).setVisibility(View.GONE);
				} else {
					v.findViewById(R.id.ic_connected).setVisibility(View.GONE);
					v.findViewById(R.id.ic_not_connected).setVisibility(View.VISIBLE);
				}

			}
		}

		return v;
	}
	
}
