/*
 * Connects the generic SCM service contract to a Bitbucket server through a BbConnector. It
 * publishes scan results as commit build statuses and Code Insights reports, and it manages
 * issues, branches, pull requests and configuration files. The server URL, access token and user
 * name come from ConfigurationMgr, and every connector call gets its credentials from
 * getCredentials, which picks basic or token authentication on the first call and then keeps that
 * choice. Check runs are stored as build statuses keyed by a generated WSA-prefixed id, so the
 * create, update and lookup paths must build the same key from project key, repository, commit and
 * optional type. Contract methods with no Bitbucket counterpart return null, a constant boolean or
 * an empty collection, or do nothing.
 */
package com.valsanor.bolt.bb.service;

import com.valsanor.bolt.bb.connector.BbConnector;
import com.valsanor.bolt.bb.connector.authentication.BbBasicCredentials;
import com.valsanor.bolt.bb.connector.authentication.BbCredentials;
import com.valsanor.bolt.bb.connector.authentication.BbTokenCredentials;
import com.valsanor.bolt.bb.connector.dto.AnnotationDto;
import com.valsanor.bolt.bb.connector.dto.ApiResponseDto;
import com.valsanor.bolt.bb.connector.dto.ApplicationPropertiesDto;
import com.valsanor.bolt.bb.connector.dto.BbIssueDto;
import com.valsanor.bolt.bb.connector.dto.BranchDto;
import com.valsanor.bolt.bb.connector.dto.BuildStatusDto;
import com.valsanor.bolt.bb.connector.dto.CodeInsightReportDto;
import com.valsanor.bolt.bb.connector.dto.CommitChangesDto;
import com.valsanor.bolt.bb.connector.dto.CommitDto;
import com.valsanor.bolt.bb.connector.dto.CommitsDto;
import com.valsanor.bolt.bb.connector.dto.NodeChangeDto;
import com.valsanor.bolt.bb.connector.dto.ProjectDto;
import com.valsanor.bolt.bb.connector.dto.ProjectsDto;
import com.valsanor.bolt.bb.connector.dto.PullRequestDto;
import com.valsanor.bolt.bb.connector.dto.RefDto;
import com.valsanor.bolt.bb.connector.dto.RepositoryDto;
import com.valsanor.bolt.bb.connector.dto.buildStatusStateType;
import com.valsanor.bolt.bb.connector.dto.request.BbCreateBranchDto;
import com.valsanor.bolt.bb.connector.dto.request.BbCreateIssueDto;
import com.valsanor.bolt.bb.connector.dto.request.BbCreatePullRequestDto;
import com.valsanor.bolt.bb.connector.dto.request.BbDeleteBranchDto;
import com.valsanor.bolt.bb.connector.dto.request.BbGetIssues;
import com.valsanor.bolt.bb.connector.dto.request.BbPullRequestParticipantDto;
import com.valsanor.bolt.bb.connector.dto.request.BbUserDto;
import com.valsanor.bolt.bb.connector.dto.webhook.BbPullRequestPayloadDto;
import com.valsanor.bolt.bb.connector.dto.webhook.BbPushPayloadDto;
import com.valsanor.bolt.bb.connector.dto.webhook.InstallationRepositoriesPayloadDto;
import com.valsanor.bolt.bb.service.body.BbMarkdownFactoryImpl;
import com.valsanor.bolt.bb.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.bb.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.markdown.checkrun.CheckRunModelFactory;
import com.valsanor.bolt.markdown.issue.IssueModelFactory;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.bb.Annotation;
import com.valsanor.bolt.model.bb.BbRepositorySettings;
import com.valsanor.bolt.model.bb.CodeInsightReport;
import com.valsanor.bolt.model.bb.CodeInsightResults;
import com.valsanor.bolt.model.bb.InformationField;
import com.valsanor.bolt.model.bb.VulnerabilitiesInformationField;
import com.valsanor.bolt.model.bb.LorlerixCodeInsightReport;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunOutput;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.Webhook;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scm.ConfigRepoSearchResult;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.Location;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.utils.AlertUtils;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Fields and helpers such as logger, jsonSerializer, markdownFactory, maxCommitsToSearch,
 * getFileRetries, sleepBetweenGetFileRetries, configurationRepoName and configurationAccountName
 * are inherited rather than declared here; the constructor assigns the inherited logger.
 */
public class BbServiceImpl extends ScmService implements ScmWebhookService {

    /**
     * Documentation link that getScaDocLinkByScmName wraps in an HTML anchor.
     */
    public static final String BBS_SCA_DOC_LINK = "https://docs.mend.io/bundle/integrations/page/mend_for_bitbucket_server_and_data_center.html#Scan-Settings-(scanSettings)";

    /**
     * isPayloadAuthenticated compares the first value of this header with "Bearer " followed by
     * the configured access token.
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * getScmPayloadEvent returns the values of this header unchanged as the event names of a
     * webhook request.
     */
    private static final String BITBUCKET_EVENT_HEADER = "X-Event-Key";

    // Configurations
    protected static final String SCM_SERVER_URL = "scm.server.url";
    /**
     * The same configured token does two jobs: getInstallationAccessToken returns it for outgoing
     * calls, and incoming webhook requests must present it to be accepted.
     */
    protected static final String SCM_ACCESS_TOKEN = "scm.access.token";
    /**
     * Read only by getWssUrl.
     */
    protected static final String WSS_API_URL = "wss.api.url";

    // CheckRun types
    public static final String LICENSE_CHECK_RUN_TYPE = "license";
    /**
     * These type suffixes are what getCheckRunTypeFromName maps display names to, and they become
     * the last segment of both the build status key and the summary URL path.
     */
    public static final String MIGRATION_CHECK_RUN_TYPE = "migration";
    public static final String CONFIGURATION_CHECK_RUN_TYPE = "configuration-change";
    public static final String IAC_CHECK_RUN_TYPE = "iac";

    // Default reviewers configuration
    private static final String SHOULD_ADD_DEFAULT_REVIEWERS_KEY = "mend.bb.default.reviewers";
    /**
     * Environment variable that can supply the same setting as SHOULD_ADD_DEFAULT_REVIEWERS_KEY.
     */
    private static final String SHOULD_ADD_DEFAULT_REVIEWERS_ENV_VAR_NAME = "MEND_BB_ADD_DEFAULT_REVIEWERS";
    /**
     * With the default of true, createPullRequest asks the server for default reviewers and adds
     * them as participants unless configuration turns this off.
     */
    private static final boolean SHOULD_ADD_DEFAULT_REVIEWERS_DEFAULT = true;

    /**
     * A non-blank value equal to "basic" in any letter case selects basic authentication, and any
     * other non-blank value selects token authentication; when this is blank, the server version
     * decides.
     */
    private static final String BB_AUTHENTICATION_TYPE_KEY = "mend.bb.authentication.type";
    private static final String BB_AUTHENTICATION_TYPE_ENV_VAR_NAME = "MEND_BB_AUTHENTICATION_TYPE";
    /**
     * The lock is static, so all instances share it; it only guards the first decision of
     * useBasicAuth in getCredentials.
     */
    private static final Object lock = new Object();

    /*
        Vulnerabilities identifiers.
        Used to determine if title should be created or labeled as vulnerability
    */
    private static final String VULNERABILITY_PREFIX_REGEX_KEY = "mend.vulnerability.prefix.regex";
    private static final String VULNERABILITY_PREFIX_REGEX_ENV_VAR_NAME = "MEND_VULNERABILITY_PREFIX_REGEX";
    /**
     * A title matches when it begins with one of these prefixes directly followed by a hyphen; for
     * example, a title starting "GHSA-" matches, while one starting "GHSAX-" does not.
     */
    private static final String VULNERABILITY_PREFIX_REGEX_DEFAULT = "^(?:" + "ASB-A"
            + "|" + "PUB-A"
            + "|" + "ALSA"
            + "|" + "ALBA"
            + "|" + "ALEA"
            + "|" + "BIT"
            + "|" + "CGA"
            + "|" + "CURL"
            + "|" + "CVE"
            + "|" + "DSA"
            + "|" + "DLA"
            + "|" + "DTSA"
            + "|" + "ELA"
            + "|" + "GHSA"
            + "|" + "GO"
            + "|" + "GSD"
            + "|" + "HSEC"
            + "|" + "LBSEC"
            + "|" + "MGASA"
            + "|" + "MAL"
            + "|" + "MSC"
            + "|" + "OSV"
            + "|" + "PHSA"
            + "|" + "PSF"
            + "|" + "PYSEC"
            + "|" + "RHSA"
            + "|" + "RHBA"
            + "|" + "RHEA"
            + "|" + "RLSA"
            + "|" + "RXSA"
            + "|" + "RSEC"
            + "|" + "RUSTSEC"
            + "|" + "SUSE-SU"
            + "|" + "SUSE-RU"
            + "|" + "SUSE-FU"
            + "|" + "SUSE-OU"
            + "|" + "openSUSE-SU"
            + "|" + "UBUNTU"
            + "|" + "USN"
            + "|" + "WS"
            + ")-";

    /**
     * Created in the constructor; every request to the Bitbucket REST API goes through it.
     */
    private BbConnector connector;
    private ConfigurationMgr config;
    /**
     * Resolved once at construction and returned unchanged by getDefaultRepoConfigurationFile for
     * every caller.
     */
    private String initialConfigurationFile;
    /**
     * Read once at construction, so a later configuration change has no effect on an existing
     * instance.
     */
    private boolean shouldAddDefaultReviewers;

    // The authentication type is decided on the first call to getCredentials
    private Boolean useBasicAuth = null;

    /**
     * Null when the configured regex is blank, and then isStartsWithVulnerabilityIdentifier
     * returns false for every title.
     */
    private Pattern vulnerabilityPattern;

    public BbServiceImpl(IocContainer ioc) {
        // The superclass receives the Bitbucket markdown factory and the settings class that
        // repository configuration files are parsed into.
        super(ioc, new BbMarkdownFactoryImpl(), BbRepositorySettings.class);
        config = ioc.get(ConfigurationMgr.class);
        connector = new BbConnector(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        // The logger must be assigned before the next line runs, because a user configuration file
        // that fails to parse is logged there.
        logger = loggerFactory.getLogger(BbServiceImpl.class);
        initialConfigurationFile = getInitialRepoConfigurationFile();
        // Looked up by key, with the environment variable as an alternative source and true as the
        // fallback.
        shouldAddDefaultReviewers = config.getBoolean(SHOULD_ADD_DEFAULT_REVIEWERS_KEY, SHOULD_ADD_DEFAULT_REVIEWERS_DEFAULT, SHOULD_ADD_DEFAULT_REVIEWERS_ENV_VAR_NAME);

        // Regex for vulnerability identifiers
        String vulnerabilityPrefixRegex = config.getString(VULNERABILITY_PREFIX_REGEX_KEY, VULNERABILITY_PREFIX_REGEX_DEFAULT, VULNERABILITY_PREFIX_REGEX_ENV_VAR_NAME);
        // A blank configured value turns vulnerability-title matching off. An invalid non-blank
        // regex makes Pattern.compile throw PatternSyntaxException, so construction fails.
        if (StringUtils.isNotBlankOrWhitespace(vulnerabilityPrefixRegex)) {
            vulnerabilityPattern = Pattern.compile(vulnerabilityPrefixRegex);
        } else {
            vulnerabilityPattern = null;
        }
    }

    /**
     * Validate the connection to the Bitbucket server with the configured access token
     */
    @Override
    public HttpResponse validateConnection(LogContext logContext, String ghAppId, String secretName) {
        // The token always comes from configuration; the app id and secret name arguments are not
        // used.
        String token = getInstallationAccessToken(logContext, null, null, null);
        return connector.validateConnection(logContext, getBitBucketUrl(), getCredentials(token));
    }

    @Override
    public <T extends Model> T getPayload(LogContext logContext, String payload, Class<T> sClass) {
        // Each supported model class is paired with the Bitbucket DTO class that the raw JSON is
        // read into. For any other requested class obj stays null, and null is what
        // DtoMapperHandler receives.
        Object obj = null;
        if (sClass.equals(PushPayload.class)) {
            obj = jsonSerializer.deserialize(payload, BbPushPayloadDto.class);
        } else if (sClass.equals(ModifyRepoInstallPayload.class)) {
            obj = jsonSerializer.deserialize(payload, InstallationRepositoriesPayloadDto.class);
        } else if (sClass.equals(PullRequestPayload.class)) {
            obj = jsonSerializer.deserialize(payload, BbPullRequestPayloadDto.class);
        }
        T requestDto = DtoMapperHandler.getModel(obj, sClass);
        return requestDto;
    }

    @Override
    public List<String> getScmPayloadEvent(Map<String, List<String>> requestHeaders, String payload) {
        // Map.get gives null when the event header is missing, so callers receive null rather than
        // an empty list.
        return requestHeaders.get(BITBUCKET_EVENT_HEADER);
    }

    @Override
    public Pair<Boolean, String> isPayloadAuthenticated(ScmLogContext logContext, String payload, Map<String, List<String>> headers) {
        String accessToken = config.getString(SCM_ACCESS_TOKEN);
        List<String> signatureHeader = headers.get(AUTHORIZATION_HEADER);
        // A missing, empty or blank Authorization header fails authentication at once, with no
        // message in the pair.
        if (signatureHeader == null || signatureHeader.isEmpty() || StringUtils.isBlank(signatureHeader.get(0))) {
            logger.error(logContext, "Unable to extract the personal access token from header");
            return new Pair<>(false, null);
        }
        String signature = signatureHeader.get(0);
        // The header must equal "Bearer " plus the configured token, ignoring case, and the
        // comparison runs in constant time. For example, token abc matches the header "bearer
        // ABC". The second element of the pair is always null.
        return new Pair<>(StringUtils.equalsIgnoreCaseInConstantTime("Bearer " + accessToken, signature), null);
    }

    @Override
    public String getJwtIssuer(LogContext logContext, String jwt, String secret) {
        // There are no JWT-based app credentials here, so no issuer is extracted.
        return null;
    }

    @Override
    public <T extends Model> String getPayloadAsString(LogContext logContext, T model) {
        return null;
    }

    @Override
    public String getWsEnvIdByPayload(ScmLogContext logContext, String payload) {
        return null;
    }

    @Override
    public CheckRun createCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId) {
        // A new check run starts as the in-progress vulnerability type with no extra data.
        return createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, VulnerabilityCheckRunType.IN_PROGRESS, null);
    }

    @Override
    public CheckRun createCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, CheckRunMarkdownType checkRunType, CheckRunExtraData extraData) {
        // isCheckRunDisabled, which is inherited, lets the repository settings switch off a check
        // run type; in that case an empty CheckRun is returned and the server is not contacted.
        if (isCheckRunDisabled(checkRunType, repoSettings)) {
            return new CheckRun();
        }

        logger.info(logContext, "Creating queued check run for ahead commit. Type: " + checkRunType.getClass().getSimpleName() + "." + checkRunType.toString());

        // Creating is the same as updating with a null id, which makes updateCheckRun generate the
        // key from the commit and the markdown type.
        CheckRun checkRun = updateCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, null, checkRunType, extraData);
        logger.info(logContext, "Create head commit check run with id " + checkRun.getId());
        return checkRun;
    }

    @Override
    public CheckRun getCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunId) {
        String scmUrl = getBitBucketUrl();
        String projectKey = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // Without an explicit id the untyped key is used; for example, project PRJ, repository api
        // and commit abc123 give WSA-PRJ-api-abc123.
        if (StringUtils.isBlankOrWhitespace(checkRunId)) {
            checkRunId = generateCheckRunId(projectKey, repoName, commitId);
        }
        BuildStatusDto buildStatus = connector.getBuildStatus(logContext, scmUrl, getCredentials(scmToken), projectKey, repoName, commitId, checkRunId);
        // A build status that cannot be read yields null, and callers must handle that.
        if (buildStatus == null) {
            return null;
        }
        CheckRun checkRun = new CheckRun();
        checkRun.setId(buildStatus.getKey());
        checkRun.setName(buildStatus.getName());
        checkRun.setHeadSha(commitId);
        checkRun.setDetailsUrl(buildStatus.getUrl());

        // Bitbucket states are compared by their enum names: INPROGRESS, FAILED and SUCCESSFUL
        // become IN_PROGRESS, FAILED and COMPLETED.
        if (buildStatusStateType.INPROGRESS.toString().equals(buildStatus.getState())) {
            checkRun.setStatus(CheckRunStatusType.IN_PROGRESS);
        } else if (buildStatusStateType.FAILED.toString().equals(buildStatus.getState())) {
            checkRun.setStatus(CheckRunStatusType.FAILED);
        } else if (buildStatusStateType.SUCCESSFUL.toString().equals(buildStatus.getState())) {
            checkRun.setStatus(CheckRunStatusType.COMPLETED);
        } else {
            // Any other state, a null state included, becomes OTHER, because equals returns false
            // for null.
            checkRun.setStatus(CheckRunStatusType.OTHER);
        }
        CheckRunOutput output = new CheckRunOutput();
        // The output summary holds the short build status description, not the full markdown
        // summary stored separately on the server.
        output.setSummary(buildStatus.getDescription());
        checkRun.setOutput(output);
        return checkRun;
    }

    @Override
    public CheckRun getCheckRunByName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunName) {
        // An unrecognised name gives a null type, so the lookup falls back to the untyped key.
        String checkRunType = getCheckRunTypeFromName(checkRunName);
        String projectKey = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        String checkRunId = generateCheckRunId(projectKey, repoName, commitId, checkRunType);
        CheckRun checkRun = getCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRunId);

        // For a typed run the markdown summary is read from the commit-and-type path, for example
        // abc123/license. If no summary exists there, the run counts as not found and the method
        // returns null, even though the build status itself was read.
        if (checkRun != null && checkRunType != null) {
            // The summary of a typed check run is read from the build status summary
            String buildStatusSummary = connector.getBuildStatusSummary(logContext, getBitBucketUrl(), getCredentials(scmToken), projectKey, repoName, commitId + "/" + checkRunType);
            if (buildStatusSummary != null) {
                CheckRunOutput checkRunOutput = new CheckRunOutput();
                checkRunOutput.setSummary(buildStatusSummary);
                checkRun.setOutput(checkRunOutput);
            } else {
                checkRun = null;
            }
        }
        return checkRun;
    }

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress) {
        // Walks back through the history from commitId in pages of 25. It returns the first
        // earlier commit whose stored summary shows a check actually ran.
        int commitsSearched = 0;
        String lastCommit = commitId;
        boolean isLastPage = false;
        String projectKey = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // The limit is only checked between pages, so commitsSearched can go past
        // maxCommitsToSearch; with a maximum of 30, two full pages count 50 commits before the
        // loop stops.
        while (commitsSearched < maxCommitsToSearch && !isLastPage) {
            // Each page is requested starting from lastCommit, which moves forward every time a
            // commit is rejected below.
            CommitsDto commits = connector.getCommits(logContext, getBitBucketUrl(), getCredentials(scmToken), projectKey, repoName, lastCommit, 25);

            // An empty page or a failed request ends the search with null, even when
            // commitsSearched is still under the limit.
            if (commits != null && commits.getValues() != null && !commits.getValues().isEmpty()) {
                isLastPage = commits.getIsLastPage();
                for (CommitDto commitInfo : commits.getValues()) {
                    commitsSearched++;
                    String currentCommitId = commitInfo.getId();
                    // A commit equal to lastCommit is skipped. On the first page that is the given
                    // commit itself, so only its ancestors are examined; later pages start from
                    // the last rejected commit, which must not be looked at twice.
                    if (currentCommitId.equals(lastCommit)) {
                        continue;
                    }

                    String buildStatusSummary = connector.getBuildStatusSummary(logContext, getBitBucketUrl(), getCredentials(scmToken), projectKey, repoName, currentCommitId);

                    // The check run on this commit is still in progress
                    if (includeInProgress && buildStatusSummary != null && buildStatusSummary.contains("in_progress.png")) {
                        CheckRun checkRun = new CheckRun();
                        checkRun.setStatus(CheckRunStatusType.IN_PROGRESS);
                        return checkRun;
                    }
                    // Commits with no summary, or whose summary says the check did not run, are
                    // passed over, and the next page will start from them.
                    if (buildStatusSummary == null || buildStatusSummary.contains("The Security Check did not run on your repository")) {
                        lastCommit = currentCommitId;
                        continue;
                    }

                    // The check run in the last commit
                    String checkRunId = generateCheckRunId(projectKey, repoName, currentCommitId);
                    // The untyped build status of the first commit with a usable summary supplies
                    // the id, name, state and URL.
                    CheckRun checkRun = getCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, currentCommitId, checkRunId);
                    // A summary can exist without a readable untyped build status; in that case a
                    // completed run with the generated id and commit is built instead.
                    if (checkRun == null) {
                        checkRun = new CheckRun();
                        checkRun.setId(checkRunId);
                        checkRun.setStatus(CheckRunStatusType.COMPLETED);
                        checkRun.setHeadSha(currentCommitId);
                    }

                    // The full summary replaces the short description that getCheckRun put in the
                    // output.
                    CheckRunOutput checkRunOutput = new CheckRunOutput();
                    checkRunOutput.setSummary(buildStatusSummary);
                    checkRun.setOutput(checkRunOutput);
                    return checkRun;
                }
            } else {
                return null;
            }
        }

        return null;
    }

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId) {
        // The pull-request-aware variants find nothing and always return null; only the
        // commit-history variant above searches.
        return null;
    }

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId, String baseBranchCommit) {
        return null;
    }

    @Override
    public CheckRun updateCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunId, CheckRunMarkdownType checkRunType, CheckRunExtraData data) {
        if (isCheckRunDisabled(checkRunType, repoSettings)) {
            return new CheckRun();
        }

        String scmUrl = getBitBucketUrl();
        BuildStatusDto buildStatus = new BuildStatusDto();
        // A missing data object is replaced with an empty one, because the setters below and the
        // model factory work on it.
        if (data == null) {
            data = new CheckRunExtraData();
        }
        String projectKey = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // The project token stays in the check run only when the settings allow it and the data
        // marks a base branch; otherwise it is cleared before the model is built.
        boolean addWsInfo = shouldAddWsInfo(logContext, repoSettings, data);
        if (!addWsInfo) {
            data.setProjectToken(null);
        }

        CheckRunPublishModel checkRunModels = CheckRunModelFactory.getCheckRunModel(logContext, checkRunType, data, null, repoSettings);

        // The cast is needed for the Bitbucket-specific setters below (vulnerabilities URL, commit
        // id and commit URL), which the generic Markdown type lacks.
        CheckRunMarkdown markdown = (CheckRunMarkdown) markdownFactory.getMarkdown(checkRunModels, null);
        markdown.setRepoVulnerabilitiesUrl(connector.getRepoVulnerabilitiesUrl(scmUrl, projectKey, repoName));
        markdown.setCommitId(commitId);
        // For example, server S, project PRJ, repository api and commit abc123 give
        // S/projects/PRJ/repos/api/commits/abc123.
        markdown.setCommitUrl(scmUrl + "/projects/" + projectKey + "/repos/" + repoName + "/commits/" + commitId);
        String checkRunSummary = markdown.createMarkdown();
        // Links to the server-side plugin page for this commit and markdown type; see
        // getSummaryUrl for the layout.
        String summaryUrl = getSummaryUrl(scmUrl, projectKey, repoName, commitId, markdown.getType());

        buildStatus.setSummary(checkRunSummary);
        buildStatus.setUrl(summaryUrl);
        buildStatus.setName(markdown.getName());
        buildStatus.setDescription(markdown.getDescription());
        // The markdown status goes through decideConclusion, so a FAILED result can be published
        // as SUCCESSFUL when the settings say not to fail builds for this check type.
        String finalBuildStatus = decideConclusion(logContext, scmToken, scmRepoIdentifiers, markdown.getStatus(), checkRunType, repoSettings);
        buildStatus.setState(finalBuildStatus);

        // A null id means the run is being created. The typed key built here has the same layout
        // that getCheckRunByName rebuilds from a display name, for example
        // WSA-PRJ-api-abc123-license.
        if (checkRunId == null) {
            checkRunId = generateCheckRunId(projectKey, repoName, commitId, markdown.getType());
        } else {
            logger.info(logContext, "Updating check run. Type: " + checkRunType.getClass().getSimpleName() + "." + checkRunType.toString());
        }

        buildStatus.setKey(checkRunId);

        // The result of posting the build status is not checked. The returned CheckRun is built
        // from the local values and always reports IN_PROGRESS, whatever state was posted.
        connector.createBuildStatus(logContext, scmUrl, getCredentials(scmToken), projectKey, repoName, commitId, buildStatus);

        CheckRun checkRun = new CheckRun();
        checkRun.setId(buildStatus.getKey());
        checkRun.setName(buildStatus.getName());
        checkRun.setHeadSha(commitId);
        checkRun.setDetailsUrl(buildStatus.getUrl());
        checkRun.setStatus(CheckRunStatusType.IN_PROGRESS);
        CheckRunOutput output = new CheckRunOutput();
        output.setSummary(buildStatus.getDescription());
        checkRun.setOutput(output);
        return checkRun;
    }


    @Override
    public void createCodeInsightReport(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, LorleRixScanResults lorleRixScanResults) {
        // Any exception while building or posting the report is logged and swallowed, so a scan
        // never fails because of this report.
        try {
            List<Alert> vulAlerts = lorleRixScanResults.getVulAlerts();
            List<Library> libLocations = lorleRixScanResults.getLibLocations();

            String projectKey = scmRepoIdentifiers.getOwnerName();
            String repoName = scmRepoIdentifiers.getRepoName();
            String scmUrl = getBitBucketUrl();

            CodeInsightReport lorlerixCodeInsightReport = new LorlerixCodeInsightReport();
            // With at least one alert the report fails. The details text counts every alert, while
            // the data field counts distinct vulnerability names; three alerts where two share a
            // name give "3 vulnerabilities" and a field value of 2.
            if (vulAlerts != null && !vulAlerts.isEmpty()) {
                lorlerixCodeInsightReport.setResult(CodeInsightResults.FAIL.getValue());
                lorlerixCodeInsightReport.setDetails("This pull request introduces " + vulAlerts.size() + " vulnerabilities");
                InformationField informationField = new VulnerabilitiesInformationField();
                informationField.setValue("" + countUniqueAlerts(vulAlerts));
                lorlerixCodeInsightReport.getData().add(informationField);
                // The connector returns the key of the created report, and annotations can only be
                // attached to a report that has one.
                String reportKey = connector.createCodeInsightReport(logContext, scmUrl, getCredentials(scmToken), projectKey, repoName, commitId, (CodeInsightReportDto) DtoMapperHandler.getGhModel(lorlerixCodeInsightReport));

                // A blank key means the report was not created, so no annotations are sent.
                if (StringUtils.isNotBlank(reportKey)) {
                    // Only alerts whose library has a dependency file inside this repository
                    // produce annotations; see alertsToAnnotations.
                    List<Annotation> annotations = alertsToAnnotations(vulAlerts, libLocations, repoName);
                    List<AnnotationDto> annotationDtoList = new ArrayList<>();
                    annotations.forEach(annotation -> annotationDtoList.add((AnnotationDto) DtoMapperHandler.getGhModel(annotation)));
                    connector.createAnnotationsToReport(logContext, scmUrl, getCredentials(scmToken), projectKey, repoName, commitId, annotationDtoList, reportKey);
                }
            } else {
                // A null or empty alert list gives a passing report with no data field and no
                // annotations.
                lorlerixCodeInsightReport.setResult(CodeInsightResults.PASS.getValue());
                lorlerixCodeInsightReport.setDetails("No security vulnerabilities were detected");
                connector.createCodeInsightReport(logContext, scmUrl, getCredentials(scmToken), projectKey, repoName, commitId, (CodeInsightReportDto) DtoMapperHandler.getGhModel(lorlerixCodeInsightReport));
            }

        } catch (Exception ex) {
            logger.error(logContext, "Failed to create CodeInsight report.", ex);
        }
    }

    @Override
    public String getOauthToken(LogContext logContext, String clientId, String clientSecret, String code) {
        return null;
    }

    /**
     * Get access token from the configurations
     */
    @Override
    public String getInstallationAccessToken(LogContext logContext, String installationId, String ghAppId, String secretName) {
        return config.getString(SCM_ACCESS_TOKEN);
    }

    @Override
    public List<Installation> getAllAppInstallations(LogContext logContext, String ghAppId, String secretName) {
        return null;
    }

    @Override
    public Installation getInstallation(LogContext logContext, String scmToken, String installationId) {
        return null;
    }

    @Override
    public Installation getInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        return null;
    }

    @Override
    public Account getAccount(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public List<Account> getInstallationAccounts(LogContext logContext, String token, String installationName) {
        return null;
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
    public List<Pair<String, Repository>> getAllIntegratedRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // Lists every repository in every project the connector reports as integrated. Two levels
        // of calls are made: one for the projects, then one per project for its repositories.
        List<Pair<String, Repository>> integratedRepositories = new ArrayList<>();
        List<ProjectDto> projects = connector.getIntegratedProjects(logContext, getBitBucketUrl(), getCredentials(scmToken));
        if (projects != null) {
            for (ProjectDto project : projects) {
                List<RepositoryDto> repositories = connector.getIntegratedProjectRepositories(logContext, getBitBucketUrl(), getCredentials(scmToken), project.getKey());
                // A project whose repository lookup returns null is skipped and does not stop the
                // other projects.
                if (repositories != null) {
                    for (RepositoryDto repositoryDto : repositories) {
                        // The first element of each pair is always null; only the mapped
                        // repository is filled in.
                        integratedRepositories.add(new Pair(null, DtoMapperHandler.getModel(repositoryDto, Repository.class)));
                    }
                }
            }
        }
        return integratedRepositories;
    }

    @Override
    public List<ApiAccessTokenMeta> getActivePrivateAcessTokenMetaData(LogContext logContext, String token, String userId, String collectionName) {
        // Token metadata is not tracked, so the list is always empty.
        return new ArrayList<>();
    }

    @Override
    public String getAccountToken(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // Project-level tokens don't exist here; the caller's token is returned unchanged.
        return scmToken;
    }

    @Override
    public String getAccountInstallationId(LogContext logContext, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public String getScaDocLinkByScmName() {
        // Builds an anchor to the documentation constant and ends the text with a trailing space
        // for the caller's sentence.
        return "<a " +
                "href=\"" + BBS_SCA_DOC_LINK +
                "\">the documentation</a> for more details. ";
    }

    @Override
    public Commit getLastCommit(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        Commit commit = null;
        String scmUrl = getBitBucketUrl();
        String scmProject = scmRepoBranchIdentifiers.getOwnerName();
        String repository = scmRepoBranchIdentifiers.getRepoName();
        String branch = scmRepoBranchIdentifiers.getBranchName();

        // The branch name is the starting ref and only one commit is requested, so the first value
        // is the newest commit reachable from that branch.
        CommitsDto commitsDto = connector.getCommits(logContext, scmUrl, getCredentials(scmToken), scmProject, repository, branch, 1);
        if (commitsDto != null && commitsDto.getValues() != null && !commitsDto.getValues().isEmpty()) {
            commit = DtoMapperHandler.getModel(commitsDto.getValues().get(0), Commit.class); // Getting the first item in list
        }
        return commit;
    }

    @Override
    public Pair<String, Commit> getCommonCommitWithBaseBranch(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, Collection<String> baseBranches) {
        Commit commit = null;
        String baseBranchName = null;
        String projectKey = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // A null collection is treated as empty.
        if (baseBranches == null) {
            baseBranches = new HashSet<>();
        }
        // Without base branches the repository default branch is used
        if (baseBranches.isEmpty()) {
            RefDto defaultBranch = connector.getRepositoryDefaultBranch(logContext, getBitBucketUrl(), getCredentials(scmToken), projectKey, repoName);
            baseBranches.add(defaultBranch.getDisplayId());
        }

        Date latestDate = null;
        for (String baseBranch : baseBranches) {
            // For each base branch, the compare result's from-hash is taken as that branch's
            // commit to compare against commitId.
            CommitChangesDto compareResult = connector.compareRefs(logContext, getBitBucketUrl(), getCredentials(scmToken), projectKey, repoName, commitId, baseBranch);
            if (compareResult != null && compareResult.getFromHash() != null) {
                String baseBranchCommitId = compareResult.getFromHash();
                CommitDto baseBranchCommit = connector.getCommit(logContext, getBitBucketUrl(), getCredentials(scmToken), projectKey, repoName, baseBranchCommitId);
                // Commits with no committer timestamp cannot be ordered, so they are never chosen.
                if (baseBranchCommit != null && baseBranchCommit.getCommitterTimestamp() != null) {
                    if (commitId.equals(baseBranchCommitId)) {
                        logger.info(logContext, "Base branch commit is same as commitId: " + commitId);
                    }
                    // Keep the most recent common commit
                    Date commitDate = DateTimeUtils.parseDate(baseBranchCommit.getCommitterTimestamp(), null);
                    // The first dated candidate is always accepted, even when its timestamp does
                    // not parse and commitDate is null. After that, a candidate replaces it only
                    // when its parsed date is later. For example, branches with commits dated 1
                    // and 3 end with the date-3 branch.
                    if (latestDate == null || (commitDate != null && commitDate.after(latestDate))) {
                        commit = DtoMapperHandler.getModel(baseBranchCommit, Commit.class);
                        commit.setBaseBranchName(baseBranch);
                        latestDate = commitDate;
                        baseBranchName = baseBranch;
                    }
                }
            }
        }
        // If no base branch yields a usable commit, both elements of the pair are null.
        return new Pair<>(baseBranchName, commit);
    }

    @Override
    public boolean doesCommitExistInBranch(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branchName) {
        // Membership checks are not supported and always report false.
        return false;
    }

    @Override
    public Commit getCommit(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId) {
        return null;
    }

    @Override
    public List<TreeItem> getTreeItems(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String treeId) {
        return null;
    }

    @Override
    public List<TreeItem> findFiles(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String filename) {
        return null;
    }

    @Override
    public Pair<Boolean, String> getFileContent(LogContext logContext, String token, FileRequestParams params) {
        String scmUrl = getBitBucketUrl();
        // The request is tried up to getFileRetries + 1 times; with getFileRetries set to 2, at
        // most three requests are made, with a pause after each failed one that will be retried.
        int retryCount = 0;
        Pair<String, String> response;
        boolean success;
        do {
            response = connector.getFileContent(logContext, scmUrl, getCredentials(token), params.getOwner(), params.getRepository(), params.getPath(), params.getBranch());
            retryCount++;
            // A missing file is not retried
            success = response.getKey().startsWith("2") || response.getKey().equals("404");
            if (!success && retryCount <= getFileRetries) {
                logger.info(logContext, "Failed to get file contents. Retry #" + retryCount);
                try {
                    // A failed or interrupted sleep is only logged, and the next attempt starts at
                    // once.
                    Thread.sleep(sleepBetweenGetFileRetries);
                } catch (Exception ex) {
                    logger.warn(logContext, "sleep failed. Retry #" + retryCount);
                }
            }
        } while (!success && retryCount <= getFileRetries);
        return new Pair<>(success, response.getValue());
    }

    @Override
    public String getBlobContents(LogContext logContext, String scmToken, FileRequestParams params) {
        return null;
    }

    @Override
    public boolean createFile(LogContext logContext, String token, FileRequestParams params) {
        String scmUrl = getBitBucketUrl();
        ApiResponseDto apiResponseDto = connector.createFile(logContext, scmUrl, getCredentials(token), params.getOwner(), params.getRepository(), params.getPath(), params.getBranch(), params.getCommitMsg(), params.getContent());
        // A null response or a response with no errors counts as success; only a non-empty error
        // list returns false.
        return apiResponseDto == null || apiResponseDto.getErrors() == null || apiResponseDto.getErrors().isEmpty();
    }

    @Override
    public boolean updateFile(LogContext logContext, String token, FileRequestParams params) {
        String scmUrl = getBitBucketUrl();
        // The file's last commit id is looked up first and passed with the update, which the
        // connector's update call takes as an argument.
        String lastCommitId = connector.getFileLastCommitId(logContext, scmUrl, getCredentials(token), params.getOwner(), params.getRepository(), params.getPath());
        ApiResponseDto apiResponseDto = connector.updateFile(logContext, scmUrl, getCredentials(token), params.getOwner(), params.getRepository(), params.getPath(), params.getBranch(), params.getCommitMsg(), params.getContent(), lastCommitId);
        return apiResponseDto == null || apiResponseDto.getErrors() == null || apiResponseDto.getErrors().isEmpty();
    }

    @Override
    public boolean deleteFile(LogContext logContext, String scmToken, FileRequestParams params) {
        // Deletion is not performed; true is returned without contacting the server.
        return true;
    }

    @Override
    public String getUserEmail(LogContext logContext, String scmToken) {
        return null;
    }

    @Override
    public Account getUserByName(LogContext logContext, String token, String name) {
        return null;
    }

    @Override
    public User getConnectedUser(LogContext logContext, String scmToken) {
        return null;
    }

    @Override
    public Commit getChanges(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String fromCommitId, String toCommitId) {
        String scmUrl = getBitBucketUrl();
        // Gathers added, modified and removed file names between the two commits, taking the
        // commit message from fromCommitId.
        int nextPageStart = 0;
        Commit commit = new Commit();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        CommitDto commitDto = connector.getCommit(logContext, scmUrl, getCredentials(token), owner, repoName, fromCommitId);
        // If fromCommitId cannot be read the message stays unset, but the change listing still
        // runs.
        if (commitDto != null) {
            commit.setMessage(commitDto.getMessage());
        }

        int counter = 0;
        while (nextPageStart >= 0) {
            // Pages of 25 are read for at most 10 pages. On the 11th turn the commit is marked
            // oversized and the loop stops, so at most 250 changes are recorded.
            if (++counter > 10) {
                logger.warn(logContext, "Commit changes were over 10 pages long!");
                commit.setOversized(true);
                break;
            }
            CommitChangesDto commitChangesDto = connector.getCommitsChanges(logContext, getCredentials(token), owner, repoName, scmUrl, fromCommitId, toCommitId, nextPageStart, 25);
            if (commitChangesDto != null) {
                for (NodeChangeDto change : commitChangesDto.getValues()) {
                    // Only FILE nodes count, and change types other than ADD, MODIFY and DELETE
                    // are ignored; each recorded entry is the name part of the changed path.
                    if (change.getNodeType().equalsIgnoreCase("FILE")) {
                        if (change.getType().equalsIgnoreCase("ADD")) {
                            commit.getAdded().add(change.getPath().getName());
                        } else if (change.getType().equalsIgnoreCase("MODIFY")) {
                            commit.getModified().add(change.getPath().getName());
                        } else if (change.getType().equalsIgnoreCase("DELETE")) {
                            commit.getRemoved().add(change.getPath().getName());
                        }
                    }
                }
                // A positive next page start continues the paging, while zero, a negative value or
                // a null page ends it.
                if (commitChangesDto.getNextPageStart() > 0) {
                    nextPageStart = commitChangesDto.getNextPageStart();
                } else {
                    nextPageStart = -1;
                }
            } else {
                nextPageStart = -1;
            }
        }
        return commit;
    }

    @Override
    public String getSecurityVulnerabilityLabelName() {
        return null;
    }

    @Override
    public String getNewSecurityVulnerabilityLabelName() {
        return null;
    }

    @Override
    public String getLicenseViolationLabelName() {
        return null;
    }

    @Override
    public String getNewLicenseViolationLabelName() {
        return null;
    }

    @Override
    public String getConfigErrorLabelName() {
        return null;
    }

    @Override
    public String getNewConfigErrorLabelName() {
        return null;
    }

    @Override
    public String getIaCViolationLabelName() {
        return null;
    }

    @Override
    public String getNewIaCViolationLabelName() {
        return null;
    }

    @Override
    public String getMaintenanceNoticeLabelName() {
        return null;
    }

    @Override
    public String getNewMaintenanceNoticeLabelName() {
        return null;
    }

    @Override
    public String getSastVulnerabilityLabelName() {
        return null;
    }

    @Override
    public String getNewSastVulnerabilityLabelName() {
        return null;
    }

    @Override
    public Label createSecurityVulnerabilityLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    public Label createLicenseViolationLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    public Label createConfigErrorLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    public Label createIaCViolationLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    public Label createIssueRepoOriginLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmIssueRepoIdentifiers, String issueRepoOriginLabel) {
        return null;
    }

    @Override
    public Label createSastVulnerabilityLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    public Label createLabel(LogContext logContext, String scmToken, Label label) {
        return null;
    }

    @Override
    public Label createLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name, String description, String color) {
        return null;
    }

    @Override
    public Label createLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name) {
        return null;
    }

    @Override
    public void deleteLabel(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String labelName) {
    }

    @Override
    public boolean isLabelExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name) {
        // Always true, so callers never try to create a missing label.
        return true;
    }

    @Override
    public void renameLabel(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String oldName, String newName) {
    }

    @Override
    public String getDefaultBranch(ScmLogContext logContext, String scmToken, String repoFullName) {
        return null;
    }

    @Override
    public Repository getRepository(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // Placeholder id "1" is used for the repository and the account. Both are replaced by the
        // server ids when the repository lookup below succeeds.
        Repository repository = new Repository("1");
        repository.setIssueTabOpen(true);
        repository.setSize(1);
        repository.setName(repoName);
        Account account = new Account("1");
        account.setName(owner);
        repository.setAccount(account);

        RefDto defaultBranch = connector.getRepositoryDefaultBranch(logContext, getBitBucketUrl(), getCredentials(scmToken), owner, repoName);
        // When the default branch cannot be read, "master" is assumed, so the returned repository
        // always has a default branch.
        if (defaultBranch != null) {
            repository.setDefaultBranch(defaultBranch.getDisplayId());
        } else {
            repository.setDefaultBranch("master");
        }

        RepositoryDto bbRepo = connector.getRepository(logContext, getBitBucketUrl(), getCredentials(scmToken), owner, repoName);
        // Without a server id the placeholder values stay, and no clone URL is set.
        if (bbRepo != null && bbRepo.getId() != null) {
            repository.setId(bbRepo.getId().toString());
            if (bbRepo.getProject() != null && bbRepo.getProject().getId() != null) {
                repository.getAccount().setId(bbRepo.getProject().getId().toString());
            }
            // Use the first http clone link
            bbRepo.getLinks().getClone().stream().filter(cloneDto -> cloneDto.getName().startsWith("http")).findFirst().ifPresent(cloneDto -> repository.setCloneUrl(cloneDto.getHref()));
        }
        return repository;
    }

    @Override
    public Repository getRepository(LogContext logContext, String scmToken, String repoId) {
        // The id is not looked up; a placeholder repository with only the issue-tab flag and size
        // set is returned.
        Repository repository = new Repository("1");
        repository.setIssueTabOpen(true);
        repository.setSize(1);
        return repository;
    }

    @Override
    public String getRepoCustomMappedProductName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, Repository repository) {
        return null;
    }

    @Override
    public String requestRepositoryContributorIds(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    public Map<Long, String> getRepositoryContributorIds(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, Date earliestDate, int minimalContributions, boolean includeDomain) {
        return null;
    }

    @Override
    public List<Repository> getGroupRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public List<Repository> getAccountRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public boolean isUserAuthorised(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        // Authorisation is not checked, and every caller is treated as authorised.
        return true;
    }

    @Override
    public boolean isUserAuthorised(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return true;
    }

    @Override
    public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        return null;
    }

    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // All issues of the repository are fetched with an empty filter and then narrowed by title
        // here.
        List<BbIssueDto> issuesDto = connector.getIssues(logContext, getCredentials(scmToken), owner, repoName, getBitBucketUrl(), new BbGetIssues());
        if (issuesDto != null) {
            for (BbIssueDto bbIssueDto : issuesDto) {
                // Titles starting with CVE-, WS- or a configured vulnerability prefix count as
                // vulnerability issues, and all others are skipped.
                if (!bbIssueDto.getTitle().startsWith("CVE-") && !bbIssueDto.getTitle().startsWith("WS-") && !isStartsWithVulnerabilityIdentifier(logContext, bbIssueDto.getTitle())) {
                    continue;
                }
                Issue issue = DtoMapperHandler.getModel(bbIssueDto, Issue.class);
                issues.add(issue);
            }
        } else {
            // A failed fetch is logged and an empty list is returned, so callers can't tell it
            // apart from a repository with no issues.
            logger.error(logContext, "Failed to extract issue from BB response.");
        }
        return issues;
    }

    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoLabelName) {
        // The label name is ignored, because title filtering replaces labels here.
        return getVulnerabilityIssues(logContext, scmToken, scmRepoIdentifiers);
    }

    @Override
    public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        List<BbIssueDto> issuesDto = connector.getIssues(logContext, getCredentials(scmToken), owner, repoName, getBitBucketUrl(), new BbGetIssues());
        if (issuesDto != null) {
            for (BbIssueDto bbIssueDto : issuesDto) {
                String issueBody = bbIssueDto.getBody();
                // License issues are recognised by the policy-violation text in the issue body,
                // not by the title.
                if (issueBody.contains("License Policy Violation")) {
                    Issue issue = DtoMapperHandler.getModel(bbIssueDto, Issue.class);
                    issues.add(issue);
                }
            }
        } else {
            logger.error(logContext, "Failed to extract issue from BB response.");
        }
        return issues;
    }

    @Override
    public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoLabelName) {
        return getLicenseIssues(logContext, scmToken, scmRepoIdentifiers);
    }

    @Override
    public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        List<BbIssueDto> issuesDto = connector.getIssues(logContext, getCredentials(scmToken), owner, repoName, getBitBucketUrl(), new BbGetIssues());
        if (issuesDto != null) {
            for (BbIssueDto bbIssueDto : issuesDto) {
                String bbTitle = bbIssueDto.getTitle();
                // Everything that is not a vulnerability, configuration or license issue
                if (!bbTitle.startsWith("CVE-") && !bbTitle.startsWith("WS-") && !bbTitle.contains("Mend Config") && !bbTitle.contains("License Policy Violation") && !isStartsWithVulnerabilityIdentifier(logContext, bbIssueDto.getTitle())) {
                    Issue issue = DtoMapperHandler.getModel(bbIssueDto, Issue.class);
                    issues.add(issue);
                }
            }
        } else {
            logger.error(logContext, "Failed to extract issue from BB response.");
        }
        return issues;
    }

    @Override
    public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoLabelName) {
        return getIaCIssues(logContext, scmToken, scmRepoIdentifiers);
    }

    @Override
    public List<Issue> getConfigErrorIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        List<BbIssueDto> issuesDto = connector.getIssues(logContext, getCredentials(scmToken), owner, repoName, getBitBucketUrl(), new BbGetIssues());
        if (issuesDto != null) {
            for (BbIssueDto bbIssue : issuesDto) {
                // Configuration-error issues are recognised by a fixed marker in the title.
                if (bbIssue.getTitle().contains("Mend Config")) {
                    Issue issue = DtoMapperHandler.getModel(bbIssue, Issue.class);
                    issues.add(issue);
                }
            }
        } else {
            logger.error(logContext, "Failed to extract issues from GH response.");
        }
        return issues;
    }

    @Override
    public List<Issue> getMaintenanceNoticeIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    public DevelopmentProcess getProjectDevelopmentProcess(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    public Pair<Set<String>, Issue> createIssue(LogContext logContext, String scmToken, IssueRequestParams issueRequest) {
        // The third argument flags whether the title starts with a vulnerability identifier, using
        // the same test that getVulnerabilityIssues applies when reading issues back.
        BbCreateIssueDto request = new BbCreateIssueDto(issueRequest.getTitle(), issueRequest.getIssueBody(), isStartsWithVulnerabilityIdentifier(logContext, issueRequest.getTitle()));
        request.getAssignees().addAll(issueRequest.getAssignees());
        request.getLabels().addAll(issueRequest.getLabels());
        BbIssueDto issuesDto = connector.createIssue(logContext, getBitBucketUrl(), getCredentials(scmToken), issueRequest.getOwner(), issueRequest.getRepository(), request);
        Issue issue = DtoMapperHandler.getModel(issuesDto, Issue.class);
        // The first element of the pair is always an empty set.
        return new Pair<>(new HashSet<>(), issue);
    }

    /**
     * Updating an issue closes the existing one and creates a new one
     */
    @Override
    public Pair<Set<String>, Issue> updateIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest) {
        // The old issue is deleted before the new one is created, so an updated issue comes back
        // under a new number.
        closeIssue(logContext, scmToken, issueNumber, issueRequest, false);
        return createIssue(logContext, scmToken, issueRequest);
    }

    @Override
    public Issue closeIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest, boolean updateBody) {
        // Closing deletes the issue on the server. The updateBody flag is ignored, and the
        // returned Issue carries only the number as its id.
        connector.deleteIssue(logContext, getBitBucketUrl(), getCredentials(scmToken), issueRequest.getOwner(), issueRequest.getRepository(), issueNumber);
        return new Issue(issueNumber.toString());
    }

    @Override
    public String createIssueMarkdown(LogContext logContext, LorleRixIssue lorleRixIssue, String commitUrl, boolean isExistingUser) {
        // The issue model is built for the current environment type and rendered by the Bitbucket
        // markdown factory, with jsonSerializer passed along.
        IssuePublishModel issueModels = IssueModelFactory.getIssueModel(lorleRixIssue, commitUrl, getEnvironmentType());
        Markdown markdown = markdownFactory.getMarkdown(issueModels, jsonSerializer);
        String issueBody = markdown.createMarkdown();
        return issueBody;
    }

    @Override
    public ScmType getScmType() {
        return ScmType.BITBUCKET;
    }

    @Override
    public String getInitialRepoConfigurationFile(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers, boolean isExistingUser, OrganizationEntitlement entitlement) {
        // A configuration repository, found in the owner's project or in the configuration
        // account, takes priority over the built-in default.
        ScmRepoBranchIdentifiers configRepo = findConfigurationRepo(logContext, token, scmOwnerIdentifiers).getConfigRepo();
        if (configRepo != null) {
            return getInitialInheritedConfigurationFile(configRepo);
        }
        return getDefaultRepoConfigurationFile(logContext, isExistingUser, entitlement);
    }

    @Override
    public String getDefaultRepoConfigurationFile(LogContext logContext, boolean isExistingUser, OrganizationEntitlement entitlement) {
        // The file chosen at construction is returned; the user and entitlement arguments do not
        // change it.
        return initialConfigurationFile;
    }

    @Override
    public void linkRepoReadMeToProjectDescription(LogContext logContext, String token, ScmRepoIdentifiers repoIdentifiers) {
    }

    @Override
    public String getLinkToHostRuleDocs(String linkText) {
        // The anchor opens in a new tab and shows the caller's text around the host rules
        // documentation link.
        return "<a href=\"https://docs.mend.io/bundle/integrations/page/mend_for_bitbucket_server_and_data_center.html#MendforBitbucketServerandDataCenter-PrivateRegistrySettings(hostRules)\" target=\"_blank\">" + linkText + "</a>";
    }

    @Override
    public void clearCacheOnIntegrationRemoval(LogContext logContext, String orgToken) {
    }

    @Override
    public BbRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getRepoSettings(logContext, scmToken, scmRepoIdentifiers, false);
    }

    @Override
    public BbRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, boolean validateFileExistence) {
        // getRepository here never returns null, so settings are read from the repository default
        // branch, or from "master" when that lookup failed.
        Repository repository = getRepository(logContext, scmToken, scmRepoIdentifiers);
        return getRepoSettings(logContext, scmToken, scmRepoIdentifiers.withBranch(repository == null ? null : repository.getDefaultBranch()), BbRepositorySettings.class, validateFileExistence);
    }

    @Override
    public RepositorySettings getRepoSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo) {
        // The inherited configuration content is merged with its parent under the repo-config.json
        // name, and any errors from the merge are appended to the settings.
        String fileContent = getInitialInheritedConfigurationFile(configRepo);
        List<SettingsError> settingsErrors = new ArrayList<>();
        BbRepositorySettings repoSettings = mergeRepoConfigFileWithParent(logContext, scmToken, configRepo, "repo-config.json", fileContent, BbRepositorySettings.class, settingsErrors);
        // The file is marked as present even though its content came from the configuration
        // repository.
        repoSettings.setFileExistsInRepository(true);
        repoSettings.getErrors().addAll(settingsErrors);
        return repoSettings;
    }

    @Override
    public ConfigRepoSearchResult findConfigurationRepo(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        ScmRepoBranchIdentifiers configRepo = null;
        String accountName = scmOwnerIdentifiers.getOwnerName();
        // The configuration repository is looked for first under the owner's own project, then in
        // the configuration account.
        RepositoryDto repositoryDto = connector.getRepository(logContext, getBitBucketUrl(), getCredentials(scmToken), accountName, configurationRepoName);
        if (repositoryDto == null) {
            repositoryDto = findConfigurationRepoInConfigurationAccount(logContext, scmToken);
        }
        if (repositoryDto != null) {
            Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
            // The branch is the mapped repository's default branch, so settings are read from
            // there.
            configRepo = new ScmRepoBranchIdentifiers(repository.getAccount().getName(), repository.getName(), repository.getDefaultBranch());
        }
        return new ConfigRepoSearchResult(scmToken, configRepo);
    }

    @Override
    public GlobalSettings getGlobalSettings(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // Owner-level settings go through the repository overload with a null repository name.
        return getGlobalSettings(logContext, scmToken, scmOwnerIdentifiers.withRepoName(null));
    }

    @Override
    public GlobalSettings getGlobalSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getGlobalSettings(logContext, scmToken, scmRepoIdentifiers, GlobalSettings.class);
    }

    @Override
    public GlobalSettings getGlobalSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo) {
        return getGlobalSettingsByConfigRepo(logContext, scmToken, configRepo, GlobalSettings.class);
    }

    @Override
    public boolean isOpenConfigurationPullRequestsExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // True when at least one open pull request goes out from refs/heads/lorlerix/configure.
        List<PullRequestDto> openPullRequests = connector.getPullRequests(logContext, getBitBucketUrl(), getCredentials(token), owner, repoName, "OUTGOING", "refs/heads/lorlerix/configure", "open");
        // A null result from the connector counts the same as no open pull requests.
        return openPullRequests != null && !openPullRequests.isEmpty();
    }

    @Override
    public boolean isOpenPullRequestsExistWithHeadAndBase(LogContext logContext, String token, String baseBranch, String headBranch, ScmRepoIdentifiers scmRepoIdentifiers) {
        // Not supported and always false.
        return false;
    }

    @Override
    public void deleteConfigurationBranch(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        // The configuration branch has the fixed name lorlerix/configure, the same ref the
        // configuration pull request lookups use.
        deleteBranch(logContext, token, scmRepoIdentifiers.withBranch("lorlerix/configure"));
    }

    @Override
    public void deleteBranch(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();
        // The branch is looked up first, because deletion needs its ref id; when the branch is not
        // found nothing is deleted.
        BranchDto referenceDto = connector.getBranch(logContext, getBitBucketUrl(), getCredentials(token), owner, repoName, branchName);
        if (referenceDto != null) {
            BbDeleteBranchDto bbDeleteBranchDto = new BbDeleteBranchDto(referenceDto.getId());
            connector.deleteBranch(logContext, getBitBucketUrl(), getCredentials(token), owner, repoName, bbDeleteBranchDto);
        }
    }

    @Override
    public void updateBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {
    }

    @Override
    public void removeBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {
    }

    /**
     * Returns a successful state when the repository settings don't fail builds of the given check run type
     */
    protected String getUserConclusionLevel(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, CheckRunMarkdownType checkRunType, RepositorySettings repoSettings) {
        // FAILED is the starting value, so settings that are not BbRepositorySettings, including
        // null, leave a failing build failed.
        String conclusion = buildStatusStateType.FAILED.toString();
        if (repoSettings instanceof BbRepositorySettings) {
            boolean failBuilds;
            // The check type chooses the flag: license checks use the license flag, IaC checks the
            // IaC flag and every other type the general one. A license check with its flag off
            // becomes SUCCESSFUL.
            if (checkRunType instanceof LicenseCheckRunType) {
                failBuilds = ((BbRepositorySettings) repoSettings).getBuildSettings().isFailLicenseBuilds();
            } else if (checkRunType instanceof IaCViolationCheckRunType) {
                failBuilds = ((BbRepositorySettings) repoSettings).getBuildSettings().isFailIacBuilds();
            } else {
                failBuilds = ((BbRepositorySettings) repoSettings).getBuildSettings().isFailBuilds();
            }
            if (!failBuilds) {
                conclusion = buildStatusStateType.SUCCESSFUL.toString();
            }
        }
        return conclusion;
    }

    @Override
    public Branch createBranch(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String commitId) {
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();
        // The branch starts at commitId and always carries the same fixed configuration-branch
        // message.
        BbCreateBranchDto bbCreateBranchDto = new BbCreateBranchDto(branchName, commitId, "Mend Configuration Branch");
        BranchDto referenceDto = connector.createBranch(logContext, getBitBucketUrl(), getCredentials(scmToken), owner, repoName, bbCreateBranchDto);
        Branch branch = DtoMapperHandler.getModel(referenceDto, Branch.class);
        return branch;
    }

    @Override
    public boolean doesBranchExist(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        return false;
    }

    @Override
    public List<PullRequest> getAllOpenPullRequests(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();
        List<PullRequest> pullRequests = new ArrayList<>();
        // Only open pull requests going out of refs/heads/ plus the branch name are listed; a null
        // result gives an empty list.
        List<PullRequestDto> openPullRequests = connector.getPullRequests(logContext, getBitBucketUrl(), getCredentials(token), owner, repoName, "OUTGOING", "refs/heads/" + branchName, "open");
        if (openPullRequests == null) {
            return pullRequests;
        }
        for (PullRequestDto pullRequestDto : openPullRequests) {
            PullRequest pullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
            pullRequests.add(pullRequest);
        }
        return pullRequests;
    }

    @Override
    public List<Issue> searchPullRequests(LogContext logContext, String token, String query) {
        return null;
    }

    @Override
    public PullRequest createPullRequest(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String headBranch, String baseBranch, String title, String body) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        List<BbPullRequestParticipantDto> pullRequestParticipants = null;
        String bbUrl = getBitBucketUrl();
        // Default reviewers are fetched only when enabled; otherwise the participant list passed
        // on is null.
        if (shouldAddDefaultReviewers) {
            pullRequestParticipants = getDefaultPullRequestParticipants(logContext, token, bbUrl, owner, repoName, headBranch, baseBranch);
        }
        // The refs/heads/ prefix is added unless it is already there: "main" becomes
        // refs/heads/main, and refs/heads/dev stays as it is.
        BbCreatePullRequestDto createPullRequestDto = new BbCreatePullRequestDto(title, body, owner, repoName,
                (headBranch.startsWith("refs/heads/") ? "" : "refs/heads/") + headBranch,
                (baseBranch.startsWith("refs/heads/") ? "" : "refs/heads/") + baseBranch, pullRequestParticipants);
        PullRequestDto pullRequestDto = connector.createPullRequest(logContext, bbUrl, getCredentials(token), owner, repoName, createPullRequestDto);
        return DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
    }

    @Override
    public void closePullRequest(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, PullRequest pullRequest) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // The id and number are parsed with Integer.valueOf, which throws NumberFormatException
        // for non-numeric values.
        connector.deletePullRequest(logContext, getBitBucketUrl(), getCredentials(token), owner, repoName, Integer.valueOf(pullRequest.getId()), Integer.valueOf(pullRequest.getNumber()));
    }

    @Override
    public PullRequestStatus getLatestConfigurationFilePullRequestStatus(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // Pull requests in every state are requested, and the first one returned is treated as the
        // latest.
        List<PullRequestDto> pullRequests = connector.getPullRequests(logContext, getBitBucketUrl(), getCredentials(scmToken), owner, repoName, "OUTGOING", "refs/heads/lorlerix/configure", "all");
        if (pullRequests != null && !pullRequests.isEmpty()) {
            PullRequestDto pullRequest = pullRequests.get(0);
            // States are compared in lower case. Open or locked gives OPEN, merged gives MERGED,
            // any other state gives CLOSED, and an empty or failed lookup gives NOT_EXISTS.
            if (!pullRequest.getState().toLowerCase().equals("open") && !pullRequest.getState().toLowerCase().equals("locked")) {
                if (pullRequest.getState().toLowerCase().equals("merged")) {
                    return PullRequestStatus.MERGED;
                }
                return PullRequestStatus.CLOSED;
            }
            return PullRequestStatus.OPEN;
        }
        return PullRequestStatus.NOT_EXISTS;
    }

    @Override
    public void updatePullRequestCheckStatus(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String prId, CheckRun checkRun, String checkRunName, RepositorySettings repoSettings) {
    }

    @Override
    public void createProjectWebhook(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
    }

    @Override
    public List<String> getSupportedWebhookTypes() {
        // Webhooks are not managed here: lists are null, creation reports true and deletion does
        // nothing.
        return null;
    }

    @Override
    public Map<String, List<Webhook>> getWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public boolean createWebhooks(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return true;
    }

    @Override
    public boolean createWebhook(LogContext logContext, String scmToken, String collectionName, String projectId, String webhookType) {
        return true;
    }

    @Override
    public void deleteWebhook(LogContext logContext, String scmToken, String collectionName, String webhookId) {
    }

    @Override
    public void deleteAllWebhooks(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
    }

    @Override
    public boolean doesProjectWebhookExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return true;
    }

    @Override
    public String getSecurityDashboardJobIdByCommitIdAndBranchName(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branchName) {
        return null;
    }

    @Override
    public void runCICDJob(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String jobId) {
    }

    @Override
    public String getSecurityDashboard(LogContext logContext, List<Alert> alerts) {
        return null;
    }

    @Override
    public Map<String, String> getAppPermissions(LogContext logContext, String ghAppId, String secretName) {
        // No app permissions or events exist here, so these return empty collections.
        return new HashMap<>();
    }

    @Override
    public Set<String> getAppEvents(LogContext logContext, String ghAppId, String secretName) {
        return new HashSet<>();
    }

    @Override
    public void updateComments(LogContext ctx, String token, ScmRepoBranchIdentifiers scmRepoIdentifiers, String baseBranch, String commitId, String prId, List<PullRequestCommentPublishModel> models) {
    }

    /**
     * The plugin's issues take no comments, so nothing is created and null is returned.
     */
    @Override
    public String createIssueComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String issueNumber, CommentPublishModel commentModel) {
        return null;
    }

    @Override
    public void updateIssueComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId, CommentPublishModel commentModel) {
    }

    @Override
    public void updateComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId, String body) {
    }

    @Override
    public void deleteComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId) {
    }

    private String getCheckRunTypeFromName(String checkRunName) {
        // Each type accepts two display-name spellings, and any other name, null included, maps to
        // null.
        String checkRunType = null;

        if ("Mend License Check".equals(checkRunName) || "LorleRix License Check".equals(checkRunName)) {
            checkRunType = LICENSE_CHECK_RUN_TYPE;
        } else if ("Mend Configuration Change".equals(checkRunName) || "LorleRix Configuration Change".equals(checkRunName)) {
            checkRunType = CONFIGURATION_CHECK_RUN_TYPE;
        } else if ("Mend Configuration Migration".equals(checkRunName) || "LorleRix Configuration Migration".equals(checkRunName)) {
            checkRunType = MIGRATION_CHECK_RUN_TYPE;
        } else if ("Mend IaC Check".equals(checkRunName) || "LorleRix IaC Check".equals(checkRunName)) {
            checkRunType = IAC_CHECK_RUN_TYPE;
        }
        return checkRunType;
    }

    private String generateCheckRunId(String projectKey, String repoName, String commitId) {
        return generateCheckRunId(projectKey, repoName, commitId, null);
    }

    private String generateCheckRunId(String projectKey, String repoName, String commitId, String type) {
        // For example, PRJ, api, abc123 and license give WSA-PRJ-api-abc123-license; a null type
        // leaves off the last segment. getCheckRun, getCheckRunByName and updateCheckRun all
        // depend on this exact layout.
        return String.format("WSA-" + projectKey + "-" + repoName + "-" + commitId + (type == null ? "" : ("-" + type)));
    }

    /**
     * Getting the default/user provided mend bb configuration.
     */
    private String getInitialRepoConfigurationFile() {
        // The built-in default is always loaded, so it can stand in when the user file is missing
        // or invalid.
        String defaultConfigurationFile = getDefaultConfigurationFile("bb.lorlerix");
        String userConfigurationFile = getUserProvidedDefaultConfigurationFile();
        // No user-provided file means the built-in default is used.
        if (StringUtils.isBlankOrWhitespace(userConfigurationFile)) {
            return defaultConfigurationFile;
        }
        boolean error = false;

        // Will use try catch, to verify that file is json at all.
        try {
            // The user file is accepted only if it parses into BbRepositorySettings with a
            // non-null result; otherwise the default is returned. A parse failure logs the file
            // content.
            BbRepositorySettings parsedFile = jsonSerializer.deserialize(userConfigurationFile, BbRepositorySettings.class);
            if (parsedFile == null) {
                error = true;
            }
        } catch (Exception ex) {
            logger.error("Failed to parse user provided default mend configuration file. Content: " + userConfigurationFile, ex);
            error = true;
        }

        if (error) {
            return defaultConfigurationFile;
        }
        return userConfigurationFile;
    }

    /**
     * A failed status is replaced by the user's conclusion level, other statuses are kept.
     */
    private String decideConclusion(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String conclusion, CheckRunMarkdownType checkRunType, RepositorySettings repoSettings) {
        String updatedConclusion = conclusion;
        // Only a FAILED status is checked against the settings. If the settings give a blank
        // level, FAILED is kept, and a status such as INPROGRESS passes through unchanged.
        if (conclusion.equals(buildStatusStateType.FAILED.toString())) {
            updatedConclusion = getUserConclusionLevel(ctx, token, scmRepoIdentifiers, checkRunType, repoSettings);
            if (StringUtils.isBlank(updatedConclusion)) {
                updatedConclusion = conclusion;
            }
        }
        return updatedConclusion;
    }

    private String getBitBucketUrl() {
        // Every connector call, and the URLs built for summaries and commit links, use this base
        // URL.
        return config.getString(SCM_SERVER_URL);
    }

    /**
     * Return the BbCredentials corresponding to the BB version being used - basic authentication or token
     * @param tokenOrPassword either the user password (in case of basic authentication) or the access token
     * @return either BbBasicCredentials or BbTokenCredentials
     */
    private BbCredentials getCredentials(String tokenOrPassword) {
        // The check and the assignment run under the shared lock, so only one thread runs
        // authentication detection. Later calls read the stored choice outside the lock.
        synchronized (lock){
            if (useBasicAuth == null) {
                setAuthenticationType();
            }
        }

        if (useBasicAuth) {
            // Basic credentials pair the configured user name with the value passed in, which then
            // acts as the password.
            return new BbBasicCredentials(config.getString("scm.user.name"), tokenOrPassword);
        }
        return new BbTokenCredentials(tokenOrPassword);
    }

    /**
     * Set the field useBasicAuth based on the bolt configuration or the Bb version (version 9 is basic, other versions are token)
     */
    private void setAuthenticationType() {
        // An explicit setting from configuration or the environment wins over detecting the server
        // version.
        String authenticationType = config.getString(BB_AUTHENTICATION_TYPE_KEY, null, BB_AUTHENTICATION_TYPE_ENV_VAR_NAME);

        if (StringUtils.isNotBlank(authenticationType)) {
            useBasicAuth = authenticationType.equalsIgnoreCase("basic");
            logger.info("User specified authentication type: " + authenticationType + ", useBasicAuth: " + useBasicAuth);
        } else {
            // Get Bb version and set useBasicAuth accordingly
            LogContext logContext = new LogContext();
            ApplicationPropertiesDto applicationPropertiesDto = connector.getApplicationProperties(logContext, getBitBucketUrl());
            // If the version can't be read, token authentication is chosen and stored. The field
            // is then no longer null, so detection is not tried again.
            if ((applicationPropertiesDto == null) || (applicationPropertiesDto.getVersion() == null)) {
                logger.error(logContext, "Failed to get Bitbucket version. Using token authentication.");
                useBasicAuth = false;
            } else {
                String bbVersion = applicationPropertiesDto.getVersion();
                // The version is matched by its first character: "9.1.0" selects basic
                // authentication, and "8.19.0" selects token authentication.
                if (bbVersion.startsWith("9")) {
                    logger.info(logContext, "Bitbucket version is: " + applicationPropertiesDto.getVersion() + ". Using basic authentication.");
                    useBasicAuth = true;
                } else {
                    logger.info(logContext, "Bitbucket version is: " + applicationPropertiesDto.getVersion() + ". Using token authentication.");
                    useBasicAuth = false;
                }
            }
        }
    }

    private String getWssUrl() {
        String wssApiUrl = config.getString(WSS_API_URL);
        // Backslashes become slashes and the last path segment is cut off; for example, a/b/c
        // gives a/b. The cut point is found in the unconverted string.
        return wssApiUrl.replace("\\", "/").substring(0, wssApiUrl.lastIndexOf("/"));
    }

    private String getSummaryUrl(String scmUrl, String scmProject, String repoName, String commitId, String type) {
        // For example, server S, project PRJ, repo api, commit abc123 and type license give
        // S/plugins/servlet/lorlerix/commit/PRJ/api/abc123/license.
        return scmUrl + "/plugins/servlet/lorlerix/commit/" + scmProject + "/" + repoName + "/" + commitId + (type == null ? "" : ("/" + type));
    }

    private int countUniqueAlerts(List<Alert> alerts) {
        HashSet<String> noDupSet = new HashSet<>();
        // Alerts are counted by distinct vulnerability name, so several libraries with the same
        // vulnerability count once.
        alerts.forEach(alert -> noDupSet.add(alert.getVulnerabilityAlert().getName()));
        return noDupSet.size();
    }

    private List<Annotation> alertsToAnnotations(List<Alert> alerts, List<Library> libraryLocations, String repoName) {
        List<Annotation> annotations = new ArrayList<>();
        // Each alert is matched to library location entries by keyUuid. Every matching entry with
        // locations can add one annotation, built from its first location only.
        for (Alert alert : alerts) {
            Library library = alert.getLibrary();
            String keyUUID = library.getKeyUuid();
            for (Library locationLibrary : libraryLocations) {
                if (locationLibrary.getKeyUuid().equals(keyUUID)) { // we found the locations
                    List<Location> locations = locationLibrary.getLocations();
                    if (locations == null || locations.isEmpty()) { // There are no locations
                        continue;
                    }
                    String path = null;
                    Location location = locations.get(0);
                    // The dependency file path is made relative to the repository by keeping the
                    // part after the last "/<repo>/". With repository api, C:\work\api\src\pom.xml
                    // becomes src/pom.xml.
                    String fullPath = location.getDependencyFile();

                    if (fullPath != null) {
                        fullPath = fullPath.replace("\\", "/");
                        String patternToSearch = "/" + repoName + "/";
                        int index = fullPath.lastIndexOf(patternToSearch);
                        // When the repository name is not in the path, or nothing follows it, path
                        // stays blank and no annotation is made.
                        if (index != -1) {
                            path = fullPath.substring(index + patternToSearch.length());
                        }
                        if (StringUtils.isNotBlank(path)) {
                            Annotation annotation = new Annotation();
                            String severity = AlertUtils.getVulnerabilityAlertSeverity(alert.getVulnerabilityAlert(), CvssDisplayMode.VER_3_0);
                            // Severity is computed with CVSS 3.0. A critical result is reported as
                            // HIGH, and other values are upper-cased, for example medium to
                            // MEDIUM.
                            severity = severity.equalsIgnoreCase("critical") ? "HIGH" : severity.toUpperCase(Locale.ROOT); // critical is reported as HIGH
                            annotation.setSeverity(severity);
                            annotation.setPath(path);
                            annotation.setLine(0);
                            String cveName = alert.getVulnerabilityAlert().getName();
                            String libraryName;
                            // For the message label, the file name is preferred, then the library
                            // name unless it is the literal text "null", then the artifact id. If
                            // all are blank, the message is the vulnerability name alone.
                            if (StringUtils.isNotBlank(library.getFilename())) {
                                libraryName = library.getFilename();
                            } else if (StringUtils.isNotBlank(library.getName()) && !"null".equals(library.getName())) {
                                libraryName = library.getName();
                            } else {
                                libraryName = library.getArtifactId();
                            }
                            if (StringUtils.isNotBlank(libraryName)) {
                                annotation.setMessage(libraryName + " - " + cveName);
                            } else {
                                annotation.setMessage(cveName);
                            }
                            annotations.add(annotation);
                        }
                    }
                }
            }
        }
        return annotations;
    }

    private boolean shouldAddWsInfo(LogContext ctx, RepositorySettings repoSettings, CheckRunExtraData data) {
        boolean addProjectToken = false;
        // The project token is shown only when the settings enable it and the data is for a base
        // branch; with null data or null settings it is never shown.
        if (data != null && repoSettings != null && repoSettings.shouldShowWsInfoInCheckRuns()) {
            addProjectToken = data.isBaseBranch();
        }
        return addProjectToken;
    }

    /**
     * Search for the configuration repository in the configuration account
     */
    private RepositoryDto findConfigurationRepoInConfigurationAccount(LogContext logContext, String scmToken) {
        String configurationProjectKey = null;

        String scmUrl = getBitBucketUrl();
        // A search by name can return several projects, so only an exact, case-sensitive name
        // match is used, and the first one found wins.
        ProjectsDto projects = connector.searchProjectsByName(logContext, scmUrl, getCredentials(scmToken), configurationAccountName);
        if (projects != null && projects.getValues() != null) {
            for (ProjectDto project : projects.getValues()) {
                if (configurationAccountName.equals(project.getName())) {
                    configurationProjectKey = project.getKey();
                    break;
                }
            }
        }
        // Without a matching project, null is returned, and findConfigurationRepo then reports
        // that no configuration repository exists.
        if (configurationProjectKey != null) {
            return connector.getRepository(logContext, scmUrl, getCredentials(scmToken), configurationProjectKey, configurationRepoName);
        }
        return null;
    }


    /**
     * Get the repository default reviewers as pull request participants.
     */
    private List<BbPullRequestParticipantDto> getDefaultPullRequestParticipants(LogContext logContext, String token, String bbUrl, String owner, String repoName, String headBranch, String baseBranch) {
        RepositoryDto repositoryDto = connector.getRepository(logContext, bbUrl, getCredentials(token), owner, repoName);
        // The reviewers query needs the numeric repository id, so the repository is fetched first;
        // each returned user becomes one participant.
        List<BbUserDto> reviewers = connector.getDefaultReviewers(logContext, bbUrl, getCredentials(token), owner, repoName, headBranch, baseBranch, repositoryDto.getId().toString());
        return reviewers.stream().map(BbPullRequestParticipantDto::new).collect(Collectors.toList());
    }

    private boolean isStartsWithVulnerabilityIdentifier(LogContext logContext, String value) {
        // A null value or a disabled pattern gives false.
        if (value == null || vulnerabilityPattern == null) {
            return false;
        }
        try {
            // The title is trimmed and upper-cased before matching, so " ghsa-1234" is read as
            // "GHSA-1234". Requiring the match to start at index 0 keeps a configured pattern
            // without an anchor to a prefix check.
            Matcher matcher = vulnerabilityPattern.matcher(value.trim().toUpperCase());
            return matcher.find() && matcher.start() == 0;
        } catch (Exception e) {
            logger.error(logContext, "Failed to match vulnerability identifier pattern", e);
            return false;
        }
    }

}
