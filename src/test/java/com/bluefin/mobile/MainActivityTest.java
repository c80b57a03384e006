/*
 * Starts MainActivity under Robolectric and checks, through its private launchUrl and appView
 * fields, that the Cordova web view loaded the asset index page and has a plugin manager.
 */
package com.bluefin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app start: MainActivity reads config.xml and loads its launch URL.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startsWithConfigAndLaunchUrl()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // launchUrl is read by reflection and must equal the WebView's last loaded URL.
        String launchUrl = ReflectionHelpers.getField(activity, "launchUrl");
        assertEquals("file:///android_asset/www/index.html", launchUrl);
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        WebView webView = (WebView) appView.getView();
        assertEquals(launchUrl, Shadows.shadowOf(webView).getLastLoadedUrl());
        assertNotNull(appView.getPluginManager());
    }
}
