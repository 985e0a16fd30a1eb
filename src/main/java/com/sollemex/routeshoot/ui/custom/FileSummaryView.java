package com.sollemex.routeshoot.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sollemex.routeshoot.util.Formats;

/**
 * The file list's total line: the number of files and their size in MB.
 */
public class FileSummaryView extends TextView {

    private int count;
    private double totalMB;

    public FileSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The count and total are kept so that removeFile can subtract from them.
     */
    public void setValues(int count, double totalMB) {
        this.count = count;
        this.totalMB = totalMB;
        setText(String.format(Formats.FILE_SUMMARY, count, Formats.FILE_SIZE.format(totalMB)));
    }

    /** Takes one file of the given size in MB off the summary. */
    public void removeFile(double mb) {
        // Example: 3 files of 12.5 MB in all, then removeFile(2.5), gives 2 files of 10.0 MB.
        setValues(count - 1, totalMB - mb);
    }
}
