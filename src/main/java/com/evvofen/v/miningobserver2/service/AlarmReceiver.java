/*
 * Keeps a repeating update cycle going. Each run starts the data-update service and sets an exact
 * alarm that broadcasts back to this same receiver after the configured number of minutes. The
 * scheduled intent carries no action, so each alarm arrives with a null action and takes the
 * rescheduling path again. The cycle continues until AUTO_UPDATE is turned off.
 */
package com.evvofen.v.miningobserver2.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class AlarmReceiver
        extends BroadcastReceiver {

    private static final int RESTART_REQUEST_CODE = 1773;

    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
        String action = intent.getAction();
        Intent newIntent = new Intent(context, AlarmReceiver.class);
        // A START request is ignored when a pending intent with this request code already exists,
        // so repeated START broadcasts do not reset a cycle that is already scheduled. Any action
        // other than null, START or boot does nothing.
        if ("com.evvofen.v.miningobserver2.service.START".equals(action) && PendingIntent.getBroadcast(context, RESTART_REQUEST_CODE, newIntent, PendingIntent.FLAG_NO_CREATE) != null) {
            return; // Уже запланировали новый вызов
        }

        if (action == null || action.equals("com.evvofen.v.miningobserver2.service.START") || action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, RESTART_REQUEST_CODE, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // The old alarm is cancelled first; if AUTO_UPDATE is off, nothing is rescheduled,
                // which ends the cycle.
                alarmManager.cancel(pendingIntent);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (preferences.getBoolean("AUTO_UPDATE", true)) {
                    Intent serviceIntent = new Intent(context, UpdateDataService.class);
                    serviceIntent.setAction("com.evvofen.v.miningobserver2.service.UPDATE_WIDGETS");

                    // From Android O on, this start must use startForegroundService, and the
                    // service then has to call startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(serviceIntent);
                    else
                        context.startService(serviceIntent);

                    long timeout = Long.parseLong(preferences.getString("TIMEOUT", "10"));
                    // TIMEOUT is in minutes: 10 gives now + 600000 ms with RTC_WAKEUP, while 5 or
                    // less uses RTC, which does not wake a sleeping device.
                    int type = (timeout <= 5) ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP;

                    long elapsedRealTime = System.currentTimeMillis() + (timeout * 60000);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && preferences.getBoolean("FORCED_NOTIFICATION", true))
                        alarmManager.setExactAndAllowWhileIdle(type, elapsedRealTime, pendingIntent);
                    else
                        alarmManager.setExact(type, elapsedRealTime, pendingIntent);
                }
            }
        }
    }
}
