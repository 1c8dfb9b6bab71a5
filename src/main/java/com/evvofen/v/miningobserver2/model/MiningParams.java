/*
 * Holds how a wallet reaches its pool: the pool type, the API and web URLs, the coin ticker and
 * price slug, and three dividers. The constructor fixes the pool type, the API URL and the
 * dividers, which are final. The address, web URL, ticker and slug can change through setters.
 * Several getters use names different from the fields they return, as their comments record.
 */
package com.evvofen.v.miningobserver2.model;

/**
 * One row of the Param table: how a wallet reaches its pool.
 */
public class MiningParams {
    private long id;
    private final int poolId;
    /**
     * The constructor does not set this, so it stays null until setAddress is called.
     */
    private String walletAddress;
    private final String apiUrl;
    private String extUrl;
    private String coinName;
    /**
     * Also left null by the constructor until setCoinSlug is called.
     */
    private String coinCalcId;
    /**
     * The three dividers are final and stored as given, with no check against zero.
     */
    private final double hashDivider;
    private final double balanceDivider;
    private final double payoutDivider;
    /**
     * Starts at 0 and stays there until setWalletId is called.
     */
    private long walletId;

    public MiningParams(int poolType, String coinName, String apiUrl, String extUrl, double hashDivider,
                        double balanceDivider, double payoutDivider) {
        // The poolType argument is stored in poolId and read back through getPoolType.
        this.poolId = poolType;
        this.coinName = coinName;
        this.apiUrl = apiUrl;
        this.extUrl = extUrl;
        this.hashDivider = hashDivider;
        this.balanceDivider = balanceDivider;
        this.payoutDivider = payoutDivider;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** poolId */
    public int getPoolType() {
        return poolId;
    }

    public String getAddress() {
        return walletAddress;
    }

    public void setAddress(String address) {
        this.walletAddress = address;
    }

    /** apiUrl, the pool API base */
    public String getBaseUrl() {
        return apiUrl;
    }

    /** extUrl, the pool's web page */
    public String getExtUrl() {
        return extUrl;
    }

    public void setExtUrl(String url) {
        this.extUrl = url;
    }

    /** coinName, the coin's ticker */
    public String getCoinName() {
        return coinName;
    }

    public void setCoinName(String coin) {
        this.coinName = coin;
    }

    /** coinCalcId, the coin-price slug */
    public String getCoinSlug() {
        return coinCalcId;
    }

    public void setCoinSlug(String slug) {
        this.coinCalcId = slug;
    }

    /** hashDivider */
    public double getHashrateUnit() {
        return hashDivider;
    }

    /** balanceDivider */
    public double getCoinUnit() {
        return balanceDivider;
    }

    /** payoutDivider */
    public double getPayoutUnit() {
        return payoutDivider;
    }

    public long getWalletId() {
        return walletId;
    }

    public void setWalletId(long walletId) {
        this.walletId = walletId;
    }
}
