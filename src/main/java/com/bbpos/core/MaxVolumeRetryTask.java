package com.bbpos.core;

import android.media.AudioManager;

/** Sets the music volume to max minus volumeOffset once more. */
final class MaxVolumeRetryTask implements Runnable {
	private final AudioManager audioManager;

	MaxVolumeRetryTask(BBDeviceController controller, AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	@Override
	public void run() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioState.volumeOffset, 0);
	}
}
