/*
 * Status event kinds: transaction result, terminal setting updated, and print result.
 */
package com.bbpos.core;

public enum StatusEvent {
	TRANSACTION_RESULT, TERMINAL_SETTING_UPDATED, PRINT_RESULT
}
