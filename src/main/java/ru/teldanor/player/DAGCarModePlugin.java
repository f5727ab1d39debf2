/*
 * Connects a Capacitor web layer to native Android work: playback commands become intents for a
 * media service, HTTP calls and audio downloads go through OkHttp only to one fixed HTTPS host,
 * and APK files are copied into the device's Downloads. A static weak reference to the most
 * recently loaded instance lets static entry points push media-button and audio-status events to
 * JavaScript listeners. Network and file work runs on short-lived threads that resolve or reject
 * their PluginCall themselves. APK saving shares instance state between downloadLatestApk,
 * exportVerifiedApk and the saveApkResult callback, and finishApkSave and failApkSave clear that
 * state.
 */
package ru.teldanor.player;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

@CapacitorPlugin(name = "DAGCarMode")
public class DAGCarModePlugin extends Plugin {
  /**
   * One MIME type serves both the MediaStore insert and the create-document picker, so both routes
   * label the file the same way.
   */
  private static final String APK_MIME = "application/vnd.android.package-archive";
  /**
   * Weak, so this static field does not keep a discarded plugin alive; the static notifiers drop
   * events while it is empty.
   */
  private static WeakReference<DAGCarModePlugin> current = new WeakReference<>(null);
  /**
   * Debounce state for notifyMediaCommand, read and written only inside that static synchronized
   * method.
   */
  private static String lastMediaAction = "";
  private static long lastMediaCommandAt = 0;
  /**
   * Set in downloadLatestApk and cleared by finishApkSave, failApkSave or the null-call branch of
   * saveApkResult, so only one APK save runs at a time.
   */
  private final AtomicBoolean apkSaveBusy = new AtomicBoolean(false);
  /**
   * Holds the file to export while the system picker is open, because saveApkResult receives only
   * the call and the activity result.
   */
  private File apkToSave;
  private String apkVersionToSave;

  /**
   * Drops a repeat of the same action within 180 ms of the last accepted one. Example: play at
   * 1000 ms is sent, play at 1100 ms is dropped without moving the timestamp, and play at 1190 ms
   * is sent (190 ≥ 180). A different action is always sent. The action must be non-null.
   */
  static synchronized void notifyMediaCommand(String action) {
    final long now = SystemClock.elapsedRealtime();
    if (action.equals(lastMediaAction) && now - lastMediaCommandAt < 180) return;
    lastMediaAction = action;
    // Timestamps are recorded even when no plugin instance is alive, so a repeat right after load
    // is still suppressed.
    lastMediaCommandAt = now;
    final DAGCarModePlugin plugin = current.get();
    if (plugin == null) return;
    JSObject data = new JSObject();
    data.put("action", action);
    // The last argument asks Capacitor to keep the event for a listener that has not registered
    // yet.
    plugin.notifyListeners("mediaButton", data, true);
  }

  /**
   * Unlike media commands, status events are not debounced.
   */
  static void notifyAudioStatus(JSObject data) {
    final DAGCarModePlugin plugin = current.get();
    if (plugin != null) plugin.notifyListeners("audioStatus", data, true);
  }

  @Override
  public void load() {
    // The latest loaded instance becomes the target of the static notifiers.
    current = new WeakReference<>(this);
    DAGUpdaterDns.install();
  }

  /**
   * On API 26 and later, foreground commands use startForegroundService; the call resolves once
   * the intent is accepted, not when the service has acted on it.
   */
  private void audioCommand(PluginCall call, String action, boolean foreground) {
    Intent intent = new Intent(getContext(), DAGMediaService.class).setAction(action);
    if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        getContext().startForegroundService(intent);
        call.resolve();
      } catch (Exception error) {
        call.reject("Media3 could not start", error);
      }
    } else {
      try {
        getContext().startService(intent);
        call.resolve();
      } catch (Exception error) {
        call.reject("Media3 command failed", error);
      }
    }
  }

  /**
   * Accepts only HTTPS on the fixed host, or a file URI inside the app's data directory. Any other
   * scheme, a parse failure or a missing path returns false.
   */
  private boolean isAllowedAudioUrl(String rawUrl) {
    try {
      Uri uri = Uri.parse(rawUrl);
      if ("https".equalsIgnoreCase(uri.getScheme())) {
        return "media.example".equalsIgnoreCase(uri.getHost());
      }
      if ("file".equalsIgnoreCase(uri.getScheme())) {
        // Canonical paths resolve ".." and symlinks before the prefix check; the appended
        // separator keeps a sibling such as a directory named "dataX" from matching a prefix
        // ending in "data".
        File file = new File(uri.getPath()).getCanonicalFile();
        File privateDir = getContext().getDataDir().getCanonicalFile();
        return file.getPath().startsWith(privateDir.getPath() + File.separator);
      }
    } catch (Exception ignored) {}
    return false;
  }

  /**
   * Validates the target on the calling thread and performs the request on a background thread;
   * the result carries the HTTP status, a transport label and the parsed body.
   */
  @PluginMethod
  public void readOwnServer(PluginCall call) {
    final String rawUrl = call.getString("url", "");
    // Upper-cased so "post" and "POST" are treated the same.
    final String method = call.getString("method", "GET").toUpperCase(Locale.ROOT);
    final JSObject body = call.getObject("data", new JSObject());
    final String session = call.getString("sessionToken", "");
    try {
      URL url = new URL(rawUrl);
      String path = url.getPath();
      // Port -1 means no explicit port, i.e. the HTTPS default; URLs with user info are refused.
      boolean direct = "https".equalsIgnoreCase(url.getProtocol())
        && "media.example".equalsIgnoreCase(url.getHost())
        && (url.getPort() == -1 || url.getPort() == 443)
        && url.getUserInfo() == null;
      if (!direct) {
        call.reject("Only the official Music App HTTPS server is allowed");
        return;
      }
      // GET is allowed only for the two update-check paths.
      boolean updateGet = direct && "GET".equals(method)
        && ("/ota-bridge.php".equals(path) || "/deploy-version.txt".equals(path));
      // A body with no action yields an empty string, which is not in the set, so such a POST is
      // refused.
      String action = body.optString("action", "");
      final boolean apiPost = direct && "POST".equals(method) && "/api.php".equals(path)
        && new HashSet<>(Arrays.asList(
          "search_global", "official_audius_feed", "catalog_2026", "check_auth",
          "get_data", "login", "register", "logout", "update_theme",
          "get_profile_settings", "save_profile_setting", "create_playlist",
          "rename_playlist", "update_playlist_icon", "update_playlist_cover",
          "delete_playlist", "add_track", "set_favorite", "update_track_url",
          "delete_track", "upload_track"
        )).contains(action);
      if (!updateGet && !apiPost) {
        call.reject("Only allowlisted app API actions and update checks are allowed");
        return;
      }
      // An empty token sends no session header; otherwise it must be 16–128 letters, digits,
      // commas or hyphens, so a 15-character token is refused.
      if (!session.isEmpty() && !session.matches("^[A-Za-z0-9,-]{16,128}$")) {
        call.reject("Invalid app session identifier");
        return;
      }
      new Thread(() -> {
        // A new client per request; redirects are off, so a 3xx from the host is returned as-is
        // instead of being followed elsewhere, and the 38 s call timeout caps the whole exchange.
        OkHttpClient client = new OkHttpClient.Builder()
          .dns(new DAGServerDns())
          .connectTimeout(8, TimeUnit.SECONDS)
          .readTimeout(32, TimeUnit.SECONDS)
          .callTimeout(38, TimeUnit.SECONDS)
          .followRedirects(false)
          .followSslRedirects(false)
          .build();
        try {
          Request.Builder builder = new Request.Builder()
            .url(rawUrl)
            .header("Accept", "application/json, text/plain")
            .header("User-Agent", "TELDANOR-PLAYER/TEYES");
          if (!session.isEmpty()) {
            builder.header("X-DAG-Session", session);
          }
          if (apiPost) {
            builder.post(RequestBody.create(
              body.toString(), MediaType.parse("application/json; charset=utf-8")));
          } else {
            builder.get();
          }
          try (Response response = client.newCall(builder.build()).execute()) {
            // The whole body is read into memory as text.
            String text = response.body() == null ? "" : response.body().string();
            JSObject result = new JSObject();
            result.put("status", response.code());
            result.put("transport", "server-ip-tls-verified");
            // The data field is a JSON object when the body parses as one; anything else, such as
            // a JSON array or a plain version string, is returned as raw text.
            try { result.put("data", new JSONObject(text)); } catch (Exception ignored) { result.put("data", text); }
            call.resolve(result);
          }
        } catch (Exception error) {
          call.reject("Official HTTPS server is unreachable via DNS fallback", error);
        } finally {
          // Because the client is per request, its dispatcher threads and pooled connections are
          // released here.
          client.dispatcher().executorService().shutdown();
          client.connectionPool().evictAll();
        }
      }, "dag-network-recovery").start();
    } catch (Exception error) {
      call.reject("Invalid official server request", error);
    }
  }

  /**
   * Holds at most one in-flight download; static so the engine-side cancel hook can reach it
   * regardless of instance.
   */
  private static final AtomicReference<Call> backgroundAudioTransfer = new AtomicReference<>();

  /**
   * Cancelling makes the pending execute or read fail; the slot itself is cleared by
   * downloadOwnAudio's finally block.
   */
  static void cancelBackgroundAudioTransfer() {
    final Call call = backgroundAudioTransfer.get();
    if (call != null) call.cancel();
  }

  /**
   * Copies audio already fully cached elsewhere into the same "<key>.<ext>.downloading" file name
   * that downloadOwnAudio writes; "promoted" reports the engine's answer.
   */
  @PluginMethod
  public void promoteCachedAudio(PluginCall call) {
    final String key = call.getString("key", "");
    final String cacheKey = call.getString("cacheKey", "");
    final String extension = call.getString("extension", "mp3");
    // Key must be 8–128 hex characters in either case, cacheKey 8–4096 characters, and the
    // extension one of the listed audio types.
    if (!key.matches("(?i)[a-f0-9]{8,128}")
      || cacheKey.length() < 8 || cacheKey.length() > 4096
      || !extension.matches("(?i)mp3|m4a|aac|ogg|opus|wav|flac|mp4|webm")) {
      call.reject("Invalid completed audio cache identity");
      return;
    }
    new Thread(() -> {
      File directory = new File(getContext().getFilesDir(), "audio-cache");
      // Lower-casing makes "ABCD1234" with "MP3" and "abcd1234" with "mp3" name the same file.
      File partial = new File(directory, key.toLowerCase(Locale.ROOT)
        + "." + extension.toLowerCase(Locale.ROOT) + ".downloading");
      try {
        if (!directory.isDirectory() && !directory.mkdirs()) {
          throw new IOException("Cache directory unavailable");
        }
        boolean promoted = DAGAudioEngine.copyFullyCachedAudio(cacheKey, partial);
        JSObject result = new JSObject();
        result.put("promoted", promoted);
        call.resolve(result);
      } catch (Exception error) {
        // A failed copy leaves no partial file behind.
        partial.delete();
        call.reject("Cached Media3 audio could not be copied", error);
      }
    }, "dag-completed-audio-offline").start();
  }

  @PluginMethod
  public void cancelAudioCacheDownload(PluginCall call) {
    // Resolves at once; the interrupted download rejects its own call with the playback-priority
    // message.
    cancelBackgroundAudioTransfer();
    call.resolve();
  }

  @PluginMethod
  public void downloadOwnAudio(PluginCall call) {
    final String rawUrl = call.getString("url", "");
    final String key = call.getString("key", "");
    final String extension = call.getString("extension", "mp3");
    if (!key.matches("(?i)[a-f0-9]{8,128}") || !extension.matches("(?i)mp3|m4a|aac|ogg|opus|wav|flac|mp4|webm")) {
      call.reject("Invalid audio cache key");
      return;
    }
    try {
      URL url = new URL(rawUrl);
      // Only the proxy endpoint or paths under /uploads/ on the fixed host and default port pass.
      if (!"https".equalsIgnoreCase(url.getProtocol())
        || !"media.example".equalsIgnoreCase(url.getHost())
        || (url.getPort() != -1 && url.getPort() != 443)
        || url.getUserInfo() != null
        || (!"/proxy.php".equals(url.getPath())
          && !url.getPath().startsWith("/uploads/"))) {
        call.reject("Only official HTTPS audio endpoints are allowed");
        return;
      }
    } catch (Exception error) {
      call.reject("Invalid official audio URL", error);
      return;
    }
    new Thread(() -> {
      File directory = new File(getContext().getFilesDir(), "audio-cache");
      File target = new File(directory, key.toLowerCase(Locale.ROOT)
        + "." + extension.toLowerCase(Locale.ROOT) + ".downloading");
      // Kept outside the try so the catch and finally blocks can check cancellation and release
      // the slot.
      Call activeCall = null;
      // No call timeout is set, so a long track can stream as long as each read arrives within 80
      // s.
      OkHttpClient client = new OkHttpClient.Builder()
        .dns(new DAGServerDns())
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(80, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build();
      try {
        if (!directory.isDirectory() && !directory.mkdirs()) {
          throw new IOException("Cache directory unavailable");
        }
        Request request = new Request.Builder()
          .url(rawUrl)
          .header("Accept", "audio/*")
          .header("Accept-Encoding", "identity")
          .build();
        Call transfer = client.newCall(request);
        activeCall = transfer;
        // Only one background cache transfer at a time; playback takes priority over it.
        if (!backgroundAudioTransfer.compareAndSet(null, transfer)) {
          // The busy message carries the priority marker, so the catch reports it like a playback
          // preemption.
          throw new IOException("DAG_PLAYBACK_PRIORITY: cache transfer busy");
        }
        // Checked after claiming the slot, so a transfer never starts while playback needs
        // bandwidth.
        if (DAGAudioEngine.playbackNeedsBandwidth()) {
          transfer.cancel();
          throw new IOException("DAG_PLAYBACK_PRIORITY");
        }
        try (Response response = transfer.execute()) {
          // Only 200 is accepted; a 206 partial response or a redirect fails.
          if (response.code() != 200 || response.body() == null) {
            throw new IOException("Audio endpoint HTTP " + response.code());
          }
          String type = response.header("Content-Type", "").toLowerCase(Locale.ROOT);
          if (!type.startsWith("audio/") && !type.startsWith("application/octet-stream")) {
            throw new IOException("Server did not send audio");
          }
          // Content length is -1 when unknown; the limit is 100 MiB, i.e. 104,857,600 bytes.
          long declaredSize = response.body().contentLength();
          if (declaredSize > 100L * 1024L * 1024L) {
            throw new IOException("Audio exceeds cache limit");
          }
          long copied = 0;
          try (InputStream input = response.body().byteStream();
               FileOutputStream output = new FileOutputStream(target, false)) {
            byte[] data = new byte[32768];
            int read;
            while ((read = input.read(data)) != -1) {
              copied += read;
              // The count is checked before writing, so the file never exceeds the limit.
              if (copied > 100L * 1024L * 1024L) {
                throw new IOException("Audio exceeds cache limit");
              }
              output.write(data, 0, read);
            }
            // Forces the data to storage before the call resolves.
            output.getFD().sync();
          }
          // Under 4096 bytes is treated as an error; when a length was declared it must match
          // exactly, so 4,999,000 bytes against a declared 5,000,000 fails.
          if (copied < 4096 || (declaredSize >= 0 && copied != declaredSize)) {
            throw new IOException("Incomplete audio response");
          }
          JSObject result = new JSObject();
          result.put("bytes", copied);
          result.put("transport", "verified-https");
          call.resolve(result);
        }
      } catch (Exception error) {
        target.delete();
        // String.valueOf handles a null message; a canceled call or the priority marker produces a
        // rejection that starts with the marker, so the web side can tell preemption from a real
        // failure.
        if ((activeCall == null || !activeCall.isCanceled())
          && !String.valueOf(error.getMessage()).contains("DAG_PLAYBACK_PRIORITY")) {
          call.reject("Verified HTTPS audio cache download failed: " + error.getMessage(), error);
        } else {
          call.reject("DAG_PLAYBACK_PRIORITY: canceled by playback", error);
        }
      } finally {
        // compareAndSet clears the slot only if it still holds this call, so a refused busy
        // attempt does not release another transfer's slot.
        if (activeCall != null) backgroundAudioTransfer.compareAndSet(activeCall, null);
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
      }
    }, "dag-audio-cache-verified").start();
  }

  void emitApkUpdateProgress(JSObject event) {
    // Retained, so progress reaches a listener that registers late.
    notifyListeners("apkUpdateProgress", event, true);
  }

  @PluginMethod
  public void checkApkUpdate(PluginCall call) {
    new DAGApkUpdater(this).check(call);
  }

  @PluginMethod
  public void installApkUpdate(PluginCall call) {
    new DAGApkUpdater(this).install(call);
  }

  @PluginMethod
  public void downloadLatestApk(PluginCall call) {
    // Claims the busy flag before starting, so a second request is refused while a save is in
    // progress.
    if (!apkSaveBusy.compareAndSet(false, true)) {
      call.reject("Скачивание APK уже выполняется");
      return;
    }
    new DAGApkUpdater(this).saveLatest(call);
  }

  /**
   * Streams the file through the ContentResolver, opened in "w" mode, and counts the bytes copied.
   */
  private void copyVerifiedApk(File source, Uri target) throws IOException {
    long copied = 0;
    try (InputStream input = new FileInputStream(source);
         OutputStream output = getContext().getContentResolver().openOutputStream(target, "w")) {
      if (output == null) throw new IOException("Не удалось открыть файл назначения");
      byte[] data = new byte[65536];
      int read;
      while ((read = input.read(data)) != -1) {
        output.write(data, 0, read);
        copied += read;
      }
      output.flush();
    }
    // Checked after the streams close; a count that differs from the source length fails the save.
    if (copied != source.length()) throw new IOException("APK сохранён не полностью");
  }

  private String apkName(String version) {
    // Example: version "1.2.3" gives the fixed prefix followed by "-1.2.3.apk".
    return "TELDANOR-PLAYER-" + version + ".apk";
  }

  /**
   * Clears the shared state and the busy flag before resolving, so a new save can start straight
   * away.
   */
  private void finishApkSave(PluginCall call, String status, String version, String location) {
    apkToSave = null;
    apkVersionToSave = null;
    apkSaveBusy.set(false);
    JSObject result = new JSObject();
    result.put("status", status);
    result.put("version", version);
    result.put("location", location);
    call.resolve(result);
  }

  void failApkSave(PluginCall call, String message, Exception error) {
    apkToSave = null;
    apkVersionToSave = null;
    apkSaveBusy.set(false);
    call.reject(message, error);
  }

  /**
   * On API 29 and later, first tries a direct MediaStore Downloads insert; any failure deletes the
   * half-made entry and falls through to the system picker, which older releases always use.
   */
  void exportVerifiedApk(PluginCall call, File source, String version) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Uri target = null;
      try {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, apkName(version));
        values.put(MediaStore.Downloads.MIME_TYPE, APK_MIME);
        values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // Pending hides the entry from other apps until the copy finishes and the flag is set back
        // to 0.
        values.put(MediaStore.Downloads.IS_PENDING, 1);
        target = getContext().getContentResolver()
          .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (target == null) throw new IOException("Каталог загрузок недоступен");
        copyVerifiedApk(source, target);
        ContentValues ready = new ContentValues();
        ready.put(MediaStore.Downloads.IS_PENDING, 0);
        // The update must touch exactly one row, or the save counts as failed.
        if (getContext().getContentResolver().update(target, ready, null, null) != 1) {
          throw new IOException("Не удалось завершить сохранение APK");
        }
        finishApkSave(call, "saved", version, "Загрузки / " + apkName(version));
        return;
      } catch (Exception ignored) {
        if (target != null) {
          try { getContext().getContentResolver().delete(target, null, null); }
          catch (Exception ignoredDelete) {}
        }
      }
    }
    Activity activity = getActivity();
    if (activity == null) {
      failApkSave(call, "Окно сохранения Android недоступно", new IOException("No activity"));
      return;
    }
    // Stored before the picker opens, because saveApkResult needs them later.
    apkToSave = source;
    apkVersionToSave = version;
    activity.runOnUiThread(() -> {
      try {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(APK_MIME);
        intent.putExtra(Intent.EXTRA_TITLE, apkName(version));
        // The callback name must match the @ActivityCallback method below.
        startActivityForResult(call, intent, "saveApkResult");
      } catch (Exception error) {
        failApkSave(call, "На устройстве нет системного окна сохранения APK", error);
      }
    });
  }

  @ActivityCallback
  private void saveApkResult(PluginCall call, ActivityResult result) {
    // Capacitor passes a null call when it cannot restore the saved one; the state is cleared with
    // no reply.
    if (call == null) {
      apkSaveBusy.set(false);
      apkToSave = null;
      apkVersionToSave = null;
      return;
    }
    final File source = apkToSave;
    final String version = apkVersionToSave;
    final Uri target = result.getData() == null ? null : result.getData().getData();
    // Backing out of the picker resolves with status "cancelled" rather than rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || target == null) {
      finishApkSave(call, "cancelled", version, "");
      return;
    }
    // The copy runs off the UI thread; on failure the empty document the picker created is
    // deleted.
    new Thread(() -> {
      try {
        if (source == null) throw new IOException("Скачанный APK больше недоступен");
        copyVerifiedApk(source, target);
        finishApkSave(call, "saved", version, apkName(version));
      } catch (Exception error) {
        try { DocumentsContract.deleteDocument(getContext().getContentResolver(), target); }
        catch (Exception ignored) {}
        failApkSave(call, "Не удалось сохранить APK", error);
      }
    }, "dag-apk-export").start();
  }

  @PluginMethod
  public void openApkDownload(PluginCall call) {
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("Окно Android недоступно");
      return;
    }
    activity.runOnUiThread(() -> {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://media.example/apk-download.php"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        // Resolves once the browser activity starts, not when the download completes.
        call.resolve();
      } catch (Exception error) {
        call.reject("Нет доступного браузера для загрузки APK", error);
      }
    });
  }

  @PluginMethod
  public void loadAudio(PluginCall call) {
    String url = call.getString("url", "");
    if (!isAllowedAudioUrl(url)) {
      // Checked before any intent is sent, so a refused URL never reaches the service.
      call.reject("Media3 URL must be a Music App proxy or a private cached file");
      return;
    }
    Intent intent = new Intent(getContext(), DAGMediaService.class)
      .setAction("ru.teldanor.player.AUDIO_LOAD")
      .putExtra("url", url)
      .putExtra("cacheKey", call.getString("cacheKey", ""))
      .putExtra("requestId", call.getString("requestId", ""))
      .putExtra("positionMs", Math.max(0, (long) call.getDouble("positionMs", 0.0).doubleValue()))
      .putExtra("title", call.getString("title", "Music App"))
      .putExtra("artist", call.getString("artist", ""));
    try {
      // Unlike pause or stop, loading always starts the service in the foreground on API 26 and
      // later.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getContext().startForegroundService(intent);
      } else {
        getContext().startService(intent);
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("Media3 could not load the track", error);
    }
  }

  @PluginMethod
  public void resumeAudio(PluginCall call) {
    // Resume may begin playback, so it goes through the foreground path.
    audioCommand(call, "ru.teldanor.player.AUDIO_RESUME", true);
  }

  @PluginMethod
  public void pauseAudio(PluginCall call) {
    // Pausing does not start foreground playback, so a plain service start suffices.
    audioCommand(call, "ru.teldanor.player.AUDIO_PAUSE", false);
  }

  @PluginMethod
  public void stopAudio(PluginCall call) {
    audioCommand(call, "ru.teldanor.player.AUDIO_STOP", false);
  }

  @PluginMethod
  public void seekAudio(PluginCall call) {
    // The position is clamped to non-negative whole milliseconds, as in loadAudio.
    Intent intent = new Intent(getContext(), DAGMediaService.class)
      .setAction("ru.teldanor.player.AUDIO_SEEK")
      .putExtra("positionMs", Math.max(0, (long) call.getDouble("positionMs", 0.0).doubleValue()));
    try {
      getContext().startService(intent);
      call.resolve();
    } catch (Exception error) {
      call.reject("Media3 seek failed", error);
    }
  }

  @PluginMethod
  public void equalizerAudio(PluginCall call) {
    final Intent intent = new Intent(getContext(), DAGMediaService.class)
      .setAction("ru.teldanor.player.AUDIO_EQ")
      .putExtra("enabled", Boolean.TRUE.equals(call.getBoolean("enabled", false)));
    JSArray gains = call.getArray("gains");
    // Gains travel as JSON text; a missing array is sent as an empty one.
    intent.putExtra("gains", gains == null ? "[]" : gains.toString());
    try {
      getContext().startService(intent);
      call.resolve();
    } catch (Exception error) {
      call.reject("Media3 equalizer failed", error);
    }
  }

  @PluginMethod
  public void audioStatus(PluginCall call) {
    // Returns the engine's most recent status snapshot without asking the service.
    call.resolve(DAGAudioEngine.lastStatus());
  }

  @PluginMethod
  public void setMediaState(PluginCall call) {
    boolean playing = Boolean.TRUE.equals(call.getBoolean("playing", false));
    Intent intent = new Intent(getContext(), DAGMediaService.class)
      .setAction("ru.teldanor.player.MEDIA_UPDATE")
      .putExtra("playing", playing)
      .putExtra("title", String.valueOf(call.getString("title", "Music App")))
      .putExtra("artist", String.valueOf(call.getString("artist", "")));
    try {
      // Foreground start is used only when playing; a stopped state uses a plain service start.
      if (playing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getContext().startForegroundService(intent);
      } else {
        getContext().startService(intent);
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("Android media session could not start", error);
    }
  }

  @PluginMethod
  public void setKeepScreenOn(PluginCall call) {
    // Read before the UI hop; a missing value defaults to false, which clears the flag.
    Boolean enabled = call.getBoolean("enabled", false);
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("Activity is unavailable");
      return;
    }
    activity.runOnUiThread(() -> {
      if (Boolean.TRUE.equals(enabled)) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      // Resolves only after the window flag has changed on the UI thread.
      call.resolve();
    });
  }
}
