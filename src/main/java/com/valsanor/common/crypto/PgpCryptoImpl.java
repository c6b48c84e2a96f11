/*
 * Decrypts an OpenPGP message addressed to a key in the given secret key ring. decrypt turns the
 * input into bytes, finds the list of encrypted session-key packets, and walks it until one was
 * made for a key held in the ring. That key is unlocked with the passphrase, the data is decrypted
 * and unwrapped by readLiteral, and the integrity check runs before the text is returned. Only the
 * first matching packet is tried; a missing match or any exception gives a logged error and null.
 */
package com.valsanor.common.crypto;

import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

/**
 * OpenPGP public-key decryption (Bouncy Castle).
 * decrypt(cipherText, privateKey, passphrase): cipherText is an OpenPGP message, ASCII-armored or
 * Base64 of its binary form; privateKey is the (armored) secret key ring; passphrase unlocks it.
 * encrypt is not supported.
 * Failures are logged and give null.
 */
public class PgpCryptoImpl implements Crypto {

    private static final String ARMOR_HEADER = "-----BEGIN PGP";

    private final Logger logger;

    public PgpCryptoImpl(LoggerFactory loggerFactory) {
        this.logger = loggerFactory.getLogger(PgpCryptoImpl.class);
    }

    @Override
    public String decrypt(String cipherText, String privateKey, String passphrase) {
        try {
            // Armored input is passed on as bytes for PGPUtil's decoder stream to unarmor.
            // Anything else is read as Base64, and the MIME decoder accepts line breaks inside it.
            byte[] message = cipherText.trim().startsWith(ARMOR_HEADER)
                    ? cipherText.getBytes(StandardCharsets.UTF_8)
                    : Base64.getMimeDecoder().decode(cipherText.trim());
            InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(message));
            JcaPGPObjectFactory factory = new JcaPGPObjectFactory(in);
            Object object = factory.nextObject();
            // A message can begin with another packet before the encrypted data list, so one more
            // object is read. If that one is not a list either, the cast throws and the result is
            // null.
            PGPEncryptedDataList encryptedDataList = object instanceof PGPEncryptedDataList
                    ? (PGPEncryptedDataList) object : (PGPEncryptedDataList) factory.nextObject();

            PGPSecretKeyRingCollection secretKeys = new PGPSecretKeyRingCollection(
                    PGPUtil.getDecoderStream(new ByteArrayInputStream(privateKey.getBytes(StandardCharsets.UTF_8))),
                    new JcaKeyFingerprintCalculator());
            // A null passphrase is treated as empty rather than throwing at toCharArray.
            char[] pass = passphrase == null ? new char[0] : passphrase.toCharArray();

            for (Iterator<PGPEncryptedData> it = encryptedDataList.getEncryptedDataObjects(); it.hasNext(); ) {
                PGPEncryptedData data = it.next();
                // Password-based packets are skipped, because only public-key packets can match a
                // key in the ring.
                if (!(data instanceof PGPPublicKeyEncryptedData)) {
                    continue;
                }
                PGPPublicKeyEncryptedData encryptedData = (PGPPublicKeyEncryptedData) data;
                // getSecretKey returns null when the packet's key id is not in the ring, so
                // packets made for other recipients are passed over.
                PGPSecretKey secretKey = secretKeys.getSecretKey(encryptedData.getKeyID());
                if (secretKey == null) {
                    continue;
                }
                // A wrong passphrase throws here, and the catch returns null without trying any
                // later packets.
                PGPPrivateKey key = secretKey.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().build(pass));
                // Data with neither a modification-detection code nor AEAD is refused before any
                // of it is read.
                if (!encryptedData.isIntegrityProtected() && !encryptedData.isAEAD()) {
                    logger.error("Failed to decrypt PGP message: no integrity protection");
                    return null;
                }
                InputStream clear = encryptedData.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().build(key));
                String text = readLiteral(new JcaPGPObjectFactory(clear));
                // verify can run only after the stream has been read through, which readLiteral
                // does. AEAD data is checked while it is decrypted, so it skips this step.
                if (!encryptedData.isAEAD() && !encryptedData.verify()) {
                    logger.error("Failed to decrypt PGP message: integrity check failed");
                    return null;
                }
                return text;
            }
            // Reached when no packet matched a key in the ring, including when the list is empty.
            logger.error("Failed to decrypt PGP message: no matching private key");
        } catch (Exception ex) {
            logger.error("Failed to decrypt PGP message", ex);
        }
        return null;
    }

    @Override
    public String encrypt(String clearText, String publicKey, String algo) {
        // Any call throws UnsupportedOperationException, instead of returning null the way decrypt
        // does on failure.
        throw new UnsupportedOperationException();
    }

    /**
     * Unwraps at most one compression layer and reads the literal data fully as UTF-8. Anything
     * else found there throws, which decrypt's catch turns into null.
     */
    private static String readLiteral(JcaPGPObjectFactory factory) throws Exception {
        Object object = factory.nextObject();
        if (object instanceof PGPCompressedData) {
            object = new JcaPGPObjectFactory(((PGPCompressedData) object).getDataStream()).nextObject();
        }
        if (!(object instanceof PGPLiteralData)) {
            throw new IllegalArgumentException("PGP message holds no literal data");
        }
        return new String(((PGPLiteralData) object).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
