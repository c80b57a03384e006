/*
 * Runnable that holds a boolean and a string and, when run, passes both unchanged to
 * onBooleanString on the controller's listener at that moment.
 */
package com.bbpos.core;

final class PostBooleanStringTask implements Runnable {
	private final BBDeviceController controller;
	private final boolean value1;
	private final String value2;

	PostBooleanStringTask(BBDeviceController controller, boolean value1, String value2) {
		this.controller = controller;
		this.value1 = value1;
		this.value2 = value2;
	}

	@Override
	public void run() {
		controller.listener.onBooleanString(value1, value2);
	}
}
