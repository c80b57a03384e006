/*
 * Runnable that holds a string array and, when run, passes the same array object to onStringArray
 * on the controller's current listener.
 */
package com.bbpos.core;

final class PostStringArrayTask implements Runnable {
	private final BBDeviceController controller;
	private final String[] value;

	PostStringArrayTask(BBDeviceController controller, String[] value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public void run() {
		controller.listener.onStringArray(value);
	}
}
