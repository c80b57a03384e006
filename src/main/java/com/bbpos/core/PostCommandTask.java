/*
 * Runnable that holds one Command and, when run, passes it to onCommand on the controller's
 * current listener.
 */
package com.bbpos.core;

final class PostCommandTask implements Runnable {
	private final BBDeviceController controller;
	private final Command command;

	PostCommandTask(BBDeviceController controller, Command command) {
		this.controller = controller;
		this.command = command;
	}

	@Override
	public void run() {
		controller.listener.onCommand(command);
	}
}
