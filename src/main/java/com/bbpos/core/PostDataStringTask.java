/*
 * Runnable that holds a DataEvent and its string value and, when run, passes both to onDataString
 * on the controller's current listener.
 */
package com.bbpos.core;

final class PostDataStringTask implements Runnable {
	private final BBDeviceController controller;
	private final DataEvent event;
	private final String value;

	PostDataStringTask(BBDeviceController controller, DataEvent event, String value) {
		this.controller = controller;
		this.event = event;
		this.value = value;
	}

	@Override
	public void run() {
		controller.listener.onDataString(event, value);
	}
}
