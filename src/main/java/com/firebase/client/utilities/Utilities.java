package com.firebase.client.utilities;

public class Utilities {

    /**
     * Hex of the double's raw bits, so two doubles share a hash string only when their bits are
     * the same.
     */
    public static String doubleToHashString(double value) {
        // 0.0 gives "0", and -0.0 gives a different string. Raw bits also keep distinct NaN bit
        // patterns apart.
        return Long.toHexString(Double.doubleToRawLongBits(value));
    }
}
