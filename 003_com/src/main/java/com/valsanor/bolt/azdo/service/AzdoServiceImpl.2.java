package com.valsanor.bolt.azdo.service;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemCustomStates;
import com.valsanor.bolt.azdo.connector.impl.AzdoConnectorImpl;
import com.valsanor.bolt.azdo.connector.impl.AzdoWebhookType;
import com.valsanor.bolt.azdo.service.body.AzdoMarkdownFactoryImpl;
import com.valsanor.bolt.azdo.service.snapshot.CheckRunSnapshotPublisher;
import com.valsanor.bolt.azdo.service.snapshot.CheckRunSnapshotReader;
import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.azdo.AzdoRepositorySettings;
import com.valsanor.bolt.model.gh.DevelopmentCustomProcess;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.service.OauthGrant;
import com.valsanor.bolt.service.OauthOutcome;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.service.token.ScmTokenCache;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.crypto.Crypto;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.storage.ObjectStorage;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Azure DevOps implementation of the SCM and webhook services. Each org resolves to a secretName,
 * which keys the key-vault secrets and the in-memory caches. Access uses either a stored PAT or an
 * Entra OAuth grant whose refresh token is kept under secretName + "-oauth".
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

    private final AzdoConnectorImpl azdoConnector;

    private final LorleRixIdentifiersService lorleRixIdentifiersService;
    private final BoltDataService dataService;
    private final ExtensionHubLinks hubLinks;
    private final Cache<String> authSchemeCache;
    private final Cache<String> extensionInstalledCache;

    // Caches the minted Entra access token per secretName so concurrent callers
    // for the same org reuse one fresh token instead of each exchanging the refresh token.
    private final ScmTokenCache entraTokenCache = new ScmTokenCache(
            Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(10), Duration.ofSeconds(30), 5);
    // One lock per secretName, so only one Entra refresh runs at a time for an org.
    private final java.util.Map<String, Object> entraRefreshLocks = new java.util.concurrent.ConcurrentHashMap<>();

    private final Cache<String> collectionNameCache;
    private final Cache<DevelopmentProcess> projectDevelopmentProcessCache;
    private final Cache<DevelopmentCustomProcess> projectCustomDevelopmentProcessCache;
    private final Cache<AzdoRepositoryDto> repoCache;
    private final Cache<AzdoProjectDto> projectCache;
    private final Cache<Pair> fileContentCache;
    private final Cache<AzdoWorkItemCustomStates> workItemStatesCache;

    // Caches config-error issues.
    private final Cache<Issue[]> configIssueCache;

    private final String boltKeyVaultLocation;
    private final String initialConfigurationFile;
    private final String webhookInterceptorUrl;
    private final String webhookInterceptorUrlToRemove;
    private final String vulnerabilityLabelName;
    private final String licenseViolationLabelName;
    private final String iacViolationLabelName;
    private final String configErrorLabelName;
    private final String maintenanceNoticeLabelName;
    private final String sastReportLabelName;
    //Retry settings
    protected int getCommitContentRetries;
    protected int sleepBetweenGetCommitContentRetries;
    private String azdoPrivateKeyMemoryEncryptionKey;
    private int issueMaxCharacterLimit;
    private int checkrunMaxCharacterLimit;
    private int countToRemoveFromLongCheckrun;
    private int countToRemoveFromLongIssue;
    private Crypto crypto;
    private Cache<String> patCache;

    // Publishes check-run snapshots to Object Storage.
    private final CheckRunSnapshotPublisher snapshotPublisher;
    // Reads check-run snapshots back from Object Storage.
    private final CheckRunSnapshotReader snapshotReader;

    // API rate limit settings.
    private int rateLimitRetryAfterBuffer;
    private int rateLimitRetryAfterCustomMultiplier;
    private EnhancedCachingSettings enhancedCachingSettings;
    private boolean skipWorkItemsConfigErrorLogic;

    private static List<String> supportedWebhookTypes = null;

    public AzdoServiceImpl(IocContainer ioc) {
        super(ioc, new AzdoMarkdownFactoryImpl(), AzdoRepositorySettings.class);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(AzdoServiceImpl.class);
        keyVault = ioc.get(KeyVault.class);
        boltKeyVaultLocation = config.getString("bolt4gh.key.vault.location");
        webhookInterceptorUrl = config.getString("webhook.interceptor.url", null, "WS_WEBHOOK_INTERCEPTOR_URL");
        webhookInterceptorUrlToRemove = config.getString("old.webhook.interceptor.url", null, "MEND_OLD_WEBHOOK_INTERCEPTOR_URL");
        vulnerabilityLabelName = config.getString("github.label.name.ws.issue", "security vulnerability");
        licenseViolationLabelName = config.getString("github.label.name.ws.license.issue", "license policy violation");
        iacViolationLabelName = config.getString("github.label.name.ws.iac.violation.issue", "IaC violation");
        configErrorLabelName = config.getString("github.label.name.ws.config.error.issue", "configuration error");
        maintenanceNoticeLabelName = config.getString("github.label.name.ws.lorlerix.maintenance.issue", "maintenance notice");
        sastReportLabelName = config.getString("github.label.name.ws.sast.vulnerability", "code security findings");

        getCommitContentRetries = config.getInt("scm.get.commit.content.max.retries", 3);
        sleepBetweenGetCommitContentRetries = config.getInt("scm.get.commit.content.sleep.between.retries", 3 * 1000);

        azdoPrivateKeyMemoryEncryptionKey = config.getString("azdo.private.key.memory.encryption.key");

        // Character-limit settings.
        issueMaxCharacterLimit = config.getInt("azdo.issue.max.character.limit", 1020000, "MEND_AZDO_ISSUE_MAX_CHARACTER_LIMIT");
        checkrunMaxCharacterLimit = config.getInt("azdo.checkrun.max.character.limit", 140000, "MEND_AZDO_CHECKRUN_MAX_CHARACTER_LIMIT");

        // Character-count settings.
        countToRemoveFromLongIssue = config.getInt("azdo.count.to.remove.from.long.issue", 3, "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE");
        countToRemoveFromLongCheckrun = config.getInt("azdo.count.to.remove.from.long.checkrun", 5, "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN");

        //API Rate Limit settings
        rateLimitRetryAfterBuffer = config.getInt("azdo.api.rate.limit.retry.after.buffer.in.seconds", 300, "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_IN_SECONDS");
        rateLimitRetryAfterCustomMultiplier = config.getInt("azdo.api.rate.limit.retry.after.custom.multiplier", 5, "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER");

        skipWorkItemsConfigErrorLogic = config.getBoolean("azdo.skip.work.items.config.error",false,"MEND_AZDO_SKIP_WORK_ITEM_CONFIG_ERROR");

        lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        dataService = ioc.get(BoltDataService.class);
        hubLinks = ExtensionHubLinks.fromConfig(config);
        initialConfigurationFile = getInitialRepoConfigurationFile();
        azdoConnector = new AzdoConnectorImpl(ioc);

        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        // The TTL is in seconds, so 24 * 60 * 60 = 86400 keeps a collection name for one day. The
        // auth-scheme and extension caches below keep entries for 3600 seconds, which is one hour.
        collectionNameCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 1000, 24 * 60 * 60);
        authSchemeCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 10000, 60 * 60);
        extensionInstalledCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 1000, 60 * 60);

        int cacheMaxSize = config.getInt("bolt.settings.scm.api.cache.size", 5000);
        // The TTL is in seconds, as the config key says. It applies to every API cache created
        // below.
        int timeToLive = config.getInt(
                "bolt.settings.scm.api.cache.time.to.live.in.seconds", 60 * 60,
                "MEND_ENHANCED_CACHING_TTL_IN_SECONDS");

        projectDevelopmentProcessCache = cacheFactory.createCache(CacheType.IN_MEMORY,
                DevelopmentProcess.class, cacheMaxSize, timeToLive);

        projectCustomDevelopmentProcessCache = cacheFactory.createCache(CacheType.IN_MEMORY,
                DevelopmentCustomProcess.class, cacheMaxSize, timeToLive);

        repoCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoRepositoryDto.class, cacheMaxSize, timeToLive);
        projectCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoProjectDto.class, cacheMaxSize, timeToLive);
        configIssueCache = cacheFactory.createCache(CacheType.IN_MEMORY, Issue[].class, cacheMaxSize, timeToLive);
        workItemStatesCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoWorkItemCustomStates.class, cacheMaxSize, timeToLive);

        fileContentCache = cacheFactory.createCache(
                CacheType.IN_MEMORY, Pair.class, cacheMaxSize, timeToLive);

        // Holds encrypted PATs keyed by secret name.
        patCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 1000, 60 * 60);

        snapshotPublisher = new CheckRunSnapshotPublisher(ioc.get(ObjectStorage.class), jsonSerializer, logger);
        snapshotReader = new CheckRunSnapshotReader(ioc.get(ObjectStorage.class), jsonSerializer, logger);

        crypto = ioc.get(Crypto.class);

        boolean enhancedCachingEnabled = config.getBoolean("bolt.settings.enhanced.caching", false, "MEND_ENHANCED_CACHING");
        boolean enhancedCachingGlobalSettingsEnabled = config.getBoolean("bolt.settings.enhanced.caching.global.settings", true, "MEND_ENHANCED_CACHING_GLOBAL_SETTINGS");
        boolean enhancedCachingProjectsEnabled = config.getBoolean("bolt.settings.enhanced.caching.project", true, "MEND_ENHANCED_CACHING_PROJECTS");
        boolean enhancedCachingRepoEnabled = config.getBoolean("bolt.settings.enhanced.caching.repo", true, "MEND_ENHANCED_CACHING_REPO");
        boolean enhancedCachingConfigIssuesEnabled = config.getBoolean("bolt.settings.enhanced.config.issues", true, "MEND_ENHANCED_CACHING_CONFIG_ISSUES");
        boolean enhancedCachingProcessTypesEnabled = config.getBoolean("bolt.settings.enhanced.caching.development.process", true, "MEND_ENHANCED_CACHING_DEVELOPMENT_PROCESS");
        boolean enhancedCachingWorkItemStatesEnabled = config.getBoolean("bolt.settings.enhanced.caching.work.item.states", true, "MEND_ENHANCED_CACHING_WORK_ITEM_STATES");

        this.enhancedCachingSettings = new EnhancedCachingSettings();
        this.enhancedCachingSettings.setEnabled(enhancedCachingEnabled);
        this.enhancedCachingSettings.setGlobalSettingsEnabled(enhancedCachingGlobalSettingsEnabled);
        this.enhancedCachingSettings.setProjectEnabled(enhancedCachingProjectsEnabled);
        this.enhancedCachingSettings.setRepoEnabled(enhancedCachingRepoEnabled);
        this.enhancedCachingSettings.setConfigIssuesEnabled(enhancedCachingConfigIssuesEnabled);
        this.enhancedCachingSettings.setDevelopmentProcessEnabled(enhancedCachingProcessTypesEnabled);
        this.enhancedCachingSettings.setWorkItemStatesEnabled(enhancedCachingWorkItemStatesEnabled);

        // The list is static, so only the first instance built fills it and later instances share
        // it.
        if (supportedWebhookTypes == null) {
            supportedWebhookTypes = new ArrayList<>();
            supportedWebhookTypes.add(AzdoWebhookType.PUSH.getValue());
            supportedWebhookTypes.add(AzdoWebhookType.PULL_REQUEST_CREATED.getValue());
            supportedWebhookTypes.add(AzdoWebhookType.PULL_REQUEST_UPDATED.getValue());
            supportedWebhookTypes.add(AzdoWebhookType.WORK_ITEM_UPDATED.getValue());
        }
    }

    @Override
    public HttpResponse validateConnection(LogContext logContext, String ghAppId, String secretName) {
        return null;
    }

    @Override
    public String getOauthToken(LogContext logContext, String clientId, String clientSecret, String code) {
        return null;
    }

    @Override
    public Supplier<String> installationAccessTokenSupplier(LogContext logContext, String installationId, String ghAppId, String wsOrgToken) {
        // OAuth: go through the token cache on each use, so a usable token is returned at each call site.
        // PAT keeps the single-mint supplier.
        if ("OAUTH".equals(getScmAuthType(logContext, wsOrgToken))) {
            // The auth type is decided once, when the supplier is built. A PAT supplier keeps
            // using the PAT path even if the org later switches to OAuth.
            return () -> getCachedInstallationAccessToken(logContext, installationId, ghAppId, wsOrgToken);
        }
        // Lazily mint the private access token on first use and reuse it for the rest
        // of the supplier's life; concurrent first use is safe.
        return new Supplier<String>() {
            private volatile boolean fetched;
            private volatile String token;
            @Override
            public String get() {
                if (!fetched) {
                    synchronized (this) {
                        // The second check runs inside the lock, so two threads arriving together
                        // mint only one token.
                        if (!fetched) {
                            token = getInstallationAccessToken(logContext, installationId, ghAppId, wsOrgToken);
                            // The fetched flag is written after the token. Its volatile write is
                            // what makes the token visible to threads that skip the lock. A null
                            // result is also kept, and get() does not retry it.
                            fetched = true;
                        }
                    }
                }
                return token;
            }
        };
    }

    @Override
    public String getInstallationAccessToken(LogContext logContext, String installationId, String ghAppId, String wsOrgToken) {
        // A null secretName means the org cannot be resolved, so no token is attempted.
        String secretName = secretNameOrNull(logContext, wsOrgToken);
        if (secretName == null) {
            return null;
        }
        // OAuth yields an Entra access token; when one was retrieved, return it as-is. A null/blank result
        // is not authoritative, so fall through to the PAT.
        if ("OAUTH".equals(resolveAuthType(logContext, secretName, wsOrgToken))) {
            String accessToken = getEntraAccessToken(logContext, secretName, wsOrgToken);
            if (StringUtils.isNotBlankOrWhitespace(accessToken)) {
                return accessToken;
            }
            // No access token recovered: use the PAT if one is stored; otherwise getPrivateAccessToken returns null.
            logger.warn(logContext, "No Entra access token available, falling back to the PAT if one is still present");
        }
        return getPrivateAccessToken(logContext, secretName);
    }

    @Override
    public String getCachedInstallationAccessToken(LogContext logContext, String installationId, String ghAppId, String wsOrgToken) {
        if (!"OAUTH".equals(getScmAuthType(logContext, wsOrgToken))) {
            // The PAT path does not use entraTokenCache because it has its own encrypted cache in
            // getPrivateAccessToken.
            return getInstallationAccessToken(logContext, installationId, ghAppId, wsOrgToken);
        }
        String secretName = secretNameOrNull(logContext, wsOrgToken);
        if (secretName == null) {
            return null;
        }
        // Single-flight mint per org: concurrent callers share the one minted token. JWT expiry
        // is handed to the cache (see jwtExpiryMillis).
        String accessToken = entraTokenCache.getOrMint(secretName, () -> {
            String minted = getEntraAccessToken(logContext, secretName, wsOrgToken);
            // A null mint is passed on as null, not as a Token. An expiry of 0 means the exp claim
            // could not be read.
            return minted == null ? null : new ScmTokenCache.Token(minted, jwtExpiryMillis(minted));
        });
        if (StringUtils.isNotBlankOrWhitespace(accessToken)) {
            return accessToken;
        }
        // Same as getInstallationAccessToken: a null/blank Entra token is not authoritative, so fall
        // through to the PAT.
        logger.warn(logContext, "No Entra access token available, falling back to the PAT if one is still present");
        return getPrivateAccessToken(logContext, secretName);
    }

    /**
     * JWT {@code exp} claim as epoch millis (0 when unparsable), to bound the token cache's TTL.
     *
     * @param jwt the JWT access token
     * @return the {@code exp} claim in millis since epoch, or 0 when it can't be parsed
     */
    static long jwtExpiryMillis(String jwt) {
        // The split yields header.payload.signature, and only the payload, parts[1], is decoded. A
        // string with no dot gives fewer than two parts, so the result is 0.
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return 0L;
        }
        try {
            // The URL decoder accepts the unpadded base64url that JWT segments use.
            java.util.regex.Matcher exp = JWT_EXP_CLAIM.matcher(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            // The exp claim is in seconds and is scaled to millis, so exp 1700000000 becomes
            // 1700000000000. An exp too long for a long throws NumberFormatException, which the
            // catch below handles.
            return exp.find() ? Long.parseLong(exp.group(1)) * 1000L : 0L;
        } catch (IllegalArgumentException ex) {
            return 0L;
        }
    }

    // Matches the numeric exp claim in a JWT body.
    private static final Pattern JWT_EXP_CLAIM = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)");

    @Override
    public String getScmAuthType(LogContext logContext, String wsOrgToken) {
        try {
            // The SHA-1 of the org token is the key passed to resolveAuthType here.
            return resolveAuthType(logContext, ChecksumCalculator.calculateSha1(wsOrgToken), wsOrgToken);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate hash for org token", ex);
        }
        // Any failure to hash the org token falls back to "PAT".
        return "PAT";
    }

    @Override
    public String buildOauthAuthorizeUrl(LogContext logContext, String state, String codeChallenge, String redirectUri) {
        return azdoConnector.buildEntraAuthorizeUrl(state, codeChallenge, redirectUri);
    }

    @Override
    public OauthGrant exchangeOauthCode(LogContext logContext, String code, String codeVerifier, String redirectUri,
                                        java.util.function.Function<String, OauthOutcome> checkAccessToken) {
        com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenDto token =
                azdoConnector.exchangeEntraCode(logContext, code, codeVerifier, redirectUri);
        // A grant is useful only if it carries a refresh token. Without one, nothing can be stored
        // or refreshed later.
        if (token == null || StringUtils.isBlankOrWhitespace(token.getRefreshToken())) {
            logger.error(logContext, "Entra authorization code exchange failed");
            return OauthGrant.FAILED;
        }
        // Check the granted access token before the grant is handed back.
        OauthOutcome verdict = checkAccessToken.apply(token.getAccessToken());
        if (verdict != OauthOutcome.ACCEPTED) {
            // A grant that is not accepted carries the verdict with a null payload, so there is
            // nothing for storeOauthGrant to persist.
            return new OauthGrant(verdict, null);
        }
        // The payload is the whole serialized token DTO, which storeOauthGrant deserializes back.
        return new OauthGrant(OauthOutcome.ACCEPTED, jsonSerializer.serialize(token));
    }

    @Override
    public boolean storeOauthGrant(LogContext logContext, String wsOrgToken, String grant) {
        com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenDto token =
                StringUtils.isBlankOrWhitespace(grant) ? null
                        : jsonSerializer.deserialize(grant, com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenDto.class);
        String secretName = secretNameOrNull(logContext, wsOrgToken);
        // A blank grant, a grant with no refresh token, or an unresolvable org all give false, and
        // nothing is written.
        if (token == null || StringUtils.isBlankOrWhitespace(token.getRefreshToken()) || secretName == null) {
            return false;
        }
        try {
            // The vault write happens first. If it fails, the auth type is never cached as OAUTH,
            // and the org keeps using the PAT.
            keyVault.createSecret(secretName + "-oauth", token.getRefreshToken());
        } catch (Exception ex) {
            logger.error(logContext, "Failed to store the Entra refresh token in the key vault", ex);
            return false;
        }
        // This key matches what resolveAuthType reads, so the org switches to OAuth at once rather
        // than when the cache expires.
        authSchemeCache.put(logContext, "AZDO_AUTH_TYPE__" + secretName, "OAUTH");
        // Seed the published secrets and the AZDO_OAUTH__<secretName> cache with the token just received,
        // so getEntraAccessToken reads it directly without issuing a second refresh.
        publishEntraAccessToken(logContext, secretName, token);
        cacheEntraAccessToken(logContext, "AZDO_OAUTH__" + secretName, token);
        return true;
    }

    private String getPrivateAccessToken(LogContext logContext, String secretName) {
        String privateAccessToken;
        try {
            // In-memory caching happens only when the encryption key is configured. Without it,
            // every call reads the key vault.
            if (azdoPrivateKeyMemoryEncryptionKey != null) {
                // Try to get from cache first
                String cacheKey = "AZDO_KEY__" + secretName;
                String encryptedSecret = patCache.get(logContext, cacheKey);

                if (StringUtils.isNotBlankOrWhitespace(encryptedSecret)) {
                    logger.info(logContext, "PAT found in cache");
                    // Decrypt the cached value
                    privateAccessToken = crypto.decrypt(encryptedSecret, azdoPrivateKeyMemoryEncryptionKey, null);
                } else {
                    logger.info(logContext, "PAT not found in cache, retrieving from key vault");
                    privateAccessToken = keyVault.getSecret(boltKeyVaultLocation, secretName);
                    // Cache the retrieved PAT - store encrypted
                    if (StringUtils.isNotBlankOrWhitespace(privateAccessToken)) {
                        encryptedSecret = crypto.encrypt(privateAccessToken, azdoPrivateKeyMemoryEncryptionKey, null);
                        patCache.put(logContext, cacheKey, encryptedSecret);
                    } else {
                        logger.warn(logContext, "PAT not found in key vault");
                    }
                }
            } else {
                privateAccessToken = keyVault.getSecret(boltKeyVaultLocation, secretName);
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to retrieve PAT", ex);
            return null;
        }
        if (privateAccessToken == null) {
            logger.error(logContext, "Failed to retrieve PAT - null value returned");
        }
        return privateAccessToken;
    }

    @Override
    public boolean refreshOauthCredential(LogContext logContext, String wsOrgToken) {
        String secretName = secretNameOrNull(logContext, wsOrgToken);
        if (secretName == null) {
            return false;
        }
        // This is the same lock object that getEntraAccessToken uses, so a forced refresh never
        // runs alongside a slow-path refresh for the same org.
        synchronized (entraRefreshLocks.computeIfAbsent(secretName, key -> new Object())) {
            // Bypass any cached access token and force an actual refresh.
            return refreshEntraAccessToken(logContext, secretName, wsOrgToken, "AZDO_OAUTH__" + secretName) != null;
        }
    }

    private String getEntraAccessToken(LogContext logContext, String secretName, String wsOrgToken) {
        String cacheKey = "AZDO_OAUTH__" + secretName;
        // Fast path: fresh token already in cache.
        String cached = readCachedEntraAccessToken(logContext, cacheKey);
        // Only a non-null cached token takes this path. A miss goes on to the locked refresh
        // below.
        if (cached != null) {
            return cached;
        }
        // Slow path: single-flight refresh — the first concurrent caller exchanges; followers block here
        // and then read the freshly cached token below.
        synchronized (entraRefreshLocks.computeIfAbsent(secretName, key -> new Object())) {
            // Checking again inside the lock lets followers reuse the token that the first caller
            // just cached, rather than exchanging the refresh token again.
            cached = readCachedEntraAccessToken(logContext, cacheKey);
            if (cached != null) {
                return cached;
            }
            return refreshEntraAccessToken(logContext, secretName, wsOrgToken, cacheKey);
        }
    }

}
