/*
 * SCAN_STARTED precedes each scan's device posts; SCAN_FINISHED ends Bluetooth 2 discovery.
 */
package com.bbpos.core;

public enum BluetoothEvent {
	SCAN_STARTED, SCAN_FINISHED
}
