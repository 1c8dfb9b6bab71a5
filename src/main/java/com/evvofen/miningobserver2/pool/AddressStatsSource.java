package com.evvofen.miningobserver2.pool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.v.miningobserver2.data.api.CoinCalculator;
import com.evvofen.v.miningobserver2.model.Earning;
import com.evvofen.v.miningobserver2.model.Payout;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;

/**
 * Data source for a pool that reports address statistics, payments and pending incomes in one response.
 * Calculates estimated earnings based on pending incomes and provides the last payment.
 * Parses worker data.
 * Extends {@link CoinCalculator}.
 */
public class AddressStatsSource extends CoinCalculator {
    /**
     * One response holds stats, payments and pendingIncomes. It is fetched once in the
     * constructor.
     */
    private final JSONObject response; // Fetched from /stats_address?address=... --> root object

    /**
     * Constructs a new AddressStatsSource, making a network call to fetch address-specific stats.
     *
     * @param apiClient The API client for network communications.
     * @param miner     The Wallet configuration for the miner.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    public AddressStatsSource(ApiClient apiClient, Wallet miner) throws IOException, JSONException {
        super(apiClient, miner);

        // Only on the first run (last update 0) is the slug fetched and stored with setCoinSlug.
        if(miner.getLastUpdate() == 0L) {
            String slug = fetchCoinSlug(miner.getParam().getCoinName());
            miner.getParam().setCoinSlug(slug);
        }
        // The base URL and "stats_address" are joined with nothing in between. The address is
        // passed as a query parameter.
        String raw = apiClient.fetch(miner.getParam().getBaseUrl() + "stats_address?address=" + miner.getParam().getAddress());
        response = new JSONObject(raw);
    }

    /**
     * Calculates estimated daily earnings based on the 'pendingIncomes' array.
     * Calculates BTC and USD values using global stats.
     *
     * @return An {@link Earning} object containing coins, BTC, and USD per day.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Earning calculateEarnings() throws IOException, JSONException {
        // This is a flat array of pairs. Each even index holds a colon-separated string whose
        // second field is the amount, and the following odd index holds the time in seconds.
        JSONArray paid = response.getJSONArray("pendingIncomes");
        // Use up to the last 10 pending incomes (value/time pairs)
        int pendingSize = (paid.length() / 2) < 10 ? paid.length() / 2 : 10;
        // Index 1 is the newest time, and index pendingSize*2-1 is the oldest time used, so
        // entries run newest first. With 24 elements there are 12 pairs and 10 are used, with
        // times read at indices 1 and 19.
        long timePaidLast = paid.getLong(1);
        long timePaidFirst = paid.getLong(pendingSize * 2 - 1);
        double totalPaid = 0d;
        for (int i = 0; i < pendingSize * 2; i+=2) {
            // Only the amount strings at even indices are summed.
            totalPaid += Double.parseDouble(paid.getString(i).split(":")[1]);
        }
        // The summed amount is scaled from the observed span to 86400 seconds. For example, a
        // total of 500 with payout unit 100 over 43,200 s gives 5 × 2 = 10 coins per day.
        double coinPaid = totalPaid / miner.getParam().getPayoutUnit() * (86400d / (timePaidLast - timePaidFirst));
        // Prices come from a second request that is made on every call.
        JSONObject prices = new JSONObject(apiClient.fetch(miner.getParam().getBaseUrl() + "stats")).getJSONObject("coinPrice");
        double btcCours = coinPaid  * prices.getDouble("coin-btc");
        double usdCours = coinPaid  * prices.getDouble("coin-usd");

        return new Earning(coinPaid, btcCours, usdCours);
    }

    /**
     * Generates the main web UI URL for the miner's pool dashboard.
     *
     * @return The URL string for the coin name dashboard.
     */
    @Override
    public String getDashboardUrl() {
        return miner.getParam().getExtUrl();
    }

    /**
     * Retrieves details of the most recent payment from the `payments` array.
     *
     * @return A {@link Payout} object with the timestamp and amount of the last payment.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Payout getLastPayout() throws JSONException {
        JSONArray payments = response.getJSONArray("payments");
        // Payments use the same pair layout: index 0 is the "…:amount" string and index 1 is the
        // time in seconds. Only the first pair is read.
        long timestamp = payments.getLong(1);
        // The amount is divided by getPayoutUnit(), whereas getUnpaid() divides by
        // getCoinUnit().
        double amount = Double.parseDouble(payments.getString(0).split(":")[1]) / miner.getParam().getPayoutUnit();
        return new Payout(timestamp * 1000L, amount);
    }

    /**
     * Returns the current balance including pending income from the 'stats' data, converted to human-readable units.
     *
     * @return The combined balance and pending income.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public double getUnpaid() throws JSONException {
        JSONObject stats = response.getJSONObject("stats");
        // A missing "balance" or "pendingIncome" counts as 0.
        return (stats.optDouble("balance", 0d) + stats.optDouble("pendingIncome", 0d)) / miner.getParam().getCoinUnit();
    }

    /**
     * Extracts and populates individual worker statistics from the 'workers' object within the 'stats' data.
     * The worker's hashrate is used for both its current and average values.
     *
     * @return List of Worker objects with hashrate details.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public List<Worker> getWorkers() throws JSONException {
        List<Worker> res = new ArrayList<>();
        JSONObject miners = response.getJSONObject("stats")
                .getJSONObject("workers");
        // The keys of the workers object are the worker names, and list order follows whatever
        // keys() yields.
        Iterator<String> iter = miners.keys();
        while (iter.hasNext()) {
            String name = iter.next();
            double h = miners.getJSONObject(name).getDouble("hashrate");
            // The value is multiplied by getHashrateUnit(), and the same result fills both the
            // current and average slots.
            h = h * miner.getParam().getHashrateUnit();
            res.add(new Worker(name, h, 0d, h));
        }

        return res;
    }
}
