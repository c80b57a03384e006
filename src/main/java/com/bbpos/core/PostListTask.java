/*
 * Runnable that holds a list of strings and, when run, passes the same list object to onList on
 * the controller's current listener.
 */
package com.bbpos.core;

import java.util.List;

final class PostListTask implements Runnable {
	private final BBDeviceController controller;
	private final List<String> value;

	PostListTask(BBDeviceController controller, List<String> value) {
		this.controller = controller;
		this.value = value;
	}

	@Override
	public void run() {
		controller.listener.onList(value);
	}
}
