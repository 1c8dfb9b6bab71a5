/*
 * Reads one AjaxWallet-style pool account and turns it into the unpaid balance, worker list,
 * recent earning rate and last payout that CoinCalculator expects. The constructor fetches the
 * api/walletEX JSON once and keeps it, so getUnpaid and getWorkers make no further requests.
 * calculateEarnings and getLastPayout each POST the wallet address to an ajax endpoint on every
 * call. On a wallet's first update the constructor also copies the pool's currency into the wallet
 * and looks up its coin slug, which calculateEarnings needs for the price lookup.
 */
package com.evvofen.miningobserver2.pool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
 * AjaxWallet(Ex) pool family. Same wallet JSON shape as
 * {@link ZergPoolWalletSource}, but earnings and recent payouts come from
 * POST {@code ajax/last_earnings} and {@code ajax/payout_list}.
 */
public class AjaxWalletPoolSource extends CoinCalculator {

    private final JSONObject response;

    public AjaxWalletPoolSource(ApiClient api, Wallet wallet) throws IOException, JSONException {
        super(api, wallet);

        // This wallet response serves getUnpaid and getWorkers.
        response = new JSONObject(api.fetch(wallet.getParam().getBaseUrl() + "api/walletEX?address=" + wallet.getParam().getAddress()));

        // Only on the first update; later instances use the name and slug the wallet already
        // holds.
        if (wallet.getLastUpdate() == 0) {
            String currency = response.getString("currency");
            wallet.getParam().setCoinName(currency);
            wallet.getParam().setCoinSlug(fetchCoinSlug(currency));
        }
    }

    @Override
    public Earning calculateEarnings() throws IOException, JSONException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-requested-with", "XMLHttpRequest");

        String post = "wallet=" + miner.getParam().getAddress();
        JSONArray rows = new JSONArray(apiClient.postBody(miner.getParam().getBaseUrl() + "ajax/last_earnings", headers, post));

        // At most the first ten rows are used, so an array of 3 rows uses all 3.
        int earningsCount = 10;
        if (rows.length() < earningsCount) {
            earningsCount = rows.length();
        }

        // Column 5 of each row is its timestamp and column 4 its reward, and the span runs from
        // the first row to the last one used.
        long nrTsFrom = rows.getJSONArray(0).getLong(5);
        long nrTsTo = rows.getJSONArray(earningsCount - 1).getLong(5);

        double nrCount = 0;
        // With one row there is no time span to scale by, so the earnings stay at zero, as with
        // no rows. The first row must be newer than the last for the rate to be positive.
        if (nrTsFrom == nrTsTo) {
            return new Earning(0.0, 0.0, 0.0);
        }
        // Worked example: timestamps 10000 and 9000 give 86.4 / 1000 = 0.0864, so rewards summing
        // to 0.5 give btcPerDay 0.0432.
        double difference = 86.4 / (nrTsFrom - nrTsTo);

        for (int i = 0; i < earningsCount; ++i) {
            nrCount += rows.getJSONArray(i).getDouble(4);
        }

        double btcPerDay = nrCount * difference;

        JSONObject coinCalc = new JSONObject(apiClient.fetch("https://www.coincalculators.io/api.aspx?name=" + miner.getParam().getCoinSlug()));
        // The rate is turned into coins and then USD with the current prices for the stored slug;
        // with price_btc 0.0001 and price_usd 0.5, 0.0432 becomes 432 coins and 216 USD.
        double coinsPerDay = btcPerDay / coinCalc.getDouble("price_btc");
        double usdPerDay = coinsPerDay * coinCalc.getDouble("price_usd");

        return new Earning(coinsPerDay, btcPerDay, usdPerDay);
    }

    @Override
    public String getDashboardUrl() {
        return miner.getParam().getExtUrl();
    }

    @Override
    public Payout getLastPayout() throws IOException, JSONException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-requested-with", "XMLHttpRequest");

        String post = "wallet=" + miner.getParam().getAddress();
        JSONObject rows = new JSONObject(apiClient.postBody(miner.getParam().getBaseUrl() + "ajax/payout_list", headers, post));

        // Only the first payout entry is read, and an empty array throws JSONException; its time
        // is multiplied by 1000 before it goes into the Payout.
        JSONObject lastPayout = rows.getJSONArray("payout").getJSONObject(0);
        long lastPayoutDate = lastPayout.getLong("time") * 1000L;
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

            // Workers carry no name in this response, so each is named by its algorithm and
            // one-based position, such as x11_1 for the first entry, and accepted serves as both
            // current and average hashrate.
            String name = worker.getString("algo") + "_" + (i + 1);
            double hashrate = worker.getDouble("accepted");
            double avgHashrate = hashrate;

            Worker item = new Worker(name, hashrate, 0, avgHashrate);
            result.add(item);
        }
        return result;
    }
}
