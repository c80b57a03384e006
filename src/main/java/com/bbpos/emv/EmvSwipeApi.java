/*
 * Holds the listener interface and the value enums shared by EmvSwipeController and its small
 * Runnable wrappers. The callback classes in this package store their constructor arguments and,
 * when run, call one Listener method on EmvSwipeController's static listener field with those
 * arguments unchanged. Adding a listener method therefore also means adding a wrapper that calls
 * it. The task classes use no Listener method directly; they reach the reader and report failures
 * through the controller.
 */
package com.bbpos.emv;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The callbacks and values of EmvSwipeController. */
final class EmvSwipeApi
{
	/** Receives EmvSwipeController's callbacks on the main thread. */
	interface Listener
	{
		void onReturnViposExchangeApduResult(String apdu);
		/**
		 * BatchExchangeApduCallback calls this with its tag table as it was given.
		 */
		void onReturnViposBatchExchangeApduResult(Hashtable tagTable);
		/**
		 * Each Capk field comes from one TLV tag of its table, so any tag missing from that table
		 * leaves the matching field null.
		 */
		void onReturnCapkDetail(Capk capk);
		void onBatteryLow(BatteryStatus batteryStatus);
		void onWaitingForCard(CheckCardMode checkCardMode);
		/**
		 * CheckCardResultCallback passes both its result enum and its decoded table unchanged.
		 */
		void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable decodeData);
		void onRequestDisplayText(DisplayText displayText);
		/**
		 * On the controller side, CommandHandler reports COMM_ERROR after the third unanswered
		 * play, and EmvCardBalanceTask reports CMD_NOT_AVAILABLE when the link controller is in
		 * use.
		 */
		void onError(Error errorState, String errorMessage);
		void onReturnFelicaCardDataResult();
		void onReturnNfcDataResult(NfcDataExchangeStatus status, String data, int code);
		void onReturnStartEmvResult(StartEmvResult result, String ksn);
		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);
		void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String tagValue);
		void onReturnTransactionResult(TransactionResult result, Hashtable decodeData);
		void onRequestSelectApplication(ArrayList applicationList);
		void onReturnCapkList(List capkList);
		void onReturnCapkLocation(String location);
		void onReturnCancelCheckCardResult(boolean isSuccess);
		void onReturnEmvCardBalance(boolean isSuccess, String result);
		void onReturnEmvCardNumber(String result);
		void onReturnEncryptDataResult(boolean isSuccess, Hashtable result);
		void onReturnEncryptPinResult(Hashtable result);
		void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable result);
		void onReturnKeyExchangeResult(boolean isSuccess, Hashtable result);
		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
		/**
		 * The length arrives as its own int next to the APDU string, exactly as ApduResultCallback
		 * stored it.
		 */
		void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);
		void onReturnPowerOffIccResult(boolean isSuccess);
		void onReturnUpdateCapkResult(boolean isSuccess);
		void onReturnEmvCardDataResult(boolean isSuccess, String result);
		void onReturnEmvCardDataAltResult(boolean isSuccess, String result);
		void onReturnPowerOnNfcResult(boolean isSuccess, String data, int length);
		void onReturnPowerOffNfcResult(boolean isSuccess);
		void onReturnEmvReport(String result);
		void onReturnEmvReportList(Hashtable emvInfoMap);
		void onReturnKsn(Hashtable ksnTable);
		void onReturnDeviceInfo(Hashtable deviceInfoData);
		void onNoDeviceDetected();
		void onDevicePlugged();
		void onDeviceUnplugged();
		void onPowerDown();
		void onUsbConnected();
		void onUsbDisconnected();
		void onRequestSetAmount();
		void onRequestFinalConfirm();
		void onRequestCheckServerConnectivity();
		void onRequestTerminalTime();
		void onRequestClearDisplay();
		void onRequestOnlineProcess(String tlv);
		void onRequestReferProcess(String pan);
		void onOnlineProcessDataDetected();
		void onRequestAdviceProcess(String result);
		void onRequestVerifyID(String id);
		void onRequestPinEntry();
		void onReturnBatchData(String batchData);
		void onReturnEmvTransactionLog(String[] transactionLogs);
		void onReturnTransactionLog(String transactionLog);
		void onReturnEmvLoadLog(String[] loadLogs);
		void onReturnReversalData(String reversalData);
		void onBatchDataDetected();
		void onReversalDataDetected();
		void onReturnIntegrityCheckResult(boolean isSuccess);
		/**
		 * Return only once the request is handled: DisplayAndWaitCallback sets its waiter's done
		 * flag right after this call returns.
		 */
		void onRequestDisplayAndWait(Hashtable requestMap);
	}

	/**
	 * Error states the controller passes on; COMM_ERROR and CMD_NOT_AVAILABLE are the two raised
	 * in the task and handler code.
	 */
	enum Error
	{
		COMM_LINK_UNINITIALIZED, INPUT_INVALID, INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE, INVALID_FUNCTION_IN_CURRENT_MODE,
		FAIL_TO_START_AUDIO, CMD_NOT_AVAILABLE, TIMEOUT, COMM_ERROR, CRC_ERROR, DEVICE_BUSY, UNKNOWN, CASHBACK_NOT_SUPPORTED
	}

	enum TransactionType
	{
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
	}

	/**
	 * Only two modes: no link at all, or the audio jack.
	 */
	enum CommunicationMode
	{
		NONE, AUDIO
	}

	/**
	 * Seven entry choices: each of swipe, insert and tap alone, each of the three pairs, and all
	 * three together, so 3 + 3 + 1.
	 */
	enum CheckCardMode
	{
		SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP
	}

	/**
	 * Two levels that BatteryLowCallback hands to onBatteryLow.
	 */
	enum BatteryStatus
	{
		LOW, CRITICALLY_LOW
	}

	/**
	 * How a card was read: not at all, by magnetic stripe, by chip, or by contactless tap.
	 */
	enum CheckCardResult
	{
		NONE, MCR, ICC, TAP
	}

	/**
	 * DisplayTextCallback passes one of these to onRequestDisplayText.
	 */
	enum DisplayText
	{
		ENTER_AMOUNT, ENTER_PIN
	}

	enum NfcDataExchangeStatus
	{
		SUCCESS, FAIL
	}

	enum NfcCommand
	{
	}

	enum StartEmvResult
	{
	}

	/**
	 * The outcome of writing a terminal setting tag, also reported when a tag is read.
	 */
	enum TerminalSettingStatus
	{
		SUCCESS, TAG_NOT_WRITTEN_CORRECTLY, TAG_NOT_ALLOWED_TO_CHANGE
	}

	enum TransactionResult
	{
		APPROVED, DECLINED, TERMINATED
	}

	/**
	 * A plain start, or a start that forces the transaction online.
	 */
	enum EmvOption
	{
		START, START_WITH_FORCE_ONLINE
	}
}
