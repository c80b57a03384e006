/*
 * Sends a CAPK record to the reader once waitForResponse allows it. With usingController set, the
 * record is converted by InputValidator.toParameters and passed to linkController. Otherwise it
 * must first pass the format check and then match its own stored checksum. Seven fields are then
 * encoded as tag-length-value hex in a fixed order and handed to the controller's chunked sender
 * rather than sent as one packet.
 */
package com.bbpos.emv;

final class CapkLoadTask implements Runnable
{
	private EmvSwipeController device;
	
	private final Capk capk;
	
	
	
	CapkLoadTask(
			EmvSwipeController device, 
			Capk capk)
	{
		this.device = device;
		this.capk = capk;
	}
	
	
	
	@Override
	public final void run() 
	{
		if (this.device.waitForResponse()) 
		{
			if (EmvSwipeController.usingController) 
			{
				EmvSwipeController.linkController.loadTable(InputValidator.toParameters(capk));
			} 
			else 
			{
				if (!InputValidator.isWellFormed(capk))
				{
					device.onError(EmvSwipeApi.Error.INPUT_INVALID, "Invalid input. CAPK format error");
				}
				else if (!InputValidator.computeChecksum(capk).equalsIgnoreCase(capk.checksum))
				{
					device.onError(EmvSwipeApi.Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
				}
				else
				{
					String data = "";
					
					// location
					String location = capk.location;
					
					// Each field is zero-padded to an even hex length, so a three-digit value such
					// as "ABC" becomes "0ABC" and is declared as 2 bytes.
					if (location.length() % 2 != 0)
					{
						location = "0" + location;
					}
					
					data += "DF824A";
					data += Capk.lengthToHex(location.length()/2);
					data += location;
					
					
					// rid
					String rid = capk.rid;
					
					if (rid.length() % 2 != 0)
					{
						rid = "0" + rid;
					}
					
					data += "DF824B";
					data += Capk.lengthToHex(rid.length()/2);
					data += rid;
					
					
					// index
					String index = capk.index;
					
					if (index.length() % 2 != 0)
					{
						index = "0" + index;
					}
					
					data += "9F22";
					data += Capk.lengthToHex(index.length()/2);
					data += index;
					
					
					// DF824D
					String valueDF824D = capk.valueDF824D;
					
					if (valueDF824D.length() % 2 != 0)
					{
						valueDF824D = "0" + valueDF824D;
					}
					
					data += "DF824D";
					data += Capk.lengthToHex(valueDF824D.length()/2);
					data += valueDF824D;
					
					
					// DF8250
					String valueDF8250 = capk.valueDF8250;
					
					if (valueDF8250.length() % 2 != 0)
					{
						valueDF8250 = "0" + valueDF8250;
					}
					
					data += "DF8250";
					data += Capk.lengthToHex(valueDF8250.length()/2);
					data += valueDF8250;
					
					
					// DF824E
					String valueDF824E = capk.valueDF824E;
					
					if (valueDF824E.length() % 2 != 0)
					{
						valueDF824E = "0" + valueDF824E;
					}
					
					data += "DF824E";
					data += Capk.lengthToHex(valueDF824E.length()/2);
					data += valueDF824E;
					
					
					// checksum
					String checksum = capk.checksum;
					
					if (checksum.length() % 2 != 0)
					{
						checksum = "0" + checksum;
					}
					
					// The checksum itself also travels to the reader, as the last field of the
					// encoded record.
					data += "DF824F";
					data += Capk.lengthToHex(checksum.length()/2);
					data += checksum;
					
					
					// The chunk buffer and its index are static state shared through the
					// controller, so both are set, with the index back at 0, before sendNextChunk
					// is called.
					EmvSwipeController.chunkDataAlt = HexUtil.toBytes(data);
					EmvSwipeController.chunkIndex = 0;
					device.sendNextChunk();
				}
			}
		}
	}
}
