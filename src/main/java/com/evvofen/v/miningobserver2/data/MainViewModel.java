/*
 * Keeps the LiveData holders the wallet screens observe: the wallet list, an error message and a
 * loading flag. Each is created on first access and then reused for the life of the view model.
 */
package com.evvofen.v.miningobserver2.data;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evvofen.v.miningobserver2.model.Wallet;

import java.util.List;

public class MainViewModel extends ViewModel {
    private MutableLiveData<List<Wallet>> wallets;
    private MutableLiveData<String> errorMessage;
    private MutableLiveData<Boolean> loading;

    public MutableLiveData<String> getErrorMessage() {
        if (errorMessage == null) {
            errorMessage = new MutableLiveData<>();
        }
        return errorMessage;
    }

    public MutableLiveData<Boolean> getLoading() {
        if (loading == null) {
            loading = new MutableLiveData<>();
        }
        return loading;
    }

    public MutableLiveData<List<Wallet>> getWallets() {
        if (wallets == null) {
            wallets = new MutableLiveData<>();
        }
        return wallets;
    }

    /**
     * Unlike the getters, this is not cached: every call gives a new, empty holder.
     */
    public MutableLiveData<Wallet> createItemLiveData() {
        return new MutableLiveData<>();
    }

}
