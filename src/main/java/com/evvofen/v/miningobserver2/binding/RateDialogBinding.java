package com.evvofen.v.miningobserver2.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evvofen.v.miningobserver2.R;

/**
 * Binding for the rate prompt with its three buttons.
 */
public final class RateDialogBinding {
    private final LinearLayout rootView;
    public final Button laterButton;
    public final Button noButton;
    public final Button rateButton;

    private RateDialogBinding(LinearLayout rootView, Button laterButton, Button noButton, Button rateButton) {
        this.rootView = rootView;
        this.laterButton = laterButton;
        this.noButton = noButton;
        this.rateButton = rateButton;
    }

    /**
     * Looks up each required child in turn; id always holds the ID being checked, so the exception
     * names the first one that is absent.
     */
    public static RateDialogBinding bind(View rootView) {
        int id;
        missingId:
        {
            id = R.id.later_button;
            Button laterButton = rootView.findViewById(id);
            if (laterButton == null) {
                break missingId;
            }
            id = R.id.no_button;
            Button noButton = rootView.findViewById(id);
            if (noButton == null) {
                break missingId;
            }
            id = R.id.rate_button;
            Button rateButton = rootView.findViewById(id);
            if (rateButton == null) {
                break missingId;
            }
            return new RateDialogBinding((LinearLayout) rootView, laterButton, noButton, rateButton);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public LinearLayout getRoot() {
        return rootView;
    }
}
