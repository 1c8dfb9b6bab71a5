/*
 * Static setters that assign UpdateDataService's package-private injected fields directly, so an
 * instance can be given its WalletDao and ApiClient from outside.
 */
package com.evvofen.v.miningobserver2.service;

import com.evvofen.miningobserver2.model.db.WalletDao;
import com.evvofen.v.miningobserver2.data.api.ApiClient;

public final class UpdateDataServiceFields {
    public static void setWalletDao(UpdateDataService instance, WalletDao walletDao) {
        instance.walletDao = walletDao;
    }

    public static void setApiClient(UpdateDataService instance, ApiClient apiClient) {
        instance.apiClient = apiClient;
    }
}
