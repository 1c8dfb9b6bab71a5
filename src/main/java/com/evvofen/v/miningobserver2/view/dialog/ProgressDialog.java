/*
 * Builds an alert dialog whose content is the progress layout and which back presses or outside
 * taps cannot cancel.
 */
package com.evvofen.v.miningobserver2.view.dialog;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.evvofen.v.miningobserver2.R;

public class ProgressDialog extends AlertDialog {

    public ProgressDialog(Context context) {
        super(context);

        View view = View.inflate(context, R.layout.dialog_progress, null);
        setView(view);
        setCancelable(false);
    }
}
