/*
 * The kinds of GATT operation: a read, a write, or setting a notification.
 */
package com.bbpos.core;

public enum GattOperation {
	READ, WRITE, SET_NOTIFICATION
}
