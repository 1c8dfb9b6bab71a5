/*
 * Scrapes a Ravencoin pool's HTML pages with Jsoup rather than reading pool JSON. The constructor
 * fetches wallet_results once and keeps its .dataGrid2 table bodies, which getUnpaid reads later.
 * calculateEarnings, getLastPayout and getWorkers each fetch their own page on every call. On a
 * wallet's first update the coin name is fixed to RVN and its slug is looked up, and
 * calculateEarnings needs that slug for the price request. Cells are located by column position,
 * so a change in a page's column order changes what gets parsed.
 */
package com.evvofen.miningobserver2.pool;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.v.miningobserver2.data.api.CoinCalculator;
import com.evvofen.v.miningobserver2.model.Earning;
import com.evvofen.v.miningobserver2.model.Payout;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;

/**
 * Ravencoin wallet — HTML scrape. The wallet_results page has the
 * daily-reward row in the header table; miners are listed under a
 * dataGrid with the hashrate sitting in a {@code data} attribute.
 */
public class RavencoinHtmlSource extends CoinCalculator {

    /**
     * The tbody elements of the ".dataGrid2" tables on the wallet_results page, read later by
     * getUnpaid.
     */
    private final Elements doc;

    public RavencoinHtmlSource(ApiClient api, Wallet wallet) throws IOException, JSONException {
        super(api, wallet);
        if (wallet.getLastUpdate() == 0) {
            wallet.getParam().setCoinName("RVN");
            wallet.getParam().setCoinSlug(fetchCoinSlug("RVN"));
        }
        String url = wallet.getParam().getBaseUrl() + "wallet_results?address=" + wallet.getParam().getAddress();
        Element html = Jsoup.parse(api.fetch(url));
        this.doc = html.select(".dataGrid2 tbody");
    }

    @Override
    public Earning calculateEarnings() throws IOException, ParseException, JSONException {
        String url = miner.getParam().getBaseUrl() + "user_earning_results?address=" + miner.getParam().getAddress();
        Element doc = Jsoup.parse(apiClient.fetch(url));
        ArrayList<Element> rows = doc.select(".dataGrid2 tbody tr");
        // No time zone is set, so both rows are parsed in the default zone and it cancels out of
        // their difference except across a clock change.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        int earningsCount = 10;

        if (rows.size() < earningsCount) {
            earningsCount = rows.size();
        }

        // Column 6 holds the timestamp in its span's title and column 5 the reward; the span runs
        // from the first row to the last one used, at most the tenth.
        long nrTsFrom = sf.parse(rows.get(0).select("td:nth-child(6) span").attr("title")).getTime();
        long nrTsTo = sf.parse(rows.get(earningsCount - 1).select("td:nth-child(6) span").attr("title")).getTime();

        double nrCount = 0;
        // With one row there is no time span to scale by, so the earnings stay at zero, as with
        // no rows. The first row must be newer than the last for the rate to be positive.
        if (nrTsFrom == nrTsTo) {
            return new Earning(0.0, 0.0, 0.0);
        }
        // The parsed span is in milliseconds: timestamps 600000 ms apart give 86400 / 600000 =
        // 0.144, so rewards summing to 1.0 give btcPerDay 0.144.
        double difference = 86400.0 / (nrTsFrom - nrTsTo);

        for (int i = 0; i < earningsCount; ++i) {
            nrCount += Double.parseDouble(rows.get(i).select("td:nth-child(5)").text());
        }

        double btcPerDay = nrCount * difference;

        JSONObject coinCalc = new JSONObject(apiClient.fetch("https://www.coincalculators.io/api.aspx?name=" + miner.getParam().getCoinSlug()));
        // Dividing by price_btc gives coins per day and multiplying by price_usd gives dollars;
        // price_btc 0.0001 turns 0.144 into 1440 coins.
        double coinsPerDay = btcPerDay / coinCalc.getDouble("price_btc");
        double usdPerDay = coinsPerDay * coinCalc.getDouble("price_usd");

        return new Earning(coinsPerDay, btcPerDay, usdPerDay);
    }

    @Override
    public String getDashboardUrl() {
        return miner.getParam().getExtUrl() + miner.getParam().getAddress();
    }

    /**
     * Last payout date and amount.
     */
    @Override
    public Payout getLastPayout() throws IOException, ParseException {
        String url = miner.getParam().getBaseUrl() + "tx?address=" + miner.getParam().getAddress();

        Element doc = Jsoup.parse(apiClient.fetch(url));
        Elements lastPayout = doc.select(".dataGrid2 tbody tr:nth-child(1)");

        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Unlike the earnings page, these timestamps are read as UTC.
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long lastPayoutDate = sf.parse(lastPayout.select("td:nth-child(2) span").attr("title")).getTime();
        // The amount is parsed as a float and then widened to double, so it keeps only float
        // precision.
        double lastPayoutAmount = Float.parseFloat(lastPayout.select("td:nth-child(3)").text());

        return new Payout(lastPayoutDate, lastPayoutAmount);
    }

    @Override
    public double getUnpaid() {
        // Reads the second cell of the third row in the first stored table body and keeps the text
        // before the first space, so 12.5 RVN yields 12.5; with no table body found, get(0) throws
        // IndexOutOfBoundsException.
        return Double.parseDouble(doc.get(0).select("tr:nth-child(3) td:nth-child(2)").text().split(" ")[0]);
    }

    @Override
    public List<Worker> getWorkers() throws IOException {
        List<Worker> result = new ArrayList<>();
        Element doc = Jsoup.parse(apiClient.fetch(miner.getParam().getBaseUrl() + "wallet_miners_results?address=" + miner.getParam().getAddress()));

        // The second dataGrid2 table lists the miners.
        Elements tables = doc.select(".dataGrid2:nth-child(2)");

        // Get all of the miners
        ArrayList<Element> rows = tables.select("tbody tr");

        for (int i = 0; i < rows.size(); ++i) {
            Element row = rows.get(i);

            String name = row.select("td:nth-child(1)").text();
            if (name.isEmpty()) {
                // A row without a name gets its one-based position and the coin name, such as
                // 3.RVN.
                name = (i + 1) + "." + miner.getParam().getCoinName();
            }

            // The hashrate comes from the cell's data attribute, not its displayed text; an empty
            // attribute makes parseDouble throw.
            double hashrate = Double.parseDouble(row.select("td:nth-child(5)").attr("data"));
            double avgHashrate = hashrate;

            Worker item = new Worker(name, hashrate, 0, avgHashrate);
            result.add(item);
        }
        return result;
    }
}
