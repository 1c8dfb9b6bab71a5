package com.evvofen.miningobserver2.pool;

import java.io.IOException;
import java.util.ArrayList;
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
 * Data source for a pool that exposes workers, current statistics and payouts through a stats API.
 * Calculates earnings based on per-minute stats and provides the last payout.
 * Extends {@link CoinCalculator}.
 */
public class StatsApiSource extends CoinCalculator {
    /**
     * All three payloads are fetched once in the constructor, and the getters below only read
     * these cached objects without making network requests.
     */
    private final JSONArray workers; // Fetched from /{ADDRESS}/workers --> data
    private final JSONObject currentStats; // Fetched from /{ADDRESS}/currentStats --> data
    private final JSONArray payouts; // Fetched from /{ADDRESS}/payouts --> data

    /**
     * Constructs a new StatsApiSource, making network calls to the stats API
     * to gather workers, current stats, and payout history.
     *
     * @param apiClient The API client for network communications.
     * @param miner     The Wallet configuration for the miner.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    public StatsApiSource(ApiClient apiClient, Wallet miner) throws IOException, JSONException {
        super(apiClient, miner);
        // The base URL and address are joined with nothing in between, so the base URL must
        // already end with a separator.
        String pre = miner.getParam().getBaseUrl() + miner.getParam().getAddress();
        // Each response is unwrapped to its "data" member. If that member is missing,
        // JSONException is thrown and construction is aborted.
        workers = new JSONObject(apiClient.fetch(pre + "/workers")).getJSONArray("data");
        currentStats = new JSONObject(apiClient.fetch(pre + "/currentStats")).getJSONObject("data");
        payouts = new JSONObject(apiClient.fetch(pre + "/payouts")).getJSONArray("data");
    }

    /**
     * Calculates estimated earnings based on per-minute stats provided in `currentStats`.
     * Extrapolates these to daily rewards (1440 minutes in a day).
     *
     * @return An {@link Earning} object containing coins, BTC, and USD per day.
     */
    @Override
    public Earning calculateEarnings() {
        // Per-minute rates are multiplied by 1440 minutes per day, so 0.002 coinsPerMin becomes
        // 2.88 coins per day. A missing field counts as 0.
        double coinsDay = currentStats.optDouble("coinsPerMin", 0d) * 1440;
        double btcDay = currentStats.optDouble("btcPerMin", 0d) * 1440;
        double usdDay = currentStats.optDouble("usdPerMin", 0d) * 1440;
        return new Earning(coinsDay, btcDay, usdDay);
    }

    /**
     * Generates the main web UI URL for the miner's pool dashboard.
     *
     * @return The URL string for the dashboard.
     */
    @Override
    public String getDashboardUrl() {
        return miner.getParam().getExtUrl() + miner.getParam().getAddress() + "/dashboard";
    }

    /**
     * Retrieves details of the most recent payout from the payouts data, converting
     * timestamps and amounts to human-readable units. If no payouts exist, returns 0.
     *
     * @return A {@link Payout} object with the timestamp and amount of the last payout.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Payout getLastPayout() throws JSONException {
        Payout payout;
        if (payouts.length() > 0) {
            // Index 0 is treated as the most recent payout.
            JSONObject last = payouts.getJSONObject(0);
            // paidOn is in seconds. Multiplying by 1000 gives milliseconds, and a missing value
            // stays 0.
            long timestamp = last.optLong("paidOn", 0L) * 1000L;
            // The amount is scaled by getCoinUnit(), so 5000 with a unit of 1000 gives 5.
            double amount = last.optDouble("amount", 0d) / miner.getParam().getCoinUnit();
            payout = new Payout(timestamp, amount);
        } else {
            // An empty history yields a zero Payout instead of throwing.
            payout = new Payout(0L, 0d);
        }

        return payout;
    }


    /**
     * Returns the current unpaid balance from the current statistics, converted to human-readable units.
     *
     * @return The unpaid balance in the specified coin unit.
     */
    @Override
    public double getUnpaid() {
        // A missing "unpaid" counts as 0.
        return currentStats.optDouble("unpaid", 0d) / miner.getParam().getCoinUnit();
    }

    /**
     * Extracts and maps individual worker statistics from the workers data, including
     * reported and current hashrates, into a list of {@link Worker} objects.
     * If worker name is not provided, a default name is generated.
     * If reported hashrate is zero, it falls back to current hashrate.
     *
     * @return List of Worker objects with hashrate details.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public List<Worker> getWorkers() throws JSONException {
        List<Worker> res = new ArrayList<>();
        for (int i = 0; i < workers.length(); i++) {
            JSONObject w = workers.getJSONObject(i);
            // A missing worker name falls back to the coin name plus a 1-based index, so the
            // first worker becomes "<name>_1".
            String name = w.optString("worker", miner.getParam().getCoinName() + "_" + (i + 1));
            double reported = w.optDouble("reportedHashrate", 0d);
            // A reported hashrate that is 0 or missing is replaced by the current hashrate.
            if (reported == 0d) reported = w.optDouble("currentHashrate", 0d);
            // Hashrates are passed on without getHashrateUnit() scaling.
            double avgHashrate = w.optDouble("averageHashrate", 0d);
            res.add(new Worker(name, reported, 0d, avgHashrate));
        }

        return res;
    }
}
