/*
 * After waitForResponse succeeds, calls linkController.cancelCheckCard or sends packet 106, whose
 * payload is the prefix byte alone. A failed send raises DEVICE_BUSY, and a false wait does
 * nothing.
 */
package com.bbpos.emv;

final class DeviceCancelTask implements Runnable
{
	private EmvSwipeController device;
	
	
	
	DeviceCancelTask(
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
				EmvSwipeController.linkController.cancelCheckCard();
			} 
			else 
			{
				EmvSwipeController.responseReader.reset();
				boolean ok = EmvSwipeController.sendPacket(new Packet((byte) 106, new byte[] {Protocol.commandPrefix}));
				
				if (!ok) 
				{
					device.onError(EmvSwipeApi.Error.DEVICE_BUSY, "");
				}
			}
		}
	}
}
