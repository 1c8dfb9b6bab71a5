/*
 * Wraps an inflated wallet row and exposes its five child views as public fields. inflate builds
 * the row from the item_wallet layout, optionally attaches it to the parent, then hands the root
 * to bind. bind finds every child by ID and either returns a filled binding or throws. Instances
 * come only from bind, because the constructor is private.
 */
package com.evvofen.v.miningobserver2.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvofen.v.miningobserver2.R;

/**
 * Binding for the wallet row layout; holds the views filled when a row is bound.
 */
public final class ItemWalletBinding {
    /**
     * Kept private and returned through getRoot; WalletAdapter passes that root to its ViewHolder.
     */
    private final ConstraintLayout rootView;
    public final TextView difference;
    public final TextView hashrate;
    public final TextView name;
    public final ImageView status;
    public final TextView unpaid;

    private ItemWalletBinding(ConstraintLayout rootView, TextView difference, TextView hashrate, TextView name, ImageView status, TextView unpaid) {
        this.rootView = rootView;
        this.difference = difference;
        this.hashrate = hashrate;
        this.name = name;
        this.status = status;
        this.unpaid = unpaid;
    }

    /**
     * Looks up each required child in turn; id always holds the ID being checked, so the exception
     * names the first one that is absent.
     */
    public static ItemWalletBinding bind(View rootView) {
        int id;
        // Each break jumps past the return to the throw below, carrying whatever ID was last
        // assigned.
        missingId:
        {
            id = R.id.difference;
            TextView difference = rootView.findViewById(id);
            if (difference == null) {
                break missingId;
            }
            id = R.id.hashrate;
            TextView hashrate = rootView.findViewById(id);
            if (hashrate == null) {
                break missingId;
            }
            id = R.id.name;
            TextView name = rootView.findViewById(id);
            if (name == null) {
                break missingId;
            }
            id = R.id.status;
            ImageView status = rootView.findViewById(id);
            if (status == null) {
                break missingId;
            }
            id = R.id.unpaid;
            TextView unpaid = rootView.findViewById(id);
            if (unpaid == null) {
                break missingId;
            }
            // The cast runs only after all five children are found, so a root that is not a
            // ConstraintLayout fails here with ClassCastException rather than with the
            // missing-view message.
            return new ItemWalletBinding((ConstraintLayout) rootView, difference, hashrate, name, status, unpaid);
        }
        // getResourceName turns the numeric ID into its resource name, so the message names the
        // missing view instead of giving a number.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static ItemWalletBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false still lets parent supply layout params. Inflating with true would return
        // the parent instead of the row, and bind needs the row.
        View root = inflater.inflate(R.layout.item_wallet, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }
}
