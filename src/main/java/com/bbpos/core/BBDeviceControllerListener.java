/*
 * Callback contract for a reader controller, grouped by argument shape rather than by meaning: an
 * enum argument names the event and the other arguments carry its value, so one method serves
 * several events. For example, TERMINAL_SETTING_UPDATED and PRINT_RESULT both arrive as a status
 * boolean. The three disconnection methods and onAudioUnplugged are called from small Runnable
 * tasks that read the controller's listener field.
 */
package com.bbpos.core;

import android.bluetooth.BluetoothDevice;

import java.util.Hashtable;
import java.util.List;

/**
 * Receives the callbacks of BBDeviceController, one method per kind of post, on the thread that
 * constructed the controller.
 */
public interface BBDeviceControllerListener {

	/**
	 * The message may be empty, since many error posts pass "".
	 */
	void onError(ErrorCode errorCode, String message);

	void onInt(int value);

	void onIntBoolean(int value, boolean confirmed);

	void onDeviceConnected(BluetoothDevice device);

	void onDeviceDisconnected(BluetoothDevice device);

	void onBluetooth2Disconnected();

	void onBluetoothLeDisconnected();

	/**
	 * Called by AudioUnpluggedTask.run.
	 */
	void onAudioUnplugged();

	void onBluetoothEvent(BluetoothEvent event);

	void onCardCheckMode(CardCheckMode mode);

	void onDataString(DataEvent event, String value);

	void onDataTable(DataEvent event, Hashtable<String, Object> value);

	void onGeneralEvent(GeneralEvent event);

	void onOnlineEvent(OnlineEvent event, String value);

	void onEventTable(HashtableEvent event, Hashtable<String, Object> value);

	void onQueueEvent(QueueEvent event);

	void onRecordEvent(RecordEvent event);

	/**
	 * For TRANSACTION_RESULT, detail is APPROVED, DECLINED or CANCELLED, and text is the rest of
	 * the result TLV as hex.
	 */
	void onStatusDetail(StatusEvent event, StatusDetail detail, String text);

	void onStatusString(StatusEvent event, String message);

	void onStatusBoolean(StatusEvent event, boolean value);

	void onVoidEvent(VoidEvent event);

	void onVoidString(VoidEvent event, String value);

	void onWaitEvent(WaitEvent event);

	void onCommand(Command command);

	/** The no-argument events (emitEvent, waitEvent, handleEvent, ...). */
	void onEvent();

	void onString(String value);

	void onTable(Hashtable<String, Object> value);

	void onList(List<String> value);

	void onListBoolean(List<String> value, boolean byZeroLength);

	void onBoolean(boolean value);

	void onBooleanString(boolean value1, String value2);

	void onBooleanTable(boolean value1, Hashtable<String, Object> value2);

	void onStringArray(String[] value);
}
