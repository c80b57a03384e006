package com.bbpos.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import com.bbpos.emv.AudioPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Keeps the mode (one link at a time, shared by every instance) and the link to the reader:
 * Bluetooth 2 socket streams, serial streams, USB pipes, a GATT characteristic (out only: the
 * application owns the GATT callback) or the audio jack through AudioPlayer.
 * <p>
 * Frame, both ways, on every link: 02 | code | length (2 bytes, big-endian) | data | xor, where
 * xor is the XOR of code, both length bytes and the data; a frame with a wrong xor posts
 * CRC_ERROR. Data is TLV bytes (tag, BER length, value: the hex of buildDataString) unless the
 * code says otherwise. Named values travel as the UTF-8 bytes of their text (enum constant
 * name, decimal number, array items joined by ",") under tag DF01 + their index in KEYS:
 * DF01 checkCardMode, DF02 emvOption, DF03 amount, DF04 cashbackAmount, DF05 currencyCode,
 * DF06 transactionType, DF07 currencyCharacters, DF08 terminalMode (from setTerminalMode, added to
 * checkCard and startEmv), DF09 data, DF0A numOfReceipt, DF0B reprintTimeout, DF0C maskedPAN,
 * DF0D track1, DF0E track2, DF0F expiryDate (YYMM), DF10 cardholderName, DF11 serviceCode,
 * DF12 serialNumber, DF13 firmwareVersion, DF14 isSupportedNfc, DF15 msr, DF16 result, DF17 error,
 * DF18 message. Other keys of a parameter table are not carried.
 * <p>
 * Commands (application to reader), by data:
 * <ul>
 * <li>none: 01 initialize (only on a link), 02 cancelCheckCard, 03 stopCheckCard, 04 getCardStatus,
 * 05 cancelSetAmount, 06 cancelSelectApplication, 07 getEmvCardData, 08 getEmvCardNumber,
 * 09 cancelGetCardNumber, 0A disableInputAmount, 0B getDeviceInfo, 0C getFirmwareVersion,
 * 0D getKeySerialNumber, 0E getPinSerialNumber, 0F getUpdateStatus, 10 getTerminalSetting,
 * 11 startGetPhoneNumber, 12 cancelGetPhoneNumber, 13 startGprs, 14 startWifi;</li>
 * <li>named values of the parameter table: 20 checkCard, 21 startEmv, 22 setAmount,
 * 23 enableInputAmount, 24 encryptData, 25 startPinEntry, 26 startPrinting, 27 startPaymentFlow,
 * 28 startGprsConnection, 29 startWifiConnection, 2A submitTable, 2B applyTable, 2C loadTable,
 * 2D storeTable, 2E writeTable;</li>
 * <li>the caller's TLV hex as bytes: 30 sendOnlineProcessResult, 31 updateTerminalSetting,
 * 32 readTerminalSetting (tags only), 33 raiseTable, 34 sendTerminalData (tag table);</li>
 * <li>UTF-8 text: 40 sendTerminalTime, 41 sendTerminalCommand, 42 executeCommand (constant name),
 * 43 submitString, 44 writeString, 45 trackString, 46 deliverString;</li>
 * <li>one byte: 50 selectApplication (index), 51 sendFinalConfirmResult, 52 sendVerifyIDResult
 * (1 or 0); raw print bytes: 60 sendPrintData.</li>
 * </ul>
 * A cancel (02, 03, 05, 06, 09, 12) sets cancelled: until the reader's result or error arrives,
 * its other answers belong to the cancelled operation and are dropped.
 * <p>
 * Answers (reader to application), each one post on the controller's handler:
 * <ul>
 * <li>80 waiting for card: postWaitEvent(WaitEvent.WAITING_FOR_CARD)</li>
 * <li>81 card presented, DF01 SWIPE or INSERT: postCardCheckMode(that CardCheckMode)</li>
 * <li>82 card data, DF0C..DF11: postDataTable(DataEvent.CARD_DATA, {maskedPAN, track1, track2,
 * expiryDate, cardholderName, serviceCode}) (a swipe sends 81 then 82; getEmvCardData gets 82)</li>
 * <li>83 amount wanted: postVoidEvent(VoidEvent.REQUEST_SET_AMOUNT)</li>
 * <li>84 application list, DF50, DF51, ... one label each: postList(labels in that order)</li>
 * <li>85 PIN entry on the reader: postWaitEvent(WaitEvent.WAITING_FOR_PIN_ENTRY)</li>
 * <li>86 online request, EMV TLV (5A, 57, 5F24, 5F20, 4F, 50, 9F02, 9F03, 5F2A, 9C, 9F34, 9F36,
 * 9F26): postOnlineEvent(OnlineEvent.REQUEST_ONLINE_PROCESS, its hex)</li>
 * <li>87 transaction result, DF16 APPROVED, DECLINED or CANCELLED plus EMV TLV (9F34 CVM results:
 * 1E.. signature, 01.. PIN, 1F.. none; 8A host response code): postStatusDetail(
 * StatusEvent.TRANSACTION_RESULT, that StatusDetail, hex of the TLV without DF16); clears
 * cancelled</li>
 * <li>88 device info, DF12..DF15: postDataTable(DataEvent.DEVICE_INFO, {serialNumber,
 * firmwareVersion, isSupportedNfc, msr})</li>
 * <li>89 terminal settings, TLV: postDataString(DataEvent.TERMINAL_SETTING, its hex)</li>
 * <li>8A settings written, one byte 1 or 0: postStatusBoolean(StatusEvent.TERMINAL_SETTING_UPDATED)</li>
 * <li>8B print data received, one byte 1 or 0: postStatusBoolean(StatusEvent.PRINT_RESULT)</li>
 * <li>EE error, DF17 ErrorCode name, DF18 message: postError(that ErrorCode, message)</li>
 * </ul>
 * Frames from the reader arrive on a reader thread (the audio player's for the jack).
 */
final class DeviceModeController implements AudioPlayer.Listener {
	static final String[] KEYS = { "checkCardMode", "emvOption", "amount", "cashbackAmount", "currencyCode",
			"transactionType", "currencyCharacters", "terminalMode", "data", "numOfReceipt", "reprintTimeout",
			"maskedPAN", "track1", "track2", "expiryDate", "cardholderName", "serviceCode", "serialNumber",
			"firmwareVersion", "isSupportedNfc", "msr", "result", "error", "message" };
	private static final byte[] NO_DATA = new byte[0];

	/** Set while a connection is on its way; cleared once it is up or has failed. */
	static volatile boolean connectionPending = false;
	static volatile boolean cancelled = false;
	private static volatile DeviceMode mode = DeviceMode.NONE;
	private static String terminalMode;
	/** The controller that receives the reader's frames: the last to enter a mode or initialize. */
	private static DeviceModeController current;
	private static BluetoothSocket socket;
	private static InputStream input;
	private static OutputStream output;
	private static BluetoothGatt gatt;
	private static BluetoothGattCharacteristic characteristic;
	// frame reader state
	private static int state, code, length, sum, position;
	private static byte[] data;

	private final BBDeviceController controller;

	DeviceModeController(BBDeviceController controller) {
		this.controller = controller;
	}

	static DeviceMode getMode() {
		return mode;
	}

	static void setTerminalMode(String value) {
		terminalMode = value;
	}

	/**
	 * Opens the link of the mode: AUDIO starts a new audio player (its failure propagates), the
	 * stream modes start a reader thread on their input. Only the arguments of the mode are used.
	 */
	void enterMode(DeviceMode newMode, BluetoothSocket btSocket, BluetoothGatt btGatt, BluetoothGattCharacteristic btCharacteristic,
			GattOperation gattOperation, boolean requireConfirmation, Object value, Hashtable<String, Object> params,
			InputStream in, OutputStream out, PipedInputStream pipedIn, PipedOutputStream pipedOut) {
		current = this;
		state = 0;
		cancelled = false;
		try {
			switch (newMode) {
			case AUDIO:
				AudioPlayer player = new AudioPlayer(this);
				player.start();
				BBDeviceController.audioPlayer = player;
				break;
			case BLUETOOTH_2:
				socket = btSocket;
				startReading(btSocket.getInputStream(), btSocket.getOutputStream());
				break;
			case BLUETOOTH_4:
				gatt = btGatt;
				characteristic = btCharacteristic;
				break;
			case SERIAL:
				startReading(in, out);
				break;
			case USB:
				startReading(pipedIn, pipedOut);
				break;
			default:
				return;
			}
		} catch (IOException e) {
			connectionPending = false;
			controller.postError(ErrorCode.COMM_ERROR, String.valueOf(e.getMessage()));
			return;
		}
		connectionPending = false;
		mode = newMode;
	}

	private static void startReading(InputStream in, OutputStream out) {
		input = in;
		output = out;
		Thread thread = new Thread(new FrameReaderTask(in));
		thread.setDaemon(true);
		thread.start();
	}

	/** Closes the link when the mode is the given one; leaving a Bluetooth mode is reported as its disconnection. */
	void exitMode(DeviceMode oldMode) {
		synchronized (DeviceModeController.class) {
			if (mode != oldMode || oldMode == DeviceMode.NONE) {
				return;
			}
			mode = DeviceMode.NONE;
		}
		if (BBDeviceController.audioPlayer != null && oldMode == DeviceMode.AUDIO) {
			BBDeviceController.audioPlayer.stop();
			BBDeviceController.audioPlayer.release();
			BBDeviceController.audioPlayer = null;
		}
		try {
			if (socket != null) {
				socket.close();
			} else if (input != null) {
				input.close();
				output.close();
			}
		} catch (IOException e) {
		}
		socket = null;
		input = null;
		output = null;
		gatt = null;
		characteristic = null;
		if (oldMode == DeviceMode.BLUETOOTH_2) {
			controller.onBluetooth2Disconnected();
		} else if (oldMode == DeviceMode.BLUETOOTH_4) {
			controller.onBluetoothLeDisconnected();
		}
	}

	/** The reader thread's input ended: the link is gone. */
	static void onLinkClosed(InputStream in) {
		if (in == input && current != null) {
			current.exitMode(mode);
		}
	}

	@Override
	public void onAudioData(byte[] bytes, int count) {
		feed(bytes, count);
	}

	/** Reads the reader's bytes into frames; each whole frame is handled at once. */
	static synchronized void feed(byte[] bytes, int count) {
		for (int i = 0; i < count; i++) {
			int b = bytes[i] & 0xFF;
			switch (state) {
			case 0:
				state = b == 0x02 ? 1 : 0;
				break;
			case 1:
				code = b;
				sum = b;
				state = 2;
				break;
			case 2:
				length = b << 8;
				sum ^= b;
				state = 3;
				break;
			case 3:
				length |= b;
				sum ^= b;
				data = new byte[length];
				position = 0;
				state = length == 0 ? 5 : 4;
				break;
			case 4:
				data[position++] = (byte) b;
				sum ^= b;
				state = position == length ? 5 : 4;
				break;
			default:
				state = 0;
				if (current != null && b == sum) {
					current.onFrame(code, data);
				} else if (current != null) {
					current.controller.postError(ErrorCode.CRC_ERROR, "");
				}
			}
		}
	}

	private void onFrame(int answer, byte[] bytes) {
		String hex = HexUtil.toHexString(bytes, 0, bytes.length);
		Hashtable<String, String> tlv = BBDeviceController.parseDataString(hex);
		if (cancelled && answer != 0x87 && answer != 0xEE) {
			return;
		}
		try {
			switch (answer) {
			case 0x80:
				controller.postWaitEvent(WaitEvent.WAITING_FOR_CARD);
				break;
			case 0x81:
				controller.postCardCheckMode(CardCheckMode.valueOf(text(tlv, "checkCardMode")));
				break;
			case 0x82:
				controller.postDataTable(DataEvent.CARD_DATA, named(tlv));
				break;
			case 0x83:
				controller.postVoidEvent(VoidEvent.REQUEST_SET_AMOUNT);
				break;
			case 0x84:
				List<String> labels = new ArrayList<String>();
				for (int i = 0; tlv.containsKey(String.format("DF%02X", 0x50 + i)); i++) {
					labels.add(new String(HexUtil.toBytes(tlv.get(String.format("DF%02X", 0x50 + i))), StandardCharsets.UTF_8));
				}
				controller.postList(labels);
				break;
			case 0x85:
				controller.postWaitEvent(WaitEvent.WAITING_FOR_PIN_ENTRY);
				break;
			case 0x86:
				controller.postOnlineEvent(OnlineEvent.REQUEST_ONLINE_PROCESS, hex);
				break;
			case 0x87:
				StatusDetail result = StatusDetail.valueOf(text(tlv, "result"));
				tlv.remove(tag("result"));
				cancelled = false;
				controller.postStatusDetail(StatusEvent.TRANSACTION_RESULT, result, BBDeviceController.buildDataString(tlv));
				break;
			case 0x88:
				controller.postDataTable(DataEvent.DEVICE_INFO, named(tlv));
				break;
			case 0x89:
				controller.postDataString(DataEvent.TERMINAL_SETTING, hex);
				break;
			case 0x8A:
				controller.postStatusBoolean(StatusEvent.TERMINAL_SETTING_UPDATED, bytes.length > 0 && bytes[0] == 1);
				break;
			case 0x8B:
				controller.postStatusBoolean(StatusEvent.PRINT_RESULT, bytes.length > 0 && bytes[0] == 1);
				break;
			case 0xEE:
				String message = text(tlv, "message");
				controller.postError(ErrorCode.valueOf(text(tlv, "error")), message == null ? "" : message);
				break;
			default:
				controller.postError(ErrorCode.UNKNOWN, "");
			}
		} catch (RuntimeException e) {
			// a constant name missing or unknown
			controller.postError(ErrorCode.COMM_ERROR, "");
		}
	}

	private static String tag(String key) {
		return String.format("DF%02X", Arrays.asList(KEYS).indexOf(key) + 1);
	}

	private static String text(Hashtable<String, String> tlv, String key) {
		String value = tlv.get(tag(key));
		return value == null ? null : new String(HexUtil.toBytes(value), StandardCharsets.UTF_8);
	}

	private static Hashtable<String, Object> named(Hashtable<String, String> tlv) {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		for (String key : KEYS) {
			String value = text(tlv, key);
			if (value != null) {
				table.put(key, value);
			}
		}
		return table;
	}

	private static byte[] encode(Hashtable<String, Object> params) {
		Hashtable<String, String> tlv = new Hashtable<String, String>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (Arrays.asList(KEYS).contains(entry.getKey())) {
				StringBuilder text = new StringBuilder();
				for (Object item : entry.getValue() instanceof Object[] ? (Object[]) entry.getValue() : new Object[] { entry.getValue() }) {
					text.append(text.length() > 0 ? "," : "").append(item);
				}
				byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
				tlv.put(tag(entry.getKey()), HexUtil.toHexString(bytes, 0, bytes.length));
			}
		}
		return HexUtil.toBytes(BBDeviceController.buildDataString(tlv));
	}

	/** Sends one frame on the link; without one, posts COMM_LINK_UNINITIALIZED. */
	private boolean send(int command, byte[] bytes) {
		byte[] frame = new byte[bytes.length + 5];
		frame[0] = 0x02;
		frame[1] = (byte) command;
		frame[2] = (byte) (bytes.length >> 8);
		frame[3] = (byte) bytes.length;
		System.arraycopy(bytes, 0, frame, 4, bytes.length);
		for (int i = 1; i < frame.length - 1; i++) {
			frame[frame.length - 1] ^= frame[i];
		}
		try {
			if (mode == DeviceMode.AUDIO && BBDeviceController.audioPlayer != null) {
				BBDeviceController.audioPlayer.play(frame);
			} else if (mode == DeviceMode.BLUETOOTH_4) {
				characteristic.setValue(frame);
				gatt.writeCharacteristic(characteristic);
			} else if (mode != DeviceMode.NONE && mode != DeviceMode.AUDIO) {
				output.write(frame);
				output.flush();
			} else {
				controller.postError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				return false;
			}
			return true;
		} catch (IOException e) {
			controller.postError(ErrorCode.COMM_ERROR, String.valueOf(e.getMessage()));
			return false;
		}
	}

	private boolean sendTable(int command, Hashtable<String, Object> params) {
		return send(command, encode(params));
	}

	private void sendText(int command, String text) {
		send(command, text.getBytes(StandardCharsets.UTF_8));
	}

	private void sendHex(int command, String hex) {
		if (HexUtil.isHexString(hex) || "".equals(hex)) {
			send(command, HexUtil.toBytes(hex));
		} else {
			controller.postError(ErrorCode.INPUT_INVALID, "");
		}
	}

	private void cancel(int command) {
		cancelled = true;
		send(command, NO_DATA);
	}

	private Hashtable<String, Object> withTerminalMode(Hashtable<String, Object> params) {
		Hashtable<String, Object> table = new Hashtable<String, Object>(params);
		if (terminalMode != null) {
			table.put("terminalMode", terminalMode);
		}
		return table;
	}

	/** Takes over the link for this controller and resets the reader on it. */
	void initialize() {
		current = this;
		cancelled = false;
		if (mode != DeviceMode.NONE) {
			send(0x01, NO_DATA);
		}
	}

	void cancelCheckCard() {
		cancel(0x02);
	}

	void stopCheckCard() {
		cancel(0x03);
	}

	void getCardStatus() {
		send(0x04, NO_DATA);
	}

	void cancelSetAmount() {
		cancel(0x05);
	}

	void cancelSelectApplication() {
		cancel(0x06);
	}

	void getEmvCardData() {
		send(0x07, NO_DATA);
	}

	void getEmvCardNumber() {
		send(0x08, NO_DATA);
	}

	void cancelGetCardNumber() {
		cancel(0x09);
	}

	void disableInputAmount() {
		send(0x0A, NO_DATA);
	}

	void getDeviceInfo() {
		send(0x0B, NO_DATA);
	}

	void getFirmwareVersion() {
		send(0x0C, NO_DATA);
	}

	void getKeySerialNumber() {
		send(0x0D, NO_DATA);
	}

	void getPinSerialNumber() {
		send(0x0E, NO_DATA);
	}

	void getUpdateStatus() {
		send(0x0F, NO_DATA);
	}

	void getTerminalSetting() {
		send(0x10, NO_DATA);
	}

	void startGetPhoneNumber() {
		send(0x11, NO_DATA);
	}

	void cancelGetPhoneNumber() {
		cancel(0x12);
	}

	void startGprs() {
		send(0x13, NO_DATA);
	}

	void startWifi() {
		send(0x14, NO_DATA);
	}

	void checkCard(Hashtable<String, Object> params) {
		cancelled = false;
		sendTable(0x20, withTerminalMode(params));
	}

	void startEmv(Hashtable<String, Object> params) {
		cancelled = false;
		sendTable(0x21, withTerminalMode(params));
	}

	/** False, with INPUT_INVALID, when the amount is missing; otherwise whether the frame went out. */
	boolean setAmount(Hashtable<String, Object> params) {
		if (params.get("amount") == null) {
			controller.postError(ErrorCode.INPUT_INVALID, "");
			return false;
		}
		return sendTable(0x22, params);
	}

	void enableInputAmount(Hashtable<String, Object> params) {
		sendTable(0x23, params);
	}

	void encryptData(Hashtable<String, Object> params) {
		sendTable(0x24, params);
	}

	void startPinEntry(Hashtable<String, Object> params) {
		sendTable(0x25, params);
	}

	void startPrinting(Hashtable<String, Object> params) {
		sendTable(0x26, params);
	}

	void startPaymentFlow(Hashtable<String, Object> params) {
		sendTable(0x27, params);
	}

	void startGprsConnection(Hashtable<String, Object> params) {
		sendTable(0x28, params);
	}

	void startWifiConnection(Hashtable<String, Object> params) {
		sendTable(0x29, params);
	}

	void submitTable(Hashtable<String, Object> params) {
		sendTable(0x2A, params);
	}

	void applyTable(Hashtable<String, Object> params) {
		sendTable(0x2B, params);
	}

	void loadTable(Hashtable<String, Object> params) {
		sendTable(0x2C, params);
	}

	void storeTable(Hashtable<String, Object> params) {
		sendTable(0x2D, params);
	}

	void writeTable(Hashtable<String, Object> params) {
		sendTable(0x2E, params);
	}

	void sendOnlineProcessResult(String tlv) {
		sendHex(0x30, tlv);
	}

	void updateTerminalSetting(String tlv) {
		sendHex(0x31, tlv);
	}

	void readTerminalSetting(String tags) {
		sendHex(0x32, tags);
	}

	void raiseTable(Hashtable<String, String> tagValues) {
		sendHex(0x33, BBDeviceController.buildDataString(tagValues));
	}

	void sendTerminalData(Hashtable<String, String> tagValues) {
		sendHex(0x34, BBDeviceController.buildDataString(tagValues));
	}

	void sendTerminalTime(String time) {
		sendText(0x40, time);
	}

	void sendTerminalCommand(String transactionType) {
		sendText(0x41, transactionType);
	}

	void executeCommand(Command command) {
		sendText(0x42, command.name());
	}

	void submitString(String value) {
		sendText(0x43, value);
	}

	void writeString(String value) {
		sendText(0x44, value);
	}

	void trackString(String value) {
		sendText(0x45, value);
	}

	void deliverString(String value) {
		sendText(0x46, value);
	}

	void selectApplication(int index) {
		send(0x50, new byte[] { (byte) index });
	}

	void sendFinalConfirmResult(boolean confirmed) {
		send(0x51, new byte[] { (byte) (confirmed ? 1 : 0) });
	}

	void sendVerifyIDResult(boolean verified) {
		send(0x52, new byte[] { (byte) (verified ? 1 : 0) });
	}

	void sendPrintData(byte[] bytes) {
		send(0x60, bytes);
	}
}
