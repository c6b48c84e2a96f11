/*
 * Handles issue comment webhook events whose first line is a /mend command, and turns them into
 * SAST actions on a finding: adding a comment, suppressing it, or requesting suppression.
 * shouldHandleEvent filters the payload and fetches the installation token, identifiers and
 * integration settings into instance fields. handleEvent then reuses those fields, so it depends
 * on a prior shouldHandleEvent call that returned true for the same event. processMendCommand
 * parses the command, checks the finding against the settings and its suppression state, posts an
 * in-progress comment on the issue, and dispatches to one handler that rewrites that comment with
 * the outcome.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.SastFindingCommentPublishModel;
import com.valsanor.bolt.model.sast.MendCommandData;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.SASTSettings;
import com.valsanor.bolt.model.settings.repo.SastIssueSettings;
import com.valsanor.bolt.op.webhook.handler.WebhookHandlerModule;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Extends ScmEventImpl and uses its logger, scmService, configManager, wsOrgToken, ghApplicationId
 * and secretName; it adds per-event state that shouldHandleEvent writes and handleEvent reads.
 */
public class GhIssueCommentEvent extends ScmEventImpl {

  /**
   * Created in the constructor and used for every SAST API call: connection data, finding lookups,
   * suppression, suppression requests and finding comments.
   */
  private final SastManager sastManager;
  /**
   * Set in shouldHandleEvent from the composite account key; supplies the SAST connection data and
   * the URL, user key and admin email used for suppression requests.
   */
  private LorleRixIdentifiers wsIdentifiers;
  /**
   * Installation access token fetched in shouldHandleEvent; every issue comment that handleEvent
   * creates or updates uses it.
   */
  private String ghAccessToken;
  /**
   * Loaded in shouldHandleEvent and read later by parsing, branch detection and the suppression
   * checks, so all of those paths depend on shouldHandleEvent having run for the same event.
   */
  private IntegrationSettings integrationSettings;


  public GhIssueCommentEvent(IocContainer iocContainer) {
    // wsIdentifiersService and scanManager are fields of the parent class and are assigned here
    // from the container.
    super(iocContainer);
    this.wsIdentifiersService = iocContainer.get(LorleRixIdentifiersService.class);
    this.scanManager = new ScanManager(iocContainer);
    this.sastManager = new SastManager(iocContainer);
  }

  @Override
  public <T extends Model> boolean shouldHandleEvent(ScmLogContext scmLogContext, T eventData)
      throws RateLimitException {
    // The cast assumes the dispatcher passes an IssueCommentPayload; a null payload passes the
    // cast and is rejected just below.
    IssueCommentPayload eventCommentData = (IssueCommentPayload) eventData;
    // check if is valid GH payload
    if (eventCommentData == null) {
      logger.error(scmLogContext, "Issue Comment event payload is empty");
      return false;
    }
    // Runs before the command check, so even comments that are ignored are logged with their
    // installation, owner and repo.
    updateLogContext(scmLogContext, eventCommentData);

    // Payload-only filtering comes first, so the token, identifier and settings lookups happen
    // only for created comments that carry a well-formed /mend command.
    if (shouldProcessMendCommand(eventCommentData)) {
      Repository repository = eventCommentData.getRepository();
      String owner = repository.getAccount().getName();
      String accountId = repository.getAccount().getId();
      // Composite key of org token and account id
      String uniqueAccountId = wsOrgToken + "_" + accountId;

      // The lookup key joins the inherited wsOrgToken and the account id with an underscore; for
      // example, token T and account 42 give T_42.
      this.wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(scmLogContext,
          LorleRixIdentifiersParameters.multiOrgGetByAccount(owner, uniqueAccountId));

      // Stored in a field because handleEvent needs the token again; validateRateLimit may throw
      // RateLimitException, which propagates to the caller.
      ghAccessToken = scmService.getInstallationAccessToken(
          scmLogContext, eventCommentData.getInstallationId(), ghApplicationId, secretName);
      validateRateLimit(scmLogContext, ghAccessToken,
          eventCommentData.getInstallationId());

      // get integration settings
      integrationSettings = configManager.getIntegrationSettings(scmLogContext, ghAccessToken,
          eventCommentData.getScmRepoBranchIdentifiers(), null);
      // Returns early when the settings ask for the workflow to stop, before the repository-ignore
      // check runs.
      if (integrationSettings.shouldStopWorkFlow()) {
        return false;
      }

      // check if the repository should be ignored
      return !shouldIgnoreRepository(scmLogContext, eventCommentData.getRepository(),
          integrationSettings.getGlobalSettings());
    }
    // Comments that are not a created /mend command are never handled.
    return false;
  }

  @Override
  public <T extends Model> void handleEvent(ScmLogContext scmLogContext, T eventData) {
    IssueCommentPayload eventCommentData = (IssueCommentPayload) eventData;
    // The command is checked again here because this method receives only the payload; it relies
    // on the ghAccessToken and wsIdentifiers that shouldHandleEvent stored.
    if (shouldProcessMendCommand(eventCommentData)) {
      processMendCommand(scmLogContext, eventCommentData, ghAccessToken, wsIdentifiers);
    }
  }

  /**
   * Requires the installation, the repository and its account to be non-null.
   */
  private void updateLogContext(ScmLogContext scmLogContext,
      IssueCommentPayload eventCommentData) {
    // update scm log context for proper logging
    scmLogContext.setInstallationId(eventCommentData.getInstallation().getId());
    scmLogContext.setOwner(eventCommentData.getRepository().getAccount().getName());
    scmLogContext.setRepo(eventCommentData.getRepository().getName());
  }

  /**
   * A comment qualifies only when its action is created, its body is non-empty and its first line
   * passes hasBodyMendCommand; all other actions are ignored.
   */
  private boolean shouldProcessMendCommand(IssueCommentPayload commentPayload) {
    // Check if the comment is created and contains the /mend command
    return WebhookHandlerModule.ActionTypes.CREATED.value().equals(commentPayload.getAction())
        && isBodyNotEmpty(commentPayload) && hasBodyMendCommand(commentPayload);
  }

  /**
   * Short-circuits, so getBody is never read when the comment itself is empty or null.
   */
  private boolean isBodyNotEmpty(IssueCommentPayload commentPayload) {
    return !ObjectUtils.isEmpty(commentPayload.getComment()) &&
        !ObjectUtils.isEmpty(commentPayload.getComment().getBody());
  }

  /**
   * Checks syntax only: it validates the token shapes on the first line and leaves the finding
   * lookup to parseMendCommand. Lines after the first are ignored, so a command can be followed by
   * free text.
   */
  private boolean hasBodyMendCommand(IssueCommentPayload commentPayload) {
    String commentBody = commentPayload.getComment().getBody().trim();
    // Splitting on \r?\n handles both LF and CRLF endings. Trimming the body first stops leading
    // whitespace from producing an empty first token.
    String firstLine = commentBody.split("\\r?\\n")[0];
    // A run of whitespace counts as one separator; for example, "/mend  comment hi" gives [/mend,
    // comment, hi].
    String[] parts = firstLine.split("\\s+");
    // Every command needs at least three tokens, so "/mend comment" with no text is rejected.
    if (parts.length < 3) {
      return false;
    }

    // Check for /mend command prefix
    if (!"/mend".equals(parts[0])) {
      return false;
    }

    // Check for Mend comment command
    if ("comment".equals(parts[1])) {
      // Must be a comment command: /mend comment <message>
      return true;
    }

    // Check for code suppress commands
    if (parts.length < 4) {
      // "/mend code suppress" without a type token has only three parts.
      return false;
    }
    
    // The type token must match a SuppressionType value; the accepted spellings are decided by
    // MendCommandData.SuppressionType.fromValue.
    boolean isSuppressionCommand = "code".equals(parts[1])
      && "suppress".equals(parts[2])
      && MendCommandData.SuppressionType.fromValue(parts[3]).isPresent();
    // On a pull request, a UUID snapshot id must follow the type, as in /mend code suppress <type>
    // <uuid>. Issue comments pass here, and parseMendCommand decides from the settings whether the
    // id comes from the text or from the issue body.
    if (!isSuppressionCommand) {
      return false;
    }

    // For pull request comments, verify the finding snapshot ID
    if (isPullRequestComment(commentPayload)) {
      // For PR comments: /mend code suppress <suppression_type> <findingSnapshotId>
      return parts.length >= 5 && isValidUuid(parts[4]);
    }
    
    // For issue comments
    return true;
  } 

  /**
   * Accepts any string that UUID.fromString parses; empty or null input is rejected before the
   * parse, so no exception is raised for it.
   */
  private boolean isValidUuid(String uuid) {
    if (ObjectUtils.isEmpty(uuid)) {
      return false;
    }
    try {
      // Only the outcome of the parse matters; the parsed UUID is discarded.
      UUID.fromString(uuid);
      return true;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * When a check fails, this method only logs and returns. The in-progress comment is posted only
   * after every check passes, so a rejected command leaves nothing in the issue thread.
   */
  private void processMendCommand(ScmLogContext scmLogContext,
      IssueCommentPayload commentPayload, String ghAccessToken, LorleRixIdentifiers wsIdentifiers) {
    logger.info(scmLogContext, "Processing Mend comment command");

    // Parse the Mend command
    Optional<MendCommandData> mendCommandOpt = parseMendCommand(commentPayload);
    // Parsing can still fail after hasBodyMendCommand passed; for example, the snapshot id in the
    // issue body may not be a UUID, or the issue mode may need an id that the text lacks.
    if (mendCommandOpt.isEmpty()) {
      logger.error(scmLogContext, "Failed to parse Mend comment command");
      return;
    }
    MendCommandData mendCommand = mendCommandOpt.get();
    
    // Get connection data for SAST API
    SastConnectionData connectionData = sastManager.getConnectionData(scmLogContext,
        wsIdentifiers);
    if (connectionData == null) {
      logger.error(scmLogContext, "Failed to get SAST API connection data");
      return;
    }

    // Check if finding suppressions are disabled
    String suppressionsConfig = integrationSettings.getRepositorySettings().getSASTSettings()
        .getFindingSuppressions();
    // Only the literal "disabled" (in any case) blocks suppression commands here, and comment
    // commands pass regardless. Parsing already turned any value other than "enabled" into
    // SUPPRESSION_REQUEST.
    if (mendCommand.isSuppressionCommand() && "disabled".equalsIgnoreCase(suppressionsConfig)) {
      logger.warn(scmLogContext, "Finding suppressions are disabled for this repository");
      return;
    }

    // Retrieve the finding using the provided snapshot ID
    Optional<SastFinding> findingOpt = sastManager.getFinding(scmLogContext,
        connectionData, mendCommand.getFindingSnapshotId());
    // Depending on the parse path, the snapshot id came either from the command text or from the
    // issue body.
    if (findingOpt.isEmpty()) {
      logger.warn(scmLogContext, String.format("Failed to retrieve SAST finding with snapshotId: %s",
          mendCommand.getFindingSnapshotId()));
      return;
    }
    SastFinding finding = findingOpt.get();

    SastIssueSettings issueSettings = integrationSettings.getRepositorySettings()
        .getIssueSettingsSAST();
    // For base-branch findings, the finding is read again by its finding id from the latest scan,
    // and all later checks and the request input use that copy.
    if (isFindingOnBaseBranch(commentPayload, issueSettings)) {
      findingOpt = sastManager.getFindingFromLatestScan(scmLogContext,
          connectionData, finding.getId());
      if (findingOpt.isEmpty()) {
        logger.warn(scmLogContext, String.format("Failed to retrieve SAST finding from the latest scan: %s",
          mendCommand.getFindingSnapshotId()));
        return;
      }
      finding = findingOpt.get();
    }

    // Check if finding is already suppressed
    if (finding.isSuppressed()) {
      // Findings that are already suppressed are skipped for every command type, including plain
      // comments.
      logger.warn(scmLogContext, String.format("Finding %s is already suppressed", finding.getId()));
      return;
    }

    // Check if suppression request exists and is requested or rejected
    if (mendCommand.isSuppressionCommand()
      && (finding.isSuppressionRequested() || finding.isSuppressionRejected())) {
      // A pending or rejected request blocks only suppression commands; a comment command can
      // still proceed.
      logger.warn(scmLogContext, String.format("Finding %s has pending/rejected suppression request",
          finding.getId()));
      return;
    }

    // Check if comment command can be processed
    if (mendCommand.isCommentCommand() 
        && !isIssueComment(commentPayload)
        && issueSettings.isIssuePerFinding() == false) {
      // Reached only for comment commands on pull request comments when the issue mode is not per
      // finding; comments on regular issues are not limited by this check.
      logger.warn(scmLogContext, "Commenting findings is only allowed for issue per finding");
      return;
    }

    // Immediately create a comment on the issue to indicate processing
    CommentPublishModel inProgressCommentMarkdown = new CommentPublishModel(
        CommentMarkdownType.SAST_IN_PROGRESS_COMMENT, scmLogContext.getLogContext());
    // The returned id names the placeholder comment that every later outcome overwrites, including
    // the exception path; without it there is nothing to update, so processing stops.
    String commentId = scmService.createIssueComment(
        scmLogContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(),
        commentPayload.getIssue().getNumber().toString(), inProgressCommentMarkdown);
    if (ObjectUtils.isEmpty(commentId)) {
      logger.error(scmLogContext, "Failed to create in-progress comment for Mend comment command");
      return;
    }

    try {
      // Built from the finding as possibly re-read from the latest scan, so the finding, scan and
      // project ids all follow that copy.
      SastFindingDataInput input = SastFindingDataInput.builder()
          .findingId(finding.getId())
          .scanId(finding.getScanId())
          .projectId(finding.getProjectId())
          .build();
      // The reason is computed for every command type, though only the suppression request and
      // suppression handlers receive it.
      String suppressionReason = getMendSuppressionReason(commentPayload.getSender(), mendCommand);
      // Dispatch uses the type decided during parsing. An exception from any handler falls to the
      // catch, which rewrites the placeholder as an error.
      if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION_REQUEST) {
        handleSuppressionRequest(scmLogContext, commentPayload, ghAccessToken, wsIdentifiers,
            finding, input, suppressionReason, commentId);
      } else if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION) {
        handleSuppression(scmLogContext, commentPayload, ghAccessToken, connectionData,
            finding, input, suppressionReason, commentId);
      } else if (mendCommand.getType() == MendCommandData.CommandType.COMMENT) {
        handleComment(scmLogContext, commentPayload, ghAccessToken, connectionData,
            finding, mendCommand, commentId);
      }
    } catch (Exception ex) {
      logger.error(scmLogContext, "Error occurred while processing Mend comment command for finding", ex);

      // Update existing comment with error status
      CommentPublishModel errorCommentMarkdown = new CommentPublishModel(
          CommentMarkdownType.SAST_ERROR_COMMENT, scmLogContext.getLogContext());
      // This update is outside the try, so a failure here propagates out of handleEvent.
      scmService.updateIssueComment(scmLogContext, ghAccessToken,
          commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
    }
  }

  /**
   * Suppression requests go through the URL, user key and admin email of the stored identifiers,
   * not the SAST connection data that the other handlers use.
   */
  private void handleSuppressionRequest(ScmLogContext scmLogContext,
      IssueCommentPayload commentPayload, String ghAccessToken,
      LorleRixIdentifiers wsIdentifiers, SastFinding finding, SastFindingDataInput input,
      String suppressionReason, String commentId) {
    logger.info(scmLogContext, String.format("Creating suppression request for finding %s",
        finding.getId()));

    // Extract Mend API credentials
    String wssUrl = wsIdentifiers.getWssUrl();
    String userKey = wsIdentifiers.getUserKey();
    String userEmail = wsIdentifiers.getAdminEmail();
    // A missing sender or issue number becomes an empty string instead of failing the request; the
    // branch type comes from getBranchType.
    String senderName = commentPayload.getSender() != null ? 
        commentPayload.getSender().getName() : "";

    // Determine branch type (BASE or FEATURE)
    String branchType = getBranchType(commentPayload);
    // issue id for the related scm issue
    String issueId = commentPayload.getIssue() != null && commentPayload.getIssue().getNumber() != null
      ? commentPayload.getIssue().getNumber().toString() : "";

    // Submit suppression request
    String result = sastManager.requestSuppressFinding(
        scmLogContext, wssUrl, userEmail, userKey, branchType, input, senderName, suppressionReason, issueId);

    // The result is a status string: null means failure, CREATED means a new request, and any
    // other value is logged as the status of an existing request and reported with the error
    // comment.
    if (result == null) {
      logger.error(scmLogContext, String.format(
          "Failed to create suppression request for SAST finding %s via Mend comment command",
          finding.getId()));

      // Set error comment
      CommentPublishModel errorCommentMarkdown = new CommentPublishModel(
          CommentMarkdownType.SAST_ERROR_COMMENT, scmLogContext.getLogContext());
      scmService.updateIssueComment(scmLogContext, ghAccessToken,
          commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
    } else if ("CREATED".equals(result)) {
      logger.info(scmLogContext, String.format(
          "Successfully created suppression request for SAST finding %s via Mend comment command",
          finding.getId()));

      // Set success suppression request comment
      SastFindingCommentPublishModel suppressionRequestCommentMarkdown = new SastFindingCommentPublishModel(
          CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_REQUEST_COMMENT, scmLogContext.getLogContext());
      // The finding is attached so that the success markdown can describe it.
      suppressionRequestCommentMarkdown.setFinding(finding);
      scmService.updateIssueComment(scmLogContext, ghAccessToken,
          commentPayload.getScmRepoBranchIdentifiers(), commentId, suppressionRequestCommentMarkdown);
    } else {
      logger.info(scmLogContext, String.format(
          "Suppression request already exists with status %s for finding %s", result, finding.getId()));
      CommentPublishModel errorCommentMarkdown = new CommentPublishModel(
          CommentMarkdownType.SAST_ERROR_COMMENT, scmLogContext.getLogContext());
      scmService.updateIssueComment(scmLogContext, ghAccessToken,
          commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
    }
  }

  /**
   * Suppresses the finding directly through the SAST connection; reached only when the finding
   * suppressions setting was exactly "enabled" at parse time.
   */
  private void handleSuppression(ScmLogContext scmLogContext,
      IssueCommentPayload commentPayload, String ghAccessToken, SastConnectionData connectionData,
      SastFinding finding, SastFindingDataInput input, String suppressionReason, String commentId) {
    logger.info(scmLogContext, String.format("Creating suppression for finding %s", finding.getId()));

    // Submit suppression to SAST API
    boolean isSuccess = sastManager.suppressFinding(scmLogContext,
        connectionData, input, suppressionReason);

    // A false result produces the error comment; exceptions are left to the catch in
    // processMendCommand.
    if (isSuccess) {
      logger.info(scmLogContext, String.format(
          "Successfully suppressed SAST finding %s via Mend comment command", finding.getId()));

      // Set success suppression comment
      SastFindingCommentPublishModel suppressionCommentMarkdown = new SastFindingCommentPublishModel(
          CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_COMMENT, scmLogContext.getLogContext());
      suppressionCommentMarkdown.setFinding(finding);
      scmService.updateIssueComment(scmLogContext, ghAccessToken,
          commentPayload.getScmRepoBranchIdentifiers(), commentId, suppressionCommentMarkdown);
    } else {
      logger.error(scmLogContext, String.format(
          "Failed to suppress SAST finding %s via Mend comment command", finding.getId()));

      // Set error comment
      CommentPublishModel errorCommentMarkdown = new CommentPublishModel(
          CommentMarkdownType.SAST_ERROR_COMMENT, scmLogContext.getLogContext());
      scmService.updateIssueComment(scmLogContext, ghAccessToken,
          commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
    }
  }

  /**
   * Posts the command's text to the finding by its snapshot id, credited to the sender's name or
   * to an empty string.
   */
  private void handleComment(ScmLogContext scmLogContext,
      IssueCommentPayload commentPayload, String ghAccessToken, SastConnectionData connectionData,
      SastFinding finding, MendCommandData mendCommand, String commentId) {
    logger.info(scmLogContext, String.format("Adding comment to finding %s", finding.getId()));

    // Extract sender name
    String senderName = commentPayload.getSender() != null ? 
        commentPayload.getSender().getName() : "";

    // Submit comment to SAST API
    boolean isSuccess = sastManager.commentFinding(scmLogContext,
        connectionData, finding.getSnapshotId(), mendCommand.getComment(), senderName);

    if (isSuccess) {
      logger.info(scmLogContext, String.format(
          "Successfully added comment to SAST finding %s via Mend comment command", finding.getId()));

      // Set success comment
      SastFindingCommentPublishModel successCommentMarkdown = new SastFindingCommentPublishModel(
          CommentMarkdownType.SAST_SUCCESS_COMMENT, scmLogContext.getLogContext());
      successCommentMarkdown.setFinding(finding);
      scmService.updateIssueComment(scmLogContext, ghAccessToken,
          commentPayload.getScmRepoBranchIdentifiers(), commentId, successCommentMarkdown);
    } else {
      logger.error(scmLogContext, String.format(
          "Failed to add comment to SAST finding %s via Mend comment command", finding.getId()));

      // Set error comment
      CommentPublishModel errorCommentMarkdown = new CommentPublishModel(
          CommentMarkdownType.SAST_ERROR_COMMENT, scmLogContext.getLogContext());
      scmService.updateIssueComment(scmLogContext, ghAccessToken,
          commentPayload.getScmRepoBranchIdentifiers(), commentId, errorCommentMarkdown);
    }
  }

  /**
   * Returns BASE only for a comment on a regular issue whose finding is on a base branch according
   * to isFindingOnBaseBranch; pull request comments always give FEATURE.
   */
  private String getBranchType(IssueCommentPayload commentPayload) {
    SastIssueSettings issueSettings = integrationSettings.getRepositorySettings()
      .getIssueSettingsSAST();
    return !isPullRequestComment(commentPayload)
      && isFindingOnBaseBranch(commentPayload, issueSettings) ? "BASE" : "FEATURE";
  }

  /**
   * A comment counts as a pull request comment when its issue carries a pull request reference; a
   * missing issue makes it an issue comment.
   */
  private boolean isPullRequestComment(IssueCommentPayload commentPayload) {
    return commentPayload.getIssue() != null && commentPayload.getIssue().getPullRequest() != null;
  }

  private boolean isIssueComment(IssueCommentPayload commentPayload) {
    return !isPullRequestComment(commentPayload);
  }

  /**
   * Per-repo issues always count as base. Per-finding issues count when any branch named in the
   * issue title is a base branch for the repository's default branch, as SASTSettings decides.
   * Pull request comments and other modes give false.
   */
  private boolean isFindingOnBaseBranch(IssueCommentPayload commentPayload,
      SastIssueSettings issueSettings) {
    if (isIssueComment(commentPayload)) {
      if (issueSettings.isIssuePerRepo()) {
        // Issue per Repository mode - default branch is the base branch
        return true;
      } else if (issueSettings.isIssuePerFinding() && commentPayload.getIssue() != null) {
        // Issue per Finding mode - extract branch names from the issue title
        List<String> branches = IssueUtils.getSastFindingIssueBranchNames(
          commentPayload.getIssue().getTitle());
        String defaultBranch = commentPayload.getRepository().getDefaultBranch();
        SASTSettings settings = integrationSettings.getRepositorySettings().getSASTSettings();
        // An empty branch list from the title gives false.
        return branches.stream().anyMatch(branch -> settings.isBaseBranch(defaultBranch, branch));
      }
    }
    return false;
  }

  /**
   * Repeats the tokenising done in hasBodyMendCommand, then branches on the second token; anything
   * other than comment or code gives an empty result.
   */
  private Optional<MendCommandData> parseMendCommand(IssueCommentPayload commentPayload) {
    String commentBody = commentPayload.getComment().getBody().trim();
    
    // Extract first line only and split by whitespace
    String firstLine = commentBody.split("\\r?\\n")[0];
    String[] parts = firstLine.split("\\s+");
    if (parts.length < 3 || !"/mend".equals(parts[0])) {
      return Optional.empty();
    }

    // Check for Mend comment command
    if ("comment".equals(parts[1])) {
      return parseMendCommentCommand(commentPayload, parts);
    }

    // Check for code suppress commands
    if ("code".equals(parts[1])) {
      return parseMendCodeSuppressCommand(commentPayload, parts);
    }
      
    return Optional.empty();
  }

  /**
   * The snapshot id always comes from the issue body, even on pull request comments, and the
   * message is every token after "comment".
   */
  private Optional<MendCommandData> parseMendCommentCommand(IssueCommentPayload commentPayload,
      String[] parts) {
    // Parse finding ID from issue body for comment command
    String findingId = IssueUtils.getFindingSnapshotIdFromIssueBody(
        commentPayload.getIssue().getBody());
    if (!isValidUuid(findingId)) {
      return Optional.empty();
    }
    
    // Rejoining with single spaces collapses the original spacing; for example, "/mend comment
    // needs   review" gives "needs review".
    String commentContent = String.join(" ", 
        java.util.Arrays.copyOfRange(parts, 2, parts.length));
    if (commentContent.trim().isEmpty()) {
      return Optional.empty();
    }

    // Mend comment commands
    return Optional.of(new MendCommandData(MendCommandData.CommandType.COMMENT, null, 
      findingId, commentContent));
  }

  private Optional<MendCommandData> parseMendCodeSuppressCommand(
      IssueCommentPayload commentPayload, String[] parts) {
    // Checked again here because this path does not rely on hasBodyMendCommand having run.
    if (parts.length < 4 || !"suppress".equals(parts[2])) {
      return Optional.empty();
    }
    String suppressionTypeValue = parts[3];
    Optional<MendCommandData.SuppressionType> suppressionTypeOpt =
        MendCommandData.SuppressionType.fromValue(suppressionTypeValue);
    if (suppressionTypeOpt.isEmpty()) {
      return Optional.empty();
    }
    MendCommandData.SuppressionType suppressionType = suppressionTypeOpt.get();

    // Check if suppressions are enabled to determine actual command type
    String suppressionsConfig = integrationSettings.getRepositorySettings().getSASTSettings()
        .getFindingSuppressions();
    // Only the exact string "enabled" allows a direct suppression; any other value, including
    // null, makes the command a suppression request.
    MendCommandData.CommandType actualCommandType = "enabled"
      .equals(suppressionsConfig)
      ? MendCommandData.CommandType.SUPPRESSION : MendCommandData.CommandType.SUPPRESSION_REQUEST;
    SastIssueSettings issueSettings = integrationSettings.getRepositorySettings()
      .getIssueSettingsSAST();

    // In per-repo mode and on pull request comments the text names the finding: /mend code
    // suppress <type> <uuid> [comment].
    if (issueSettings.isIssuePerRepo() || isPullRequestComment(commentPayload)) {
      // Issue per Repository mode or Pull Request Comments
      if (parts.length < 5) {
        return Optional.empty();
      }

      // Validate finding snapshot Id
      String findingId = parts[4];
      if (!isValidUuid(findingId)) {
        return Optional.empty();
      }
      
      // Extract comment if present
      String optionalComment = "";
      // Tokens after the id form the optional comment, joined by single spaces.
      if (parts.length > 5) {
          optionalComment = String.join(" ", Arrays.copyOfRange(parts, 5, parts.length));
      }

      return Optional.of(new MendCommandData(actualCommandType,
          suppressionType, findingId, optionalComment));
    } else if (issueSettings.isIssuePerFinding()) {
      // Issue per Finding mode, parse finding ID from issue body
      String findingId = IssueUtils.getFindingSnapshotIdFromIssueBody(
          commentPayload.getIssue().getBody());
      // In per-finding mode the id comes from the issue body, and the tokens after the type form
      // the comment; for example, /mend code suppress <type> looks fine gives the comment "looks
      // fine".
      if (!isValidUuid(findingId)) {
        return Optional.empty();
      }
      
      // Extract optional comment
      String optionalComment = "";
      if (parts.length > 4) {
        optionalComment = String.join(" ", Arrays.copyOfRange(parts, 4, parts.length));
      }

      return Optional.of(new MendCommandData(actualCommandType, 
          suppressionType, findingId, optionalComment));
    }

    // Reached for an issue comment when neither issue mode is set.
    return Optional.empty();
  }

  /**
   * Builds the reason sent with suppressions. For example, SUPPRESSION with FALSE_POSITIVE and the
   * comment "test only" gives "Suppressed as false positive by <name>: test only". Any type other
   * than SUPPRESSION, including COMMENT, starts with "Suppression requested".
   */
  private String getMendSuppressionReason(Account sender, MendCommandData mendCommand) {
    StringBuilder reason = new StringBuilder();
    if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION) {
      reason.append("Suppressed");
    } else {
      reason.append("Suppression requested");
    }
    MendCommandData.SuppressionType suppressionType = mendCommand.getSuppressionType();
    // Suppression types other than the two below add no phrase.
    if (suppressionType != null) {
      if (suppressionType == MendCommandData.SuppressionType.FALSE_POSITIVE) {
        reason.append(" as false positive");
      } else if (suppressionType == MendCommandData.SuppressionType.ACCEPTABLE_RISK) {
        reason.append(" as acceptable risk");
      }
    }
    if (sender != null) {
      reason.append(String.format(" by %s", sender.getName()));
    }

    String optionalComment = mendCommand.getComment();
    // An empty comment adds nothing, so the reason has no trailing colon.
    if (!ObjectUtils.isEmpty(optionalComment)) {
      reason.append(": ").append(optionalComment);
    }

    return reason.toString();
  }
}
