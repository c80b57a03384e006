/*
 * After waitForResponse succeeds, calls linkController.getCardStatus or sends packet 38, whose
 * payload is the prefix byte alone. A failed send raises DEVICE_BUSY, and a false wait does
 * nothing.
 */
package com.bbpos.emv;

final class DeviceStatusTask implements Runnable
{
	private EmvSwipeController device;
	
	
	
	DeviceStatusTask(
			EmvSwipeController device)
	{
		this.device = device;
	}
	
	
	
	@Override
	public final void run() 
	{
		if (this.device.waitForResponse()) 
		{
			if (EmvSwipeController.usingController) 
			{
				EmvSwipeController.linkController.getCardStatus();
			} 
			else 
			{
				EmvSwipeController.responseReader.reset();
				boolean ok = EmvSwipeController.sendPacket(new Packet((byte) 38, new byte[] {Protocol.commandPrefix}));
				
				if (!ok) 
				{
					device.onError(EmvSwipeApi.Error.DEVICE_BUSY, "");
				}
			}
		}
	}
}
