/*
 * Provider for the Room database: each get() takes the Context from its context provider and has
 * AppModule build the database with it, rejecting a null result with a NullPointerException.
 * AppModule builds a new database on every call, so one shared instance depends on
 * DaggerAppComponent's DoubleCheck wrapping.
 */
package com.evvofen.v.miningobserver2.di;

import android.content.Context;

import com.evvofen.miningobserver2.model.db.AppDatabase;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseFactory implements Provider<AppDatabase> {
	private final AppModule module;
	private final Provider<Context> contextProvider;

	public DatabaseFactory(AppModule module, Provider<Context> contextProvider) {
		this.module = module;
		this.contextProvider = contextProvider;
	}

	public static DatabaseFactory create(AppModule module, Provider<Context> contextProvider) {
		return new DatabaseFactory(module, contextProvider);
	}

	public static AppDatabase provideDatabase(AppModule instance, Context context) {
		AppDatabase proxyProvideDatabase = instance.provideDatabase(context);
		Preconditions.checkNotNull(proxyProvideDatabase, "Cannot return null from a non-@Nullable @Provides method");
		return proxyProvideDatabase;
	}

	@Override
	public AppDatabase get() {
		return provideDatabase(module, contextProvider.get());
	}
}
