/*
 * Wraps the add screen's inflated layout, rooted at a LinearLayout, and exposes its ten child
 * views as public fields. bind is the only way to build one, because the constructor is private.
 * It checks IDs in the order written, which is alphabetical by ID. When several views are missing,
 * the exception names the first one in that order. The caller inflates the layout itself and
 * passes the root to bind.
 */
package com.evvofen.v.miningobserver2.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvofen.v.miningobserver2.R;

/**
 * Binding for the add screen: name and address fields, pool and coin spinners and the found workers.
 */
public final class WalletEditBinding {
    /**
     * Private and returned through getRoot; every other field is a descendant found under it.
     */
    private final LinearLayout rootView;
    public final Spinner coinSpinner;
    public final TextView headerTitle;
    public final Spinner poolSpinner;
    public final Button qrCode;
    public final Button saveButton;
    public final Button searchButton;
    public final Button updatePool;
    public final EditText userId;
    public final EditText walletAddress;
    public final RecyclerView workerList;

    private WalletEditBinding(LinearLayout rootView, Spinner coinSpinner, TextView headerTitle, Spinner poolSpinner, Button qrCode, Button saveButton, Button searchButton, Button updatePool, EditText userId, EditText walletAddress, RecyclerView workerList) {
        this.rootView = rootView;
        this.coinSpinner = coinSpinner;
        this.headerTitle = headerTitle;
        this.poolSpinner = poolSpinner;
        this.qrCode = qrCode;
        this.saveButton = saveButton;
        this.searchButton = searchButton;
        this.updatePool = updatePool;
        this.userId = userId;
        this.walletAddress = walletAddress;
        this.workerList = workerList;
    }

    /**
     * Looks up each required child in turn; id always holds the ID being checked, so the exception
     * names the first one that is absent.
     */
    public static WalletEditBinding bind(View rootView) {
        int id;
        // Each break leaves this block with id still holding the ID whose lookup returned null,
        // and control reaches the throw.
        missingId:
        {
            // coin_spinner is checked first. A layout missing both it and worker_list reports
            // coin_spinner.
            id = R.id.coin_spinner;
            Spinner coinSpinner = rootView.findViewById(id);
            if (coinSpinner == null) {
                break missingId;
            }
            id = R.id.header_title;
            TextView headerTitle = rootView.findViewById(id);
            if (headerTitle == null) {
                break missingId;
            }
            id = R.id.pool_spinner;
            Spinner poolSpinner = rootView.findViewById(id);
            if (poolSpinner == null) {
                break missingId;
            }
            id = R.id.qr_code;
            Button qrCode = rootView.findViewById(id);
            if (qrCode == null) {
                break missingId;
            }
            id = R.id.save_button;
            Button saveButton = rootView.findViewById(id);
            if (saveButton == null) {
                break missingId;
            }
            id = R.id.search_button;
            Button searchButton = rootView.findViewById(id);
            if (searchButton == null) {
                break missingId;
            }
            id = R.id.update_pool;
            Button updatePool = rootView.findViewById(id);
            if (updatePool == null) {
                break missingId;
            }
            id = R.id.user_id;
            EditText userId = rootView.findViewById(id);
            if (userId == null) {
                break missingId;
            }
            id = R.id.wallet_address;
            EditText walletAddress = rootView.findViewById(id);
            if (walletAddress == null) {
                break missingId;
            }
            id = R.id.worker_list;
            RecyclerView workerList = rootView.findViewById(id);
            if (workerList == null) {
                break missingId;
            }
            // The LinearLayout cast runs only once all ten children are found, so a root of
            // another type fails with ClassCastException instead of the missing-view message.
            return new WalletEditBinding((LinearLayout) rootView, coinSpinner, headerTitle, poolSpinner, qrCode, saveButton, searchButton, updatePool, userId, walletAddress, workerList);
        }
        // getResourceName turns the numeric ID into its resource name, so the message names the
        // missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    /**
     * Returns the LinearLayout root that bind received.
     */
    public LinearLayout getRoot() {
        return rootView;
    }
}
