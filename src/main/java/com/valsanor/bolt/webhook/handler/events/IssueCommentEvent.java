/*
 * Handles comment events on issues and pull requests that carry a finding command.
 * shouldHandleEvent filters each event and caches the installation's identifiers, access token and
 * integration settings in fields. handleEvent then parses and runs the command using those cached
 * values, so the two must be called in that order on the same instance. Processing checks feature
 * flags, repository settings and the finding's state, posts an in-progress reply, then hands the
 * work to the command helper, which updates that reply. Failures before the reply are only logged;
 * failures after it turn the reply into an error comment.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.MendCommentCommandHelper;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.sast.MendCommandData;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.SastIssueSettings;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;

public class IssueCommentEvent extends GhEvent {
    /**
     * Upper bound on the built suppression reason's character count: a reason of exactly 65536
     * characters is accepted, while one of 65537 is rejected with a too-long reply.
     */
    public static final int MAX_SUPPRESSION_REASON_LENGTH = 65536;
    private final SastManager sastManager;
    private final MendCommentCommandHelper mendCommentHelper;
    /**
     * Set by shouldHandleEvent and read by handleEvent. One event's values stay in these three
     * fields until the next shouldHandleEvent call overwrites them.
     */
    private LorleRixIdentifiers wsIdentifiers;
    private String ghAccessToken;
    private IntegrationSettings integrationSettings;

    /**
     * Each helper call below receives this sastManager as an argument.
     */
    public IssueCommentEvent(IocContainer ioc) {
        super(ioc);
        wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        scanManager = new ScanManager(ioc);
        sastManager = new SastManager(ioc);
        mendCommentHelper = new MendCommentCommandHelper(ioc);
    }

    /**
     * Checks if payload is valid and mend command is present in the comment.
     *
     * @param logContext payload context
     * @param payload    payload of the event
     * @return bool value if should process event
     */
    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        // A payload of another model type fails this cast with ClassCastException. A null payload
        // passes the cast and is rejected just below.
        IssueCommentPayload commentPayload = (IssueCommentPayload) payload;

        // Validate payload
        if (commentPayload == null) {
            logger.error(logContext, "Issue Comment event payload is empty");
            return false;
        } else if (commentPayload.getInstallationId() == null) {
            logger.error(logContext, "Installation ID is empty");
            return false;
        }

        // Runs before the command check so that every later log line carries the installation,
        // owner and repository. It needs the payload's repository and its account to be present.
        updateLogContext(logContext, commentPayload);

        // Early exit on misformed mend command comment
        if (!MendCommentCommandHelper.isMendCommandCandidate(commentPayload)) {
            return false;
        }

        // Validate installation and config
        String ghInstallId = commentPayload.getInstallation().getId();
        wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
            LorleRixIdentifiersParameters.byInstallationId(ghInstallId));
        // Rejects a missing identifier record, a multi-org error state, or any registration status
        // other than SUCCESS.
        if (wsIdentifiers == null || MultiOrgMode.ERROR == wsIdentifiers.getMultiOrgMode()
            || RegistrationStatus.SUCCESS != wsIdentifiers.getRegistrationStatus()) {
            logger.info(logContext, "Installation " + ghInstallId + " does not exist or registration process has not ended"
                + " - skipping comment event");
            return false;
        }

        // The settings lookup below needs this token. Both values are kept in fields for later use
        // by processMendCommand.
        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId,
            wsIdentifiers.getScmAppId(), wsIdentifiers.getScmSecretName());
        integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken,
            commentPayload.getScmRepoBranchIdentifiers(), null);

        // Early exit according to repository settings
        if (!MendCommentCommandHelper.shouldProcessIssueComment(commentPayload.getComment().getBody(),
            MendCommentCommandHelper.isPullRequestComment(commentPayload),
            integrationSettings.getRepositorySettings().getIssueSettingsSAST())) {
            return false;
        }

        // Validate mend integration enabled
        String wssUrl = wsIdentifiers.getWssUrl();
        String wssToken = wsIdentifiers.getServiceUserKey();
        String wssOrgToken = wsIdentifiers.getOrgToken();
        // Checked per organization using the URL, service user key and org token from the cached
        // identifiers.
        boolean isIntegrationEnabled = orgManager.isIntegrationEnabled(logContext, wssUrl, wssToken, wssOrgToken);
        if (!isIntegrationEnabled) {
            logger.info(logContext, "Comment hook blocked because Mend integration is disabled for the organization");
            return false;
        }

        // Last gates: the settings' own stop flag, then the repository ignore rules from global
        // settings. True is returned only when every check above has passed.
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        return !shouldIgnoreRepository(logContext, commentPayload.getRepository(),
            integrationSettings.getGlobalSettings());
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        IssueCommentPayload commentPayload = (IssueCommentPayload) payload;
        // Relies on ghAccessToken and wsIdentifiers cached by the preceding shouldHandleEvent call
        // for this payload.
        processMendCommand(logContext, commentPayload, ghAccessToken, wsIdentifiers);
    }

    private void updateLogContext(ScmLogContext logContext, IssueCommentPayload commentPayload) {
        logContext.setInstallationId(commentPayload.getInstallationId());
        logContext.setOwner(commentPayload.getRepository().getAccount().getName());
        logContext.setRepo(commentPayload.getRepository().getName());
    }

    private void processMendCommand(ScmLogContext logContext, IssueCommentPayload commentPayload, String ghAccessToken,
                                    LorleRixIdentifiers wsIdentifiers) {
        logger.info(logContext, "Processing Mend comment command");

        // Parsing depends on the repository's suppression and issue settings. An empty result ends
        // processing with only a log entry and no reply on the issue.
        Optional<MendCommandData> mendCommandOpt = parseMendCommand(commentPayload);
        if (mendCommandOpt.isEmpty()) {
            logger.error(logContext, "Failed to parse Mend comment command");
            return;
        }

        // Validate PRECHECKs
        MendCommandData mendCommand = mendCommandOpt.get();

        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            return;
        }

        // Only remediation also requires the RepoCommentActions feature on the SAST side; other
        // command types skip this check.
        if (mendCommand.isRemediateCommand() && !sastManager.isFeatureActive(logContext, connectionData,
            "RepoCommentActions")) {
            logger.warn(logContext, "Repo comment actions feature is disabled; ignoring remediate command");
            return;
        }

        String suppressionsConfig = integrationSettings.getRepositorySettings().getSASTSettings()
            .getFindingSuppressions();
        // Calling equalsIgnoreCase on the literal keeps a null setting from throwing. Any value
        // other than disabled, in any letter case, lets suppression commands through.
        if ("disabled".equalsIgnoreCase(suppressionsConfig) &&
            mendCommand.isSuppressionCommand()){
            logger.warn(logContext, "Finding suppressions are disabled for this repository");
            return;
        }

        Optional<SastFinding> findingOpt = sastManager.getFinding(logContext, connectionData,
            mendCommand.getFindingSnapshotId());
        if (findingOpt.isEmpty()) {
            logger.warn(logContext, String.format("Failed to retrieve SAST finding with snapshotId: %s",
                mendCommand.getFindingSnapshotId()));
            return;
        }

        SastFinding finding = findingOpt.get();
        SastIssueSettings issueSettings = integrationSettings.getRepositorySettings().getIssueSettingsSAST();

        // An already suppressed finding blocks every command except refresh.
        if (finding.isSuppressed() && !mendCommand.isRefreshCommand()) {
            logger.warn(logContext, String.format("Finding %s is already suppressed", finding.getId()));
            return;
        }

        // Suppression commands are also refused while a request is pending or after one has been
        // rejected.
        if (mendCommand.isSuppressionCommand() && (finding.isSuppressionRequested() || finding.isSuppressionRejected())) {
            logger.warn(logContext, String.format("Finding %s has pending/rejected suppression request", finding.getId()));
            return;
        }

        // A comment command is refused only when the comment is not on an issue and
        // issue-per-finding is also off; either condition alone is enough to allow it.
        if (mendCommand.isCommentCommand() &&
            !MendCommentCommandHelper.isIssueComment(commentPayload) && !issueSettings.isIssuePerFinding()) {
            logger.warn(logContext, "Commenting findings is only allowed for issue per finding");
            return;
        }

        // Refresh is stricter than comment and needs both an issue comment and issue-per-finding.
        // For example, an issue comment with issue-per-finding off passes the comment check above
        // but is refused here.
        if (mendCommand.isRefreshCommand() &&
            (!MendCommentCommandHelper.isIssueComment(commentPayload) || !issueSettings.isIssuePerFinding())) {
            logger.warn(logContext, "Refreshing findings is only allowed for issue per finding");
            return;
        }

        // Add initial comment to the issue
        CommentPublishModel inProgressCommentMarkdown = new CommentPublishModel(
            CommentMarkdownType.SAST_IN_PROGRESS_COMMENT, logContext.getLogContext());
        // The payload's issue number is used whatever the comment kind. The returned reply id is
        // passed to every handler below, so each one can replace the in-progress text with its
        // result.
        String commentId = scmService.createIssueComment(logContext, ghAccessToken,
            commentPayload.getScmRepoBranchIdentifiers(), commentPayload.getIssue().getNumber().toString(),
            inProgressCommentMarkdown);
        // ObjectUtils.isEmpty treats both null and an empty id as failure. Without an id there is
        // no reply to update, so processing stops.
        if (ObjectUtils.isEmpty(commentId) ) {
            logger.error(logContext, "Failed to create in-progress comment for Mend comment command");
            return;
        }

        // Any exception from here on is caught and turns the in-progress reply into a generic
        // error comment.
        try {
            // Handle remediate command
            if (mendCommand.isRemediateCommand()) {
                // The target branch is resolved before the remediation handler runs. The return
                // keeps remediation out of the suppression and comment path below.
                ScmRepoBranchIdentifiers remediationRepoIdentifiers =
                    mendCommentHelper.resolveRemediationBranch(logContext, ghAccessToken, commentPayload);
                mendCommentHelper.handleRemediation(logContext, sastManager, ghAccessToken, remediationRepoIdentifiers,
                    connectionData, finding, mendCommand, commentId);
                return;
            }

            // Handle refresh command
            if (mendCommand.isRefreshCommand()) {
                // Receives the full repository settings and identifiers so the helper can rebuild
                // the finding's issue.
                mendCommentHelper.handleRefresh(logContext, sastManager, ghAccessToken, commentPayload,
                    connectionData, finding, integrationSettings.getRepositorySettings(), wsIdentifiers,
                    commentId);
                return;
            }

            // Prepare suppression or plain comment according to command type
            SastFindingDataInput input = SastFindingDataInput.builder()
                .findingId(finding.getId())
                .scanId(finding.getScanId())
                .projectId(finding.getProjectId())
                .build();

            // The length check below runs for every remaining command type, including plain
            // comment commands.
            String suppressionReason = MendCommentCommandHelper.getMendSuppressionReason(
                commentPayload.getSender(), mendCommand);

            // A too-long reason replaces the in-progress reply with a specific error and returns
            // before any handler is called.
            if (suppressionReason.length() > MAX_SUPPRESSION_REASON_LENGTH){
                logger.info(logContext, String.format("Validation error for suppression request of finding %s: " +
                    "optional comment too long", finding.getId()));
                CommentPublishModel errorCommentMarkdown = new CommentPublishModel(
                    CommentMarkdownType.SAST_ERROR_TOO_LONG_COMMENT, logContext.getLogContext());
                scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(),
                    commentId, errorCommentMarkdown);
                return;
            }

            if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION_REQUEST) {
                boolean issuePerFindingComment = MendCommentCommandHelper.isIssueComment(commentPayload)
                    && issueSettings.isIssuePerFinding();
                // The issue number is forwarded only for an issue-per-finding issue comment whose
                // number is present. A pull request comment, for example, yields null here and a
                // false issuePerFindingComment.
                String issueId = issuePerFindingComment && commentPayload.getIssue() != null
                    && commentPayload.getIssue().getNumber() != null
                    ? commentPayload.getIssue().getNumber().toString() : null;
                // A suppression request also carries the cached admin email and the sender, in
                // addition to the reason and finding data.
                mendCommentHelper.handleSuppressionRequest(logContext, sastManager, ghAccessToken,
                    commentPayload.getScmRepoBranchIdentifiers(), wsIdentifiers,
                    wsIdentifiers.getAdminEmail(), connectionData, commentPayload.getSender(),
                    finding, input, suppressionReason, issueId, issuePerFindingComment, commentId);
            } else if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION) {
                // Unlike the request branch, a direct suppression gets neither the identifiers nor
                // an issue id.
                mendCommentHelper.handleSuppression(logContext, sastManager, ghAccessToken,
                    commentPayload.getScmRepoBranchIdentifiers(), connectionData, finding, input,
                    suppressionReason, commentId);
            } else if (mendCommand.getType() == MendCommandData.CommandType.COMMENT) {
                boolean isSuccess = mendCommentHelper.handleComment(logContext, sastManager, ghAccessToken,
                    commentPayload.getScmRepoBranchIdentifiers(), connectionData, finding, commentPayload.getSender(),
                    mendCommand.getComment(), commentId);
                // Update issue body accordingly to updateOnInteraction
                if (isSuccess && issueSettings.isUpdateOnInteraction()
                    && MendCommentCommandHelper.isIssueComment(commentPayload) &&
                    issueSettings.isIssuePerFinding()) {
                    // The issue is refreshed only after a successful comment, with
                    // update-on-interaction on, on an issue comment, and with issue-per-finding
                    // enabled.
                    mendCommentHelper.refreshIssueOnInteraction(logContext, sastManager, ghAccessToken,
                        commentPayload, connectionData, finding, integrationSettings.getRepositorySettings(),
                        wsIdentifiers);
                }
            }
        } catch (Exception ex) {
            logger.error(logContext, "Error occurred while processing Mend comment command for finding", ex);
            // Overwrites whatever the in-progress reply holds with the generic error text, using
            // the same reply id.
            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(
                CommentMarkdownType.SAST_ERROR_COMMENT, logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(),
                commentId, errorCommentMarkdown);
        }
    }

    /**
     * Reads the integrationSettings cached by shouldHandleEvent, so calling this before that field
     * is set fails with a NullPointerException. The issue body is passed alongside the comment
     * body.
     */
    private Optional<MendCommandData> parseMendCommand(IssueCommentPayload commentPayload) {
        String findingSuppressions = integrationSettings.getRepositorySettings().getSASTSettings()
            .getFindingSuppressions();
        SastIssueSettings issueSettings = integrationSettings.getRepositorySettings().getIssueSettingsSAST();

        return MendCommentCommandHelper.parseIssueMendCommand(commentPayload.getComment().getBody(),
            commentPayload.getIssue().getBody(), MendCommentCommandHelper.isPullRequestComment(commentPayload),
            findingSuppressions, issueSettings);
    }
}
