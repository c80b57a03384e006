package com.bbpos.emv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the headset plug broadcasts: audioReady while a plug is in the jack, devicePlugged while
 * that plug has a microphone line (the reader can answer).
 */
final class HeadsetReceiver extends BroadcastReceiver
{
	private final EmvSwipeController controller;
	private final EmvSwipeController volumeController;
	volatile boolean audioReady = false;
	volatile boolean devicePlugged = false;

	HeadsetReceiver(EmvSwipeController controller, EmvSwipeController volumeController)
	{
		this.controller = controller;
		this.volumeController = volumeController;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		boolean wasPlugged = devicePlugged;
		audioReady = intent.getIntExtra("state", 0) == 1;
		devicePlugged = audioReady && intent.getIntExtra("microphone", 0) == 1;
		if (!wasPlugged && devicePlugged)
		{
			if (EmvSwipeController.muteRequested)
				volumeController.adjustVolume();
			controller.onDevicePlugged();
		}
		else if (wasPlugged && !devicePlugged)
			controller.onDeviceUnplugged();
	}
}
