/*
 * Builds an AlertDialog on each call, using the confirm string as both the title and the positive
 * button, and shows it at once.
 */
package com.solnetix.builder.com;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.solnetix.wb.R;

/**
 * Asks the user to confirm an action; the action runs only on the positive button, and cancel or
 * dismiss does nothing.
 */
public class ConfirmDialogHelper {

    /**
     * onConfirm is run without a null check when the positive button is tapped, so a null Runnable
     * would throw only at that moment.
     */
    public static void confirm(Context context, final Runnable onConfirm) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(R.string.confirm);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirm.run();
            }
        });
        // The empty listener adds nothing, because the dialog closes on any button click.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }
}
