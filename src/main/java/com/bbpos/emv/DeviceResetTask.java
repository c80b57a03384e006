/*
 * After waitForResponse succeeds, calls linkController.initialize or sends packet 96, whose
 * payload is the prefix byte alone. A failed send raises DEVICE_BUSY, and a false wait does
 * nothing.
 */
package com.bbpos.emv;

final class DeviceResetTask implements Runnable
{
	private EmvSwipeController device;
	
	
	
	DeviceResetTask(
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
				EmvSwipeController.linkController.initialize();
			} 
			else 
			{
				EmvSwipeController.responseReader.reset();
				boolean ok = EmvSwipeController.sendPacket(new Packet((byte) 96, new byte[] {Protocol.commandPrefix}));
				
				if (!ok) 
				{
					device.onError(EmvSwipeApi.Error.DEVICE_BUSY, "");
				}
			}
		}
	}
}
