/*
 * Drives DinhThapNativePlugin through the Capacitor bridge the way the web side does. Most tests
 * post a JSON message to the "androidBridge" JavaScript interface, wait on the bridge's executor,
 * then idle the main looper until the WebView's last evaluated script carries that callbackId, and
 * parse the reply from it. Each test gets a fresh MainActivity from start, and callbackId counts
 * up so every post has its own id. The socket tests build SocketListener directly on a plain
 * OkHttpClient against a loopback MockWebServer, which stop shuts down.
 */
package com.quavolix.tienlenvietnam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Each job called the way the web app calls it: a message to the bridge, the reply it evaluates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.ShadowServiceWorkerController.class)
public class DinhThapNativePluginTest {

  private ActivityController<MainActivity> controller;
  private Bridge bridge;
  private MessageHandler handler;
  /**
   * Pre-incremented in post, so ids run c1, c2, and so on; JUnit makes a new instance per test, so
   * it restarts each time.
   */
  private int callbackId;
  private MockWebServer server;

  @Before
  public void start() {
    controller = TestHost.start();
    bridge = controller.get().getBridge();
    // Messages enter the bridge through this registered interface, just as the web page's
    // postMessage calls do.
    handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
  }

  @After
  public void stop() throws Exception {
    // Only connectListener creates a server, so it stays null in the other tests.
    if (server != null) server.shutdown();
  }

  /** Posts a call to the bridge and returns its callbackId once the bridge has run it. */
  private String post(String method, String options) throws Exception {
    String id = "c" + (++callbackId);
    handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"DinhThapNative\",\"methodName\":\""
        + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
    // The countdown is queued on the bridge after the message, so awaiting it waits until the
    // bridge has got past the posted call; the 5 second limit fails the test rather than hanging.
    CountDownLatch done = new CountDownLatch(1);
    bridge.execute(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
    return id;
  }

  /** Posts a call to the bridge and returns the reply it hands the web side. */
  private JSONObject call(String method, String options) throws Exception {
    return awaitReply(post(method, options));
  }

  /** Idles the main looper until the reply for callbackId has been evaluated. */
  private JSONObject awaitReply(String id) throws Exception {
    // 500 rounds with a 10 ms sleep each give roughly five seconds before the AssertionError.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      // Only the most recent script is inspected, so the poll must see the reply before something
      // else is evaluated.
      String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
        // The reply is a JSON argument wrapped in a call; for f({"callbackId":"c1",...}) the text
        // between the first '(' and the last ')' is the object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no reply for " + id);
  }

  private static boolean ok(JSONObject reply) throws Exception {
    // Reads data.ok, so it suits resolved replies; a rejected reply has no data object and
    // getJSONObject throws.
    return reply.getJSONObject("data").getBoolean("ok");
  }

  @Test
  public void setPrefThenGetPrefGivesTheValueBack() throws Exception {
    assertTrue(ok(call("setPref", "{\"key\":\"level\",\"value\":\"7\"}")));
    assertEquals("7", call("getPref", "{\"key\":\"level\"}").getJSONObject("data").getString("value"));
    // An unset key resolves with no value field at all, not with an empty string.
    assertFalse(call("getPref", "{\"key\":\"never\"}").getJSONObject("data").has("value"));
  }

  @Test
  public void getMonotonicTimeGivesBothClocks() throws Exception {
    JSONObject data = call("getMonotonicTime", "{}").getJSONObject("data");
    // elapsedRealtime counts from boot and wallClockMs from the epoch, so the first can't exceed
    // the second.
    assertTrue(data.getLong("elapsedRealtimeMs") <= data.getLong("wallClockMs"));
  }

  @Test
  public void setImmersiveModeSetsAndClearsKeepScreenOn() throws Exception {
    Window window = controller.get().getWindow();
    assertTrue(ok(call("setImmersiveMode", "{\"enabled\":false}")));
    assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
    // The bars are shown first, so the final assertion proves that enabled:true hid them.
    window.getInsetsController().show(bars);
    assertTrue(ok(call("setImmersiveMode", "{\"enabled\":true}")));
    assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // A zero result means neither the status bars nor the navigation bars are still requested
    // visible.
    assertEquals(0, window.getInsetsController().getRequestedVisibleTypes() & bars);
  }

  @Test
  public void speakTtsPicksTheLanguageAndRefusesWhatItCannotSpeak() throws Exception {
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // Until a language is registered as available, speakTts resolves with ok false and nothing is
    // spoken.
    assertFalse(ok(call("speakTts", "{\"text\":\"xin chào\"}")));
    assertNull(tts.getLastSpokenText());

    ShadowTextToSpeech.addLanguageAvailability(new Locale("vi", "VN"));
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    assertTrue(ok(call("speakTts", "{\"text\":\"xin chào\"}")));
    assertEquals("xin chào", tts.getLastSpokenText());
    // With no lang option, Vietnamese is chosen, and the speech flushes the queue instead of
    // appending.
    assertEquals(new Locale("vi", "VN"), tts.getCurrentLanguage());
    assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
    assertTrue(ok(call("speakTts", "{\"text\":\"hello\",\"lang\":\"en\"}")));
    // lang "en" lands on Locale.US.
    assertEquals(Locale.US, tts.getCurrentLanguage());
    assertFalse(ok(call("speakTts", "{\"text\":\"\"}")));
    // The empty text was refused, so the last spoken text is still "hello".
    assertEquals("hello", tts.getLastSpokenText());

    assertTrue(ok(call("stopTts", "{}")));
    assertTrue(tts.isStopped());
  }

  @Test
  public void signedCallsRejectOutsideTheReleaseApk() throws Exception {
    for (String method : new String[] {"getDeviceInfo", "httpRequest", "wsConnect"}) {
      // All three get the same options; only wsConnect uses the url.
      JSONObject reply = call(method, "{\"url\":\"wss://localhost/\"}");
      assertFalse(reply.getBoolean("success"));
      // In the test build, each of these rejects with success false and this message.
      assertEquals("TAMPERED_APK_SIGNATURE", reply.getJSONObject("error").getString("message"));
    }
  }

  @Test
  public void wsSendWithoutSocketOrDataFailsAndWsCloseResolves() throws Exception {
    // No socket has been opened, so a send with data fails, a send without base64 fails too, and a
    // close still resolves ok.
    assertFalse(ok(call("wsSend", "{\"base64\":\"aGk=\"}")));
    assertFalse(ok(call("wsSend", "{}")));
    assertTrue(ok(call("wsClose", "{}")));
  }

  /** The listener that wsConnect hands to OkHttp, on a real socket to a loopback server. */
  private JSONObject connectListener(MockResponse response) throws Exception {
    server = new MockWebServer();
    server.enqueue(response);
    DinhThapNativePlugin plugin =
        (DinhThapNativePlugin) bridge.getPlugin("DinhThapNative").getInstance();
    // The callbackId "ws" is what awaitReply waits for, and the call replies through the same
    // handler.
    PluginCall connect = new PluginCall(handler, "DinhThapNative", "ws", "wsConnect", new JSObject());
    new OkHttpClient()
        .newWebSocket(
            new Request.Builder().url(server.url("/")).build(),
            new DinhThapNativePlugin.SocketListener(plugin, new AtomicBoolean(false), connect));
    return awaitReply("ws");
  }

  @Test
  public void socketListenerResolvesOnOpenAndForwardsMessages() throws Exception {
    // wsMessage events come back under the addListener callbackId, which is why that id is kept
    // for awaitReply.
    String listenerId = post("addListener", "{\"eventName\":\"wsMessage\"}");
    CompletableFuture<WebSocket> serverSide = new CompletableFuture<>();
    JSONObject opened =
        connectListener(
            new MockResponse()
                .withWebSocketUpgrade(
                    new WebSocketListener() {
                      @Override
                      public void onOpen(WebSocket webSocket, Response response) {
                        serverSide.complete(webSocket);
                      }
                    }));
    assertTrue(ok(opened));
    // The server sends the text "hi", and the listener forwards it as base64 "aGk=".
    serverSide.get(5, TimeUnit.SECONDS).send("hi");
    assertEquals("aGk=", awaitReply(listenerId).getJSONObject("data").getString("base64"));
  }

  @Test
  public void socketListenerRejectsAFailureBeforeOpen() throws Exception {
    // A plain 200 to an upgrade request fails the handshake before open; OkHttp's error names the
    // expected code 101.
    JSONObject reply = connectListener(new MockResponse().setResponseCode(200));
    assertFalse(reply.getBoolean("success"));
    assertTrue(reply.getJSONObject("error").getString("message").contains("101"));
  }

  @Test
  public void destroyShutsTheSpeechEngineDown() {
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // The lifecycle is driven all the way to onDestroy.
    controller.pause().stop().destroy();
    assertTrue(tts.isShutdown());
  }
}
