package com.bbpos.core;

/** Audio jack settings shared by every controller instance. */
final class AudioState {
	/** The most recently constructed controller. */
	static BBDeviceController controller;
	/** Leaves the volume change to DelayedVolumeTask, 300 ms later. */
	static boolean delayedSet = false;
	/** Steps below the maximum music volume that the audio jack reader is driven at. */
	static int volumeOffset = 0;

	private AudioState() {
	}
}
