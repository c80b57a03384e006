/*
 * Runnable that passes TLV text to the listener's onRequestOnlineProcess when run.
 */
package com.bbpos.emv;

final class OnlineProcessCallback implements Runnable
{
	private final String tlv;

	OnlineProcessCallback(EmvSwipeController controller, String tlv)
	{
		this.tlv = tlv;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onRequestOnlineProcess(tlv);
	}
}
