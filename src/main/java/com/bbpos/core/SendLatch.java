package com.bbpos.core;

/** Set by SendDataTask once the audio player has the data; sendDataBlocking polls it. */
final class SendLatch {
	volatile boolean sent = false;

	SendLatch(BBDeviceController controller) {
	}
}
