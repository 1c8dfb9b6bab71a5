/*
 * Refreshes one wallet's figures from its pool source. The constructor picks the source through
 * CalculatorFactory and stores the source's dashboard link on a wallet that has never been
 * updated. update merges the freshly fetched workers into the wallet's existing ones. It then
 * replaces the unpaid balance, earning and payout, using zeros when one of those calls fails, and
 * stamps the update time last.
 */
package com.evvofen.v.miningobserver2.data.api;

import com.evvofen.v.miningobserver2.model.Earning;
import com.evvofen.v.miningobserver2.model.Payout;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MiningUpdater {
    private final Wallet miner;
    private final CoinCalculator calculator;

    public MiningUpdater(ApiClient apiClient, Wallet miner) throws IOException, JSONException {
        this.miner = miner;
        calculator = CalculatorFactory.createCalculator(apiClient, miner);

        if (miner.getLastUpdate() == 0) {
            // First time for this miner
            miner.getParam().setExtUrl(calculator.getDashboardUrl());
        }
    }

    public void update() throws IOException, JSONException {

        String name;
        double prevHash;
        Worker newRecord;

        // Matched names are removed from the map getWorkers returned, so what remains afterwards
        // is the workers the pool no longer reports.
        Map<String, Worker> oldWorkers = miner.getWorkers();
        Map<String, Worker> newWorkers = new HashMap<>();

        List<Worker> updatedWorkers;
        // A failure here propagates before the wallet is changed, so the wallet is left as it was,
        // lastUpdate included.
        updatedWorkers = calculator.getWorkers();

        for (Worker worker : updatedWorkers) {
            name = worker.getName();

            Worker old = oldWorkers.get(name);
            if (old != null) {
                prevHash = old.getHashrate();

                // A worker at 100 that now reports 120 ends with prevHashrate 100 and hashrate
                // 120. If the pool lists a name twice, only the first copy is matched; the second
                // is treated as new and replaces the merged record.
                old.setPrevHashrate(prevHash);
                old.setHashrate(worker.getHashrate());
                old.setAvgHashrate(worker.getAvgHashrate());
                oldWorkers.remove(name);
                newWorkers.put(name, old);
            } else {
                // It is a new worker! Add as is
                newRecord = new Worker(name,worker.getHashrate(),0,worker.getAvgHashrate(),miner.getId());
                newWorkers.put(name, newRecord);
            }

        }
        // Workers missing from this fetch are kept, not dropped: their last hashrate moves to
        // prevHashrate and both current figures become zero.
        for (Worker leftover:oldWorkers.values()) {
            leftover.setPrevHashrate(leftover.getHashrate());
            leftover.setHashrate(0.0);
            leftover.setAvgHashrate(0.0);
            newWorkers.put(leftover.getName(), leftover);
        }

        miner.setWorkers(newWorkers);

        try {
            miner.setUnpaid(calculator.getUnpaid());
        } catch (Exception ex) {
            miner.setUnpaid(0.0);
        }

        Earning tmpEarning;
        try {
            tmpEarning = calculator.calculateEarnings();
        } catch (Exception e) {
            tmpEarning = new Earning(0.0,0.0,0.0);
        }

        // Copying the stored earning's id and setting the wallet id lets the new object take the
        // place of the existing record; when the wallet has no earning yet, both are left as the
        // new object has them.
        if (miner.getEarning() != null) {
            tmpEarning.setId(miner.getEarning().getId());
            tmpEarning.setWalletId(miner.getId());
        }
        miner.setEarning(tmpEarning);

        Payout tmpPayout;
        try {
            tmpPayout = calculator.getLastPayout();
        } catch (Exception e) {
            tmpPayout = new Payout(0,0.0);
        }
        if (miner.getPayout() != null) {
            tmpPayout.setId(miner.getPayout().getId());
            tmpPayout.setWalletId(miner.getId());
        }
        miner.setPayout(tmpPayout);

        miner.setLastUpdate(System.currentTimeMillis());

    }
}
