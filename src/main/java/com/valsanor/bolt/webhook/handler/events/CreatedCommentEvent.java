/*
 * Handles comment-created webhook events whose body holds a Mend command, and runs that command
 * against a SAST finding. shouldHandleEvent gates the event and, along the way, stores the
 * installation identifiers, access token and integration settings in instance fields. handleEvent
 * and the private methods then read those fields, so shouldHandleEvent must run first on the same
 * instance. processMendCommand checks the command against settings and the finding's state, posts
 * an in-progress comment, and hands remediation or suppression to MendCommentCommandHelper, which
 * receives that comment's id.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.MendCommentCommandHelper;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.sast.MendCommandData;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.webhook.handler.WebhookHandlerModule;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;

public class CreatedCommentEvent extends GhEvent {

    /**
     * Upper bound, in characters, on the built suppression reason; a 65537-character reason is
     * rejected, while one of exactly 65536 passes.
     */
    public static final int MAX_SUPPRESSION_REASON_LENGTH = 65536;

    private final SastManager sastManager;
    private final MendCommentCommandHelper mendCommentHelper;
    /**
     * This field and the two below are filled by shouldHandleEvent and read later by handleEvent
     * and parseMendCommand; they stay null if the gate returns before reaching them.
     */
    private LorleRixIdentifiers wsIdentifiers;
    private String ghAccessToken;
    private IntegrationSettings integrationSettings;

    public CreatedCommentEvent(IocContainer ioc) {
        super(ioc);
        // These fields are not declared in this class, so they come from GhEvent; the scan manager
        // is assigned but not used here.
        wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        scanManager = new ScanManager(ioc);
        sastManager = new SastManager(ioc);
        mendCommentHelper = new MendCommentCommandHelper(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        // The cast comes before the null check, which is fine because casting null yields null.
        CommentPayload commentPayload = (CommentPayload) payload;
        if (commentPayload == null) {
            logger.error(logContext, "Pull request review comment event payload is empty");
            return false;
        }

        // Runs before the command check, so installation, repository and account must be present
        // even on comments that carry no Mend command.
        updateLogContext(logContext, commentPayload);
        if (shouldProcessMendCommand(commentPayload)) {
            String ghInstallId = commentPayload.getInstallation().getId();
            wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byInstallationId(ghInstallId));
            // Rejects three cases alike: no identifiers for the installation, an ERROR multi-org
            // mode, or a registration status other than SUCCESS.
            if (wsIdentifiers == null || wsIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR || RegistrationStatus.SUCCESS != wsIdentifiers.getRegistrationStatus()) {
                logger.info(logContext, "Installation " + ghInstallId
                        + " does not exist or registration process has not ended - skipping comment event");
                return false;
            }
            String wssUrl = wsIdentifiers.getWssUrl();
            String wssToken = wsIdentifiers.getServiceUserKey();
            String wssOrgToken = wsIdentifiers.getOrgToken();
            if (!orgManager.isIntegrationEnabled(logContext, wssUrl, wssToken, wssOrgToken)) {
                logger.info(logContext, "Comment hook blocked because Mend integration is disabled for the organization");
                return false;
            }

            // The installation token is used both to load the settings here and later to post and
            // update the pull request comment.
            ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, wsIdentifiers.getScmAppId(),
                    wsIdentifiers.getScmSecretName());
            integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken,
                    commentPayload.getScmRepoBranchIdentifiers(), null);
            // When the settings ask to stop, the event is dropped without the repository ignore
            // check.
            if (integrationSettings.shouldStopWorkFlow()) {
                return false;
            }
            // Accepts the event only when the repository is not ignored by the global settings.
            return !shouldIgnoreRepository(logContext, commentPayload.getRepository(), integrationSettings.getGlobalSettings());
        } else {
            return false;
        }
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        CommentPayload commentPayload = (CommentPayload) payload;
        // Repeats the gate from shouldHandleEvent, so payloads without a created Mend command
        // never reach the stored token and identifiers.
        if( shouldProcessMendCommand(commentPayload)){
            processMendCommand( logContext, commentPayload, ghAccessToken, wsIdentifiers);
        }
    }

    private void updateLogContext(ScmLogContext logContext, CommentPayload commentPayload) {
        logContext.setInstallationId(commentPayload.getInstallation().getId());
        logContext.setOwner(commentPayload.getRepository().getAccount().getName());
        logContext.setRepo(commentPayload.getRepository().getName());
    }

    private boolean shouldProcessMendCommand(CommentPayload commentPayload) {
        // Short-circuit order matters: the body is parsed for a command only after the action is
        // CREATED and the body is known to be non-empty.
        return WebhookHandlerModule.ActionTypes.CREATED.value().equals(commentPayload.getAction()) &&
                MendCommentCommandHelper.isBodyNotEmpty(commentPayload.getComment()) && hasBodyMendCommand(commentPayload);
    }

    private boolean hasBodyMendCommand(CommentPayload commentPayload){
        return MendCommentCommandHelper.hasPrReviewMendCommand(commentPayload.getComment().getBody());
    }

    private void processMendCommand(ScmLogContext logContext, CommentPayload commentPayload,
                                    String ghAccessToken, LorleRixIdentifiers wsIdentifiers) {
        logger.info(logContext, "Processing Mend comment command");

        // Parsing depends on the repository's finding-suppressions setting, which parseMendCommand
        // reads from the stored integration settings.
        Optional<MendCommandData> mendCommandOpt = parseMendCommand(commentPayload);
        if (mendCommandOpt.isEmpty()) {
            logger.error(logContext, "Failed to parse Mend comment command");
            return;
        }
        MendCommandData mendCommand = mendCommandOpt.get();

        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            return;
        }

        // Remediation additionally requires the RepoCommentActions feature on the SAST side;
        // suppression commands skip this check.
        if (mendCommand.isRemediateCommand() && !sastManager.isFeatureActive(logContext, connectionData, "RepoCommentActions")) {
            logger.warn(logContext, "Repo comment actions feature is disabled; ignoring remediate command");
            return;
        }

        String suppressionsConfig = integrationSettings.getRepositorySettings().getSASTSettings()
                .getFindingSuppressions();
        // A case-insensitive "disabled" blocks only suppression commands; remediation still
        // proceeds.
        if ("disabled".equalsIgnoreCase(suppressionsConfig) && mendCommand.isSuppressionCommand()) {
            logger.warn(logContext, "Finding suppressions are disabled for this repository");
            return;
        }
        Optional<SastFinding> findingOpt = sastManager.getFinding(logContext, connectionData, mendCommand.getFindingSnapshotId());
        if (findingOpt.isEmpty()) {
            logger.warn(logContext, String.format("Failed to retrieve SAST finding with snapshotId: %s", mendCommand.getFindingSnapshotId()));
            return;
        }
        SastFinding finding = findingOpt.get();

        // An already suppressed finding stops every command type, including remediation.
        if (finding.isSuppressed()) {
            logger.warn(logContext, String.format("Finding %s is already suppressed", finding.getId()));
            return;
        }
        // A pending or rejected suppression request blocks only further suppression commands, not
        // remediation.
        if (mendCommand.isSuppressionCommand() && (finding.isSuppressionRequested() || finding.isSuppressionRejected())) {
            logger.warn(logContext, String.format("Finding %s has pending/rejected suppression request", finding.getId()));
            return;
        }
        CommentPublishModel inProgressCommentMarkdown = new CommentPublishModel(
                CommentMarkdownType.SAST_IN_PROGRESS_COMMENT,
                logContext.getLogContext());
        // The in-progress comment is posted before any work so its id can be handed to the helpers
        // and later overwritten with the outcome or an error.
        String commentId = scmService.createIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(),
                commentPayload.getPullRequest().getNumber(), inProgressCommentMarkdown);
        // A null or empty id means there is no comment to update later, so the command is
        // abandoned.
        if(ObjectUtils.isEmpty(commentId)) {
            logger.error(logContext, "Failed to create in-progress comment for Mend comment command");
            return;
        }
        try {
            if (mendCommand.isRemediateCommand()) {
                mendCommentHelper.handleRemediation(logContext, sastManager, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(),
                        connectionData, finding, mendCommand, commentId);
            } else {
                // Suppression paths identify the finding by its id, scan id and project id.
                SastFindingDataInput input = SastFindingDataInput.builder()
                        .findingId(finding.getId())
                        .scanId(finding.getScanId())
                        .projectId(finding.getProjectId())
                        .build();

                // The reason is built from the sender and the command, so the length limit applies
                // to the combined text rather than only to the user's note.
                String suppressionReason = MendCommentCommandHelper.getMendSuppressionReason(commentPayload.getSender(), mendCommand);
                if (suppressionReason.length() > MAX_SUPPRESSION_REASON_LENGTH) {
                    logger.info(logContext, String.format("Validation error for suppression request of finding %s: optional comment too long", finding.getId()));
                    // The in-progress comment is replaced with a too-long error, and no
                    // suppression call is made.
                    CommentPublishModel errorCommentMarkdown = new CommentPublishModel(
                            CommentMarkdownType.SAST_ERROR_TOO_LONG_COMMENT, logContext.getLogContext());
                    scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(),
                            commentId, errorCommentMarkdown);
                    return;
                }
                // Only SUPPRESSION_REQUEST and SUPPRESSION are handled; any other non-remediate
                // type leaves the in-progress comment as it is.
                if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION_REQUEST) {
                    mendCommentHelper.handleSuppressionRequest(logContext, sastManager, ghAccessToken,
                            commentPayload.getScmRepoBranchIdentifiers(), wsIdentifiers, wsIdentifiers.getAdminEmail(),
                            connectionData, commentPayload.getSender(), finding, input, suppressionReason, null,
                            false, commentId);
                } else if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION) {
                    mendCommentHelper.handleSuppression(logContext, sastManager, ghAccessToken,
                            commentPayload.getScmRepoBranchIdentifiers(),
                            connectionData, finding, input, suppressionReason, commentId);
                }
            }
        } catch (Exception ex) {
            // Any exception from the helpers lands here, and the in-progress comment is rewritten
            // with a generic error so the pull request does not stay marked as in progress.
            logger.error(logContext, "Error occurred while processing Mend comment command for finding", ex);
            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(
                                     CommentMarkdownType.SAST_ERROR_COMMENT,
                    logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(),
                    commentId, errorCommentMarkdown);
        }
    }

    private Optional<MendCommandData> parseMendCommand(CommentPayload commentPayload) {
        // Reads integrationSettings set in shouldHandleEvent; the same setting decides both
        // parsing and the disabled check in processMendCommand.
        String findingSuppressions = integrationSettings.getRepositorySettings().getSASTSettings()
                .getFindingSuppressions();
        return MendCommentCommandHelper.parsePrReviewMendCommand(commentPayload.getComment().getBody(),
                findingSuppressions);
    }
}
