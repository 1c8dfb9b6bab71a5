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
     * The fragment manager needs a public no-argument constructor to re-create the dialog; an
     * instance built this way has no listener.
     */
    public DeleteDialog() {
    }

    public DeleteDialog(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void G0() {
        super.G0();
        I1();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // context is assigned in q0, which runs before this.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.m(context.getString(R.string.confirm_delete));
        // The "no" text gets a null listener; only "yes" reaches the constructor's listener.
        builder.h(context.getString(R.string.no), null);
        builder.j(context.getString(R.string.yes), listener);

        return builder.a();
    }

    @Override
    public void q0(Bundle savedInstanceState) {
        super.q0(savedInstanceState);

        context = B();
    }

}
