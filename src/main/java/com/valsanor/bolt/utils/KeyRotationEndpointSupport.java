package com.valsanor.bolt.utils;

import com.valsanor.common.configuration.ConfigurationMgr;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;

/**
 * Shared guards for the key-rotation admin endpoints: an API-secret check, campaign-cutoff
 * validation, and batch-size clamping.
 */
public class KeyRotationEndpointSupport {

    /** Message used when {@code ignoreKeysAfter} is missing or invalid. */
    public static final String CAMPAIGN_CUTOFF_REQUIRED_MESSAGE =
            "ignoreKeysAfter must be a positive epoch-millis timestamp pinned to the start of this rotation campaign, and held constant across every call in it.";

    public static final String AUTHORIZATION_HEADER = "Authorization";

    /** Configuration key and environment variable of the key-rotation API secret. */
    private static final String KEY_ROTATION_SECRET_KEY = "mend.key.rotation.secret";
    private static final String KEY_ROTATION_SECRET_ENV_VAR_NAME = "MEND_KEY_ROTATION_SECRET";

    /** Upper cap on a batch size. */
    private static final int MAX_BATCH_SIZE = 100;
    /** Batch size used when a caller omits {@code batchSize}. */
    private static final int DEFAULT_BATCH_SIZE = 20;

    private final String apiSecret;

    public KeyRotationEndpointSupport(final ConfigurationMgr configurationMgr) {
        // The secret is read once at construction; later configuration changes do not affect this
        // instance. A null secret makes isAuthorized reject every header.
        this.apiSecret = configurationMgr.getString(
                KEY_ROTATION_SECRET_KEY, null, KEY_ROTATION_SECRET_ENV_VAR_NAME);
    }

    /**
     * {@code true} when the configured API secret matches the request's {@code Authorization}
     * header, compared in constant time. {@code false} when no secret is configured or the header
     * is missing.
     */
    public boolean isAuthorized(final String authorizationHeader) {
        if (this.apiSecret == null || authorizationHeader == null) {
            return false;
        }
        // MessageDigest.isEqual takes time independent of where the bytes differ. The whole header
        // value is compared, so any scheme prefix must be part of the configured secret.
        return MessageDigest.isEqual(
                authorizationHeader.getBytes(StandardCharsets.UTF_8),
                this.apiSecret.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Validates the campaign cutoff: it must be a positive epoch-millis timestamp.
     */
    public boolean isValidCampaignCutoff(final long campaignCutoff) {
        // Only zero and negative values are rejected; there is no upper bound and no comparison
        // with the current time.
        return campaignCutoff > 0;
    }

    /** Converts a validated epoch-millis cutoff into a {@link Date}. */
    public Date toCampaignCutoff(final long campaignCutoff) {
        return new Date(campaignCutoff);
    }

    /**
     * Clamps a requested batch size: an omitted/non-positive value becomes the default, and a
     * value above the cap is reduced to the cap.
     */
    public int clampBatchSize(final int batchSize) {
        // Examples: 0 or -5 give 20, 250 gives 100, and 50 stays 50.
        if (batchSize <= 0) {
            return DEFAULT_BATCH_SIZE;
        }
        return Math.min(batchSize, MAX_BATCH_SIZE);
    }
}
