/*
 * Start options for an EMV transaction: a plain start, or a start that forces online processing.
 */
package com.bbpos.core;

public enum EmvStartOption {
	START, START_WITH_FORCE_ONLINE
}
