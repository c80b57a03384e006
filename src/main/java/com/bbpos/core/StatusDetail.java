/*
 * Detail values for a status event: approved, declined, or cancelled.
 */
package com.bbpos.core;

public enum StatusDetail {
	APPROVED, DECLINED, CANCELLED
}
