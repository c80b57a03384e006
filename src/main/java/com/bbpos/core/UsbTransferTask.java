package com.bbpos.core;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves bytes one way until either side ends: from a bulk IN endpoint to a stream, from a stream
 * to a bulk OUT endpoint, or (no connection) from stream to stream.
 */
final class UsbTransferTask implements Runnable {
	private static final int TIMEOUT = 200;
	private final InputStream from;
	private final OutputStream to;
	private final UsbDeviceConnection connection;
	private final UsbEndpoint endpoint;

	UsbTransferTask(InputStream from, OutputStream to, UsbDeviceConnection connection, UsbEndpoint endpoint) {
		this.from = from;
		this.to = to;
		this.connection = connection;
		this.endpoint = endpoint;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[512];
		try {
			while (true) {
				if (endpoint != null && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					int count = connection.bulkTransfer(endpoint, buffer, buffer.length, TIMEOUT);
					if (count > 0) {
						to.write(buffer, 0, count);
						to.flush();
					}
				} else {
					int count = from.read(buffer);
					if (count < 0) {
						break;
					}
					if (endpoint == null) {
						to.write(buffer, 0, count);
						to.flush();
					} else if (connection.bulkTransfer(endpoint, buffer, count, TIMEOUT) < 0) {
						break;
					}
				}
			}
		} catch (IOException e) {
		}
		if (connection != null && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
			connection.close();
		}
	}
}
