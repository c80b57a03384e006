/*
 * Runnable that holds a VoidEvent and a string and, when run, passes both to onVoidString on the
 * controller's listener at that moment.
 */
package com.bbpos.core;

final class PostVoidStringTask implements Runnable {
	private final BBDeviceController controller;
	private final VoidEvent event;
	private final String value;

	PostVoidStringTask(BBDeviceController controller, VoidEvent event, String value) {
		this.controller = controller;
		this.event = event;
		this.value = value;
	}

	@Override
	public void run() {
		controller.listener.onVoidString(event, value);
	}
}
