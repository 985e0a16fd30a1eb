package com.sollemex.routeshoot.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The playback screen's video view; inflated from its layout.
 */
public class SizedVideoView extends VideoView {

    /**
     * The layout inflater calls this two-argument constructor; no other is provided.
     */
    public SizedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
