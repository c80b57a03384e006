/*
 * Event kind for table-valued events; BLUETOOTH_DEVICES is handed to onEventTable by
 * PostEventTableTask.
 */
package com.bbpos.core;

public enum HashtableEvent {
	BLUETOOTH_DEVICES
}
