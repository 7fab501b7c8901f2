package com.selvinia.batterysaver.common;

import android.content.Context;
import android.os.Build;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

public class FingerprintUtil {

    /**
     * Fingerprint unlock needs Marshmallow or later and a fingerprint sensor.
     */
    public static boolean isFingerprintSupported(Context context) {
        // The SDK check comes first, so below Marshmallow the sensor is never queried.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    /**
     * The settings screen enables its fingerprint switch only when the sensor is there.
     */
    public static boolean isFingerprintAvailable(Context context) {
        // Gives the same answer as isFingerprintSupported.
        return isFingerprintSupported(context);
    }
}
