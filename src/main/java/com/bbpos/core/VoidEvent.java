/*
 * One-constant enum whose only value is REQUEST_SET_AMOUNT.
 */
package com.bbpos.core;

public enum VoidEvent {
	REQUEST_SET_AMOUNT
}
