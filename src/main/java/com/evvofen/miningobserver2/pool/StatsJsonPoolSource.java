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
 * "StatsJson" backend. The balance, the payments and the per-worker stats
 * all live in one JSON object: {@code stats.balance}, {@code payments}
 * (an entry {@code "tx:amount"} followed by its timestamp) and
 * {@code perWorkerStats} (entries with {@code workerId} and a
 * {@code hashrate} such as {@code "0 H"}).
 */
public class StatsJsonPoolSource extends CoinCalculator {

    /**
     * One JSON response, fetched once in the constructor, serves every method.
     */
    private final JSONObject response;
    /**
     * Sum of worker hashrates from getWorkers; calculateEarnings reads it, so getWorkers must run
     * first, and a second call doubles it.
     */
    private double totalHashrate = 0;

    public StatsJsonPoolSource(ApiClient api, Wallet wallet) throws IOException, JSONException {
        super(api, wallet);

        if (wallet.getLastUpdate() == 0) {
            wallet.getParam().setCoinSlug(fetchCoinSlug(wallet.getParam().getCoinName()));
        }

        // The URL is the base URL with the address appended directly, with no separator added.
        response = new JSONObject(api.fetch(wallet.getParam().getBaseUrl() + wallet.getParam().getAddress()));
    }

    @Override
    public Earning calculateEarnings() throws IOException, JSONException {
        return fetchRevenue(miner.getParam().getCoinSlug(), totalHashrate);
    }

    @Override
    public String getDashboardUrl() {
        return miner.getParam().getExtUrl();
    }

    @Override
    public Payout getLastPayout() throws JSONException {
        JSONArray payments = response.getJSONArray("payments");
        // Element 1 is the first payment's timestamp in seconds, turned into milliseconds.
        long lastPayoutDate = 1000L * payments.getLong(1);

        // Element 0 is "tx:amount", e.g. "abc:250000000" gives the raw amount 250000000 before the
        // divisor is applied.
        String[] paymentAmounts = payments.getString(0).split(":");
        double lastPayoutAmount = Double.parseDouble(paymentAmounts[1]) / miner.getParam().getCoinUnit();

        return new Payout(lastPayoutDate, lastPayoutAmount);
    }

    @Override
    public double getUnpaid() throws JSONException {
        double unpaid = response.getJSONObject("stats").optDouble("balance", 0);
        return unpaid / miner.getParam().getCoinUnit();
    }

    @Override
    public List<Worker> getWorkers() throws JSONException {
        List<Worker> result = new ArrayList<>();
        JSONArray array = response.getJSONArray("perWorkerStats");

        for (int i = 0; i < array.length(); ++i) {
            JSONObject worker = array.getJSONObject(i);

            String name = worker.getString("workerId");
            // A missing hashrate counts as "0 H", giving 0; a value with no space makes
            // hashrateSplit[1] throw.
            String[] hashrateSplit = worker.optString("hashrate", "0 H").split(" ");

            int multiplier = 1;
            // K is checked before M, e.g. "12.5 KH" gives 12500 and "3 MH" gives 3000000; other
            // units keep a factor of 1.
            if (hashrateSplit[1].contains("K")) {
                multiplier = 1000;
            } else if (hashrateSplit[1].contains("M")) {
                multiplier = 1000000;
            }

            double hashrate = Float.parseFloat(hashrateSplit[0]) * multiplier;
            double avgHashrate = hashrate;
            totalHashrate += avgHashrate;

            Worker item = new Worker(name, hashrate, 0, avgHashrate);
            result.add(item);
        }
        return result;
    }
}
