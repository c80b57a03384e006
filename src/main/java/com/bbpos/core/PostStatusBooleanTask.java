/*
 * Runnable that holds a StatusEvent and a boolean and, when run, passes both to onStatusBoolean on
 * the controller's listener at that moment.
 */
package com.bbpos.core;

final class PostStatusBooleanTask implements Runnable {
	private final BBDeviceController controller;
	private final StatusEvent event;
	private final boolean value;

	PostStatusBooleanTask(BBDeviceController controller, StatusEvent event, boolean value) {
		this.controller = controller;
		this.event = event;
		this.value = value;
	}

	@Override
	public void run() {
		controller.listener.onStatusBoolean(event, value);
	}
}
