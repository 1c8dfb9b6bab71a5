/*
 * Holds one miner's current, previous and average hashrate, linked to a wallet by walletId. The
 * name is set only by the constructor and has no setter. The longer constructor also sets
 * walletId; with the shorter one it stays 0 until setWalletId is called.
 */
package com.evvofen.v.miningobserver2.model;

/**
 * One row of the Worker table: a miner's current, previous and average hashrate. Sorted by name.
 */
public class Worker implements Comparable<Worker> {
    private long id;
    private String name;
    private double hashrate;
    /**
     * WalletAdapter sums this across workers to show the change from the previous reading.
     */
    private double prevHashrate;
    private double avgHashrate;
    private long walletId;

    public Worker(String name, double hashrate, double prevHashrate, double avgHashrate) {
        this.name = name;
        this.hashrate = hashrate;
        this.prevHashrate = prevHashrate;
        this.avgHashrate = avgHashrate;
    }

    public Worker(String name, double hashrate, double prevHashrate, double avgHashrate, long walletId) {
        // Delegates so both constructors fill the same fields; only walletId is added here.
        this(name, hashrate, prevHashrate, avgHashrate);
        this.walletId = walletId;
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

    public double getHashrate() {
        return hashrate;
    }

    public void setHashrate(double hashrate) {
        this.hashrate = hashrate;
    }

    public double getPrevHashrate() {
        return prevHashrate;
    }

    public void setPrevHashrate(double prevHashrate) {
        this.prevHashrate = prevHashrate;
    }

    public double getAvgHashrate() {
        return avgHashrate;
    }

    public void setAvgHashrate(double avgHashrate) {
        this.avgHashrate = avgHashrate;
    }

    public long getWalletId() {
        return walletId;
    }

    public void setWalletId(long walletId) {
        this.walletId = walletId;
    }

    @Override
    public int compareTo(Worker other) {
        // String.valueOf turns a null name into the text "null", so a null name does not throw.
        // The comparison is case-sensitive by UTF-16 code units, so "Zeta" sorts before "alpha".
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }
}
