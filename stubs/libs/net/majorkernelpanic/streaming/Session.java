/*
 * Stand-in for the libstreaming RTSP streaming library (net.majorkernelpanic.streaming): a streaming
 * session; this stand-in streams nothing.
 */
package net.majorkernelpanic.streaming;

public class Session {

    public interface Callback {
        void onBitrateUpdate(long bitrate);

        void onSessionError(int reason, int streamType, Exception e);

        void onPreviewStarted();

        void onSessionConfigured();

        void onSessionStarted();

        void onSessionStopped();
    }

    private Callback callback;

    public void setCallback(Callback callback) {
        // Kept only; none of its methods is ever called.
        this.callback = callback;
    }
}
