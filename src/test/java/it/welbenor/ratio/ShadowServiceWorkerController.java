/*
 * Every getInstance call builds a new anonymous ServiceWorkerController, so Capacitor's startup
 * request for one succeeds in tests.
 */
package it.welbenor.ratio;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's WebView provider, which Robolectric lacks: Capacitor asks it for the
 * service worker controller at start. It takes the client and serves no service worker.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // No settings object is offered, so nothing here configures service workers.
                return null;
            }

            // The client passed in is dropped, so no service worker request ever reaches it.
            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
