/*
 * Runnable that holds a StatusEvent, a StatusDetail such as APPROVED, and a text, and, when run,
 * passes all three to onStatusDetail on the controller's current listener.
 */
package com.bbpos.core;

final class PostStatusDetailTask implements Runnable {
	private final BBDeviceController controller;
	private final StatusEvent event;
	private final StatusDetail detail;
	private final String text;

	PostStatusDetailTask(BBDeviceController controller, StatusEvent event, StatusDetail detail, String text) {
		this.controller = controller;
		this.event = event;
		this.detail = detail;
		this.text = text;
	}

	@Override
	public void run() {
		controller.listener.onStatusDetail(event, detail, text);
	}
}
