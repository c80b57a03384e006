package com.bbpos.core;

/** Hands the data to the audio player and marks the latch; without a player it tries again 10 ms later. */
final class SendDataTask implements Runnable {
	private final BBDeviceController controller;
	private final SendLatch latch;
	private final byte[] data;

	SendDataTask(BBDeviceController controller, SendLatch latch, byte[] data) {
		this.controller = controller;
		this.latch = latch;
		this.data = data;
	}

	@Override
	public void run() {
		if (BBDeviceController.audioPlayer == null) {
			controller.handler.postDelayed(this, 10);
			return;
		}
		BBDeviceController.audioPlayer.play(data);
		latch.sent = true;
	}
}
