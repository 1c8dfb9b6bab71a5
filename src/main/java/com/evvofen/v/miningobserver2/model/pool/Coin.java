package com.evvofen.v.miningobserver2.model.pool;

/**
 * One row of the Coin table: a coin a pool serves, with its API and web URLs and dividers. The
 * names follow PoolDaoImpl: name is title, symbol apiUrl, algorithm extUrl, hashrate hashDivider,
 * avgHashrate balanceDivider, power payoutDivider and updatedAt poolId. Sorted by name; the
 * spinner shows the name.
 */
public class Coin implements Comparable<Coin> {
    private long id;
    private String name;
    private String symbol;
    private String algorithm;
    private double hashrate;
    private double avgHashrate;
    private double power;
    private long updatedAt;

    public Coin() {
    }

    public Coin(String title, String apiUrl, String extUrl, double hashDivider, double balanceDivider,
                double payoutDivider, long poolId) {
        this.name = title;
        this.symbol = apiUrl;
        this.algorithm = extUrl;
        this.hashrate = hashDivider;
        this.avgHashrate = balanceDivider;
        this.power = payoutDivider;
        this.updatedAt = poolId;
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

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public double getHashrate() {
        return hashrate;
    }

    public void setHashrate(double hashrate) {
        this.hashrate = hashrate;
    }

    public double getAvgHashrate() {
        return avgHashrate;
    }

    public void setAvgHashrate(double avgHashrate) {
        this.avgHashrate = avgHashrate;
    }

    public double getPower() {
        return power;
    }

    public void setPower(double power) {
        this.power = power;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public int compareTo(Coin other) {
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }

    @Override
    public String toString() {
        return name;
    }
}
