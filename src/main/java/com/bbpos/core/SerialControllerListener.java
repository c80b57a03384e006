package com.bbpos.core;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Hands an opened serial port to the controller as the SERIAL link. */
final class SerialControllerListener {
	private final BBDeviceController controller;

	SerialControllerListener(BBDeviceController controller) {
		this.controller = controller;
	}

	void onOpened(FileDescriptor descriptor) {
		controller.startSerialStreams(new FileInputStream(descriptor), new FileOutputStream(descriptor));
	}
}
