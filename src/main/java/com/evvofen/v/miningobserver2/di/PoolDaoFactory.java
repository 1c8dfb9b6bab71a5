/*
 * Provider for the pool DAO: each get() takes the database from its provider and asks AppModule
 * for the pool DAO, rejecting null with a NullPointerException carrying the message shown. It
 * reads the same cached database as the wallet DAO provider, and in DaggerAppComponent only
 * AddFragment receives its result.
 */
package com.evvofen.v.miningobserver2.di;

import com.evvofen.miningobserver2.model.db.AppDatabase;
import com.evvofen.miningobserver2.model.db.PoolDao;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PoolDaoFactory implements Provider<PoolDao> {
	private final AppModule module;

	private final Provider<AppDatabase> databaseProvider;

	public PoolDaoFactory(AppModule module, Provider<AppDatabase> databaseProvider) {
		this.module = module;
		this.databaseProvider = databaseProvider;
	}

	public static PoolDaoFactory create(AppModule module, Provider<AppDatabase> databaseProvider) {
		return new PoolDaoFactory(module, databaseProvider);
	}

	public static PoolDao providePoolDao(AppModule instance,
			AppDatabase database) {
		PoolDao proxyProvidePoolDao = instance.providePoolDao(database);
		Preconditions.checkNotNull(proxyProvidePoolDao, "Cannot return null from a non-@Nullable @Provides method");
		return proxyProvidePoolDao;
	}

	@Override
	public PoolDao get() {
		return providePoolDao(module, databaseProvider.get());
	}
}
