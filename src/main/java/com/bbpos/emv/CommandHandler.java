package com.bbpos.emv;

import android.content.Context;
import android.os.Handler;

/**
 * Plays the frames to the reader through the audio player, one command at a time: a command is
 * played again while no answer comes within the timeout, three times at most, then the link has
 * failed (COMM_ERROR). Status frames go out at once and are not tracked.
 */
final class CommandHandler implements Runnable
{
	private static final int MAX_PLAYS = 3;
	private final EmvSwipeController controller;
	private final Handler handler;
	private boolean running = false;
	private Packet current = null;
	private int timeout = 2000;

	CommandHandler(EmvSwipeController controller, Context context)
	{
		this.controller = controller;
		this.handler = new Handler(context.getMainLooper());
	}

	synchronized void start()
	{
		running = true;
		reconfigure();
	}

	synchronized void stop()
	{
		cancel();
		running = false;
	}

	/** Answers through a USB audio adapter are awaited twice as long. */
	synchronized void reconfigure()
	{
		timeout = SwipeSettings.usbOtgMode ? 4000 : 2000;
	}

	/** False while stopped or while another command awaits its answer. */
	synchronized boolean send(Packet packet)
	{
		if (!running || current != null)
			return false;
		current = packet;
		EmvSwipeController.audioPlayer.play(packet.toBytes());
		handler.postDelayed(this, timeout);
		return true;
	}

	synchronized void send(DeviceMessage message)
	{
		if (running)
			EmvSwipeController.audioPlayer.play(message.toBytes());
	}

	/** The command awaiting its answer, or -1. */
	synchronized int getCurrentCommand()
	{
		return current == null ? -1 : current.getCommand();
	}

	synchronized void cancel()
	{
		current = null;
		handler.removeCallbacks(this);
	}

	/** The reader has taken the command and works on it: it is not played again. */
	synchronized void acknowledge()
	{
		handler.removeCallbacks(this);
	}

	@Override
	public final synchronized void run()
	{
		if (current == null)
			return;
		if (EmvSwipeController.audioPlayer.retryCount < MAX_PLAYS)
		{
			EmvSwipeController.audioPlayer.play(current.toBytes());
			handler.postDelayed(this, timeout);
		}
		else
			controller.onError(EmvSwipeApi.Error.COMM_ERROR, "");
	}
}
