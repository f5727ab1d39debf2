/*
 * Test harness that owns one running app. The constructor starts the shared stub server, fakes the
 * WebView package, launches MainActivity and publishes a first update. Page calls go through post
 * and call into the androidBridge interface, and replies and events are recovered by parsing every
 * fromNative script the shadow WebView recorded. step() is the pump that everything relies on: it
 * idles the main looper and turns each pending service start into a created or reused
 * ServiceController plus a start command. reply, advance and answerSaveDialog poll with real
 * sleeps because plugin work runs on other threads.
 */
package ru.teldanor.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import ownserver.OwnServer;

/**
 * Runs the app under Robolectric as its users run it and plays the parts that Robolectric leaves
 * out: the web page, whose calls go through Capacitor's androidBridge and whose replies and events
 * are read back; the Android system, which creates the services that the app starts and hands them
 * their start commands in order; and the app's own server, from stubs/.
 */
public final class AppHost {
    /**
     * Prefix of the script Capacitor evaluates to deliver a reply or an event; messages() strips
     * it and the closing parenthesis to get the JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * One server per JVM, shared by all AppHost instances; startServer returns it on later calls.
     */
    private static OwnServer running;

    public final OwnServer server;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    /**
     * Keyed by service class name, so a later start of the same service reuses its controller and
     * instance.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Counts across all services, so each start command gets a distinct startId.
     */
    private int startId;
    private int callbackId;
    /**
     * Number of messages that newMessages has already returned.
     */
    private int read;

    public AppHost() throws Exception {
        // Started before the activity, so the DNS fallback property is set before any plugin
        // request runs.
        server = startServer();
        // Robolectric has no WebView package, and Capacitor's Bridge reads its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // Every host begins with preview 17 published, together with the signing state that goes
        // with it.
        publishUpdate(17);
    }

    /**
     * Publishes preview 1.0.N on the server (stubs/make-update.sh) and states what the system knows
     * and Robolectric doesn't: the installed app is signed with the update key, the APK's signer as
     * read from the file, at the paths where the updater checks it, and that installs are allowed.
     */
    public void publishUpdate(int n) throws Exception {
        // The script writes into the server root; inheritIO sends its output to the test log.
        Process make = new ProcessBuilder("bash", "stubs/make-update.sh", server.root().getPath(), String.valueOf(n))
            .inheritIO().start();
        if (make.waitFor() != 0) throw new IllegalStateException("make-update.sh failed");
        File apk = new File(server.root(), "TELDANOR-PLAYER-Preview-1.0." + n + ".apk");
        PackageManager pm = activity.getPackageManager();
        // The certificate the script produced becomes the installed app's signer, in both the
        // legacy signatures array and signingInfo.
        Signature installed = new Signature(Files.readAllBytes(new File(server.root(), "update-cert.der").toPath()));
        PackageInfo self = shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName());
        self.signatures = new Signature[] {installed};
        self.signingInfo = signingInfo(installed);
        // Robolectric parses the archive at the APK path; its signatures are then replaced by the
        // certificates found in the signature block.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), 0);
        List<Signature> signers = new ArrayList<>();
        try (ZipFile zip = new ZipFile(apk)) {
            // Each certificate in the block becomes one Signature.
            ZipEntry block = zip.getEntry("META-INF/UPDATE.RSA");
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(zip.getInputStream(block))) {
                signers.add(new Signature(cert.getEncoded()));
            }
        }
        archive.signatures = signers.toArray(new Signature[0]);
        archive.signingInfo = signingInfo(archive.signatures);
        // The archive info is registered at the .part paths named by the APK's SHA-256 from the
        // version file, in both cache directories listed below.
        String sha = new JSONObject(new String(Files.readAllBytes(
            new File(server.root(), "TELDANOR-PLAYER-native-version.json").toPath()))).getString("sha256");
        for (String dir : new String[] {"dag-updates", "dag-apk-download"}) {
            shadowOf(pm).setPackageArchiveInfo(new File(activity.getCacheDir(), dir + "/" + sha + ".part").getPath(), archive);
        }
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }

    private static SigningInfo signingInfo(Signature... signers) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }

    /**
     * Answers the system save dialog once the app opens it: the user saves into Downloads under
     * the suggested name (the file is returned), or closes the dialog (null).
     */
    public File answerSaveDialog(boolean save) throws Exception {
        // Gives up after 60 s of real time.
        long deadline = System.currentTimeMillis() + 60_000L;
        ShadowActivity.IntentForResult dialog;
        // Started intents that are not a create-document request are consumed and skipped; the
        // looper is pumped only while nothing has been started yet.
        while ((dialog = shadowOf(activity).getNextStartedActivityForResult()) == null
                || !Intent.ACTION_CREATE_DOCUMENT.equals(dialog.intent.getAction())) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no save dialog opened");
            if (dialog == null) {
                step();
                Thread.sleep(10L);
            }
        }
        File picked = null;
        Intent result = null;
        if (save) {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloads.mkdirs();
            // The saved file takes the title extra the app suggested, inside the public Downloads
            // folder.
            picked = new File(downloads, dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
            result = new Intent().setData(Uri.fromFile(picked));
        }
        // Cancelling returns no data intent.
        shadowOf(activity).receiveResult(dialog.intent, save ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        // Runs the app's handling of the result before the file is returned.
        step();
        return picked;
    }

    /** Activities that the app asked the system to start since the last call. */
    public List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) started.add(intent);
        return started;
    }

    /** Starts stubs/ with a copy of the folder named by -Dfiles and points DAGServerDns at it. */
    private static synchronized OwnServer startServer() throws Exception {
        // Synchronized so that concurrent first calls cannot start two servers.
        if (running != null) return running;
        File root = Files.createTempDirectory("own-server").toFile();
        // The files property picks the folder; if it does not exist, listFiles gives null and the
        // server starts with an empty root.
        File[] given = new File(System.getProperty("files", "stubs/files")).listFiles();
        if (given != null) for (File file : given) {
            Files.copy(file.toPath(), new File(root, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Points the own-host DNS fallback at the loopback address, so requests for the app's
        // hosts reach the stub while TLS still checks the host name.
        System.setProperty(DAGServerDns.ADDRESS_SETTING, "127.0.0.1");
        running = OwnServer.start(root);
        return running;
    }

    /** Posts one message as native-bridge.js does and returns its callbackId. */
    public String post(JSONObject message) throws Exception {
        // Only messages without an id get a generated one; for example, the third generated id is
        // host-3.
        if (!message.has("callbackId")) message.put("callbackId", "host-" + (++callbackId));
        // The shadow returns the object that Capacitor registered as androidBridge; reflection
        // calls its postMessage with the JSON text, as the page's script does.
        Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        return message.getString("callbackId");
    }

    /** Asks for a plugin event as the page does; its events come with the returned callbackId. */
    public String listen(String eventName) throws Exception {
        // addListener is the bridge's subscription call; the returned id is the one the events
        // arrive under.
        return call("addListener", new JSONObject().put("eventName", eventName));
    }

    public String call(String method, JSONObject options) throws Exception {
        return post(new JSONObject().put("pluginId", "DAGCarMode").put("methodName", method).put("options", options));
    }

    /** Calls a plugin method and waits for its reply. */
    public JSONObject await(String method, JSONObject options) throws Exception {
        return reply(call(method, options));
    }

    /** Everything the page got from the app so far, replies and events, in order. */
    public List<JSONObject> messages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        // The extracted shadow is a RecordingShadowWebView, whose getEvaluatedScripts gives every
        // evaluated script in order.
        RecordingShadowWebView shadow = Shadow.extract(webView);
        for (String script : shadow.getEvaluatedScripts()) {
            if (script.startsWith(FROM_NATIVE)) {
                // For example, a script of the form prefix + {...} + ) yields the JSON between the
                // prefix and the last character.
                messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
        }
        return messages;
    }

    /** The messages that arrived since the last call. */
    public List<JSONObject> newMessages() throws Exception {
        List<JSONObject> all = messages();
        // messages() rebuilds from the full script log each time, so the list only grows and read
        // marks where fresh messages begin.
        List<JSONObject> fresh = new ArrayList<>(all.subList(read, all.size()));
        read = all.size();
        return fresh;
    }

    /** Waits up to 60 s for the reply with this callbackId; plugin methods run on other threads. */
    public JSONObject reply(String id) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000L;
        while (System.currentTimeMillis() < deadline) {
            step();
            for (JSONObject message : messages()) {
                // A message with this id counts only once it carries a success field.
                if (id.equals(message.optString("callbackId")) && message.has("success")) {
                    // A service that the call started before its reply gets its command now.
                    step();
                    return message;
                }
            }
            Thread.sleep(10L);
        }
        throw new AssertionError("no reply for " + id + " in " + ((RecordingShadowWebView) Shadow.extract(webView)).getEvaluatedScripts());
    }

    /** Runs what is due on the main thread and starts the services that the app asked for. */
    public void step() throws Exception {
        // Runs every main-looper task that is due now.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // A start command can start another service, and this loop picks that one up as well.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            if (service == null) {
                // The first start creates the service, which runs onCreate, with this intent
                // attached.
                service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
                services.put(name, service);
            } else {
                // Later starts swap the new intent onto the existing instance, so onCreate runs
                // only once.
                service.withIntent(intent);
            }
            service.startCommand(0, ++startId);
            // Idled after each command so that its posted work runs before the next service
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets ms pass: the app's clock follows the real one in small steps, since Media3's audio
     * position runs on real time while its threads work.
     */
    public void advance(long ms) throws Exception {
        long start = System.nanoTime();
        long done = 0L;
        while (done < ms) {
            Thread.sleep(10L);
            // Example: asked for 50 ms after 23 ms of real time, the looper moves on 23 ms now and
            // the rest in later rounds; capping at ms keeps the total from ever exceeding it.
            long due = Math.min(ms, (System.nanoTime() - start) / 1_000_000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due - done));
            done = due;
            // Services started during the slice get their commands before the next sleep.
            step();
        }
    }

    /** The media service's session, as the system holds it. */
    public MediaSession mediaSession() {
        // Reads the private field by reflection.
        return ReflectionHelpers.getField(service(DAGMediaService.class), "session");
    }

    /** Presses a media button (a KeyEvent key code name) as a head unit or headset does. */
    public void pressMediaButton(String keyCodeName) throws Exception {
        // mCbStub is the session's binder stub; calling its onMediaButton delivers a key press the
        // way the system does for a Bluetooth device.
        Object system = ReflectionHelpers.getField(mediaSession(), "mCbStub");
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString(keyCodeName)));
        system.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class,
            int.class, ResultReceiver.class).invoke(system, "com.android.bluetooth", 0, 1002, press, 0, null);
        step();
    }

    public <T extends android.app.Service> T service(Class<T> type) {
        ServiceController<?> service = services.get(type.getName());
        // Null when the service was never started.
        return service == null ? null : type.cast(service.get());
    }

    public void close() {
        // Services are destroyed before the activity is taken down.
        for (ServiceController<?> service : services.values()) service.destroy();
        controller.pause().stop().destroy();
    }
}
