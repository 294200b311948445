/*
 * Supplies the two text transforms the library's requests use: an MD5 digest as hex, and Base64 of
 * the UTF-8 bytes without line breaks.
 */
package cn.norrovia.idcheck.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringCodec {
    /** The MD5 digest of the UTF-8 string, in lowercase hex. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero of small bytes and prints negative bytes as their
                // unsigned value, so the result is always 32 characters; a byte of 10 gives 0a.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is wrapped as an unchecked error
            // rather than declared.
            throw new IllegalStateException(e);
        }
    }

    /** The request body sent with isEncrypt=1: Base64 of the UTF-8 text. */
    public static byte[] encode(String text) {
        return Base64.encode(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
