/*
 * Connects the shared SCM service contract to Bitbucket Cloud. Each supported call becomes one or
 * more BbcConnector requests, and the returned DTOs are mapped to the shared models through
 * DtoMapperHandler. A check run appears on a commit in two forms: a commit comment that is found
 * again by a hidden markdown reference at its end, and a build status keyed by a dash-joined name
 * whose failed state can be turned into success by repository build settings. Scan issues are read
 * back by the type tag in each issue body, and code insight reports carry severity counts plus up
 * to 100 annotations. Webhook payloads are checked through a JWT in the Authorization header and
 * then read into Bitbucket DTOs before mapping.
 */
package com.valsanor.bolt.bbc.service;

import com.atlassian.jwt.Jwt;
import com.valsanor.bolt.bbc.connector.BbcConnector;
import com.valsanor.bolt.bbc.connector.dto.AnnotationDto;
import com.valsanor.bolt.bbc.connector.dto.BbcAccessTokenDto;
import com.valsanor.bolt.bbc.connector.dto.BbcBranchDto;
import com.valsanor.bolt.bbc.connector.dto.BbcCommitBuildStatusDto;
import com.valsanor.bolt.bbc.connector.dto.BbcCommitChangeDto;
import com.valsanor.bolt.bbc.connector.dto.BbcCommitCommentDto;
import com.valsanor.bolt.bbc.connector.dto.BbcCommitDto;
import com.valsanor.bolt.bbc.connector.dto.BbcIssueCommentDto;
import com.valsanor.bolt.bbc.connector.dto.BbcIssueDto;
import com.valsanor.bolt.bbc.connector.dto.BbcPrBranchDto;
import com.valsanor.bolt.bbc.connector.dto.BbcPullRequestDto;
import com.valsanor.bolt.bbc.connector.dto.BbcRepositoryDto;
import com.valsanor.bolt.bbc.connector.dto.BbcWorkspaceDto;
import com.valsanor.bolt.bbc.connector.dto.CreateReportDTO;
import com.valsanor.bolt.bbc.connector.dto.ReportDataDto;
import com.valsanor.bolt.bbc.connector.dto.webhook.repo.created.BbcRepoCreatedPayloadDto;
import com.valsanor.bolt.bbc.connector.dto.webhook.repo.push.BbcPushPayloadDto;
import com.valsanor.bolt.bbc.connector.enums.BbcIssueKind;
import com.valsanor.bolt.bbc.connector.enums.BbcIssuePriority;
import com.valsanor.bolt.bbc.connector.enums.BbcIssueState;
import com.valsanor.bolt.bbc.service.body.BbcMarkdownFactoryImpl;
import com.valsanor.bolt.bbc.service.body.checks.CheckRunMarkdown;
import com.valsanor.bolt.bbc.service.body.issues.IssueMarkdown;
import com.valsanor.bolt.bbc.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.markdown.checkrun.CheckRunModelFactory;
import com.valsanor.bolt.markdown.issue.IssueModelFactory;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.bbc.BbcRepositorySettings;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.RepoCreatedPayload;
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
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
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
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.utils.AlertUtils;
import com.valsanor.bolt.utils.LibraryUtils;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The raw-type and unchecked warnings come from the raw constructors used throughout, such as new
 * ArrayList(), new HashSet() and new Pair(...), whose results are assigned to generic types.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class BbcServiceImpl extends ScmService implements ScmWebhookService {

    // These type names are compared, ignoring case, with the trimmed text between the type tags of
    // each issue body in getIssues. Renaming one means issues already stored under the old value
    // no longer match their kind.
    public static final String VULNERABILITY_HIDDEN_HEADER = "MEND-VULNERABILITY";
    public static final String LICENSE_HIDDEN_HEADER = "MEND-LICENSE";
    public static final String MIGRATION_HIDDEN_HEADER = "MEND-MIGRATION";
    public static final String CONFIGURATION_HIDDEN_HEADER = "MEND-CONFIGURATION-CHANGE";
    public static final String IAC_HIDDEN_HEADER = "MEND-IAC";
    public static final String MANUAL_SCAN_HIDDEN_HEADER = "MEND-MANUAL-SCAN";
    public static final String SAST_HIDDEN_HEADER = "MEND-SAST";
    // These are the build status states sent to Bitbucket. updateOrCreateBuildStatus picks the
    // description by comparing the markdown status with SUCCESSFUL and INPROGRESS and treats any
    // other status as failed. decideConclusion only ever rewrites FAILED.
    public static final String COMMIT_STATUS_SUCCESS = "SUCCESSFUL";
    public static final String COMMIT_STATUS_FAILED = "FAILED";
    public static final String COMMIT_STATUS_INPROGRESS = "INPROGRESS";
    // The tag name is wrapped as an opening and a closing angle-bracket tag in
    // ISSUE_TYPE_COMMENT_PATTERN, so the text stored in issue bodies must use the exact same
    // spelling.
    public static final String ISSUE_TYPE_TAG = "MENDISSUETYPE";
    // This caps the annotations sent for one insight report. With 150 alerts the description
    // becomes "150 vulnerabilities were detected in this PR, presenting the top 100 highest
    // vulnerabilities", and alertsToAnnotations keeps the 100 alerts with the highest CVSS 3
    // scores.
    public static final int MAXIMUM_NUM_OF_ANNOTATIONS = 100;
    // getScaDocLinkByScmName places this documentation address inside a markdown link.
    public static final String BBC_SCA_DOC_LINK = "https://docs.vendor.example" +
            "/integrations/bitbucket-cloud.html#Scan-Settings-(scanSettings)";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String X_EVENT_KEY_HEADER = "X-Event-Key";
    // The prefix includes the trailing space, so the substring after its length is the bare token.
    // For example, "JWT a.b.c" yields "a.b.c".
    private static final String JWT = "JWT ";
    // DOTALL lets the captured type span line breaks. Because the group is greedy, a body holding
    // two tag pairs captures everything from the first opening tag to the last closing tag.
    // getIssues trims the group, so a tag pair around " X " yields "X".
    private static final Pattern ISSUE_TYPE_COMMENT_PATTERN = Pattern.compile("<" + ISSUE_TYPE_TAG + ">(.*)</" + ISSUE_TYPE_TAG + ">", Pattern.DOTALL);
    // This configuration key is read once in the constructor. Its value goes with every
    // access-token request in getInstallationAccessToken.
    private static final String BB_APP_KEY = "bb.app.key";
    // Each service instance builds its own connector from the container. Every Bitbucket request
    // made here goes through it.
    private final BbcConnector connector;
    // This is computed once at construction by getInitialRepoConfigurationFile().
    // getDefaultRepoConfigurationFile returns it for every caller.
    private final String initialConfigurationFile;
    private final LorleRixIdentifiersService lorleRixIdentifiersService;
    private final String appKey;

    // super runs first, with the Bitbucket markdown factory and settings class. The logger is
    // assigned before getInitialRepoConfigurationFile() runs, because that method logs through
    // this.logger when the user-supplied file cannot be parsed.
    public BbcServiceImpl(IocContainer ioc) {
        super(ioc, new BbcMarkdownFactoryImpl(), BbcRepositorySettings.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.keyVault = ioc.get(KeyVault.class);
        this.connector = new BbcConnector(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(BbcServiceImpl.class);
        this.lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        this.initialConfigurationFile = getInitialRepoConfigurationFile();
        this.appKey = config.getString(BB_APP_KEY);
    }

    @Override
    public HttpResponse validateConnection(LogContext logContext, String ghAppId, String secretName) {
        return null;
    }

    @Override
    public String getOauthToken(LogContext logContext, String clientId, String clientSecret, String code) {
        return null;
    }

    // The installation id is sent as the client id together with the configured app key. On
    // failure the method logs the id and returns null. Otherwise it returns only the access_token
    // field of the response.
    @Override
    public String getInstallationAccessToken(LogContext logContext, String installationId, String appId, String secretName) {
        BbcAccessTokenDto bbcAccessTokenDto = connector.getAccessToken(logContext, installationId, appKey);
        if (bbcAccessTokenDto == null) {
            logger.error(logContext, "Failed to get access token. clientId: " + installationId);
            return null;
        }
        return bbcAccessTokenDto.getAccess_token();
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

    // The owner name is used as the workspace name. The workspace DTO is mapped directly to the
    // shared Account model.
    @Override
    public Account getAccount(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        BbcWorkspaceDto workspaceDto = this.connector.getWorkspace(logContext, scmToken, scmOwnerIdentifiers.getOwnerName());
        Account account = DtoMapperHandler.getModel(workspaceDto, Account.class);
        return account;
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
    public List<Pair<String, Repository>> getAllIntegratedRepositories(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public List<ApiAccessTokenMeta> getActivePrivateAcessTokenMetaData(LogContext logContext, String token, String userId, String collectionName) {
        return null;
    }

    // On Bitbucket the account token is the same token that was passed in, so it is returned
    // unchanged.
    @Override
    public String getAccountToken(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return scmToken;
    }

    @Override
    public String getAccountInstallationId(LogContext logContext, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    // Returns a sentence fragment with a markdown link and a trailing space, so it can be appended
    // straight after other text.
    @Override
    public String getScaDocLinkByScmName() {
        return "[the documentation](" + BBC_SCA_DOC_LINK + ") for more details. ";
    }

    // This is the short form. It publishes an in-progress vulnerability check run with no extra
    // data.
    @Override
    public CheckRun createCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                   RepositorySettings repoSettings, String commitId) {
        return createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, VulnerabilityCheckRunType.IN_PROGRESS, null);
    }


    // Returns null when the check run type is disabled in settings or the commit id is blank.
    // Otherwise it renders the markdown, writes or updates the marked commit comment, then writes
    // or updates the build status and maps that status to a CheckRun.
    @Override
    public CheckRun createCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId,
                                   CheckRunMarkdownType checkRunType, CheckRunExtraData extraData) {
        logger.info(logContext, "Creating BuildStatus for Bitbucket Cloud commit. Type: " + checkRunType.getClass().getSimpleName() + "." + checkRunType);
        CheckRun checkRun = null;
        // A disabled type leaves the commit untouched: no comment and no build status are written.
        if (isCheckRunDisabled(checkRunType, repoSettings)) { return null; }
        if (StringUtils.isNotBlank(commitId)) {
            // A fresh CheckRunExtraData is created so that setProjectToken below and the model
            // factory always receive an object.
            if (extraData == null) {
                extraData = new CheckRunExtraData();
            }

            // The project token stays only when settings ask for workspace info in check runs and
            // the extra data marks a base branch. In every other case it is cleared before
            // rendering.
            boolean addWsInfo = shouldAddWsInfo(logContext, repoSettings, extraData);
            if (!addWsInfo) {
                extraData.setProjectToken(null);
            }
            List<Issue> scmIssues = new ArrayList();
            String owner = scmRepoIdentifiers.getOwnerName();
            String repository = scmRepoIdentifiers.getRepoName();
            // Only the three "found" types load existing repository issues of the matching kind
            // into the model. Other types render with an empty issue list. The checks compare enum
            // constants by identity.
            if (checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES) {
                scmIssues.addAll(getVulnerabilityIssues(logContext, scmToken, scmRepoIdentifiers));
            } else if (checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) {
                scmIssues.addAll(getLicenseIssues(logContext, scmToken, scmRepoIdentifiers));
            } else if (checkRunType == IaCViolationCheckRunType.FOUND_VIOLATIONS) {
                scmIssues.addAll(getIaCIssues(logContext, scmToken, scmRepoIdentifiers));
            }

            CheckRunPublishModel checkRunModel = CheckRunModelFactory.getCheckRunModel(logContext, checkRunType, extraData, scmIssues, repoSettings);
            // The markdown factory gets a null serializer here, while issue and comment markdowns
            // elsewhere get jsonSerializer.
            CheckRunMarkdown markdown = (CheckRunMarkdown) this.markdownFactory.getMarkdown(checkRunModel, null);
            String checkRunSummary = markdown.createMarkdown();

            // commitId was already checked above, so in practice this tests that the rendered
            // summary is not blank. A blank summary skips both the comment and the build status,
            // and the method returns null.
            if (StringUtils.isNotBlanks(checkRunSummary, commitId)) {
                String hiddenHeaderName = markdown.getCommentHiddenHeaderName();
                // The hidden header name from the markdown marks the comment, so later runs of the
                // same kind update the same commit comment instead of adding a new one.
                updateOrCreateCheckRunComment(logContext, scmToken, owner, repository, commitId, checkRunSummary, hiddenHeaderName);
                String securityDashboardJob = this.getSecurityDashboardJobIdByCommitIdAndBranchName(logContext, scmToken, scmRepoIdentifiers, commitId, null);
                if(StringUtils.isNotBlankOrWhitespace(securityDashboardJob)){
                    logger.info(logContext, "found Mend security dashboard job - skip updating commit status. JobId: " + securityDashboardJob);
                    checkRun = new CheckRun();
                    checkRun.setId("NO_CHECK_RUN");
                }

                // The markdown status may be FAILED, but the state actually sent can become
                // SUCCESSFUL when repository build settings turn off failing for this kind of
                // check.
                String finalBuildStatus = decideConclusion(markdown.getStatus(), checkRunType, repoSettings);
                BbcCommitBuildStatusDto bbcCommitBuildStatusDto = updateOrCreateBuildStatus(logContext, scmToken,
                        commitId, owner, repository, markdown, finalBuildStatus);
                // The CheckRun is mapped from the DTO returned by the update or create path of
                // updateOrCreateBuildStatus.
                checkRun = DtoMapperHandler.getModel(bbcCommitBuildStatusDto, CheckRun.class);
            }
        } else {
            logger.error(logContext, "Unable to create a BuildStatus without a head commit");
        }
        return checkRun;
    }

    // The status name is the markdown name with spaces replaced by dashes; for example, "Security
    // Check" becomes "Security-Check". The description follows the markdown status, not
    // finalBuildStatus. So a failure turned into SUCCESSFUL by settings still carries the failed
    // message.
    private BbcCommitBuildStatusDto updateOrCreateBuildStatus(LogContext logContext, String scmToken, String commitId,
                                                              String owner, String repository, CheckRunMarkdown markdown, String finalBuildStatus) {
        String buildStatusName = markdown.getName().replace(" ", "-");
        String buildStatusMessage;
        if (markdown.getStatus().equals(COMMIT_STATUS_SUCCESS)) {
            buildStatusMessage = markdown.getSuccessMessage();
        } else if (markdown.getStatus().equals(COMMIT_STATUS_INPROGRESS)) {
            buildStatusMessage = markdown.getInProgressMessage();
        } else {
            buildStatusMessage = markdown.getFailedMessage();
        }
        // The lookup is by commit and status name. An existing status is updated in place, so this
        // method keeps one status per name on each commit.
        BbcCommitBuildStatusDto commitBuildStatus = connector.getBuildStatuses(logContext, scmToken, owner, repository, commitId, buildStatusName);
        if (commitBuildStatus != null) {
            commitBuildStatus.setState(finalBuildStatus);
            commitBuildStatus.setDescription(buildStatusMessage);
            connector.updateBuildCommit(logContext, scmToken, commitId, owner, repository, commitBuildStatus);
        } else {
            commitBuildStatus = createBuildStatus(logContext, scmToken, commitId, owner, repository, finalBuildStatus, buildStatusName, buildStatusMessage);
        }
        return commitBuildStatus;
    }

    // The status links to the commit page on bitbucket.org, built from owner, repository and
    // commit id.
    private BbcCommitBuildStatusDto createBuildStatus(LogContext logContext, String scmToken, String commitId,
                                                      String owner, String repository, String state,
                                                      String name, String buildStatusMessage) {
        String destinationUrl = String.format("https://bitbucket.org/%s/%s/commits/%s", owner, repository, commitId);
        BbcCommitBuildStatusDto createBuildStatusDto = new BbcCommitBuildStatusDto(name, state, buildStatusMessage, destinationUrl, "");
        return connector.createBuildStatus(logContext, scmToken, owner, repository, commitId, createBuildStatusDto);
    }

    // The marker "[NAME]: #" is a markdown reference definition, which renders as nothing. The
    // leading newline and space must match getCheckRunComment exactly, or earlier comments will
    // not be found and duplicates will be created.
    private void updateOrCreateCheckRunComment(LogContext logContext, String token, String workspace, String repo, String commitId, String comment, String hiddenHeaderName) {
        comment = comment + String.format("\n [%s]: # ", hiddenHeaderName);
        BbcCommitCommentDto checkRunComment = getCheckRunComment(logContext, token, workspace, repo, commitId, hiddenHeaderName);
        if (checkRunComment != null) {
            this.connector.updateComment(logContext, token, workspace, repo, commitId, comment, checkRunComment.getId());
        } else {
            this.connector.createCommitComment(logContext, token, workspace, repo, commitId, comment);
        }
    }

    // Builds the same marker text that updateOrCreateCheckRunComment appends. It returns the first
    // commit comment whose raw content contains that marker, or null if none does.
    private BbcCommitCommentDto getCheckRunComment(LogContext logContext, String token, String workspace, String repo, String commitId, String hiddenHeaderName) {
        String hiddenHeaderOpen = String.format("\n [%s]: # ", hiddenHeaderName);
        List<BbcCommitCommentDto> commitComments = connector.getCommitComment(logContext, token, workspace, repo, commitId);
        for (BbcCommitCommentDto commitComment : commitComments) {
            if (commitComment.getContent().getRaw().contains(hiddenHeaderOpen)) {
                return commitComment;
            }
        }
        return null;
    }

    // Looks up a build status by a fixed name, with spaces replaced by dashes as in
    // updateOrCreateBuildStatus, so it finds a status written for a markdown of that name. The
    // head SHA is filled in from the requested commit id. Returns null when no such status exists.
    @Override
    public CheckRun getCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                RepositorySettings repoSettings, String commitId, String checkRunId) {
        String buildStatusName = "Mend Security Check".replace(" ", "-");
        BbcCommitBuildStatusDto commitBuildStatus = connector.getBuildStatuses(logContext, scmToken,
                scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), commitId, buildStatusName);
        CheckRun checkRun = null;
        if (commitBuildStatus != null) {
            checkRun = DtoMapperHandler.getModel(commitBuildStatus, CheckRun.class);
            checkRun.setHeadSha(commitId);
        }
        return checkRun;
    }

    // Delegates to getCheckRun with the name in the id position, so the lookup uses the same fixed
    // status name.
    @Override
    public CheckRun getCheckRunByName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                      RepositorySettings repoSettings, String commitId, String checkRunName) {
        return getCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRunName);
    }

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                    RepositorySettings repoSettings, String commitId, boolean includeInProgress) {
        return null;
    }

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                    RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId) {
        return null;
    }

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                    RepositorySettings repoSettings, String commitId, boolean includeInProgress,
                                    String pullRequestId, String baseBranchCommit) {
        return null;
    }

    // Statuses and comments are matched by name and marker, so an update is the same call as a
    // create. createCheckRun finds the existing comment and status and rewrites them.
    @Override
    public CheckRun updateCheckRun(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                   RepositorySettings repoSettings, String commitId, String checkRunId,
                                   CheckRunMarkdownType checkRunType, CheckRunExtraData data) {
        return createCheckRun(ctx, token, scmRepoIdentifiers, repoSettings, commitId, checkRunType, data);
    }

    // The branch name is passed to the connector's commit lookup, and the result is mapped as the
    // branch's latest commit.
    @Override
    public Commit getLastCommit(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        BbcCommitDto commitDto = this.connector.getCommit(logContext, scmToken, scmRepoBranchIdentifiers.getOwnerName(),
                scmRepoBranchIdentifiers.getRepoName(), scmRepoBranchIdentifiers.getBranchName());
        Commit commit = DtoMapperHandler.getModel(commitDto, Commit.class);
        return commit;
    }

    // For each base branch, asks the connector for the commit shared with commitId and keeps the
    // one with the latest date, returning it paired with its branch name. When no base branches
    // are given, the repository's default branch is used, and it is added into the collection the
    // caller passed in. Returns a pair of nulls when no shared commit with a date is found.
    @Override
    public Pair<String, Commit> getCommonCommitWithBaseBranch(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, Collection<String> baseBranches) {
        Commit commit = null;
        String baseBranchName = null;
        if (baseBranches == null) { baseBranches = new HashSet(); }
        String workspace = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        if (baseBranches.isEmpty()) {
            BbcRepositoryDto repositoryDto = this.connector.getRepository(logContext, scmToken, workspace, repoName);
            Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
            baseBranches.add(repository.getDefaultBranch());
        }
        Date latestDate = null;

        for (String baseBranch : baseBranches) {
            BbcCommitDto commonCommit = connector.getCommonCommit(logContext, scmToken, workspace, repoName, baseBranch, commitId);

            // Candidates without a date are skipped. Dates are parsed as ISO time with a zone
            // offset. Because && binds tighter than ||, the first dated candidate is always taken,
            // even if parsing returned null, and later ones replace it only if they parse and are
            // strictly later. For example, if branch A's shared commit is older than branch B's, B
            // is returned.
            if (commonCommit != null && commonCommit.getDate() != null) {
                Date commitDate = DateTimeUtils.parseDate(commonCommit.getDate(), "yyyy-MM-dd'T'HH:mm:ssX");
                if (latestDate == null || commitDate != null && commitDate.after(latestDate)) {
                    commit = DtoMapperHandler.getModel(commonCommit, Commit.class);
                    commit.setBaseBranchName(baseBranch);
                    latestDate = commitDate;
                    baseBranchName = baseBranch;
                }
            }
        }
        return new Pair(baseBranchName, commit);
    }

    @Override
    public boolean doesCommitExistInBranch(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String prBaseBranchName) {
        return false;
    }

    @Override
    public Commit getCommit(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commitId) {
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

    // Fetches a file with retries. An attempt counts as a success when the status code starts with
    // "2", or when it is exactly "404", so a missing file returns at once with true instead of
    // retrying. With getFileRetries = 2 there are at most three attempts and two sleeps: after
    // attempt 3, retryCount is 3, which exceeds 2, so the loop ends without sleeping.
    @Override
    public Pair<Boolean, String> getFileContent(LogContext logContext, String scmToken, FileRequestParams params) {
        int retryCount = 0;
        Pair<String, String> response;
        boolean success;
        do {
            response = connector.getFileContents(logContext, scmToken, params.getOwner(), params.getRepository(), params.getBranch(), params.getPath());
            retryCount++;
            // Java precedence reads this as (key not null and starts with "2") or key equals
            // "404". The 404 check needs no null guard because it is called on the literal.
            success = ((response.getKey() != null) && (response.getKey().startsWith("2")) || ("404".equals(response.getKey())));

            if (!success) {
                if (retryCount <= this.getFileRetries) {
                    logger.info(logContext, "Failed to get file contents. Retry #" + retryCount);
                    try {
                        // An interrupted or failed sleep is only logged, and the next attempt
                        // still runs.
                        Thread.sleep(this.sleepBetweenGetFileRetries);
                    } catch (Exception ex) {
                        logger.warn(logContext, "sleep failed. Retry #" + retryCount);
                    }
                }
            }
        } while (!success && retryCount <= this.getFileRetries);
        // Returns the flag and the value of the last response only. After a 404 the flag is true
        // and the value is whatever the connector returned for it.
        return new Pair(success, response.getValue());
    }

    @Override
    public String getBlobContents(LogContext logContext, String scmToken, FileRequestParams params) {
        return null;
    }

    // Sends a create request with the commit message from the parameters. A status code starting
    // with "2" is reported as success.
    @Override
    public boolean createFile(LogContext logContext, String scmToken, FileRequestParams params) {
        String responseCode = connector.createFile(logContext, scmToken, params.getOwner(),
                params.getRepository(), params.getBranch(), params.getCommitMsg(), params.getPath(), params.getContent());
        return responseCode.startsWith("2");
    }

    // Updating uses the same connector request as createFile with the same parameters.
    @Override
    public boolean updateFile(LogContext logContext, String scmToken, FileRequestParams params) {
        return createFile(logContext, scmToken, params);
    }

    @Override
    public boolean deleteFile(LogContext logContext, String scmToken, FileRequestParams params) {
        return false;
    }

    // Note the argument order: the connector receives toCommitId before fromCommitId. Added and
    // modified entries record the new path, and removed entries record the old path. Any other
    // status string is skipped, so those files appear in none of the lists.
    @Override
    public Commit getChanges(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String fromCommitId, String toCommitId) {
        List<BbcCommitChangeDto> changes = this.connector.getDiffStat(logContext, token, scmRepoIdentifiers.getOwnerName(),
                scmRepoIdentifiers.getRepoName(), toCommitId, fromCommitId);
        Commit commit = new Commit();

        for (BbcCommitChangeDto change : changes) {
            if ("added".equals(change.getStatus())) {
                commit.getAdded().add(change.get_new().getPath());
            } else if ("modified".equals(change.getStatus())) {
                commit.getModified().add(change.get_new().getPath());
            } else if ("removed".equals(change.getStatus())) {
                commit.getRemoved().add(change.getOld().getPath());
            }
        }
        return commit;
    }

    @Override
    public String getUserEmail(LogContext logContext, String scmToken) {
        return null;
    }

    @Override
    public Account getUserByName(LogContext logContext, String scmToken, String userName) {
        return null;
    }

    @Override
    public User getConnectedUser(LogContext logContext, String scmToken) {
        return null;
    }

    @Override
    public String getSecurityVulnerabilityLabelName() {
        return null;
    }

    @Override
    public String getLicenseViolationLabelName() {
        return null;
    }

    @Override
    public String getConfigErrorLabelName() {
        return null;
    }

    @Override
    public String getIaCViolationLabelName() {
        return null;
    }

    @Override
    public String getMaintenanceNoticeLabelName() {
        return null;
    }

    @Override
    public String getSastVulnerabilityLabelName() {
        return null;
    }

    @Override
    public String getNewSecurityVulnerabilityLabelName() {
        return null;
    }

    @Override
    public String getNewLicenseViolationLabelName() {
        return null;
    }

    @Override
    public String getNewConfigErrorLabelName() {
        return null;
    }

    @Override
    public String getNewIaCViolationLabelName() {
        return null;
    }

    @Override
    public String getNewMaintenanceNoticeLabelName() {
        return null;
    }

    @Override
    public String getNewSastVulnerabilityLabelName() {
        return null;
    }

    @Override
    public void renameLabel(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String oldName, String newName) {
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
    public Label createIssueRepoOriginLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String issueRepoOrigin) {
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
    public boolean isLabelExist(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String labelName) {
        return false;
    }

    @Override
    public String getDefaultBranch(ScmLogContext logContext, String scmToken, String repoFullName) {
        return null;
    }

    // Looks up the repository by owner and repository name and maps the DTO to the shared
    // Repository model.
    @Override
    public Repository getRepository(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        BbcRepositoryDto repoDto = this.connector.getRepository(logContext, scmToken, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName());
        Repository repository = DtoMapperHandler.getModel(repoDto, Repository.class);
        return repository;
    }

    @Override
    public Repository getRepository(LogContext logContext, String scmToken, String repoId) {
        return null;
    }

    @Override
    public String getRepoCustomMappedProductName(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, Repository repository) {
        return null;
    }

    @Override
    public String requestRepositoryContributorIds(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    public Map<Long, String> getRepositoryContributorIds(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                         Date earliestDate, int minimalContributions, boolean includeDomain) {
        return null;
    }

    @Override
    public List<Repository> getGroupRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    //this is the entire workspace
    @Override
    public List<Repository> getAccountRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // A null list from the connector gives an empty result. DTOs that map to null are left
        // out.
        List<Repository> repos = new ArrayList();
        List<BbcRepositoryDto> repoDtos = this.connector.getWorkspaceRepositories(logContext, scmToken, scmOwnerIdentifiers.getOwnerName());
        if (repoDtos != null) {
            for (BbcRepositoryDto repoDto : repoDtos) {
                Repository repo = DtoMapperHandler.getModel(repoDto, Repository.class);
                if (repo != null) {
                    repos.add(repo);
                }
            }
        }
        return repos;
    }

    @Override
    public boolean isUserAuthorised(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return false;
    }

    @Override
    public boolean isUserAuthorised(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return false;
    }

    @Override
    public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getIssues(logContext, scmToken, scmRepoIdentifiers, SAST_HIDDEN_HEADER);
    }

    // Each four-argument issue lookup delegates to its three-argument form. The repository name
    // label plays no part in the lookup.
    @Override
    public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        return getSastIssues(logContext, scmToken, scmRepoIdentifiers);
    }

    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        // Vulnerability, license, IaC, SAST and configuration lookups all go through getIssues and
        // differ only in the type name matched in issue bodies.
        return getIssues(logContext, scmToken, scmRepoIdentifiers, VULNERABILITY_HIDDEN_HEADER);
    }

    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        return getVulnerabilityIssues(logContext, scmToken, scmRepoIdentifiers);
    }

    @Override
    public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getIssues(logContext, scmToken, scmRepoIdentifiers, LICENSE_HIDDEN_HEADER);
    }

    @Override
    public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        return getLicenseIssues(logContext, scmToken, scmRepoIdentifiers);
    }

    @Override
    public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getIssues(logContext, scmToken, scmRepoIdentifiers, IAC_HIDDEN_HEADER);
    }

    @Override
    public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        return getIaCIssues(logContext, scmToken, scmRepoIdentifiers);
    }

    @Override
    public List<Issue> getConfigErrorIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getIssues(logContext, scmToken, scmRepoIdentifiers, CONFIGURATION_HIDDEN_HEADER);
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
        // Every issue is created with kind TASK and priority MAJOR. The returned label set is
        // always a new empty set, and the issue is null when the connector returned nothing.
        BbcIssueDto issueDto = this.connector.createIssue(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(),
                issueRequest.getTitle(), issueRequest.getIssueBody(), BbcIssueKind.TASK, BbcIssuePriority.MAJOR);

        Issue issue = null;
        if (issueDto != null) { issue = DtoMapperHandler.getModel(issueDto, Issue.class); }
        return new Pair(new HashSet(), issue);
    }

    @Override
    public Pair<Set<String>, Issue> updateIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest) {
        BbcIssueState issueState = null;

        // Only a reopen sends a state, NEW. Otherwise a null state goes to the connector along
        // with the new title and body.
        if (issueRequest.isReopened()) {
            issueState = BbcIssueState.NEW;
        }

        BbcIssueDto issueDto = this.connector.updateIssue(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(),
                issueNumber, issueRequest.getTitle(), issueRequest.getIssueBody(), issueState, null);

        // A non-blank comment is posted as a separate request after the update, whether or not the
        // update returned an issue.
        if (StringUtils.isNotBlankOrWhitespace(issueRequest.getComment())) {
            this.connector.createIssueComment(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(),
                    issueNumber, issueRequest.getComment());
        }

        Issue issue = null;
        if (issueDto != null) { issue = DtoMapperHandler.getModel(issueDto, Issue.class); }
        return new Pair(new HashSet(), issue);
    }

    @Override
    public Issue closeIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest, boolean updateBody) {
        // The title suffix is the only sign that the issue was closed here. The body is sent only
        // when updateBody is set; otherwise the body argument is null.
        String title = issueRequest.getTitle() + " - autoclosed";
        BbcIssueDto issueDto = this.connector.updateIssue(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(),
                issueNumber, title, updateBody ? issueRequest.getIssueBody() : null, BbcIssueState.CLOSED, null);

        // As in updateIssue, the comment is posted after the state change as its own request. The
        // returned issue comes only from the close call.
        if (StringUtils.isNotBlankOrWhitespace(issueRequest.getComment())) {
            this.connector.createIssueComment(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(),
                    issueNumber, issueRequest.getComment());
        }

        Issue issue = null;
        if (issueDto != null) { issue = DtoMapperHandler.getModel(issueDto, Issue.class); }
        return issue;
    }

    @Override
    public String createIssueMarkdown(LogContext logContext, LorleRixIssue lorleRixIssue, String commitUrl, boolean isExistingUser) {
        // The issue body is the rendered markdown followed by the section from
        // generateHiddenIssueTypeSection. getIssues only returns issues whose body holds a type
        // tag pair.
        IssuePublishModel issueModel = IssueModelFactory.getIssueModel(lorleRixIssue, commitUrl, this.getEnvironmentType());
        IssueMarkdown markdown = (IssueMarkdown)this.markdownFactory.getMarkdown(issueModel, this.jsonSerializer);
        String issueBody = markdown.createMarkdown() + markdown.generateHiddenIssueTypeSection();
        return issueBody;
    }

    @Override
    public ScmType getScmType() {
        return ScmType.BITBUCKET_CLOUD;
    }

    // Builds one code insight report for the commit with severity counts, and then, only if the
    // report was created, attaches annotations for the vulnerable manifest files. Both requests
    // use the same fixed report key, so the annotations belong to that report.
    @Override
    public void createCodeInsightReport(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, LorleRixScanResults lorleRixScanResults) {
        List<Alert> vulAlerts = lorleRixScanResults.getVulAlerts();
        // The severity totals used by getReportsData are computed from the complete alert list,
        // before alertsToAnnotations trims anything.
        VulnerabilitiesDetailsResults vulnerabilityDetails = VulnerabilityInsightReport.getVulnerabilityDetails(vulAlerts);
        String description;
        String result;
        // With no alerts the report passes with a "No vulnerabilities" description. Any alert
        // marks it FAILED, and alert counts above MAXIMUM_NUM_OF_ANNOTATIONS add the top-N note to
        // the description.
        if (vulAlerts.size() > 0) {
            description = String.format("%d vulnerabilities were detected in this PR", vulAlerts.size());
            if (vulAlerts.size() > MAXIMUM_NUM_OF_ANNOTATIONS) {
                description += ", presenting the top " + MAXIMUM_NUM_OF_ANNOTATIONS + " highest vulnerabilities";
            }
            result = COMMIT_STATUS_FAILED;
        } else {
            description = "No vulnerabilities were detected in this PR";
            result = "PASSED";
        }
        // The commit page address becomes both the report link and the link on every annotation.
        String commitUrl = String.format("https://bitbucket.org/%s/%s/commits/%s", scmRepoIdentifiers.getOwnerName(),
                scmRepoIdentifiers.getRepoName(), commitId);
        List<ReportDataDto> reportData = getReportsData(vulnerabilityDetails);
        CreateReportDTO createReportDTO = new CreateReportDTO("Mend Security Scan Report", description, "SECURITY",
                "Mend BBC Integration", commitUrl, result, reportData);
        String reportKey = "Mend-Vul-Scan";
        CreateReportDTO insightReport = this.connector.createInsightReport(logContext, scmToken, commitId, scmRepoIdentifiers.getOwnerName(),
                scmRepoIdentifiers.getRepoName(), reportKey, createReportDTO);

        if (insightReport != null) {
            Set<AnnotationDto> annotations = alertsToAnnotations(vulAlerts, lorleRixScanResults.getLibLocations(),
                    lorleRixScanResults.getLibHierarchies(), scmRepoIdentifiers.getRepoName(), commitUrl);
            this.connector.createAnnotationsToReport(logContext, scmToken, commitId, scmRepoIdentifiers.getOwnerName(),
                    scmRepoIdentifiers.getRepoName(), reportKey, annotations);
        }
    }

    @Override
    public Branch createBranch(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String commitId) {
        String ownerName = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();

        // Creates the branch at the given commit. On success the returned Branch is built from the
        // requested name and commit, not from the response. Otherwise the method returns null.
        BbcBranchDto createBranchDto = new BbcBranchDto(branchName, commitId);
        BbcBranchDto branch = this.connector.createBranch(logContext, scmToken, ownerName, repoName, createBranchDto);
        if (branch != null) {
            Branch resultBranch = new Branch(commitId);
            resultBranch.setName(branchName);
            return resultBranch;
        }
        return null;
    }

    @Override
    public boolean doesBranchExist(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        return false;
    }

    @Override
    public void deleteConfigurationBranch(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
    }

    @Override
    public void deleteBranch(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        // The branch is deleted by owner, repository and branch name.
        this.connector.deleteBranch(logContext, token, scmRepoBranchIdentifiers.getOwnerName(), scmRepoBranchIdentifiers.getRepoName(), scmRepoBranchIdentifiers.getBranchName());
    }

    @Override
    public void updateBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {
    }

    @Override
    public void removeBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {

    }

    @Override
    public List<PullRequest> getAllOpenPullRequests(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        String ownerName = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branch = scmRepoBranchIdentifiers.getBranchName();
        // Only open pull requests for the given branch are requested. The result is an empty list,
        // never null, when the connector returns null or nothing.
        List<BbcPullRequestDto> pullRequests = this.connector.getAllPullRequest(logContext, token, ownerName, repoName, branch, "OPEN");
        List<PullRequest> pullRequestList = new LinkedList();
        if (pullRequests != null && !pullRequests.isEmpty()) {
            for (BbcPullRequestDto pullRequest : pullRequests) {
                PullRequest model = DtoMapperHandler.getModel(pullRequest, PullRequest.class);
                pullRequestList.add(model);
            }
        }
        return pullRequestList;
    }

    @Override
    public List<Issue> searchPullRequests(LogContext logContext, String token, String query) {
        return null;
    }

    @Override
    public PullRequest createPullRequest(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String headBranch, String baseBranch, String title, String body) {
        String ownerName = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // The head branch becomes the source and the base branch the target, each wrapped in a
        // branch DTO carrying only its name.
        BbcPrBranchDto sourceBranch = new BbcPrBranchDto(new BbcBranchDto(headBranch));
        BbcPrBranchDto targetBranch = new BbcPrBranchDto(new BbcBranchDto(baseBranch));
        BbcPullRequestDto bbcPullRequestDto = new BbcPullRequestDto(title, sourceBranch, targetBranch, body);
        BbcPullRequestDto pullRequestDto = this.connector.createPullRequest(logContext, token, ownerName, repoName, bbcPullRequestDto);
        PullRequest pullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
        return pullRequest;
    }

    @Override
    public void closePullRequest(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, PullRequest pullRequest) {
        // The pull request is retitled with the " - autoclosed" suffix before it is declined.
        // getLatestConfigurationFilePullRequestStatus relies on that suffix to tell a pull request
        // closed here from one closed by a user.
        BbcPullRequestDto updatePullRequestDto = new BbcPullRequestDto();
        updatePullRequestDto.setTitle(pullRequest.getTitle() + " - autoclosed");
        this.connector.updatePullRequest(logContext, token, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), pullRequest.getId(), updatePullRequestDto);
        this.connector.declinePullRequest(logContext, token, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), pullRequest.getId());
    }

    // Maps the newest configuration pull request to a status, comparing states without regard to
    // case: open becomes OPEN and merged becomes MERGED. Any other state becomes CLOSED, unless
    // the title ends with " - autoclosed", in which case the pull request counts as NOT_EXISTS,
    // just as when there are none.
    @Override
    public PullRequestStatus getLatestConfigurationFilePullRequestStatus(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        String ownerName = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // The pull requests of every state whose source branch is "lorlerix/configure" are
        // requested, most recent first, and the first one returned decides the status.
        List<BbcPullRequestDto> pullRequests = this.connector.getAllPullRequest(logContext, scmToken, ownerName, repoName, "lorlerix/configure", null);
        if (pullRequests != null && !pullRequests.isEmpty()) {
            BbcPullRequestDto pullRequest = pullRequests.get(0);
            String state = pullRequest.getState();
            if (state.equalsIgnoreCase("open")) {
                return PullRequestStatus.OPEN;
            }
            if (state.equalsIgnoreCase("MERGED")) {
                return PullRequestStatus.MERGED;
            }
            // A pull request declined by closePullRequest carries the suffix, so only pull
            // requests closed without it are reported as CLOSED.
            if (!pullRequest.getTitle().endsWith(" - autoclosed")) {
                return PullRequestStatus.CLOSED;
            }
            return PullRequestStatus.NOT_EXISTS;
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
        return null;
    }

    @Override
    public Map<String, List<Webhook>> getWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public boolean createWebhooks(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return false;
    }

    @Override
    public boolean createWebhook(LogContext logContext, String scmToken, String collectionName, String projectId, String webhookType) {
        return false;
    }

    @Override
    public void deleteWebhook(LogContext logContext, String scmToken, String collectionName, String webhookId) {
    }

    @Override
    public void deleteAllWebhooks(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
    }

    @Override
    public boolean doesProjectWebhookExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return false;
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
        return null;
    }

    @Override
    public Set<String> getAppEvents(LogContext logContext, String ghAppId, String secretName) {
        return null;
    }

    @Override
    public BbcRepositorySettings getRepoSettings(LogContext logContext, String token, ScmRepoIdentifiers repoIdentifiers) {
        // The short form reads settings without checking that the configuration file exists.
        return getRepoSettings(logContext, token, repoIdentifiers, false);
    }

    @Override
    public BbcRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers repoIdentifiers, boolean validateFileExistence) {
        // Settings are read from the repository's default branch. If the repository lookup returns
        // null, a null branch is passed to the inherited reader.
        Repository repository = getRepository(logContext, scmToken, repoIdentifiers);
        return getRepoSettings(logContext, scmToken, repoIdentifiers.withBranch(repository == null ? null : repository.getDefaultBranch()), BbcRepositorySettings.class, validateFileExistence);
    }

    @Override
    public BbcRepositorySettings getRepoSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo) {
        // Starts from the inherited configuration text for the config repository and merges it
        // with its parent as "repo-config.json". The result is always marked as existing in the
        // repository, and any errors found during the merge are appended to it.
        String fileContent = getInitialInheritedConfigurationFile(configRepo);
        List<SettingsError> settingsErrors = new ArrayList();
        BbcRepositorySettings repoSettings = mergeRepoConfigFileWithParent(logContext, scmToken, configRepo, "repo-config.json",
                fileContent, BbcRepositorySettings.class, settingsErrors);
        repoSettings.setFileExistsInRepository(true);
        repoSettings.getErrors().addAll(settingsErrors);
        return repoSettings;
    }

    @Override
    public String getDefaultGlobalConfigurationFile(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // The default global configuration and the default global settings below both come from
        // the same bundled "bbc-global-config.json" resource.
        return getDefaultGlobalConfigurationFile(logContext, scmToken, scmOwnerIdentifiers, "bbc-global-config.json");
    }

    @Override
    protected <T extends GlobalSettings> T getDefaultGlobalSettings(LogContext logContext, Class<T> tClass) {
        String defaultFile = getDefaultConfigurationFile("bbc-global-config.json");
        return this.jsonSerializer.deserialize(defaultFile, tClass);
    }

    @Override
    public GlobalSettings getGlobalSettings(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // Owner identifiers become repository identifiers with a null repository name, so the
        // owner-level and repository-level calls share one lookup path.
        return getGlobalSettings(logContext, scmToken, scmOwnerIdentifiers.withRepoName(null));
    }

    @Override
    public GlobalSettings getGlobalSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getGlobalSettings(logContext, scmToken, scmRepoIdentifiers, GlobalSettings.class);
    }

    @Override
    public GlobalSettings getGlobalSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        return getGlobalSettingsByConfigRepo(logContext, scmToken, scmRepoBranchIdentifiers, GlobalSettings.class);
    }

    @Override
    public ConfigRepoSearchResult findConfigurationRepo(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // The configured configuration repository name is resolved inside the owner's workspace
        // together with its default branch. The result may hold a null config repo, which
        // getInitialRepoConfigurationFile checks for.
        ScmRepoBranchIdentifiers configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, scmToken, scmOwnerIdentifiers.withRepoName(this.configurationRepoName));
        return new ConfigRepoSearchResult(scmToken, configRepo);
    }

    @Override
    public boolean isOpenConfigurationPullRequestsExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return false;
    }

    @Override
    public boolean isOpenPullRequestsExistWithHeadAndBase(LogContext logContext, String token, String baseBranch, String headBranch, ScmRepoIdentifiers scmRepoIdentifiers) {
        return false;
    }

    @Override
    public String getInitialRepoConfigurationFile(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers,
                                                  boolean isExistingUser, OrganizationEntitlement entitlement) {
        // Uses the inherited configuration from the config repository when one is found, and
        // otherwise falls back to the default file built at construction.
        ScmRepoBranchIdentifiers configRepo = findConfigurationRepo(logContext, token, scmOwnerIdentifiers).getConfigRepo();
        if (configRepo != null) {
            return getInitialInheritedConfigurationFile(configRepo);
        } else {
            return getDefaultRepoConfigurationFile(logContext, isExistingUser, entitlement);
        }
    }

    @Override
    public String getDefaultRepoConfigurationFile(LogContext logContext, boolean isExistingUser, OrganizationEntitlement entitlement) {
        // Returns the text computed in the constructor. The user and entitlement arguments do not
        // change it.
        return this.initialConfigurationFile;
    }

    @Override
    public void linkRepoReadMeToProjectDescription(LogContext logContext, String token, ScmRepoIdentifiers repoIdentifiers) {
    }

    @Override
    public String getLinkToHostRuleDocs(String linkText) {
        return null;
    }

    @Override
    public void clearCacheOnIntegrationRemoval(LogContext logContext, String orgToken) {
    }

    @Override
    public void updateComments(LogContext ctx, String token, ScmRepoBranchIdentifiers scmRepoIdentifiers, String baseBranch, String commitId, String prId, List<PullRequestCommentPublishModel> models) {
    }

    /**
     * Adds a comment to the issue. Returns the comment id, or null when there is no markdown for
     * the comment kind or the comment was not created.
     */
    @Override
    public String createIssueComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String issueNumber, CommentPublishModel commentModel) {
        Markdown markdown = markdownFactory.getMarkdown(commentModel, jsonSerializer);
        if (markdown == null) {
            return null;
        }
        // Integer.valueOf throws NumberFormatException when issueNumber is not a decimal number,
        // before any request is made.
        BbcIssueCommentDto comment = this.connector.createIssueComment(ctx, token, scmRepoIdentifiers.getOwnerName(),
                scmRepoIdentifiers.getRepoName(), Integer.valueOf(issueNumber), markdown.createMarkdown());
        return comment == null ? null : comment.getId();
    }

    // The connector has no call to edit an issue comment, so nothing is changed.
    @Override
    public void updateIssueComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId, CommentPublishModel commentModel) {
    }

    @Override
    public void updateComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId, String body) {
    }

    @Override
    public void deleteComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId) {
    }

    @Override
    public <T extends Model> T getPayload(LogContext logContext, String payload, Class<T> sClass) {
        // InstallationPayload is deserialized directly. Push and repository-created payloads are
        // first read into Bitbucket DTOs and then mapped. For any other class obj stays null, and
        // the mapper receives null.
        Object obj = null;
        if (sClass.equals(InstallationPayload.class)) {
            return this.jsonSerializer.deserialize(payload, sClass);
        } else {
            if (sClass.equals(PushPayload.class)) {
                obj = this.jsonSerializer.deserialize(payload, BbcPushPayloadDto.class);
            } else if (sClass.equals(RepoCreatedPayload.class)) {
                obj = this.jsonSerializer.deserialize(payload, BbcRepoCreatedPayloadDto.class);
            }
            T requestDto = DtoMapperHandler.getModel(obj, sClass);
            return requestDto;
        }
    }

    @Override
    public List<String> getScmPayloadEvent(Map<String, List<String>> requestHeaders, String payload) {
        // Map.get matches the key exactly, so the header map must store the key with this casing.
        // The list of header values is returned as it is.
        return requestHeaders.get(X_EVENT_KEY_HEADER);
    }

    @Override
    public Pair<Boolean, String> isPayloadAuthenticated(ScmLogContext logContext, String payload, Map<String, List<String>> headers) {
        // Only the first Authorization value is checked, and it must start with "JWT ". On
        // successful verification the token's issuer is returned with true. A missing header and a
        // header without the prefix produce the same error log and false.
        List<String> authVals = headers.get(AUTHORIZATION_HEADER);
        if (authVals != null && !authVals.isEmpty() && authVals.get(0).startsWith(JWT)) {
            String jwt = authVals.get(0).substring(JWT.length());
            Jwt parsedJwt = this.connector.readAndVerifyJwt(logContext, jwt);
            if (parsedJwt == null) {
                return new Pair(false, null);
            } else {
                return new Pair(true, parsedJwt.getIssuer());
            }
        } else {
            logger.error(logContext, "Could not find Authorization header");
            return new Pair(false, null);
        }
    }

    @Override
    public String getJwtIssuer(LogContext logContext, String jwt, String secret) {
        // Verifies the token with the given secret and returns its issuer, or null when
        // verification fails.
        Jwt parsedJwt = this.connector.readAndVerifyJwt(logContext, jwt, secret);
        if (parsedJwt != null) {
            return parsedJwt.getIssuer();
        } else {
            return null;
        }
    }

    @Override
    public <T extends Model> String getPayloadAsString(LogContext logContext, T model) {
        return null;
    }

    @Override
    public String getWsEnvIdByPayload(ScmLogContext logContext, String clientId) {
        // The client id is looked up as an installation id. Any exception during the lookup is
        // logged and turned into a null result.
        try {
            LorleRixIdentifiers lorleRixIdentifiers =
                    lorleRixIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byInstallationId(clientId));
            return lorleRixIdentifiers.getWssEnvId();
        } catch (Exception ex) {
            logger.error(logContext, "Failed to get integration properties by collection id", ex);
            return null;
        }
    }

    @Override
    public void initializeEmptyRepo(LogContext logContext, String scmToken, String cloneUrl, String branch) {
    }

    // Returns true only when settings enable workspace info in check runs and the extra data marks
    // a base branch. Null settings or null data give false.
    private boolean shouldAddWsInfo(LogContext ctx, RepositorySettings repoSettings, CheckRunExtraData data) {
        boolean addProjectToken = false;
        if (data != null && repoSettings != null && repoSettings.shouldShowWsInfoInCheckRuns()) {
            addProjectToken = data.isBaseBranch();
        }

        return addProjectToken;
    }

    // Returns the user-supplied default configuration when it is not blank and parses to a
    // non-null BbcRepositorySettings. A blank text, a parse exception or a null result falls back
    // to the bundled "bbc.lorlerix" resource. Accepted user text is returned as it is, not
    // re-serialized.
    private String getInitialRepoConfigurationFile() {
        String defaultConfigurationFile = getDefaultConfigurationFile("bbc.lorlerix");
        String userConfigurationFile = getUserProvidedDefaultConfigurationFile();

        if (StringUtils.isBlankOrWhitespace(userConfigurationFile)) { return defaultConfigurationFile; }

        boolean error = false;
        try {
            BbcRepositorySettings parsedFile = this.jsonSerializer.deserialize(userConfigurationFile, BbcRepositorySettings.class);
            if (parsedFile == null) { error = true; }
        } catch (Exception ex) {
            logger.error("Failed to parse user provided default Mend configuration file. Content: " + userConfigurationFile, ex);
            error = true;
        }

        if (error) { return defaultConfigurationFile; }
        return userConfigurationFile;
    }

    private List<ReportDataDto> getReportsData(VulnerabilitiesDetailsResults vulnerabilityDetails) {
        // Builds five NUMBER entries in a fixed order: total, then critical, high, medium and low
        // severity counts.
        List<ReportDataDto> reportDataDtos = new LinkedList();

        String number = "NUMBER";

        reportDataDtos.add(new ReportDataDto("Total", number,vulnerabilityDetails.getTotal()));
        reportDataDtos.add(new ReportDataDto("Critical Severity", number,vulnerabilityDetails.getNumOfCriticalSevVuls()));
        reportDataDtos.add(new ReportDataDto("High severity", number,vulnerabilityDetails.getNumOfHighSevVuls()));
        reportDataDtos.add(new ReportDataDto("Medium severity", number,vulnerabilityDetails.getNumOfMedSevVuls()));
        reportDataDtos.add(new ReportDataDto("Low severity", number,vulnerabilityDetails.getNumOfLowSevVuls()));

        return reportDataDtos;
    }

    // When there are more alerts than the cap, alerts without a CVSS 3 score are dropped, the rest
    // are sorted by score from highest to lowest, and the first 100 are kept. For example, scores
    // 5.0, 9.8 and 7.5 sort as 9.8, 7.5, 5.0. At or below the cap every alert is kept, including
    // unscored ones.
    private Set<AnnotationDto> alertsToAnnotations(List<Alert> alerts, List<Library> libraryLocations,
                                                   List<Library> libHierarchies, String repoName, String commitUrl) {
        Set<AnnotationDto> annotations = new HashSet<>();
        if (alerts.size() > MAXIMUM_NUM_OF_ANNOTATIONS) {
            alerts = alerts.stream()
                    .filter(alert -> StringUtils.isNotBlank(AlertUtils.getVulnerabilityAlertScore(alert.getVulnerabilityAlert(), CvssDisplayMode.VER_3_0)))
                    .sorted((f1,f2) -> Float.compare(Float.parseFloat(AlertUtils.getVulnerabilityAlertScore(f2.getVulnerabilityAlert(), CvssDisplayMode.VER_3_0)),
                            Float.parseFloat(AlertUtils.getVulnerabilityAlertScore(f1.getVulnerabilityAlert(), CvssDisplayMode.VER_3_0))))
                    .limit(MAXIMUM_NUM_OF_ANNOTATIONS)
                    .collect(Collectors.toList());
        }

        for (Alert alert : alerts) {
            VulnerabilityAlert vulnerabilityAlert = alert.getVulnerabilityAlert();
            if (vulnerabilityAlert == null) { continue; }
            Library library = alert.getLibrary();
            String keyUUID = library.getKeyUuid();
            // An alert produces one annotation for each location library with the same key UUID
            // whose first location resolves to a path inside the repository. Alerts with no match
            // produce nothing.
            for (Library locationLibrary : libraryLocations) {
                if (locationLibrary.getKeyUuid().equals(keyUUID)) {
                    String path = getManifestFilePath(repoName, locationLibrary.getLocations());
                    if (StringUtils.isNotBlank(path)) {
                        AnnotationDto annotation = new AnnotationDto();
                        String cvssSeverity = AlertUtils.getVulnerabilityAlertSeverity(vulnerabilityAlert, CvssDisplayMode.VER_3_0);
                        // Locale.ROOT keeps upper-casing independent of the server locale; for
                        // example, a Turkish default locale would otherwise change how "i" is
                        // upper-cased.
                        annotation.setSeverity(cvssSeverity.toUpperCase(Locale.ROOT));
                        annotation.setPath(path);

                        annotation.setExternalId(vulnerabilityAlert.getName());

                        String detailsString = getDetailsString(libHierarchies, keyUUID, alert);
                        annotation.setDetails(detailsString);

                        String cveName = vulnerabilityAlert.getName();
                        String libraryName;
                        // The display name is the file name if set, otherwise the library name
                        // unless it is blank or the literal text "null", otherwise the artifact
                        // id.
                        if (StringUtils.isNotBlank(library.getFilename())) {
                            libraryName = library.getFilename();
                        } else if (StringUtils.isNotBlank(library.getName()) && !"null".equals(library.getName())) {
                            libraryName = library.getName();
                        } else {
                            libraryName = library.getArtifactId();
                        }

                        annotation.setSummary(libraryName + " - " + cveName);
                        // The external id joins library and vulnerability name with a dash; for
                        // example, "a.jar" and "CVE-1" give "a.jar-CVE-1".
                        annotation.setExternalId(libraryName + "-" + cveName);
                        annotation.setLink(commitUrl);

                        annotations.add(annotation);
                    }
                }
            }
        }
        return annotations;
    }

    // LibraryUtils fills the tree for the key UUID. A tree of one entry is reported as direct.
    // Otherwise the last entry is treated as the root, so a tree of three libraries names the
    // third one with its version. A non-blank top-fix resolution is then appended as a suggested
    // fix.
    private String getDetailsString(List<Library> hierarchy, String keyUUID, Alert alert) {
        ArrayList<Library> tree = new ArrayList<>();
        LibraryUtils.getDependencyTree(hierarchy, keyUUID, tree);
        String details;
        if (tree.size() == 1) {
            details = "Direct vulnerability.";
        } else {
            Library rootLibrary = tree.get(tree.size() - 1);
            details = String.format("Transitive vulnerability. Root library: %s-%s.", rootLibrary.getName(), rootLibrary.getVersionId());
        }

        if (alert.getVulnerabilityAlert().getTopFix() != null && StringUtils.isNotBlank(alert.getVulnerabilityAlert().getTopFix().getFixResolution())) {
            details += " Suggested fix:" + alert.getVulnerabilityAlert().getTopFix().getFixResolution();
        }
        return details;
    }

    // Only the first location's dependency file is used. Backslashes become forward slashes, and
    // the text after the last "/repoName/" is returned. For example, "C:\w\my-repo\sub\pom.xml"
    // with "my-repo" gives "sub/pom.xml", and "/x/my-repo/a/my-repo/pom.xml" gives "pom.xml".
    // Without that segment the result is null.
    private String getManifestFilePath(String repoName, List<Location> locations) {
        if (locations == null || locations.size() == 0) { return null; }
        String path = null;
        Location location = locations.get(0);
        String fullPath = location.getDependencyFile();
        if (fullPath != null) {
            fullPath = fullPath.replace("\\", "/");
            String patternToSearch = "/" + repoName + "/";
            int index = fullPath.lastIndexOf(patternToSearch);
            if (index != -1) {
                path = fullPath.substring(index + patternToSearch.length());
            }
        }
        return path;
    }


    // The workspace UUID is used as the reporter filter when the workspace lookup provides one.
    // Otherwise null is passed and a warning is logged. Each returned issue body is searched for
    // the type tag pair, and only issues whose trimmed tag text equals the requested type,
    // ignoring case, are mapped and returned.
    private List<Issue> getIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String type) {
        String workspace = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        String reporterUuid = null;
        BbcWorkspaceDto workspaceDto = this.connector.getWorkspace(logContext, scmToken, workspace);
        if (workspaceDto != null && workspaceDto.getUuid() != null) {
            reporterUuid = workspaceDto.getUuid();
        } else {
            logger.warn(logContext, "Could not derive reporterUuid from workspace: " + workspace);
        }

        List<Issue> issues = new ArrayList<>();
        List<BbcIssueDto> issueDtos = this.connector.getIssues(logContext, scmToken, workspace, repoName, reporterUuid);
        if (issueDtos != null) {
            for (BbcIssueDto issueDto : issueDtos) {
                String issueBody = issueDto.getContent().getRaw();
                Matcher matcher = ISSUE_TYPE_COMMENT_PATTERN.matcher(issueBody);
                // Issues with no type tag pair in their body are skipped, whatever their content.
                if (matcher.find()) {
                    String issueType = matcher.group(1).trim();
                    if (type.equalsIgnoreCase(issueType)) {
                        Issue issue = DtoMapperHandler.getModel(issueDto, Issue.class);
                        if (issue != null) { issues.add(issue);}
                    }
                }
            }
        }
        return issues;
    }

    // Only a FAILED status, in any case, is replaced by the level from repository settings.
    // SUCCESSFUL, INPROGRESS and other values pass through unchanged. For example, a failed
    // license run with failLicenseBuilds off becomes SUCCESSFUL.
    private String decideConclusion(String conclusion, CheckRunMarkdownType checkRunType, RepositorySettings repoSettings)  {
        String updatedConclusion = conclusion;
        if (conclusion.equalsIgnoreCase(COMMIT_STATUS_FAILED))  {
            updatedConclusion = getUserConclusionLevel(checkRunType, repoSettings);
            if (StringUtils.isBlank(updatedConclusion)) {
                updatedConclusion = conclusion;
            }
        }
        return updatedConclusion;
    }

    // Settings that are not BbcRepositorySettings always give FAILED. Otherwise the flag is chosen
    // by check kind: license uses isFailLicenseBuilds, IaC uses isFailIacBuilds, and every other
    // kind uses isFailBuilds. A false flag yields SUCCESSFUL.
    protected String getUserConclusionLevel(CheckRunMarkdownType checkRunType, RepositorySettings repoSettings) {
        boolean failBuilds;
        String conclusion = COMMIT_STATUS_FAILED;
        if (repoSettings instanceof BbcRepositorySettings) {
            if (checkRunType instanceof LicenseCheckRunType) {
                failBuilds = ((BbcRepositorySettings) repoSettings).getBuildSettings().isFailLicenseBuilds();
            } else if (checkRunType instanceof IaCViolationCheckRunType) {
                failBuilds = ((BbcRepositorySettings) repoSettings).getBuildSettings().isFailIacBuilds();
            } else {
                failBuilds = ((BbcRepositorySettings) repoSettings).getBuildSettings().isFailBuilds();
            }
            if (!failBuilds) {
                conclusion = COMMIT_STATUS_SUCCESS;
            }
        }
        return conclusion;
    }
}
