/*
 * Plain holder for one device row shown by VirtualHubDeviceListAdapter, covering name, MAC
 * address, tags, RSSI, data and image values with their statuses, device status, a colour string
 * and an updating flag.
 */
package com.melretia.common;

import com.lelibrary.androidlelibrary.Utils;

public class VirtualHubMessage {
	private String deviceName;
	private String macAddress;
	private String tags;
	private String rssi;
	private String deviceData;
	private String deviceDataStatus;
	private String deviceImage;
	private String deviceImageStatus;
	private String deviceStatus;
	/**
	 * Parsed with Color.parseColor by the adapter, so it must be in a format that method accepts.
	 */
	private String color;
	/**
	 * When true, the adapter paints the row green.
	 */
	private boolean isUpdating;

	public boolean isUpdating() {
		return isUpdating;
	}

	public void setUpdating(boolean isUpdating) {
		this.isUpdating = isUpdating;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * A null name is replaced by a serial derived from the stored MAC address and the given
	 * version, so setMacAddress must be called first for that fallback to use the right address.
	 */
	public void setDeviceName(String deviceName, int version) {
		if (deviceName == null)
		{
			deviceName = Utils.getDeviceSerialFromMac(getMacAddress(), version);
		}

		this.deviceName = deviceName;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getRssi() {
		return rssi;
	}

	public void setRssi(String rssi) {
		this.rssi = rssi;
	}

	public String getDeviceData() {
		return deviceData;
	}

	public void setDeviceData(String data) {
		this.deviceData = data;
	}

	public String getDeviceDataStatus() {
		return deviceDataStatus;
	}

	public void setDeviceDataStatus(String dataStatus) {
		this.deviceDataStatus = dataStatus;
	}

	public String getDeviceImage() {
		return deviceImage;
	}

	public void setDeviceImage(String image) {
		this.deviceImage = image;
	}

	public String getDeviceImageStatus() {
		return deviceImageStatus;
	}

	public void setDeviceImageStatus(String imageStatus) {
		this.deviceImageStatus = imageStatus;
	}

	public String getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(String deviceStatus) {
		this.deviceStatus = deviceStatus;
	}
}
