/*
 * Online event kinds; PostOnlineEventTask delivers REQUEST_ONLINE_PROCESS together with a string.
 */
package com.bbpos.core;

public enum OnlineEvent {
	REQUEST_ONLINE_PROCESS
}
