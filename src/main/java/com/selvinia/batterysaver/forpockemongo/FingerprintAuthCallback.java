/*
 * Runs a fingerprint authentication and turns each outcome into a broadcast. Errors, help hints
 * and failed matches all go out as FINGERPRINT_WRONG with a message text, and success goes out as
 * FINGERPRINT_SUCCESFULL. startListening begins a scan with a new CancellationSignal held in a
 * static field, so cancelAuthentication can stop the current scan from anywhere without a
 * reference to the callback instance.
 */
package com.selvinia.batterysaver.forpockemongo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import com.selvinia.batterysaver.common.StaticVariables;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthCallback extends FingerprintManagerCompat.AuthenticationCallback {
    private Context context;
    private static boolean cancelledByUser;
    /**
     * Static and shared by every instance; each startListening replaces it, so only the latest
     * scan can be cancelled.
     */
    private static CancellationSignal cancellationSignal;

    public FingerprintAuthCallback(Context context) {
        this.context = context;
    }

    private void sendBroadcast(String intentName, String message) {
        Intent intent = new Intent();
        intent.setAction(intentName);
        intent.putExtra(StaticVariables.FINGERPRINT_MESSAGE, message);
        // Passing the permission as the receiver permission means only receivers that hold
        // FINGERPRINT_RESULT get the broadcast.
        context.sendBroadcast(intent, Manifest.permission.FINGERPRINT_RESULT);
    }

    public static void cancelAuthentication() {
        // Null when no scan was started or it was already cancelled, which makes repeated calls a
        // no-op.
        if (cancellationSignal != null) {
            cancelledByUser = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errorString) {
        sendBroadcast(StaticVariables.FINGERPRINT_WRONG, errorString.toString());
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        sendBroadcast(StaticVariables.FINGERPRINT_WRONG, helpString.toString());
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // Action name spelled as StaticVariables has it; receivers must match it exactly.
        sendBroadcast(StaticVariables.FINGERPRINT_SUCCESFULL, context.getString(R.string.authentication_succeeded));
    }

    @Override
    public void onAuthenticationFailed() {
        sendBroadcast(StaticVariables.FINGERPRINT_WRONG, context.getString(R.string.authentication_failed));
    }

    public void startListening(FingerprintManagerCompat manager, FingerprintManagerCompat.CryptoObject cryptoObject) {
        // Without USE_FINGERPRINT granted, no scan starts and no callback fires.
        if (ContextCompat.checkSelfPermission(context, "android.permission.USE_FINGERPRINT") ==
                PackageManager.PERMISSION_GRANTED) {
            cancellationSignal = new CancellationSignal();
            cancelledByUser = false;
            manager.authenticate(cryptoObject, 0, cancellationSignal, this, null);
        }
    }
}
