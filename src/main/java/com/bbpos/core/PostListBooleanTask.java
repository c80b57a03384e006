/*
 * Runnable that holds a list of strings and a flag and, when run, passes both unchanged to
 * onListBoolean on the listener the controller holds at that moment.
 */
package com.bbpos.core;

import java.util.List;

final class PostListBooleanTask implements Runnable {
	private final BBDeviceController controller;
	private final List<String> value;
	private final boolean byZeroLength;

	PostListBooleanTask(BBDeviceController controller, List<String> value, boolean byZeroLength) {
		this.controller = controller;
		this.value = value;
		this.byZeroLength = byZeroLength;
	}

	@Override
	public void run() {
		controller.listener.onListBoolean(value, byZeroLength);
	}
}
