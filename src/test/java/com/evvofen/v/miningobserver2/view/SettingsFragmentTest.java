/*
 * Opens the settings screen through MainFragment's drawer handler and checks its preferences, the
 * broadcast sent to AlarmReceiver, and the consent reset with its restart prompt. It also covers
 * the rate prompt: when MainActivity shows it, depending on DAY_INSTALLATION and IS_VOTED, and
 * what each of its three buttons stores. Each launch() creates a new MainActivity with no saved
 * state, so the rate check runs every time.
 */
package com.evvofen.v.miningobserver2.view;

import static com.evvofen.v.miningobserver2.TestSupport.destination;
import static com.evvofen.v.miningobserver2.TestSupport.launch;
import static com.evvofen.v.miningobserver2.TestSupport.screen;
import static com.evvofen.v.miningobserver2.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.evvofen.v.miningobserver2.MainActivity;
import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.service.AlarmReceiver;
import com.evvofen.v.miningobserver2.view.dialog.RateDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen, opened from the drawer, and the rate prompt MainActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * These are the default preferences the app itself reads. The tests write them with commit()
     * so that the next launch already sees the values.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Fails right away if the drawer did not navigate to the settings destination.
     */
    private static SettingsFragment openSettings(MainActivity activity) {
        ((MainFragment) screen(activity)).onNavigationItemSelected(
                ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings));
        settle();
        assertEquals(R.id.settingsFragment, destination(activity));
        return (SettingsFragment) screen(activity);
    }

    @Test
    public void everyPreferenceShowsAndSizesShowTheirValueAndTakeDigits() throws Exception {
        SettingsFragment settings = openSettings(launch());
        for (String key : new String[]{"AUTO_UPDATE", "TIMEOUT", "WIDGET_HEADER_SIZE", "WIDGET_TEXT_SIZE",
                "WIDGET_FOOTER_SIZE", "IS_NPA", "IS_VIBRATE", "IS_LIGHT", "CLEAR_NOTIFICATION", "FORCED_NOTIFICATION"}) {
            assertTrue(key, settings.findPreference(key).isVisible());
        }
        EditTextPreference timeout = settings.findPreference("TIMEOUT");
        // "10 minutes" and "9" are the summaries shown when nothing has been stored yet.
        assertEquals("10 minutes", timeout.getSummary().toString());
        assertEquals("9", settings.findPreference("WIDGET_FOOTER_SIZE").getSummary().toString());
        EditText field = new EditText(settings.getContext());
        // The bind listener is not reachable from outside, so reflection fetches it. It is then
        // applied to a fresh EditText to read the input type it sets.
        Method listener = EditTextPreference.class.getDeclaredMethod("getOnBindEditTextListener");
        listener.setAccessible(true);
        ((EditTextPreference.OnBindEditTextListener) listener.invoke(timeout)).onBindEditText(field);
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        EditTextPreference header = settings.findPreference("WIDGET_HEADER_SIZE");
        // callChangeListener only runs the listener and returns its result. A summary of "14"
        // therefore shows that the listener updates the summary itself.
        assertTrue(header.callChangeListener("14"));
        assertEquals("14", header.getSummary().toString());
    }

    @Test
    public void turningAutoUpdateTellsTheAlarmReceiver() {
        SettingsFragment settings = openSettings(launch());
        CheckBoxPreference autoUpdate = settings.findPreference("AUTO_UPDATE");
        assertTrue(autoUpdate.callChangeListener(false));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(AlarmReceiver.class.getName(), last.getComponent().getClassName());
        // This broadcast has no action, unlike the START broadcast that MainActivity sends on
        // launch.
        assertNull(last.getAction());
    }

    @Test
    public void adsEntryShowsTheConsentAndResetsItThenOffersARestart() {
        ConsentInformation consent = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        MainActivity activity = launch();
        SettingsFragment settings = openSettings(activity);
        Preference npa = settings.findPreference("IS_NPA");
        // A PERSONALIZED consent shows as "No" in the title.
        assertEquals("Non-personalized ads - No", npa.getTitle().toString());

        npa.performClick();
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
        // Restarting finishes the activity and starts it again with the same Intent.
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Looks in the NavHostFragment's child fragment manager under the class-name tag, the same
     * place MainActivity uses when it shows the dialog.
     */
    private Fragment rateDialog(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().findFragmentByTag(RateDialog.class.getSimpleName());
    }

    @Test
    public void ratePromptShowsOnlyOnceTheDayHasPassedWithoutAVote() {
        // On the first start the stored day is 0, so no prompt appears and the day is set three
        // days ahead. The 60 s margin allows for the time the launch takes.
        assertNull(rateDialog(launch()));
        long day = preferences.getLong("DAY_INSTALLATION", 0);
        assertTrue(day > System.currentTimeMillis() + SettingsFragment.THREE_DAYS_MILLIS - 60_000);

        // A day 1 ms in the past with no vote makes the next launch show the prompt.
        preferences.edit().putLong("DAY_INSTALLATION", System.currentTimeMillis() - 1).commit();
        assertNotNull(rateDialog(launch()));

        preferences.edit().putBoolean("IS_VOTED", true).commit();
        assertNull(rateDialog(launch()));
    }

    @Test
    public void rateNoAndLaterAnswerThePrompt() {
        // A value of 1 is non-zero, so it does not count as a first start, and it lies long past,
        // so the prompt is due.
        preferences.edit().putLong("DAY_INSTALLATION", 1).commit();
        MainActivity activity = launch();
        RateDialog dialog = (RateDialog) rateDialog(activity);
        dialog.getView().findViewById(R.id.later_button).performClick();
        settle();
        // "Later" moves the day three days on without recording a vote.
        assertTrue(preferences.getLong("DAY_INSTALLATION", 0) > System.currentTimeMillis() + SettingsFragment.THREE_DAYS_MILLIS - 60_000);
        assertTrue(!preferences.getBoolean("IS_VOTED", false));

        preferences.edit().putLong("DAY_INSTALLATION", 1).commit();
        activity = launch();
        ((RateDialog) rateDialog(activity)).getView().findViewById(R.id.rate_button).performClick();
        settle();
        assertTrue(preferences.getBoolean("IS_VOTED", false));
        // "Rate" records the vote and opens the store listing for the app's package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.evvofen.v.miningobserver2"));

        // The vote is cleared so that the prompt appears again for the "No" button.
        preferences.edit().putBoolean("IS_VOTED", false).putLong("DAY_INSTALLATION", 1).commit();
        activity = launch();
        ((RateDialog) rateDialog(activity)).getView().findViewById(R.id.no_button).performClick();
        settle();
        assertTrue(preferences.getBoolean("IS_VOTED", false));
        // "No" also counts as a vote and dismisses the prompt.
        assertNull(rateDialog(activity));
    }
}
