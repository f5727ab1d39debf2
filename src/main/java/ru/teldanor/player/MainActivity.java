/*
 * Capacitor's host activity; the plugin is registered before super.onCreate, which builds the
 * bridge that loads registered plugins.
 */
package ru.teldanor.player;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(DAGCarModePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
