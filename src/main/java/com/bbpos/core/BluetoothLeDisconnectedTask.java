/*
 * Runnable that, when run, calls the controller listener's onBluetoothLeDisconnected and nothing
 * else.
 */
package com.bbpos.core;

final class BluetoothLeDisconnectedTask implements Runnable {
	private final BBDeviceController controller;

	BluetoothLeDisconnectedTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.listener.onBluetoothLeDisconnected();
	}
}
