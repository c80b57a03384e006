/*
 * Joins two kinds of work behind one listener. Gateway requests go through call, which runs each
 * one on a new thread and posts the result or error to the main looper. Card reader events arrive
 * on the inner Reader, which drops them once a newer reader replaces it. A card sale runs
 * processSale, checkCard, then a swipe's card data or EMV start, the amount, the online request
 * and the reader's final status. That status ends the sale or leaves it waiting for
 * submitSignature. The fields sale, saleResponse, unsigned and autoConfigVolume are shared across
 * these steps and changed only inside main-thread posts.
 */
package com.elvevo.core.admin;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.bbpos.core.BBDeviceController;
import com.bbpos.core.BBDeviceControllerListener;
import com.bbpos.core.BluetoothEvent;
import com.bbpos.core.CardCheckMode;
import com.bbpos.core.Command;
import com.bbpos.core.DataEvent;
import com.bbpos.core.DeviceMode;
import com.bbpos.core.EmvStartOption;
import com.bbpos.core.ErrorCode;
import com.bbpos.core.GeneralEvent;
import com.bbpos.core.HashtableEvent;
import com.bbpos.core.OnlineEvent;
import com.bbpos.core.QueueEvent;
import com.bbpos.core.RecordEvent;
import com.bbpos.core.StatusDetail;
import com.bbpos.core.StatusEvent;
import com.bbpos.core.TransactionKind;
import com.bbpos.core.VoidEvent;
import com.bbpos.core.WaitEvent;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.admin.rest.RestConnector;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * The terminal of an Android app: the gateway calls of RestConnector, each on its own thread, and the card
 * readers, driven through BBDeviceController. Every CoreAPIListener callback runs on the main thread.
 * <p>
 * The gateway's URLs come from the app's raw resource corepay (res/raw/corepay.properties, keys terminalUrl and
 * authorizationUrl); the terminal id and secret from initWithConfiguration; the currency and flags from the
 * gateway's settings, so a sale needs initWithConfiguration first.
 */
public class AndroidTerminal extends CoreTerminal
{
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Milliseconds that requestInfo waits for the reader's DEVICE_INFO before timedOut reports
     * onDeviceConnectionError.
     */
    private static final long CONNECT_TIMEOUT = 10000;
    /**
     * Milliseconds each music volume is given to get an answer before tryVolume steps one level
     * lower.
     */
    private static final long AUTO_CONFIG_STEP = 2000;
    // the issuer's answer when the gateway could not be reached: 8A "Z3", unable to go online
    private static final String UNABLE_TO_GO_ONLINE = "8A025A33";

    private final CoreAPIListener listener;
    /**
     * Every listener callback and every change to the reader state is posted here, which keeps
     * that state on one thread.
     */
    private final Handler main = new Handler (Looper.getMainLooper ());
    /**
     * A single fixed Runnable, so removeCallbacks can cancel a pending auto config step by
     * identity.
     */
    private final Runnable nextVolume = this::tryVolume;
    // the reader state below is only touched on the main thread
    private Context context;
    /**
     * The current reader. Each initDeviceWithBluetoothDeviceName replaces it, and events from
     * earlier readers are ignored by comparing them against this field.
     */
    private Reader reader;
    /**
     * The card sale in progress, or null when there is none. A gateway answer compares against
     * this field to tell whether its sale is still the current one.
     */
    private CoreSale sale;
    /**
     * The gateway's answer to the current chip sale, held until the reader reports its final
     * status. endSale reverses it if it is approved but the sale is not completed.
     */
    private CoreSaleResponse saleResponse;
    /**
     * An approved response waiting for submitSignature, which either reports it or reverses it.
     */
    private CoreSaleResponse unsigned;
    /**
     * The prompt sent for WAITING_FOR_CARD, chosen in processSale to match the card check mode.
     */
    private CoreMessage cardPrompt;
    /**
     * The volume being tried during auto config. It is positive while auto config runs and 0
     * otherwise, and it decides whether reader errors and DEVICE_INFO count as auto config steps.
     */
    private int autoConfigVolume;

    /**
     * Receives a successful gateway result on the main thread.
     */
    private interface Answer<T>
    {
        void take (T result);
    }

    /**
     * @param listener receives every result, on the main thread
     */
    public AndroidTerminal (CoreAPIListener listener)
    {
        this.listener = listener;
        setTerminalType ("ANDROID");
    }

    /**
     * Switches the SDK's debug log on or off.
     */
    public void setDebug (boolean debug)
    {
        AdminLogger.getInstance ().setDebug (debug);
    }

    /**
     * @return the version of this SDK
     */
    public String getSdkVersion ()
    {
        return SDK_VERSION;
    }

    /**
     * Sets the terminal up from the app's gateway URLs and the given credentials, and requests its settings
     * (onSettingsRetrieved).
     */
    public void initWithConfiguration (Context context, String terminalId, String secret)
    {
        // The application context rather than the caller's is kept, because the reader controller
        // and AudioManager use it later. A non-null context is also what
        // initDeviceWithBluetoothDeviceName checks before it creates a reader.
        this.context = context.getApplicationContext ();
        setTerminalId (terminalId);
        setSecret (secret);
        Properties urls = new Properties ();
        Resources resources = context.getResources ();
        // If no raw resource named corepay exists, getIdentifier returns 0 and openRawResource
        // throws NotFoundException. That exception is caught below, and the Properties object
        // stays empty.
        try (InputStream in = resources.openRawResource (resources.getIdentifier ("corepay", "raw", context.getPackageName ())))
        {
            urls.load (in);
        }
        catch (Resources.NotFoundException | IOException e)
        {
            // an empty settings set ends below
        }
        // A key missing from the file yields null, which the check below turns into an error.
        setTerminalUrl (urls.getProperty ("terminalUrl"));
        setAuthorizationUrl (urls.getProperty ("authorizationUrl"));
        if (getTerminalUrl () == null || getAuthorizationUrl () == null)
        {
            // The error is posted so that it reaches the listener on the main thread like every
            // other callback. No settings request is sent.
            main.post (() -> listener.onError (CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND,
                    "res/raw/corepay.properties with terminalUrl and authorizationUrl not found"));
            return;
        }
        // A failed request reaches only onError, and the currency then stays unset. Without a
        // currency, onVoidEvent sends the reader an empty currency code.
        call (() -> RestConnector.requestSettings (this), this::settingsRetrieved, null);
    }

    private void settingsRetrieved (CoreSettings settings)
    {
        // The ISO currency code is stored here; onVoidEvent later converts it to the numeric code
        // the reader takes.
        setCurrency (settings.getCurrency ());
        listener.onSettingsRetrieved (settings);
    }

    /**
     * Requests the URL of the gateway's sign-in page, which redirects to scheme:// with the token
     * (onLoginUrlRetrieved).
     */
    public void requestSecuredUrl (String scheme)
    {
        call (() -> RestConnector.login (scheme + "://", this), listener::onLoginUrlRetrieved, null);
    }

    /**
     * Sends a keyed sale to the gateway (onSaleResponse).
     */
    public void processSale (CoreSaleKeyed keyedSale)
    {
        call (() -> RestConnector.sendSale (keyedSale, this), listener::onSaleResponse, null);
    }

    /**
     * Refunds a sale (onRefundResponse).
     */
    public void processRefund (CoreRefund refund)
    {
        call (() -> RestConnector.requestReferencedRefund (refund, this), listener::onRefundResponse, null);
    }

    /**
     * Refunds to a keyed card (onRefundResponse).
     */
    public void processUnreferencedRefund (CoreUnreferencedRefund refund)
    {
        call (() -> RestConnector.requestUnreferencedRefund (refund, this), listener::onRefundResponse, null);
    }

    /**
     * Requests a page of the transaction list (onTransactionListResponse).
     */
    public void getTransactions (int page, CoreTransactionFilter filter)
    {
        // The page number goes to the request and also into the CoreTransactions result, so the
        // listener can tell pages apart.
        call (() -> new CoreTransactions (page, RestConnector.requestTransactionList (filter, page, this)),
                listener::onTransactionListResponse, null);
    }

    /**
     * Creates, updates and deletes the terminal's taxes and tips (onMessage SETTINGS_UPDATE_SUCCESSFUL).
     */
    public void updateSettings (CoreTerminalUpdate update)
    {
        // The gateway's return value is ignored; success is reported only as a message.
        call (() -> RestConnector.updateTerminal (update, this), ok -> listener.onMessage (CoreMessage.SETTINGS_UPDATE_SUCCESSFUL), null);
    }

    /**
     * Adds the customer's e-mail and mobile number to a transaction, with the connected reader's serial number
     * (onMessage TRANSATION_UPDATE_SUCCESSFUL).
     */
    public void updateTransaction (CoreUpdate update)
    {
        HashMap<String, Object> values = new HashMap<String, Object> ();
        // The field is read once, so the connected check and the serial number lookup both use the
        // same reader even if it is replaced meanwhile.
        Reader connected = reader;
        if (connected != null && connected.connected)
        {
            // With no connected reader the map stays empty and no deviceId is sent.
            values.put ("deviceId", connected.details.get ("serialNumber"));
        }
        call (() -> RestConnector.updateTransaction (update, this, values), ok -> listener.onMessage (CoreMessage.TRANSATION_UPDATE_SUCCESSFUL), null);
    }

    /*
     * Runs a gateway request on its own thread and hands its result, or its error (onError, then failure), to the
     * main thread.
     */
    private <T> void call (Callable<T> request, Answer<T> answer, Runnable failure)
    {
        // Each request starts a new, separate thread. Several requests can therefore run at once,
        // and their answers reach the main thread in whatever order they finish.
        new Thread (() -> {
            try
            {
                T result = request.call ();
                main.post (() -> answer.take (result));
            }
            catch (Exception e)
            {
                // A CoreException carries its own CoreError; any other exception maps to
                // ERROR_UNKNOWN, with its message passed along unchanged.
                CoreError error = e instanceof CoreException ? ((CoreException) e).getError () : CoreError.ERROR_UNKNOWN;
                main.post (() -> {
                    // onError comes before failure, so the listener hears the error before any
                    // sale cleanup or reader answer that failure performs.
                    listener.onError (error, e.getMessage ());
                    if (failure != null)
                    {
                        failure.run ();
                    }
                });
            }
        }).start ();
    }

    /**
     * @return the devices this terminal drives, by name, with their display names; the first is the default
     */
    public LinkedHashMap<String, String> listSupportedDevices ()
    {
        // LinkedHashMap keeps the enum's declaration order, so the first entry is the first
        // constant other than NODEVICE.
        LinkedHashMap<String, String> devices = new LinkedHashMap<String, String> ();
        for (DeviceEnum device : DeviceEnum.values ())
        {
            if (device != DeviceEnum.NODEVICE)
            {
                devices.put (device.name (), device.getDisplayName ());
            }
        }
        return devices;
    }

    /**
     * Connects the reader of a device, in place of the current one: WALKER and RAMBLER on the audio jack, the
     * others over Bluetooth, whose scan lists the devices found (onSelectBTDevice) unless one has the given name
     * or address. The reader's details come with onDeviceConnected.
     */
    public void initDeviceWithBluetoothDeviceName (DeviceEnum device, String name)
    {
        main.post (() -> {
            // The earlier reader is stopped before the checks below, so even a rejected request
            // leaves no reader connected.
            releaseResources ();
            // listListSupportedDevices holds every constant except NODEVICE, so NODEVICE is the
            // only device rejected here.
            if (!listSupportedDevices ().containsKey (device.name ()))
            {
                listener.onDeviceError (CoreDeviceError.ERROR_DEVICE_NOT_SUPPORTED, device.getDisplayName () + " is not supported");
            }
            else if (context == null)
            {
                // The context is null until initWithConfiguration runs, and the controller cannot
                // be built without it.
                listener.onDeviceError (CoreDeviceError.COMM_LINK_UNINITIALIZED, "initWithConfiguration first");
            }
            else
            {
                reader = new Reader (device, name);
                reader.start ();
            }
        });
    }

    /**
     * Connects the Bluetooth device of that index in the list of onSelectBTDevice.
     */
    public void selectBTDevice (int index)
    {
        main.post (() -> {
            // An index outside the last scan list is ignored without any callback.
            if (reader != null && index >= 0 && index < reader.found.size ())
            {
                reader.connect (reader.found.get (index));
            }
        });
    }

    /**
     * Takes a card on the connected reader for the sale: a swipe goes to the gateway with its track data, a
     * chip card through EMV with the gateway's answer back to the reader (onSaleResponse, onSignatureRequired,
     * onMessage DECLINED or onDeviceError).
     */
    public void processSale (CoreSale deviceSale)
    {
        main.post (() -> {
            if (reader == null || !reader.connected)
            {
                listener.onMessage (CoreMessage.DEVICE_NOT_CONNECTED);
                return;
            }
            // A new sale drops any earlier response and any sale still waiting for a signature.
            sale = deviceSale;
            saleResponse = null;
            unsigned = null;
            // Audio jack readers, MSR-only sales and sales with EMV turned off all take swipes
            // only. Tap is offered only when a swipe is not forced and the sale is contactless.
            boolean swipe = reader.audio || sale.isMsrOnly () || !sale.isEnableEmv ();
            boolean tap = !swipe && sale.isContactlessTransaction ();
            // For example, a Bluetooth reader with EMV on and a contactless sale gets
            // INSERT_OR_TAP_CARD and SWIPE_OR_INSERT_OR_TAP; the same sale with contactless off
            // gets INSERT_OR_SWIPE and SWIPE_OR_INSERT.
            cardPrompt = swipe ? CoreMessage.CARD_SWIPE : tap ? CoreMessage.INSERT_OR_TAP_CARD : CoreMessage.INSERT_OR_SWIPE;
            Hashtable<String, Object> params = new Hashtable<String, Object> ();
            params.put ("checkCardMode", swipe ? CardCheckMode.SWIPE : tap ? CardCheckMode.SWIPE_OR_INSERT_OR_TAP : CardCheckMode.SWIPE_OR_INSERT);
            // The reader answers through onCardCheckMode and onDataTable CARD_DATA, or through
            // onError.
            reader.controller.checkCard (params);
        });
    }

    /**
     * Selects the card application of that index in the list of onSelectApplication.
     */
    public void submitApplication (int index)
    {
        main.post (() -> {
            // The index is passed to the reader only while a sale is running.
            if (reader != null && sale != null)
            {
                reader.controller.selectApplication (index);
            }
        });
    }

    /**
     * Completes the sale that waits for the signature (onSaleResponse); a cleared signature reverses it
     * (onReversalRetrieved).
     */
    public void submitSignature (CoreSignature signature)
    {
        main.post (() -> {
            // unsigned is cleared before use, so a second submitSignature for the same sale does
            // nothing.
            CoreSaleResponse signed = unsigned;
            unsigned = null;
            if (signed != null && signature.isEmpty ())
            {
                reverse (signed);
            }
            else if (signed != null)
            {
                listener.onSaleResponse (signed);
            }
        });
    }

    /**
     * Stops the reader's sale (onMessage TRANSACTION_CANCELLED_BY_USER once the reader has); one the gateway
     * approved is reversed.
     */
    public void cancelTransaction ()
    {
        main.post (() -> {
            if (reader != null && sale != null)
            {
                // The outcome arrives later as onStatusDetail CANCELLED or onError, and endSale
                // there decides whether to reverse.
                reader.controller.cancelCheckCard ();
            }
        });
    }

    private void reverse (CoreSaleResponse approved)
    {
        // The message goes out before the request starts; a failed reversal then reaches only
        // onError.
        listener.onMessage (CoreMessage.REVERSAL_ATTEMPTING);
        call (() -> RestConnector.requestReversal (new CoreReversal (approved.getUniqueRef ()), this), listener::onReversalRetrieved, null);
    }

    /*
     * Ends the reader's sale: an approval the reader did not complete is reversed.
     */
    private void endSale (boolean completed)
    {
        // A reversal happens only for an approved answer the reader did not finish. Clearing sale
        // afterwards makes gateway answers still in flight see that their sale is no longer
        // current.
        if (saleResponse != null && saleResponse.isApproved () && !completed)
        {
            reverse (saleResponse);
        }
        sale = null;
        saleResponse = null;
    }

    /**
     * Prints the logo and the text on the connected reader's printer (onMessage POWA_PRINT_SUCCESSFUl).
     */
    public void printReceipt (String text, Context context, Bitmap logo)
    {
        // The bytes are built on the calling thread; only the send to the reader is posted to the
        // main thread.
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        // printer commands: ESC @ resets, GS v 0 prints the logo as a raster, one bit a dark dot
        out.write (0x1B);
        out.write ('@');
        if (logo != null)
        {
            // The raster width is in bytes, rounded up: a 300-pixel logo gives 38 bytes, which is
            // 304 dots with the last 4 left white.
            int width = (logo.getWidth () + 7) / 8;
            int height = logo.getHeight ();
            // Width and height are sent low byte first. A height of 300 (0x12C) becomes the bytes
            // 44 and 1.
            out.write (new byte [] { 0x1D, 'v', '0', 0, (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8) }, 0, 8);
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width * 8; x += 8)
                {
                    int bits = 0;
                    for (int b = 0; b < 8; b++)
                    {
                        // Columns past the bitmap's edge are padded as white, so they never print.
                        int pixel = x + b < logo.getWidth () ? logo.getPixel (x + b, y) : Color.WHITE;
                        // A pixel is dark when it is more than half opaque and its red, green and
                        // blue add up to less than 384. Grey 100,100,100 sums to 300 and prints; a
                        // fully transparent pixel never prints.
                        boolean dark = Color.alpha (pixel) > 127 && Color.red (pixel) + Color.green (pixel) + Color.blue (pixel) < 384;
                        // The leftmost of the eight pixels takes the top bit: b 0 sets 0x80, and b
                        // 7 sets 0x01.
                        bits |= dark ? 0x80 >> b : 0;
                    }
                    out.write (bits);
                }
            }
        }
        byte [] lines = (text + "\n\n\n").getBytes (StandardCharsets.UTF_8);
        out.write (lines, 0, lines.length);
        // The connection check waits for the main thread, so the bytes are built even when no
        // reader is connected.
        main.post (() -> {
            if (reader == null || !reader.connected)
            {
                listener.onMessage (CoreMessage.DEVICE_NOT_CONNECTED);
                return;
            }
            reader.controller.sendPrintData (out.toByteArray ());
        });
    }

    /**
     * Tries the audio jack reader at each music volume, from the loudest, until it answers
     * (onAutoConfigProgressUpdate, then onMessage AUTO_CONFIG_COMPLETED or onDeviceError AUTO_CONFIG_ERROR).
     */
    public void startAutoConfig ()
    {
        main.post (() -> {
            if (reader == null || !reader.audio)
            {
                listener.onDeviceError (CoreDeviceError.AUTO_CONFIG_ERROR, "No audio jack reader");
                return;
            }
            // Any earlier step still pending is cancelled, so a restart never runs two chains at
            // once.
            main.removeCallbacks (nextVolume);
            // Starting one above the maximum is needed because tryVolume decrements first. With a
            // maximum of 15, the first volume tried is 15.
            autoConfigVolume = audio ().getStreamMaxVolume (AudioManager.STREAM_MUSIC) + 1;
            tryVolume ();
        });
    }

    private AudioManager audio ()
    {
        return (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);
    }

    private void tryVolume ()
    {
        int max = audio ().getStreamMaxVolume (AudioManager.STREAM_MUSIC);
        // The volumes tried run from the maximum down to 1. The step that would reach 0 reports
        // the failure instead, so volume 0 is never tried.
        if (--autoConfigVolume == 0)
        {
            listener.onDeviceError (CoreDeviceError.AUTO_CONFIG_ERROR, "The reader did not answer");
            return;
        }
        audio ().setStreamVolume (AudioManager.STREAM_MUSIC, autoConfigVolume, 0);
        // Progress is the share of levels already stepped down: with a maximum of 15, volume 15
        // reports "0" and volume 12 reports "20".
        listener.onAutoConfigProgressUpdate (String.valueOf (100 * (max - autoConfigVolume) / max));
        // An answer arrives as DEVICE_INFO in onDataTable, which cancels the next step and
        // completes auto config.
        reader.controller.getDeviceInfo ();
        main.postDelayed (nextVolume, AUTO_CONFIG_STEP);
    }

    /**
     * @return the connected reader's details, or null without one
     */
    public List<String> getDeviceInfo ()
    {
        Reader connected = reader;
        if (connected == null || !connected.connected)
        {
            return null;
        }
        List<String> info = new ArrayList<String> ();
        info.add ("device: " + connected.device.getDisplayName ());
        // details is a TreeMap, so the lines after the device line come out sorted by key.
        for (Map.Entry<String, String> detail : connected.details.entrySet ())
        {
            info.add (detail.getKey () + ": " + detail.getValue ());
        }
        return info;
    }

    /**
     * Stops the reader.
     */
    public void releaseResources ()
    {
        // Stopping the step chain and zeroing the volume ends any auto config, and reader errors
        // are reported again.
        main.removeCallbacks (nextVolume);
        autoConfigVolume = 0;
        if (reader != null)
        {
            main.removeCallbacks (reader.timeout);
            reader.controller.stopAll ();
            reader = null;
        }
        // Gateway answers that arrive later find sale changed. A swiped approval is then reversed,
        // while a chip answer is dropped.
        sale = null;
        unsigned = null;
    }

    private static CoreDeviceError deviceError (ErrorCode code)
    {
        // the reader's codes that CoreDeviceError names alike; any other is a fault of the reader
        for (CoreDeviceError error : CoreDeviceError.values ())
        {
            if (error.name ().equals (code.name ()))
            {
                return error;
            }
        }
        return CoreDeviceError.DEVICE_ERROR;
    }

    /*
     * One device's reader: its controller reports here, on the main thread. Events of a reader that is no
     * longer the terminal's are dropped.
     */
    private final class Reader implements BBDeviceControllerListener
    {
        final DeviceEnum device;
        final boolean audio;
        final String wanted;
        final BBDeviceController controller;
        /**
         * A single fixed Runnable, so a DEVICE_INFO or an error can cancel the pending timeout
         * with removeCallbacks.
         */
        final Runnable timeout = this::timedOut;
        /**
         * Filled from the Bluetooth connection and from DEVICE_INFO. The listener receives a copy,
         * so later updates do not change a map it already holds.
         */
        final TreeMap<String, String> details = new TreeMap<String, String> ();
        /**
         * Replaced by each scan list. Because the names sent to onSelectBTDevice follow the same
         * order, selectBTDevice's index points into this list.
         */
        List<BluetoothDevice> found = new ArrayList<BluetoothDevice> ();
        /**
         * Set once a Bluetooth connect starts, so later scan lists are ignored. A connection error
         * clears it, so the next list is offered again.
         */
        boolean connecting;
        boolean connected;

        Reader (DeviceEnum device, String wanted)
        {
            this.device = device;
            this.wanted = wanted;
            // Only WALKER and RAMBLER use the audio jack; every other device is treated as
            // Bluetooth.
            audio = device == DeviceEnum.WALKER || device == DeviceEnum.RAMBLER;
            controller = new BBDeviceController (context, this);
        }

        void start ()
        {
            if (audio)
            {
                // Device info is requested at once only if the controller reports AUDIO mode after
                // starting; otherwise nothing more is asked here.
                controller.startAudio ();
                if (controller.getCurrentMode () == DeviceMode.AUDIO)
                {
                    requestInfo ();
                }
            }
            else
            {
                // Found devices arrive in onEventTable.
                controller.startBluetooth2 ();
            }
        }

        void connect (BluetoothDevice bluetoothDevice)
        {
            connecting = true;
            controller.connectBluetooth2 (bluetoothDevice, null);
        }

        void requestInfo ()
        {
            controller.getDeviceInfo ();
            // A Bluetooth link or a started audio reader counts as connected only once DEVICE_INFO
            // arrives within the timeout.
            main.postDelayed (timeout, CONNECT_TIMEOUT);
        }

        void timedOut ()
        {
            // Both checks are needed: a reader replaced meanwhile, or one that answered in time,
            // reports nothing.
            if (this == reader && !connected)
            {
                listener.onDeviceConnectionError ();
            }
        }

        @Override
        public void onBluetoothEvent (BluetoothEvent event)
        {
            if (this == reader)
            {
                // Any event other than SCAN_STARTED is reported as SCAN_STOPPED.
                listener.onMessage (event == BluetoothEvent.SCAN_STARTED ? CoreMessage.SCAN_STARTED : CoreMessage.SCAN_STOPPED);
            }
        }

        @Override
        @SuppressWarnings ("unchecked")
        public void onEventTable (HashtableEvent event, Hashtable<String, Object> value)
        {
            // Lists that arrive while a device is connecting or connected are ignored, so they
            // cannot start a second connection.
            if (this != reader || connecting || connected)
            {
                return;
            }
            found = (List<BluetoothDevice>) value.get ("devices");
            ArrayList<String> names = new ArrayList<String> ();
            for (BluetoothDevice d : found)
            {
                // The first device whose name or address equals the wanted string is connected at
                // once, and no list is offered.
                if (wanted != null && (wanted.equals (d.getName ()) || wanted.equals (d.getAddress ())))
                {
                    connect (d);
                    return;
                }
                // A device with no name is listed by its address.
                names.add (d.getName () != null ? d.getName () : d.getAddress ());
            }
            listener.onSelectBTDevice (names);
        }

        @Override
        public void onDeviceConnected (BluetoothDevice bluetoothDevice)
        {
            if (this == reader)
            {
                details.put ("bluetoothID", bluetoothDevice.getName () != null ? bluetoothDevice.getName () : bluetoothDevice.getAddress ());
                details.put ("bluetoothAddress", bluetoothDevice.getAddress ());
                // The Bluetooth link alone does not make the reader connected; the device info
                // request that follows does.
                requestInfo ();
            }
        }

        @Override
        public void onDataTable (DataEvent event, Hashtable<String, Object> value)
        {
            if (this != reader)
            {
                return;
            }
            // Swiped card data arrives here while a sale is running. Chip cards go through
            // onOnlineEvent instead.
            if (event == DataEvent.CARD_DATA && sale != null)
            {
                listener.onMessage (CoreMessage.AUTHORISING);
                CoreSale swiped = sale;
                swiped.setTrackData ((String) value.get ("track2"));
                // There are three outcomes. An approval for a sale that is no longer current is
                // reversed, and anything else for such a sale is dropped. The current sale is
                // ended as completed before its result is reported. On a gateway failure the sale
                // is also ended as completed after onError, so there is nothing to reverse.
                call (() -> RestConnector.sendSale (swiped, AndroidTerminal.this), response -> {
                    if (sale != swiped && response.isApproved ())
                    {
                        // cancelled meanwhile
                        reverse (response);
                    }
                    else if (sale == swiped)
                    {
                        endSale (true);
                        if (response.isApproved ())
                        {
                            listener.onSaleResponse (response);
                        }
                        else
                        {
                            listener.onMessage (CoreMessage.DECLINED);
                        }
                    }
                }, () -> endSale (true));
            }
            else if (event == DataEvent.DEVICE_INFO)
            {
                // Each of these keys is copied only when present, and its value is taken as a
                // String.
                for (String key : new String [] { "serialNumber", "firmwareVersion", "isSupportedNfc", "msr" })
                {
                    if (value.get (key) != null)
                    {
                        details.put (key, (String) value.get (key));
                    }
                }
                // Any DEVICE_INFO cancels the connect timeout, whether it answers a connect or an
                // auto config probe.
                main.removeCallbacks (timeout);
                // Only the first DEVICE_INFO of a connection reports onDeviceConnected; later ones
                // just refresh details.
                if (!connected)
                {
                    connected = true;
                    listener.onDeviceConnected (device, new HashMap<String, String> (details));
                }
                // An answer while auto config runs means the current volume works. The next step
                // is cancelled, and progress is reported as complete.
                if (autoConfigVolume > 0)
                {
                    main.removeCallbacks (nextVolume);
                    autoConfigVolume = 0;
                    listener.onAutoConfigProgressUpdate ("100");
                    listener.onMessage (CoreMessage.AUTO_CONFIG_COMPLETED);
                }
            }
        }

        @Override
        public void onWaitEvent (WaitEvent event)
        {
            if (this == reader && sale != null)
            {
                // Any wait event other than WAITING_FOR_CARD is reported as a PIN prompt.
                listener.onMessage (event == WaitEvent.WAITING_FOR_CARD ? cardPrompt : CoreMessage.ENTER_PIN);
            }
        }

        @Override
        public void onCardCheckMode (CardCheckMode mode)
        {
            if (this != reader || sale == null)
            {
                return;
            }
            // A swipe needs no EMV; its track data comes separately as CARD_DATA in onDataTable.
            if (mode == CardCheckMode.SWIPE)
            {
                listener.onMessage (CoreMessage.CARD_SWIPE_DETECTED);
                return;
            }
            // An inserted or tapped card starts EMV, which goes on through onVoidEvent, onList and
            // onOnlineEvent.
            listener.onMessage (CoreMessage.CARD_DETECTED);
            Hashtable<String, Object> params = new Hashtable<String, Object> ();
            params.put ("emvOption", EmvStartOption.START);
            controller.startEmv (params);
        }

        @Override
        public void onVoidEvent (VoidEvent event)
        {
            if (this == reader && sale != null)
            {
                Hashtable<String, Object> params = new Hashtable<String, Object> ();
                // The amount is sent without an exponent: toPlainString turns 1E+1 into "10". The
                // currency is sent as its ISO 4217 number, for example EUR as "978", or as "" when
                // no currency is set.
                params.put ("amount", sale.getTotalAmount ().toPlainString ());
                // the reader takes the ISO 4217 number of the currency
                params.put ("currencyCode", getCurrency () == null ? "" : String.valueOf (Currency.getInstance (getCurrency ()).getNumericCode ()));
                params.put ("transactionType", TransactionKind.GOODS);
                controller.setAmount (params);
            }
        }

        @Override
        public void onList (List<String> applications)
        {
            if (this == reader && sale != null)
            {
                // The list is copied before it goes to the listener, which answers with
                // submitApplication.
                listener.onSelectApplication (new ArrayList<String> (applications));
            }
        }

        @Override
        public void onOnlineEvent (OnlineEvent event, String emvData)
        {
            if (this != reader || sale == null)
            {
                return;
            }
            listener.onMessage (CoreMessage.AUTHORISING);
            CoreSale chip = sale;
            // The reader's EMV data replaces the sale's contents for the gateway request.
            chip.setEmvData (emvData);
            // A gateway answer is stored and passed to the reader only if its sale is still
            // current. When the gateway fails, UNABLE_TO_GO_ONLINE lets the reader finish with its
            // own final status.
            call (() -> RestConnector.sendSale (chip, AndroidTerminal.this), response -> {
                if (sale == chip)
                {
                    saleResponse = response;
                    controller.sendOnlineProcessResult (response.getEmvResponse ());
                }
            }, () -> {
                if (sale == chip)
                {
                    controller.sendOnlineProcessResult (UNABLE_TO_GO_ONLINE);
                }
            });
        }

        @Override
        public void onStatusDetail (StatusEvent event, StatusDetail result, String emvData)
        {
            if (this != reader || sale == null)
            {
                return;
            }
            CoreSaleResponse response = saleResponse;
            // An approval needs both the reader's final status and the gateway's answer. If the
            // reader declines after the gateway approved, endSale reverses the gateway's approval.
            boolean approved = result == StatusDetail.APPROVED && response != null && response.isApproved ();
            endSale (approved);
            // Every final status ends with a message: CANCELLED gets
            // TRANSACTION_CANCELLED_BY_USER, and every other status gets REMOVE_CARD.
            listener.onMessage (result == StatusDetail.CANCELLED ? CoreMessage.TRANSACTION_CANCELLED_BY_USER : CoreMessage.REMOVE_CARD);
            // 9F34, the cardholder verification performed: method 1E (without its 40 bit) is a signature
            String cvm = BBDeviceController.parseDataString (emvData).get ("9F34");
            // The first byte of 9F34 is the method: "1E0300" gives 0x1E and needs a signature,
            // "5E0300" gives 0x5E & 0x3F = 0x1E and needs one too, while "420300" gives 0x02 and
            // does not.
            if (approved && cvm != null && (Integer.parseInt (cvm.substring (0, 2), 16) & 0x3F) == 0x1E)
            {
                // The response stays held until submitSignature either reports it or reverses it.
                unsigned = response;
                DisplayMetrics screen = context.getResources ().getDisplayMetrics ();
                // The signature pad is sized to the screen's full width and height in pixels.
                listener.onSignatureRequired (new CoreSignature (screen.widthPixels, screen.heightPixels));
            }
            else if (approved)
            {
                listener.onSaleResponse (response);
            }
            else if (result == StatusDetail.DECLINED)
            {
                // Cancelled and other non-approved statuses get only the message already sent
                // above.
                listener.onMessage (CoreMessage.DECLINED);
            }
        }

        @Override
        public void onStatusBoolean (StatusEvent event, boolean ok)
        {
            // Only print results are handled: success gives a message, and failure gives a device
            // error.
            if (this == reader && event == StatusEvent.PRINT_RESULT && ok)
            {
                listener.onMessage (CoreMessage.POWA_PRINT_SUCCESSFUl);
            }
            else if (this == reader && event == StatusEvent.PRINT_RESULT)
            {
                listener.onDeviceError (CoreDeviceError.DEVICE_ERROR, "Printing failed");
            }
        }

        @Override
        public void onError (ErrorCode code, String message)
        {
            // While auto config runs, reader errors are ignored, and only the step chain decides
            // whether it fails.
            if (this != reader || autoConfigVolume > 0)
            {
                return;
            }
            // An error before the connection finishes is reported as a connection error. Clearing
            // connecting lets the next scan list be offered again.
            if (!connected)
            {
                main.removeCallbacks (timeout);
                connecting = false;
                listener.onDeviceConnectionError ();
                return;
            }
            // An error during a sale ends it as not completed, so a gateway approval already
            // received is reversed.
            if (sale != null)
            {
                endSale (false);
            }
            listener.onDeviceError (deviceError (code), message);
        }

        @Override
        public void onBluetooth2Disconnected ()
        {
            disconnected ();
        }

        @Override
        public void onAudioUnplugged ()
        {
            disconnected ();
        }

        private void disconnected ()
        {
            // The connected check makes each connection report at most one disconnect, even if
            // several disconnect events arrive.
            if (this == reader && connected)
            {
                connected = false;
                connecting = false;
                if (sale != null)
                {
                    // A sale that loses its reader is ended as not completed, so an approval it
                    // already has is reversed.
                    endSale (false);
                }
                listener.onDeviceDisconnected (device);
            }
        }

        // the controller's other events are not used by the terminal
        @Override public void onInt (int value) {}
        @Override public void onIntBoolean (int value, boolean confirmed) {}
        @Override public void onDeviceDisconnected (BluetoothDevice bluetoothDevice) {}
        @Override public void onBluetoothLeDisconnected () {}
        @Override public void onDataString (DataEvent event, String value) {}
        @Override public void onGeneralEvent (GeneralEvent event) {}
        @Override public void onQueueEvent (QueueEvent event) {}
        @Override public void onRecordEvent (RecordEvent event) {}
        @Override public void onStatusString (StatusEvent event, String message) {}
        @Override public void onVoidString (VoidEvent event, String value) {}
        @Override public void onCommand (Command command) {}
        @Override public void onEvent () {}
        @Override public void onString (String value) {}
        @Override public void onTable (Hashtable<String, Object> value) {}
        @Override public void onListBoolean (List<String> value, boolean byZeroLength) {}
        @Override public void onBoolean (boolean value) {}
        @Override public void onBooleanString (boolean value1, String value2) {}
        @Override public void onBooleanTable (boolean value1, Hashtable<String, Object> value2) {}
        @Override public void onStringArray (String [] value) {}
    }
}
