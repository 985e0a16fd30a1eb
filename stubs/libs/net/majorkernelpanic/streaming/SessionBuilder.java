/*
 * Stand-in for the libstreaming RTSP streaming library (net.majorkernelpanic.streaming): builds a
 * Session from the settings given; the settings are only kept.
 */
package net.majorkernelpanic.streaming;

import android.content.Context;

import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.gl.SurfaceView;

public class SessionBuilder {
    public static final int VIDEO_H264 = 1;
    public static final int AUDIO_NONE = 0;

    private static SessionBuilder instance;

    private Context context;
    private int audioEncoder;
    private AudioQuality audioQuality;
    private int videoEncoder;
    private SurfaceView surfaceView;
    private int orientation;
    private Session.Callback callback;

    public static synchronized SessionBuilder getInstance() {
        if (instance == null) {
            instance = new SessionBuilder();
        }
        return instance;
    }

    public SessionBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public SessionBuilder setAudioEncoder(int encoder) {
        audioEncoder = encoder;
        return this;
    }

    public SessionBuilder setAudioQuality(AudioQuality quality) {
        audioQuality = quality;
        return this;
    }

    public SessionBuilder setVideoEncoder(int encoder) {
        videoEncoder = encoder;
        return this;
    }

    public SessionBuilder setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        return this;
    }

    public SessionBuilder setPreviewOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public SessionBuilder setCallback(Session.Callback callback) {
        this.callback = callback;
        return this;
    }

    public Session build() {
        // Only the callback reaches the session; libstreaming's build also creates the audio and
        // video streams from these settings.
        Session session = new Session();
        session.setCallback(callback);
        return session;
    }
}
