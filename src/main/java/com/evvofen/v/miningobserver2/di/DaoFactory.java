/*
 * Provider for the wallet DAO: each get() takes the database from its database provider and asks
 * AppModule for the DAO, throwing a NullPointerException with the message shown if that is null.
 * DaggerAppComponent caches the database provider, so every DAO comes from the same database.
 */
package com.evvofen.v.miningobserver2.di;

import com.evvofen.miningobserver2.model.db.AppDatabase;
import com.evvofen.miningobserver2.model.db.WalletDao;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaoFactory implements Provider<WalletDao> {
	private final AppModule module;

	private final Provider<AppDatabase> databaseProvider;

	public DaoFactory(AppModule module, Provider<AppDatabase> databaseProvider) {
		this.module = module;
		this.databaseProvider = databaseProvider;
	}

	public static DaoFactory create(AppModule module, Provider<AppDatabase> databaseProvider) {
		return new DaoFactory(module, databaseProvider);
	}

	public static WalletDao provideDao(AppModule instance, AppDatabase database) {
		WalletDao proxyProvideDao = instance.provideDao(database);
		Preconditions.checkNotNull(proxyProvideDao, "Cannot return null from a non-@Nullable @Provides method");
		return proxyProvideDao;
	}

	@Override
	public WalletDao get() {
		return provideDao(module, databaseProvider.get());
	}
}
