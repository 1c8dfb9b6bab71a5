/*
 * Stand-in for the QR camera view (a camera is a device, not rebuilt): startCamera() decodes the
 * image file named by the system property scanner.image with zxing and hands the result to the
 * handler on the main thread; stopCamera() stops that.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

import javax.imageio.ImageIO;

public class ZXingScannerView extends View {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResultHandler resultHandler;
    private volatile boolean running;

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        running = true;
        String image = System.getProperty("scanner.image");
        if (image == null) {
            return;
        }
        new Thread(() -> {
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                        new BufferedImageLuminanceSource(ImageIO.read(new File(image)))));
                Result result = new MultiFormatReader().decode(bitmap);
                mainHandler.post(() -> {
                    if (running && resultHandler != null) {
                        resultHandler.handleResult(result);
                    }
                });
            } catch (Exception ignore) {
                // Nothing readable in front of the camera.
            }
        }).start();
    }

    public void stopCamera() {
        running = false;
    }
}
