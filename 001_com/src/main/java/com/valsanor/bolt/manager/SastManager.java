/*
 * Coordinates static-analysis work for source-control repositories: deciding from push metadata
 * whether a scan should start, resolving the scanning API's endpoint and credentials, and turning
 * findings into remediation pull requests, commits, preview diffs, issues and pull-request
 * comments. Scan decisions flow from createMetadata, which builds commit-file and repository-tree
 * metadata, into verifyCommitMetadata, which runs them through a filter-rule handler shared by
 * every instance. A static in-memory cache, also shared by every instance, records scanned
 * repositories: shouldTriggerScan reads it and updateCache writes it, so callers check before a
 * scan and mark the repository after it. Most other methods take a SastConnectionData from
 * getConnectionData, delegate to SastService, ScmService or the issue publishers, log the outcome
 * and report failure as false, an empty Optional or null. getRoutingKey weighs engine statistics
 * against routing rules to choose a routing key.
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

public class SastManager {

    /**
     * Used both as the configuration key for on-premise installs and as the map key read from the
     * remote agent configuration in getSastToken.
     */
    private static final String SAST_TOKEN = "sastToken";

    private static final String CACHE_TIME_TO_LIVE_KEY = "bolt.sast.scan.cache.time.to.live.in.seconds";
    /**
     * Default lifetime handed to the scan cache when the configuration key is absent: 3 * 60 * 60
     * = 10800.
     */
    private static final int CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 3 * 60 * 60;

    private static final String API_CALL_PAUSE_KEY = "github.api.calls.pause";
    /**
     * Default delay passed to Thread.sleep in pauseBetweenApiCalls, so it is in milliseconds;
     * overridable through API_CALL_PAUSE_KEY.
     */
    private static final int API_CALL_PAUSE_DEFAULT = 600;

    private static final String SAST_DEV_URL = "https://dev.whitesourcesoftware.com/sast/api";
    private static final String SAST_PROXIED_API_PREFIX = "/sast/api";

    /**
     * Caps both how many new findings become pull-request comments and the new-findings count
     * shown in each comment.
     */
    private static final int FINDING_COUNT_LIMIT = 10;

    public static final String FEATURE_REPO_COMMENT_ACTIONS = "RepoCommentActions";
    public static final String FEATURE_REPO_COMMENT_INFO = "RepoCommentInfo";

    public static final String FEATURE_REPO_COMMENT_DICUSS = "RepoCommentDiscuss";

    /**
     * The first %s receives the finding's type name and the second the remediation's message, in
     * that order, in createRemediationPullRequest.
     */
    private static final String MEND_SAST_REMEDIATION_PR_MARKDOWN = "Mend Code detected a %s in your code. By merging this PR you will fix it.\n\n **PR Explanation:** %s";
    private static final String MEND_SAST_REMEDIATION_PR_TITLE = "Update code to remediate %s";
    /**
     * The first %s is the finding type name and the second the file path, so each per-file commit
     * in createRemediationCommit names its own file.
     */
    private static final String MEND_SAST_REMEDIATION_COMMIT_MSG = "Update code to remediate %s in %s";

    public static final String BRANCH_TYPE_BASE = "BASE";
    /**
     * Only BRANCH_TYPE_FEATURE changes behaviour here: requestSuppressFinding sends the scan id
     * for feature branches and an empty scan id otherwise.
     */
    public static final String BRANCH_TYPE_FEATURE = "FEATURE";

    /**
     * Guards the one-time creation of sastScanCache so concurrent constructors do not each build a
     * cache.
     */
    private static final Object lock = new Object();

    /**
     * Static, so every SastManager shares one record of scanned repositories; entries expire after
     * the configured time to live.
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

    /**
     * Read once in the constructor; pauseBetweenApiCalls sleeps for this many milliseconds.
     */
    private final int pauseBetweenApiCalls;

    /**
     * Static and built by the first constructor that finds it null, so its rules use that
     * instance's configuration home path for the life of the class.
     */
    private static FilterRuleHandler<Metadata> filterRuleHandler;

    /**
     * Pulls every collaborator from the IoC container, except the two issue publishers, the API v2
     * connector and the pull-request manager, which it constructs with the same container.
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

        // Read before the rule handler and cache are set up; nothing below depends on it, but
        // every remediation and preview loop sleeps for this value.
        this.pauseBetweenApiCalls =  config.getInt(API_CALL_PAUSE_KEY, API_CALL_PAUSE_DEFAULT);

        // getRules needs config, so this check has to come after config is assigned above.
        if (filterRuleHandler == null) {
            filterRuleHandler = new FilterRuleHandler<>(logger, getRules());
        }

        // The null check is repeated inside the lock so only the first constructor to enter
        // creates the cache.
        synchronized (lock) {
            if (sastScanCache == null) {
                initializeSastCache(ioc);
            }
        }
    }

    /**
     * Public and static, so a call replaces the shared cache outright and drops every recorded
     * scan; the constructor only calls it while the cache is null.
     */
    public static void initializeSastCache(IocContainer ioc) {
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        int timeToLive = config.getInt(CACHE_TIME_TO_LIVE_KEY, CACHE_TIME_TO_LIVE_DEFAULT_VALUE);
        // The cache holds String values; updateCache stores "true" and shouldTriggerScan only
        // tests whether the value is blank.
        sastScanCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 5000, timeToLive);
    }

    /**
     * Returns true when no non-blank value is cached for the repository, i.e. it has not been
     * marked by updateCache within the time to live.
     */
    public boolean shouldTriggerScan(LogContext logContext, String repoId) {
        String cacheKey = getSastRepoScanCacheKey(repoId);
        return StringUtils.isBlankOrWhitespace(sastScanCache.get(logContext, cacheKey));
    }

    /**
     * Applies the prioritized filter rules to the metadata built by createMetadata; the Pair's key
     * is the pass/fail verdict and its value the rule that decided it, which may be null.
     */
    public boolean verifyCommitMetadata(ScmLogContext logContext, List<Metadata> metadataList, ScmRepoIdentifiers scmRepoIdentifiers, List<Commit> commits) {
        Pair<Boolean, BaseRule> result = filterRuleHandler.applyPrioritizedRules(logContext, metadataList);

        // A null or empty commit list marks a newly onboarded repository with no push history to
        // filter.
        boolean newlyOnboardedRepo = ObjectUtils.isEmpty(commits);
        // True only when the rules rejected the input and the deciding rule is the one named "SAST
        // Repo File Extension", meaning the repository tree itself holds no supported files.
        boolean noRelevantFilesInRepoTree = !result.getKey() && result.getValue() != null
                && result.getValue().getRuleName().equals("SAST Repo File Extension");

        // A new repository overrides the verdict and scans unless the repo-content rule rejected
        // it; for example, a rejection by a commit-file rule is ignored when commits is empty.
        if (newlyOnboardedRepo && !noRelevantFilesInRepoTree) {
            logger.info(logContext, "A newly onboarded repository " + scmRepoIdentifiers.getRepoName() + " contains supported files");
            return true;
        }

        return result.getKey();
    }

    /**
     * Lists the tree at treeId and keeps only "blob" entries, i.e. files rather than subtrees, as
     * FileMetadata with a null state because they come from the tree, not from a commit.
     */
    private List<FileMetadata> getRepoContent(ScmLogContext logContext, String scmToken,
                                              ScmRepoIdentifiers  scmRepoIdentifiers, String treeId) {
        List<TreeItem> treeItems = scmService.getTreeItems(logContext, scmToken, scmRepoIdentifiers, treeId);
        return treeItems.stream()
                .filter(item -> item.getType().equals("blob"))
                .map(item -> new FileMetadata(item.getPath(), null))
                .collect(Collectors.toList());
    }

    /**
     * The repo-content rule alone gets priority 1 and the other five share 2; these numbers are
     * what FilterRuleHandler.applyPrioritizedRules works with, and every rule reads its settings
     * from the configuration home path.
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
     * Builds exactly two metadata objects in a fixed order, commit files first and repository tree
     * second, which is the list verifyCommitMetadata hands to the rule handler.
     */
    public List<Metadata> createMetadata(ScmLogContext logContext, List<Commit> commits, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                         String commitId, String installationId, Repository repository, String branchName,
                                         RepositorySettings repoWsConf, GlobalSettings globalSettings) {

        CommitFilesMetadata commitFilesMetadata = new CommitFilesMetadata();
        // Added, removed and modified files all go into the same getAddedFiles list; only each
        // entry's FileState tells them apart.
        for (Commit commit : commits) {
            commitFilesMetadata.getAddedFiles().addAll(getFilesMetadata(commit.getId(), commit.getMessage(), commit.getAdded(), FileState.ADDED));
            commitFilesMetadata.getAddedFiles().addAll(getFilesMetadata(commit.getId(), commit.getMessage(), commit.getRemoved(), FileState.REMOVED));
            commitFilesMetadata.getAddedFiles().addAll(getFilesMetadata(commit.getId(), commit.getMessage(), commit.getModified(), FileState.MODIFIED));
        }
        commitFilesMetadata.setRepoSettings(repoWsConf);
        commitFilesMetadata.setGlobalSettings(globalSettings);

        // On any branch other than the repository default, changes to the repository config file
        // and to the CLI config file are dropped, so they cannot trigger the config-file rule
        // there.
        if (!branchName.equals(repository.getDefaultBranch())) {
            // toList yields a new list, so clearing and refilling getAddedFiles below does not
            // disturb the filtered entries.
            List<FileMetadata> filtered = commitFilesMetadata.getAddedFiles()
                    .stream()
                    .filter(fileMetadata -> !fileMetadata.getFilename().endsWith(globalSettings.getRepoConfigFileName()))
                    .filter(fileMetadata -> !fileMetadata.getFilename().endsWith(".mendsastcli-config.json"))
                    .toList();
            commitFilesMetadata.getAddedFiles().clear();
            commitFilesMetadata.getAddedFiles().addAll(filtered);
        }

        RepositoryMetadata repositoryMetadata = new RepositoryMetadata();
        repositoryMetadata.setLogContext(logContext);
        repositoryMetadata.setInstallationId(installationId);
        repositoryMetadata.setRepository(repository.getName());
        repositoryMetadata.setOwner(repository.getAccount().getName());
        repositoryMetadata.setBranch(branchName);
        repositoryMetadata.setRepoSettings(repoWsConf);

        // The tree is fetched at commitId, so the repository metadata reflects the files present
        // at that commit.
        List<FileMetadata> repoContent = getRepoContent(logContext, scmToken, scmRepoIdentifiers, commitId);
        repositoryMetadata.getFiles().addAll(repoContent);

        List<Metadata> metadataList = new ArrayList<>();
        metadataList.add(commitFilesMetadata);
        metadataList.add(repositoryMetadata);
        return metadataList;
    }

    /**
     * Stamps each file with the commit hash and message it came from; an empty file list yields an
     * empty result.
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
     * Marks the repository as scanned so shouldTriggerScan returns false for the cache's time to
     * live.
     */
    public void updateCache(LogContext logContext, String repoId) {
        String cacheKey = getSastRepoScanCacheKey(repoId);
        sastScanCache.put(logContext, cacheKey, "true");
    }

    private String getSastRepoScanCacheKey(String repoId) {
        // Keys are namespaced by a fixed prefix, e.g. repoId "42" gives "sastScanPerformed_42".
        return "sastScanPerformed" + "_" + repoId;
    }

    public String getSastUrl(String wssUrl) {
        if (wssUrl.startsWith("http://localhost")) {
            return SAST_DEV_URL;
        }

        return wssUrl.replace("/api", SAST_PROXIED_API_PREFIX);
    }

    /**
     * Returns the token, or null or blank on failure; callers must check, as getConnectionData
     * does.
     */
    public String getSastToken(LogContext logContext, String wssUrl, String wsUserKey, String wsOrgToken) {

        String sastToken = null;

        // On-premise installs read the token straight from configuration; all others ask the agent
        // service for the agent configuration.
        if (scmService.getEnvironmentType().equals(EnvironmentType.ON_PREMISE)) {
            sastToken = config.getString(SAST_TOKEN);

        } else {
            AgentConfiguration agentConfiguration = null;

            // Only GITHUB and AZURE_DEVOPS fetch an agent configuration, each with its own agent
            // name and version arguments; any other SCM type leaves the token null and reaches the
            // error log below.
            if (scmService.getScmType().equals(ScmType.GITHUB)) {
                agentConfiguration = wsAgentService.getAgentConfiguration(logContext, wssUrl, wsUserKey,
                        wsOrgToken, "bolt-4-github-scanner", "18.12.1", "0");

            } else if (scmService.getScmType().equals(ScmType.AZURE_DEVOPS)) {
                agentConfiguration = wsAgentService.getAgentConfiguration(logContext, wssUrl, wsUserKey,
                        wsOrgToken, "bolt-4-azure-repos-scanner", "19.1.1", "0");
            }

            // The configuration map's value is cast to String, so a non-string value there would
            // throw ClassCastException.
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
     * Chooses between two connection modes: with a SAST entitlement it logs in through API v2 and
     * marks the connection as unified-platform; without one it uses a token and URL derived from
     * the WSS URL.
     */
    public SastConnectionData getConnectionData(final LogContext logContext, final LorleRixIdentifiers wsIdentifiers) {
        final SastConnectionData connectionData = new SastConnectionData();

        if (wsIdentifiers.isSastEntitlement()) {
            try {
                // If login returns null, no field is set and the empty connectionData is still
                // returned below with unifiedPlatform false.
                final WsSessionResponse sessionResponse = apiV2Connector.login(logContext, wsIdentifiers.getWssUrl(), wsIdentifiers.getServiceUserEmail(), wsIdentifiers.getUserKey());
                if (sessionResponse != null) {
                    connectionData.setUnifiedPlatform(true);
                    // The proxied prefix is appended to the API URL the connector derives, rather
                    // than replacing "/api" as getSastUrl does.
                    connectionData.setUrl(apiV2Connector.getApiUrl(wsIdentifiers.getWssUrl()) + SAST_PROXIED_API_PREFIX);
                    connectionData.setToken(sessionResponse.getJwtToken());
                    // Side effect: the caller's identifiers receive the session's domain UUID.
                    wsIdentifiers.setDomainUuid(sessionResponse.getDomainUuid());
                }

            } catch (final WsApi2Exception e) {
                logger.error(logContext, "Failed to perform API v2 login for user: " + wsIdentifiers.getAdminEmail());
                // A login exception yields null rather than a partial object, so callers must
                // handle null.
                return null;
            }

        } else {
            final String sastToken = getSastToken(logContext, wsIdentifiers.getWssUrl(),
                    wsIdentifiers.getUserKey(), wsIdentifiers.getOrgToken());
            if (StringUtils.isBlankOrWhitespace(sastToken)) {
                logger.error(logContext, "Failed to retrieve SAST token");
                return null;
            }
            connectionData.setToken(sastToken);

            final String sastApiUrl = getSastUrl(wsIdentifiers.getWssUrl());
            // getSastUrl on a non-local URL returns a string based on the input, so this only
            // fails when the WSS URL itself is blank.
            if (StringUtils.isBlank(sastApiUrl)) {
                logger.error(logContext, "Failed to extract sastApiUrl from url: " + wsIdentifiers.getWssUrl());
                return null;
            }
            connectionData.setUrl(sastApiUrl);
        }
        return connectionData;
    }

    /**
     * Resolves the URL and token with the same helpers getConnectionData uses, even when the token
     * came back null, and leaves the verdict to SastService.
     */
    public boolean validateSastToken(LogContext logContext, String wssUrl, String wsUserKey, String wsOrgToken) {
        String apiEndpointUrl = getSastUrl(wssUrl);
        String sastToken = getSastToken(logContext, wssUrl, wsUserKey, wsOrgToken);

        boolean isValid;

        try {
            isValid = sastService.validateSastToken(logContext, apiEndpointUrl, sastToken);

        } catch (SastValidationException e) {
            logger.error(logContext, "Could not validate SAST token. Error: ", e);
            return false;
        }

        return isValid;
    }

    /**
     * A scan counts as final once its status is exactly "Finished", "Failed" or "Partial"
     * (case-sensitive); any other status returns false, so callers poll until this is true.
     */
    public boolean isScanFinalized(LogContext logContext, SastConnectionData connectionData, String scanId) {
        final Set<String> finalStatuses = Set.of("Finished", "Failed", "Partial");

        final String scanStatus = sastService.getScanStatus(logContext, connectionData, scanId);

        return finalStatuses.contains(scanStatus);
    }

    public SastScanResults getScanResults(LogContext logContext, SastConnectionData connectionData, String scmToken,
                                          ScmRepoBranchIdentifiers repoIdentifiers, String scanId,
                                          boolean enableRemediation, String issueType) {

        return this.sastService.getScanResults(logContext, connectionData, scmToken, repoIdentifiers, scanId, enableRemediation, issueType);
    }

    /**
     * Fetches the full feature set on every call; a caller testing several names should use
     * getActiveFeatures once instead.
     */
    public boolean isFeatureActive(LogContext logContext, SastConnectionData connectionData, final String featureName) {
        Set<String> activeFeatures = sastService.getSastActiveFeatures(logContext, connectionData);
        return activeFeatures.contains(featureName);
    }

    public Set<String> getActiveFeatures(LogContext logContext, SastConnectionData connectionData) {
        return sastService.getSastActiveFeatures(logContext, connectionData);
    }

    public boolean updateScanRepoMetadata(LogContext logContext, SastConnectionData connectionData,
                                          LorleRixIdentifiers wsIdentifiers, String scanId, PublishSastResultsMsg resultsMsg) {
        // Passes the identifiers' setup org token, not the ordinary org token, along with the scan
        // id and the queued results message.
        return sastService.updateScanRepoMetadata(logContext, connectionData, scanId, wsIdentifiers.getSetupOrgToken(), resultsMsg);
    }

    /**
     * Follows three lookups, each of which can end with false: finding by scan and finding id,
     * remediation for that finding, then its remediated files as a path-to-content map, before
     * opening a pull request.
     */
    public boolean createRemediationPullRequest(LogContext logContext, SastConnectionData connectionData, SastRemediationInput input,
                                                String scmToken, ScmRepoBranchIdentifiers repoIdentifiers, String projectToken) {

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

        // The Optional is turned into a stream of files; two files with the same path make toMap
        // throw IllegalStateException.
        Map<String, String> remediatedFiles = remediation.map(SastRemediation::getRemediatedFiles).stream().flatMap(Collection::stream)
                .collect(Collectors.toMap(SastRemediatedFile::getPath, SastRemediatedFile::getRemediatedContent));
        if(ObjectUtils.isEmpty(remediatedFiles)){
            logger.warn(logContext,"No remediated files available for " + input.getId());
            return false;
        }

        // Concatenates project token, finding id and remediation id with no separator, e.g. "p1" +
        // "f2" + "r3" gives "p1f2r3", and hands the result to PullRequestManager.
        String branchIdentifierSeed = projectToken + input.getFindingId() + input.getId();
        String title = String.format(MEND_SAST_REMEDIATION_PR_TITLE, finding.get().getTypeName());
        String description = String.format(MEND_SAST_REMEDIATION_PR_MARKDOWN,
                finding.get().getTypeName(),
                remediation.get().getMessage());

        boolean isSuccess = pullRequestManager
                .createPullRequestForSastRemediation(logContext, scmToken, repoIdentifiers, branchIdentifierSeed,
                        title, description, remediatedFiles);
        if (isSuccess) {
            logger.info(logContext, "Successfully created SAST remediation PR for " + input.getId());
        } else {
            logger.error(logContext, "Unable to created SAST remediation PR for " + input.getId());
        }
        return isSuccess;
    }

    /**
     * Same lookups as createRemediationPullRequest, but writes each remediated file directly to
     * the branch in repoIdentifiers as its own commit instead of opening a pull request.
     */
    public boolean createRemediationCommit(LogContext logContext, SastConnectionData connectionData, SastRemediationInput input,
                                           String scmToken, ScmRepoBranchIdentifiers repoIdentifiers){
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

        Map<String, String> remediatedFiles = remediation.map(SastRemediation::getRemediatedFiles).stream().flatMap(Collection::stream)
                .collect(Collectors.toMap(SastRemediatedFile::getPath, SastRemediatedFile::getRemediatedContent));
        if(ObjectUtils.isEmpty(remediatedFiles)){
            logger.warn(logContext,"No remediated files available for " + input.getId());
            return false;
        }

        // Atomic because the lambda below cannot reassign a local counter; it is used only for
        // counting.
        AtomicInteger errorCount = new AtomicInteger();
        // A failed update does not stop the loop, so some files may be committed while others are
        // not, and the method then returns false.
        remediatedFiles.keySet().forEach(path -> {
            FileRequestParams requestParams = new FileRequestParams(repoIdentifiers, path);
            requestParams.setCommitMsg(String.format(MEND_SAST_REMEDIATION_COMMIT_MSG, finding.get().getTypeName(), path));
            requestParams.setContent(remediatedFiles.get(path));
            boolean success = scmService.updateFile(logContext, scmToken, requestParams);
            if (!success) {
                errorCount.getAndIncrement();
                logger.error(logContext, "Failed to update file from " + remediatedFiles.get(path));
            }
            // Runs after every file, successful or not, to space out consecutive SCM API calls.
            pauseBetweenApiCalls();
        });
        if (errorCount.get() == 0) {
            logger.info(logContext, "Successfully created SAST remediation commits for " + input.getId());
            return true;
        }
        return false;
    }

    /**
     * Returns the finding with its remediation attached, or null when the finding or any
     * remediated file is missing.
     */
    public SastFinding generateRemediationPreview(LogContext logContext, SastConnectionData connectionData,
                                                  SastFindingDataInput input, String scmToken,
                                                  ScmRepoBranchIdentifiers repoIdentifiers, String commitId) {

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

        // GITLAB_SERVER gets no preview branch or diff files; every other SCM type has preview
        // URLs filled in on the returned finding.
        if (scmService.getScmType() != ScmType.GITLAB_SERVER) {
            updateRemediationPreviews(logContext, List.of(finding), scmToken, repoIdentifiers, commitId);
        }

        return finding;
    }

    /**
     * Looks a finding up by snapshot id alone, using the three-argument SastService.getFinding.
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

    /**
     * Uses the four-argument SastService.getFinding with an empty scan id and only the finding id
     * filled in.
     */
    public Optional<SastFinding> getFindingFromLatestScan(LogContext logContext, SastConnectionData connectionData, String findingId) {
        Optional<SastFinding> finding = sastService.getFinding(logContext, connectionData, "", findingId);
        if (finding.isEmpty()) {
            logger.error(logContext, String.format("Finding with id %s does not exist", findingId));
            return Optional.empty();
        }
        logger.info(logContext, "Successfully retrieved SAST finding by id: " + findingId);
        return finding;
    }

    public boolean commentFinding(LogContext logContext, SastConnectionData connectionData, String snapshotId, String comment, String userEmail) {
        String message = ObjectUtils.isNotEmpty(userEmail) ? String.format("%s commented: %s", userEmail, comment) : comment;
        boolean isSuccess = sastService.commentFinding(logContext, connectionData, snapshotId, message);
        if (isSuccess) {
            logger.info(logContext, "Successfully added comment to SAST finding: " + snapshotId);
        }else {
            logger.error(logContext, "Failed to comment SAST finding: " + snapshotId);
        }
        return isSuccess;
    }

    public boolean suppressFinding(LogContext logContext, SastConnectionData connectionData,
                                   SastFindingDataInput input, String reason) {
        boolean isSuccess = sastService.suppressFinding(logContext, connectionData, input.getScanId(),
                input.getFindingId(), reason);
        if (isSuccess) {
            logger.info(logContext, "Successfully suppressed SAST finding: " + input.getFindingId());
        } else {
            logger.error(logContext, "Failed to suppress SAST finding: " + input.getFindingId());
        }
        return isSuccess;
    }

    /**
     * Returns the approval service's raw status: null on failure, "CREATED" for a new request, any
     * other value for a request that already exists.
     */
    public String requestSuppressFinding(LogContext logContext, String url, String userEmail, String userKey,
                                         String branchType, SastFindingDataInput input, String senderName,
                                         String reason, String issueId) {

        // Only feature-branch requests carry the scan id; base-branch requests send an empty scan
        // id.
        String scanUuid = branchType.equals(BRANCH_TYPE_FEATURE) ? input.getScanId() : "";
        // The request type is fixed to "SAST"; the finding and project ids come from input and the
        // issue id is passed through unchanged.
        String result = approvalRequestService.createProjectApprovalRequest(
                logContext, url, userEmail, userKey, input.getProjectId(), input.getFindingId(), scanUuid,
                senderName, reason, "SAST", branchType, issueId);

        if (result == null) {
            logger.error(logContext,"Failed to request SAST finding suppression for: " + input.getFindingId());

        } else if (result.equals("CREATED")) {
            logger.info(logContext, "Successfully requested SAST finding suppression for: " + input.getFindingId());

        } else {
            logger.warn(logContext, String.format("SAST finding suppression request with status %s already exists for: %s", result, input.getFindingId()));
        }
        return result;
    }

    /**
     * Sends thumbs-up or thumbs-down feedback keyed by scan, finding and remediation id; the
     * service call decides the result and this method only logs it.
     */
    public boolean sendRemediationFeedback(LogContext logContext, SastConnectionData connectionData, SastRemediationInput input, boolean isFeedbackPositive) {
        boolean isSuccess = sastService.saveRemediationFeedback(logContext, connectionData,
                input.getScanId(), input.getFindingId(), input.getId(), isFeedbackPositive);

        if (isSuccess) {
            logger.info(logContext, "Successfully send feedback for: "+ input.getId());
        } else {
            logger.error(logContext, "Failed to send feedback for: "+ input.getId());
        }

        return isSuccess;
    }

    /**
     * Wraps the scan results in a LorleRixScanResults because both publishers take a list of
     * those.
     */
    public void publishIssues(LogContext logContext, SastScanResults scanResults, String branchName, String scmAccessToken,
                              ScmRepoIdentifiers scmRepoIdentifiers, String wssUrl, String userKey, RepositorySettings repoSettings, String commitUrl) {

        // The repository is fetched before any check, so its issue-tab and archived flags gate
        // publishing.
        Repository repository = scmService.getRepository(logContext, scmAccessToken, scmRepoIdentifiers);

        LorleRixScanResults lorleRixScanResults = new LorleRixScanResults();
        lorleRixScanResults.setSastScanResults(scanResults);

        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = scmRepoIdentifiers.withBranch(branchName);

        // A null issue-tab flag is treated as closed.
        if (repository.isIssueTabOpen() == null || !repository.isIssueTabOpen()) {
            logger.warn(logContext, "Issue tab is closed, don't process alerts");
            return;
        }

        if (repository.isArchived()) {
            logger.warn(logContext, "Issue synchronization skipped for archived repository.");
            return;
        }

        // An issue type of "none", in any case, disables publishing; otherwise the per-finding
        // setting chooses the publisher that creates one issue per finding or the one that creates
        // issues per repository.
        if (!"none".equalsIgnoreCase(repoSettings.getIssueSettingsSAST().getIssueType())) {
            if (repoSettings.getIssueSettingsSAST().isIssuePerFinding()) {
                // The two true flags, the null argument and the remaining parameters are passed
                // identically to both publishers, so only the publisher differs.
                findingIssuePublisher.publishIssues(logContext, scmAccessToken, scmRepoBranchIdentifiers, List.of(lorleRixScanResults),
                        true, true, commitUrl , wssUrl, userKey, null, repoSettings);
            } else {
                repoIssuePublisher.publishIssues(logContext, scmAccessToken, scmRepoBranchIdentifiers, List.of(lorleRixScanResults),
                        true, true, commitUrl , wssUrl, userKey, null, repoSettings);
            }
        }
    }

    /**
     * Writes a diff file per remediated file to a fixed preview branch, then stores each
     * remediation's links to those files in its previewUrls; findings without a remediation are
     * skipped.
     */
    public void updateRemediationPreviews(LogContext logContext, List<SastFinding> findings,
                                          String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId) {

        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = scmRepoIdentifiers.withBranch("mend/remediation-preview");

        // If the branch is missing it is created from commitId; if that fails nothing is written
        // and no preview URLs are set.
        boolean branchExists = scmService.doesBranchExist(logContext, scmToken, scmRepoBranchIdentifiers);
        if (!branchExists) {
            Branch branch = scmService.createBranch(logContext, scmToken, scmRepoBranchIdentifiers, commitId);
            if (branch == null) {
                logger.error(logContext, "Failed to create 'mend/remediation-preview' branch");
            } else {
                branchExists = true;
            }
        }

        if (branchExists) {
            Map<String, List<String>> remediationPreviewUrls = new HashMap<>();
            // distinct relies on SastFinding equality, so equal findings are processed once; the
            // later assignment loop still covers every finding.
            findings.stream()
                    .distinct()
                    .map(SastFinding::getRemediation)
                    .filter(Objects::nonNull)
                    .forEach(remediation -> remediation.getRemediatedFiles()
                            .forEach(file -> {
                                // Only the base file name is kept, e.g. "src/app/Foo.java" under
                                // remediation "r1" becomes "diffs/r1/Foo.java.diff", so two files
                                // with the same base name in one remediation write to the same
                                // path.
                                String fileName = String.format("%s.diff", Paths.get(file.getPath()).getFileName());
                                String filePath = String.format("diffs/%s/%s", remediation.getId(), fileName);

                                // Splits on "\n" only, so any "\r" stays at the end of each line
                                // in both versions.
                                List<String> original = List.of(file.getOriginalContent().split("\n"));
                                List<String> remediated = List.of(file.getRemediatedContent().split("\n"));

                                List<String> unifiedDiff = DiffUtils.generateOriginalAndDiff(original, remediated,
                                        "original", "remediated");
                                String fileContent = String.join("\n", unifiedDiff);
                                FileRequestParams requestParams = new FileRequestParams(scmRepoBranchIdentifiers, filePath);
                                requestParams.setCommitMsg(String.format("Add %s file", fileName));
                                requestParams.setContent(fileContent);

                                // Tries update first and falls back to create when the update
                                // reports failure, covering both new and existing diff files.
                                boolean success = scmService.updateFile(logContext, scmToken, requestParams);
                                pauseBetweenApiCalls();
                                if (!success) {
                                    scmService.createFile(logContext, scmToken, requestParams);
                                }

                                // Two more pauses before reading the branch head, so at least
                                // twice the configured delay separates the write from the commit
                                // lookup.
                                pauseBetweenApiCalls();
                                pauseBetweenApiCalls();
                                Commit commit = scmService.getLastCommit(logContext, scmToken, scmRepoBranchIdentifiers);
                                // Turns the head commit URL into a file URL that highlights all
                                // diff lines, e.g. ".../commit/abc" with a 42-line diff gives
                                // ".../blob/abc/diffs/r1/Foo.java.diff#L1-L42".
                                String url = String.format("%s/%s#L1-L%d", commit.getUrl().replace("/commit/", "/blob/"), filePath, unifiedDiff.size());
                                // The first URL for a remediation is stored as-is; later ones are
                                // concatenated into a new list, so each remediation ends up with
                                // one URL per file in processing order.
                                remediationPreviewUrls.merge(remediation.getId(), List.of(url),
                                        (l1, l2) -> Stream.concat(l1.stream(), l2.stream()).toList());
                            }));

            // Walks every finding, duplicates included, so each remediation object receives the
            // URLs collected for its id.
            findings.stream()
                    .map(SastFinding::getRemediation)
                    .filter(Objects::nonNull)
                    .forEach(remediation -> {
                        if (remediationPreviewUrls.containsKey(remediation.getId())) {
                            remediation.setPreviewUrls(remediationPreviewUrls.get(remediation.getId()));
                        }
                    });
        }
    }

    /**
     * Builds one comment model per new finding, at most FINDING_COUNT_LIMIT, and passes them all
     * to ScmService.updateComments in one call.
     */
    public void updatePullRequestComments(LogContext logContext, SastScanResults scanResults, String scmAccessToken,
                                          ScmRepoBranchIdentifiers scmRepoIdentifiers, String baseBranch, String commitId,
                                          String commitUrl, String prId, boolean issuePerFindingIncPullRequests) {

        AtomicInteger ordinal = new AtomicInteger(1);
        // Stream.ofNullable turns a null new-findings list into an empty stream, in which case
        // updateComments is still called with an empty list.
        Stream<SastFinding> newFindings = Stream.ofNullable(scanResults.getNewFindings()).flatMap(Collection::stream);
        // limit takes the first ten findings in list order; the rest get no comment.
        List<PullRequestCommentPublishModel> commentModels = newFindings.limit(FINDING_COUNT_LIMIT)
                .map(finding -> {
                    PullRequestCommentPublishModel publishModel = new PullRequestCommentPublishModel(CommentMarkdownType.SAST_PULL_REQUEST_COMMENT);
                    publishModel.setCommitUrl(commitUrl);
                    publishModel.setBranchName(scmRepoIdentifiers.getBranchName());
                    publishModel.setResultsUrl(scanResults.getResultsUrl());
                    publishModel.setUnifiedPlatform(scanResults.isUnifiedPlatform());
                    publishModel.setSuppressionEnabled(scanResults.isSuppressionEnabled());
                    publishModel.setSuppressionRequestEnabled(scanResults.isSuppressionRequestEnabled());
                    publishModel.setCommentActionsEnabled(scanResults.isCommentActionsEnabled());
                    publishModel.setCodeTrainingEnabled(scanResults.isCodeTrainingEnabled());
                    publishModel.setOmitActionsInPullRequestComments(issuePerFindingIncPullRequests);
                    publishModel.setDiscussionEnabled(scanResults.isDiscussionEnabled());
                    // The count shown is capped too, e.g. 25 new findings show as 10, matching the
                    // number of comments.
                    publishModel.setNewFindingsCount(Math.min(scanResults.getNewFindingsCount(), FINDING_COUNT_LIMIT));
                    publishModel.setFinding(finding);
                    // Ordinals start at 1 and follow stream order; the counter is atomic because
                    // the lambda cannot modify a local int.
                    publishModel.setOrdinalNumber(ordinal.getAndIncrement());

                    // Only findings with a shared step get a line and path, which are left unset
                    // otherwise.
                    if (finding.getSharedStep() != null) {
                        publishModel.setLine(finding.getSharedStep().getLine());
                        publishModel.setPath(finding.getSharedStep().getFile());
                    }

                    return publishModel;
                }).toList();

        scmService.updateComments(logContext, scmAccessToken, scmRepoIdentifiers, baseBranch, commitId, prId, commentModels);
    }

    /**
     * Returns "1" whenever connection data, unified-platform mode or engine statistics are
     * missing, and also whenever the engine ids keyed 100 or higher dominate.
     */
    public String getRoutingKey(LogContext logContext, LorleRixIdentifiers wsIdentifiers, String projectId) {
        final String GEN1_ROUTING_KEY = "1";

        SastConnectionData connectionData = getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.warn(logContext,"Failed to get connection data for SAST credentials");
            return GEN1_ROUTING_KEY;
        }
        if (!connectionData.isUnifiedPlatform()) {
            return GEN1_ROUTING_KEY;
        }

        Map<Integer, SastEngineStats> engineStats = sastService.getApplicationEngineStats(logContext, connectionData, projectId);
        if (engineStats == null) {
            return GEN1_ROUTING_KEY;
        }

        // determine if predominant engine is Gen-1 or Gen-2.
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

        // Each group is reduced to its largest file count and largest line count, with 0 for an
        // empty group, so a missing group always compares as smaller.
        int gen1MaxFiles = gen1Stats.stream()
                .map(SastEngineStats::getTotalFiles).max(Integer::compareTo).orElse(0);
        int gen2MaxFiles = gen2Stats.stream()
                .map(SastEngineStats::getTotalFiles).max(Integer::compareTo).orElse(0);

        int gen1MaxLines = gen1Stats.stream()
                .map(SastEngineStats::getTotalLines).max(Integer::compareTo).orElse(0);
        int gen2MaxLines = gen2Stats.stream()
                .map(SastEngineStats::getTotalLines).max(Integer::compareTo).orElse(0);

        List<RoutingRule> routingRules = wsAgentService.getScanRequestRoutingRules(logContext, wsIdentifiers.getWssUrl(), wsIdentifiers.getUserKey());

        // For example, first-group stats of 40 files and 2000 lines against second-group stats of
        // 30 files and 5000 lines count as predominant only when every routing rule is NUM_FILES.
        if (isGen1PredominantEngine(routingRules, gen1MaxFiles, gen1MaxLines, gen2MaxFiles, gen2MaxLines)) {
            return calculateRoutingKey(logContext, routingRules, gen1MaxFiles, gen1MaxLines);

        } else {
            return GEN1_ROUTING_KEY;
        }
    }

    /**
     * Predominant when, for a rule set made only of file-count or only of line-count rules, that
     * measure is at least as high, or when both measures are at least as high; an empty rule list
     * makes both allMatch calls true.
     */
    private boolean isGen1PredominantEngine(List<RoutingRule> routingRules, int gen1MaxFiles, int gen1MaxLines,
                                            int gen2MaxFiles, int gen2MaxLines) {
        boolean byFiles = routingRules.stream().allMatch(rule -> rule.getType().equals("NUM_FILES"));
        boolean byLines = routingRules.stream().allMatch(rule -> rule.getType().equals("NUM_LINES_OF_CODE"));

        boolean moreGen1Files = byFiles && gen1MaxFiles >= gen2MaxFiles;
        boolean moreGen1Lines = byLines && gen1MaxLines >= gen2MaxLines;
        boolean moreGen1FilesAndLines = gen1MaxFiles >= gen2MaxFiles && gen1MaxLines >= gen2MaxLines;

        return moreGen1Files || moreGen1Lines || moreGen1FilesAndLines;
    }

    /**
     * Scans rules in list order and returns the first matching rule's key when the statistic
     * strictly exceeds the parsed threshold, e.g. NUM_FILES "50" matches 60 files but not 50;
     * other rule types are ignored.
     */
    private String calculateRoutingKey(LogContext logContext, List<RoutingRule> routingRules, int gen1MaxFiles, int gen1MaxLines) {
        final String GEN1_ROUTING_KEY = "1";

        for (RoutingRule rule : routingRules) {
            int value;
            try {
                value = Integer.parseInt(rule.getValue());

                switch (rule.getType()) {
                    case "NUM_FILES":
                        if (gen1MaxFiles > value) {
                            return rule.getRoutingKey();
                        }
                        break;

                    case "NUM_LINES_OF_CODE":
                        if (gen1MaxLines > value) {
                            return rule.getRoutingKey();
                        }
                }

            } catch (NumberFormatException e) {
                logger.warn(logContext, "Failed to parse routing rule " + rule.getType() + " value: " + rule.getValue(), e);
            }
        }

        return GEN1_ROUTING_KEY;
    }

    /**
     * Blocks the calling thread for the configured delay; any exception, InterruptedException
     * included, is logged and swallowed so the caller's loop goes on.
     */
    private void pauseBetweenApiCalls() {
        try {
            logger.info("Initiated pauseBetweenApiCalls (" + this.pauseBetweenApiCalls + "ms)");
            Thread.sleep(this.pauseBetweenApiCalls);

        } catch (Exception ex) {
            logger.warn("pauseBetweenApiCalls (" + this.pauseBetweenApiCalls + "ms) failed!", ex);
        }
    }
}
