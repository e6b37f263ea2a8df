package com.zaldeno.quanorex;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.quanorex.app.DeeplinkPlugin;

/**
 * The Capacitor activity that hosts the app's web content and registers the deeplink plugin.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is created in super.onCreate.
        registerPlugin(DeeplinkPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
