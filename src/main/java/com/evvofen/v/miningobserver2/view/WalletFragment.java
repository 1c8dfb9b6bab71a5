/*
 * Shows one wallet's details: summed worker hashrate, unpaid balance, earnings estimate, last
 * payout and worker list. It lets the user refresh, open the wallet's external link, delete it,
 * open an earnings calculator and set a notification percent. The wallet sits in a LiveData from
 * the activity-scoped MainViewModel. Background threads load, refresh, save or delete it through
 * WalletDao and post the result, and showWalletData redraws on each post. The DAO and API client
 * are injected in onAttach before onViewCreated starts the first load from the walletId argument.
 */
package com.evvofen.v.miningobserver2.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.evvofen.v.miningobserver2.App;
import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.binding.ContentBinding;
import com.evvofen.v.miningobserver2.data.MainViewModel;
import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.v.miningobserver2.data.api.MiningUpdater;
import com.evvofen.v.miningobserver2.model.Earning;
import com.evvofen.v.miningobserver2.model.Payout;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;
import com.evvofen.miningobserver2.model.db.WalletDao;
import com.evvofen.v.miningobserver2.view.adapter.WorkerAdapter;
import com.evvofen.v.miningobserver2.view.dialog.CalcDialog;
import com.evvofen.v.miningobserver2.view.dialog.DeleteDialog;
import com.evvofen.v.miningobserver2.view.dialog.RateDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WalletFragment extends Fragment{

    /**
     * Used only by showWalletData, which the LiveData observer calls on the main thread.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
    private MutableLiveData<Boolean> loadingState;
    private MutableLiveData<String> errorMessage;
    /**
     * Holds the displayed wallet; null until loadWallet posts a result, so every reader checks it.
     */
    private MutableLiveData<Wallet> walletData;
    /**
     * Set in onCreateView; every view access goes through it.
     */
    private ContentBinding binding;
    private AppCompatActivity activity;
    private SharedPreferences preferences;
    private WorkerAdapter adapter;
    /**
     * Set by any focus change of notificationPercent, gained or lost. onPause reads it and starts the
     * save.
     */
    private boolean needsSave = false;

    /**
     * Package-private so WalletFragmentInjector can assign it during onAttach.
     */
    ApiClient apiClient;
    /**
     * Package-private so WalletFragmentInjector can assign it during onAttach.
     */
    WalletDao walletDao;

    private void deleteWalletAsync() {
        new Thread(this::deleteWallet).start();
    }

    private void deleteWallet() {
        Wallet wallet = walletData.getValue();
        if (wallet != null) {
            // Deletes the wallet and its details by id on the thread started in deleteWalletAsync,
            // then leaves the screen on the main thread.
            walletDao.deleteWalletCascade(wallet.getId());
            activity.runOnUiThread(NavHostFragment.findNavController(this)::popBackStack);
        }
    }

    private void loadWallet(long walletId) {
        // postValue rather than setValue, because this runs on the thread from loadWalletAsync.
        walletData.postValue(walletDao.getWalletWithDetails(walletId));
    }

    private void saveSpeedPercent() {
        Wallet wallet = walletData.getValue();
        if (wallet != null) {
            int spPercent;
            try {
                // Text that is not an integer, such as "" or "abc", throws and ends the method.
                spPercent = Integer.parseInt(String.valueOf(binding.notificationPercent.getText()));
            } catch (NumberFormatException e) {
                // An empty field keeps the stored percent.
                return;
            }
            // Values above 100 are capped, e.g. 150 is stored as 100.
            if (spPercent > 100) spPercent = 100;
            wallet.setSpeedPercent(spPercent);
            walletDao.updateWallet(wallet);
            // Posting the same wallet after the update makes showWalletData redraw with the saved
            // percent.
            walletData.postValue(wallet);
        }
    }

    //---------------//
    // Lifecycle //
    //---------------//

    @Override
    public void onAttach(Context context) {
        // Injection comes before super.onAttach, so apiClient and walletDao are set before any
        // later callback reads them.
        App.getComponent().injectWalletFragment(this);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for runOnUiThread, resources and preferences used later.
        activity = (AppCompatActivity)getActivity();
        // The view model comes from the provider for requireActivity(), so loading and error state are shared
        // with other users of that owner.
        MainViewModel mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        loadingState = mainViewModel.getLoading();
        errorMessage = mainViewModel.getErrorMessage();
        walletData = mainViewModel.createItemLiveData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);
        binding = ContentBinding.bind(view);
        // Read by showWalletData for the TIMEOUT setting.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new WorkerAdapter(activity.getResources());
        binding.workerList.setAdapter(adapter);
        DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        // If the drawable can't be loaded, the decoration keeps its default divider.
        Drawable dividerDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null);
        if (dividerDrawable != null) {
            divider.setDrawable(dividerDrawable);
        }
        binding.workerList.addItemDecoration(divider);

        // Tied to the view lifecycle, so the observer is removed when the view is destroyed while
        // the fragment itself remains.
        walletData.observe(getViewLifecycleOwner(), this::showWalletData);

        binding.lastUpdate.setOnClickListener(this::onRefreshClicked);
        binding.swipeRefresh.setOnRefreshListener(this::onRefresh);
        binding.link.setOnClickListener(this::onOpenLinkClicked);
        binding.delete.setOnClickListener(this::onDeleteClicked);
        binding.calculator.setOnClickListener(this::onCalcClicked);
        binding.notificationPercent.setOnFocusChangeListener(this::onPercentFocusChanged);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing walletId key yields 0, which is still passed to the load.
            long  walletId = bundle.getLong("walletId", 0);
            loadWalletAsync(walletId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (needsSave) {
            // The save runs on its own thread, and the flag is cleared so the next pause saves
            // only after another focus change.
            new Thread(this::saveSpeedPercent).start();
            needsSave = false;
        }
    }

    // Database access runs off the UI thread
    private void loadWalletAsync(long walletId) {
        new Thread(() -> loadWallet(walletId)).start();
    }

    private void openWalletUrl() {
        Wallet wallet = walletData.getValue();
        if (wallet != null) {
            String url = wallet.getParam().getExtUrl();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private void refreshWallet() {
        // setValue is valid here because refreshWallet is called only from click and swipe
        // handlers on the main thread.
        loadingState.setValue(true);
        new Thread(this::fetchWalletData).start();
    }

    private void fetchWalletData() {
        //get current wallet data
        Wallet wallet = walletData.getValue();
        if (wallet != null) {
            try {
                //get updated data
                MiningUpdater updater = new MiningUpdater(apiClient, wallet);
                updater.update();
                //update database
                walletDao.updateWalletWithDetails(wallet);
            } catch (Exception e) {
                errorMessage.postValue(getString(R.string.not_found_or_unavailable));
            }
            // Reached after both success and failure, so observers receive the wallet again. A
            // wallet that is still loading is left to its load.
            walletData.postValue(wallet);
        }
        // Loading always ends.
        loadingState.postValue(false);
    }

    private void showWalletData(Wallet wallet) {
        binding.headerTitle.setText(wallet.getName());
        long updateTime = wallet.getLastUpdate();
        long currentTime = System.currentTimeMillis();
        // The timeout setting is in minutes and defaults to "10". That gives a cutoff 600,000 ms
        // before now, so a wallet updated 5 minutes ago shows green and one updated 15 minutes ago
        // shows red.
        long preferTime = currentTime - (Integer.parseInt(preferences.getString("TIMEOUT", "10")) * 60_000);
        //Green if updated within the timeout, red otherwise
        binding.lastUpdate.setTextColor(getResources()
                .getColor(updateTime > preferTime ? R.color.green_darken_3 : R.color.red_darken_2));
        String lastUpdated = getString(R.string.last_update) + dateFormat.format(new Date(updateTime));
        binding.lastUpdate.setText(lastUpdated);

        String currency = wallet.getParam().getCoinName();
        String unit = getString(R.string.unit);
        String k = getString(R.string.k);
        String m = getString(R.string.m);
        String g = getString(R.string.g);
        String t = getString(R.string.t);
        // The map's values are copied into a list, so summing, counting and the adapter all use
        // one snapshot.
        List<Worker> allWorkers = new ArrayList<>(wallet.getWorkers().values());
        double fullHashRate = 0.0D, fullAverageHashRate = 0.0D;
        for (Worker worker: allWorkers) {
            fullHashRate += worker.getHashrate();
            fullAverageHashRate += worker.getAvgHashrate();
        }
        String prefix = " ";
        StringBuilder sPrefix = new StringBuilder(prefix);
        long divider = 1L;
        // The scale is chosen from the current total only. For 2,500,000,000, the test at 1e9
        // matches, the divider is 1e9 and the prefix is a space plus the g string, so the text is
        // "2.50" + prefix + unit. Below 1,000, the divider stays 1 and the prefix is a single
        // space.
        if (fullHashRate >= 1_000_000_000_000.0D) {
            divider = 1_000_000_000_000L;
            prefix = sPrefix.append(t).toString();
        } else if (fullHashRate >= 1_000_000_000.0D){
            divider = 1_000_000_000;
            prefix = sPrefix.append(g).toString();
        } else if (fullHashRate >= 1_000_000.0D){
            divider = 1_000_000;
            prefix = sPrefix.append(m).toString();
        } else if (fullHashRate >= 1_000.0D){
            divider = 1_000;
            prefix = sPrefix.append(k).toString();
        }
        //Format to hashrate
        String hashText = String.format(Locale.getDefault(), "%.2f", fullHashRate / divider) + prefix + unit;
        //Format to average hashrate
        String averageText = String.format(Locale.getDefault(), "%.2f", fullAverageHashRate / divider) + prefix + unit;

        binding.hashrate.setText(hashText);
        binding.average.setText(averageText);
        binding.workerCount.setText(String.valueOf(allWorkers.size()));
        // Fewer decimals for larger balances
        String floatFormat;
        // For example, unpaid 12.3456 is 10 or more but below 100, so it prints "12.346". A
        // negative balance falls through to five decimals and is shown without its sign because of
        // Math.abs.
        if (wallet.getUnpaid()  >= 100) {
            floatFormat = "%.2f";
        } else if (wallet.getUnpaid()  >= 10) {
            floatFormat = "%.3f";
        } else {
            floatFormat = "%.5f";
        }
        String unpaidText = String.format(Locale.getDefault(), floatFormat, Math.abs(wallet.getUnpaid())) + " " + currency;
        binding.unpaid.setText(unpaidText);

        Earning earning = wallet.getEarning();
        binding.coinName.setText(currency);
        binding.calcCoin.setText(String.format(Locale.getDefault(), "%.5f", earning.getCoin()));
        binding.calcBtc.setText(String.format(Locale.getDefault(), "%.5f", earning.getBtc()));
        binding.calcUsd.setText(String.format(Locale.getDefault(), "%.5f", earning.getUsd()));

        Payout payout = wallet.getPayout();
        long paidAt = payout.getPaidAt();
        // A paidAt of 0 means no payout: the amount shows the minus string, and the date and coin
        // views are not changed.
        if (paidAt == 0L) {
            binding.payoutAmount.setText(getString(R.string.minus));
        } else {
            // DateFormat.format accepts the Long millis directly as a Number.
            binding.payoutDate.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(paidAt));
            binding.payoutAmount.setText(String.format(Locale.getDefault(), "%.5f", payout.getAmount()));
            binding.payoutCoin.setText(currency);
        }

        // Each redraw resets the field to the stored percent.
        binding.notificationPercent.setText(String.valueOf(wallet.getSpeedPercent()));

        adapter.setWorkers(allWorkers);
    }

    //----------------//
    // Event handlers //
    //----------------//

    private void confirmDelete(DialogInterface dialog, int which) {
        deleteWalletAsync();
    }

    private void onRefreshClicked(View view) {
        refreshWallet();
    }

    private void onRefresh() {
        // The swipe spinner is stopped at once; progress is then shown through loadingState.
        binding.swipeRefresh.setRefreshing(false);
        refreshWallet();
    }

    private void onOpenLinkClicked(View view) {
        openWalletUrl();
    }

    private void onDeleteClicked(View view) {
        showDeleteDialog();
    }

    private void onCalcClicked(View view) {
        showCalcDialog();
    }

    private void onPercentFocusChanged(View view, boolean hasFocus) {
        // Any focus change counts as an edit, even if the text is unchanged.
        needsSave = true;
    }

    //----------------//
    // Show dialogs //
    //----------------//

    private void showCalcDialog() {
        FragmentManager fm = getParentFragmentManager();
        if (fm.findFragmentByTag(RateDialog.class.getSimpleName()) == null) {
            Bundle bundle = new Bundle();
            // Nothing opens until a wallet with earning data is loaded.
            Wallet wallet = walletData.getValue();
            if (wallet != null) {
                Earning earningData = wallet.getEarning();
                if (earningData != null){
                    bundle.putString("coin_name", wallet.getParam().getCoinName());
                    // 0 - coin | 1 - btc | 2 - usd
                    bundle.putDoubleArray("earnings", new double[]{
                            earningData.getCoin()
                            , earningData.getBtc()
                            , earningData.getUsd()
                    });

                    CalcDialog calcDialog = new CalcDialog();

                    calcDialog.setArguments(bundle);
                    calcDialog.show(fm, CalcDialog.class.getSimpleName());
                }
            }
        }
    }

    private void showDeleteDialog() {
        // The dialog calls confirmDelete on confirmation, which deletes on a background thread and
        // then pops back.
        DeleteDialog deleteDialog = new DeleteDialog(this::confirmDelete);
        // Shown with a null tag, so repeated clicks are not deduplicated by tag.
        deleteDialog.show(getParentFragmentManager(), null);
    }
}
