/*
 * Each test builds wallets or pools in memory, writes them through WalletDao or PoolDao and reads
 * them back to check what the database kept. DAO calls and the raw COUNT query go through
 * TestSupport.offMain, which returns the call's result on the test thread and turns any failure
 * into an AssertionError. saveAndFind returns a wallet carrying its generated ids, so later
 * updates, flag changes and deletes in the same test can address its rows. Pool tests insert pools
 * with their coins and check both the order they read back in and that deleteAll empties the list.
 */
package com.evvofen.miningobserver2.model.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;


import com.evvofen.v.miningobserver2.TestSupport;
import com.evvofen.v.miningobserver2.model.Earning;
import com.evvofen.v.miningobserver2.model.MiningParams;
import com.evvofen.v.miningobserver2.model.Payout;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;
import com.evvofen.v.miningobserver2.model.pool.Coin;
import com.evvofen.v.miningobserver2.model.pool.Pool;
import com.evvofen.v.miningobserver2.model.pool.PoolDetails;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Wallets and pools stored and read back through the Room database "database", opened as the app
 * opens it. Room refuses the main thread, so every call runs on a worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    /**
     * JUnit makes a new instance for each test method, so each test opens its own database handle
     * here and close() releases it after the test.
     */
    private final AppDatabase database = TestSupport.openDatabase();
    private final WalletDao walletDao = database.getWalletDao();
    private final PoolDao poolDao = database.getPoolDao();

    @After
    public void close() {
        database.close();
    }

    /**
     * A saved wallet as the add screen stores it: Param, two workers, earning and payout.
     */
    public static Wallet newWallet(String name, boolean active, long lastUpdate) {
        // Read back in savedWalletReadsBackWhole as pool type 5, coin name, base URL, external
        // URL, then hashrate unit 1000, coin unit 100 and payout unit 10.
        MiningParams param = new MiningParams(5, "ETC", "http://pool/api/", "http://pool/web/", 1000, 100, 10);
        // The address is built from the name, so two wallets in one test get different addresses.
        param.setAddress("addr-" + name);
        param.setCoinSlug("ethereum+classic");
        Wallet wallet = new Wallet(name, param);
        wallet.setActive(active);
        wallet.setLastUpdate(lastUpdate);
        wallet.setUnpaid(1.5);
        wallet.setSpeedPercent(20);
        // The numbers are name, hashrate, previous hashrate and average, as the reads show: rig1
        // has previous 80, and rig2 has previous 0 and average 40.
        wallet.getWorkers().put("rig1", new Worker("rig1", 100, 80, 90));
        wallet.getWorkers().put("rig2", new Worker("rig2", 50, 0, 40));
        wallet.setEarning(new Earning(2, 0.01, 30));
        wallet.setPayout(new Payout(1600000000000L, 0.7));
        return wallet;
    }

    /**
     * Counts a wallet's rows in one table straight from SQL, which shows child rows even when the
     * DAO would no longer load them. Only the walletId is bound; the table name is joined into the
     * text.
     */
    private long count(String table, long walletId) {
        return TestSupport.offMain(() -> {
            try (Cursor c = database.query("SELECT COUNT(*) FROM " + table + " WHERE walletId = ?", new Object[]{walletId})) {
                // COUNT(*) always yields exactly one row, so the first column holds the count, and
                // it is 0 when nothing matches.
                c.moveToFirst();
                return c.getLong(0);
            }
        });
    }

    /**
     * The generated id is found by scanning all wallets for the name and then reloading with
     * details. This relies on names being unique within a test, and it returns null if none
     * matches.
     */
    private Wallet saveAndFind(Wallet wallet) {
        return TestSupport.offMain(() -> {
            walletDao.insertWalletWithDetails(wallet);
            for (Wallet saved : walletDao.getAllWalletsWithDetails()) {
                if (saved.getName().equals(wallet.getName())) {
                    return walletDao.getWalletWithDetails(saved.getId());
                }
            }
            return null;
        });
    }

    @Test
    public void savedWalletReadsBackWhole() {
        Wallet saved = saveAndFind(newWallet("main", true, 100));
        assertEquals(1.5, saved.getUnpaid(), 0);
        assertEquals(100, saved.getLastUpdate());
        assertEquals(20, saved.getSpeedPercent());
        assertTrue(saved.isActive());
        MiningParams param = saved.getParam();
        assertEquals(5, param.getPoolType());
        assertEquals("addr-main", param.getAddress());
        assertEquals("http://pool/api/", param.getBaseUrl());
        assertEquals("http://pool/web/", param.getExtUrl());
        assertEquals("ETC", param.getCoinName());
        assertEquals("ethereum+classic", param.getCoinSlug());
        assertEquals(1000, param.getHashrateUnit(), 0);
        assertEquals(100, param.getCoinUnit(), 0);
        assertEquals(10, param.getPayoutUnit(), 0);
        // The Param row is linked to the wallet's generated id when it is inserted.
        assertEquals(saved.getId(), param.getWalletId());
        assertEquals(80, saved.getWorkers().get("rig1").getPrevHashrate(), 0);
        assertEquals(40, saved.getWorkers().get("rig2").getAvgHashrate(), 0);
        assertEquals(30, saved.getEarning().getUsd(), 0);
        assertEquals(1600000000000L, saved.getPayout().getPaidAt());
    }

    @Test
    public void activeListLeavesInactiveWalletsOut() {
        saveAndFind(newWallet("on", true, 1));
        saveAndFind(newWallet("off", false, 2));
        List<Wallet> all = TestSupport.offMain(walletDao::getAllWalletsWithDetails);
        List<Wallet> active = TestSupport.offMain(walletDao::getActiveWalletsWithDetails);
        assertEquals(2, all.size());
        assertEquals(1, active.size());
        assertEquals("on", active.get(0).getName());
        // The active query loads details too, so both workers come back with the wallet.
        assertEquals(2, active.get(0).getWorkers().size());
    }

    @Test
    public void updateWritesRowsAddsNewWorkersAndDeletesIdleOnes() {
        Wallet wallet = saveAndFind(newWallet("main", true, 1));
        wallet.setUnpaid(3);
        wallet.setLastUpdate(5);
        wallet.getParam().setExtUrl("http://pool/web/addr");
        wallet.getWorkers().get("rig1").setHashrate(120);
        // rig2 gets both its hashrate and its previous hashrate set to zero, and the update is
        // then expected to drop it (checked below).
        Worker idle = wallet.getWorkers().get("rig2");
        idle.setHashrate(0);
        idle.setPrevHashrate(0);
        // rig3 is built with the wallet's id as its fifth argument, so it is inserted as a new row
        // of this wallet.
        wallet.getWorkers().put("rig3", new Worker("rig3", 10, 0, 10, wallet.getId()));
        Earning earning = new Earning(4, 0.02, 60);
        // The new Earning reuses the stored row's id and wallet id, so the update replaces that
        // row; the count below checks that there is still exactly one.
        earning.setId(wallet.getEarning().getId());
        earning.setWalletId(wallet.getId());
        wallet.setEarning(earning);

        Wallet read = TestSupport.offMain(() -> {
            walletDao.updateWalletWithDetails(wallet);
            return walletDao.getWalletWithDetails(wallet.getId());
        });
        assertEquals(3, read.getUnpaid(), 0);
        assertEquals(5, read.getLastUpdate());
        assertEquals("http://pool/web/addr", read.getParam().getExtUrl());
        assertEquals(120, read.getWorkers().get("rig1").getHashrate(), 0);
        assertFalse(read.getWorkers().containsKey("rig2"));
        assertEquals(10, read.getWorkers().get("rig3").getHashrate(), 0);
        assertEquals(60, read.getEarning().getUsd(), 0);
        assertEquals(1, count("Earning", wallet.getId()));
    }

    @Test
    public void activeFlagNameAndWalletRowChangeWhatTheyName() {
        Wallet wallet = saveAndFind(newWallet("main", true, 1));
        // This change exists only in memory until updateWallet writes it.
        wallet.setSpeedPercent(75);
        Wallet read = TestSupport.offMain(() -> {
            walletDao.setWalletActive(wallet.getId(), false);
            walletDao.setWalletName(wallet.getId(), "renamed");
            walletDao.updateWallet(wallet);
            return walletDao.getWalletWithDetails(wallet.getId());
        });
        // updateWallet writes the whole row, so it restores the flag and name it carries.
        assertTrue(read.isActive());
        assertEquals("main", read.getName());
        assertEquals(75, read.getSpeedPercent());
        // Without updateWallet afterwards, the targeted setters for flag and name are what remain.
        read = TestSupport.offMain(() -> {
            walletDao.setWalletActive(wallet.getId(), false);
            walletDao.setWalletName(wallet.getId(), "renamed");
            return walletDao.getWalletWithDetails(wallet.getId());
        });
        assertFalse(read.isActive());
        assertEquals("renamed", read.getName());
    }

    @Test
    public void cascadeDeleteLeavesNoRowsOfThatWallet() {
        // A second wallet shows that the cascade removes only the rows of the id it is given.
        Wallet gone = saveAndFind(newWallet("gone", true, 1));
        Wallet kept = saveAndFind(newWallet("kept", true, 1));
        TestSupport.offMain(() -> {
            walletDao.deleteWalletCascade(gone.getId());
            return null;
        });
        // Each child table is keyed by walletId: it must hold none of the deleted wallet's rows
        // and some of the kept one's.
        for (String table : Arrays.asList("Param", "Worker", "Earning", "Payout")) {
            assertEquals(table, 0, count(table, gone.getId()));
            assertTrue(table, count(table, kept.getId()) > 0);
        }
        List<Wallet> all = TestSupport.offMain(walletDao::getAllWalletsWithDetails);
        assertEquals(1, all.size());
        assertEquals("kept", all.get(0).getName());
    }

    @Test
    public void walletCountIsTheNewestLastUpdate() {
        // With no wallets the query gives 0, not null; a null result would fail on the unboxing
        // cast.
        assertEquals(0L, (long) TestSupport.offMain(walletDao::getLastUpdate));
        saveAndFind(newWallet("a", true, 300));
        // The inactive wallet's 700 still wins, so the maximum is taken over all wallets and not
        // only active ones.
        saveAndFind(newWallet("b", false, 700));
        saveAndFind(newWallet("c", true, 500));
        assertEquals(700L, (long) TestSupport.offMain(walletDao::getLastUpdate));
    }

    @Test
    public void poolsReadBackByTitleWithTheirCoinsAndAreDeletedTogether() {
        // ZETA (id 2) is inserted before ALPHA (id 1), yet ALPHA comes back first, which matches
        // an order by title.
        List<PoolDetails> pools = TestSupport.offMain(() -> {
            poolDao.insertPoolWithCoins(new PoolDetails(new Pool(2, "ZETA"),
                    Arrays.asList(new Coin("RVN", "http://z/api/", "http://z/", 1, 1e8, 1e8, 2))));
            poolDao.insertPoolWithCoins(new PoolDetails(new Pool(1, "ALPHA"), Arrays.asList(
                    new Coin("ETH", "http://a/api/", "http://a/", 1000, 1e18, 1, 1),
                    new Coin("ETC", "http://a/api/", "http://a/", 1000, 1e18, 1, 1))));
            return poolDao.getAllPoolsWithCoins();
        });
        assertEquals("ALPHA", pools.get(0).getPool().getTitle());
        assertEquals(2, pools.get(0).getCoins().size());
        Coin coin = pools.get(1).getCoins().get(0);
        assertEquals("ZETA", pools.get(1).getPool().getTitle());
        assertEquals("RVN", coin.getName());
        assertEquals("http://z/api/", coin.getApiUrl());
        assertEquals("http://z/", coin.getExtUrl());
        assertEquals(1e8, coin.getBalanceDivider(), 0);
        // The coin is linked to its pool's id 2.
        assertEquals(2, coin.getPoolId());

        List<PoolDetails> after = TestSupport.offMain(() -> {
            poolDao.deleteAll();
            return poolDao.getAllPoolsWithCoins();
        });
        assertTrue(after.isEmpty());
    }
}
