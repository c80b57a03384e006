/*
 * Runnable that, when run, calls onEvent on the controller's current listener.
 */
package com.bbpos.core;

final class PostEventTask implements Runnable {
	private final BBDeviceController controller;

	PostEventTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.listener.onEvent();
	}
}
