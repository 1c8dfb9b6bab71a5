/*
 * Reads a ZergPool wallet from its walletEx JSON, which the constructor fetches once and
 * getLastPayout, getUnpaid and getWorkers reuse. calculateEarnings instead scrapes the
 * user_earning_results HTML page from a fixed zergpool.com address on every call. On a wallet's
 * first update the currency reported by the pool becomes the wallet's coin name and its slug is
 * looked up for the later price request. Earnings are the reward sum of up to ten recent rows,
 * scaled by their time span and then converted to coins and USD.
 */
package com.evvofen.miningobserver2.pool;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.v.miningobserver2.data.api.CoinCalculator;
import com.evvofen.v.miningobserver2.model.Earning;
import com.evvofen.v.miningobserver2.model.Payout;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;

/**
 * ZergPool walletEx endpoint; earnings are scraped from the
 * user_earning_results HTML page. Rows: {@code .dataGrid3 tbody tr};
 * column 6 holds the reward and column 7 holds the timestamp in the
 * span's {@code title}.
 */
public class ZergPoolWalletSource extends CoinCalculator {

    private final JSONObject response;

    public ZergPoolWalletSource(ApiClient api, Wallet wallet) throws IOException, JSONException {
        super(api, wallet);

        // This wallet response serves getLastPayout, getUnpaid and getWorkers.
        this.response = new JSONObject(api.fetch(wallet.getParam().getBaseUrl() + "walletEx?address=" + wallet.getParam().getAddress()));

        if (wallet.getLastUpdate() == 0) {
            String currency = response.getString("currency");
            wallet.getParam().setCoinName(currency);
            wallet.getParam().setCoinSlug(fetchCoinSlug(currency));
        }
    }

    @Override
    public Earning calculateEarnings() throws IOException, ParseException, JSONException {
        String url = "http://zergpool.com/site/user_earning_results?address=" + miner.getParam().getAddress();
        Element doc = Jsoup.parse(apiClient.fetch(url));
        // The first row is taken as the newest, and with fewer than ten rows all of them are used.
        ArrayList<Element> rows = doc.select(".dataGrid3 tbody tr");
        // The default time zone applies to both timestamps, so it cancels out of their difference
        // except across a clock change.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        int earningsCount = 10;

        if (rows.size() < earningsCount) {
            earningsCount = rows.size();
        }

        long nrTsFrom = sf.parse(rows.get(0).select("td:nth-child(7) span").attr("title")).getTime();
        long nrTsTo = sf.parse(rows.get(earningsCount - 1).select("td:nth-child(7) span").attr("title")).getTime();

        double nrCount = 0;
        // With one row there is no time span to scale by, so the earnings stay at zero, as with
        // no rows. The first row must be newer than the last for the rate to be positive.
        if (nrTsFrom == nrTsTo) {
            return new Earning(0.0, 0.0, 0.0);
        }
        // The span is in milliseconds: rows 3600000 ms apart give 86.4 / 3600000 = 0.000024 per
        // unit of summed reward.
        double difference = 86.4 / (nrTsFrom - nrTsTo);

        for (int i = 0; i < earningsCount; ++i) {
            // Column 6 holds the reward text; a non-numeric cell makes parseDouble throw
            // NumberFormatException.
            nrCount += Double.parseDouble(rows.get(i).select("td:nth-child(6)").text());
        }

        double btcPerDay = nrCount * difference;

        JSONObject coinCalc = new JSONObject(apiClient.fetch("https://www.coincalculators.io/api.aspx?name=" + miner.getParam().getCoinSlug()));
        // Price example: btcPerDay 0.001 with price_btc 0.00002 gives 50 coins, and price_usd 0.1
        // makes that 5 USD.
        double coinsPerDay = btcPerDay / coinCalc.getDouble("price_btc");
        double usdPerDay = coinsPerDay * coinCalc.getDouble("price_usd");

        return new Earning(coinsPerDay, btcPerDay, usdPerDay);
    }

    @Override
    public String getDashboardUrl() {
        return miner.getParam().getExtUrl();
    }

    @Override
    public Payout getLastPayout() throws JSONException {
        JSONObject lastPayout = response.getJSONArray("payouts").getJSONObject(0);
        // The time is passed on as the pool reports it, without scaling; only the first payout is
        // read, and an empty array throws JSONException.
        long lastPayoutDate = lastPayout.getLong("time");
        double lastPayoutAmount = lastPayout.getDouble("amount");

        return new Payout(lastPayoutDate, lastPayoutAmount);
    }

    @Override
    public double getUnpaid() throws JSONException {
        return response.getDouble("unpaid");
    }

    @Override
    public List<Worker> getWorkers() throws JSONException {
        List<Worker> result = new ArrayList<>();
        JSONArray array = response.getJSONArray("miners");

        for (int i = 0; i < array.length(); ++i) {
            JSONObject worker = array.getJSONObject(i);

            // Miners are named by algorithm and one-based position, such as x11_2 for the second
            // entry, and accepted serves as both current and average hashrate.
            String name = worker.getString("algo") + "_" + (i + 1);
            double hashrate = worker.getDouble("accepted");
            double avgHashrate = hashrate;

            Worker item = new Worker(name, hashrate, 0, avgHashrate);
            result.add(item);
        }
        return result;
    }
}
