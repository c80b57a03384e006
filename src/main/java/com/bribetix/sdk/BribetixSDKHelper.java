/*
 * Connects a Cordova/Ionic plugin to the payment SDK by keeping state in two Android preference
 * stores and turning SDK events into JSON objects or string maps for plugin callbacks. The private
 * "token_prefs" file holds the auth token, its expiry text and each reader's last Bluetooth name
 * or address. connectedDevice writes the Bluetooth entries and getBluetoothAddressFromSharedPrefs
 * reads them back, while checkToken and checkValidTokenDate decide whether the token is kept and
 * clear it through resetSharedPreferences if not. The default preference store holds user
 * settings: setSetting writes them, and getSetting and getAllSettings read them and reply through
 * the given CallbackContext. createJsonBasedOnMessage, parseError and parseDeviceError map SDK
 * enums to short message codes and return null for anything they do not map, so callers must check
 * for null.
 */
package com.bribetix.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceEnum;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a support class that provides internal logic support for the communication between Cordova/Ionic and SDK.
 *
 */
public class BribetixSDKHelper
{
  /**
   * Supplies both preference stores used below; every preference method dereferences it, so it
   * must be non-null before any of them runs.
   */
  private Context context;

  public BribetixSDKHelper (Context context) {this.context = context;}

  /**
   * Same text as the terminalId and secret keys that getAllSettings checks as literals in the
   * default preference store.
   */
  public static final String SECRET = "secret";
  public static final String TERMINAL_ID = "terminalId";
  /**
   * Keys in the private token_prefs file, not in the default settings store. TOKEN_PROPERTY and
   * DATE_PROPERTY are cleared together by resetSharedPreferences, and the Bluetooth keys are
   * written by connectedDevice.
   */
  public static final String TOKEN_PROPERTY = "token";
  public static final String DATE_PROPERTY = "validUntilDate";
  public static final String NOMAD_BLUETOOTH_ADDRESS_PROPERTY = "nomad_bluetooth_device_address";
  public static final String NOMAD_BLUETOOTH_NAME_PROPERTY = "nomad_bluetooth_name";
  public static final String BLUEPAD_BLUETOOTH_PROPERTY = "bluepad_bluetooth_address";
  public static final String SPM2_BLUETOOTH_PROPERTY = "spm2_bluetooth_address";
  public static final String DSPREAD_BLUETOOTH_ADDRESS_PROPERTY = "dspread_bluetooth_address";
  public static final String DSPREAD_BLUETOOTH_NAME_PROPERTY = "dspread_bluetooth_name";

  public static final String ACTION_SET_SETTING = "setSetting";
  public static final String ACTION_GET_SETTING = "getSetting";
  public static final String ACTION_GET_ALL_SETTINGS = "getAllSettings";

  public static final String ACTION_SUBMIT_APPLICATION = "submitApplication";
  public static final String ACTION_GET_TOKEN = "getToken";
  public static final String ACTION_CARD_TRANSACTIONS = "cardTransaction";
  public static final String ACTION_DO_TRANSACTION = "doTransaction";
  public static final String ACTION_CANCEL_TRANSACTION = "cancelTransaction";
  public static final String ACTION_SUBMIT_BTDEVICE = "submitBTDevice";
  public static final String ACTION_ABOUT = "getAboutInformation";
  public static final String ACTION_PRINT = "print";
  public static final String ACTION_SIGNATURE = "signature";
  public static final String ACTION_UPDATE = "update";
  public static final String ACTION_REFUND = "refund";
  public static final String ACTION_GET_TRANSACTIONS = "getTransactions";
  public static final String ACTION_EMV_SETTINGS = "emvSettings";
  public static final String ACTION_START_AUTO_CONFIG = "startAutoConfig";
  public static final String ACTION_GET_SAVED_TOKEN = "getSavedToken";
  public static final String ACTION_CLEAR_DEVICE_SETTINGS = "clearDeviceInfo";
  public static final String ACTION_CALC_TAX = "calcTax";
  public static final String ACTION_CALC_TIP = "calcTip";
  public static final String ACTION_UPDATE_TIP_AND_TAX = "updateTipAndTax";
  public static final String ACTION_BLUETOOTH_ADDRESS = "getBluetoothAddress";
  public static final String ACTION_INIT = "init";

  public static final String START_TOUCH = "startTouch";
  public static final String MOVE_TOUCH = "moveTouch";
  public static final String UP_TOUCH = "upTouch";
  public static final String CLEAR_SIGNATURE = "clearSignature";
  public static final String ADJUST_ORIENTATION = "adjustOrientation";
  public static final String SET_DEBUG = "setDebug";

  public static final String TAG = "BribetixSDK";
  /**
   * Name of the private preference file shared by getFromSharedPreferences and
   * storeInSharedPreferences; the setting methods use the default store instead, so a key written
   * in one store is not seen through the other.
   */
  public static final String TOKEN_PREFERENCES = "token_prefs";


  /**
   * Checks if the token received existing valid in shared preferences.
   *
   * @return token validity result
   */
  public boolean checkToken ()
  {
    String token = "";
    boolean hasToken = false;
    boolean validToken = false;
    // An absent token reads as an empty string, so this returns false without touching the stored
    // date; only a present token whose date check fails causes both entries to be cleared.
    token = getFromSharedPreferences (TOKEN_PROPERTY);
    //if we have a saved token check that date is valid
    if (!token.isEmpty ())
    {
      // checkValidTokenDate re-reads the date itself; a missing, unparsable or past date all give
      // false here and lead to the reset below, so the next call finds no token at all.
      validToken = checkValidTokenDate ();
      if (validToken) {hasToken = true;}
      else
      {
        //destroy
        resetSharedPreferences ();
      }
    }
    return hasToken;
  }

  /**
   * Returns the list of saved keys for a JSON
   *
   * @param jsonSettings settings in JSON format
   */
  public List<String> returnKeysFromJson (JSONObject jsonSettings)
  {
    // Copies the key names into a new list, so a caller can add keys to the object while looping
    // over the list (getAllSettings adds "error") without the new keys being visited.
    List<String> arrayList = new ArrayList<String> ();
    Iterator<String> keys = jsonSettings.keys ();
    while (keys.hasNext ())
    {
      String key = keys.next ();
      arrayList.add (key);
    }
    return arrayList;
  }

  /**
   * Retrieves a stored value, from Shared Preferences, given the key as input
   *
   * @param propertyName key for saved property to be retrieved
   * @return the information corresponding to the key
   */
  public String getFromSharedPreferences (String propertyName)
  {
    // Reads only the private token_prefs file; getString falls back to an empty string when the
    // key is absent, so callers test isEmpty rather than null.
    SharedPreferences settings = context.getSharedPreferences (TOKEN_PREFERENCES, Context.MODE_PRIVATE);
    String propertyValue = settings.getString (propertyName, "");
    if (propertyValue.isEmpty ())
    {
      Log.d (TAG, "token/date not found.");
      propertyValue = "";
    }
    else {Log.d (TAG, "token/date  found.");}
    return propertyValue;
  }

  /**
   * Retrieves the stored bluetooth address, or name, of the given device
   *
   * @param device        device to look up
   * @param isNameRequest whether the stored name is requested instead of the address
   * @return the stored value, or null if none is stored
   */
  public String getBluetoothAddressFromSharedPrefs (DeviceEnum device, boolean isNameRequest)
  {
    // NOMAD and DSPREAD keep a name and an address under separate keys chosen by isNameRequest,
    // while BLUEPAD and SPM2 keep one key and ignore the flag. Each case reads the preference
    // twice, once to test for empty and once to return it; an empty or absent entry, or any other
    // device, falls through to the null below.
    switch (device)
    {
      case NOMAD:
        if (isNameRequest)
        {
          if (!getFromSharedPreferences (NOMAD_BLUETOOTH_NAME_PROPERTY).isEmpty ())
          {
            return getFromSharedPreferences (NOMAD_BLUETOOTH_NAME_PROPERTY);
          }
        }
        else
        {
          if (!getFromSharedPreferences (NOMAD_BLUETOOTH_ADDRESS_PROPERTY).isEmpty ())
          {
            return getFromSharedPreferences (NOMAD_BLUETOOTH_ADDRESS_PROPERTY);
          }
        }

        break;
      case BLUEPAD:
        if (!getFromSharedPreferences (BLUEPAD_BLUETOOTH_PROPERTY).isEmpty ())
        {
          return getFromSharedPreferences (BLUEPAD_BLUETOOTH_PROPERTY);
        }
        break;
      case SPM2:
        if (!getFromSharedPreferences (SPM2_BLUETOOTH_PROPERTY).isEmpty ())
        {
          return getFromSharedPreferences (SPM2_BLUETOOTH_PROPERTY);
        }
        break;
      case DSPREAD:
        if (isNameRequest)
        {
          if (!getFromSharedPreferences (DSPREAD_BLUETOOTH_NAME_PROPERTY).isEmpty ())
          {
            return getFromSharedPreferences (DSPREAD_BLUETOOTH_NAME_PROPERTY);
          }
        }
        else
        {
          if (!getFromSharedPreferences (DSPREAD_BLUETOOTH_ADDRESS_PROPERTY).isEmpty ())
          {
            return getFromSharedPreferences (DSPREAD_BLUETOOTH_ADDRESS_PROPERTY);
          }
        }

        break;
      default:
        break;
    }
    // Callers get null rather than an empty string when nothing is stored, unlike
    // getFromSharedPreferences.
    return null;
  }

  /**
   * Stores a new value in Shared Preferences, given a key and value as input
   *
   * @param propertyName  key for property to be stored
   * @param propertyValue information which needs to be stored
   */
  public void storeInSharedPreferences (String propertyName, String propertyValue)
  {
    // apply updates the in-memory preferences at once and writes to disk in the background, so a
    // following getFromSharedPreferences sees the new value immediately; no write result is
    // reported back.
    SharedPreferences settings = context.getSharedPreferences (TOKEN_PREFERENCES, Context.MODE_PRIVATE);
    Log.i (TAG, "Saving token/date " + propertyName);
    SharedPreferences.Editor editor = settings.edit ();
    editor.putString (propertyName, propertyValue);
    editor.apply ();
  }

  /**
   * Check if the current token is still valid
   *
   * @return if date has passed or not
   */
  public boolean checkValidTokenDate ()
  {
    boolean tokenStillValid = false;
    // An empty stored date skips parsing and the method returns false.
    String tokenValidUntilDateString = getFromSharedPreferences (DATE_PROPERTY);
    if (!tokenValidUntilDateString.isEmpty ())
    {
      try
      {
        // Locale.ENGLISH fixes the number rules used for parsing regardless of the device locale;
        // the time zone is still the device default, so the expiry is read as local time.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        // parse(String) reads from the start and may stop before the end, so trailing text after
        // the seconds, such as fractional seconds or a zone suffix, is ignored; text it cannot
        // parse at all throws, is caught below and leaves the result false.
        Date tokenValidUntilDate = simpleDateFormat.parse (tokenValidUntilDateString);
        Date currentDate = new Date ();
        Log.d (TAG, "current date " + currentDate);
        // Valid only while now is strictly before the expiry: an expiry one minute ahead gives a
        // negative compareTo and true, while an expiry one minute behind, or exactly now, gives
        // false.
        if (currentDate.compareTo (tokenValidUntilDate) < 0)
        {
          Log.d (TAG, "token still valid");
          tokenStillValid = true;
        }

      }
      catch (Exception e) {}
    }

    return tokenStillValid;
  }

  /**
   * Clears the stored token and token date
   *
   */
  public void resetSharedPreferences ()
  {
    // Writes empty strings instead of removing the keys; since getFromSharedPreferences treats
    // empty as absent, checkToken then returns false. Each write is a separate apply.
    storeInSharedPreferences (TOKEN_PROPERTY, "");
    storeInSharedPreferences (DATE_PROPERTY, "");
  }

  /**
   * Default preference store holding the user settings, separate from the token_prefs file;
   * getAllSettings and setSetting reach it through here, while getSetting fetches it directly.
   */
  public SharedPreferences getAndroidSettings ()
  {
    return PreferenceManager.getDefaultSharedPreferences (context);
  }

  /**
   * Retrieves a settings value(@param) for a particular setting
   *
   * @param args             parameters of the overall realized action
   * @param callbackContext, where to send the result
   */
  public void getSetting (JSONArray args, CallbackContext callbackContext) throws JSONException
  {
    // args[0] must be an object with a string "key"; otherwise JSONException propagates and no
    // result is sent.
    String key = args.getJSONObject (0).getString ("key");
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences (context);
    JSONObject returnValue = new JSONObject ();
    returnValue.put ("key", key);
    // getAll returns values of any stored type, so a boolean or number is turned into text by
    // String.valueOf and trimmed, e.g. a stored " 42 " comes back as "42". A missing key gives an
    // empty value, and the status is OK in both cases.
    if (settings.getAll ().get (key) != null)
    {
      returnValue.put ("value", String.valueOf (settings.getAll ().get (key)).trim ());
    }
    else
    {
      returnValue.put ("value", "");
    }
    callbackContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, returnValue));
  }

  /**
   * Retrieves all the settings; and appropriate default values
   *
   * @param callbackContext, where to send the result
   */
  public void getAllSettings (JSONArray args, CallbackContext callbackContext, AndroidTerminal androidTerminal)
          throws JSONException
  {
    // settingsMissing is set only when terminalId or secret has no stored value. It turns the whole
    // reply into an ERROR result, with "error" naming the last such key found. All other keys are
    // still filled in before the reply is sent.
    boolean settingsMissing = false;
    // args[0] is a template object whose top-level keys name settings; each entry is changed in
    // place, gaining a "val" from storage or a default, and the same object is sent back.
    SharedPreferences settings = getAndroidSettings ();
    JSONObject jsonSettings = args.getJSONObject (0);
    List<String> keys = returnKeysFromJson (jsonSettings);
    // The supported devices come as a LinkedHashMap, so the first key in its iteration order
    // becomes the default device when none is stored or the stored one is no longer supported.
    LinkedHashMap<String, String> availableDevices = androidTerminal.listSupportedDevices ();
    JSONObject devicesJson = new JSONObject ();
    String defaultDeviceValue = null;
    for (String deviceName : availableDevices.keySet ())
    {
      // Every supported device name and its value is copied, so the client receives the full
      // current option list.
      devicesJson.put (deviceName, availableDevices.get (deviceName));
      if (defaultDeviceValue == null)
      {
        //store default value
        defaultDeviceValue = deviceName;
      }
    }
    // The template must contain a "device" object, or JSONException propagates before any reply is
    // sent; its "values" field is replaced with the current device map.
    JSONObject itemDeviceJson = jsonSettings.getJSONObject ("device");
    itemDeviceJson.put ("values", devicesJson);

    for (int i = 0; i < keys.size (); i++)
    {
      String key = keys.get (i);
      // countryCode holds one object per country; a country is flagged favourite only when the
      // default store holds the string "true" under that country's own code, which setSetting
      // writes for selected countries. Any exception here is caught, so a malformed entry leaves
      // earlier countries already flagged and the loop moves on.
      if (key.equals ("countryCode"))
      {
        try
        {
          JSONObject itemCountriesJson = jsonSettings.getJSONObject (key);
          Iterator<String> innerKeys = itemCountriesJson.keys ();
          while (innerKeys.hasNext ())
          {
            String innerKey = innerKeys.next ();
            if (itemCountriesJson.get (innerKey) instanceof JSONObject)
            {
              JSONObject countryJSON = (JSONObject) itemCountriesJson.get (innerKey);
              Object storedValue = settings.getAll ().get (innerKey);
              String val = null;
              if (storedValue != null) {val = storedValue.toString ();}
              if (val != null && val.equals ("true"))
              {
                countryJSON.put ("favourite", val);
                itemCountriesJson.put (innerKey, countryJSON);
              }
            }
          }
          jsonSettings.put (key, itemCountriesJson);
        }
        catch (Exception e) {}
      }
      else
      {
        // Stored values of any type are turned to text, so a stored boolean is reported as "true"
        // or "false".
        Object storedValue = settings.getAll ().get (key);
        String val = null;
        if (storedValue != null) {val = storedValue.toString ();}
        if (key.equals ("device"))
        {
          // ignore a stored device that is no longer supported
          if (val != null && !availableDevices.containsKey (val))
          {
            val = null;
          }
        }
        // Outside the countryCode branch, a key's template entry must be a JSON object whenever a
        // value is stored or a default applies; otherwise getJSONObject throws and the exception
        // leaves the method without a reply.
        if (val != null)
        {
          JSONObject itemJson = jsonSettings.getJSONObject (key);
          itemJson.put ("val", val);
          jsonSettings.put (key, itemJson);
        }
        else
        {
          // Only these keys get special handling when nothing usable is stored; any other unset
          // key is left without a val.
          switch (key)
          {
            case "terminalId":
              settingsMissing = true;
              jsonSettings.put ("error", key);
              break;
            case "secret":
              settingsMissing = true;
              jsonSettings.put ("error", key);
              break;
            case "useOrderId":
              // useOrderId and enableEmv take the template's defaultValue and also store it as a
              // string, so later calls find a stored value and skip this branch; a missing
              // defaultValue makes JSONException leave the method.
              JSONObject itemJsonOrderId = jsonSettings.getJSONObject (key);
              itemJsonOrderId.put ("val", jsonSettings.getJSONObject (key).get ("defaultValue"));
              jsonSettings.put (key, itemJsonOrderId);
              SharedPreferences.Editor editor = settings.edit ();
              editor.putString ("useOrderId", itemJsonOrderId.getString ("defaultValue"));
              editor.apply ();
              Log.d (TAG, "defaultValue : " + jsonSettings.getJSONObject (key).get ("defaultValue"));
              break;
            case "enableEmv":
              JSONObject itemJsonEmv = jsonSettings.getJSONObject (key);
              itemJsonEmv.put ("val", jsonSettings.getJSONObject (key).get ("defaultValue"));
              jsonSettings.put (key, itemJsonEmv);
              SharedPreferences.Editor editor2 = settings.edit ();
              editor2.putString ("enableEmv", itemJsonEmv.getString ("defaultValue"));
              editor2.apply ();
              Log.d (TAG, "defaultValue : " + jsonSettings.getJSONObject (key).get ("defaultValue"));
              break;
            case "device":
              // With no supported devices defaultDeviceValue stays null, so the device entry gets
              // no val and nothing is stored. Otherwise the first listed device is reported and
              // stored: with devices A then B and nothing stored, val becomes "A", and a stored
              // "C" that is not in the list is also replaced by "A".
              if (!availableDevices.isEmpty ())
              {
                //add the default value to settings for device
                JSONObject itemJsonDevice = jsonSettings.getJSONObject (key);
                itemJsonDevice.put ("val", defaultDeviceValue);
                jsonSettings.put (key, itemJsonDevice);
                SharedPreferences.Editor editor3 = settings.edit ();
                editor3.putString ("device", defaultDeviceValue);
                editor3.apply ();
                Log.d (TAG, "defaultValue: " + defaultDeviceValue);
              }
              break;
            default:
              break;
          }
        }
      }
    }
    // A missing terminalId or secret only changes the status to ERROR; the payload is the same
    // filled template either way.
    if (!settingsMissing)
    {
      callbackContext.sendPluginResult (new PluginResult (PluginResult.Status.OK, jsonSettings));
    }
    else {callbackContext.sendPluginResult (new PluginResult (PluginResult.Status.ERROR, jsonSettings));}
  }

  /**
   * Stores one setting from args[0] in the default store. The key "countries" expects a value
   * object with selectedOptions and notSelected arrays, and each country code becomes its own
   * preference holding "true" or "false", which getAllSettings reads for countryCode favourites.
   * Any other key stores its value as a string. All puts share one editor and take effect together
   * at apply, so a JSONException thrown before apply leaves storage unchanged and sends no reply.
   */
  public void setSetting (JSONArray args, CallbackContext callbackContext) throws JSONException
  {
    SharedPreferences settings = getAndroidSettings ();
    SharedPreferences.Editor editor = settings.edit ();
    String key = args.getJSONObject (0).getString ("key");
    if (key.equals ("countries"))
    {
      JSONObject countryList = args.getJSONObject (0).getJSONObject ("value");
      JSONArray selectedCountries = countryList.getJSONArray ("selectedOptions");
      for (int i = 0; i < selectedCountries.length (); i++)
      {
        String countryCode = selectedCountries.getString (i);
        // A code listed in both arrays ends up "false", because notSelected is written after
        // selectedOptions in the same editor.
        editor.putString (countryCode, "true");
      }
      JSONArray notSelectedCountries = countryList.getJSONArray ("notSelected");
      for (int i = 0; i < notSelectedCountries.length (); i++)
      {
        String countryCode = notSelectedCountries.getString (i);
        editor.putString (countryCode, "false");
      }
    }
    else
    {
      String value = args.getJSONObject (0).getString ("value");
      editor.putString (key, value);
    }
    editor.apply ();

    callbackContext.sendPluginResult (new PluginResult (PluginResult.Status.OK));
  }

  /**
   * Communicates a connection to a device
   *
   * @param deviceEnum, connected device
   * @param details,    extra details
   * @return the connection message as JSON - Object data type
   */
  public JSONObject connectedDevice (DeviceEnum deviceEnum, HashMap<String, String> details)
  {
    JSONObject message = null;
    try
    {
      // Any exception, including one from a null details map or a null device, is caught below and
      // makes the method return null instead of a message.
      message = new JSONObject ();
      String bluetoothID = details.get ("bluetoothID");
      // Bluetooth identity is stored only when bluetoothID is present. NOMAD and DSPREAD save
      // bluetoothID as the name and an optional bluetoothAddress as the address, while BLUEPAD and
      // SPM2 save bluetoothID under their single key, matching what
      // getBluetoothAddressFromSharedPrefs reads back. Other devices store nothing but still echo
      // bluetoothID.
      if (bluetoothID != null)
      {
        if (deviceEnum.equals (DeviceEnum.NOMAD))
        {
          if (details.get ("bluetoothAddress") != null)
          {
            storeInSharedPreferences (NOMAD_BLUETOOTH_ADDRESS_PROPERTY, details.get ("bluetoothAddress"));
          }
          storeInSharedPreferences (NOMAD_BLUETOOTH_NAME_PROPERTY, bluetoothID);
        }
        else if (deviceEnum.equals (DeviceEnum.BLUEPAD))
        {
          storeInSharedPreferences (BLUEPAD_BLUETOOTH_PROPERTY, bluetoothID);
        }
        else if (deviceEnum.equals (DeviceEnum.SPM2))
        {
          storeInSharedPreferences (SPM2_BLUETOOTH_PROPERTY, bluetoothID);
        }
        else if (deviceEnum.equals (DeviceEnum.DSPREAD))
        {
          if (details.get ("bluetoothAddress") != null)
          {
            storeInSharedPreferences (DSPREAD_BLUETOOTH_ADDRESS_PROPERTY, details.get ("bluetoothAddress"));
          }
          storeInSharedPreferences (DSPREAD_BLUETOOTH_NAME_PROPERTY, bluetoothID);
        }
        message.put ("bluetoothID", bluetoothID);
      }
      // isSupportedNfc and msr are copied only when present, the first under the name supportNFC.
      String supportNFC = details.get ("isSupportedNfc");
      if (supportNFC != null)
      {
        message.put ("supportNFC", supportNFC);
      }
      message.put ("connected", deviceEnum.getDisplayName ());
      // WALKER and RAMBLER are reported as swipe readers; every other device, including one
      // without a bluetoothID, is reported as emv.
      if (deviceEnum.equals (DeviceEnum.WALKER) || deviceEnum.equals (DeviceEnum.RAMBLER))
      {
        message.put ("info", "swipe");
      }
      else
      {
        message.put ("info", "emv");
      }
      String supportMSR = details.get ("msr");
      if (supportMSR != null)
      {
        message.put ("msr", supportMSR);
      }
    }
    catch (Exception e)
    {
      message = null;
    }
    return message;
  }

  /**
   * Communicates a disconnection from of a device
   *
   * @param deviceEnum , disconnected device
   * @return the disconnection message as JSON - Object data type
   */
  public JSONObject disConnectedDevice (DeviceEnum deviceEnum)
  {
    JSONObject message = null;
    try
    {
      // The "connected" field carries the device display name here as well, so this message alone
      // does not say whether the device connected or disconnected; a null device is caught and
      // gives null.
      message = new JSONObject ();
      message.put ("connected", deviceEnum.getDisplayName ());
    }
    catch (Exception e) {message = null;}
    return message;
  }

  /**
   * Creates response for a transaction or connection status
   *
   * @param result , retrieved status
   * @param message, message to be communicated
   * @return the response message, or null for an unhandled status
   */
  public HashMap<String, String> createJsonBasedOnMessage (CoreMessage result, JSONObject message)
  {
    // Writes into the caller's message and returns the callback routing, where callbackType is
    // "transaction" or "connection" and success is text. Progress prompts use update_message,
    // transaction failures use ERROR, connection states use connected, and auto-config or scan
    // events use message. A null result or message throws inside the try and gives null, as does
    // any status that is not listed.
    HashMap<String, String> hashMap = null;
    try
    {
      hashMap = new HashMap<String, String> ();
      // success is "false" only for REMOVE_CARD, DECLINED, TRANSACTION_CANCELLED_BY_USER,
      // DEVICE_NOT_CONNECTED and POWA_DISCONNECTED; retry prompts such as INVALID_PIN_ENTERED
      // still report "true".
      switch (result)
      {
        case ENTER_PIN:
          message.put ("update_message", "enterPin");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case CARD_DETECTED:
          message.put ("update_message", "cardDetected");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case INSERT_OR_TAP_CARD:
          message.put ("update_message", "tapCard");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        // INSERT_OR_SWIPE, REINSERT_OR_SWIPE and CARD_INSERT_SWIPE all send cardInsertSwipe, so
        // the client cannot tell them apart.
        case INSERT_OR_SWIPE:
          message.put ("update_message", "cardInsertSwipe");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case INSERT_CARD:
          message.put ("update_message", "insertCard");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case REINSERT_OR_SWIPE:
          message.put ("update_message", "cardInsertSwipe");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case REMOVE_CARD:
          message.put ("ERROR", "removeCard");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "false");
          break;
        case DEVICE_INITIALISING:
          message.put ("connected", "Device");
          hashMap.put ("callbackType", "connection");
          hashMap.put ("success", "true");
          break;
        case DECLINED:
          message.put ("ERROR", "declined");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "false");
          break;
        case PLEASE_WAIT:
          message.put ("update_message", "pleaseWait");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        // PIN_OK and PIN_ENTRY_SUCCESSFUL both send pinOk.
        case PIN_OK:
          message.put ("update_message", "pinOk");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case AUTHORISING:
          message.put ("update_message", "authorising");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case CARD_SWIPE_DETECTED:
          message.put ("update_message", "cardSwipeDetected");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case CARD_SWIPE:
          message.put ("update_message", "cardSwipe");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case CARD_INSERT_SWIPE:
          message.put ("update_message", "cardInsertSwipe");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case TRANSACTION_CANCELLED_BY_USER:
          message.put ("ERROR", "cancelled");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "false");
          break;
        case DEVICE_NOT_CONNECTED:
          message.put ("connected", "notConnected");
          hashMap.put ("callbackType", "connection");
          hashMap.put ("success", "false");
          break;
        case CARD_ACCEPTED:
          message.put ("update_message", "cardAccepted");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case CARD_REQUIRES_CHIP_READ:
          message.put ("update_message", "cardRequiresChipRead");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case SWIPE_AGAIN_PLEASE:
          message.put ("update_message", "swipeAgainPlease");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case INVALID_CARD_PLEASE_TRY_AGAIN:
          message.put ("update_message", "invalidCardTryAgain");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case INVALID_PIN_ENTERED:
          message.put ("update_message", "incorrectPin");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case INVALID_PIN_ENTERED_LAST_ATTEMPT:
          message.put ("update_message", "lastPinTry");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case PIN_ENTRY_SUCCESSFUL:
          message.put ("update_message", "pinOk");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case TAP_CARD_AGAIN:
          message.put ("update_message", "tapCardAgain");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case PIN_REQUIRED:
          message.put ("update_message", "pinRequired");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case POWA_CONNECTED:
          message.put ("connected", "Powa");
          hashMap.put ("callbackType", "connection");
          hashMap.put ("success", "true");
          break;
        case POWA_DISCONNECTED:
          // The disconnect uses the same connected value as POWA_CONNECTED; only success differs.
          message.put ("connected", "Powa");
          hashMap.put ("callbackType", "connection");
          hashMap.put ("success", "false");
          break;
        case AUTO_CONFIG_COMPLETED:
          message.put ("message", "autoConfigCompleted");
          hashMap.put ("callbackType", "connection");
          hashMap.put ("success", "true");
          break;
        case SCAN_STOPPED:
          message.put ("message", "scanStopped");
          hashMap.put ("callbackType", "connection");
          hashMap.put ("success", "true");
          break;
        case SENDING_TRANSACTION:
          message.put ("update_message", "sendingTransaction");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        case REVERSAL_ATTEMPTING:
          message.put ("update_message", "reversalAttempting");
          hashMap.put ("callbackType", "transaction");
          hashMap.put ("success", "true");
          break;
        // An unlisted status returns null and leaves message unchanged, so callers must check
        // before routing.
        default:
          hashMap = null;
          break;
      }
    }
    catch (Exception e)
    {
      hashMap = null;
    }
    return hashMap;
  }

  /**
   * Communicates to the client side app the error that had occurred
   *
   * @param errorEnum, error that occurred
   * @return the error message as JSON - Object data type, or null for an unhandled error
   */
  public JSONObject parseError (CoreError errorEnum)
  {
    // Unlike the other two mappers this builds a fresh object holding just an ERROR code and
    // returns no routing map; a null errorEnum is caught and gives null.
    JSONObject message = null;
    try
    {
      message = new JSONObject ();
      switch (errorEnum)
      {
        case ERROR_AUTHENTICATION_TOKEN:
          message.put ("ERROR", "errorAuthenticationToken");
          break;
        case ERROR_CURRENCY_NOT_SUPPORTED:
          message.put ("ERROR", "errorCurrencyNotSupported");
          break;
        case ERROR_SERVER:
          message.put ("ERROR", "errorServer");
          break;
        case ERROR_JSON:
          message.put ("ERROR", "errorJson");
          break;
        case ERROR_NETWORK:
          message.put ("ERROR", "errorNetwork");
          break;
        case ERROR_TRANSACTION:
          message.put ("ERROR", "errorTransaction");
          break;
        case ERROR_TIMEOUT:
          message.put ("ERROR", "errorTimeout");
          break;
        case INCORRECT_SETTINGS:
          message.put ("ERROR", "errorIncorrectSettings");
          break;
        case INCORRECT_SETTINGS_TERMINAL:
          message.put ("ERROR", "errorIncorrectSettingsTerminal");
          break;
        case INCORRECT_SETTINGS_SECRET:
          message.put ("ERROR", "errorIncorrectSettingsSecret");
          break;
        case CANT_REFUND_TRANSACTION:
          message.put ("ERROR", "cantRefundTransaction");
          break;
        case ERROR_UNKNOWN:
          message.put ("ERROR", "errorUnknown");
          break;
        case ERROR_CONNECTION:
          message.put ("ERROR", "errorConnection");
          break;
        case DECRYPTION_FAILED_DEVICE_NOT_REGISTERED:
          message.put ("ERROR", "deviceNotRegistered");
          break;
        case SETTINGS_MISSING:
          message.put ("ERROR", "settingsMissing");
          break;
        case ERROR_ORDER_ALREADY_PROCESSED:
          message.put ("ERROR", "orderAlreadyProcessed");
          break;
        case USER_DOESNT_HAVE_ASSOCIATED_PRIVILEGE:
          message.put ("ERROR", "noPrivilege");
          break;
        case RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND:
          message.put ("ERROR", "urlNotDefined");
          break;
        case TERMINAL_DOES_NOT_ALLOW_CHP:
          message.put ("ERROR", "chpNotAllowed");
          break;
        case VALIDATION_LIMIT_REACHED:
          message.put ("ERROR", "validationLimitReached");
          break;
        case INVALID_REFUND_AMOUNT:
          message.put ("ERROR", "invalidRefundsAmount");
          break;
        case UNREFERENCED_REFUND_SHOULD_BE_ENABLED:
          message.put ("ERROR", "unreferencedShouldBeEnabled");
          break;
        case TAX_AMOUNT_MUST_BE_GREATER_THAN_ZERO:
          message.put ("ERROR", "invalidTaxAmount");
          break;
        case TIP_AMOUNT_MUST_BE_GREATER_THAN_ZERO:
          message.put ("ERROR", "invalidTipAmount");
          break;
        case VALIDATION_ERROR:
          message.put ("ERROR", "validationError");
          break;
        // Unmapped errors return null.
        default:
          message = null;
          break;
      }
    }
    catch (Exception e) {message = null;}
    return message;
  }

  /**
   * Communicates to the client side app the error that had occurred with a designated device
   *
   * @param errorEnum, device error that occurred
   * @param message,   message to be filled with the error
   * @return the callback details, or null for an unhandled error
   */
  public HashMap<String, String> parseDeviceError (CoreDeviceError errorEnum, JSONObject message)
  {
    // Fills the caller's message and returns only callbackType, with no success entry, unlike
    // createJsonBasedOnMessage. WRONG_DEVICE, AUTO_CONFIG_ERROR, COMM_LINK_UNINITIALIZED,
    // INVALID_FUNCTION_IN_CURRENT_MODE and ERROR_DEVICE_NOT_SUPPORTED route to connection; every
    // other mapped error routes to transaction under the ERROR key.
    HashMap<String, String> hashMap = null;
    try
    {
      hashMap = new HashMap<String, String> ();
      switch (errorEnum)
      {
        case WRONG_DEVICE:
          message.put ("connected", "errorDevice");
          hashMap.put ("callbackType", "connection");
          break;
        case UNSUPPORTED_CARD_TYPE:
          message.put ("ERROR", "errorUnsupportedCard");
          hashMap.put ("callbackType", "transaction");
          break;
        case TIMEOUT:
          message.put ("ERROR", "errorTimeoutDevice");
          hashMap.put ("callbackType", "transaction");
          break;
        case TERMINATED:
          message.put ("ERROR", "terminated");
          hashMap.put ("callbackType", "transaction");
          break;
        case CANCEL:
          // CANCEL and several card-read failures below collapse to the generic errorTransaction
          // code, so the client sees one value for all of them.
          message.put ("ERROR", "errorTransaction");
          hashMap.put ("callbackType", "transaction");
          break;
        case CARD_BLOCKED:
          message.put ("ERROR", "cardBlocked");
          hashMap.put ("callbackType", "transaction");
          break;
        case DECLINED:
          message.put ("ERROR", "declined");
          hashMap.put ("callbackType", "transaction");
          break;
        case ICC_CARD_REMOVED:
          message.put ("ERROR", "removedCard");
          hashMap.put ("callbackType", "transaction");
          break;
        case CAPK_FAIL:
          message.put ("ERROR", "errorTransaction");
          hashMap.put ("callbackType", "transaction");
          break;
        case SELECT_APK_FAIL:
          message.put ("ERROR", "errorTransaction");
          hashMap.put ("callbackType", "transaction");
          break;
        case APPLICATION_BLOCKED:
          message.put ("ERROR", "errorTransaction");
          hashMap.put ("callbackType", "transaction");
          break;
        case CARD_NOT_SUPPORTED:
          message.put ("ERROR", "errorUnsupportedCard");
          hashMap.put ("callbackType", "transaction");
          break;
        case DEVICE_ERROR:
          message.put ("ERROR", "deviceError");
          hashMap.put ("callbackType", "transaction");
          break;
        case CONDITION_NOT_SATISFIED:
          message.put ("ERROR", "errorTransaction");
          hashMap.put ("callbackType", "transaction");
          break;
        case INVALID_ICC_DATA:
          message.put ("ERROR", "errorTransaction");
          hashMap.put ("callbackType", "transaction");
          break;
        case MISSING_MANDATORY_DATA:
          message.put ("ERROR", "errorTransaction");
          hashMap.put ("callbackType", "transaction");
          break;
        case NOT_ICC:
          message.put ("ERROR", "errorUnsupportedCard");
          hashMap.put ("callbackType", "transaction");
          break;
        case NO_EMV_APPS:
          message.put ("ERROR", "errorTransaction");
          hashMap.put ("callbackType", "transaction");
          break;
        case INVALID_CARD:
          message.put ("ERROR", "invalidCard");
          hashMap.put ("callbackType", "transaction");
          break;
        case NETWORK_NOT_AVAILABLE:
          message.put ("ERROR", "networkNotAvailable");
          hashMap.put ("callbackType", "transaction");
          break;
        case TRANSACTION_DENIED:
          message.put ("ERROR", "transactionDenied");
          hashMap.put ("callbackType", "transaction");
          break;
        case PIN_FAILED:
          message.put ("ERROR", "incorrectPin");
          hashMap.put ("callbackType", "transaction");
          break;
        case TRANSACTION_CANCELLED:
          message.put ("ERROR", "cancelled");
          hashMap.put ("callbackType", "transaction");
          break;
        case TRANSACTION_ABORTED:
          message.put ("ERROR", "transactionAborted");
          hashMap.put ("callbackType", "transaction");
          break;
        case TRANSACTION_ERROR:
          message.put ("ERROR", "errorTransaction");
          hashMap.put ("callbackType", "transaction");
          break;
        case SWIPE_FAILED:
          message.put ("ERROR", "swipeFailed");
          hashMap.put ("callbackType", "transaction");
          break;
        case AUTO_CONFIG_ERROR:
          message.put ("connected", "autoConfigError");
          hashMap.put ("callbackType", "connection");
          break;
        case COMM_LINK_UNINITIALIZED:
          message.put ("connected", "commLinkUninitialised");
          hashMap.put ("callbackType", "connection");
          break;
        case INVALID_FUNCTION_IN_CURRENT_MODE:
          message.put ("connected", "invalidFunctionInCurrentMode");
          hashMap.put ("callbackType", "connection");
          break;
        case ERROR_DEVICE_NOT_SUPPORTED:
          // This case writes update_message rather than connected or ERROR, so a client that looks
          // only at those keys will not see it.
          message.put ("update_message", "errorDeviceNotSupported");
          hashMap.put ("callbackType", "connection");
          break;
        case UNKNOWN:
          message.put ("ERROR", "errorUnknown");
          hashMap.put ("callbackType", "transaction");
          break;
        case INTERRUPTED:
          message.put ("ERROR", "errorTransactionInterrupted");
          hashMap.put ("callbackType", "transaction");
          break;
        case INPUT_INVALID:
          message.put ("ERROR", "inputInvalid");
          hashMap.put ("callbackType", "transaction");
          break;
        case INPUT_INVALID_FORMAT:
          message.put ("ERROR", "inputInvalid");
          hashMap.put ("callbackType", "transaction");
          break;
        // Unmapped errors return null, and a null errorEnum or message is caught above with the
        // same result.
        default:
          hashMap = null;
          break;
      }
    }
    catch (Exception e) {hashMap = null;}
    return hashMap;
  }

  /**
   * Format the date in the correct way, for the core
   *
   * @param dateToBeFormatted - date that has to be formatted
   * @return the date
   */
  public String formatDateFilterTransactions (String dateToBeFormatted)
  {
    // Both formatters use the default locale and time zone, unlike checkValidTokenDate, which
    // fixes Locale.ENGLISH.
    SimpleDateFormat initialFormatter = new SimpleDateFormat ("yyyy-MM-dd");
    SimpleDateFormat expectedFormatter = new SimpleDateFormat ("dd-MM-yyyy:HH:mm:ss:SSS");
    String dateToBeReturned = "";
    // Null or empty input returns an empty string, as does text whose start cannot be parsed as
    // yyyy-MM-dd.
    if (dateToBeFormatted != null && !dateToBeFormatted.equals (""))
    {
      Date date;
      try
      {
        date = initialFormatter.parse (dateToBeFormatted);
        // The input has no time part, so it parses to local midnight and the time fields come out
        // as 00:00:00:000; input YYYY-MM-DD becomes DD-MM-YYYY:00:00:00:000.
        dateToBeReturned = expectedFormatter.format (date);
      }
      catch (ParseException e) {}
    }
    return dateToBeReturned;
  }
}
