package com.bbpos.emv;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/** The audio settings of the swipe reader link, shared by the controller, its handler and its player. */
final class SwipeSettings
{
	static EmvSwipeController controller;
	static CommandHandler commandHandler;
	static AudioPlayer audioPlayer;
	static Context context;
	/** Output level of the player in percent: half through a USB audio adapter, else full. */
	static int volumeLevel = 100;
	/** Steps below the maximum music volume that adjustVolume sets. */
	static int volumeOffset = 0;
	static boolean delayVolumeChange = false;
	/** True while the audio goes out through a USB (OTG) audio device. */
	static boolean usbOtgMode = false;
	static byte packetHeader = Protocol.commandPrefix;
	static String sessionText = "";
	private static boolean loaded = false;

	/** Reads the audio outputs again; without force only the first time after context is set. */
	static void refresh(boolean force)
	{
		if (context == null || (loaded && !force))
			return;
		loaded = true;
		boolean usb = false;
		if (Build.VERSION.SDK_INT >= 23)
			for (AudioDeviceInfo device : ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_OUTPUTS))
				usb |= device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET;
		usbOtgMode = usb;
		volumeLevel = usb ? 50 : 100;
	}
}
