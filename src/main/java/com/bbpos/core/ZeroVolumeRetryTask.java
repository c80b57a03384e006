/*
 * Runnable that, when run, sets the music stream volume to 0 with no flags, so no volume panel or
 * sound appears.
 */
package com.bbpos.core;

import android.media.AudioManager;

/** Sets the music volume to 0 once more. */
final class ZeroVolumeRetryTask implements Runnable {
	private final AudioManager audioManager;

	ZeroVolumeRetryTask(BBDeviceController controller, AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	@Override
	public void run() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	}
}
