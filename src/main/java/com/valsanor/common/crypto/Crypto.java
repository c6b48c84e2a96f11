/*
 * Declares a pair of string operations: encrypt turns clear text into cipher text and decrypt
 * turns it back. Each takes a key string and an algorithm name in the form java.security.Key uses,
 * so a round trip needs the same key and algorithm on both sides.
 */
package com.valsanor.common.crypto;

public interface Crypto {
    /**
     * @param cipherText    The ciphered text to decrypt.
     * @param encryptionKey encryption key to encrypt with.
     * @param algo          encryption algorithm to use, as appear in the java.security.Key parameter.
     * @return clear text
     */
    String decrypt(String cipherText, String encryptionKey, String algo);

    /**
     * @param clearText     The clear text to encrypt.
     * @param encryptionKey encryption key to encrypt with.
     * @param algo          encryption algorithm to use, as appear in the java.security.Key parameter.
     * @return encrypted text
     */
    String encrypt(String clearText, String encryptionKey, String algo);
}
