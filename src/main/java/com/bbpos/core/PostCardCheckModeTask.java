/*
 * Runnable that holds one CardCheckMode and, when run, passes it to onCardCheckMode on the
 * controller's current listener.
 */
package com.bbpos.core;

final class PostCardCheckModeTask implements Runnable {
	private final BBDeviceController controller;
	private final CardCheckMode mode;

	PostCardCheckModeTask(BBDeviceController controller, CardCheckMode mode) {
		this.controller = controller;
		this.mode = mode;
	}

	@Override
	public void run() {
		controller.listener.onCardCheckMode(mode);
	}
}
