/*
 * Stand-in for the libstreaming RTSP streaming library (net.majorkernelpanic.streaming): an RTSP
 * client that never connects; startStream reports ERROR_CONNECTION_FAILED to its callback.
 */
package net.majorkernelpanic.streaming.rtsp;

import net.majorkernelpanic.streaming.Session;

import java.io.IOException;

public class RtspClient {
    public static final int ERROR_CONNECTION_FAILED = 0x01;
    public static final int ERROR_WRONG_CREDENTIALS = 0x03;

    public interface Callback {
        void onRtspUpdate(int message, Exception exception);
    }

    private Session session;
    private Callback callback;
    private String username;
    private String password;
    private String host;
    private int port;
    private String path;

    public void setSession(Session session) {
        this.session = session;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setStreamPath(String path) {
        this.path = path;
    }

    /**
     * Always false, unlike libstreaming.
     */
    public boolean isStreaming() {
        return false;
    }

    /**
     * Never connects, unlike libstreaming: a set callback gets ERROR_CONNECTION_FAILED at once, on
     * the calling thread.
     */
    public void startStream() {
        if (callback != null) {
            callback.onRtspUpdate(ERROR_CONNECTION_FAILED,
                    new IOException("Streaming to " + host + ":" + port + path + " is not available"));
        }
    }

    public void stopStream() {
    }
}
