/*
 * Runs the app's APK update calls against the HTTPS test server, whose root folder holds the
 * manifest and the published APK. Before each test, setUp clears both the updater's static cached
 * manifest and FileProvider's static path cache, because both outlive a single test in this
 * process. editManifest rewrites the server's manifest and forgets the cached copy so the next
 * call fetches it, and publishUpdate changes which version is published. The tests check replies,
 * progress events, started intents, content resolver writes and the requests the server recorded.
 */
package ru.teldanor.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * The manifest file in the server's folder. partial() also reads it to find the sha256 that
     * names the partial download.
     */
    private static final String MANIFEST = "TELDANOR-PLAYER-native-version.json";
    private AppHost host;
    private File apk;

    /**
     * Like a Consumer but allowed to throw, so the lambdas can call JSONObject.put, which declares
     * JSONException.
     */
    private interface Edit {
        void accept(JSONObject manifest) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The published 1.0.17 APK whose bytes the install and download tests expect to receive.
        apk = new File(host.server.root(), "TELDANOR-PLAYER-Preview-1.0.17.apk");
        forgetManifest();
        // FileProvider keeps its paths for the process; each test here has its own data folder.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The updater keeps the manifest for 90 s; each case here starts from the server's copy. */
    private void forgetManifest() {
        // lastManifest is found by name, so renaming that static field in DAGApkUpdater breaks
        // every test here.
        ReflectionHelpers.setStaticField(DAGApkUpdater.class, "lastManifest", null);
    }

    private void editManifest(Edit edit) throws Exception {
        File file = new File(host.server.root(), MANIFEST);
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        edit.accept(manifest);
        Files.write(file.toPath(), manifest.toString().getBytes());
        // The cache is forgotten after the write, so the next call reads the edited file and not a
        // copy held from before.
        forgetManifest();
    }

    private String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    private String status(JSONObject reply) throws Exception {
        // When there is no data, the whole reply is returned, so a failing assertEquals shows the
        // error text.
        return reply.has("data") ? reply.getJSONObject("data").getString("status") : reply.toString();
    }

    private File partial() throws Exception {
        String sha = new JSONObject(new String(Files.readAllBytes(new File(host.server.root(), MANIFEST).toPath()))).getString("sha256");
        // The partial file is named after the manifest's sha256, so any edit to sha256 or a new
        // publish moves it to a different path.
        return new File(host.activity.getCacheDir(), "dag-updates/" + sha + ".part");
    }

    @Test
    public void checkApkUpdateComparesTheMirrorWithTheInstalledApp() throws Exception {
        JSONObject data = host.await("checkApkUpdate", new JSONObject()).getJSONObject("data");
        // The installed code 1016 is below the published 1017, so an update is available from the
        // mirror.
        assertEquals(1016, data.getInt("installedCode"));
        assertEquals("1.0.16-preview", data.getString("installedVersion"));
        assertEquals("ru.teldanor.player.preview", data.getString("packageId"));
        assertTrue(data.getBoolean("available"));
        assertEquals("1.0.17-preview", data.getString("version"));
        assertEquals("mirror", data.getString("source"));
    }

    @Test
    public void checkApkUpdateFollowsTheManifestRules() throws Exception {
        // Publishing 16, the installed version, leaves nothing available.
        host.publishUpdate(16);
        forgetManifest();
        assertFalse(host.await("checkApkUpdate", new JSONObject()).getJSONObject("data").getBoolean("available"));

        // A signer digest of 64 hex characters that differs from the installed one gives channel
        // signature-mismatch and no update, rather than an error.
        editManifest(m -> m.put("signer_sha256", "ab".repeat(32)));
        JSONObject data = host.await("checkApkUpdate", new JSONObject()).getJSONObject("data");
        assertEquals("signature-mismatch", data.getString("channel"));
        assertFalse(data.getBoolean("available"));

        // Each edit makes one field disagree: a URL for another file, a version_code that does not
        // match, a version string that does not match, or a sha256 that is not hex.
        List<Edit> broken = Arrays.asList(
            m -> m.put("url", "https://updates.example/apk/other.apk"),
            m -> m.put("version_code", 1017),
            m -> m.put("version", "2.0.16-preview"),
            m -> m.put("sha256", "xyz"));
        for (Edit edit : broken) {
            // The update is republished before each edit so only one field is wrong at a time.
            host.publishUpdate(16);
            editManifest(edit);
            String message = error(host.await("checkApkUpdate", new JSONObject()));
            // Only the prefix is compared, because the rest of the message comes from the second
            // source's own failure.
            assertTrue(message, message.startsWith("Ошибка проверки APK: Не удалось проверить APK: сайт: Недоверенный источник или версия APK; GitHub: "));
        }
    }

    @Test
    public void installApkUpdateOpensTheSystemInstallerWithTheVerifiedApk() throws Exception {
        String listener = host.listen("apkUpdateProgress");
        JSONObject reply = host.await("installApkUpdate", new JSONObject());
        assertEquals(reply.toString(), "installer-opened", reply.getJSONObject("data").getString("status"));
        List<String> states = new ArrayList<>();
        for (JSONObject message : host.messages()) {
            if (listener.equals(message.optString("callbackId"))) states.add(message.getJSONObject("data").getString("state"));
        }
        // Progress must begin with downloading and end with installing, with verifying somewhere
        // between.
        assertEquals("downloading", states.get(0));
        assertEquals("installing", states.get(states.size() - 1));
        assertTrue(states.contains("verifying"));

        Intent installer = host.startedActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the app's update file provider, not a file path.
        // The read grant below lets the installer open it.
        assertEquals("ru.teldanor.player.preview.teldanor.updates", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI back through the content resolver must give exactly the published APK
        // bytes.
        try (java.io.InputStream given = host.activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), given.readAllBytes());
        }
        // After a successful install, the partial file is gone.
        assertFalse(partial().exists());
    }

    @Test
    public void installApkUpdateResumesAPartialAndRestartsAStaleOne() throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        partial().getParentFile().mkdirs();
        // Puts the first 500000 bytes of the APK where the updater looks for a partial download.
        Files.write(partial().toPath(), Arrays.copyOf(bytes, 500_000));
        // Drains the requests recorded so far, so only this install's requests are counted.
        // takeRequest gives null after a second without a request.
        while (host.server.takeRequest() != null) { }
        assertEquals("installer-opened", status(host.await("installApkUpdate", new JSONObject())));
        List<String> ranges = new ArrayList<>();
        RecordedRequest request;
        while ((request = host.server.takeRequest()) != null) {
            if (request.getPath().endsWith(".apk")) ranges.add(String.valueOf(request.getHeader("Range")));
        }
        // Exactly one APK request is made, and it resumes at byte 500000.
        assertEquals(List.of("bytes=500000-"), ranges);

        // A partial longer than the published file gets 416, is dropped, and the next try starts over.
        host.publishUpdate(18);
        forgetManifest();
        // The partial is 10 bytes longer than the 1.0.18 APK. Its range start is past the end, so
        // the server answers 416, and the retry sends no Range header, which String.valueOf shows
        // as "null".
        byte[] stale = new byte[(int) new File(host.server.root(), "TELDANOR-PLAYER-Preview-1.0.18.apk").length() + 10];
        Files.write(partial().toPath(), stale);
        assertEquals("installer-opened", status(host.await("installApkUpdate", new JSONObject())));
        ranges.clear();
        while ((request = host.server.takeRequest()) != null) {
            if (request.getPath().endsWith(".apk")) ranges.add(String.valueOf(request.getHeader("Range")));
        }
        assertEquals(List.of("bytes=" + stale.length + "-", "null"), ranges);
    }

    @Test
    public void installApkUpdateRefusesWhatItCannotTrust() throws Exception {
        // Without install permission, the call fails and opens the unknown-sources settings for
        // this package.
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("Разрешите установку из Example Player и нажмите обновить ещё раз.",
            error(host.await("installApkUpdate", new JSONObject())));
        Intent settings = host.startedActivities().get(0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.teldanor.player.preview", settings.getDataString());
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);

        // A sha256 of the right length that does not match the bytes gives a checksum error, and
        // the downloaded partial is deleted.
        editManifest(m -> m.put("sha256", "0f".repeat(32)));
        assertEquals("Ошибка обновления Android: Контрольная сумма APK не совпала",
            error(host.await("installApkUpdate", new JSONObject())));
        assertFalse(partial().exists());

        host.publishUpdate(17);
        forgetManifest();
        // An archive that carries no signer the system can read.
        host.activity.getPackageManager().getPackageArchiveInfo(partial().getPath(), 0).signingInfo = null;
        assertEquals("Ошибка обновления Android: Подпись APK не совпадает с установленной",
            error(host.await("installApkUpdate", new JSONObject())));

        host.publishUpdate(16);
        forgetManifest();
        // With the installed version published, the call reports current and downloads nothing.
        assertEquals("current", host.await("installApkUpdate", new JSONObject()).getJSONObject("data").getString("status"));
    }

    @Test
    public void downloadLatestApkSavesTheVerifiedApkToDownloads() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(host.activity.getContentResolver());
        // Captures bytes written to the Downloads row at /1, which the test expects the app's
        // insert to create.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
        String first = host.call("downloadLatestApk", new JSONObject());
        // A second call made while the first is still running is refused with this message.
        assertEquals("Скачивание APK уже выполняется", error(host.await("downloadLatestApk", new JSONObject())));
        JSONObject data = host.reply(first).getJSONObject("data");
        assertEquals("saved", data.getString("status"));
        assertEquals("Загрузки / TELDANOR-PLAYER-1.0.17-preview.apk", data.getString("location"));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), saved.toByteArray());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("TELDANOR-PLAYER-1.0.17-preview.apk", inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // The row is inserted with IS_PENDING 1 and updated to 0 after writing, so it stays hidden
        // until its bytes are complete.
        assertEquals(Integer.valueOf(1), inserted.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
    }

    @Test
    public void downloadLatestApkFallsBackToTheSaveDialog() throws Exception {
        // A device whose Downloads collection refuses new entries.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        String id = host.call("downloadLatestApk", new JSONObject());
        // answerSaveDialog(true) accepts the offered file name, which must be the APK's display
        // name.
        File picked = host.answerSaveDialog(true);
        JSONObject data = host.reply(id).getJSONObject("data");
        assertEquals("saved", data.getString("status"));
        assertEquals("TELDANOR-PLAYER-1.0.17-preview.apk", picked.getName());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(picked.toPath()));

        id = host.call("downloadLatestApk", new JSONObject());
        // Cancelling the dialog gives no file and a reply with status cancelled.
        assertEquals(null, host.answerSaveDialog(false));
        assertEquals("cancelled", host.reply(id).getJSONObject("data").getString("status"));
    }

    @Test
    public void openApkDownloadOpensTheBrowser() throws Exception {
        assertTrue(host.await("openApkDownload", new JSONObject()).getBoolean("success"));
        Intent browser = host.startedActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://media.example/apk-download.php", browser.getDataString());
        assertNotNull(browser.getCategories());
        // The browser intent must carry CATEGORY_BROWSABLE and point at the download page on the
        // app's own host.
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
