/*
 * Connects a listener-based card-reader API to a reader reached over the audio jack or through
 * linkController. Most state lives in static fields shared by every instance, and the constructor
 * resets it. The start methods check their parameters on the caller's thread and then run the
 * device work in a new worker thread. The on methods hand results back by posting a callback
 * Runnable to mainHandler. Most start methods need currentMode to have gone from NONE to AUDIO
 * through startAudioMode, and threads that must wait for a device reply block on waitLock until a
 * reply path notifies it.
 */
package com.bbpos.emv;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.core.BBDeviceController;
import com.bbpos.core.CardCheckMode;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

class EmvSwipeController
{
	/**
	 * Monitor that waitForResponse waits on; onReturnResponseBytes, onError on COMM_ERROR and the
	 * -0x0F status branch of onResponseReceived notify it, so each of them wakes a blocked waiter.
	 */
	protected final static Object waitLock = new Object();
	
	protected static byte [] prefixBytes = new byte [] {(byte)0x43,(byte)0x42,(byte)0x2F,(byte)0x4E,(byte)0x6F,(byte)0x50,(byte)0x61};
	
	/**
	 * Last value passed to setMuteState on the local path; the volume is only adjusted when it
	 * changes from false to true.
	 */
	static boolean muteRequested = false;
	
	/**
	 * Stays null until the device has answered; waitForResponse returns true as soon as it is
	 * non-null, and the -0x0F status path fills it with three zero bytes to release a waiter.
	 */
	protected static byte [] responseBytes = null;
	
	/**
	 * Chooses the path for each operation: when true, calls go through linkController and the
	 * headset checks are skipped; when false, the local commandHandler and audioPlayer path is
	 * used and headsetReceiver must still exist.
	 */
	protected static boolean usingController = false;
	
	protected static boolean commandPending = false;
	
	/**
	 * While true, stopAudioMode does not notify the OTA controller and, on the local path, leaves
	 * currentMode at AUDIO.
	 */
	protected static boolean otaActive = false; 
	
	protected static EmvSwipeApi.Listener listener;
	/**
	 * Cleared by releaseLink, shutdownController and onRequestDisplayAndWait;
	 * onRequestDisplayAndWait spins until something outside this class sets it again.
	 */
	protected static BBDeviceController linkController;
	/**
	 * Last table given to startLoadCapk, stored even when its rows are then rejected;
	 * continueOrFinish finishes the batch at once while it is null.
	 */
	protected static Hashtable capkTable;
	/**
	 * Extra entries from the table row whose first entry is "15", sent after the main rows by
	 * continueOrFinish; null when no such row exists.
	 */
	protected static String[] optionalTags;
	
	/**
	 * Application context, so the receiver registration and the AudioManager lookups are not tied
	 * to the Activity that created the controller.
	 */
	static Context appContext;
	
	/**
	 * Created in the constructor with the no-argument Handler constructor, so it posts to the
	 * Looper of the constructing thread, which must therefore have one.
	 */
	static Handler mainHandler;
	
	private static CommandHandler commandHandler;
	
	/**
	 * Set by cancelOperation; while true, handleIncoming and onResponseReceived drop every packet,
	 * until the next sendPacket clears it.
	 */
	private static boolean aborted;
	static AudioPlayer audioPlayer;
	
	/**
	 * Becomes null in shutdownController; ensureNotDeleted treats that null as the sign that the
	 * controller has been shut down.
	 */
	private static HeadsetReceiver headsetReceiver;
	/**
	 * Music-stream volume read at construction, before adjustVolume can change it, and written
	 * back in shutdownController.
	 */
	private static int savedVolume = 0;
	
	static ResponseReader responseReader;
	
	/**
	 * Number of applications in the last onRequestSelectApplication list; at -1 startCardDataPoll
	 * rejects every index because no index can be below -1 and at least 0.
	 */
	private static int appCount = -1;
	
	/**
	 * Transaction inputs saved by startTransaction and read by buildTransactionData; a non-null
	 * transactionType also makes onRequestSetAmount answer the device itself instead of asking the
	 * listener.
	 */
	static String amountText = "0";
	static String cashbackText = "0";
	static String currencyCodeText = "";
	static EmvSwipeApi.TransactionType transactionType = null;
	
	/**
	 * Data for startDataTransfer; sendNextDataChunk sends the block starting at byte chunkIndex *
	 * 240.
	 */
	static byte[] chunkData;
	/**
	 * Block counter shared by both chunk senders; the constructor and startDataTransfer set it
	 * back to 0.
	 */
	static int chunkIndex = 0;
	/**
	 * Data that sendNextChunk splits into 240-byte blocks when a 0x68 response arrives.
	 */
	static byte[] chunkDataAlt;
	
	protected static boolean restartPending = false; 
	
	/**
	 * Set when a status of -0x10 arrives and cleared at the start of every response and every
	 * sendPacket, so it only reflects the latest reply.
	 */
	protected static boolean cardDataRequested = false;
	
	protected static final byte[] magicBytes = {-30, -104, -30, 49};
	
	static {
		EmvSwipeController.class.getName();
	}
	
	/**
	 * The constructor must run on a thread that has a Looper, because mainHandler binds to it; it
	 * also replaces the headset receiver of any earlier instance.
	 */
	protected EmvSwipeController(Context context, EmvSwipeApi.Listener listener)
	{
		EmvSwipeController.appContext = context.getApplicationContext();
		EmvSwipeController.listener = listener;

		// Runs before audioPlayer and commandHandler are created here; refreshAudioSettings checks
		// both for null, so on a first construction only the settings are reloaded.
		refreshAudioSettings(false);
		Logger.init();
		
		Utils.controller = this;
		
		mainHandler = new Handler();
		commandHandler = new CommandHandler(this, context);
		
		audioPlayer = new AudioPlayer(this);
		responseReader = new ResponseReader(this);
		
		// All these fields are static, so values left by an earlier instance would leak into this
		// one unless they are reset here.
		responseBytes = null;
		usingController = false;
		commandPending = false;
		aborted = false;
		muteRequested = false;
		appCount = -1;
		amountText = "";
		cashbackText = "";
		currencyCodeText = "";
		transactionType = null;
		chunkData = null;
		chunkIndex = 0;
		restartPending = false;
		cardDataRequested = false;
		capkTable = null;
		optionalTags = null;
		// These fields are declared further down the class; as static fields they already exist
		// here.
		sortedKeys = null;
		tlvStrings = null;
		tlvIndex = 0;
		lastIndex = 0;
		responseTable = null;
		useAlternateCardData = false;

		// SwipeSettings receives the new collaborators so that code reaching them through it sees
		// this instance and not a replaced one.
		SwipeSettings.controller = this;
		SwipeSettings.commandHandler = commandHandler;
		SwipeSettings.audioPlayer = audioPlayer;
		SwipeSettings.context = context;

		// The earlier instance's receiver is unregistered first so only one stays registered; the
		// exception is ignored because that receiver may already be gone after shutdownController.
		if (headsetReceiver != null) {
			try {
				appContext.unregisterReceiver(headsetReceiver);
			} catch (Exception e){}
		}
		// Read before the receiver is registered, so the value is the user's volume from before
		// any adjustVolume call.
		savedVolume = ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// From here on headsetReceiver is non-null, which is what ensureNotDeleted checks.
		headsetReceiver = new HeadsetReceiver(this, this);
		appContext.registerReceiver(headsetReceiver, intentFilter);
	}
	
	// compares two byte arrays as unsigned values
	static int compareBytes(byte[] first, byte[] second) {
		// Returns -1 when first is null; otherwise it compares over first's length, so second must
		// be at least that long. Bytes are masked to 0..255: {0x80} against {0x7F} gives 1,
		// because 0x80 counts as 128, not -128.
		if (first == null)
			return -1;
		for (int i = 0; i < first.length; i++) {
			if ((first[i] & 0xff) > (second[i] & 0xff))
				return 1;
			if ((first[i] & 0xff) < (second[i] & 0xff))
				return -1;
		}
		return 0;
	}
	
	static void clearTransactionType(EmvSwipeApi.TransactionType type) {
		transactionType = null;
	}
	
	static void refreshAudio(EmvSwipeController controller, boolean force) {
		refreshAudioSettings(false);
	}
	
	static void handleRawData(byte[] data) {
	}
	
	static void handleFlag(boolean flag) {
	}
	
	protected static void sendSimpleCommand(byte command) {
		// The command byte goes out with a zero status byte; commandHandler does the sending.
		commandHandler.send(new StatusPacket(command, (byte) 0));
	}
	
	protected static boolean sendPacket(Packet packet) {
		// The retry count, the card-data flag and the abort flag are reset before each new
		// command, so an earlier cancelOperation does not make this command's replies be dropped;
		// false from send means the handler refused it, which callers report as DEVICE_BUSY.
		audioPlayer.retryCount = 0;
		cardDataRequested = false;
		aborted = false;
		return commandHandler.send(packet);
	}
	
	protected static byte[] buildTransactionData() {
		
		// The inputs are copied into locals first, so one build uses a single consistent set of
		// values even if startTransaction writes the fields meanwhile.
		String amountStr=amountText;
		String cashbackStr=cashbackText;
		String currencyCodeStr=currencyCodeText;
		EmvSwipeApi.TransactionType transactionType=EmvSwipeController.transactionType;
		// Currencies not listed in currencyDecimals fall back to two decimal places.
		int decimalCount = EmvUtils.currencyDecimals.containsKey(currencyCodeStr)?
				(Integer) EmvUtils.currencyDecimals.get(currencyCodeStr) : 2;	
	
		// amount
		int pointPos = amountStr.indexOf(".");
		// The integer part is left-padded to 12 - decimalCount digits and the fraction
		// right-padded to decimalCount digits, so the string has 12 digits that hexToBytes packs
		// into 6 BCD bytes. With two decimals, "12.5" becomes "0000000012" + "50", giving 00 00 00
		// 00 12 50; startTransaction's pattern keeps both parts within these widths.
		String intPartStr = pointPos != -1 ? amountStr.substring(0, pointPos) : amountStr;
		String decPartStr = pointPos != -1 ? amountStr.substring(pointPos + 1) : "";
		while (intPartStr.length() < 12 - decimalCount)
			intPartStr = "0" + intPartStr;
		while (decPartStr.length() < decimalCount)
			decPartStr = decPartStr + "0";
		byte[] amount = Utils.hexToBytes(intPartStr + decPartStr);
	
		// cashback amount
		pointPos = cashbackStr.indexOf(".");
		// Same padding for the cashback amount, for example "0" with two decimals gives
		// 000000000000.
		intPartStr = pointPos != -1 ? cashbackStr.substring(0, pointPos) : cashbackStr;
		decPartStr = pointPos != -1 ? cashbackStr.substring(pointPos + 1) : "";
		while (intPartStr.length() < 12 - decimalCount)
			intPartStr = "0" + intPartStr;
		while (decPartStr.length() < decimalCount)
			decPartStr = decPartStr + "0";
		byte[] cashbackAmount = Utils.hexToBytes(intPartStr + decPartStr);
	
		// build transaction data
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// startTransaction pads the currency code to four hex digits, so this yields two bytes.
		byte [] currencyCode = Utils.hexToBytes(currencyCodeStr);
		// The record is amount (6 bytes), cashback (6 bytes), currency (2 bytes) and one
		// transaction-type byte; INQUIRY sends zero amounts, and when the type is null or none of
		// these, nothing is written and an empty array is returned.
		if (transactionType == EmvSwipeApi.TransactionType.GOODS) {
			os.write(amount, 0, amount.length);
			os.write(cashbackAmount, 0, cashbackAmount.length);
			os.write(currencyCode, 0, currencyCode.length);
			os.write(0x04);
		}
		else if (transactionType == EmvSwipeApi.TransactionType.SERVICES) {
			os.write(amount, 0, amount.length);
			os.write(cashbackAmount, 0, cashbackAmount.length);
			os.write(currencyCode, 0, currencyCode.length);
			os.write(0x08);
		}
		else if (transactionType == EmvSwipeApi.TransactionType.CASHBACK) {
			os.write(amount, 0, amount.length);
			os.write(cashbackAmount, 0, cashbackAmount.length);
			os.write(currencyCode, 0, currencyCode.length);
			os.write(0x02);
		}
		else if (transactionType == EmvSwipeApi.TransactionType.INQUIRY) {
			os.write(new byte[6], 0, 6);
			os.write(new byte[6], 0, 6);
			os.write(currencyCode, 0, currencyCode.length);
			os.write(0x06);
		}
		else if (transactionType == EmvSwipeApi.TransactionType.TRANSFER) {
			os.write(amount, 0, amount.length);
			os.write(cashbackAmount, 0, cashbackAmount.length);
			os.write(currencyCode, 0, currencyCode.length);
			os.write(0x10);
		}
		else if (transactionType == EmvSwipeApi.TransactionType.PAYMENT) {
			os.write(amount, 0, amount.length);
			os.write(cashbackAmount, 0, cashbackAmount.length);
			os.write(currencyCode, 0, currencyCode.length);
			os.write(0x12);
		}
		else if (transactionType == EmvSwipeApi.TransactionType.REFUND) {
			os.write(amount, 0, amount.length);
			os.write(cashbackAmount, 0, cashbackAmount.length);
			os.write(currencyCode, 0, currencyCode.length);
			os.write(0x14);
		}
		return os.toByteArray();
	}
	
	
	private void ensureNotDeleted() {
		// Only the local audio path calls this; currentMode is set to NONE before throwing, so
		// later calls fail the mode check as well.
		if (headsetReceiver == null)
		{
			currentMode = EmvSwipeApi.CommunicationMode.NONE;
			throw new IllegalStateException("EmvSwipeController has been deleted already");
		}
	}

	final void adjustVolume() {
	
			// Called from setMuteState when muting is requested while the device is plugged in and
			// audio is ready.
			final AudioManager am = (AudioManager)
					appContext.getSystemService(Context.AUDIO_SERVICE);
			
	
			// For one specific Build.MODEL the music stream is first set to zero; flag 0 means
			// AudioManager shows no volume UI.
			if (Build.MODEL.equalsIgnoreCase("MI 1SC"))
				am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	
			if (SwipeSettings.delayVolumeChange) {
				// With delayVolumeChange set, DelayedVolumeTask does the volume change on
				// mainHandler 300 ms later.
				mainHandler.postDelayed(new DelayedVolumeTask(this, am), 300);
			}
			else {
				// For another specific model the stream is kept at zero, and if reading it back is
				// not zero a retry task is posted to mainHandler.
				if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
					am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
						mainHandler.post(new ZeroVolumeRetryTask(this, am));
					}
				}
				else {
					// Otherwise the target is the maximum minus volumeOffset; with a maximum of 15
					// and an offset of 2 the stream is set to 13, and MaxVolumeRetryTask is posted
					// if the read-back differs.
					am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - SwipeSettings.volumeOffset, 0);
					if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - SwipeSettings.volumeOffset) {
						mainHandler.post(new MaxVolumeRetryTask(this, am));
					}
				}
		}
	}

	/**
	 * Checks every row of the table, turns each into one request string and sends them one at a
	 * time in ascending key order; onTagResponse then collects the replies and calls the next
	 * send.
	 */
	protected final void startLoadCapk(Hashtable capkTable)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE)
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
		else  
		{
			EmvSwipeController.capkTable = capkTable;
			
			if (capkTable == null || capkTable.size() == 0)
			{
				onError(EmvSwipeApi.Error.INPUT_INVALID, "");
				return;
			}

			ArrayList<String> list = new ArrayList<String>();
			EmvSwipeController.optionalTags = null;
			
			// Keys are sorted so requests go out in ascending order; they are later cast to
			// Integer, so the table must use Integer keys.
			Object[] keys = capkTable.keySet().toArray();
			Arrays.sort(keys);
			
			for (int i = 0; i < keys.length; i++)
			{
				String[] value = (String[]) capkTable.get(keys[i]);
				// Each value must be a String[] with at least three entries, and only a row whose
				// first entry is "15" may have more than three.
				if (value == null || value.length < 3)
				{
					onError(EmvSwipeApi.Error.INPUT_INVALID, "");
					return;
				}
				if (!value[0].equalsIgnoreCase("15") && value.length != 3)
				{
					onError(EmvSwipeApi.Error.INPUT_INVALID, "");
					return;
				}
				
				for (int j = 0; j < value.length; j++)
				{
					if (value[j] == null || value[j].length() == 0)
					{
						onError(EmvSwipeApi.Error.INPUT_INVALID, "");
						return;
					}
				}
				
				// Entry 0 must be 2 characters, entry 1 must be 14 characters and entry 2 must
				// have an even length, so it stands for whole bytes.
				if (value[0].length() != 2)
				{
					onError(EmvSwipeApi.Error.INPUT_INVALID, "");
					return;
				}
				if (value[1].length() != 14)
				{
					onError(EmvSwipeApi.Error.INPUT_INVALID, "");
					return;
				}
				if (value[2].length() % 2 != 0)
				{
					onError(EmvSwipeApi.Error.INPUT_INVALID, "");
					return;
				}
				
				// The extra entries of a "15" row become optionalTags, each of even length; if
				// several rows start with "15", the last one processed replaces the earlier ones.
				if (value[0].equalsIgnoreCase("15"))
				{
					EmvSwipeController.optionalTags = new String[value.length - 3];
					for (int j = 0; j < EmvSwipeController.optionalTags.length; j++)
					{
						if (value[3 + j].length() % 2 != 0)
						{
							onError(EmvSwipeApi.Error.INPUT_INVALID, "");
							return;
						}
						EmvSwipeController.optionalTags[j] = value[3 + j];
					}
				}
				// The request for a row is its first three entries joined together.
				list.add(value[0] + value[1] + value[2]);
			}
			
			// Both counters are reset so a new load does not resume from an earlier batch.
			tlvIndex = 0;
			lastIndex = 0;
			// sortedKeys[i] holds the key of tlvStrings[i], which lets each reply be stored under
			// the key of the row that produced it.
			sortedKeys = new int[list.size()];
			for (int i = 0; i < keys.length; i++)
			{
				sortedKeys[i] = (Integer) keys[i];
			}
			EmvSwipeController.tlvStrings = new String[list.size()];	
			for (int i = 0; i < list.size(); i++)
			{
				EmvSwipeController.tlvStrings[i] = list.get(i);
			}

			responseTable = new Hashtable();
			sendNextRequest();
		}
	}
	
	/**
	 * Position of the request being answered; onTagResponse advances it after each reply.
	 */
	static int tlvIndex;
	/**
	 * Progress through optionalTags; continueOrFinish finishes the batch once it reaches the array
	 * length.
	 */
	static int lastIndex;
	static String [] tlvStrings;
	private static int [] sortedKeys;
	private static Hashtable responseTable;
	/**
	 * Chooses which card-data callback onReturnEmvCardDataResult posts to the listener.
	 */
	static boolean useAlternateCardData;
	
	private void sendNextRequest() {
		// On the local path a missing reader ends the batch with onNoDeviceDetected and no request
		// is sent; the send itself runs on a new thread.
		if (!EmvSwipeController.usingController) {
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new SendNextRequestTask(this)).start();
	}
	
	protected final void onReturnViposExchangeApduResult(String apdu)
	{
		Logger.log("[EmvSwipe] [onReturnViposExchangeApduResult] apdu : " + apdu);
		// Posted to mainHandler so the listener is called on that thread and not on the thread
		// that received the reply.
		mainHandler.post(new ExchangeApduCallback(this, apdu));
	}
	
	protected final void onReturnViposBatchExchangeApduResult(Hashtable tagTable)
	{
		Logger.log("[EmvSwipe] [onReturnViposBatchExchangeApduResult] data : " + tagTable);
		mainHandler.post(new BatchExchangeApduCallback(this, tagTable));
	}
	
	protected final void onTagResponse(String message)
	{
		// The reply is stored under the key of the request it answers, then the index moves on;
		// while requests remain, the next one is sent.
		responseTable.put(sortedKeys[tlvIndex], message);
		
		tlvIndex++;
		
		if (tlvIndex < tlvStrings.length)
			sendNextRequest();
		
		// After the last reply, with three rows that is tlvIndex 3, the batch ends: a reply not
		// ending in "9000" returns the results so far at once, otherwise continueOrFinish decides
		// whether optional tags follow.
		if (tlvIndex >= tlvStrings.length)
		{
			responseTable.put(sortedKeys[tlvIndex - 1], message);
			if (!message.endsWith("9000"))
			{
				onReturnViposBatchExchangeApduResult(responseTable);
			}
			else
			{
				continueOrFinish();
			}
		}
	}
	
	protected final void onTagResponseAlt(String message)
	{
		// With optional tags loaded, the reply is stored under the last row's key and the same
		// "9000" rule applies; without them it goes to the single-APDU callback.
		if (optionalTags != null){
			responseTable.put(sortedKeys[tlvIndex - 1], message);
			if (!message.endsWith("9000"))
			{
				onReturnViposBatchExchangeApduResult(responseTable);
			}
			else
			{
				continueOrFinish();
			}
		}
		else
		{
			onReturnViposExchangeApduResult(message);
		}
	}
	
	private void continueOrFinish() {
		// The batch is returned when there is no table, no optional tags or all of them have been
		// sent; otherwise SendOptionalTagsTask runs on a new thread after the same plugged check.
		if (capkTable == null || optionalTags == null || lastIndex >= optionalTags.length)
			onReturnViposBatchExchangeApduResult(responseTable);
		else {
			if (!EmvSwipeController.usingController) {
				ensureNotDeleted();
				if (!headsetReceiver.devicePlugged) {
					onNoDeviceDetected();
					return;
				}
			}
			new Thread(new SendOptionalTagsTask(this)).start();
		}		
	}
	
	protected static void sendCommandWithFlag(byte command) {
		// The status value -14 here is the same value that onResponseReceived handles as an
		// acknowledgement.
		commandHandler.send(new StatusPacket(command, (byte) -14));
	}
	
	protected static void handleIncoming(Packet p) {
		// After cancelOperation every packet is dropped until sendPacket clears the flag.
		if (aborted)
			return;
		// A 0x4E packet is ignored while commandHandler is still working on a command, that is
		// while getCurrentCommand is not -1.
		if (p.getCommand() == 0x4e)
		{
			if (commandHandler.getCurrentCommand() != -1)
				return;
		}
		
		// The pending command is cancelled when the packet answers a different command than the
		// last one or carries status 0; the reader then handles the packet either way.
		if (responseReader.getLastCommand() != p.getCommand() || p.getStatus() == 0)
		{
			commandHandler.cancel();
		}
		responseReader.handle(p);
	}
	
	
	/**
	 * Unlike most state this field belongs to the instance; it starts at NONE, so most start
	 * methods report COMM_LINK_UNINITIALIZED until startAudioMode runs.
	 */
	private EmvSwipeApi.CommunicationMode currentMode = EmvSwipeApi.CommunicationMode.NONE;
	/**
	 * Returns the current mode of the EMV swipe controller.
	 * 
	 * @return	the current mode of the EMV swipe controller
	 */
	protected final EmvSwipeApi.CommunicationMode getCurrentMode() {
		return currentMode;
	}
	/**
	 * Resets current mode to {@link EmvSwipeApi.CommunicationMode#NONE}.
	 */
	protected final void resetMode() {
		currentMode = EmvSwipeApi.CommunicationMode.NONE;
	}
	
	/**
	 * Stops an audio communication.
	 */
	protected final void stopAudioMode()
	{
		// Only valid in AUDIO mode. The OTA controller is told first unless an OTA is running;
		// Throwable is caught so a failure there does not stop the audio shutdown.
		if (getCurrentMode() == EmvSwipeApi.CommunicationMode.AUDIO)
		{
			if (!otaActive)
			{
				try
				{
					BBDeviceOTAController.getInstance(null,null).internalFunction1(true, "");
				}
				catch (Throwable e)
				{
				}
			}
			if (usingController)
			{
				linkController.stopAudio();
				currentMode = EmvSwipeApi.CommunicationMode.NONE;
			}
			else 
			{
				// On the local path the mode stays AUDIO while otaActive is true, even after the
				// handler and player have stopped.
				ensureNotDeleted();
				commandHandler.stop();
				audioPlayer.stop();
				if (!otaActive)
					currentMode = EmvSwipeApi.CommunicationMode.NONE;
			}
		}
		else
			onError(EmvSwipeApi.Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
	}
	
	/**
	 * Starts the audio communication.
	 */
	protected final void startAudioMode()
	{
		if (getCurrentMode() == EmvSwipeApi.CommunicationMode.NONE)
		{
			// The mode is set before starting; if the player throws, the handler is stopped and
			// the mode set back to NONE, so a later startAudioMode can try again.
			currentMode = EmvSwipeApi.CommunicationMode.AUDIO;
			if (usingController)
			{
				linkController.startAudio();
			}
			else 
			{
				ensureNotDeleted();
				commandHandler.start();
				try {
					audioPlayer.start();
				}
				catch (Exception e)
				{
					commandHandler.stop();
					currentMode = EmvSwipeApi.CommunicationMode.NONE;
					onError(EmvSwipeApi.Error.FAIL_TO_START_AUDIO, "");
				}
			}
		}
		else 
		{
			onError(EmvSwipeApi.Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	/**
	 * Starts the audio communication and hands over the given response data.
	 */
	protected final void startAudioModeWithData(byte[] data)
	{
		// Takes the local path whatever usingController says, and only after the player has
		// started passes data to onReturnResponseBytes, which wakes any thread blocked in
		// waitForResponse.
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE)
		{
			currentMode = EmvSwipeApi.CommunicationMode.AUDIO;
			ensureNotDeleted();
			commandHandler.start();
			try {
				audioPlayer.start();
			}
			catch (Exception e)
			{
				commandHandler.stop();
				currentMode = EmvSwipeApi.CommunicationMode.NONE;
				onError(EmvSwipeApi.Error.FAIL_TO_START_AUDIO, "");
				return;
			}
			onReturnResponseBytes(data);
		}
		else 
		{
			onError(EmvSwipeApi.Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	protected final void startReadReversal()
	{
		// The same guard opens most start methods: NONE mode is reported as
		// COMM_LINK_UNINITIALIZED, the local path needs a plugged reader, and the work then runs
		// on a new thread so the caller is not blocked.
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new ReadReversalTask(this)).start();
	}
	
	protected final void startReadEmvReport()
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new ReadEmvReportTask(this)).start();
	}
	
	protected final void startReadBatch()
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new ReadBatchTask(this)).start();
	}
	
	/**
	 * Also called by startVerifyPin after it rejects a badly formed PIN.
	 */
	protected final void startReadCardData() 
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new ReadCardDataTask(this)).start();
	}
	
	protected final void startReadCardDataAlt() 
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new ReadCardDataAltTask(this)).start();
	}
	
	private static void refreshAudioSettings(boolean force)
	{
		// Settings are reloaded, and only values that changed are pushed: a new volume level to
		// the player, a new USB OTG mode to the handler; the null checks cover the first
		// constructor call, which runs before both exist.
		int oldVolumeLevel = SwipeSettings.volumeLevel;
		boolean oldUsbOtgMode = SwipeSettings.usbOtgMode;
		SwipeSettings.refresh(force);
		if (audioPlayer != null && oldVolumeLevel != SwipeSettings.volumeLevel)
			audioPlayer.updateVolume();
		if (commandHandler != null && oldUsbOtgMode != SwipeSettings.usbOtgMode)
			commandHandler.reconfigure();
	}
	
	protected static void releaseResources() {
	}
	
	protected static Hashtable parseTlv(String tlv)
	{
		return Capk.decodeTlv(tlv);
	}
	
	/**
	 * Stops the operation on the swipe reader.
	 */
	protected final void stopTransaction()
	{
		// The controller path also stops the card check; both paths clear sessionText and force a
		// settings reload.
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (usingController) 
			linkController.stopCheckCard();
		else ensureNotDeleted();
		SwipeSettings.sessionText = "";
		refreshAudioSettings(true);
	}

	/**
	 * Releases the link of the device controller.
	 */
	protected final void releaseLink() {
		// Audio is stopped before stopAll when the linked controller is in audio mode; afterwards
		// the reference is dropped.
		if (linkController != null) {
			if (linkController.getCurrentMode() == com.bbpos.core.DeviceMode.AUDIO)
				linkController.stopAudio();
			linkController.stopAll();
			linkController = null;
		}
	}
	
	/**
	 * Stops an incomplete operation on the swipe reader.
	 */
	protected final void cancelOperation()
	{
		// Setting aborted makes every later reply be dropped until the next sendPacket; the
		// pending command is cancelled right away.
		if (!usingController)
			ensureNotDeleted();
		
		aborted = true;
		commandHandler.cancel();
	}

	/**
	 * Releases the current swipe reader instance.
	 */
	protected final void shutdownController()
	{
		// Any exception from stopping linkController is turned into the "deleted"
		// IllegalStateException. The saved volume is then restored and headsetReceiver cleared
		// last, so ensureNotDeleted throws on every later local-path call.
		if (usingController) 
		{
			try {
				linkController.stopAll();
				linkController = null;
			}
			catch (Exception e) {
				throw new IllegalStateException("EmvSwipeController has been deleted already");
			}
			usingController = false;
		}
		else 
			ensureNotDeleted();
		commandHandler.stop();
		audioPlayer.stop();
		try {
			appContext.unregisterReceiver(headsetReceiver);
		}
		catch (Exception e) {}
		final AudioManager am = (AudioManager)
				appContext.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		headsetReceiver = null;
	}	

	protected final void startCardDataPoll(int index) {
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) {
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
		}
		else {
			if (!usingController) {
				ensureNotDeleted();
				if (!headsetReceiver.devicePlugged) {
					onNoDeviceDetected();
					return;
				}
			}
			// The index must lie in 0 to appCount - 1, so with three applications 0, 1 and 2 pass;
			// an index outside that range is reported and a cancel-check-card is started.
			if (index < 0 || index >= appCount) {
				onError(EmvSwipeApi.Error.INPUT_OUT_OF_RANGE, "");
				startCancelCheckCard();
				return;
			}
			new Thread(new CardDataPollTask(this, index)).start();
		}
	}
	
	protected final void onReturnCapkDetail(Capk capk)
	{
		Logger.log("[EmvSwipe] [onReturnCAPKDetail] capk : " + capk);
		// The Capk is logged with its toString before being posted to the listener.
		mainHandler.post(new CapkDetailCallback(this, capk));
	}
	
	protected final void startUpdateCapk(Capk capk)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new UpdateCapkTask(this, capk)).start();
	}
	
	/**
	 * Triggered when there is a response from the device
	 */
	protected final void onResponseReceived(StatusPacket p)
	{
		// The card-data flag is cleared before anything else so it only reflects this reply; while
		// aborted, nothing further happens.
		cardDataRequested = false;
		if (aborted)
			return;
		// Status -0x10 only marks card data as requested, and -0x0E is answered with an
		// acknowledgement; neither echoes the packet.
		if (p.getStatus() == -0x10)
		{
			cardDataRequested = true;
		}
		else if (p.getStatus() == -0x0E)
		{
			commandHandler.acknowledge();
		}
		else
		{
			// For -0x0F, if no reply has arrived yet, the packet is echoed and responseBytes is
			// filled with three zero bytes so waitForResponse returns true; otherwise only a
			// status for the current command is reported as CMD_NOT_AVAILABLE.
			if (p.getStatus() == -0x0F)
			{
				if (responseBytes == null)
				{
					commandHandler.send(p);
					responseBytes = Utils.hexToBytes("000000");
					synchronized(waitLock) {
						waitLock.notify();
					}
					return;
				}
				if (commandHandler.getCurrentCommand() != p.getCommand())
					return;
				onError(EmvSwipeApi.Error.CMD_NOT_AVAILABLE, "");
			}
			else if (p.getStatus() == -0x0D)
			{
				onError(EmvSwipeApi.Error.TIMEOUT, "");
			}
			else if (p.getStatus() == -0x0C)
			{
				// Status -0x0C is ignored and not echoed.
				return;
			}
			else if (p.getStatus() == -0x0B)
			{
				// On -0x0B the battery warning is posted, the packet echoed and the
				// command-specific step run, then the method returns so the packet is not echoed a
				// second time.
				onBatteryLow(EmvSwipeApi.BatteryStatus.LOW);
				commandHandler.send(p);
				if (p.getCommand() == (byte)0x7A)
				{
					onWaitingForCard(EmvSwipeApi.CheckCardMode.SWIPE_OR_INSERT);
				}
				else if (p.getCommand() == (byte)0x7E)
				{
					onReturnCancelCheckCardResult(true);
				}
				else if (p.getCommand() == (byte)0x68)
				{
					sendNextChunk();
				}
				return;
			}
			else if (p.getStatus() == -0x0A)
			{
				// On -0x0A the warning is posted and the packet echoed, but the command-specific
				// steps below are skipped because they are else-if branches.
				onBatteryLow(EmvSwipeApi.BatteryStatus.CRITICALLY_LOW);
			}
			else if (p.getCommand() == (byte)0x7A)
			{
				onWaitingForCard(EmvSwipeApi.CheckCardMode.SWIPE_OR_INSERT);
			}
			else if (p.getCommand() == (byte)0x7E)
			{
				onReturnCancelCheckCardResult(true);
			}
			else if (p.getCommand() == (byte)0x68)
			{
				sendNextChunk();
			}
			
			// Each branch that reaches here echoes the packet back through the command handler.
			commandHandler.send(p);
		}
	}
	
	// sends the next block of at most 240 bytes of chunkDataAlt
	protected final void sendNextChunk()
	{
		int length;
		// The block starts at chunkIndex * 240 and holds at most 240 bytes. For 500 bytes, indexes
		// 0 and 1 give 240 bytes, index 2 gives 20, and index 3 gives a negative length, so
		// nothing is sent.
		if (chunkIndex * 240 + 240 > chunkDataAlt.length)
			length = chunkDataAlt.length - chunkIndex * 240;
		else
			length = 240;
		if (length > 0)
		{
			// The block is copied so the worker thread gets its own array.
			byte[] chunk = new byte[length];
			System.arraycopy(chunkDataAlt, chunkIndex * 240, chunk, 0, length);
			new Thread(new SendChunkTask(this, chunk, length)).start();
		}
	}
	
	// sends the next block of at most 240 bytes of chunkData
	protected final void sendNextDataChunk(Hashtable data)
	{
		int length;
		// Same splitting over chunkData: 256 bytes give 240 bytes at index 0 and 16 at index 1.
		if (chunkIndex * 240 + 240 > chunkData.length)
			length = chunkData.length - chunkIndex * 240;
		else
			length = 240;
		if (length > 0)
		{
			byte[] chunk = new byte[length];
			System.arraycopy(chunkData, chunkIndex * 240, chunk, 0, length);
			new Thread(new SendDataChunkTask(this, null, chunk, length)).start();
		}
	}
	
	/**
	 * Returns the battery state of the audio reader.
	 */
	protected final void onBatteryLow(EmvSwipeApi.BatteryStatus batteryStatus)
	{
		Logger.log("[EmvSwipe] [onBatteryLow] batteryStatus : " + batteryStatus);
		// Posted so the listener is told on mainHandler's thread; onResponseReceived calls this
		// for both low statuses.
		mainHandler.post(new BatteryLowCallback(this, batteryStatus));
	}
	
	protected final void onWaitingForCard(EmvSwipeApi.CheckCardMode checkCardMode)
	{
		Logger.log("[EmvSwipe] [onWaitingForCard] checkCardMode : " + checkCardMode);
		mainHandler.post(new WaitingForCardCallback(this, checkCardMode));
	}
	
	protected final void onReturnCheckCardResult(EmvSwipeApi.CheckCardResult checkCardResult)
	{
		Logger.log("[EmvSwipe] [onReturnCheckCardResult] cardStatus : " + checkCardResult);
		// Reports the result with no decoded data.
		onReturnCheckCardResultWithData(checkCardResult, null);
	}

	protected final void onReturnCheckCardResultWithData(EmvSwipeApi.CheckCardResult checkCardResult, Hashtable decodeData)
	{
		Logger.log("[EmvSwipe] [onReturnCheckCardResult] cardStatus : " + checkCardResult);
		mainHandler.post(new CheckCardResultCallback(this, checkCardResult, decodeData));
	}
	
	/**
	 * Requests the display of a text; amount and PIN entry texts are not forwarded.
	 */
	protected final void onRequestDisplayText(EmvSwipeApi.DisplayText displayText)
	{
		Logger.log("[EmvSwipe] [onRequestDisplayText] displayText : " + displayText);
		if (displayText == EmvSwipeApi.DisplayText.ENTER_AMOUNT || displayText == EmvSwipeApi.DisplayText.ENTER_PIN) return;
		mainHandler.post(new DisplayTextCallback(this, displayText));	
	}
	
	/**
	 * Returns an error in the audio reader.
	 */
	protected final void onError(EmvSwipeApi.Error errorState, String errorMessage)
	{
		// COMM_ERROR cancels the pending command and wakes any waitForResponse thread, which then
		// returns false if no reply has been stored.
		Logger.log("[EmvSwipe] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
		if (errorState == EmvSwipeApi.Error.COMM_ERROR) {
			commandHandler.cancel();
			synchronized (waitLock) {
				waitLock.notify();
			}
		}
		// These errors end a running OTA through the OTA controller, some of them with a message;
		// Throwable is caught so that step can never stop the error from being posted.
		if (errorState == EmvSwipeApi.Error.COMM_ERROR ||
			errorState == EmvSwipeApi.Error.CRC_ERROR ||
			errorState == EmvSwipeApi.Error.DEVICE_BUSY ||
			errorState == EmvSwipeApi.Error.INPUT_INVALID ||
			errorState == EmvSwipeApi.Error.UNKNOWN)
		{
			try
			{
				BBDeviceOTAController.getInstance(null,null).internalFunction1(true, "");
			}
			catch (Throwable e)
			{
			}
		}
		if (errorState == EmvSwipeApi.Error.CMD_NOT_AVAILABLE)
		{
			try
			{
				BBDeviceOTAController.getInstance(null,null).internalFunction1(true, "Device cannot support OTA");
			}
			catch (Throwable e)
			{
			}
		}
		if (errorState == EmvSwipeApi.Error.TIMEOUT)
		{
			try
			{
				BBDeviceOTAController.getInstance(null,null).internalFunction1(true, "Device timeout");
			}
			catch (Throwable e)
			{
			}
		}

		// The listener gets every error here, after the side effects above.
		mainHandler.post(new ErrorCallback(this, errorState, errorMessage));
	}
	
	protected final void onReturnFelicaCardDataResult(EmvSwipeApi.NfcDataExchangeStatus nfcDataExchangeStatus, String result)
	{
		Logger.log("[EmvSwipe] [onReturnFelicaCardDataResult] nfcDataExchangeStatus : " + nfcDataExchangeStatus + ", result : " + result);
		// Only the controller is passed on; the status and result are logged but not included in
		// the callback.
		mainHandler.post(new FelicaCardDataCallback(this));
	}
	
		protected final void onReturnNfcDataResult(EmvSwipeApi.NfcDataExchangeStatus nfcDataExchangeStatus, String returnNFCTagResponseBitMap,
				int returnNFCTagResponseCode)
		{
			Logger.log("[EmvSwipe] [onReturnNfcDataResult] nfcDataExchangeStatus : " + nfcDataExchangeStatus + ", data : " + returnNFCTagResponseBitMap + ", dataLength : " + returnNFCTagResponseCode);
			mainHandler.post(new NfcDataResultCallback(this,nfcDataExchangeStatus,returnNFCTagResponseBitMap,returnNFCTagResponseCode));
		}

		@Deprecated
		protected final void startNfcExchange(EmvSwipeApi.NfcCommand nfcCommand)
		{
			// Guarded like the other start methods: NONE mode is reported, and the local path
			// needs a plugged reader.
			if (currentMode == EmvSwipeApi.CommunicationMode.NONE) {
				onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
				return;
			}
			else if (!usingController)
			{
				ensureNotDeleted();
				if (!headsetReceiver.devicePlugged) {
					onNoDeviceDetected();
					return;
				}
			}
			new Thread(new NfcExchangeTask(this, nfcCommand)).start();
		}

	protected final void onReturnStartEmvResult(EmvSwipeApi.StartEmvResult result)
	{
		Logger.log("[EmvSwipe] [onReturnStartEmvResult] result : " + result);
		// Reports the result with an empty KSN.
		onReturnStartEmvResultWithKsn(result, "");
	}
	
	protected final void onReturnStartEmvResultWithKsn(EmvSwipeApi.StartEmvResult result, String ksn)
	{
		Logger.log("[EmvSwipe] [onReturnStartEmvResult] result : " + result);
		mainHandler.post(new StartEmvResultCallback(this, result, ksn));
	}
	
	/**
	 * Returns the result of updateTerminalSetting
	 */
	protected final void onReturnUpdateTerminalSettingResult(EmvSwipeApi.TerminalSettingStatus terminalSettingStatus)
	{
		Logger.log("[EmvSwipe] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus);
		mainHandler.post(new UpdateTerminalSettingCallback(this, terminalSettingStatus));
	}
	
	/**
	 * Returns the result of readTerminalSetting
	 */
	protected final void onReturnReadTerminalSettingResult(EmvSwipeApi.TerminalSettingStatus terminalSettingStatus, String tagValue)
	{
		Logger.log("[EmvSwipe] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus + ", value : " + tagValue);
		mainHandler.post(new ReadTerminalSettingCallback(this, terminalSettingStatus, tagValue));
	}
	
	/**
	 * Returns the result of the transaction.
	 */
	protected final void onReturnTransactionResult(EmvSwipeApi.TransactionResult decodeResult, Hashtable decodeData)
	{
		Logger.log("[EmvSwipe] [onReturnTransactionResult] transResult : " + decodeResult);
		mainHandler.post(new TransactionResultCallback(this, decodeResult, decodeData));
	}
	
	protected final void onRequestSelectApplication(ArrayList applicationList)
	{
		Logger.log("[EmvSwipe] [onRequestSelectApplication] appList : " + applicationList);
		// The count is stored before the callback is posted, so startCardDataPoll can check
		// indexes even before the listener answers.
		appCount = applicationList.size();
		mainHandler.post(new SelectApplicationCallback(this, applicationList));
	}
	
	/**
	 * Posts the request and waits until it has been handled.
	 */
	protected final void onRequestDisplayAndWait(Hashtable requestMap)
	{
		// Blocks the calling thread: linkController is cleared, then checked every 10 ms until it
		// is set again and the waiter reports done, followed by another 500 ms. Called on
		// mainHandler's own thread it would never return, because the posted callback could not
		// run.
		linkController = null;
		final DisplayWaiter waitObject = new DisplayWaiter(this);
		mainHandler.post(new DisplayAndWaitCallback(this, waitObject, requestMap));
		while (linkController == null || !waitObject.done) { 
			try { 
				Thread.sleep(10); 
			} 
			catch (InterruptedException e) { 
				e.printStackTrace(); 
			} 
		} 
		try { 
			Thread.sleep(500); 
		} 
		catch (InterruptedException e) { 
			e.printStackTrace(); 
		} 
	}
	
	protected final void onReturnCapkList(List capkList)
	{
		Logger.log("[EmvSwipe] [onReturnCAPKList] capkList : " + capkList);
		mainHandler.post(new CapkListCallback(this, capkList));
	}
	
	protected final void onReturnCapkLocation(String info)
	{
		Logger.log("[EmvSwipe] [onReturnCAPKLocation] location : " + info);
		mainHandler.post(new CapkLocationCallback(this, info));
	}
	
	protected final void onReturnCancelCheckCardResult(boolean isSuccess)
	{
		Logger.log("[EmvSwipe] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);

		mainHandler.post(new CancelCheckCardCallback(this, isSuccess));
				
	}
	
	protected final void onReturnEmvCardBalance(boolean isSuccess, String result)
	{
		Logger.log("[EmvSwipe] [onReturnEmvCardBalance] isSuccess : " + isSuccess);
		mainHandler.post(new EmvCardBalanceCallback(this, isSuccess, result));
	}
	
	protected final void onReturnEmvCardNumber(String result)
	{
		Logger.log("[EmvSwipe] [onReturnEmvCardNumber]");
		mainHandler.post(new EmvCardNumberCallback(this, result));
	}

	protected final void onReturnEncryptDataResult(boolean isSuccess, Hashtable result)
	{
		Logger.log("[EmvSwipe] [onReturnEncryptDataResult] isSuccess : " + isSuccess);
		mainHandler.post(new EncryptDataCallback(this, isSuccess, result));
		
	}
	
	protected final void onReturnEncryptPinResult(Hashtable result)
	{
		Logger.log("[EmvSwipe] [onReturnEncryptPinResult]");
		mainHandler.post(new EncryptPinCallback(this, result));
	}
	
	protected final void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable result)
	{
		Logger.log("[EmvSwipe] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess);
		mainHandler.post(new InjectMasterKeyCallback(this, isSuccess, result));
	}
	
	protected final void onReturnKeyExchangeResult(boolean isSuccess, Hashtable result)
	{
		Logger.log("[EmvSwipe] [onReturnKeyExchangeResult] isSuccess : " + isSuccess);
		mainHandler.post(new KeyExchangeCallback(this, isSuccess, result));
	}
	
	protected final void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength)
	{
		Logger.log("[EmvSwipe] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", atr : " + atr + ", atrLength : " + atrLength);
		mainHandler.post(new PowerOnIccCallback(this, isSuccess, ksn, atr, atrLength));
	}
	
	protected final void onReturnApduResult(boolean isSuccess, String apduResponse, int apduResponseLength)
	{
		Logger.log("[EmvSwipe] [onReturnApduResult] isSuccess : " + isSuccess + ", apdu : " + apduResponse + ", apduLength : " + apduResponseLength);
		mainHandler.post(new ApduResultCallback(this, isSuccess, apduResponse, apduResponseLength));
	}
	
	protected final void onReturnPowerOffIccResult(boolean isSuccess)
	{
		Logger.log("[EmvSwipe] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
		mainHandler.post(new PowerOffIccCallback(this, isSuccess));
	}
	
	protected final void onReturnResponseBytes(byte[] bytes)
	{
		// The reply is stored before notify, so a woken waitForResponse sees it non-null; notify
		// wakes only one waiting thread.
		responseBytes = bytes;
		refreshAudioSettings(false);
		synchronized(waitLock) {
			waitLock.notify();
		}
	}
	
	protected final void onReturnUpdateCapkResult(boolean isSuccess)
	{
		Logger.log("[EmvSwipe] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
		mainHandler.post(new UpdateCapkCallback(this, isSuccess));
	}
	
	protected final void onReturnEmvCardDataResult(boolean isSuccess, String result)
	{
		Logger.log("[EmvSwipe] [onReturnEmvCardDataResult] isSuccess : " + isSuccess);
		// The flag chosen when the card-data read was started decides which listener callback
		// receives the result.
		if (!useAlternateCardData)
			mainHandler.post(new EmvCardDataCallback(this, isSuccess, result));
		else 
			mainHandler.post(new EmvCardDataAltCallback(this, isSuccess, result));
	}
	
	protected final void onReturnPowerOnNfcResult(boolean isSuccess, String data, int length)
	{
		Logger.log("[EmvSwipe] [onReturnPowerOnNfcResult] isSuccess : " + isSuccess + ", response : " + data + ", responseLength : " + length);
		mainHandler.post(new PowerOnNfcCallback(this, isSuccess, data, length));
	}
	
	protected final void onReturnPowerOffNfcResult(boolean isSuccess)
	{
		Logger.log("[EmvSwipe] [onReturnPowerOffNfcResult] isSuccess : " + isSuccess);
		mainHandler.post(new PowerOffNfcCallback(this, isSuccess));
	}
	
	protected final void onReturnEmvReport(String result)
	{
		Logger.log("[EmvSwipe] [onReturnEmvReport]");
		mainHandler.post(new EmvReportCallback(this, result));
	}
	
	protected final void onReturnEmvReportList(Hashtable emvInfoMap)
	{
		Logger.log("[EmvSwipe] [onReturnEmvReportList]");
		mainHandler.post(new EmvReportListCallback(this, emvInfoMap));
	}
	
	/**
	 * Returns the key serial number.
	 */
	protected final void onReturnKsn(Hashtable ksnTable)
	{
		Logger.log("[EmvSwipe] [onReturnKsn]");
		mainHandler.post(new KsnCallback(this, ksnTable));
	}
	
	protected final void onReturnDeviceInfo(Hashtable deviceInfoData)
	{
		Logger.log("[EmvSwipe] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoData);
		mainHandler.post(new DeviceInfoCallback(this, deviceInfoData));
	}
	
	protected final void startSetMasterKey(final Hashtable keyMap)
	{
		// Guarded like the other start methods; the key map goes to the task without being checked
		// here.
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new SetMasterKeyTask(this, keyMap)).start();
	}
	
	protected final void setMuteState(boolean needMute) {
	
			// On the local path the volume is only changed when muting is newly requested while
			// the reader is plugged in and audio is ready; unmuting just records the flag. The
			// controller path forwards the value to setAudioRouted.
			if (!usingController) {
				ensureNotDeleted();
				if (muteRequested != needMute) {
					if (needMute) {
						if (headsetReceiver.audioReady && headsetReceiver.devicePlugged) {
							adjustVolume();
						}
					}
				}
				muteRequested = needMute;
			}
			else
				linkController.setAudioRouted(needMute);
	}
	
	protected final void startOptionCommand(boolean enabled)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new OptionCommandTask(this, enabled)).start();
	}
	
	protected final void startSwitchCommand(boolean enabled)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new SwitchCommandTask(this, enabled)).start();
	}
	
	protected final void startToggleCommand(boolean enabled)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new ToggleCommandTask(this, enabled)).start();
	}
	
	/**
	 * Starts the operation to check a card.
	 */
	protected final void startCheckCard(Hashtable params)
	{
		// Runs the common guard, turns the requested mode into a device mode, checks the timeout
		// and starts the check on a new thread.
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
	
		CardCheckMode lsCheckCardMode;
		// A CheckCardMode is converted through EmvUtils, and a null result is invalid; strings use
		// the short names such as "SWIPE_INSERT"; with no entry the default is SWIPE_OR_INSERT.
		if(params.containsKey("checkCardMode")){
			Object cardMode = params.get("checkCardMode");
			if(cardMode instanceof EmvSwipeApi.CheckCardMode ){
				lsCheckCardMode = EmvUtils.toDeviceCheckCardMode((EmvSwipeApi.CheckCardMode)cardMode);
				if(lsCheckCardMode == null){
					onError(EmvSwipeApi.Error.INPUT_INVALID, "");
					return;
				}
			}
			else if(cardMode instanceof String ){
				if(((String) cardMode).equals("SWIPE")){
					lsCheckCardMode = CardCheckMode.SWIPE;
				}
				else if(((String) cardMode).equals("INSERT")){
					lsCheckCardMode = CardCheckMode.INSERT;
				}
				else if(((String) cardMode).equals("TAP")){
					lsCheckCardMode = CardCheckMode.TAP;
				}
				else if(((String) cardMode).equals("SWIPE_INSERT")){
					lsCheckCardMode = CardCheckMode.SWIPE_OR_INSERT;
				}
				else if(((String) cardMode).equals("SWIPE_TAP")){
					lsCheckCardMode = CardCheckMode.SWIPE_OR_TAP;
				}
				else if(((String) cardMode).equals("INSERT_TAP")){
					lsCheckCardMode = CardCheckMode.INSERT_OR_TAP;
				}
				else if(((String) cardMode).equals("SWIPE_INSERT_TAP")){
					lsCheckCardMode = CardCheckMode.SWIPE_OR_INSERT_OR_TAP;
				}else{
					onError(EmvSwipeApi.Error.INPUT_INVALID, "");
					return;
				}
			}
			else {
				onError(EmvSwipeApi.Error.INPUT_INVALID, "");
				return;
			}
		} 
		else {
			lsCheckCardMode = CardCheckMode.SWIPE_OR_INSERT;
		}
			
		if (!usingController) {
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
	
		String timeoutStr;
		String orderId;
		String randomNumber;
		String pinKeyIndex;
		String trackEncryptionKeyIndex;
		String macKeyIndex;
		String amount;
		int timeout;
		// The parameter casts and the timeout parse share one catch, so a non-String value or a
		// missing or non-numeric checkCardTimeout (parseInt on null throws) is reported as
		// INPUT_INVALID.
		try {
			timeoutStr = (String) params.get("checkCardTimeout");
			orderId = (String) params.get("orderID");
			randomNumber = (String) params.get("randomNumber");
			pinKeyIndex = (String) params.get("encPinKey");
			trackEncryptionKeyIndex = (String) params.get("encDataKey");
			macKeyIndex = (String) params.get("encMacKey");
			amount = (String) params.get("amount");
			if (randomNumber != null && (timeoutStr == null || randomNumber == null)) {
				onError(EmvSwipeApi.Error.INPUT_INVALID, "");
				return;
			}
			timeout = Integer.parseInt(timeoutStr);
		} catch (Exception e) {
			onError(EmvSwipeApi.Error.INPUT_INVALID, "");
			return;
		}
		
		// The timeout must fit in 16 bits, 0 to 65535.
		if (timeout < 0 || timeout > 65535) {
			onError(EmvSwipeApi.Error.INPUT_OUT_OF_RANGE, "");
			return;
		}
		new Thread(new CheckCardTask(this, lsCheckCardMode, timeoutStr, orderId, randomNumber, pinKeyIndex, trackEncryptionKeyIndex, macKeyIndex, amount, timeout)).start();
	}
	
	/**
	 * Starts PIN encryption for the given PIN and PAN.
	 */
	protected final void startEncryptPin(Hashtable params)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		// The controller path skips the plugged check, but the PIN and PAN are checked on both
		// paths.
		String pin = (String) params.get("pin");
		String pan = (String) params.get("pan");
		if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		// Lengths are measured before padding: the PAN must have 13 to 19 characters and the PIN 4
		// to 12.
		int panLength = pan.length();
		int pinLength = pin.length();
		if (panLength < 13 || panLength > 19 || pinLength < 4 || pinLength > 12)
		{
			onError(EmvSwipeApi.Error.INPUT_INVALID, "");
			return;
		}
		// The PAN is right-padded with '0' to 20 characters and the PIN to 12, for example "1234"
		// becomes "123400000000"; the original lengths go to the task separately.
		while (pan.length() < 20)
			pan = pan + "0";
		while (pin.length() < 12)
			pin = pin + "0";
		new Thread(new EncryptPinTask(this, params, pan, pin, panLength, pinLength)).start();
	}
		
	/**
	 * Starts the EMV transaction.
	 */
	protected final void startTransaction(Hashtable params)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
	
		// Unlike startCheckCard, missing values here are allowed and mostly checked further down.
		String terminalTime = (String) params.get("terminalTime");
		String checkCardTimeoutStr = (String) params.get("checkCardTimeout");
		String setAmountTimeoutStr = (String) params.get("setAmountTimeout");
		String selectApplicationTimeoutStr = (String) params.get("selectApplicationTimeout");
		String finalConfirmTimeoutStr = (String) params.get("finalConfirmTimeout");
		String onlineProcessTimeoutStr = (String) params.get("onlineProcessTimeout");
		String pinEntryTimeoutStr = (String) params.get("pinEntryTimeout");
		String orderId = (String) params.get("orderID");
		String randomNumber = (String) params.get("randomNumber");
	
		try {
			
			// Amounts are only taken when amount, cashbackAmount, currencyCode and transactionType
			// are all present; otherwise the stored values from before stay.
			if (params.containsKey("amount") && params.containsKey("cashbackAmount") && params.containsKey("currencyCode") && params.containsKey("transactionType"))
			{
				amountText = (String) params.get("amount");
				cashbackText = (String) params.get("cashbackAmount");
				currencyCodeText = (String) params.get("currencyCode");		
				transactionType =  (EmvSwipeApi.TransactionType) params.get("transactionType");
				
				// Empty amounts count as zero, and a decimal comma becomes a point, so "12,50" is
				// read as "12.50".
				if (amountText == null || amountText.equals("")) {
					amountText = "0";
				}
				if (cashbackText == null || cashbackText.equals("")) {
					cashbackText = "0";
				}
				amountText = amountText.replaceAll(",", ".");
				cashbackText = cashbackText.replaceAll(",", ".");
				
				// The currency code is left-padded to four characters and must decode to exactly
				// two bytes and appear in currencyDecimals.
				while (currencyCodeText.length() < 4) {
					currencyCodeText = "0" + currencyCodeText;
				}
				
				try {
					if (Utils.hexToBytes(currencyCodeText).length != 2) {
						onError(EmvSwipeApi.Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					onError(EmvSwipeApi.Error.INPUT_INVALID, "");
					return;
				}
	
				if (transactionType == null) {
					onError(EmvSwipeApi.Error.INPUT_INVALID, "");
					return;
				}
	
				if (!EmvUtils.currencyDecimals.containsKey(currencyCodeText)) {
					onError(EmvSwipeApi.Error.INPUT_INVALID, "");
					return;
				}
				
				int decimalCount = (Integer) EmvUtils.currencyDecimals.get(currencyCodeText);
				
				// With two decimals the pattern is "\d{1,10}(\.\d{1,2})?", so "12.50" passes and
				// "12.505" fails; with no decimals up to 12 digits are allowed. This keeps
				// buildTransactionData's padded string at 12 digits.
				String pattern;
				if (decimalCount > 0)
					pattern = "\\d{1," + (12 - decimalCount) + "}(\\.\\d{1," + decimalCount + "})?";
				else
					pattern = "\\d{1,12}";
				if (!Pattern.matches(pattern, amountText)) {
					onError(EmvSwipeApi.Error.INPUT_INVALID_FORMAT, "");
					return;
				}
				double dollarAmount = Double.parseDouble(amountText);
				if (!Pattern.matches(pattern, cashbackText)) {
					onError(EmvSwipeApi.Error.INPUT_INVALID_FORMAT, "");
					return;
				}
				double cashbackAmount = Double.parseDouble(cashbackText);
	
				// Purchase-like types need a positive amount and no cashback; CASHBACK needs both
				// to be positive; INQUIRY is not checked.
				if (transactionType == EmvSwipeApi.TransactionType.GOODS ||
					transactionType == EmvSwipeApi.TransactionType.SERVICES ||
					transactionType == EmvSwipeApi.TransactionType.TRANSFER ||
					transactionType == EmvSwipeApi.TransactionType.PAYMENT ||
					transactionType == EmvSwipeApi.TransactionType.REFUND) {
					if (dollarAmount <= 0.0) {
						onError(EmvSwipeApi.Error.INPUT_INVALID, "");
						return;
					}
					else if (cashbackAmount > 0.0) {
						onError(EmvSwipeApi.Error.CASHBACK_NOT_SUPPORTED, "");
						return;
					}
				}
				else if (transactionType == EmvSwipeApi.TransactionType.CASHBACK) {
					if (dollarAmount <= 0.0 || cashbackAmount <= 0.0) {
						onError(EmvSwipeApi.Error.INPUT_INVALID, "");
						return;
					}
				}
	
			}
		} catch (Exception e) {
			// Any exception here, such as a failed cast, clears the stored amounts and type before
			// INPUT_INVALID is reported.
			amountText = "";
			cashbackText = "";
			currencyCodeText = "";
			transactionType = null;
			onError(EmvSwipeApi.Error.INPUT_INVALID, "");
			return;
		}
	
		EmvSwipeApi.EmvOption emvOption;
		// Missing, "" and "START" all mean START; "START_WITH_FORCE_ONLINE" is the only other
		// string accepted.
		if (params.get("emvOption") == null)
			emvOption = EmvSwipeApi.EmvOption.START;
		else if (params.get("emvOption") instanceof EmvSwipeApi.EmvOption)
			emvOption = (EmvSwipeApi.EmvOption) params.get("emvOption");
		else if (params.get("emvOption") instanceof String)
		{
			if (params.get("emvOption").equals("") || params.get("emvOption").equals("START"))
				emvOption = EmvSwipeApi.EmvOption.START;
			else if (params.get("emvOption").equals("START_WITH_FORCE_ONLINE"))
				emvOption = EmvSwipeApi.EmvOption.START_WITH_FORCE_ONLINE;
			else
			{
				onError(EmvSwipeApi.Error.INPUT_INVALID, "");
				return;
			}
		}
		else
		{
			onError(EmvSwipeApi.Error.INPUT_INVALID, "");
			return;
		}
	
		EmvSwipeApi.CheckCardMode checkCard;
		// A missing mode defaults to INSERT, while an empty string gives a null mode; the strings
		// use the long names such as "SWIPE_OR_INSERT".
		if (params.get("checkCardMode") == null)
			checkCard = EmvSwipeApi.CheckCardMode.INSERT;
		else if (params.get("checkCardMode") instanceof EmvSwipeApi.CheckCardMode)
			checkCard = (EmvSwipeApi.CheckCardMode) params.get("checkCardMode");
		else if (params.get("checkCardMode") instanceof String)
		{
			if (params.get("checkCardMode").equals("SWIPE"))
				checkCard = EmvSwipeApi.CheckCardMode.SWIPE;
			else if (params.get("checkCardMode").equals("INSERT"))
				checkCard = EmvSwipeApi.CheckCardMode.INSERT;
			else if (params.get("checkCardMode").equals("TAP"))
				checkCard = EmvSwipeApi.CheckCardMode.TAP;
			else if (params.get("checkCardMode").equals("SWIPE_OR_INSERT"))
				checkCard = EmvSwipeApi.CheckCardMode.SWIPE_OR_INSERT;
			else if (params.get("checkCardMode").equals("SWIPE_OR_TAP"))
				checkCard = EmvSwipeApi.CheckCardMode.SWIPE_OR_TAP;
			else if (params.get("checkCardMode").equals("INSERT_OR_TAP"))
				checkCard = EmvSwipeApi.CheckCardMode.INSERT_OR_TAP;
			else if (params.get("checkCardMode").equals("SWIPE_OR_INSERT_OR_TAP"))
				checkCard = EmvSwipeApi.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
			else if (params.get("checkCardMode").equals(""))
				checkCard = null;
			else
			{
				onError(EmvSwipeApi.Error.INPUT_INVALID, "");
				return;
			}
		}
		else
		{
			onError(EmvSwipeApi.Error.INPUT_INVALID, "");
			return;
		}
	
		Object enableDisplayText = params.get("enableDisplayText");
		if (!usingController) {
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		
		// Terminal time, when given, must be exactly 12 characters.
		if (terminalTime != null && terminalTime.length() != 12) { // terminal time must have 12 digits
			onError(EmvSwipeApi.Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		
		int checkCardTimeout = -1;
		int setAmountTimeout = -1;
		int selectApplicationTimeout = -1;
		int finalConfirmTimeout = -1;
		int onlineProcessTimeout = -1;
		// The six timeouts are all-or-nothing: if any is given, all must be, each parsed as an
		// integer in 0 to 65535; when none is given the values passed on stay -1.
		if (checkCardTimeoutStr != null || setAmountTimeoutStr != null || selectApplicationTimeoutStr != null 
				|| onlineProcessTimeoutStr != null || finalConfirmTimeoutStr != null || pinEntryTimeoutStr != null) {
			if (checkCardTimeoutStr == null || setAmountTimeoutStr == null || selectApplicationTimeoutStr == null || onlineProcessTimeoutStr == null || finalConfirmTimeoutStr == null || pinEntryTimeoutStr == null) {
				onError(EmvSwipeApi.Error.INPUT_INVALID, "");
				return;
			}
	
			int pinEntryTimeout;
			try
			{
				checkCardTimeout = Integer.parseInt(checkCardTimeoutStr);
				setAmountTimeout = Integer.parseInt(setAmountTimeoutStr);
				selectApplicationTimeout = Integer.parseInt(selectApplicationTimeoutStr);
				finalConfirmTimeout = Integer.parseInt(finalConfirmTimeoutStr);
				onlineProcessTimeout = Integer.parseInt(onlineProcessTimeoutStr);
				pinEntryTimeout = Integer.parseInt(pinEntryTimeoutStr);
			} catch (Exception e) {
				onError(EmvSwipeApi.Error.INPUT_INVALID_FORMAT, "");
				return;
			}
	
			if (checkCardTimeout < 0 || checkCardTimeout > 65535
					|| setAmountTimeout < 0 || setAmountTimeout > 65535
					|| selectApplicationTimeout < 0 || selectApplicationTimeout > 65535
					|| finalConfirmTimeout < 0 || finalConfirmTimeout > 65535
					|| onlineProcessTimeout < 0 || onlineProcessTimeout > 65535
					|| pinEntryTimeout < 0 || pinEntryTimeout > 65535)
			{
				onError(EmvSwipeApi.Error.INPUT_OUT_OF_RANGE, "");
				return;
			}
		}
		byte [] timeData = null;
		if (terminalTime != null)
		{
			try
			{
				// Each pair of characters is read as a decimal number into one byte, so
				// "123456789012" gives bytes 12, 34, 56, 78, 90 and 12; a pair that is not numeric
				// is reported as INPUT_INVALID_FORMAT.
				timeData = new byte [terminalTime.length()/2];
				for (int ind = 0; ind < terminalTime.length()-1; ind+=2) {
					timeData[ind/2] = (byte) Integer.parseInt(terminalTime.substring(ind,ind+2));
				}
			} catch (Exception e) {
				onError(EmvSwipeApi.Error.INPUT_INVALID_FORMAT, "");
				return;
			}
		}
	
		new Thread(new TransactionTask(this, emvOption, checkCard, terminalTime, checkCardTimeoutStr, setAmountTimeoutStr, selectApplicationTimeoutStr, finalConfirmTimeoutStr, onlineProcessTimeoutStr, pinEntryTimeoutStr, orderId, randomNumber, enableDisplayText, params, timeData, setAmountTimeout, checkCardTimeout, selectApplicationTimeout, finalConfirmTimeout, onlineProcessTimeout)).start();
	}

	protected final void startCardDetection()
	{
		// Guarded like the other start methods before CardDetectionTask runs.
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new CardDetectionTask(this)).start();
	}
	
	protected final void startCancelCheckCard()
	{
		// Also called from startCardDataPoll when the index is out of range.
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		
		new Thread(new CancelCheckCardTask(this)).start();
	}
	
	protected final void onNoDeviceDetected()
	{
		Logger.log("[EmvSwipe] [onNoDeviceDetected]");
		// Posted to the listener from every plugged check that fails on the local path.
		mainHandler.post(new NoDeviceCallback(this));
	}
	
	protected final void onDevicePlugged()
	{
		Logger.log("[EmvSwipe] [onDevicePlugged]");
		mainHandler.post(new DevicePluggedCallback(this));
	}
	
	protected final void onDeviceUnplugged()
	{		
		Logger.log("[EmvSwipe] [onDeviceUnplugged]");
		try
		{
			// A running OTA is ended first; then the pending command is cancelled on this thread
			// before the listener is told.
			BBDeviceOTAController.getInstance(null,null).internalFunction1(true, "");
		}
		catch (Throwable e)
		{
		}
		commandHandler.cancel();
		mainHandler.post(new DeviceUnpluggedCallback(this));
		
	}
	
	protected final void onPowerDown() 
	{
		Logger.log("[EmvSwipe] [onPowerDown]");
		mainHandler.post(new PowerDownCallback(this));
	}
	
	protected final void onUsbConnected() 
	{ 
		Logger.log("[EmvSwipe] [onUsbConnected]");
		mainHandler.post(new UsbConnectedCallback(this));
	}
	
	protected final void onUsbDisconnected() { 
		
		Logger.log("[EmvSwipe] [onUsbDisconnected]");
		try
		{
			// The OTA controller is told with a "USB disconnected" message; Throwable is caught so
			// the listener is still notified.
			BBDeviceOTAController.getInstance(null,null).internalFunction1(true, "USB disconnected");
		}
		catch (Throwable e)
		{
		}
		mainHandler.post(new UsbDisconnectedCallback(this));
	}
	
	protected final void onRequestSetAmount()
	{
		Logger.log("[EmvSwipe] [onRequestSetAmount]");
		
		// When startTransaction stored a transaction type, the controller answers the amount
		// request itself on a new thread; without one, the listener is asked through
		// SetAmountCallback.
		if (transactionType != null) {
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
			}
			else {
				new Thread(new SetAmountTask(this)).start();
			}
		}
		else 
		{
			mainHandler.post(new SetAmountCallback(this));
		}
	}
	
	protected final void onRequestFinalConfirm()
	{
		Logger.log("[EmvSwipe] [onRequestFinalConfirm]");
		mainHandler.post(new FinalConfirmCallback(this));
	}
	
	protected final void onRequestCheckServerConnectivity()
	{
		Logger.log("[EmvSwipe] [onRequestCheckServerConnectivity]");
		mainHandler.post(new CheckServerConnectivityCallback(this));
	}
	
	protected final void onRequestTerminalTime()
	{
		Logger.log("[EmvSwipe] [onRequestTerminalTime]");
		mainHandler.post(new TerminalTimeCallback(this));
	}
	
	protected final void onRequestClearDisplay()
	{
		Logger.log("[EmvSwipe] [onRequestClearDisplay]");
		mainHandler.post(new ClearDisplayCallback(this));
	}
	
	protected final void onRequestOnlineProcess(String tlv)
	{
		Logger.log("[EmvSwipe] [onRequestOnlineProcess]");
		mainHandler.post(new OnlineProcessCallback(this, tlv));
	}
	
	protected final void onRequestReferProcess(String pan)
	{
		Logger.log("[EmvSwipe] [onRequestReferProcess]");
		mainHandler.post(new ReferProcessCallback(this, pan));
	}
	
	protected final void onOnlineProcessDataDetected()
	{
		Logger.log("[EmvSwipe] [onOnlineProcessDataDetected]");
		mainHandler.post(new OnlineProcessDataCallback(this));
	}
	
	protected final void onRequestAdviceProcess(String result)
	{
		Logger.log("[EmvSwipe] [onRequestAdviceProcess]");
		mainHandler.post(new AdviceProcessCallback(this, result));
	}
	
	protected final void onRequestVerifyID(String id)
	{
		Logger.log("[EmvSwipe] [onRequestVerifyID]");
		mainHandler.post(new VerifyIdCallback(this, id));
	}
	
	protected final void onRequestPinEntry()
	{
		Logger.log("[EmvSwipe] [onRequestPinEntry]");
		mainHandler.post(new PinEntryCallback(this));
	}
	
	protected final void onReturnBatchData(String batchData)
	{
		Logger.log("[EmvSwipe] [onReturnBatchData]");
		mainHandler.post(new BatchDataCallback(this, batchData));
	}
	
	protected final void onReturnEmvTransactionLog(String[] transactionLogs)
	{
		Logger.log("[EmvSwipe] [onReturnEmvTransactionLog] transactionLogs : " + transactionLogs);
		mainHandler.post(new EmvTransactionLogCallback(this, transactionLogs));
	}
	
	protected final void onReturnTransactionLog(String transactionLog) 
	{
		Logger.log("[EmvSwipe] [onReturnTransactionLog]");
		mainHandler.post(new TransactionLogCallback(this, transactionLog));
	}
	
	protected final void onReturnEmvLoadLog(String[] loadLogs)
	{
		Logger.log("[EmvSwipe] [onReturnEmvLoadLog] loadLogs : " + loadLogs);
		mainHandler.post(new EmvLoadLogCallback(this, loadLogs));
	}
	
	protected final void onReturnReversalData(String reversalData)
	{
		Logger.log("[EmvSwipe] [onReturnReversalData]");
		mainHandler.post(new ReversalDataCallback(this, reversalData));
	}
	
	protected final void onBatchDataDetected()
	{
		Logger.log("[EmvSwipe] [onBatchDataDetected]");
		mainHandler.post(new BatchDataDetectedCallback(this));
	}
	
	protected final void onReversalDataDetected()
	{
		Logger.log("[EmvSwipe] [onReversalDataDetected]");
		mainHandler.post(new ReversalDataDetectedCallback(this));
	}
	
	protected final void onReturnIntegrityCheckResult(boolean isSuccess)
	{
		Logger.log("[EmvSwipe] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
		mainHandler.post(new IntegrityCheckCallback(this, isSuccess));
	}
	
	protected final void startEmvCardBalance() {
		// Guarded like the other start methods before EmvCardBalanceTask runs.
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
		else 
		{
			if (!usingController)
			{
				ensureNotDeleted();
				if (!headsetReceiver.devicePlugged) {
					onNoDeviceDetected();
					return;
				}
			}
			new Thread(new EmvCardBalanceTask(this)).start();
		}
	}
	
	protected final void startSendData(String commandData)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new SendDataTask(this, commandData)).start();
	}

	protected final void startSendTlv(String commandData)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new SendTlvTask(this, commandData)).start();
	}

	protected final void startSendNfcData(String commandData)
	{
		// Unlike the other senders this checks neither currentMode nor the plugged flag, and on
		// the controller path it both gives the string to linkController.trackString and starts
		// the task.
		if (usingController)
			linkController.trackString(commandData);
		else 
			ensureNotDeleted();
		new Thread(new SendNfcDataTask(this, commandData)).start();
	}

	protected final void startSendApdu(String commandData)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new SendApduTask(this, commandData)).start();
	}
	
	protected final void startSendRequest(String commandData)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		new Thread(new SendRequestTask(this, commandData)).start();
	}
	
	/**
	 * Sends hex data whose length is a multiple of 16 in blocks.
	 */
	protected final void startDataTransfer(String data)
	{
		// Runs the common guard, checks the length, then starts the chunked send.
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		// The hex string length must be a multiple of 16, that is whole 8-byte units.
		if (data.length() % 16 != 0) {
			onError(EmvSwipeApi.Error.INPUT_INVALID, "");
			return;
		}
		// The data is decoded, the block counter reset and the first block of at most 240 bytes
		// sent; 512 hex characters give 256 bytes, sent as 240 and then 16.
		chunkData = Utils.hexToBytes(data);
		chunkIndex = 0;
		sendNextDataChunk(null);
	}

	protected final void startVerifyPin(String pin)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		// The PIN must be 4 to 12 digits; a badly formed PIN is reported and a new card-data read
		// is started.
		if (!Pattern.matches("\\d{4,12}", pin)) {
			onError(EmvSwipeApi.Error.INPUT_INVALID_FORMAT, "");
			startReadCardData();
			return;
		}
		new Thread(new VerifyPinTask(this, pin)).start();
	}
	
	protected final void startIntegrityCheck() {
		// Guarded like the other start methods before IntegrityCheckTask runs.
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
		else 
		{
			if (!usingController)
			{
				ensureNotDeleted();
				if (!headsetReceiver.devicePlugged) {
					onNoDeviceDetected();
					return;
				}
			}
			new Thread(new IntegrityCheckTask(this)).start();
		}
	}
	
	protected final void startWriteTerminalSetting(String tlvData)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else 
		{
			if (!usingController)
			{
				ensureNotDeleted();
				if (!headsetReceiver.devicePlugged) {
					onNoDeviceDetected();
					return;
				}
			}
			
			// At most 480 hex characters, which is 240 bytes, and an even count so the data is
			// whole bytes.
			if (tlvData.length() > 480) // 240 bytes
			{
				onError(EmvSwipeApi.Error.INPUT_OUT_OF_RANGE, "");
				return;
			}
			
			if (tlvData.length() % 2 != 0)
			{
				onError(EmvSwipeApi.Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			
			if (!EmvUtils.isHexString(tlvData))
			{
				onError(EmvSwipeApi.Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			
			// Exactly one TLV may be written per call.
			Hashtable tags = Capk.parseTlvTags(tlvData);
			if (tags.size() > 1)
			{
				onError(EmvSwipeApi.Error.INPUT_INVALID, "Multiple TLV");
				return;
			}
			
			Object[] keys = tags.keySet().toArray();
			Arrays.sort(keys);
			
			for (int i = 0; i < keys.length; i++)
			{
				String name = (String) keys[i];
				// The tag name is also read as a hex number, so tags from DF8100 to DF81FF are
				// accepted by range; DF8150 becomes 0xDF8150 and passes.
				int tag = Integer.parseInt(name, 16);
				
				if (name.equalsIgnoreCase("9F01") || name.equalsIgnoreCase("9F1A") ||
						name.equalsIgnoreCase("5F2A") || name.equalsIgnoreCase("5F36") ||
						name.equalsIgnoreCase("9F4E") || name.equalsIgnoreCase("9F16") ||
						name.equalsIgnoreCase("9F1C") || name.equalsIgnoreCase("DF8238") ||
						name.equalsIgnoreCase("DF8272") || name.equalsIgnoreCase("DF8273") ||
						name.equalsIgnoreCase("DF8274") || name.equalsIgnoreCase("DF8275") ||
						name.equalsIgnoreCase("DF8276") || name.equalsIgnoreCase("DF8277") ||
						(tag >= 0xDF8100 && tag <= 0xDF81FF))
				{
					String value = (String) tags.get(name);
					// Lengths are counted in hex characters, twice the byte length: 9F01 needs 12
					// characters for 6 bytes and 9F16 needs 30 for 15.
					if (name.equalsIgnoreCase("9F01") && value.length() != 12)
					{
						onError(EmvSwipeApi.Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
						return;
					}
					if (name.equalsIgnoreCase("9F1A") && value.length() != 4)
					{
						onError(EmvSwipeApi.Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
						return;
					}
					if (name.equalsIgnoreCase("5F2A") && value.length() != 4)
					{
						onError(EmvSwipeApi.Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
						return;
					}
					if (name.equalsIgnoreCase("5F36") && value.length() != 2)
					{
						onError(EmvSwipeApi.Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
						return;
					}
					if (name.equalsIgnoreCase("9F16") && value.length() != 30)
					{
						onError(EmvSwipeApi.Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
						return;
					}
					if (name.equalsIgnoreCase("9F1C") && value.length() != 16)
					{
						onError(EmvSwipeApi.Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
						return;
					}
				}
				else
				{
					// A tag outside the allowed set is answered with a TAG_NOT_WRITTEN_CORRECTLY
					// result rather than an error.
					onReturnUpdateTerminalSettingResult(EmvSwipeApi.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY);
					return;
				}
			}
			
			new Thread(new WriteTerminalSettingTask(this, tlvData)).start();
		}
	}
	
	protected final void startReadKsn()
	{
		// Guarded like the other start methods before ReadKsnTask runs.
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else 
		{
			if (!usingController)
			{
				ensureNotDeleted();
				if (!headsetReceiver.devicePlugged) {
					onNoDeviceDetected();
					return;
				}
			}
			
			new Thread(new ReadKsnTask(this)).start();
		}
	}
	
	protected final void startReadTerminalSetting(String tag)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else 
		{
			if (!usingController)
			{
				ensureNotDeleted();
				if (!headsetReceiver.devicePlugged) {
					onNoDeviceDetected();
					return;
				}
			}
			
			// The tag must be non-empty whole bytes of hex and name a single tag.
			if (tag.length() == 0 || tag.length() % 2 != 0)
			{
				onError(EmvSwipeApi.Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			
			if (!EmvUtils.isHexString(tag))
			{
				onError(EmvSwipeApi.Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			
			Hashtable tags = EmvUtils.parseTags(tag);
			if (tags.size() > 1)
			{
				onError(EmvSwipeApi.Error.INPUT_INVALID, "Multiple Tags");
				return;
			}
			
			// The same allowed tags as startWriteTerminalSetting; any other tag gets a
			// TAG_NOT_ALLOWED_TO_CHANGE result with an empty value.
			int tagName = Integer.parseInt(tag, 16);
			if (tag.equalsIgnoreCase("9F01") || tag.equalsIgnoreCase("9F1A") ||
					tag.equalsIgnoreCase("5F2A") || tag.equalsIgnoreCase("5F36") ||
					tag.equalsIgnoreCase("9F4E") || tag.equalsIgnoreCase("9F16") ||
					tag.equalsIgnoreCase("9F1C") || tag.equalsIgnoreCase("DF8238") ||
					tag.equalsIgnoreCase("DF8272") || tag.equalsIgnoreCase("DF8273") ||
					tag.equalsIgnoreCase("DF8274") || tag.equalsIgnoreCase("DF8275") ||
					tag.equalsIgnoreCase("DF8276") || tag.equalsIgnoreCase("DF8277") ||
					(tagName >= 0xDF8100 && tagName <= 0xDF81FF))
			{
				new Thread(new ReadTerminalSettingTask(this, tag)).start();
				return;
			}
			else
			{
				onReturnReadTerminalSettingResult(EmvSwipeApi.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_CHANGE, "");
				return;
			}
		}
	}

	protected final void startPowerOnNfc()
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		
		if (usingController)
		{
			// The controller path only asks for the card status.
			linkController.getCardStatus();
		}
		else 
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) { 
				onNoDeviceDetected(); 
				return; 
			} 
			
			// The stored transaction inputs are cleared, so a later amount request goes to the
			// listener instead of being answered by the controller.
			amountText = "0";
			cashbackText = "0";
			currencyCodeText = "";
			transactionType = null;
		
			// The command is sent straight through sendPacket; if the handler refuses it,
			// DEVICE_BUSY is reported.
			if (!sendPacket(new Packet((byte)4, new byte[] {(byte)0xF4}))) {
				onError(EmvSwipeApi.Error.DEVICE_BUSY, "");
			}
		}

	}
	
	protected final void startPowerOffIcc() {
		// Guarded like the other start methods before PowerOffIccTask runs.
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
		else {
			if (!usingController)
			{
				ensureNotDeleted();
				if (!headsetReceiver.devicePlugged) {
					onNoDeviceDetected();
					return;
				}
			}
			
			new Thread(new PowerOffIccTask(this)).start();
		}
	}
	
	/**
	 * Accepts a 12 digit string, sent as six decimal byte values.
	 */
	protected final void startPowerOnIcc(String ksnHex) 
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
				
		if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		
		// Each pair of characters is read as a decimal number into one byte, so "010203040506"
		// gives 1 to 6; a pair that is not numeric is reported as INPUT_INVALID_FORMAT.
		if (ksnHex.length() != 12)
		{
			onError(EmvSwipeApi.Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		byte [] ksn;
		try {
			ksn = new byte [ksnHex.length()/2];
			for (int ind = 0; ind < ksnHex.length()-1; ind+=2) {
				ksn[ind/2] = (byte) Integer.parseInt(ksnHex.substring(ind,ind+2),10);
			}
		} catch (Exception e) {
			onError(EmvSwipeApi.Error.INPUT_INVALID_FORMAT, "");
			return;
		}
		
		new Thread(new PowerOnIccTask(this, ksnHex, ksn)).start();
	}
	
	protected final boolean waitForResponse()
	{
		// Returns true at once if a reply is already stored; nothing here clears responseBytes, so
		// an old reply counts.
		if (responseBytes == null)
		{
			// The request is command 80 with the three bytes packetHeader, 0 and -6.
			byte[] cmd = new byte[3];
			cmd[0] = SwipeSettings.packetHeader;
			cmd[2] = -6;
			if (!sendPacket(new Packet((byte) 80, cmd)))
			{
				onError(EmvSwipeApi.Error.DEVICE_BUSY, "");
				return false;
			}
			
			// Blocks until onReturnResponseBytes, the -0x0F status path or a COMM_ERROR notifies;
			// an interrupt is swallowed and the result then depends only on whether a reply was
			// stored.
			synchronized (waitLock)
			{
				try {
					// the answer may have come between the send and this block
					if (responseBytes == null)
						waitLock.wait();
				} catch (InterruptedException e) {}
			}
		}
		// False means the thread was woken without a reply, for example by a COMM_ERROR.
		return (responseBytes != null);
	}
	
	protected final void startCustomCommand(String message, int timeout)
	{
		if (currentMode == EmvSwipeApi.CommunicationMode.NONE) 
		{
			onError(EmvSwipeApi.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!usingController)
		{
			ensureNotDeleted();
			if (!headsetReceiver.devicePlugged) {
				onNoDeviceDetected();
				return;
			}
		}
		// Unlike the other timeouts, 0 is rejected: only 1 to 65535 is allowed.
		if (!(timeout > 0 && timeout < 65536)) {
			onError(EmvSwipeApi.Error.INPUT_OUT_OF_RANGE, "");
			return;
		}
		new Thread(new CustomCommandTask(this, message, timeout)).start();
	}
}
