/*
 * Provider that returns the Context held by AppModule on each get(), throwing a
 * NullPointerException with the message shown if the module holds null; DatabaseFactory uses it to
 * build the database.
 */
package com.evvofen.v.miningobserver2.di;

import android.content.Context;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContextFactory implements Provider<Context> {
	private final AppModule module;

	public ContextFactory(AppModule module) {
		this.module = module;
	}

	public static ContextFactory create(AppModule module) {
		return new ContextFactory(module);
	}

	public static Context provideContext(AppModule instance) {
		Context proxyProvideContext = instance.getContext();
		Preconditions.checkNotNull(proxyProvideContext, "Cannot return null from a non-@Nullable @Provides method");
		return proxyProvideContext;
	}

	@Override
	public Context get() {
		return provideContext(module);
	}
}
