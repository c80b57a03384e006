/*
 * Runnable that holds a table of values and, when run, passes the same table object to onTable on
 * the listener the controller holds at that moment.
 */
package com.bbpos.core;

import java.util.Hashtable;

final class PostTableTask implements Runnable {
	private final BBDeviceController controller;
	private final Hashtable<String, Object> value;

	PostTableTask(BBDeviceController controller, Hashtable<String, Object> value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public void run() {
		controller.listener.onTable(value);
	}
}
