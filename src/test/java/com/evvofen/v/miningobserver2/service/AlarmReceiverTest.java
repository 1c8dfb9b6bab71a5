/*
 * Calls AlarmReceiver.onReceive directly with different actions and checks, through Robolectric
 * shadows, that the update service was started and exactly one next alarm scheduled. The interval
 * comes from the TIMEOUT preference and is 10 minutes when unset. AUTO_UPDATE false ends the
 * chain.
 */
package com.evvofen.v.miningobserver2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The alarm chain that starts the background update every TIMEOUT minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private void receive(String action) {
        new AlarmReceiver().onReceive(app, new Intent(action));
    }

    /**
     * getNextStartedService removes the intent it returns, so later checks see only newer starts.
     * The alarm time is checked against now plus the interval, within 5 seconds, to allow for run
     * time.
     */
    private void assertUpdateStartedAndNextAlarm(int type, long minutes) {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateDataService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.evvofen.v.miningobserver2.service.UPDATE_WIDGETS", service.getAction());
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(type, alarm.type);
        long expected = System.currentTimeMillis() + minutes * 60000;
        assertTrue(Math.abs(alarm.triggerAtTime - expected) < 5000);
    }

    @Test
    public void bootStartAndTickStartTheUpdateAndSetTheNextAlarm() {
        receive(Intent.ACTION_BOOT_COMPLETED);
        assertUpdateStartedAndNextAlarm(AlarmManager.RTC_WAKEUP, 10);

        // A null action is the alarm tick itself; it replaces the alarm rather than adding one,
        // since exactly one must be scheduled.
        receive(null);
        assertUpdateStartedAndNextAlarm(AlarmManager.RTC_WAKEUP, 10);

        // START does nothing while an alarm is set.
        receive("com.evvofen.v.miningobserver2.service.START");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startSetsTheFirstAlarm() {
        receive("com.evvofen.v.miningobserver2.service.START");
        assertUpdateStartedAndNextAlarm(AlarmManager.RTC_WAKEUP, 10);
    }

    @Test
    public void shortIntervalsDoNotWakeTheDeviceAndAutoUpdateOffStopsTheChain() {
        // At 5 minutes the alarm type drops from RTC_WAKEUP to RTC.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TIMEOUT", "5").commit();
        receive(null);
        assertUpdateStartedAndNextAlarm(AlarmManager.RTC, 5);

        // With auto update off, the tick starts nothing and the pending alarm is cancelled,
        // leaving none scheduled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AUTO_UPDATE", false).commit();
        receive(null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
