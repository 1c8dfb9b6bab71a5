/*
 * Wraps the main screen's inflated layout, whose root is a DrawerLayout, and exposes its seven
 * child views as public fields. bind is the only way to build one. It checks each child by ID in
 * the order written, and the first missing one aborts with NullPointerException. There is no
 * inflate method, so the caller inflates the layout and passes the root in. getRoot and getDrawer
 * return the same DrawerLayout.
 */
package com.evvofen.v.miningobserver2.binding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvofen.v.miningobserver2.R;
import com.google.android.material.navigation.NavigationView;

/**
 * Binding for the main screen: the drawer with the wallet list, the totals and the toolbar.
 */
public final class MainBinding {
    /**
     * The single root reference behind both getRoot and getDrawer.
     */
    private final DrawerLayout rootView;
    public final TextView btcUsdEarn;
    public final TextView lastUpdate;
    public final NavigationView navView;
    public final SwipeRefreshLayout swipeRefresh;
    public final Toolbar toolbar;
    public final RecyclerView walletList;
    public final TextView workerCount;

    private MainBinding(DrawerLayout rootView, TextView btcUsdEarn, TextView lastUpdate, NavigationView navView, SwipeRefreshLayout swipeRefresh, Toolbar toolbar, RecyclerView walletList, TextView workerCount) {
        this.rootView = rootView;
        this.btcUsdEarn = btcUsdEarn;
        this.lastUpdate = lastUpdate;
        this.navView = navView;
        this.swipeRefresh = swipeRefresh;
        this.toolbar = toolbar;
        this.walletList = walletList;
        this.workerCount = workerCount;
    }

    /**
     * Looks up each required child in turn; id always holds the ID being checked, so the exception
     * names the first one that is absent.
     */
    public static MainBinding bind(View rootView) {
        int id;
        // A break out of this block skips the return and reaches the throw with id still naming
        // the view that was not found.
        missingId:
        {
            id = R.id.btc_usd_earn;
            TextView btcUsdEarn = rootView.findViewById(id);
            if (btcUsdEarn == null) {
                break missingId;
            }
            id = R.id.last_update;
            TextView lastUpdate = rootView.findViewById(id);
            if (lastUpdate == null) {
                break missingId;
            }
            id = R.id.nav_view;
            NavigationView navView = rootView.findViewById(id);
            if (navView == null) {
                break missingId;
            }
            id = R.id.swipe_refresh;
            SwipeRefreshLayout swipeRefresh = rootView.findViewById(id);
            if (swipeRefresh == null) {
                break missingId;
            }
            id = R.id.toolbar;
            Toolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.wallet_list;
            RecyclerView walletList = rootView.findViewById(id);
            if (walletList == null) {
                break missingId;
            }
            id = R.id.worker_count;
            TextView workerCount = rootView.findViewById(id);
            if (workerCount == null) {
                break missingId;
            }
            // The DrawerLayout cast happens only after all seven children are found, so a root of
            // another type gives ClassCastException, not the missing-view message.
            return new MainBinding((DrawerLayout) rootView, btcUsdEarn, lastUpdate, navView, swipeRefresh, toolbar, walletList, workerCount);
        }
        // getResourceName turns the numeric ID left in id into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    /**
     * Returns the same object as getRoot, so callers may use either name for the drawer.
     */
    public DrawerLayout getDrawer() {
        return rootView;
    }
}
