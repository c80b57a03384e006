/*
 * Event kind that PostRecordEventTask hands to the listener's onRecordEvent callback.
 */
package com.bbpos.core;

public enum RecordEvent {
}
