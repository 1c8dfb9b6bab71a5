package com.evvofen.v.miningobserver2.view;

import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.miningobserver2.model.db.PoolDao;
import com.evvofen.miningobserver2.model.db.WalletDao;

/**
 * Assigns AddFragment's package-private DAOs and API client. setEntity supplies the pool DAO.
 */
public final class AddFragmentInjector {

  public static void setDatabase(AddFragment instance, WalletDao walletDao) {
    instance.walletDao = walletDao;
  }

  public static void setRepository(AddFragment instance, ApiClient apiService) {
    instance.apiService = apiService;
  }

  public static void setEntity(AddFragment instance, PoolDao poolDao) {
    instance.poolDao = poolDao;
  }
}
