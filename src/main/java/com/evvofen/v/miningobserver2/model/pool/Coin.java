/*
 * Describes one coin a pool serves: its name, API and web URLs, three dividers and the owning
 * pool's id. The no-argument constructor leaves strings null and numbers 0 for the setters to
 * fill. The other constructor fills every field except id. compareTo orders coins by name, and
 * toString returns the name.
 */
package com.evvofen.v.miningobserver2.model.pool;

/**
 * One row of the Coin table: a coin a pool serves, with its API and web URLs and dividers. name is
 * the title column. Sorted by name; the spinner shows the name.
 */
public class Coin implements Comparable<Coin> {
    private long id;
    private String name;
    private String apiUrl;
    private String extUrl;
    private double hashDivider;
    private double balanceDivider;
    private double payoutDivider;
    /**
     * Holds the id of the Pool row this coin belongs to.
     */
    private long poolId;

    /**
     * Leaves every field at its default, so name is null until setName is called.
     */
    public Coin() {
    }

    public Coin(String title, String apiUrl, String extUrl, double hashDivider, double balanceDivider,
                double payoutDivider, long poolId) {
        this.name = title;
        this.apiUrl = apiUrl;
        this.extUrl = extUrl;
        this.hashDivider = hashDivider;
        this.balanceDivider = balanceDivider;
        this.payoutDivider = payoutDivider;
        this.poolId = poolId;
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

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getExtUrl() {
        return extUrl;
    }

    public void setExtUrl(String extUrl) {
        this.extUrl = extUrl;
    }

    public double getHashDivider() {
        return hashDivider;
    }

    public void setHashDivider(double hashDivider) {
        this.hashDivider = hashDivider;
    }

    public double getBalanceDivider() {
        return balanceDivider;
    }

    public void setBalanceDivider(double balanceDivider) {
        this.balanceDivider = balanceDivider;
    }

    public double getPayoutDivider() {
        return payoutDivider;
    }

    public void setPayoutDivider(double payoutDivider) {
        this.payoutDivider = payoutDivider;
    }

    public long getPoolId() {
        return poolId;
    }

    public void setPoolId(long poolId) {
        this.poolId = poolId;
    }

    @Override
    public int compareTo(Coin other) {
        // A null name is compared as the text "null" and never throws. The order is
        // case-sensitive, so "ZEC" comes before "eth".
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }

    @Override
    public String toString() {
        // Returns null when name was never set.
        return name;
    }
}
