/*
 * Hosts the Capacitor bridge with the ChlgNearby plugin and passes permission results on to it.
 */
package org.drabelio.app;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the bridge from the registered plugins.
        registerPlugin(ChlgNearbyPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChlgNearbyPlugin.onPermissionResult(requestCode, grantResults);
    }
}
