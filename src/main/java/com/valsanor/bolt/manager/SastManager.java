/*
 * Decides whether source-control events need a SAST scan and drives the follow-up work on SAST
 * findings for a repository. For a push, createMetadata gathers commit file changes and the
 * repository tree into two Metadata objects, which verifyCommitMetadata runs through one of two
 * prioritized FilterRuleHandler rule sets. Two static in-memory caches are created once, on first
 * construction under a shared lock; they record which repositories were already scanned and the
 * latest triggered commit per branch. getConnectionData builds the URL and token that most
 * SastService calls take; the other methods use it for remediation pull requests, commits and diff
 * previews, comments, suppressions, issue publishing, pull request comments and scan routing keys.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.api.v2.connector.ApiV2Connector;
import com.valsanor.bolt.api.v2.connector.impl.ApiV2ConnectorImpl;
import com.valsanor.bolt.api.v2.connector.response.WsSessionResponse;
import com.valsanor.bolt.api.v2.connector.utils.WsApi2Exception;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastEngineStats;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.sast.SastFindingDetailsScope;
import com.valsanor.bolt.model.sast.SastRemediatedFile;
import com.valsanor.bolt.model.sast.SastRemediation;
import com.valsanor.bolt.model.sast.SastRemediationInput;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.sast.SastFindingIssue;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import com.valsanor.bolt.model.ws.AgentConfiguration;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.RoutingRule;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.ProjectApprovalRequestService;
import com.valsanor.bolt.service.SastService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.utils.SastFindingIssuePublisher;
import com.valsanor.bolt.utils.SastRepoIssuePublisher;
import com.valsanor.bolt.webhook.filter.FilterRuleHandler;
import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileState;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.metadata.RepositoryMetadata;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.bolt.webhook.filter.rules.SastCommitFileExtensionRule;
import com.valsanor.bolt.webhook.filter.rules.SastConfigFileRule;
import com.valsanor.bolt.webhook.filter.rules.SastRepoContentFileExtensionRule;
import com.valsanor.bolt.webhook.filter.rules.SastSecretsCommitFileExtensionRule;
import com.valsanor.bolt.webhook.filter.rules.LorlerixFileCreatedRule;
import com.valsanor.bolt.webhook.filter.rules.LorlerixFileUpdatedRule;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.SastValidationException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.DiffUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Each instance holds its own collaborators, while the two caches are class-wide and outlive any
 * instance. shouldTriggerScan only reads the scanned-repository cache and updateCache only writes
 * it, so the once-per-TTL check works only when callers invoke both.
 */
public class SastManager {

    /**
     * Used both as the configuration key read on on-premise installs and as the entry name looked
     * up in the agent configuration map.
     */
    private static final String SAST_TOKEN = "sastToken";
    /**
     * Configuration key for the time-to-live, in seconds, of the scanned-repository cache; when
     * the key is absent the default below applies.
     */
    private static final String CACHE_TIME_TO_LIVE_KEY = "bolt.sast.scan.cache.time.to.live.in.seconds";
    private static final int CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 10800; // 3 hours
    /**
     * Configuration key for the pause, in milliseconds, taken after each SCM file write or commit
     * lookup in the remediation flows.
     */
    private static final String API_CALL_PAUSE_KEY = "github.api.calls.pause";
    private static final int API_CALL_PAUSE_DEFAULT = 600; // ms
    private static final String SAST_DEV_URL = "https://dev.vendor.example/sast/api";
    /**
     * Appended to the API v2 base URL on the unified-platform path, and substituted for /api in
     * the platform URL otherwise.
     */
    private static final String SAST_PROXIED_API_PREFIX = "/sast/api";
    /**
     * Caps both the number of per-finding pull request comments and the findings count shown in
     * each of them.
     */
    private static final int FINDING_COUNT_LIMIT = 10;
    /**
     * Engine ids at or above this value are dropped before routing; below it, ids under 100 count
     * as first generation and ids from 100 to 149 as second generation.
     */
    private static final int MIN_SPECIAL_CASE_ENGINE_ID = 150;

    /**
     * Public feature-name constants; this class itself only tests whatever feature name is passed
     * into isFeatureActive.
     */
    public static final String FEATURE_REPO_COMMENT_ACTIONS = "RepoCommentActions";
    public static final String FEATURE_REPO_COMMENT_INFO = "RepoCommentInfo";
    public static final String FEATURE_REPO_COMMENT_DICUSS = "RepoCommentDiscuss";

    /**
     * Pull request body template with two %s slots, filled with the finding type name and then the
     * remediation message.
     */
    private static final String MEND_SAST_REMEDIATION_PR_MARKDOWN = "Mend Code detected a %s in your code. By merging this PR you will fix it.\n\n **PR Explanation:** %s";
    /**
     * Pull request title template; its single %s takes the finding type name.
     */
    private static final String MEND_SAST_REMEDIATION_PR_TITLE = "Update code to remediate %s";
    /**
     * Per-file commit message template: the first %s is the finding type name and the second the
     * path of the file being rewritten, so each file of a remediation gets its own message.
     */
    private static final String MEND_SAST_REMEDIATION_COMMIT_MSG = "Update code to remediate %s in %s";

    /**
     * Branch type for which resolveFeatureScanId keeps the scan id; the comparison uses equals and
     * is case-sensitive.
     */
    public static final String BRANCH_TYPE_FEATURE = "FEATURE";

    //caching the latest triggered commit id for each unique combination of installation id, owner, repo and branch
    private static final String LATEST_SCAN_CACHE_TTL_KEY = "bolt4gh.sast.superseded.cache.ttl.seconds";
    private static final int LATEST_SCAN_CACHE_TTL_DEFAULT = 172800; // 2 days
    /**
     * Entry cap for the latest-triggered-commit cache, ten times the 5000 entries given to the
     * scanned-repository cache.
     */
    private static final int LATEST_SCAN_CACHE_MAX_SIZE = 50000;

    /**
     * Generate a lock object for cache creation synchronization
     */
    private static final Object lock = new Object();

    /**
     * Class-wide cache of repository ids already scanned; values are the string "true" and expire
     * after the configured TTL. Every instance shares it.
     */
    private static Cache<String> sastScanCache;
    /**
     * Class-wide cache from the key built by getLatestScanCacheKey to the last commit id recorded
     * for that installation, owner, repository and branch.
     */
    private static Cache<String> latestTriggeredScanCache;
    private final Logger logger;
    private final ScmService scmService;
    private final SastRepoIssuePublisher repoIssuePublisher;
    private final SastFindingIssuePublisher findingIssuePublisher;
    private final SastService sastService;
    private final AgentService wsAgentService;
    private final ProjectApprovalRequestService approvalRequestService;
    private final ApiV2Connector apiV2Connector;
    private final ConfigurationMgr config;
    private final PullRequestManager pullRequestManager;
    /**
     * Read once at construction, so later configuration changes do not affect an existing
     * instance.
     */
    private final int pauseBetweenApiCalls;
    /**
     * Rule handler for pushes that carry commits; all of its rules get priority 1.
     */
    private final FilterRuleHandler<Metadata> filterFastRules;
    /**
     * Rule handler used when no commits are given; the repository-content extension rule gets
     * priority 1 and the rest priority 2.
     */
    private final FilterRuleHandler<Metadata> filterCompleteRules;


    /**
     * Takes shared services from the container and builds its own publishers, connector and pull
     * request manager. The rule handlers are built after config is assigned because getFastRules
     * and getCompleteRules read config.getConfigHomePath().
     */
    public SastManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(SastManager.class);
        this.scmService = ioc.get(ScmService.class);
        this.repoIssuePublisher = new SastRepoIssuePublisher(ioc);
        this.findingIssuePublisher = new SastFindingIssuePublisher(ioc);
        this.sastService = ioc.get(SastService.class);
        this.wsAgentService = ioc.get(AgentService.class);
        this.approvalRequestService = ioc.get(ProjectApprovalRequestService.class);
        this.apiV2Connector = new ApiV2ConnectorImpl(ioc);
        this.config = ioc.get(ConfigurationMgr.class);
        this.pullRequestManager = new PullRequestManager(ioc);
        this.pauseBetweenApiCalls = config.getInt(API_CALL_PAUSE_KEY, API_CALL_PAUSE_DEFAULT);
        this.filterFastRules = new FilterRuleHandler<>(logger, getFastRules());
        this.filterCompleteRules = new FilterRuleHandler<>(logger, getCompleteRules());

        // The null check runs under the lock so concurrent constructors create the caches only
        // once. If either cache is missing, both are recreated, which discards the entries of the
        // other.
        synchronized (lock) {
            if (sastScanCache == null || latestTriggeredScanCache == null) {
                initializeSastCache(ioc);
            }
        }
    }

    /**
     * Stores commitId as the newest triggered scan for the branch, overwriting any earlier value.
     * Blank or null ids are ignored, so they never replace a stored commit. Any exception,
     * including one from building the key with a null owner or repo, is logged and swallowed.
     */
    public void recordTriggeredScan(LogContext logContext, String installationId, String owner, String repo, String branch, String commitId) {
        if (StringUtils.isBlankOrWhitespace(commitId)) {
            return;
        }

        try {
            latestTriggeredScanCache.put(logContext, getLatestScanCacheKey(installationId, owner, repo, branch), commitId);
        } catch (Exception ex) {
            logger.warn(logContext, "Failed to record the latest triggered SAST scan", ex);
        }
    }

    /**
     * Returns the commit stored by recordTriggeredScan, or empty when nothing is cached, the entry
     * has expired, the stored value is blank, or the lookup throws.
     */
    public Optional<String> getLatestTriggeredCommit(LogContext logContext, String installationId, String owner, String repo, String branch) {
        try {
            return Optional.ofNullable(latestTriggeredScanCache.get(logContext, getLatestScanCacheKey(installationId, owner, repo, branch)))
                    .filter(StringUtils::isNotBlankOrWhitespace);
        } catch (Exception ex) {
            logger.warn(logContext, "Failed to read the latest triggered SAST scan", ex);
            return Optional.empty();
        }
    }

    /**
     * Lower-cases owner and repo with Locale.ROOT but keeps the branch as given. For example,
     * installation 42, owner Org, repo Api and branch Main give sastLatestScan_42_org/api@Main, so
     * Org/API and org/api share an entry while Main and main do not.
     */
    private static String getLatestScanCacheKey(String installationId, String owner, String repo, String branch) {
        return "sastLatestScan_" + installationId + "_" + owner.toLowerCase(Locale.ROOT) + "/" + repo.toLowerCase(Locale.ROOT) + "@" + branch;
    }

    /**
     * Creates or replaces both caches. The scanned-repository cache holds up to 5000 entries for
     * the configured TTL (default 10800 seconds), and the latest-scan cache holds up to 50000
     * entries (default 172800 seconds). The method is public and has no lock of its own, so a
     * direct call replaces the caches that every instance uses.
     */
    public static void initializeSastCache(IocContainer ioc) {
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        int timeToLive = config.getInt(CACHE_TIME_TO_LIVE_KEY, CACHE_TIME_TO_LIVE_DEFAULT_VALUE);
        sastScanCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 5000, timeToLive);
        int latestScanTtl = config.getInt(LATEST_SCAN_CACHE_TTL_KEY, LATEST_SCAN_CACHE_TTL_DEFAULT);
        latestTriggeredScanCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, LATEST_SCAN_CACHE_MAX_SIZE, latestScanTtl);
    }

    /**
     * True when the repository has no non-blank entry in the scanned-repository cache: it was
     * never marked by updateCache, or its entry has expired.
     */
    public boolean shouldTriggerScan(LogContext logContext, String repoId) {
        String cacheKey = getSastRepoScanCacheKey(repoId);
        return StringUtils.isBlankOrWhitespace(sastScanCache.get(logContext, cacheKey));
    }

    public boolean verifyCommitMetadata(ScmLogContext logContext, List<Metadata> metadataList, ScmRepoIdentifiers scmRepoIdentifiers, List<Commit> commits) {
        Pair<Boolean, BaseRule> result;

        // ObjectUtils.isEmpty treats both a null and an empty commit list as a newly onboarded
        // repository.
        boolean newlyOnboardedRepo = ObjectUtils.isEmpty(commits);
        if (newlyOnboardedRepo) {
            result = filterCompleteRules.applyPrioritizedRules(logContext, metadataList);
            // Only a false verdict decided by the rule named exactly "SAST Repo File Extension"
            // means the tree holds no supported files.
            boolean noRelevantFilesInRepoTree = !result.getKey() && result.getValue() != null && result.getValue().getRuleName().equals("SAST Repo File Extension");

            // Any other outcome of the complete rules returns true here, including a false decided
            // by a different rule or a false with no deciding rule.
            if (!noRelevantFilesInRepoTree) {
                logger.info(logContext, "A newly onboarded repository " + scmRepoIdentifiers.getRepoName() + " contains supported files");
                return true;
            }
        } else {
            // Pushes with commits use the fast rules only, and their verdict is returned
            // unchanged.
            result = filterFastRules.applyPrioritizedRules(logContext, metadataList);
        }

        // Reached for pushes with commits, and for new repositories whose tree has no supported
        // files, where the key is false.
        return result.getKey();
    }

    /**
     * Lists the tree for treeId and keeps only entries whose type is "blob". Each kept path gets a
     * null FileState because it comes from the tree rather than from a commit.
     */
    private List<FileMetadata> getRepoContent(ScmLogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String treeId) {
        List<TreeItem> treeItems = scmService.getTreeItems(logContext, scmToken, scmRepoIdentifiers, treeId);

        return treeItems.stream().filter(item -> item.getType().equals("blob")).map(item -> new FileMetadata(item.getPath(), null)).collect(Collectors.toList());
    }

    /**
     * Passes priority 1 to the repository-content rule and 2 to the commit-based rules; how these
     * are ranked is up to FilterRuleHandler.
     */
    private List<BaseRule> getCompleteRules() {
        return Arrays.asList(
                new SastRepoContentFileExtensionRule(1, config.getConfigHomePath()),
                new LorlerixFileCreatedRule(2, config.getConfigHomePath()),
                new LorlerixFileUpdatedRule(2, config.getConfigHomePath()),
                new SastCommitFileExtensionRule(2, config.getConfigHomePath()),
                new SastConfigFileRule(2, config.getConfigHomePath()),
                new SastSecretsCommitFileExtensionRule(2, config.getConfigHomePath())
        );
    }

    /**
     * Holds the same commit-based rules as getCompleteRules, without the repository-content rule,
     * each at priority 1.
     */
    private List<BaseRule> getFastRules() {
        return Arrays.asList(
                new LorlerixFileCreatedRule(1, config.getConfigHomePath()),
                new LorlerixFileUpdatedRule(1, config.getConfigHomePath()),
                new SastCommitFileExtensionRule(1, config.getConfigHomePath()),
                new SastConfigFileRule(1, config.getConfigHomePath()),
                new SastSecretsCommitFileExtensionRule(1, config.getConfigHomePath())
        );
    }


    /**
     * Returns a two-element list: the commit-file metadata first and the repository metadata
     * second; verifyCommitMetadata feeds this list to the rule handlers. Repository content is
     * read from the tree at commitId, which is passed as the tree id, so every call costs one tree
     * listing.
     */
    public List<Metadata> createMetadata(ScmLogContext logContext, List<Commit> commits, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                         String installationId, Repository repository, String branchName,
                                         RepositorySettings repoWsConf, GlobalSettings globalSettings) {
        CommitFilesMetadata commitFilesMetadata = new CommitFilesMetadata();
        // Added, removed and modified paths of every commit go into the same list, each tagged
        // with its FileState, commit id and message. A path touched by several commits appears
        // once per commit.
        for (Commit commit: commits) {
            commitFilesMetadata.getAddedFiles().addAll(getFilesMetadata(commit.getId(), commit.getMessage(), commit.getAdded(), FileState.ADDED));
            commitFilesMetadata.getAddedFiles().addAll(getFilesMetadata(commit.getId(), commit.getMessage(), commit.getRemoved(), FileState.REMOVED));
            commitFilesMetadata.getAddedFiles().addAll(getFilesMetadata(commit.getId(), commit.getMessage(), commit.getModified(), FileState.MODIFIED));
        }
        commitFilesMetadata.setRepoSettings(repoWsConf);
        commitFilesMetadata.setGlobalSettings(globalSettings);

        // On any branch other than the default one, the repository config file and the .json CLI
        // config file are dropped, so changes to them there do not count towards the rules.
        if (!branchName.equals(repository.getDefaultBranch())) {

            // toList builds a separate list before the clear below, so clearing the original does
            // not empty the filtered result.
            List<FileMetadata> filtered = commitFilesMetadata.getAddedFiles().stream()
                    .filter(fileMetadata -> !fileMetadata.getFilename().endsWith(globalSettings.getRepoConfigFileName()))
                    .filter(fileMetadata -> !fileMetadata.getFilename().endsWith(".mendsastcli-config.json"))
                    .toList();

            commitFilesMetadata.getAddedFiles().clear();
            commitFilesMetadata.getAddedFiles().addAll(filtered);

        }

        // Carries the log context, installation, owner, repository name, branch and settings next
        // to the tree files, for rules that inspect the whole repository.
        RepositoryMetadata repositoryMetadata = new RepositoryMetadata();
        repositoryMetadata.setLogContext(logContext);
        repositoryMetadata.setInstallationId(installationId);
        repositoryMetadata.setRepository(repository.getName());
        repositoryMetadata.setOwner(repository.getAccount().getName());
        repositoryMetadata.setBranch(branchName);
        repositoryMetadata.setRepoSettings(repoWsConf);

        List<FileMetadata> repoContent = getRepoContent(logContext, scmToken, scmRepoIdentifiers, commitId);
        repositoryMetadata.getFiles().addAll(repoContent);

        List<Metadata> metadataList = new ArrayList<>();
        metadataList.add(commitFilesMetadata);
        metadataList.add(repositoryMetadata);

        return metadataList;
    }

    /**
     * Wraps each path into a FileMetadata with the given state and commit details; an empty path
     * list yields an empty list.
     */
    private List<FileMetadata> getFilesMetadata(String commitId, String commitMessage, List<String> files, FileState state) {
        List<FileMetadata> filesMetadata = new ArrayList<>();
        for (String file: files) {
            FileMetadata fileMetadata = new FileMetadata(file, state);
            fileMetadata.setCommitHash(commitId);
            fileMetadata.setCommitMessage(commitMessage);
            filesMetadata.add(fileMetadata);
        }
        return filesMetadata;
    }

    /**
     * Marks the repository as scanned with the value "true" for the cache TTL, so
     * shouldTriggerScan returns false until the entry expires.
     */
    public void updateCache(LogContext logContext, String repoId) {
        String cacheKey = getSastRepoScanCacheKey(repoId);
        sastScanCache.put(logContext, cacheKey, "true");
    }

    /**
     * Builds keys such as sastScanPerformed_123 for repository id 123.
     */
    private String getSastRepoScanCacheKey(String repoId){
        return "sastScanPerformed_" + repoId;
    }

    /**
     * Derives the SAST API base from the platform URL. A URL whose path is /api ends up with the
     * path /sast/api on the same host. The localhost check is a case-sensitive prefix match on
     * plain http.
     */
    public String getSastUrl(String wssUrl){
        // local environments are pointed to the dev SAST api
        if (wssUrl.startsWith("http://localhost")) {
            return SAST_DEV_URL;
        } else {
            return StringUtils.replaceInUrlPath(wssUrl, "/api", SAST_PROXIED_API_PREFIX);
        }
    }

    /**
     * On-premise installs read the token from configuration. Otherwise the token comes from the
     * agent configuration, fetched with a scanner name and version that match the SCM type. SCM
     * types other than GITHUB and AZURE_DEVOPS leave the token null. A null or blank result is
     * only logged and is still returned.
     */
    public String getSastToken(LogContext logContext, String wssUrl, String wsUserKey, String wsOrgToken) {
        String sastToken = null;
        if (scmService.getEnvironmentType().equals(EnvironmentType.ON_PREMISE)) {
            sastToken = config.getString(SAST_TOKEN);
        } else {
            AgentConfiguration agentConfiguration = null;
            if (scmService.getScmType().equals(ScmType.GITHUB)) {
                agentConfiguration = wsAgentService.getAgentConfiguration(logContext, wssUrl, wsUserKey, wsOrgToken, "bolt-4-github-scanner", "18.12.1", "0");
            } else if (scmService.getScmType().equals(ScmType.AZURE_DEVOPS)) {
                agentConfiguration = wsAgentService.getAgentConfiguration(logContext, wssUrl, wsUserKey, wsOrgToken, "bolt-4-azure-repos-scanner", "19.1.1", "0");
            }

            // A missing configuration map leaves the token null rather than failing; the cast
            // requires the entry to be a String.
            if (agentConfiguration != null && agentConfiguration.getConfiguration() != null) {
                sastToken = (String) agentConfiguration.getConfiguration().get(SAST_TOKEN);
            }
        }

        if (StringUtils.isNotBlankOrWhitespace(sastToken)) {
            logger.info(logContext, "SAST token retrieved successfully");
        } else {
            logger.error(logContext, "Failed to retrieve SAST token. SAST token was null or empty.");
        }
        return sastToken;
    }

    /**
     * With a SAST entitlement, logs in through API v2 and builds unified-platform data with a JWT,
     * a refresh token and a refresher; otherwise it uses the agent token and the derived URL.
     * Returns null when the login throws, or when the token or URL is blank. A null login response
     * still returns an empty SastConnectionData, not null.
     */
    public SastConnectionData getConnectionData(LogContext logContext, LorleRixIdentifiers wsIdentifiers) {
        var connectionData = new SastConnectionData();
        if (wsIdentifiers.isSastEntitlement()) {
            try {
                WsSessionResponse sessionResponse = apiV2Connector.login(logContext, wsIdentifiers.getWssUrl(),
                        wsIdentifiers.getServiceUserEmail(), wsIdentifiers.getUserKey());
                if (sessionResponse != null) {
                    connectionData.setUnifiedPlatform(true);
                    connectionData.setUrl(apiV2Connector.getApiUrl(wsIdentifiers.getWssUrl()) + SAST_PROXIED_API_PREFIX);
                    connectionData.setToken(sessionResponse.getJwtToken());
                    connectionData.setRefreshToken(sessionResponse.getRefreshToken());
                    // The refresher captures this call's log context and platform URL, and
                    // refreshSastToken rewrites the same SastConnectionData in place.
                    connectionData.setTokenRefresher(cd -> refreshSastToken(logContext, wsIdentifiers.getWssUrl(), cd));
                    // Side effect on the caller's object: the session's domain UUID is stored on
                    // wsIdentifiers.
                    wsIdentifiers.setDomainUuid(sessionResponse.getDomainUuid());
                }
            } catch (WsApi2Exception e) {
                logger.error(logContext, "Failed to perform API v2 login for user: " + wsIdentifiers.getAdminEmail());
                return null;
            }
        } else {
            String sastToken = getSastToken(logContext, wsIdentifiers.getWssUrl(), wsIdentifiers.getUserKey(), wsIdentifiers.getOrgToken());
            if (StringUtils.isBlankOrWhitespace(sastToken)) {
                logger.error(logContext, "Failed to retrieve SAST token");
                return null;
            } else {
                connectionData.setToken(sastToken);
            }

            String sastApiUrl = getSastUrl(wsIdentifiers.getWssUrl());
            if (StringUtils.isBlank(sastApiUrl)) {
                logger.error(logContext, "Failed to extract sastApiUrl from url: " + wsIdentifiers.getWssUrl());
                return null;
            } else {
                connectionData.setUrl(sastApiUrl);
            }
        }

        return connectionData;
    }

    /**
     * Requires a non-blank refresh token. On success it replaces the JWT, and replaces the refresh
     * token only when the response carries one. A missing refresh token, a response without a
     * token, or a WsApi2Exception each return false and leave the stored tokens untouched.
     */
    private boolean refreshSastToken(LogContext logContext, String wssUrl, SastConnectionData connectionData) {
        if (StringUtils.isBlankOrWhitespace(connectionData.getRefreshToken())) {
            logger.error(logContext, "Cannot refresh SAST session token, refresh token is missing.");
            return false;
        }

        try {
            WsSessionResponse response = apiV2Connector.refreshToken(logContext, wssUrl, connectionData.getRefreshToken());
            if (response != null && StringUtils.isNotBlankOrWhitespace(response.getJwtToken())) {
                connectionData.setToken(response.getJwtToken());
                // Keeps the previous refresh token when the response omits a new one, so a later
                // refresh still has one to send.
                if (StringUtils.isNotBlankOrWhitespace(response.getRefreshToken())) {
                    connectionData.setRefreshToken(response.getRefreshToken());
                }
                logger.info(logContext, "Successfully refreshed SAST session token.");
                return true;
            } else {
                logger.error(logContext, "Failed to refresh SAST session token, response did not contain a new token.");
            }
        } catch (WsApi2Exception e) {
            logger.error(logContext, "Failed to refresh SAST session token.", e);
        }

        return false;
    }

    /**
     * Builds the URL and token the same way as the non-entitlement branch of getConnectionData and
     * asks SastService to validate them. A SastValidationException becomes false, and a null token
     * from getSastToken is passed on unchanged.
     */
    public boolean validateSastToken(LogContext logContext, String wssUrl, String wsUserKey, String wsOrgToken) {
        String apiEndpointUrl = getSastUrl(wssUrl);
        String sastToken = getSastToken(logContext, wssUrl, wsUserKey, wsOrgToken);
        try {
            return sastService.validateSastToken(logContext, apiEndpointUrl, sastToken);
        } catch (SastValidationException e) {
            logger.error(logContext, "Could not validate SAST token. Error: ", e);
            return false;
        }
    }

    /**
     * A scan counts as finalized only when its status is exactly Finished, Failed or Partial; a
     * null status, or any other string including a different letter case, gives false.
     */
    public boolean isScanFinalized(LogContext logContext, SastConnectionData connectionData, String scanId) {
        Set<String> finalStatuses = Set.of("Finished", "Failed", "Partial");
        String scanStatus = sastService.getScanStatus(logContext, connectionData, scanId);

        return scanStatus != null && finalStatuses.contains(scanStatus);
    }

    public SastScanResults getScanResults(LogContext logContext, SastConnectionData connectionData, String scmToken,
                                          ScmRepoBranchIdentifiers repoIdentifiers, String scanId,
                                          boolean enableRemediation, SastFindingDetailsScope detailsScope) {
        return sastService.getScanResults(logContext, connectionData, scmToken, repoIdentifiers, scanId,
                                          enableRemediation, detailsScope);
    }

    /**
     * Fetches the whole active feature set on every call; getActiveFeatures returns that same set
     * once for callers that test several names.
     */
    public boolean isFeatureActive(LogContext logContext, SastConnectionData connectionData, String featureName) {
        Set<String> activeFeatures = sastService.getSastActiveFeatures(logContext, connectionData);
        return activeFeatures.contains(featureName);
    }

    public Set<String> getActiveFeatures(LogContext logContext, SastConnectionData connectionData) {

        return sastService.getSastActiveFeatures(logContext, connectionData);
    }

    /**
     * Passes the setup org token from the identifiers, not the regular org token.
     */
    public boolean updateScanRepoMetadata(LogContext logContext, SastConnectionData connectionData, LorleRixIdentifiers wsIdentifiers,
            String scanId, PublishSastResultsMsg resultsMsg) {

        return sastService.updateScanRepoMetadata(logContext, connectionData, scanId, wsIdentifiers.getSetupOrgToken(), resultsMsg);
    }

    /**
     * Looks up the finding, then its remediation, then maps each file path to its remediated
     * content; an empty result at any step is logged and returns false before anything is written.
     * The branch seed joins project token, finding id and remediation id, so the same three values
     * always give the pull request manager the same seed.
     */
    public boolean createRemediationPullRequest(LogContext logContext, SastConnectionData connectionData,
            SastRemediationInput input, String scmToken, ScmRepoBranchIdentifiers repoIdentifiers, String projectToken) {
        Optional<SastFinding> finding = sastService.getFinding(logContext, connectionData, input.getScanId(), input.getFindingId());
        if (finding.isEmpty()) {
            logger.error(logContext, String.format("Finding %s does not exist for scan %s", input.getFindingId(), input.getScanId()));
            return false;
        }

        Optional<SastRemediation> remediation = sastService.getRemediationForFinding(logContext, connectionData, scmToken, repoIdentifiers, finding.get());
        if (remediation.isEmpty()) {
            logger.warn(logContext, "No remediation available for remediationId " + input.getId());
            return false;
        }

        // Optional.stream turns the present remediation into a one-element stream of its file
        // list. Collectors.toMap throws IllegalStateException if two remediated files share a
        // path.
        Map<String, String> remediatedFiles = remediation.map(SastRemediation::getRemediatedFiles)
                .stream().flatMap(Collection::stream)
                .collect(Collectors.toMap(SastRemediatedFile::getPath, SastRemediatedFile::getRemediatedContent));
        if (ObjectUtils.isEmpty(remediatedFiles)) {
            logger.warn(logContext, "No remediated files available for " + input.getId());
            return false;
        }

        String branchIdentifierSeed = projectToken + input.getFindingId() + input.getId();
        String title = String.format(MEND_SAST_REMEDIATION_PR_TITLE, finding.get().getTypeName());
        String description = String.format(MEND_SAST_REMEDIATION_PR_MARKDOWN, finding.get().getTypeName(), remediation.get().getMessage());
        // Title and body both embed the finding type name; the body also carries the remediation
        // message.
        boolean isSuccess = pullRequestManager.createPullRequestForSastRemediation(logContext, scmToken, repoIdentifiers, branchIdentifierSeed, title, description, remediatedFiles);

        if (isSuccess) {
            logger.info(logContext, "Successfully created SAST remediation PR for " + input.getId());
        } else {
            logger.error(logContext, "Unable to created SAST remediation PR for " + input.getId());
        }

        return isSuccess;
    }

    /**
     * Uses the same lookup steps as createRemediationPullRequest, but writes each remediated file
     * straight to the target branch with its own commit. Returns true only when every file update
     * succeeded. Files already written stay committed when a later one fails.
     */
    public boolean createRemediationCommit(LogContext logContext, SastConnectionData connectionData,
            SastRemediationInput input, String scmToken, ScmRepoBranchIdentifiers repoIdentifiers) {
        Optional<SastFinding> finding = sastService.getFinding(logContext, connectionData, input.getScanId(), input.getFindingId());
        if (finding.isEmpty()) {
            logger.error(logContext, String.format("Finding %s does not exist for scan %s", input.getFindingId(), input.getScanId()));
            return false;
        }

        Optional<SastRemediation> remediation = sastService.getRemediationForFinding(logContext, connectionData, scmToken, repoIdentifiers, finding.get());
        if (remediation.isEmpty()) {
            logger.warn(logContext, "No remediation available for remediationId " + input.getId());
            return false;
        }

        Map<String, String> remediatedFiles = remediation.map(SastRemediation::getRemediatedFiles)
                .stream().flatMap(Collection::stream)
                .collect(Collectors.toMap(SastRemediatedFile::getPath, SastRemediatedFile::getRemediatedContent));
        if (ObjectUtils.isEmpty(remediatedFiles)) {
            logger.warn(logContext, "No remediated files available for " + input.getId());
            return false;
        }

        // AtomicInteger lets the lambda count failures, which a plain local int could not do; the
        // loop carries on past a failed file.
        AtomicInteger errorCount = new AtomicInteger();
        // The map built by toMap has no defined order, so the commit order need not match the
        // remediation's file list.
        remediatedFiles.keySet().forEach(path -> {
            var requestParams = new FileRequestParams(repoIdentifiers, path);
            requestParams.setCommitMsg(String.format(MEND_SAST_REMEDIATION_COMMIT_MSG, finding.get().getTypeName(), path));
            requestParams.setContent(remediatedFiles.get(path));

            boolean success = scmService.updateFile(logContext, scmToken, requestParams);
            if (!success) {
                errorCount.getAndIncrement();
                logger.error(logContext, "Failed to update file from " + remediatedFiles.get(path));
            }

            // The pause runs after every file, whether its update succeeded or not, to space out
            // SCM API calls.
            pauseBetweenApiCalls();
        });

        if (errorCount.get() == 0) {
            logger.info(logContext, "Successfully created SAST remediation commits for " + input.getId());
            return true;
        }

        return false;
    }

    /**
     * Returns the finding with its remediation attached, or null when the finding is unknown or
     * its remediation is absent or has no files. For SCM types other than GITLAB_SERVER it also
     * pushes diff previews, which set preview URLs on that remediation before the finding is
     * returned.
     */
    public SastFinding generateRemediationPreview(LogContext logContext, SastConnectionData connectionData, SastFindingDataInput input, String scmToken, ScmRepoBranchIdentifiers repoIdentifiers, String commitId) {
        Optional<SastFinding> findingOptional = sastService.getFinding(logContext, connectionData, input.getScanId(), input.getFindingId());
        if (findingOptional.isEmpty()) {
            logger.error(logContext, String.format("Finding %s does not exist for scan %s", input.getFindingId(), input.getScanId()));
            return null;
        }

        SastFinding finding = findingOptional.get();
        Optional<SastRemediation> remediation = sastService.getRemediationForFinding(logContext, connectionData, scmToken, repoIdentifiers, finding);
        if (remediation.isEmpty() || ObjectUtils.isEmpty(remediation.get().getRemediatedFiles())) {
            logger.warn(logContext, "No remediation available for findingId " + input.getFindingId());
            return null;
        }

        finding.setRemediation(remediation.get());
        // remediation previews are not pushed for GitLab server
        if (scmService.getScmType() != ScmType.GITLAB_SERVER) {
            // The token is wrapped in a Supplier because updateRemediationPreviews reads its token
            // through one.
            updateRemediationPreviews(logContext, List.of(finding), () -> scmToken, repoIdentifiers, commitId);
        }

        return finding;
    }

    /**
     * Looks the finding up by snapshot id alone; a miss is logged and returned as empty.
     */
    public Optional<SastFinding> getFinding(LogContext logContext, SastConnectionData connectionData, String snapshotId) {
        Optional<SastFinding> finding = sastService.getFinding(logContext, connectionData, snapshotId);
        if (finding.isEmpty()) {
            logger.error(logContext, String.format("Finding with snapshotId %s does not exist", snapshotId));
            return Optional.empty();
        }

        logger.info(logContext, "Successfully retrieved SAST finding by snapshotId: " + snapshotId);
        return finding;
    }

    public void setCodeWarriorContent(LogContext logContext, SastConnectionData connectionData, SastFinding finding) {
        sastService.setCodeWarriorContent(logContext, connectionData, finding);
    }

    /**
     * With a user email, wraps the comment as "<email> commented: *<comment>*"; with a null or
     * empty email the comment is sent as is. The message is Base64-encoded from its UTF-8 bytes,
     * so SastService receives ASCII-only text.
     */
    public boolean commentFinding(LogContext logContext, SastConnectionData connectionData, String scanId, String findingId, String comment, String userEmail) {
        var message = ObjectUtils.isNotEmpty(userEmail) ? String.format("%s commented: *%s*", userEmail, comment) : comment;
        String encodedMessage = Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8));
        boolean isSuccess = sastService.commentFinding(logContext, connectionData, scanId, findingId, encodedMessage);

        if (isSuccess) {
            logger.info(logContext, "Successfully added comment to SAST finding: " + findingId);
        } else {
            logger.error(logContext, "Failed to comment SAST finding: " + findingId);
        }

        return isSuccess;
    }

    /**
     * Sends the input scan id for the suppression only when the scan's branch type is FEATURE; for
     * any other or null branch type an empty string is sent.
     */
    public boolean suppressFinding(LogContext logContext, SastConnectionData connectionData, SastFindingDataInput input, String reason) {
        String branchType = sastService.getScanBranchType(logContext, connectionData, input.getScanId());
        String scanId = resolveFeatureScanId(branchType, input.getScanId());

        boolean isSuccess = sastService.suppressFinding(logContext, connectionData, scanId, input.getFindingId(), reason);
        if (isSuccess) {
            logger.info(logContext, "Successfully suppressed SAST finding: " + input.getFindingId());
        } else {
            logger.error(logContext, "Failed to suppress SAST finding: " + input.getFindingId());
        }

        return isSuccess;
    }

    /**
     * Creates an approval request of kind "SAST" with the resolved scan id and the branch type. It
     * returns null on failure and "CREATED" for a new request. Any other status string means a
     * request already exists; that case is logged as a warning and the status is returned to the
     * caller.
     */
    public String requestSuppressFinding(LogContext logContext, SastConnectionData connectionData, String url,
                                      String userEmail, String userKey, SastFindingDataInput input, String senderName, String reason, String issueId) {
        String branchType = sastService.getScanBranchType(logContext, connectionData, input.getScanId());
        String scanUuid = resolveFeatureScanId(branchType, input.getScanId());

        String result = approvalRequestService.createProjectApprovalRequest(logContext, url, userEmail, userKey,
                                                                               input.getProjectId(), input.getFindingId(), scanUuid, senderName,
                reason, "SAST", branchType, issueId);
        if (result == null) {
            logger.error(logContext, "Failed to request SAST finding suppression for: " + input.getFindingId());
        } else if (result.equals("CREATED")) {
            logger.info(logContext, "Successfully requested SAST finding suppression for: " + input.getFindingId());
        } else {
            logger.warn(logContext, String.format("SAST finding suppression request with status %s already exists for: %s", result, input.getFindingId()));
        }

        return result;
    }
    /**
     * For example, branch type FEATURE with scan id s-1 gives s-1, while any other value, null
     * included, gives "".
     */
    private String resolveFeatureScanId(String branchType, String scanId) {
        // only feature branch scans pass the scan id, other branch types pass an empty id
        return BRANCH_TYPE_FEATURE.equals(branchType) ? scanId : "";
    }

    public Optional<SastRemediation> getRemediationForFinding(LogContext logContext, SastConnectionData connectionData, String scmToken,
                                                              ScmRepoBranchIdentifiers repoIdentifiers, SastFinding finding) {
        return sastService.getRemediationForFinding(logContext, connectionData, scmToken, repoIdentifiers, finding);
    }

    /**
     * Sends positive or negative feedback keyed by scan, finding and remediation ids; the outcome
     * is only logged and returned.
     */
    public boolean sendRemediationFeedback(LogContext logContext, SastConnectionData connectionData,
            SastRemediationInput input, boolean isFeedbackPositive) {
        boolean isSuccess = sastService.saveRemediationFeedback(logContext, connectionData, input.getScanId(),
                input.getFindingId(), input.getId(), isFeedbackPositive);

        if (isSuccess) {
            logger.info(logContext, "Successfully send feedback for: " + input.getId());
        } else {
            logger.error(logContext, "Failed to send feedback for: " + input.getId());
        }

        return isSuccess;
    }

    /**
     * Publishes scan results as repository issues only when the issue tab is open, the repository
     * is not archived, and the SAST issue type is not "none" in any letter case. Per-finding mode
     * uses the finding publisher and then writes the issue ids back; otherwise the
     * repository-level publisher handles all results. The token is read through the Supplier each
     * time it is needed.
     */
    public void publishIssues(LogContext logContext, SastScanResults scanResults, String branchName, boolean isBaseBranch,
                              Supplier<String> scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
                              LorleRixIdentifiers wsIdentifiers, RepositorySettings repoSettings, String commitUrl) {
        // The repository is fetched first to read its issue-tab and archive flags.
        Repository repository = scmService.getRepository(logContext, scmAccessToken.get(), scmRepoIdentifiers);
        LorleRixScanResults lorleRixScanResults = new LorleRixScanResults();
        lorleRixScanResults.setSastScanResults(scanResults);

        // Both publishers receive branch-scoped identifiers built from the given branch name.
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = scmRepoIdentifiers.withBranch(branchName);

        // A null issue-tab flag is treated as a closed tab.
        if (repository.isIssueTabOpen() != null && repository.isIssueTabOpen()) {
            if (repository.isArchived()) {
                logger.warn(logContext, "Issue synchronization skipped for archived repository.");
                return;
            }
            if (!"none".equalsIgnoreCase(repoSettings.getIssueSettingsSAST().getIssueType())) {
                if (repoSettings.getIssueSettingsSAST().isIssuePerFinding()) {
                    Map<String, SastFindingIssue> issues = findingIssuePublisher.publishIssues(logContext, scmAccessToken, scmRepoBranchIdentifiers, List.of(lorleRixScanResults),
                            isBaseBranch, true, commitUrl, wsIdentifiers.getWssUrl(), wsIdentifiers.getUserKey(), null, repoSettings);

                    // Connection data is fetched once for all issues, after publishing has
                    // finished.
                    SastConnectionData connectionData = this.getConnectionData(logContext, wsIdentifiers);
                    // Only issues that received an id are synced. Each id is stored with its
                    // finding in SAST and copied onto the first new finding equal to the issue's
                    // finding, so scanResults carries the issue ids afterwards.
                    issues.values().stream().filter(issue -> ObjectUtils.isNotEmpty(issue.getIssueId())).forEach(issue -> {
                        sastService.updateFindingRepoMetadata(logContext, connectionData, issue.getFinding(), issue.getIssueId());
                        if (ObjectUtils.isNotEmpty(scanResults.getNewFindings())) {
                            scanResults.getNewFindings().stream().filter(finding -> finding.equals(issue.getFinding())).findFirst().ifPresent(finding -> finding.setIssueId(issue.getIssueId()));
                        }
                    });
                }
                else {
                    repoIssuePublisher.publishIssues(logContext, scmAccessToken, scmRepoBranchIdentifiers, List.of(lorleRixScanResults),
                            isBaseBranch, true, commitUrl, wsIdentifiers.getWssUrl(), wsIdentifiers.getUserKey(), null, repoSettings);
                }
            }
        } else {
            logger.warn(logContext, "Issue tab is closed, don't process alerts");
        }
    }

    /**
     * Makes sure the remediation-preview branch exists, creating it from commitId when missing. It
     * then writes one unified diff per remediated file and records a link to each diff on its
     * remediation. If the branch cannot be created, nothing is written and no URLs are set.
     */
    public void updateRemediationPreviews(LogContext logContext, List<SastFinding> findings, Supplier<String> scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers, String commitId) {

        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = scmRepoIdentifiers.withBranch("mend/remediation-preview");
        boolean branchExists = scmService.doesBranchExist(logContext, scmToken.get(), scmRepoBranchIdentifiers);
        if (!branchExists) {
            Branch branch = scmService.createBranch(logContext, scmToken.get(), scmRepoBranchIdentifiers, commitId);
            if (branch == null) {
                logger.error(logContext, "Failed to create 'mend/remediation-preview' branch");
            } else {
                branchExists = true;
            }
        }

        if (branchExists) {

            Map<String, List<String>> remediationPreviewUrls = new HashMap<>();

            // distinct, based on SastFinding equality, keeps the same finding's diffs from being
            // written twice.
            findings.stream().distinct()
                    .map(SastFinding::getRemediation)
                    .filter(Objects::nonNull)
                    .forEach(remediation -> remediation.getRemediatedFiles().forEach(file -> {
                        // Example: remediation r1 with file src/app/Main.java is written to
                        // diffs/r1/Main.java.diff. Files with the same base name in one
                        // remediation map to the same path.
                        String fileName = String.format("%s.diff", Paths.get(file.getPath()).getFileName());
                        String filePath = String.format("diffs/%s/%s", remediation.getId(), fileName);

                        // String.split drops trailing empty strings, so trailing blank lines take
                        // no part in either side of the diff.
                        List<String> original = List.of(file.getOriginalContent().split("\n"));
                        List<String> remediated = List.of(file.getRemediatedContent().split("\n"));
                        List<String> unifiedDiff = DiffUtils.generateOriginalAndDiff(original, remediated, "original", "remediated");
                        String fileContent = String.join("\n", unifiedDiff);

                        FileRequestParams requestParams = new FileRequestParams(scmRepoBranchIdentifiers, filePath);
                        requestParams.setCommitMsg(String.format("Add %s file", fileName));
                        requestParams.setContent(fileContent);
                        // Tries an update first and creates the file only when the update reports
                        // failure, which covers both a new diff path and one left by an earlier
                        // run.
                        boolean success = scmService.updateFile(logContext, scmToken.get(), requestParams);
                        pauseBetweenApiCalls();

                        if (!success) {
                            scmService.createFile(logContext, scmToken.get(), requestParams);
                        }
                        pauseBetweenApiCalls();

                        pauseBetweenApiCalls();
                        // The link is built from the branch's latest commit, fetched after the
                        // write.
                        Commit commit = scmService.getLastCommit(logContext, scmToken.get(), scmRepoBranchIdentifiers);
                        // Example: a commit URL ending in /commit/abc and a 12-line diff give a
                        // link ending in /blob/abc/diffs/r1/Main.java.diff#L1-L12, which
                        // highlights the whole diff file.
                        String url = String.format("%s/%s#L1-L%d", commit.getUrl().replace("/commit/", "/blob/"), filePath, unifiedDiff.size());
                        // merge appends to any list already stored for the remediation id, so a
                        // remediation with three files ends up with three URLs in file order.
                        remediationPreviewUrls.merge(remediation.getId(), List.of(url), (l1, l2) -> Stream.concat(l1.stream(), l2.stream()).toList());

                    }));

            // This pass covers all findings, not only distinct ones, so duplicate findings sharing
            // a remediation id all receive the same URL list. Remediations with no written files
            // keep whatever preview URLs they had.
            findings.stream().map(SastFinding::getRemediation)
                    .filter(Objects::nonNull)
                    .forEach(remediation -> {
                        if (remediationPreviewUrls.containsKey(remediation.getId())) {
                            remediation.setPreviewUrls(remediationPreviewUrls.get(remediation.getId()));
                        }
                    });
        }
    }

    /**
     * Keeps the new findings that pass the severity threshold, then builds either one summary
     * comment or up to FINDING_COUNT_LIMIT per-finding comments, and hands them to ScmService in
     * one call. When the issue type is "findingIncludingPullRequests" in any letter case, actions
     * are omitted from the comments.
     */
    public void updatePullRequestComments(
            LogContext logContext, SastScanResults scanResults, String scmAccessToken, ScmRepoBranchIdentifiers scmRepoIdentifiers,
            String baseBranch, String commitId, String commitUrl, String prId, RepositorySettings repoSettings) {
        boolean issuePerFindingIncPullRequests = "findingIncludingPullRequests".equalsIgnoreCase(repoSettings.getIssueSettingsSAST().getIssueType());
        SastFindingSeverity severityThreshold = repoSettings.getSastPullRequestCommentSeverityThreshold();

        // Stream.ofNullable makes a null findings list behave as an empty one. A finding is kept
        // when the threshold compares at or above its severity in enum order.
        List<SastFinding> findings = Stream.ofNullable(scanResults.getNewFindings())
                .flatMap(Collection::stream)
                .filter(finding -> severityThreshold.compareTo(finding.getSeverity()) >= 0)
                .toList();

        List<PullRequestCommentPublishModel> commentModels;
        if (repoSettings.isSastPullRequestSummaryCommentEnabled()) {
            commentModels = createSummaryCommentModels(scanResults, scmRepoIdentifiers, commitUrl, findings, issuePerFindingIncPullRequests);
        } else {
            // With a LOW threshold the count is the scan results' own total; with any other
            // threshold it is the size of the filtered list. For example, 25 new findings at LOW
            // give 25, which the model shows as 10 after the cap.
            int newFindingsCount = SastFindingSeverity.LOW.equals(severityThreshold) ? scanResults.getNewFindingsCount() : findings.size();
            commentModels = createFindingCommentModels(scanResults, scmRepoIdentifiers, commitUrl, findings, newFindingsCount, issuePerFindingIncPullRequests);
        }

        // The models are passed even when the list is empty, leaving ScmService to decide what
        // happens to existing comments.
        scmService.updateComments(logContext, scmAccessToken, scmRepoIdentifiers, baseBranch, commitId, prId, commentModels);
    }

    /**
     * Builds one model for each of the first FINDING_COUNT_LIMIT findings in list order, numbered
     * from 1. Each model shows the count capped at the same limit, and carries a line and path
     * only when the finding has a shared step.
     */
    private List<PullRequestCommentPublishModel> createFindingCommentModels(
            SastScanResults scanResults,
            ScmRepoBranchIdentifiers scmRepoIdentifiers,
            String commitUrl,
            List<SastFinding> findings,
            int newFindingsCount,
            boolean issuePerFindingIncPullRequests) {

        // AtomicInteger hands each mapped model the next ordinal from inside the lambda; the
        // stream is sequential, so ordinals follow list order.
        AtomicInteger ordinal = new AtomicInteger(1);
        return findings
                .stream()
                .limit(FINDING_COUNT_LIMIT) // limiting the amount of findings we add a comment for
                .map(finding -> {
                    var publishModel = new PullRequestCommentPublishModel(CommentMarkdownType.SAST_PULL_REQUEST_COMMENT);
                    publishModel.setCommitUrl(commitUrl);
                    publishModel.setBranchName(scmRepoIdentifiers.getBranchName());
                    publishModel.setSuppressionReasons(scanResults.getSuppressionReasons());
                    publishModel.setResultsUrl(scanResults.getResultsUrl());
                    publishModel.setUnifiedPlatform(scanResults.isUnifiedPlatform());
                    publishModel.setSuppressionEnabled(scanResults.isSuppressionEnabled());
                    publishModel.setSuppressionRequestEnabled(scanResults.isSuppressionRequestEnabled());
                    publishModel.setCommentActionsEnabled(scanResults.isCommentActionsEnabled());
                    publishModel.setCodeTrainingEnabled(scanResults.isCodeTrainingEnabled());
                    publishModel.setOmitActionsInPullRequestComments(issuePerFindingIncPullRequests);
                    publishModel.setDiscussionEnabled(scanResults.isDiscussionEnabled());
                    publishModel.setNewFindingsCount(Math.min(newFindingsCount, FINDING_COUNT_LIMIT));
                    publishModel.setFinding(finding);
                    publishModel.setOrdinalNumber(ordinal.getAndIncrement());
                    if (finding.getSharedStep() != null) {
                        publishModel.setLine(finding.getSharedStep().getLine());
                        publishModel.setPath(finding.getSharedStep().getFile());
                    }

                    return publishModel;
                })
                .toList();
    }

    /**
     * Returns no models when no finding passed the filter. Otherwise it returns a single model
     * with ordinal 1 that holds every filtered finding. Its count is the filtered size, with no
     * cap.
     */
    private List<PullRequestCommentPublishModel> createSummaryCommentModels(
            SastScanResults scanResults,
            ScmRepoBranchIdentifiers scmRepoIdentifiers,
            String commitUrl,
            List<SastFinding> findings,
            boolean issuePerFindingIncPullRequests) {

        if (ObjectUtils.isEmpty(findings)) {
            return List.of();
        }

        var publishModel = new PullRequestCommentPublishModel(CommentMarkdownType.SAST_PULL_REQUEST_SUMMARY_COMMENT);
        publishModel.setCommitUrl(commitUrl);
        publishModel.setBranchName(scmRepoIdentifiers.getBranchName());
        publishModel.setResultsUrl(scanResults.getResultsUrl());
        publishModel.setUnifiedPlatform(scanResults.isUnifiedPlatform());
        publishModel.setSuppressionReasons(scanResults.getSuppressionReasons());
        publishModel.setSuppressionEnabled(scanResults.isSuppressionEnabled());
        publishModel.setSuppressionRequestEnabled(scanResults.isSuppressionRequestEnabled());
        publishModel.setCommentActionsEnabled(scanResults.isCommentActionsEnabled());
        publishModel.setCodeTrainingEnabled(scanResults.isCodeTrainingEnabled());
        publishModel.setOmitActionsInPullRequestComments(issuePerFindingIncPullRequests);
        publishModel.setNewFindingsCount(findings.size());
        publishModel.setFindings(findings);
        publishModel.setOrdinalNumber(1);
        return List.of(publishModel);
    }

    /**
     * Returns "1" unless the account is on the unified platform, engine stats exist, and the
     * first-generation engines are judged predominant; in that case the first matching routing
     * rule's key is used. Missing connection data also gives "1".
     */
    public String getRoutingKey(LogContext logContext, LorleRixIdentifiers wsIdentifiers, String projectId) {
        var connectionData = getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.warn(logContext, "Failed to get connection data for SAST credentials");
            return "1";
        }

        if (connectionData.isUnifiedPlatform()) {
            Map<Integer, SastEngineStats> engineStats = sastService.getApplicationEngineStats(logContext, connectionData, projectId);
            if (engineStats != null) {
                // Example: stats for engines 5, 120 and 200 drop engine 200, then put 5 under true
                // (first generation) and 120 under false (second generation).
                Map<Boolean, List<Map.Entry<Integer, SastEngineStats>>> groupedStats = engineStats.entrySet().stream()
                        .filter(entry -> entry.getKey() < MIN_SPECIAL_CASE_ENGINE_ID)
                        .collect(Collectors.groupingBy((entry) -> entry.getKey() < 100));

                // A generation with no engines yields an empty list, whose maxima default to 0
                // below.
                boolean gen1StatsPresent = ObjectUtils.isNotEmpty(groupedStats.get(true));
                boolean gen2StatsPresent = ObjectUtils.isNotEmpty(groupedStats.get(false));
                List<SastEngineStats> gen1Stats = List.of();
                List<SastEngineStats> gen2Stats = List.of();

                if (gen1StatsPresent) {
                    gen1Stats = groupedStats.get(true).stream()
                            .map(Map.Entry::getValue).toList();
                }
                if (gen2StatsPresent) {
                    gen2Stats = groupedStats.get(false).stream()
                            .map(Map.Entry::getValue).toList();
                }

                // Maxima are taken per generation and separately for files and lines, so the two
                // maxima of one generation may come from different engines.
                int gen1MaxFiles = gen1Stats.stream().<Integer>map(SastEngineStats::getTotalFiles).max(Integer::compareTo).orElse(0);
                int gen2MaxFiles = gen2Stats.stream().<Integer>map(SastEngineStats::getTotalFiles).max(Integer::compareTo).orElse(0);
                int gen1MaxLines = gen1Stats.stream().<Integer>map(SastEngineStats::getTotalLines).max(Integer::compareTo).orElse(0);
                int gen2MaxLines = gen2Stats.stream().<Integer>map(SastEngineStats::getTotalLines).max(Integer::compareTo).orElse(0);

                List<RoutingRule> routingRules = wsAgentService.getScanRequestRoutingRules(logContext, wsIdentifiers.getWssUrl(), wsIdentifiers.getUserKey());
                // A rule value is compared only when the first generation wins; otherwise the
                // method falls through to "1".
                if (isGen1PredominantEngine(routingRules, gen1MaxFiles, gen1MaxLines, gen2MaxFiles, gen2MaxLines)) {
                    return calculateRoutingKey(logContext, routingRules, gen1MaxFiles, gen1MaxLines);
                }
            }
        }

        return "1";
    }

    /**
     * When every rule counts files, files are compared, and when every rule counts lines, lines
     * are compared. Whatever the rule types, winning on both files and lines also counts, and ties
     * go to the first generation. allMatch is true on an empty rule list, so with no rules a tie
     * or win on either measure is enough. Example: first-generation 9000 lines against 5000, with
     * all rules of type NUM_LINES_OF_CODE, gives true even when the second generation has more
     * files.
     */
    private boolean isGen1PredominantEngine(List<RoutingRule> routingRules, int gen1MaxFiles, int gen1MaxLines, int gen2MaxFiles, int gen2MaxLines) {
        boolean byFiles = routingRules.stream().allMatch(rule -> rule.getType().equals("NUM_FILES"));
        boolean byLines = routingRules.stream().allMatch(rule -> rule.getType().equals("NUM_LINES_OF_CODE"));
        boolean moreGen1Files = byFiles && gen1MaxFiles >= gen2MaxFiles;
        boolean moreGen1Lines = byLines && gen1MaxLines >= gen2MaxLines;
        boolean moreGen1FilesAndLines = gen1MaxFiles >= gen2MaxFiles && gen1MaxLines >= gen2MaxLines;
        return moreGen1Files || moreGen1Lines || moreGen1FilesAndLines;
    }

    /**
     * Walks the rules in list order and returns the key of the first rule whose threshold the
     * first-generation maximum strictly exceeds. With a NUM_FILES rule of value 100, 101 files
     * return that rule's key, while 100 files move on to the next rule. Unknown types and
     * unparsable values are skipped, and "1" is the fallback.
     */
    private String calculateRoutingKey(LogContext logContext, List<RoutingRule> routingRules, int gen1MaxFiles, int gen1MaxLines) {
        for (RoutingRule rule : routingRules) {
            try {
                // Parsing happens before the type switch, so a rule of unknown type with a
                // non-numeric value still logs a warning; a null value also raises
                // NumberFormatException, which is caught below.
                int value = Integer.parseInt(rule.getValue());
                // Arrow cases do not fall through; a known type whose threshold is not exceeded
                // simply lets the loop continue.
                switch (rule.getType()) {
                    case "NUM_FILES" -> {
                        if (gen1MaxFiles > value) {
                            return rule.getRoutingKey();
                        }
                    }
                    case "NUM_LINES_OF_CODE" -> {
                        if (gen1MaxLines > value) {
                            return rule.getRoutingKey();
                        }
                    }
                }
            } catch (NumberFormatException e) {
                logger.warn(logContext, "Failed to parse routing rule " + rule.getType() + " value: " + rule.getValue(), e);
            }
        }
        return "1";
    }

    /**
     * Pauses between API calls
     */
    private void pauseBetweenApiCalls() {
        // Sleeps on the calling thread for the configured number of milliseconds. Any exception
        // from the sleep, such as an interruption, is logged and the method returns normally, so
        // the calling loop keeps going.
        try {
            logger.info("Initiated pauseBetweenApiCalls (" + pauseBetweenApiCalls + "ms)");
            Thread.sleep(pauseBetweenApiCalls);
        } catch (Exception ex) {
            logger.warn("pauseBetweenApiCalls (" + pauseBetweenApiCalls + "ms) failed!", ex);
        }
    }
}
