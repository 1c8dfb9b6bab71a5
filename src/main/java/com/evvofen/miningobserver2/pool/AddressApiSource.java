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
 * Data source for a pool that exposes stats, payments and workers per address.
 * Calculates earnings based on total hashrate and fetches current fiat reward.
 * Extends {@link CoinCalculator}.
 */
public class AddressApiSource extends CoinCalculator {
    /**
     * This is filled only by getWorkers(), so calculateEarnings() passes 0 until getWorkers() has run.
     */
    private double totalEarned = 0d; // Sum of all worker hashrates for total earnings

    /**
     * Constructs a new AddressApiSource.
     * If the miner has not been updated before, it fetches the coin slug and stores it in the parameters.
     *
     * @param apiClient The API client for network communications.
     * @param miner     The Wallet configuration for the miner.
     * @throws IOException   If a network error occurs during coin slug fetching.
     * @throws JSONException If a JSON parsing error occurs during coin slug fetching.
     */
    public AddressApiSource(ApiClient apiClient, Wallet miner) throws IOException, JSONException {
        super(apiClient, miner);
        // Only on the first run (last update 0) is the slug fetched. The constructor fetches
        // nothing else, so every getter makes its own request on each call.
        if(miner.getLastUpdate() == 0L) {
            String slug = fetchCoinSlug(miner.getParam().getCoinName());
            miner.getParam().setCoinSlug(slug);
        }
    }

    /**
     * Calculates the estimated daily reward by fetching the current fiat value
     * based on the sum of all workers' hashrates.
     *
     * @return An {@link Earning} object containing coins, BTC, and USD per day.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Earning calculateEarnings() throws IOException, JSONException {
        return fetchRevenue(miner.getParam().getCoinSlug(), totalEarned);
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
     * Retrieves details of the most recent payment from the pool's API.
     *
     * @return A {@link Payout} object with the timestamp and amount of the last payment.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Payout getLastPayout() throws IOException, JSONException {
        // A new request is made on every call. The base URL is joined to "payments" with nothing
        // in between.
        JSONObject response = new JSONObject(apiClient.fetch(miner.getParam().getBaseUrl() + "payments" + "?address=" + miner.getParam().getAddress()));
        // The first entry is split on ":". Field 0 is seconds and field 2 is the amount. For
        // example, "100:abc:2500" with coin unit 1000 gives 100,000 ms and 2.5.
        String[] lastPayment = response.getJSONArray("payments").getString(0).split(":");
        long timestamp = Long.parseLong(lastPayment[0]) * 1000L;
        double amount = Double.parseDouble(lastPayment[2]) / miner.getParam().getCoinUnit();

        return new Payout(timestamp, amount);
    }

    /**
     * Returns the current balance from the pool's API, converted to human-readable units.
     * @return The current balance in the specified coin unit.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public double getUnpaid() throws IOException, JSONException {
        // A new request is made on every call. A missing "balance" throws JSONException.
        return new JSONObject(apiClient.fetch(miner.getParam().getBaseUrl() + "stats" + "?address="+miner.getParam().getAddress())).getDouble("balance") /
                miner.getParam().getCoinUnit();
    }

    /**
     * Fetches and maps individual worker statistics from the 'workers' endpoint
     * into a list of {@link Worker} objects.
     * This method also populates `totalEarned` for subsequent earnings calculation.
     *
     * @return List of Worker objects with hashrate details.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public List<Worker> getWorkers() throws IOException, JSONException {
        List<Worker> res = new ArrayList<>();
        JSONArray w = new JSONArray(apiClient.fetch(miner.getParam().getBaseUrl() + "workers" + "?address="+miner.getParam().getAddress()));
        for (int i=0; i<w.length(); i++) {
            JSONObject o = w.getJSONObject(i);
            // optString without a default returns "" for a missing name, so the check below covers
            // both missing and empty names.
            String name = o.optString("name");
            if(name.isEmpty()) {
                // The fallback is the 1-based position, so the first worker is named "1".
                name = String.valueOf(i+1);
            }
            // "hashrate" is required and used unscaled for both the current and average slots.
            res.add(new Worker(name,
                    /*last reported*/ o.getDouble("hashrate"),
                    0d,
                    /*last reported*/ o.getDouble("hashrate")));
            // Use latest hashrate for calculateEarnings()
            totalEarned += o.getDouble("hashrate");
        }

        return res;
    }
}
