/*
 * Hosts the web app in a Capacitor activity. It registers the native plugin, then configures the
 * WebView. It reapplies edge-to-edge immersive window settings on create, on resume and whenever
 * focus returns.
 */
package com.quavolix.tienlenvietnam;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, which builds the bridge that needs to know the plugin.
    registerPlugin(DinhThapNativePlugin.class);
    super.onCreate(savedInstanceState);

    applyEdgeToEdgeImmersive();
    try {
      // Remote debugging is disabled; failures while configuring the WebView are swallowed.
      WebView.setWebContentsDebuggingEnabled(false);
      if (getBridge() != null && getBridge().getWebView() != null) {
        WebView wv = getBridge().getWebView();
        // Matches the decor background colour set in applyEdgeToEdgeImmersive.
        wv.setBackgroundColor(Color.parseColor("#09111F"));
        WebSettings s = wv.getSettings();
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Khoá truy cập nội dung/file thô.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
      }
    } catch (Exception ignored) {}
  }

  @Override
  public void onResume() {
    super.onResume();
    applyEdgeToEdgeImmersive();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Runs only when focus is gained, not when it is lost.
    if (hasFocus) {
      applyEdgeToEdgeImmersive();
    }
  }

  private void applyEdgeToEdgeImmersive() {
    try {
      Window w = getWindow();
      // Keeps the screen on and makes both bars transparent; every step shares one try, so a
      // failure skips the rest.
      w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      w.setStatusBarColor(Color.TRANSPARENT);
      w.setNavigationBarColor(Color.TRANSPARENT);
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        w.setAttributes(lp);
      }
      WindowCompat.setDecorFitsSystemWindows(w, false);

      View decor = w.getDecorView();
      decor.setBackgroundColor(Color.parseColor("#09111F"));
      // Every insets pass zeroes the decor padding and returns the insets unchanged.
      ViewCompat.setOnApplyWindowInsetsListener(decor, MainActivity::onApplyWindowInsets);

      WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(w, decor);
      // Hide status and navigation bars.
      insetsController.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
      insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    } catch (Exception ignored) {}
  }

  private static WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
    view.setPadding(0, 0, 0, 0);
    return insets;
  }
}
