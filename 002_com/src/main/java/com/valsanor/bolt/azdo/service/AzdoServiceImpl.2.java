package com.valsanor.bolt.azdo.service;
import com.valsanor.bolt.azdo.connector.dto.AzdoAccountDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoAccountsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPrivateAccessTokenDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPrivateAccessTokensDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRateLimitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoriesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemCustomStates;
import com.valsanor.bolt.azdo.connector.impl.AzdoConnectorImpl;
import com.valsanor.bolt.azdo.connector.impl.AzdoWebhookType;
import com.valsanor.bolt.azdo.service.body.AzdoMarkdownFactoryImpl;
import com.valsanor.bolt.azdo.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.azdo.AzdoRepositorySettings;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.DevelopmentCustomProcess;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.RateLimit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.crypto.Crypto;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * AzDO implementation of the SCM service. Collections play the role of installations, projects the
 * role of accounts, and PATs from the key vault serve as installation tokens.
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {
    private static List<String> supportedWebhookTypes = null;
    private final LorleRixIdentifiersService lorleRixIdentifiersService;
    private final AzdoConnectorImpl azdoConnector;
    private final Cache<String> collectionNameCache;
    private final Cache<DevelopmentProcess> projectDevelopmentProcessCache;
    private final Cache<DevelopmentCustomProcess> projectCustomDevelopmentProcessCache;
    private final Cache<AzdoRepositoryDto> repoCache;
    private final Cache<AzdoProjectDto> projectCache;
    private final Cache<Pair> fileContentCache;
    private final Cache<AzdoWorkItemCustomStates> workItemStatesCache;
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
    protected int getCommitContentRetries;
    protected int sleepBetweenGetCommitContentRetries;
    private String azdoPrivateKeyMemoryEncryptionKey;
    private int issueMaxCharacterLimit;
    private int checkrunMaxCharacterLimit;
    private int countToRemoveFromLongCheckrun;
    private int countToRemoveFromLongIssue;
    private Crypto crypto;
    private Cache<String> patCache;
    private int rateLimitRetryAfterBuffer;
    private int rateLimitRetryAfterCustomMultiplier;
    private EnhancedCachingSettings enhancedCachingSettings;
    private boolean skipWorkItemsConfigErrorLogic;

    public AzdoServiceImpl(IocContainer ioc) {
        // The markdown factory and settings class given here determine how the base service
        // renders bodies and reads repository settings for AzDO.
        super(ioc, new AzdoMarkdownFactoryImpl(), AzdoRepositorySettings.class);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(AzdoServiceImpl.class);
        this.keyVault = ioc.get(KeyVault.class);
        this.boltKeyVaultLocation = this.config.getString("bolt4gh.key.vault.location");
        this.webhookInterceptorUrl = this.config.getString("webhook.interceptor.url",
                null, "WS_WEBHOOK_INTERCEPTOR_URL");
        this.webhookInterceptorUrlToRemove = this.config.getString("old.webhook.interceptor.url",
                null, "MEND_OLD_WEBHOOK_INTERCEPTOR_URL");
        this.vulnerabilityLabelName = this.config.getString("github.label.name.ws.issue", "security vulnerability");
        this.licenseViolationLabelName = this.config.getString("github.label.name.ws.license.issue", "license policy violation");
        this.iacViolationLabelName = this.config.getString("github.label.name.ws.iac.violation.issue", "IaC violation");
        this.configErrorLabelName = this.config.getString("github.label.name.ws.config.error.issue", "configuration error");
        this.maintenanceNoticeLabelName = this.config.getString("github.label.name.ws.lorlerix.maintenance.issue", "maintenance notice");
        this.sastReportLabelName = this.config.getString("github.label.name.ws.sast.vulnerability", "code security findings");
        // These retry settings are protected so that subclasses read the same configured values.
        this.getCommitContentRetries = this.config.getInt("scm.get.commit.content.max.retries", 3);
        this.sleepBetweenGetCommitContentRetries = this.config.getInt("scm.get.commit.content.sleep.between.retries", 3000);
        this.azdoPrivateKeyMemoryEncryptionKey = this.config.getString("azdo.private.key.memory.encryption.key");
        // Character limits for work items and check runs. The counts below are read alongside them
        // for long issues and check runs; defaults are 3 for issues and 5 for check runs.
        this.issueMaxCharacterLimit = this.config.getInt("azdo.issue.max.character.limit", 1020000, "MEND_AZDO_ISSUE_MAX_CHARACTER_LIMIT");
        this.checkrunMaxCharacterLimit = this.config.getInt("azdo.checkrun.max.character.limit", 140000, "MEND_AZDO_CHECKRUN_MAX_CHARACTER_LIMIT");
        this.countToRemoveFromLongIssue = this.config.getInt("azdo.count.to.remove.from.long.issue", 3, "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE");
        this.countToRemoveFromLongCheckrun = this.config.getInt("azdo.count.to.remove.from.long.checkrun", 5, "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN");
        // The buffer is in seconds and is always added to the computed rate limit delay in
        // getRateLimit.
        this.rateLimitRetryAfterBuffer = this.config.getInt("azdo.api.rate.limit.retry.after.buffer.in.seconds", 300, "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_IN_SECONDS");
        this.rateLimitRetryAfterCustomMultiplier = this.config.getInt("azdo.api.rate.limit.retry.after.custom.multiplier", 5, "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER");
        this.skipWorkItemsConfigErrorLogic = this.config.getBoolean("azdo.skip.work.items.config.error", false, "MEND_AZDO_SKIP_WORK_ITEM_CONFIG_ERROR");

        this.lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        this.initialConfigurationFile = getInitialRepoConfigurationFile();
        this.azdoConnector = new AzdoConnectorImpl(ioc);
        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        // Collection names are kept for 86400 seconds (one day), independent of the configurable
        // TTL used by the caches below.
        this.collectionNameCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 1000, 86400);

        int cacheMaxSize = this.config.getInt("bolt.settings.scm.api.cache.size", 5000);
        // This TTL and size are shared by every API cache created below; with the default 3600,
        // cached projects, repos and states can be up to an hour stale.
        int timeToLive = this.config.getInt("bolt.settings.scm.api.cache.time.to.live.in.seconds", 3600, "MEND_ENHANCED_CACHING_TTL_IN_SECONDS");
        this.projectDevelopmentProcessCache = cacheFactory.createCache(CacheType.IN_MEMORY, DevelopmentProcess.class, cacheMaxSize, timeToLive);
        this.projectCustomDevelopmentProcessCache = cacheFactory.createCache(CacheType.IN_MEMORY, DevelopmentCustomProcess.class, cacheMaxSize, timeToLive);

        this.repoCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoRepositoryDto.class, cacheMaxSize, timeToLive);
        this.projectCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoProjectDto.class, cacheMaxSize, timeToLive);
        this.configIssueCache = cacheFactory.createCache(CacheType.IN_MEMORY, Issue[].class, cacheMaxSize, timeToLive);
        this.workItemStatesCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoWorkItemCustomStates.class, cacheMaxSize, timeToLive);
        this.fileContentCache = cacheFactory.createCache(CacheType.IN_MEMORY, Pair.class, cacheMaxSize, timeToLive);

        // The PAT cache size and lifetime are fixed here (1000 entries, 3600 seconds) and do not
        // follow the configurable API cache TTL.
        this.patCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 1000, 3600);
        this.crypto = ioc.get(Crypto.class);

        // The master switch defaults to false while each per-area switch defaults to true.
        boolean enhancedCachingEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.caching", false, "MEND_ENHANCED_CACHING");
        boolean enhancedCachingGlobalSettingsEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.caching.global.settings", true, "MEND_ENHANCED_CACHING_GLOBAL_SETTINGS");
        boolean enhancedCachingProjectsEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.caching.project", true, "MEND_ENHANCED_CACHING_PROJECTS");
        boolean enhancedCachingRepoEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.caching.repo", true, "MEND_ENHANCED_CACHING_REPO");
        boolean enhancedCachingConfigIssuesEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.config.issues", true, "MEND_ENHANCED_CACHING_CONFIG_ISSUES");
        boolean enhancedCachingProcessTypesEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.caching.development.process", true, "MEND_ENHANCED_CACHING_DEVELOPMENT_PROCESS");
        boolean enhancedCachingWorkItemStatesEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.caching.work.item.states", true, "MEND_ENHANCED_CACHING_WORK_ITEM_STATES");
        this.enhancedCachingSettings = new EnhancedCachingSettings();
        this.enhancedCachingSettings.setEnabled(enhancedCachingEnabled);
        this.enhancedCachingSettings.setGlobalSettingsEnabled(enhancedCachingGlobalSettingsEnabled);
        this.enhancedCachingSettings.setProjectEnabled(enhancedCachingProjectsEnabled);
        this.enhancedCachingSettings.setRepoEnabled(enhancedCachingRepoEnabled);
        this.enhancedCachingSettings.setConfigIssuesEnabled(enhancedCachingConfigIssuesEnabled);
        this.enhancedCachingSettings.setDevelopmentProcessEnabled(enhancedCachingProcessTypesEnabled);
        this.enhancedCachingSettings.setWorkItemStatesEnabled(enhancedCachingWorkItemStatesEnabled);

        // The list is static, so only the first instance constructed fills it and later instances
        // reuse the same list.
        if (supportedWebhookTypes == null) {
            supportedWebhookTypes = new ArrayList<>();
            supportedWebhookTypes.add(AzdoWebhookType.PUSH.getValue());
            supportedWebhookTypes.add(AzdoWebhookType.PULL_REQUEST_CREATED.getValue());
            supportedWebhookTypes.add(AzdoWebhookType.PULL_REQUEST_UPDATED.getValue());
            supportedWebhookTypes.add(AzdoWebhookType.WORK_ITEM_UPDATED.getValue());
        }
    }

    @Override
    public HttpResponse validateConnection(LogContext logContext, String ghAppId,
                                           String secretName) {
        // no need to validate connection
        return null;
    }

    @Override
    public String getOauthToken(LogContext logContext, String clientId, String clientSecret, String code) {
        // oauth is not used by the azdo service
        return null;
    }

    /**
     * The PAT is looked up by the SHA-1 of the org token. Null is returned whenever it cannot be
     * obtained.
     */
    @Override
    public String getInstallationAccessToken(LogContext logContext, String installationId,
                                             String ghAppId, String wsOrgToken) {
        String secretName;
        try {
            // The hash of the org token is the name of the PAT secret in the key vault
            secretName = ChecksumCalculator.calculateSha1(wsOrgToken);
        }
        catch (Exception ex) {
            logger.error(logContext, "Failed to calculate hash for org token", ex);
            return null;
        }

        String privateAccessToken;
        try {
            // Without a memory encryption key, the PAT is read directly from the key vault
            if (this.azdoPrivateKeyMemoryEncryptionKey != null) {
                // The cache key is built from the SHA-1 of the org token, never the token itself,
                // and only the encrypted PAT is stored under it.
                String key = "AZDO_KEY__" + secretName;
                String encryptedValue = this.patCache.get(logContext, key);

                // A blank cached value is treated as a miss rather than decrypted.
                if (StringUtils.isNotBlankOrWhitespace(encryptedValue)) {
                    // in memory cache has the value, decrypt and return
                    logger.info(logContext, "PAT found in cache");
                    privateAccessToken = this.crypto.decrypt(encryptedValue,
                            this.azdoPrivateKeyMemoryEncryptionKey, null);
                }
                else {
                    logger.info(logContext, "PAT not found in cache, retrieving from key vault");
                    privateAccessToken = this.keyVault.getSecret(this.boltKeyVaultLocation, secretName);

                    // Blank or null vault results are not cached, so the next call goes to the key
                    // vault again instead of serving an empty token for an hour.
                    if (StringUtils.isNotBlankOrWhitespace(privateAccessToken)) {
                        // cache the encrypted value
                        encryptedValue = this.crypto.encrypt(privateAccessToken,
                                this.azdoPrivateKeyMemoryEncryptionKey, null);
                        this.patCache.put(logContext, key, encryptedValue);
                    }
                    else {
                        logger.warn(logContext, "PAT not found in key vault");
                    }
                }
            }
            else {
                privateAccessToken = this.keyVault.getSecret(this.boltKeyVaultLocation, secretName);
            }
        }
        catch (Exception ex) {
            logger.error(logContext,"Failed to retrieve PAT", ex);
            return null;
        }

        // Null is also returned above when hashing or the vault lookup throws, so callers must
        // handle null. With the memory key set, a blank non-null token from the vault is returned
        // without this error log.
        if (privateAccessToken == null) {
            logger.error(logContext, "Failed to retrieve PAT - null value returned");
        }

        return privateAccessToken;
    }

    @Override
    public List<Installation> getAllAppInstallations(LogContext logContext, String memberId,
                                                     String scmToken) {
        // Each account the user has access to is an AzDO collection
        AzdoAccountsDto azdoAccountsDto = this.azdoConnector.getAccounts(logContext, scmToken, memberId);
        // Null, not an empty list, is returned when the accounts response or its value list is
        // missing, so callers can tell a failed lookup from a user with no collections.
        List<Installation> collections = null;

        if ((azdoAccountsDto != null) && (azdoAccountsDto.getValue() != null)) {
            collections = new ArrayList<>();

            // Map the list of all accounts the user has access to
            for (AzdoAccountDto accountDto : azdoAccountsDto.getValue()) {
                Installation collection = DtoMapperHandler.getModel(accountDto, Installation.class);
                collections.add(collection);
            }
        }

        return collections;
    }

    @Override
    public Installation getInstallation(LogContext logContext, String scmToken, String collectionId) {
        // In AzDO, the installation ID is the collection ID
        String collectionName = getCollectionName(logContext, scmToken, collectionId);
        // The collection name may be null if it cannot be resolved, and the installation is still
        // built from the ID.
        return new Installation(collectionId, collectionName);
    }

    @Override
    public Installation getInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        return null;
    }

    @Override
    public void clearOwnerCache(LogContext logContext, ScmOwnerIdentifiers ownerIdentifiers) {
        // The project cache is only cleared when project caching is active, so nothing is looked
        // up otherwise.
        if (this.enhancedCachingSettings.shouldCacheProject()) {
            String collectionName = getCollectionName(logContext, null, ownerIdentifiers);

            // Without the collection name no cache key can be built, so nothing is removed.
            if (collectionName == null) {
                logger.debug(logContext, "Clear project cache: failed to get collection name for id: "
                        + ownerIdentifiers.getCollectionId());
                return;
            }

            // This key must match the one used when projects are cached, otherwise the removal
            // leaves the stale entry in place.
            String cacheKey = buildProjectCacheKey(collectionName, ownerIdentifiers.getOwnerName());
            this.projectCache.remove(logContext, cacheKey);
        }
    }

    @Override
    public Account getAccount(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // In AzDO, the account is the project
        String collectionName = getCollectionName(logContext, token, scmOwnerIdentifiers);
        // A null collection name is passed on to getProject unchanged.
        AzdoProjectDto projectDto = getProject(logContext, token, collectionName, scmOwnerIdentifiers.getOwnerName());
        return DtoMapperHandler.getModel(projectDto, Account.class);
    }

    @Override
    public List<Account> getInstallationAccounts(LogContext logContext, String token,
                                                 String installationName) {
        AzdoProjectsDto projects = azdoConnector.getProjects(logContext, token, installationName);
        List<Account> accounts = new ArrayList<>();

        // Unlike getAllAppInstallations, a missing response yields an empty list here.
        if ((projects != null) && (projects.getValue() != null)) {
            for (AzdoProjectDto projectDto : projects.getValue()) {
                Account acct = DtoMapperHandler.getModel(projectDto, Account.class);
                accounts.add(acct);
            }
        }

        return accounts;
    }

    @Override
    public List<Repository> getInstallationRepositories(LogContext logContext, String token) {
        return null;
    }

    @Override
    public void removeInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
    }

    @Override
    public void suspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
    }

    @Override
    public void unsuspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
    }

    @Override
    public boolean supportsRateLimitValidation() {
        return true;
    }

    /**
     * The reset date is derived from the AzDO retry-after value with a random multiplier and a
     * fixed buffer, so concurrent flows do not all resume at once.
     */
    @Override
    public RateLimit getRateLimit(LogContext logContext, String token, String installationId) {

        String collectionName = getCollectionName(logContext, token, installationId);

        // The rate limit is queried per collection, so without a name there is nothing to ask for.
        if (collectionName == null) {
            logger.error(logContext, "Failed to get collection name for installation id: " + installationId);
            return null;
        }

        AzdoRateLimitDto rateLimitDto = azdoConnector.getRateLimit(logContext, collectionName);

        // Null means no throttling information was returned.
        if (rateLimitDto == null) {
            return null;
        }

        RateLimit rateLimitModel = new RateLimit();
        // Only the retry-after and occurrence time are read from the DTO. The counts are fixed at
        // zero and detailed logging is off, so the reset date is the only derived value callers
        // receive.
        rateLimitModel.setLimit(0L);
        rateLimitModel.setRemaining(0L);
        rateLimitModel.setUsed(0L);
        rateLimitModel.setDetailedLogging(false);

        // A fixed retry-after could result in massive loads of requests from different flows.
        // To avoid this, a random multiplier is used, along with a buffer
        int randomMultiplier = new Random().nextInt(this.rateLimitRetryAfterCustomMultiplier) + 1;
        // With the defaults (buffer 300, multiplier 5) and a retry-after of 60 seconds, the delay
        // falls between 300 + 60×1 = 360 and 300 + 60×5 = 600 seconds. nextInt(n) + 1 yields 1..n,
        // and nextInt throws if the multiplier setting is zero or negative.
        int secondsToDelay = this.rateLimitRetryAfterBuffer +
                (rateLimitDto.getRetryAfterInSeconds() * randomMultiplier);
        rateLimitModel.setResetDate(DateTimeUtils.addSecondsToDate(rateLimitDto.getOccurredAt(), secondsToDelay));

        return rateLimitModel;
    }

    @Override
    public List<Pair<String, Repository>> getAllIntegratedRepositories(LogContext logContext, String token,
                                                                       ScmOwnerIdentifiers scmOwnerIdentifiers) {
        List<Pair<String, Repository>> integratedRepositories = new ArrayList<>();
        String collectionName = getCollectionName(logContext, token, scmOwnerIdentifiers);
        AzdoProjectsDto projectsDto = azdoConnector.getProjects(logContext, token, collectionName);

        // An empty list, not null, signals that no projects were found.
        if ((projectsDto == null) || (projectsDto.getValue() == null)) {
            return integratedRepositories;
        }

        // One repositories call is made per project, so a collection with N projects costs N + 1
        // API calls.
        for (AzdoProjectDto projectDto : projectsDto.getValue()) {
            AzdoRepositoriesDto repositoriesDto = azdoConnector.getRepositories(logContext, token, collectionName, projectDto.getId());

            if ((repositoriesDto == null) || (repositoriesDto.getValue() == null)) {
                continue;
            }

            for (AzdoRepositoryDto repositoryDto : repositoriesDto.getValue()) {
                Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
                // Every pair carries the same token that was passed in, since all repos are read
                // with it.
                integratedRepositories.add(new Pair<>(token, repository));
            }
        }

        return integratedRepositories;
    }

    @Override
    public List<ApiAccessTokenMeta> getActivePrivateAcessTokenMetaData(LogContext logContext, String token,
                                                                       String userId, String collectionName) {
        AzdoPrivateAccessTokensDto tokensDto = azdoConnector.getPrivateAccessTokens(logContext, token, collectionName);
        List<ApiAccessTokenMeta> tokens = new ArrayList<>();

        if (tokensDto != null) {
            for (AzdoPrivateAccessTokenDto tokenDto : tokensDto.getValue()) {
                // keep only valid app tokens that belong to the given user
                if (tokenDto.isValid() &&  tokenDto.getScope().equals("app_token") &&
                        tokenDto.getUserId().equals(userId)) {
                    tokens.add(DtoMapperHandler.getModel(tokenDto, ApiAccessTokenMeta.class));
                }
            }
        }
        else {
            // The empty list returned here cannot be told apart from a user with no matching
            // tokens.
            logger.error(logContext,"Failed to get PAT meta data - cannot check if it expires soon...");
        }

        return tokens;
    }

    /**
     * The SCM token already grants access to the project, so it is returned unchanged as the
     * account token.
     */
    @Override
    public String getAccountToken(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return scmToken;
    }

    @Override
    public String getAccountInstallationId(LogContext logContext, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }
}
