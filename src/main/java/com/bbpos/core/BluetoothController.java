/*
 * Every operation first goes through adapter(), which posts FAIL_TO_START_BLUETOOTH and stops the
 * operation when Bluetooth is missing or off. Both kinds of scan clear the shared device list and
 * post SCAN_STARTED. Devices then feed through found(), from the bonded set, discovery broadcasts
 * or LE scan callbacks. The receiver is registered on the first Bluetooth 2 scan and then reused.
 */
package com.bbpos.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Bluetooth 2: lists the bonded devices and those discovery finds, each time as
 * postEventTable(HashtableEvent.BLUETOOTH_DEVICES, {"devices": List of BluetoothDevice, bonded
 * first}) between SCAN_STARTED and SCAN_FINISHED, and connects one (BluetoothConnectTask).
 * Bluetooth LE: a scan into the same list, and single GATT operations that open the BLUETOOTH_4
 * link.
 */
final class BluetoothController extends BroadcastReceiver implements BluetoothAdapter.LeScanCallback {
	private final Context context;
	private final BBDeviceController controller;
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	/**
	 * Keeps a repeated startBluetooth2 from registering this receiver more than once.
	 */
	private boolean registered = false;

	BluetoothController(Context context, BBDeviceController controller) {
		this.context = context.getApplicationContext();
		this.controller = controller;
	}

	/**
	 * Returns null only after posting the error, so callers can return silently.
	 */
	private BluetoothAdapter adapter() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			controller.postError(ErrorCode.FAIL_TO_START_BLUETOOTH, "Bluetooth is off or missing");
			return null;
		}
		return adapter;
	}

	/**
	 * Synchronized because the start methods, broadcasts and LE callbacks all touch the list.
	 * Duplicates and nulls are dropped. Each new device posts a copy of the whole list, so with
	 * bonded A and then discovered B the listener gets [A], then [A, B]. Copying keeps a list that
	 * was already posted from changing.
	 */
	private synchronized void found(BluetoothDevice device) {
		if (device != null && !devices.contains(device)) {
			devices.add(device);
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			table.put("devices", new ArrayList<BluetoothDevice>(devices));
			controller.postEventTable(HashtableEvent.BLUETOOTH_DEVICES, table);
		}
	}

	void startBluetooth2() {
		BluetoothAdapter adapter = adapter();
		if (adapter == null) {
			return;
		}
		synchronized (this) {
			// Starts each scan from an empty list, so devices from an earlier scan are reported
			// again.
			devices.clear();
		}
		controller.postBluetoothEvent(BluetoothEvent.SCAN_STARTED);
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			found(device);
		}
		if (!registered) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(this, filter);
			registered = true;
		}
		adapter.startDiscovery();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
			found((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		} else {
			controller.postBluetoothEvent(BluetoothEvent.SCAN_FINISHED);
		}
	}

	void startBluetooth4() {
		BluetoothAdapter adapter = adapter();
		if (adapter != null) {
			synchronized (this) {
				devices.clear();
			}
			controller.postBluetoothEvent(BluetoothEvent.SCAN_STARTED);
			adapter.startLeScan(this);
		}
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		found(device);
	}

	/** Connects on its own thread; a null socket means an RFCOMM socket to the serial port service. */
	void connect(BluetoothDevice device, BluetoothSocket socket) {
		BluetoothAdapter adapter = adapter();
		if (adapter == null) {
			return;
		}
		// Only one connection may be pending. A second call posts DEVICE_BUSY until
		// BluetoothConnectTask fails or the link is entered.
		if (DeviceModeController.connectionPending) {
			controller.postError(ErrorCode.DEVICE_BUSY, "");
			return;
		}
		DeviceModeController.connectionPending = true;
		// Discovery is stopped before connecting, as Android advises, because an ongoing discovery
		// slows a connection.
		adapter.cancelDiscovery();
		new Thread(new BluetoothConnectTask(controller, device, socket)).start();
	}

	/** Runs one GATT operation; once it is under way the BLUETOOTH_4 link uses this characteristic. */
	void write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, GattOperation operation, Object value) {
		boolean started;
		if (operation == GattOperation.READ) {
			started = gatt.readCharacteristic(characteristic);
		} else if (operation == GattOperation.WRITE) {
			characteristic.setValue((byte[]) value);
			started = gatt.writeCharacteristic(characteristic);
		} else {
			// For notifications, value Boolean.TRUE enables them and any other value, null
			// included, disables them.
			started = gatt.setCharacteristicNotification(characteristic, Boolean.TRUE.equals(value));
		}
		// The link is handed over only when Android accepted the operation; otherwise an error is
		// posted instead.
		if (started) {
			controller.postBluetooth4Command(gatt, characteristic, operation, false, value);
		} else {
			controller.postError(ErrorCode.FAIL_TO_START_BLUETOOTH, "GATT operation refused");
		}
	}
}
