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

/**
 * Scans a QR code and hands its text back under "wallet_address", the key AddFragment observes to
 * fill its address field.
 */
public class ScannerFragment extends Fragment implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        scannerView = new ZXingScannerView(u());

        return scannerView;
    }

    @Override
    public void G0() {
        super.G0();
        scannerView.f();
    }

    @Override
    public void L0() {
        super.L0();
        scannerView.setResultHandler(this);
        scannerView.d();
    }

    @Override
    public void handleResult(Result rawResult) {
        NavController navController = NavHostFragment.findNavController(this);
        Log.d("MyLogs", "qr scanned");
        // The key must match the one AddFragment observes, or the scan is silently lost.
        navController.j().g().e("wallet_address", rawResult.f());
        navController.r();
    }
}
