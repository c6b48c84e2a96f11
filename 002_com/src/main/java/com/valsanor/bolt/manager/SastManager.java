/*
 * Decides whether a push or a newly onboarded repository should trigger a SAST scan, then drives
 * the work around a scan: getting credentials and the API URL, reading status and results,
 * remediation pull requests, commits and diff previews, finding suppression, issue and comment
 * publishing, and choosing a routing key for scan requests. Commit and repository-tree file lists
 * go into Metadata objects, and one shared FilterRuleHandler judges them. A shared in-memory cache
 * records which repositories were already scanned: shouldTriggerScan reads it and updateCache
 * writes it. Most remote work goes to ScmService, SastService and AgentService. Calls that write
 * files sleep between requests to space out SCM API traffic.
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
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastEngineStats;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.sast.SastRemediatedFile;
import com.valsanor.bolt.model.sast.SastRemediation;
import com.valsanor.bolt.model.sast.SastRemediationInput;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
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
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.DiffUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Instances hold only services taken from the IoC container, plus a pause length read from config.
 * The scan cache, its lock and the filter rule handler are static, so every instance shares them.
 */
public class SastManager {

    /**
     * One key with two uses: on-premise it is read from configuration, and elsewhere it is looked
     * up in the agent configuration map.
     */
    private static final String SAST_TOKEN = "sastToken";

    /**
     * Configuration key for the lifetime, in seconds, of the "scan performed" markers in the
     * shared cache.
     */
    private static final String CACHE_TIME_TO_LIVE_KEY = "bolt.sast.scan.cache.time.to.live.in.seconds";

    /**
     * Used when the key above is not configured: 3 * 60 * 60 = 10800 seconds.
     */
    private static final int CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 3 * 60 * 60; // 3 hours in seconds

    /**
     * Configuration key for the sleep between consecutive SCM API calls in pauseBetweenApiCalls.
     */
    private static final String API_CALL_PAUSE_KEY = "github.api.calls.pause";

    private static final int API_CALL_PAUSE_DEFAULT = 600; // in milliseconds

    /**
     * Returned by getSastUrl, in place of rewriting the URL, when the given URL starts with a
     * localhost http prefix.
     */
    private static final String SAST_DEV_URL = "https://dev.vendor.example/sast/api";

    /**
     * Appended to the API v2 base URL when a unified-platform connection is built in
     * getConnectionData.
     */
    private static final String SAST_PROXIED_API_PREFIX = "/sast/api";

    /**
     * Caps both the number of comment models built in updateComments and the new-findings count
     * shown in each of them.
     */
    private static final int FINDING_COUNT_LIMIT = 10;

    /**
     * isFeatureActive tests plain Set membership, so this name must match the service's spelling
     * exactly, including case.
     */
    public static final String FEATURE_SECURE_CODE_WARRIOR = "SecureCodeWarrior";

    /**
     * The first %s receives the finding's type name and the second the remediation message from
     * the SAST service.
     */
    private static final String MEND_SAST_REMEDIATION_PR_MARKDOWN
            = "Mend Code detected a %s in your code. By merging this PR you will fix it.\n\n **PR Explanation:** %s";

    /**
     * Filled with the finding's type name to form the remediation pull request title.
     */
    private static final String MEND_SAST_REMEDIATION_PR_TITLE = "Update code to remediate %s";

    /**
     * Filled with the finding's type name and the path of the file, so each per-file commit says
     * what it changed.
     */
    private static final String MEND_SAST_REMEDIATION_COMMIT_MSG = "Update code to remediate %s in %s";

    /**
     * Guards only the creation of sastScanCache, so concurrent constructors create a single cache.
     */
    private static final Object lock = new Object();

    /**
     * Shared by all instances. Keys come from getSastRepoScanCacheKey and the value is the string
     * "true" while an entry lives.
     */
    private static Cache<String> sastScanCache;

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

    private final int pauseBetweenApiCalls; // in milliseconds

    /**
     * Built by the first constructor to find it null, from getRules, then reused by every
     * instance.
     */
    private static FilterRuleHandler<Metadata> filterRuleHandler;

    private final JsonSerializer jsonSerializer;

    /**
     * Pulls collaborators from the IoC container and builds the publishers, connector and PR
     * manager itself. It also sets up the static rule handler and cache if they do not exist yet.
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
        // This null check is made outside the lock, unlike the cache check below.
        if (filterRuleHandler == null) {
            filterRuleHandler = new FilterRuleHandler<>(logger, getRules());
        }
        this.jsonSerializer = ioc.get(JsonSerializer.class);

        //initialize sastScanCache once
        synchronized (lock) {
            // Checked inside the lock, so only the first constructor to get here creates the
            // cache.
            if (sastScanCache == null) {
                initializeSastCache(ioc);
            }
        }
    }

    /**
     * Public and static, so it can also be called directly. Each call replaces sastScanCache with
     * a new, empty in-memory cache, which drops every existing "scan performed" marker.
     */
    public static void initializeSastCache(IocContainer ioc) {
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        int timeToLive = config.getInt(CACHE_TIME_TO_LIVE_KEY, CACHE_TIME_TO_LIVE_DEFAULT_VALUE);
        // The entries' time to live comes from configuration (10800 seconds by default), and 5000
        // is passed as the cache size argument.
        sastScanCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 5000, timeToLive);
    }

    /**
     * Returns true when no marker, or only a blank one, is cached for the repository, meaning no
     * scan was recorded within the cache lifetime. updateCache sets the marker.
     */
    public boolean shouldTriggerScan(LogContext logContext, String repoId) {
        String cacheKey = getSastRepoScanCacheKey(repoId);
        return StringUtils.isBlankOrWhitespace(sastScanCache.get(logContext, cacheKey));
    }

    /**
     * Determine whether or not a sast scan should be triggered
     * @param commits list of commits from the push event
     * @return boolean
     */
    public boolean verifyCommitMetadata(
            ScmLogContext logContext, List<Metadata> metadataList, ScmRepoIdentifiers scmRepoIdentifiers, List<Commit> commits) {
        //loop through every metadata and verify for filter rules
        Pair<Boolean, BaseRule> result = filterRuleHandler.applyPrioritizedRules(logContext, metadataList);

        // A null or empty commit list is how a newly onboarded repository is recognised, as
        // opposed to a push.
        boolean newlyOnboardedRepo = ObjectUtils.isEmpty(commits);
        // True only when the handler rejected the metadata and the deciding rule was the
        // repository-content extension rule, meaning the repository tree holds no supported file
        // types.
        boolean noRelevantFilesInRepoTree = !result.getKey()
                && result.getValue() != null
                && result.getValue().getRuleName().equals("SAST Repo File Extension");

        // A new repository scans unless the tree check failed. Example: empty commits with a
        // verdict of (false, commit-extension rule) still returns true, while (false, "SAST Repo
        // File Extension") falls through and returns false.
        if (newlyOnboardedRepo && !noRelevantFilesInRepoTree) {
            logger.info(logContext, "A newly onboarded repository " + scmRepoIdentifiers.getRepoName() + " contains supported files");
            return true;
        }
        return result.getKey();
    }

    /**
     * Lists the whole tree at treeId and keeps only entries of type "blob", i.e. files and not
     * subtrees. Each becomes a FileMetadata with no FileState, because the files are not tied to a
     * commit.
     */
    private List<FileMetadata> getRepoContent(
            ScmLogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String treeId) {
        //get whole repo content
        List<TreeItem> treeItems = scmService.getTreeItems(logContext, scmToken, scmRepoIdentifiers, treeId);
        return treeItems
                .stream()
                .filter(item -> item.getType().equals("blob"))
                .map(item -> new FileMetadata(item.getPath(), null)) // get only the files
                .collect(Collectors.toList());
    }

    /**
     * Every rule reads its settings from the config home path. The repository-content rule gets
     * priority 1 and the commit-level rules get 2, and FilterRuleHandler.applyPrioritizedRules
     * uses these numbers.
     */
    private List<BaseRule> getRules() {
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
     * Builds two metadata objects: one holding the pushed commits' file changes plus settings, and
     * one holding the full repository file list at commitId. Both go into the list that
     * verifyCommitMetadata passes to the rule handler.
     */
    public List<Metadata> createMetadata(
            ScmLogContext logContext, List<Commit> commits,
            String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
            String installationId, Repository repository, String branchName,
            RepositorySettings repoWsConf, GlobalSettings globalSettings) {
        // Added, removed and modified paths of each commit all go into the same getAddedFiles
        // list, each tagged with its FileState, commit id and message.
        CommitFilesMetadata commitFilesMetadata = new CommitFilesMetadata();
        for (Commit commit : commits) {
            commitFilesMetadata.getAddedFiles().addAll(getFilesMetadata(commit.getId(), commit.getMessage(), commit.getAdded(), FileState.ADDED));
            commitFilesMetadata.getAddedFiles().addAll(getFilesMetadata(commit.getId(), commit.getMessage(), commit.getRemoved(), FileState.REMOVED));
            commitFilesMetadata.getAddedFiles().addAll(getFilesMetadata(commit.getId(), commit.getMessage(), commit.getModified(), FileState.MODIFIED));

        }
        commitFilesMetadata.setRepoSettings(repoWsConf);
        commitFilesMetadata.setGlobalSettings(globalSettings);

        //do not execute lorlerix.config for non-default branches
        if (!branchName.equals(repository.getDefaultBranch())) {
            // On any branch other than the default branch, files whose names end with the repo
            // config file name or the fixed CLI config suffix are dropped, so config-file rules
            // only fire on the default branch.
            List<FileMetadata> filtered =  commitFilesMetadata.getAddedFiles().stream()
                    .filter(fileMetadata -> !fileMetadata.getFilename().endsWith(globalSettings.getRepoConfigFileName()))
                    .filter(fileMetadata -> !fileMetadata.getFilename().endsWith(".mendsastcli-config.json"))
                    .toList();
            // The list is cleared and refilled in place because the metadata object exposes no
            // setter here, only the live list.
            commitFilesMetadata.getAddedFiles().clear();
            commitFilesMetadata.getAddedFiles().addAll(filtered);
        }

        // Carries the identifiers the repository-level rule needs, along with the full tree
        // listing.
        RepositoryMetadata repositoryMetadata = new RepositoryMetadata();
        repositoryMetadata.setLogContext(logContext);
        repositoryMetadata.setInstallationId(installationId);
        repositoryMetadata.setRepository(repository.getName());
        repositoryMetadata.setOwner(repository.getAccount().getName());
        repositoryMetadata.setBranch(branchName);
        repositoryMetadata.setRepoSettings(repoWsConf);
        // commitId serves as the tree id, so the listing reflects the repository at the pushed
        // commit.
        List<FileMetadata> repoContent = getRepoContent(logContext, scmToken, scmRepoIdentifiers, commitId);
        repositoryMetadata.getFiles().addAll(repoContent);

        List<Metadata> metadataList = new ArrayList<>();
        metadataList.add(commitFilesMetadata);
        metadataList.add(repositoryMetadata);
        return metadataList;
    }

    /**
     * Wraps each path in a FileMetadata with the given state and commit details. An empty files
     * list yields an empty result.
     */
    private List<FileMetadata> getFilesMetadata(String commitId, String commitMessage, List<String> files, FileState state) {
        List<FileMetadata> filesMetadata = new ArrayList<>();
        for (String file : files) {
            FileMetadata fileMetadata = new FileMetadata(file, state);
            fileMetadata.setCommitHash(commitId);
            fileMetadata.setCommitMessage(commitMessage);
            filesMetadata.add(fileMetadata);
        }
        return filesMetadata;
    }

    /**
     * Marks the repository as scanned, so shouldTriggerScan returns false until the entry expires
     * or the cache is rebuilt.
     */
    public void updateCache(LogContext logContext, String repoId) {
        String cacheKey = getSastRepoScanCacheKey(repoId);
        sastScanCache.put(logContext, cacheKey, "true");
    }

    /**
     * Example: repoId "42" gives the key "sastScanPerformed_42".
     */
    private String getSastRepoScanCacheKey(String repoId) {
        return "sastScanPerformed_" + repoId;
    }

    /**
     * Example: a URL ending in "/api" comes back ending in "/sast/api". String.replace rewrites
     * every occurrence of "/api", not just the last one.
     */
    public String getSastUrl(String wssUrl) {
        if (wssUrl.startsWith("http://localhost")) {
            return SAST_DEV_URL;
        }
        return wssUrl.replace("/api", "/sast/api");
    }

    /**
     * Returns the SAST token, or null when none could be obtained. The failure is logged and left
     * to the caller.
     */
    public String getSastToken(LogContext logContext, String wssUrl, String wsUserKey, String wsOrgToken) {
        String sastToken = null;

        // On-premise installs read the token straight from configuration, with no remote call.
        if (scmService.getEnvironmentType().equals(EnvironmentType.ON_PREMISE)) {
            sastToken = config.getString(SAST_TOKEN);
        } else {
            AgentConfiguration agentConfiguration = null;
            // Only the GITHUB and AZURE_DEVOPS SCM types request an agent configuration, each with
            // its own scanner name and version strings. Any other SCM type leaves the token null.
            if (scmService.getScmType().equals(ScmType.GITHUB)) {
                agentConfiguration = wsAgentService.getAgentConfiguration(
                        logContext, wssUrl, wsUserKey, wsOrgToken,
                        "bolt-4-github-scanner", "18.12.1", "0");
            } else if (scmService.getScmType().equals(ScmType.AZURE_DEVOPS)) {
                agentConfiguration = wsAgentService.getAgentConfiguration(
                        logContext, wssUrl, wsUserKey, wsOrgToken,
                        "bolt-4-azure-repos-scanner", "19.1.1", "0");
            }

            // The token is looked up only when both the agent configuration and its inner map are
            // present.
            if (agentConfiguration != null && agentConfiguration.getConfiguration() != null) {
                sastToken = (String) agentConfiguration.getConfiguration().get(SAST_TOKEN);
            }
        }
        // Logging is the only effect of this check: a blank token is still returned as is.
        if (StringUtils.isNotBlankOrWhitespace(sastToken)) {
            logger.info(logContext, "SAST token retrieved successfully");
        } else {
            logger.error(logContext, "Failed to retrieve SAST token. SAST token was null or empty.");
        }
        return sastToken;
    }

    /**
     * Chooses one of two connection modes. An entitled account logs in through API v2 and uses a
     * JWT on the unified platform. Otherwise a SAST token is used with a URL derived from the base
     * URL. Returns null on a failed login, a blank token or a blank URL.
     */
    public SastConnectionData getConnectionData(LogContext logContext, LorleRixIdentifiers wsIdentifiers) {
        SastConnectionData connectionData = new SastConnectionData();

        // The API v2 path writes the session's domain UUID back into wsIdentifiers, so callers see
        // that change on the object they passed in.
        if (wsIdentifiers.isSastEntitlement()) {
            try {
                WsSessionResponse sessionResponse = apiV2Connector.login(
                        logContext, wsIdentifiers.getWssUrl(), wsIdentifiers.getServiceUserEmail(), wsIdentifiers.getUserKey());
                // A null session is not treated as an error: the method then returns a connection
                // object with no URL or token set.
                if (sessionResponse != null) {
                    connectionData.setUnifiedPlatform(true);
                    // Example: the connector's API URL with "/sast/api" appended.
                    connectionData.setUrl(apiV2Connector.getApiUrl(wsIdentifiers.getWssUrl()) + SAST_PROXIED_API_PREFIX);
                    connectionData.setToken(sessionResponse.getJwtToken());
                    wsIdentifiers.setDomainUuid(sessionResponse.getDomainUuid());
                }
            } catch (WsApi2Exception e) {
                logger.error(logContext, "Failed to perform API v2 login for user: " + wsIdentifiers.getAdminEmail());
                // Login failure returns null rather than a partly filled object, and getRoutingKey
                // relies on that null check.
                return null;
            }
        } else {
            // The non-entitled path needs a usable token before it builds the URL. A blank token
            // stops here with null.
            String sastToken = getSastToken(
                    logContext, wsIdentifiers.getWssUrl(), wsIdentifiers.getUserKey(), wsIdentifiers.getOrgToken());
            if (StringUtils.isBlankOrWhitespace(sastToken)) {
                logger.error(logContext, "Failed to retrieve SAST token");
                return null;
            }
            connectionData.setToken(sastToken);

            String sastApiUrl = getSastUrl(wsIdentifiers.getWssUrl());
            // getSastUrl returns the dev URL or a rewritten copy of the input, so this check only
            // catches a blank base URL.
            if (StringUtils.isBlank(sastApiUrl)) {
                logger.error(logContext, "Failed to extract sastApiUrl from url: " + wsIdentifiers.getWssUrl());
                return null;
            }
            connectionData.setUrl(sastApiUrl);
        }
        return connectionData;
    }

    /**
     * Unlike getConnectionData, this always takes the token path, whatever the entitlement. A
     * SastValidationException becomes false rather than propagating.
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

    public boolean isScanFinalized(LogContext logContext, SastConnectionData connectionData, String scanId) {
        // Only these three statuses count as terminal. Any other status string, such as one for a
        // running scan, gives false, so callers keep polling.
        Set<String> finalStatuses = Set.of("Finished", "Failed", "Partial");
        String scanStatus = sastService.getScanStatus(logContext, connectionData, scanId);
        return finalStatuses.contains(scanStatus);
    }

    /**
     * Passes straight through to SastService, with the remediation and issue-type options
     * unchanged.
     */
    public SastScanResults getScanResults(
            LogContext logContext, SastConnectionData connectionData, String scmToken, ScmRepoBranchIdentifiers repoIdentifiers,
            String scanId, boolean isBaseBranch, boolean enableRemediation, String issueType) {
        return sastService.getScanResults(
                logContext, connectionData, scmToken, repoIdentifiers, scanId, isBaseBranch, enableRemediation, issueType);
    }

    /**
     * Each call fetches the active feature set from the service again. Nothing is cached here.
     */
    public boolean isFeatureActive(LogContext logContext, SastConnectionData connectionData, String featureName) {
        Set<String> activeFeatures = sastService.getSastActiveFeatures(logContext, connectionData);
        return activeFeatures.contains(featureName);
    }

    public Set<String> getActiveFeatures(LogContext logContext, SastConnectionData connectionData) {
        return sastService.getSastActiveFeatures(logContext, connectionData);
    }

    public boolean updateScanRepoMetadata(
            LogContext logContext, SastConnectionData connectionData, LorleRixIdentifiers wsIdentifiers, String scanId, PublishSastResultsMsg resultsMsg) {
        // Only the setup org token is taken from wsIdentifiers. The other identifiers are not
        // forwarded.
        return sastService.updateScanRepoMetadata(logContext, connectionData, scanId, wsIdentifiers.getSetupOrgToken(), resultsMsg);
    }

    /**
     * Looks up the finding, then its remediation, then maps each remediated file path to its new
     * content. It hands all of them to the PR manager as one pull request. Returns false at the
     * first missing step, and returns the PR manager's result otherwise.
     */
    public boolean createRemediationPullRequest(
            LogContext logContext, SastConnectionData connectionData, SastRemediationInput input,
            String scmToken, ScmRepoBranchIdentifiers repoIdentifiers, String projectToken) {
        Optional<SastFinding> finding = sastService.getFinding(logContext, connectionData, input.getScanId(), input.getFindingId());
        if (finding.isEmpty()) {
            logger.error(logContext, String.format("Finding %s does not exist for scan %s", input.getFindingId(), input.getScanId()));
            return false;
        }

        Optional<SastRemediation> remediation = sastService.getRemediationForFinding(
                logContext, connectionData, scmToken, repoIdentifiers, finding.get());
        if (remediation.isEmpty()) {
            logger.warn(logContext, "No remediation available for remediationId " + input.getId());
            return false;
        }

        // Optional.stream() turns an empty remediation into an empty map. Two remediated files
        // with the same path make Collectors.toMap throw IllegalStateException.
        Map<String, String> remediatedFiles = remediation
                .map(SastRemediation::getRemediatedFiles)
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(SastRemediatedFile::getPath, SastRemediatedFile::getRemediatedContent));
        if (ObjectUtils.isEmpty(remediatedFiles)) {
            logger.warn(logContext, "No remediated files available for " + input.getId());
            return false;
        }

        // Project token, finding id and remediation id are concatenated, giving the PR manager a
        // value specific to this remediation of this finding in this project.
        String branchIdentifierSeed = projectToken + input.getFindingId() + input.getId();
        String title = String.format(MEND_SAST_REMEDIATION_PR_TITLE, finding.get().getTypeName());
        String description = String.format(MEND_SAST_REMEDIATION_PR_MARKDOWN, finding.get().getTypeName(), remediation.get().getMessage());

        // Title and description are both built from the finding's type name, and the description
        // also carries the remediation message.
        boolean isSuccess = pullRequestManager.createPullRequestForSastRemediation(
                logContext, scmToken, repoIdentifiers, branchIdentifierSeed, title, description, remediatedFiles);
        if (isSuccess) {
            logger.info(logContext, "Successfully created SAST remediation PR for " + input.getId());
        } else {
            logger.error(logContext, "Unable to created SAST remediation PR for " + input.getId());
        }
        return isSuccess;
    }

    /**
     * Same lookups as createRemediationPullRequest, but each remediated file is written straight
     * to the target branch as its own commit, with no pull request.
     */
    public boolean createRemediationCommit(
            LogContext logContext, SastConnectionData connectionData, SastRemediationInput input,
            String scmToken, ScmRepoBranchIdentifiers repoIdentifiers) {
        Optional<SastFinding> finding = sastService.getFinding(logContext, connectionData, input.getScanId(), input.getFindingId());
        if (finding.isEmpty()) {
            logger.error(logContext, String.format("Finding %s does not exist for scan %s", input.getFindingId(), input.getScanId()));
            return false;
        }

        Optional<SastRemediation> remediation = sastService.getRemediationForFinding(
                logContext, connectionData, scmToken, repoIdentifiers, finding.get());
        if (remediation.isEmpty()) {
            logger.warn(logContext, "No remediation available for remediationId " + input.getId());
            return false;
        }

        Map<String, String> remediatedFiles = remediation
                .map(SastRemediation::getRemediatedFiles)
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(SastRemediatedFile::getPath, SastRemediatedFile::getRemediatedContent));
        if (ObjectUtils.isEmpty(remediatedFiles)) {
            logger.warn(logContext, "No remediated files available for " + input.getId());
            return false;
        }

        // An AtomicInteger is used because the lambda below cannot reassign a local counter.
        AtomicInteger errorCount = new AtomicInteger();
        // Iteration order follows the map's key set, which Collectors.toMap does not guarantee. A
        // failed file is counted and the loop goes on to the remaining files.
        remediatedFiles.keySet().forEach(path -> {
            FileRequestParams requestParams = new FileRequestParams(repoIdentifiers, path);
            requestParams.setCommitMsg(String.format(MEND_SAST_REMEDIATION_COMMIT_MSG, finding.get().getTypeName(), path));
            requestParams.setContent(remediatedFiles.get(path));

            // Each call is a separate file update, committed with a message naming the finding
            // type and the path.
            boolean success = scmService.updateFile(logContext, scmToken, requestParams);
            if (!success) {
                errorCount.getAndIncrement();
                logger.error(logContext, "Failed to update file from " + remediatedFiles.get(path));
            }
            // Sleeps after every file, successful or not, to space out SCM API calls.
            pauseBetweenApiCalls();
        });

        // Returns true only when every file updated. Example: three files with one failure gives
        // false, though the other two commits already landed.
        if (errorCount.get() == 0) {
            logger.info(logContext, "Successfully created SAST remediation commits for " + input.getId());
            return true;
        }

        return false;
    }

    /**
     * Returns the finding with its remediation attached, and preview URLs added where supported.
     * Returns null when the finding is missing or has no remediated files.
     */
    public SastFinding generateRemediationPreview(
            LogContext logContext, SastConnectionData connectionData, SastFindingDataInput input,
            String scmToken, ScmRepoBranchIdentifiers repoIdentifiers, String commitId) {
        Optional<SastFinding> findingOptional = sastService.getFinding(
                logContext, connectionData, input.getScanId(), input.getFindingId());
        if (findingOptional.isEmpty()) {
            logger.error(logContext, String.format("Finding %s does not exist for scan %s", input.getFindingId(), input.getScanId()));
            return null;
        }

        SastFinding finding = findingOptional.get();
        Optional<SastRemediation> remediation = sastService.getRemediationForFinding(
                logContext, connectionData, scmToken, repoIdentifiers, finding);
        // Unlike the PR and commit paths, an empty remediated-file list is checked here, before
        // anything else happens.
        if (remediation.isEmpty() || ObjectUtils.isEmpty(remediation.get().getRemediatedFiles())) {
            logger.warn(logContext, "No remediation available for findingId " + input.getFindingId());
            return null;
        }

        // Attached before updateRemediationPreviews runs, because that method reads each finding's
        // remediation and sets preview URLs on it.
        finding.setRemediation(remediation.get());

        // previews are skipped for gitlab server
        if (scmService.getScmType() != ScmType.GITLAB_SERVER) {
            // The only call site shown here for previews, with a single-element list, so the
            // distinct() in updateRemediationPreviews has nothing to drop.
            updateRemediationPreviews(logContext, List.of(finding), scmToken, repoIdentifiers, commitId);
        }

        return finding;
    }

    /**
     * Passes the suppression to the SAST service and logs the result. The boolean is returned
     * unchanged.
     */
    public boolean suppressFinding(
            LogContext logContext, SastConnectionData connectionData, SastFindingDataInput input, String reason) {
        boolean isSuccess = sastService.suppressFinding(
                logContext, connectionData, input.getScanId(), input.getFindingId(), reason);
        if (isSuccess) {
            logger.info(logContext, "Successfully suppressed SAST finding: " + input.getFindingId());
        } else {
            logger.error(logContext, "Failed to suppress SAST finding: " + input.getFindingId());
        }
        return isSuccess;
    }

    /**
     * Asks for an approval request instead of suppressing at once. Returns the service's status
     * string: null on failure, "CREATED" for a new request, or the status of a request that
     * already exists.
     */
    public String requestSuppressFinding(
            LogContext logContext, String url, String userEmail, String userKey, String branchType,
            SastFindingDataInput input, String senderName, String reason) {
        // The scan UUID is sent only for the "FEATURE" branch type. Any other branch type sends an
        // empty string.
        String scanUuid = branchType.equals("FEATURE") ? input.getScanId() : "";
        String result = approvalRequestService.createProjectApprovalRequest(
                logContext, url, userEmail, userKey, input.getProjectId(), input.getFindingId(), scanUuid,
                senderName, reason, "SAST", branchType);
        // null is the only failure signal. Any non-null value other than "CREATED" is logged as an
        // existing request with that status.
        if (result == null) {
            logger.error(logContext, "Failed to request SAST finding suppression for: " + input.getFindingId());
        } else if (result.equals("CREATED")) {
            logger.info(logContext, "Successfully requested SAST finding suppression for: " + input.getFindingId());
        } else {
            logger.warn(logContext, String.format("SAST finding suppression request with status %s already exists for: %s",
                    result, input.getFindingId()));
        }
        return result;
    }

    /**
     * Records positive or negative feedback on one remediation, identified by scan, finding and
     * remediation id, and returns the service's success flag.
     */
    public boolean sendRemediationFeedback(
            LogContext logContext, SastConnectionData connectionData, SastRemediationInput input, boolean isFeedbackPositive) {
        boolean isSuccess = sastService.saveRemediationFeedback(
                logContext, connectionData, input.getScanId(), input.getFindingId(), input.getId(), isFeedbackPositive);
        if (isSuccess) {
            logger.info(logContext, "Successfully send feedback for: " + input.getId());
        } else {
            logger.error(logContext, "Failed to send feedback for: " + input.getId());
        }
        return isSuccess;
    }

    /**
     * Publishes scan results as SCM issues, but only when the repository's issue tab is open and
     * the repository is not archived. The SAST issue type in the repository settings picks the
     * publisher.
     */
    public void publishIssues(LogContext logContext, SastScanResults scanResults,
                              String branchName,
                              String scmAccessToken,
                              ScmRepoIdentifiers scmRepoIdentifiers,
                              String wssUrl,
                              String userKey,
                              RepositorySettings repoSettings,
                              final String commitUrl) {


        // The repository is fetched fresh on each call to read its issue-tab and archived flags.
        Repository repository = scmService.getRepository(logContext, scmAccessToken, scmRepoIdentifiers);

        LorleRixScanResults lorleRixScanResults = new LorleRixScanResults();
        lorleRixScanResults.setSastScanResults(scanResults);

        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = scmRepoIdentifiers.withBranch(branchName);

        // check that the issue tab is open for the respective repository
        if (repository.isIssueTabOpen() != null && repository.isIssueTabOpen()) {

            // A null archived flag counts as not archived, and publishing goes on.
            Boolean isArchived = repository.isArchived();

            if (isArchived != null && isArchived) {
                logger.warn(logContext, "Issue synchronization skipped for archived repository.");
            } else {
                // "none" publishes nothing. "finding" uses the per-finding publisher. Any other
                // value, including null, uses the per-repository publisher. Both publishers get
                // the same argument list.
                if ("none".equalsIgnoreCase(repoSettings.getIssueSettingsSAST().getIssueType())) {
                    //(SAST) IssueType (values can be issue per finding or consolidated issue per repository)

                } else if ("finding".equalsIgnoreCase(repoSettings.getIssueSettingsSAST().getIssueType())) {
                    //issue per finding use case
                    this.findingIssuePublisher.publishIssues(
                            logContext, scmAccessToken, scmRepoBranchIdentifiers, List.of(lorleRixScanResults),
                            true, true, commitUrl, wssUrl, userKey, null, repoSettings);
                } else {
                    //issue per repository use case
                    this.repoIssuePublisher.publishIssues(
                            logContext, scmAccessToken, scmRepoBranchIdentifiers, List.of(lorleRixScanResults),
                            true, true, commitUrl, wssUrl, userKey, null, repoSettings);
                }
            }
        } else {
            logger.warn(logContext, "Issue tab is closed, don't process alerts");
        }
    }

    /**
     * Stores a unified diff for each remediated file on a dedicated preview branch. It then
     * records, per remediation id, blob URLs that point at those diffs and sets them on the
     * findings' remediations. Each finding must carry a remediation, or the mapping step fails.
     */
    public void updateRemediationPreviews(
            LogContext logContext, List<SastFinding> findings, String scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers, String commitId) {
        // Every call uses this one fixed branch name, so previews from all runs end up on the same
        // branch.
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = scmRepoIdentifiers.withBranch("mend/remediation-preview");

        // create a new branch that will store remediation diffs
        boolean branchExists = scmService.doesBranchExist(logContext, scmToken, scmRepoBranchIdentifiers);
        // A missing branch is created from commitId. If that fails the flag stays false and no
        // diffs or URLs are produced.
        if (!branchExists) {
            Branch branch = scmService.createBranch(logContext, scmToken, scmRepoBranchIdentifiers, commitId);
            if (branch == null) {
                logger.error(logContext, "Failed to create 'mend/remediation-preview' branch");
            } else {
                branchExists = true;
            }
        }

        // add preview urls to finding remediations (importantly, this does nothing if branchExists=false)
        if (branchExists) {
            // Collects the URLs per remediation id, so each remediation with several files ends up
            // with one list.
            Map<String, List<String>> remediationPreviewUrls = new HashMap<>();
            // distinct() relies on SastFinding equality to skip repeated findings before the files
            // are written.
            findings.stream().distinct()
                    .map(SastFinding::getRemediation)
                    .forEach(remediation -> remediation.getRemediatedFiles().forEach(file -> {
                        // create and store diff file
                        String fileName = String.format("%s.diff", Paths.get(file.getPath()).getFileName());
                        // Example: the path "src/app/Main.java" in remediation "r1" is stored as
                        // "diffs/r1/Main.java.diff". Only the base file name is kept.
                        String filePath = String.format("diffs/%s/%s", remediation.getId(), fileName);
                        // Both versions are split on "\n" so DiffUtils can compare them line by
                        // line.
                        List<String> original = List.of(file.getOriginalContent().split("\n"));
                        List<String> remediated = List.of(file.getRemediatedContent().split("\n"));
                        // The labels "original" and "remediated" name the two sides in the
                        // generated diff.
                        List<String> unifiedDiff = DiffUtils.generateOriginalAndDiff(original, remediated, "original", "remediated");
                        String fileContent = String.join("\n", unifiedDiff);

                        // Written to the preview branch, not to the branch the finding came from.
                        FileRequestParams requestParams = new FileRequestParams(scmRepoBranchIdentifiers, filePath);
                        requestParams.setCommitMsg(String.format("Add %s file", fileName));
                        requestParams.setContent(fileContent);

                        // Update is tried first, and create only if the update fails, so a diff
                        // file already present from an earlier run gets overwritten.
                        boolean success = scmService.updateFile(logContext, scmToken, requestParams);
                        pauseBetweenApiCalls();
                        if (!success) {
                            scmService.createFile(logContext, scmToken, requestParams);
                        }
                        pauseBetweenApiCalls();

                        // create and store preview url
                        pauseBetweenApiCalls();
                        // The branch's last commit is read after the write, so the URL points at
                        // the commit that holds the diff just stored.
                        Commit commit = scmService.getLastCommit(logContext, scmToken, scmRepoBranchIdentifiers);
                        // Swapping "/commit/" for "/blob/" in the commit URL gives a file view.
                        // Example: a 42-line diff ends with "#L1-L42", which highlights the whole
                        // file.
                        String url = String.format("%s/%s#L1-L%d",
                                commit.getUrl().replace("/commit/", "/blob/"), filePath, unifiedDiff.size());

                        // merge concatenates lists: a second file for the same remediation id
                        // turns a one-URL list into a two-URL list.
                        remediationPreviewUrls.merge(
                                remediation.getId(),
                                List.of(url),
                                (l1, l2) -> Stream.concat(l1.stream(), l2.stream()).toList());
                    }));

            // Runs over every finding, duplicates included, so each remediation object with a
            // matching id gets the same URL list.
            findings.stream().map(SastFinding::getRemediation).forEach(remediation -> {
                if (remediationPreviewUrls.containsKey(remediation.getId())) {
                    remediation.setPreviewUrls(remediationPreviewUrls.get(remediation.getId()));
                }
            });
        }
    }


    /**
     * Builds at most FINDING_COUNT_LIMIT SAST comment models from the new findings and hands them
     * all to ScmService in one call.
     */
    public void updateComments(LogContext logContext,
                               SastScanResults scanResults,
                               String scmAccessToken,
                               ScmRepoBranchIdentifiers scmRepoIdentifiers,
                               String baseBranch,
                               String commitId,
                               String commitUrl) {



        // Ordinals start at 1 and go up in stream order, giving 1 to 10 at most.
        AtomicInteger ordinal = new AtomicInteger(1);

        // create new list with limit of findings
        List<CommentPublishModel> commentModels = Stream.ofNullable(scanResults.getNewFindings())
                .flatMap(Collection::stream)
                .limit(FINDING_COUNT_LIMIT)
                .map(finding -> {
                    // create comment template with common properties
                    CommentPublishModel publishModel = new CommentPublishModel(CommentMarkdownType.SAST_COMMENT);

                    // optional default properties
                    publishModel.setCommitUrl(commitUrl);
                    publishModel.setBranchName(scmRepoIdentifiers.getBranchName());

                    // optional arguments
                    publishModel.setResultsUrl(scanResults.getResultsUrl());
                    publishModel.setUnifiedPlatform(scanResults.isUnifiedPlatform());
                    publishModel.setSuppressionEnabled(scanResults.isSuppressionEnabled());
                    publishModel.setSuppressionRequestEnabled(scanResults.isSuppressionRequestEnabled());
                    // Example: 25 new findings shows 10, and 3 shows 3. The displayed count never
                    // exceeds the number of comments built.
                    publishModel.setNewFindingsCount(Math.min(scanResults.getNewFindingsCount(), FINDING_COUNT_LIMIT));

                    // finding & ordinal dependent arguments
                    publishModel.setFinding(finding);
                    publishModel.setOrdinalNumber(ordinal.getAndIncrement());

                    // line and path are taken from the shared step when present
                    if (finding.getSharedStep() != null) {
                        // Without a shared step, line and path are left unset on the model.
                        publishModel.setLine(finding.getSharedStep().getLine());
                        publishModel.setPath(finding.getSharedStep().getFile());
                    }

                    return publishModel;
                }).toList();

        // The base branch and commit id travel with the models, and the SCM service decides where
        // the comments go.
        scmService.updateComments(logContext, scmAccessToken, scmRepoIdentifiers, baseBranch, commitId, commentModels);
    }

    /**
     * Returns "1" unless the unified platform reports engine stats, the engines below id 100
     * predominate, and a routing rule's threshold is exceeded.
     */
    public String getRoutingKey(LogContext logContext, LorleRixIdentifiers wsIdentifiers, String projectId) {
        SastConnectionData connectionData = getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.warn(logContext, "Failed to get connection data for SAST credentials");
            // Missing credentials fall back to the default key rather than failing the caller.
            return "1";
        }

        // Only unified-platform connections have engine stats to route by. The token path always
        // returns "1".
        if (connectionData.isUnifiedPlatform()) {
            Map<Integer, SastEngineStats> engineStats = sastService.getApplicationEngineStats(
                    logContext, connectionData, projectId);
            if (engineStats != null) {
                // Engine ids below 100 fall under key true and all others under key false. A group
                // with no entries is absent from the map, hence the presence checks below.
                Map<Boolean, List<Map.Entry<Integer, SastEngineStats>>> groupedStats = engineStats.entrySet().stream()
                        .collect(Collectors.groupingBy(entry -> entry.getKey() < 100));
                boolean gen1StatsPresent = ObjectUtils.isNotEmpty(groupedStats.get(true));
                boolean gen2StatsPresent = ObjectUtils.isNotEmpty(groupedStats.get(false));

                List<SastEngineStats> gen1Stats = List.of();
                List<SastEngineStats> gen2Stats = List.of();
                if (gen1StatsPresent) {
                    gen1Stats = groupedStats.get(true).stream().map(Map.Entry::getValue).toList();
                }
                if (gen2StatsPresent) {
                    gen2Stats = groupedStats.get(false).stream().map(Map.Entry::getValue).toList();
                }

                // Each metric is the largest value among that group's engines, and 0 for an empty
                // group. Example: engines with 40 and 90 files give 90.
                int gen1MaxFiles = gen1Stats.stream().map(SastEngineStats::getTotalFiles).max(Integer::compareTo).orElse(0);
                int gen2MaxFiles = gen2Stats.stream().map(SastEngineStats::getTotalFiles).max(Integer::compareTo).orElse(0);
                int gen1MaxLines = gen1Stats.stream().map(SastEngineStats::getTotalLines).max(Integer::compareTo).orElse(0);
                int gen2MaxLines = gen2Stats.stream().map(SastEngineStats::getTotalLines).max(Integer::compareTo).orElse(0);

                // The rules are fetched only after stats are found, since without stats there is
                // nothing to compare against.
                List<RoutingRule> routingRules = wsAgentService.getScanRequestRoutingRules(
                        logContext, wsIdentifiers.getWssUrl(), wsIdentifiers.getUserKey());
                // When the other group predominates, execution falls through to the default "1".
                if (isGen1PredominantEngine(routingRules, gen1MaxFiles, gen1MaxLines, gen2MaxFiles, gen2MaxLines)) {
                    return calculateRoutingKey(logContext, routingRules, gen1MaxFiles, gen1MaxLines);
                }
            }
        }

        return "1";
    }

    /**
     * Decides whether the group below id 100 leads on the measure the rules use. With an empty
     * rule list both allMatch checks are true, so either metric suffices.
     */
    private boolean isGen1PredominantEngine(
            List<RoutingRule> routingRules, int gen1MaxFiles, int gen1MaxLines, int gen2MaxFiles, int gen2MaxLines) {
        // These are true only when every rule uses that one type. Mixed rule types make both
        // false.
        boolean byFiles = routingRules.stream().allMatch(rule -> rule.getType().equals("NUM_FILES"));
        boolean byLines = routingRules.stream().allMatch(rule -> rule.getType().equals("NUM_LINES_OF_CODE"));

        boolean moreGen1Files = byFiles && gen1MaxFiles >= gen2MaxFiles;
        boolean moreGen1Lines = byLines && gen1MaxLines >= gen2MaxLines;
        // Holds whatever the rule types are: leading or tying on both files and lines is always
        // enough.
        boolean moreGen1FilesAndLines = gen1MaxFiles >= gen2MaxFiles && gen1MaxLines >= gen2MaxLines;

        return moreGen1Files || moreGen1Lines || moreGen1FilesAndLines;
    }

    /**
     * Returns the routing key of the first rule, in list order, whose numeric threshold the
     * maximum is strictly above. Returns "1" when none matches.
     */
    private String calculateRoutingKey(
            LogContext logContext, List<RoutingRule> routingRules, int gen1MaxFiles, int gen1MaxLines) {
        for (RoutingRule rule : routingRules) {
            try {
                // A non-numeric value throws here, before the switch, so that rule is logged and
                // skipped and the loop moves on.
                int value = Integer.parseInt(rule.getValue());
                switch (rule.getType()) {
                    // The comparison is strict: with a threshold of 100, exactly 100 files does
                    // not match but 101 does.
                    case "NUM_FILES" -> {
                        if (gen1MaxFiles > value) {
                            return rule.getRoutingKey();
                        }
                    }
                    case "NUM_LINES_OF_CODE" -> {
                        // Example: rules [NUM_FILES 100 → A, NUM_LINES_OF_CODE 5000 → B] with 80
                        // files and 9000 lines skip A and return B. Unknown rule types match no
                        // case and are passed over.
                        if (gen1MaxLines > value) {
                            return rule.getRoutingKey();
                        }
                    }
                }
            } catch (NumberFormatException e) {
                logger.warn(logContext, "Failed to parse routing rule " + rule.getType() + " value: " + rule.getValue(), e);
            }
        }

        // Also the result for an empty rule list.
        return "1";
    }

    /**
     * Sleeps the configured pause, 600 ms by default, between SCM API calls.
     */
    private void pauseBetweenApiCalls() {
        try {
            logger.info("Initiated pauseBetweenApiCalls (" + pauseBetweenApiCalls + "ms)");
            Thread.sleep(pauseBetweenApiCalls);
        } catch (Exception ex) {
            logger.warn("pauseBetweenApiCalls (" + pauseBetweenApiCalls + "ms) failed!", ex);
        }
    }
}
