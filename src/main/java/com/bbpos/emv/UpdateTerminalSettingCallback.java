/*
 * Passes the terminal-setting status from construction to the static listener's
 * onReturnUpdateTerminalSettingResult when run.
 */
package com.bbpos.emv;

final class UpdateTerminalSettingCallback implements Runnable
{
	private final EmvSwipeApi.TerminalSettingStatus status;

	UpdateTerminalSettingCallback(EmvSwipeController controller, EmvSwipeApi.TerminalSettingStatus status)
	{
		this.status = status;
	}

	@Override
	public final void run()
	{
		EmvSwipeController.listener.onReturnUpdateTerminalSettingResult(status);
	}
}
