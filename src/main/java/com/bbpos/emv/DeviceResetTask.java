package com.bbpos.emv;

final class DeviceResetTask implements Runnable
{
	private EmvDevice device;
	
	
	
	DeviceResetTask(
			EmvDevice device)
	{
		this.device = device;
	}
	
	
	
	@Override
	public final void run() 
	{
		// Does nothing when waitForResponse is false. A failed send is reported as DEVICE_BUSY
		// with an empty message.
		if (this.device.waitForResponse()) 
		{
			if (EmvDevice.usingController) 
			{
				EmvDevice.linkController.resetDevice();
			} 
			else 
			{
				EmvDevice.responseReader.reset();
				boolean ok = EmvDevice.send(new Command((byte) 96, new byte[] {Protocol.commandPrefix}));
				
				if (!ok) 
				{
					device.onError(EmvListener.Error.DEVICE_BUSY, "");
				}
			}
		}
	}
}
