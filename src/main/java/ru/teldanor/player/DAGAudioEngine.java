/*
 * Wraps a Media3 ExoPlayer that streams audio over OkHttp through a 256 MiB least-recently-used
 * disk cache, with an optional system equalizer bound to the player's audio session. Callers drive
 * it with load, play, pause, seek and stop. Each of these, and each player listener event, goes
 * through publish. publish updates listened time, the full-listen flag and the bandwidth flag,
 * stores a status snapshot in the static lastStatus, and notifies DAGCarModePlugin and the
 * statusListener. The static activeEngine exposes the most recently constructed engine's cache to
 * copyFullyCachedAudio, which copies a completely cached track out to a file.
 */
package ru.teldanor.player;

import android.content.Context;
import android.media.audiofx.Equalizer;
import android.net.Uri;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheSpan;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;

public final class DAGAudioEngine {
    /**
     * Cap for the evictor; once exceeded, the least recently used cached spans are removed.
     */
    private static final long DISK_CACHE_BYTES = 256L * 1024L * 1024L;

    /**
     * Written by load, publishProgress and release, and read from outside through
     * playbackNeedsBandwidth, hence volatile.
     */
    private static volatile boolean streamNeedsBandwidth;
    private static volatile DAGAudioEngine activeEngine;
    /**
     * Guarded by the class lock, taken both in publishProgress and in the synchronized static
     * lastStatus().
     */
    private static JSObject lastStatus = new JSObject();

    private final Runnable statusListener;
    private final SimpleCache cache;
    private final ExoPlayer player;
    private Equalizer equalizer;
    private boolean eqEnabled;
    private JSONArray eqGains = new JSONArray();
    private String lastError = "";
    private String playbackRequestId = "";
    private boolean hasSource;
    private boolean trackBeganAtStart;
    private boolean fullListenVerified;
    private long heardMs;
    /**
     * -1 means no baseline yet, so the next progress tick only records a position and adds nothing
     * to heardMs.
     */
    private long lastHeardPositionMs = -1L;

    public DAGAudioEngine(Context context, Runnable statusListener) {
        this.statusListener = statusListener;
        // Media3 allows one SimpleCache per directory at a time, so an earlier engine must be
        // released before another is built.
        cache = new SimpleCache(
            new File(context.getCacheDir(), "media3-audio-v1"),
            new LeastRecentlyUsedCacheEvictor(DISK_CACHE_BYTES),
            new StandaloneDatabaseProvider(context)
        );
        // Redirects are disabled, so a 3xx response is not followed and the load fails instead.
        OkHttpClient streamClient = new OkHttpClient.Builder()
            .dns(new DAGServerDns())
            .connectTimeout(11, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();
        OkHttpDataSource.Factory http = new OkHttpDataSource.Factory(streamClient)
            .setUserAgent("TELDANOR-PLAYER/Media3");
        DefaultDataSource.Factory upstream = new DefaultDataSource.Factory(context, http);
        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache read or write error makes the rest of the
        // request bypass the cache and go upstream.
        CacheDataSource.Factory source = new CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        // Streaming keeps 60 to 180 s buffered, starts after 2.5 s and resumes after 12 s
        // following a rebuffer. Local files use much smaller values, and 15 s behind the playhead
        // is retained for quick back seeks.
        DefaultLoadControl control = new DefaultLoadControl.Builder()
            .setBufferDurationsMsForStreaming(60_000, 180_000, 2_500, 12_000)
            .setBufferDurationsMsForLocalPlayback(1_000, 50_000, 500, 1_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(15_000, true)
            .build();
        // Loads are retried at least 8 times before an error surfaces. The true flag lets the
        // player manage audio focus, and a noisy-output event pauses playback.
        player = new ExoPlayer.Builder(context)
            .setLoadControl(control)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(source)
                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(8)))
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(), true)
            .setHandleAudioBecomingNoisy(true)
            .build();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int playbackState) { publish(); }
            @Override public void onIsPlayingChanged(boolean isPlaying) { publish(); }
            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { publish(); }
            // An Equalizer is tied to one session id, so a new session needs a freshly built one.
            @Override public void onAudioSessionIdChanged(int audioSessionId) { refreshEqualizer(audioSessionId); }
            @Override public void onPlayerError(PlaybackException error) {
                lastError = "Media3 " + error.errorCode;
                publish();
            }
        });
        // Lets the static copy helper reach this engine's cache.
        activeEngine = this;
        publish();
    }

    public static boolean playbackNeedsBandwidth() { return streamNeedsBandwidth; }

    /**
     * Returns false without touching destination when a check fails. On an I/O failure or a length
     * mismatch it deletes destination and throws.
     */
    public static boolean copyFullyCachedAudio(String cacheKey, File destination) throws IOException {
        DAGAudioEngine engine = activeEngine;
        if (engine == null || cacheKey == null || cacheKey.isEmpty()) return false;
        ContentMetadata metadata = engine.cache.getContentMetadata(cacheKey);
        // An unknown length comes back as C.LENGTH_UNSET (-1), which fails the lower bound below.
        long length = ContentMetadata.getContentLength(metadata);
        if (length < 4096L || length > 100L * 1024L * 1024L) return false;
        // Cheap total check before walking individual spans.
        if (engine.cache.getCachedBytes(cacheKey, 0L, length) < length) return false;
        SortedSet<CacheSpan> cachedSpans = engine.cache.getCachedSpans(cacheKey);
        if (cachedSpans == null || cachedSpans.isEmpty()) return false;
        // The spans must cover the whole content contiguously from offset 0.
        long cursor = 0L;
        for (CacheSpan span : cachedSpans) {
            // Example: spans at 0 (1000 bytes) and 1000 (500 bytes) with length 1500 reach cursor
            // 1500 and break. A second span starting at 1200 would leave a gap and return false.
            if (span.position != cursor || span.file == null || span.length <= 0L) return false;
            cursor += span.length;
            if (cursor >= length) break;
        }
        if (cursor < length) return false;
        long copied = 0L;
        try (FileOutputStream output = new FileOutputStream(destination, false)) {
            byte[] buffer = new byte[32 * 1024];
            for (CacheSpan span : cachedSpans) {
                // Caps the last span so no bytes beyond the content length are written.
                long remaining = Math.min(span.length, length - copied);
                if (remaining <= 0L) break;
                try (FileInputStream input = new FileInputStream(span.file)) {
                    while (remaining > 0L) {
                        int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        // The span file is shorter than its recorded length.
                        if (read < 0) throw new IOException("Media3 cache span is incomplete");
                        output.write(buffer, 0, read);
                        remaining -= read;
                        copied += read;
                    }
                }
            }
            // Forces the data to storage before success is reported.
            output.getFD().sync();
        } catch (IOException error) {
            destination.delete();
            throw error;
        }
        if (copied != length) {
            destination.delete();
            throw new IOException("Media3 audio cache length mismatch");
        }
        return true;
    }

    public void load(String url, String cacheKey, long startPositionMs, String requestId) {
        // Resuming within the first 2 s still counts as starting at the beginning for the
        // full-listen check.
        trackBeganAtStart = startPositionMs <= 2_000L;
        heardMs = 0L;
        lastHeardPositionMs = -1L;
        fullListenVerified = false;
        // Only http(s) URLs count as network playback. Background audio transfers are cancelled so
        // they do not compete with the stream.
        streamNeedsBandwidth = url.startsWith("https://") || url.startsWith("http://");
        if (streamNeedsBandwidth) DAGCarModePlugin.cancelBackgroundAudioTransfer();
        lastError = "";
        playbackRequestId = requestId != null ? requestId : "";
        hasSource = true;
        MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(url));
        // The custom key is applied only to https URLs. Other URLs use Media3's default key, the
        // URI itself.
        if (url.startsWith("https://") && cacheKey != null && !cacheKey.isEmpty()) {
            item.setCustomCacheKey(cacheKey);
        }
        player.setMediaItem(item.build());
        // Seeking before prepare makes loading begin at the resume point.
        if (startPositionMs > 0L) player.seekTo(startPositionMs);
        player.prepare();
        player.play();
        publish();
    }

    public void play() {
        // Without a source this only republishes status.
        if (hasSource) player.play();
        publish();
    }
    public void pause() { player.pause(); publish(); }
    public void stop() {
        player.stop();
        player.clearMediaItems();
        hasSource = false;
        heardMs = 0L;
        fullListenVerified = false;
        lastHeardPositionMs = -1L;
        lastError = "";
        playbackRequestId = "";
        publish();
    }
    public void seek(long ms) {
        // Clears the baseline so the jump is not counted as listened time.
        lastHeardPositionMs = -1L;
        if (hasSource) player.seekTo(Math.max(0L, ms));
        publish();
    }

    public boolean isPlayingOrLoading() {
        // Also true while buffering, since playWhenReady reflects the intent to play.
        return hasSource && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
    }

    public void setEqualizer(boolean enabled, String gainsJson) {
        eqEnabled = enabled;
        // Malformed JSON yields an empty array, so every band falls back to 0 dB through
        // optDouble's default.
        try { eqGains = new JSONArray(gainsJson == null ? "[]" : gainsJson); }
        catch (Exception ignored) { eqGains = new JSONArray(); }
        refreshEqualizer(player.getAudioSessionId());
    }

    /**
     * Always discards the current equalizer first, so each call rebuilds from the current
     * eqEnabled and eqGains.
     */
    private void refreshEqualizer(int sessionId) {
        if (equalizer != null) {
            try { equalizer.release(); } catch (Exception ignored) {}
            equalizer = null;
        }
        // Session 0 is the global output mix and is skipped, as is an unset id.
        if (!eqEnabled || sessionId == C.AUDIO_SESSION_ID_UNSET || sessionId == 0) return;
        try {
            equalizer = new Equalizer(0, sessionId);
            short[] range = equalizer.getBandLevelRange();
            int min = range[0], max = range[1];
            // Gain array index i applies to bands nearest targets[i] Hz.
            int[] targets = {60, 150, 400, 1000, 2400, 6000, 12000};
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                // Center frequency is in milliHertz. Example: 910000 mHz is 910 Hz, which is
                // nearest 1000 (index 3), so eqGains[3] is used. On ties the earlier index wins
                // because the comparison is strict.
                int freq = equalizer.getCenterFreq(band) / 1000;
                int nearest = 0;
                for (int i = 1; i < targets.length; i++) {
                    if (Math.abs(targets[i] - freq) < Math.abs(targets[nearest] - freq)) nearest = i;
                }
                double db = eqGains.optDouble(nearest, 0);
                // dB to millibels, e.g. 3.5 dB becomes 350, then clamped to the device's band
                // range.
                int millibel = (int) Math.round(db * 100);
                equalizer.setBandLevel(band, (short) Math.max(min, Math.min(max, millibel)));
            }
            equalizer.setEnabled(true);
        } catch (Exception error) {
            // On any failure no equalizer stays attached, and playback continues unequalized.
            if (equalizer != null) {
                try { equalizer.release(); } catch (Exception ignored) {}
                equalizer = null;
            }
        }
    }

    public JSObject status() {
        JSObject value = new JSObject();
        int state = player.getPlaybackState();
        value.put("engine", "media3");
        value.put("hasSource", hasSource);
        value.put("requestId", playbackRequestId);
        value.put("playing", player.isPlaying());
        value.put("playWhenReady", player.getPlayWhenReady());
        // STATE_IDLE and any other value report as "idle".
        value.put("state", state == Player.STATE_BUFFERING ? "buffering" : state == Player.STATE_READY ? "ready" : state == Player.STATE_ENDED ? "ended" : "idle");
        value.put("positionMs", Math.max(0L, player.getCurrentPosition()));
        // An unknown duration is C.TIME_UNSET, a negative value, so it reports 0.
        value.put("durationMs", Math.max(0L, player.getDuration()));
        value.put("bufferedPositionMs", Math.max(0L, player.getBufferedPosition()));
        value.put("fullyHeard", fullListenVerified);
        value.put("error", lastError);
        return value;
    }

    public void publishProgress() {
        long positionMs = Math.max(0L, player.getCurrentPosition());
        long durationMs = player.getDuration();
        // Only small forward steps while playing count as listened time, so seeks are ignored.
        if (hasSource && player.isPlaying() && lastHeardPositionMs >= 0L) {
            long advance = positionMs - lastHeardPositionMs;
            if (advance > 0L && advance <= 2_500L) heardMs += advance;
        }
        lastHeardPositionMs = positionMs;
        // Example: for a 200000 ms track, the position must reach 197000 and heardMs at least
        // 180000. The flag then stays set until the next load or stop.
        if (trackBeganAtStart
                && durationMs > 4_000L
                && positionMs >= durationMs - 3_000L
                && heardMs >= durationMs * 0.90) {
            fullListenVerified = true;
        }
        JSObject status = status();
        // Bandwidth is needed while playing unless enough audio is already buffered ahead.
        streamNeedsBandwidth = hasSource
                && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_ENDED
                && (durationMs == C.TIME_UNSET
                        || durationMs <= 0
                        || player.getBufferedPosition() - player.getCurrentPosition() < 90_000L);
        if (streamNeedsBandwidth) DAGCarModePlugin.cancelBackgroundAudioTransfer();
        synchronized (DAGAudioEngine.class) { lastStatus = status; }
        DAGCarModePlugin.notifyAudioStatus(status);
    }

    /**
     * publishProgress alone, presumably driven by a periodic tick, skips statusListener. This path
     * runs for user actions and player events.
     */
    private void publish() {
        publishProgress();
        statusListener.run();
    }

    public static synchronized JSObject lastStatus() { return lastStatus; }

    /**
     * Clears the static flag and reference before freeing resources, and releases the cache after
     * the player that reads from it.
     */
    public void release() {
        streamNeedsBandwidth = false;
        if (activeEngine == this) activeEngine = null;
        if (equalizer != null) {
            try { equalizer.release(); } catch (Exception ignored) {}
            equalizer = null;
        }
        player.release();
        cache.release();
    }
}
