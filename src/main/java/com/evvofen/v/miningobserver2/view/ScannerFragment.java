/*
 * Shows a full-screen camera QR scanner and hands the decoded text back to the screen that opened
 * it. The camera runs only between onResume and onPause. handleResult stores the text under
 * wallet_address in the previous back stack entry's SavedStateHandle, where AddFragment observes
 * it, and then pops back.
 */
package com.evvofen.v.miningobserver2.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerFragment extends Fragment implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        scannerView = new ZXingScannerView(getActivity());

        return scannerView;
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        NavController navController = NavHostFragment.findNavController(this);
        Log.d("MyLogs", "qr scanned");
        // The value is written before popBackStack, so it is waiting when the caller's observer
        // becomes active again.
        navController.getPreviousBackStackEntry().getSavedStateHandle().set("wallet_address", rawResult.getText());
        navController.popBackStack();
    }
}
