/*
 * Keeps the wallet list screen in step with the activity-scoped wallet LiveData. Background
 * threads load wallets from the DAO, sync active ones through MiningUpdater, or change one
 * wallet's name, active flag or presence, and then post a list that the observer showWallets
 * redraws into the adapter and the summary. Sync starts from the last-update label or a swipe, and
 * both show progress through the shared loading state rather than the swipe indicator. Per-wallet
 * menus lead to rename, copy into AddFragment or delete, and the drawer leads to adding, settings,
 * the privacy policy page or closing the activity.
 */
package com.evvofen.v.miningobserver2.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.evvofen.v.miningobserver2.App;
import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.binding.MainBinding;
import com.evvofen.miningobserver2.model.db.WalletDao;
import com.evvofen.v.miningobserver2.data.MainViewModel;
import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.v.miningobserver2.data.api.MiningUpdater;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.view.adapter.WalletAdapter;
import com.evvofen.v.miningobserver2.view.dialog.DeleteDialog;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Lists wallets, shows totals over active wallets and syncs them, and handles the drawer menu.
 * WalletAdapter calls back through WalletActions.
 */
public class MainFragment extends Fragment implements WalletActions, NavigationView.OnNavigationItemSelectedListener {
    private AppCompatActivity activity;
    private MainBinding binding;
    /**
     * Every change on this screen is posted through this LiveData, so that showWallets recomputes
     * the list and the totals.
     */
    private MutableLiveData<List<Wallet>> walletsLiveData;
    private MutableLiveData<String> messageState;
    private MutableLiveData<Boolean> loadingState;
    private WalletAdapter walletAdapter;
    private SharedPreferences preferences;
    /**
     * Used only in showWallets, which runs on the main thread as the LiveData observer;
     * SimpleDateFormat is not built for shared use across threads.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
    @Inject
    WalletDao walletDao;
    @Inject
    ApiClient apiClient;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = binding.toolbar;
        // The title is blanked and hidden and the home button enabled, so the toolbar shows the
        // drawer toggle instead of a title.
        toolbar.setTitle("");
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        DrawerLayout drawerLayout = binding.getDrawer();
        ActionBarDrawerToggle actionBarDrawerToggle =
                new ActionBarDrawerToggle(activity, drawerLayout,
                        toolbar, R.string.open, R.string.close);
        // The toggle has to be a drawer listener to follow later slides. syncState then sets its
        // icon to the drawer's current open state.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        binding.navView.setNavigationItemSelectedListener(this);

        walletAdapter = new WalletAdapter(activity.getResources(), this);
        binding.walletList.setAdapter(walletAdapter);
        DividerItemDecoration decoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        // If the drawable cannot be loaded, the decoration keeps its default divider.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null);
        if (drawable != null) {
            decoration.setDrawable(drawable);
        }
        binding.walletList.addItemDecoration(decoration);

        walletsLiveData.observe(getViewLifecycleOwner(), this::showWallets);

        binding.lastUpdate.setOnClickListener(this::onSyncClicked);
        binding.swipeRefresh.setOnRefreshListener(this::onRefresh);
        // The first list comes from the database, and the observer above draws it once it is
        // posted.
        loadWalletsAsync();
    }

    /**
     * Totals count active wallets only. For example, two active wallets with 3 and 2 workers and
     * 0.00012 and 0.00030 BTC show 5 workers and 0.00042 BTC. Inactive wallets are listed but not
     * counted.
     */
    private void showWallets(List<Wallet> wallets) {
        walletAdapter.setWallets(wallets);
        long lastUpdate = 0;
        int workerCount = 0;
        double btcEarnings = 0;
        double usdEarnings = 0;
        for (Wallet wallet : wallets) {
            if (wallet.isActive()) {
                workerCount += wallet.getWorkers().size();
                btcEarnings += wallet.getEarning().getBtc();
                usdEarnings += wallet.getEarning().getUsd();
                // lastUpdate ends as the newest update time among active wallets, or 0 when none
                // is active.
                if (lastUpdate < wallet.getLastUpdate()) {
                    lastUpdate = wallet.getLastUpdate();
                }
            }
        }
        binding.workerCount.setText(String.valueOf(workerCount));
        String btcFmt = String.format(Locale.getDefault(), "%.5f", btcEarnings);
        String usdFmt = String.format(Locale.getDefault(), "%.2f", usdEarnings);
        String btcUsd = btcFmt + " " + getString(R.string.btc) + " / " + usdFmt +
                " " + getString(R.string.usd);
        binding.btcUsdEarn.setText(btcUsd);

        TextView lastUpView = binding.lastUpdate;
        // TIMEOUT is stored as a string of minutes. The default 10 becomes 600000 ms, and a
        // non-numeric value throws NumberFormatException.
        int timeOut = Integer.parseInt(preferences.getString("TIMEOUT", "10")) * 60_000;
        // With a 10-minute timeout, an update 4 minutes old shows green and one 12 minutes old
        // shows red. With no active wallet, lastUpdate is 0 and the label is red.
        if (lastUpdate > System.currentTimeMillis() - timeOut) {
            lastUpView.setTextColor(getResources().getColor(R.color.green_darken_3));
        } else {
            lastUpView.setTextColor(getResources().getColor(R.color.red_darken_2));
        }
        // A lastUpdate of 0 is formatted as the epoch in the device time zone.
        String updateStr = getString(R.string.last_update) +
                simpleDateFormat.format(new Date(lastUpdate));
        binding.lastUpdate.setText(updateStr);
    }

    private void onSyncClicked(View v) {
        startSync();
    }

    private void onRefresh() {
        // The swipe spinner stops at once, and sync progress is shown through loadingState
        // instead.
        binding.swipeRefresh.setRefreshing(false);
        startSync();
    }

    /**
     * Runs on the thread started by startSync. Each wallet has its own try block, so a failing
     * pool reports that wallet by name and the loop moves on. Only active wallets are contacted.
     */
    private void syncAllWallets() {
        List<Wallet> wallets = walletsLiveData.getValue();
        if (wallets != null) {
            for (Wallet wallet : wallets) {
                try {
                    if (wallet.isActive()) {
                        // The same Wallet object is then written to the database, so whatever
                        // update set on it is stored.
                        new MiningUpdater(apiClient, wallet).update();
                        walletDao.updateWalletWithDetails(wallet);
                    }
                } catch (Exception e) {
                    messageState.postValue(wallet.getName() + ": " +
                            getString(R.string.not_found_or_unavailable));
                }
            }
            // Cleared only when the cached list existed; the loop above has finished by this
            // point.
            loadingState.postValue(false);
            // Republishes the list as it is by then, so a wallet deleted during the sync stays gone.
            activity.runOnUiThread(() -> walletsLiveData.setValue(walletsLiveData.getValue()));
        }
    }

    @Override
    public void onWalletLongClicked(Wallet wallet) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.select_action)
                .setItems(R.array.long_click_menu,
                        (dialog, which) -> onLongClickOption(wallet, dialog, which))
                .create().show();
    }

    @Override
    public void onWalletToggled(Wallet wallet) {
        // The wallet's current isActive value is stored as it is; this method does not flip it.
        new Thread(() -> setWalletEnabled(wallet)).start();
    }

    @Override
    public void onWalletClicked(long id) {
        Bundle bundle = new Bundle();
        bundle.putLong("walletId", id);
        NavHostFragment.findNavController(this)
                .navigate(R.id.walletFragment, bundle);
    }

    private void deleteWalletAsync(Wallet wallet) {
        // deleteWallet calls the DAO, so it runs on a new thread and publishes its result with
        // postValue.
        new Thread(() -> deleteWallet(wallet)).start();
    }

    /**
     * The database row and its dependents go by id. A copy of the cached list drops the entry
     * through List.remove, which relies on Wallet.equals, so a sync or the screen going through
     * the cached list is not disturbed.
     */
    private void deleteWallet(Wallet wallet) {
        List<Wallet> wallets = walletsLiveData.getValue();
        if (wallets != null) {
            walletDao.deleteWalletCascade(wallet.getId());
            wallets = new ArrayList<>(wallets);
            wallets.remove(wallet);
            walletsLiveData.postValue(wallets);
        }
    }

    private void reloadWallets() {
        // Runs on a worker thread. Posting the list triggers showWallets on the main thread.
        List<Wallet> wallets = walletDao.getAllWalletsWithDetails();
        walletsLiveData.postValue(wallets);
    }

    private void setWalletEnabled(Wallet wallet) {
        List<Wallet> wallets = walletsLiveData.getValue();
        if (wallets != null) {
            // Reposting the same list instance is enough for LiveData to run the observer again,
            // which recomputes the totals with the changed active flag.
            walletDao.setWalletActive(wallet.getId(), wallet.isActive());
            walletsLiveData.postValue(wallets);
        }
    }

    private void renameWallet(Wallet wallet) {
        List<Wallet> wallets = walletsLiveData.getValue();
        if (wallets != null) {
            // The new name is already set on the Wallet in onRenameConfirmed. Here only the name
            // is written, looked up by id.
            walletDao.setWalletName(wallet.getId(), wallet.getName());
            walletsLiveData.postValue(wallets);
        }
    }

    private void onDeleteConfirmed(Wallet wallet, DialogInterface dialog, int which) {
        deleteWalletAsync(wallet);
    }

    private void onLongClickOption(Wallet wallet, DialogInterface dialog, int which) {
        // which is the index of the tapped entry in long_click_menu, so the cases depend on the
        // array keeping the order rename, copy, delete.
        switch (which) {
            case 0: // rename
                showRenameDialog(wallet);
                break;
            case 1: // copy
                // Uses the keys AddFragment reads for prefilling: the name and the address.
                Bundle bundle = new Bundle();
                bundle.putString("wallet_name", wallet.getName());
                bundle.putString("wallet_address", wallet.getParam().getAddress());
                NavHostFragment.findNavController(this)
                        .navigate(R.id.addFragment, bundle);
                break;
            case 2: // delete
                // Deletion starts only from the dialog's confirm callback. The dialog is shown
                // without a tag.
                DeleteDialog deleteDialog = new DeleteDialog(
                        (dialog1, which1) -> onDeleteConfirmed(wallet, dialog1, which1));
                deleteDialog.show(getParentFragmentManager(), null);
                break;
        }
    }

    private void showRenameDialog(Wallet wallet) {
        final EditText newName = new EditText(activity);
        newName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // The field starts with the current name, and the cursor is placed after its last
        // character.
        newName.setText(wallet.getName());
        newName.setSelection(wallet.getName().length());
        DialogInterface.OnClickListener listener =
                (dialog, which1) -> onRenameConfirmed(wallet, newName, dialog, which1);
        new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.rename))
                .setView(newName)
                .setNegativeButton(getString(R.string.no), null)
                .setPositiveButton(getString(R.string.yes), listener)
                .create().show();
    }

    private void onRenameConfirmed(Wallet wallet, EditText newName, DialogInterface d, int w) {
        // The cached Wallet is renamed at once on the main thread. The database write follows on a
        // worker thread.
        wallet.setName(newName.getText().toString());
        new Thread(() -> renameWallet(wallet)).start();
    }

    private void loadWalletsAsync() {
        new Thread(this::reloadWallets).start();
    }

    private void startSync() {
        // setValue works here because startSync is called from click and refresh handlers on the
        // main thread. syncAllWallets clears the flag with postValue.
        loadingState.setValue(true);
        new Thread(this::syncAllWallets).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        binding = MainBinding.bind(view);
        // Read in showWallets for TIMEOUT. activity is already set by onCreate at this point.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        // Scoped to the activity, so AddFragment and this fragment share the loading and message
        // LiveData.
        MainViewModel viewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        loadingState = viewModel.getLoading();
        messageState = viewModel.getErrorMessage();
        walletsLiveData = viewModel.getWallets();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every item closes the drawer, and returning true marks the item as handled, so it shows
        // as selected.
        int itemId = item.getItemId();

        if (itemId == R.id.nav_add) {
            NavHostFragment.findNavController(this).navigate(R.id.addFragment);
        } else if (itemId == R.id.nav_settings) {
            NavHostFragment.findNavController(this).navigate(R.id.settingsFragment);
        } else if (itemId == R.id.nav_policy) {
            Uri address = Uri.parse("https://policy.example/doc/wiki/Privacy-Policy");
            Intent intent = new Intent(Intent.ACTION_VIEW, address);
            startActivity(intent);
        } else if (itemId == R.id.nav_exit) {
            // Closes the hosting activity instead of navigating to a destination.
            activity.finish();
        }

        binding.getDrawer().closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach, so walletDao and apiClient are set before later
        // lifecycle steps use them.
        App.getComponent().injectMainFragment(this);
        super.onAttach(context);
    }
}
