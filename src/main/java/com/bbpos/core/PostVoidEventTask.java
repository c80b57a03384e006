/*
 * Runnable that holds one VoidEvent and, when run, passes it to onVoidEvent on the controller's
 * current listener.
 */
package com.bbpos.core;

final class PostVoidEventTask implements Runnable {
	private final BBDeviceController controller;
	private final VoidEvent event;

	PostVoidEventTask(BBDeviceController controller, VoidEvent event) {
		this.controller = controller;
		this.event = event;
	}

	@Override
	public void run() {
		controller.listener.onVoidEvent(event);
	}
}
