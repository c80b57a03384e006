/*
 * Runnable that, when run, calls the controller listener's onBluetooth2Disconnected and nothing
 * else.
 */
package com.bbpos.core;

final class Bluetooth2DisconnectedTask implements Runnable {
	private final BBDeviceController controller;

	Bluetooth2DisconnectedTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.listener.onBluetooth2Disconnected();
	}
}
