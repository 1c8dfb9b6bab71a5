/*
 * Holds the root LinearLayout of the wallet screen and its nineteen child views, looked up once by
 * bind so callers use typed fields instead of repeated findViewById calls. Bind checks that every
 * child exists before building the object, so a layout missing any ID fails at once with that ID's
 * resource name.
 */
package com.evvofen.v.miningobserver2.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvofen.v.miningobserver2.R;

/**
 * Binding for the wallet screen: totals, earnings, last payout, actions and the worker list.
 */
public final class ContentBinding {
    /**
     * Kept private and only exposed through getRoot; it is the same view passed to bind, cast to
     * LinearLayout.
     */
    private final LinearLayout rootView;
    /**
     * Each public field is final and, once bind returns, holds a view that bind found, never null.
     */
    public final TextView average;
    public final TextView calcBtc;
    public final TextView calcCoin;
    public final TextView calcUsd;
    public final Button calculator;
    public final TextView coinName;
    public final Button delete;
    public final TextView hashrate;
    public final TextView headerTitle;
    public final TextView lastUpdate;
    public final Button link;
    /**
     * The only editable view among the fields; the rest are text views, buttons, the swipe layout
     * and the list.
     */
    public final EditText notificationPercent;
    public final TextView payoutAmount;
    public final TextView payoutCoin;
    public final TextView payoutDate;
    public final SwipeRefreshLayout swipeRefresh;
    public final TextView unpaid;
    public final TextView workerCount;
    public final RecyclerView workerList;

    /**
     * Private, so bind is the only way to build a binding, and it passes only views it has already
     * checked.
     */
    private ContentBinding(LinearLayout rootView, TextView average, TextView calcBtc, TextView calcCoin, TextView calcUsd, Button calculator, TextView coinName, Button delete, TextView hashrate, TextView headerTitle, TextView lastUpdate, Button link, EditText notificationPercent, TextView payoutAmount, TextView payoutCoin, TextView payoutDate, SwipeRefreshLayout swipeRefresh, TextView unpaid, TextView workerCount, RecyclerView workerList) {
        this.rootView = rootView;
        this.average = average;
        this.calcBtc = calcBtc;
        this.calcCoin = calcCoin;
        this.calcUsd = calcUsd;
        this.calculator = calculator;
        this.coinName = coinName;
        this.delete = delete;
        this.hashrate = hashrate;
        this.headerTitle = headerTitle;
        this.lastUpdate = lastUpdate;
        this.link = link;
        this.notificationPercent = notificationPercent;
        this.payoutAmount = payoutAmount;
        this.payoutCoin = payoutCoin;
        this.payoutDate = payoutDate;
        this.swipeRefresh = swipeRefresh;
        this.unpaid = unpaid;
        this.workerCount = workerCount;
        this.workerList = workerList;
    }

    /**
     * Looks up each required child in turn; id always holds the ID being checked, so the exception
     * names the first one that is absent.
     */
    public static ContentBinding bind(View rootView) {
        // Declared outside the labeled block so the throw after it can still read the last ID that
        // was tried.
        int id;
        // Any break jumps past the return to the throw, so reaching the return means all nineteen
        // lookups succeeded.
        missingId:
        {
            id = R.id.average;
            TextView average = rootView.findViewById(id);
            if (average == null) {
                break missingId;
            }
            id = R.id.calc_btc;
            TextView calcBtc = rootView.findViewById(id);
            if (calcBtc == null) {
                break missingId;
            }
            id = R.id.calc_coin;
            TextView calcCoin = rootView.findViewById(id);
            if (calcCoin == null) {
                break missingId;
            }
            id = R.id.calc_usd;
            TextView calcUsd = rootView.findViewById(id);
            if (calcUsd == null) {
                break missingId;
            }
            id = R.id.calculator;
            Button calculator = rootView.findViewById(id);
            if (calculator == null) {
                break missingId;
            }
            id = R.id.coin_name;
            TextView coinName = rootView.findViewById(id);
            if (coinName == null) {
                break missingId;
            }
            id = R.id.delete;
            Button delete = rootView.findViewById(id);
            if (delete == null) {
                break missingId;
            }
            id = R.id.hashrate;
            TextView hashrate = rootView.findViewById(id);
            if (hashrate == null) {
                break missingId;
            }
            id = R.id.header_title;
            TextView headerTitle = rootView.findViewById(id);
            if (headerTitle == null) {
                break missingId;
            }
            id = R.id.last_update;
            TextView lastUpdate = rootView.findViewById(id);
            if (lastUpdate == null) {
                break missingId;
            }
            id = R.id.link;
            Button link = rootView.findViewById(id);
            if (link == null) {
                break missingId;
            }
            id = R.id.notification_percent;
            EditText notificationPercent = rootView.findViewById(id);
            if (notificationPercent == null) {
                break missingId;
            }
            id = R.id.payout_amount;
            TextView payoutAmount = rootView.findViewById(id);
            if (payoutAmount == null) {
                break missingId;
            }
            id = R.id.payout_coin;
            TextView payoutCoin = rootView.findViewById(id);
            if (payoutCoin == null) {
                break missingId;
            }
            id = R.id.payout_date;
            TextView payoutDate = rootView.findViewById(id);
            if (payoutDate == null) {
                break missingId;
            }
            id = R.id.swipe_refresh;
            SwipeRefreshLayout swipeRefresh = rootView.findViewById(id);
            if (swipeRefresh == null) {
                break missingId;
            }
            id = R.id.unpaid;
            TextView unpaid = rootView.findViewById(id);
            if (unpaid == null) {
                break missingId;
            }
            id = R.id.worker_count;
            TextView workerCount = rootView.findViewById(id);
            if (workerCount == null) {
                break missingId;
            }
            id = R.id.worker_list;
            RecyclerView workerList = rootView.findViewById(id);
            if (workerList == null) {
                break missingId;
            }
            // The cast throws ClassCastException if the root of the inflated layout is not a
            // LinearLayout.
            return new ContentBinding((LinearLayout) rootView, average, calcBtc, calcCoin, calcUsd, calculator, coinName, delete, hashrate, headerTitle, lastUpdate, link, notificationPercent, payoutAmount, payoutCoin, payoutDate, swipeRefresh, unpaid, workerCount, workerList);
        }
        // getResourceName gives the full package:type/entry name, so the message names the missing
        // entry, such as id/unpaid, rather than a bare number.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    /**
     * Returns the view given to bind, for a fragment or activity to use as its content view.
     */
    public LinearLayout getRoot() {
        return rootView;
    }
}
