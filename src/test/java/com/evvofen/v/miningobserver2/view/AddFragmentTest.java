/*
 * Launches MainActivity, opens the add screen from the navigation drawer and drives its pool and
 * coin spinners and its search, save and QR buttons. The pool list is read from a JSON file in the
 * folder named by the firebase.storage.dir system property. It is then stored in the app database,
 * and later screens read it from there. Search checks an address against a local PoolServer before
 * save is enabled. The QR button scans the image named by the scanner.image property once the
 * camera permission is granted.
 */
package com.evvofen.v.miningobserver2.view;

import static com.evvofen.v.miningobserver2.TestSupport.destination;
import static com.evvofen.v.miningobserver2.TestSupport.launch;
import static com.evvofen.v.miningobserver2.TestSupport.offMain;
import static com.evvofen.v.miningobserver2.TestSupport.screen;
import static com.evvofen.v.miningobserver2.TestSupport.screenChangesOnMain;
import static com.evvofen.v.miningobserver2.TestSupport.settle;
import static com.evvofen.v.miningobserver2.TestSupport.stored;
import static com.evvofen.v.miningobserver2.view.MainFragmentTest.row;
import static com.evvofen.v.miningobserver2.view.MainFragmentTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvofen.miningobserver2.model.db.AppDatabase;
import com.evvofen.v.miningobserver2.MainActivity;
import com.evvofen.v.miningobserver2.PoolServer;
import com.evvofen.v.miningobserver2.R;
import com.evvofen.v.miningobserver2.TestSupport;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.pool.Coin;
import com.evvofen.v.miningobserver2.model.pool.PoolDetails;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The add screen, opened from the drawer: the pool list, the search, the save and the QR scan.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFragmentTest {
    /**
     * Holds the served pool file and the QR image; JUnit deletes it after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both properties are process-wide, so they are cleared to keep one test's pool file or image
     * from reaching the next.
     */
    @After
    public void clear() {
        System.clearProperty("firebase.storage.dir");
        System.clearProperty("scanner.image");
    }

    /**
     * Serves the given pool list from the Firebase Storage stand-in.
     */
    private void serve(String poolList) throws Exception {
        // Overwrites any earlier list in the same folder, so a test can serve a second list before
        // refreshing.
        Files.write(new File(folder.getRoot(), "miningobserver2.json").toPath(), poolList.getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.storage.dir", folder.getRoot().getPath());
    }

    /**
     * Opens its own database connection, queries off the main thread and closes it again, so each
     * call sees what the screen has stored so far.
     */
    private static List<PoolDetails> storedPools() {
        AppDatabase database = TestSupport.openDatabase();
        List<PoolDetails> pools = offMain(() -> database.getPoolDao().getAllPoolsWithCoins());
        database.close();
        return pools;
    }

    /**
     * Selecting the drawer item and settling must land on addFragment; the returned view is the
     * fragment now shown.
     */
    private static View openAdd(MainActivity activity) {
        ((MainFragment) screen(activity)).onNavigationItemSelected(
                ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_add));
        settle();
        assertEquals(R.id.addFragment, destination(activity));
        return screen(activity).getView();
    }

    /**
     * Reads each spinner entry's toString, in adapter order.
     */
    private static String[] items(View screen, int spinnerId) {
        Spinner spinner = screen.findViewById(spinnerId);
        String[] items = new String[spinner.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = spinner.getAdapter().getItem(i).toString();
        }
        return items;
    }

    private static void selectPool(View screen, int position) {
        ((Spinner) screen.findViewById(R.id.pool_spinner)).setSelection(position);
        settle();
    }

    @Test
    public void emptyDatabaseDownloadsTheShippedPoolList() {
        // No pool file is served here, yet the screen lists 15 pools headed by ADDRESS API and
        // stores all 15.
        View screen = openAdd(launch());
        String[] pools = items(screen, R.id.pool_spinner);
        assertEquals(15, pools.length);
        assertEquals("ADDRESS API", pools[0]);
        assertEquals(15, storedPools().size());
        assertTrue(screen.findViewById(R.id.search_button).isEnabled());
    }

    @Test
    public void poolsComeFromTheDatabaseAndTheHintFollowsThePool() throws Exception {
        serve("[{\"id\":13,\"title\":\"SlushPool\",\"coins\":[{\"title\":\"btc\"}]},"
                + "{\"id\":14,\"title\":\"Poolin\",\"coins\":[{\"title\":\"btc\"}]},"
                + "{\"id\":0,\"title\":\"Alpha\",\"coins\":[{\"title\":\"etc\"},{\"title\":\"eth\"},{\"title\":\"btc\"}]}]");
        openAdd(launch());
        // Stored now: a second screen reads them from the database, even with the file gone.
        System.setProperty("firebase.storage.dir", new File(folder.getRoot(), "missing").getPath());
        MainActivity activity = launch();
        View screen = openAdd(activity);

        // Pools and coins are shown uppercased and sorted by title, whatever their order in the
        // file.
        assertArrayEquals(new String[]{"ALPHA", "POOLIN", "SLUSHPOOL"}, items(screen, R.id.pool_spinner));
        assertArrayEquals(new String[]{"BTC", "ETC", "ETH"}, items(screen, R.id.coin_spinner));
        // The hint follows the selected pool: Alpha, id 0, asks for wallet_address, Poolin, id 14,
        // for share_link and SlushPool, id 13, for wallet_api. Selecting SlushPool also narrows
        // the coins to its BTC.
        EditText address = screen.findViewById(R.id.user_id);
        assertEquals(activity.getString(R.string.wallet_address), address.getHint().toString());
        selectPool(screen, 1);
        assertEquals(activity.getString(R.string.share_link), address.getHint().toString());
        selectPool(screen, 2);
        assertEquals(activity.getString(R.string.wallet_api), address.getHint().toString());
        assertArrayEquals(new String[]{"BTC"}, items(screen, R.id.coin_spinner));
    }

    @Test
    public void coinsInheritThePoolsUrlsAndDividersAndUnparsablePoolsAreSkipped() throws Exception {
        // Pool 1's api_url, ext_url and hash_divider pass to each coin unless the coin sets its
        // own, as eth does for api_url, and a missing balance divider is 1. Pool 2 has no title
        // and is skipped, so two pools are stored. Pool 3 has no URLs and gives rvn an empty api
        // url and divider 1.
        serve("[{\"id\":1,\"title\":\"a\",\"api_url\":\"http://a/api/\",\"ext_url\":\"http://a/\",\"hash_divider\":1000,"
                + "\"coins\":[{\"title\":\"etc\"},{\"title\":\"eth\",\"api_url\":\"http://e/api/\",\"balance_divider\":1e18}]},"
                + "{\"id\":2,\"coins\":[]},"
                + "{\"id\":3,\"title\":\"b\",\"coins\":[{\"title\":\"rvn\"}]}]");
        openAdd(launch());
        List<PoolDetails> pools = storedPools();
        assertEquals(2, pools.size());
        Coin etc = pools.get(0).getCoins().get(0);
        assertEquals("http://a/api/", etc.getApiUrl());
        assertEquals("http://a/", etc.getExtUrl());
        assertEquals(1000, etc.getHashDivider(), 0);
        assertEquals(1, etc.getBalanceDivider(), 0);
        Coin eth = pools.get(0).getCoins().get(1);
        assertEquals("http://e/api/", eth.getApiUrl());
        assertEquals(1e18, eth.getBalanceDivider(), 0);
        Coin rvn = pools.get(1).getCoins().get(0);
        assertEquals("", rvn.getApiUrl());
        assertEquals(1, rvn.getHashDivider(), 0);
        assertEquals(3, rvn.getPoolId());
    }

    @Test
    public void aMissingBrokenOrEmptyListShowsTheErrorAndKeepsWhatIsStored() throws Exception {
        serve("[{\"id\":0,\"title\":\"kept\",\"coins\":[{\"title\":\"eth\"}]}]");
        MainActivity activity = launch();
        View screen = openAdd(activity);
        String error = activity.getString(R.string.error_load_pool_list);

        // A truncated list fails to parse: the error toast shows and the spinner still holds the
        // stored pool.
        serve("[{\"id\":0,");
        screen.findViewById(R.id.update_pool).performClick();
        settle();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"KEPT"}, items(screen, R.id.pool_spinner));

        // An empty list leaves the stored pool in place.
        serve("[]");
        screen.findViewById(R.id.update_pool).performClick();
        settle();
        assertEquals(1, storedPools().size());

        System.setProperty("firebase.storage.dir", new File(folder.getRoot(), "missing").getPath());
        // Resetting toasts makes sure the error checked next comes from this refresh rather than
        // the earlier one.
        ShadowToast.reset();
        screen.findViewById(R.id.update_pool).performClick();
        settle();
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals("KEPT", storedPools().get(0).getPool().getTitle());
    }

    @Test
    public void searchWithoutACoinDoesNothing() throws Exception {
        // A pool with no coins leaves the coin spinner empty, so search stays on this screen and
        // save is never enabled.
        serve("[{\"id\":0,\"title\":\"empty\",\"coins\":[]}]");
        MainActivity activity = launch();
        View screen = openAdd(activity);
        screen.findViewById(R.id.search_button).performClick();
        settle();
        assertEquals(R.id.addFragment, destination(activity));
        assertFalse(screen.findViewById(R.id.save_button).isEnabled());
    }

    @Test
    public void searchVerifiesAgainstThePoolAndSaveStoresTheWallet() throws Exception {
        try (PoolServer pool = new PoolServer()) {
            // Pool id 0 reads workers, currentStats and payouts under the address, so only "good"
            // gets answers and "bad" fails the search.
            serve("[{\"id\":0,\"title\":\"stats\",\"api_url\":\"" + pool.url() + "\",\"ext_url\":\"http://web/\",\"coins\":[{\"title\":\"eth\"}]}]");
            pool.responses.put("/good/workers", "{\"data\":[{\"worker\":\"rig1\",\"currentHashrate\":500}]}");
            pool.responses.put("/good/currentStats", "{\"data\":{\"unpaid\":2}}");
            pool.responses.put("/good/payouts", "{\"data\":[]}");
            MainActivity activity = launch();
            View screen = openAdd(activity);
            ((TextView) screen.findViewById(R.id.wallet_address)).setText("Mine");

            ((TextView) screen.findViewById(R.id.user_id)).setText("bad");
            screen.findViewById(R.id.search_button).performClick();
            settle();
            assertEquals(activity.getString(R.string.not_found_or_unavailable), ShadowToast.getTextOfLatestToast());
            assertFalse(screen.findViewById(R.id.save_button).isEnabled());

            ((TextView) screen.findViewById(R.id.user_id)).setText("good");
            screen.findViewById(R.id.search_button).performClick();
            settle();
            assertEquals(1, ((RecyclerView) screen.findViewById(R.id.worker_list)).getAdapter().getItemCount());
            assertTrue(screen.findViewById(R.id.save_button).isEnabled());

            // Records whether each screen change runs on the main thread; saving is expected to
            // make two, both on it.
            List<Boolean> onMain = screenChangesOnMain(activity);
            screen.findViewById(R.id.save_button).performClick();
            settle();
            assertEquals(R.id.mainFragment, destination(activity));
            assertEquals(List.of(true, true), onMain);
            Wallet saved = stored().get(0);
            assertEquals("Mine", saved.getName());
            assertEquals("good", saved.getParam().getAddress());
            assertEquals("ETH", saved.getParam().getCoinName());
            // The external link is ext_url plus the address and /dashboard, and the worker found
            // by search is saved with its hashrate of 500.
            assertEquals("http://web/good/dashboard", saved.getParam().getExtUrl());
            assertEquals(500, saved.getWorkers().get("rig1").getHashrate(), 0);
            assertEquals("Mine", text(row(activity, 0), R.id.name));
        }
    }

    @Test
    public void qrButtonAsksForTheCameraThenTheScanFillsTheAddress() throws Exception {
        // A 200 by 200 PNG encoding scanned-address, named through scanner.image for the scanner
        // to decode.
        File image = folder.newFile("qr.png");
        MatrixToImageWriter.writeToPath(new QRCodeWriter().encode("scanned-address", BarcodeFormat.QR_CODE, 200, 200), "PNG", image.toPath());
        System.setProperty("scanner.image", image.getPath());
        MainActivity activity = launch();
        View screen = openAdd(activity);

        // Without the camera permission, the click only requests it and the screen stays where it
        // is.
        screen.findViewById(R.id.qr_code).performClick();
        settle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(R.id.addFragment, destination(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.qr_code).performClick();
        settle();
        settle();
        // After the grant, a click scans the image and writes its text into the address field
        // while staying on the add screen.
        assertEquals(R.id.addFragment, destination(activity));
        assertEquals("scanned-address", text(screen(activity).getView(), R.id.user_id));
    }
}
