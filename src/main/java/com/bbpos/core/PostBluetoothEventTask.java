/*
 * Runnable that holds one BluetoothEvent and, when run, passes it to onBluetoothEvent on whatever
 * listener the controller holds at that moment.
 */
package com.bbpos.core;

final class PostBluetoothEventTask implements Runnable {
	private final BBDeviceController controller;
	private final BluetoothEvent event;

	PostBluetoothEventTask(BBDeviceController controller, BluetoothEvent event) {
		this.controller = controller;
		this.event = event;
	}

	@Override
	public void run() {
		controller.listener.onBluetoothEvent(event);
	}
}
