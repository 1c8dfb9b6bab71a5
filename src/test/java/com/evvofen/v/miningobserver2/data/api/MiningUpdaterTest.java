/*
 * Each test registers the URLs its wallet should answer on a FakeApiClient, builds a wallet with
 * PoolSourcesTest.wallet, runs MiningUpdater on it and inspects the same wallet object afterwards.
 * The fake throws IOException for any URL that was not registered, so leaving a statistic
 * unanswered is how a test makes it fail. The constructor alone already resolves the coin slug and
 * external link, as coinSlugMatchesTheSymbolOnAFirstUpdateOnly shows without calling update. The
 * requested list lets tests check which URLs were asked for.
 */
package com.evvofen.v.miningobserver2.data.api;

import static com.evvofen.v.miningobserver2.data.api.PoolSourcesTest.BASE;
import static com.evvofen.v.miningobserver2.data.api.PoolSourcesTest.COINS;
import static com.evvofen.v.miningobserver2.data.api.PoolSourcesTest.COIN_LIST;
import static com.evvofen.v.miningobserver2.data.api.PoolSourcesTest.D;
import static com.evvofen.v.miningobserver2.data.api.PoolSourcesTest.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evvofen.v.miningobserver2.model.Earning;
import com.evvofen.v.miningobserver2.model.Payout;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The rules every wallet update rests on: how workers merge, how a failing statistic falls back,
 * how the coin slug is found and which source an unknown type gets.
 */
public class MiningUpdaterTest {
    /**
     * Every test starts with the coin list answered; every other URL fails until the test
     * registers it.
     */
    private final FakeApiClient api = new FakeApiClient().answer(COINS, COIN_LIST);

    @Test
    public void workersMergeByNameAndAbsentOnesAreZeroed() throws Exception {
        api.answer(BASE + "workers?address=addr", "[{\"name\":\"kept\",\"hashrate\":20},{\"name\":\"new\",\"hashrate\":30}]");
        Wallet w = wallet(5, "BTC", 1, 1, 1);
        // Id 4 is expected on workers added during the merge, and lastUpdate 1 lets the test see
        // it move forward.
        w.setId(4);
        w.setLastUpdate(1);
        Map<String, Worker> old = new HashMap<>();
        old.put("kept", new Worker("kept", 10, 0, 10, 4));
        old.put("gone", new Worker("gone", 5, 1, 5, 4));
        w.setWorkers(old);

        new MiningUpdater(api, w).update();

        Worker kept = w.getWorkers().get("kept");
        assertEquals(20, kept.getHashrate(), D);
        // A kept worker's old hashrate of 10 becomes its previous value, and 20 is the new one.
        assertEquals(10, kept.getPrevHashrate(), D);
        Worker added = w.getWorkers().get("new");
        assertEquals(30, added.getHashrate(), D);
        assertEquals(0, added.getPrevHashrate(), D);
        assertEquals(4, added.getWalletId());
        // A worker missing from the reply stays in the map: its hashrate of 5 moves to previous,
        // and its hashrate and average drop to 0.
        Worker gone = w.getWorkers().get("gone");
        assertEquals(0, gone.getHashrate(), D);
        assertEquals(5, gone.getPrevHashrate(), D);
        assertEquals(0, gone.getAvgHashrate(), D);
        assertTrue(w.getLastUpdate() > 1);
    }

    @Test
    public void failingStatisticsFallBackToZerosAndKeepTheRowIds() throws Exception {
        // Only the workers answer; balance, payments and prices fail.
        api.answer(BASE + "workers?address=addr", "[{\"name\":\"rig\",\"hashrate\":5}]");
        Wallet w = wallet(5, "BTC", 1, 1, 1);
        w.setId(3);
        w.setLastUpdate(1);
        // These preset values and row ids 7 and 8 let the test show that the fallback replaces the
        // values but keeps the ids, and sets walletId 3 on both rows.
        w.setUnpaid(9);
        Earning earning = new Earning(1, 1, 1);
        earning.setId(7);
        w.setEarning(earning);
        Payout payout = new Payout(5, 5);
        payout.setId(8);
        w.setPayout(payout);

        new MiningUpdater(api, w).update();

        assertEquals(0, w.getUnpaid(), D);
        assertEquals(0, w.getEarning().getUsd(), D);
        assertEquals(7, w.getEarning().getId());
        assertEquals(3, w.getEarning().getWalletId());
        assertEquals(0, w.getPayout().getPaidAt());
        assertEquals(8, w.getPayout().getId());
        assertEquals(3, w.getPayout().getWalletId());
    }

    @Test
    public void failingWorkersLeaveTheWalletAsItWas() throws Exception {
        Wallet w = wallet(5, "BTC", 1, 1, 1);
        w.setLastUpdate(1);
        // With no workers answer the update throws, and lastUpdate stays 1 with no workers, so
        // nothing of the failed update is applied.
        assertThrows(IOException.class, () -> new MiningUpdater(api, w).update());
        assertEquals(1, w.getLastUpdate());
        assertTrue(w.getWorkers().isEmpty());
    }

    @Test
    public void coinSlugMatchesTheSymbolOnAFirstUpdateOnly() throws Exception {
        api.answer(BASE + "workers?address=addr", "[]");
        // The lowercase "etc" still finds "ethereum+classic", and this wallet's lastUpdate is
        // never set, so it counts as a first update.
        Wallet first = wallet(5, "etc", 1, 1, 1);
        new MiningUpdater(api, first);
        assertEquals("ethereum+classic", first.getParam().getCoinSlug());
        assertEquals(PoolSourcesTest.EXT, first.getParam().getExtUrl());

        Wallet later = wallet(5, "ETC", 1, 1, 1);
        // A wallet with a lastUpdate set does not fetch the coin list and keeps its own external
        // link.
        later.setLastUpdate(1);
        later.getParam().setExtUrl("kept link");
        api.requested.clear();
        new MiningUpdater(api, later);
        assertFalse(api.requested.contains(COINS));
        assertEquals("kept link", later.getParam().getExtUrl());
    }

    @Test
    public void unknownSymbolGivesAnEmptySlugAndZeroEarningsWithoutAPriceRequest() throws Exception {
        api.answer(BASE + "workers?address=addr", "[{\"name\":\"rig\",\"hashrate\":5}]");
        Wallet w = wallet(5, "XYZ", 1, 1, 1);
        new MiningUpdater(api, w).update();
        assertEquals("", w.getParam().getCoinSlug());
        assertEquals(0, w.getEarning().getCoin(), D);
        // With an empty slug no URL containing "api.aspx" is requested, and the earning in coin
        // stays 0.
        assertTrue(api.requested.stream().noneMatch(url -> url.contains("api.aspx")));
    }

    @Test
    public void unknownPoolTypeUsesTheDefaultSource() throws Exception {
        // Type 99 is not a known type, so it is answered on the default source's paths under the
        // address.
        api.answer(BASE + "addr/workers", "{\"data\":[{\"worker\":\"rig\",\"currentHashrate\":7}]}")
                .answer(BASE + "addr/currentStats", "{\"data\":{}}")
                .answer(BASE + "addr/payouts", "{\"data\":[]}");
        Wallet w = wallet(99, "BTC", 1, 1, 1);
        new MiningUpdater(api, w).update();
        assertEquals(7, w.getWorkers().get("rig").getHashrate(), D);
        // The default source sets the external link to the address dashboard.
        assertEquals(PoolSourcesTest.EXT + "addr/dashboard", w.getParam().getExtUrl());
    }
}
