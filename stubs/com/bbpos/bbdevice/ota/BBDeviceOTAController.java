// Stands in for the reader maker's over-the-air update SDK (not served by any registry): only the
// calls this app makes. The readers' SDKs tell it of reader errors and disconnections.
package com.bbpos.bbdevice.ota;

import android.content.Context;
import android.util.Log;

public class BBDeviceOTAController {
	private static BBDeviceOTAController instance;

	public static synchronized BBDeviceOTAController getInstance(Context context, Object listener) {
		if (instance == null) {
			instance = new BBDeviceOTAController();
		}
		return instance;
	}

	/** Takes a notice of a reader event; no update runs here, so it is only logged. */
	public void internalFunction1(boolean stop, String reason) {
		Log.d("BBDeviceOTAController", reason);
	}
}
