/*
 * Runnable that holds a StatusEvent and a message and, when run, passes both to onStatusString on
 * the listener the controller holds at that moment.
 */
package com.bbpos.core;

final class PostStatusStringTask implements Runnable {
	private final BBDeviceController controller;
	private final StatusEvent event;
	private final String message;

	PostStatusStringTask(BBDeviceController controller, StatusEvent event, String message) {
		this.controller = controller;
		this.event = event;
		this.message = message;
	}

	@Override
	public void run() {
		controller.listener.onStatusString(event, message);
	}
}
