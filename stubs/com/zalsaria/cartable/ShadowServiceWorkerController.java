// Stand-in for the host's WebView, not the app's code: Robolectric has no WebView provider, so
// ServiceWorkerController.getInstance() throws there. This shadow hands out one controller that keeps
// the ServiceWorkerClient it is given. Registered in src/test/resources/robolectric.properties.
package com.zalsaria.cartable;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    public static ServiceWorkerClient client;

    private static final ServiceWorkerController controller = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
            client = serviceWorkerClient;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return controller;
    }
}
