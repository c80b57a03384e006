/*
 * Finds a USB reader, either as a host-side device filtered by vendor and product id or as an
 * attached accessory, and opens it. Either path first checks permission; if permission is missing,
 * it registers itself once for a package-private broadcast and asks the user, and onReceive
 * resumes the open. An opened device or accessory is bridged by two UsbTransferTask threads
 * through piped streams. The controller only ever sees the app-side pipe ends, passed to
 * startUsbStreams. Failures at any step are reported through postError, not thrown.
 */
package com.bbpos.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Hashtable;

/**
 * USB host (findDevice: a device with bulk endpoints) and accessory (start) links. Once the user
 * allows the device, its data runs through a pair of pipes (UsbTransferTask) handed to
 * startUsbStreams.
 */
final class UsbController extends BroadcastReceiver {
	/** Options for setOption: only a device with this vendor or product id is taken. */
	static final int OPTION_VENDOR_ID = 0;
	/**
	 * Key under which a product id filter is stored in options.
	 */
	static final int OPTION_PRODUCT_ID = 1;
	/**
	 * Action of the permission result broadcast; the intent names this package, so the result
	 * comes back only to this app.
	 */
	private static final String ACTION_PERMISSION = "com.bbpos.core.USB_PERMISSION";
	/**
	 * Static, so a filter set through setOption applies to every instance and stays until it is
	 * overwritten.
	 */
	private static final Hashtable<Integer, Integer> options = new Hashtable<Integer, Integer>();
	private final Context context;
	private final BBDeviceController controller;
	private final UsbManager manager;
	/**
	 * Guards against registering this receiver more than once when permission is asked repeatedly.
	 */
	private boolean registered = false;

	UsbController(Context context, BBDeviceController controller) {
		// The receiver is registered on the application context, not on the one passed in.
		this.context = context.getApplicationContext();
		this.controller = controller;
		this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	static void setOption(int option, int value) {
		// A later call for the same option replaces the earlier value.
		options.put(option, value);
	}

	private static boolean matches(int option, int id) {
		// An option never set matches any id. The stored Integer is unboxed for the == test, so
		// values are compared, not references: after setOption(OPTION_VENDOR_ID, 42), only vendor
		// id 42 passes, and any product id passes.
		return !options.containsKey(option) || options.get(option) == id;
	}

	/** True when a matching device is attached; it is opened now or once the user allows it. */
	boolean findDevice() {
		// The first matching device ends the search. True is returned even when only a permission
		// request was made, so true does not mean the link is open.
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (matches(OPTION_VENDOR_ID, device.getVendorId()) && matches(OPTION_PRODUCT_ID, device.getProductId())) {
				// With permission already granted, the device opens at once and no broadcast is
				// involved.
				if (manager.hasPermission(device)) {
					open(device);
				} else {
					askPermission(device, null);
				}
				return true;
			}
		}
		return false;
	}

	/** Opens the attached accessory, now or once the user allows it. */
	void start() {
		// Only the first listed accessory is ever used.
		UsbAccessory[] accessories = manager.getAccessoryList();
		if (accessories == null || accessories.length == 0) {
			// A missing or empty accessory list is reported with an empty message.
			controller.postError(ErrorCode.USB_DEVICE_NOT_FOUND, "");
		} else if (manager.hasPermission(accessories[0])) {
			open(accessories[0]);
		} else {
			askPermission(null, accessories[0]);
		}
	}

	private void askPermission(UsbDevice device, UsbAccessory accessory) {
		if (!registered) {
			IntentFilter filter = new IntentFilter(ACTION_PERMISSION);
			// The RECEIVER_NOT_EXPORTED flag exists from API 33; it limits the receiver to
			// broadcasts from within this app.
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(this, filter);
			}
			registered = true;
		}
		// Naming the package makes the broadcast explicit, so only this app receives the
		// permission result.
		Intent intent = new Intent(ACTION_PERMISSION).setPackage(context.getPackageName());
		// FLAG_MUTABLE lets the system fill in the granted flag and the device or accessory extra,
		// which onReceive reads.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
		// Exactly one of device and accessory is non-null: findDevice passes a device and start
		// passes an accessory.
		if (device != null) {
			manager.requestPermission(device, pending);
		} else {
			manager.requestPermission(accessory, pending);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing granted extra counts as denied.
		if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
			controller.postError(ErrorCode.USB_DEVICE_NOT_FOUND, "USB permission denied");
		} else if (intent.hasExtra(UsbManager.EXTRA_DEVICE)) {
			open((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
		} else {
			open((UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY));
		}
	}

	private void open(UsbDevice device) {
		UsbDeviceConnection connection = manager.openDevice(device);
		// If openDevice returns null, the loop never runs and the error below is posted.
		for (int i = 0; connection != null && i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			UsbEndpoint in = null;
			UsbEndpoint out = null;
			for (int k = 0; k < usbInterface.getEndpointCount(); k++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(k);
				// Among bulk endpoints, the last IN endpoint becomes in, and any bulk endpoint
				// that is not IN becomes out.
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					in = endpoint;
				} else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					out = endpoint;
				}
			}
			// The first interface that has both bulk directions and can be claimed (force detaches
			// a kernel driver) is linked; others are skipped.
			if (in != null && out != null && connection.claimInterface(usbInterface, true)) {
				link(null, null, connection, in, out);
				return;
			}
		}
		// Reached when the connection failed, when no interface had both bulk endpoints, or when
		// claiming failed.
		controller.postError(ErrorCode.USB_DEVICE_NOT_FOUND, "no USB bulk endpoints");
	}

	private void open(UsbAccessory accessory) {
		ParcelFileDescriptor descriptor = manager.openAccessory(accessory);
		if (descriptor == null) {
			controller.postError(ErrorCode.USB_DEVICE_NOT_FOUND, "");
		} else {
			// The accessory has one descriptor, which backs both the input and the output stream.
			link(new FileInputStream(descriptor.getFileDescriptor()), new FileOutputStream(descriptor.getFileDescriptor()), null, null, null);
		}
	}

	/** Pipes the device's two directions (streams, or bulk endpoints of the connection) to the link. */
	private void link(InputStream deviceIn, OutputStream deviceOut, UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out) {
		try {
			// appInput is what the controller reads; device data reaches it through the
			// PipedOutputStream joined to it in the next line. Each pipe buffers up to 4096 bytes.
			PipedInputStream appInput = new PipedInputStream(4096);
			PipedOutputStream appOutput = new PipedOutputStream();
			// Device to app: reads from deviceIn for an accessory, or from the IN endpoint of the
			// connection for a host device.
			new Thread(new UsbTransferTask(deviceIn, new PipedOutputStream(appInput), connection, in)).start();
			// App to device: whatever the controller writes to appOutput is read from the joined
			// pipe and sent to deviceOut or the OUT endpoint.
			new Thread(new UsbTransferTask(new PipedInputStream(appOutput, 4096), deviceOut, connection, out)).start();
			// The transfer threads are already started before the controller gets its streams.
			controller.startUsbStreams(appInput, appOutput);
		} catch (IOException e) {
			// getMessage may be null; String.valueOf then turns it into the text "null".
			controller.postError(ErrorCode.COMM_ERROR, String.valueOf(e.getMessage()));
		}
	}
}
