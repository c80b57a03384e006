/*
 * Runnable that starts a card check once waitForResponse returns true. With the link controller it
 * builds a parameter table; otherwise it sends the same eight values as fields of command 0x7A.
 */
package com.bbpos.emv;

import com.bbpos.core.CardCheckMode;

import java.util.Hashtable;

final class CheckCardTask implements Runnable
{
	/**
	 * Parameter names that line up with values by index: KEYS[i] names values[i], so reordering
	 * one array without the other mislabels every parameter that follows.
	 */
	private static final String[] KEYS = {"checkCardMode", "checkCardTimeout", "orderID", "randomNumber", "encPinKey", "encDataKey", "encMacKey", "amount"};
	private final EmvSwipeController controller;
	private final CardCheckMode checkCardMode;
	private final String[] values;

	CheckCardTask(EmvSwipeController controller, CardCheckMode checkCardMode, String timeout, String orderId, String randomNumber,
			String pinKeyIndex, String trackEncryptionKeyIndex, String macKeyIndex, String amount, int timeoutValue)
	{
		this.controller = controller;
		this.checkCardMode = checkCardMode;
		// The mode is stored as its name so that the whole array holds strings for
		// Protocol.fields; the other seven values keep the caller's order.
		this.values = new String[] {checkCardMode.name(), timeout, orderId, randomNumber, pinKeyIndex, trackEncryptionKeyIndex, macKeyIndex, amount};
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
			{
				Hashtable<String, Object> params = new Hashtable<String, Object>();
				// Null values are skipped, because Hashtable.put throws on a null value.
				for (int i = 0; i < KEYS.length; i++)
					if (values[i] != null)
						params.put(KEYS[i], values[i]);
				// This must come after the loop: it replaces the name string the loop stored with
				// the CardCheckMode object itself, which is what the link controller receives.
				params.put("checkCardMode", checkCardMode);
				EmvSwipeController.linkController.checkCard(params);
			}
			else
				Protocol.send(controller, 0x7A, Protocol.fields(values));
		}
	}
}
