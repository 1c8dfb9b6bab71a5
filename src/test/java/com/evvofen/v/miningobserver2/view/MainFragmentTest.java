/*
 * Drives the main screen end to end. Each test stores wallets with TestSupport, launches
 * MainActivity and acts on real views; a PoolServer on this machine answers the sync requests.
 * Results are read back from the views, from toasts and from the app's database. After nearly
 * every action a test calls settle(), so that worker threads finish and their posts to the main
 * looper run before the asserts.
 */
package com.evvofen.v.miningobserver2.view;

import static com.evvofen.v.miningobserver2.TestSupport.destination;
import static com.evvofen.v.miningobserver2.TestSupport.launch;
import static com.evvofen.v.miningobserver2.TestSupport.offMain;
import static com.evvofen.v.miningobserver2.TestSupport.openDatabase;
import static com.evvofen.v.miningobserver2.TestSupport.screen;
import static com.evvofen.v.miningobserver2.TestSupport.settle;
import static com.evvofen.v.miningobserver2.TestSupport.store;
import static com.evvofen.v.miningobserver2.TestSupport.stored;
import static com.evvofen.v.miningobserver2.TestSupport.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvofen.miningobserver2.model.db.AppDatabase;
import com.evvofen.v.miningobserver2.MainActivity;
import com.evvofen.v.miningobserver2.PoolServer;
import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.data.MainViewModel;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen through MainActivity, with wallets in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server on a free port;
     * stop() shuts it down afterwards.
     */
    private final PoolServer pool = new PoolServer();

    @After
    public void stop() {
        pool.close();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this only
     * works for rows already on screen.
     */
    static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.wallet_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The long press opens a list dialog. The tests below use item 0 to rename, 1 to copy and 2 to
     * delete.
     */
    private static void chooseAction(MainActivity activity, int item) {
        row(activity, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        settle();
    }

    /**
     * Clicks the positive button of every DialogFragment that currently has a dialog in the
     * screen's parent fragment manager.
     */
    static void confirmDeleteDialog(MainActivity activity) {
        for (androidx.fragment.app.Fragment f : screen(activity).getParentFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                ((androidx.appcompat.app.AlertDialog) ((DialogFragment) f).getDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        settle();
    }

    /**
     * A is active and B is not. Hashrate is 100 + 50 = 150 H/s. The difference is (100 − 80) + (50
     * − 0) = +70. Worker count and earnings come only from A, and B's name is greyed.
     */
    @Test
    public void listShowsEachWalletAndTotalsOfActiveOnes() {
        store(wallet("A", pool.url(), true), wallet("B", pool.url(), false));
        MainActivity activity = launch();

        View a = row(activity, 0);
        assertEquals("A", text(a, R.id.name));
        assertEquals("150.00 H/s", text(a, R.id.hashrate));
        assertEquals("+70.0", text(a, R.id.difference));
        assertEquals("1.50000\nETC", text(a, R.id.unpaid));
        assertEquals(activity.getColor(R.color.grey_darken_1), ((TextView) row(activity, 1).findViewById(R.id.name)).getCurrentTextColor());
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.worker_count));
        assertEquals("0.00100 BTC / 30.00 USD", text(activity.getWindow().getDecorView(), R.id.btc_usd_earn));
    }

    @Test
    public void lastUpdateIsGreenWithinTheTimeoutAndRedAfter() {
        store(wallet("A", pool.url(), true));
        TextView fresh = launch().findViewById(R.id.last_update);
        assertEquals(fresh.getContext().getColor(R.color.green_darken_3), fresh.getCurrentTextColor());
        assertTrue(fresh.getText().toString().startsWith("Last update: "));

        // commit() writes synchronously, so the second launch reads a timeout of 0 and A's last
        // update is already stale.
        PreferenceManager.getDefaultSharedPreferences(fresh.getContext()).edit().putString("TIMEOUT", "0").commit();
        TextView stale = launch().findViewById(R.id.last_update);
        assertEquals(stale.getContext().getColor(R.color.red_darken_2), stale.getCurrentTextColor());
    }

    /**
     * C's api_url points at an unanswered path, so the pool answers it with 404. B is inactive and
     * must not be fetched, so its unpaid stays at 1.5.
     */
    @Test
    public void syncUpdatesActiveWalletsAndNamesTheOnesThatFail() {
        store(wallet("A", pool.url(), true), wallet("B", pool.url(), false), wallet("C", pool.url() + "broken/", true));
        pool.addressPool("addr-A", "[{\"name\":\"rig1\",\"hashrate\":2000},{\"name\":\"rig3\",\"hashrate\":1000}]", 3, "1600000000:tx:1");
        MainActivity activity = launch();

        activity.findViewById(R.id.last_update).performClick();
        settle();

        // rig1 at 2000 plus the new rig3 at 1000 gives 3000 H/s, shown as KH/s.
        assertEquals("3.00 KH/s", text(row(activity, 0), R.id.hashrate));
        assertEquals("C: " + activity.getString(R.string.not_found_or_unavailable), ShadowToast.getTextOfLatestToast());
        Wallet a = stored().get(0);
        assertEquals(2000, a.getWorkers().get("rig1").getHashrate(), 0);
        // rig2 is missing from the pool's answer, so after the first sync it stays with a hashrate
        // of 0.
        assertEquals(0, a.getWorkers().get("rig2").getHashrate(), 0);
        assertEquals(3, a.getUnpaid(), 0);
        assertEquals(1.5, stored().get(1).getUnpaid(), 0);

        // A second sync updates the worker that the first one added; the idle rig2 goes.
        activity.findViewById(R.id.last_update).performClick();
        settle();
        assertEquals(Arrays.asList("rig1", "rig3"), workerRows(a.getId()));
    }

    /**
     * Reads the Worker table directly, sorted by name, on a worker thread as the app does its
     * database calls.
     */
    private static List<String> workerRows(long walletId) {
        AppDatabase database = openDatabase();
        List<String> names = offMain(() -> {
            List<String> rows = new ArrayList<>();
            try (Cursor c = database.query("SELECT name FROM Worker WHERE walletId = ? ORDER BY name", new Object[]{walletId})) {
                while (c.moveToNext()) {
                    rows.add(c.getString(0));
                }
            }
            return rows;
        });
        database.close();
        return names;
    }

    @Test
    public void switchTogglesTheWalletAndTheTotalsFollow() {
        store(wallet("A", pool.url(), true));
        MainActivity activity = launch();

        // After toggling, no wallet is active, so the worker total drops to 0.
        row(activity, 0).findViewById(R.id.status).performClick();
        settle();

        assertFalse(stored().get(0).isActive());
        assertEquals("0", text(activity.getWindow().getDecorView(), R.id.worker_count));
    }

    @Test
    public void longPressRenamesTheWallet() {
        store(wallet("A", pool.url(), true));
        MainActivity activity = launch();

        chooseAction(activity, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's content view is the EditText itself.
        EditText name = (EditText) shadowOf(rename).getView();
        name.setText("Renamed");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals("Renamed", stored().get(0).getName());
        assertEquals("Renamed", text(row(activity, 0), R.id.name));
    }

    @Test
    public void longPressCopyOpensTheAddScreenFilledIn() {
        store(wallet("A", pool.url(), true));
        MainActivity activity = launch();

        chooseAction(activity, 1);

        assertEquals(R.id.addFragment, destination(activity));
        View add = screen(activity).getView();
        assertEquals(activity.getString(R.string.copy), text(add, R.id.header_title));
        // The copy screen puts the wallet name in the wallet_address field and the address in
        // user_id.
        assertEquals("A", text(add, R.id.wallet_address));
        assertEquals("addr-A", text(add, R.id.user_id));
    }

    @Test
    public void longPressDeletesAfterTheConfirmation() {
        store(wallet("A", pool.url(), true));
        MainActivity activity = launch();

        chooseAction(activity, 2);
        // Choosing delete only asks for confirmation; the row stays until the positive button is
        // pressed.
        assertEquals(1, stored().size());
        confirmDeleteDialog(activity);

        assertTrue(stored().isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.wallet_list)).getAdapter().getItemCount());
    }

    /**
     * Only A is active, so the sync makes requests for A alone. The 2000 ms delay holds the first
     * request while A is deleted. The four settle() calls of about 1 s each give the sync time to
     * end.
     */
    @Test
    public void deletingDuringASyncLetsTheSyncFinishAndTheWalletStaysGone() {
        store(wallet("A", pool.url(), true), wallet("B", pool.url(), false), wallet("C", pool.url(), false));
        pool.addressPool("addr-A", "[{\"name\":\"rig1\",\"hashrate\":7}]", 3, "1600000000:tx:1");
        MainActivity activity = launch();
        // The sync waits for the pool's first answer while A is deleted.
        pool.delay = 2000;
        activity.findViewById(R.id.last_update).performClick();
        chooseAction(activity, 2);
        confirmDeleteDialog(activity);
        settle();
        settle();

        // Loading must fall back to false even though the wallet being synced was removed.
        assertEquals(Boolean.FALSE, new ViewModelProvider(activity).get(MainViewModel.class).getLoading().getValue());
        // The sync's late writes must not bring A back; B is now the first row.
        assertEquals(2, stored().size());
        RecyclerView list = activity.findViewById(R.id.wallet_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("B", text(row(activity, 0), R.id.name));
    }

    @Test
    public void drawerOpensAddSettingsPrivacyAndExits() {
        MainActivity activity = launch();
        NavigationView drawer = activity.findViewById(R.id.nav_view);

        select(activity, drawer, R.id.nav_add);
        assertEquals(R.id.addFragment, destination(activity));
        activity.onBackPressed();
        settle();

        select(activity, drawer, R.id.nav_settings);
        assertEquals(R.id.settingsFragment, destination(activity));
        activity.onBackPressed();
        settle();

        // The drawer view is looked up again after the back navigation instead of reusing the
        // earlier reference.
        select(activity, (NavigationView) activity.findViewById(R.id.nav_view), R.id.nav_policy);
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().startsWith("https://"));

        select(activity, (NavigationView) activity.findViewById(R.id.nav_view), R.id.nav_exit);
        assertTrue(activity.isFinishing());
    }

    /**
     * Calls MainFragment's handler directly rather than clicking the drawer. The current screen
     * must therefore be MainFragment, which is why the test presses back between selections.
     */
    private static void select(MainActivity activity, NavigationView drawer, int item) {
        MenuItem menuItem = drawer.getMenu().findItem(item);
        ((MainFragment) screen(activity)).onNavigationItemSelected(menuItem);
        settle();
    }
}
