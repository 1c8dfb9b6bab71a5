/*
 * Wires AppModule's provide methods into a chain of providers and uses them to fill fields of the
 * service and fragments. Context feeds the database, which feeds both DAOs, while the ApiClient
 * stands alone. Every provider is wrapped in DoubleCheck, so each object is created once on first
 * use and the same instance goes to every injection target. The component comes from Builder,
 * which must be given a module before build.
 */
package com.evvofen.v.miningobserver2.di;

import android.content.Context;

import com.evvofen.v.miningobserver2.data.api.ApiClient;
import com.evvofen.miningobserver2.model.db.AppDatabase;
import com.evvofen.miningobserver2.model.db.PoolDao;
import com.evvofen.miningobserver2.model.db.WalletDao;
import com.evvofen.v.miningobserver2.service.UpdateDataService;
import com.evvofen.v.miningobserver2.service.UpdateDataServiceFields;
import com.evvofen.v.miningobserver2.view.AddFragment;
import com.evvofen.v.miningobserver2.view.AddFragmentInjector;
import com.evvofen.v.miningobserver2.view.MainFragment;
import com.evvofen.v.miningobserver2.view.MainFragmentInjector;
import com.evvofen.v.miningobserver2.view.WalletFragment;
import com.evvofen.v.miningobserver2.view.WalletFragmentInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
	private Provider<Context> contextProvider;

	private Provider<AppDatabase> databaseProvider;

	private Provider<WalletDao> daoProvider;

	private Provider<PoolDao> poolDaoProvider;

	private Provider<ApiClient> apiClientProvider;

	private DaggerAppComponent(AppModule appModuleParam) {
		initialize(appModuleParam);
	}

	public static Builder builder() {
		return new Builder();
	}

	private void initialize(AppModule appModuleParam) {
		// Order matters: each provider is built from ones assigned on earlier lines, so moving a
		// line up would pass a null provider and fail only on the first get().
		this.contextProvider = DoubleCheck.provider(ContextFactory.create(appModuleParam));
		// DoubleCheck caches the result under a lock, so both DAOs share one Room database even
		// when they are first requested from different threads.
		this.databaseProvider = DoubleCheck.provider(DatabaseFactory.create(appModuleParam, contextProvider));
		this.daoProvider = DoubleCheck.provider(DaoFactory.create(appModuleParam, databaseProvider));
		this.poolDaoProvider = DoubleCheck.provider(PoolDaoFactory.create(appModuleParam, databaseProvider));
		this.apiClientProvider = DoubleCheck.provider(ApiClientFactory.create(appModuleParam));
	}

	@Override
	public void injectUpdateDataService(UpdateDataService updateDataService) {
		injectUpdateDataService2(updateDataService);
	}

	@Override
	public void injectMainFragment(MainFragment mainFragment) {
		injectMainFragment2(mainFragment);
	}

	@Override
	public void injectWalletFragment(WalletFragment walletFragment) {
		injectWalletFragment2(walletFragment);
	}

	@Override
	public void injectAddFragment(AddFragment addFragment) {
		injectAddFragment2(addFragment);
	}

	/**
	 * Fields are set through each target's helper class from the cached instances, so the service
	 * and all three fragments share one wallet DAO and one ApiClient.
	 */
	private UpdateDataService injectUpdateDataService2(UpdateDataService updateDataService) {
		UpdateDataServiceFields.setWalletDao(updateDataService, daoProvider.get());
		UpdateDataServiceFields.setApiClient(updateDataService, apiClientProvider.get());
		return updateDataService;
	}

	private MainFragment injectMainFragment2(MainFragment mainFragment) {
		MainFragmentInjector.setWalletDao(mainFragment, daoProvider.get());
		MainFragmentInjector.setApiClient(mainFragment, apiClientProvider.get());
		return mainFragment;
	}

	private WalletFragment injectWalletFragment2(WalletFragment walletFragment) {
		WalletFragmentInjector.setWalletDao(walletFragment, daoProvider.get());
		WalletFragmentInjector.setApiClient(walletFragment, apiClientProvider.get());
		return walletFragment;
	}

	private AddFragment injectAddFragment2(AddFragment addFragment) {
		AddFragmentInjector.setWalletDao(addFragment, daoProvider.get());
		// Only AddFragment receives the pool DAO.
		AddFragmentInjector.setPoolDao(addFragment, poolDaoProvider.get());
		AddFragmentInjector.setApiClient(addFragment, apiClientProvider.get());
		return addFragment;
	}

	public static final class Builder {
		private AppModule appModule;

		private Builder() {
		}

		public Builder setModule(AppModule module) {
			this.appModule = Preconditions.checkNotNull(module);
			return this;
		}

		public AppComponent build() {
			// build throws IllegalStateException when setModule was never called; setModule itself
			// already refuses null.
			Preconditions.checkBuilderRequirement(appModule, AppModule.class);
			return new DaggerAppComponent(appModule);
		}
	}
}
