/*
 * Runnable that reports a master key injection outcome, a success flag and a result table, to the
 * listener's onReturnInjectMasterKeyResult when run.
 */
package com.bbpos.emv;

import java.util.Hashtable;

final class InjectMasterKeyCallback implements Runnable
{
	private final boolean isSuccess;
	private final Hashtable result;

	InjectMasterKeyCallback(EmvSwipeController controller, boolean isSuccess, Hashtable result)
	{
		this.isSuccess = isSuccess;
		this.result = result;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnInjectMasterKeyResult(isSuccess, result);
	}
}
