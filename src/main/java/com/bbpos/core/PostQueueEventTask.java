/*
 * Runnable that holds one QueueEvent and, when run, passes it to onQueueEvent on the controller's
 * current listener.
 */
package com.bbpos.core;

final class PostQueueEventTask implements Runnable {
	private final BBDeviceController controller;
	private final QueueEvent event;

	PostQueueEventTask(BBDeviceController controller, QueueEvent event) {
		this.controller = controller;
		this.event = event;
	}

	@Override
	public void run() {
		controller.listener.onQueueEvent(event);
	}
}
