/*
 * Runnable that holds one WaitEvent and, when run, passes it to onWaitEvent on the controller's
 * current listener.
 */
package com.bbpos.core;

final class PostWaitEventTask implements Runnable {
	private final BBDeviceController controller;
	private final WaitEvent event;

	PostWaitEventTask(BBDeviceController controller, WaitEvent event) {
		this.controller = controller;
		this.event = event;
	}

	@Override
	public void run() {
		controller.listener.onWaitEvent(event);
	}
}
