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

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.at;
import unnamed.bb;
import unnamed.bo;
import unnamed.d4;
import unnamed.e7;
import unnamed.en;
import unnamed.h4;
import unnamed.l7;
import unnamed.lo;
import unnamed.lu;
import unnamed.nn;
import unnamed.nu;
import unnamed.o5;
import unnamed.ps;
import unnamed.qh;
import unnamed.qm;
import unnamed.qn;
import unnamed.s6;
import unnamed.sr;
import unnamed.vf;
import unnamed.wj;
import unnamed.wl;
import unnamed.x;
import unnamed.x2;
import unnamed.x3;
import unnamed.xl;
import unnamed.xo;
import unnamed.xv;
import unnamed.yv;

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
  private xl httpClient;
  private xl wsClient;
  /**
   * The one live socket: replaced by wsConnect, cleared by closeCurrentSocket and read by wsSend.
   */
  private volatile nu activeWs = null;

  private TextToSpeech ttsEngine = null;
  /**
   * Set by the engine's init callback in load() and cleared by speakTts when the Vietnamese voice
   * turns out to be unavailable.
   */
  private volatile boolean ttsReady = false;

  private void closeCurrentSocket() {
    // The field is read once and nulled before closing, so wsSend sees null rather than a socket
    // that is mid-close; exceptions from closing are swallowed so callers always continue.
    nu prev = activeWs;
    activeWs = null;
    if (prev != null) {
      try {
        ((bo) prev).b(1000, "closed");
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
                xl client = httpClient;
                // A positive timeout gives a new client built from httpClient.a() with v and w
                // both set to that many milliseconds, e.g. 3000 for each, leaving httpClient as it
                // was.
                if (timeoutMs != null && timeoutMs > 0) {
                  wl clientBuilder = httpClient.a();
                  clientBuilder.v = at.b("timeout", timeoutMs.intValue(), TimeUnit.MILLISECONDS);
                  clientBuilder.w = at.b("timeout", timeoutMs.intValue(), TimeUnit.MILLISECONDS);
                  client = new xl(clientBuilder);
                }
                lo reqBuilder = new lo();
                reqBuilder.e(urlStr);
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
                      reqBuilder.b(k, v);
                    }
                  }
                }
                // Only POST sends a body; any other method, e.g. PUT or DELETE, goes out as GET
                // without one. The content type lookup uses the exact key "Content-Type", so a
                // caller key "content-type" gets the JSON default.
                if ("POST".equalsIgnoreCase(method)) {
                  String contentType =
                      finalHeaders != null && finalHeaders.has("Content-Type")
                          ? finalHeaders.getString("Content-Type")
                          : "application/json; charset=utf-8";
                  String payload = body != null ? body : "";
                  // An unparseable content type leaves the body without a media type.
                  wj mt = null;
                  try {
                    mt = s6.p(contentType);
                  } catch (IllegalArgumentException ignored) {}
                  reqBuilder.c("POST", d4.b(payload, mt));
                } else {
                  reqBuilder.c("GET", null);
                }
                x3 request = reqBuilder.a();
                // Try-with-resources closes the response even when building the result throws.
                try (xo resp = new qn(client, request, false).d()) {
                  JSObject headerObj = new JSObject();
                  vf hs = resp.f;
                  // The case-insensitive set merges names like "Set-Cookie" and "set-cookie" into
                  // one entry, which is then stored lowercased with its values joined by "; ".
                  Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                  for (int hi = 0, hc = hs.size(); hi < hc; hi++) {
                    names.add(hs.b(hi));
                  }
                  for (String name : names) {
                    List<String> vals = hs.e(name);
                    headerObj.put(name.toLowerCase(Locale.ROOT), String.join("; ", vals));
                  }
                  // A null body yields empty data rather than an error.
                  byte[] bytes = resp.g != null ? resp.g.m() : new byte[0];
                  JSObject out = new JSObject();
                  out.put("status", resp.d);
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
    // The request client sets v, w and x to 10, 15 and 10 seconds; the socket client below sets v
    // to 15 seconds, w to zero and y to a 15-second interval.
    wl httpBuilder = new wl();
    httpBuilder.v = at.b("timeout", 10L, TimeUnit.SECONDS);
    httpBuilder.w = at.b("timeout", 15L, TimeUnit.SECONDS);
    httpBuilder.x = at.b("timeout", 10L, TimeUnit.SECONDS);
    httpBuilder.h = true;
    httpBuilder.i = true;
    httpClient = new xl(httpBuilder);

    wl wsBuilder = new wl();
    wsBuilder.v = at.b("timeout", 15L, TimeUnit.SECONDS);
    wsBuilder.w = at.b("timeout", 0L, TimeUnit.MILLISECONDS);
    wsBuilder.y = at.b("interval", 15L, TimeUnit.SECONDS);
    wsBuilder.h = true;
    wsClient = new xl(wsBuilder);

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
    x2 activity = getActivity();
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
            x.l(lp);
            window.setAttributes(lp);
          }
          qh.y(window);
          View decor = window.getDecorView();
          lu controller = new lu(decor);
          ps insetsController;
          // The ps implementation is chosen by API level: 35 and up, 30 to 34, and below 30 with a
          // different byte argument.
          if (Build.VERSION.SDK_INT >= 35) {
            insetsController = new yv(window, controller, (byte) 1);
          } else if (Build.VERSION.SDK_INT >= 30) {
            insetsController = new xv(window, controller, (byte) 1);
          } else {
            insetsController = new xv(window, controller, (byte) 0);
          }
          // Hide status and navigation bars.
          insetsController.l(3);
          insetsController.G();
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

    lo reqBuilder = new lo();
    reqBuilder.e(url);
    if (headersIn != null) {
      Iterator<String> keys = headersIn.keys();
      while (keys.hasNext()) {
        String k = keys.next();
        if (k == null) continue;
        String v = headersIn.getString(k);
        if (v != null) {
          reqBuilder.b(k, v);
        }
      }
    }

    // openedOnce is handed to the o5 listener together with this plugin and the call.
    AtomicBoolean openedOnce = new AtomicBoolean(false);
    xl client = wsClient;
    x3 req = reqBuilder.a();
    o5 wsListener = new o5(this, openedOnce, call);
    bo socket = new bo(sr.h, req, wsListener, new Random(), client.y, client.z);
    // A caller-supplied Sec-WebSocket-Extensions header fails the socket through c() without a
    // handshake, though the socket is still stored in activeWs below.
    if (((vf) req.d).a("Sec-WebSocket-Extensions") != null) {
      socket.c(new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"));
    } else {
      // Handshake client: no event listener, HTTP/1.1-only protocol list, validated like the client builder.
      wl upgradeBuilder = client.a();
      upgradeBuilder.e = new e7();
      ArrayList protocols = new ArrayList<>(bo.w);
      // Each failed protocol check reports through e7 and returns before activeWs is set.
      if (!protocols.contains(en.H2_PRIOR_KNOWLEDGE) && !protocols.contains(en.HTTP_1_1)) {
        e7.p("protocols must contain h2_prior_knowledge or http/1.1: ", protocols);
        return;
      }
      if (protocols.contains(en.H2_PRIOR_KNOWLEDGE) && protocols.size() > 1) {
        e7.p("protocols containing h2_prior_knowledge cannot use other protocols: ", protocols);
        return;
      }
      if (protocols.contains(en.HTTP_1_0)) {
        e7.p("protocols must not contain http/1.0: ", protocols);
        return;
      }
      if (protocols.contains(null)) {
        e7.e("protocols must not contain null");
        return;
      }
      // SPDY_3 is dropped; if the list then differs from the builder's r, A is cleared before r is
      // replaced with an unmodifiable copy.
      protocols.remove(en.SPDY_3);
      if (!protocols.equals(upgradeBuilder.r)) {
        upgradeBuilder.A = null;
      }
      upgradeBuilder.r = Collections.unmodifiableList(protocols);
      xl upgradeClient = new xl(upgradeBuilder);

      lo upgradeReqBuilder = req.e();
      // Handshake headers, with the key taken from socket.f so the socket and the request agree on
      // it.
      upgradeReqBuilder.b("Upgrade", "websocket");
      upgradeReqBuilder.b("Connection", "Upgrade");
      upgradeReqBuilder.b("Sec-WebSocket-Key", socket.f);
      upgradeReqBuilder.b("Sec-WebSocket-Version", "13");
      upgradeReqBuilder.b("Sec-WebSocket-Extensions", "permessage-deflate");
      x3 upgradeReq = upgradeReqBuilder.a();
      qn upgradeCall = new qn(upgradeClient, upgradeReq, true);
      // The socket keeps the upgrade call in g.
      socket.g = upgradeCall;
      h4 callback = new h4(socket, upgradeReq, (byte) 8);
      // The compare-and-set ensures the upgrade call is queued at most once.
      if (!upgradeCall.f.compareAndSet(false, true)) {
        e7.l("Already Executed");
        return;
      }
      upgradeCall.g = qm.a.g();
      // Enqueue the handshake on the client's dispatcher.
      bb dispatcher = upgradeClient.a;
      nn asyncCall = new nn(upgradeCall, callback);
      // The queue is changed under the dispatcher's lock, and m() runs after the lock is released.
      synchronized (dispatcher) {
        ((ArrayDeque) dispatcher.b).add(asyncCall);
      }
      dispatcher.m();
    }
    // Stored as soon as the handshake is queued, before it completes, so wsSend can reach a socket
    // that is not yet open.
    activeWs = socket;
  }

  @PluginMethod
  public void wsSend(PluginCall call) {
    String b64 = call.getString("base64", "");
    nu sock = activeWs;
    JSObject out = new JSObject();
    if (sock == null || b64 == null || b64.isEmpty()) {
      out.put("ok", false);
      call.resolve(out);
      return;
    }
    try {
      // DEFAULT decoding accepts line breaks; invalid input throws and resolves ok false, so this
      // method never rejects. The resolved ok reports the boolean from g.
      byte[] raw = Base64.decode(b64, Base64.DEFAULT);
      boolean ok = ((bo) sock).g(new l7(Arrays.copyOf(raw, raw.length)));
      out.put("ok", ok);
      call.resolve(out);
    } catch (Exception e) {
      out.put("ok", false);
      call.resolve(out);
    }
  }
}
