/*
 * Turns plugin start intents into calls on one audio engine and mirrors the resulting state into a
 * media session and a foreground notification. Each command arrives through onStartCommand; engine
 * status changes and page updates both funnel into onEngineStatus, which rebuilds the metadata and
 * playback state, keeps the one-second progress loop running, and updates or leaves the
 * foreground. The fields title, artist, pagePlaying, foreground and ticking are the state those
 * paths share. Session callbacks only forward button names to the plugin and never touch the
 * engine.
 */
package ru.teldanor.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.getcapacitor.JSObject;

/**
 * Runs the app's audio: the plugin's intents drive one DAGAudioEngine, and a media session carries
 * the track and playback state to the system, car head units and headsets. Media buttons come back
 * to the page as plugin events.
 */
public class DAGMediaService extends Service {
    private static final String ACTION_PREFIX = "ru.teldanor.player.";
    private static final String CHANNEL_ID = "dag-media";
    private static final int NOTIFICATION_ID = 4101;
    /**
     * Delay before each progress tick; the tick posts the next one itself, so this is the period
     * while the engine plays or loads.
     */
    private static final long PROGRESS_INTERVAL_MS = 1_000L;

    /**
     * Bound to the main looper, so progressTick runs on the same thread as the service's lifecycle
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DAGAudioEngine engine;
    private MediaSession session;
    private String title = "Music App";
    private String artist = "";
    /**
     * Set only by MEDIA_UPDATE; playing() ORs it with the engine's own state.
     */
    private boolean pagePlaying;
    /**
     * True between startForeground and stopForeground; onEngineStatus only refreshes or removes
     * the notification while it is set.
     */
    private boolean foreground;
    /**
     * Set when a tick is posted and cleared when it runs, so at most one tick is ever pending.
     */
    private boolean ticking;

    /** Publishes progress about once a second while the engine plays or loads. */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that scheduleProgress below can post the next tick; once the engine
            // stops, no tick is posted and the loop ends until onEngineStatus starts it again.
            ticking = false;
            if (engine != null && engine.isPlayingOrLoading()) {
                engine.publishProgress();
                scheduleProgress();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSession(this, "DAGMediaService");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { DAGCarModePlugin.notifyMediaCommand("play"); }
            @Override public void onPause() { DAGCarModePlugin.notifyMediaCommand("pause"); }
            @Override public void onStop() { DAGCarModePlugin.notifyMediaCommand("stop"); }
            @Override public void onSkipToNext() { DAGCarModePlugin.notifyMediaCommand("next"); }
            @Override public void onSkipToPrevious() { DAGCarModePlugin.notifyMediaCommand("previous"); }
        });
        // An active session is needed for media buttons to reach the callbacks above.
        session.setActive(true);
        // The engine's constructor already reports its first status, before the field is set.
        engine = new DAGAudioEngine(this, this::onEngineStatus);
        // Called again now that engine is assigned, because onEngineStatus returns early while the
        // field is still null.
        onEngineStatus();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one with no action yields an empty string, which falls through to
        // default.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        // Stripping the prefix lets both the prefixed action and the bare name, such as
        // AUDIO_LOAD, select the same case.
        switch (action.replace(ACTION_PREFIX, "")) {
            case "AUDIO_LOAD":
                // The track text is read before load, so any status reported during loading
                // already carries the new title and artist.
                readTrack(intent);
                // Missing extras give a start position of 0, and the strings pass to the engine as
                // null.
                engine.load(intent.getStringExtra("url"), intent.getStringExtra("cacheKey"),
                    intent.getLongExtra("positionMs", 0L), intent.getStringExtra("requestId"));
                // Entered after load(), whose steps report a not-yet-playing state on the way.
                enterForeground();
                break;
            case "AUDIO_RESUME":
                // Entered before play(), so when play() reports a playing status, foreground is
                // already set and onEngineStatus updates the notification instead of skipping it.
                enterForeground();
                engine.play();
                break;
            case "AUDIO_PAUSE":
                engine.pause();
                break;
            case "AUDIO_STOP":
                engine.stop();
                break;
            case "AUDIO_SEEK":
                engine.seek(intent.getLongExtra("positionMs", 0L));
                break;
            case "AUDIO_EQ":
                engine.setEqualizer(intent.getBooleanExtra("enabled", false), intent.getStringExtra("gains"));
                break;
            case "MEDIA_UPDATE":
                // A missing extra counts as not playing.
                pagePlaying = intent.getBooleanExtra("playing", false);
                readTrack(intent);
                // Only a playing page enters the foreground; a paused one leaves it through
                // onEngineStatus once the engine is idle too.
                if (pagePlaying) enterForeground();
                onEngineStatus();
                break;
            default:
                break;
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    private void readTrack(Intent intent) {
        // A missing title falls back to the app name and a missing artist to an empty string, so
        // the metadata never holds null text.
        title = intent.getStringExtra("title") == null ? "Music App" : intent.getStringExtra("title");
        artist = intent.getStringExtra("artist") == null ? "" : intent.getStringExtra("artist");
    }

    private boolean playing() {
        return pagePlaying || (engine != null && engine.isPlayingOrLoading());
    }

    private void onEngineStatus() {
        // Skips the reports that the engine's constructor makes before the field is assigned.
        if (engine == null) return;
        boolean playing = playing();
        JSObject status = engine.status();
        // Missing status keys read as 0, so an unknown duration is published as 0.
        long position = status.optLong("positionMs", 0L);
        session.setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, status.optLong("durationMs", 0L))
            .build());
        // The actions are the same in every state; only the state, position and speed change. A
        // speed of 1 lets the system advance the position between updates, while 0 holds it at the
        // reported position.
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_SEEK_TO)
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                position, playing ? 1f : 0f)
            .build());
        // Restarts the progress loop whenever the engine is active; the ticking flag keeps
        // repeated statuses from stacking ticks.
        if (engine.isPlayingOrLoading()) scheduleProgress();
        // Posting with the foreground id replaces the notification in place, refreshing its title,
        // artist and icon.
        if (playing && foreground) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
        } else if (!playing && foreground) {
            // The service leaves the foreground once nothing plays; the notification goes with it.
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
    }

    private void scheduleProgress() {
        // A second post would run two ticks per interval.
        if (ticking) return;
        ticking = true;
        handler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
    }

    private void enterForeground() {
        // Repeated calls with the same id only replace the notification; the flag tells
        // onEngineStatus that it may update or remove it.
        startForeground(NOTIFICATION_ID, notification());
        foreground = true;
    }

    private Notification notification() {
        Notification.Builder builder;
        // Channels exist from Android O on; creating a channel whose id already exists leaves it
        // in place, so it is done on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Music App", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder
            .setSmallIcon(playing() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
            .setContentTitle(title)
            .setContentText(artist)
            .setOngoing(true)
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()))
            .build();
    }

    @Override
    public void onDestroy() {
        // Removed first so no tick stays queued on the main looper after the service is gone.
        handler.removeCallbacks(progressTick);
        if (foreground) stopForeground(STOP_FOREGROUND_REMOVE);
        // Released before the field is nulled; any later onEngineStatus call then returns early.
        engine.release();
        engine = null;
        session.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns no interface.
        return null;
    }
}
