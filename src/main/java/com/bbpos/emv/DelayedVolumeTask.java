package com.bbpos.emv;

import android.media.AudioManager;
import android.os.Build;

/** adjustVolume's change made later: 0 on "vivo S11t", else the maximum minus volumeOffset. */
final class DelayedVolumeTask implements Runnable
{
	private final AudioManager audioManager;

	DelayedVolumeTask(EmvSwipeController controller, AudioManager audioManager)
	{
		this.audioManager = audioManager;
	}

	@Override
	public final void run()
	{
		int volume = Build.MODEL.equalsIgnoreCase("vivo S11t") ? 0 : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - SwipeSettings.volumeOffset;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
}
