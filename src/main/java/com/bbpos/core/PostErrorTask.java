/*
 * Runnable that holds an ErrorCode and its message and, when run, passes both to onError on the
 * controller's listener at that moment.
 */
package com.bbpos.core;

final class PostErrorTask implements Runnable {
	private final BBDeviceController controller;
	private final ErrorCode errorCode;
	private final String message;

	PostErrorTask(BBDeviceController controller, ErrorCode errorCode, String message) {
		this.controller = controller;
		this.errorCode = errorCode;
		this.message = message;
	}

	@Override
	public void run() {
		controller.listener.onError(errorCode, message);
	}
}
