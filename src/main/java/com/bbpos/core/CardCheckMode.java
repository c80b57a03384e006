/*
 * Card entry methods; the reader's 81 answer names SWIPE or INSERT.
 */
package com.bbpos.core;

public enum CardCheckMode {
	SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP
}
