package com.evvofen.v.miningobserver2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.evvofen.v.miningobserver2.data.MainViewModel;
import com.evvofen.v.miningobserver2.service.AlarmReceiver;
import com.evvofen.v.miningobserver2.view.SettingsFragment;
import com.evvofen.v.miningobserver2.view.dialog.ProgressDialog;
import com.evvofen.v.miningobserver2.view.dialog.RateDialog;

/**
 * Hosts the screens in its NavHostFragment. It shows the shared loading state as a progress dialog
 * and error messages as toasts, starts the update alarm and asks for a rating when it is due.
 */
public class MainActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MainViewModel viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        progressDialog = new ProgressDialog(this);
        viewModel.getLoading().observe(this, this::showLoading);
        viewModel.getErrorMessage().observe(this, this::showError);

        // AlarmReceiver ignores START while its alarm is already set.
        Intent start = new Intent(this, AlarmReceiver.class);
        start.setAction("com.evvofen.v.miningobserver2.service.START");
        sendBroadcast(start);

        if (savedInstanceState == null) {
            showRateDialogWhenDue();
        }
    }

    private void showLoading(Boolean loading) {
        if (Boolean.TRUE.equals(loading)) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The first start sets the day three days on. The prompt shows once that day has passed and no
     * vote was given, in the NavHostFragment's fragment manager, where WalletFragment looks for it.
     */
    private void showRateDialogWhenDue() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        long day = preferences.getLong("DAY_INSTALLATION", 0);
        if (day == 0) {
            preferences.edit().putLong("DAY_INSTALLATION", System.currentTimeMillis() + SettingsFragment.THREE_DAYS_MILLIS).apply();
        } else if (day < System.currentTimeMillis() && !preferences.getBoolean("IS_VOTED", false)) {
            Fragment navHost = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            new RateDialog().show(navHost.getChildFragmentManager(), RateDialog.class.getSimpleName());
        }
    }
}
