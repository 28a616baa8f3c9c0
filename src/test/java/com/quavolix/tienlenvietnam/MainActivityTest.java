/*
 * Starts MainActivity through TestHost and checks, in one test, that the bridge has a WebView and
 * the DinhThapNative plugin; the window keeps the screen on and lays out into short-edge cutouts;
 * the WebView allows autoplay, DOM and database storage but not file or content access; and
 * applying insets resets the decor padding.
 */
package com.quavolix.tienlenvietnam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowServiceWorkerController.class)
public class MainActivityTest {

  @Test
  public void startsTheBridgeWithThePluginAndAnImmersiveWindow() {
    MainActivity activity = TestHost.start().get();
    Bridge bridge = activity.getBridge();
    assertNotNull(bridge.getWebView());
    assertNotNull(bridge.getPlugin("DinhThapNative"));

    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
    assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
        lp.layoutInDisplayCutoutMode);

    WebSettings s = bridge.getWebView().getSettings();
    assertFalse(s.getMediaPlaybackRequiresUserGesture());
    assertTrue(s.getDomStorageEnabled());
    assertTrue(s.getDatabaseEnabled());
    assertFalse(s.getAllowFileAccess());
    assertFalse(s.getAllowContentAccess());

    View decor = activity.getWindow().getDecorView();
    // The padding is made nonzero first, so reading zero after empty insets are dispatched shows
    // that the activity's inset handling rewrote it.
    decor.setPadding(4, 4, 4, 4);
    decor.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
    assertEquals(0, decor.getPaddingTop());
    assertEquals(0, decor.getPaddingLeft());
  }
}
