/*
 * Two-constant enum: waiting for a card, or waiting for PIN entry.
 */
package com.bbpos.core;

public enum WaitEvent {
	WAITING_FOR_CARD, WAITING_FOR_PIN_ENTRY
}
