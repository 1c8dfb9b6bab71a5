/*
 * Builds the settings screen from the user_preferences XML and wires its preferences. Each numeric
 * text field gets a number keypad and a summary that follows its value. The auto-update checkbox
 * broadcasts to AlarmReceiver when it changes. The ad preference shows the current consent state
 * and, when clicked, resets consent and offers an app restart. Each preference is looked up by key
 * and skipped when findPreference returns null.
 */
package com.evvofen.v.miningobserver2.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.service.AlarmReceiver;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Three days in milliseconds: 3 * 24 * 60 * 60 * 1000 = 259,200,000, computed in long
     * arithmetic because of the 3L.
     */
    public static final Long THREE_DAYS_MILLIS = 3L * 24 * 60 * 60 * 1000;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // The preferences must be inflated first, or every findPreference below returns null and
        // no listener is attached.
        setPreferencesFromResource(R.xml.user_preferences, s);
        //Update switch
        CheckBoxPreference autoUpdate = findPreference("AUTO_UPDATE");
        if (autoUpdate != null) {
            // The listener returns true, so the new checkbox value is stored as well as broadcast.
            autoUpdate.setOnPreferenceChangeListener(this::onAutoUpdateChanged);
        }
        //Timeout
        EditTextPreference timeout = findPreference("TIMEOUT");
        if (timeout != null) {
            // The summary is the stored text plus the minutes string, e.g. "10" becomes "10
            // minutes" if that string is "minutes".
            timeout.setSummary(timeout.getText() + " " + getString(R.string.minutes));
            timeout.setOnBindEditTextListener(t -> t.setInputType(InputType.TYPE_CLASS_NUMBER));
            // The summary uses v because the change listener runs before the new text is saved, so
            // getText would still return the old value; returning true lets the value be stored.
            timeout.setOnPreferenceChangeListener((p, v) -> {
                timeout.setSummary(v + " " + getString(R.string.minutes));
                return true;
            });
        }
        //Widget header size
        EditTextPreference widgetHeader = findPreference("WIDGET_HEADER_SIZE");
        if (widgetHeader != null) {
            // The three widget size fields below repeat the TIMEOUT pattern without a unit suffix.
            widgetHeader.setSummary(String.valueOf(widgetHeader.getText()));
            widgetHeader.setOnBindEditTextListener(t -> t.setInputType(InputType.TYPE_CLASS_NUMBER));
            widgetHeader.setOnPreferenceChangeListener((p, v) -> {
                widgetHeader.setSummary(String.valueOf(v));
                return true;
            });
        }
        //Widget text size
        EditTextPreference widgetText = findPreference("WIDGET_TEXT_SIZE");
        if (widgetText != null) {
            widgetText.setSummary(String.valueOf(widgetText.getText()));
            widgetText.setOnBindEditTextListener(t -> t.setInputType(InputType.TYPE_CLASS_NUMBER));
            widgetText.setOnPreferenceChangeListener((p, v) -> {
                widgetText.setSummary(String.valueOf(v));
                return true;
            });
        }
        //Widget footer size
        EditTextPreference widgetFooter = findPreference("WIDGET_FOOTER_SIZE");
        if (widgetFooter != null) {
            widgetFooter.setSummary(String.valueOf(widgetFooter.getText()));
            widgetFooter.setOnBindEditTextListener(t -> t.setInputType(InputType.TYPE_CLASS_NUMBER));
            widgetFooter.setOnPreferenceChangeListener((p, v) -> {
                widgetFooter.setSummary(String.valueOf(v));
                return true;
            });
        }
        //Ads NPA
        Preference isNpa = findPreference("IS_NPA");
        if (isNpa != null) {
            ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
            // The title ends in yes when the consent status ordinal is 0 or 1, meaning one of the
            // first two ConsentStatus constants in declaration order; otherwise it ends in no.
            isNpa.setTitle(getString(R.string.show_npa) +" - "+ (consentInformation.getConsentStatus().ordinal() <= 1 ? getString(R.string.yes) : getString(R.string.no)));

            // consentInformation is captured once here and reused by each click.
            isNpa.setOnPreferenceClickListener(p -> resetConsent(consentInformation, p));
        }
    }

    private boolean onAutoUpdateChanged(Preference preference, Object newValue) {
        Context context = getContext();
        if (context != null){
            // Notify the alarm receiver about the changed setting
            Intent intent = new Intent(context, AlarmReceiver.class);
            // The explicit Intent carries no action or extras, so the broadcast only tells
            // AlarmReceiver that something changed.
            context.sendBroadcast(intent);
        }
        return true;
    }

    private boolean resetConsent(ConsentInformation consentInformation, Preference p) {
        consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);
        // The return value of showRestartDialog, always true, becomes the click listener's result
        // and marks the click as handled.
        return showRestartDialog(getString(R.string.ad));
    }

    private boolean showRestartDialog(String title) {
        AlertDialog.Builder alertBuilder;
        // Android 5.0 and later get the Material alert theme; older versions use the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            alertBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        else
            alertBuilder = new AlertDialog.Builder(getActivity());

        alertBuilder.setTitle(title)
            .setMessage(getString(R.string.need_restart))
            .setNegativeButton(getString(R.string.no), (di, i) -> di.dismiss())
            .setPositiveButton(getString(R.string.yes), this::restartApp)
            .show();

        return true;
    }

    private void restartApp(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        if (activity != null) {
            // The Intent that started the activity is read before finish, so the same screen can
            // be started again.
            Intent intent = getActivity().getIntent();
            activity.finish();
            startActivity(intent);
        } else {
            // With no activity to relaunch, the process exits instead.
            System.exit(0);
        }
    }
}
