/*
 * CARD_DATA and DEVICE_INFO arrive as tables; TERMINAL_SETTING arrives as hex text.
 */
package com.bbpos.core;

public enum DataEvent {
	CARD_DATA, DEVICE_INFO, TERMINAL_SETTING
}
