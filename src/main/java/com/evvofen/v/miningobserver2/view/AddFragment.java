/*
 * Form for adding a wallet: the user picks a pool and one of its coins, types or scans an address,
 * checks it against the pool API, and then saves the checked wallet. Pools are read from the local
 * database on a worker thread. When that table is empty, or the refresh button is pressed, they
 * are downloaded as a JSON file from Firebase Storage, parsed on another thread, written to the
 * database and read back. Results reach the views either through runOnUiThread or through LiveData
 * from the activity-scoped MainViewModel. showPools enables the search button, and the arrival of
 * a checked wallet in walletLiveData enables the save button.
 */
package com.evvofen.v.miningobserver2.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.evvofen.v.miningobserver2.App;
import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.binding.WalletEditBinding;
import com.evvofen.miningobserver2.model.db.WalletDao;
import com.evvofen.miningobserver2.model.db.PoolDao;
import com.evvofen.v.miningobserver2.data.MainViewModel;
import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.v.miningobserver2.data.api.MiningUpdater;
import com.evvofen.v.miningobserver2.model.MiningParams;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.pool.Coin;
import com.evvofen.v.miningobserver2.model.pool.Pool;
import com.evvofen.v.miningobserver2.model.pool.PoolDetails;
import com.evvofen.v.miningobserver2.view.adapter.WorkerAdapter;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dependencies are injected in onAttach and the view model state is fetched in onCreate, so both
 * are ready before onViewCreated wires the listeners.
 */
public class AddFragment extends Fragment {
    private AppCompatActivity activity;
    private WalletEditBinding binding;
    private NavController navController;
    /**
     * These three come from the activity-scoped MainViewModel: setValue is used on the main thread
     * and postValue from worker threads.
     */
    private MutableLiveData<Boolean> loadingState;
    private MutableLiveData<String> messageState;
    private MutableLiveData<Wallet> walletLiveData;
    private ArrayAdapter<PoolDetails> poolAdapter;
    /**
     * Backing list of the pool spinner. It changes only in showPools, on the main thread and
     * followed by notifyDataSetChanged, and the selection listener indexes it by spinner position.
     */
    private final List<PoolDetails> poolItems = new ArrayList<>();

    @Inject
    WalletDao walletDao;
    @Inject
    PoolDao poolDao;
    @Inject
    ApiClient apiClient;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle;
        if ((bundle = getArguments()) != null) {
            // Prefilled arguments, such as those sent by MainFragment's copy option, map the
            // wallet name into walletAddress and the pool address into userId, the same fields
            // onSearchClicked reads them back from.
            binding.walletAddress.setText(bundle.getString("wallet_name", ""));
            binding.userId.setText(bundle.getString("wallet_address", ""));
            binding.headerTitle.setText(R.string.copy);
        }

        final List<Coin> coinList = new ArrayList<>();
        // coinList backs this adapter, so the pool listener refills the list in place and notifies
        // the adapter instead of building a new one.
        final ArrayAdapter<Coin> coinSpinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, coinList);
        binding.coinSpinner.setAdapter(coinSpinnerAdapter);

        poolAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                poolItems);
        poolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.poolSpinner.setAdapter(poolAdapter);
        binding.poolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Coins are replaced on every pool selection. A pool without coins leaves the coin
                // spinner empty, so onSearchClicked finds no selected coin and returns.
                coinList.clear();
                PoolDetails pool = poolItems.get(position);
                List<Coin> coins = pool.getCoins();
                if (coins != null) {
                    coinList.addAll(coins);
                    // Sorting uses Coin's natural order, which Collections.sort requires Coin to
                    // define through Comparable.
                    Collections.sort(coinList);
                    binding.coinSpinner.setSelection(0);
                }
                coinSpinnerAdapter.notifyDataSetChanged();
                // Titles are upper-cased during parsing, so these patterns compare against the
                // stored form. For example, a pool titled slushPool in the JSON is stored as
                // SLUSHPOOL and gets the wallet_api hint.
                if (pool.getPool().getTitle().matches("SLUSHPOOL")) {
                    binding.userId.setHint(R.string.wallet_api);
                } else if (pool.getPool().getTitle().matches("POOLIN")) {
                    binding.userId.setHint(R.string.share_link);
                } else {
                    binding.userId.setHint(R.string.wallet_address);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        WorkerAdapter workerAdapter = new WorkerAdapter(activity.getResources());
        binding.workerList.setAdapter(workerAdapter);

        // Each wallet posted by verifyAndStoreWallet refills the worker list and enables saving.
        // The observer is bound to the view lifecycle, so it stops when the view is destroyed.
        walletLiveData.observe(getViewLifecycleOwner(), wallet -> fillWorkerList(workerAdapter, wallet));

        binding.searchButton.setOnClickListener(this::onSearchClicked);
        binding.saveButton.setOnClickListener(this::onSaveClicked);
        binding.qrCode.setOnClickListener(this::onScanButtonClicked);
        binding.updatePool.setOnClickListener(this::onRefreshClicked);

        // получение результата с предыдущих фрагментов
        NavBackStackEntry backStackEntry = navController.getCurrentBackStackEntry();
        if (backStackEntry != null) {
            // ScannerFragment writes the scanned text under this key on this entry before popping
            // back, so the value ends up in userId.
            backStackEntry.getSavedStateHandle().getLiveData("wallet_address").observe(getViewLifecycleOwner(), this::setWalletAddress);
        }
        // Pools load last because showPools touches the adapter and selection listener set up
        // above.
        loadPoolsAsync();
    }

    private void loadPoolsAsync() {
        // The DAO query runs on a new thread, and its result returns to the views through
        // showPoolsOnUi.
        new Thread(this::loadPoolsFromDb).start();
    }

    private void loadPoolsFromDb() {
        List<PoolDetails> poolDetailsList = poolDao.getAllPoolsWithCoins();
        // A non-empty table is shown with no network call. An empty one triggers the Firebase
        // download instead.
        if (!poolDetailsList.isEmpty()) {
            showPoolsOnUi(poolDetailsList);
        } else {
            downloadPoolList();
        }
    }

    private void fillWorkerList(WorkerAdapter workerAdapter, Wallet wallet) {
        // Only the values of the wallet's worker map are shown; the keys are not used.
        workerAdapter.setWorkers(wallet.getWorkers().values());
        binding.saveButton.setEnabled(true);
    }

    /**
     * Verifies rather than saves. The selected coin plus the typed address go to the pool API
     * on a worker thread.
     */
    private void onSearchClicked(View v) {
        String name = binding.walletAddress.getText().toString();
        String address = binding.userId.getText().toString();
        MiningParams param;
        Coin coin = (Coin) binding.coinSpinner.getSelectedItem();
        // No coin is selected while the pool has none or no pools were loaded.
        if (coin == null) {
            return;
        }
        // The coin supplies the pool id, both URLs and the three dividers. The address is set
        // afterwards because it comes from the form, not from the coin.
        param = new MiningParams((int) coin.getPoolId(), coin.getName(), coin.getApiUrl(), coin.getExtUrl(),
                coin.getHashDivider(), coin.getBalanceDivider(), coin.getPayoutDivider());
        param.setAddress(address);

        submitWallet(name, param);
    }

    private void onSaveClicked(View v) {
        saveWalletAsync();
    }

    private void onScanButtonClicked(View v) {
        openScanner();
    }

    private void onRefreshClicked(View v) {
        // Refresh forces a download even when the database already holds pools.
        downloadPoolList();
    }

    private void setWalletAddress(Object address) {
        // The SavedStateHandle LiveData delivers an Object, so toString turns the scanned text
        // back into a String.
        binding.userId.setText(address.toString());
    }

    private void downloadPoolList() {
        // postValue lets this run from the worker thread in loadPoolsFromDb as well as from the
        // refresh click.
        loadingState.postValue(true);
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference ref = storage.getReference().child("miningobserver2.json");
        // getBytes fails the task when the file exceeds 1024 * 1024 bytes (1 MiB), so a larger
        // pool list ends in onDownloadError.
        ref.getBytes(1024 * 1024)
                .addOnSuccessListener(this::parsePoolListAsync)
                .addOnFailureListener(this::onDownloadError)
                .addOnCompleteListener(this::onDownloadComplete);
    }

    /**
     * Runs after either success or failure, so the loading flag is cleared in both cases. Parsing
     * started by the success listener continues afterwards on its own thread.
     */
    private void onDownloadComplete(Task<byte[]> task) {
        loadingState.postValue(false);
    }

    private void onDownloadError(Exception exception) {
        // setValue works here because Task listeners added without an executor run on the main
        // thread.
        messageState.setValue(getString(R.string.error_load_pool_list));
    }

    private void parsePoolListAsync(byte[] data) {
        // Parsing and database writes are moved off the main thread, which the success listener
        // runs on.
        new Thread(() -> parsePoolList(data)).start();
    }

    private void parsePoolList(byte[] data) {
        try {
            // Lines are joined without separators. JSON treats line breaks between tokens as
            // whitespace, so they can be dropped.
            StringBuilder sb = new StringBuilder();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(isr);
            while (reader.ready()) {
                sb.append(reader.readLine());
            }
            JSONArray pools = new JSONArray(sb.toString());
            // Stored pools are deleted only when the download has at least one entry, so an empty
            // array keeps the cached list.
            if (pools.length() > 0) {
                poolDao.deleteAll();
                for (int i = 0; i < pools.length(); i++) {
                    // Errors are caught per pool. An entry missing its id, title or coins array
                    // skips only that pool, and the remaining pools are still stored.
                    try {
                        JSONObject poolNode = pools.getJSONObject(i);
                        int poolId = poolNode.getInt("id");
                        // Pool-level values act as defaults for its coins. A missing divider
                        // becomes 1 and a missing URL an empty string.
                        String apiUrl = poolNode.optString("api_url", "");
                        String extUrl = poolNode.optString("ext_url", "");
                        double hashDivider = poolNode.optDouble("hash_divider", 1);
                        double balanceDivider = poolNode.optDouble("balance_divider", 1);
                        double payoutDivider = poolNode.optDouble("payout_divider", 1);
                        String title = poolNode.getString("title").toUpperCase();
                        Pool pool = new Pool(poolId, title);
                        JSONArray coins = poolNode.getJSONArray("coins");
                        List<Coin> coinList = new ArrayList<>();
                        for (int j = 0; j < coins.length(); j++) {
                            JSONObject coinNode = coins.getJSONObject(j);
                            String coinTitle = coinNode.getString("title").toUpperCase();
                            // A coin inherits each pool value unless it sets its own. With a pool
                            // hash_divider of 1000000, a coin without one gets 1000000, while a
                            // coin with hash_divider 1000 keeps 1000.
                            String coinApiUrl = coinNode.optString("api_url", apiUrl);
                            String coinExtUrl = coinNode.optString("ext_url", extUrl);
                            double coinHashDivider = coinNode.optDouble("hash_divider", hashDivider);
                            double coinBalanceDivider = coinNode.optDouble("balance_divider", balanceDivider);
                            double coinPayoutDivider = coinNode.optDouble("payout_divider", payoutDivider);
                            Coin coin = new Coin(coinTitle, coinApiUrl, coinExtUrl, coinHashDivider,
                                    coinBalanceDivider, coinPayoutDivider, poolId);
                            coinList.add(coin);
                        }
                        PoolDetails details = new PoolDetails(pool, coinList);
                        // Each pool is inserted together with its coin list in one DAO call.
                        poolDao.insertPoolWithCoins(details);
                    } catch (Exception e) {
                        // a pool that cannot be parsed or saved is skipped
                    }
                }
            }
        } catch (IOException | JSONException e) {
            messageState.postValue(getString(R.string.error_load_pool_list));
        }
        // The database is read back even after a download or parse error, so it shows whatever the
        // table holds: earlier pools or the newly stored ones.
        List<PoolDetails> detailsList = poolDao.getAllPoolsWithCoins();
        showPoolsOnUi(detailsList);
    }

    private void showPoolsOnUi(List<PoolDetails> list) {
        // Adapter and view changes need the main thread, so the list is handed over through the
        // activity.
        activity.runOnUiThread(() -> showPools(list));
    }

    private void showPools(List<PoolDetails> list) {
        // The list is replaced in place because poolAdapter keeps a reference to poolItems itself.
        poolItems.clear();
        poolItems.addAll(list);
        poolAdapter.notifyDataSetChanged();
        binding.poolSpinner.setSelection(0);
        binding.searchButton.setEnabled(true);
    }

    private void saveWalletAsync() {
        new Thread(this::saveWallet).start();
    }

    private void saveWallet() {
        // Saves the wallet from the last successful check. getValue only reads the current value,
        // so it can be called from this worker thread.
        Wallet wallet = walletLiveData.getValue();
        if (wallet != null) {
            walletDao.insertWalletWithDetails(wallet);
            // After the insert finishes, popBackStack is posted to the main thread, where
            // navigation has to run.
            activity.runOnUiThread(navController::popBackStack);
        } else {
            // Reached when no checked wallet has been posted yet.
            messageState.postValue(getString(R.string.wallet_not_found));
        }
    }

    private void openScanner() {
        // Runtime camera permission exists from API 23; older versions grant it at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                // The request shows the system dialog and this call ends without navigating. A
                // later tap, once the permission is granted, opens the scanner.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 112);
                return;
            }
        }
        navController.navigate(R.id.scannerFragment);
    }

    private void submitWallet(String name, MiningParams param) {
        // setValue is used because the click arrives on the main thread. The worker clears the
        // flag with postValue.
        loadingState.setValue(true);
        new Thread(() -> verifyAndStoreWallet(name, param)).start();
    }

    private void verifyAndStoreWallet(String name, MiningParams param) {
        try {
            Wallet wallet = new Wallet(name, param);
            // A failing lookup goes to the catch block, so walletLiveData only receives wallets
            // whose update completed.
            new MiningUpdater(apiClient, wallet).update();
            walletLiveData.postValue(wallet);
        } catch (Exception e) {
            messageState.postValue(getString(R.string.not_found_or_unavailable));
        } finally {
            // The loading flag is cleared whether or not the lookup succeeded.
            loadingState.postValue(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add, container, false);
        // All later view code uses this binding, and onViewCreated relies on it being created here
        // first.
        binding = WalletEditBinding.bind(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        navController = NavHostFragment.findNavController(this);
        // The view model is scoped to the activity, so these LiveData objects are the ones other
        // fragments of that activity get too.
        MainViewModel viewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        loadingState = viewModel.getLoading();
        messageState = viewModel.getErrorMessage();
        walletLiveData = viewModel.createItemLiveData();
    }

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach, so walletDao, poolDao and apiClient are set before
        // any later lifecycle step uses them.
        App.getComponent().injectAddFragment(this);
        super.onAttach(context);
    }
}
