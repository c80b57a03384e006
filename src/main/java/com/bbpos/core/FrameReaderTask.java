package com.bbpos.core;

import java.io.IOException;
import java.io.InputStream;

/** Reads a link's input into DeviceModeController until the input ends or fails. */
final class FrameReaderTask implements Runnable {
	private final InputStream input;

	FrameReaderTask(InputStream input) {
		this.input = input;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[512];
		try {
			int count;
			while ((count = input.read(buffer)) >= 0) {
				DeviceModeController.feed(buffer, count);
			}
		} catch (IOException e) {
		}
		DeviceModeController.onLinkClosed(input);
	}
}
