package com.melretia.main;

/**
 * The progress that a VirtualHub status update carries for one cooler.
 */
public class VirtualHubUpdateData {
	public String DeviceStatus;
	public String Color;
	public int DataCount;
	public int DataIndex;
	public String ImageStatus;
}
