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
 * Data source for a pool that exposes dashboard and payout data through a dedicated API.
 * Calculates earnings based on per-minute estimates and provides the last payout.
 * Extends {@link CoinCalculator}.
 */
public class DashboardSource extends CoinCalculator {
    /**
     * Both payloads are fetched once, in order. If either request or parse fails, construction is
     * aborted.
     */
    private final JSONObject dashboard; // from {BASE}/{ADDRESS}/dashboard --> data
    private final JSONObject payoutData; // from {BASE}/{ADDRESS}/dashboard/payouts --> data

    /**
     * Constructs a new DashboardSource, making network calls to the dedicated
     * dashboard API to get current stats and payout history.
     *
     * @param apiClient The API client for network communications.
     * @param miner     The Wallet configuration for the miner.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    public DashboardSource(ApiClient apiClient, Wallet miner) throws IOException, JSONException {
        super(apiClient, miner);

        // The base URL and address are joined with nothing in between.
        String pre = miner.getParam().getBaseUrl() + miner.getParam().getAddress();
        String response = apiClient.fetch(pre + "/dashboard");
        dashboard = new JSONObject(response).getJSONObject("data");
        response = apiClient.fetch(pre + "/dashboard/payouts");
        payoutData = new JSONObject(response).getJSONObject("data");
    }

    /**
     * Calculates estimated earnings based on per-minute estimates provided in the payout data.
     * Extrapolates these to daily rewards (1440 minutes in a day).
     *
     * @return An {@link Earning} object containing coins, BTC, and USD per day.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Earning calculateEarnings() throws JSONException {
        // Unlike the optDouble reads below, a missing "estimates" object throws JSONException.
        JSONObject estimates = payoutData.getJSONObject("estimates");
        // The rate is multiplied by 1440 minutes per day, so 0.5 usdPerMin becomes 720 per day.
        // Missing rates count as 0.
        double coinsDay = estimates.optDouble("coinsPerMin", 0d) * 1440;
        double btcDay = estimates.optDouble("btcPerMin", 0d) * 1440;
        double usdDay = estimates.optDouble("usdPerMin", 0d) * 1440;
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
        JSONArray payouts = payoutData.getJSONArray("payouts");
        Payout payout;
        if (payouts.length() > 0) {
            // The first entry is treated as the most recent payout.
            JSONObject lastPayout = payouts.getJSONObject(0);
            // paidOn is in seconds and is converted to milliseconds. A missing value stays 0.
            long timestamp = lastPayout.optLong("paidOn", 0L) * 1000L;;
            // The amount is scaled by getCoinUnit(), so 5000 with a unit of 1000 gives 5.
            double amount = lastPayout.optDouble("amount", 0d) / miner.getParam().getCoinUnit();
            payout = new Payout(timestamp, amount);
        } else {
            // An empty payouts array yields a zero Payout instead of throwing.
            payout = new Payout(0L, 0d);
        }

        return payout;
    }

    /**
     * Returns the current unpaid balance from the 'currentStatistics' within the dashboard data, converted to human-readable units.
     *
     * @return The unpaid balance in the specified coin unit.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public double getUnpaid() throws JSONException {
        // This optDouble has no default, so a missing "unpaid" gives NaN, and the division keeps
        // it NaN. A missing "currentStatistics" throws JSONException.
        return dashboard.getJSONObject("currentStatistics").optDouble("unpaid") / miner.getParam().getCoinUnit();
    }

    /**
     * Extracts and maps individual worker statistics from the `workers` array within the dashboard data,
     * prioritizing reported hashrate over current if present.
     *
     * @return List of Worker objects with hashrate details.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public List<Worker> getWorkers() throws JSONException {
        JSONArray workers = dashboard.getJSONArray("workers");
        List<Worker> res = new ArrayList<>();
        for (int i = 0; i < workers.length(); i++) {
            JSONObject w = workers.getJSONObject(i);
            // A missing name falls back to the coin name plus a 1-based index, e.g. "<name>_2".
            String name = w.optString("worker", miner.getParam().getCoinName() + "_" + (i + 1));
            double hashrate = w.optDouble("reportedHashrate", 0d);
            // No reported hashrate, fall back to current
            if (hashrate == 0d) hashrate = w.optDouble("currentHashrate", 0d);
            // The same value fills both the current and the average hashrate slots.
            res.add(new Worker(name, hashrate, 0d, hashrate));
        }

        return res;
    }
}
