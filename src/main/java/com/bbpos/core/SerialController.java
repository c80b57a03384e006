/*
 * Opens the fixed serial port at a fixed baud rate through native calls, then gives the descriptor
 * to the listener, which builds the controller's streams from it.
 */
package com.bbpos.core;

import java.io.FileDescriptor;

/** The serial port of the terminal, through the native serial_port library. */
final class SerialController {
	static final String PORT = "/dev/ttyS1";
	static final int BAUD_RATE = 115200;
	private final SerialControllerListener listener;
	private FileDescriptor descriptor;

	SerialController(SerialControllerListener listener) {
		this.listener = listener;
	}

	/** 1 when the library answers. */
	native int checkLibrary();

	private native FileDescriptor openPort(String path, int baudRate, int flags);

	private native void closePort(FileDescriptor descriptor);

	void open() {
		// A null descriptor means the open failed; it throws, and the listener is not called.
		descriptor = openPort(PORT, BAUD_RATE, 0);
		if (descriptor == null) {
			throw new IllegalStateException("cannot open " + PORT);
		}
		listener.onOpened(descriptor);
	}

	void close() {
		// The descriptor is cleared after closing, so a second close does nothing.
		if (descriptor != null) {
			closePort(descriptor);
			descriptor = null;
		}
	}
}
