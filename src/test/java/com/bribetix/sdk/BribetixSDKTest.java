/*
 * Exercises the BribetixSDK Cordova plugin end to end, calling plugin.execute as the web UI would.
 * A PaymentGateway started once per class answers on the port from res/raw/corepay.properties, and
 * a CardReader attached through ReaderAttach answers reader commands. setUp builds a fresh
 * MainActivity, takes the plugin from its plugin manager and stores the terminal ID and secret, so
 * every test starts with credentials. Flows depend on order: emvSettings before sales and reader
 * init, signIn before calls needing a token, init before doTransaction. One call's results can
 * arrive later and repeatedly on its own Ui, so waits search by text.
 */
package com.bribetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bluefin.mobile.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import gateway.PaymentGateway;
import reader.CardReader;
import reader.ReaderAttach;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The plugin's actions as the web UI calls them, through the app's Cordova plugin manager, with the gateway stand-in
 * listening where the app's res/raw/corepay.properties points and the card reader stand-in attached.
 */
@RunWith(RobolectricTestRunner.class)
public class BribetixSDKTest
{
    /**
     * Settings in the key/value JSON form that setSetting takes; setUp stores both, and
     * errorsReachTheWebUi restores them after overwriting.
     */
    private static final String TERMINAL = "{\"key\":\"terminalId\",\"value\":\"2995001\"}";
    private static final String SECRET = "{\"key\":\"secret\",\"value\":\"GatewayStandInSecret1\"}";
    /**
     * A JSON fragment without braces, spliced into cardTransaction and unreferenced refund
     * arguments to pay with typed card data.
     */
    private static final String KEYED = "\"cardHolderName\":\"JANE DOE\",\"cardNumber\":\"4111111111111111\",\"cardCvv\":\"123\","
            + "\"cardType\":\"VISA\",\"expiryDate\":\"1227\"";
    /**
     * Used only to open an RFCOMM socket on a Bluetooth device, to check or force its connection
     * state.
     */
    private static final UUID SERIAL_PORT = UUID.fromString ("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Static so it lives across tests: the first setUp starts it and stopGateway ends it after the
     * class.
     */
    private static PaymentGateway gateway;
    /**
     * Counter for next(), so each order ID within a run is distinct.
     */
    private static int order;
    private final CardReader reader = new CardReader("SN-31", "4.2");
    private Application app;
    private ActivityController<MainActivity> activity;
    private BribetixSDK plugin;
    /**
     * Set by connectNomad and checked after the activity is destroyed.
     */
    private BluetoothDevice nomad;

    /** Records what the plugin sends back to one web UI call: "OK message" or "ERROR message". */
    private static final class Ui extends CallbackContext
    {
        /**
         * Results in arrival order; one call can collect several, such as prompts followed by a
         * final answer.
         */
        final List<String> results = new ArrayList<String> ();

        Ui ()
        {
            // No web view is given, since sendPluginResult is overridden and forwards nothing.
            super ("test", null);
        }

        @Override
        public synchronized void sendPluginResult (PluginResult result)
        {
            // getStatus returns an int, so it is compared with OK's ordinal; any other status,
            // NO_RESULT included, is recorded as ERROR.
            results.add ((result.getStatus () == PluginResult.Status.OK.ordinal () ? "OK " : "ERROR ") + result.getMessage ());
        }

        /**
         * Synchronized with sendPluginResult because results may arrive from other threads while a
         * test polls; returns the first result containing the text, or null.
         */
        synchronized String find (String text)
        {
            for (String result : results)
            {
                if (result.contains (text))
                {
                    return result;
                }
            }
            return null;
        }
    }

    @Before
    public void setUp () throws Exception
    {
        app = RuntimeEnvironment.getApplication ();
        shadowOf (app).grantPermissions (Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // Only the first test starts the gateway; later ones reuse it until stopGateway.
        if (gateway == null)
        {
            // the gateway takes the port the app's settings file names
            Resources resources = app.getResources ();
            Properties urls = new Properties ();
            // getIdentifier resolves the raw resource named corepay at runtime; only the port of
            // its terminalUrl is passed to PaymentGateway.start.
            urls.load (resources.openRawResource (resources.getIdentifier ("corepay", "raw", app.getPackageName ())));
            gateway = PaymentGateway.start (new URL (urls.getProperty ("terminalUrl")).getPort ());
        }
        activity = Robolectric.buildActivity (MainActivity.class).setup ();
        CordovaWebView appView = ReflectionHelpers.getField (activity.get (), "appView");
        // The plugin is looked up by its registered name in the new activity's plugin manager, so
        // each test gets its own instance.
        plugin = (BribetixSDK) appView.getPluginManager ().getPlugin ("BribetixSDK");
        // An empty search text is contained in every result, so these only wait for the first
        // answer and require it to be OK.
        ok (exec ("setSetting", "[" + TERMINAL + "]"), "");
        ok (exec ("setSetting", "[" + SECRET + "]"), "");
    }

    @After
    public void tearDown ()
    {
        // Destroying the activity ends its plugin; the Bluetooth chip-sale test shows this
        // disconnects a connected reader.
        activity.pause ().stop ().destroy ();
    }

    @AfterClass
    public static void stopGateway ()
    {
        gateway.stop ();
        gateway = null;
    }

    private Ui exec (String action, String args) throws Exception
    {
        Ui ui = new Ui ();
        // Each call gets its own Ui, so results sent later for this action land on the returned
        // object.
        plugin.execute (action, new JSONArray (args), ui);
        return ui;
    }

    /** Runs the main looper, while the gateway and the reader answer, until the call got a result holding the text. */
    private static String await (Ui ui, String text) throws InterruptedException
    {
        // Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round;
        // results are never removed, so repeated waits can match the same result.
        for (int i = 0; i < 1000; i++)
        {
            shadowOf (Looper.getMainLooper ()).idle ();
            String found = ui.find (text);
            if (found != null)
            {
                return found;
            }
            Thread.sleep (10);
        }
        fail ("no " + text + " in " + ui.results);
        return null;
    }

    private static JSONObject ok (Ui ui, String text) throws Exception
    {
        String result = await (ui, text);
        assertTrue (result, result.startsWith ("OK "));
        // Parses JSON only when '{' follows the "OK " prefix: "OK {\"token\":\"t\"}" gives an
        // object, "OK OK" gives null.
        return result.length () > 3 && result.charAt (3) == '{' ? new JSONObject (result.substring (3)) : null;
    }

    private static void error (Ui ui, String text) throws Exception
    {
        String result = await (ui, text);
        assertTrue (result, result.startsWith ("ERROR "));
    }

    private static String next ()
    {
        return "order-" + System.nanoTime () + "-" + ++order;
    }

    private Ui emvSettings () throws Exception
    {
        // The wait text checks that the terminal's currency is USD; errorsReachTheWebUi shows that
        // a keyed sale without these settings fails with errorCurrencyNotSupported.
        Ui ui = exec ("emvSettings", "[]");
        ok (ui, "\"currency\":\"USD\"");
        return ui;
    }

    /** Signs in as the user would: the app opens the sign-in page, whose redirect comes back to the app. */
    private Ui signIn () throws Exception
    {
        emvSettings ();
        Ui ui = exec ("getToken", "[]");
        Intent browser = null;
        // Polls until the plugin has started an activity: the browser intent for the sign-in page.
        for (int i = 0; i < 1000 && browser == null; i++)
        {
            shadowOf (Looper.getMainLooper ()).idle ();
            browser = shadowOf (activity.get ()).getNextStartedActivity ();
            Thread.sleep (10);
        }
        assertEquals (Intent.ACTION_VIEW, browser.getAction ());
        HttpURLConnection page = (HttpURLConnection) new URL (browser.getDataString ()).openConnection ();
        // Redirects are not followed, so the 302's Location, a link back into the app, can be
        // handed to the activity as a new intent.
        page.setInstanceFollowRedirects (false);
        assertEquals (302, page.getResponseCode ());
        activity.newIntent (new Intent (Intent.ACTION_VIEW, Uri.parse (page.getHeaderField ("Location"))));
        // The pending getToken call completes only after that link arrives, with a result
        // mentioning redirectedFromBrowser.
        ok (ui, "redirectedFromBrowser");
        return ui;
    }

    /** Connects the Bluetooth reader as the user picks it from the scan; returns the init call. */
    private Ui connectNomad () throws Exception
    {
        nomad = ReaderAttach.bluetooth (reader, "Nomad 7", "00:11:22:33:44:55");
        emvSettings ();
        Ui ui = exec ("init", "[{\"device\":\"nomad\"}]");
        // init first answers with the scanned device names; submitBTDevice picks one by index, and
        // the connection result arrives on the init call, not on submitBTDevice's.
        ok (ui, "{\"devices\":[\"Nomad 7\"]}");
        exec ("submitBTDevice", "[{\"device\":0}]");
        ok (ui, "\"connected\":\"Nomad\"");
        return ui;
    }

    private Ui chipSale (String amount, CardReader.Verification verification, String... applications) throws Exception
    {
        reader.setCard (new CardReader.Card ("4761739001010010", "2712", "DOE/JANE", verification, applications));
        // amount is spliced into the JSON unquoted, so it must be a number literal; the sale
        // prompts for a card, then reports it detected.
        Ui ui = exec ("doTransaction", "[{\"amount\":" + amount + ",\"orderId\":\"" + next () + "\"}]");
        ok (ui, "cardInsertSwipe");
        ok (ui, "cardDetected");
        return ui;
    }

    private String transactions () throws Exception
    {
        // Asks for page 1 with 50 items, empty date bounds and state ALL.
        Ui ui = exec ("getTransactions", "[{\"page\":1,\"itemsPerPage\":\"50\",\"startDate\":\"\",\"endDate\":\"\",\"state\":\"ALL\"}]");
        return ok (ui, "transactions").toString ();
    }

    @Test
    public void settingActionsStoreAndList () throws Exception
    {
        // A boolean stored through setSetting comes back from getSetting and getAllSettings as the
        // string "true".
        ok (exec ("setSetting", "[{\"key\":\"enableEmv\",\"value\":true}]"), "");
        assertEquals ("true", ok (exec ("getSetting", "[{\"key\":\"enableEmv\"}]"), "enableEmv").getString ("value"));
        // getAllSettings answers each requested key as an object with val; device also carries a
        // values map from constant name to display name, with six entries.
        JSONObject all = ok (exec ("getAllSettings", "[{\"terminalId\":{},\"secret\":{},\"device\":{},\"enableEmv\":{}}]"), "device");
        assertEquals ("2995001", all.getJSONObject ("terminalId").getString ("val"));
        assertEquals ("true", all.getJSONObject ("enableEmv").getString ("val"));
        JSONObject devices = all.getJSONObject ("device").getJSONObject ("values");
        assertEquals ("Walker", devices.getString ("WALKER"));
        assertEquals ("Nomad", devices.getString ("NOMAD"));
        assertEquals (6, devices.length ());
    }

    @Test
    public void calculationsAndOrientation () throws Exception
    {
        // PERCENTAGE takes amount as a percent of originalAmount, so 15% of 20 is 3.0;
        // FIXED_AMOUNT returns amount itself, 2.5.
        assertEquals (3.0, ok (exec ("calcTip", "[{\"amount\":15,\"originalAmount\":20,\"tipType\":\"PERCENTAGE\"}]"), "tipAmount")
                .getDouble ("tipAmount"), 0);
        assertEquals (2.5, ok (exec ("calcTip", "[{\"amount\":2.5,\"originalAmount\":20,\"tipType\":\"FIXED_AMOUNT\"}]"), "tipAmount")
                .getDouble ("tipAmount"), 0);
        // 10 percent of 25 gives 2.5.
        assertEquals (2.5, ok (exec ("calcTax", "[{\"percentage\":10,\"amount\":25}]"), "taxAmount").getDouble ("taxAmount"), 0);
        error (exec ("adjustOrientation", "[]"), "Staying put!");
    }

    @Test
    public void emvSettingsAndSignInKeepTheToken () throws Exception
    {
        JSONObject settings = ok (emvSettings (), "USD");
        assertEquals ("Sales tax", settings.getJSONArray ("taxes").getJSONObject (0).getString ("name"));
        // a link into the app that no sign-in started brings no token
        activity.newIntent (new Intent (Intent.ACTION_VIEW, Uri.parse ("bluefinmobile://?authenticationToken=foreign&validUntil=2030-01-01T00:00:00")));
        // getSavedToken still fails, so the app link above stored no token.
        error (exec ("getSavedToken", "[]"), "token not found");
        signIn ();
        String token = ok (exec ("getSavedToken", "[]"), "token").getString ("token");
        // The token is kept in the token_prefs shared preferences under the key token.
        assertEquals (token, app.getSharedPreferences ("token_prefs", Context.MODE_PRIVATE).getString ("token", null));
        // a valid token is handed out without a new sign-in
        assertEquals (token, ok (exec ("getToken", "[]"), "token").getString ("token"));
    }

    @Test
    public void keyedSaleRefundsListAndUpdates () throws Exception
    {
        signIn ();
        // A keyed sale of 20 answers with code A and a uniqueRef that later calls refer to.
        JSONObject sale = ok (exec ("cardTransaction", "[{\"amount\":20,\"orderId\":\"" + next () + "\"," + KEYED + "}]"), "uniqueRef");
        assertEquals ("A", sale.getString ("code"));
        String ref = sale.getString ("uniqueRef");
        // A referenced refund of 5 against that sale returns its own uniqueRef and amount 5.
        JSONObject refund = ok (exec ("refund", "[{\"refund\":\"referenced\",\"refundAmount\":5,\"uniqueRef\":\"" + ref
                + "\",\"reason\":\"damaged\"}]"), "uniqueRef");
        assertEquals ("A", refund.getString ("code"));
        assertEquals (5, refund.getDouble ("amount"), 0);
        // An unreferenced refund takes card data and an order ID instead of a uniqueRef.
        ok (exec ("refund", "[{\"refund\":\"unreferenced\",\"amount\":3,\"orderId\":\"" + next () + "\"," + KEYED
                + ",\"reason\":\"return\"}]"), "\"code\":\"A\"");
        assertTrue (transactions ().contains (ref));
        // update and updateTipAndTax answer with an empty JSON object; the created tax then
        // appears in emvSettings.
        ok (exec ("update", "[{\"email\":\"jane@example.com\",\"mobile\":\"\",\"uniqueRef\":\"" + ref + "\"}]"), "{}");
        ok (exec ("updateTipAndTax", "[{\"settingCreate\":[{\"tax\":{\"name\":\"City tax\",\"percentage\":1.5}}],"
                + "\"settingUpdate\":[],\"settingDelete\":[]}]"), "{}");
        assertTrue (ok (exec ("emvSettings", "[]"), "USD").toString ().contains ("City tax"));
    }

    @Test
    public void audioReaderCancelsSwipesPrintsAndAutoConfigures () throws Exception
    {
        // The reader is attached as an audio device before init, so the audio init finds it.
        ReaderAttach.audio (reader, app);
        emvSettings ();
        Ui connection = exec ("init", "[{\"device\":\"walker\"}]");
        JSONObject connected = ok (connection, "\"connected\":\"Walker\"");
        // info and msr come back as strings: swipe and "true" for this reader.
        assertEquals ("swipe", connected.getString ("info"));
        assertEquals ("true", connected.getString ("msr"));

        // With no card set the sale waits for a swipe; cancelTransaction then ends this pending
        // call with the cancelled error.
        Ui cancelled = exec ("doTransaction", "[{\"amount\":12.5,\"orderId\":\"" + next () + "\"}]");
        ok (cancelled, "cardSwipe");
        exec ("cancelTransaction", "[]");
        error (cancelled, "{\"ERROR\":\"cancelled\"}");

        // Verification NONE keeps this swipe sale free of a signature step, so it goes from
        // detection through authorisation to code A.
        reader.setCard (new CardReader.Card ("4761739001010010", "2712", "DOE/JANE", CardReader.Verification.NONE));
        Ui sale = exec ("doTransaction", "[{\"amount\":12.5,\"orderId\":\"" + next () + "\"}]");
        ok (sale, "cardSwipeDetected");
        ok (sale, "authorising");
        assertEquals (12.5, ok (sale, "\"code\":\"A\"").getDouble ("amount"), 0);

        ok (exec ("print", "[{\"receipt\":\"Thank you\"}]"), "{}");
        // ISO-8859-1 maps each byte to one char, so the printed bytes can be checked as text: a
        // fixed control prefix, then the receipt text.
        String printed = new String (reader.printed (), StandardCharsets.ISO_8859_1);
        assertTrue (printed.startsWith ("\u001B@\u001Dv0"));
        assertTrue (printed.contains ("Thank you"));

        // startAutoConfig answers at once with 0% progress, while completion is reported on the
        // init call's Ui.
        ok (exec ("startAutoConfig", "[]"), "{\"progress\":\"0%\"}");
        ok (connection, "autoConfigCompleted");

        ok (exec ("setDebug", "[{\"debug\":\"true\"}]"), "OK");
        JSONArray about = ok (exec ("getAboutInformation", "[]"), "sdkVersion").getJSONArray ("devices");
        assertTrue (about.toString (), about.toString ().contains ("serialNumber: SN-31"));
    }

    @Test
    public void bluetoothChipSaleWithApplicationChoiceAndSignature () throws Exception
    {
        Ui connection = connectNomad ();
        // The connection result is read from the init call after stripping the "OK " prefix.
        JSONObject connected = new JSONObject (connection.find ("\"connected\":\"Nomad\"").substring (3));
        assertEquals ("Nomad 7", connected.getString ("bluetoothID"));
        assertEquals ("emv", connected.getString ("info"));

        Ui sale = chipSale ("30", CardReader.Verification.SIGNATURE, "A0000000031010=VISA CREDIT", "A0000000032010=VISA DEBIT");
        // Two applications make the sale ask for a choice by label; index 1 picks the second.
        ok (sale, "{\"applications\":[\"VISA CREDIT\",\"VISA DEBIT\"]}");
        exec ("submitApplication", "[{\"application\":1}]");
        ok (sale, "authorising");
        ok (sale, "{\"signature\":\"required\"}");
        // The touch calls draw a stroke from (10,10) to (60,25) before the signature is submitted
        // as done.
        exec ("startTouch", "[{\"x\":\"10\",\"y\":\"10\"}]");
        exec ("moveTouch", "[{\"x\":\"60\",\"y\":\"25\"}]");
        exec ("upTouch", "[]");
        exec ("signature", "[{\"signature\":\"done\"}]");
        assertEquals (30, ok (sale, "\"code\":\"A\"").getDouble ("amount"), 0);

        // the app's end releases the reader
        activity.pause ().stop ().destroy ();
        // isConnected is checked on a socket from the same device and port.
        assertFalse (nomad.createRfcommSocketToServiceRecord (SERIAL_PORT).isConnected ());
        // A live activity is built again so tearDown has one to destroy.
        activity = Robolectric.buildActivity (MainActivity.class).setup ();
    }

    @Test
    public void reconnectGoesStraightToTheStoredReader () throws Exception
    {
        connectNomad ();
        ReaderAttach.bluetooth (reader, "Nomad 7", "00:11:22:33:44:55");
        Ui ui = exec ("init", "[{\"device\":\"nomad\",\"reconnect\":\"true\"}]");
        assertEquals ("Nomad 7", ok (ui, "\"connected\":\"Nomad\"").getString ("bluetoothID"));
        // No device list was sent, so the stored reader was connected without a scan.
        assertEquals (null, ui.find ("Nomad 7\"]"));
    }

    @Test
    public void tokenExpiresAndCredentialsAreRequired () throws Exception
    {
        Context tokens = app;
        tokens.getSharedPreferences ("token_prefs", Context.MODE_PRIVATE).edit ().putString ("token", "old")
                .putString ("validUntilDate", "2020-01-01T00:00:00").commit ();
        error (exec ("getSavedToken", "[]"), "token not found");
        assertEquals ("", tokens.getSharedPreferences ("token_prefs", Context.MODE_PRIVATE).getString ("token", null));
        // Without a valid token the refund fails with errorAuthenticationToken.
        error (exec ("refund", "[{\"refund\":\"referenced\",\"refundAmount\":1,\"uniqueRef\":\"UR1\",\"reason\":\"r\"}]"),
                "errorAuthenticationToken");
        tokens.getSharedPreferences ("token_prefs", Context.MODE_PRIVATE).edit ().putString ("token", "new")
                .putString ("validUntilDate", "2999-01-01T00:00:00").commit ();
        assertEquals ("new", ok (exec ("getSavedToken", "[]"), "token").getString ("token"));

        // Unlike the token, the secret lives in the default shared preferences; without it
        // getAllSettings answers with an error naming the key.
        PreferenceManager.getDefaultSharedPreferences (app).edit ().remove ("secret").commit ();
        Ui all = exec ("getAllSettings", "[{\"terminalId\":{},\"secret\":{},\"device\":{}}]");
        error (all, "\"error\":\"secret\"");
    }

    @Test
    public void deviceDefaultsToTheFirstSupportedOne () throws Exception
    {
        String request = "[{\"device\":{}}]";
        // With no device stored, getAllSettings answers WALKER and also stores it.
        assertEquals ("WALKER", ok (exec ("getAllSettings", request), "device").getJSONObject ("device").getString ("val"));
        assertEquals ("WALKER", PreferenceManager.getDefaultSharedPreferences (app).getString ("device", null));
        ok (exec ("setSetting", "[{\"key\":\"device\",\"value\":\"SPM2\"}]"), "");
        assertEquals ("SPM2", ok (exec ("getAllSettings", request), "device").getJSONObject ("device").getString ("val"));
        // NODEVICE is not kept as the answer: the device falls back to WALKER.
        ok (exec ("setSetting", "[{\"key\":\"device\",\"value\":\"NODEVICE\"}]"), "");
        assertEquals ("WALKER", ok (exec ("getAllSettings", request), "device").getJSONObject ("device").getString ("val"));
    }

    @Test
    public void errorsReachTheWebUi () throws Exception
    {
        // a sale needs the terminal's settings first
        error (exec ("cardTransaction", "[{\"amount\":20,\"orderId\":\"" + next () + "\"," + KEYED + "}]"), "errorCurrencyNotSupported");
        ok (exec ("setSetting", "[{\"key\":\"secret\",\"value\":\"wrong\"}]"), "");
        // A wrong secret yields errorIncorrectSettingsSecret; next, with the secret still wrong,
        // terminal 404 yields errorIncorrectSettingsTerminal.
        error (exec ("emvSettings", "[]"), "errorIncorrectSettingsSecret");
        ok (exec ("setSetting", "[{\"key\":\"terminalId\",\"value\":\"404\"}]"), "");
        error (exec ("emvSettings", "[]"), "errorIncorrectSettingsTerminal");
        ok (exec ("setSetting", "[" + TERMINAL + "]"), "");
        ok (exec ("setSetting", "[" + SECRET + "]"), "");
        signIn ();
        String ref = ok (exec ("cardTransaction", "[{\"amount\":20,\"orderId\":\"" + next () + "\"," + KEYED + "}]"), "uniqueRef")
                .getString ("uniqueRef");
        // Refunding 25 against the sale of 20 is refused as invalidRefundsAmount.
        error (exec ("refund", "[{\"refund\":\"referenced\",\"refundAmount\":25,\"uniqueRef\":\"" + ref + "\",\"reason\":\"r\"}]"),
                "invalidRefundsAmount");

        // reader errors
        error (exec ("init", "[{\"device\":\"nodevice\",\"reconnect\":true}]"), "errorDeviceNotSupported");
        connectNomad ();
        Ui sale = chipSale ("8", CardReader.Verification.NONE, "A0000000031010=VISA CREDIT", "A0000000032010=VISA DEBIT");
        ok (sale, "applications");
        // Index 7 is out of range for two applications, so the sale ends with inputInvalid.
        exec ("submitApplication", "[{\"application\":7}]");
        error (sale, "{\"ERROR\":\"inputInvalid\"}");

        // the stored reader is connected without a choice, and one that cannot be reached is an error
        BluetoothDevice refusing = ReaderAttach.bluetooth (reader, "SPm2 1", "00:11:22:33:44:66");
        // Closing a socket on the device beforehand makes the later connection attempt fail.
        refusing.createRfcommSocketToServiceRecord (SERIAL_PORT).close ();
        // spm2_bluetooth_address in token_prefs holds the stored reader's name, which init uses
        // instead of offering a scan.
        app.getSharedPreferences ("token_prefs", Context.MODE_PRIVATE).edit ().putString ("spm2_bluetooth_address", "SPm2 1").commit ();
        Ui failed = exec ("init", "[{\"device\":\"spm2\"}]");
        error (failed, "{\"connected\":\"errorDevice\"}");
    }

    @Test
    public void declinedSalesAreNotCompleted () throws Exception
    {
        emvSettings ();
        // At 10.51 the gateway answers code D for a keyed sale, and the chip sale at that amount
        // is declined too.
        JSONObject keyed = ok (exec ("cardTransaction", "[{\"amount\":10.51,\"orderId\":\"" + next () + "\"," + KEYED + "}]"), "code");
        assertEquals ("D", keyed.getString ("code"));

        connectNomad ();
        Ui sale = chipSale ("10.51", CardReader.Verification.NONE, "A0000000031010=VISA CREDIT");
        ok (sale, "authorising");
        error (sale, "{\"ERROR\":\"declined\"}");
        // A declined sale never sends a uniqueRef.
        assertEquals (null, sale.find ("uniqueRef"));
    }

    @Test
    public void clearedSignatureReversesTheSale () throws Exception
    {
        signIn ();
        connectNomad ();
        Ui sale = chipSale ("40", CardReader.Verification.SIGNATURE, "A0000000031010=VISA CREDIT");
        ok (sale, "{\"signature\":\"required\"}");
        exec ("startTouch", "[{\"x\":\"10\",\"y\":\"10\"}]");
        exec ("moveTouch", "[{\"x\":\"60\",\"y\":\"25\"}]");
        // Clearing the strokes before submitting makes the cancelled signature an error, and the
        // sale then reports reversalAttempting.
        exec ("clearSignature", "[]");
        error (exec ("signature", "[{\"signature\":\"cancel\"}]"), "Error");
        ok (sale, "reversalAttempting");
        String list = "";
        // The reversal reaches the list asynchronously, so the list is polled up to 100 times at
        // 20 ms.
        for (int i = 0; i < 100 && !list.contains ("REVERSAL"); i++)
        {
            Thread.sleep (20);
            list = transactions ();
        }
        assertTrue (list, list.contains ("\"transactionType\":\"REVERSAL\""));
        // The reversed sale never reported a uniqueRef.
        assertFalse (sale.results.toString (), sale.find ("uniqueRef") != null);
    }
}
