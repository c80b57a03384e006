/*
 * Sends the amount fields held in EmvSwipeController's statics once waitForResponse returns true,
 * either as a keyed table on the controller path or as buildTransactionData bytes under 0x90.
 */
package com.bbpos.emv;

import java.util.Hashtable;

/** Sends the amount that startTransaction stored. */
final class SetAmountTask implements Runnable
{
	private final EmvSwipeController controller;

	SetAmountTask(EmvSwipeController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void run()
	{
		if (controller.waitForResponse())
		{
			if (EmvSwipeController.usingController)
			{
				// Hashtable rejects null values, so amountText, cashbackText, currencyCodeText and
				// transactionType must all be set, or put throws NullPointerException.
				Hashtable<String, Object> params = new Hashtable<String, Object>();
				params.put("amount", EmvSwipeController.amountText);
				params.put("cashbackAmount", EmvSwipeController.cashbackText);
				params.put("currencyCode", EmvSwipeController.currencyCodeText);
				params.put("transactionType", EmvSwipeController.transactionType);
				EmvSwipeController.linkController.setAmount(params);
			}
			else
				Protocol.send(controller, 0x90, EmvSwipeController.buildTransactionData());
		}
	}
}
