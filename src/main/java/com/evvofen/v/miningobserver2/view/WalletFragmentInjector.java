/*
 * Static setters that assign WalletFragment's package-private WalletDao and ApiClient fields
 * directly, one field per call.
 */
package com.evvofen.v.miningobserver2.view;

import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.miningobserver2.model.db.WalletDao;

public final class WalletFragmentInjector {

    public static void setWalletDao(WalletFragment instance, WalletDao walletDao) {
        instance.walletDao = walletDao;
    }

    public static void setApiClient(WalletFragment instance, ApiClient apiClient) {
        instance.apiClient = apiClient;
    }
}
