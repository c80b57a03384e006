/*
 * Runnable that holds a boolean and a table of values and, when run, passes both to onBooleanTable
 * on the controller's listener at that moment, without copying the table.
 */
package com.bbpos.core;

import java.util.Hashtable;

final class PostBooleanTableTask implements Runnable {
	private final BBDeviceController controller;
	private final boolean value1;
	private final Hashtable<String, Object> value2;

	PostBooleanTableTask(BBDeviceController controller, boolean value1, Hashtable<String, Object> value2) {
		this.controller = controller;
		this.value1 = value1;
		this.value2 = value2;
	}

	@Override
	public void run() {
		controller.listener.onBooleanTable(value1, value2);
	}
}
