package com.evvofen.miningobserver2.pool;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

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
 * Data source for a pool that reports payout history, workers and balance in a single response.
 * Calculates total earnings based on per-worker hashrates and coin price.
 * Extends {@link CoinCalculator}.
 */
public class HistorySource extends CoinCalculator {
    /**
     * A single response holds payout_history, workers and balance. It is fetched once here and
     * only read afterwards.
     */
    private final JSONObject data; // Fetched from /{ADDRESS} --> direct JSON object
    /**
     * This is filled only by getWorkers(), so calculateEarnings() sees 0 until getWorkers() has run.
     */
    private double totalEarned = 0d; // Sum of all worker's hashrate for total earnings

    /**
     * Constructs a new HistorySource, making a network call to fetch main pool data.
     *
     * @param apiClient The API client for network communications.
     * @param miner     The Wallet configuration for the miner.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    public HistorySource(ApiClient apiClient, Wallet miner) throws IOException, JSONException {
        super(apiClient, miner);

        // A last-update time of 0 marks the first run. Only then is the slug fetched and stored
        // with setCoinSlug, so later runs skip this request.
        if(miner.getLastUpdate() == 0L) {
            String slug = fetchCoinSlug(miner.getParam().getCoinName());
            miner.getParam().setCoinSlug(slug);
        }
        String response = apiClient.fetch(miner.getParam().getBaseUrl() + miner.getParam().getAddress());
        data = new JSONObject(response);
    }

    /**
     * Calculates estimated daily earnings by fetching current fiat reward
     * based on the sum of all workers' average hashrates.
     *
     * @return An {@link Earning} object containing coins, BTC, and USD per day.
     * @throws IOException   If a network error occurs.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Earning calculateEarnings() throws IOException, JSONException {
        // Uses the average-hashrate sum that getWorkers() gathered.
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
     * Retrieves details of the second-to-last payout from the 'payout_history' array
     * in the fetched pool data, or the only one if there is just one.
     *
     * @return A {@link Payout} object with the timestamp and amount of the selected payout.
     * @throws ParseException If timestamp parsing fails.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public Payout getLastPayout() throws ParseException, JSONException {
        JSONArray payoutHistory = data.getJSONArray("payout_history");

        // Select the second last payout when there is more than one
        int payoutIndex = (payoutHistory.length() > 1) ? 2 : 1;

        // With 5 entries this reads index 3 (second to last), and with 1 entry it reads index 0.
        // An empty history gives index -1, and getJSONArray throws JSONException.
        JSONArray lastPayout = payoutHistory.getJSONArray(payoutHistory.length() - payoutIndex);

        // ISO 8601 format for timestamp parsing
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        // The pattern treats 'Z' as a literal, so the zone must be set here. Without it, the
        // string would be read in the default zone. The formatter stays local because
        // SimpleDateFormat is not thread-safe.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Each entry is an array: index 0 is the timestamp string and index 2 is the amount, which
        // is used without unit scaling.
        long timestamp = sdf.parse(lastPayout.optString(0)).getTime();
        double amount = lastPayout.optDouble(2, 0d);

        return new Payout(timestamp, amount);
    }

    /**
     * Returns the current balance from the 'balance' field.
     *
     * @return The balance.
     */
    @Override
    public double getUnpaid() {
        // The balance is returned without getCoinUnit() scaling, and a missing value gives 0.
        return data.optDouble("balance", 0d);
    }

    /**
     * Extracts and maps individual worker statistics from the main data, including
     * converted hashrates, into a list of {@link Worker} objects.
     * This method also populates `totalEarned` for earnings calculation.
     *
     * @return List of Worker objects with hashrate details.
     * @throws JSONException If a JSON parsing error occurs.
     */
    @Override
    public List<Worker> getWorkers() throws JSONException {
        List<Worker> workers = new ArrayList<>();

        JSONArray workersArray = data.getJSONArray("workers");
        for (int i = 0; i < workersArray.length(); i++) {
            JSONArray w = workersArray.getJSONArray(i);
            String name = w.getString(0);
            // An empty name becomes the 1-based position, so the third worker is named "3".
            if (name.isEmpty()) name = String.valueOf(i + 1); // Assign default name if empty
            // Worker rows are arrays. Index 1 is used unscaled as the current hashrate, and index
            // 4 is divided by getHashrateUnit() to give the average.
            double hashrate = w.getDouble(1);
            double avgHashrate = w.getDouble(4) / miner.getParam().getHashrateUnit();
            // Summed for calculateEarnings()
            totalEarned += avgHashrate;

            workers.add(new Worker(name, hashrate, 0d, avgHashrate));
        }

        return workers;
    }
}
