/*
 * Runs the app's playback plugin calls (loading, transport, equalizer, cache promotion, media
 * state and media buttons) through a fresh AppHost per test, with the HTTPS test server serving
 * files from host.server.root(). Most tests load TONE, then poll audioStatus with until(), which
 * moves the app's clock 100 ms between reads. They then check status fields, listener events
 * filtered out of host.messages(), the foreground notification of DAGMediaService, and what the
 * media session was last told through SystemMediaSessionShadow. setUp and tearDown build and close
 * the host around each test, so each test starts from a new host.
 */
package ru.teldanor.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaMetadata;
import android.media.audiofx.Equalizer;
import android.media.session.PlaybackState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * The track every test loads; the tests expect a durationMs of 12000 for it. The refused URLs
     * in loadAudioRefusesOtherSources are variations on this one.
     */
    private static final String TONE = "https://media.example/uploads/tone.wav";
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
     * Builds a JSON object from alternating keys and values, so options("positionMs", 4000) gives
     * {"positionMs":4000}. An odd count of arguments throws at pairs[i + 1], and a key that is not
     * a String throws ClassCastException.
     */
    private JSONObject options(Object... pairs) throws Exception {
        JSONObject options = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    /**
     * The requestId is "r-" + cacheKey, so status and events from this load can be told apart by
     * it, such as "r-tone-a". A reply without success fails the test with the whole reply as the
     * message.
     */
    private void load(String url, String cacheKey, long positionMs) throws Exception {
        JSONObject reply = host.await("loadAudio", options("url", url, "cacheKey", cacheKey,
            "requestId", "r-" + cacheKey, "positionMs", positionMs, "title", "Tone", "artist", "Stub"));
        assertTrue(reply.toString(), reply.getBoolean("success"));
    }

    /** Lets time pass until audioStatus matches, and returns that status. */
    private JSONObject until(Predicate<JSONObject> condition) throws Exception {
        // Polls at most 300 times with 100 ms steps, giving a condition about 30 s of app time.
        // The status is read before the clock moves, so a condition that already holds returns at
        // once, and until(s -> true) just reads the current status.
        for (int i = 0; i < 300; i++) {
            JSONObject status = host.await("audioStatus", new JSONObject()).getJSONObject("data");
            if (condition.test(status)) return status;
            host.advance(100L);
        }
        throw new AssertionError("status never matched: " + host.await("audioStatus", new JSONObject()));
    }

    /**
     * Keeps the data of each message whose callbackId is the listener's id, in the order
     * host.messages() gives them. Messages with no callbackId read as "" through optString and
     * never match.
     */
    private List<JSONObject> events(String callbackId) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : host.messages()) {
            if (callbackId.equals(message.optString("callbackId"))) events.add(message.getJSONObject("data"));
        }
        return events;
    }

    /**
     * The Robolectric shadow of the running DAGMediaService, used to read its last foreground
     * notification and whether foreground was stopped.
     */
    private ShadowService service() {
        return shadowOf(host.service(DAGMediaService.class));
    }

    private SystemMediaSessionShadow session() throws Exception {
        return Shadow.extract(host.mediaSession());
    }

    @Test
    public void loadAudioStreamsTheTrackAndPublishesStatusEvents() throws Exception {
        // The listener is registered before the load so the first buffering and ready events of
        // this request are recorded.
        String listener = host.listen("audioStatus");
        load(TONE, "tone-a", 0L);
        // A position of at least 1500 ms shows that playback moved, not only that the source
        // opened.
        JSONObject status = until(s -> s.optLong("positionMs") >= 1500L);
        assertEquals("r-tone-a", status.getString("requestId"));
        assertEquals(12000L, status.getLong("durationMs"));
        assertTrue(status.getLong("bufferedPositionMs") > 0L);

        List<String> states = new ArrayList<>();
        for (JSONObject event : events(listener)) {
            if ("r-tone-a".equals(event.getString("requestId"))) states.add(event.getString("state"));
        }
        // indexOf finds first occurrences, so buffering must appear and come before the first
        // ready. If ready never came, its index is -1 and the check fails.
        assertTrue(states.toString(), states.indexOf("buffering") >= 0 && states.indexOf("buffering") < states.indexOf("ready"));

        Notification notification = service().getLastForegroundNotification();
        assertNotNull(notification);
        assertFalse(service().isForegroundStopped());
        assertEquals("Tone", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PlaybackState.STATE_PLAYING, session().playbackState().getState());
        assertEquals("Stub", session().metadata().getString(MediaMetadata.METADATA_KEY_ARTIST));
    }

    @Test
    public void loadAudioRefusesOtherSources() throws Exception {
        // The data folder is used to build a path that climbs out of it with "/.." and a sibling
        // folder that only shares its prefix ("-other"). Both must be refused along with another
        // host, plain http, a system file and the empty string.
        String dataDir = host.activity.getDataDir().getPath();
        String[] refused = {"https://other.example/tone.wav", "http://media.example/uploads/tone.wav",
            "file:///etc/hosts", "file://" + dataDir + "/../escape.wav", "file://" + dataDir + "-other/x.wav", ""};
        for (String url : refused) {
            JSONObject reply = host.await("loadAudio", options("url", url));
            assertEquals(url, "Media3 URL must be a Music App proxy or a private cached file",
                reply.getJSONObject("error").getString("message"));
        }
        // No refused URL may start a service.
        assertEquals(null, shadowOf(host.activity.getApplication()).getNextStartedService());
    }

    @Test
    public void transportCommandsDriveTheEngine() throws Exception {
        load(TONE, "tone-b", 0L);
        until(s -> s.optBoolean("playing"));
        host.await("pauseAudio", new JSONObject());
        // The test waits for playWhenReady to clear first and then checks that playing followed.
        // Pausing also drops the foreground state and marks the session as paused.
        JSONObject status = until(s -> !s.optBoolean("playWhenReady"));
        assertFalse(status.getBoolean("playing"));
        assertTrue(service().isForegroundStopped());
        assertEquals(PlaybackState.STATE_PAUSED, session().playbackState().getState());

        host.await("seekAudio", options("positionMs", 4000));
        // Seeking while paused must land exactly on 4000, because the clock does not move the
        // position of a paused player.
        until(s -> s.optLong("positionMs") == 4000L);
        host.await("resumeAudio", new JSONObject());
        // After resume the position must pass 4000, which shows that playback continued from the
        // seek point.
        status = until(s -> s.optBoolean("playing") && s.optLong("positionMs") > 4000L);
        assertFalse(service().isForegroundStopped());

        host.await("stopAudio", new JSONObject());
        // Stop drops the source, so the state is idle and the requestId is empty.
        status = until(s -> !s.optBoolean("hasSource"));
        assertEquals("idle", status.getString("state"));
        assertEquals("", status.getString("requestId"));
        host.await("resumeAudio", new JSONObject());
        // Resuming with no source leaves playing false. until(s -> true) reads the status once
        // without moving the clock.
        assertFalse(until(s -> true).getBoolean("playing"));
    }

    @Test
    public void fullyHeardNeedsAWholeListenFromTheStart() throws Exception {
        load(TONE, "tone-c", 0L);
        // Playing from 0 to the end of the 12000 ms track counts as fully heard.
        JSONObject status = until(s -> "ended".equals(s.optString("state")));
        assertTrue(status.getBoolean("fullyHeard"));

        // Skipping most of the track leaves too little heard.
        load(TONE, "tone-c", 0L);
        until(s -> s.optBoolean("playing"));
        // Seeking to 10500 of 12000 skips most of the track, so ended comes with fullyHeard false.
        host.await("seekAudio", options("positionMs", 10500));
        assertFalse(until(s -> "ended".equals(s.optString("state"))).getBoolean("fullyHeard"));
    }

    @Test
    public void equalizerAudioSetsBandLevelsOnThePlayersSession() throws Exception {
        load(TONE, "tone-d", 0L);
        until(s -> s.optBoolean("playing"));
        // The gains are multiplied by 100 to give band levels, so 3.5 becomes 350 and -2 becomes
        // -200. The last gain, 40, becomes 4000 and is clamped to the top of the band level range.
        host.await("equalizerAudio", options("enabled", true, "gains", new JSONArray("[3.5, 1, 9, -2, 0, 9, 40]")));
        Equalizer equalizer = liveEqualizer();
        assertNotNull(equalizer);
        assertTrue(equalizer.getEnabled());
        short max = equalizer.getBandLevelRange()[1];
        List<Short> levels = new ArrayList<>();
        List<Integer> centers = new ArrayList<>();
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            levels.add(equalizer.getBandLevel(band));
            // getCenterFreq is in milliHertz, so dividing by 1000 gives Hz for matching against
            // the targets.
            centers.add(equalizer.getCenterFreq(band) / 1000);
        }
        // Each band takes the gain of the nearest of 60, 150, 400, 1000, 2400, 6000 and 12000 Hz.
        List<Short> expected = new ArrayList<>();
        int[] targets = {60, 150, 400, 1000, 2400, 6000, 12000};
        double[] gains = {350, 100, 900, -200, 0, 900, 4000};
        for (int center : centers) {
            int nearest = 0;
            for (int i = 1; i < targets.length; i++) {
                // The comparison is strict, so a center equally far from two targets takes the
                // lower one. For example, a band centered at 14000 Hz picks 12000 and so gets gain
                // 4000.
                if (Math.abs(targets[i] - center) < Math.abs(targets[nearest] - center)) nearest = i;
            }
            // The result is clamped only at the top, with no lower bound, because the lowest gain
            // in this list is -200.
            expected.add((short) Math.min(max, gains[nearest]));
        }
        assertEquals("centers " + centers, expected, levels);
        // At least one band must sit exactly at the maximum, which proves the 40 gain was clamped
        // and not dropped.
        assertTrue(levels.contains(max));

        // Gains that are not a JSON array leave the equalizer on, with every band at 0.
        host.await("equalizerAudio", options("enabled", true, "gains", "not json"));
        for (short band = 0; band < liveEqualizer().getNumberOfBands(); band++) {
            assertEquals(0, liveEqualizer().getBandLevel(band));
        }
        host.await("equalizerAudio", options("enabled", false));
        // Disabling must leave the engine's equalizer field null.
        assertEquals(null, liveEqualizer());
    }

    /** The equalizer that the engine holds attached, or null. */
    private Equalizer liveEqualizer() {
        // The equalizer and engine fields are read by name through reflection, so renaming them in
        // the app breaks this test.
        return ReflectionHelpers.getField(engine(), "equalizer");
    }

    private Object engine() {
        return ReflectionHelpers.getField(host.service(DAGMediaService.class), "engine");
    }

    @Test
    public void promoteCachedAudioCopiesOnlyAWholeCachedTrack() throws Exception {
        load(TONE, "tone-e-cached", 0L);
        // The test waits until the whole 12000 ms is buffered, so the cache holds the full track
        // before promotion.
        until(s -> s.optLong("bufferedPositionMs") == 12000L);
        // The key and extension are upper case here, and the file checked below is
        // abcdef10.wav.downloading. This shows both are lower-cased for the file name.
        JSONObject reply = host.await("promoteCachedAudio", options("key", "ABCDEF10", "cacheKey", "tone-e-cached", "extension", "WAV"));
        assertTrue(reply.toString(), reply.getJSONObject("data").getBoolean("promoted"));
        assertArrayEquals(Files.readAllBytes(new File(host.server.root(), "tone.wav").toPath()),
            Files.readAllBytes(new File(host.activity.getFilesDir(), "audio-cache/abcdef10.wav.downloading").toPath()));

        // A stream that began at 10 s leaves most of the file before it out of the cache.
        load(TONE, "tone-f-cached", 10000L);
        until(s -> s.optLong("bufferedPositionMs") == 12000L);
        reply = host.await("promoteCachedAudio", options("key", "abcdef11", "cacheKey", "tone-f-cached", "extension", "wav"));
        assertFalse(reply.getJSONObject("data").getBoolean("promoted"));
        // A cacheKey that was never streamed also gives promoted false, not an error.
        reply = host.await("promoteCachedAudio", options("key", "abcdef12", "cacheKey", "never-played", "extension", "wav"));
        assertFalse(reply.getJSONObject("data").getBoolean("promoted"));

        // A short key, a cacheKey of "short" and the extension "exe" are each rejected with an
        // error instead of promoted false.
        String[][] invalid = {{"abc", "tone-e-cached", "wav"}, {"abcdef13", "short", "wav"}, {"abcdef13", "tone-e-cached", "exe"}};
        for (String[] identity : invalid) {
            reply = host.await("promoteCachedAudio", options("key", identity[0], "cacheKey", identity[1], "extension", identity[2]));
            assertEquals("Invalid completed audio cache identity", reply.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void setMediaStateAndMediaButtonsReachThePage() throws Exception {
        String listener = host.listen("mediaButton");
        host.await("setMediaState", options("playing", true, "title", "Radio", "artist", "Page"));
        // step() lets the app's posted work run before the session is read.
        host.step();
        assertEquals("Radio", session().metadata().getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(PlaybackState.STATE_PLAYING, session().playbackState().getState());
        assertFalse(service().isForegroundStopped());

        host.pressMediaButton("KEYCODE_MEDIA_NEXT");
        host.pressMediaButton("KEYCODE_MEDIA_NEXT");
        // Two presses back to back and a third after 200 ms must still give three separate next
        // events, as the expected list below shows.
        host.advance(200L);
        host.pressMediaButton("KEYCODE_MEDIA_NEXT");
        host.pressMediaButton("KEYCODE_MEDIA_PREVIOUS");
        host.pressMediaButton("KEYCODE_MEDIA_PAUSE");
        host.pressMediaButton("KEYCODE_MEDIA_STOP");
        // Reporting playing false must turn the session to paused and drop the foreground state.
        host.await("setMediaState", options("playing", false));
        host.step();
        host.pressMediaButton("KEYCODE_MEDIA_PLAY");
        List<String> actions = new ArrayList<>();
        for (JSONObject event : events(listener)) actions.add(event.getString("action"));
        assertEquals(List.of("next", "next", "previous", "pause", "stop", "play"), actions);
        assertEquals(PlaybackState.STATE_PAUSED, session().playbackState().getState());
        assertTrue(service().isForegroundStopped());
    }

    @Test
    public void aStartingStreamCancelsTheCacheDownload() throws Exception {
        // Seeded random data makes the 3 MiB file the same each run. The server sends 64 KiB per
        // 100 ms, so the download takes about 4.8 s and is still running when the stream starts.
        byte[] big = new byte[3 * 1024 * 1024];
        new Random(2).nextBytes(big);
        Files.write(new File(host.server.root(), "long2.mp3").toPath(), big);
        String id = host.call("downloadOwnAudio", options("url", "https://media.example/uploads/long2.mp3", "key", "abcdef20"));
        File partial = new File(host.activity.getFilesDir(), "audio-cache/abcdef20.mp3.downloading");
        // The download runs on real threads, not on the app's clock, so the wait uses wall time
        // with a 20 s limit. It ends once the partial file has bytes.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (partial.length() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20L);
        load(TONE, "tone-g", 0L);
        // Starting a stream must fail the running download with this message and delete its
        // partial file.
        assertEquals("DAG_PLAYBACK_PRIORITY: canceled by playback", host.reply(id).getJSONObject("error").getString("message"));
        assertFalse(partial.exists());
    }
}
