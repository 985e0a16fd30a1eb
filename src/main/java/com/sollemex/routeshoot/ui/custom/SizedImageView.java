package com.sollemex.routeshoot.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The viewer's photo view; inflated from its layout.
 */
public class SizedImageView extends ImageView {

    /**
     * The layout inflater calls this two-argument constructor; no other is provided.
     */
    public SizedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
