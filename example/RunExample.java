package example;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bluefin.mobile.MainActivity;

import gateway.PaymentGateway;

import reader.CardReader;
import reader.ReaderAttach;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The run example: plays the web UI's part. It starts MainActivity under Robolectric with the gateway and
 * reader stand-ins, sends each plugin call of the JSON file named by -Dsession through Cordova's bridge as
 * cordova.js would, and prints every callback (its status and message) in order. Steps with "user" play the
 * user's hands: "signIn" follows the sign-in URL the app opened and hands its redirect back to the app;
 * "bluetoothReader" puts the reader stand-in in range as a bonded device (again to put it back in range),
 * "audioReader" plugs it into the jack, "card" gives it a card.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample
{
    private static final String ORIGIN = "file:///android_asset/www/index.html";

    private final CardReader reader = new CardReader("RS-0001", "1.0.0");
    private CordovaBridge bridge;
    private int secret;

    @Test
    public void run() throws Exception
    {
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("session",
                "example/session.json"))), StandardCharsets.UTF_8));
        // the gateway stand-in listens where the app's settings file (res/raw/corepay.properties) points
        Application app = RuntimeEnvironment.getApplication();
        Properties urls = new Properties();
        urls.load(app.getResources().openRawResource(app.getResources().getIdentifier("corepay", "raw", app.getPackageName())));
        PaymentGateway gateway = PaymentGateway.start(new URL(urls.getProperty("terminalUrl")).getPort());
        // the user allows what the app asks for
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CordovaWebView appView = ReflectionHelpers.getField(controller.get(), "appView");
        bridge = ReflectionHelpers.getField(appView.getEngine(), "bridge");
        secret = Integer.parseInt(bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0"));
        for (int i = 0; i < steps.length(); i++)
        {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("action"))
            {
                System.out.println("> " + step.getString("action") + " " + step.optJSONArray("args"));
                String call = new JSONArray().put(secret).put("BribetixSDK").put(step.getString("action"))
                        .put("BribetixSDK" + i).toString();
                // what the plugin answers at once comes back with the call, as cordova.js gets it
                print(bridge.promptOnJsPrompt(ORIGIN, String.valueOf(step.optJSONArray("args")), "gap:" + call));
            }
            else
            {
                System.out.println("> user: " + step);
                switch (step.getString("user"))
                {
                    case "signIn":
                        Intent browse = Shadows.shadowOf(controller.get()).getNextStartedActivity();
                        HttpURLConnection page = (HttpURLConnection) new URL(browse.getDataString()).openConnection();
                        page.setInstanceFollowRedirects(false);
                        String redirect = page.getHeaderField("Location");
                        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
                        break;
                    case "bluetoothReader":
                        ReaderAttach.bluetooth(reader, step.getString("name"), step.getString("address"));
                        break;
                    case "audioReader":
                        ReaderAttach.audio(reader, controller.get());
                        break;
                    case "card":
                        JSONArray apps = step.optJSONArray("applications");
                        String[] applications = new String[apps == null ? 0 : apps.length()];
                        for (int a = 0; a < applications.length; a++)
                        {
                            applications[a] = apps.getString(a);
                        }
                        reader.setCard(new CardReader.Card(step.getString("number"), step.getString("expiry"),
                                step.getString("name"), CardReader.Verification.valueOf(step.getString("verification")),
                                applications));
                        break;
                }
            }
            printCallbacks(step.optLong("wait", 1500));
        }
        controller.pause().stop().destroy();
        gateway.stop();
    }

    /**
     * Runs the main looper and prints what the app sends back until it has been quiet for the given time.
     */
    private void printCallbacks(long quietMillis) throws Exception
    {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMillis)
        {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (print(bridge.promptOnJsPrompt(ORIGIN, "", "gap_poll:" + secret)))
            {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    /**
     * Prints each callback of the bridge's packed messages; tells whether there was any.
     */
    private static boolean print(String packed)
    {
        boolean any = false;
        while (packed != null && !packed.isEmpty())
        {
            // each message: its length, a space, then S|F, keepCallback, status, callbackId, payload
            int space = packed.indexOf(' ');
            int end = space + 1 + Integer.parseInt(packed.substring(0, space));
            String message = packed.substring(space + 1, end);
            packed = packed.substring(end);
            String[] parts = message.substring(2).split(" ", 3);
            String payload = parts.length > 2 ? parts[2] : "";
            System.out.println("  " + parts[1] + " " + (message.charAt(0) == 'S' ? "OK" : "ERROR") + " "
                    + (payload.startsWith("s") ? payload.substring(1) : payload));
            any = true;
        }
        return any;
    }
}
