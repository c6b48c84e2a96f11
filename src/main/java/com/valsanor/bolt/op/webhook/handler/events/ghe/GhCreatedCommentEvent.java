/*
 * Reacts to newly created pull-request comments that contain a Mend command, and either requests
 * remediation of a SAST finding or suppresses it (directly or as a request). shouldHandleEvent
 * filters the event and also loads the instance state: the identifiers, the installation access
 * token and the integration settings. handleEvent and parseMendCommand then read that state, so
 * shouldHandleEvent must run first on the same instance. processMendCommand checks the command,
 * the feature flag, the suppression setting and the finding's state, and posts an in-progress
 * comment on the pull request. A helper then does the work and reuses that comment's ID.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.MendCommentCommandHelper;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.sast.MendCommandData;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.op.webhook.handler.WebhookHandlerModule;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;

public class GhCreatedCommentEvent extends ScmEventImpl {

  /**
   * Upper bound on the built suppression reason, counted with String.length (UTF-16 units): 64 *
   * 1024 = 65536.
   */
  public static final int MAX_SUPPRESSION_REASON_LENGTH = 64 * 1024;

  private final SastManager sastManager;
  private final MendCommentCommandHelper mendCommentHelper;
  /**
   * The next three fields are set in shouldHandleEvent and read later by handleEvent and
   * processMendCommand, so one instance carries state from one call to the next.
   */
  private LorleRixIdentifiers wsIdentifiers;
  private String ghAccessToken;
  private IntegrationSettings integrationSettings;


  public GhCreatedCommentEvent(final IocContainer iocContainer) {
    super(iocContainer);
    // Assigns inherited fields; only sastManager and mendCommentHelper are declared in this class.
    wsIdentifiersService = iocContainer.get(LorleRixIdentifiersService.class);
    scanManager = new ScanManager(iocContainer);
    sastManager = new SastManager(iocContainer);
    mendCommentHelper = new MendCommentCommandHelper(iocContainer);
  }

  @Override
  public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T eventPayload) throws RateLimitException {
    // Casting null does not throw, so the null check below still catches an empty payload.
    CommentPayload commentPayload = (CommentPayload) eventPayload;
    if (commentPayload == null) {
      logger.error(logContext, "Pull request review comment event payload is empty");
      return false;
    }
    // Reads the installation, repository and account from the payload, so those must be non-null
    // once the payload itself is present.
    updateLogContext(logContext, commentPayload);

    if (shouldProcessMendCommand(commentPayload)) {
      // get wsIdentifiers
      Repository repository = commentPayload.getRepository();
      String owner = repository.getAccount().getName();

      String accountId = repository.getAccount().getId();
      // Adds the org token as a prefix to the account ID. For example, token "T" and account "42"
      // give "T_42", used as the lookup key for identifiers across organisations.
      String uniqueAccountId = wsOrgToken + "_" + accountId;

      wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(
          logContext,
          LorleRixIdentifiersParameters.multiOrgGetByAccount(owner, uniqueAccountId));

      // get access token and rate limit
      ghAccessToken = scmService.getInstallationAccessToken(
          logContext,
          commentPayload.getInstallationId(),
          ghApplicationId,
          secretName);

      // Runs after the token is fetched because the rate-limit check needs that token.
      validateRateLimit(logContext, ghAccessToken, commentPayload.getInstallationId());
      // check if repo is ignored + get config
      integrationSettings = configManager.getIntegrationSettings(
          logContext,
          ghAccessToken,
          commentPayload.getScmRepoBranchIdentifiers(),
          null);

      // A settings result that asks to stop the workflow rejects the event before the ignore
      // check.
      if (integrationSettings.shouldStopWorkFlow()) {
        return false;
      }

      // The event is handled only when the repository is not ignored under the global settings.
      return !shouldIgnoreRepository(logContext,
          commentPayload.getRepository(),
          integrationSettings.getGlobalSettings());
    }
    return false;
  }

  @Override
  public <T extends Model> void handleEvent(ScmLogContext logContext, T eventPayload) {
    CommentPayload commentPayload = (CommentPayload) eventPayload;

    if (shouldProcessMendCommand(commentPayload)) {
      processMendCommand(logContext, commentPayload, ghAccessToken, wsIdentifiers);
    }
  }

  private void updateLogContext(ScmLogContext logContext, CommentPayload commentPayload) {
    logContext.setInstallationId(commentPayload.getInstallation().getId());
    logContext.setOwner(commentPayload.getRepository().getAccount().getName());
    logContext.setRepo(commentPayload.getRepository().getName());
  }

  private boolean shouldProcessMendCommand(CommentPayload commentPayload) {
    // Short-circuit order matters: the body is scanned for a command only after it is known to be
    // non-empty, and only for the created action.
    return WebhookHandlerModule.ActionTypes.CREATED.value().equals(commentPayload.getAction())
        && MendCommentCommandHelper.isBodyNotEmpty(commentPayload.getComment())
        && hasBodyMendCommand(commentPayload);
  }

  private boolean hasBodyMendCommand(CommentPayload commentPayload) {
    return MendCommentCommandHelper.hasPrReviewMendCommand(commentPayload.getComment().getBody());
  }

  private void processMendCommand(ScmLogContext logContext,
      CommentPayload commentPayload,
      String ghAccessToken,
      LorleRixIdentifiers wsIdentifiers) {
    logger.info(logContext, "Processing Mend comment command");

    // parse the command from the comment body
    Optional<MendCommandData> mendCommandOpt = this.parseMendCommand(commentPayload);
    if (mendCommandOpt.isEmpty()) {
      logger.error(logContext, "Failed to parse Mend comment command");
      return;
    }
    MendCommandData mendCommand = mendCommandOpt.get();

    // get sast connection
    SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
    if (connectionData == null) {
      logger.error(logContext, "Failed to get SAST API connection data");
      return;
    }

    // if this is a remediation request check if the feature is enabled
    if (mendCommand.isRemediateCommand()
        && !sastManager.isFeatureActive(logContext, connectionData,
            "RepoCommentActions")) {
      logger.warn(logContext, "Repo comment actions feature is disabled; ignoring remediate command");
      return;
    }

    // check repository finding suppressions
    String suppressionsConfig =
        integrationSettings.getRepositorySettings()
            .getSASTSettings()
            .getFindingSuppressions();
    // suppressions disabled, no-one is allowed
    if ("disabled".equalsIgnoreCase(suppressionsConfig)
        && mendCommand.isSuppressionCommand()) {
      logger.warn(logContext, "Finding suppressions are disabled for this repository");
      return;
    }

    Optional<SastFinding> findingOpt =
        sastManager.getFinding(logContext, connectionData, mendCommand.getFindingSnapshotId());

    if (findingOpt.isEmpty()) {
      logger.warn(logContext,
          String.format("Failed to retrieve SAST finding with snapshotId: %s",
              mendCommand.getFindingSnapshotId()));
      return;
    }
    SastFinding finding = findingOpt.get();

    // An already-suppressed finding stops every command type, remediation included.
    if (finding.isSuppressed()) {
      logger.warn(logContext, String.format("Finding %s is already suppressed", finding.getId()));
      return;
    }
    // A pending or rejected suppression request blocks only suppression commands, so remediation
    // of such a finding still proceeds.
    if (mendCommand.isSuppressionCommand() &&
        (finding.isSuppressionRequested() || finding.isSuppressionRejected())) {
      logger.warn(logContext,
          String.format("Finding %s has pending/rejected suppression request", finding.getId()));
      return;
    }

    CommentPublishModel inProgressCommentMarkdown =
        new CommentPublishModel(CommentMarkdownType.SAST_IN_PROGRESS_COMMENT,
            logContext.getLogContext());

    // The in-progress comment is posted before any work is done. Its ID is what the helpers and
    // the error paths later update in place.
    String commentId = scmService.createIssueComment(logContext,
        ghAccessToken,
        commentPayload.getScmRepoBranchIdentifiers(),
        commentPayload.getPullRequest().getNumber(),
        inProgressCommentMarkdown);

    // With no comment ID there is nothing to update later, so processing stops before any helper
    // call.
    if (ObjectUtils.isEmpty(commentId)) {
      logger.error(logContext, "Failed to create in-progress comment for Mend comment command");
      return;
    }

    // Any exception from either branch replaces the in-progress comment with the generic error
    // comment, so the pull request does not keep showing the in-progress text.
    try {
      // remediation request
      if (mendCommand.isRemediateCommand()) {
        mendCommentHelper.handleRemediation(logContext,
            sastManager,
            ghAccessToken,
            commentPayload.getScmRepoBranchIdentifiers(),
            connectionData,
            finding,
            mendCommand,
            commentId);
        // Return so a remediate command does not fall through into the suppression path below.
        return;
      }

      // suppress finding
      SastFindingDataInput input = SastFindingDataInput.builder()
          .findingId(finding.getId())
          .scanId(finding.getScanId())
          .projectId(finding.getProjectId())
          .build();

      // The reason is built from the sender and the command, so its length is checked only after
      // it is built. For example, a 65537-character reason fails the check below and ends in the
      // too-long error comment.
      String suppressionReason = MendCommentCommandHelper.getMendSuppressionReason(
          commentPayload.getSender(),
          mendCommand);

      if (suppressionReason.length() > MAX_SUPPRESSION_REASON_LENGTH) {
        logger.info(logContext,
            String.format(
                "Validation error for suppression request of finding %s: optional comment too long",
                finding.getId()));

        CommentPublishModel errorCommentMarkdown =
            new CommentPublishModel(CommentMarkdownType.SAST_ERROR_TOO_LONG_COMMENT,
                logContext.getLogContext());
        scmService.updateIssueComment(logContext,
            ghAccessToken,
            commentPayload.getScmRepoBranchIdentifiers(),
            commentId,
            errorCommentMarkdown);
        return;
      }

      // The request path also passes the service user email, the sender, a null argument and
      // false. If the type is neither SUPPRESSION_REQUEST nor SUPPRESSION, neither helper runs and
      // the in-progress comment is left unchanged.
      if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION_REQUEST) {
        mendCommentHelper.handleSuppressionRequest(logContext,
            sastManager,
            ghAccessToken,
            commentPayload.getScmRepoBranchIdentifiers(),
            wsIdentifiers,
            wsIdentifiers.getServiceUserEmail(),
            connectionData,
            commentPayload.getSender(),
            finding,
            input,
            suppressionReason,
            null,
            false,
            commentId);

      } else if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION) {
        mendCommentHelper.handleSuppression(logContext,
            sastManager,
            ghAccessToken,
            commentPayload.getScmRepoBranchIdentifiers(),
            connectionData,
            finding,
            input,
            suppressionReason,
            commentId);
      }
    } catch (Exception ex) {
      // log and update the comment
      logger.error(logContext, "Error occurred while processing Mend comment command for finding", ex);
      CommentPublishModel errorCommentMarkdown =
          new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT,
              logContext.getLogContext());
      scmService.updateIssueComment(logContext,
          ghAccessToken,
          commentPayload.getScmRepoBranchIdentifiers(),
          commentId,
          errorCommentMarkdown);
    }
  }

  private Optional<MendCommandData> parseMendCommand(CommentPayload commentPayload) {
    // Reads integrationSettings, which is only set in shouldHandleEvent. The suppression setting
    // is passed to the parser together with the comment body.
    String findingSuppressions = this.integrationSettings.getRepositorySettings()
        .getSASTSettings()
        .getFindingSuppressions();

    return MendCommentCommandHelper.parsePrReviewMendCommand(commentPayload.getComment().getBody(),
        findingSuppressions);
  }
}
