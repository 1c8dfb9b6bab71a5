/*
 * Lets the user pick a wallet for a newly placed home-screen widget. onCreate reads the widget id,
 * marks the result as cancelled, and fills a list with all wallets loaded from the database on a
 * background thread. Tapping a wallet calls saveWalletAndFinish, which stores the wallet id under
 * a key tied to the widget id, returns success, and asks WalletWidgetProvider to draw the widget.
 */
package com.evvofen.v.miningobserver2.widget.wallet;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.miningobserver2.model.db.AppDatabase;
import com.evvofen.v.miningobserver2.view.adapter.WalletAdapter;
import com.evvofen.v.miningobserver2.view.WalletActions;

import java.util.List;

public class WalletWidgetConfig extends Activity {

    private int mAppWidgetId;
    private Intent mResultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_wallet_config);

        Bundle extras = getIntent().getExtras();
        // The widget host passes the id of the widget being configured; without it there is
        // nothing to configure, so the activity finishes.
        if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        } else {
            finish();
        }

        mResultIntent = new Intent();
        mResultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Cancelled is set first so that leaving with Back reports failure, and the host then
        // drops the half-created widget; only a wallet tap switches it to RESULT_OK.
        setResult(RESULT_CANCELED, mResultIntent);

        RecyclerView rv = findViewById(R.id.widget_config_list);
        WalletAdapter walletAdapter = new WalletAdapter(getResources(), new WalletActions() {
            @Override
            public void onWalletLongClicked(Wallet wallet) {

            }

            @Override
            public void onWalletToggled(Wallet wallet) {

            }

            // Only a plain tap selects a wallet; long-click and toggle are left empty so the list
            // acts as a single-choice picker.
            @Override
            public void onWalletClicked(long walletId) {
                saveWalletAndFinish(walletId);
            }
        });

        rv.setAdapter(walletAdapter);
        DividerItemDecoration divider = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null);
        if (d != null) {
            divider.setDrawable(d);
        }
        rv.addItemDecoration(divider);

        AppDatabase db = Room.databaseBuilder(getApplicationContext(), AppDatabase.class, "database").build();
        // Room rejects queries on the main thread by default, so the wallet list is loaded on a
        // separate thread and handed to the adapter on the main thread.
        Thread load = new Thread(() -> {
            List<Wallet> wallets = db.getWalletDao().getAllWalletsWithDetails();
            db.close();
            runOnUiThread(() -> walletAdapter.setWallets(wallets));
        });
        load.start();
    }

    private void saveWalletAndFinish(long walletId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor pref = prefs.edit();
        // The key joins the prefix with the widget id, so widget 42 stores under
        // "WIDGET_WALLET_ID42"; the provider reads the same key and treats a missing one as -1.
        pref.putLong("WIDGET_WALLET_ID" + mAppWidgetId, walletId).apply();

        setResult(RESULT_OK, mResultIntent);
        finish();

        // The host does not run onUpdate after configuration, so an explicit update broadcast for
        // just this id makes the provider draw the widget right away.
        Intent update = new Intent(getApplicationContext(), WalletWidgetProvider.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId});
        sendBroadcast(update);
    }

}
