/*
 * Event kind that PostGeneralEventTask hands to the listener's onGeneralEvent callback.
 */
package com.bbpos.core;

public enum GeneralEvent {
}
