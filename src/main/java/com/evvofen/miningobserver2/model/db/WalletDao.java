/*
 * Assembles each wallet with its param, workers, earning and payout from separate per-table
 * queries, and writes or deletes that group through single-table abstract operations. Reads load
 * the wallet rows first and then fill each child by wallet id. Inserts write the wallet first so
 * that its returned id can be copied into each child before the child is stored. The steps of each
 * combined method are separate calls, and nothing here wraps them in a transaction.
 */
package com.evvofen.miningobserver2.model.db;

import com.evvofen.v.miningobserver2.model.Earning;
import com.evvofen.v.miningobserver2.model.MiningParams;
import com.evvofen.v.miningobserver2.model.Payout;
import com.evvofen.v.miningobserver2.model.Wallet;
import com.evvofen.v.miningobserver2.model.Worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class WalletDao {
    abstract Wallet getWallet(long walletId);

    abstract MiningParams getParam(long walletId);

    abstract Earning getEarning(long walletId);

    abstract Payout getPayout(long walletId);

    public abstract long getLastUpdate();

    abstract List<Wallet> queryAllWallets();

    abstract List<Worker> queryWorkers(long walletId);

    /**
     * Fills in every wallet, active or not, with four more queries per wallet, so 10 wallets mean
     * 1 + 40 queries.
     */
    public List<Wallet> getAllWalletsWithDetails() {
        List<Wallet> wallets = queryAllWallets();
        for (Wallet wallet : wallets) {
            long walletId = wallet.getId();

            wallet.setParam(getParam(walletId));

            // Workers are keyed by their name
            List<Worker> workersList = queryWorkers(walletId);
            Map<String, Worker> workersMap = new HashMap<>();
            for (Worker worker : workersList) {
                // Workers sharing a name collapse to the last one returned, so the map can hold
                // fewer entries than there are rows.
                workersMap.put(worker.getName(), worker);
            }
            wallet.setWorkers(workersMap);

            wallet.setEarning(getEarning(walletId));
            wallet.setPayout(getPayout(walletId));
        }

        return wallets;
    }

    /**
     * Filtering happens in Java after all wallet rows are loaded. Inactive wallets are skipped
     * before their child queries run.
     */
    public List<Wallet> getActiveWalletsWithDetails() {
        List<Wallet> wallets = new ArrayList<>();
        List<Wallet> allWallets = queryAllWallets();

        for (Wallet wallet : allWallets) {
            if (wallet.isActive()) {
                long walletId = wallet.getId();

                wallet.setParam(getParam(walletId));

                List<Worker> workersList = queryWorkers(walletId);
                Map<String, Worker> workersMap = new HashMap<>();
                for (Worker worker : workersList) {
                    workersMap.put(worker.getName(), worker);
                }
                wallet.setWorkers(workersMap);

                wallet.setEarning(getEarning(walletId));
                wallet.setPayout(getPayout(walletId));

                wallets.add(wallet);
            }
        }

        return wallets;
    }

    /**
     * Expects walletId to name an existing wallet, because the returned row is used directly.
     */
    public Wallet getWalletWithDetails(long walletId) {
        Wallet wallet = getWallet(walletId);

        wallet.setParam(getParam(walletId));

        Map<String, Worker> workers = new HashMap<>();
        List<Worker> workersList = queryWorkers(walletId);
        for (Worker worker : workersList) {
            workers.put(worker.getName(), worker);
        }
        wallet.setWorkers(workers);

        wallet.setEarning(getEarning(walletId));
        wallet.setPayout(getPayout(walletId));

        return wallet;
    }

    /**
     * The wallet's param, workers map, earning and payout must all be non-null, since each one is
     * dereferenced here.
     */
    public void insertWalletWithDetails(Wallet wallet) {
        long walletId = insertWallet(wallet);

        // Link the child rows to the newly inserted wallet
        wallet.getParam().setWalletId(walletId);
        insertParam(wallet.getParam());

        for (Worker worker : wallet.getWorkers().values()) {
            worker.setWalletId(walletId);
            insertWorker(worker);
        }

        wallet.getEarning().setWalletId(walletId);
        insertEarning(wallet.getEarning());

        wallet.getPayout().setWalletId(walletId);
        insertPayout(wallet.getPayout());
    }

    abstract long insertWallet(Wallet wallet);

    abstract void insertParam(MiningParams param);

    abstract void insertWorker(Worker worker);

    abstract void insertEarning(Earning earning);

    abstract void insertPayout(Payout payout);

    /**
     * Unlike insert, this does not set walletId on workers, so a new worker with id 0 must already
     * carry its wallet id.
     */
    public void updateWalletWithDetails(Wallet wallet) {
        updateWallet(wallet);
        updateParam(wallet.getParam());

        // Iterates over a copy of the values, so the wallet's own map is left unchanged; a deleted
        // idle worker still appears in getWorkers() afterwards.
        List<Worker> workersList = new ArrayList<>(wallet.getWorkers().values());
        for (Iterator<Worker> iterator = workersList.iterator(); iterator.hasNext(); ) {
            Worker worker = iterator.next();
            // Idle workers are removed
            if (worker.getHashrate() == 0 && worker.getPrevHashrate() == 0) {
                deleteWorker(worker);
                continue;
            }

            // An id of 0 marks a worker that has not been stored yet, because autoincrement ids
            // start at 1.
            if (worker.getId() != 0) {
                updateWorker(worker);
            } else {
                insertWorker(worker);
            }
        }

        // Earning and payout are only updated here, so their rows must already exist, for example
        // from insertWalletWithDetails.
        updateEarning(wallet.getEarning());
        updatePayout(wallet.getPayout());
    }

    abstract void deleteWorker(Worker worker);

    public abstract void updateWallet(Wallet wallet);

    abstract void updateParam(MiningParams param);

    abstract void updateWorker(Worker worker);

    abstract void updateEarning(Earning earning);

    abstract void updatePayout(Payout payout);

    public abstract void setWalletActive(long walletId, boolean isActive);

    public abstract void setWalletName(long walletId, String name);

    /**
     * The schema has no foreign keys, so these explicit deletes are what remove a wallet's child
     * rows, and the wallet row itself goes last.
     */
    public void deleteWalletCascade(long walletId) {
        deleteParamsByWallet(walletId);
        deleteWorkersByWallet(walletId);
        deleteEarningsByWallet(walletId);
        deletePayoutsByWallet(walletId);
        deleteWalletRow(walletId);
    }

    public abstract void deleteParamsByWallet(long walletId);

    public abstract void deleteWorkersByWallet(long walletId);

    public abstract void deleteEarningsByWallet(long walletId);

    public abstract void deletePayoutsByWallet(long walletId);

    public abstract void deleteWalletRow(long walletId);

}
