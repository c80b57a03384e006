/*
 * Runnable that, when run, passes the audio-jack-unplugged notice to the controller's listener.
 */
package com.bbpos.core;

final class AudioUnpluggedTask implements Runnable {
	private final BBDeviceController controller;

	AudioUnpluggedTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.listener.onAudioUnplugged();
	}
}
