/*
 * Supplies hashing and encoding helpers that pass bytes around wrapped in ByteArray, whose
 * contents only this class can read. sha256, hmac and bytes produce ByteArray values, hmac takes
 * one as its key, and hex turns any of them into lowercase text, so calls can be chained as
 * hex(hmac(hmac(key, a), b)).
 */
package com.brivaza.bfsdk.adapters;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    /**
     * Opaque holder: the private constructors and getter keep the raw bytes inside Crypto.
     */
    public static class ByteArray {
        private final byte[] data;

        private ByteArray(byte[] data) {
            this.data = data;
        }

        /**
         * String.getBytes uses the platform default charset, as do the other getBytes calls in
         * this class.
         */
        private ByteArray(String data) { this.data = data.getBytes(); }

        private byte[] getData() { return data; }
    }

    public static ByteArray sha256(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return new ByteArray(digest.digest(message.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable the result holds zero bytes instead of the exception
            // propagating.
            return new ByteArray("");
        }
    }

    public static ByteArray hmac(ByteArray key, String message) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getData(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            return new ByteArray(sha256_HMAC.doFinal(message.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            return new ByteArray("");
        } catch (InvalidKeyException e) {
            return new ByteArray("");
        }
    }

    public static ByteArray bytes(String message) {
        return new ByteArray(message);
    }

    public static String hex(ByteArray byteArray) {
        byte[] bytes = byteArray.getData();
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking undoes sign extension, so byte -1 becomes 255, giving high nibble 15 and low
            // nibble 15, written as "ff".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String base64(String message) {
        byte[] bytes = message.getBytes();
        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

}
