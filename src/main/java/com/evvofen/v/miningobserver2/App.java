package com.evvofen.v.miningobserver2;

import android.app.Application;

import com.evvofen.v.miningobserver2.di.AppComponent;
import com.evvofen.v.miningobserver2.di.AppModule;
import com.evvofen.v.miningobserver2.di.DaggerAppComponent;

/**
 * Builds the injection component once, when the process starts, and hands it out to the screens
 * and the service.
 */
public class App extends Application {
    private static AppComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        component = DaggerAppComponent.builder().setModule(new AppModule(this)).build();
    }

    public static AppComponent getComponent() {
        return component;
    }
}
