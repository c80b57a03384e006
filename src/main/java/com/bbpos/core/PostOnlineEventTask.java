/*
 * Runnable that holds an OnlineEvent and its string and, when run, passes both to onOnlineEvent on
 * the controller's listener at that moment.
 */
package com.bbpos.core;

final class PostOnlineEventTask implements Runnable {
	private final BBDeviceController controller;
	private final OnlineEvent event;
	private final String value;

	PostOnlineEventTask(BBDeviceController controller, OnlineEvent event, String value) {
		this.controller = controller;
		this.event = event;
		this.value = value;
	}

	@Override
	public void run() {
		controller.listener.onOnlineEvent(event, value);
	}
}
