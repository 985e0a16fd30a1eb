package com.sollemex.routeshoot.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One bookmark slot in the bookmark settings: its icon, its title and its own enabled box.
 * isEnabled/setEnabled are the slot's box; enable() is the master switch for the row's controls.
 */
public class BookmarkSettingsView extends LinearLayout {

    private final ImageView icon;
    private final EditText title;
    /**
     * The slot's own box, which isEnabled and setEnabled read and write.
     */
    private final CheckBox enabled;
    private int[] images;
    private int imageIndex;

    public BookmarkSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        icon = new ImageView(context);
        title = new EditText(context);
        title.setSingleLine(true);
        enabled = new CheckBox(context);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the title take whatever space the icon and box leave.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(enabled, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public String getTitle() {
        return title.getText().toString();
    }

    /**
     * This does not change the view's framework enabled state; use enable() to grey the row out.
     */
    @Override
    public void setEnabled(boolean on) {
        enabled.setChecked(on);
    }

    /**
     * Anything calling isEnabled on this view, the framework included, gets the box's state.
     */
    @Override
    public boolean isEnabled() {
        return enabled.isChecked();
    }

    /**
     * If an image array is set, this keeps imageIndex on the shown image, so the next tap moves on
     * from it. A resId not in the array leaves the index unchanged.
     */
    public void setIcon(int resId) {
        icon.setImageResource(resId);
        if (images != null)
            for (int i = 0; i < images.length; i++)
                if (images[i] == resId)
                    imageIndex = i;
    }

    /** For linear slots: each tap on the icon shows the next image of the array. */
    public void setImageArray(int[] imageArray) {
        // This resets the index to 0, so call it before setIcon, or the icon and the index
        // disagree.
        images = imageArray;
        imageIndex = 0;
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageIndex = (imageIndex + 1) % images.length;
                icon.setImageResource(images[imageIndex]);
            }
        });
    }

    /** The master switch: turns the row's controls on or off, leaving the slot's own box as it is. */
    public void enable(boolean on) {
        icon.setEnabled(on);
        title.setEnabled(on);
        enabled.setEnabled(on);
    }
}
