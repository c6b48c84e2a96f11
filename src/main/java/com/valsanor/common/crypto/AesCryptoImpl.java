/*
 * Encrypts and decrypts text with AES-GCM under a key derived from a text secret. encrypt draws a
 * fresh IV from the shared SecureRandom, encrypts, and packs everything into one Base64 string.
 * decrypt splits that string back at the fixed IV length and lets GCM check the tag. Both go
 * through key, so the same key text always gives the same key. decrypt only accepts strings laid
 * out the way encrypt writes them.
 */
package com.valsanor.common.crypto;

import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * AES-GCM encryption of short texts (tokens, secrets). The key is the SHA-256 digest of the given
 * encryption key text; the cipher text is Base64 of a random 12-byte IV followed by the encrypted
 * bytes and the GCM tag. algo is not used. Failures are logged and give null.
 */
public class AesCryptoImpl implements Crypto {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt reads exactly this many bytes back as the IV, so a change here would make every
     * earlier value unreadable.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Full 128-bit tag; encrypt and decrypt both use this constant, so the two sides always agree.
     */
    private static final int TAG_LENGTH_BITS = 128;

    private final Logger logger;
    /**
     * One generator is shared by all encrypt calls on this instance.
     */
    private final SecureRandom random = new SecureRandom();

    public AesCryptoImpl(LoggerFactory loggerFactory) {
        this.logger = loggerFactory.getLogger(AesCryptoImpl.class);
    }

    @Override
    public String decrypt(String cipherText, String encryptionKey, String algo) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(cipherText));
            byte[] iv = new byte[IV_LENGTH];
            // A decoded value shorter than 12 bytes throws a buffer underflow here, which the
            // catch turns into null.
            buffer.get(iv);
            byte[] encrypted = new byte[buffer.remaining()];
            buffer.get(encrypted);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(encryptionKey), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            // doFinal checks the tag before returning, so a wrong key or any altered byte throws
            // instead of producing garbled text.
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            logger.error("Failed to decrypt value", ex);
            return null;
        }
    }

    @Override
    public String encrypt(String clearText, String encryptionKey, String algo) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on every call means encrypting the same text twice gives two different
            // strings.
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(encryptionKey), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));

            // For a 5-byte text the buffer holds 12 + 5 + 16 = 33 bytes, which then become a
            // 44-character Base64 string.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (Exception ex) {
            logger.error("Failed to encrypt value", ex);
            return null;
        }
    }

    private static SecretKeySpec key(String encryptionKey) throws Exception {
        // SHA-256 always gives 32 bytes, so key text of any length becomes a 256-bit AES key. A
        // null key text throws here and ends in the caller's catch.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(encryptionKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(keyBytes, "AES");
    }
}
