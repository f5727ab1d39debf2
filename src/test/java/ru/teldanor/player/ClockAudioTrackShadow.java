/*
 * Replaces Robolectric's AudioTrack shadow so that the play head follows SystemClock. Frames count
 * as played only once the clock has covered them at the track's sample rate, and never beyond what
 * was written. playedFrames holds the frames banked before the current run, and playingSince marks
 * the run's start, or -1 while paused; pause, stop and flush bank or reset the two.
 */
package ru.teldanor.player;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output: Robolectric's AudioTrack counts every written frame as played at once;
 * this one plays them at the track's sample rate on the app's clock, as a device does.
 */
@Implements(AudioTrack.class)
public class ClockAudioTrackShadow extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playedFrames;
    private long playingSince = -1L;

    private long clockFrames() {
        if (playingSince < 0L) return playedFrames;
        // Example: at 48000 Hz, 250 ms adds 250 * 48000 / 1000 = 12000 frames; multiplying before
        // dividing keeps partial milliseconds from being lost.
        return playedFrames + (SystemClock.elapsedRealtime() - playingSince) * track.getSampleRate() / 1000L;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        // A repeated play() keeps the running start time.
        if (playingSince < 0L) playingSince = SystemClock.elapsedRealtime();
    }

    @Implementation
    protected void native_pause() {
        // Banks the frames played so far, capped by the frames written.
        playedFrames = Math.min(super.getPlaybackHeadPosition(), clockFrames());
        playingSince = -1L;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedFrames = super.getPlaybackHeadPosition();
        if (playingSince >= 0L) playingSince = SystemClock.elapsedRealtime();
    }

    /** Media3 reads the played position from the track's timestamp. */
    @Implementation
    protected int native_get_timestamp(long[] timestamp) {
        timestamp[0] = getPlaybackHeadPosition();
        // The timestamp is paired with the current time.
        timestamp[1] = System.nanoTime();
        return AudioTrack.SUCCESS;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) Math.min(super.getPlaybackHeadPosition(), clockFrames());
    }
}
