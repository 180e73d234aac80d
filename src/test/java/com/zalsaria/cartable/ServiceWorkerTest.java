/*
 * Captures the service worker client that the main activity registers at setup, through the
 * controller shadow's static field. It then sends that client requests directly. Local URLs must
 * be served as local pages, and other hosts must be left to the WebView.
 */
package com.zalsaria.cartable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceWorkerTest {

    /**
     * Builds a bare GET request that has only a URL, no headers, and no main-frame, redirect or
     * gesture flags.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void serviceWorkerRequestsAreAnsweredByTheLocalServer() throws Exception {
        // The field is static and survives between tests, so it is cleared first; a client left
        // over from another test would hide a failure to register one.
        ShadowServiceWorkerController.client = null;
        Robolectric.buildActivity(MainActivity.class).setup();

        WebResourceResponse page = ShadowServiceWorkerController.client
            .shouldInterceptRequest(get("http://localhost/index.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Cartable</h1>"));

        // A null response tells the WebView to fetch the request itself, so remote scripts bypass
        // the local server.
        assertNull(ShadowServiceWorkerController.client.shouldInterceptRequest(get("https://example.org/sw.js")));
    }
}
