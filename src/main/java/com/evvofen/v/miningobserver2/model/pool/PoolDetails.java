/*
 * Pairs one Pool with its list of coins. The no-argument constructor leaves both null for the
 * setters; the other sets both at once.
 */
package com.evvofen.v.miningobserver2.model.pool;

import java.util.List;

/**
 * A pool with its coins. The pool spinner shows the pool's title.
 */
public class PoolDetails {
    private Pool pool;
    private List<Coin> coins;

    public PoolDetails() {
    }

    public PoolDetails(Pool pool, List<Coin> coins) {
        this.pool = pool;
        this.coins = coins;
    }

    public Pool getPool() {
        return pool;
    }

    public void setPool(Pool pool) {
        this.pool = pool;
    }

    public List<Coin> getCoins() {
        return coins;
    }

    public void setCoins(List<Coin> coins) {
        this.coins = coins;
    }

    @Override
    public String toString() {
        // Dereferences pool, so this throws NullPointerException if no pool has been set, as after
        // the no-argument constructor.
        return pool.getTitle();
    }
}
