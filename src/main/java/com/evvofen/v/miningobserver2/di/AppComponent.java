/*
 * Declares the injection entry points: each method fills the dependencies of the given service or
 * fragment, which DaggerAppComponent does using shared DAOs and the ApiClient.
 */
package com.evvofen.v.miningobserver2.di;

import com.evvofen.v.miningobserver2.service.UpdateDataService;
import com.evvofen.v.miningobserver2.view.AddFragment;
import com.evvofen.v.miningobserver2.view.MainFragment;
import com.evvofen.v.miningobserver2.view.WalletFragment;

public interface AppComponent {
    void injectUpdateDataService(UpdateDataService service);
    void injectMainFragment(MainFragment mainFragment);
    void injectWalletFragment(WalletFragment walletFragment);
    void injectAddFragment(AddFragment addFragment);
}
