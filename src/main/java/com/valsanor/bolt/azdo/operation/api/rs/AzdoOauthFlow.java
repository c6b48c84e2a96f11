/*
 * Carries one pending authorization through three cache hops. Each hold stores it encrypted under
 * a fresh random reference, and each consume reads the entry, deletes it and decrypts it. The step
 * prefix is part of the cache key, so a reference only works with the consume method of the step
 * that issued it. Each hold stores the object a caller passes in, so the steps run start,
 * consumeRef, bindState, consumeState, parkForFinish and consumeFinish in turn.
 */
package com.valsanor.bolt.azdo.operation.api.rs;

import com.valsanor.bolt.azdo.operation.api.resources.PendingAuthorization;
import com.valsanor.bolt.azdo.operation.api.resources.RegistrationParamsDto;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.crypto.Crypto;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Holds the pending Entra authorization of an org between the steps of the OAuth (authorization
 * code + PKCE) flow: start hands out a reference, the authorize step trades it for the state sent
 * to the provider, the callback trades the state for a finish reference. Each reference is random,
 * single-use and lives in the pending cache (encrypted with the memory encryption key) under a key
 * of its own step, so one step's reference never passes for another's. The PKCE code verifier
 * stays in the pending entry; only its S256 challenge leaves the server.
 */
public class AzdoOauthFlow {

    private static final String REF_PREFIX = "AZDO_OAUTH_REF__";
    private static final String STATE_PREFIX = "AZDO_OAUTH_STATE__";
    private static final String FINISH_PREFIX = "AZDO_OAUTH_FINISH__";
    private static final int RANDOM_BYTES = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Cache<String> pendingCache;
    private final JsonSerializer jsonSerializer;
    private final Crypto crypto;
    private final String encryptionKey;

    public AzdoOauthFlow(Cache<String> pendingCache, JsonSerializer jsonSerializer, Crypto crypto, String encryptionKey) {
        this.pendingCache = pendingCache;
        this.jsonSerializer = jsonSerializer;
        this.crypto = crypto;
        this.encryptionKey = encryptionKey;
    }

    /**
     * Opens a pending authorization for the registration parameters, with a fresh code verifier.
     * Returns its reference, or null when it could not be held.
     */
    public String start(LogContext logContext, RegistrationParamsDto params) {
        // The serialize/deserialize round trip copies the registration fields by property name
        // into a new PendingAuthorization; a null result ends start with null.
        PendingAuthorization pending = jsonSerializer.deserialize(jsonSerializer.serialize(params), PendingAuthorization.class);
        if (pending == null) {
            return null;
        }
        // A fresh verifier is made for each start; it is stored only inside the encrypted entry,
        // and codeChallenge derives what the provider sees.
        pending.setCodeVerifier(randomValue());
        return hold(logContext, REF_PREFIX, pending);
    }

    public PendingAuthorization consumeRef(LogContext logContext, String ref) {
        return consume(logContext, REF_PREFIX, ref);
    }

    /** Holds the pending authorization under a new state for the provider round trip. */
    public String bindState(LogContext logContext, PendingAuthorization pending) {
        // Issues a new random reference under the state prefix and stores the pending object as
        // given, so any change made to it before this call is kept.
        return hold(logContext, STATE_PREFIX, pending);
    }

    public PendingAuthorization consumeState(LogContext logContext, String state) {
        return consume(logContext, STATE_PREFIX, state);
    }

    /** Holds the pending authorization (now carrying its grant) until the finish step. */
    public String parkForFinish(LogContext logContext, PendingAuthorization pending) {
        // Stores the pending object as it is now; changes made to it after this call are not kept.
        return hold(logContext, FINISH_PREFIX, pending);
    }

    public PendingAuthorization consumeFinish(LogContext logContext, String ref) {
        return consume(logContext, FINISH_PREFIX, ref);
    }

    /** The PKCE S256 code challenge: base64url (no padding) of the SHA-256 of the verifier. */
    public static String codeChallenge(String codeVerifier) {
        try {
            // The verifier is turned into bytes as US-ASCII; the base64url verifiers that
            // randomValue makes are pure ASCII.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private String hold(LogContext logContext, String prefix, PendingAuthorization pending) {
        // Without an encryption key nothing is stored in the clear; the step gives null, which
        // start passes on as could not hold.
        if (StringUtils.isBlankOrWhitespace(encryptionKey) || pending == null) {
            return null;
        }
        String encrypted = crypto.encrypt(jsonSerializer.serialize(pending), encryptionKey, null);
        if (encrypted == null) {
            return null;
        }
        // The reference is drawn only after encryption succeeds, so a failed encryption leaves no
        // cache entry.
        String ref = randomValue();
        pendingCache.put(logContext, prefix + ref, encrypted);
        return ref;
    }

    private PendingAuthorization consume(LogContext logContext, String prefix, String ref) {
        // A blank reference returns null without touching the cache.
        if (StringUtils.isBlankOrWhitespace(encryptionKey) || StringUtils.isBlankOrWhitespace(ref)) {
            return null;
        }
        String key = prefix + ref;
        String encrypted = pendingCache.get(logContext, key);
        if (encrypted == null) {
            return null;
        }
        // Single use: the entry is gone once read.
        pendingCache.remove(logContext, key);
        // Removal comes before decryption, so a reference whose entry fails to decrypt or parse is
        // spent all the same.
        String json = crypto.decrypt(encrypted, encryptionKey, null);
        return json == null ? null : jsonSerializer.deserialize(json, PendingAuthorization.class);
    }

    /** 32 random bytes, base64url without padding (43 characters, also a valid PKCE verifier). */
    private static String randomValue() {
        byte[] bytes = new byte[RANDOM_BYTES];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
