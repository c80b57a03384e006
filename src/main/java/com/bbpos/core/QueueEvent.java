/*
 * Event kind that PostQueueEventTask hands to the listener's onQueueEvent callback.
 */
package com.bbpos.core;

public enum QueueEvent {
}
