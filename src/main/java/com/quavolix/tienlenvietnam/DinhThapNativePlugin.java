/*
 * Bridges a web app to Android by exposing device info, a boot clock, string preferences, speech
 * output, an immersive window mode, HTTPS requests and one secure WebSocket as plugin calls.
 * load() builds the two client instances and starts the speech engine, and later calls rely on
 * those fields. handleOnDestroy releases the socket, the speech engine and the thread pool. Device
 * info, HTTP requests and socket connects first compare the signing certificate hash against a
 * constant, and that result is cached for the plugin's lifetime. HTTP work runs on pool threads
 * that resolve the call themselves, and at most one socket is held in activeWs at a time.
 */
package com.quavolix.tienlenvietnam;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Định Tháp — Native bridge (OkHttp HTTP + WebSocket, TextToSpeech, key–value prefs).
 *
 * Network and device-info methods refuse to run unless {@link #isApkSignatureAuthentic()} passes.
 */
@CapacitorPlugin(name = "DinhThapNative")
public class DinhThapNativePlugin extends Plugin {

  /**
   * getPref and setPref both use this one private preferences file, so every key shares a single
   * namespace.
   */
  private static final String PREFS_NAME = "dinh_thap_non_song_pro_prefs";
  /** Lowercase hex SHA-256 of the expected signing certificate DER. */
  private static final String EXPECTED_CERT_SHA256 =
      "ed9bea2fa9c87dc395aacd7b48365eb9597c8ad97dc71c87c0a48bc127ce8f44";

  /**
   * Unbounded cached pool, so each httpRequest gets its own worker thread; after shutdownNow in
   * handleOnDestroy, further execute calls are rejected by the executor.
   */
  private final ExecutorService ioPool = Executors.newCachedThreadPool();
  /**
   * Null means not yet computed; volatile so a result written on one thread is seen on others, and
   * two racing callers simply compute the same value.
   */
  private volatile Boolean signatureAuthenticCache = null;
  /**
   * Built once in load(); httpRequest derives a separate client from it when a timeout is given,
   * so this field is never reassigned per call.
   */
  private OkHttpClient httpClient;
  private OkHttpClient wsClient;
  /**
   * The one live socket: replaced by wsConnect, cleared by closeCurrentSocket and read by wsSend.
   */
  private volatile WebSocket activeWs = null;

  private TextToSpeech ttsEngine = null;
  /**
   * Set by the engine's init callback in load() and cleared by speakTts when the Vietnamese voice
   * turns out to be unavailable.
   */
  private volatile boolean ttsReady = false;

  private void closeCurrentSocket() {
    // The field is read once and nulled before closing, so wsSend sees null rather than a socket
    // that is mid-close; exceptions from closing are swallowed so callers always continue.
    WebSocket prev = activeWs;
    activeWs = null;
    if (prev != null) {
      try {
        prev.close(1000, "closed");
      } catch (Exception ignored) {}
    }
  }

  /**
   * Compares the SHA-256 of the runtime signing certificate to the expected value.
   * The result is cached.
   */
  private boolean isApkSignatureAuthentic() {
    Boolean cached = signatureAuthenticCache;
    // A cached result, either true or false, is returned without querying the package manager
    // again.
    if (cached != null) return cached;

    Context ctx = getContext();
    // A missing context returns false without caching, so a later call can still succeed.
    if (ctx == null) return false;

    try {
      PackageManager pm = ctx.getPackageManager();
      String pkg = ctx.getPackageName();
      Signature[] sigs;
      // From API 28, multiple signers use the current content signers, while a single signer uses
      // the certificate history, so a rotated key whose lineage contains the expected certificate
      // still matches.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
        SigningInfo si = pi.signingInfo;
        if (si == null) {
          sigs = null;
        } else if (si.hasMultipleSigners()) {
          sigs = si.getApkContentsSigners();
        } else {
          sigs = si.getSigningCertificateHistory();
        }
      } else {
        PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        sigs = info.signatures;
      }
      if (sigs == null || sigs.length == 0) {
        signatureAuthenticCache = false;
        return false;
      }
      // Each certificate's DER bytes are hashed and compared as lowercase hex; any one match
      // passes. digest() resets the MessageDigest, so a single instance can be reused across the
      // loop.
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      for (Signature s : sigs) {
        if (s == null) continue;
        byte[] d = md.digest(s.toByteArray());
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) {
          // The mask turns the signed byte into 0..255, so -1 prints as "ff" rather than a
          // negative number.
          sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        if (EXPECTED_CERT_SHA256.equals(sb.toString())) {
          signatureAuthenticCache = true;
          return true;
        }
      }
    } catch (Exception ignored) {}
    // An exception or a failed comparison caches false, so every guarded method keeps rejecting
    // until the plugin is recreated.
    signatureAuthenticCache = false;
    return false;
  }

  @PluginMethod
  public void getDeviceInfo(PluginCall call) {
    if (!isApkSignatureAuthentic()) {
      // Rejects with a fixed code string that the JS side can match.
      call.reject("TAMPERED_APK_SIGNATURE");
      return;
    }
    // The ID falls back to an empty string when the lookup throws or returns null, and each Build
    // field gets a fixed placeholder.
    String aid = "";
    try {
      aid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception ignored) {}
    if (aid == null) aid = "";

    JSObject out = new JSObject();
    out.put("androidId", aid);
    out.put("model", Build.MODEL != null ? Build.MODEL : "Android");
    out.put("manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "Generic");
    out.put("board", Build.BOARD != null ? Build.BOARD : "Board");
    out.put("sdkInt", Build.VERSION.SDK_INT);
    out.put("elapsedRealtimeMs", SystemClock.elapsedRealtime());
    call.resolve(out);
  }

  /** Returns the monotonic boot clock alongside wall-clock time. */
  @PluginMethod
  public void getMonotonicTime(PluginCall call) {
    JSObject out = new JSObject();
    // Milliseconds since boot including sleep, paired with wall-clock time, so JS can measure
    // intervals that wall-clock changes do not affect.
    out.put("elapsedRealtimeMs", SystemClock.elapsedRealtime());
    out.put("wallClockMs", System.currentTimeMillis());
    call.resolve(out);
  }

  @PluginMethod
  public void getPref(PluginCall call) {
    // A missing key defaults to "", which is itself a usable key; an absent value resolves as
    // null.
    String key = call.getString("key", "");
    SharedPreferences sp = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String v = sp.getString(key, null);
    JSObject o = new JSObject();
    o.put("value", v);
    call.resolve(o);
  }

  @Override
  public void handleOnDestroy() {
    // Order matters: the socket closes first, then speech stops, then shutdownNow interrupts
    // running HTTP workers, which end up in their catch and reject.
    closeCurrentSocket();
    if (ttsEngine != null) {
      try {
        ttsEngine.stop();
        ttsEngine.shutdown();
      } catch (Exception ignored) {}
      ttsEngine = null;
    }
    ioPool.shutdownNow();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void httpRequest(PluginCall call) {
    if (!isApkSignatureAuthentic()) {
      call.reject("TAMPERED_APK_SIGNATURE");
      return;
    }
    String urlStr = call.getString("url", "");
    String method = call.getString("method", "GET");
    String body = call.getString("body", null);
    String responseType = call.getString("responseType", "text");
    // Defaults to 10000 ms; null or non-positive values keep the shared client and its timeouts
    // from load().
    Integer timeoutMs = call.getInt("timeoutMs", 10000);

    com.getcapacitor.JSObject headersIn = call.getObject("headers");
    if (headersIn == null) {
      headersIn = new com.getcapacitor.JSObject();
    }

    if (urlStr == null || urlStr.isEmpty()) {
      call.reject("Strict HTTPS required");
      return;
    }
    String lc = urlStr.toLowerCase(Locale.ROOT);
    if (!lc.startsWith("https://")) {
      call.reject("Strict HTTPS required");
      return;
    }

    // Effectively final copy needed for capture by the lambda.
    com.getcapacitor.JSObject finalHeaders = headersIn;
    ioPool.execute(
            () -> {
              try {
                OkHttpClient client = httpClient;
                // A positive timeout gives a new client built from httpClient.newBuilder() with
                // connect and read timeouts both set to that many milliseconds, e.g. 3000 for
                // each, leaving httpClient as it was.
                if (timeoutMs != null && timeoutMs > 0) {
                  OkHttpClient.Builder clientBuilder = httpClient.newBuilder();
                  clientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
                  clientBuilder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
                  client = clientBuilder.build();
                }
                Request.Builder reqBuilder = new Request.Builder();
                reqBuilder.url(urlStr);
                String callerType = null;
                if (finalHeaders != null) {
                  Iterator<String> keys = finalHeaders.keys();
                  while (keys.hasNext()) {
                    String k = keys.next();
                    // Caller headers named Accept-Encoding, in any case, are dropped; null names
                    // and null values are skipped.
                    if (k == null || k.equalsIgnoreCase("Accept-Encoding")) {
                      continue;
                    }
                    String v = finalHeaders.getString(k);
                    if (v != null) {
                      reqBuilder.header(k, v);
                      if (k.equalsIgnoreCase("Content-Type")) callerType = v;
                    }
                  }
                }
                // The method goes out uppercased; all but GET and HEAD send the body. The caller's
                // content type, named in any case, types it, else the JSON default.
                String verb = method.toUpperCase(Locale.ROOT);
                if (!verb.equals("GET") && !verb.equals("HEAD")) {
                  String contentType =
                      callerType != null ? callerType : "application/json; charset=utf-8";
                  String payload = body != null ? body : "";
                  // An unparseable content type leaves the body without a media type.
                  MediaType mt = null;
                  try {
                    mt = MediaType.get(contentType);
                  } catch (IllegalArgumentException ignored) {}
                  reqBuilder.method(verb, RequestBody.create(payload, mt));
                } else {
                  reqBuilder.method(verb, null);
                }
                Request request = reqBuilder.build();
                // Try-with-resources closes the response even when building the result throws.
                try (Response resp = client.newCall(request).execute()) {
                  JSObject headerObj = new JSObject();
                  Headers hs = resp.headers();
                  // The case-insensitive set merges names like "Set-Cookie" and "set-cookie" into
                  // one entry, which is then stored lowercased with its values joined by "; ".
                  Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                  for (int hi = 0, hc = hs.size(); hi < hc; hi++) {
                    names.add(hs.name(hi));
                  }
                  for (String name : names) {
                    List<String> vals = hs.values(name);
                    headerObj.put(name.toLowerCase(Locale.ROOT), String.join("; ", vals));
                  }
                  // A null body yields empty data rather than an error.
                  byte[] bytes = resp.body() != null ? resp.body().bytes() : new byte[0];
                  JSObject out = new JSObject();
                  out.put("status", resp.code());
                  out.put("headers", headerObj);
                  // "base64" returns the bytes unwrapped, with no line breaks; any other value
                  // decodes them as UTF-8 text, which mangles binary bodies.
                  if ("base64".equalsIgnoreCase(responseType)) {
                    out.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                  } else {
                    out.put("data", new String(bytes, StandardCharsets.UTF_8));
                  }
                  call.resolve(out);
                }
              } catch (Exception e) {
                // Exceptions without a message reject as "Network error", with the exception
                // attached.
                String msg = e.getMessage() != null ? e.getMessage() : "Network error";
                call.reject(msg, e);
              }
            });
  }

  @Override
  public void load() {
    super.load();
    // The request client sets connect, read and write timeouts to 10, 15 and 10 seconds; the socket
    // client below sets connect to 15 seconds, read to zero and a 15-second ping interval.
    OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
    httpBuilder.connectTimeout(10L, TimeUnit.SECONDS);
    httpBuilder.readTimeout(15L, TimeUnit.SECONDS);
    httpBuilder.writeTimeout(10L, TimeUnit.SECONDS);
    httpBuilder.followRedirects(true);
    httpBuilder.followSslRedirects(true);
    httpClient = httpBuilder.build();

    OkHttpClient.Builder wsBuilder = new OkHttpClient.Builder();
    wsBuilder.connectTimeout(15L, TimeUnit.SECONDS);
    wsBuilder.readTimeout(0L, TimeUnit.MILLISECONDS);
    wsBuilder.pingInterval(15L, TimeUnit.SECONDS);
    wsBuilder.followRedirects(true);
    wsClient = wsBuilder.build();

    android.content.Context ctx = getContext();
    if (ctx != null) {
      // Initialisation is asynchronous, and ttsEngine is non-null before the callback runs, so
      // speakTts can be reached before setup finishes. The callback selects Vietnamese and media
      // speech attributes, and marks ready only if the language data is present.
      ttsEngine = new TextToSpeech(ctx.getApplicationContext(), status -> {
        if (status == TextToSpeech.SUCCESS && ttsEngine != null) {
          int res = ttsEngine.setLanguage(new Locale("vi", "VN"));
          ttsEngine.setAudioAttributes(
              new AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_MEDIA)
                  .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                  .build());
          ttsReady = res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED;
        }
      });
    }
  }

  @PluginMethod
  public void setImmersiveMode(PluginCall call) {
    // Missing or null "enabled" counts as true.
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
    AppCompatActivity activity = getActivity();
    // Without an activity the call resolves with ok false instead of rejecting.
    if (activity == null) {
      JSObject fail = new JSObject();
      fail.put("ok", false);
      call.resolve(fail);
      return;
    }
    // Window changes must run on the UI thread, and the call resolves there with ok true even when
    // an exception was swallowed.
    activity.runOnUiThread(() -> {
      try {
        Window window = activity.getWindow();
        // Enabling keeps the screen on and sets the bar state; disabling only clears
        // keep-screen-on and does not touch the bars.
        if (enabled) {
          window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
          }
          WindowCompat.setDecorFitsSystemWindows(window, false);
          View decor = window.getDecorView();
          WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decor);
          // Hide status and navigation bars.
          insetsController.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
          insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
          window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      } catch (Exception ignored) {}
      JSObject o = new JSObject();
      o.put("ok", true);
      call.resolve(o);
    });
  }

  @PluginMethod
  public void setPref(PluginCall call) {
    String key = call.getString("key", "");
    // A missing value is stored as ""; apply() updates memory at once and writes to disk in the
    // background.
    String value = call.getString("value", "");
    SharedPreferences sp = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    sp.edit().putString(key, value).apply();
    JSObject o = new JSObject();
    o.put("ok", true);
    call.resolve(o);
  }

  @PluginMethod
  public void speakTts(PluginCall call) {
    String text = call.getString("text", "");
    String lang = call.getString("lang", "vi");
    Float rate = call.getFloat("rate", 1.1f);
    JSObject out = new JSObject();
    // No engine or empty text resolves ok false without speaking.
    if (ttsEngine == null || text == null || text.isEmpty()) {
      out.put("ok", false);
      call.resolve(out);
      return;
    }
    // Only "en", in any case, selects US English; any other value, e.g. "fr", falls back to
    // Vietnamese.
    Locale loc =
        "en".equalsIgnoreCase(lang) ? Locale.US : new Locale("vi", "VN");
    int r = ttsEngine.setLanguage(loc);
    // An unavailable language resolves ok false; ttsReady is cleared only when Vietnamese fails.
    if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
      if (!"en".equalsIgnoreCase(lang)) {
        ttsReady = false;
      }
      out.put("ok", false);
      call.resolve(out);
      return;
    }
    ttsEngine.setSpeechRate(rate != null ? rate : 1.1f);
    // QUEUE_FLUSH cuts off whatever is playing; the utterance id is made unique by the current
    // time.
    ttsEngine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "dinhthap_utt_" + System.currentTimeMillis());
    out.put("ok", true);
    call.resolve(out);
  }

  @PluginMethod
  public void stopTts(PluginCall call) {
    if (ttsEngine != null) {
      try {
        ttsEngine.stop();
      } catch (Exception ignored) {}
    }
    JSObject o = new JSObject();
    o.put("ok", true);
    call.resolve(o);
  }

  @PluginMethod
  public void wsClose(PluginCall call) {
    // Resolves ok true whether or not a socket was open.
    closeCurrentSocket();
    JSObject o = new JSObject();
    o.put("ok", true);
    call.resolve(o);
  }

  @PluginMethod
  public void wsConnect(PluginCall call) {
    if (!isApkSignatureAuthentic()) {
      call.reject("TAMPERED_APK_SIGNATURE");
      return;
    }
    String url = call.getString("url", "");
    com.getcapacitor.JSObject headersIn = call.getObject("headers");
    if (headersIn == null) {
      headersIn = new com.getcapacitor.JSObject();
    }

    // Only wss URLs, checked case-insensitively, are accepted.
    if (url == null || url.isEmpty() || !url.toLowerCase(Locale.ROOT).startsWith("wss://")) {
      call.reject("Strict WSS required");
      return;
    }

    // The old socket closes before the new one is built, keeping activeWs to a single socket.
    closeCurrentSocket();

    Request.Builder reqBuilder = new Request.Builder();
    reqBuilder.url(url);
    if (headersIn != null) {
      Iterator<String> keys = headersIn.keys();
      while (keys.hasNext()) {
        String k = keys.next();
        if (k == null) continue;
        String v = headersIn.getString(k);
        if (v != null) {
          reqBuilder.header(k, v);
        }
      }
    }

    // openedOnce is handed to the SocketListener together with this plugin and the call.
    AtomicBoolean openedOnce = new AtomicBoolean(false);
    OkHttpClient client = wsClient;
    Request req = reqBuilder.build();
    SocketListener wsListener = new SocketListener(this, openedOnce, call);
    // A caller-supplied Sec-WebSocket-Extensions header fails the socket without a handshake,
    // though the socket is still stored in activeWs below.
    WebSocket socket = client.newWebSocket(req, wsListener);
    // Stored as soon as the handshake is queued, before it completes, so wsSend can reach a socket
    // that is not yet open.
    activeWs = socket;
  }

  @PluginMethod
  public void wsSend(PluginCall call) {
    String b64 = call.getString("base64", "");
    WebSocket sock = activeWs;
    JSObject out = new JSObject();
    if (sock == null || b64 == null || b64.isEmpty()) {
      out.put("ok", false);
      call.resolve(out);
      return;
    }
    try {
      // DEFAULT decoding accepts line breaks; invalid input throws and resolves ok false, so this
      // method never rejects. The resolved ok reports the boolean from send.
      byte[] raw = Base64.decode(b64, Base64.DEFAULT);
      boolean ok = sock.send(ByteString.of(raw));
      out.put("ok", ok);
      call.resolve(out);
    } catch (Exception e) {
      out.put("ok", false);
      call.resolve(out);
    }
  }

  /**
   * Listens to the socket that wsConnect opens. The first open resolves the wsConnect call, and a
   * failure before it rejects that call; openedOnce makes sure the call is settled once. Later
   * events reach the web app as wsMessage, wsClose and wsError.
   */
  static class SocketListener extends WebSocketListener {
    private final DinhThapNativePlugin plugin;
    private final AtomicBoolean openedOnce;
    private final PluginCall call;

    SocketListener(DinhThapNativePlugin plugin, AtomicBoolean openedOnce, PluginCall call) {
      this.plugin = plugin;
      this.openedOnce = openedOnce;
      this.call = call;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
      if (openedOnce.compareAndSet(false, true)) {
        JSObject o = new JSObject();
        o.put("ok", true);
        call.resolve(o);
      }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
      onMessage(webSocket, ByteString.encodeUtf8(text));
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
      // The same base64 form that wsSend takes.
      JSObject o = new JSObject();
      o.put("base64", bytes.base64());
      plugin.notifyListeners("wsMessage", o);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
      JSObject o = new JSObject();
      o.put("code", code);
      o.put("reason", reason);
      plugin.notifyListeners("wsClose", o);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
      String msg = t.getMessage() != null ? t.getMessage() : "WebSocket error";
      if (openedOnce.compareAndSet(false, true)) {
        call.reject(msg);
        return;
      }
      JSObject o = new JSObject();
      o.put("message", msg);
      plugin.notifyListeners("wsError", o);
    }
  }
}
