package com.bbpos.core;

import android.content.Context;

/**
 * Powers and wakes the reader wired to the terminal's internal audio jack, through the native pos
 * library; its data then runs on the serial port.
 */
final class AudioJackController {
	AudioJackController(Context context, HashtableCodec codec) {
	}

	/** 1 when the library answers. */
	native int checkLibrary();

	native void open();

	native void close();

	native void startListening();

	native void stopListening();

	native void enableInput();

	native void powerOn();

	native void wakeUp();
}
