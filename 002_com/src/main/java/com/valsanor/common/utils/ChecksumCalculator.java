/*
 * Computes SHA-1 or MD5 digests of files and strings, and an HMAC-SHA1 of a string under a key,
 * all rendered as hex through bytesToHex. File input is streamed through the digest in 8192-byte
 * chunks, so memory use does not grow with file size. The digest methods lowercase their hex,
 * while calculateRFC2104HMAC returns the uppercase form HEX_VALUES produces, so callers comparing
 * the two kinds of output must match case.
 */
package com.valsanor.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ChecksumCalculator {

    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    private static final String SHA_1 = "SHA-1";
    private static final String MD5 = "MD5";

    /**
     * Uppercase digits indexed by a nibble value from 0 to 15.
     */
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

    public static String calculateRFC2104HMAC(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        // Key and data become bytes in the platform default charset, so non-ASCII input gives
        // results that depend on that setting.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_SHA1_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        mac.init(signingKey);

        // Left uppercase, unlike the digest methods.
        return bytesToHex(mac.doFinal(data.getBytes()));
    }

    private static byte[] createEncoding(File file, String encoding) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(encoding);

        try (InputStream inputStream = new FileInputStream(file)) {
            int bytesRead = 0;
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; the > 0 test keeps that -1 out of update.
            while (bytesRead != -1) {
                bytesRead = inputStream.read(buffer);
                if (bytesRead > 0) {
                    digest.update(buffer, 0, bytesRead);
                }
            }

            return digest.digest();
        }
    }

    private static byte[] createEncoding(String text, String encoding) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(encoding);
        // Default-charset bytes, so the digest of non-ASCII text follows the platform setting.
        return digest.digest(text.getBytes());
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking makes the byte unsigned: byte 0xAF is -81 as an int and becomes 175, whose
            // high nibble 10 gives 'A' and low nibble 15 gives 'F'; without the mask, >>> 4 on -81
            // would index far past the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_VALUES[v >>> 4];
            hexChars[j * 2 + 1] = HEX_VALUES[v & 0x0F];
        }
        return new String(hexChars);
    }
}
