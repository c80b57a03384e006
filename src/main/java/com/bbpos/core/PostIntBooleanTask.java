/*
 * Runnable that holds an int and a confirmation flag and, when run, passes both to onIntBoolean on
 * the controller's current listener.
 */
package com.bbpos.core;

final class PostIntBooleanTask implements Runnable {
	private final BBDeviceController controller;
	private final int value;
	private final boolean confirmed;

	PostIntBooleanTask(BBDeviceController controller, int value, boolean confirmed) {
		this.controller = controller;
		this.value = value;
		this.confirmed = confirmed;
	}

	@Override
	public void run() {
		controller.listener.onIntBoolean(value, confirmed);
	}
}
