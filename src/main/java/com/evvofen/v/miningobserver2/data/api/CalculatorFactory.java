/*
 * Chooses the CoinCalculator for a wallet from the integer pool type stored in its parameters. It
 * passes the shared ApiClient and the wallet to whichever source it builds. MiningUpdater calls it
 * once, when an updater is constructed.
 */
package com.evvofen.v.miningobserver2.data.api;

import com.evvofen.miningobserver2.pool.AddressApiSource;
import com.evvofen.miningobserver2.pool.AddressStatsSource;
import com.evvofen.miningobserver2.pool.AjaxWalletPoolSource;
import com.evvofen.miningobserver2.pool.ChartSource;
import com.evvofen.miningobserver2.pool.DashboardSource;
import com.evvofen.miningobserver2.pool.HistorySource;
import com.evvofen.miningobserver2.pool.PuidPoolSource;
import com.evvofen.miningobserver2.pool.RavencoinHtmlSource;
import com.evvofen.miningobserver2.pool.SimpleStatsSource;
import com.evvofen.miningobserver2.pool.SlushPoolSource;
import com.evvofen.miningobserver2.pool.StatsApiSource;
import com.evvofen.miningobserver2.pool.StatsJsonPoolSource;
import com.evvofen.miningobserver2.pool.TimestampPoolSource;
import com.evvofen.miningobserver2.pool.UserSource;
import com.evvofen.miningobserver2.pool.ZergPoolWalletSource;
import com.evvofen.v.miningobserver2.model.Wallet;

import java.io.IOException;

import org.json.JSONException;

public class CalculatorFactory {
    public static CoinCalculator createCalculator(ApiClient client, Wallet wallet) throws IOException, JSONException {
        // Types 0 to 14 each map to their own source. Any other value, negative or above 14, falls
        // through default to the same StatsApiSource as type 0, so no pool type yields null.
        // Because default shares the first return, no statement is needed after the switch. A new
        // pool type needs a new case here.
        switch (wallet.getParam().getPoolType()) {
            case 0:
                default:
                return new StatsApiSource(client, wallet);

            case 1:
                return new DashboardSource(client,wallet);

            case 2:
                return new UserSource(client,wallet);

            case 3:
                return new HistorySource(client,wallet);

            case 4:
                return new ChartSource(client,wallet);

            case 5:
                return new AddressApiSource(client,wallet);

            case 6:
                return new SimpleStatsSource(client,wallet);

            case 7:
                return new StatsJsonPoolSource(client,wallet);

            case 8:
                return new AjaxWalletPoolSource(client,wallet);

            case 9:
                return new ZergPoolWalletSource(client,wallet);

            case 10:
                return new TimestampPoolSource(client,wallet);

            case 11:
                return new RavencoinHtmlSource(client,wallet);

            case 12:
                return new AddressStatsSource(client,wallet);

            case 13:
                return new SlushPoolSource(client,wallet);

            case 14:
                return new PuidPoolSource(client,wallet);
        }

    }
}
