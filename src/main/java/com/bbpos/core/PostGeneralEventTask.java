/*
 * Runnable that holds one GeneralEvent and, when run, passes it to onGeneralEvent on the
 * controller's current listener.
 */
package com.bbpos.core;

final class PostGeneralEventTask implements Runnable {
	private final BBDeviceController controller;
	private final GeneralEvent event;

	PostGeneralEventTask(BBDeviceController controller, GeneralEvent event) {
		this.controller = controller;
		this.event = event;
	}

	@Override
	public void run() {
		controller.listener.onGeneralEvent(event);
	}
}
