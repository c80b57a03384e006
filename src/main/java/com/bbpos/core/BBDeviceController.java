/*
 * Presents one entry point for driving a card reader. Each public call goes either to the static
 * wisePadController, when one is set, or to a DeviceModeController that tracks whether the reader
 * is reached over audio, Bluetooth 2.0, Bluetooth Low Energy, serial or USB. The constructor wires
 * up the Bluetooth, serial session and USB controllers, registers a headset-plug receiver, records
 * the music volume and then calls initialize. Results flow back through the many protected
 * post-style methods, which only wrap their arguments in task objects and queue them on a Handler
 * bound to the constructing thread. The mode and several flags live in static fields, so every
 * instance shares them. stopAll is the terminal call: it leaves the active mode, restores the
 * volume and clears headsetReceiver, after which checkInitialized makes the modeController paths
 * throw.
 */
package com.bbpos.core;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.emv.AudioPlayer;
import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.ConnectionMode;
import com.bbpos.wisepad.WisePadController.CurrencyCharacter;
import com.bbpos.wisepad.WisePadController.EmvOption;
import com.bbpos.wisepad.WisePadController.TransactionType;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * The 
 * <code>BBDeviceController</code> class provides functionalities for the Application Layer to
 * perform transactions.
 * <p>
 * The 
 * <code>BBDeviceController</code> class must be instantiated by passing in an 
 * object implementing the 
 * <code>BBDeviceControllerListener</code> interface. 
 * The event callbacks from the SDK are issued to the 
 * <code>BBDeviceControllerListener</code> implementation.
 */
public final class BBDeviceController {
	
	/**
	 * Shared by every instance through the static field. While it is non-null, most public methods
	 * hand their call to it or post CMD_NOT_SUPPORT. Those branches return before
	 * checkInitialized, so they still run after stopAll. The two Bluetooth disconnect handlers
	 * clear it when its connection mode matches the transport that dropped, and waitForWisePad
	 * polls it until some other code sets it.
	 */
	protected static volatile WisePadController wisePadController = null;
	/**
	 * Target of every public call when wisePadController is null. enterMode and exitMode on it
	 * switch the transport, while the current mode itself is read through the static
	 * DeviceModeController.getMode.
	 */
	DeviceModeController modeController;
	/**
	 * Holds the application context rather than the one passed in, so a short-lived context such
	 * as an activity is not kept alive through it. It is used for system services, the headset
	 * receiver, permission checks and the package manager.
	 */
	protected Context appContext;
	BBDeviceControllerListener listener;
	protected BluetoothController bluetoothController;
	/**
	 * These serial and audio jack objects are static. Whichever instance first loads the native
	 * libraries creates them once per process, and every later instance reuses them.
	 */
	private static SerialControllerListener serialControllerListener;
	private static SerialController serialController;
	private static AudioJackController audioJackController;
	/**
	 * Stopped, released and set to null by stopAudio and onAudioUnplugged. sendDataBlocking keeps
	 * waiting until it is non-null.
	 */
	protected static AudioPlayer audioPlayer;
	private static HashtableCodec hashtableCodec;
	private SerialSession serialSession;
	private UsbController usbController;
	/**
	 * Doubles as the liveness flag. The constructor sets it before initialize runs, and stopAll
	 * sets it to null, after which checkInitialized throws IllegalStateException.
	 */
	private HeadsetReceiver headsetReceiver;
	/**
	 * Music stream volume read in the constructor and written back by stopAll, so the changes made
	 * by adjustVolume do not outlast the controller.
	 */
	private int savedVolume = 0;
	/**
	 * Last value given to setAudioRouted; only a change from false to true can trigger
	 * adjustVolume.
	 */
	boolean audioRouted = false;
	/**
	 * Created without a Looper argument, so it is bound to the Looper of the thread that
	 * constructs the controller. Every post, send, notify and similar method queues its task here,
	 * which gives delivery in posting order on that thread.
	 */
	Handler handler = new Handler();
	/**
	 * Becomes GPRS or WIFI after the matching start methods. It goes back to GENERAL after
	 * readTerminalSetting or updateTerminalSetting on the modeController path.
	 */
	protected ConnectionType connectionType = ConnectionType.GENERAL;
	
	/**
     * Initiate the BBDeviceController class. This initialization also initializes the connection mode.
     * 
     * @param  context  the application context, also used by the BBDeviceController for various Android operations
     * @param  listener  the callback interface for the application to receive callbacks from the BBDeviceController.
     */
	public BBDeviceController(Context context, BBDeviceControllerListener listener) {
		appContext = context.getApplicationContext();
		this.listener = listener;
		modeController = new DeviceModeController(this);
		
	    //init bluetooth controller
	    bluetoothController = new BluetoothController(context, this);
	    
	    //init serial and usb controllers
	    serialSession = new SerialSession(this);
	    usbController = new UsbController(context, this);
	    
	    // AudioState.controller is static, so it refers to the most recently constructed
	    // controller.
	    AudioState.controller = this;
	    AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
	    // Recorded before any adjustVolume call, so stopAll can restore the level that was in
	    // place before this controller existed.
	    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    
	    // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver is handed the current plug
	    // state as soon as it is registered, not only on later changes.
	    IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
	    headsetReceiver = new HeadsetReceiver(this);
	    appContext.registerReceiver(headsetReceiver, filter);
	    // Must stay after headsetReceiver is assigned, because initialize calls checkInitialized,
	    // which throws while that field is null.
	    initialize();
	}
	
	/**
	 * Passes the USB connection option on to the USB controller.
	 * 
	 * @param option  the USB connection behavior.
	 * @param value  the value for the option.
	 */
	public static void setUsbOption ( int option, int value ) {
		// Static, so the option applies through UsbController to every instance and can be set
		// before any controller exists.
		UsbController.setOption(option, value);
	}

	/**
	 * headsetReceiver is null only after stopAll. It is assigned nowhere but the constructor, so a
	 * stopped instance cannot be brought back and a new one must be built.
	 */
	private void checkInitialized() {
		if (headsetReceiver == null) {
			throw new IllegalStateException("BBDeviceController has been deleted already");
		}
	}

	/**
	 * Sets the music stream volume. An unconditional zeroing for one model comes first, then one
	 * of three exclusive branches: a 300 ms deferred set when AudioState.delayedSet is on, a
	 * forced zero for another model, or maximum minus AudioState.volumeOffset for every other
	 * device. Each immediate set is read back, and a retry task is posted when the device did not
	 * apply it.
	 */
	final void adjustVolume() {
		AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
		
		// One specific device model is forced to zero first. This test is not part of the if-else
		// chain below, so that model still goes through one of the three later branches.
		if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
		
		// Deferred by 300 ms through the handler; nothing is set immediately on this path.
		if (AudioState.delayedSet) {
			handler.postDelayed(new DelayedVolumeTask(this, audioManager), 300);
		} else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				handler.post(new ZeroVolumeRetryTask(this, audioManager));
			}
		} else {
			// Target is the stream maximum less AudioState.volumeOffset. With a maximum of 15 and
			// an offset of 2 the stream is set to 13, and if it then reads back as anything but
			// 13, MaxVolumeRetryTask is posted.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)-AudioState.volumeOffset, 0);
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)-AudioState.volumeOffset) {
				handler.post(new MaxVolumeRetryTask(this, audioManager));
			}					
		}
	}

	/**
	 * Loads the two native libraries, builds the shared serial and audio jack objects if they are
	 * missing, then asks each for its library status, where 1 means usable. The first failure
	 * decides the result: a serial_port load failure hides any pos problem, and when both status
	 * checks fail SERIAL_PORT_LIB_ERROR wins. For example, statuses 1 and 0 give POS_LIB_ERROR,
	 * while 0 and 0 give SERIAL_PORT_LIB_ERROR. System.loadLibrary ignores a library already
	 * loaded, so stopSerial can call this again.
	 */
	private InitResult initNativeLibraries() {
		try {
			System.loadLibrary("serial_port");
		} catch (UnsatisfiedLinkError e) {
			return InitResult.SERIAL_PORT_LIB_NOT_FOUND;
		}
		try {
			System.loadLibrary("pos");
		} catch (UnsatisfiedLinkError e) {
			return InitResult.POS_LIB_NOT_FOUND;
		}
		// Created only once per process because the fields are static, so later instances keep
		// using the listener built around the first instance that got here.
		if (serialControllerListener == null) {
			serialControllerListener = new SerialControllerListener(this);
			serialController = new SerialController(serialControllerListener);
		}
		// The same rule holds on the audio jack side: the HashtableCodec built with the first
		// instance that reached this line stays in use.
		if (audioJackController == null) {
			hashtableCodec = new HashtableCodec(this);
			audioJackController = new AudioJackController(appContext, hashtableCodec);
		}
		int serialPortLibraryStatus = serialController.checkLibrary();
		int posLibraryStatus = audioJackController.checkLibrary();
		if (serialPortLibraryStatus == 1 && posLibraryStatus == 1) {
			return InitResult.OK;
		}
		if (serialPortLibraryStatus != 1) {
			return InitResult.SERIAL_PORT_LIB_ERROR;
		}
		else
		{
			return InitResult.POS_LIB_ERROR;
		}
	}
	
	/**
	 * Runtime permissions exist only from API 23, so older releases always pass; from API 23 on,
	 * coarse location must have been granted. Both Bluetooth start methods check this before
	 * anything else.
	 */
	private boolean hasLocationPermission() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
     * Creates the string that represents the parsed TLV data.
     * 
     * @param  table  the Hashtable to be parsed.
     * @return the string that represents the parsed TLV data.
     */
	public static String buildDataString(Hashtable<String, String> table) {
		// Builds one concatenated TLV string. Keys are sorted in ascending String order, and an
		// entry is kept only when both its tag and its value pass HexUtil.isHexString. The length
		// field comes from the value's character count halved, that is its byte count: tag 9F02
		// with value 000000001000 (12 characters) yields 9F02, then lengthPrefix(6), then the
		// value. An empty table gives an empty string.
		String data = "";
		Object[] keyObjects = table.keySet().toArray();
		Arrays.sort(keyObjects);
		for (Object keyObject:keyObjects) {
			String tag = (String)keyObject;
			if (HexUtil.isHexString(tag)) {
				String value = table.get(tag);
				if (HexUtil.isHexString(value)) {
					data += tag + HexUtil.lengthPrefix(value.length()/2) + value;
				}
			}
		}
		// Upper-cased with a fixed locale so the result does not depend on the device's default
		// locale; lower-case hex input therefore comes back in upper case.
		return data.toUpperCase(Locale.ENGLISH);
	}
	
	/**
     * Parses the TLV data string.
     * 
     * @param  tlvDataString  the string to be parsed.
     * @return the parsed Hashtable
     */
	public static Hashtable<String, String> parseDataString(String tlvDataString) {
		// Delegates to the static HashtableCodec.parse, so it works without any controller
		// instance.
		return HashtableCodec.parse(tlvDataString);
	}

	protected static void onStartupHook() {
	}
	
	protected static void onShutdownHook() {
	}

	/**
     * Cancels the reader in detecting the card.
     */
	public final void cancelCheckCard() {
		// Most public methods follow this pattern. A non-null wisePadController takes the call and
		// the method returns before checkInitialized. Otherwise the instance must still be live
		// and the call goes to modeController.
		if (wisePadController != null) {
			wisePadController.cancelCheckCard();
			return;
		}
		checkInitialized();
		modeController.cancelCheckCard();
	}

	/**
     * Cancels the reader in obtaining the phone number.
     */
	public final void cancelGetPhoneNumber() {
		if (wisePadController != null) {
			wisePadController.cancelGetPhoneNumber();
			return;
		}
		checkInitialized();
		modeController.cancelGetPhoneNumber();
	}

	public final void cancelGetCardNumber() {
		if (wisePadController != null) {
			// There is no wisePadController counterpart, so the rejection is reported
			// asynchronously through postError rather than thrown.
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.cancelGetCardNumber();
	}

	/**
     * Cancels an application selection.
     */
	public final void cancelSelectApplication() {
		if (wisePadController != null) {
			wisePadController.cancelSelectApplication();
			return;
		}
		checkInitialized();
		modeController.cancelSelectApplication();
	}

	/**
	 * Cancels the amount entry.
	 */
	public final void cancelSetAmount() {
		if (wisePadController != null) {
			wisePadController.cancelSetAmount();
			return;
		}
		checkInitialized();
		modeController.cancelSetAmount();
	}
	
	/**
	 * Disables the amount input on the card reader.
	 */
	public final void disableInputAmount() {
		if (wisePadController != null) {
			wisePadController.disableInputAmount();
			return;
		}
		checkInitialized();
		modeController.disableInputAmount();
	}

	/**
	 * Gets the current status of the card reader.
	 */
	public final void getCardStatus() {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.getCardStatus();
	}
	
	/**
     * Requests the device information.
     */
	public final void getDeviceInfo() {
		if (wisePadController != null) {
			wisePadController.getDeviceInfo();
			return;
		}
		checkInitialized();
		modeController.getDeviceInfo();
	}

	/**
	 * Requests the EMV card data.
	 */
	public final void getEmvCardData() {
		if (wisePadController != null) {
			wisePadController.getEmvCardData();
			return;
		}
		checkInitialized();
		modeController.getEmvCardData();
	}
	
	/**
     * Requests the card number from the card's EMV data.
	 */
	public final void getEmvCardNumber() {
		if (wisePadController != null) {
			wisePadController.getEmvCardNumber();
			return;
		}
		checkInitialized();
		modeController.getEmvCardNumber();
	}
	
	/**
	 * Requests the key serial number from the card reader.
     */
	public final void getKeySerialNumber() {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.getKeySerialNumber();
	}

	/**
	 * Requests the PIN serial number from the card reader.
	 */
	public final void getPinSerialNumber() {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.getPinSerialNumber();
	}


	/**
	 * Requests the terminal configurations.
	 */
	public final void getTerminalSetting() {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.getTerminalSetting();
	}

	/**
	 * Requests the update status.
	 */
	public final void getUpdateStatus() {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.getUpdateStatus();
	}

	/**
	 * Initialize the card reader.
	 */
	public final void initialize() {
		// Has no wisePadController branch, so it always goes to modeController, including the call
		// made from the constructor.
		checkInitialized();
		modeController.initialize();
	}

	/**
	 * Start GPRS mode.
	 */
	public final void startGprs() {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		// connectionType changes before the mode controller starts, so it already reads GPRS
		// during that call.
		connectionType = ConnectionType.GPRS;
		modeController.startGprs();
	}

	/**
	 * Start WIFI mode.
	 */
	public final void startWifi() {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		connectionType = ConnectionType.WIFI;
		modeController.startWifi();
	}
	
	/**
	 * Get the phone number.
	 */
	public final void startGetPhoneNumber() {
		if (wisePadController != null) {
			wisePadController.startGetPhoneNumber();
			return;
		}
		checkInitialized();
        modeController.startGetPhoneNumber();
	}
	
	/**
	 * Requests the firmware version of the card reader. 
	 */
	public final void getFirmwareVersion() {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.getFirmwareVersion();
	}
	
	/**
	 * Initiate an audio session.
	 */
	public final void startAudio() {
		checkInitialized();
		// Starts only from NONE. A call made while already in AUDIO does nothing and reports
		// nothing; any other mode posts INVALID_FUNCTION_IN_CURRENT_MODE.
		if (DeviceModeController.getMode() == DeviceMode.NONE) {
			try {
				modeController.enterMode(DeviceMode.AUDIO, null, null, null, null, false, null, null, null, null, null, null);
				// The volume is raised only when isAudioReady, which in AUDIO mode means the
				// headset receiver reports a plug. Any exception from enterMode or adjustVolume
				// becomes FAIL_TO_START_AUDIO.
				if (isAudioReady()) {
					adjustVolume();
				}
			} catch (Exception e) {
				postError(ErrorCode.FAIL_TO_START_AUDIO, "");
			}
		} else if (DeviceModeController.getMode() != DeviceMode.AUDIO) {
			postError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	/**
	 * Stop the audio connection.
	 */
	public final void stopAudio() {
		checkInitialized();
		// The player is stopped and released before exitMode. In modes other than AUDIO and NONE
		// the method does nothing and posts nothing.
		if (DeviceModeController.getMode() == DeviceMode.AUDIO) {
			if (audioPlayer != null) {
				audioPlayer.stop();
				audioPlayer.release();
				audioPlayer = null;
			}
			modeController.exitMode(DeviceMode.AUDIO);
		} else if (DeviceModeController.getMode() == DeviceMode.NONE) {
			postError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Hands Bluetooth 2.0 over to the Bluetooth controller and leaves the Bluetooth 2.0 mode.
	 */
	public final void startBluetooth2() {
		// The permission check comes before checkInitialized, so after stopAll a missing
		// permission still posts BLUETOOTH_PERMISSION_DENIED instead of throwing. The Bluetooth
		// controller is started first, and exitMode(BLUETOOTH_2) runs after it.
		if (!hasLocationPermission())
			postError(ErrorCode.BLUETOOTH_PERMISSION_DENIED, "");
		else {
			checkInitialized();
			bluetoothController.startBluetooth2();
			modeController.exitMode(DeviceMode.BLUETOOTH_2);
		}
	}

	/**
	 * Hands Bluetooth 4.0 over to the Bluetooth controller and leaves the Bluetooth 4.0 mode.
	 */
	public final void startBluetooth4() {
		// Same order as startBluetooth2, with BLUETOOTH_4 as the mode left afterwards.
		if (!hasLocationPermission())
			postError(ErrorCode.BLUETOOTH_PERMISSION_DENIED, "");
		else {
			checkInitialized();
			bluetoothController.startBluetooth4();
			modeController.exitMode(DeviceMode.BLUETOOTH_4);
		}
	}

	/**
	 * Prepare the Serial port connection.
	 */
	public final void startSerial() {
		checkInitialized();
		// The libraries are checked on every call. Any result other than OK posts
		// FAIL_TO_START_SERIAL before the current mode is even looked at.
		if (initNativeLibraries() != InitResult.OK) {
			postError(ErrorCode.FAIL_TO_START_SERIAL, "");
		} else if (DeviceModeController.getMode() == DeviceMode.NONE) {
			try {
				if (serialControllerListener == null) {
					serialControllerListener = new SerialControllerListener(this);
					serialController = new SerialController(serialControllerListener);
				}
				if (audioJackController == null) {
					hashtableCodec = new HashtableCodec(this);
					audioJackController = new AudioJackController(appContext, hashtableCodec);
				}
				// Order used: session, serial port, then audio jack open, listen, input, power,
				// wake. Any exception in the sequence reports FAIL_TO_START_SERIAL and closes them again.
				serialSession.start();
				serialController.open();
				audioJackController.open();
				audioJackController.startListening();
				audioJackController.enableInput();
				audioJackController.powerOn();
				audioJackController.wakeUp();
			} catch (Exception e) {
				postError(ErrorCode.FAIL_TO_START_SERIAL, "");
				// stopSerial closes whatever part of the sequence had been opened and calls
				// exitMode(SERIAL).
				stopSerial();
			}
		} else {
			postError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Stop the Serial port connection.
	 */
	public final void stopSerial() {
		checkInitialized();
		// Teardown runs only when the libraries still load, because it uses the static serial
		// objects. exitMode(SERIAL) runs in either case, whatever the current mode is. The session
		// is stopped first, then the serial port is closed, then the audio jack is closed before
		// listening is stopped.
		if (initNativeLibraries() == InitResult.OK) {
			serialSession.stop();
			serialController.close();
			audioJackController.close();
			audioJackController.stopListening();
		}
		modeController.exitMode(DeviceMode.SERIAL);
	}

	/**
	 * Prepare the USB device connection.
	 */
	public final void startUsb() {
		// Requires at least API 15 and the USB host system feature. Otherwise USB_NOT_SUPPORTED is
		// posted and even checkInitialized is skipped.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ||
				!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			postError(ErrorCode.USB_NOT_SUPPORTED, "");
			return;
		}
	
		checkInitialized();
		
		if (DeviceModeController.getMode() != DeviceMode.NONE) {
			postError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			return;
		}
		
		// A found device gets no further handling here; a missing one posts USB_DEVICE_NOT_FOUND.
		if (!usbController.findDevice()) {
			postError(ErrorCode.USB_DEVICE_NOT_FOUND, "");
		}
	}
	
	/**
	 * Posts ConnectWisePadTask, then polls the static field every 10 ms and returns only once it
	 * is non-null; interrupts are printed and the loop continues. The caller must be on a thread
	 * other than the handler's, since the posted task cannot run while this loop holds that
	 * thread.
	 */
	protected final void waitForWisePad() {
		handler.post(new ConnectWisePadTask(this));
		while (wisePadController == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each post-style method wraps its arguments in a task object and queues it, so it returns at
	 * once and the work runs later on the handler's thread.
	 */
	protected final void postInt(final int value) {
		handler.post(new PostIntTask(this, value));
	}

	
	public final void postIntBoolean(final int value, final boolean confirmed) {
		handler.post(new PostIntBooleanTask(this, value, confirmed));
	}
	
	protected final void postDeviceConnected(final BluetoothDevice bluetoothDevice) {
		// connectionPending is cleared synchronously, so it already reads false by the time the
		// posted task runs.
		DeviceModeController.connectionPending = false;
		handler.post(new PostDeviceConnectedTask(this, bluetoothDevice));
	}
	
	/**
	 * Connect Bluetooth v2.0.
	 * @param device
	 * @param socket
	 */
	public final void connectBluetooth2(BluetoothDevice device, BluetoothSocket socket) {
		checkInitialized();
		// Bluetooth 2.0 connections start only from NONE; other modes post
		// INVALID_FUNCTION_IN_CURRENT_MODE.
		if (DeviceModeController.getMode() == DeviceMode.NONE)
			bluetoothController.connect(device, socket);
		else
			postError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
	}
	
	/**
	 * Passes a Bluetooth Low Energy operation on to the Bluetooth controller.
	 * 
	 * @param gatt
	 * @param notifyCharacteristic
	 * @param gattOperation
	 * @param value
	 */
	public final void writeBluetooth4(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic, GattOperation gattOperation, Object value) {
		checkInitialized();
		// The same NONE-only rule applies to Bluetooth Low Energy writes.
		if (DeviceModeController.getMode() == DeviceMode.NONE)
			bluetoothController.write(gatt, notifyCharacteristic, gattOperation, value);
		else
        	postError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
	}

	protected final void postBluetooth4Command(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic, GattOperation gattOperation, boolean requireConfirmation, Object value) {
		// Enters BLUETOOTH_4 with the GATT handle, characteristic, operation and value in their
		// positional enterMode slots, passing false for the boolean slot and null everywhere else.
		modeController.enterMode(DeviceMode.BLUETOOTH_4, null, gatt, notifyCharacteristic, gattOperation, false, value, null, null, null, null, null);
	}

	protected final void postBluetooth2Command(BluetoothSocket inSocket, boolean requireConfirmation) {
		// Enters BLUETOOTH_2 with the socket in the first object slot and every other object slot
		// null.
		modeController.enterMode(DeviceMode.BLUETOOTH_2, inSocket, null, null, null, false, null, null, null, null, null, null);
	}

	protected final void postBluetoothEvent(final BluetoothEvent event) {
		handler.post(new PostBluetoothEventTask(this, event));
	}

	protected final void postCardCheckMode(final CardCheckMode value) {
		handler.post(new PostCardCheckModeTask(this, value));
	}

	protected final void postDataString(final DataEvent event, final String value) {
		handler.post(new PostDataStringTask(this, event, value));
	}

	protected final void postDataTable(final DataEvent event, final Hashtable<String, Object> value) {
		handler.post(new PostDataTableTask(this, event, value));
	}
	
	protected final void postGeneralEvent(final GeneralEvent event) {
		handler.post(new PostGeneralEventTask(this, event));
	}

	protected final void postError(final ErrorCode errorState, final String errorMessage) {
		// Six communication-related codes are reported to the OTA controller as a device error,
		// three unsupported-command codes as lack of OTA support, and TIMEOUT as a timeout; every
		// other code skips this step. Each Throwable from those calls is swallowed, so the OTA
		// side can never stop the error from being posted.
		if (errorState == ErrorCode.COMM_ERROR || errorState == ErrorCode.CRC_ERROR || errorState == ErrorCode.DEVICE_BUSY || errorState == ErrorCode.INPUT_INVALID || errorState == ErrorCode.WAITING_FOR_DEVICE || errorState == ErrorCode.UNKNOWN) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device error");
			} catch (Throwable e) {
			}
		}
		if (errorState == ErrorCode.CMD_NOT_AVAILABLE || errorState == ErrorCode.CMD_NOT_SUPPORT || errorState == ErrorCode.FIRMWARE_NOT_SUPPORTED) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
			} catch (Throwable e) {
			}
		}
		if (errorState == ErrorCode.TIMEOUT) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
			} catch (Throwable e) {
			}
		}
		
		// The static cancelled flag is reset before the error is queued, so it already reads false
		// when the posted task runs.
		DeviceModeController.cancelled = false;
		handler.post(new PostErrorTask(this, errorState, errorMessage));
	}
	
	protected final void postOnlineEvent(final OnlineEvent event, final String value) {
		handler.post(new PostOnlineEventTask(this, event, value));
	}

	protected final void postEventTable(final HashtableEvent event, final Hashtable<String, Object> value) {
		handler.post(new PostEventTableTask(this, event, value));
	}

	protected final void postQueueEvent(final QueueEvent event) {
		handler.post(new PostQueueEventTask(this, event));
	}

	protected final void postRecordEvent(final RecordEvent event) {
		handler.post(new PostRecordEventTask(this, event));
	}
	
	protected final void postStatusDetail(final StatusEvent event, final StatusDetail statusDetail, final String text) {
		handler.post(new PostStatusDetailTask(this, event, statusDetail, text));
	}

	protected final void postStatusString(final StatusEvent event, final String message) {
		handler.post(new PostStatusStringTask(this, event, message));
	}
	
	protected final void postStatusBoolean(final StatusEvent event, final boolean value) {
		handler.post(new PostStatusBooleanTask(this, event, value));
	}

	protected final void postVoidEvent(final VoidEvent event) {
		handler.post(new PostVoidEventTask(this, event));
	}

	protected final void postVoidString(final VoidEvent event, final String value) {
		handler.post(new PostVoidStringTask(this, event, value));
	}
	
	protected final void postWaitEvent(final WaitEvent event) {
		handler.post(new PostWaitEventTask(this, event));
	}

	protected final void postCommand(final Command command) {
		handler.post(new PostCommandTask(this, command));
	}

	protected final void startSerialStreams(final InputStream inputStream, final OutputStream outputStream) {
		// Serial mode is entered with the two streams in the ninth and tenth enterMode slots;
		// startUsbStreams uses the last two slots for the piped USB streams.
		modeController.enterMode(DeviceMode.SERIAL, null, null, null, null, false, null, null, inputStream, outputStream, null, null);
	}
	
	protected final void startUsbStreams(final PipedInputStream inputStream, final PipedOutputStream outputStream) {
		modeController.enterMode(DeviceMode.USB, null, null, null, null, false, null, null, null, null, inputStream, outputStream);
	}
	
	protected final void postString(final String value) {
		handler.post(new PostStringTask(this, value));
	}

	protected final void postTable(final Hashtable<String, Object> value) {
		handler.post(new PostTableTask(this, value));
	}

	protected final void postList(final List<String> value) {
		handler.post(new PostListTask(this, value));
	}

	protected final void postListBoolean(final List<String> value, final boolean byZeroLength) {
		handler.post(new PostListBooleanTask(this, value, byZeroLength));
	}

	protected final void postBoolean(final boolean value) {
		handler.post(new PostBooleanTask(this, value));
	}
	
	protected final void postBooleanString(final boolean value1, final String value2) {
		handler.post(new PostBooleanStringTask(this, value1, value2));
	}
	
	protected final void postBooleanTable(final boolean value1, final Hashtable<String, Object> value2) {
		handler.post(new PostBooleanTableTask(this, value1, value2));
	}

	/**
	 * Posts SendDataTask with a fresh latch and polls every 10 ms until the shared audioPlayer
	 * exists and the latch reports sent. It then sleeps another 500 ms, so the caller is blocked
	 * for at least half a second. Like waitForWisePad, it must run off the handler's thread.
	 */
	protected final void sendDataBlocking(final byte[] data) {
		SendLatch latch = new SendLatch(this);
		handler.post(new SendDataTask(this, latch, data));
		while (audioPlayer == null || !latch.sent) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected final void postStringArray(final String[] value) {
		handler.post(new PostStringArrayTask(this, value));
	}

	/**
	 * Hands the USB connection over to the USB controller and leaves the USB mode.
	 */
	public final void startUsbAccessory() {
		// Same API and feature gate as startUsb. After it, the USB controller is started and
		// exitMode(USB) runs, with no check of the current mode.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ||
				!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			postError(ErrorCode.USB_NOT_SUPPORTED, "");
			return;
		}

		checkInitialized();
		usbController.start();
		modeController.exitMode(DeviceMode.USB);
	}

	/**
	 * Get the current mode of data communication between the application and the card reader.
	 * @return the current mode.
	 */
	public final DeviceMode getCurrentMode() {
		// The mode is held statically in DeviceModeController, so every instance sees the same
		// value; checkInitialized makes this throw after stopAll.
		checkInitialized();
		return DeviceModeController.getMode();
	}
	
	/**
	 * Stops audio, Bluetooth 2.0, BLE or USB device connection.
	 */
	public final void stopAll() {
		
		
		// Only AUDIO, BLUETOOTH_2, BLUETOOTH_4 and USB are exited here; SERIAL is left to
		// stopSerial. getCurrentMode calls checkInitialized, so a second stopAll throws
		// IllegalStateException at this line.
		if (getCurrentMode() == DeviceMode.AUDIO
				|| getCurrentMode() == DeviceMode.BLUETOOTH_2
				|| getCurrentMode() == DeviceMode.BLUETOOTH_4
				|| getCurrentMode() == DeviceMode.USB
			) {
			modeController.exitMode(getCurrentMode());
		}
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. That exception is swallowed so teardown still restores the volume.
		try {
			appContext.unregisterReceiver(headsetReceiver);
		} catch (Exception e) {
		}
		AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		// Once this is null, the instance counts as stopped for good.
		headsetReceiver = null;
	}	
	
	/**
	 * This method is used to detect whether BBDeviceController has established a connection with the card reader.
	 * @return the state of readiness.
	 */
	public final boolean isAudioReady() {
		checkInitialized();
		
		// Returns the headset plug flag in AUDIO mode, true in BLUETOOTH_2, BLUETOOTH_4, SERIAL
		// and USB, and false otherwise, including NONE.
		boolean state = false;
		if (getCurrentMode() == DeviceMode.AUDIO) {
			state = headsetReceiver.plugged;
		} else if (getCurrentMode() == DeviceMode.BLUETOOTH_2
				|| getCurrentMode() == DeviceMode.BLUETOOTH_4
				|| getCurrentMode() == DeviceMode.SERIAL
				|| getCurrentMode() == DeviceMode.USB) {
			state = true;
		}
		
		return state;
	}
	
	protected final Context getContext() {
		return appContext;
	}
	
	/**
	 * Selects an application.
	 */
	public final void selectApplication(final int applicationIndex) {
		if (wisePadController != null) {
			wisePadController.selectApplication(applicationIndex);
			return;
		}
		checkInitialized();
		modeController.selectApplication(applicationIndex);
	}

	protected final void postDeviceDisconnected(final BluetoothDevice bluetoothDevice) {
		DeviceModeController.connectionPending = false;
		handler.post(new PostDeviceDisconnectedTask(this, bluetoothDevice));
	}

	/**
	 * Executes the given command on the card reader.
	 * @param command  which command to execute. 
	 */
	public final void executeCommand(Command command) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.executeCommand(command);
	}

	/**
	 * The send methods queue exactly the same task types as the matching post methods, so the
	 * queued work is identical whichever name is used. The notify, report, emit, forward, relay,
	 * issue, inform, queue and pass groups below follow the same rule.
	 */
	protected final void sendString(final String value) {
		handler.post(new PostStringTask(this, value));
	}
	
	protected final void sendTable(final Hashtable<String, Object> value) {
		handler.post(new PostTableTask(this, value));
	}

	protected final void sendList(final List<String> value) {
		handler.post(new PostListTask(this, value));
	}
	
	protected final void sendBoolean(final boolean value) {
		handler.post(new PostBooleanTask(this, value));
	}
	
	protected final void sendBooleanString(final boolean value1, final String value2) {
		handler.post(new PostBooleanStringTask(this, value1, value2));
	}
	
	protected final void sendBooleanTable(final boolean value1, final Hashtable<String, Object> value2) {
		handler.post(new PostBooleanTableTask(this, value1, value2));
	}
	
	/**
     * Sends print data to the card reader.
	 * @param data   the data to be printed
     */
	public final void sendPrintData(byte[] data) {
		if (wisePadController != null) {
			wisePadController.sendPrintData(data);
			return;
		}
		checkInitialized();
		modeController.sendPrintData(data);
	}

	protected final void sendStringArray(final String[] value) {
		handler.post(new PostStringArrayTask(this, value));
	}

	protected final void onBluetooth2Disconnected() {
		
		try {
			// Reported to the OTA controller first, with every Throwable swallowed.
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth 2.0 Disconnected");
		} catch (Throwable e) {
		}

		if (wisePadController != null) {
			// Only a wisePadController using Bluetooth 2.0 is disconnected and cleared; one on
			// another transport is left alone. Once the field is null, public calls go back to
			// modeController.
			if (wisePadController.getConnectionMode() == ConnectionMode.BLUETOOTH_2) {
				wisePadController.disconnect();
				wisePadController = null;
			}
		}
		// Queued after the field is cleared, so it already reads null when the task runs.
		handler.post(new Bluetooth2DisconnectedTask(this));
	}

	protected final void notifyString(final String value) {
		handler.post(new PostStringTask(this, value));
	}
	
	protected final void notifyTable(final Hashtable<String, Object> value) {
		handler.post(new PostTableTask(this, value));
	}
	
	protected final void notifyBoolean(final boolean value) {
		handler.post(new PostBooleanTask(this, value));
	}
	
	protected final void notifyBooleanTable(final boolean value1, final Hashtable<String, Object> value2) {
		handler.post(new PostBooleanTableTask(this, value1, value2));
	}

	protected final void onBluetoothLeDisconnected() {
		
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth Low Energy disconnected");
		} catch (Throwable e) {
		}
		
		if (wisePadController != null) {
			// Same rule as the Bluetooth 2.0 handler: only a wisePadController on BLUETOOTH_4 is
			// disconnected and cleared.
			if (wisePadController.getConnectionMode() == ConnectionMode.BLUETOOTH_4) {
				wisePadController.disconnect();
				wisePadController = null;
			}
		}
		handler.post(new BluetoothLeDisconnectedTask(this));
	}

	protected final void reportString(final String value) {
		handler.post(new PostStringTask(this, value));
	}
	
	protected final void reportTable(final Hashtable<String, Object> value) {
		handler.post(new PostTableTask(this, value));
	}
	
	protected final void reportBoolean(final boolean value) {
		handler.post(new PostBooleanTask(this, value));
	}
	
	protected final void reportBooleanTable(final boolean value1, final Hashtable<String, Object> value2) {
		handler.post(new PostBooleanTableTask(this, value1, value2));
	}
	
	/**
	 * PostEventTask carries no data. emitEvent and every other argument-less event method in this
	 * class queue that same task; waitEvent alone also clears two flags first.
	 */
	protected final void emitEvent() {
		handler.post(new PostEventTask(this));
	}

	protected final void emitString(final String value) {
		handler.post(new PostStringTask(this, value));
	}
	
	protected final void emitTable(final Hashtable<String, Object> value) {
		handler.post(new PostTableTask(this, value));
	}
	
	protected final void emitBoolean(final boolean value) {
		handler.post(new PostBooleanTask(this, value));
	}
	
	protected final void emitBooleanTable(final boolean value1, final Hashtable<String, Object> value2) {
		handler.post(new PostBooleanTableTask(this, value1, value2));
	}

	protected final void forwardEvent() {
		handler.post(new PostEventTask(this));
	}

	protected final void forwardString(final String value) {
		handler.post(new PostStringTask(this, value));
	}
	
	protected final void forwardTable(final Hashtable<String, Object> value) {
		handler.post(new PostTableTask(this, value));
	}
	
	protected final void forwardBoolean(final boolean value) {
		handler.post(new PostBooleanTask(this, value));
	}
	
	protected final void forwardBooleanTable(final boolean value1, final Hashtable<String, Object> value2) {
		handler.post(new PostBooleanTableTask(this, value1, value2));
	}
	
	protected final void relayEvent() {
		handler.post(new PostEventTask(this));
	}

	protected final void relayString(final String value) {
		handler.post(new PostStringTask(this, value));
	}
	
	protected final void relayTable(final Hashtable<String, Object> value) {
		handler.post(new PostTableTask(this, value));
	}
	
	protected final void relayBoolean(final boolean value) {
		handler.post(new PostBooleanTask(this, value));
	}
	
	protected final void relayBooleanTable(final boolean value1, final Hashtable<String, Object> value2) {
		handler.post(new PostBooleanTableTask(this, value1, value2));
	}

	protected final void issueEvent() {
		handler.post(new PostEventTask(this));
	}

	protected final void issueString(final String value) {
		handler.post(new PostStringTask(this, value));
	}
	
	/**
	 * Starts detecting a card. On the WisePad path the card check mode in the parameters is converted first.
	 * @param params
	 */
	public final void checkCard(Hashtable<String, Object> params) {
		// On the wisePadController path, params must hold a CardCheckMode under checkCardMode. A
		// missing key or a value of another type fails the instanceof test and posts
		// INPUT_INVALID. Each accepted value maps to the CheckCardMode of the same name.
		if (wisePadController != null) {
			Object modeValue = params.get("checkCardMode");
			if (modeValue instanceof CardCheckMode) {
				CardCheckMode cardCheckMode = ((CardCheckMode) modeValue);
				CheckCardMode checkCardMode = null;
				if (cardCheckMode != null) {
					switch (cardCheckMode) {
					case SWIPE:
						checkCardMode = CheckCardMode.SWIPE;
						break;
					case INSERT:
						checkCardMode = CheckCardMode.INSERT;
						break;
					case TAP:
						checkCardMode = CheckCardMode.TAP;
						break;
					case SWIPE_OR_INSERT:
						checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
						break;
					case SWIPE_OR_TAP:
						checkCardMode = CheckCardMode.SWIPE_OR_TAP;
						break;
					case INSERT_OR_TAP:
						checkCardMode = CheckCardMode.INSERT_OR_TAP;
						break;
					case SWIPE_OR_INSERT_OR_TAP:
						checkCardMode = CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
						break;
					default:
						checkCardMode = null;
						break;
					}
				}
				// Writes the converted value back into the caller's own table, so afterwards
				// checkCardMode holds a CheckCardMode rather than the CardCheckMode passed in.
				// Reusing that table for a second call on this path would therefore post
				// INPUT_INVALID.
				params.put("checkCardMode", checkCardMode);
				wisePadController.checkCard(params);
			} else {
				postError(ErrorCode.INPUT_INVALID, "");
			}
			return;
		}
		checkInitialized();
		// On the modeController path the table is passed on unchanged.
		modeController.checkCard(params);
	}
	
	protected final void issueBoolean(final boolean value) {
		handler.post(new PostBooleanTask(this, value));
	}
	
	protected final void issueBooleanTable(final boolean value1, final Hashtable<String, Object> value2) {
		handler.post(new PostBooleanTableTask(this, value1, value2));
	}
	
	protected final void informEvent() {
		handler.post(new PostEventTask(this));
	}

	protected final void informString(final String value) {
		handler.post(new PostStringTask(this, value));
	}
	
	protected final void informBoolean(final boolean value) {
		handler.post(new PostBooleanTask(this, value));
	}
	
	protected final void informBooleanTable(final boolean value1, final Hashtable<String, Object> value2) {
		handler.post(new PostBooleanTableTask(this, value1, value2));
	}

	protected final void queueEvent() {
		handler.post(new PostEventTask(this));
	}

	protected final void queueString(final String value) {
		handler.post(new PostStringTask(this, value));
	}
	
	/**
	 * Enables the amount input. On the WisePad path the currency characters in the parameters are converted first.
	 * @param params
	 */
	public final void enableInputAmount(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			Object charactersValue = params.get("currencyCharacters");
			// Same in-place conversion as checkCard: currencyCharacters must be a
			// CurrencyCharacterInput array, and the converted array replaces it in the caller's
			// table before forwarding.
			if (charactersValue instanceof CurrencyCharacterInput[]) {
				params.put("currencyCharacters", EnumMapper.convertCurrencyCharacters((CurrencyCharacterInput[]) charactersValue));
				wisePadController.enableInputAmount(params);
			} else {
				postError(ErrorCode.INPUT_INVALID, "");
			}
			return;
		}
		checkInitialized();
		modeController.enableInputAmount(params);
	}
	
	protected final void queueBoolean(final boolean value) {
		handler.post(new PostBooleanTask(this, value));
	}
	
	protected final void queueBooleanTable(final boolean value1, final Hashtable<String, Object> value2) {
		handler.post(new PostBooleanTableTask(this, value1, value2));
	}
	
	/**
	 * The application sends the final confirmation result back to the card reader.
	 * 
	 * @param confirmed  whether the application approves the transaction to be continued.
	 */
	public final void setFinalConfirm(final boolean confirmed) {
		if (wisePadController != null) {
			wisePadController.sendFinalConfirmResult(confirmed);
			return;
		}
		checkInitialized();
		modeController.sendFinalConfirmResult(confirmed);
	}
	
	protected final void passEvent() {
		handler.post(new PostEventTask(this));
	}
	
	/**
	 * Encrypts the value stored under "data" in the parameters.
	 * @param params
	 */
	public final void encryptData(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			// The data entry must be a String. A missing key, a ClassCastException or any
			// exception from wisePadController.encryptData all end in INPUT_INVALID. The table
			// itself is not passed on along this path.
			if (params.containsKey("data")) {
				try {
					wisePadController.encryptData((String) params.get("data"));
					return;
				} catch (Exception e) {
				}
			}
			postError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		checkInitialized();
		modeController.encryptData(params);
	}
	
	protected final void passBoolean(final boolean value) {
		handler.post(new PostBooleanTask(this, value));
	}

	protected final void confirmEvent() {
		handler.post(new PostEventTask(this));
	}

	protected final void respondEvent() {
		handler.post(new PostEventTask(this));
	}
	
	public final void submitString(String value) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.submitString(value);
	}
	
	public final void submitTable(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.submitTable(params);
	}
	
	/**
	 * Sends the ID verification result to the card reader.
	 * @param verified
	 */
	public final void sendVerifyIDResult(final boolean verified) {
		if (wisePadController != null) {
			wisePadController.sendVerifyIDResult(verified);
			return;
		}
		checkInitialized();
		modeController.sendVerifyIDResult(verified);
	}

	protected final void replyEvent() {
		handler.post(new PostEventTask(this));
	}
	
	/**
	 * Reads the terminal configurations of the card reader.
	 * @param terminalSetting
	 */
	public final void readTerminalSetting(String terminalSetting) {
		if (wisePadController != null) {
			wisePadController.readTerminalSetting(terminalSetting);
			return;
		}
		checkInitialized();
		// Only the modeController path resets connectionType to GENERAL; the wisePadController
		// path leaves it as it was.
		connectionType = ConnectionType.GENERAL;
		modeController.readTerminalSetting(terminalSetting);
	}
	
	public final void applyTable(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.applyTable(params);
	}
	
	/**
	 * Switching this on while a headset is connected in audio mode adjusts the volume right away.
	 * @param enabled
	 */
	public final void setAudioRouted(final boolean enabled) {
		checkInitialized();
		// Adjusts only on a change from false to true while the receiver is ready and plugged and
		// the mode is AUDIO. For example, two calls with true in AUDIO mode with a headset plugged
		// in adjust the volume once. The flag is stored in every case.
		if (audioRouted != enabled && enabled && headsetReceiver.ready && headsetReceiver.plugged && getCurrentMode() != null && getCurrentMode() == DeviceMode.AUDIO) {
			adjustVolume();
		}
		audioRouted = enabled;
	}

	protected final void signalEvent() {
		handler.post(new PostEventTask(this));
	}
	
	/**
	 * Sends the online process result to the card reader.
	 * @param result
	 */
	public final void sendOnlineProcessResult(String result) {
		if (wisePadController != null) {
			wisePadController.sendOnlineProcessResult(result);
			return;
		}
		checkInitialized();
		modeController.sendOnlineProcessResult(result);
	}
	
	public final void loadTable(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.loadTable(params);
	}

	protected final void publishEvent() {
		handler.post(new PostEventTask(this));
	}
	
	public final void writeString(String value) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.writeString(value);
	}
	
	public final void writeTable(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.writeTable(params);
	}

	protected final void routeEvent() {
		handler.post(new PostEventTask(this));
	}
	
	/**
	 * Sends the terminal time to the card reader.
	 * @param terminalTime
	 */
	public final void sendTerminalTime(String terminalTime) {
		if (wisePadController != null) {
			wisePadController.sendTerminalTime(terminalTime);
			return;
		}
		checkInitialized();
		modeController.sendTerminalTime(terminalTime);
	}
	
	public final void storeTable(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.storeTable(params);
	}
	
	/**
	 * Not supported on the WisePad path.
	 * 
	 * @param tagValuesMap
	 */
	public final void raiseTable(Hashtable<String, String> tagValuesMap) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.raiseTable(tagValuesMap);
	}
	
	/**
     * Sets the terminal mode.
     * 
     * @param  mode  the card reader's mode
     */
	public final void setTerminalMode(String mode) {
		checkInitialized();
		// A static setter on DeviceModeController, so the terminal mode is shared by every
		// instance, and there is no wisePadController branch.
		DeviceModeController.setTerminalMode(mode);
	}
	
	/**
     * Sends terminal data to the card reader. Not supported on the WisePad path.
     * 
     * @param  tagValuesMap
     */
	public final void sendTerminalData(Hashtable<String, String> tagValuesMap) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.sendTerminalData(tagValuesMap);
	}
	
	/**
     * Sends a terminal command to the card reader. Not supported on the WisePad path.
	 * 
     * @param  transactionType
     */
	public final void sendTerminalCommand(String transactionType) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.sendTerminalCommand(transactionType);
	}

	/**
	 * Updates the terminal configurations of the card reader.
	 * @param terminalSetting
	 */
	public final void updateTerminalSetting(String terminalSetting) {
		if (wisePadController != null) {
			wisePadController.updateTerminalSetting(terminalSetting);
			return;
		}
		checkInitialized();
		// As in readTerminalSetting, only this path resets connectionType.
		connectionType = ConnectionType.GENERAL;
		modeController.updateTerminalSetting(terminalSetting);
	}

	/**
	 * Sets the transaction amount.
	 * @param params
	 * @return the result of setting the amount, or false if the parameters are invalid
	 */
	public final boolean setAmount(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			String amount = "";
			String cashbackAmount = "";
			String currencyCode = "";
			TransactionType transactionType = null;
			CurrencyCharacter[] currencyCharacters = null;
			try {
				// Concatenation with the empty string turns a missing amount or cashbackAmount
				// into the four-letter text "null" instead of failing. currencyCode, by contrast,
				// is cast and may stay null.
				amount = "" + params.get("amount");
				cashbackAmount = "" + params.get("cashbackAmount");
				currencyCode = (String)params.get("currencyCode");
				TransactionKind kind = (TransactionKind)params.get("transactionType");
				// A missing transactionType leaves the result null; each other kind maps to the
				// TransactionType of the same name.
				if (kind != null) {
					switch (kind) {
					case GOODS:
						transactionType = TransactionType.GOODS;
						break;
					case SERVICES:
						transactionType = TransactionType.SERVICES;
						break;
					case CASHBACK:
						transactionType = TransactionType.CASHBACK;
						break;
					case INQUIRY:
						transactionType = TransactionType.INQUIRY;
						break;
					case TRANSFER:
						transactionType = TransactionType.TRANSFER;
						break;
					case PAYMENT:
						transactionType = TransactionType.PAYMENT;
						break;
					case REFUND:
						transactionType = TransactionType.REFUND;
						break;
					case VOID:
						transactionType = TransactionType.VOID;
						break;
					case REVERSAL:
						transactionType = TransactionType.REVERSAL;
						break;
					default:
						transactionType = null;
						break;
					}
				}
				
				// A value of the wrong type under any cast key raises ClassCastException, which
				// the catch below reports as INPUT_INVALID with a false result.
				CurrencyCharacterInput[] currencyCharacterInputs = (CurrencyCharacterInput[])params.get("currencyCharacters");
				currencyCharacters = EnumMapper.convertCurrencyCharacters(currencyCharacterInputs);
				
			} catch (Exception e) {
				postError(ErrorCode.INPUT_INVALID, "");
				return false;
			}
			return wisePadController.setAmount(amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
		}
		checkInitialized();
		return modeController.setAmount(params);
	}
	
	protected final void trackEvent() {
		handler.post(new PostEventTask(this));
	}

	/**
	 * Not supported on the WisePad path.
	 * 
	 * @param value
	 */
	public final void trackString(final String value) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.trackString(value);
	}

	/**
     * Initiates and starts the EMV processing.
     * On the WisePad path the optional "emvOption" parameter is converted first.
     * 
     * @param params
	 */
	public final void startEmv(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			Object optionValue = params.get("emvOption");
			// On this path a missing or null emvOption fails the instanceof test and posts
			// INPUT_INVALID. START and START_WITH_FORCE_ONLINE map to the EmvOption of the same
			// name, and the result replaces the original in the caller's table, as in checkCard.
			if (optionValue instanceof EmvStartOption) {
				EmvStartOption emvStartOption = ((EmvStartOption) optionValue);
				EmvOption emvOption = null;
				if (emvStartOption != null) {
					switch (emvStartOption) {
					case START:
						emvOption = EmvOption.START;
						break;
					case START_WITH_FORCE_ONLINE:
						emvOption = EmvOption.START_WITH_FORCE_ONLINE;
						break;
					default:
						emvOption = null;
						break;
					}
				}
				params.put("emvOption", emvOption);
				wisePadController.startEmv(params);
			} else {
				postError(ErrorCode.INPUT_INVALID, "");
			}
			return;
		}
		checkInitialized();
		modeController.startEmv(params);
	}

	protected final void deliverEvent() {
		handler.post(new PostEventTask(this));
	}
	
	/**
	 * Not supported on the WisePad path.
	 * @param dataString
	 */
	public final void deliverString(String dataString) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.deliverString(dataString);
	}

	/**
	 * Starts the PIN entry.
	 * @param params
	 */
	public final void startPinEntry(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			wisePadController.startPinEntry(params);
			return;
		}
		checkInitialized();
		modeController.startPinEntry(params);
	}

	protected final void markEvent() {
		handler.post(new PostEventTask(this));
	}

	/**
	 * Starts printing. On the WisePad path "numOfReceipt" and "reprintTimeout" are read from the parameters.
	 * @param params
	 */
	public final void startPrinting(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			int numOfReceipt = 0;
			int reprintTimeout = 0;
			try {
				// Unboxing a missing entry throws NullPointerException and a non-Integer throws
				// ClassCastException; both become INPUT_INVALID. For example, numOfReceipt 2 with
				// no reprintTimeout posts INPUT_INVALID and prints nothing.
				numOfReceipt = (Integer)params.get("numOfReceipt");
				reprintTimeout = (Integer)params.get("reprintTimeout");
				
			} catch (Exception e) {
				postError(ErrorCode.INPUT_INVALID, "");
				return;
			}
			wisePadController.startPrinting(numOfReceipt, reprintTimeout);
			return;
		}
		checkInitialized();
		modeController.startPrinting(params);
	}

	protected final void waitEvent() {
		// Unlike the other argument-less event methods, this one clears both static flags,
		// cancelled and connectionPending, before queuing PostEventTask.
		DeviceModeController.cancelled = false;
		DeviceModeController.connectionPending = false;
		handler.post(new PostEventTask(this));
	}

	/**
	 * This method is used to connect to GPRS.
	 * @param params
	 */
	public final void startGprsConnection(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		// connectionType is switched before the mode controller call, as in startGprs.
		connectionType = ConnectionType.GPRS;
		modeController.startGprsConnection(params);
	}
	
	/**
	 * Reports the unplug to the OTA controller, swallowing any Throwable, and resets the static
	 * cancelled flag before touching the player.
	 */
	protected final void onAudioUnplugged() {
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Audio device unplugged");
		} catch (Throwable e) {
		}
		DeviceModeController.cancelled = false;
		// A restart happens only when a player existed. The player is released, and if the mode
		// was AUDIO, the mode is exited and startAudio is called to enter AUDIO again, raising the
		// volume only if a plug is reported. With no player, only the unplug task is queued.
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.release();
			audioPlayer = null;	
			if (getCurrentMode() == DeviceMode.AUDIO) {
				modeController.exitMode(DeviceMode.AUDIO);
				this.startAudio();		
			}
		}
		// Queued after any restart attempt, so an error posted by startAudio comes ahead of it on
		// the handler.
		handler.post(new AudioUnpluggedTask(this));
	}
	
	/**
	 * This method is used to connect to the wireless network. 
	 * @param params
	 */
	public final void startWifiConnection(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		connectionType = ConnectionType.WIFI;
		modeController.startWifiConnection(params);		
	}

	protected final void handleEvent() {
		handler.post(new PostEventTask(this));
	}

	/**
	 * Not supported on the WisePad path.
	 * @param params
	 */
	public final void startPaymentFlow(Hashtable<String, Object> params) {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.startPaymentFlow(params);
	}

	/**
	 * Not supported on the WisePad path.
	 */
	public final void stopCheckCard() {
		if (wisePadController != null) {
			postError(ErrorCode.CMD_NOT_SUPPORT, "");
			return;
		}
		checkInitialized();
		modeController.stopCheckCard();
	}

	/**
	 * Starts the audio mode with the given parameters.
	 * @param params
	 */
	public final void startAudioWithParams(Hashtable<String, Object> params) {
		checkInitialized();
		// Same mode rules as startAudio, but params go in the eighth enterMode slot and
		// adjustVolume is never called here.
		if (DeviceModeController.getMode() == DeviceMode.NONE) {
			try {
				modeController.enterMode(DeviceMode.AUDIO, null, null, null, null, false, null, params, null, null, null, null);
			} catch (Exception e) {
				postError(ErrorCode.FAIL_TO_START_AUDIO, "");
			}
		} else if (DeviceModeController.getMode() != DeviceMode.AUDIO) {
			postError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

}
