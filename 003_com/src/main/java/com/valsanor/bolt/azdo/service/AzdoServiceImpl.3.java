package com.valsanor.bolt.azdo.service;

import com.valsanor.bolt.azdo.connector.AzdoAuthToken;
import com.valsanor.bolt.azdo.connector.dto.AzdoAccountDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoAccountsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoConnectionDataDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenResult;
import com.valsanor.bolt.azdo.connector.dto.AzdoPrivateAccessTokenDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPrivateAccessTokensDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRateLimitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoriesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoConnectorImpl;
import com.valsanor.bolt.azdo.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.azdo.service.snapshot.CheckRunSnapshotPublisher;
import com.valsanor.bolt.azdo.service.snapshot.CheckRunSnapshotReader;
import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.RateLimit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.service.CheckRunSnapshotRead;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.service.token.ScmTokenCache;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.crypto.Crypto;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

    private final BoltDataService dataService;

    /**
     * Caches the auth scheme ({@code PAT} / {@code OAUTH}) per org, keyed by the hashed org token.
     */
    private final Cache<String> authSchemeCache;

    /**
     * Cache for minted Entra access tokens.
     */
    private final ScmTokenCache entraTokenCache = new ScmTokenCache(
            Duration.ofMinutes(5),
            Duration.ofMinutes(10),
            Duration.ofMinutes(10),
            Duration.ofSeconds(30),
            5);

    private final AzdoConnectorImpl azdoConnector;

    private final Cache<AzdoProjectDto> projectCache;

    private final String boltKeyVaultLocation;
    private String azdoPrivateKeyMemoryEncryptionKey;
    private Crypto crypto;
    private Cache<String> patCache;
    private final CheckRunSnapshotPublisher snapshotPublisher;
    private final CheckRunSnapshotReader snapshotReader;
    private int rateLimitRetryAfterBuffer;
    private int rateLimitRetryAfterCustomMultiplier;

    private EnhancedCachingSettings enhancedCachingSettings;

    /**
     * Reads the stored refresh token, exchanges it for an Entra access token (re-persisting
     * the refresh token if a rotated one is returned), then publishes, caches and returns the
     * access token.
     * <p>
     * Null means the access token could not be minted.
     */
    private String refreshEntraAccessToken(LogContext logContext, String secretName,
                                           String wsOrgToken, String cacheKey) {
        // The "-oauth" suffix is also used by hasEntraRefreshToken and forgetCredentialChange, and
        // they must stay in sync.
        String refreshSecretName = secretName + "-oauth";
        String refreshToken;
        try {
            refreshToken = keyVault.getSecret(boltKeyVaultLocation, refreshSecretName);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to retrieve Entra refresh token from key vault", ex);
            return null;
        }
        // A blank secret returns null without calling the connector.
        if (StringUtils.isBlankOrWhitespace(refreshToken)) {
            logger.error(logContext, "Entra refresh token not found in key vault for an OAUTH integration");
            return null;
        }

        AzdoEntraTokenResult result = azdoConnector.refreshEntraToken(logContext, refreshToken);
        AzdoEntraTokenDto token = result.token();
        // Null is returned for both a rejected and a transient failure; only the log level
        // differs.
        if (token == null) {
            if (result.rejected()) {
                logger.error(logContext, "Entra refresh was rejected - this integration needs re-authorisation");
            } else {
                // A transient failure says nothing about the grant; the caller falls back to the PAT.
                logger.warn(logContext, "Entra token refresh failed transiently (HTTP "
                        + result.httpStatus() + "); falling back to the PAT if one is still present");
            }
            return null;
        }

        // The rotated refresh token is stored first so the next refresh reads the newest one. The
        // later steps are each best-effort, so the access token is still returned if any of them
        // fails.
        persistRotatedRefreshToken(logContext, refreshSecretName, refreshToken, token.getRefreshToken());
        stampOauthRefresh(logContext, wsOrgToken);
        publishEntraAccessToken(logContext, secretName, token);
        cacheEntraAccessToken(logContext, cacheKey, token);
        return token.getAccessToken();
    }

    /**
     * Best-effort: a failure to stamp the refresh time does not fail the mint itself.
     */
    private void stampOauthRefresh(LogContext logContext, String wsOrgToken) {
        // The stamp is keyed by the raw org token, not by its hash.
        try {
            dataService.setAzdoIntegrationOauthRefreshedAt(wsOrgToken, new Date());
        } catch (Exception ex) {
            logger.error(logContext, "Failed to record the Entra refresh timestamp", ex);
        }
    }

    /**
     * Returns a still-cached access token, or null. Any failure here is logged and treated
     * as absent rather than propagated.
     */
    private String readCachedEntraAccessToken(LogContext logContext, String cacheKey) {
        // Without the memory encryption key the access-token cache is never read or written (see
        // also cacheEntraAccessToken).
        if (azdoPrivateKeyMemoryEncryptionKey == null) {
            return null;
        }
        try {
            String encrypted = patCache.get(logContext, cacheKey);
            // A null or blank entry is a cache miss.
            if (!StringUtils.isNotBlankOrWhitespace(encrypted)) {
                return null;
            }
            return crypto.decrypt(encrypted, azdoPrivateKeyMemoryEncryptionKey, null);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to read the cached Entra access token", ex);
            return null;
        }
    }

    /**
     * Stores the refresh token returned by a refresh when it differs from the previous one.
     */
    private void persistRotatedRefreshToken(LogContext logContext, String refreshSecretName,
                                            String previous, String rotated) {
        // A blank or unchanged token is not rewritten, so an ordinary refresh does not touch the
        // key vault.
        if (StringUtils.isBlankOrWhitespace(rotated) || rotated.equals(previous)) {
            return;
        }
        try {
            keyVault.createSecret(refreshSecretName, rotated);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to persist the rotated Entra refresh token", ex);
        }
    }

    /**
     * Stores the minted access token in the key vault as well as the cache.
     */
    private void publishEntraAccessToken(LogContext logContext, String secretName, AzdoEntraTokenDto token) {
        try {
            // The "-oauth-access" suffix must match the one removed in forgetCredentialChange.
            keyVault.createSecret(secretName + "-oauth-access",
                    token.getAccessToken());
        } catch (Exception ex) {
            logger.error(logContext, "Failed to publish the Entra access token to the key vault", ex);
        }
    }

    private void cacheEntraAccessToken(LogContext logContext, String cacheKey, AzdoEntraTokenDto token) {
        if (azdoPrivateKeyMemoryEncryptionKey == null) {
            return;
        }
        // The cache lifetime is half of getExpiresIn, reduced by a random jitter of up to a tenth
        // of that half. For example, expiresIn 3600 gives 1800, minus 0 to 179, so between 1621
        // and 1800. Below 20 the bound is 1 and nextInt(1) is always 0, so no jitter is applied.
        // expiresIn 0 or 1 gives 0, and nothing is cached.
        int timeToLive = token.getExpiresIn() / 2;
        if (timeToLive <= 0) {
            // A non-positive TTL would store an entry that is already expired.
            return;
        }
        // Jittered so tokens minted together do not all expire together.
        timeToLive -= ThreadLocalRandom.current().nextInt(Math.max(1, timeToLive / 10));
        try {
            patCache.put(logContext, cacheKey,
                    crypto.encrypt(token.getAccessToken(), azdoPrivateKeyMemoryEncryptionKey, null),
                    timeToLive);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to cache the Entra access token", ex);
        }
    }

    /**
     * Any key-vault failure counts as "no refresh token", which leads resolveAuthType to default
     * to PAT.
     */
    private boolean hasEntraRefreshToken(String secretName) {
        try {
            return StringUtils.isNotBlankOrWhitespace(
                    keyVault.getSecret(boltKeyVaultLocation, secretName + "-oauth"));
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public Integer countInstallationProjects(LogContext logContext, String token, String installationName) {
        AzdoProjectsDto projects = azdoConnector.getProjects(logContext, authToken(logContext, token), installationName);
        // Null, not 0, signals that the project list could not be read.
        return (projects != null && projects.getValue() != null) ? projects.getValue().size() : null;
    }

    @Override
    public void cacheAuthType(LogContext logContext, String wsOrgToken, String authType) {
        String secretName = secretNameOrNull(logContext, wsOrgToken);
        if (secretName != null) {
            authSchemeCache.put(logContext, "AZDO_AUTH_TYPE__" + secretName, authType);
        }
    }

    @Override
    public void forgetCredentialChange(LogContext logContext, String wsOrgToken, boolean dropOauthSecrets) {
        String secretName = secretNameOrNull(logContext, wsOrgToken);
        if (secretName == null) {
            return;
        }
        // Each cached entry is keyed by the org's secret name, so all of them are dropped.
        authSchemeCache.remove(logContext, "AZDO_AUTH_TYPE__" + secretName);
        patCache.remove(logContext, "AZDO_OAUTH__" + secretName);
        // This drops every minted-token entry whose key starts with this org's hash.
        entraTokenCache.evictByPrefix(secretName);

        if (!dropOauthSecrets) {
            return;
        }
        // These suffixes must match the names written by refreshEntraAccessToken and
        // publishEntraAccessToken.
        for (String suffix : new String[] {
                "-oauth",
                "-oauth-access"
        }) {
            try {
                keyVault.removeSecretIfExists(boltKeyVaultLocation, secretName + suffix);
            } catch (Exception ex) {
                // Best effort and not fatal.
                logger.warn(logContext, "Failed to remove the Entra secret with suffix '"
                        + suffix + "': " + ex.getClass().getSimpleName());
            }
        }
    }

    /**
     * The SHA-1 of the org token names both the key-vault secrets and the cache keys. Null means
     * hashing failed, and callers then skip their cache and vault work.
     */
    private String secretNameOrNull(LogContext logContext, String wsOrgToken) {
        try {
            return ChecksumCalculator.calculateSha1(wsOrgToken);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate hash for org token", ex);
            return null;
        }
    }

    /**
     * Reads the org's auth scheme, from the cache when present.
     *
     * @return {@code PAT} or {@code OAUTH} (or the stored value); never null
     */
    private String resolveAuthType(LogContext logContext, String secretName, String wsOrgToken) {
        // This key format is shared with cacheAuthType and forgetCredentialChange, and all three
        // must build it the same way.
        String cacheKey = "AZDO_AUTH_TYPE__" + secretName;
        String cached = authSchemeCache.get(logContext, cacheKey);
        if (StringUtils.isNotBlankOrWhitespace(cached)) {
            return cached;
        }

        String authType;
        List<AzdoIntegrationProperties> integrations = dataService.getAzdoIntegrationByWsOrg(wsOrgToken);
        if (integrations != null && !integrations.isEmpty()) {
            // Only the first integration record for the org is consulted.
            authType = integrations.get(0).getAuthType();
        } else {
            // No integration record: fall back to whether OAuth material is present, PAT otherwise.
            authType = hasEntraRefreshToken(secretName) ? "OAUTH" : null;
        }
        if (StringUtils.isBlankOrWhitespace(authType)) {
            authType = "PAT";
        }
        // The resolved value is cached, including the PAT default. A later change to the
        // integration record is not seen until forgetCredentialChange removes this entry or
        // cacheAuthType overwrites it.
        authSchemeCache.put(logContext, cacheKey, authType);
        return authType;
    }

    @Override
    public CheckRunSnapshotRead readCheckRunSnapshots(LogContext logContext, String organization, String userToken,
                                                      String repoId, String commitId) {
        // All reads are done with the user's own token.
        AzdoAuthToken token = AzdoAuthToken.oauth(userToken);

        // Confirms the token is accepted by this organization, and yields the organization's id.
        AzdoConnectionDataDto connection = azdoConnector.getConnectionData(logContext, token, organization);
        // A null response or blank instance id means the token was not accepted. The instance id
        // serves as the collection id for the registration lookup.
        String orgId = connection == null ? null : connection.getInstanceId();
        if (StringUtils.isBlankOrWhitespace(orgId)) {
            return CheckRunSnapshotRead.denied("org " + organization + " did not accept the user token");
        }
        if (StringUtils.isBlankOrWhitespace(connection.getAuthenticatedUserId())) {
            return CheckRunSnapshotRead.denied("org " + organization + " returned no authenticated user");
        }

        // The org must be registered.
        List<AzdoIntegrationProperties> integrations = dataService.getAzdoIntegrationByCollectionId(orgId);
        if (integrations == null || integrations.isEmpty()) {
            return CheckRunSnapshotRead.denied("org " + orgId + " is not registered");
        }

        // The repo must resolve by id within this org for the user.
        AzdoRepositoryDto repository = azdoConnector.getRepositoryById(logContext, token, organization, repoId);
        // The id is compared case-insensitively. The server's own id, not the caller's spelling,
        // is then used to read snapshots.
        if (repository == null || !repoId.equalsIgnoreCase(repository.getId())) {
            return CheckRunSnapshotRead.denied("repo " + repoId + " is not readable in org " + orgId);
        }

        return CheckRunSnapshotRead.ok(snapshotReader.read(logContext, orgId, repository.getId(), commitId));
    }

    /**
     * Snapshot publishing is active only when enabled and not on an on-premise environment.
     */
    private boolean isSnapshotPublishingActive() {
        // Both conditions must hold.
        return snapshotPublisher.isEnabled() && getEnvironmentType() != EnvironmentType.ON_PREMISE;
    }

    /**
     * A stored token is either an Entra JWT (OAuth) or a Personal Access Token (PAT).
     *
     * @param logContext calling context
     * @param scmToken   SCM token.
     * @return {@code true} if the token is an OAuth token.
     */
    private boolean isOauthToken(LogContext logContext, String scmToken) {
        return authToken(logContext, scmToken).type() == AzdoAuthToken.AuthType.OAUTH;
    }

    /**
     * The {@link AzdoAuthToken} for a stored SCM token.
     */
    AzdoAuthToken authToken(LogContext logContext, String scmToken) {
        if (scmToken == null) {
            // A null token never classifies as OAuth, so callers always get a usable PAT-typed
            // token.
            return AzdoAuthToken.pat(""); // null is treated as an empty PAT
        }
        return isEntraJwt(scmToken) ? AzdoAuthToken.oauth(scmToken) : AzdoAuthToken.pat(scmToken);
    }

    /**
     * A compact JWT starts with "eyJ" and has three dot-separated segments.
     */
    private static boolean isEntraJwt(String scmToken) {
        // "eyJ" is how a base64url-encoded JSON header beginning '{"' starts. For example,
        // "eyJa.b.c" is OAuth, while "eyJa.b" and "abc" are PAT.
        return scmToken != null && scmToken.startsWith("eyJ")
                && scmToken.chars().filter(c -> c == '.').count() == 2;
    }

    @Override
    public List<Installation> getAllAppInstallations(LogContext logContext, String memberId, String scmToken) {
        AzdoAccountsDto azdoAccountsDto = azdoConnector.getAccounts(logContext, authToken(logContext, scmToken), memberId);
        // Null is returned when the response or its list is missing, and an empty list when the
        // org has no accounts. getInstallationAccounts instead always returns a list.
        List<Installation> collections = null;
        if (azdoAccountsDto != null && azdoAccountsDto.getValue() != null) {
            collections = new ArrayList<>();
            for (AzdoAccountDto accountDto : azdoAccountsDto.getValue()) {
                Installation collection = DtoMapperHandler.getModel(accountDto, Installation.class);
                collections.add(collection);
            }
        }
        return collections;
    }

    @Override
    public Installation getInstallation(LogContext logContext, String scmToken, String collectionId) {
        String collectionName = getCollectionName(logContext, scmToken, collectionId);
        return new Installation(collectionId, collectionName);
    }

    @Override
    public Installation getInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        return null;
    }

    @Override
    public void clearOwnerCache(LogContext logContext, ScmOwnerIdentifiers ownerIdentifiers) {
        if (enhancedCachingSettings.shouldCacheProject()) {
            // A null token is passed here, and authToken treats it as an empty PAT.
            String collectionName = getCollectionName(logContext, null, ownerIdentifiers);
            if (collectionName == null) {
                logger.debug(logContext, "Clear project cache: failed to get collection name for id: "
                        + ownerIdentifiers.getCollectionId());
                return;
            }
            // The key must be built the same way as when the project entry was cached, or the
            // remove misses.
            String cacheKey = buildProjectCacheKey(collectionName, ownerIdentifiers.getOwnerName());
            projectCache.remove(logContext, cacheKey);
        }
    }

    @Override
    public Account getAccount(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        String collectionName = getCollectionName(logContext, token, scmOwnerIdentifiers);
        AzdoProjectDto projectDto = getProject(logContext, token, collectionName, scmOwnerIdentifiers.getOwnerName());
        return DtoMapperHandler.getModel(projectDto, Account.class);
    }

    @Override
    public List<Account> getInstallationAccounts(LogContext logContext, String token, String installationName) {
        AzdoProjectsDto projects = azdoConnector.getProjects(logContext, authToken(logContext, token), installationName);
        List<Account> accounts = new ArrayList<>();
        if (projects != null && projects.getValue() != null) {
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
        return;
    }

    @Override
    public void suspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        return;
    }

    @Override
    public void unsuspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        return;
    }

    @Override
    public boolean supportsRateLimitValidation() {
        return true;
    }

    @Override
    public RateLimit getRateLimit(LogContext logContext, String token, String installationId) {
        String collectionName = getCollectionName(logContext, token, installationId);
        if (collectionName == null) {
            logger.error(logContext, "Failed to get collection name for installation id: " + installationId);
            return null;
        }
        AzdoRateLimitDto rateLimitDto = azdoConnector.getRateLimit(logContext, collectionName);
        if (rateLimitDto == null) {
            return null;
        }

        RateLimit rateLimitModel = new RateLimit();
        // Only the reset date is derived from the response; the counts are fixed at zero.
        rateLimitModel.setLimit(0L);
        rateLimitModel.setRemaining(0L);
        rateLimitModel.setUsed(0L);
        rateLimitModel.setDetailedLogging(false);

        // Delay is a buffer plus the retry-after time scaled by a random multiplier
        int randomMultiplier = new Random().nextInt(rateLimitRetryAfterCustomMultiplier) + 1;
        int secondsToDelay = rateLimitRetryAfterBuffer + (rateLimitDto.getRetryAfterInSeconds() * randomMultiplier);
        rateLimitModel.setResetDate(DateTimeUtils.addSecondsToDate(rateLimitDto.getOccurredAt(), secondsToDelay));

        return rateLimitModel;
    }

    @Override
    public List<Pair<String, Repository>> getAllIntegratedRepositories(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        List<Pair<String, Repository>> integratedRepositories = new ArrayList<>();
        String collectionName = getCollectionName(logContext, token, scmOwnerIdentifiers);
        AzdoProjectsDto projectsDto = azdoConnector.getProjects(logContext, authToken(logContext, token), collectionName);
        if (projectsDto != null && projectsDto.getValue() != null) {
            for (AzdoProjectDto projectDto : projectsDto.getValue()) {
                // This makes one repositories request per project, each with a freshly derived
                // auth token.
                AzdoRepositoriesDto repositoriesDto = azdoConnector.getRepositories(logContext, authToken(logContext, token), collectionName, projectDto.getId());
                if (repositoriesDto != null && repositoriesDto.getValue() != null) {
                    for (AzdoRepositoryDto repositoryDto : repositoriesDto.getValue()) {
                        Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
                        // Every pair carries the same caller-supplied token.
                        integratedRepositories.add(new Pair<>(token, repository));
                    }
                }
            }
        }
        return integratedRepositories;
    }

    @Override
    public List<ApiAccessTokenMeta> getActivePrivateAcessTokenMetaData(LogContext logContext, String token, String userId, String collectionName) {
        AzdoPrivateAccessTokensDto tokensDto = azdoConnector.getPrivateAccessTokens(logContext, authToken(logContext, token), collectionName);
        List<ApiAccessTokenMeta> tokens = new ArrayList<>();
        if (tokensDto != null) {
            for (AzdoPrivateAccessTokenDto tokenDto : tokensDto.getValue()) {
                // Only valid tokens with scope "app_token" owned by the given user are kept.
                if (tokenDto.isValid() &&
                        tokenDto.getScope().equals("app_token") &&
                        tokenDto.getUserId().equals(userId)) {
                    tokens.add(DtoMapperHandler.getModel(tokenDto, ApiAccessTokenMeta.class));
                }
            }
        } else {
            logger.error(logContext, "Failed to get PAT meta data - cannot check if it expires soon...");
        }
        return tokens;
    }

    @Override
    public String getAccountToken(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // The org token is used unchanged for every account.
        return scmToken;
    }

    @Override
    public String getAccountInstallationId(LogContext logContext, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public String getScaDocLinkByScmName() {
        return String.format("<a href=\"https://docs.mend.io/bundle/integrations/page/installation_of_mend_for_azure_repos.html#Scan-Settings-(scanSettings)\">the documentation</a> for more details. ");
    }

    @Override
    public CheckRun createCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                   RepositorySettings repoSettings, String commitId) {
        // A new check run starts as IN_PROGRESS with no result data.
        return createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId,
                VulnerabilityCheckRunType.IN_PROGRESS, null);
    }
}
