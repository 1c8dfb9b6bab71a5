/*
 * Drives one wallet update per pool type through MiningUpdater against a FakeApiClient that
 * answers fixed URLs with canned JSON or HTML. It then checks the workers, unpaid balance, daily
 * earnings, last payout and rewritten parameters left on the Wallet. Each test registers the
 * responses its source requests and builds a wallet with the type number and dividers under test.
 * Results are compared with tolerance D. The coin list registered on the client lets sources turn
 * a coin symbol or name into the slug used in price lookups, such as "ethereum+classic". Response
 * times are in seconds unless noted, while payouts are checked in milliseconds.
 */
package com.evvofen.v.miningobserver2.data.api;

import static org.junit.Assert.assertEquals;

import com.evvofen.v.miningobserver2.model.MiningParams;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;

import org.junit.Test;

/**
 * One wallet update per pool type, through MiningUpdater and the source CalculatorFactory picks,
 * on responses shaped as each source reads them.
 */
public class PoolSourcesTest {
    /**
     * Pool API root and web root: every request URL is built from BASE, and several sources are
     * expected to rewrite the external link from EXT.
     */
    static final String BASE = "http://pool/api/";
    static final String EXT = "http://pool/web/";
    /**
     * Coin list endpoint, answered by default; PRICE is the prefix of price lookups, which some
     * sources extend with &hashrate= and a summed hashrate.
     */
    static final String COINS = "https://www.coincalculators.io/api/allcoins.aspx?hashrate=1";
    static final String PRICE = "https://www.coincalculators.io/api.aspx?name=";
    static final String COIN_LIST = "[{\"name\":\"Bitcoin\",\"symbol\":\"BTC\"},{\"name\":\"Ethereum Classic\",\"symbol\":\"ETC\"},"
            + "{\"name\":\"Ravencoin\",\"symbol\":\"RVN\"}]";
    /**
     * Tolerance for every double comparison, so a result like 0.001 * 1440 still equals 1.44
     * despite rounding.
     */
    static final double D = 1e-9;

    /**
     * JUnit builds a new instance per test, so each test starts with a client that knows only the
     * coin list plus what that test registers.
     */
    private final FakeApiClient api = new FakeApiClient().answer(COINS, COIN_LIST);

    /**
     * Builds wallet "w" for a pool type with the given coin and dividers, fixed to address "addr"
     * so every expected URL contains addr.
     */
    static Wallet wallet(int type, String coin, double hashDivider, double balanceDivider, double payoutDivider) {
        MiningParams param = new MiningParams(type, coin, BASE, EXT, hashDivider, balanceDivider, payoutDivider);
        param.setAddress("addr");
        return new Wallet("w", param);
    }

    /**
     * Runs one update with the shared fake client; the wallet is filled in place and returned for
     * chaining.
     */
    private Wallet update(Wallet wallet) throws Exception {
        new MiningUpdater(api, wallet).update();
        return wallet;
    }

    /**
     * Looks the worker up by its final name, so a missing worker fails here with a
     * NullPointerException rather than an assertion message.
     */
    static void assertWorker(Wallet wallet, String name, double hashrate, double avgHashrate) {
        Worker worker = wallet.getWorkers().get(name);
        assertEquals(name, worker.getName());
        assertEquals(hashrate, worker.getHashrate(), D);
        assertEquals(avgHashrate, worker.getAvgHashrate(), D);
    }

    /**
     * paidAt is compared exactly as a long in milliseconds; every other figure uses D.
     */
    static void assertStats(Wallet wallet, double unpaid, double coin, double btc, double usd, long paidAt, double amount) {
        assertEquals(unpaid, wallet.getUnpaid(), D);
        assertEquals(coin, wallet.getEarning().getCoin(), D);
        assertEquals(btc, wallet.getEarning().getBtc(), D);
        assertEquals(usd, wallet.getEarning().getUsd(), D);
        assertEquals(paidAt, wallet.getPayout().getPaidAt());
        assertEquals(amount, wallet.getPayout().getAmount(), D);
    }

    @Test
    public void statsApi() throws Exception {
        // rig1 reports 0 and is expected at its current 100; the second worker has no name and no
        // currentHashrate and is expected as ETH_2, the coin plus its one-based position, at its
        // reported 200.
        api.answer(BASE + "addr/workers", "{\"data\":[{\"worker\":\"rig1\",\"reportedHashrate\":0,\"currentHashrate\":100,\"averageHashrate\":90},"
                + "{\"reportedHashrate\":200,\"averageHashrate\":150}]}")
                .answer(BASE + "addr/currentStats", "{\"data\":{\"unpaid\":5000,\"coinsPerMin\":0.001,\"btcPerMin\":0.0001,\"usdPerMin\":0.5}}")
                .answer(BASE + "addr/payouts", "{\"data\":[{\"paidOn\":1600000000,\"amount\":2000}]}");
        // balanceDivider 1000 turns unpaid 5000 into 5 and the 2000 payout into 2; per-minute
        // estimates are scaled by 1440 minutes, so 0.001 gives 1.44 coins and 0.5 gives 720 USD a
        // day.
        Wallet w = update(wallet(0, "ETH", 1, 1000, 1));
        assertWorker(w, "rig1", 100, 90);
        assertWorker(w, "ETH_2", 200, 150);
        assertStats(w, 5, 1.44, 0.144, 720, 1600000000000L, 2);
        assertEquals(EXT + "addr/dashboard", w.getParam().getExtUrl());
    }

    @Test
    public void dashboard() throws Exception {
        // Workers and balance come from one response, estimates and payouts from another; rig1 has
        // only reportedHashrate 300, expected as both current and average.
        api.answer(BASE + "addr/dashboard", "{\"data\":{\"workers\":[{\"worker\":\"rig1\",\"reportedHashrate\":300}],\"currentStatistics\":{\"unpaid\":7000}}}")
                .answer(BASE + "addr/dashboard/payouts", "{\"data\":{\"estimates\":{\"coinsPerMin\":0.002,\"btcPerMin\":0.0002,\"usdPerMin\":1},"
                        + "\"payouts\":[{\"paidOn\":1600000000,\"amount\":1000}]}}");
        // Same scaling as statsApi: 7000 / 1000 = 7, 0.002 * 1440 = 2.88 and 1 * 1440 = 1440.
        Wallet w = update(wallet(1, "ETH", 1, 1000, 1));
        assertWorker(w, "rig1", 300, 300);
        assertStats(w, 7, 2.88, 0.288, 1440, 1600000000000L, 1);
        assertEquals(EXT + "addr/dashboard", w.getParam().getExtUrl());
    }

    @Test
    public void user() throws Exception {
        // The 24-hour average "250" from the user response becomes part of the earnings URL, so
        // that request matches only if the value is passed through unchanged.
        api.answer(BASE + "user/addr", "{\"data\":{\"balance\":1.5,\"avgHashrate\":{\"h24\":\"250\"},\"workers\":[{\"id\":\"w1\",\"hashrate\":2,\"h24\":2.5}]}}")
                .answer(BASE + "approximated_earnings/250", "{\"data\":{\"day\":{\"coins\":0.1,\"bitcoins\":0.01,\"dollars\":5}}}")
                .answer(BASE + "payments/addr", "{\"data\":[{\"date\":1600000000,\"amount\":0.5}]}");
        // hashDivider 1e6 multiplies here: worker hashrate 2 becomes 2e6 and h24 2.5 becomes
        // 2.5e6, while balance 1.5 and daily earnings are used as given.
        Wallet w = update(wallet(2, "ETH", 1e6, 1, 1));
        assertWorker(w, "w1", 2e6, 2.5e6);
        assertStats(w, 1.5, 0.1, 0.01, 5, 1600000000000L, 0.5);
        assertEquals(EXT + "addr", w.getParam().getExtUrl());
    }

    @Test
    public void history() throws Exception {
        // Workers are arrays with the name first, the current hashrate second and the average
        // fifth. hashDivider 1000 gives averages of 2000 and 1000, whose sum 3000.0 is the
        // hashrate in the price URL. The empty name is expected as "2", its one-based position.
        api.answer(BASE + "addr", "{\"balance\":3.2,\"workers\":[[\"rig1\",100,0,0,2000000],[\"\",50,0,0,1000000]],"
                + "\"payout_history\":[[\"2020-09-13T12:26:40Z\",\"tx\",1.1],[\"2020-09-14T12:26:40Z\",\"tx\",2.2],[\"2020-09-15T12:26:40Z\",\"tx\",3.3]]}")
                .answer(PRICE + "ethereum+classic&hashrate=3000.0", "{\"rewardsInDay\":2,\"price_btc\":0.001,\"price_usd\":20}");
        // rewardsInDay 2 at 0.001 BTC and 20 USD gives 2 coins, 0.002 BTC and 40 USD a day.
        Wallet w = update(wallet(3, "ETC", 1000, 1, 1));
        assertWorker(w, "rig1", 100, 2000);
        assertWorker(w, "2", 50, 1000);
        // With more than one payout the second last is shown.
        assertStats(w, 3.2, 2, 0.002, 40, 1600086400000L, 2.2);
        // ETC is matched to "Ethereum Classic" in the coin list, lowercased and joined with a plus
        // to form the slug.
        assertEquals("ethereum+classic", w.getParam().getCoinSlug());
        // This source leaves the external link at EXT without appending the address.
        assertEquals(EXT, w.getParam().getExtUrl());
    }

    @Test
    public void chart() throws Exception {
        // The stats request carries a fixed query string, which the expected URL spells out in
        // full.
        api.answer(BASE + "addr/stats?chart=total&inactivityThreshold=10&order=name&period=daily&poolType=false&workers=true",
                "{\"revenue\":{\"confirmedBalance\":4000},\"collectiveWorkers\":[{\"name\":\"rig1\",\"hashRate\":2000000,\"avg24hashRate\":1000000}]}")
                .answer(BASE + "addr/payments?limit=15&page=0", "[{\"ts\":1600000000,\"amount\":3000}]")
                .answer(PRICE + "bitcoin&hashrate=1.0", "{\"rewardsInDay\":0.5,\"price_btc\":1,\"price_usd\":20000}");
        // hashDivider 1e6 divides here: 2000000 becomes 2 and 1000000 becomes 1, the hashrate=1.0
        // in the price URL. Balance 4000 and payment 3000 over 1000 give 4 and 3, and 0.5 BTC a
        // day at 20000 USD gives 10000.
        Wallet w = update(wallet(4, "BTC", 1e6, 1000, 1));
        assertWorker(w, "rig1", 2, 1);
        assertStats(w, 4, 0.5, 0.5, 10000, 1600000000000L, 3);
    }

    @Test
    public void addressApi() throws Exception {
        // The unnamed worker is expected as "2", and both hashrates sum to the 150.0 in the price
        // URL. The payment is a "time:tx:amount" string, read as 1600000000 seconds and 2500 /
        // 1000 = 2.5.
        api.answer(BASE + "workers?address=addr", "[{\"name\":\"rig1\",\"hashrate\":100},{\"hashrate\":50}]")
                .answer(BASE + "stats?address=addr", "{\"balance\":2500}")
                .answer(BASE + "payments?address=addr", "{\"payments\":[\"1600000000:tx:2500\"]}")
                .answer(PRICE + "bitcoin&hashrate=150.0", "{\"rewardsInDay\":1,\"price_btc\":1,\"price_usd\":100}");
        Wallet w = update(wallet(5, "BTC", 1, 1000, 1));
        assertWorker(w, "rig1", 100, 100);
        assertWorker(w, "2", 50, 50);
        assertStats(w, 2.5, 1, 1, 100, 1600000000000L, 2.5);
    }

    @Test
    public void simpleStats() throws Exception {
        // The pool hashrate "12.5 MH" becomes a single worker "default" at 12.5e6 H/s, sent to the
        // price lookup as 1.25E7; payments alternate a "tx:amount" string and its time.
        api.answer(BASE + "addr", "{\"stats\":{\"balance\":1500,\"hashrate\":\"12.5 MH\"},\"payments\":[\"tx:2000\",1600000000]}")
                .answer(PRICE + "bitcoin&hashrate=1.25E7", "{\"rewardsInDay\":3,\"price_btc\":1,\"price_usd\":10}");
        // balanceDivider 1000 gives 1.5 unpaid and a payout of 2; 3 coins a day at 1 BTC and 10
        // USD give 3 BTC and 30 USD.
        Wallet w = update(wallet(6, "BTC", 1, 1000, 1));
        assertWorker(w, "default", 12.5e6, 12.5e6);
        assertStats(w, 1.5, 3, 3, 30, 1600000000000L, 2);
    }

    @Test
    public void statsJson() throws Exception {
        // Worker hashrates carry unit suffixes: "3 MH" is 3e6 and "12.5 KH" is 12500, summing to
        // the 3012500.0 in the price URL; RVN resolves to the ravencoin slug.
        api.answer(BASE + "addr", "{\"stats\":{\"balance\":250000000},\"payments\":[\"abc:250000000\",1600000000],"
                + "\"perWorkerStats\":[{\"workerId\":\"rig1\",\"hashrate\":\"3 MH\"},{\"workerId\":\"rig2\",\"hashrate\":\"12.5 KH\"}]}")
                .answer(PRICE + "ravencoin&hashrate=3012500.0", "{\"rewardsInDay\":4,\"price_btc\":0.0001,\"price_usd\":0.1}");
        // balanceDivider 1e8 turns 250000000 into 2.5 for both balance and payout; 4 coins a day
        // at 0.0001 BTC and 0.1 USD give 0.0004 and 0.4.
        Wallet w = update(wallet(7, "RVN", 1, 1e8, 1));
        assertWorker(w, "rig1", 3e6, 3e6);
        assertWorker(w, "rig2", 12500, 12500);
        assertStats(w, 2.5, 4, 0.0004, 0.4, 1600000000000L, 2.5);
        assertEquals(EXT, w.getParam().getExtUrl());
    }

    @Test
    public void ajaxWallet() throws Exception {
        // With an empty coin, the currency RVN from the wallet response becomes the coin name;
        // each miner entry is named by its algo plus its one-based index, so x16r_1 at its
        // accepted 1000.
        api.answer(BASE + "api/walletEX?address=addr", "{\"currency\":\"RVN\",\"unpaid\":1.25,\"miners\":[{\"algo\":\"x16r\",\"accepted\":1000}]}")
                .answer(BASE + "ajax/last_earnings", "[[0,0,0,0,0.5,1600086400],[0,0,0,0,0.5,1600000000]]")
                .answer(PRICE + "ravencoin", "{\"price_btc\":0.0001,\"price_usd\":10}")
                .answer(BASE + "ajax/payout_list", "{\"payout\":[{\"time\":1600000000,\"amount\":0.7}]}");
        // The expected 10 coins a day convert at the looked-up prices: 10 * 0.0001 = 0.001 BTC and
        // 10 * 10 = 100 USD.
        Wallet w = update(wallet(8, "", 1, 1, 1));
        assertWorker(w, "x16r_1", 1000, 1000);
        assertStats(w, 1.25, 10, 0.001, 100, 1600000000000L, 0.7);
        assertEquals("RVN", w.getParam().getCoinName());
        // The last request made carries the XMLHttpRequest header and the form body wallet=addr.
        assertEquals("XMLHttpRequest", api.lastHeaders.get("x-requested-with"));
        assertEquals("wallet=addr", api.lastBody);
    }

    @Test
    public void zergPoolWallet() throws Exception {
        // The payout time here is already in milliseconds and is expected unchanged as
        // 1600000000000. Earnings come from an HTML table on a fixed host, with the amount in the
        // sixth cell and the time in the seventh cell's span title.
        api.answer(BASE + "walletEx?address=addr", "{\"currency\":\"BTC\",\"unpaid\":0.01,\"payouts\":[{\"time\":1600000000000,\"amount\":0.005}],"
                + "\"miners\":[{\"algo\":\"x16r\",\"accepted\":5000}]}")
                .answer("http://zergpool.com/site/user_earning_results?address=addr", "<table class=\"dataGrid3\"><tbody>"
                        + "<tr><td></td><td></td><td></td><td></td><td></td><td>0.5</td><td><span title=\"2020-09-14 12:00:00\">x</span></td></tr>"
                        + "<tr><td></td><td></td><td></td><td></td><td></td><td>0.5</td><td><span title=\"2020-09-13 12:00:00\">x</span></td></tr>"
                        + "</tbody></table>")
                .answer(PRICE + "bitcoin", "{\"price_btc\":0.5,\"price_usd\":20000}");
        Wallet w = update(wallet(9, "", 1, 1, 1));
        assertWorker(w, "x16r_1", 5000, 5000);
        // Currency BTC maps to the bitcoin slug; the expected 2e-6 coins a day convert at 0.5 BTC
        // and 20000 USD to 1e-6 and 0.04.
        assertStats(w, 0.01, 2e-6, 1e-6, 0.04, 1600000000000L, 0.005);
        assertEquals("bitcoin", w.getParam().getCoinSlug());
    }

    @Test
    public void timestamp() throws Exception {
        // The current time in seconds as lastBeat keeps rig1 fresh, while lastBeat 1000 makes
        // "old" stale.
        long now = System.currentTimeMillis() / 1000;
        api.answer(BASE + "addr", "{\"stats\":{\"balance\":2000000000},\"payments\":[{\"timestamp\":1600000000,\"amount\":1000000000}],"
                + "\"workers\":{\"rig1\":{\"lastBeat\":" + now + ",\"hr\":100,\"hr2\":90},\"old\":{\"lastBeat\":1000,\"hr\":5,\"hr2\":5}}}")
                .answer(PRICE + "ethereum+classic&hashrate=90.0", "{\"rewardsInDay\":1,\"price_btc\":0.001,\"price_usd\":5}");
        // Dividers of 1e9 turn the 2000000000 balance into 2 and the 1000000000 payout into 1; the
        // price lookup uses only rig1's hr2 of 90.
        Wallet w = update(wallet(10, "ETC", 1, 1e9, 1e9));
        // A worker not seen for two days is left out.
        assertEquals(1, w.getWorkers().size());
        assertWorker(w, "rig1", 100, 90);
        assertStats(w, 2, 1, 0.001, 5, 1600000000000L, 1);
        // The link gets the address; the address itself stays.
        assertEquals(EXT + "addr", w.getParam().getExtUrl());
        assertEquals("addr", w.getParam().getAddress());
    }

    @Test
    public void ravencoinHtml() throws Exception {
        // Balance is the second cell of the third dataGrid2 row, "12.5 RVN" read as 12.5. Miners
        // come from the second dataGrid2 table, with the name in the first cell and the hashrate
        // in the fifth cell's data attribute.
        api.answer(BASE + "wallet_results?address=addr", "<table class=\"dataGrid2\"><tbody><tr><td>a</td></tr><tr><td>b</td></tr>"
                + "<tr><td>Balance</td><td>12.5 RVN</td></tr></tbody></table>")
                .answer(BASE + "wallet_miners_results?address=addr", "<table class=\"dataGrid2\"><tbody><tr><td>x</td></tr></tbody></table>"
                        + "<table class=\"dataGrid2\"><tbody><tr><td>rig1</td><td></td><td></td><td></td><td data=\"1000\">1 KH</td></tr>"
                        + "<tr><td></td><td></td><td></td><td></td><td data=\"500\"></td></tr></tbody></table>")
                .answer(BASE + "user_earning_results?address=addr", "<table class=\"dataGrid2\"><tbody>"
                        + "<tr><td></td><td></td><td></td><td></td><td>1</td><td><span title=\"2020-09-14 12:00:00\">x</span></td></tr>"
                        + "<tr><td></td><td></td><td></td><td></td><td>1</td><td><span title=\"2020-09-13 12:00:00\">x</span></td></tr>"
                        + "</tbody></table>")
                .answer(PRICE + "ravencoin", "{\"price_btc\":0.0001,\"price_usd\":0.01}")
                .answer(BASE + "tx?address=addr", "<table class=\"dataGrid2\"><tbody>"
                        + "<tr><td></td><td><span title=\"2020-09-13 12:26:40\">x</span></td><td>5.5</td></tr></tbody></table>");
        // The nameless miner is expected as "2.RVN", and the payout row gives 1600000000000 ms and
        // 5.5; 20 coins a day give 0.002 BTC and 0.2 USD.
        Wallet w = update(wallet(11, "", 1, 1, 1));
        assertWorker(w, "rig1", 1000, 1000);
        assertWorker(w, "2.RVN", 500, 500);
        assertStats(w, 12.5, 20, 0.002, 0.2, 1600000000000L, 5.5);
        assertEquals(EXT + "addr", w.getParam().getExtUrl());
    }

    @Test
    public void addressStats() throws Exception {
        // Balance 100 and pendingIncome 50 both count toward unpaid: 150 / 100 = 1.5. The 500
        // payment over 100 gives 5, and hashrate 2 times hashDivider 1000 gives 2000.
        api.answer(BASE + "stats_address?address=addr", "{\"stats\":{\"balance\":100,\"pendingIncome\":50,\"workers\":{\"rig1\":{\"hashrate\":2}}},"
                + "\"pendingIncomes\":[\"a:300\",1600043200,\"b:200\",1600000000],\"payments\":[\"tx:500\",1600000000]}")
                .answer(BASE + "stats", "{\"coinPrice\":{\"coin-btc\":0.001,\"coin-usd\":2}}");
        // Prices come from the pool's own stats response rather than the price lookup: 10 coins a
        // day give 0.01 BTC and 20 USD.
        Wallet w = update(wallet(12, "ETC", 1000, 100, 100));
        assertWorker(w, "rig1", 2000, 2000);
        assertStats(w, 1.5, 10, 0.01, 20, 1600000000000L, 5);
        assertEquals("ethereum+classic", w.getParam().getCoinSlug());
    }

    @Test
    public void slushPool() throws Exception {
        // Worker keys are prefixed with the profile's username, which is stripped, and rig2 in
        // state OFF is dropped. Gh/s values scale by 1e9, so scoring 2 and 60-minute 1.5 give 2e9
        // and 1.5e9.
        api.answer(BASE + "profile/json/btc", "{\"username\":\"user\",\"btc\":{\"confirmed_reward\":0.1,\"unconfirmed_reward\":0.05}}")
                .answer(BASE + "workers/json/btc", "{\"btc\":{\"workers\":{"
                        + "\"user.rig1\":{\"state\":\"ok\",\"hash_rate_unit\":\"Gh/s\",\"hash_rate_scoring\":2,\"hash_rate_60m\":1.5},"
                        + "\"user.rig2\":{\"state\":\"OFF\",\"hash_rate_unit\":\"Gh/s\",\"hash_rate_scoring\":0,\"hash_rate_60m\":0}}}}")
                .answer(PRICE + "bitcoin&hashrate=1.5E9", "{\"rewardsInDay\":0.001,\"price_btc\":1,\"price_usd\":20000}");
        // Unpaid is confirmed 0.1 plus unconfirmed 0.05, and with no payout data paidAt and amount
        // stay 0. The address itself is sent as the SlushPool-Auth-Token header.
        Wallet w = update(wallet(13, "BTC", 1, 1, 1));
        assertEquals(1, w.getWorkers().size());
        assertWorker(w, "rig1", 2e9, 1.5e9);
        assertStats(w, 0.15, 0.001, 0.001, 20, 0, 0);
        assertEquals("addr", api.lastHeaders.get("SlushPool-Auth-Token"));
    }

    @Test
    public void puidPool() throws Exception {
        // puid 123 and coin btc are taken from the share link set as the address, and its
        // read_token becomes a Bearer header.
        String query = "&coin_type=btc&puid=123";
        api.answer(BASE + "worker?status=ACTIVE" + query + "&page=1", "{\"data\":{\"total_count\":1,"
                + "\"data\":[{\"worker_name\":\"rig1\",\"shares_unit\":\"T\",\"shares_15m\":1.5,\"shares_24h\":1.2}]}}")
                .answer(BASE + "payment/stats?" + query, "{\"data\":{\"balance\":50000000,\"today_estimate\":10000000}}")
                .answer(BASE + "payment/history?page=1" + query, "{\"data\":{\"data\":[{\"paid_at\":1600000000,\"amount\":20000000}]}}")
                .answer(PRICE + "bitcoin&hashrate=1.2E12", "{\"rewardsInDay\":0.002,\"price_btc\":1,\"price_usd\":20000}");
        // With dividers of 1e8, balance 50000000 plus today_estimate 10000000 gives 0.6 unpaid and
        // the 20000000 payout gives 0.2; T shares scale by 1e12.
        Wallet w = wallet(14, "", 1, 1e8, 1e8);
        w.getParam().setAddress("https://pool.example/my/123/btc?read_token=abc");
        update(w);
        // The 24-hour 1.2e12 is the hashrate sent to the price lookup, and 0.002 BTC a day at
        // 20000 USD gives 40.
        assertWorker(w, "rig1", 1.5e12, 1.2e12);
        assertStats(w, 0.6, 0.002, 0.002, 40, 1600000000000L, 0.2);
        assertEquals("BTC", w.getParam().getCoinName());
        assertEquals("Bearer abc", api.lastHeaders.get("Authorization"));
    }
}
