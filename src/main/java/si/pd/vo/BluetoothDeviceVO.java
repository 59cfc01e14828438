/*
 * Value object for one row of a Bluetooth device list, holding a title, an address and a paired
 * flag. The isLabel flag marks rows that carry only a title. The one-argument constructor builds
 * such a label row, the three-argument one builds a device row, and the four-argument one lets the
 * caller choose.
 */
package si.pd.vo;

public class BluetoothDeviceVO {

	private String title = "";
	private String address = "";
	private Boolean isLabel = false;
	private Boolean paired = false;

	/**
	 * Address stays empty and paired stays false, from the field defaults.
	 */
	public BluetoothDeviceVO(String title) {
		setTitle(title);
		isLabel = true;
	}

	public BluetoothDeviceVO(String title, String address, Boolean paired) {
		setTitle(title);
		this.address = address;
		setPaired(paired);
		isLabel = false;
	}

	public BluetoothDeviceVO(String title, String address, Boolean paired, Boolean isLabel) {
		setTitle(title);
		this.address = address;
		setPaired(paired);
		this.isLabel = isLabel;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Boolean getIsLabel() {
		return isLabel;
	}

	public void setIsLabel(Boolean isLabel) {
		this.isLabel = isLabel;
	}

	public Boolean getPaired() {
		return paired;
	}

	public void setPaired(Boolean paired) {
		this.paired = paired;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}
