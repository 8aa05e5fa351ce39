/*
 * Runs the Capacitor bridge activity and registers SOSPlugin ahead of super.onCreate, which sets
 * up the bridge.
 */
package com.syridor.sosalert;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SOSPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
