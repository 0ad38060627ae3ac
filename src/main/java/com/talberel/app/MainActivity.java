/*
 * Registers the app's native plugin and the printer plugin, then starts the Capacitor bridge so
 * its web code can call both.
 */
package com.talberel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge starts.
        registerPlugin(KauntaNativePlugin.class);
        registerPlugin(KauntaPrinterPlugin.class);

        super.onCreate(savedInstanceState);
    }
}
