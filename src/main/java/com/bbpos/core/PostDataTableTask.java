/*
 * Runnable that holds a DataEvent and a table of values and, when run, passes both to onDataTable
 * on the controller's listener at that moment, without copying the table.
 */
package com.bbpos.core;

import java.util.Hashtable;

final class PostDataTableTask implements Runnable {
	private final BBDeviceController controller;
	private final DataEvent event;
	private final Hashtable<String, Object> value;

	PostDataTableTask(BBDeviceController controller, DataEvent event, Hashtable<String, Object> value) {
		this.controller = controller;
		this.event = event;
		this.value = value;
	}

	@Override
	public void run() {
		controller.listener.onDataTable(event, value);
	}
}
