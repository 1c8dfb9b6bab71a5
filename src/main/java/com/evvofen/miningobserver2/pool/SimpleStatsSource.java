package com.evvofen.miningobserver2.pool;

import java.io.IOException;
import java.util.Collections;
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
 * Data source for a pool that reports miner stats and payments in one response.
 * Calculates earnings based on miner hashrate and coin price.
 * Extends {@link CoinCalculator}.
 */
public class SimpleStatsSource extends CoinCalculator {

    /**
     * The single response is fetched once in the constructor and holds stats and payments.
     */
    private final JSONObject response;
    /**
     * This is set only by getWorkers(), so calculateEarnings() passes 0 until getWorkers() has run.
     */
    private double hashrate = 0d;

    /**
     * Constructs a SimpleStatsSource.
     * Fetches initial miner data.
     *
     * @param apiClient The API client for network communications.
     * @param miner     The Wallet configuration for the miner.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    public SimpleStatsSource(ApiClient apiClient, Wallet miner) throws IOException, JSONException {
        super(apiClient, miner);

        // Only on the first run (last update 0) is the slug fetched and stored with setCoinSlug.
        if(miner.getLastUpdate() == 0L) {
            String slug = fetchCoinSlug(miner.getParam().getCoinName());
            miner.getParam().setCoinSlug(slug);
        }
        String response = apiClient.fetch(miner.getParam().getBaseUrl() + miner.getParam().getAddress());
        this.response = new JSONObject(response);
    }

    /**
     * Calculates potential daily reward based on miner's total hashrate and current network conditions.
     *
     * @return An {@link Earning} object containing coins, BTC, and USD per day.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Earning calculateEarnings() throws IOException, JSONException {

        return fetchRevenue(miner.getParam().getCoinSlug(), hashrate);
    }

    @Override
    public String getDashboardUrl() {
        return miner.getParam().getExtUrl();
    }

    /**
     * Retrieves details of the most recent payment from the pool's API.
     *
     * @return A {@link Payout} object with the timestamp and amount of the last payment.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Payout getLastPayout() throws JSONException {
        JSONArray paymentsArray = response.getJSONArray("payments");
        // The array is flat. Index 0 is a "…:amount" string and index 1 is the time in seconds,
        // and only this first pair is read.
        long timestamp = paymentsArray.getLong(1);
        double amount = Double.parseDouble(paymentsArray.getString(0).split(":")[1]) / miner.getParam().getCoinUnit();
        return new Payout(timestamp * 1000, amount);
    }

    /**
     * Returns the current balance from the pool's API, converted to human-readable units.
     *
     * @return The current balance in the specified coin unit.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public double getUnpaid() throws JSONException {
        JSONObject statsJson = response.getJSONObject("stats");
        return statsJson.optDouble("balance", 0d) / miner.getParam().getCoinUnit();
    }

    /**
     * Parses the miner's current hash rate.
     * Stores the parsed hash rate in `hashrate` for earnings calculation.
     *
     * @return List containing a single Worker object representing hash rate.
     * @throws JSONException If there's an issue parsing the hash rate string.
     */
    @Override
    public List<Worker> getWorkers() throws JSONException {
        // The value is expected as "<number> <unit>". The default "0 H" keeps two parts when the
        // field is missing. For example, "12.5 MH" gives 12,500,000.
        String[] parts = response.getJSONObject("stats").optString("hashrate", "0 H").split(" ");
        int multiplier = 1;
        // "K" is checked before "M" using contains. Any other unit leaves the multiplier at 1.
        if (parts[1].contains("K")) {
            multiplier = 1000;
        } else if (parts[1].contains("M")) {
            multiplier = 1000000;
        }
        // Parsing as a float keeps only about 7 significant digits before the value is widened to
        // double.
        double hashRate = Float.parseFloat(parts[0]) * multiplier;
        hashrate = hashRate;

        // The pool reports one combined rate, so it is returned as a single worker named
        // "default".
        return Collections.singletonList(new Worker("default", hashRate, 0, hashRate));
    }
}
