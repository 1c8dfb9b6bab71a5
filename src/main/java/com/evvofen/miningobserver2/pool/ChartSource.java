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
 * Data source for a pool that exposes chart statistics and payments through separate endpoints.
 * Calculates total earnings based on worker hashrates and provides the last payment.
 * Extends {@link CoinCalculator}.
 */
public class ChartSource extends CoinCalculator {
    /**
     * The root object is read for "revenue" and "collectiveWorkers". It is fetched once in the
     * constructor.
     */
    private final JSONObject stats; // Fetched from /ADDRESS/stats?chart=... --> root object
    /**
     * This endpoint answers with a bare array, so it is parsed directly as a JSONArray. Only the
     * first of up to 15 entries is used.
     */
    private final JSONArray payments; // Fetched from /ADDRESS/payments?limit=... --> direct JSON array
    /**
     * This is the sum of 24-hour average hashrates. It is filled only by getWorkers(), so it is 0
     * until that method has run.
     */
    private double totalPaid = 0d; // Sum of all worker's hashrate for total earnings

    /**
     * Constructs a new ChartSource, making network calls to fetch main statistics
     * and payment history.
     *
     * @param apiClient The API client for network communications.
     * @param miner     The Wallet configuration for the miner.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    public ChartSource(ApiClient apiClient, Wallet miner) throws IOException, JSONException {
        super(apiClient, miner);

        // Only on the first run (last update 0) is the slug fetched and stored with setCoinSlug.
        if(miner.getLastUpdate() == 0L) {
            String slug = fetchCoinSlug(miner.getParam().getCoinName());
            miner.getParam().setCoinSlug(slug);
        }
        String response = apiClient.fetch(miner.getParam().getBaseUrl() + miner.getParam().getAddress() +
                "/stats?chart=total&inactivityThreshold=10&order=name&period=daily&poolType=false&workers=true");
        stats = new JSONObject(response);
        response = apiClient.fetch(miner.getParam().getBaseUrl() + miner.getParam().getAddress()+"/payments?limit=15&page=0");
        payments = new JSONArray(response);
    }

    /**
     * Calculates estimated daily earnings by fetching current fiat reward
     * based on the sum of all workers' 24-hour average hashrates.
     *
     * @return An {@link Earning} object containing coins, BTC, and USD per day.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Earning calculateEarnings() throws IOException, JSONException {
        // Uses the 24-hour average sum gathered by getWorkers().
        return fetchRevenue(miner.getParam().getCoinSlug(), totalPaid);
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
     * Retrieves details of the most recent payment from the payments array.
     *
     * @return A {@link Payout} object with the timestamp and amount of the last payment.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Payout getLastPayout() throws JSONException {
        // The first element is treated as the most recent payment. An empty array throws
        // JSONException.
        JSONObject lastPayout = payments.getJSONObject(0);
        // ts is required and is in seconds. Unlike amount, which defaults to 0, a missing ts
        // throws.
        long timestamp = lastPayout.getLong("ts") * 1000L;
        double amount = lastPayout.optDouble("amount", 0d) / miner.getParam().getCoinUnit();
        return new Payout(timestamp, amount);
    }

    /**
     * Returns the current confirmed balance from the 'revenue' data, converted to human-readable units.
     *
     * @return The confirmed balance in the specified coin unit.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public double getUnpaid() throws JSONException {
        // A missing "revenue" object throws, while a missing confirmedBalance gives 0.
        return stats.getJSONObject("revenue").optDouble("confirmedBalance", 0d) / miner.getParam().getCoinUnit();
    }

    /**
     * Extracts and maps individual worker statistics from the 'collectiveWorkers' array,
     * including converted hashrates, into a list of {@link Worker} objects.
     * This method also calculates `totalPaid` for earnings calculation.
     *
     * @return List of Worker objects with hashrate details.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public List<Worker> getWorkers() throws JSONException {
        List<Worker> workerList = new ArrayList<>();

        JSONArray workers = stats.getJSONArray("collectiveWorkers");
        for (int i = 0; i < workers.length(); i++) {
            JSONObject w = workers.getJSONObject(i);
            // The name and both hashrates are required, so a worker missing any of them throws
            // JSONException.
            String name = w.getString("name");
            // Both hashrates are divided by getHashrateUnit(), so 2,000,000 with a unit of
            // 1,000,000 gives 2.
            double hashrate = w.getDouble("hashRate") / miner.getParam().getHashrateUnit();
            // Avg 24 hour hashrate
            double avgHashrate = w.getDouble("avg24hashRate") / miner.getParam().getHashrateUnit();
            // Use 24-hour hashrate for calculateEarnings()
            workerList.add(new Worker(name, hashrate, 0d, avgHashrate));
            totalPaid += avgHashrate;
        }

        return workerList;
    }
}
