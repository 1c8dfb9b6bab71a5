package com.evvofen.v.miningobserver2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evvofen.miningobserver2.model.db.AppDatabase;
import com.evvofen.v.miningobserver2.di.AppModule;
import com.evvofen.v.miningobserver2.model.Earning;
import com.evvofen.v.miningobserver2.model.MiningParams;
import com.evvofen.v.miningobserver2.model.Payout;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helpers for the tests: the app works on plain threads and posts back to the main looper.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Lets the app's worker threads finish and runs what they posted to the main thread, until
     * nothing more arrives.
     */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs work on a worker thread and returns its result, as the app runs its database calls.
     */
    public static <T> T offMain(Callable<T> work) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(work).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            executor.shutdown();
        }
    }

    /**
     * An address-API wallet (pool type 5) as the add screen saves it, already updated once: two
     * workers (100 and 50 H/s, 80 and 0 before), 1.5 ETC unpaid, earnings and a payout.
     */
    public static Wallet wallet(String name, String apiUrl, boolean active) {
        MiningParams param = new MiningParams(5, "ETC", apiUrl, "http://pool.test/" + name, 1, 1, 1);
        param.setAddress("addr-" + name);
        param.setCoinSlug("");
        Wallet wallet = new Wallet(name, param);
        wallet.setActive(active);
        wallet.setLastUpdate(System.currentTimeMillis());
        wallet.setUnpaid(1.5);
        wallet.getWorkers().put("rig1", new Worker("rig1", 100, 80, 90));
        wallet.getWorkers().put("rig2", new Worker("rig2", 50, 0, 40));
        wallet.setEarning(new Earning(2, 0.001, 30));
        wallet.setPayout(new Payout(1600000000000L, 0.7));
        return wallet;
    }

    /**
     * Opens the app's database "database" as AppModule does.
     */
    public static AppDatabase openDatabase() {
        return new AppModule(RuntimeEnvironment.getApplication()).provideDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Stores wallets in the app's database "database" before the app starts.
     */
    public static void store(Wallet... wallets) {
        AppDatabase database = openDatabase();
        offMain(() -> {
            for (Wallet wallet : wallets) {
                database.getWalletDao().insertWalletWithDetails(wallet);
            }
            return null;
        });
        database.close();
    }

    /**
     * Starts the app as a launcher does and waits for its first screen.
     */
    public static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /**
     * The wallets the app's database holds now.
     */
    public static List<Wallet> stored() {
        AppDatabase database = openDatabase();
        List<Wallet> wallets = offMain(() -> database.getWalletDao().getAllWalletsWithDetails());
        database.close();
        return wallets;
    }

    /**
     * The screen the NavHostFragment shows now.
     */
    public static Fragment screen(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Whether each change of screen from now on runs on the main thread; the first entry is for the
     * screen shown now.
     */
    public static List<Boolean> screenChangesOnMain(MainActivity activity) {
        List<Boolean> onMain = new CopyOnWriteArrayList<>();
        NavHostFragment.findNavController(screen(activity)).addOnDestinationChangedListener(
                (controller, destination, arguments) -> onMain.add(Looper.myLooper() == Looper.getMainLooper()));
        return onMain;
    }

    public static int destination(MainActivity activity) {
        return NavHostFragment.findNavController(screen(activity)).getCurrentDestination().getId();
    }
}
