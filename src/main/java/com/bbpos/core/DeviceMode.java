/*
 * The single active reader link; under NONE, sends post COMM_LINK_UNINITIALIZED.
 */
package com.bbpos.core;

public enum DeviceMode {
	NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
}
