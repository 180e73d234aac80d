/*
 * Starts the Capacitor bridge activity and registers the ServiceWorker and Downloader plugins with
 * the bridge.
 */
package com.zalsaria.cartable;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The anonymous ArrayList subclass fills the plugin list inline through an instance
        // initializer block.
        this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {
          {
            add(ServiceWorker.class);
            add(Downloader.class);
          }
        });

    }
}
