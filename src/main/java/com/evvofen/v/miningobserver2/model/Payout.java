package com.evvofen.v.miningobserver2.model;

/**
 * One row of the Payout table: the time in milliseconds and the amount of a wallet's last payout.
 */
public class Payout {
    private long id;
    private final long paidAt;
    private final double amount;
    private long walletId;

    public Payout(long paidAt, double amount) {
        this.paidAt = paidAt;
        this.amount = amount;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPaidAt() {
        return paidAt;
    }

    public double getAmount() {
        return amount;
    }

    public long getWalletId() {
        return walletId;
    }

    public void setWalletId(long walletId) {
        this.walletId = walletId;
    }
}
