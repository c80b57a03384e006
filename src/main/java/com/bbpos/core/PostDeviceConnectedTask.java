/*
 * Runnable that holds the Bluetooth device that connected and, when run, passes it to
 * onDeviceConnected on the controller's current listener.
 */
package com.bbpos.core;

import android.bluetooth.BluetoothDevice;

final class PostDeviceConnectedTask implements Runnable {
	private final BBDeviceController controller;
	private final BluetoothDevice device;

	PostDeviceConnectedTask(BBDeviceController controller, BluetoothDevice device) {
		this.controller = controller;
		this.device = device;
	}

	@Override
	public void run() {
		controller.listener.onDeviceConnected(device);
	}
}
