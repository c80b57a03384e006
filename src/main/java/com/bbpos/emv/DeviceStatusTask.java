package com.bbpos.emv;

final class DeviceStatusTask implements Runnable
{
	private EmvDevice device;
	
	
	
	DeviceStatusTask(
			EmvDevice device)
	{
		this.device = device;
	}
	
	
	
	@Override
	public final void run() 
	{
		// Does nothing when waitForResponse is false. If the direct send fails, DEVICE_BUSY is
		// reported with an empty message.
		if (this.device.waitForResponse()) 
		{
			if (EmvDevice.usingController) 
			{
				EmvDevice.linkController.requestStatus();
			} 
			else 
			{
				EmvDevice.responseReader.reset();
				boolean ok = EmvDevice.send(new Command((byte) 38, new byte[] {Protocol.commandPrefix}));
				
				if (!ok) 
				{
					device.onError(EmvListener.Error.DEVICE_BUSY, "");
				}
			}
		}
	}
}
