/*
 * Sends a CAPK location value to the reader after waitForResponse succeeds. It either passes the
 * string to linkController, or checks it both as a plain string and as the "location" entry of a
 * table. It then sends it as one tag-length-value field after a prefix byte in packet 100, and
 * reports DEVICE_BUSY when the send fails.
 */
package com.bbpos.emv;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class CapkLocationTask implements Runnable
{
	private EmvSwipeController device;
	
	private final String location;
	
	
	
	CapkLocationTask(
			EmvSwipeController device, 
			String location)
	{
		this.device = device;
		this.location = location;
	}
	
	
	
	@Override
	public final void run() 
	{	
		if (this.device.waitForResponse())
		{
			if (EmvSwipeController.usingController) 
			{
				EmvSwipeController.linkController.submitString(location);
			} 
			else 
			{
				if (!InputValidator.isValid(location))
				{
					EmvSwipeController.listener.onError(EmvSwipeApi.Error.INPUT_INVALID, "");
				}
				else 
				{
					Hashtable<String, String> tags = new Hashtable<String, String>();
					tags.put("location", location);
					if (!InputValidator.isValid(tags))
					{
						device.onError(EmvSwipeApi.Error.INPUT_INVALID, "Invalid CAPK location");
					}
					else
					{
						String data = location; 
						if (data.length() % 2 != 0)
						{
							data = "0" + data;
						}
						
						// The length is taken after padding, so "123" becomes "0123" and is
						// declared as 2 bytes.
						data = "DF824A" + Capk.lengthToHex(data.length()/2) + data;
						
						
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						os.write(Protocol.commandPrefix);
						os.write(HexUtil.toBytes(data), 0, data.length()/2);
						
						
						// The shared reader is reset before the packet goes out, so the reset
						// comes ahead of any reply to it.
						EmvSwipeController.responseReader.reset();
						boolean ok = EmvSwipeController.sendPacket(new Packet((byte) 100, os.toByteArray()));
						if (!ok) 
						{
							device.onError(EmvSwipeApi.Error.DEVICE_BUSY, "");
						}
					}
				}
			}
		}
	}
}
