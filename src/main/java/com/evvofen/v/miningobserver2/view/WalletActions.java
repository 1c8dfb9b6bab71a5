package com.evvofen.v.miningobserver2.view;

import com.evvofen.v.miningobserver2.model.Wallet;

/**
 * Callbacks for wallet update, save and deletion. Deletion passes only the id.
 */
public interface WalletActions {

    void onWalletUpdated(Wallet wallet);

    void onWalletSaved(Wallet wallet);

    void onWalletDeleted(long id);
}
