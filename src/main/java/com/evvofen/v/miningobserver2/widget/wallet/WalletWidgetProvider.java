/*
 * Draws and refreshes home-screen widgets that show one wallet's name, total hashrate, unpaid
 * balance and last update time. On a system update, onUpdate fills the suffix and text-size
 * fields, then updateAll opens the database on a background thread and renders each widget through
 * updateWidget. A tap sends a private UPDATE_WIDGET broadcast back to this receiver, which shows a
 * loading state and starts UpdateDataService. An UPDATE_ERROR broadcast switches the widget to an
 * error message. The widget-to-wallet mapping lives in default shared preferences under
 * "WIDGET_WALLET_ID" plus the widget id, and onDeleted removes it.
 */
package com.evvofen.v.miningobserver2.widget.wallet;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.room.Room;

import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;
import com.evvofen.miningobserver2.model.db.AppDatabase;
import com.evvofen.miningobserver2.model.db.WalletDao;
import com.evvofen.v.miningobserver2.service.UpdateDataService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class WalletWidgetProvider extends AppWidgetProvider {

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * The suffix and size fields below are set only in onUpdate, before the render thread starts,
     * so updateWidget depends on onUpdate having run on the same instance.
     */
    private String unitSuffix;
    private String kiloSuffix;
    private String megaSuffix;
    private String gigaSuffix;
    private String teraSuffix;
    private int headerTextSize;
    private int textSize;
    private int footerTextSize;

    /**
     * One database instance is shared by every widget in the batch and closed after the loop, so
     * the DAO handed to updateWidget is only valid during this call.
     */
    private void updateAll(Context con, int[] appWidgetIds, AppWidgetManager awm) {
        AppDatabase db = Room.databaseBuilder(con, AppDatabase.class, "database").build();
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(con);

        for (int appWidgetId : appWidgetIds) {
            updateWidget(con, awm, appWidgetId, db.getWalletDao(), prefs);
        }

        db.close();
    }

    /**
     * A partial update changes only the footer text and the logo/progress visibility, leaving the
     * wallet values already on screen in place.
     */
    private void showError(Context con, int appWidgetId) {
        RemoteViews views = new RemoteViews(con.getPackageName(), R.layout.widget_wallet);

        views.setTextViewText(R.id.widget_last_update, con.getString(R.string.loading_error));
        views.setViewVisibility(R.id.widget_progress, View.INVISIBLE);
        views.setViewVisibility(R.id.widget_logo, View.VISIBLE);

        AppWidgetManager awm = AppWidgetManager.getInstance(con);
        awm.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * This reverses showError: a 50 ms vibration confirms the tap, and the spinner replaces the
     * logo until a later full update hides it.
     */
    private void showLoading(Context con, int appWidgetId) {
        Vibrator v = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);

        if (v != null) {
            v.vibrate(50);
        }

        RemoteViews views = new RemoteViews(con.getPackageName(), R.layout.widget_wallet);

        views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
        views.setViewVisibility(R.id.widget_logo, View.INVISIBLE);
        views.setTextViewText(R.id.widget_last_update, con.getString(R.string.loading));

        AppWidgetManager awm = AppWidgetManager.getInstance(con);
        awm.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * The sizes are stored as strings and parsed as sp values, defaulting to 10 for header and
     * body and 9 for the footer.
     */
    private void loadTextSizes(Context con) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

        headerTextSize = Integer.parseInt(prefs.getString("WIDGET_HEADER_SIZE", "10"));
        textSize = Integer.parseInt(prefs.getString("WIDGET_TEXT_SIZE", "10"));
        footerTextSize = Integer.parseInt(prefs.getString("WIDGET_FOOTER_SIZE", "9"));
    }

    public void updateWidget(Context con, AppWidgetManager awm, int appWidgetId, WalletDao walletDao, SharedPreferences prefs) {
        // -1 marks a widget with no wallet chosen yet, and such a widget is left untouched.
        long walletId = prefs.getLong("WIDGET_WALLET_ID" + appWidgetId, -1);
        if (walletId == -1) {
            return;
        }

        RemoteViews views = new RemoteViews(con.getPackageName(), R.layout.widget_wallet);

        // The tap intent is set before the wallet is read, so a widget whose read failed can still
        // be tapped.
        Intent intent = new Intent(con, WalletWidgetProvider.class);
        intent.setAction("com.evvofen.v.miningobserver2.service.UPDATE_WIDGET");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("WIDGET_WALLET_ID" + appWidgetId, walletId);

        // The widget id is used as the request code so each widget gets its own PendingIntent;
        // intents that differ only in extras would otherwise share one.
        PendingIntent pi = PendingIntent.getBroadcast(con, appWidgetId, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_wallet_layout, pi);

        try {
            Wallet wallet = walletDao.getWalletWithDetails(walletId);
            if (wallet != null) {
                double current = 0;
                // The total is the sum of every worker's hashrate; with no workers it stays 0.
                for (Worker worker : new ArrayList<>(wallet.getWorkers().values())) {
                    current += worker.getHashrate();
                }

                // Scale the total hashrate to the largest fitting unit prefix
                String hashrateSuffix = " ";
                long divider = 1;
                // The checks run from largest to smallest, so the first threshold passed wins. For
                // 2.5e9, the divider is 1e9 and the giga suffix is used.
                if (current >= 1e12d) {
                    divider = 1_000_000_000_000L;
                    hashrateSuffix = " " + teraSuffix;
                } else if (current >= 1e09d) {
                    divider = 1_000_000_000;
                    hashrateSuffix = " " + gigaSuffix;
                } else if (current >= 1e06d) {
                    divider = 1_000_000;
                    hashrateSuffix = " " + megaSuffix;
                } else if (current >= 1000d) {
                    divider = 1_000;
                    hashrateSuffix = " " + kiloSuffix;
                }

                // One decimal is always shown: 2.5e9 gives "2.5 " plus the giga and unit suffixes,
                // and 850 keeps divider 1 with a bare space, giving "850.0 " plus the unit.
                String hashrateValue = String.format(Locale.getDefault(), "%.1f", current / divider) + hashrateSuffix + unitSuffix;

                String unpaidFormat;
                // Smaller balances get more decimals to stay readable. For example, 150.1234 shows
                // as "150.12", 12.345678 as "12.346" and 0.0012345 as "0.00123".
                if (wallet.getUnpaid() >= 100) {
                    unpaidFormat = "%.2f";
                } else if (wallet.getUnpaid() >= 10) {
                    unpaidFormat = "%.3f";
                } else {
                    unpaidFormat = "%.5f";
                }
                String unpaidValue = String.format(Locale.getDefault(), unpaidFormat, wallet.getUnpaid()) + " " + wallet.getParam().getCoinName();

                views.setTextViewText(R.id.title, wallet.getName());
                views.setTextViewText(R.id.hashrate, hashrateValue);
                views.setTextViewText(R.id.unpaid, unpaidValue);
                views.setTextViewText(R.id.widget_last_update, timeFormat.format(wallet.getLastUpdate()));
            }
        } catch (Exception e) {
            views.setTextViewText(R.id.widget_last_update, con.getString(R.string.loading_error));
        } finally {
            // The finally block runs after success, a null wallet and an exception alike, so the
            // spinner is always cleared and the text sizes applied.
            views.setViewVisibility(R.id.widget_progress, View.INVISIBLE);
            views.setViewVisibility(R.id.widget_logo, View.VISIBLE);

            views.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_SP, headerTextSize);
            views.setTextViewTextSize(R.id.widget_last_update, TypedValue.COMPLEX_UNIT_SP, footerTextSize);

            views.setTextViewTextSize(R.id.hashrate, TypedValue.COMPLEX_UNIT_SP, textSize);
            views.setTextViewTextSize(R.id.unpaid, TypedValue.COMPLEX_UNIT_SP, textSize);

            // This is a full update, so it replaces any loading or error state left by earlier
            // partial updates.
            awm.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor pref = prefs.edit();

        // The removals are collected in one editor and written with a single apply.
        for (int appWidgetId : appWidgetIds) {
            pref.remove("WIDGET_WALLET_ID" + appWidgetId);
        }

        pref.apply();
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The tap broadcast carries the widget and wallet ids set in updateWidget; a missing
        // widget id reads as 0.
        if ((action != null) && (action.equals("com.evvofen.v.miningobserver2.service.UPDATE_WIDGET"))) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

            showLoading(context, appWidgetId);

            Intent serviceIntent = new Intent(context, UpdateDataService.class);
            serviceIntent.setAction("com.evvofen.v.miningobserver2.service.UPDATE_WIDGET");
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The wallet id is copied under the same per-widget key, so the service receives it in
            // the same form the provider sent.
            serviceIntent.putExtra("WIDGET_WALLET_ID" + appWidgetId, intent.getLongExtra("WIDGET_WALLET_ID" + appWidgetId, -1));

            // From Android O on, background apps must start such services as foreground services.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } else if ((action != null) && (action.equals("com.evvofen.v.miningobserver2.service.UPDATE_ERROR"))) {
            // The error broadcast only needs the widget id, because showError changes just the
            // footer and icons.
            showError(context, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        } else {
            // All other actions, including the system update and delete broadcasts, go to the base
            // class, which calls onUpdate or onDeleted.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        unitSuffix = context.getString(R.string.unit);
        kiloSuffix = context.getString(R.string.k);
        megaSuffix = context.getString(R.string.m);
        gigaSuffix = context.getString(R.string.g);
        teraSuffix = context.getString(R.string.t);

        loadTextSizes(context);

        // Reading the database is kept off the main thread; the thread captures this instance,
        // whose fields were filled just above.
        Thread updater = new Thread(() -> updateAll(context, appWidgetIds, appWidgetManager));
        updater.start();
    }

}
