package com.bbpos.emv;

import android.media.AudioManager;

/** Sets the music volume to the maximum minus volumeOffset once more. */
final class MaxVolumeRetryTask implements Runnable
{
	private final AudioManager audioManager;

	MaxVolumeRetryTask(EmvSwipeController controller, AudioManager audioManager)
	{
		this.audioManager = audioManager;
	}

	@Override
	public final void run()
	{
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - SwipeSettings.volumeOffset, 0);
	}
}
