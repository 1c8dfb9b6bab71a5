package com.evvofen.v.miningobserver2.data;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.o;

import com.evvofen.v.miningobserver2.model.Wallet;

import java.util.List;

public class MainViewModel extends ViewModel {
    private o<List<Wallet>> miners;
    private o<String> errorMessage;
    private o<Boolean> loading;

    /**
     * Each getter creates its holder on first call and returns that same instance afterwards, so
     * every observer shares it.
     */
    public o<String> getErrorMessage() {
        if (errorMessage == null) {
            errorMessage = new o<>();
        }
        return errorMessage;
    }

    public o<Boolean> getLoading() {
        if (loading == null) {
            loading = new o<>();
        }
        return loading;
    }

    public o<List<Wallet>> getMiners() {
        if (miners == null) {
            miners = new o<>();
        }
        return miners;
    }

    /**
     * Returns a fresh instance on every call; nothing here keeps a reference to it.
     */
    public o<Wallet> createItemLiveData() {
        return new o<>();
    }

}
