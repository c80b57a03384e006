/*
 * Runs on its own thread, started by BluetoothController.connect, and opens a socket to the chosen
 * device. It hands the socket to the controller as the Bluetooth 2 link and then reports the
 * device as connected.
 */
package com.bbpos.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/** Connects a Bluetooth 2 socket and opens the BLUETOOTH_2 link on it. */
final class BluetoothConnectTask implements Runnable {
	/**
	 * The well-known Serial Port Profile service UUID, used for the RFCOMM socket.
	 */
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private final BBDeviceController controller;
	private final BluetoothDevice device;
	private final BluetoothSocket socket;

	BluetoothConnectTask(BBDeviceController controller, BluetoothDevice device, BluetoothSocket socket) {
		this.controller = controller;
		this.device = device;
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			// A socket supplied by the caller is used as is; only a null one is created here.
			BluetoothSocket link = socket != null ? socket : device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			link.connect();
			controller.postBluetooth2Command(link, false);
			// The connected notice goes out only if the mode actually became BLUETOOTH_2 after the
			// link was handed over.
			if (DeviceModeController.getMode() == DeviceMode.BLUETOOTH_2) {
				controller.postDeviceConnected(device);
			}
		} catch (IOException | SecurityException e) {
			// Clearing the flag lets a later connect proceed instead of being refused with
			// DEVICE_BUSY.
			DeviceModeController.connectionPending = false;
			controller.postError(ErrorCode.FAIL_TO_START_BLUETOOTH, String.valueOf(e.getMessage()));
		}
	}
}
