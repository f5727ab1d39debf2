/*
 * A Robolectric shadow of MediaSession that lets PlaybackJobsTest read the metadata and playback
 * state the app last gave the system's media session.
 */
package ru.teldanor.player;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

/** The system's side of a media session: what it was last told of the track and playback. */
@Implements(MediaSession.class)
public class SystemMediaSessionShadow extends ShadowMediaSession {
    @RealObject
    private MediaSession session;
    private MediaMetadata metadata;

    @Implementation
    protected void setMetadata(MediaMetadata value) {
        // Each call replaces the previous value, so metadata() returns only the latest one.
        metadata = value;
    }

    public MediaMetadata metadata() {
        return metadata;
    }

    public PlaybackState playbackState() {
        // Read from the real session's private mPlaybackState field by name.
        return ReflectionHelpers.getField(session, "mPlaybackState");
    }
}
