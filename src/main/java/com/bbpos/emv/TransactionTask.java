/*
 * Begins an EMV transaction once waitForResponse returns true: the controller path hands the
 * params table to linkController.startEmv, and the direct path sends the values array under 0x80.
 */
package com.bbpos.emv;

import java.util.Hashtable;

/** Starts EMV; the direct path sends the checked values as text fields in the order taken. */
final class TransactionTask implements Runnable
{
	private final EmvSwipeController controller;
	private final Hashtable params;
	private final String[] values;

	TransactionTask(EmvSwipeController controller, EmvSwipeApi.EmvOption emvOption, EmvSwipeApi.CheckCardMode checkCardMode,
			String terminalTime, String checkCardTimeout, String setAmountTimeout, String selectApplicationTimeout,
			String finalConfirmTimeout, String onlineProcessTimeout, String pinEntryTimeout, String orderId, String randomNumber,
			Object enableDisplayText, Hashtable params, byte[] timeData, int setAmountTimeoutValue, int checkCardTimeoutValue,
			int selectApplicationTimeoutValue, int finalConfirmTimeoutValue, int onlineProcessTimeoutValue)
	{
		this.controller = controller;
		this.params = params;
		// Array positions fix the field order on the direct path. emvOption must be non-null
		// because name() is called on it, while a null checkCardMode or enableDisplayText simply
		// becomes a null field.
		this.values = new String[] {emvOption.name(), checkCardMode == null ? null : checkCardMode.name(), terminalTime,
				checkCardTimeout, setAmountTimeout, selectApplicationTimeout, finalConfirmTimeout, onlineProcessTimeout,
				pinEntryTimeout, orderId, randomNumber, enableDisplayText == null ? null : enableDisplayText.toString()};
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
				EmvSwipeController.linkController.startEmv(params);
			else
				Protocol.send(controller, 0x80, Protocol.fields(values));
		}
	}
}
