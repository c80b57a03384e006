/*
 * Runnable that holds the Bluetooth device that disconnected and, when run, passes it to
 * onDeviceDisconnected on the controller's current listener.
 */
package com.bbpos.core;

import android.bluetooth.BluetoothDevice;

final class PostDeviceDisconnectedTask implements Runnable {
	private final BBDeviceController controller;
	private final BluetoothDevice device;

	PostDeviceDisconnectedTask(BBDeviceController controller, BluetoothDevice device) {
		this.controller = controller;
		this.device = device;
	}

	@Override
	public void run() {
		controller.listener.onDeviceDisconnected(device);
	}
}
