/*
 * Sends an index and rid pair to the reader once waitForResponse allows it. With usingController
 * set, the raw tags go to linkController. Otherwise they are validated and encoded as two
 * tag-length-value hex fields after one prefix byte, then sent as packet 102, and a failed send is
 * reported as DEVICE_BUSY.
 */
package com.bbpos.emv;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class ApplicationIdTask implements Runnable
{
	private EmvSwipeController device;
	
	private final Hashtable tags;
	
	
	
	ApplicationIdTask(
			EmvSwipeController device, 
			Hashtable tags) 
	{
		this.device = device;
		this.tags = tags;
	}
	
	
	
	@Override
	public final void run() 
	{	
		// When waitForResponse returns false the task ends with no callback at all.
		if (this.device.waitForResponse()) 
		{
			if (EmvSwipeController.usingController) 
			{
				EmvSwipeController.linkController.raiseTable(tags);
			} 
			else 
			{
				String rid = (String) tags.get("rid");
				String index = (String) tags.get("index");
				
			
				// Missing keys are rejected with an empty message before InputValidator ever sees
				// the table.
				if (rid == null || index == null) 
				{
					device.onError(EmvSwipeApi.Error.INPUT_INVALID, "");
				} 
				else 
				{
					if (!InputValidator.isValid(tags))
					{
						device.onError(EmvSwipeApi.Error.INPUT_INVALID, "Invalid input");
					}
					else
					{
						String data = "";
						
						// An odd hex string gets a leading zero so it fills whole bytes, e.g.
						// index "5" becomes "05" and is declared as 1 byte.
						if (index.length() % 2 != 0)
						{
							index = "0" + index;
						}
						
						data += "9F22";
						data += Capk.lengthToHex(index.length()/2);
						data += index;
					
						
						if (rid.length() % 2 != 0)
						{
							rid = "0" + rid;
						}
						
						data += "DF824B";
						data += Capk.lengthToHex(rid.length()/2);
						data += rid;
						
						
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						os.write(Protocol.commandPrefix);
						os.write(HexUtil.toBytes(data), 0, data.length()/2);
						
						
						EmvSwipeController.responseReader.reset();
						boolean ok = EmvSwipeController.sendPacket(new Packet((byte) 102, os.toByteArray()));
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
