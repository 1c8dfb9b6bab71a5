/*
 * Refreshes wallets through MiningUpdater, saves them, posts notifications for workers whose
 * hashrate fell, and asks the home-screen widget providers to redraw. Intents are handled one at a
 * time on a worker thread. UPDATE_WIDGET refreshes the wallet of a single widget and reports
 * success or UPDATE_ERROR to it. UPDATE_WIDGETS refreshes every active wallet, then broadcasts an
 * update to all three widget providers. onCreate must run first, since it injects apiClient and
 * walletDao and sets up preferences and the notification manager, plus, from Android O, the
 * channels and the foreground notification.
 */
package com.evvofen.v.miningobserver2.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.evvofen.miningobserver2.model.db.WalletDao;
import com.evvofen.v.miningobserver2.App;
import com.evvofen.v.miningobserver2.MainActivity;
import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.v.miningobserver2.data.api.MiningUpdater;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;
import com.evvofen.v.miningobserver2.widget.earning.EarningWidgetProvider;
import com.evvofen.v.miningobserver2.widget.list.ListWidgetProvider;
import com.evvofen.v.miningobserver2.widget.wallet.WalletWidgetProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class UpdateDataService
        extends IntentService {
    /**
     * Filled in onCreate by the app component, or through UpdateDataServiceFields; it is
     * package-private so those setters can assign it.
     */
    @Inject
    ApiClient apiClient;
    private SharedPreferences preferences;
    private NotificationManagerCompat notificationManager;

    @Inject
    WalletDao walletDao;

    public UpdateDataService() {
        super("UpdateDataService");
    }

    /**
     * Fetches fresh data into the wallet object first, then saves it with its details; an IO or
     * JSON failure propagates before the save is reached.
     */
    private void updateWallet(Wallet wallet) throws IOException, JSONException {
        new MiningUpdater(apiClient, wallet).update();
        walletDao.updateWalletWithDetails(wallet);
    }

    /**
     * On Android O and later, sound, vibration and lights come from the notification channel, so
     * only content is set here; the channel id must match the one registered in
     * createNotificationChannels.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Notification buildInboxNotification(String header, List<String> lines) {
        PendingIntent mainIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), "mo2_notification_id_01")
                .setContentIntent(mainIntent)
                .setSmallIcon(R.mipmap.logo_error)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(header);

        Notification.InboxStyle style = new Notification.InboxStyle();
        for (String line : lines)
            style.addLine(line);
        builder.setStyle(style);

        return builder.build();
    }

    /**
     * Without channels, sound, vibration and lights are set on each notification, read from
     * IS_VIBRATE and IS_LIGHT every time one is built.
     */
    private Notification buildLegacyNotification(String header, List<String> lines) {
        PendingIntent mainIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setContentIntent(mainIntent)
                .setSmallIcon(R.mipmap.logo_error)
                .setWhen(System.currentTimeMillis())
                .setSound(Uri.parse("content://settings/system/notification_sound"))
                .setAutoCancel(true)
                .setContentTitle(header);

        if (preferences.getBoolean("IS_VIBRATE", true))
            builder.setVibrate(new long[]{500, 500, 500});

        if (preferences.getBoolean("IS_LIGHT", true))
            builder.setLights(Color.WHITE, 1000, 3000);

        Notification.InboxStyle style = new Notification.InboxStyle();
        for (String line : lines)
            style.addLine(line);
        builder.setStyle(style);

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        // The foreground notification is built first, but its channel must be registered before
        // startForeground posts it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "mo2_foreground_id_01");
        builder.setContentTitle(getString(R.string.updating_data));
        builder.setSmallIcon(R.mipmap.toolbar_notification);
        Notification notification = builder.build();

        NotificationChannel notificationChannel = new NotificationChannel("mo2_foreground_id_01", getString(R.string.widget_update), NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setDescription(getString(R.string.widget_update_description));

        notificationManager.createNotificationChannel(notificationChannel);
        startForeground(2773, notification);

        // Android fixes channel settings such as vibration and lights once the channel exists, so
        // later changes to IS_VIBRATE or IS_LIGHT do not reach an already created channel.
        notificationChannel = new NotificationChannel("mo2_notification_id_01", getString(R.string.auto_update), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(getString(R.string.auto_update_description));
        if (preferences.getBoolean("IS_VIBRATE", true)) {
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{500, 500, 500});
        }

        if (preferences.getBoolean("IS_LIGHT", true)) {
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.WHITE);
        }
        notificationChannel.setSound(Uri.parse("content://settings/system/notification_sound"), null);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Adds one line per worker whose hashrate fell by more than the wallet's speed percent, or
     * dropped to 0 from a positive value. Example: previous 100000000 and current 80000000 give a
     * change of 20000000 against 1000000 per percent, so 20. With a speed percent of 10, the
     * worker is listed with its rate divided by 1000000, shown as 80.0, and the change shown as
     * -20.0.
     */
    private List<String> findHashrateDrops(Wallet wallet) {
        List<String> list = new ArrayList<>();
        for (Worker worker : wallet.getWorkers().values()) {
            double change = worker.getPrevHashrate() - worker.getHashrate();
            // With a previous rate of 0, the ratio is -Infinity or NaN and the second test fails,
            // so such a worker is never listed. A drop to 0 from a positive rate is caught by the
            // second test even when the speed percent is 100 or more.
            if (change / (worker.getPrevHashrate() / 100) > wallet.getSpeedPercent() || (worker.getHashrate() == 0 && worker.getPrevHashrate() > 0)) {
                double divider = 1;
                String hashUnit = " ";
                // The scale is picked from the current rate, and the change is divided by the same
                // scale so both numbers share one unit.
                if (worker.getHashrate() >= 1000000000) {
                    divider = 1000000000;
                    hashUnit += getString(R.string.g);
                } else if (worker.getHashrate() >= 1000000) {
                    divider = 1000000;
                    hashUnit += getString(R.string.m);
                } else if (worker.getHashrate() >= 1000) {
                    divider = 1000;
                    hashUnit += getString(R.string.k);
                }

                String hashrate = String.format(Locale.getDefault(), "%.1f", worker.getHashrate() / divider) + hashUnit + getString(R.string.unit);
                String hashChange = String.format(Locale.getDefault(), "%.1f", -change / divider);
                list.add(worker.getName() + ": " + hashrate + " (" + hashChange + ")");
            }
        }

        return list;
    }

    private void notifyHashrateDrops() {
        int sec = (int) System.currentTimeMillis() / 1000;
        List<Wallet> wallets = walletDao.getActiveWalletsWithDetails();

        // Each wallet has its own try, so a failed fetch or save skips only that wallet's
        // notification and the loop goes on; the exception is discarded.
        for (Wallet wallet : wallets) {
            try {
                updateWallet(wallet);
                List<String> list = findHashrateDrops(wallet);

                if (!list.isEmpty()) {
                    String header = wallet.getName() + ": " + getString(R.string.hashrate_changed) + " " +
                            new SimpleDateFormat("HH:mm", Locale.getDefault()).format(System.currentTimeMillis());

                    Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            ? buildInboxNotification(header, list) : buildLegacyNotification(header, list);

                    // With CLEAR_NOTIFICATION on, each wallet reuses its own id, so a new alert
                    // replaces the previous one; otherwise the seconds value is added, so each run
                    // posts a separate notification.
                    int notificationId = (int) wallet.getId();
                    if (!preferences.getBoolean("CLEAR_NOTIFICATION", false))
                        notificationId += sec;

                    notificationManager.notify(notificationId, notification);
                }
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection must happen before apiClient or walletDao is used.
        App.getComponent().injectUpdateDataService(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        notificationManager = NotificationManagerCompat.from(getApplicationContext());

        // Channels and the foreground notification are needed only from Android O, where
        // AlarmReceiver starts this service with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to handle.
        if (intent == null) {
            return;
        }

        if ("com.evvofen.v.miningobserver2.service.UPDATE_WIDGET".equals(intent.getAction())) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // The wallet id is read from an extra whose key ends with the widget id, for example
            // WIDGET_WALLET_ID42 for widget 42; a missing extra gives -1.
            long walletId = intent.getLongExtra("WIDGET_WALLET_ID" + widgetId, -1);
            Intent newIntent = new Intent(getApplicationContext(), WalletWidgetProvider.class);

            try {
                Wallet wallet = walletDao.getWalletWithDetails(walletId);
                updateWallet(wallet);
                // Ok, данные успешно получены, обновляем виджет
                newIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
            } catch (Exception ignore) {
                // Непонятное что-то произошло, не обновляем виджет
                newIntent.setAction("com.evvofen.v.miningobserver2.service.UPDATE_ERROR");
                newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            } finally {
                // Sent in finally, so the widget always gets either a normal update for its id or
                // UPDATE_ERROR, however the refresh ended.
                sendBroadcast(newIntent);
            }
        } else if ("com.evvofen.v.miningobserver2.service.UPDATE_WIDGETS".equals(intent.getAction())) {
            // Runs before the broadcasts below, so the wallets are refreshed and saved by the time
            // the providers are asked to update.
            notifyHashrateDrops();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            ComponentName name = new ComponentName(getApplicationContext().getPackageName(), EarningWidgetProvider.class.getName());
            Intent newIntent = new Intent(getApplicationContext(), EarningWidgetProvider.class);
            newIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Targets every placed instance of this provider; getAppWidgetIds returns an empty
            // array when there are none.
            newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(name));
            sendBroadcast(newIntent);

            name = new ComponentName(getApplicationContext().getPackageName(), WalletWidgetProvider.class.getName());
            newIntent = new Intent(getApplicationContext(), WalletWidgetProvider.class);
            newIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(name));
            sendBroadcast(newIntent);

            name = new ComponentName(getApplicationContext().getPackageName(), ListWidgetProvider.class.getName());
            newIntent = new Intent(getApplicationContext(), ListWidgetProvider.class);
            newIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetManager.getAppWidgetIds(name));
            sendBroadcast(newIntent);
        }
        // IntentService stops itself once no intent is left in its queue.
    }
}
