/*
 * Talks to a pool whose worker and payment API is scoped by a puid and a coin type and authorised
 * with a read token, all three cut out of the wallet address string. The constructor parses the
 * address once into a shared query suffix and an Authorization header, which every later POST
 * reuses. getWorkers pages through active workers and adds each one's 24-hour hashrate to
 * totalHashrate, and calculateEarnings hands that sum to fetchRevenue. Payout and balance values
 * are divided by the wallet's payout or coin unit before being returned.
 */
package com.evvofen.miningobserver2.pool;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Pool source authorised by a Bearer read_token embedded in the wallet URL.
 *
 * <p>The wallet URL pattern is like
 * {@code .../my/{puid}/{coin_type}?read_token=...}. We extract the puid,
 * coin type and the read_token from the URL and call the worker / payment
 * API endpoints with those params.
 */
public class PuidPoolSource extends CoinCalculator {

    private final Map<String, String> headers = new HashMap<>();
    private final String baseUrl;
    private final String query;
    /**
     * Sum of shares_24h over the workers seen by getWorkers; calculateEarnings reads it, so getWorkers
     * must run first, and each further call adds the same workers again.
     */
    private double totalHashrate = 0;

    public PuidPoolSource(ApiClient api, Wallet Wallet) throws IOException, JSONException {
        super(api, Wallet);

        // Example: an address ending in /my/123/btc?read_token=XYZ yields path
        // 123/btc?read_token=XYZ, then puid 123, coin type btc and token XYZ. An address with no
        // slash after the puid, or no question mark after the coin type, makes substring throw.
        String path = Wallet.getParam().getAddress().replaceAll("^.*/my/", "");
        String puid = path.substring(0, path.indexOf("/"));
        path = path.substring(puid.length() + 1);

        String coinType = path.substring(0, path.indexOf("?"));
        String readToken = path.replaceAll("^.*read_token=", "");

        this.baseUrl = Wallet.getParam().getBaseUrl();
        // Every request URL gets this suffix appended, so the puid and coin type are never passed
        // again.
        this.query = "&coin_type=" + coinType + "&puid=" + puid;
        this.headers.put("Authorization", "Bearer " + readToken);

        if (Wallet.getLastUpdate() == 0) {
            // The coin name is the upper-cased coin type, while the slug lookup gets the type as
            // written in the address.
            Wallet.getParam().setCoinName(coinType.toUpperCase());
            Wallet.getParam().setCoinSlug(fetchCoinSlug(coinType));
        }
    }

    /** Resolves K/M/G/T shares_unit suffixes to a multiplier. */
    private long unitMultiplier(String unit) {
        if (unit.equalsIgnoreCase("T")) return 1000000000000L;
        if (unit.equalsIgnoreCase("G")) return 1000000000L;
        if (unit.equalsIgnoreCase("M")) return 1000000L;
        if (unit.equalsIgnoreCase("K")) return 1000L;
        // Matching ignores case, and an empty or unknown unit leaves the value unscaled.
        return 1L;
    }

    @Override
    public Earning calculateEarnings() throws IOException, JSONException {
        return fetchRevenue(miner.getParam().getCoinSlug(), totalHashrate);
    }

    @Override
    public String getDashboardUrl() {
        return miner.getParam().getBaseUrl();
    }

    @Override
    public Payout getLastPayout() throws IOException, JSONException {
        JSONObject result = new JSONObject(apiClient.postForm(baseUrl + "payment/history?page=1" + query, headers));
        // Only the first entry of the first history page is read; an empty list throws
        // JSONException.
        JSONObject data = result.getJSONObject("data").getJSONArray("data").getJSONObject(0);

        // Prefer paid_at, falling back to created_at.
        long lastPayoutDate = 1000L * data.optLong("paid_at", data.optLong("created_at", 0));
        // The amount is divided by the wallet's payout unit, while the date becomes 0 when neither
        // paid_at nor created_at is present.
        double lastPayoutAmount = data.getDouble("amount") / miner.getParam().getPayoutUnit();
        return new Payout(lastPayoutDate, lastPayoutAmount);
    }

    @Override
    public double getUnpaid() throws IOException, JSONException {
        JSONObject result = new JSONObject(apiClient.postForm(baseUrl + "payment/stats?" + query, headers));
        JSONObject data = result.getJSONObject("data");

        // The settled balance and today's estimate are added, each counting as 0 when missing, and
        // the sum is divided by the coin unit.
        double unpaid = data.optDouble("balance", 0) + data.optDouble("today_estimate", 0);
        return unpaid / miner.getParam().getCoinUnit();
    }

    @Override
    public List<Worker> getWorkers() throws IOException, JSONException {
        List<Worker> workers = new ArrayList<>();
        // Pages are taken to hold 200 workers each, and only the first page's total_count decides
        // how many pages are fetched.
        int rows = 200;
        int pages = 1;

        for (int page = 1; page <= pages; page++) {
            JSONObject result = new JSONObject(apiClient.postForm(baseUrl + "worker?status=ACTIVE" + query + "&page=" + page, headers));
            JSONObject data = result.getJSONObject("data");

            if (page == 1) {
                int count = data.getInt("total_count");
                if (count > rows) {
                    // Rounds up: a total of 450 gives 2.25 and so 3 pages, while 200 or fewer
                    // keeps a single page.
                    pages = BigDecimal.valueOf((double) count / rows).setScale(0, RoundingMode.UP).intValue();
                }
            }

            JSONArray array = data.getJSONArray("data");
            for (int j = 0; j < array.length(); j++) {
                JSONObject worker = array.getJSONObject(j);

                String name = worker.getString("worker_name");
                long multiplier = unitMultiplier(worker.getString("shares_unit"));

                // Both share figures are scaled by the same unit, so 2.5 with unit G becomes
                // 2.5e9; only the 24-hour figure is added to the total.
                double hashrate = worker.getDouble("shares_15m") * multiplier;
                double avgHashrate = worker.getDouble("shares_24h") * multiplier;
                totalHashrate += avgHashrate;

                Worker item = new Worker(name, hashrate, 0, avgHashrate);
                workers.add(item);
            }
        }
        return workers;
    }
}
