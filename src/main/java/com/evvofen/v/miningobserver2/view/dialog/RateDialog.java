/*
 * Asks the user to rate the app and records the answer in the default shared preferences. No and
 * Rate both set "IS_VOTED" to true, and Rate first opens the store page for this app's package.
 * Later writes a new "DAY_INSTALLATION" value instead, and each button then closes the dialog.
 */
package com.evvofen.v.miningobserver2.view.dialog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.binding.RateDialogBinding;
import com.evvofen.v.miningobserver2.view.SettingsFragment;

public class RateDialog extends androidx.fragment.app.DialogFragment {

    RateDialogBinding binding;

    private void onVoteClick(SharedPreferences sharedPref, View view) {
        sharedPref.edit().putBoolean("IS_VOTED", true).apply();
        dismiss();
    }

    private void onLaterClick(SharedPreferences sharedPref, View view) {
        // Postpone the next rate request
        sharedPref.edit().putLong("DAY_INSTALLATION", System.currentTimeMillis() + SettingsFragment.THREE_DAYS_MILLIS).apply();
        dismiss();
    }

    private void onRateClick(SharedPreferences sharedPref, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
        startActivity(intent);
        sharedPref.edit().putBoolean("IS_VOTED", true).apply();
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rate, container, false);
        binding = RateDialogBinding.bind(view);

        // One preferences instance is fetched here and shared by all three button handlers.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        binding.noButton.setOnClickListener(view2 -> onVoteClick(sharedPref, view2));
        binding.laterButton.setOnClickListener(view2 -> onLaterClick(sharedPref, view2));
        binding.rateButton.setOnClickListener(view2 -> onRateClick(sharedPref, view2));

        return view;
    }
}
