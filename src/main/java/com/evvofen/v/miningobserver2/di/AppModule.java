/*
 * Supplies the app's dependencies from a held Context: a Room database named "database", the
 * wallet and pool DAOs taken from it, and a new ApiClient. Each method builds a new object on
 * every call, so a single shared database and client depend on the component caching the results.
 */
package com.evvofen.v.miningobserver2.di;

import android.content.Context;

import androidx.room.Room;

import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.miningobserver2.model.db.AppDatabase;
import com.evvofen.miningobserver2.model.db.PoolDao;
import com.evvofen.miningobserver2.model.db.WalletDao;

public class AppModule {

    private final Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public WalletDao provideDao(AppDatabase database){
        return database.getWalletDao();
    }

    public AppDatabase provideDatabase(Context context){
        return Room.databaseBuilder(context,AppDatabase.class,"database").build();
    }

    public ApiClient provideApiClient(){
        return new ApiClient();
    }

    public PoolDao providePoolDao(AppDatabase database){
        return database.getPoolDao();
    }

}
