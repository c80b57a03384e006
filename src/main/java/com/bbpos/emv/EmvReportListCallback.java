/*
 * Runnable that passes an EMV info table, unchanged, to the static listener's
 * onReturnEmvReportList when run.
 */
package com.bbpos.emv;

import java.util.Hashtable;

final class EmvReportListCallback implements Runnable
{
	private final Hashtable emvInfoMap;

	EmvReportListCallback(EmvSwipeController controller, Hashtable emvInfoMap)
	{
		this.emvInfoMap = emvInfoMap;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnEmvReportList(emvInfoMap);
	}
}
