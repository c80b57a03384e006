/*
 * Runnable that holds one int and, when run, passes it to onInt on the controller's current
 * listener.
 */
package com.bbpos.core;

final class PostIntTask implements Runnable {
	private final BBDeviceController controller;
	private final int value;

	PostIntTask(BBDeviceController controller, int value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public void run() {
		controller.listener.onInt(value);
	}
}
