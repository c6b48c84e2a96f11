/*
 * Computes SHA-1 and MD5 digests of files or UTF-8 text, and HMAC-SHA1 signatures of text, each
 * returned as a hex string. The digest methods pass through a createEncoding overload, then
 * bytesToHex, then lowercase the result. The HMAC result is not lowercased, so it comes back in
 * uppercase hex. All methods are static and share no mutable state.
 */
package com.valsanor.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ChecksumCalculator {
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
    private static final String SHA_1 = "SHA-1";
    private static final String MD5 = "MD5";
    private static final char[] HEX_VALUES = "0123456789ABCDEF".toCharArray();

    public static String calculateSha1(File file) throws IOException, NoSuchAlgorithmException {
        byte[] bytesSha1 = createEncoding(file, SHA_1);
        return bytesToHex(bytesSha1).toLowerCase();
    }

    public static String calculateSha1(String text) throws NoSuchAlgorithmException {
        byte[] bytesSha1 = createEncoding(text, SHA_1);
        return bytesToHex(bytesSha1).toLowerCase();
    }

    public static String calculateMd5(File file) throws IOException, NoSuchAlgorithmException {
        byte[] bytesMd5 = createEncoding(file, MD5);
        return bytesToHex(bytesMd5).toLowerCase();
    }

    public static String calculateMd5(String text) throws NoSuchAlgorithmException {
        byte[] bytesMd5 = createEncoding(text, MD5);
        return bytesToHex(bytesMd5).toLowerCase();
    }

    public static String calculateRFC2104HMAC(String data, String key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // The key string is encoded as UTF-8 bytes and used directly as the HMAC-SHA1 key.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        mac.init(signingKey);
        // A 20-byte MAC becomes 40 uppercase hex characters.
        return bytesToHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
    
    private static byte[] createEncoding(File file, String algorithm) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        // Try-with-resources closes the stream even when a read throws.
        try (InputStream input = new FileInputStream(file)) {
            int bytesRead = 0;
            byte[] buffer = new byte[8192];
            // The file is read in 8 KiB chunks rather than loaded whole. The loop ends once read
            // returns -1, and zero-length reads are skipped.
            while (bytesRead != -1) {
                bytesRead = input.read(buffer);
                if (bytesRead > 0) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
            return digest.digest();
        }
    }

    private static byte[] createEncoding(String text, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        return digest.digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String bytesToHex(byte[] bytes) {
        // Each byte takes two characters, so an empty array yields an empty string.
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255, for example -1 into 255 and so "FF".
            // Without it, the shift would give an index outside the table.
            int value = bytes[i] & 0xFF;
            // The high nibble comes first, so 0x3C becomes '3' then 'C'.
            hexChars[i * 2] = HEX_VALUES[value >>> 4];
            hexChars[i * 2 + 1] = HEX_VALUES[value & 0x0F];
        }
        return new String(hexChars);
    }

}
