package com.bbpos.core;

import android.media.AudioManager;
import android.os.Build;

/** The delayed form of adjustVolume: the same target, 0 on "vivo S11t", else max minus volumeOffset. */
final class DelayedVolumeTask implements Runnable {
	private final AudioManager audioManager;

	DelayedVolumeTask(BBDeviceController controller, AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	@Override
	public void run() {
		int volume = Build.MODEL.equalsIgnoreCase("vivo S11t") ? 0 : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - AudioState.volumeOffset;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
}
