/*
 * Handles GitHub issue comment webhooks that carry Mend commands against SAST findings.
 * shouldHandleEvent filters the payload, fetches an installation token, loads integration settings
 * and resolves account identifiers, and stores all three in instance fields. handleEvent reuses
 * those fields, so it must run after a successful shouldHandleEvent on the same instance.
 * processMendCommand parses the command, fetches connection data and the finding, and applies
 * gating checks. It then posts an in-progress comment and dispatches to remediation, refresh,
 * suppression request, suppression or comment handling, turning exceptions into an error comment.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.MendCommentCommandHelper;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.sast.MendCommandData;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.SastIssueSettings;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;

public class GhIssueCommentEvent extends ScmEventImpl {

  /**
   * Upper bound, in String length units, on the suppression reason; a longer reason replaces the
   * in-progress comment with a too-long error and nothing is sent to SAST.
   */
  public static final int MAX_SUPPRESSION_REASON_LENGTH = 65536;

  private final SastManager sastManager;
  private final MendCommentCommandHelper mendCommentHelper;
  /**
   * Assigned in shouldHandleEvent and read in handleEvent, so it carries state between the two
   * calls.
   */
  private LorleRixIdentifiers wsIdentifiers;

  /**
   * Installation token from shouldHandleEvent, reused for every SCM call made while handling the
   * event.
   */
  private String ghAccessToken;
  /**
   * Read without null checks by processMendCommand and parseMendCommand, so both depend on
   * shouldHandleEvent having set it.
   */
  private IntegrationSettings integrationSettings;

  public GhIssueCommentEvent(IocContainer ioc) {
    super(ioc);
    wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
    scanManager = new ScanManager(ioc);
    sastManager = new SastManager(ioc);
    mendCommentHelper = new MendCommentCommandHelper(ioc);
  }

  /**
   * Checks run cheapest first: null payload, missing installation ID and the candidate test on the
   * comment itself all return false before any token or settings lookup. validateRateLimit may
   * throw RateLimitException instead of returning.
   */
  @Override
  public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload)
      throws RateLimitException {
    // The cast assumes only issue comment payloads are routed here; any other Model type throws
    // ClassCastException.
    IssueCommentPayload commentPayload = (IssueCommentPayload) payload;

    if (commentPayload == null) {
      logger.error(logContext, "Issue Comment event payload is empty");
      return false;
    }

    if (commentPayload.getInstallationId() == null) {
      logger.error(logContext, "Installation ID is empty");
      return false;
    }

    // Update log context with relevant information
    updateLogContext(logContext, commentPayload);

    // Check if the comment is a candidate for Mend commands
    if (!MendCommentCommandHelper.isMendCommandCandidate(commentPayload)) {
      return false;
    }

    // The token must come first because the settings lookup below authenticates with it.
    ghAccessToken = scmService.getInstallationAccessToken(
        logContext, commentPayload.getInstallationId(), ghApplicationId, secretName);

    integrationSettings = configManager.getIntegrationSettings(
        logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), null);

    // Check whether the comment should be processed
    if (!MendCommentCommandHelper.shouldProcessIssueComment(
        commentPayload.getComment().getBody(),
        MendCommentCommandHelper.isPullRequestComment(commentPayload),
        integrationSettings.getRepositorySettings().getIssueSettingsSAST())) {
      return false;
    }

    // Resolve LorleRix identifiers for the account
    Repository repository = commentPayload.getRepository();
    String owner = repository.getAccount().getName();

    String accountId = repository.getAccount().getId();
    // The lookup key joins the org token and account ID with an underscore, so org token "t1" and
    // account "42" give "t1_42".
    String uniqueAccountId = wsOrgToken + "_" + accountId;

    wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
        LorleRixIdentifiersParameters.multiOrgGetByAccount(owner, uniqueAccountId));

    // Runs before the stop-workflow and ignore checks, so a rate-limit failure surfaces even for
    // repositories that would be skipped.
    validateRateLimit(
        logContext, ghAccessToken, commentPayload.getInstallationId());

    if (integrationSettings.shouldStopWorkFlow()) {
      return false;
    }

    // Global ignore rules get the last word; a match means the event is not handled.
    return !shouldIgnoreRepository(
        logContext, commentPayload.getRepository(), integrationSettings.getGlobalSettings());
  }

  /**
   * Passes the fields stored by shouldHandleEvent rather than recomputing them from this payload.
   */
  @Override
  public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
    IssueCommentPayload commentPayload = (IssueCommentPayload) payload;
    processMendCommand(logContext, commentPayload, ghAccessToken, wsIdentifiers);
  }

  /**
   * Assumes the repository and its account are non-null; a missing one throws NullPointerException
   * here.
   */
  private void updateLogContext(ScmLogContext logContext, IssueCommentPayload commentPayload) {
    logContext.setInstallationId(commentPayload.getInstallationId());
    logContext.setOwner(commentPayload.getRepository().getAccount().getName());
    logContext.setRepo(commentPayload.getRepository().getName());
  }

  /**
   * Every rejection check runs before the in-progress comment is posted, so a refused command
   * leaves no bot reply. After posting, failures inside the try block update that comment instead.
   */
  private void processMendCommand(ScmLogContext logContext, IssueCommentPayload commentPayload,
      String ghAccessToken, LorleRixIdentifiers wsIdentifiers) {
    logger.info(logContext, "Processing Mend comment command");

    // Parse the Mend command
    Optional<MendCommandData> mendCommandOpt = parseMendCommand(commentPayload);

    if (mendCommandOpt.isEmpty()) {
      logger.error(logContext, "Failed to parse Mend comment command");
      return;
    }

    MendCommandData mendCommand = mendCommandOpt.get();

    // Get SAST connection data
    SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);

    if (connectionData == null) {
      logger.error(logContext, "Failed to get SAST API connection data");
      return;
    }

    // Remediation alone is gated on the "RepoCommentActions" feature flag; other commands skip
    // this check.
    if (mendCommand.isRemediateCommand()
        && !sastManager.isFeatureActive(
            logContext, connectionData, "RepoCommentActions")) {
      logger.warn(logContext, "Repo comment actions feature is disabled; ignoring remediate command");
      return;
    }

    // Check if finding suppressions are disabled
    String suppressionsConfig = integrationSettings.getRepositorySettings()
        .getSASTSettings().getFindingSuppressions();

    // The match ignores case and blocks only suppression commands; comment, refresh and remediate
    // continue even when suppressions are disabled.
    if ("disabled".equalsIgnoreCase(suppressionsConfig) && mendCommand.isSuppressionCommand()) {
      logger.warn(logContext, "Finding suppressions are disabled for this repository");
      return;
    }

    // Get finding details
    Optional<SastFinding> findingOpt = sastManager.getFinding(logContext,
        connectionData, mendCommand.getFindingSnapshotId());

    if (findingOpt.isEmpty()) {
      logger.warn(logContext, String.format(
          "Failed to retrieve SAST finding with snapshotId: %s", mendCommand.getFindingSnapshotId()));
      return;
    }

    SastFinding finding = findingOpt.get();

    SastIssueSettings issueSettings = integrationSettings.getRepositorySettings().getIssueSettingsSAST();

    // An already suppressed finding rejects every command except refresh.
    if (finding.isSuppressed() && !mendCommand.isRefreshCommand()) {
      logger.warn(logContext,
          String.format("Finding %s is already suppressed", finding.getId()));
      return;
    }

    // A pending or rejected suppression request blocks new suppression commands but not other
    // command types.
    if (mendCommand.isSuppressionCommand()
        && (finding.isSuppressionRequested() || finding.isSuppressionRejected())) {
      logger.warn(logContext,
          String.format("Finding %s has pending/rejected suppression request", finding.getId()));
      return;
    }

    // A comment command is refused only when both tests fail, for example a pull request comment
    // while issue-per-finding is off.
    if (mendCommand.isCommentCommand()
        && !MendCommentCommandHelper.isIssueComment(commentPayload)
        && !issueSettings.isIssuePerFinding()) {
      logger.warn(logContext, "Commenting findings is only allowed for issue per finding");
      return;
    }

    // Refresh is stricter than comment: it needs an issue comment and issue-per-finding both true.
    if (mendCommand.isRefreshCommand()
        && (!MendCommentCommandHelper.isIssueComment(commentPayload)
            || !issueSettings.isIssuePerFinding())) {
      logger.warn(logContext, "Refreshing findings is only allowed for issue per finding");
      return;
    }

    // The placeholder's ID is handed to each handler so the same comment can later be replaced
    // with the outcome.
    CommentPublishModel inProgressCommentMarkdown = new CommentPublishModel(
        CommentMarkdownType.SAST_IN_PROGRESS_COMMENT, logContext.getLogContext());

    String commentId = scmService.createIssueComment(logContext, ghAccessToken,
        commentPayload.getScmRepoBranchIdentifiers(),
        commentPayload.getIssue().getNumber().toString(),
        inProgressCommentMarkdown);

    // isEmpty covers both null and "", and without an ID there is no comment for handlers to
    // update, so processing stops.
    if (ObjectUtils.isEmpty(commentId)) {
      logger.error(logContext, "Failed to create in-progress comment for Mend comment command");
      return;
    }

    // Any exception from the branches below is caught so the placeholder is replaced with a
    // generic error comment.
    try {
      if (mendCommand.isRemediateCommand()) {
        // Remediation targets the branch identifiers resolved by the helper, not the payload's own
        // identifiers.
        ScmRepoBranchIdentifiers remediationRepoIdentifiers =
            mendCommentHelper.resolveRemediationBranch(logContext, ghAccessToken, commentPayload);
        mendCommentHelper.handleRemediation(
            logContext,
            sastManager,
            ghAccessToken,
            remediationRepoIdentifiers,
            connectionData,
            finding,
            mendCommand,
            commentId);
      } else if (mendCommand.isRefreshCommand()) {
        mendCommentHelper.handleRefresh(logContext, sastManager, ghAccessToken,
            commentPayload, connectionData, finding,
            integrationSettings.getRepositorySettings(), wsIdentifiers,
            commentId);

      } else {

        // Identifies the finding by its finding, scan and project IDs for the SAST calls below.
        SastFindingDataInput input = SastFindingDataInput.builder()
            .findingId(finding.getId())
            .scanId(finding.getScanId())
            .projectId(finding.getProjectId())
            .build();

        String suppressionReason = MendCommentCommandHelper.getMendSuppressionReason(
            commentPayload.getSender(), mendCommand);
        // A reason of 65537 characters takes this path; exactly 65536 is allowed through.
        if (suppressionReason.length() > MAX_SUPPRESSION_REASON_LENGTH) {
          logger.info(logContext,
              String.format("Validation error for suppression request of finding %s: "
                  + "optional comment too long", finding.getId()));
          // Update the in-progress comment with error message
          CommentPublishModel errorCommentMarkdown = new CommentPublishModel(
              CommentMarkdownType.SAST_ERROR_TOO_LONG_COMMENT,
              logContext.getLogContext());

          scmService.updateIssueComment(logContext, ghAccessToken,
              commentPayload.getScmRepoBranchIdentifiers(),
              commentId, errorCommentMarkdown);

          // Returns normally, so the catch block does not overwrite the too-long error with the
          // generic one.
          return;

        }

        if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION_REQUEST) {
          boolean issuePerFindingComment = MendCommentCommandHelper.isIssueComment(commentPayload)
              && issueSettings.isIssuePerFinding();
          // An issue number is passed only for an issue-per-finding issue comment with a present
          // number; otherwise null is passed along with the false flag.
          String issueId = issuePerFindingComment
              && commentPayload.getIssue() != null
              && commentPayload.getIssue().getNumber() != null
              ? commentPayload.getIssue().getNumber().toString()
              : null;
          // The service user's email comes from the identifiers resolved in shouldHandleEvent.
          mendCommentHelper.handleSuppressionRequest(logContext, sastManager, ghAccessToken,
              commentPayload.getScmRepoBranchIdentifiers(),
              wsIdentifiers, wsIdentifiers.getServiceUserEmail(),
              connectionData, commentPayload.getSender(), finding, input,
              suppressionReason, issueId, issuePerFindingComment,
              commentId);
        } else if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION) {
          mendCommentHelper.handleSuppression(logContext, sastManager, ghAccessToken,
              commentPayload.getScmRepoBranchIdentifiers(),
              connectionData, finding, input, suppressionReason, commentId);

        } else if (mendCommand.getType() == MendCommandData.CommandType.COMMENT) {
          boolean isSuccess = mendCommentHelper.handleComment(logContext, sastManager, ghAccessToken,
              commentPayload.getScmRepoBranchIdentifiers(),
              connectionData, finding, commentPayload.getSender(),
              mendCommand.getComment(), commentId);
          // The issue is refreshed only after a successful comment, with update-on-interaction on,
          // on an issue comment, with issue-per-finding enabled.
          if (isSuccess && issueSettings.isUpdateOnInteraction()
              && MendCommentCommandHelper.isIssueComment(commentPayload)
              && issueSettings.isIssuePerFinding()) {
            mendCommentHelper.refreshIssueOnInteraction(logContext, sastManager, ghAccessToken,
                commentPayload, connectionData, finding,
                integrationSettings.getRepositorySettings(), wsIdentifiers);
          }
        }
      }
    } catch (Exception ex) {
      // The update below sits outside the try, so an exception while posting the error comment
      // propagates to the caller.
      logger.error(logContext, "Error occurred while processing Mend comment command for finding", ex);
      // Update the in-progress comment with error message
      CommentPublishModel errorCommentMarkdown = new CommentPublishModel(
          CommentMarkdownType.SAST_ERROR_COMMENT,
          logContext.getLogContext());

      scmService.updateIssueComment(logContext, ghAccessToken,
          commentPayload.getScmRepoBranchIdentifiers(),
          commentId, errorCommentMarkdown);
    }
  }

  /**
   * Parsing uses the comment body, the issue body, the pull request flag, the suppression setting
   * and the issue settings, all read from fields set in shouldHandleEvent.
   */
  private Optional<MendCommandData> parseMendCommand(IssueCommentPayload commentPayload) {
    String findingSuppressions = integrationSettings.getRepositorySettings().getSASTSettings()
        .getFindingSuppressions();
    SastIssueSettings issueSettings = integrationSettings.getRepositorySettings().getIssueSettingsSAST();
    return MendCommentCommandHelper.parseIssueMendCommand(commentPayload.getComment().getBody(),
        commentPayload.getIssue().getBody(),
        MendCommentCommandHelper.isPullRequestComment(commentPayload),
        findingSuppressions, issueSettings);
  }

}
