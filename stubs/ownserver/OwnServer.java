package ownserver;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;

/**
 * Stand-in for the app's own HTTPS server (media.example and updates.example), which can't be had
 * here. It listens on 127.0.0.1 port 443 with a certificate for both names, made at start, and
 * makes this JVM trust it through javax.net.ssl.trustStore. POST /api.php echoes the action and
 * body it got; GET paths answer the bytes of files in the folder given at start, with byte ranges.
 */
public final class OwnServer {
    private final File root;
    private final MockWebServer server = new MockWebServer();

    private OwnServer(File root) {
        this.root = root;
    }

    /** Starts the server; port 443 takes one per JVM. */
    public static OwnServer start(File root) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("media.example")
            .addSubjectAlternativeName("updates.example")
            .duration(1, TimeUnit.DAYS)
            .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
            .heldCertificate(certificate)
            .build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("own-server", certificate.certificate());
        File store = File.createTempFile("own-server-trust", ".p12");
        store.deleteOnExit();
        try (FileOutputStream output = new FileOutputStream(store)) {
            trust.store(output, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        OwnServer own = new OwnServer(root);
        own.server.useHttps(serverCertificates.sslSocketFactory(), false);
        own.server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return own.answer(request);
                } catch (Exception error) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(error));
                }
            }
        });
        own.server.start(InetAddress.getByName("127.0.0.1"), 443);
        return own;
    }

    public File root() {
        return root;
    }

    /** The next request that the server has taken, in order, or null after a second without one. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(1, TimeUnit.SECONDS);
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if ("POST".equals(request.getMethod()) && "/api.php".equals(path)) {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            JSONObject reply = new JSONObject()
                .put("ok", true)
                .put("action", body.optString("action"))
                .put("body", body)
                .put("session", request.getHeader("X-DAG-Session") != null);
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString());
        }
        if (!"GET".equals(request.getMethod())) return new MockResponse().setResponseCode(405);
        String name;
        if ("/proxy.php".equals(path)) {
            name = url.queryParameter("file");
        } else if (path.startsWith("/uploads/") || path.startsWith("/apk/")) {
            name = url.pathSegments().get(url.pathSize() - 1);
        } else {
            name = path.substring(1);
        }
        // Only plain names inside the folder are served.
        File file = name == null ? null : new File(root, new File(name).getName());
        if (file == null || !file.isFile()) return new MockResponse().setResponseCode(404);
        byte[] bytes = Files.readAllBytes(file.toPath());
        MockResponse response = new MockResponse()
            .setHeader("Content-Type", contentType(file.getName()))
            .setHeader("Accept-Ranges", "bytes")
            // A steady rate, so that transfers last long enough to be seen and cancelled.
            .throttleBody(64 * 1024, 100, TimeUnit.MILLISECONDS);
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(
            request.getHeader("Range") == null ? "" : request.getHeader("Range"));
        if (!range.matches()) return response.setBody(new Buffer().write(bytes));
        long start = Long.parseLong(range.group(1));
        long end = range.group(2).isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Long.parseLong(range.group(2)));
        if (start >= bytes.length || start > end) {
            return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + bytes.length);
        }
        return response.setResponseCode(206)
            .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length)
            .setBody(new Buffer().write(bytes, (int) start, (int) (end - start + 1)));
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "m4a": case "mp4": return "audio/mp4";
            case "ogg": case "opus": return "audio/ogg";
            case "flac": return "audio/flac";
            case "aac": return "audio/aac";
            case "webm": return "audio/webm";
            case "apk": return "application/vnd.android.package-archive";
            case "json": case "php": return "application/json";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }
}
