/*
 * Drives a barcode scan through the ZXing IntentIntegrator, gated on the camera permission, and
 * passes the scanned text to a BarcodeListener. The hosting activity must forward its
 * onActivityResult and onRequestPermissionsResult calls here. startScan either launches the
 * scanner at once or requests the permission with code 88. A grant that arrives in
 * onRequestPermissionsResult runs startScan again, and a successful scanner result reaches the
 * listener from onActivityResult.
 */
package com.prilavan.barcode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prilavan.globals.AppGlobals;

import com.google.zxing.integration.android.IntentIntegrator;

public class BarcodeManager {

    public interface BarcodeListener {
        public void onBarcodeScanned(String sBarcode);
    }

    private Activity activity = null;
    private BarcodeListener listener = null;

    public BarcodeManager(Activity activity, BarcodeListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * When the system says a rationale should be shown, 46 is returned; the permission is
     * requested either way.
     */
    private int requestCameraPermission(Activity activity) {
        int permission = 0;

        try {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA)) {
                permission = 46;
            }
            // The request code 88 must match the check in onRequestPermissionsResult, or a grant
            // would never restart the scan.
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, 88);
        }catch (Throwable t){
            // A failure is only logged; the value set before it is still returned.
            AppGlobals.logError(t);
        }
        return permission;
    }

    // Show the bar code capture
    public void startScan() {
        if (null != activity) {
            int nPermission = PackageManager.PERMISSION_GRANTED;
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AppGlobals.log("BarcodeManager: ask for permissions.");
                // not granted yet; the scan starts again from onRequestPermissionsResult
                nPermission = 46;
                requestCameraPermission(activity);
            }
            // Reached with a match only when the permission was already held; otherwise the scan
            // waits for the permission callback.
            if (nPermission == PackageManager.PERMISSION_GRANTED) {
                AppGlobals.log("BarcodeManager: send intent for BarcodeScanner.");
                IntentIntegrator integrator = new IntentIntegrator(activity);
                integrator.initiateScan();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // request code of the scanner intent
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            try {
                AppGlobals.log("BarcodeManager: got result, code: "+resultCode);
                // A cancelled scan or any other result code is ignored, and the listener is not
                // called.
                if (resultCode == Activity.RESULT_OK) {
                    String sBarcode = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent).getContents();
                    AppGlobals.log("BarcodeManager: got result, scanned: "+sBarcode);
                    if (listener != null) {
                        listener.onBarcodeScanned(sBarcode);
                    }
                }
            }catch (Throwable t){
                // Errors from parsing or from the listener are printed, not rethrown, so the
                // host's callback returns normally.
                t.printStackTrace();
            }
        }
    }

    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        // Results for other request codes are ignored, so the host can forward every result here.
        if (requestCode == 88) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            }
        }
    }
}
