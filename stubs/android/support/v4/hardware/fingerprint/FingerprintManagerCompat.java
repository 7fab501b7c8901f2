// Stand-in for the support library's FingerprintManagerCompat: hands each call on to the
// framework's FingerprintManager, and does nothing when the device has none.
package android.support.v4.hardware.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.support.v4.os.CancellationSignal;

import javax.crypto.Cipher;

public class FingerprintManagerCompat {
    private final FingerprintManager manager;

    private FingerprintManagerCompat(FingerprintManager manager) {
        this.manager = manager;
    }

    public static FingerprintManagerCompat from(Context context) {
        return new FingerprintManagerCompat(context.getSystemService(FingerprintManager.class));
    }

    public boolean isHardwareDetected() {
        return manager != null && manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return manager != null && manager.hasEnrolledFingerprints();
    }

    public void authenticate(CryptoObject crypto, int flags, CancellationSignal cancel,
            final AuthenticationCallback callback, Handler handler) {
        if (manager == null) {
            return;
        }
        FingerprintManager.CryptoObject frameworkCrypto =
                crypto == null ? null : new FingerprintManager.CryptoObject(crypto.getCipher());
        android.os.CancellationSignal frameworkCancel =
                cancel == null ? null : cancel.getCancellationSignalObject();
        manager.authenticate(frameworkCrypto, frameworkCancel, flags,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpCode, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        FingerprintManager.CryptoObject c = result.getCryptoObject();
                        callback.onAuthenticationSucceeded(
                                new AuthenticationResult(c == null ? null : new CryptoObject(c.getCipher())));
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }
                }, handler);
    }

    /**
     * Holds only a Cipher here, while the library's CryptoObject can also wrap a Signature or a
     * Mac.
     */
    public static class CryptoObject {
        private final Cipher cipher;

        public CryptoObject(Cipher cipher) {
            this.cipher = cipher;
        }

        public Cipher getCipher() {
            return cipher;
        }
    }

    public static class AuthenticationResult {
        private final CryptoObject cryptoObject;

        public AuthenticationResult(CryptoObject cryptoObject) {
            this.cryptoObject = cryptoObject;
        }

        public CryptoObject getCryptoObject() {
            return cryptoObject;
        }
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }
}
