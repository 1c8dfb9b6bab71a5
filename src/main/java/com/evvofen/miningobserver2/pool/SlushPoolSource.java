/*
 * Reads a Slush Pool account through two authenticated POSTs made once in the constructor. One
 * returns the profile with the rewards and username, the other the worker list, and both are keyed
 * by the lower-cased coin ticker. getUnpaid reads the profile. getWorkers reads the worker
 * response and adds each active worker's 60-minute hashrate to totalHashrate, which
 * calculateEarnings passes to fetchRevenue. getLastPayout makes no request and always reports a
 * zero date and amount.
 */
package com.evvofen.miningobserver2.pool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Slush Pool. The wallet stores the API token in
 * {@link Wallet#getParam()}{@code .getAddress()} and the coin ticker in
 * {@link Wallet#getParam()}{@code .getCoinName()}.
 *
 * <p>Two endpoints are called: {@code profile/json/{coin}} for the reward
 * and {@code workers/json/{coin}} for per-worker hashrate.
 */
public class SlushPoolSource extends CoinCalculator {

    private final String coin;
    private final JSONObject profile;
    private JSONObject workers;
    /**
     * Sum of hash_rate_60m from getWorkers; calculateEarnings reads it, so getWorkers must run first.
     */
    private double totalHashrate = 0;

    public SlushPoolSource(ApiClient api, Wallet wallet) throws IOException, JSONException {
        super(api, wallet);

        // Only the slug is looked up here, so the coin name must already be set on the wallet; it
        // also names both endpoints below.
        if (wallet.getLastUpdate() == 0) {
            wallet.getParam().setCoinSlug(fetchCoinSlug(wallet.getParam().getCoinName()));
        }

        this.coin = wallet.getParam().getCoinName().toLowerCase();
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("SlushPool-Auth-Token", wallet.getParam().getAddress());

        this.profile = new JSONObject(api.postForm(wallet.getParam().getBaseUrl() + "profile/json/" + this.coin, headers));
        this.workers = new JSONObject(api.postForm(wallet.getParam().getBaseUrl() + "workers/json/" + this.coin, headers));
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
    public Payout getLastPayout() {
        long lastPayoutDate = 0;
        double lastPayoutAmount = 0;
        return new Payout(lastPayoutDate, lastPayoutAmount);
    }

    @Override
    public double getUnpaid() throws JSONException {
        // Confirmed and unconfirmed rewards are summed, each counting as 0 when missing.
        double confirmed = profile.getJSONObject(coin).optDouble("confirmed_reward", 0);
        double unconfirmed = profile.getJSONObject(coin).optDouble("unconfirmed_reward", 0);
        return confirmed + unconfirmed;
    }

    @Override
    public List<Worker> getWorkers() throws JSONException {
        List<Worker> result = new ArrayList<>();
        // Worker keys are prefixed with the account username
        String username = profile.getString("username");

        // The field is replaced by the nested workers map, so getWorkers expects to run once per
        // instance; a second call would look for the coin key inside that map.
        workers = workers.getJSONObject(coin).getJSONObject("workers");

        Iterator<String> keys = workers.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject coinData = workers.getJSONObject(key);
            // Workers in the off state are left out of both the list and the total.
            if (coinData.getString("state").equalsIgnoreCase("off")) {
                continue;
            }

            // Drops the username and one separator character, so user.rig1 with username user
            // becomes rig1.
            key = key.substring(username.length() + 1);

            long multiplier = 1;
            String hashRateUnit = coinData.getString("hash_rate_unit");
            // Checked in this order, so Gh/s gives 1e9, Mh/s 1e6 and kh/s 1e3 (lower-case k only);
            // any other unit leaves the values unscaled.
            if (hashRateUnit.contains("G")) {
                multiplier = 1000000000L;
            } else if (hashRateUnit.contains("M")) {
                multiplier = 1000000L;
            } else if (hashRateUnit.contains("k")) {
                multiplier = 1000L;
            }

            double hashrate = coinData.getDouble("hash_rate_scoring") * multiplier;
            double avgHashrate = coinData.getDouble("hash_rate_60m") * multiplier;
            totalHashrate += avgHashrate;

            Worker item = new Worker(key, hashrate, 0, avgHashrate);
            result.add(item);
        }

        return result;
    }
}
