package com.bbpos.emv;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class CapkLocationTask implements Runnable
{
	private EmvDevice device;
	
	private final String location;
	
	
	
	CapkLocationTask(
			EmvDevice device, 
			String location)
	{
		this.device = device;
		this.location = location;
	}
	
	
	
	@Override
	public final void run() 
	{	
		// Only the direct path validates location. The controller receives location exactly as
		// passed in.
		if (this.device.waitForResponse())
		{
			if (EmvDevice.usingController) 
			{
				EmvDevice.linkController.requestCapkLocation(location);
			} 
			else 
			{
				if (!InputValidator.isValid(location))
				{
					EmvDevice.listener.onError(EmvListener.Error.INPUT_INVALID, "");
				}
				else 
				{
					Hashtable<String, String> tags = new Hashtable<String, String>();
					tags.put("location", location);
					if (!InputValidator.isValid(tags))
					{
						device.onError(EmvListener.Error.INPUT_INVALID, "Invalid CAPK location");
					}
					else
					{
						String data = location; 
						// Odd-length hex gets a leading 0 so it fills whole bytes. For example,
						// "ABC" becomes "0ABC", which is sent with a length of 2.
						if (data.length() % 2 != 0)
						{
							data = "0" + data;
						}
						
						data = "DF824A" + Capk.lengthToHex(data.length()/2) + data;
						
						
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						os.write(Protocol.commandPrefix);
						// Writes the whole hex string, two characters per byte, after the single
						// prefix byte.
						os.write(HexUtil.toBytes(data), 0, data.length()/2);
						
						
						EmvDevice.responseReader.reset();
						boolean ok = EmvDevice.send(new Command((byte) 100, os.toByteArray()));
						if (!ok) 
						{
							device.onError(EmvListener.Error.DEVICE_BUSY, "");
						}
					}
				}
			}
		}
	}
}
