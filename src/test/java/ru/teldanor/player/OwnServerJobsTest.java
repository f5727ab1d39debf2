/*
 * Drives the plugin's server read, audio download and cancel methods through AppHost against the
 * stub server, checking both the replies the page gets and what reached the server or the app's
 * files. Each test gets a fresh host, and so a fresh activity and fresh services, while the server
 * stays shared across tests. Refusals are checked by their exact error messages, and failed
 * downloads also by the absence of the partial cache file.
 */
package ru.teldanor.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OwnServerJobsTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * An empty session string is the case that sends no session header.
     */
    private JSONObject read(String url, String method, JSONObject data, String session) throws Exception {
        return host.await("readOwnServer", new JSONObject().put("url", url).put("method", method)
            .put("data", data).put("sessionToken", session));
    }

    private JSONObject download(String url, String key) throws Exception {
        return host.await("downloadOwnAudio", new JSONObject().put("url", url).put("key", key).put("extension", "MP3"));
    }

    private File cacheFile(String key) {
        // Keys and extensions are expected lowercased: key ABCDEF01 with MP3 lands at
        // audio-cache/abcdef01.mp3.downloading.
        return new File(host.activity.getFilesDir(), "audio-cache/" + key + ".mp3.downloading");
    }

    private void drainRequests() throws Exception {
        // Loops until takeRequest returns null, discarding everything recorded so far.
        while (host.server.takeRequest() != null) { }
    }

    @Test
    public void readOwnServerPostsAllowlistedActionsAndGetsUpdateChecks() throws Exception {
        // Earlier hosts and this host's setup may have left requests, so they are cleared and the
        // next takeRequest returns this call's.
        drainRequests();
        JSONObject reply = read("https://media.example/api.php", "post",
            new JSONObject().put("action", "get_data").put("page", 2), "abcdefgh01234567-,");
        JSONObject data = reply.getJSONObject("data");
        assertEquals(200, data.getInt("status"));
        assertEquals("server-ip-tls-verified", data.getString("transport"));
        assertEquals("get_data", data.getJSONObject("data").getString("action"));
        assertEquals(2, data.getJSONObject("data").getJSONObject("body").getInt("page"));
        RecordedRequest request = host.server.takeRequest();
        assertEquals("abcdefgh01234567-,", request.getHeader("X-DAG-Session"));
        assertEquals("TELDANOR-PLAYER/TEYES", request.getHeader("User-Agent"));

        // Without a token no session header is sent; a non-object body comes back as text.
        reply = read("https://media.example/deploy-version.txt", "GET", new JSONObject(), "");
        // A body that is not a JSON object comes back as its raw text.
        assertEquals("1.0.16-preview\n", reply.getJSONObject("data").getString("data"));
        assertEquals(null, host.server.takeRequest().getHeader("X-DAG-Session"));
    }

    @Test
    public void readOwnServerRefusesWhatIsNotAllowed() throws Exception {
        JSONObject getData = new JSONObject().put("action", "get_data");
        // Another host, a non-default port, plain HTTP and user info all fail the server check; a
        // path that is not allowlisted fails the later action check instead.
        String[][] refused = {
            {"https://other.example/api.php", "Only the official Music App HTTPS server is allowed"},
            {"https://media.example:444/api.php", "Only the official Music App HTTPS server is allowed"},
            {"http://media.example/api.php", "Only the official Music App HTTPS server is allowed"},
            {"https://user@media.example/api.php", "Only the official Music App HTTPS server is allowed"},
            {"https://media.example/admin.php", "Only allowlisted app API actions and update checks are allowed"},
        };
        for (String[] row : refused) {
            JSONObject reply = read(row[0], "POST", getData, "");
            assertEquals(row[0], row[1], reply.getJSONObject("error").getString("message"));
        }
        // An unknown action, a missing action, and GET with an allowed action are all refused as
        // not allowlisted.
        assertEquals("Only allowlisted app API actions and update checks are allowed",
            read("https://media.example/api.php", "POST", new JSONObject().put("action", "drop"), "")
                .getJSONObject("error").getString("message"));
        assertEquals("Only allowlisted app API actions and update checks are allowed",
            read("https://media.example/api.php", "POST", new JSONObject(), "")
                .getJSONObject("error").getString("message"));
        assertEquals("Only allowlisted app API actions and update checks are allowed",
            read("https://media.example/api.php", "GET", getData, "").getJSONObject("error").getString("message"));
        // Tokens that are too short, or that hold a character outside the accepted set such as $,
        // are refused.
        assertEquals("Invalid app session identifier",
            read("https://media.example/api.php", "POST", getData, "short").getJSONObject("error").getString("message"));
        assertEquals("Invalid app session identifier",
            read("https://media.example/api.php", "POST", getData, "abcdefgh01234567$").getJSONObject("error").getString("message"));
        // A string that does not parse as a URL gets its own error.
        assertEquals("Invalid official server request",
            read("not a url", "GET", getData, "").getJSONObject("error").getString("message"));
    }

    @Test
    public void downloadOwnAudioStoresTheVerifiedTrack() throws Exception {
        byte[] expected = Files.readAllBytes(new File(host.server.root(), "tone.wav").toPath());
        // An uppercase key is accepted and stored lowercased, as the cacheFile check below shows.
        JSONObject reply = download("https://media.example/uploads/tone.wav", "ABCDEF01");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals(expected.length, reply.getJSONObject("data").getLong("bytes"));
        assertEquals("verified-https", reply.getJSONObject("data").getString("transport"));
        assertArrayEquals(expected, Files.readAllBytes(cacheFile("abcdef01").toPath()));

        // The proxy endpoint with a file query is accepted as an audio source too.
        reply = download("https://media.example/proxy.php?file=tone.wav", "abcdef02");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertArrayEquals(expected, Files.readAllBytes(cacheFile("abcdef02").toPath()));
    }

    @Test
    public void downloadOwnAudioRejectsBadAnswersAndLeavesNoFile() throws Exception {
        // A 1000-byte file of zeros, which the download rejects as an incomplete response.
        Files.write(new File(host.server.root(), "short.mp3").toPath(), new byte[1000]);
        String[][] failing = {
            {"https://media.example/uploads/deploy-version.txt", "Verified HTTPS audio cache download failed: Server did not send audio"},
            {"https://media.example/uploads/short.mp3", "Verified HTTPS audio cache download failed: Incomplete audio response"},
            {"https://media.example/uploads/missing.mp3", "Verified HTTPS audio cache download failed: Audio endpoint HTTP 404"},
            {"https://media.example/api.php", "Only official HTTPS audio endpoints are allowed"},
            {"https://media.example:8443/uploads/tone.wav", "Only official HTTPS audio endpoints are allowed"},
            {"::", "Invalid official audio URL"},
        };
        for (String[] row : failing) {
            JSONObject reply = download(row[0], "abcdef03");
            assertEquals(row[0], row[1], reply.getJSONObject("error").getString("message"));
            // Every failure, whatever its cause, leaves no partial file behind.
            assertFalse(row[0], cacheFile("abcdef03").exists());
        }
        // A key that is too short and an extension that is not allowed are both reported as an
        // invalid cache key.
        assertEquals("Invalid audio cache key",
            download("https://media.example/uploads/tone.wav", "abc").getJSONObject("error").getString("message"));
        assertEquals("Invalid audio cache key", host.await("downloadOwnAudio", new JSONObject()
            .put("url", "https://media.example/uploads/tone.wav").put("key", "abcdef03").put("extension", "exe"))
            .getJSONObject("error").getString("message"));
    }

    @Test
    public void cancelAudioCacheDownloadStopsARunningTransfer() throws Exception {
        // 3 MiB of random bytes; seed 1 makes the content the same on every run.
        byte[] big = new byte[3 * 1024 * 1024];
        new Random(1).nextBytes(big);
        Files.write(new File(host.server.root(), "long.mp3").toPath(), big);
        // Sent without waiting, so the download keeps running while the test goes on.
        String id = host.call("downloadOwnAudio", new JSONObject()
            .put("url", "https://media.example/uploads/long.mp3").put("key", "abcdef04").put("extension", "mp3"));
        File partial = cacheFile("abcdef04");
        long deadline = System.currentTimeMillis() + 20_000L;
        while (partial.length() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20L);
        assertTrue("the transfer did not start", partial.length() > 0);

        assertTrue(host.await("cancelAudioCacheDownload", new JSONObject()).getBoolean("success"));
        // The pending download now replies with an error, and its partial file is gone.
        JSONObject reply = host.reply(id);
        assertEquals("DAG_PLAYBACK_PRIORITY: canceled by playback", reply.getJSONObject("error").getString("message"));
        assertFalse(partial.exists());
    }
}
