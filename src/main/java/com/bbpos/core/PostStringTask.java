/*
 * Runnable that holds one string and, when run, passes it to onString on the controller's current
 * listener.
 */
package com.bbpos.core;

final class PostStringTask implements Runnable {
	private final BBDeviceController controller;
	private final String value;

	PostStringTask(BBDeviceController controller, String value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public void run() {
		controller.listener.onString(value);
	}
}
