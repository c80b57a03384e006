package com.bbpos.core;

import com.bbpos.wisepad.WisePadController;

/** Creates the shared WisePad controller on the handler's thread; waitForWisePad waits for it. */
final class ConnectWisePadTask implements Runnable {
	private final BBDeviceController controller;

	ConnectWisePadTask(BBDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		BBDeviceController.wisePadController = new WisePadController(controller.getContext());
	}
}
