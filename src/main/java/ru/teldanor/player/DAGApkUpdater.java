/*
 * Checks, downloads, verifies and hands off preview APK updates for a Capacitor plugin. Each of
 * check, saveLatest and install runs on a new named thread and first loads a release manifest
 * through manifest(), which fetches a mirror copy and a GitHub copy, validates each in
 * readManifest and caches the higher version_code for 90 seconds in static fields guarded by
 * META_LOCK. download then fetches the APK with resumable, deadline-bounded retries, checking size
 * and SHA-256. verify or verifyPublishedApk compare package name, version code and signing
 * certificate before install opens the system installer or saveLatest passes the file to the
 * plugin. Progress events and results go back through plugin callbacks.
 */
package ru.teldanor.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One instance wraps one plugin, but the manifest cache below is static, so all instances share
 * it.
 */
final class DAGApkUpdater {
    private static final String MIRROR_META =
        "https://updates.example/apk/TELDANOR-PLAYER-native-version.json";
    private static final String GITHUB_META =
        "https://github.com/example-owner/example-player/releases/download/android-preview/TELDANOR-PLAYER-native-version.json";
    private static final String GITHUB_APK =
        "https://github.com/example-owner/example-player/releases/download/android-preview/TELDANOR-PLAYER-Preview.apk";
    private static final String MIRROR_APK_PREFIX =
        "https://updates.example/apk/TELDANOR-PLAYER-Preview-";
    /**
     * 100 MiB (104,857,600 bytes), applied to the declared length, to the bytes streamed and to
     * files hashed by verifiedSha.
     */
    private static final long MAX_SIZE = 100L * 1024L * 1024L;
    /**
     * Measured with elapsedRealtime, so changes to the wall clock do not extend or cut short the
     * 90-second reuse window.
     */
    private static final long MANIFEST_TTL_MS = 90_000L;
    private static final String PREVIEW_PACKAGE = "ru.teldanor.player.preview";
    /**
     * Guards lastManifest and lastManifestAt together, so a reader never sees a manifest paired
     * with another fetch's timestamp.
     */
    private static final Object META_LOCK = new Object();
    private static JSONObject lastManifest;
    private static long lastManifestAt;

    private final DAGCarModePlugin plugin;

    DAGApkUpdater(DAGCarModePlugin plugin) { this.plugin = plugin; }

    /**
     * check and install stop early unless the running package id equals PREVIEW_PACKAGE;
     * saveLatest does not consult this.
     */
    private boolean previewPackage() {
        return PREVIEW_PACKAGE.equals(plugin.getContext().getPackageName());
    }

    /**
     * Builds a fresh client for each request, which shutdown releases afterwards. GitHub requests
     * use system DNS and follow redirects; mirror requests use DAGServerDns and follow none.
     * Metadata gets 5/9/13-second connect/read/call timeouts, APK downloads 15/45/210 seconds.
     * followSslRedirects(false) stops redirects that switch between http and https.
     */
    private OkHttpClient client(boolean github, boolean metadata) {
        return new OkHttpClient.Builder()
            .dns(github ? Dns.SYSTEM : new DAGServerDns())
            .connectTimeout(metadata ? 5L : 15L, TimeUnit.SECONDS)
            .readTimeout(metadata ? 9L : 45L, TimeUnit.SECONDS)
            .callTimeout(metadata ? 13L : 210L, TimeUnit.SECONDS)
            .followRedirects(github)
            .followSslRedirects(false)
            .build();
    }

    /**
     * response.request() is the last request after any redirects, so this checks where the GitHub
     * chain actually ended: it must be https and one of the three listed hosts.
     */
    private static void requireGitHubTls(Response response) {
        HttpUrl url = response.request().url();
        String host = url.host();
        boolean safeHost = host.equals("github.com")
            || host.equals("release-assets.githubusercontent.com")
            || host.equals("objects.githubusercontent.com");
        if (!url.isHttps() || !safeHost) {
            throw new SecurityException("Недоверенный адрес перенаправления APK");
        }
    }

    /**
     * Fetches one manifest and accepts it only if the version, URL, hash format and version_code
     * all agree; any failure surfaces as an exception that manifest() records per source.
     */
    private JSONObject readManifest(String url, boolean github) throws Exception {
        OkHttpClient http = client(github, true);
        try {
            Request request = new Request.Builder().url(url)
                .header("Cache-Control", "no-store").build();
            try (Response response = http.newCall(request).execute()) {
                // Checked before the status code, so a redirect to an unlisted host fails as a
                // SecurityException even if it answered 200.
                if (github) requireGitHubTls(response);
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("Сервер " + (github ? "GitHub" : "APK") +
                                          " не отвечает: HTTP " + response.code());
                }
                // Rejects bodies that declare more than 8 KiB before any of them is read into
                // memory.
                if (response.body().contentLength() > 8_192L) {
                    throw new SecurityException("Слишком большой манифест");
                }
                JSONObject json = new JSONObject(response.body().string());
                // getString and getInt throw JSONException when a key is missing or mistyped,
                // which rejects the manifest like the checks below.
                String version = json.getString("version");
                String apkUrl = json.getString("url");
                String sha = json.getString("sha256");
                int code = json.getInt("version_code");
                // For version "1.0.17-preview" the mirror url must be MIRROR_APK_PREFIX + "1.0.17.apk"
                // and version_code must be 1017. A GitHub manifest must always name GITHUB_APK.
                boolean allowed = github ? apkUrl.equals(GITHUB_APK)
                    : apkUrl.equals(MIRROR_APK_PREFIX + version.replace("-preview", "") + ".apk");
                // version_code must be 1000 plus the patch number of "1.0.N-preview"
                if (!version.matches("1\\.0\\.[0-9]+-preview") ||
                    !allowed ||
                    !sha.matches("(?i)[0-9a-f]{64}") ||
                    code < 1 ||
                    code != 1000 + Integer.parseInt(
                        version.substring("1.0.".length(), version.indexOf("-preview")))) {
                    // A GitHub manifest passes only if its url equals GITHUB_APK; a mirror
                    // manifest only if its url is the prefix plus the version without "-preview".
                    throw new SecurityException("Недоверенный источник или версия APK");
                }
                return json;
            }
        } finally {
            // Runs whether parsing succeeded or threw, so every client's executor and pooled
            // connections are released.
            shutdown(http);
        }
    }

    /**
     * Returns a private copy on every path, so callers can modify the result without touching the
     * cache.
     */
    private JSONObject manifest() throws Exception {
        synchronized (META_LOCK) {
            // A cached manifest younger than 90 seconds is returned without network access; the
            // lock is released before any fetch, so concurrent callers may each fetch and the last
            // one stores its result.
            if (lastManifest != null &&
                    SystemClock.elapsedRealtime() - lastManifestAt < MANIFEST_TTL_MS) {
                return new JSONObject(lastManifest.toString());
            }
        }
        JSONObject first = null;
        JSONObject second = null;
        Exception firstError = null;
        Exception secondError = null;
        // Both sources are always tried, one after the other, so a failing mirror still leaves
        // GitHub as a candidate.
        try { first = readManifest(MIRROR_META, false); }
        catch (Exception error) { firstError = error; }
        try { second = readManifest(GITHUB_META, true); }
        catch (Exception error) { secondError = error; }
        JSONObject chosen = first;
        // GitHub wins only with a strictly higher version_code; on a tie, such as 1017 from both,
        // the mirror copy is kept.
        if (second != null && (chosen == null ||
                second.getLong("version_code") > chosen.getLong("version_code"))) {
            chosen = second;
        }
        // Only when both fetches failed; the message carries each source's error text, or a
        // placeholder when none was recorded.
        if (chosen == null) {
            throw new IOException(
                "Не удалось проверить APK: сайт: " +
                (firstError == null ? "нет данных" : firstError.getMessage()) +
                "; GitHub: " +
                (secondError == null ? "нет данных" : secondError.getMessage()));
        }
        synchronized (META_LOCK) {
            lastManifest = new JSONObject(chosen.toString());
            lastManifestAt = SystemClock.elapsedRealtime();
        }
        return chosen;
    }

    /**
     * getLongVersionCode exists from API 28 (P); older releases fall back to the int versionCode
     * field.
     */
    private long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode() : info.versionCode;
    }

    private long installedCode() throws Exception {
        return version(plugin.getContext().getPackageManager().getPackageInfo(
            plugin.getContext().getPackageName(), 0));
    }

    /**
     * On P and above, signers come from signingInfo, which may be null; older releases use the
     * signatures array.
     */
    private Signature[] signatures(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.signingInfo == null ? null :
                info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /**
     * Compares the SHA-256 of the installed app's single signing certificate with the manifest's
     * optional signer_sha256 pin, case-insensitively.
     */
    private boolean signerMatches(JSONObject manifest) throws Exception {
        String expected = manifest.optString("signer_sha256", "")
            .toLowerCase(Locale.ROOT);
        // With no pin in the manifest the check passes, so check and install proceed on version
        // alone.
        if (expected.isEmpty()) return true;
        if (!expected.matches("[0-9a-f]{64}")) {
            throw new SecurityException("Неверный отпечаток сертификата APK");
        }
        PackageInfo installed = plugin.getContext().getPackageManager()
            .getPackageInfo(plugin.getContext().getPackageName(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES);
        Signature[] signers = signatures(installed);
        // Zero or several signers cannot be compared against one fingerprint, so they throw rather
        // than return false.
        if (signers == null || signers.length != 1) {
            throw new SecurityException("Невозможно проверить подпись установленного APK");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
            signers[0].toByteArray());
        StringBuilder actual = new StringBuilder(64);
        // Masking with 0xff formats each byte as two lowercase hex digits, so the byte -1 becomes
        // "ff" rather than a sign-extended value.
        for (byte value : digest) {
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return actual.toString().equals(expected);
    }

    /**
     * Requires the downloaded archive to carry the installed package name and exactly the
     * manifest's version code, that code to exceed the installed one, and one signer
     * byte-identical to the installed signer.
     */
    private void verify(File apk, long manifestCode) throws Exception {
        PackageManager pm = plugin.getContext().getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(
            plugin.getContext().getPackageName(), flags);
        if (archive == null || !installed.packageName.equals(archive.packageName) ||
                version(archive) != manifestCode || manifestCode <= version(installed)) {
            throw new SecurityException("Неверный пакет или версия APK");
        }
        Signature[] current = signatures(installed);
        Signature[] candidate = signatures(archive);
        // MessageDigest.isEqual compares the encoded certificates byte for byte in constant time.
        if (current == null || candidate == null || current.length != 1 ||
                candidate.length != 1 ||
                !MessageDigest.isEqual(current[0].toByteArray(),
                                       candidate[0].toByteArray())) {
            throw new SecurityException("Подпись APK не совпадает с установленной");
        }
    }

    /**
     * Resolves with installed code, version name and package id in every branch that reaches
     * call.resolve; any exception, including network failure from manifest(), becomes a reject.
     */
    void check(PluginCall call) {
        new Thread(() -> {
            try {
                JSObject response = new JSObject();
                long current = installedCode();
                PackageInfo installed = plugin.getContext().getPackageManager()
                    .getPackageInfo(plugin.getContext().getPackageName(), 0);
                response.put("installedCode", current);
                response.put("installedVersion", installed.versionName);
                response.put("packageId", plugin.getContext().getPackageName());
                // A non-preview package is answered without network access, with channel
                // "different-package".
                if (!previewPackage()) {
                    response.put("available", false);
                    response.put("channel", "different-package");
                    call.resolve(response);
                    return;
                }
                JSONObject manifest = manifest();
                // A pinned certificate that differs from the installed one reports unavailable,
                // still naming the remote version.
                if (!signerMatches(manifest)) {
                    response.put("available", false);
                    response.put("channel", "signature-mismatch");
                    response.put("version", manifest.getString("version"));
                    call.resolve(response);
                    return;
                }
                // Available only when the remote version_code is strictly greater, so equal codes
                // report false.
                response.put("available", manifest.getLong("version_code") > current);
                response.put("version", manifest.getString("version"));
                // The source label is derived from the chosen URL: anything other than GITHUB_APK
                // counts as the mirror.
                response.put("source", manifest.getString("url").equals(GITHUB_APK) ? "github" : "mirror");
                call.resolve(response);
            } catch (Exception error) {
                call.reject("Ошибка проверки APK: " + error.getMessage(), error);
            }
        }, "dag-apk-check").start();
    }

    /**
     * percent is -1 when total is unknown (0 or -1) and is capped at 100. For example, 2,500,000
     * of 5,000,000 bytes gives 50.
     */
    private void progress(String state, long bytes, long total) {
        JSObject event = new JSObject();
        event.put("state", state);
        event.put("bytes", bytes);
        event.put("total", total);
        event.put("percent", total > 0 ? Math.min(100, (int) (bytes * 100L / total)) : -1);
        plugin.emitApkUpdateProgress(event);
    }

    /**
     * Downloads into a part file named after the expected hash, resuming with Range requests. It
     * makes up to three attempts within one 360-second deadline. Only IOException is retried;
     * SecurityException leaves at once.
     */
    private File download(JSONObject manifest, File dir) throws Exception {
        String expected = manifest.getString("sha256").toLowerCase(Locale.ROOT);
        // Because the name is the lowercase hash, a partial file is resumed only for the same
        // expected content; other part files in the directory are deleted.
        File output = new File(dir, expected + ".part");
        File[] old = dir.listFiles();
        if (old != null) for (File item : old) {
            if (item.getName().endsWith(".part") && !item.equals(output)) item.delete();
        }
        // A leftover larger than MAX_SIZE could never pass verifiedSha, so it is discarded before
        // resuming.
        if (output.length() > MAX_SIZE) output.delete();
        Exception lastError = null;
        String url = manifest.getString("url");
        long deadline = SystemClock.elapsedRealtime() + 360_000L;
        for (int attempt = 1; attempt <= 3; attempt++) {
            if (SystemClock.elapsedRealtime() > deadline) {
                throw new IOException("Превышено время загрузки. Повторите обновление.");
            }
            long existing = output.isFile() ? output.length() : 0L;
            // A leftover that already hashes correctly is returned without any request; files
            // under 1 MiB are never treated as complete.
            if (existing >= 1_048_576L && verifiedSha(output, expected)) {
                progress("verifying", existing, existing);
                return output;
            }
            if (attempt > 1) progress("retrying", existing, 0L);
            boolean github = url.equals(GITHUB_APK);
            OkHttpClient http = client(github, false);
            try {
                Request.Builder builder = new Request.Builder().url(url)
                    .header("Cache-Control", "no-store")
                    .header("Accept-Encoding", "identity");
                // Asks for bytes from the current length onward, for example "bytes=2000000-" when
                // 2,000,000 bytes are on disk.
                if (existing > 0) builder.header("Range", "bytes=" + existing + "-");
                try (Response response = http.newCall(builder.build()).execute()) {
                    if (github) requireGitHubTls(response);
                    int code = response.code();
                    // 416 means the server rejects that offset; the part file is deleted so the
                    // next attempt starts from zero.
                    if (code == 416 && existing > 0) {
                        output.delete();
                        throw new IOException("Частичный APK устарел: повторяем с начала");
                    }
                    // 5xx, 408 and 429 throw IOException and are retried; other non-200/206 codes
                    // throw SecurityException and end the download.
                    if (code >= 500 || code == 408 || code == 429) {
                        throw new IOException("Сервер временно недоступен: HTTP " + code);
                    }
                    if ((code != 200 && code != 206) || response.body() == null) {
                        throw new SecurityException("Неверный ответ сервера APK: HTTP " + code);
                    }
                    // A 200 reply to a Range request means the full body follows, so the file is
                    // opened without append and overwritten from the start.
                    boolean resume = existing > 0 && code == 206;
                    if (code == 206) {
                        String range = response.header("Content-Range", "");
                        // The partial reply must begin exactly at the offset that was requested;
                        // otherwise the bytes would be appended in the wrong place.
                        if (!range.startsWith("bytes " + existing + "-")) {
                            throw new SecurityException("Неправильный Content-Range APK");
                        }
                    }
                    long downloaded = resume ? existing : 0L;
                    long remaining = response.body().contentLength();
                    // known is the expected final size: with 2,000,000 bytes resumed and
                    // contentLength 3,000,000 it is 5,000,000; it is -1 when the server gives no
                    // length.
                    long known = remaining < 0 ? -1L : downloaded + remaining;
                    if (known > MAX_SIZE) throw new SecurityException("APK слишком большой");
                    long lastReport = 0L;
                    try (InputStream input = response.body().byteStream();
                         FileOutputStream sink = new FileOutputStream(output, resume)) {
                        progress("downloading", downloaded, known);
                        byte[] buffer = new byte[65_536];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            downloaded += count;
                            // Checked before writing, so the file never grows past MAX_SIZE even
                            // when no length was declared.
                            if (downloaded > MAX_SIZE) {
                                throw new SecurityException("APK слишком большой");
                            }
                            sink.write(buffer, 0, count);
                            long now = SystemClock.elapsedRealtime();
                            // Progress is emitted at most about every 450 ms so the plugin is not
                            // flooded.
                            if (now - lastReport >= 450L) {
                                progress("downloading", downloaded, known);
                                lastReport = now;
                            }
                            if (now > deadline) throw new IOException("Превышено время загрузки APK");
                        }
                        // Flushes the written bytes to storage before the size and hash checks
                        // read the file back.
                        sink.getFD().sync();
                    }
                    progress("verifying", downloaded, known);
                    // A short body, or a length that differs from the declared total, is treated
                    // as an interrupted transfer and retried.
                    if (downloaded < 1_048_576L ||
                            (known > 0 && downloaded != known)) {
                        throw new IOException("Загрузка APK прервалась");
                    }
                }
                if (verifiedSha(output, expected)) return output;
                // A full-length file with the wrong hash is deleted and rejected without retry.
                output.delete();
                throw new SecurityException("Контрольная сумма APK не совпала");
            } catch (IOException error) {
                lastError = error;
                if (attempt == 3) break;
                // Waits 500 ms after the first failure and 1000 ms after the second; the third
                // failure ends the loop.
                try { Thread.sleep(500L * attempt); }
                catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Загрузка прервана", interrupted);
                }
            } finally {
                shutdown(http);
            }
        }
        // Reached only after three IOExceptions, so the last one is rethrown.
        throw lastError == null ? new IOException("Не удалось скачать APK") : lastError;
    }

    /**
     * Hashes the whole file only if its length is between 1 MiB and MAX_SIZE, and compares
     * lowercase hex with the expected value.
     */
    private boolean verifiedSha(File file, String expected) throws Exception {
        if (!file.isFile() || file.length() < 1_048_576L ||
                file.length() > MAX_SIZE) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder actual = new StringBuilder(64);
        for (byte value : digest.digest()) {
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return actual.toString().equals(expected);
    }

    /**
     * Downloads the latest published APK into its own cache directory for export, without
     * comparing versions with the installed app.
     */
    void saveLatest(PluginCall call) {
        new Thread(() -> {
            try {
                JSONObject manifest = manifest();
                File dir = new File(plugin.getContext().getCacheDir(), "dag-apk-download");
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Нет каталога для APK");
                File output;
                try {
                    output = download(manifest, dir);
                } catch (IOException firstError) {
                    // On a download IOException, the other source's manifest is fetched, and it is
                    // used only if it names the same version_code and the same sha256.
                    boolean fromGithub = manifest.getString("url").equals(GITHUB_APK);
                    JSONObject alternate = readManifest(fromGithub ? MIRROR_META : GITHUB_META, !fromGithub);
                    if (alternate.getLong("version_code") != manifest.getLong("version_code") ||
                            !alternate.getString("sha256").equalsIgnoreCase(
                                manifest.getString("sha256"))) {
                        throw firstError;
                    }
                    output = download(alternate, dir);
                }
                // verifyPublishedApk checks the file against the first manifest, which the
                // alternate matched on version and hash.
                verifyPublishedApk(output, manifest);
                plugin.exportVerifiedApk(call, output, manifest.getString("version"));
            } catch (Exception error) {
                plugin.failApkSave(call, "Ошибка скачивания APK: " +
                    error.getMessage(), error);
            }
        }, "dag-apk-save").start();
    }

    /**
     * Unlike verify, this checks the archive against the fixed preview package id and the
     * manifest's signer pin, not the installed app. getString requires signer_sha256 to be
     * present.
     */
    private void verifyPublishedApk(File apk, JSONObject manifest) throws Exception {
        PackageManager pm = plugin.getContext().getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(
            apk.getAbsolutePath(),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        if (archive == null || !PREVIEW_PACKAGE.equals(archive.packageName) ||
                version(archive) != manifest.getLong("version_code")) {
            throw new SecurityException("Неверный пакет или версия скачанного APK");
        }
        Signature[] signers = signatures(archive);
        if (signers == null || signers.length != 1) {
            throw new SecurityException("Не удалось проверить сертификат APK");
        }
        String expected = manifest.getString("signer_sha256")
            .toLowerCase(Locale.ROOT);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
            signers[0].toByteArray());
        StringBuilder actual = new StringBuilder(64);
        for (byte value : digest) {
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (!expected.equals(actual.toString())) {
            throw new SecurityException("Сертификат скачанного APK не совпадает с манифестом");
        }
    }

    /**
     * Order matters: package check, install permission, signer pin, version comparison, then
     * download, verification, rename and launch of the installer.
     */
    void install(PluginCall call) {
        new Thread(() -> {
            try {
                if (!previewPackage()) {
                    call.reject("Preview APK использует другой пакет Android. "
                        + "Она не может обновить установленную основную версию приложения.");
                    return;
                }
                // From Android O, installing needs per-app permission; the settings screen is
                // opened and the call rejected so the user can grant it and retry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !plugin.getContext().getPackageManager().canRequestPackageInstalls()) {
                    Activity activity = plugin.getActivity();
                    if (activity != null) activity.runOnUiThread(() ->
                        activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + plugin.getContext().getPackageName()))));
                    call.reject("Разрешите установку из Example Player и нажмите обновить ещё раз.");
                    return;
                }
                JSONObject manifest = manifest();
                if (!signerMatches(manifest)) {
                    throw new SecurityException(
                        "Подпись APK не совпадает с установленной. Нужен APK с исходной "
                            + "подписью; не удаляйте приложение без резервной копии.");
                }
                long remoteCode = manifest.getLong("version_code");
                long currentCode = installedCode();
                // An equal or older remote code resolves with status "current" and downloads
                // nothing.
                if (remoteCode <= currentCode) {
                    JSObject response = new JSObject();
                    response.put("status", "current");
                    call.resolve(response);
                    return;
                }
                File dir = new File(plugin.getContext().getCacheDir(), "dag-updates");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IllegalStateException("Нет каталога для APK");
                }
                File output = download(manifest, dir);
                progress("verifying", output.length(), output.length());
                verify(output, remoteCode);
                // The verified part file is renamed to a fixed name, replacing any earlier copy,
                // so only checked bytes are exposed through the FileProvider.
                File installableFile = new File(dir, "TELDANOR-PLAYER-update.apk");
                if (installableFile.exists() && !installableFile.delete()) {
                    throw new IllegalStateException("Не удалось удалить старый APK");
                }
                if (!output.renameTo(installableFile)) {
                    throw new IllegalStateException("Не удалось сохранить проверенный APK");
                }
                Activity activity = plugin.getActivity();
                if (activity == null) throw new IllegalStateException("Окно установщика недоступно");
                // The authority is the package id plus ".teldanor.updates".
                Uri apkUri = FileProvider.getUriForFile(
                    plugin.getContext(),
                    plugin.getContext().getPackageName() + ".teldanor.updates",
                    installableFile);
                progress("installing", installableFile.length(), installableFile.length());
                // startActivity runs on the UI thread; the call resolves once the installer is
                // launched, before installation finishes.
                activity.runOnUiThread(() -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(apkUri,
                            "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                        JSObject response = new JSObject();
                        response.put("status", "installer-opened");
                        call.resolve(response);
                    } catch (Exception error) {
                        call.reject("Ошибка запуска системного установщика", error);
                    }
                });
            } catch (Exception error) {
                call.reject("Ошибка обновления Android: " + error.getMessage(), error);
            }
        }, "dag-apk-install").start();
    }

    /**
     * Each client is built per request, so its dispatcher threads and idle connections are
     * released here rather than kept.
     */
    private static void shutdown(OkHttpClient http) {
        http.dispatcher().executorService().shutdown();
        http.connectionPool().evictAll();
    }
}
