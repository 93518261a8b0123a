package com.ralvovo.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Camera barcode scanner for the set-up screens. In: ACTIVATION_TYPE (kept for the caller) and
 * "timeout" (ms, as text). Out: RESULT_OK with SCAN_RESULT and SCAN_RESULT_FORMAT once a code is
 * read, result code 1 when the timeout passes first, RESULT_CANCELED on Back.
 */
public class CaptureActivity extends Activity {
    public static final int RESULT_TIMEOUT = 1;

    private DecoratedBarcodeView barcodeView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean done;

    private final Runnable timeoutTask = () -> finishWith(RESULT_TIMEOUT, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = new DecoratedBarcodeView(this);
        setContentView(barcodeView);
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                Intent data = new Intent();
                data.putExtra("SCAN_RESULT", result.getText());
                data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
                finishWith(RESULT_OK, data);
            }
        });
        long timeout = 0;
        try {
            timeout = Long.parseLong(getIntent().getStringExtra("timeout"));
        } catch (Exception e) {
            // no timeout given: scan until a code is read or the user leaves
        }
        if (timeout > 0) {
            handler.postDelayed(timeoutTask, timeout);
        }
    }

    private void finishWith(int resultCode, Intent data) {
        if (done) {
            return;
        }
        done = true;
        handler.removeCallbacks(timeoutTask);
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }
}
