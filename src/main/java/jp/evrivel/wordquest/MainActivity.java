package jp.evrivel.wordquest;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Launcher activity: the Capacitor bridge with the native tab bar plug-in.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the bridge is built in onStart.
        registerPlugin(TabBarPlugin.class);
        // Comes after registerPlugin so the plug-in is already known when the bridge is built.
        super.onCreate(savedInstanceState);
    }
}
