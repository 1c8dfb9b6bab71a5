package com.evvofen.v.miningobserver2.view;

import com.evvofen.v.miningobserver2.model.Wallet;

/**
 * Callbacks from a wallet row: its active switch, a long click and a click. A click passes only
 * the id.
 */
public interface WalletActions {

    void onWalletToggled(Wallet wallet);

    void onWalletLongClicked(Wallet wallet);

    void onWalletClicked(long id);
}
