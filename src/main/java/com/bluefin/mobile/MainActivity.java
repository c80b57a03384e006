package com.bluefin.mobile;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app start: a Cordova activity that loads the web UI from config.xml's launch URL.
 */
public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
