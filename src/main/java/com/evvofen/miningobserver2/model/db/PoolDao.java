/*
 * Reads pools together with their coins, and writes or clears both tables by combining single-row
 * abstract operations.
 */
package com.evvofen.miningobserver2.model.db;

import com.evvofen.v.miningobserver2.model.pool.Coin;
import com.evvofen.v.miningobserver2.model.pool.Pool;
import com.evvofen.v.miningobserver2.model.pool.PoolDetails;

import java.util.List;

public abstract class PoolDao {
    public abstract List<PoolDetails> getAllPoolsWithCoins();

    abstract void insertPool(Pool pool);

    abstract void insertCoin(Coin coin);

    /**
     * The pool is inserted first, then each coin in list order; an empty coin list inserts only
     * the pool.
     */
    public void insertPoolWithCoins(PoolDetails poolDetails) {
        insertPool(poolDetails.getPool());
        for (Coin coin : poolDetails.getCoins()) {
            insertCoin(coin);
        }
    }

    abstract void deleteAllPools();

    abstract void deleteAllCoins();

    public void deleteAll() {
        deleteAllCoins();
        deleteAllPools();
    }
}
