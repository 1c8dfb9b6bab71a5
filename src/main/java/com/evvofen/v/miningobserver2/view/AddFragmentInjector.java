/*
 * Static setters that write a WalletDao, ApiClient or PoolDao straight into an AddFragment's
 * package-private fields, one field per call, with no checks, so a null argument is stored as
 * given.
 */
package com.evvofen.v.miningobserver2.view;

import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.miningobserver2.model.db.PoolDao;
import com.evvofen.miningobserver2.model.db.WalletDao;

/**
 * Assigns AddFragment's package-private DAOs and API client. setPoolDao supplies the pool DAO.
 */
public final class AddFragmentInjector {

  public static void setWalletDao(AddFragment instance, WalletDao walletDao) {
    instance.walletDao = walletDao;
  }

  public static void setApiClient(AddFragment instance, ApiClient apiClient) {
    instance.apiClient = apiClient;
  }

  public static void setPoolDao(AddFragment instance, PoolDao poolDao) {
    instance.poolDao = poolDao;
  }
}
