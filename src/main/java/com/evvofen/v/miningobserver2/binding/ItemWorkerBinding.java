/*
 * Holds the views of one worker row and finds them in an inflated item_worker layout. inflate
 * creates the row and hands it to bind. bind looks up each child by id. It then either returns a
 * binding that keeps the root and four text views, or throws an exception naming the first id it
 * could not find.
 */
package com.evvofen.v.miningobserver2.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvofen.v.miningobserver2.R;

public final class ItemWorkerBinding {
    private final ConstraintLayout rootView;
    public final TextView avgHashrate;
    public final TextView difference;
    public final TextView hashrate;
    public final TextView title;

    /**
     * The LinearLayout is accepted but not stored; bind only requires it to be present.
     */
    private ItemWorkerBinding(ConstraintLayout rootView, TextView avgHashrate, TextView difference, TextView hashrate, LinearLayout linearLayout, TextView title) {
        this.rootView = rootView;
        this.avgHashrate = avgHashrate;
        this.difference = difference;
        this.hashrate = hashrate;
        this.title = title;
    }

    public static ItemWorkerBinding bind(View rootView) {
        // i always holds the id being looked up, so the exception at the end names the exact
        // missing view; if difference is absent, i is R.id.difference when the chain falls
        // through.
        int i = R.id.avg_hashrate;
        TextView avgHashrate = rootView.findViewById(R.id.avg_hashrate);
        if (avgHashrate != null) {
            i = R.id.difference;
            TextView difference = rootView.findViewById(R.id.difference);
            if (difference != null) {
                i = R.id.hashrate;
                TextView hashrate = rootView.findViewById(R.id.hashrate);
                if (hashrate != null) {
                    i = R.id.linearLayout;
                    LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout);
                    if (linearLayout != null) {
                        i = R.id.title;
                        TextView title = rootView.findViewById(R.id.title);
                        if (title != null) {
                            // The cast requires the layout's root to be a ConstraintLayout; any
                            // other root type throws ClassCastException.
                            return new ItemWorkerBinding((ConstraintLayout) rootView, avgHashrate, difference, hashrate, linearLayout, title);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }

    public static ItemWorkerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false returns the row itself, not the parent, and bind needs the
        // row; the row is added by hand below, so parent must be non-null when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.item_worker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }
}
