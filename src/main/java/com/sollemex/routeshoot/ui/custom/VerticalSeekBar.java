/*
 * Turns a SeekBar on its side. It swaps width and height when it is sized and measured, and
 * rotates the canvas before the base class draws. It maps touches to progress itself, from their
 * vertical position.
 */
package com.sollemex.routeshoot.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched vertically, its lowest value at the bottom.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base measures with the specs swapped, so its measured width is the bar's length;
        // swapping back makes the view tall.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        c.rotate(-90);
        // The shift by the height moves the rotated drawing back inside the view's bounds.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    /** Sets the progress from the touch's height (the listener hears it) and moves the thumb. */
    private void trackTouch(MotionEvent event) {
        // The top of the bar gives max and the bottom gives 0: with max 100 and height 400, a
        // touch at y 100 gives 100 - 25 = 75.
        setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
        // Places the thumb again along the rotated length.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (listener != null)
                listener.onStartTrackingTouch(this);
            trackTouch(event);
            break;
        case MotionEvent.ACTION_MOVE:
            trackTouch(event);
            break;
        case MotionEvent.ACTION_UP:
            trackTouch(event);
            if (listener != null)
                listener.onStopTrackingTouch(this);
            break;
        // A cancel ends tracking without moving the progress.
        case MotionEvent.ACTION_CANCEL:
            if (listener != null)
                listener.onStopTrackingTouch(this);
            break;
        }
        return true;
    }
}
