package com.evvofen.miningobserver2.pool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.v.miningobserver2.data.api.CoinCalculator;
import com.evvofen.v.miningobserver2.model.Earning;
import com.evvofen.v.miningobserver2.model.Payout;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;

/**
 * JSON backend whose payments carry a {@code timestamp} and whose
 * {@code stats} hold the balance.
 *
 * <p>A worker counts as active when its {@code lastBeat} lies within the
 * last two days.
 */
public class TimestampPoolSource extends CoinCalculator {

    /**
     * One JSON response, fetched once in the constructor, serves every method.
     */
    private final JSONObject response;
    /**
     * Sum of hr2 over active workers; calculateEarnings reads it, so getWorkers must run first, and
     * a second call adds the same workers again.
     */
    private double totalHashrate = 0;

    public TimestampPoolSource(ApiClient api, Wallet wallet) throws IOException, JSONException {
        super(api, wallet);

        response = new JSONObject(api.fetch(wallet.getParam().getBaseUrl() + wallet.getParam().getAddress()));

        // On a wallet's first update the coin slug is looked up and the pool link gets the address
        // appended.
        if (wallet.getLastUpdate() == 0) {
            wallet.getParam().setCoinSlug(fetchCoinSlug(wallet.getParam().getCoinName()));
            wallet.getParam().setExtUrl(wallet.getParam().getExtUrl() + wallet.getParam().getAddress());
        }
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
        JSONObject lastPayout = response.getJSONArray("payments").getJSONObject(0);
        // The payment timestamp is in seconds and becomes milliseconds.
        long lastPayoutDate = 1000L * lastPayout.getLong("timestamp");
        // Only the first payment is read; an empty list makes getJSONObject(0) throw.
        double lastPayoutAmount = lastPayout.getDouble("amount") / miner.getParam().getPayoutUnit();

        return new Payout(lastPayoutDate, lastPayoutAmount);
    }

    @Override
    public double getUnpaid() throws JSONException {
        // A missing balance counts as 0.
        double unpaid = response.getJSONObject("stats").optDouble("balance", 0);
        return unpaid / miner.getParam().getCoinUnit();
    }

    @Override
    public List<Worker> getWorkers() throws JSONException {
        List<Worker> result = new ArrayList<>();

        // Two days in the past from now
        long fromEpoch = (System.currentTimeMillis() / 1000L) - (60 * 60 * 24 * 2);

        JSONObject workers = response.getJSONObject("workers");

        Iterator<String> it = workers.keys();
        while (it.hasNext()) {
            String workerName = it.next();

            JSONObject worker = workers.getJSONObject(workerName);
            // lastBeat is compared in seconds; a worker seen exactly at the cutoff is dropped too.
            if (worker.getLong("lastBeat") <= fromEpoch) {
                // Skipping ! More than 2 days
                continue;
            }

            // Missing hr or hr2 counts as 0.
            double hashrate = worker.optDouble("hr", 0);
            double avgHashrate = worker.optDouble("hr2", 0);

            Worker item = new Worker(workerName, hashrate, 0, avgHashrate);
            result.add(item);
            // Only hr2 feeds the total passed to fetchRevenue.
            totalHashrate += avgHashrate;
        }
        return result;
    }
}
