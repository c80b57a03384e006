/*
 * Once waitForResponse returns true, encrypts a PIN through linkController.encryptData with the
 * parameter table, or else sends command 7F.
 */
package com.bbpos.emv;

import java.util.Hashtable;
import java.util.Locale;

final class EncryptPinTask implements Runnable
{
	private final EmvSwipeController controller;
	private final Hashtable params;
	private final String pan;
	private final String pin;
	private final int panLength;
	private final int pinLength;

	EncryptPinTask(EmvSwipeController controller, Hashtable params, String pan, String pin, int panLength, int pinLength)
	{
		this.controller = controller;
		this.params = params;
		this.pan = pan;
		this.pin = pin;
		this.panLength = panLength;
		this.pinLength = pinLength;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			// The direct payload is each length as two hex digits, then pan and pin: panLength 16
			// and pinLength 4 give "1004" + pan + pin. sendHex reports odd or non-hex text as
			// INPUT_INVALID.
			if (EmvSwipeController.usingController)
				EmvSwipeController.linkController.encryptData(params);
			else
				Protocol.sendHex(controller, 0x7F, String.format(Locale.ENGLISH, "%02X%02X", panLength, pinLength) + pan + pin);
		}
	}
}
