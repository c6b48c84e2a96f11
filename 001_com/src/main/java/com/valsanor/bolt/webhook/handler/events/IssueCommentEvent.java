/*
 * Reacts to newly created issue or pull request comments whose first line is a slash command, and
 * either adds a note to a static-analysis finding or suppresses it, directly or through a
 * suppression request. shouldHandleEvent runs cheap syntax checks on the comment first. It then
 * resolves the installation's identifiers, checks that the integration is switched on, fetches an
 * installation access token and loads the repository's integration settings, storing these results
 * in fields. handleEvent must therefore run after a successful shouldHandleEvent on the same
 * instance, because processMendCommand and the parsers read those fields. Processing parses the
 * command, loads the finding, applies guard rules, posts an in-progress reply comment and then
 * edits that same reply into a success or error message.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.SastFindingCommentPublishModel;
import com.valsanor.bolt.model.sast.MendCommandData;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.SASTSettings;
import com.valsanor.bolt.model.settings.repo.SastIssueSettings;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.bolt.webhook.handler.WebhookHandlerModule;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Commands are recognised only from the first line of the comment body, split on whitespace; the
 * rest of the body is ignored.
 */
public class IssueCommentEvent extends GhEvent{

    private final SastManager sastManager;
    /**
     * Set by shouldHandleEvent from the installation id lookup; handleEvent passes it on without
     * repeating the lookup.
     */
    private LorleRixIdentifiers wsIdentifiers;
    /**
     * Installation access token, obtained in shouldHandleEvent only after the enablement check
     * passes; every reply comment created or edited later uses it.
     */
    private String ghAccessToken;
    /**
     * Repository settings loaded in shouldHandleEvent; the parsers, guards and branch logic read
     * the suppression mode and issue layout from here, so they throw a NullPointerException if run
     * before it is set.
     */
    private IntegrationSettings integrationSettings;

    /**
     * Scan and SAST managers are built anew from the container on each construction, while the
     * identifiers service is fetched from the container.
     */
    public IssueCommentEvent(IocContainer ioc) {
        super(ioc);

        this.wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        this.scanManager = new ScanManager(ioc);
        this.sastManager = new SastManager(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        // Unchecked cast: a payload of another model type fails here with ClassCastException
        // rather than returning false.
        IssueCommentPayload commentPayload = (IssueCommentPayload) payload;

        if (commentPayload == null) {
            logger.error(logContext, "Issue Comment event payload is empty");
            return false;
        }

        // Done before the command check so that every later log line, including skip messages,
        // carries installation, owner and repository.
        updateLogContext(logContext, commentPayload);

        // Syntax is checked before any remote call, so ordinary comments cost no lookups.
        if (!shouldProcessMendCommand(commentPayload)) {
            return false;
        }

        String ghInstallId = commentPayload.getInstallation().getId();
        wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byInstallationId(ghInstallId));

        // Three skip cases: no identifiers for the installation, multi-org mode in ERROR, or a
        // registration status other than SUCCESS; all are logged at info level, not as errors.
        if (null == wsIdentifiers || wsIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR || RegistrationStatus.SUCCESS != wsIdentifiers.getRegistrationStatus()) {
            logger.info(logContext, "Installation " + ghInstallId + " does not exist or registration process has not ended - skipping comment event");
            return false;
        }

        String wssUrl = wsIdentifiers.getWssUrl();
        String wssToken = wsIdentifiers.getServiceUserKey();
        String wssOrgToken = wsIdentifiers.getOrgToken();

        // The organization-level switch is queried with the service user key, not the per-user key
        // used later for suppression requests.
        boolean isSwitchOn = orgManager.isIntegrationEnabled(logContext, wssUrl, wssToken, wssOrgToken);
        if (!isSwitchOn) {
            logger.info(logContext, "Comment hook blocked because Mend integration is disabled for the organization");
            return false;
        }

        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, wsIdentifiers.getScmAppId(), wsIdentifiers.getScmSecretName());
        // Settings are resolved with the fresh token and the repository and branch identifiers
        // from the payload; a stop-workflow flag ends handling without a log line.
        integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), null);

        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        // Repository ignore rules from the global settings are the last gate; only when none
        // applies does the event go on to handleEvent.
        boolean ignoreRepository = shouldIgnoreRepository(logContext, commentPayload.getRepository(), integrationSettings.getGlobalSettings());

        return !ignoreRepository;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        // Re-applies only the syntax check; the installation, switch and settings checks are not
        // repeated, and their results come from the fields set earlier.
        IssueCommentPayload commentPayload = (IssueCommentPayload) payload;

        if (shouldProcessMendCommand(commentPayload)) {
            processMendCommand(logContext, commentPayload, ghAccessToken, wsIdentifiers);
        }
    }

    private void updateLogContext(ScmLogContext logContext, IssueCommentPayload commentPayload) {
        logContext.setInstallationId(commentPayload.getInstallation().getId());
        logContext.setOwner(commentPayload.getRepository().getAccount().getName());
        logContext.setRepo(commentPayload.getRepository().getName());
    }

    private boolean shouldProcessMendCommand(IssueCommentPayload commentPayload) {
        // Only the CREATED action counts, so edited or deleted comments never trigger a command
        // even if they contain one.
        return WebhookHandlerModule.ActionTypes.CREATED.value().equals(commentPayload.getAction()) &&
                isBodyNotEmpty(commentPayload) &&
                hasBodyMendCommand(commentPayload);
    }

    /**
     * ObjectUtils.isEmpty treats null and the empty string as empty, so a missing comment or body
     * short-circuits before hasBodyMendCommand dereferences them.
     */
    private boolean isBodyNotEmpty(IssueCommentPayload commentPayload) {
        return !ObjectUtils.isEmpty(commentPayload.getComment()) &&
                !ObjectUtils.isEmpty(commentPayload.getComment().getBody());
    }

    private boolean hasBodyMendCommand(IssueCommentPayload commentPayload) {
        // Trimming first matters: a leading space would otherwise make split produce an empty
        // first token, and the prefix check at index 0 would fail.
        String commentBody = commentPayload.getComment().getBody().trim();
        String firstLine = commentBody.split("\\r?\\n")[0];

        // Example: "/mend comment needs review" gives four tokens and passes at the "comment"
        // branch; "/mend comment" alone has two tokens and is rejected, so a comment command
        // always carries text.
        String[] parts = firstLine.split("\\s+");

        if (parts.length < 3) {
            return false;
        }
        if (!"/mend".equals(parts[0])) {
            return false;
        }

        if ("comment".equals(parts[1])) {
            return true;
        }

        // Suppress commands need at least four tokens: the prefix, "code", "suppress" and a type
        // that SuppressionType.fromValue recognises.
        if (parts.length < 4) {
            return false;
        }

        boolean isSuppressionCommand = "code".equals(parts[1]) &&
                "suppress".equals(parts[2]) &&
                MendCommandData.SuppressionType.fromValue(parts[3]).isPresent();

        if (!isSuppressionCommand) {
            return false;
        }

        // In a pull request comment the fifth token must parse as a UUID; issue comments pass here
        // without one, and parseMendCodeSuppressCommand later decides by issue layout whether the
        // id must be in the comment or comes from the issue body.
        if (isPullRequestComment(commentPayload)) {
            return parts.length >= 5 && isValidUuid(parts[4]);
        }

        return true;
    }

    /**
     * Null or empty input returns false; otherwise the value is valid exactly when UUID.fromString
     * accepts it, and the exception signals rejection.
     */
    private boolean isValidUuid(String uuid) {
        if (ObjectUtils.isEmpty(uuid)) {
            return false;
        }
        try {
            UUID.fromString(uuid);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void processMendCommand(ScmLogContext logContext, IssueCommentPayload commentPayload,
                                    String ghAccessToken, LorleRixIdentifiers wsIdentifiers) {
        logger.info(logContext, "Processing Mend comment command");

        // Parsing applies settings-dependent rules that the syntax check did not, so a command
        // that passed shouldHandleEvent can still fail here, for example a suppress command
        // without an id in an issue-per-repo issue.
        Optional<MendCommandData> mendCommandOpt = parseMendCommand(commentPayload);
        if (mendCommandOpt.isEmpty()) {
            logger.error(logContext, "Failed to parse Mend comment command");
            return;
        }

        MendCommandData mendCommand = mendCommandOpt.get();

        // Connection data for the SAST API is derived from the installation identifiers; null
        // stops processing before any reply comment is posted.
        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            return;
        }

        String suppressionsConfig = integrationSettings.getRepositorySettings().getSASTSettings().getFindingSuppressions();

        // This check ignores case, while the parser compares "enabled" case-sensitively; comment
        // commands are still allowed when suppressions are disabled.
        if ("disabled".equalsIgnoreCase(suppressionsConfig) && mendCommand.isSuppressionCommand()) {
            logger.warn(logContext, "Finding suppressions are disabled for this repository");
            return;
        }

        // The id taken from the command or the issue body is looked up as a snapshot id; the
        // returned finding supplies its own id, scan and project.
        Optional<SastFinding> findingOpt = sastManager.getFinding(logContext, connectionData, mendCommand.getFindingSnapshotId());
        if (findingOpt.isEmpty()) {
            logger.warn(logContext, String.format("Failed to retrieve SAST finding with snapshotId: %s", mendCommand.getFindingSnapshotId()));
            return;
        }

        SastFinding finding = findingOpt.get();

        SastIssueSettings issueSettings = integrationSettings.getRepositorySettings().getIssueSettingsSAST();
        // get the finding from the latest scan when the issue is an update for a specific finding on the BASE branch
        if (isFindingOnBaseBranch(commentPayload, issueSettings)) {
            // Re-fetched by finding id rather than snapshot id, so the state checks below see the
            // finding as it stands in the latest scan, not the snapshot named in the issue.
            findingOpt = sastManager.getFindingFromLatestScan(logContext, connectionData, finding.getId());
            if (findingOpt.isEmpty()) {
                logger.warn(logContext, String.format("Failed to retrieve SAST finding from the latest scan: %s", mendCommand.getFindingSnapshotId()));
                return;
            }

            finding = findingOpt.get();
        }

        // Already-suppressed findings reject every command, including plain comments.
        if (finding.isSuppressed()) {
            logger.warn(logContext, String.format("Finding %s is already suppressed", finding.getId()));
            return;
        }

        // A pending or rejected request blocks further suppression commands but not comments.
        if (mendCommand.isSuppressionCommand() && (finding.isSuppressionRequested() || finding.isSuppressionRejected())) {
            logger.warn(logContext, String.format("Finding %s has pending/rejected suppression request", finding.getId()));
            return;
        }

        // In an issue comment, a comment command is accepted only when issues are created per
        // finding; pull request comments skip this rule.
        if (mendCommand.isCommentCommand() && !isIssueComment(commentPayload) && !issueSettings.isIssuePerFinding()) {
            logger.warn(logContext, "Commenting findings is only allowed for issue per finding");
            return;
        }

        // Posted before the action so the user sees a reply at once; its id is the handle the
        // outcome handlers edit, so without it nothing is attempted.
        CommentPublishModel inProgressCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_IN_PROGRESS_COMMENT, logContext.getLogContext());
        String commentId = scmService.createIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(),
                commentPayload.getIssue().getNumber().toString(), inProgressCommentMarkdown);

        if (ObjectUtils.isEmpty(commentId)) {
            logger.error(logContext, "Failed to create in-progress comment for Mend comment command");
            return;
        }

        // Exceptions from the handlers below end here and turn the in-progress reply into the
        // error message; exceptions thrown earlier in this method are not caught.
        try {
            SastFindingDataInput input = SastFindingDataInput.builder()
                    .findingId(finding.getId())
                    .scanId(finding.getScanId())
                    .projectId(finding.getProjectId())
                    .build();

            // Built for every command type, but only the two suppression handlers use it.
            String suppressionReason = getMendSuppressionReason(commentPayload.getSender(), mendCommand);

            // The parsers produce only these three types, so exactly one branch runs for any
            // parsed command.
            if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION_REQUEST) {
                handleSuppressionRequest(logContext, commentPayload, ghAccessToken, wsIdentifiers, finding, input, suppressionReason, commentId);
            } else if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION) {
                handleSuppression(logContext, commentPayload, ghAccessToken, connectionData, finding, input, suppressionReason, commentId);
            } else if (mendCommand.getType() == MendCommandData.CommandType.COMMENT) {
                handleComment(logContext, commentPayload, ghAccessToken, connectionData, finding, mendCommand, commentId);
            }
        } catch (Exception ex) {
            logger.error(logContext, "Error occurred while processing Mend comment command for finding", ex);

            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT, logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
        }
    }

    private void handleSuppressionRequest(ScmLogContext logContext, IssueCommentPayload commentPayload,
                                          String ghAccessToken, LorleRixIdentifiers wsIdentifiers, SastFinding finding,
                                          SastFindingDataInput input, String suppressionReason, String commentId) {
        logger.info(logContext, String.format("Creating suppression request for finding %s", finding.getId()));

        // Uses the user key and admin email from the identifiers, unlike direct suppression, which
        // goes through the connection data.
        String wssUrl = wsIdentifiers.getWssUrl();
        String userKey = wsIdentifiers.getUserKey();
        String userEmail = wsIdentifiers.getAdminEmail();

        // A missing sender or issue number becomes an empty string rather than null in the
        // request.
        String senderName = commentPayload.getSender() != null ? commentPayload.getSender().getName() : "";
        String branchType = getBranchType(commentPayload);
        String issueId = commentPayload.getIssue() != null && commentPayload.getIssue().getNumber() != null ?
                commentPayload.getIssue().getNumber().toString() : "";

        String result = sastManager.requestSuppressFinding(logContext, wssUrl, userEmail, userKey,
                branchType, input, senderName, suppressionReason,
                issueId);

        // Three outcomes: null means the call failed, "CREATED" means a new request was made, and
        // any other string is taken as the status of a request that already exists. Both
        // non-created cases end with the generic error reply.
        if (result == null) {
            logger.error(logContext, String.format("Failed to create suppression request for SAST finding %s via Mend comment command", finding.getId()));

            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT, logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
        } else if ("CREATED".equals(result)) {
            logger.info(logContext, String.format("Successfully created suppression request for SAST finding %s via Mend comment command", finding.getId()));

            SastFindingCommentPublishModel suppressionRequestCommentMarkdown = new SastFindingCommentPublishModel(CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_REQUEST_COMMENT, logContext.getLogContext());
            suppressionRequestCommentMarkdown.setFinding(finding);

            scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, suppressionRequestCommentMarkdown);
        } else {
            logger.info(logContext, String.format("Suppression request already exists with status %s for finding %s", result, finding.getId()));

            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT, logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
        }
    }

    private void handleSuppression(ScmLogContext logContext, IssueCommentPayload commentPayload,
                                  String ghAccessToken, SastConnectionData connectionData, SastFinding finding,
                                  SastFindingDataInput input, String suppressionReason, String commentId) {
        logger.info(logContext, String.format("Creating suppression for finding %s", finding.getId()));

        // A false result edits the reply into the error message, while exceptions go to the catch
        // in processMendCommand.
        boolean isSuccess = sastManager.suppressFinding(logContext, connectionData, input, suppressionReason);
        if (isSuccess) {
            logger.info(logContext, String.format("Successfully suppressed SAST finding %s via Mend comment command", finding.getId()));

            SastFindingCommentPublishModel suppressionCommentMarkdown = new SastFindingCommentPublishModel(CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_COMMENT, logContext.getLogContext());
            suppressionCommentMarkdown.setFinding(finding);

            scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, suppressionCommentMarkdown);
        } else {
            logger.error(logContext, String.format("Failed to suppress SAST finding %s via Mend comment command", finding.getId()));

            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT, logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
        }
    }

    private void handleComment(ScmLogContext logContext, IssueCommentPayload commentPayload,
                               String ghAccessToken, SastConnectionData connectionData, SastFinding finding,
                               MendCommandData mendCommand, String commentId) {
        logger.info(logContext, String.format("Adding comment to finding %s", finding.getId()));

        String senderName = commentPayload.getSender() != null ? commentPayload.getSender().getName() : "";
        // Uses the snapshot id of the finding held here, which after the base-branch re-fetch
        // belongs to the latest scan.
        boolean isSuccess = sastManager.commentFinding(logContext, connectionData, finding.getSnapshotId(),
                mendCommand.getComment(), senderName);
        if (isSuccess) {
            logger.info(logContext, String.format("Successfully added comment to SAST finding %s via Mend comment command", finding.getId()));

            SastFindingCommentPublishModel successCommentMarkdown = new SastFindingCommentPublishModel(CommentMarkdownType.SAST_SUCCESS_COMMENT, logContext.getLogContext());
            successCommentMarkdown.setFinding(finding);

            scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, successCommentMarkdown);
        } else {
            logger.error(logContext, String.format("Failed to add comment to SAST finding %s via Mend comment command", finding.getId()));

            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT, logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
        }
    }

    /**
     * Pull request comments are always FEATURE; issue comments are BASE when isFindingOnBaseBranch
     * says so. For example, a comment on an issue-per-repo issue gives BASE.
     */
    private String getBranchType(IssueCommentPayload commentPayload) {
        SastIssueSettings issueSettings = integrationSettings.getRepositorySettings().getIssueSettingsSAST();
        if (!isPullRequestComment(commentPayload) && isFindingOnBaseBranch(commentPayload, issueSettings)) {
            return "BASE";
        } else {
            return "FEATURE";
        }
    }

    /**
     * A comment belongs to a pull request when its issue carries a pull request reference; a
     * missing issue counts as an issue comment.
     */
    private boolean isPullRequestComment(IssueCommentPayload commentPayload) {
        return commentPayload.getIssue() != null && commentPayload.getIssue().getPullRequest() != null;
    }

    private boolean isIssueComment(IssueCommentPayload commentPayload) {
        return !isPullRequestComment(commentPayload);
    }

    /**
     * Pull request comments always return false; for issue comments, per-repo layout means true
     * and per-finding layout checks the branch names in the issue title.
     */
    private boolean isFindingOnBaseBranch(IssueCommentPayload commentPayload, SastIssueSettings issueSettings) {
        if (isIssueComment(commentPayload)) {
            // single issue per repo assumes findings are on the base branch
            if (issueSettings.isIssuePerRepo()) {
                return true;
            }
            // get the branch(es) portion of the title when issue is per finding
            else if (issueSettings.isIssuePerFinding() && commentPayload.getIssue() != null) {
                // True when any branch parsed from the title is a base branch under the repository
                // SAST settings, given the repository default branch. A title naming only a
                // feature branch gives false, so the finding stays as fetched by snapshot.
                List<String> branches = IssueUtils.getSastFindingIssueBranchNames(commentPayload.getIssue().getTitle());
                String defaultBranch = commentPayload.getRepository().getDefaultBranch();
                SASTSettings settings = integrationSettings.getRepositorySettings().getSASTSettings();

                return branches.stream().anyMatch(branch -> settings.isBaseBranch(defaultBranch, branch));
            }
        }

        // Also reached for issue comments when neither the per-repo nor the per-finding layout is
        // set.
        return false;
    }

    /**
     * Repeats the tokenisation from hasBodyMendCommand so that both agree on the tokens; only the
     * first line of the trimmed body is used.
     */
    private Optional<MendCommandData> parseMendCommand(IssueCommentPayload commentPayload) {
        String commentBody = commentPayload.getComment().getBody().trim();
        String firstLine = commentBody.split("\\r?\\n")[0];

        String[] parts = firstLine.split("\\s+");

        if (parts.length < 3 || !"/mend".equals(parts[0])) {
            return Optional.empty();
        }

        if ("comment".equals(parts[1])) {
            return parseMendCommentCommand(commentPayload, parts);
        }

        if ("code".equals(parts[1])) {
            return parseMendCodeSuppressCommand(commentPayload, parts);
        }

        return Optional.empty();
    }

    private Optional<MendCommandData> parseMendCommentCommand(IssueCommentPayload commentPayload, String[] parts) {
        // The finding id always comes from the issue body, even when the command is written in a
        // pull request comment.
        String findingId = IssueUtils.getFindingSnapshotIdFromIssueBody(commentPayload.getIssue().getBody());
        if (!isValidUuid(findingId)) {
            return Optional.empty();
        }

        // Everything after "comment" is rejoined with single spaces, so runs of spaces or tabs
        // collapse and later lines of the body are dropped; "/mend comment  fix   later" gives
        // "fix later".
        String commentContent = String.join(" ", Arrays.copyOfRange(parts, 2, parts.length));

        if (commentContent.trim().isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new MendCommandData(MendCommandData.CommandType.COMMENT, null, findingId, commentContent));
    }

    private Optional<MendCommandData> parseMendCodeSuppressCommand(IssueCommentPayload commentPayload, String[] parts) {
        if (parts.length < 4 || !"suppress".equals(parts[2])) {
            return Optional.empty();
        }

        String suppressionTypeValue = parts[3];
        Optional<MendCommandData.SuppressionType> suppressionTypeOpt = MendCommandData.SuppressionType.fromValue(suppressionTypeValue);
        if (suppressionTypeOpt.isEmpty()) {
            return Optional.empty();
        }

        MendCommandData.SuppressionType suppressionType = suppressionTypeOpt.get();

        // "enabled" suppressions setting suppresses directly, anything else creates a suppression request
        String suppressionsConfig = integrationSettings.getRepositorySettings().getSASTSettings().getFindingSuppressions();

        // The comparison is case-sensitive, so "Enabled" produces a request, whereas the
        // "disabled" check in processMendCommand ignores case.
        MendCommandData.CommandType actualCommandType =
                "enabled".equals(suppressionsConfig) ? MendCommandData.CommandType.SUPPRESSION :
                        MendCommandData.CommandType.SUPPRESSION_REQUEST;

        SastIssueSettings issueSettings = integrationSettings.getRepositorySettings().getIssueSettingsSAST();

        // Per-repo issues and pull request comments must name the finding in the fifth token,
        // checked first for presence and then as a UUID.
        if (issueSettings.isIssuePerRepo() || isPullRequestComment(commentPayload)) {
            if (parts.length < 5) {
                return Optional.empty();
            }

            String findingId = parts[4];
            if (!isValidUuid(findingId)) {
                return Optional.empty();
            }

            String optionalComment = "";
            if (parts.length > 5) {
                // Example: "/mend code suppress <type> <uuid> only in tests" gives the comment
                // "only in tests"; with exactly five tokens the comment stays empty.
                optionalComment = String.join(" ", Arrays.copyOfRange(parts, 5, parts.length));
            }

            return Optional.of(new MendCommandData(actualCommandType, suppressionType, findingId, optionalComment));
        }

        if (issueSettings.isIssuePerFinding()) {
            // Per-finding issues read the id from the issue body, so every token after the type is
            // comment text.
            String findingId = IssueUtils.getFindingSnapshotIdFromIssueBody(commentPayload.getIssue().getBody());
            if (!isValidUuid(findingId)) {
                return Optional.empty();
            }

            String optionalComment = "";
            if (parts.length > 4) {
                optionalComment = String.join(" ", Arrays.copyOfRange(parts, 4, parts.length));
            }

            return Optional.of(new MendCommandData(actualCommandType, suppressionType, findingId, optionalComment));
        }

        // When neither layout is set, no command is produced and processMendCommand logs a parse
        // failure.
        return Optional.empty();
    }

    /**
     * Builds the reason from a verb, an optional type phrase, an optional sender and an optional
     * comment. Example: SUPPRESSION with FALSE_POSITIVE, sender "<name>" and comment "test data"
     * gives "Suppressed as false positive by <name>: test data"; any other command type starts
     * with "Suppression requested".
     */
    private String getMendSuppressionReason(Account sender, MendCommandData mendCommand) {
        StringBuilder reason = new StringBuilder();

        if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION) {
            reason.append("Suppressed");
        } else {
            reason.append("Suppression requested");
        }

        MendCommandData.SuppressionType suppressionType = mendCommand.getSuppressionType();
        // Suppression types other than these two add no phrase.
        if (suppressionType != null) {
            if (suppressionType == MendCommandData.SuppressionType.FALSE_POSITIVE) {
                reason.append(" as false positive");
            } else if (suppressionType == MendCommandData.SuppressionType.ACCEPTABLE_RISK) {
                reason.append(" as acceptable risk");
            }
        }

        // A sender whose name is null still appends " by null", since String.format prints null as
        // text.
        if (sender != null) {
            reason.append(String.format(" by %s", sender.getName()));
        }

        String optionalComment = mendCommand.getComment();
        if (!ObjectUtils.isEmpty(optionalComment)) {
            reason.append(": ").append(optionalComment);
        }

        return reason.toString();
    }
}
