/*
 * Bridges a Cordova web app to a native payment terminal API, in both directions. JavaScript calls
 * arrive in execute, which routes each action string to a handler. On the first call it also
 * creates the terminal, the helper and, on phones, an orientation listener. Handlers turn the JSON
 * arguments into core request objects and pass them to the terminal. The terminal answers later
 * through the listener methods, which convert each result to JSON and send it over one of the
 * stored CallbackContext fields; any action can overwrite those fields, so an event reaches
 * whichever JavaScript call last set the matching field. A browser sign-in starts in getToken and
 * ends in onNewIntent.
 */
package com.bribetix.sdk;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.bluefin.mobile.R;
import com.google.android.gms.security.ProviderInstaller;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSetting;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTax;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTip;
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreTransactionState;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is both the plugin entry point and the terminal's listener, so the handlers and the
 * asynchronous callbacks share the same fields.
 */
public class BribetixSDK extends CordovaPlugin implements CoreAPIListener {

    /**
     * Set by init; execute checks it so that setup and permission requests run only once per
     * plugin instance.
     */
    private boolean inited = false;
    /**
     * Each context is captured by particular actions in execute and reused by later events.
     * currentCallbackContext is replaced on every execute call. A field that no action has set yet
     * is null, and sendCallbackToJavascript then drops the result.
     */
    private CallbackContext currentCallbackContext, settingsRetrievedCallbackContext,
                            txnCallbackContext, settingsUpdateCallbackContext, connectCallbackContext,
                            connectorCallbackContext;
    /**
     * Created in init; execute runs init before any handler, so handlers may assume it is
     * non-null.
     */
    private AndroidTerminal terminal;
    /**
     * Assigned only in onSignatureRequired. The touch and signature actions are null before the
     * first request, and the NullPointerException they throw is reported as a plain error by
     * execute's catch.
     */
    private CoreSignature signature;
    private BribetixSDKHelper helper;
    /**
     * Starts as NODEVICE in init; initDevice compares against it to skip re-initialising the same
     * device, and clearDeviceInfo uses it to pick which stored keys to blank.
     */
    private DeviceEnum currentDevice;
    /**
     * Created only on non-tablets, so onResume and onPause must null-check it.
     */
    private OrientationEventListener myOrientationEventListener;
    /**
     * Set by onDestroy; onMessage returns immediately while it is true.
     */
    private boolean exitAppCalled = false;
    /**
     * Set by getToken when it opens the sign-in page and consumed by onNewIntent, so a token is
     * stored only for a sign-in this plugin started.
     */
    private boolean loginStarted = false;

    @Override
    public void onSettingsRetrieved(CoreSettings coreSettings) {
        Log.d("BribetixSDK", "onSettingsRetrieved");
        JSONObject response;
        try
        {
            // Settings go to the context saved by retrieveEmvSettings and are sent with status 1,
            // so that JavaScript callback stays open.
            response = new JSONObject(coreSettings.getAsJsonObject());
            try
            {
                // Adds the stored Bluetooth address of a saved device when there is one. A failure
                // here is only logged and the settings are still sent without it.
                if(helper.getAndroidSettings().getAll().get("device") != null)
                {
                    // The stored name is uppercased to match the enum constants; an unknown name
                    // throws IllegalArgumentException, which the inner catch absorbs.
                    DeviceEnum device = DeviceEnum.valueOf(helper.getAndroidSettings().getAll().get("device").toString().toUpperCase());
                    if(helper.getBluetoothAddressFromSharedPrefs(device, true) != null)
                    {
                        response.put("bluetoothID", helper.getBluetoothAddressFromSharedPrefs(device, true));
                    }
                }
            }
            catch (Exception ex)
            {
                Log.d("BribetixSDK", "onSettingsRetrieved exception " + ex.getMessage());
            }
            sendCallbackToJavascript(settingsRetrievedCallbackContext, response, 1);
        }
        catch (Exception ex)
        {
            Log.d("BribetixSDK", "onSettingsRetrieved exception " + ex.getMessage());
        }

    }

    @Override
    public void onDeviceConnected(DeviceEnum deviceEnum, HashMap<String, String> details) {
        // The helper decides whether the event is reported; null means nothing is sent.
        JSONObject connectedDevice = helper.connectedDevice(deviceEnum, details);
        if(connectedDevice != null)
        {
            sendCallbackToJavascript(connectCallbackContext, connectedDevice, 1);
        }
    }

    @Override
    public void onDeviceDisconnected(DeviceEnum deviceEnum) {
        JSONObject disconnectedDevice = helper.disConnectedDevice(deviceEnum);
        if(disconnectedDevice != null)
        {
            // Status 2 gives an ERROR result but keeps the connection callback open for later
            // connect events.
            sendCallbackToJavascript(connectCallbackContext, disconnectedDevice, 2);
        }
    }

    @Override
    public void onSelectApplication(ArrayList<String> applicationList) {
        // JavaScript chooses an entry from this list and answers with the submitApplication
        // action, passing its index.
        JSONArray applications = new JSONArray();
        for (String a: applicationList)
        {
            applications.put(a);
        }
        JSONObject message = new JSONObject();
        try {
            message.put("applications", applications);
            sendCallbackToJavascript(txnCallbackContext, message, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSelectBTDevice(ArrayList<String> devices) {
        // The chosen index comes back through the submitBTDevice action.
        JSONArray deviceArray = new JSONArray();
        for (String a: devices)
        {
            deviceArray.put(a);
        }
        JSONObject message = new JSONObject();
        try {
            message.put("devices", deviceArray);
            sendCallbackToJavascript(connectCallbackContext, message, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceConnectionError() {
        Log.d("BribetixSDK", "onDeviceConnectionError ");
        try
        {
            JSONObject message = new JSONObject();
            // Sent as status 2, so JavaScript sees an error but can still receive a later
            // successful connection on the same callback.
            message.put("connected", "errorDevice");
            sendCallbackToJavascript(connectCallbackContext, message, 2);
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAutoConfigProgressUpdate(String progress) {
        try
        {
            JSONObject message = new JSONObject();
            // Appends a percent sign, so "40" is sent as "40%". It goes to currentCallbackContext,
            // the most recent JavaScript call, which is startAutoConfig unless another action was
            // called since.
            message.put("progress", progress + "%");
            sendCallbackToJavascript(currentCallbackContext, message, 1);
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onReversalRetrieved(CoreResponse reversalResponse)
    {

    }

    @Override
    public void onMessage(CoreMessage coreMessage) {
        Log.d("BribetixSDK", "Message: " + coreMessage.name());
        // Once onDestroy has run, every message is dropped before any context is touched.
        if(exitAppCalled)
        {
            return;
        }
        JSONObject message;
        try
        {
            // Four messages have fixed routes and an empty payload; all other messages are mapped
            // by the helper below.
            if(coreMessage.equals(CoreMessage.SETTINGS_UPDATE_SUCCESSFUL))
            {
                JSONObject settingsUpdateMessage = new JSONObject();
                sendCallbackToJavascript(settingsUpdateCallbackContext, settingsUpdateMessage, 1);
            }
            else if (coreMessage.equals(CoreMessage.TRANSATION_UPDATE_SUCCESSFUL))
            {
                JSONObject transactionUpdateMessage = new JSONObject();
                sendCallbackToJavascript(connectorCallbackContext, transactionUpdateMessage, 1);
            }
            else if (coreMessage.equals(CoreMessage.POWA_PRINT_SUCCESSFUl))
            {
                JSONObject printMessage = new JSONObject();
                sendCallbackToJavascript(currentCallbackContext, printMessage, 1);
            }
            else if(coreMessage.equals(CoreMessage.SCAN_STARTED))
            {
                // An empty list tells JavaScript a scan began; the devices found arrive later
                // through onSelectBTDevice on the same callback.
                JSONArray deviceArray = new JSONArray();
                message = new JSONObject();
                try
                {
                    message.put("devices", deviceArray);
                    sendCallbackToJavascript(connectCallbackContext, message, 1);
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                message = new JSONObject();
                // The helper fills message in place and returns a map whose "callbackType" and
                // "success" entries choose the context and the status. Null means the message is
                // not forwarded. Both statuses used here (1 and 2) keep the callback open.
                HashMap<String, String> response = helper.createJsonBasedOnMessage(coreMessage, message);
                if(response != null)
                {
                    if(response.get("callbackType").equals("connection")) {
                        if(response.get("success").equals("true"))
                            sendCallbackToJavascript(connectCallbackContext, message, 1);
                        else
                            sendCallbackToJavascript(connectCallbackContext, message, 2);
                    }
                    else
                    {
                        if(response.get("success").equals("true"))
                        {
                            sendCallbackToJavascript(txnCallbackContext, message, 1);
                        }
                        else
                        {
                            sendCallbackToJavascript(txnCallbackContext, message, 2);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception, including a NullPointerException when the map lacks one of those
            // keys, is only logged, and JavaScript gets nothing.
            Log.d("BribetixSDK", "onMessage exception " + ex.getMessage());
        }
    }

    @Override
    public void onSaleResponse(CoreSaleResponse coreSaleResponse) {
        Log.d("BribetixSDK", "onSaleResponse");
        JSONObject response;
        try
        {
            // Sent with status 1, which keeps the callback open, so the same transaction callback
            // can still receive later messages.
            response = new JSONObject(coreSaleResponse.getAsJsonObject());
            sendCallbackToJavascript(txnCallbackContext, response, 1);
        }
        catch (Exception ex)
        {
            Log.d("BribetixSDK", "onSaleResponse exception " + ex.getMessage());
        }

    }

    @Override
    public void onRefundResponse(CoreRefundResponse coreRefundResponse) {
        Log.d("BribetixSDK", "onRefundResponse");
        JSONObject response;
        try
        {
            response = new JSONObject(coreRefundResponse.getAsJsonObject());
            // Goes to the transaction context, which the refund action sets together with the
            // connector context.
            sendCallbackToJavascript(txnCallbackContext, response, 1);
        }
        catch (Exception ex)
        {
            Log.d("BribetixSDK", "onRefundResponse exception " + ex.getMessage());
        }
    }

    @Override
    public void onTransactionListResponse(CoreTransactions coreTransactions) {
        Log.d("BribetixSDK", "onTransactionListResponse");
        JSONObject response;
        try
        {
            response = new JSONObject(coreTransactions.getAsJsonObject());
            // Delivered to the context saved by the getTransactions action.
            sendCallbackToJavascript(connectorCallbackContext, response, 1);
        }
        catch (Exception ex)
        {
            Log.d("BribetixSDK", "onTransactionListResponse exception " + ex.getMessage());
        }
    }

    @Override
    public void onLoginUrlRetrieved(String url) {
        Log.d("BribetixSDK", "onLoginUrlRetrieved");
        // Opens the sign-in page in a browser. EXTRA_APPLICATION_ID lets the browser reuse one
        // window for links from this app. The redirect back is handled in onNewIntent.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.putExtra(Browser.EXTRA_APPLICATION_ID, cordova.getActivity().getPackageName());
        cordova.getActivity().startActivity(i);
    }

    @Override
    public void onSignatureRequired(CoreSignature signature) {
        Log.d("BribetixSDK", "onSignatureRequired");
        JSONObject message;
        try
        {
            // Kept so that later startTouch, moveTouch, upTouch, clearSignature and signature
            // actions draw on and submit this same object.
            this.signature = signature;
            message = new JSONObject();
            message.put("signature", "required");
            sendCallbackToJavascript(txnCallbackContext, message, 1);
        }
        catch (JSONException ex)
        {
            Log.d("BribetixSDK", "onSignatureRequired exception " + ex.getMessage());
        }
    }

    @Override
    public void onError(CoreError coreError, String errorMessage) {
        Log.d("BribetixSDK", "onError " + errorMessage + " " + coreError.name());
        // Status 0 closes the connector callback after this error.
        JSONObject message = helper.parseError(coreError);
        if(message != null)
        {
            sendCallbackToJavascript(connectorCallbackContext, message, 0);
        }
        if(coreError.equals(CoreError.ERROR_AUTHENTICATION_TOKEN))
        {
            // On a token error, the helper's stored preferences are reset and the terminal's token
            // is cleared, so the rejected token is no longer sent with requests.
            helper.resetSharedPreferences();
            terminal.setToken(null);
        }
    }

    @Override
    public void onDeviceError(CoreDeviceError coreDeviceError, String errorMessage) {
        Log.d("BribetixSDK", "onDeviceError " + errorMessage + " " + coreDeviceError.name());
        JSONObject message = new JSONObject();
        // The helper fills message and returns routing data. Connection errors go to the
        // connection context. Other errors go to the transaction context, or to the connection
        // context if no transaction action has set one yet. Every route uses status 2, so the
        // callback stays open.
        HashMap<String, String> response = helper.parseDeviceError(coreDeviceError, message);
        if(response != null)
        {
            if(response.get("callbackType").equals("connection"))
            {
                sendCallbackToJavascript(connectCallbackContext, message, 2);
            }
            else
            {
                if(txnCallbackContext != null)
                {
                    sendCallbackToJavascript(txnCallbackContext, message, 2);
                }
                else
                {
                    sendCallbackToJavascript(connectCallbackContext, message, 2);
                }
            }
        }
    }

    public void checkPermissions() {
        // request runtime permissions on Android 6.0 and later
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Each missing permission is requested in its own call, all with request code 0.
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.RECORD_AUDIO};
            for (String p: permissions) {
                if (!cordova.hasPermission(p)) {  // check to see if permission has been granted
                    cordova.requestPermission(this, 0, p);  // request permission if not granted
                }
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        Log.d("BribetixSDK", "Action: " + action);
        JSONObject value;
        DeviceEnum device;
        JSONObject response;
        try {
            currentCallbackContext = callbackContext;
            if(inited == false) {
                init();
                checkPermissions();
            }
            switch (action) {
                case "update":
                    // Storing the context before the handler runs lets the later listener callback
                    // for this request reach this call.
                    connectorCallbackContext = callbackContext;
                    updateTransaction(args.getJSONObject(0));
                    break;
                case "emvSettings":
                    connectorCallbackContext = callbackContext;
                    retrieveEmvSettings(callbackContext);
                    break;
                case "getSavedToken":
                    getSavedToken();
                    break;
                case "getToken":
                    getToken(callbackContext);
                    break;
                case "getTransactions":
                    connectorCallbackContext = callbackContext;
                    getTransactions(args.getJSONObject(0));
                    break;
                case "refund":
                    connectorCallbackContext = callbackContext;
                    // Refunds can produce both connector-level errors and transaction responses,
                    // so both fields point at this call.
                    txnCallbackContext = callbackContext;
                    processRefund(args.getJSONObject(0));
                    break;
                case "cardTransaction":
                    connectorCallbackContext = callbackContext;
                    txnCallbackContext = callbackContext;
                    processSale(args.getJSONObject(0));
                    break;
                case "calcTip":
                    calcTip(callbackContext, args.getJSONObject(0));
                    break;
                case "calcTax":
                    calcTax(callbackContext, args.getJSONObject(0));
                    break;
                case "updateTipAndTax":
                    connectorCallbackContext = callbackContext;
                    updateTipAndTax(args.getJSONObject(0), callbackContext);
                    break;
                case "getSetting":
                    // The helper answers through callbackContext directly; no listener callback is
                    // involved.
                    helper.getSetting(args, callbackContext);
                    break;
                case "getAllSettings":
                    helper.getAllSettings(args, callbackContext, terminal);
                    break;
                case "setSetting":
                    helper.setSetting(args, callbackContext);
                    break;
                case "init":
                    initDevice(args.getJSONObject(0), callbackContext);
                    break;
                case "doTransaction":
                    connectorCallbackContext = callbackContext;
                    txnCallbackContext = callbackContext;
                    processDeviceSale(args.getJSONObject(0));
                    break;
                case "signature":
                    processSignature(args.getJSONObject(0));
                    break;
                case "upTouch":
                    // Uses the signature from onSignatureRequired; see the signature field for the
                    // case before one exists.
                    signature.upTouch();
                    break;
                case "submitApplication":
                    value = args.getJSONObject(0);
                    // The index JavaScript chose from the list sent by onSelectApplication.
                    terminal.submitApplication(value.getInt("application"));
                    break;
                case "submitBTDevice":
                    value = args.getJSONObject(0);
                    // The index JavaScript chose from the list sent by onSelectBTDevice.
                    terminal.selectBTDevice(value.getInt("device"));
                    break;
                case "startTouch":
                    value = args.getJSONObject(0);
                    // Coordinates arrive as strings and are parsed to floats; a non-numeric value
                    // throws and is reported by the catch below.
                    signature.startTouch(Float.parseFloat(value.getString("x")), Float.parseFloat(value.getString("y")));
                    break;
                case "moveTouch":
                    value = args.getJSONObject(0);
                    signature.moveTouch(Float.parseFloat(value.getString("x")), Float.parseFloat(value.getString("y")));
                    break;
                case "clearSignature":
                    signature.clearSignature();
                    break;
                case "cancelTransaction":
                    // No result is sent here; the outcome reaches JavaScript through the
                    // terminal's later messages.
                    terminal.cancelTransaction();
                    break;
                case "clearDeviceInfo":
                    // Blanks the stored Bluetooth keys of the currently selected device. NODEVICE
                    // and any other device match no branch and change nothing. No result is sent
                    // to JavaScript.
                    if(currentDevice.equals(DeviceEnum.BLUEPAD))
                    {
                        helper.storeInSharedPreferences("bluepad_bluetooth_address", "");
                    }
                    else if(currentDevice.equals(DeviceEnum.NOMAD))
                    {
                        helper.storeInSharedPreferences("nomad_bluetooth_name", "");
                        helper.storeInSharedPreferences("nomad_bluetooth_device_address", "");
                    }
                    else if(currentDevice.equals(DeviceEnum.SPM2))
                    {
                        helper.storeInSharedPreferences("spm2_bluetooth_address", "");
                    }
                    else if(currentDevice.equals(DeviceEnum.DSPREAD))
                    {
                        helper.storeInSharedPreferences("dspread_bluetooth_address", "");
                        helper.storeInSharedPreferences("dspread_bluetooth_name", "");
                    }
                    break;
                case "getBluetoothAddress":
                    // The first argument is a device name. When an address is stored, it is sent
                    // as OK and the callback stays open; otherwise an empty object is sent as an
                    // error that closes the callback.
                    device = DeviceEnum.valueOf(args.getString(0).toUpperCase());
                    response = new JSONObject();
                    if(helper.getBluetoothAddressFromSharedPrefs(device, true) != null)
                    {
                        response.put("bluetoothID", helper.getBluetoothAddressFromSharedPrefs(device, true));
                        sendCallbackToJavascript(callbackContext, response, 1);
                    }
                    else
                    {
                        sendCallbackToJavascript(callbackContext, response, 0);
                    }
                    break;
                case "print":
                    String receipt = args.getJSONObject(0).getString("receipt");
                    // The app's logo resource is decoded and printed with the receipt text;
                    // success is reported through the print message in onMessage.
                    Bitmap bm = BitmapFactory.decodeResource(cordova.getActivity().getResources(), R.drawable.logo);
                    terminal.printReceipt(receipt, cordova.getActivity(), bm);
                    break;
                case "adjustOrientation":
                    // Tablets are forced to landscape. Phones get an error and keep the portrait
                    // rules of the orientation listener.
                    if(cordova.getActivity().getResources().getBoolean(R.bool.isTablet)) {
                        cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        callbackContext.success();
                    }
                    else
                    {
                        callbackContext.error("Staying put!");
                    }
                    break;
                case "startAutoConfig":
                    terminal.startAutoConfig();
                    break;
                case "setDebug":
                    value = args.getJSONObject(0);
                    // The flag arrives as a string; Boolean.parseBoolean treats anything but
                    // "true", in any letter case, as false.
                    terminal.setDebug(Boolean.parseBoolean(value.getString("debug")));
                    callbackContext.success();
                    break;
                case "getAboutInformation":
                    sendAboutInfo(callbackContext);
                    break;
            }
        } catch (Exception ex) {
            // Any exception in a handler ends here: missing JSON keys, bad enum names, a null
            // signature, or the deliberate throw in processSignature. JavaScript gets a bare ERROR
            // and the callback is closed.
            Log.d("BribetixSDK", "exception occurred " + ex.getMessage());
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR);
            pr.setKeepCallback(false);
            callbackContext.sendPluginResult(pr);
        }
        // Returns true for every action string.
        return true;
    }

    private void sendAboutInfo(CallbackContext callbackContext) throws PackageManager.NameNotFoundException, JSONException
    {
        // The app version comes from the package manager; NameNotFoundException propagates to
        // execute's catch.
        String versionName = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0).versionName;
        String sdkVersion = terminal.getSdkVersion();
        List<String> devices = terminal.getDeviceInfo();
        JSONArray array = new JSONArray();
        if(devices != null)
        {
            for (String device: devices) {
                array.put(device);
            }
        }

        Log.d("BribetixSDK", "sending about info ");
        JSONObject message = new JSONObject();
        message.put("appVersion", versionName);
        message.put("sdkVersion", sdkVersion);
        // The "devices" key is left out entirely when the terminal returns null, rather than being
        // sent as an empty array.
        if(devices != null)
        {
            message.put("devices", array);
        }
        sendCallbackToJavascript(callbackContext, message, 1);
    }

    @Override
    public void onDestroy()
    {
        // Set before resources are released, so any message arriving during or after the release
        // is dropped by onMessage.
        exitAppCalled = true;
        terminal.releaseResources();
        super.onDestroy();
    }

    /**
     * Requires a valid token, otherwise an authentication error closes the callback. The
     * "settingCreate", "settingUpdate" and "settingDelete" arrays must all be present, or
     * getJSONArray throws into execute's catch. Success arrives as SETTINGS_UPDATE_SUCCESSFUL on
     * settingsUpdateCallbackContext; failures go to the connector context, which execute set to
     * the same call.
     */
    private void updateTipAndTax(JSONObject value, CallbackContext callbackContext) throws Exception {
        if(!helper.checkToken())
        {
            JSONObject message = helper.parseError(CoreError.ERROR_AUTHENTICATION_TOKEN);
            sendCallbackToJavascript(callbackContext, message, 0);
        }
        else
        {
            settingsUpdateCallbackContext = callbackContext;
            CoreTerminalUpdate terminalUpdate = new CoreTerminalUpdate();
            JSONArray settingsCreate = value.getJSONArray("settingCreate");
            JSONArray settingsUpdate = value.getJSONArray("settingUpdate");
            JSONArray settingsDelete = value.getJSONArray("settingDelete");
            // An empty array leaves that list unset on the update object, so only non-empty groups
            // are sent.
            if(settingsCreate.length() != 0)
            {
                ArrayList<CoreSetting> createSettings = new ArrayList<>();
                JSONObject create;
                for(int i =0;i <settingsCreate.length();i++)
                {
                    create = settingsCreate.getJSONObject(i);
                    // An entry holding neither "tax" nor "tip" is skipped.
                    if(create.has("tax"))
                    {
                        JSONObject taxJson = create.getJSONObject("tax");
                        CoreTax tax = new CoreTax();
                        // BigDecimal.valueOf uses the double's shortest decimal string, so 8.25
                        // stays 8.25 rather than an exact binary expansion.
                        tax.setPercentage(BigDecimal.valueOf(taxJson.getDouble("percentage")));
                        tax.setName(taxJson.getString("name"));
                        createSettings.add(tax);
                    }
                    else if(create.has("tip"))
                    {
                        JSONObject tipJson = create.getJSONObject("tip");
                        CoreTip tip = new CoreTip();
                        tip.setPercentage(BigDecimal.valueOf(tipJson.getDouble("percentage")));
                        // tipType must exactly match a TipType constant name, or valueOf throws.
                        tip.setTipType(TipType.valueOf(tipJson.getString("tipType")));
                        createSettings.add(tip);
                    }
                }
                terminalUpdate.setSettingCreate(createSettings);
            }
            if(settingsUpdate.length() != 0)
            {
                ArrayList<CoreSetting> updateSettings = new ArrayList<>();
                JSONObject update;
                for(int i =0;i <settingsUpdate.length();i++)
                {
                    update = settingsUpdate.getJSONObject(i);
                    if(update.has("tax"))
                    {
                        JSONObject taxJson = update.getJSONObject("tax");
                        CoreTax tax = new CoreTax();
                        tax.setPercentage(BigDecimal.valueOf(taxJson.getDouble("percentage")));
                        tax.setName(taxJson.getString("name"));
                        // Updates also need the "uid" of the existing setting.
                        tax.setUid(taxJson.getString("uid"));
                        updateSettings.add(tax);
                    }
                    else if(update.has("tip"))
                    {
                        JSONObject tipJson = update.getJSONObject("tip");
                        CoreTip tip = new CoreTip();
                        tip.setPercentage(BigDecimal.valueOf(tipJson.getDouble("percentage")));
                        tip.setTipType(TipType.valueOf(tipJson.getString("tipType")));
                        tip.setUid(tipJson.getString("uid"));
                        updateSettings.add(tip);
                    }
                }
                terminalUpdate.setSettingUpdate(updateSettings);
            }
            if(settingsDelete.length() != 0)
            {
                ArrayList<CoreSetting> deleteSettings = new ArrayList<>();
                JSONObject delete;
                for(int i = 0;i <settingsDelete.length();i++)
                {
                    delete = settingsDelete.getJSONObject(i);
                    if(delete.has("tax"))
                    {
                        CoreTax tax = new CoreTax();
                        // For deletes, the value under "tax" or "tip" is itself the uid string,
                        // not an object.
                        tax.setUid(delete.getString("tax"));
                        deleteSettings.add(tax);
                    }
                    else if(delete.has("tip"))
                    {
                        CoreTip tip = new CoreTip();
                        tip.setUid(delete.getString("tip"));
                        deleteSettings.add(tip);
                    }
                }
                terminalUpdate.setSettingDelete(deleteSettings);
            }
            terminal.updateSettings(terminalUpdate);
        }
    }

    /**
     * Attaches an email and mobile number to an existing transaction found by uniqueRef; all three
     * keys are required. Success is reported as TRANSATION_UPDATE_SUCCESSFUL on the connector
     * context.
     */
    private void updateTransaction(JSONObject value) throws Exception {
        String email = value.getString("email");
        String mobile = value.getString("mobile");
        String uniqueRef = value.getString("uniqueRef");
        CoreUpdate update = new CoreUpdate(uniqueRef, email, mobile);
        terminal.updateTransaction(update);
    }

    private void init()
    {
        // Only below Lollipop, Play Services is asked to install an updated security provider.
        // Failure is logged and setup continues.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            try
            {
                ProviderInstaller.installIfNeeded(cordova.getActivity());
            }
            catch (Exception ex)
            {
                Log.d("BribetixSDK", "GooglePlayServicesRepairableException: " + ex.getMessage());
            }
        }
        terminal = new AndroidTerminal(this);
        helper = new BribetixSDKHelper(cordova.getActivity());
        // No device is selected yet, so the first init action always initialises a device.
        currentDevice = DeviceEnum.NODEVICE;
        // Set before the rest of setup, so an exception below does not make the next call run init
        // again.
        inited = true;
        // Restores the token saved by an earlier sign-in, so requests can authenticate without
        // signing in again.
        String token = helper.getFromSharedPreferences("token");
        terminal.setToken(token);
        // Window flags must be changed on the UI thread, while plugin calls arrive on another
        // thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cordova.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        if(cordova.getActivity().getResources().getBoolean(R.bool.isTablet) == false)
        {
            myOrientationEventListener = new OrientationEventListener(cordova.getActivity(),
                    SensorManager.SENSOR_DELAY_NORMAL){
                // Orientation is in degrees; 160 to 200 means held near upside down and selects
                // reverse portrait. Anything else, including ORIENTATION_UNKNOWN (-1) when the
                // device lies flat, selects sensor portrait.
                @Override
                public void onOrientationChanged(int orientation) {
                    // Monitors orientation values to determine the target rotation value
                    if(orientation >= 160 && orientation <= 200) {
                        Log.d("BribetixSDK", "Orientation is " + orientation);
                        cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    else
                    {
                        cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                }
            };
            myOrientationEventListener.enable();
        }
    }


    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // The listener is paused and resumed with the activity, so the sensor is only read while
        // the app is in the foreground.
        if (myOrientationEventListener != null) {
            myOrientationEventListener.enable();
        }
    }


    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        if (myOrientationEventListener != null) {
            myOrientationEventListener.disable();
        }
    }

    private void retrieveEmvSettings(CallbackContext callbackContext) throws Exception {
        settingsRetrievedCallbackContext = callbackContext;
        // Missing values are passed as null. The result arrives in onSettingsRetrieved on the
        // context saved above.
        String terminalId = helper.getAndroidSettings().getString("terminalId", null);
        String secret = helper.getAndroidSettings().getString("secret", null);
        terminal.initWithConfiguration(cordova.getActivity(), terminalId, secret);
    }

    private void processDeviceSale(JSONObject value) throws Exception {
        // The amount is rounded to 2 places with half-even rounding: 10.125 becomes 10.12 and
        // 10.135 becomes 10.14.
        CoreSale sale = new CoreSale(BigDecimal.valueOf(value.getDouble("amount")).setScale(2, BigDecimal.ROUND_HALF_EVEN),
                value.getString("orderId"));
        // Both flags act only when their value reads as "true"; if absent, the sale keeps the
        // defaults of the core objects.
        if(value.has("tap") && value.getString("tap").equals("true"))
        {
            sale.setContactlessTransaction(true);
        }
        if(value.has("swipeTransaction") && value.getString("swipeTransaction").equals("true"))
        {
            sale.setmsrOnly(true);
        }
        // The stored value may be a Boolean or a String; converting via toString handles both. If
        // absent, the core default applies.
        Object emv = helper.getAndroidSettings().getAll().get("enableEmv");
        if(emv != null)
        {
            sale.setEnableEmv(Boolean.valueOf(emv.toString()));
        }
        addTipTax(sale, value);
        terminal.processSale(sale);
    }

    private void processSale(JSONObject value) throws Exception
    {
        // Manual card entry: every card field is required and is passed through unvalidated to the
        // terminal.
        CoreSaleKeyed sale = new CoreSaleKeyed(BigDecimal.valueOf(value.getDouble("amount")).setScale(2, BigDecimal.ROUND_HALF_EVEN),
                value.getString("orderId"));
        sale.setCardHolderName(value.getString("cardHolderName"));
        sale.setCardNumber(value.getString("cardNumber"));
        sale.setCardCvv(value.getString("cardCvv"));
        sale.setCardType(value.getString("cardType"));
        sale.setExpiryDate(value.getString("expiryDate"));
        addTipTax(sale, value);
        terminal.processSale(sale);
    }

    /**
     * Only the first element of taxes.tax is applied. A tip of type FIXED_AMOUNT adds its "amount"
     * directly; any other tip type is treated as a percentage and reads "percentage".
     */
    private void addTipTax(CoreSale sale, JSONObject value) throws Exception
    {
        if(value.has("taxes"))
        {
            JSONObject obj = value.getJSONObject("taxes");
            JSONArray array = obj.getJSONArray("tax");
            obj = array.getJSONObject(0);
            CoreTax tax = new CoreTax();
            tax.setName(obj.getString("name"));
            tax.setPercentage(BigDecimal.valueOf(obj.getDouble("percentage")));
            sale.addTax(tax);
        }
        if(value.has("tip"))
        {
            JSONObject obj = value.getJSONObject("tip");
            if(obj.getString("tipType").equals("FIXED_AMOUNT"))
            {
                sale.addTipWithAmount(BigDecimal.valueOf(obj.getDouble("amount")));
            }
            else
            {
                CoreTip tip = new CoreTip();
                tip.setTipType(TipType.PERCENTAGE);
                tip.setPercentage(BigDecimal.valueOf(obj.getDouble("percentage")));
                sale.setTip(tip);
            }
        }
    }

    private void processRefund(JSONObject value) throws Exception {
        if(!helper.checkToken())
        {
            JSONObject message = helper.parseError(CoreError.ERROR_AUTHENTICATION_TOKEN);
            // Status 0 closes the connector callback, so no refund response can follow on it.
            sendCallbackToJavascript(connectorCallbackContext, message, 0);
        }
        else
        {
            if(value.getString("refund").equals("unreferenced"))
            {
                // Unreferenced refunds carry full card details and use the key "amount";
                // referenced refunds use "refundAmount" and a uniqueRef. Both round to 2 places
                // half-even.
                CoreUnreferencedRefund refund = new CoreUnreferencedRefund(BigDecimal.valueOf(value.getDouble("amount"))
                        .setScale(2, RoundingMode.HALF_EVEN), value.getString("orderId"));
                refund.setCardHolderName(value.getString("cardHolderName"));
                refund.setCardNumber(value.getString("cardNumber"));
                refund.setCardCvv(value.getString("cardCvv"));
                refund.setCardType(value.getString("cardType"));
                refund.setExpiryDate(value.getString("expiryDate"));
                refund.setReason(value.getString("reason"));
                terminal.processUnreferencedRefund(refund);
            }
            else
            {
                CoreRefund refund = new CoreRefund(BigDecimal.valueOf(value.getDouble("refundAmount"))
                        .setScale(2, RoundingMode.HALF_EVEN));
                refund.setUniqueRef(value.getString("uniqueRef"));
                refund.setReason(value.getString("reason"));
                terminal.processRefund(refund);
            }
        }

    }

    /**
     * Without a valid token nothing is requested and no result is sent. Otherwise the result
     * arrives in onTransactionListResponse on the connector context.
     */
    private void getTransactions(JSONObject value) throws Exception {
        if(!helper.checkToken())
        {
            // Do nothing
        }
        else
        {
            int page = value.getInt("page");
            CoreTransactionFilter filter = new CoreTransactionFilter();
            // itemsPerPage arrives as a string and is parsed; non-numeric text throws into
            // execute's catch.
            filter.setResultsPerPage(Integer.parseInt(value.getString("itemsPerPage")));
            filter.setStartDate(helper.formatDateFilterTransactions(value.getString("startDate")));
            filter.setEndDate(helper.formatDateFilterTransactions(value.getString("endDate")));
            // State is matched ignoring case; any other value leaves the filter's state null.
            if(value.getString("state").equalsIgnoreCase("OPEN"))
            {
                filter.setState(CoreTransactionState.OPEN);
            }
            else if(value.getString("state").equalsIgnoreCase("CLOSED"))
            {
                filter.setState(CoreTransactionState.CLOSED);
            }
            else if(value.getString("state").equalsIgnoreCase("ALL"))
            {
                filter.setState(CoreTransactionState.ALL);
            }
            else
            {
                filter.setState(null);
            }
            terminal.getTransactions(page, filter);
        }
    }

    private void initDevice(JSONObject value, CallbackContext callbackContext) throws Exception {
        connectCallbackContext = callbackContext;
        // Device names are uppercased to match enum constants; an unknown name throws before the
        // connection context is used.
        final DeviceEnum device = DeviceEnum.valueOf(value.getString("device").toUpperCase());
        // A device that is already current is skipped unless "reconnect" is present, in which case
        // its value is ignored.
        if(!currentDevice.equals(device) ||
                value.has("reconnect"))
        {
            terminal.initDeviceWithBluetoothDeviceName(device, helper.getBluetoothAddressFromSharedPrefs(device, false));
            // Updated only after the init call returns, so a throwing call leaves the previous
            // device recorded.
            currentDevice = device;
        }
    }

    private void processSignature(JSONObject value) throws Exception
    {
        // On "cancel", the signature is cleared and submitted empty, and the throw makes execute
        // send an error that closes the JavaScript callback. Any other value submits what was
        // drawn.
        if(value.getString("signature").equals("cancel"))
        {
            signature.clearSignature();
            terminal.submitSignature(signature);
            throw new Exception();
        }
        else
        {
            terminal.submitSignature(signature);
        }
    }

    /**
     * For a fixed amount, "amount" is returned unrounded. Otherwise "amount" is a percentage of
     * originalAmount, rounded half-even to 2 places: 18 on 45.50 gives 18 × 45.5 / 100 = 8.19.
     */
    private void calcTip(CallbackContext callbackContext, JSONObject value) throws Exception {
        Double tipAmount;
        Double tipNumber = value.getDouble("amount");
        Double originalAmount = value.getDouble("originalAmount");
        if(value.getString("tipType").equals("FIXED_AMOUNT"))
        {
            tipAmount = tipNumber;
        }
        else
        {
            // new BigDecimal(double) keeps the exact binary value, so inputs such as 0.1 carry
            // tiny errors that the 2-place rounding absorbs.
            BigDecimal tipPercentage = new BigDecimal(tipNumber.doubleValue());
            BigDecimal amount = new BigDecimal(originalAmount.doubleValue());
            tipAmount = tipPercentage.multiply(amount).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_EVEN)
                    .doubleValue();
        }
        sendCallbackToJavascript(callbackContext, new JSONObject().put("tipAmount", tipAmount), 1);
    }

    /**
     * Tax is percentage × amount / 100, rounded half-even to 2 places: 8.25 on 20.00 gives 165 /
     * 100 = 1.65.
     */
    private void calcTax(CallbackContext callbackContext, JSONObject value) throws Exception {
        Double percent = value.getDouble("percentage");
        Double amount = value.getDouble("amount");
        BigDecimal taxPercentage = new BigDecimal(percent.doubleValue());
        BigDecimal amountBig = new BigDecimal(amount.doubleValue());
        Double taxAmount = taxPercentage.multiply(amountBig).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_EVEN)
                .doubleValue();
        sendCallbackToJavascript(callbackContext, new JSONObject().put("taxAmount", taxAmount), 1);
    }

    /**
     * Sends the stored token with status 1 when the helper reports it valid; otherwise a
     * placeholder text is sent with status 0, which closes the callback.
     */
    private void getSavedToken() throws Exception {
        JSONObject obj = new JSONObject();
        if(!helper.checkToken())
        {
            obj.put("token", "token not found");
            sendCallbackToJavascript(currentCallbackContext, obj, 0);
        }
        else
        {
            obj.put("token", helper.getFromSharedPreferences("token"));
            sendCallbackToJavascript(currentCallbackContext, obj, 1);
        }
    }

    /**
     * With a valid token it answers at once. Otherwise, if terminalId and secret are stored, it
     * starts the browser sign-in: onLoginUrlRetrieved opens the page and onNewIntent stores the
     * returned token. Missing settings give a SETTINGS_MISSING error that closes the callback.
     */
    private void getToken(CallbackContext callbackContext) throws Exception{
        if(!helper.checkToken())
        {
            String terminalId = helper.getAndroidSettings().getString("terminalId", "");
            String secret = helper.getAndroidSettings().getString("secret", "");

            if(!terminalId.isEmpty() && !secret.isEmpty())
            {
                connectorCallbackContext = callbackContext;
                // Look up the URL scheme from the app's string resources
                int schemeResourceId = cordova.getActivity().getResources().getIdentifier("scheme", "string", cordova.getActivity().getApplicationInfo().packageName);
                // getIdentifier returns 0 when the app has no "scheme" string; getString(0) then
                // throws Resources.NotFoundException into execute's catch.
                String scheme = cordova.getActivity().getString(schemeResourceId);
                loginStarted = true;
                terminal.requestSecuredUrl(scheme);
            }
            else
            {
                sendCallbackToJavascript(callbackContext, helper.parseError(CoreError.SETTINGS_MISSING), 0);
            }
        }
        else
        {
            JSONObject obj = new JSONObject();
            obj.put("token", helper.getFromSharedPreferences("token"));
            sendCallbackToJavascript(currentCallbackContext, obj, 1);
        }
    }

    /**
     * Status 1 sends OK and keeps the callback; 2 sends ERROR and keeps it; any other value sends
     * ERROR and closes it. A null context is silently skipped.
     */
    private void sendCallbackToJavascript(CallbackContext callbackContext, JSONObject value, int status)
    {
        if(callbackContext != null) {
            PluginResult pr;
            if (status == 1) //ok
            {
                pr = new PluginResult(PluginResult.Status.OK, value);
            } else {
                pr = new PluginResult(PluginResult.Status.ERROR, value);
            }
            if (status == 2 || status == 1) {
                pr.setKeepCallback(true);
            } else {
                pr.setKeepCallback(false);
            }
            callbackContext.sendPluginResult(pr);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the activity's intent makes getIntent return this redirect and not the intent
        // that started the app.
        cordova.getActivity().setIntent(intent);
        if (cordova.getActivity().getIntent() != null) {
            Uri data = cordova.getActivity().getIntent().getData();
            if (data != null) {
                try {
                    JSONObject redirectMessage = new JSONObject();
                    redirectMessage.put("redirect", "redirectedFromBrowser");
                    // only the redirect of a sign-in that getToken started carries the session token
                    boolean signingIn = loginStarted;
                    // Cleared before the check, so each getToken sign-in can store a token at most
                    // once. A redirect without a token, or without a pending sign-in, is reported
                    // as an error that closes the callback.
                    loginStarted = false;
                    if (data.getQueryParameter("authenticationToken") == null || !signingIn) {
                        sendCallbackToJavascript(currentCallbackContext, redirectMessage, 0);
                    } else {
                        String token = data.getQueryParameter("authenticationToken");
                        String date = data.getQueryParameter("validUntil");
                        Log.d("BribetixSDK", "Token received, Date: " + date);
                        helper.storeInSharedPreferences("token", token);
                        // The token and its expiry text are both persisted, and the token is
                        // handed to the terminal at once, so no restart is needed.
                        helper.storeInSharedPreferences("validUntilDate", date);
                        terminal.setToken(token);
                        // The result goes to currentCallbackContext, the latest JavaScript call,
                        // which is not necessarily the getToken call that began the sign-in.
                        sendCallbackToJavascript(currentCallbackContext, redirectMessage, 1);
                    }
                } catch (JSONException jsonException) {
                    currentCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }
        }
    }
}
