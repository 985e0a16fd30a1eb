/*
 * Builds and shows a one-button alert from a message given as a string resource or as text, with
 * an optional title and dismiss listener; every overload ends in show.
 */
package com.sollemex.routeshoot.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a message in an AlertDialog with an OK button.
 */
public class Alerts {

    public static void showAlertDialog(Context context, int msg) {
        show(context, context.getString(msg), null, null);
    }

    public static void showAlertDialog(Context context, int msg, int title) {
        show(context, context.getString(msg), context.getString(title), null);
    }

    public static void showAlertDialog(Context context, int msg, DialogInterface.OnDismissListener listener) {
        show(context, context.getString(msg), null, listener);
    }

    public static void showAlertDialog(Context context, String msg, DialogInterface.OnDismissListener listener) {
        show(context, msg, null, listener);
    }

    private static void show(Context context, String msg, String title, DialogInterface.OnDismissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        if (title != null) {
            builder.setTitle(title);
        }
        // The OK button has no click listener, so a tap only dismisses the dialog, which still
        // fires any dismiss listener set below.
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        if (listener != null) {
            dialog.setOnDismissListener(listener);
        }
        dialog.show();
    }
}
