package com.bbpos.core;

/** The serial start-up: pending from start until the port's streams open the SERIAL link. */
final class SerialSession {
	SerialSession(BBDeviceController controller) {
	}

	void start() {
		DeviceModeController.connectionPending = true;
	}

	void stop() {
		DeviceModeController.connectionPending = false;
	}
}
