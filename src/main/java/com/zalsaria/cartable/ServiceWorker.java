package com.zalsaria.cartable;

import android.os.Build;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

@NativePlugin()
public class ServiceWorker extends Plugin {

    private ServiceWorkerController swController;

    @Override
    public void load() {

        // ServiceWorkerController requires API 24
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // ServiceWorkerController only exists from API 24, so older devices skip the
            // interceptor.
            return;
        }

        // Registers the ServiceWorker request interceptor
        shouldInterceptRequest();
    }

	/**
     * Route the ServiceWorker requests through the bridge's local server
     *
     */
    public void shouldInterceptRequest() {

        // Process-wide singleton; setting a client replaces any previous one for every service
        // worker.
        swController = ServiceWorkerController.getInstance();

        // Intercept requests from default ServiceWorker
        swController.setServiceWorkerClient(new ServiceWorkerClient() {

            // Service worker fetches never reach the WebView's own client, so without this hook
            // they would bypass the bridge's local server.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                // Send the requests to the local server for processing
                return bridge.getLocalServer().shouldInterceptRequest(request);
            }
        });
    }
}
