/*
 * Groups a wallet's own columns with its related rows: its Param, its workers keyed by name, and
 * its Earning and Payout. A new wallet starts active with an empty, mutable worker map. earning
 * and payout stay null until set. id, unpaid, lastUpdate and speedPercent start at 0.
 */
package com.evvofen.v.miningobserver2.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the Wallet table, with its Param, its workers by name, its earning and its payout.
 */
public class Wallet {
    private long id;
    private String name;
    private double unpaid;
    private long lastUpdate;
    /**
     * Defaults to true. WalletAdapter flips it in place when the row's switch is clicked.
     */
    private boolean isActive = true;
    private int speedPercent;
    private MiningParams param;
    /**
     * getWorkers returns this map itself, so edits through it change the wallet. setWorkers stores
     * the map it is given. A null map makes WalletAdapter.bind throw when it reads the values.
     */
    private Map<String, Worker> workers = new HashMap<>();
    /**
     * Both earning and payout stay null until their setters run.
     */
    private Earning earning;
    private Payout payout;

    public Wallet(String name, MiningParams param) {
        this.name = name;
        // WalletAdapter.bind reads getParam().getCoinName(), so a null param fails there.
        this.param = param;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getUnpaid() {
        return unpaid;
    }

    public void setUnpaid(double unpaid) {
        this.unpaid = unpaid;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public int getSpeedPercent() {
        return speedPercent;
    }

    public void setSpeedPercent(int speedPercent) {
        this.speedPercent = speedPercent;
    }

    public MiningParams getParam() {
        return param;
    }

    public void setParam(MiningParams param) {
        this.param = param;
    }

    public Map<String, Worker> getWorkers() {
        return workers;
    }

    public void setWorkers(Map<String, Worker> workers) {
        this.workers = workers;
    }

    public Earning getEarning() {
        return earning;
    }

    public void setEarning(Earning earning) {
        this.earning = earning;
    }

    public Payout getPayout() {
        return payout;
    }

    public void setPayout(Payout payout) {
        this.payout = payout;
    }
}
