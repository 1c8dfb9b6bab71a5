package com.evvofen.v.miningobserver2.di;

import com.evvofen.miningobserver2.model.db.AppDatabase;
import com.evvofen.miningobserver2.model.db.PoolDao;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides the PoolDao from the database supplied by the provider; only AddFragment receives it.
 */
public final class SettingsDaoFactory implements Provider<PoolDao> {
	private final AppModule module;

	private final Provider<AppDatabase> databaseProvider;

	public SettingsDaoFactory(AppModule module, Provider<AppDatabase> databaseProvider) {
		this.module = module;
		this.databaseProvider = databaseProvider;
	}

	public static SettingsDaoFactory create(AppModule module, Provider<AppDatabase> databaseProvider) {
		return new SettingsDaoFactory(module, databaseProvider);
	}

	/**
	 * Throws NullPointerException if the database returns a null PoolDao, keeping null out of
	 * injected fields.
	 */
	public static PoolDao provideSettingsDao(AppModule instance,
			AppDatabase database) {
		PoolDao proxyProvideSettingsDao = instance.provideSettingsDao(database);
		Preconditions.checkNotNull(proxyProvideSettingsDao, "Cannot return null from a non-@Nullable @Provides method");
		return proxyProvideSettingsDao;
	}

	@Override
	public PoolDao get() {
		return provideSettingsDao(module, databaseProvider.get());
	}
}
