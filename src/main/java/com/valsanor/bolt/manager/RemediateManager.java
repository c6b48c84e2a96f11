/*
 * Serves the remediate feed for a repository and forwards webhooks to a separately configured
 * Remediate server. getRemediateFeed first checks a file-system cache keyed by the repository id,
 * prefixed with the setup org when one is given. On a miss or stale entry it gathers the SCM
 * token, repository, product, settings, existing SCM issues and vulnerability issues, then
 * calculateRemediateFeed builds one feed per vulnerability, or one per vulnerability and package,
 * and writes it back to that cache. The forwarding methods post headers and payloads over HTTP,
 * with a per-instance failure counter that pauses forwarding for a while. getMergeConfidenceJwt
 * keeps MC tokens in a second, in-memory cache that it shares across instances.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.remediate.RemediateFeed;
import com.valsanor.bolt.model.remediate.RemediateFeedCache;
import com.valsanor.bolt.model.remediate.RemediateManualWebhookPayload;
import com.valsanor.bolt.model.remediate.RemediatePackage;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssueFix;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssuePackageFix;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.repo.IssueType;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.RepositoryProject;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.ProductService;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.UserService;
import com.valsanor.bolt.utils.JwtParser;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.http.HttpClient;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Both caches are static, so every instance reads and writes the same entries. The forwarding
 * failure counter and skip deadline are instance fields, so each instance trips its own pause
 * independently.
 */
public class RemediateManager {

    private static final String LORLERIX_EXPERT_FIX_ORIGIN = "LORLERIX_EXPERT";
    private static final String MC_JWT_ERROR = "MC_JWT_ERROR";

    public static final String WS_COMPONENT_HEADER = "ws-component";
    public static final String WS_EVENT_HEADER = "ws-event";
    private static final String WS_LOG_CONTEXT_HEADER = "ws-log-context";
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String SECRET_NAME_HEADER = "ws-secret-name";
    public static final String SCM_USER_ID_HEADER = "ws-scm-user-id";
    public static final String SCM_INSTALLATION_ID_HEADER = "ws-scm-installation-id";
    public static final String SCM_APP_KEY_HEADER = "ws-scm-app-key";
    public static final String SCM_AUTH_TYPE_HEADER = "ws-scm-auth-type";

    private static final String HTTP_READ_TIMEOUT_KEY = "remediate.http.read.timeout";
    private static final int HTTP_READ_TIMEOUT_DEFAULT = 5000;

    private static final String HTTP_CONNECT_TIMEOUT_KEY = "remediate.http.connect.timeout";
    private static final int HTTP_CONNECT_TIMEOUT_DEFAULT = 3000;

    private static final String WEBHOOK_REMEDIATE_URL_KEY = "bolt4scm.webhook.remediate.url";

    private static final String WEBHOOK_REMEDIATE_URL_ENV_VAR_NAME = "WS_REMEDIATE_WEBHOOK_URL";

    private static final String IS_FORWARD_WEBHOOK_TO_REMEDIATE = "bolt4scm.forward.webhook.remediate";
    private static final boolean IS_FORWARD_WEBHOOK_TO_REMEDIATE_DEFAULT = true;
    private static final String WEBHOOK_REMEDIATE_URL_DEFAULT_VALUE = "http://remediate-server:8080/webhook";

    private static final String CACHE_MAX_SIZE_KEY = "bolt.remediate.cache.size";
    private static final int CACHE_MAX_SIZE_DEFAULT_VALUE = 100000;

    private static final String MC_CACHE_MAX_SIZE_KEY = "bolt.remediate.mc.cache.size";
    private static final int MC_CACHE_MAX_SIZE_DEFAULT_VALUE = 10000;

    private static final String CACHE_TIME_TO_LIVE_KEY = "bolt.remediate.cache.time.to.live.in.seconds";
    private static final int CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 60 * 60 * 24 * 30; // 30 days in seconds

    private static final String MC_CACHE_TIME_TO_LIVE_KEY = "bolt.remediate.mc.cache.time.to.live.in.seconds";
    private static final int MC_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 60 * 60 * 48; // 2 days

    private static final String MC_ERROR_CACHE_TIME_TO_LIVE_KEY = "bolt.remediate.mc.error.cache.time.to.live.in.seconds";
    private static final int MC_ERROR_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 60 * 5; // 5 minutes

    private static final String MC_SERVER_URL_KEY = "mend.mc.server.url";
    private static final String MC_SERVER_URL_ENV_VAR_NAME = "MEND_MC_SERVER_URL";
    private static final String MC_SERVER_URL_DEFAULT_VALUE = "https://developer.mend.io";

    private static final String REMEDIATE_FORWARD_FAILURE_MAX_KEY = "bolt.remediate.forward.failure.max";
    private static final int REMEDIATE_FORWARD_FAILURE_MAX_DEFAULT = 25;

    private static final String REMEDIATE_DOWN_SKIP_INTERVAL_KEY = "bolt.remediate.down.skip.interval";
    private static final int REMEDIATE_DOWN_SKIP_INTERVAL_DEFAULT = 5 * 60 * 1000; // 5 minutes in milliseconds

    private static final String REMEDIATE_SERVER_SECRET_KEY = "remediate.server.secret";
    private static final String REMEDIATE_SERVER_SECRET_ENV_VAR_NAME = "REMEDIATE_SERVER_SECRET";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER = "Bearer ";
    /**
     * Holds calculated feeds per unique repository id. It is created once by initializeCache and
     * then shared by all instances.
     */
    private static Cache<RemediateFeedCache> cache;
    /**
     * Maps an MC cache key to either a JWT string or the MC_JWT_ERROR sentinel. The sentinel is
     * stored with its own shorter time to live, so a failed login is not retried on every call.
     */
    private static Cache<String> mergeConfidenceJwtCache;
    /**
     * Guards only the one-time creation of the two static caches in the constructor; reads and
     * writes of the caches themselves do not take it.
     */
    private static final Object lock = new Object();
    public static final String REMEDIATE_BRANCH_PREFIX = "lorlerix-remediate";
    private Logger logger;
    private final ProductService productService;
    private final ProjectService projectService;
    private final ScmService scmService;
    private final UserService userService;
    private final RateLimitManager rateLimitManager;
    private HttpClient httpClient;
    private final JsonSerializer jsonSerializer;
    private String remediateUrl;
    private boolean isForwardToRemediate;
    private int httpConnectTimeout;
    private int httpReadTimeout;
    /**
     * Epoch milliseconds until which forwardAnyWebhook drops webhooks. Null means forwarding is
     * not paused; a past value behaves the same as null.
     */
    private Long remediateForwardSkipUntil = null;
    /**
     * Counts failures since the last 2xx response or the last pause. It goes up on a 5xx response
     * or an IOException and is reset to zero when a pause starts.
     */
    private long remediateForwardFailureCount = 0;
    private long remediateForwardFailureMax;
    private long remediateDownSkipInterval;
    private int mcErrorTtl;
    private String mcServerUrl;
    private String remediateServerSecret;
    private RepoConfigurationManager configManager;

    /**
     * Services come from the IoC container, but the HttpClient, RepoConfigurationManager and
     * RateLimitManager are built fresh for each instance. Every timeout, URL and threshold is read
     * from configuration once here, so changing configuration needs a new instance.
     */
    public RemediateManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(RemediateManager.class);
        projectService = ioc.get(ProjectService.class);
        productService = ioc.get(ProductService.class);
        scmService = ioc.get(ScmService.class);
        userService = ioc.get(UserService.class);
        jsonSerializer = ioc.get(JsonSerializer.class);
        httpClient = new HttpClient();
        configManager = new RepoConfigurationManager(ioc);
        rateLimitManager = new RateLimitManager(ioc);

        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        remediateUrl = config.getString(WEBHOOK_REMEDIATE_URL_KEY, WEBHOOK_REMEDIATE_URL_DEFAULT_VALUE, WEBHOOK_REMEDIATE_URL_ENV_VAR_NAME);
        isForwardToRemediate = config.getBoolean(IS_FORWARD_WEBHOOK_TO_REMEDIATE, IS_FORWARD_WEBHOOK_TO_REMEDIATE_DEFAULT);

        httpConnectTimeout = config.getInt(HTTP_CONNECT_TIMEOUT_KEY, HTTP_CONNECT_TIMEOUT_DEFAULT);
        httpReadTimeout = config.getInt(HTTP_READ_TIMEOUT_KEY, HTTP_READ_TIMEOUT_DEFAULT);
        remediateForwardFailureMax = config.getInt(REMEDIATE_FORWARD_FAILURE_MAX_KEY, REMEDIATE_FORWARD_FAILURE_MAX_DEFAULT);
        remediateDownSkipInterval = config.getInt(REMEDIATE_DOWN_SKIP_INTERVAL_KEY, REMEDIATE_DOWN_SKIP_INTERVAL_DEFAULT);
        mcErrorTtl = config.getInt(MC_ERROR_CACHE_TIME_TO_LIVE_KEY, MC_ERROR_CACHE_TIME_TO_LIVE_DEFAULT_VALUE);
        mcServerUrl = config.getString(MC_SERVER_URL_KEY, MC_SERVER_URL_DEFAULT_VALUE, MC_SERVER_URL_ENV_VAR_NAME);
        // The default is null, so when neither the configuration key nor the environment variable
        // is set, no Authorization header is added to forwarded requests.
        remediateServerSecret = config.getString(REMEDIATE_SERVER_SECRET_KEY, null, REMEDIATE_SERVER_SECRET_ENV_VAR_NAME);

        // The null check happens inside the lock so that instances constructed concurrently create
        // the caches only once. If either cache is missing, both are recreated.
        synchronized (lock) {
            if (null == cache || null == mergeConfidenceJwtCache) {
                initializeCache(ioc);
            }
        }
    }

    /**
     * Builds the feed cache, size 100000 and 30 days by default, and the MC JWT cache, size 10000
     * and 48 hours by default. Calling it again replaces both static caches and drops what they
     * held.
     */
    public static void initializeCache(IocContainer ioc) {
        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        int cacheMaxSize = config.getInt(CACHE_MAX_SIZE_KEY, CACHE_MAX_SIZE_DEFAULT_VALUE);
        int timeToLive = config.getInt(CACHE_TIME_TO_LIVE_KEY, CACHE_TIME_TO_LIVE_DEFAULT_VALUE);
        cache = cacheFactory.createCache(CacheType.FILE_SYSTEM, RemediateFeedCache.class, cacheMaxSize, timeToLive);

        int cacheMaxSizeMC = config.getInt(MC_CACHE_MAX_SIZE_KEY, MC_CACHE_MAX_SIZE_DEFAULT_VALUE);
        int timeToLiveMC = config.getInt(MC_CACHE_TIME_TO_LIVE_KEY, MC_CACHE_TIME_TO_LIVE_DEFAULT_VALUE);
        mergeConfidenceJwtCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, cacheMaxSizeMC, timeToLiveMC);
    }

    /**
     * Reads the same static cache that getRemediateFeed fills, using the given string directly as
     * the key.
     */
    public RemediateFeedCache getCachedObjectForProjectToken(LogContext logContext, String projectToken) {
        return cache.get(logContext, projectToken);
    }

    public RemediateFeedCache clearProjectFromCache(LogContext logContext, String projectToken) {
        return cache.remove(logContext, projectToken);
    }

    public int getCacheSize(LogContext logContext) {
        return cache.size(logContext);
    }

    /**
     * Returns null when repoId is blank, when the rate limit check throws, or when the integration
     * settings say to stop. Otherwise it returns a cached or freshly calculated list. A fresh
     * calculation needs an installation token, a rate-limit check, the repository, product,
     * settings, SCM issues and the vulnerability issues from issueManager, in that order.
     */
    public List<RemediateFeed> getRemediateFeed(ScmLogContext logContext, String installationId, String accountName, String repoId,
                                                String repoName, String wssUrl, String wssUserKey, String orgToken, String setupOrg,
                                                LorleRixIdentifiers lorleRixIdentifiers, CvssDisplayMode cvssDisplayMode,
                                                IssueManager issueManager, String ghAppId, String secretName) {

        if (StringUtils.isBlankOrWhitespace(repoId)) {
            logger.error(logContext, "repoId is empty");
            return null;
        }
        // With setupOrg "org1" and repoId "123" the key is "org1_123". A blank setupOrg leaves
        // "123", so the cache key and the projects lookup below both use this combined id.
        String uniqueRepoId = computeUniqueRepoId(setupOrg, repoId);

        RemediateFeedCache remediateFeedCache = cache.get(logContext, uniqueRepoId);
        List<RepositoryProject> baseBranchProjects = projectService.getBaseBranchProjects(logContext, wssUrl, wssUserKey, uniqueRepoId, null, null, null);

        List<RemediateFeed> remediateFeeds;
        // The cached list is reused only if no base-branch project was published after the cache's
        // last-published date. Cached entries therefore keep the issue numbers they had when they
        // were built.
        if (null != remediateFeedCache && null != remediateFeedCache.getRemediateFeed() && isCacheValid(logContext, baseBranchProjects, remediateFeedCache.getLastPublished())) {
            remediateFeeds = remediateFeedCache.getRemediateFeed();
        } else {
            String scmToken = scmService.getInstallationAccessToken(logContext, installationId, ghAppId, secretName);
            try {
                // The token is fetched before the check because the rate limit is validated per
                // token and installation. Exceeding it ends the call with null instead of calling
                // the SCM further.
                rateLimitManager.validateRateLimit(logContext, scmToken, installationId);
            } catch (RateLimitException ex) {
                logger.warn(logContext, ex.getMessage());
                return null;
            }

            ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(installationId, accountName, repoName);
            Repository repository = scmService.getRepository(logContext, scmToken, scmRepoIdentifiers);

            // When the repository lookup fails, the account id stays null. The product lookup may
            // still succeed through the repo-id path in getProduct.
            String uniqueAccountId = repository != null
                    ? computeUniqueAccountId(setupOrg, repository.getAccount().getType(), repository.getAccount().getId())
                    : null;

            Product product = getProduct(logContext, wssUrl, wssUserKey, uniqueAccountId, uniqueRepoId);
            String productToken = null;
            if (product != null) {
                productToken = product.getToken();
            }

            String defaultBranchName;
            if (repository != null) {
                defaultBranchName = repository.getDefaultBranch();
            } else {
                logger.warn(logContext, "Could not get repo: " + accountName + "/" + repoName);
                // Falls back to "main" so that the vulnerability issue lookup still has a branch
                // name when the repository could not be read.
                defaultBranchName = "main";
            }

            IntegrationSettings integrationSettings = configManager.getIntegrationSettings(
                    logContext, scmToken, scmRepoIdentifiers, null);
            RepositorySettings repoSettings = integrationSettings.getRepositorySettings();

            if (integrationSettings.shouldStopWorkFlow()) {
                logger.error(logContext, "Failed to get mend repo settings from SCM");
                return null;
            }
            List<Issue> scmIssues = new ArrayList<>();
            integrationSettings.getGlobalSettings();
            // SCM issues are loaded only when no separate issue repository name is configured.
            // Otherwise the list stays empty, and every feed entry gets a null issue number.
            if (StringUtils.isBlankOrWhitespace(repoSettings.getIssueSettings().getIssueRepoName())) {
                scmIssues = scmService.getVulnerabilityIssues(logContext, scmToken, scmRepoIdentifiers);
            }

            Map<String, VulnerabilityIssue> vulIssues = issueManager.getVulnerabilityIssues(
                    logContext, wssUrl, wssUserKey, repoId, productToken, orgToken, repoName, defaultBranchName, cvssDisplayMode,
                    lorleRixIdentifiers, repoSettings, this, baseBranchProjects, integrationSettings);

            // The feed is calculated and cached under uniqueRepoId, the same key read above.
            // issueManager instead receives the raw repoId and this manager, which it can use to
            // attach feeds to issues.
            remediateFeeds = calculateRemediateFeed(logContext, uniqueRepoId, repoSettings, vulIssues.values(), scmIssues);
        }

        return remediateFeeds;
    }

    /**
     * Builds the remediate feed, grouped per dependency or per vulnerability according to the
     * repository issue type, and stores it in the cache.
     */
    public List<RemediateFeed> calculateRemediateFeed(LogContext logContext,
                                                      String repoId, RepositorySettings repoSettings, Collection<VulnerabilityIssue> vulnerabilityIssues,
                                                      List<Issue> scmIssues) {
        List<RemediateFeed> remediateFeeds;
        //Dep grouped issues are supported only in selected scm's
        if (IssueType.DEPENDENCY == repoSettings.getIssueSettings().getIssueType() &&
                (ScmType.GITHUB.equals(scmService.getScmType()) ||
                        ScmType.GITLAB_SERVER.equals(scmService.getScmType()) ||
                        ScmType.AZURE_DEVOPS.equals(scmService.getScmType()) ||
                        ScmType.BITBUCKET_CLOUD.equals(scmService.getScmType()))) {
            // Takes this branch only when the issue type is DEPENDENCY and the SCM is one of the
            // four listed. Any other SCM with DEPENDENCY settings gets the per-vulnerability feed.
            remediateFeeds = calculateDepGroupedRemediateFeed(logContext, repoId, vulnerabilityIssues, scmIssues);
        } else {
            remediateFeeds = calculateVulGroupedRemediateFeed(logContext, repoId, vulnerabilityIssues, scmIssues);
        }
        return remediateFeeds;
    }

    /**
     * Produces one feed per vulnerability issue, each taken from the issue itself and given the
     * number of a matching SCM issue. It then overwrites the cache entry for repoId with the full
     * list.
     */
    private List<RemediateFeed> calculateVulGroupedRemediateFeed(LogContext logContext, String repoId,
                                                                 Collection<VulnerabilityIssue> vulnerabilityIssues,
                                                                 List<Issue> scmIssues) {
        List<RemediateFeed> remediateFeeds = new ArrayList<>();
        for (VulnerabilityIssue vulnerabilityIssue : vulnerabilityIssues) {
            RemediateFeed remediateFeed = vulnerabilityIssue.getRemediateFeed();
            Integer issuesNumber = findScmIssueByVulnerabilityIdentifier(logContext, scmIssues, remediateFeed.getVulnerabilityIdentifier());
            remediateFeed.setIssueNumber(issuesNumber);
            remediateFeeds.add(remediateFeed);
        }
        // Overwrites the whole entry, so a feed calculated from a partial issue collection
        // replaces the earlier complete one.
        cache.put(logContext, repoId, new RemediateFeedCache(remediateFeeds));
        return remediateFeeds;
    }


    /**
     * Splits each vulnerability feed into one copy per package. For example, a vulnerability
     * affecting two packages yields two feeds, each holding a single package and its own issue
     * number.
     */
    private List<RemediateFeed> calculateDepGroupedRemediateFeed(LogContext logContext, String repoId,
                                                                 Collection<VulnerabilityIssue> vulnerabilityIssues,
                                                                 List<Issue> scmIssues) {
        List<RemediateFeed> remediateFeeds = new ArrayList<>();
        for (VulnerabilityIssue vulnerabilityIssue : vulnerabilityIssues) {
            RemediateFeed remediateFeed = vulnerabilityIssue.getRemediateFeed();
            for (RemediatePackage remPackage : remediateFeed.getPackages()) {
                // The clone is emptied and refilled so that the original feed on the vulnerability
                // issue keeps all its packages. This relies on clone giving the copy its own
                // package list.
                RemediateFeed remediateFeedCopy = remediateFeed.clone();
                remediateFeedCopy.getPackages().clear();
                remediateFeedCopy.getPackages().add(remPackage);
                // The library key is "name-version", such as "lodash-4.17.20". It must appear in
                // the SCM issue title for the issue to match.
                Integer issuesNumber = findScmIssueByVulnerabilityIdentifierAndLibrary(logContext, scmIssues,
                        remediateFeedCopy.getVulnerabilityIdentifier(), remPackage.getPackageName() + "-" + remPackage.getPackageVersion());
                remediateFeedCopy.setIssueNumber(issuesNumber);
                remediateFeeds.add(remediateFeedCopy);
            }
        }
        cache.put(logContext, repoId, new RemediateFeedCache(remediateFeeds));
        return remediateFeeds;
    }

    /**
     * Fills feeds on the vulnerability issues nested inside each dependency group; the groups
     * themselves are not given a feed.
     */
    public void addRemediateFeedToDependencyGroupedIssues(Collection<DependencyGroupedVulnerabilityIssue> vulnerabilityIssues) {
        for (DependencyGroupedVulnerabilityIssue vulnerabilityIssue : vulnerabilityIssues) {
            addRemediateFeedToIssues(vulnerabilityIssue.getVulnerabilityIssues().values());
        }
    }

    /**
     * Replaces any existing feed on each issue with a newly built one.
     */
    public void addRemediateFeedToIssues(Collection<VulnerabilityIssue> vulnerabilityIssues) {
        for (VulnerabilityIssue vulnerabilityIssue : vulnerabilityIssues) {
            RemediateFeed remediateFeed = getSingleRemediateFeed(vulnerabilityIssue);
            vulnerabilityIssue.setRemediateFeed(remediateFeed);
        }
    }

    /**
     * Builds the remediate feed for a single vulnerability issue, with one package entry per affected package.
     */
    public RemediateFeed getSingleRemediateFeed(VulnerabilityIssue vulnerabilityIssue) {
        String expertFix = getExpertFix(vulnerabilityIssue.getFix());
        Boolean configValue = vulnerabilityIssue.getRemediationConfigEnabled();
        boolean remediationEnabledResult;

        // An explicit false from the configuration forces remediation off. True or null both defer
        // to the issue's own remediation flag.
        if (configValue != null) {
            if (configValue) {
                remediationEnabledResult = vulnerabilityIssue.isRemediationEnabled();
            } else {
                remediationEnabledResult = false;
            }
        } else {
            remediationEnabledResult = vulnerabilityIssue.isRemediationEnabled();
        }

        RemediateFeed remediateFeed = new RemediateFeed(remediationEnabledResult, true, vulnerabilityIssue
                .getIdentifier());

        // Only the exact score type "CVSS 3" fills the CVSS 3 fields, including metrics. Any other
        // score type is stored as CVSS 2, without metrics.
        if ("CVSS 3".equals(vulnerabilityIssue.getScore().getScoreType())) {
            remediateFeed.setCvss3Score(vulnerabilityIssue.getScore().getScore());
            remediateFeed.setCvss3Severity(vulnerabilityIssue.getVulnerabilityDetails().getSeverity());
            remediateFeed.setCvss3Metrics(vulnerabilityIssue.getScore().getMetricsValues());
        } else {
            remediateFeed.setCvss2Score(vulnerabilityIssue.getScore().getScore());
            remediateFeed.setCvss2Severity(vulnerabilityIssue.getVulnerabilityDetails().getSeverity());
        }

        remediateFeed.setVulnerabilityDetails(vulnerabilityIssue.getVulnerabilityDetails().getDescription());
        remediateFeed.setVulnerabilityUrl(vulnerabilityIssue.getVulnerabilityDetails().getUrl());
        remediateFeed.setDefaultBranch(true);
        remediateFeed.setBaseBranches(vulnerabilityIssue.getBranchNames());
        remediateFeed.setReachabilityAnalyzed(vulnerabilityIssue.isReachabilityAnalyzed());
        remediateFeed.setReachable(vulnerabilityIssue.isReachable());

        // Libraries that are not IssuePackage instances are skipped, so an issue with no package
        // libraries yields a feed with an empty package list.
        for (IssueLibrary lib : vulnerabilityIssue.getLibraries()) {
            if (lib instanceof IssuePackage) {
                IssuePackage issuePackage = (IssuePackage) lib;
                VulnerabilityIssuePackageFix packageFix = issuePackage.getFix();
                RemediatePackage remediatePackage;
                // A non-blank direct minimum fix version marks an upgrade-path fix on the direct
                // dependency. Only in that case are the current, suggested and latest version
                // vulnerability lists copied.
                if (packageFix != null && StringUtils.isNotBlankOrWhitespace(packageFix.getDirectPackageMinFixVersion())) {
                    //upgradePath Issue - create remediatePackage with direct packageName, packageVersion and minimumFixVersion
                    remediatePackage = createRemediatePackageForDirectDependency(issuePackage, expertFix);
                    remediatePackage.setCurrentVersionVulnerabilities(packageFix.getCurrentVersionVulnerabilities());
                    remediatePackage.setSuggestedVersionVulnerabilities(packageFix.getSuggestedVersionVulnerabilities());
                    remediatePackage.setLatestVersionVulnerabilities(packageFix.getLatestVersionVulnerabilities());
                } else {
                    //targetFix issue
                    remediatePackage = createRemediatePackage(issuePackage, expertFix);
                }
                remediateFeed.getPackages().add(remediatePackage);
            }
        }
        return remediateFeed;
    }

    public void forwardAnyWebhook(LogContext logContext, Map<String, String> headersMap, String payload, String secretName, String scmUserId) {
        forwardAnyWebhook(logContext, headersMap, payload, secretName, scmUserId, null, null);
    }

    /**
     * Forwards only while forwarding is enabled and not paused. The header map passed in is
     * modified in place by adding component, log context, secret, user, installation, app key and
     * Authorization headers. If the map is null or already carries the component header, nothing
     * is sent and the payload is logged as a loopback.
     */
    public void forwardAnyWebhook(LogContext logContext, Map<String, String> headersMap, String payload, String secretName, String scmUserId, String installationId, String appKey) {
        if (isForwardToRemediate) {
            // The pause check comes before the loopback test, so while paused even loopback
            // payloads are dropped silently at info level.
            if (remediateForwardSkipUntil != null && System.currentTimeMillis() <= remediateForwardSkipUntil) {
                logger.info(logContext, "Skipping forwarding webhooks to Remediate due to detected down status until: " +
                        Instant.ofEpochMilli(remediateForwardSkipUntil).atZone(ZoneOffset.UTC));
                return;
            }
            // The component header marks a request this component has already tagged. Seeing it
            // again means the webhook came back, and forwarding it would loop.
            if (headersMap != null && !headersMap.containsKey(WS_COMPONENT_HEADER)) {
                headersMap.put(WS_COMPONENT_HEADER, "ws-bolt");
                if (!headersMap.containsKey(WS_LOG_CONTEXT_HEADER)) {
                    headersMap.put(WS_LOG_CONTEXT_HEADER, logContext.getLogContext());
                }
                if (StringUtils.isNotBlank(secretName)) {
                    headersMap.put(SECRET_NAME_HEADER, secretName);
                }
                if (StringUtils.isNotBlank(scmUserId)) {
                    headersMap.put(SCM_USER_ID_HEADER, scmUserId);
                }
                if (StringUtils.isNotBlank(installationId)) {
                    headersMap.put(SCM_INSTALLATION_ID_HEADER, installationId);
                }
                if (StringUtils.isNotBlank(appKey)) {
                    headersMap.put(SCM_APP_KEY_HEADER, appKey);
                }
                if (StringUtils.isNotBlankOrWhitespace(remediateServerSecret)) {
                    headersMap.put(AUTHORIZATION_HEADER, BEARER + remediateServerSecret);
                }
                try {
                    HttpResponse httpResponse = httpClient.sendPostRequest(remediateUrl, headersMap, httpConnectTimeout, httpReadTimeout, true, payload);
                    logger.info(logContext, "Webhook sent to " + remediateUrl
                            + ", Remediate response: " + httpResponse.getResponseCode() + " " + httpResponse.getResponseBody() + " " + httpResponse.getErrorBody());
                    // The response code is compared as a string prefix. 2xx resets the failure
                    // counter, 5xx increments it, and any other code such as 404 only logs,
                    // leaving the counter unchanged.
                    if (httpResponse.getResponseCode().startsWith("2")) {
                        remediateForwardFailureCount = 0;
                    } else if (httpResponse.getResponseCode().startsWith("5")){
                        remediateForwardFailureCount++;
                        logger.error(logContext, "Webhook forwarding failed with server error: " + httpResponse.getResponseCode() +
                                ". Incrementing Remediate failure count to: " + remediateForwardFailureCount);
                    } else {
                        logger.warn(logContext, "Webhook forwarding failed with http code: " + httpResponse.getResponseCode());
                    }
                } catch (IOException ex) {
                    remediateForwardFailureCount++;
                    logger.error(logContext, "failed to send Webhook to Remediate: " + remediateUrl +
                            " - Incrementing remediate failure count to: " + remediateForwardFailureCount, ex);
                }
                // With the defaults of 25 failures and 300000 ms, the 25th failure since the last
                // success sets the pause to now plus five minutes and resets the counter to 0.
                // Failures then start counting again after the pause.
                if (remediateForwardFailureCount >= remediateForwardFailureMax) {
                    remediateForwardFailureCount = 0;
                    remediateForwardSkipUntil = System.currentTimeMillis() + remediateDownSkipInterval;
                    logger.error(logContext, "Failed to send webhooks to Remediate " + remediateForwardFailureMax + " times." +
                            " Will now skip sending webhooks to Remediate until: " +
                            Instant.ofEpochMilli(remediateForwardSkipUntil).atZone(ZoneOffset.UTC));
                }
            } else {
                logger.warn(logContext, "Webhook is loopback " + payload);
            }
        } else {
            logger.debug(logContext, "Skipping forwarding webhooks to Remediate");
        }
    }

    public void forwardWsScanRepoWebhook(LogContext logContext, String ownerId, String owner, String repoId,
                                         String repository, String collectionId, String installationId,
                                         String secretName, String scmUserId, boolean isScheduled) {
        forwardWsScanRepoWebhook(logContext, ownerId, owner, repoId, repository, collectionId, installationId, secretName, scmUserId, isScheduled, null);
    }

    public void forwardWsScanRepoWebhook(LogContext logContext, String ownerId, String owner, String repoId,
                                         String repository, String collectionId, String installationId,
                                         String secretName, String scmUserId, boolean isScheduled, String appKey) {
        forwardWsScanRepoWebhook(logContext, ownerId, owner, repoId, repository, collectionId, installationId, secretName, scmUserId, isScheduled, appKey, null);
    }

    /**
     * authType tells the Remediate server which kind of SCM credential the secret holds (e.g. "PAT"
     * or "OAUTH" on Azure DevOps); a blank value sends no header.
     */
    public void forwardWsScanRepoWebhook(LogContext logContext, String ownerId, String owner, String repoId,
                                         String repository, String collectionId, String installationId,
                                         String secretName, String scmUserId, boolean isScheduled, String appKey, String authType) {
        // Always builds a fresh header map with a JSON content type and a scan-repository event,
        // then posts a serialized RemediateManualWebhookPayload. Unlike forwardAnyWebhook, it
        // ignores the pause and does not count failures.
        if (isForwardToRemediate) {
            Map<String, String> headersMap = new HashMap<>();

            headersMap.put(WS_COMPONENT_HEADER, "ws-scm-integration");
            headersMap.put(WS_EVENT_HEADER, "ws-scan-repository");
            headersMap.put(WS_LOG_CONTEXT_HEADER, logContext.getLogContext());
            headersMap.put(CONTENT_TYPE_HEADER, "application/json");
            if (StringUtils.isNotBlank(secretName)) {
                headersMap.put(SECRET_NAME_HEADER, secretName);
            }
            if (StringUtils.isNotBlank(scmUserId)) {
                headersMap.put(SCM_USER_ID_HEADER, scmUserId);
            }
            if (StringUtils.isNotBlank(installationId)) {
                headersMap.put(SCM_INSTALLATION_ID_HEADER, installationId);
            }
            if (StringUtils.isNotBlank(appKey)) {
                headersMap.put(SCM_APP_KEY_HEADER, appKey);
            }
            if (StringUtils.isNotBlank(authType)) {
                headersMap.put(SCM_AUTH_TYPE_HEADER, authType);
            }
            if (StringUtils.isNotBlankOrWhitespace(remediateServerSecret)) {
                headersMap.put(AUTHORIZATION_HEADER, BEARER + remediateServerSecret);
            }

            String payload = getWsScanRepoWebhookPayload(ownerId, owner, repoId, repository, collectionId, installationId, isScheduled);
            try {
                HttpResponse httpResponse = httpClient.sendPostRequest(remediateUrl, headersMap, httpConnectTimeout, httpReadTimeout, true, payload);
                logger.info(logContext, "Mend Webhook sent to " + remediateUrl
                        + ", Remediate response: " + httpResponse.getResponseCode() + " " + httpResponse.getResponseBody() + " " + httpResponse.getErrorBody());
            } catch (IOException ex) {
                logger.error(logContext, "failed to send Mend Webhook to remediate: " + remediateUrl, ex);
            }
        } else {
            logger.debug(logContext, "Skipping forwarding Mend scan repo webhooks to Remediate");
        }
    }

    /**
     * Returns a cached token until it needs a refresh. Otherwise it logs into Core API 2.0 with
     * the admin email and user key, then into MC with that JWT, and caches the result. Failures
     * return either the still-valid old token or null, and in the null case record the error
     * sentinel for mcErrorTtl seconds.
     */
    public String getMergeConfidenceJwt(LogContext logContext, LorleRixIdentifiers lorleRixIdentifiers) {
        String coreUrl = lorleRixIdentifiers.getWssUrl();
        String userKey = lorleRixIdentifiers.getUserKey();
        String userEmail = lorleRixIdentifiers.getAdminEmail();
        String cacheKey = null;
        String mcJwt = null;
        JwtParser parser = null;
        try {
            logger.info(logContext, "Getting MC JWT");
            // A malformed coreUrl throws here, before cacheKey is set. The catch block then calls
            // handleJwtError with a null key, so nothing is cached and null is returned.
            cacheKey = createMergeConfidenceCacheKey(coreUrl, userEmail);
            mcJwt = mergeConfidenceJwtCache.get(logContext, cacheKey);
            // While the error sentinel is cached, which is 300 seconds by default, the method
            // returns null without attempting either login.
            if (MC_JWT_ERROR.equals(mcJwt)) {
                logger.warn(logContext, "mcJwt error cached for " + mcErrorTtl + " seconds, returning null");
                return null;
            } else if (mcJwt != null) {
                logger.info(logContext, "Using cached token");
                parser = new JwtParser(mcJwt);
                // A token that needs refreshing is kept in mcJwt and parser. If the refresh fails,
                // handleJwtError can still return it as long as it has not actually expired.
                if (!parser.shouldRefresh()) {
                    return mcJwt;
                } else {
                    logger.info(logContext, "Cached token is expired, trying to refresh");
                }
            }

            // 1. login Core API 2.0
            String coreJwt = userService.loginCoreV2(logContext, coreUrl, userEmail, userKey);
            if (StringUtils.isBlankOrWhitespace(coreJwt)) {
                logger.error(logContext, "Failed to get Core API 2.0 JWT. coreUrl: " + coreUrl + ", userEmail: " + userEmail);
                // The same fallback is used after a blank Core JWT, a blank MC JWT or any
                // exception, so the three failure paths behave alike.
                return handleJwtError(logContext, cacheKey, parser, mcJwt);
            } else {
                logger.info(logContext, "Got Core API 2.0 JWT. coreUrl: " + coreUrl + ", userEmail: " + userEmail);
            }

            // 2. login MC
            String newMcJwt = userService.loginMC(logContext, mcServerUrl, coreJwt);
            if (StringUtils.isBlankOrWhitespace(newMcJwt)) {
                logger.error(logContext, "Failed to get MC JWT. mcServerUrl: " + mcServerUrl);
                return handleJwtError(logContext, cacheKey, parser, mcJwt);
            } else if (!MC_SERVER_URL_DEFAULT_VALUE.equals(mcServerUrl)) {
                logger.info(logContext, "Got MC JWT. mcServerUrl: " + mcServerUrl);
            } else {
                logger.info(logContext, "Got MC JWT. mcServerUrl: default prod env");
            }
            // The new token uses the cache's default time to live, which is 48 hours unless
            // configured; a stale token is replaced by its refreshed value.
            mergeConfidenceJwtCache.put(logContext, cacheKey, newMcJwt);
            return newMcJwt;

        } catch (Exception ex) {
            logger.error(logContext, "Error when trying to retrieve MC JWT. coreUrl: " + coreUrl + ", userEmail: " + userEmail, ex);
            return handleJwtError(logContext, cacheKey, parser, mcJwt);
        }
    }

    /**
     * Combines the host of coreUrl with the SHA-1 checksum of the email, giving "MC_JWT_" + host +
     * "_" + checksum. Two core URLs on the same host with the same email therefore share a key.
     */
    private String createMergeConfidenceCacheKey(String coreUrl, String userEmail) throws MalformedURLException, NoSuchAlgorithmException {
        String coreApiHost = new URL(coreUrl).getHost();
        String emailHash = ChecksumCalculator.calculateSha1(userEmail);
        return "MC_JWT_" + coreApiHost + "_" + emailHash;
    }

    /**
     * Returns the previous token while the parser reports it unexpired. Otherwise it stores
     * MC_JWT_ERROR under the key with the shorter error time to live and returns null.
     */
    private String handleJwtError(LogContext logContext, String cacheKey, JwtParser jwtToken, String mcJwt) {
        if (jwtToken != null && !jwtToken.isExpired()) {
            logger.debug(logContext, "Using cached token");
            return mcJwt;
        }
        if (cacheKey != null) {
            mergeConfidenceJwtCache.put(logContext, cacheKey, MC_JWT_ERROR, mcErrorTtl);
        }
        return null;
    }


    /**
     * A blank orgToken returns repoId unchanged; otherwise the two are joined with an underscore.
     */
    private String computeUniqueRepoId(String orgToken, String repoId) {
        if (StringUtils.isBlankOrWhitespace(orgToken)) {
            return repoId;
        }
        return orgToken + "_" + repoId;
    }

    /**
     * With orgToken "o", accountType "User" and accountId "42", the result is "o" + "_" + "_User"
     * + "42", which is "o__User42". A blank type gives "o_42", and a blank orgToken gives "42".
     */
    private String computeUniqueAccountId(String orgToken, String accountType, String accountId) {
        if (StringUtils.isBlankOrWhitespace(orgToken)) {
            return accountId;
        }
        return orgToken + "_" + (StringUtils.isNotBlankOrWhitespace(accountType) ? "_" + accountType : "") + accountId;
    }

    /**
     * Only SaaS GitHub looks up the product by unique repo id; every other environment and SCM
     * looks it up by unique account id.
     */
    private Product getProduct(LogContext logContext, String wssUrl, String wssUserKey, String uniqueAccountId, String uniqueRepoId) {
        if (scmService.getEnvironmentType() == EnvironmentType.SAAS &&
                scmService.getScmType() == ScmType.GITHUB) {
            return productService.getProductByRepoId(logContext, wssUrl, wssUserKey, uniqueRepoId);
        } else {
            return productService.getProductByAccountId(logContext, wssUrl, wssUserKey, uniqueAccountId);
        }
    }

    /**
     * Returns true for an empty project list. A project with no publish date, or one published at
     * exactly the cache date, does not invalidate the cache. One project published later makes the
     * whole cache stale.
     */
    private boolean isCacheValid(LogContext logContext, Collection<RepositoryProject> projects, Date cachePublishDate) {

        for (RepositoryProject project : projects) {
            Date lastProjectPublishDate = project.getLastPublishedDate();
            // For example, if the cache date is the 10th and the project date is the 11th, after()
            // is true, so the cache is invalid. A project date of the 10th keeps the cache valid.
            boolean isCacheValid = (lastProjectPublishDate == null || !lastProjectPublishDate.after(cachePublishDate));
            if (!isCacheValid) {
                logger.info(logContext, "Remediate feed cache has expired (publish date updated). Key: " + project.getToken() +
                        ", lastProjectPublishDate: " + lastProjectPublishDate +
                        ", cachePublishDate: " + cachePublishDate);

                return false;
            }
        }
        return true;
    }

    /**
     * Groups alerts by vulnerability name in first-seen order. Each name maps to its first alert
     * and the libraries of every alert sharing that name.
     */
    private Map<String, Pair<Alert, List<Library>>> getVulToAlertsAndLibMap(List<Alert> alerts) {
        Map<String, Pair<Alert, List<Library>>> vulToAlertAndLibMap = new LinkedHashMap<>();

        for (Alert alert : alerts) {
            String vulIdentifier = alert.getVulnerabilityAlert().getName();
            if (!vulToAlertAndLibMap.containsKey(vulIdentifier)) {
                Pair<Alert, List<Library>> alertLibs = getSameAlertLibs(alert, alerts);
                vulToAlertAndLibMap.put(vulIdentifier, alertLibs);
            }
        }
        return vulToAlertAndLibMap;
    }

    /**
     * Scans the whole list once per distinct name, so the work grows with the number of alerts
     * times the number of distinct names.
     */
    private Pair<Alert, List<Library>> getSameAlertLibs(Alert alert, List<Alert> alerts) {
        List<Library> vulLibs = new ArrayList<>();
        String vulIdentifier = alert.getVulnerabilityAlert().getName();

        for (Alert al : alerts) {
            if (al.getVulnerabilityAlert().getName().equals(vulIdentifier)) {
                vulLibs.add(al.getLibrary());
            }
        }
        return new Pair<>(alert, vulLibs);
    }


    private String getExpertFix(VulnerabilityIssueFix fix) {
        String expertFix = null;

        // Only a fix whose origin is LORLERIX_EXPERT supplies a resolution. Any other fix, or a
        // null fix, gives null.
        if (fix != null && LORLERIX_EXPERT_FIX_ORIGIN.equals(fix.getOriginType())) {
            expertFix = fix.getResolution();
        }
        return expertFix;
    }

    /**
     * Builds the package from the direct dependency on the fix rather than the vulnerable package
     * itself. Its minimum fix version is always the direct minimum fix version, and it is marked
     * binary when it has no file path.
     */
    private RemediatePackage createRemediatePackageForDirectDependency(IssuePackage issuePackage, String fix) {
        //upgradePath issue
        VulnerabilityIssuePackageFix packageFix = issuePackage.getFix();
        String version = packageFix.getDirectPackageVersion();
        String groupId, packageName;

        if (issuePackage.isMaven()) {
            // Maven names are expected as "group:artifact", so "org.foo:bar" gives group "org.foo"
            // and name "bar". A name without a colon has no parts[1] and throws.
            String[] parts = packageFix.getDirectPackageName().split("\\:");
            groupId = parts[0];
            packageName = parts[1];
        } else {
            groupId = null;
            packageName = packageFix.getDirectPackageName();
        }

        RemediatePackage remediatePackage = new RemediatePackage(issuePackage.getType(), groupId, packageName, version, false);
        if (!issuePackage.getDependencyTree().isEmpty()) {
            // Only the first entry of the dependency tree is written out for a direct dependency.
            String dependencyString = getDependencyListAsString(Collections.singletonList(issuePackage.getDependencyTree().get(0)), issuePackage.isMaven());
            remediatePackage.setDependencyTree(dependencyString);
        }
        remediatePackage.setMinimumFixVersionAvailable(true);
        remediatePackage.setMinimumFixVersion(packageFix.getDirectPackageMinFixVersion());

        if (StringUtils.isNotBlankOrWhitespace(issuePackage.getDependencyFilePath())) {
            remediatePackage.getPackageFilePaths().add(issuePackage.getDependencyFilePath());
        } else {
            logger.info("empty package file path in direct dependency");
        }
        // A package is flagged as binary exactly when no dependency file path was added just
        // above.
        remediatePackage.setBinary(remediatePackage.getPackageFilePaths().isEmpty());
        return remediatePackage;
    }

    /**
     * Uses the vulnerable package's own coordinates. The constructor's last argument is true when
     * the dependency tree has more than one entry. The minimum fix version comes only from a
     * LORLERIX_EXPERT resolution; without one, it is marked unavailable.
     */
    private RemediatePackage createRemediatePackage(IssuePackage issuePackage, String fix) {
        //targetFix Issue
        RemediatePackage remediatePackage = new RemediatePackage(issuePackage.getType(), issuePackage.getGroupId(),
                issuePackage.getPackageName(), issuePackage.getVersion(),
                issuePackage.getDependencyTree().size() > 1);

        if (!issuePackage.getDependencyTree().isEmpty()) {
            String dependencyString = getDependencyListAsString(issuePackage.getDependencyTree(), issuePackage.isMaven());
            remediatePackage.setDependencyTree(dependencyString);
        }

        if (StringUtils.isNotBlankOrWhitespace(fix)) {
            remediatePackage.setMinimumFixVersionAvailable(true);
            remediatePackage.setMinimumFixVersion(fix);
        } else {
            remediatePackage.setMinimumFixVersionAvailable(false);
        }

        if (StringUtils.isNotBlankOrWhitespace(issuePackage.getDependencyFilePath())) {
            remediatePackage.getPackageFilePaths().add(issuePackage.getDependencyFilePath());
        } else {
            logger.info("empty package file path");
        }
        remediatePackage.setBinary(remediatePackage.getPackageFilePaths().isEmpty());
        return remediatePackage;
    }


    /**
     * Renders each library as "group:artifact:version" for Maven or "group:version" otherwise,
     * separated by semicolons. For example, Maven libraries (g,a,1.0) and (h,b,2.0) give
     * "g:a:1.0;h:b:2.0".
     */
    private String getDependencyListAsString(List<Library> dependencyTree, boolean isMaven) {
        StringBuilder builder = new StringBuilder();
        for (Library library : dependencyTree) {
            builder.append(library.getGroupId()).append(":");
            if (isMaven) {
                builder.append(library.getArtifactId()).append(":");
            }
            builder.append(library.getVersionId()).append(";");
        }
        // Drops the trailing semicolon. This requires a non-empty list, which both callers check
        // before calling.
        builder.setLength(builder.length() - 1);
        return builder.toString();
    }

    /**
     * Serializes the manual scan request body that forwardWsScanRepoWebhook posts.
     */
    private String getWsScanRepoWebhookPayload(String ownerId, String owner, String repositoryId, String repository,
                                               String collectionId, String installationId, boolean isScheduled) {
        RemediateManualWebhookPayload payload = new RemediateManualWebhookPayload(
                ownerId, owner, repositoryId, repository, collectionId, installationId, isScheduled);
        return jsonSerializer.serialize(payload);
    }

    /**
     * Matches issues whose body contains the vulnerability in either the HTML or the Markdown form
     * and whose title contains the library key. The first open match wins; otherwise it returns
     * the last closed match, or null when nothing matches.
     */
    private Integer findScmIssueByVulnerabilityIdentifierAndLibrary(LogContext logContext, List<Issue> issues, String vulName, String libraryName) {
        if (issues == null) {
            return null; //no existing issue
        }
        Integer closedNumber = null;
        //use > vuln id < to make sure you find the actual vulnerability (so CVE-1222 will not catch CVE-12222)
        String exactVulNameInHtmlTag = ">" + vulName + "<";
        String exactVulNameInMarkdownLink = "[" + vulName + "]";
        for (Issue issue : issues) {
            if (issue.getBody() != null && (issue.getBody().contains(exactVulNameInHtmlTag) || issue.getBody().contains(exactVulNameInMarkdownLink))) {
                if (issue.getTitle().contains(libraryName)) {
                    // Any state starting with "open" counts as open. A null or other state is
                    // treated as closed, so a later closed match overwrites an earlier one.
                    if (issue.getState() != null && issue.getState().startsWith("open")) {
                        return issue.getNumber();
                    } else {
                        //this issue is closed
                        closedNumber = issue.getNumber();
                    }
                }
            }
        }
        return closedNumber;
    }

    /**
     * Same matching as the library variant, without the title check. The first open issue's number
     * is returned; otherwise the last closed one, or null.
     */
    private Integer findScmIssueByVulnerabilityIdentifier(LogContext logContext, List<Issue> issues, String vulName) {
        if (issues == null) {
            return null; //no existing issue
        }
        Integer closedNumber = null;
        //use > vuln id < to make sure you find the actual vulnerability (so CVE-1222 will not catch CVE-12222)
        String exactVulNameInHtmlTag = ">" + vulName + "<";
        String exactVulNameInMarkdownLink = "[" + vulName + "]";
        for (Issue issue : issues) {
            if (issue.getBody() != null && (issue.getBody().contains(exactVulNameInHtmlTag) || issue.getBody().contains(exactVulNameInMarkdownLink))) {
                if (issue.getState() != null && issue.getState().startsWith("open")) {
                    return issue.getNumber();
                } else {
                    //this issue is closed
                    closedNumber = issue.getNumber();
                }
            }
        }
        return closedNumber;
    }
}
