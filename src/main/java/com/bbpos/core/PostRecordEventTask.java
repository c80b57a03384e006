/*
 * Runnable that holds one RecordEvent and, when run, passes it to onRecordEvent on the
 * controller's current listener.
 */
package com.bbpos.core;

final class PostRecordEventTask implements Runnable {
	private final BBDeviceController controller;
	private final RecordEvent event;

	PostRecordEventTask(BBDeviceController controller, RecordEvent event) {
		this.controller = controller;
		this.event = event;
	}

	@Override
	public void run() {
		controller.listener.onRecordEvent(event);
	}
}
