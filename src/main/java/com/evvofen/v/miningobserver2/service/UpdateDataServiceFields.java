package com.evvofen.v.miningobserver2.service;

import com.evvofen.miningobserver2.model.db.WalletDao;
import com.evvofen.v.miningobserver2.data.api.ApiClient;

/**
 * Assigns UpdateDataService's package-private injected fields from outside the class.
 */
public final class UpdateDataServiceFields {
    public static void setDatabase(UpdateDataService instance, WalletDao database) {
        instance.database = database;
    }

    public static void setRepository(UpdateDataService instance, ApiClient repository) {
        instance.repository = repository;
    }
}
