/*
 * Checks that a fully set-up main activity has registered both named plugins on its bridge and
 * loaded the local root page into the WebView.
 */
package com.zalsaria.cartable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithBothPluginsAndLoadsTheLocalPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        // Looking a plugin up by name and reading its instance fails here unless the activity
        // registered it.
        assertNotNull(bridge.getPlugin("ServiceWorker").getInstance());
        assertNotNull(bridge.getPlugin("Downloader").getInstance());
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
