/*
 * Mutes STREAM_MUSIC on the given AudioManager when run; the flags argument 0 means no volume
 * panel is shown and no sound is played.
 */
package com.bbpos.emv;

import android.media.AudioManager;

/** Sets the music volume to 0 once more. */
final class ZeroVolumeRetryTask implements Runnable
{
	private final AudioManager audioManager;

	ZeroVolumeRetryTask(EmvSwipeController controller, AudioManager audioManager)
	{
		this.audioManager = audioManager;
	}

	@Override
	public final void run()
	{
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	}
}
