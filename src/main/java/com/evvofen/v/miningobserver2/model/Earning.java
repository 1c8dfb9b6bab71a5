package com.evvofen.v.miningobserver2.model;

/**
 * One row of the Earning table: what a wallet earns per day in its coin, in BTC and in USD.
 */
public class Earning {
    private long id;
    private final double coin;
    private final double btc;
    private final double usd;
    private long walletId;

    public Earning(double coin, double btc, double usd) {
        this.coin = coin;
        this.btc = btc;
        this.usd = usd;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getCoin() {
        return coin;
    }

    public double getBtc() {
        return btc;
    }

    public double getUsd() {
        return usd;
    }

    public long getWalletId() {
        return walletId;
    }

    public void setWalletId(long walletId) {
        this.walletId = walletId;
    }
}
