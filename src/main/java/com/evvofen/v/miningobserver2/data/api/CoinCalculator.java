/*
 * Base class for per-pool sources; each subclass reports the unpaid balance, last payout, expected
 * earnings, worker list and a dashboard link for the wallet it was built with. Two shared helpers
 * use the coincalculators.io API. The first turns a coin symbol into a name slug. The second asks
 * for daily rewards at a hash rate and prices them in BTC and USD.
 */
package com.evvofen.v.miningobserver2.data.api;

import com.evvofen.v.miningobserver2.model.Earning;
import com.evvofen.v.miningobserver2.model.Payout;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CoinCalculator {
    protected ApiClient apiClient;
    protected Wallet miner;

    public CoinCalculator(ApiClient apiClient, Wallet miner) {
        this.apiClient = apiClient;
        this.miner = miner;
    }


    /**
     * Downloads the full coin list on every call and scans it in order, taking the first entry
     * whose symbol matches ignoring case. With no match the result is "". A name such as "Ethereum
     * Classic" becomes "ethereum+classic" after lower-casing and URL encoding.
     */
    protected String fetchCoinSlug(String symbol) throws IOException, JSONException {
        String json = apiClient.fetch("https://www.coincalculators.io/api/allcoins.aspx?hashrate=1");
        JSONArray array = new JSONArray(json);
        String slug = "";
        int i = 0;
        while (true) {
            if (i >= array.length()) {
                break;
            }
            JSONObject obj = array.getJSONObject(i);
            if (obj.getString("symbol").equalsIgnoreCase(symbol)) {
                slug = URLEncoder.encode(obj.getString("name").toLowerCase(), "UTF-8");
                break;
            }
            i++;
        }
        return slug;
    }

    protected Earning fetchRevenue(String slug, double hashRate) throws IOException, JSONException {
        Earning result;
        // An empty slug means no coin matched, so the network call is skipped and zeros are
        // reported.
        if (!slug.isEmpty()) {
            JSONObject obj = new JSONObject(apiClient.fetch(
                    "https://www.coincalculators.io/api.aspx?name=" + slug + "&hashrate=" + hashRate));
            double coins = obj.getDouble("rewardsInDay");
            double btcPerCoin = obj.getDouble("price_btc");
            double usdPerCoin = obj.getDouble("price_usd");
            // Both prices are per coin, so each daily value is coins times price; 0.02 coins at
            // 0.001 BTC each gives 0.00002 BTC.
            result = new Earning(coins, coins * btcPerCoin, coins * usdPerCoin);
        } else {
            result = new Earning(0.0,0.0, 0.0);
        }
        return result;
    }

    public abstract double getUnpaid() throws IOException, JSONException;

    public abstract Payout getLastPayout() throws IOException, ParseException, JSONException;

    public abstract Earning calculateEarnings() throws IOException, ParseException, JSONException;

    public abstract List<Worker> getWorkers() throws IOException, JSONException;

    public abstract String getDashboardUrl();
}
