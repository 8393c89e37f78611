package com.privevia.selfclse.timing.business.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests of the exchanged files. */
public final class MD5Util {

    private MD5Util() {
    }

    /** MD5 of the data as 32 upper-case hex digits. */
    public static String encodeMD5Hex(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder(32);
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
