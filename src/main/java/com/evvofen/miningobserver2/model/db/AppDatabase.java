/*
 * Declares the app's Room database with wallet and pool data access objects.
 */
package com.evvofen.miningobserver2.model.db;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public abstract WalletDao getWalletDao();
    public abstract PoolDao getPoolDao();
}
