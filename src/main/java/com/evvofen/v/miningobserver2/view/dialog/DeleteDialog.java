/*
 * Asks the user to confirm a deletion. Yes runs the listener given to the constructor, No just
 * closes the dialog, and the dialog is dismissed whenever the fragment pauses.
 */
package com.evvofen.v.miningobserver2.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.evvofen.v.miningobserver2.R;

public class DeleteDialog extends androidx.fragment.app.DialogFragment {

    private Context context;
    private DialogInterface.OnClickListener listener;

    /**
     * This constructor leaves listener null, so Yes then only closes the dialog.
     */
    public DeleteDialog() {
    }

    public DeleteDialog(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here means the question is never still open when the screen resumes.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // context is assigned in onCreate, which runs before this.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.confirm_delete));
        builder.setNegativeButton(context.getString(R.string.no), null);
        builder.setPositiveButton(context.getString(R.string.yes), listener);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
    }

}
