package com.selvinia.batterysaver.forpockemongo;

/**
 * Holds the package-scoped permission names as constants.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.selvinia.batterysaver.forpockemongo.permission.C2D_MESSAGE";
        /** Signature permission that the sender of a fingerprint result must hold, so no other app can send one. */
        public static final String FINGERPRINT_RESULT = "com.selvinia.batterysaver.forpockemongo.permission.FINGERPRINT_RESULT";
    }
}
