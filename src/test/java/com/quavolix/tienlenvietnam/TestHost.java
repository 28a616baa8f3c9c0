/*
 * Host parts that Robolectric lacks and Capacitor's bridge needs: a WebView package and a service
 * worker controller. start() builds MainActivity the way the launcher does.
 */
package com.quavolix.tienlenvietnam;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Holds only static helpers; the private constructor stops it from being instantiated.
 */
final class TestHost {

  private TestHost() {}

  static ActivityController<MainActivity> start() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    // The WebView package has to be registered before the activity is built, so that lookups of
    // the current WebView package during bridge setup find one.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // setup() runs the activity through create, start and resume, so the bridge and WebView exist
    // when this returns.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    public static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          // The controller only has to exist; a caller that asks for the settings gets null, and
          // the client setter does nothing.
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
