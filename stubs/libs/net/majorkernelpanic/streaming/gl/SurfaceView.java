/*
 * Stand-in for the libstreaming RTSP streaming library (net.majorkernelpanic.streaming): the
 * preview view, here a plain SurfaceView that keeps its aspect ratio mode.
 */
package net.majorkernelpanic.streaming.gl;

import android.content.Context;
import android.util.AttributeSet;

public class SurfaceView extends android.view.SurfaceView {
    private int aspectRatioMode;

    public SurfaceView(Context context) {
        super(context);
    }

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stored here, so it never affects layout; libstreaming's view reads the mode when it
     * measures itself.
     */
    public void setAspectRatioMode(int mode) {
        aspectRatioMode = mode;
    }
}
