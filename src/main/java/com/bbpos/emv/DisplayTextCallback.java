/*
 * Runnable that passes one DisplayText value, ENTER_AMOUNT or ENTER_PIN, to the static listener's
 * onRequestDisplayText.
 */
package com.bbpos.emv;

final class DisplayTextCallback implements Runnable
{
	private final EmvSwipeApi.DisplayText displayText;

	DisplayTextCallback(EmvSwipeController controller, EmvSwipeApi.DisplayText displayText)
	{
		this.displayText = displayText;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestDisplayText(displayText);
	}
}
