/*
 * Tests AzdoOauthFlow with a cache mock backed by a HashMap and a crypto mock whose decrypt undoes
 * its encrypt. start() hands out a reference, and consumeRef() trades it once for the pending
 * authorization. bindState() then ties that authorization to a state, which consumeState() trades
 * once.
 */
package com.valsanor.bolt.azdo.operation.api.rs;

import com.valsanor.bolt.azdo.operation.api.resources.PendingAuthorization;
import com.valsanor.bolt.azdo.operation.api.resources.RegistrationParamsDto;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.crypto.Crypto;
import com.valsanor.common.imp.json.GoogleJsonSerializerImpl;
import com.valsanor.common.logger.LogContext;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The Entra sign-in is PKCE (S256): only the challenge of the verifier leaves the server. Each
 * reference of the flow is single-use and good for its own step only.
 */
class AzdoOauthFlowTest {

    /**
     * A fixed verifier with a precomputed digest pins the exact encoding; padding or standard
     * Base64 characters would change the expected text.
     */
    @Test
    void codeChallengeIsS256OfTheVerifier() {
        // base64url (no padding) of SHA-256("dBjf...ePxU"), worked out separately.
        assertEquals("naIJgpFQ26WAgXo1RTe6MEosTmQwl1olAFfq1HIPlgQ",
                AzdoOauthFlow.codeChallenge("dBjftJeZ4CVP-mJ92K1mOOm7Xj7g4jHdsoaxrUxXePxU"));
    }

    @Test
    void referencesAreSingleUseAndBoundToTheirStep() {
        Map<String, String> store = new HashMap<>();
        @SuppressWarnings("unchecked")
        Cache<String> cache = mock(Cache.class);
        // The cache mock ignores its first argument and uses the second as the key and the third
        // as the value, so the flow's entries land in store.
        when(cache.get(any(), anyString())).thenAnswer(i -> store.get(i.<String>getArgument(1)));
        when(cache.remove(any(), anyString())).thenAnswer(i -> store.remove(i.<String>getArgument(1)));
        org.mockito.Mockito.doAnswer(i -> store.put(i.getArgument(1), i.getArgument(2))).when(cache).put(any(), anyString(), anyString());
        Crypto crypto = mock(Crypto.class);
        when(crypto.encrypt(anyString(), anyString(), any())).thenAnswer(i -> "enc:" + i.getArgument(0));
        // decrypt drops the four characters of the "enc:" prefix, so every stored value
        // round-trips unchanged.
        when(crypto.decrypt(anyString(), anyString(), any())).thenAnswer(i -> i.<String>getArgument(0).substring(4));
        AzdoOauthFlow flow = new AzdoOauthFlow(cache, new GoogleJsonSerializerImpl(), crypto, "memory-key");
        LogContext ctx = new LogContext();

        RegistrationParamsDto params = new RegistrationParamsDto();
        params.setOrgToken("org-token-1");
        String ref = flow.start(ctx, params);
        // A reference is not a state, and this failed lookup leaves the reference usable for
        // consumeRef below.
        assertNull(flow.consumeState(ctx, ref));
        PendingAuthorization pending = flow.consumeRef(ctx, ref);
        assertNotNull(pending);
        assertEquals("org-token-1", pending.getOrgToken());
        // 43 characters is the length of 32 bytes in unpadded base64url.
        assertEquals(43, pending.getCodeVerifier().length());
        assertNull(flow.consumeRef(ctx, ref));

        String state = flow.bindState(ctx, pending);
        assertEquals(pending.getCodeVerifier(), flow.consumeState(ctx, state).getCodeVerifier());
        assertNull(flow.consumeState(ctx, state));
    }

    @Test
    void nothingIsHeldWithoutTheMemoryEncryptionKey() {
        @SuppressWarnings("unchecked")
        Cache<String> cache = mock(Cache.class);
        // With a null memory key, start() returns null, so there is no pending authorization to
        // consume later.
        assertNull(new AzdoOauthFlow(cache, new GoogleJsonSerializerImpl(), mock(Crypto.class), null)
                .start(new LogContext(), new RegistrationParamsDto()));
    }
}
