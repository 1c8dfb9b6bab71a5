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
 * Data source for a pool that exposes user profile, approximated earnings and payment history.
 * Provides daily earnings and worker statistics.
 * Extends {@link CoinCalculator}.
 */
public class UserSource extends CoinCalculator {
    /**
     * All three payloads are fetched once in the constructor, and the getters only read them.
     */
    private final JSONObject user; // Fetched from /user/{ADDRESS} --> data
    private final JSONObject earnings; // Fetched from /approximated_earnings/{24H_HASHRATE} --> data
    private final JSONArray payments; // Fetched from /payments/{ADDRESS} --> data

    /**
     * Constructs a UserSource, making multiple network calls to fetch user data,
     * approximated earnings, and payment history.
     *
     * @param apiClient The API client for network communications.
     * @param miner     The Wallet configuration for the miner.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    public UserSource(ApiClient apiClient, Wallet miner) throws IOException, JSONException {
        super(apiClient, miner);

        String base = miner.getParam().getBaseUrl();
        String address = miner.getParam().getAddress();

        // Order matters here because the earnings URL embeds the 24-hour hashrate read from this
        // payload.
        user = new JSONObject(apiClient.fetch(base + "user/" + address)).getJSONObject("data");
        // A missing h24 requests estimates for "0". A missing avgHashrate object throws
        // JSONException.
        String hash = user.getJSONObject("avgHashrate").optString("h24", "0");
        earnings = new JSONObject(apiClient.fetch(base + "approximated_earnings/" + hash)).getJSONObject("data");
        payments = new JSONObject(apiClient.fetch(base + "payments/" + address)).getJSONArray("data");
    }

    /**
     * Reads estimated daily earnings from the `approximated_earnings` data.
     *
     * @return An {@link Earning} object containing coins, BTC, and USD per day.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Earning calculateEarnings() throws JSONException {
        // A missing "day" object throws, while missing amounts inside it count as 0.
        JSONObject day = earnings.getJSONObject("day");
        double coins = day.optDouble("coins", 0d);
        double btc = day.optDouble("bitcoins", 0d);
        double usd = day.optDouble("dollars", 0d);
        return new Earning(coins, btc, usd);
    }

    /**
     * Generates the main web UI URL for the miner's pool dashboard.
     *
     * @return The URL string for the dashboard.
     */
    @Override
    public String getDashboardUrl() {
        return miner.getParam().getExtUrl() + miner.getParam().getAddress();
    }

    /**
     * Retrieves details of the most recent payment from the payments array.
     *
     * @return A {@link Payout} object with the timestamp and amount of the last payment.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Payout getLastPayout() throws JSONException {
        // The first entry is treated as the most recent payment. An empty array throws
        // JSONException.
        JSONObject response = payments.getJSONObject(0);
        long ts = response.getLong("date") * 1000L;
        // The amount is used without getCoinUnit() scaling.
        double amt = response.optDouble("amount", 0d);
        return new Payout(ts, amt);
    }

    /**
     * Returns the current balance taken directly from the user's profile data.
     *
     * @return The balance.
     */
    @Override
    public double getUnpaid() {
        // The balance is used without unit scaling, and a missing value gives 0.
        return user.optDouble("balance", 0d);
    }

    /**
     * Parses individual worker statistics from the user profile,
     * including current and 24-hour hashrates.
     *
     * @return List of Worker objects with hashrate details.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public List<Worker> getWorkers() throws JSONException {
        List<Worker> res = new ArrayList<>();
        JSONArray workersArray = user.getJSONArray("workers");
        for (int i=0; i<workersArray.length(); i++) {
            JSONObject obj = workersArray.getJSONObject(i);
            // A missing id falls back to the 0-based position, so the first worker is named "0".
            String id = obj.optString("id", String.valueOf(i));
            // Both hashrates are multiplied by getHashrateUnit(), and missing values count as 0.
            double hashrate = obj.optDouble("hashrate", 0d) * miner.getParam().getHashrateUnit();
            double avgHashrate = obj.optDouble("h24", 0d) * miner.getParam().getHashrateUnit();
            res.add(new Worker(id, hashrate, 0d, avgHashrate));
        }

        return res;
    }
}
