package com.melretia.main;

/**
 * What a VirtualHub status update is about.
 */
public enum VirtualHubUpdateType {
	ScanRecord, Message, DataDownload, ImageDownload
}
