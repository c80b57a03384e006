/*
 * Sends one caller-supplied hex value to the reader after waitForResponse succeeds. It goes either
 * through linkController or, once InputValidator accepts it, as a DF24 tag-length-value field
 * after a prefix byte in packet 108; a failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.emv;

import java.io.ByteArrayOutputStream;

final class DataObjectTask implements Runnable
{
	private EmvSwipeController device;
	
	private final String data;
	
	
	
	DataObjectTask(
			EmvSwipeController device, 
			String data)
	{
		this.device = device;
		this.data = data;
	}
	
	
	
	@Override
	public final void run() 
	{
		if (this.device.waitForResponse()) 
		{
			if (EmvSwipeController.usingController) 
			{
				EmvSwipeController.linkController.deliverString(data);
			} 
			else 
			{
				if (!InputValidator.isValid(data))
				{
					EmvSwipeController.listener.onError(EmvSwipeApi.Error.INPUT_INVALID, "");
				}
				else
				{
					String d = data; 
					// A value such as "ABC" is padded to "0ABC" before its byte length, 2, is
					// encoded.
					if (d.length() % 2 != 0)
					{
						d = "0" + d;
					}
					
					d = "DF24" + Capk.lengthToHex(d.length()/2) + d;
					
					
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					os.write(Protocol.commandPrefix);
					os.write(HexUtil.toBytes(d), 0, d.length()/2);
					
					
					// The shared response reader is reset before the packet is sent, so the reset
					// comes ahead of any reply to it.
					EmvSwipeController.responseReader.reset();
					boolean ok = EmvSwipeController.sendPacket(new Packet((byte) 108, os.toByteArray()));
					if (!ok) 
					{
						device.onError(EmvSwipeApi.Error.DEVICE_BUSY, "");
					}
				}
			}
		}
	}
}
