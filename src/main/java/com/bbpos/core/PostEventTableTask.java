/*
 * Runnable that holds a HashtableEvent and a table of values and, when run, passes both to
 * onEventTable on the controller's listener at that moment, without copying the table.
 */
package com.bbpos.core;

import java.util.Hashtable;

final class PostEventTableTask implements Runnable {
	private final BBDeviceController controller;
	private final HashtableEvent event;
	private final Hashtable<String, Object> value;

	PostEventTableTask(BBDeviceController controller, HashtableEvent event, Hashtable<String, Object> value) {
		this.controller = controller;
		this.event = event;
		this.value = value;
	}

	@Override
	public void run() {
		controller.listener.onEventTable(event, value);
	}
}
