package com.bbpos.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the headset plug broadcasts: plugged while a plug is in the jack, ready while that plug
 * has a microphone line (so the reader can answer). An unplug is passed on to the controller.
 */
final class HeadsetReceiver extends BroadcastReceiver {
	private final BBDeviceController controller;
	volatile boolean plugged = false;
	volatile boolean ready = false;

	HeadsetReceiver(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			return;
		}
		boolean wasPlugged = plugged;
		plugged = intent.getIntExtra("state", 0) == 1;
		ready = plugged && intent.getIntExtra("microphone", 0) == 1;
		if (wasPlugged && !plugged) {
			controller.onAudioUnplugged();
		}
	}
}
