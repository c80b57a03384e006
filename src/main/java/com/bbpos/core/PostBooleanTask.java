/*
 * Runnable that holds one boolean and, when run, passes it to onBoolean on the controller's
 * current listener.
 */
package com.bbpos.core;

final class PostBooleanTask implements Runnable {
	private final BBDeviceController controller;
	private final boolean value;

	PostBooleanTask(BBDeviceController controller, boolean value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public void run() {
		controller.listener.onBoolean(value);
	}
}
