/*
 * Drives BBDeviceController under Robolectric against a CardReader attached through ReaderAttach.
 * It checks the Bluetooth and audio lifecycles, swipe and chip flows, the mode rules and the TLV
 * data-string helpers. A dynamic proxy records every listener callback into the shared calls list,
 * and await() pumps the main looper and consumes the first matching entry. Each test gets a fresh
 * controller in setUp, and tearDown stops it while tolerating one a test already stopped.
 */
package com.bbpos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reader.CardReader;
import reader.ReaderAttach;

@RunWith(RobolectricTestRunner.class)
public class BBDeviceControllerTest {
	/**
	 * Synchronized because the proxy may be invoked off the test thread; each entry is
	 * {methodName, arg0, arg1, ...}, so call[1] is the first argument and call[2] the second.
	 */
	private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
	private Application context;
	private BBDeviceController controller;
	/**
	 * Shared by every step of a test; setCard changes what it presents, and its serial number and
	 * firmware version come back in DEVICE_INFO.
	 */
	private final CardReader reader = new CardReader("SN-0042", "3.1.7");

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// Records every listener method regardless of name, so tests need no hand-written
		// listener; args is null for methods without parameters, hence the check below.
		BBDeviceControllerListener listener = (BBDeviceControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BBDeviceControllerListener.class }, (proxy, method, args) -> {
					List<Object> call = new ArrayList<Object>();
					call.add(method.getName());
					if (args != null) {
						call.addAll(Arrays.asList(args));
					}
					calls.add(call.toArray());
					return null;
				});
		controller = new BBDeviceController(context, listener);
	}

	@After
	public void tearDown() {
		// stopAll throws IllegalStateException on a controller already stopped, as
		// stopAllDeletesTheController shows, so that case is swallowed here.
		try {
			controller.stopAll();
		} catch (IllegalStateException e) {
		}
	}

	/** Runs the main looper until the listener has heard the call, and returns its arguments. */
	private Object[] await(String name, Object first) throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
		// round so posted callbacks are delivered before the scan.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (calls) {
				for (Object[] call : calls) {
					// A null first matches any first argument; otherwise equals picks one callback
					// among same-named ones, such as a given WaitEvent or StatusEvent.
					if (call[0].equals(name) && (first == null || first.equals(call[1]))) {
						// Removing the match lets a later await for the same name find the next
						// occurrence; the method returns at once, so the loop never continues
						// after the removal.
						calls.remove(call);
						return call;
					}
				}
			}
			Thread.sleep(10);
		}
		fail("no " + name + " " + first + " in " + calls.size() + " calls");
		return null;
	}

	/**
	 * Pairs alternating key and value arguments, e.g. params("amount", "12.50", "currencyCode",
	 * "840") gives two entries; an odd count throws ArrayIndexOutOfBoundsException and a null
	 * value NullPointerException, since Hashtable rejects nulls.
	 */
	private static Hashtable<String, Object> params(Object... keysAndValues) {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			table.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return table;
	}

	@Test
	public void bluetooth2ReaderListsConnectsAnswersAndSwipes() throws Exception {
		BluetoothDevice device = ReaderAttach.bluetooth(reader, "WisePad 2", "00:11:22:AA:BB:CC");
		controller.startBluetooth2();
		await("onBluetoothEvent", BluetoothEvent.SCAN_STARTED);
		Hashtable<?, ?> found = (Hashtable<?, ?>) await("onEventTable", HashtableEvent.BLUETOOTH_DEVICES)[2];
		assertTrue(((List<?>) found.get("devices")).contains(device));

		controller.connectBluetooth2(device, null);
		assertEquals(device, await("onDeviceConnected", null)[1]);
		assertEquals(DeviceMode.BLUETOOTH_2, controller.getCurrentMode());
		// isAudioReady reports true here over the Bluetooth link, not only in audio mode.
		assertTrue(controller.isAudioReady());

		controller.getDeviceInfo();
		Hashtable<?, ?> info = (Hashtable<?, ?>) await("onDataTable", DataEvent.DEVICE_INFO)[2];
		assertEquals("SN-0042", info.get("serialNumber"));
		assertEquals("3.1.7", info.get("firmwareVersion"));

		reader.setCard(new CardReader.Card("4761739001010010", "2712", "DOE/JANE", CardReader.Verification.SIGNATURE));
		controller.checkCard(params("checkCardMode", CardCheckMode.SWIPE_OR_INSERT));
		await("onWaitEvent", WaitEvent.WAITING_FOR_CARD);
		// Although SWIPE_OR_INSERT was requested, the reader reports a swipe, which leads to
		// CARD_DATA instead of an EMV flow.
		await("onCardCheckMode", CardCheckMode.SWIPE);
		Hashtable<?, ?> card = (Hashtable<?, ?>) await("onDataTable", DataEvent.CARD_DATA)[2];
		// The masked PAN keeps the first six and last four of the 16 digits and stars the six
		// between.
		assertEquals("476173******0010", card.get("maskedPAN"));
		assertEquals(";4761739001010010=2712101?", card.get("track2"));
		assertEquals("DOE/JANE", card.get("cardholderName"));

		controller.cancelCheckCard();
		// Cancelling after the card data ends the check with TRANSACTION_RESULT, whose detail
		// argument is CANCELLED.
		assertEquals(StatusDetail.CANCELLED, await("onStatusDetail", StatusEvent.TRANSACTION_RESULT)[2]);

		controller.stopAll();
		await("onBluetooth2Disconnected", null);
	}

	@Test
	public void audioReaderRunsAChipSaleWithApplicationChoice() throws Exception {
		controller.startAudio();
		assertEquals(DeviceMode.AUDIO, controller.getCurrentMode());
		// Audio mode starts without a ready reader; readiness needs ReaderAttach.audio plus one
		// idle of the main looper.
		assertFalse(controller.isAudioReady());
		ReaderAttach.audio(reader, context);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.isAudioReady());

		reader.setCard(new CardReader.Card("5413330089010434", "2605", "ROE/RICHARD", CardReader.Verification.SIGNATURE,
				"A0000000041010=MASTERCARD", "A0000000043060=MAESTRO"));
		controller.checkCard(params("checkCardMode", CardCheckMode.INSERT));
		await("onCardCheckMode", CardCheckMode.INSERT);
		controller.startEmv(params("emvOption", EmvStartOption.START));
		await("onVoidEvent", VoidEvent.REQUEST_SET_AMOUNT);
		assertTrue(controller.setAmount(params("amount", "12.50", "currencyCode", "840", "transactionType", TransactionKind.GOODS)));
		assertEquals(Arrays.asList("MASTERCARD", "MAESTRO"), await("onList", null)[1]);
		// Index 1 picks the second application, so tag 4F below holds A0000000043060.
		controller.selectApplication(1);
		// parseDataString maps the request's TLV hex to tag and value: amount "12.50" appears
		// under 9F02 as 000000001250 and currency "840" under 5F2A as 0840.
		Hashtable<String, String> request = BBDeviceController.parseDataString((String) await("onOnlineEvent", OnlineEvent.REQUEST_ONLINE_PROCESS)[2]);
		assertEquals("000000001250", request.get("9F02"));
		assertEquals("0840", request.get("5F2A"));
		assertEquals("A0000000043060", request.get("4F"));
		assertEquals("5413330089010434", request.get("5A"));

		// The host answer is itself a TLV string: tag 8A, length 02, value 3030.
		controller.sendOnlineProcessResult("8A023030");
		Object[] result = await("onStatusDetail", StatusEvent.TRANSACTION_RESULT);
		assertEquals(StatusDetail.APPROVED, result[2]);
		assertEquals("1E0300", BBDeviceController.parseDataString((String) result[3]).get("9F34"));

		// unplugging leaves the mode and enters it again with a new player
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		await("onAudioUnplugged", null);
		assertEquals(DeviceMode.AUDIO, controller.getCurrentMode());
		assertFalse(controller.isAudioReady());
		controller.stopAudio();
		assertEquals(DeviceMode.NONE, controller.getCurrentMode());
	}

	@Test
	public void commandsFollowTheModeRules() throws Exception {
		controller.getDeviceInfo();
		await("onError", ErrorCode.COMM_LINK_UNINITIALIZED);
		controller.stopAudio();
		await("onError", ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
		controller.startSerial();
		await("onError", ErrorCode.FAIL_TO_START_SERIAL);
		controller.startUsb();
		await("onError", ErrorCode.USB_NOT_SUPPORTED);

		controller.startAudio();
		// A second start in the same mode reports nothing, which the empty-list check at the end
		// proves.
		controller.startAudio();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		controller.startUsb();
		// Once the USB host feature exists, USB is refused for a different reason: audio mode is
		// active.
		await("onError", ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
		controller.connectBluetooth2(null, null);
		await("onError", ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE);
		controller.startAudioWithParams(new Hashtable<String, Object>());
		assertEquals(DeviceMode.AUDIO, controller.getCurrentMode());
		// An empty amount table is rejected twice over: false is returned and INPUT_INVALID is
		// reported.
		assertFalse(controller.setAmount(new Hashtable<String, Object>()));
		await("onError", ErrorCode.INPUT_INVALID);
		shadowOf(Looper.getMainLooper()).idle();
		// Every callback so far was consumed by an await, so an empty list means no unexpected
		// callback arrived.
		assertTrue(calls.isEmpty());
	}

	@Test
	public void dataStringsAreSortedHexTlv() {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("9F02", "000000001000");
		table.put("5f2a", "0840");
		table.put("NAME", "00");
		table.put("9C", "no hex");
		char[] longValue = new char[300];
		Arrays.fill(longValue, 'A');
		table.put("DF01", new String(longValue));
		String data = BBDeviceController.buildDataString(table);
		// Entries come out sorted by upper-cased tag (5F2A, 9F02, DF01): NAME is dropped as no hex
		// tag and 9C for its non-hex value. DF01's 300 hex characters are 150 bytes, over 127, so
		// its length takes the long form 81 96.
		assertEquals("5F2A0208409F0206000000001000DF018196AAAA", data.substring(0, 40));
		// 10 characters for 5F2A, 18 for 9F02 and 4 + 4 + 300 for DF01 make 336.
		assertEquals(336, data.length());
		assertEquals("", BBDeviceController.buildDataString(new Hashtable<String, String>()));

		Hashtable<String, String> parsed = BBDeviceController.parseDataString(data);
		assertEquals(3, parsed.size());
		assertEquals("000000001000", parsed.get("9F02"));
		assertEquals(new String(longValue), parsed.get("DF01"));
		// Length 06 promises six bytes but only three follow, so the truncated item yields an
		// empty table.
		assertTrue(BBDeviceController.parseDataString("9F0206000000").isEmpty());
	}

	@Test
	public void stopAllDeletesTheController() {
		controller.startAudio();
		controller.stopAll();
		// The static mode outlives the stopped instance and reads NONE.
		assertEquals(DeviceMode.NONE, DeviceModeController.getMode());
		try {
			// Every call on a stopped controller, including getCurrentMode, a second stopAll and
			// checkCard, throws IllegalStateException.
			controller.getCurrentMode();
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			controller.stopAll();
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			controller.checkCard(params("checkCardMode", CardCheckMode.SWIPE));
			fail();
		} catch (IllegalStateException e) {
		}
	}
}
