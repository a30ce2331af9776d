package com.melretia.main;

/**
 * Told each status line that the VirtualHub service reports.
 */
public interface IUpdateMessageListener {
	void update(String message);
}
