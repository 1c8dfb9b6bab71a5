/*
 * Provider that asks AppModule for the ApiClient on each get() and rejects a null result with a
 * NullPointerException carrying the message shown; DaggerAppComponent wraps it so only one client
 * is created.
 */
package com.evvofen.v.miningobserver2.di;

import com.evvofen.v.miningobserver2.data.api.ApiClient;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApiClientFactory implements Provider<ApiClient> {
	private final AppModule module;

	public ApiClientFactory(AppModule module) {
		this.module = module;
	}

	public static ApiClientFactory create(AppModule module) {
		return new ApiClientFactory(module);
	}

	public static ApiClient provideApiClient(AppModule instance) {
		ApiClient proxyProvideApiClient = instance.provideApiClient();
		Preconditions.checkNotNull(proxyProvideApiClient, "Cannot return null from a non-@Nullable @Provides method");
		return proxyProvideApiClient;
	}

	@Override
	public ApiClient get() {
		return provideApiClient(module);
	}
}
