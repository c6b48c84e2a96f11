/*
 * Acts on GitHub issue edits in which a user ticked a checkbox that the bot had written into the
 * issue body. The actions are enabling automatic remediation, starting a SAST scan, previewing or
 * applying a SAST remediation, sending remediation feedback, and suppressing or requesting
 * suppression of a finding. shouldHandleEvent must run first: it filters the payload, then loads
 * the installation identifiers, access token and settings into instance fields that the actions
 * read. handleEvent runs one action, and the outcome is written back by replacing the ticked block
 * in the issue body.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.gh.pojo.PropertyChange;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.remediate.RemediateFeed;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.sast.SastRemediationInput;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The logger, scmService, configManager, orgManager and projectManager used throughout are
 * inherited, since none is declared here.
 */
public class IssuesEvent extends GhEvent {

  /**
   * Matches a bot-written block whose first line after the start marker is a ticked task item, "-
   * [x]" or "- [X]"; an unticked "- [ ]" never matches. DOTALL lets the reluctant .*? cross lines
   * and stop at the first end marker, so group 0 is exactly one whole block, markers included,
   * which is the text updateSastIssueBody replaces.
   */
  private static final Pattern REMEDIATE_OPEN_PR_CHECKBOX_PATTERN = Pattern.compile(
      "<!-- REMEDIATE-OPEN-PR-START -->" + "(\n- \\[[xX]].*?)" + "<!-- REMEDIATE-OPEN-PR-END -->",
      Pattern.DOTALL);

  /**
   * Same block shape, for the manual SAST scan; SAST_SCAN_NOT_TRIGGERED_MARKDOWN writes an
   * unticked copy of this block back when a scan cannot start.
   */
  private static final Pattern SAST_SCAN_CHECKBOX_PATTERN = Pattern.compile(
      "<!-- SAST-MANUAL-SCAN-START -->" + "(\n- \\[[xX]].*?)" + "<!-- SAST-MANUAL-SCAN-END -->",
      Pattern.DOTALL);

  /**
   * Unlike the two patterns above, up to 100 characters may sit between the start marker and the
   * ticked line, and with DOTALL they may span lines, so a heading or an earlier unticked item can
   * come before the ticked one.
   */
  public static final Pattern SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN = Pattern.compile(
      "<!-- SAST-REMEDIATION-PREVIEW-START -->" + "(.{0,100}\n- \\[[xX]].*?)" + "<!-- SAST-REMEDIATION-PREVIEW-END -->",
      Pattern.DOTALL);

  /**
   * Fits the pull-request block from renderRemediationPreview, where the start marker is followed
   * directly by "\n- [ ] Create pull request into <branch>", so once ticked the optional prefix
   * matches zero characters.
   */
  public static final Pattern SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN = Pattern.compile(
      "<!-- SAST-REMEDIATION-OPEN-PR-START -->" + "(.{0,100}\n- \\[[xX]].*?)" + "<!-- SAST-REMEDIATION-OPEN-PR-END -->",
      Pattern.DOTALL);

  /**
   * In the feedback block from renderRemediationPreview, ticking Like leaves the prefix
   * "\n**Remediation feedback:**\n", 27 characters, before "\n- [x]". Ticking Dislike makes the
   * prefix also include "\n- [ ] :thumbsup: Like", 49 characters in all, still under 100, so
   * either choice matches.
   */
  public static final Pattern SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN = Pattern.compile(
      "<!-- SAST-REMEDIATION-FEEDBACK-START -->" + "(.{0,100}\n- \\[[xX]].*?)" + "<!-- SAST-REMEDIATION-FEEDBACK-END -->",
      Pattern.DOTALL);

  /**
   * Suppression blocks allow a 200-character prefix before the ticked line, twice the remediation
   * allowance, so longer text or more unticked options can come first.
   */
  public static final Pattern SAST_SUPPRESSION_CHECKBOX_PATTERN = Pattern.compile(
      "<!-- SAST-SUPPRESSION-START -->" + "(.{0,200}\n- \\[[xX]].*?)" + "<!-- SAST-SUPPRESSION-END -->",
      Pattern.DOTALL);

  /**
   * Same shape as the suppression pattern, but its block is handled by requestSuppressFinding
   * instead of suppressFinding.
   */
  public static final Pattern SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN = Pattern.compile(
      "<!-- SAST-REQUEST-SUPPRESSION-START -->" + "(.{0,200}\n- \\[[xX]].*?)" + "<!-- SAST-REQUEST-SUPPRESSION-END -->",
      Pattern.DOTALL);

  /**
   * Reluctant capture of the JSON between the first pair of finding-data tags. The preview,
   * suppression and suppression-request handlers pass it to IssueUtils.extractInputJson with their
   * checkbox pattern, and deserialize the capture as SastFindingDataInput.
   */
  public static final Pattern SAST_FINDING_DATA_JSON_PATTERN = Pattern.compile("<SAST-FINDING-DATA>(.*?)</SAST-FINDING-DATA>",
      Pattern.DOTALL);

  /**
   * Greedy, unlike the SAST JSON patterns: if a body holds several REMEDIATE tag pairs, group 1
   * runs from the first opening tag to the last closing tag, and that whole span is what
   * updateIssueBodyToEnableAutoRemediation deserializes.
   */
  private static final Pattern REMEDIATE_JSON_PATTERN = Pattern.compile("<REMEDIATE>(.*)</REMEDIATE>", Pattern.DOTALL);

  /**
   * Reluctant capture of the JSON that renderRemediationPreview embeds in each block it writes;
   * apply and feedback read it back as SastRemediationInput.
   */
  public static final Pattern SAST_REMEDIATION_JSON_PATTERN = Pattern.compile("<SAST-REMEDIATION>(.*?)</SAST-REMEDIATION>",
      Pattern.DOTALL);

  /**
   * Replaces the whole remediation block, markers included, so REMEDIATE_OPEN_PR_CHECKBOX_PATTERN
   * no longer matches and a later body edit cannot enable remediation again.
   */
  private static final String REMEDIATION_AVAILABLE_MARKDOWN = ":rescue_worker_helmet: Automatic Remediation will be attempted for this issue.";

  /**
   * Replaces the scan block and so removes its checkbox, which keeps a later edit from starting
   * another scan; the leading newline puts the text on its own line where the block stood.
   */
  private static final String SAST_SCAN_TRIGGERED_MARKDOWN = "\n:arrows_counterclockwise: Scan in progress...";

  /**
   * Outcome texts for preview and apply; each replaces the block it answers, so the box is gone
   * after either success or failure.
   */
  public static final String SAST_REMEDIATION_CREATED_PR_MARKDOWN = "\n:heavy_check_mark: Pull request created";
  public static final String SAST_REMEDIATION_CREATED_COMMIT_MARKDOWN = "\n:heavy_check_mark: Pull request updated";
  public static final String SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN = "\n:x: Generating remediation preview failed";
  public static final String SAST_REMEDIATION_APPLY_ERROR_MARKDOWN = "\n:x: Applying remediation failed";

  /**
   * Feedback outcomes replace the whole feedback block, so one rendered block yields at most one
   * vote.
   */
  public static final String SAST_REMEDIATION_FEEDBACK_SENT_MARKDOWN = "\n:heavy_check_mark: Feedback was provided";
  public static final String SAST_REMEDIATION_FEEDBACK_ERROR_MARKDOWN = "\n:x: Sending feedback failed";

  /**
   * Written in place of the suppression block after a direct suppression succeeds.
   */
  private static final String SAST_SUPPRESSION_TRIGGERED_MARKDOWN = "\n:heavy_check_mark: **Finding was suppressed**";
  /**
   * Written when requestSuppressFinding gets "CREATED" back from the SAST manager.
   */
  public static final String SAST_SUPPRESSION_REQUESTED_MARKDOWN = "\n:heavy_check_mark: **Finding suppression was requested**"
      + "\n\nThe person responsible for reviewing suppression requests can now do so in the Mend Platform. Once a decision is made, you will receive an update here.";
  /**
   * Only a prefix: requestSuppressFinding appends the result string it received, which lands right
   * after the trailing space.
   */
  public static final String SAST_SUPPRESSION_REQUEST_EXISTS_MARKDOWN = "\n:x: Finding suppression request already exists in status ";
  /**
   * Shared failure text for both direct suppression and suppression requests, whichever step
   * failed.
   */
  public static final String SAST_SUPPRESSION_ERROR_MARKDOWN = "\n:x: Suppression attempt failed";

  /**
   * Unticked copy of the scan block; writing it back in place of the ticked one lets the user
   * retry, because SAST_SCAN_CHECKBOX_PATTERN matches again once the box is ticked.
   */
  private static final String SAST_SCAN_NOT_TRIGGERED_MARKDOWN = "<!-- SAST-MANUAL-SCAN-START -->" + "\n- [ ] Check this box to manually trigger a scan " + "\n<!-- SAST-MANUAL-SCAN-END -->";

  /**
   * Key looked up in the payload's changes map; only edits whose changes include it are acted on.
   */
  private static final String ISSUE_BODY_PROPERTY_NAME = "body";

  /**
   * Issue state string compared with Issue.getState(); only open issues are acted on.
   */
  private enum IssueState {
    OPEN("open");

    IssueState(String action) {
      this.action = action;
    }

    private String action;

    public String value() {
      return action;
    }
  }

  /**
   * Webhook action string; every checkbox action requires the "edited" action.
   */
  private enum ActionTypes {
    EDITED("edited");

    ActionTypes(String action) {
      this.action = action;
    }

    private String action;

    public String value() {
      return action;
    }
  }

  private final JsonSerializer jsonSerializer;
  /**
   * Installation token obtained in shouldHandleEvent and used by every GitHub call in the action
   * methods, so handleEvent depends on shouldHandleEvent having run for the same payload first.
   */
  private String ghAccessToken;
  private final LorleRixIdentifiersService wsIdentifiersService;
  private final ScanManager scanManager;
  private final SastManager sastManager;
  /**
   * Set in shouldHandleEvent, where a null value or a failed registration rejects the event; the
   * action methods then read URLs, keys and tokens from it without further checks.
   */
  private LorleRixIdentifiers lorleRixIdentifiers;
  private IntegrationSettings integrationSettings;
  /**
   * Repository settings taken from integrationSettings; they supply scan settings, the SAST scan
   * configuration and the issue type checked after a suppression.
   */
  private RepositorySettings repoWsConf;

  /**
   * Shared collaborators come from the container, while the scan and SAST managers are built per
   * event object from the same container.
   */
  public IssuesEvent(IocContainer ioc) {
    super(ioc);
    this.jsonSerializer = ioc.get(JsonSerializer.class);
    this.wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
    this.scanManager = new ScanManager(ioc);
    this.sastManager = new SastManager(ioc);
  }

  @Override
  public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
    IssuesPayload issuesPayload = (IssuesPayload) payload;
    // The cast succeeds on null, so this check is what turns a missing payload into a logged
    // rejection.
    if (issuesPayload == null) {
      logger.error(logContext, "Issues event payload is empty");
      return false;
    }

    // Runs before any filtering, so every later log line carries installation, owner and
    // repository; it dereferences installation and repository without null checks.
    updateLogContext(logContext, issuesPayload);
    // The seven predicates read only the payload, so an event with no ticked box is rejected
    // before any remote call. For example, a title-only edit has no "body" key in changes, which
    // makes every predicate false.
    if (!shouldEnableAutoRemediation(issuesPayload) && !shouldTriggerSastScan(issuesPayload) && !shouldApplyRemediation(issuesPayload) && !shouldSuppressFinding(
        issuesPayload) && !shouldRequestSuppressFinding(issuesPayload) && !shouldGenerateRemediationPreview(issuesPayload) && !shouldSendRemediationFeedback(
        issuesPayload)) {
      // Config-error issues are accepted with no checkbox action but return before the fields
      // below are set; handleEvent's branch for them uses only scmService, so it needs none of
      // those fields.
      if (isIssueConfigError(issuesPayload.getIssue())) {
        return true;
      }
      return false;
    }

    String ghInstallId = issuesPayload.getInstallation().getId();
    lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byInstallationId(ghInstallId));
    // Three ways to reject: no identifiers for the installation, multi-org mode ERROR, or a
    // registration status other than SUCCESS.
    if (lorleRixIdentifiers == null || lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR || RegistrationStatus.SUCCESS != lorleRixIdentifiers.getRegistrationStatus()) {
      logger.info(logContext, "Installation " + ghInstallId + " does not exist or registration process has not ended - skipping issue event");
      return false;
    }
    String wssToken = lorleRixIdentifiers.getServiceUserKey();
    String wssUrl = lorleRixIdentifiers.getWssUrl();
    String wssOrgToken = lorleRixIdentifiers.getOrgToken();
    // Uses the service user key, while the action methods later read the plain user key.
    if (!orgManager.isIntegrationEnabled(logContext, wssUrl, wssToken, wssOrgToken)) {
      logger.info(logContext, "Issues hook blocked because Mend integration is disabled for the organization");
      return false;
    }

    Repository repository = issuesPayload.getRepository();

    // The token is stored in the field so the action methods reuse it instead of asking again.
    ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, lorleRixIdentifiers.getScmAppId(), lorleRixIdentifiers.getScmSecretName());

    ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = issuesPayload.getScmRepoBranchIdentifiers();
    // Settings are read with the fresh token for the repository and branch named in the payload.
    integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoBranchIdentifiers, null);
    if (integrationSettings.shouldStopWorkFlow()) {
      return false;
    }

    repoWsConf = integrationSettings.getRepositorySettings();
    GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
    // Final gate: a repository excluded by the global settings is skipped even when a box was
    // ticked.
    return !shouldIgnoreRepository(logContext, repository, globalSettings);
  }

  @Override
  public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
    IssuesPayload issuesPayload = (IssuesPayload) payload;
    if (shouldEnableAutoRemediation(issuesPayload)) {
      enableAutoRemediation(logContext, issuesPayload);
    } else if (shouldTriggerSastScan(issuesPayload)) {
      triggerSastScan(logContext, issuesPayload);
    } else if (shouldGenerateRemediationPreview(issuesPayload)) {
      generateSastRemediationPreview(logContext, issuesPayload);
    } else if (shouldApplyRemediation(issuesPayload)) {
      applySastRemediation(logContext, issuesPayload);
    } else if (shouldSendRemediationFeedback(issuesPayload)) {
      sendSastRemediationFeedback(logContext, issuesPayload);
    } else if (shouldSuppressFinding(issuesPayload)) {
      suppressFinding(logContext, issuesPayload);
    } else if (shouldRequestSuppressFinding(issuesPayload)) {
      requestSuppressFinding(logContext, issuesPayload);
    } else if (isIssueConfigError(issuesPayload.getIssue())) {
      // clear the cache anyway
      scmService.clearConfigIssuesCache(logContext, issuesPayload.getScmRepoBranchIdentifiers());
    }
  }

  /**
   * Fills the log context from the payload so messages from all later steps can be traced to one
   * installation and repository.
   */
  private void updateLogContext(ScmLogContext logContext, IssuesPayload issuesPayload) {
    logContext.setInstallationId(issuesPayload.getInstallation().getId());
    logContext.setOwner(issuesPayload.getRepository().getAccount().getName());
    logContext.setRepo(issuesPayload.getRepository().getName());
  }

  /**
   * The only predicate that requires a security vulnerability label instead of a SAST label; all
   * seven also require the edited action, an open issue and a body change.
   */
  private boolean shouldEnableAutoRemediation(IssuesPayload issuesPayload) {
    Issue issue = issuesPayload.getIssue();
    return ActionTypes.EDITED.value().equals(issuesPayload.getAction()) && isIssueOpen(issue) && isIssueSecurityVulnerability(issue) && hasIssueBodyChanged(issuesPayload
        .getChanges()) && isCheckboxChecked(issue.getBody(), REMEDIATE_OPEN_PR_CHECKBOX_PATTERN);
  }

  /**
   * The SAST predicates share the same four conditions and differ only in the checkbox pattern, so
   * adding an action means a new pattern, predicate and handleEvent branch.
   */
  private boolean shouldTriggerSastScan(IssuesPayload issuesPayload) {
    Issue issue = issuesPayload.getIssue();
    return ActionTypes.EDITED.value().equals(issuesPayload.getAction()) && isIssueOpen(issue) && isIssueSastVulnerability(issue) && hasIssueBodyChanged(issuesPayload.getChanges())
        && isCheckboxChecked(issue.getBody(), SAST_SCAN_CHECKBOX_PATTERN);
  }

  private boolean shouldGenerateRemediationPreview(IssuesPayload issuesPayload) {
    Issue issue = issuesPayload.getIssue();
    return ActionTypes.EDITED.value().equals(issuesPayload.getAction()) && isIssueOpen(issue) && isIssueSastVulnerability(issue) && hasIssueBodyChanged(issuesPayload.getChanges())
        && isCheckboxChecked(issue.getBody(), SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN);
  }

  private boolean shouldApplyRemediation(IssuesPayload issuesPayload) {
    Issue issue = issuesPayload.getIssue();
    return ActionTypes.EDITED.value().equals(issuesPayload.getAction()) && isIssueOpen(issue) && isIssueSastVulnerability(issue) && hasIssueBodyChanged(issuesPayload.getChanges())
        && isCheckboxChecked(issue.getBody(), SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN);
  }

  private boolean shouldSendRemediationFeedback(IssuesPayload issuesPayload) {
    Issue issue = issuesPayload.getIssue();
    return ActionTypes.EDITED.value().equals(issuesPayload.getAction()) && isIssueOpen(issue) && isIssueSastVulnerability(issue) && hasIssueBodyChanged(issuesPayload.getChanges())
        && isCheckboxChecked(issue.getBody(), SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN);
  }

  private boolean shouldSuppressFinding(IssuesPayload issuesPayload) {
    Issue issue = issuesPayload.getIssue();
    return ActionTypes.EDITED.value().equals(issuesPayload.getAction()) && isIssueOpen(issue) && isIssueSastVulnerability(issue) && hasIssueBodyChanged(issuesPayload.getChanges())
        && isCheckboxChecked(issue.getBody(), SAST_SUPPRESSION_CHECKBOX_PATTERN);
  }

  private boolean shouldRequestSuppressFinding(IssuesPayload issuesPayload) {
    Issue issue = issuesPayload.getIssue();
    return ActionTypes.EDITED.value().equals(issuesPayload.getAction()) && isIssueOpen(issue) && isIssueSastVulnerability(issue) && hasIssueBodyChanged(issuesPayload.getChanges())
        && isCheckboxChecked(issue.getBody(), SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN);
  }

  /**
   * find() searches the whole body, so a ticked block at any position counts.
   */
  private boolean isCheckboxChecked(String issueBody, Pattern checkBoxPattern) {
    return checkBoxPattern.matcher(issueBody).find();
  }

  /**
   * This method handles enabling the auto remediation of issue by way of updating the body of the GitHub issue
   */
  private void enableAutoRemediation(LogContext logContext, IssuesPayload issuesPayload) {
    // Builds the new body locally and sends it in one updateIssue call, so the checkbox removal
    // and the feed flag change land together.
    Issue issue = issuesPayload.getIssue();
    String newBody = updateIssueBodyToEnableAutoRemediation(logContext, issue);

    IssueRequestParams issueRequestParams = new IssueRequestParams();
    issueRequestParams.setOwner(issuesPayload.getRepository().getAccount().getName());
    issueRequestParams.setRepository(issuesPayload.getRepository().getName());
    issueRequestParams.setIssueBody(newBody);

    scmService.updateIssue(logContext, ghAccessToken, issue.getNumber(), issueRequestParams);
  }

  /**
   * Replaces the first matching block, markers included, with change; String.replace swaps every
   * identical copy of that text. With no match the body comes back unchanged, and the caller still
   * sends it.
   */
  private String updateSastIssueBody(Issue issue, Pattern pattern, String change) {
    String body = issue.getBody();
    Matcher matcher = pattern.matcher(issue.getBody());
    if (matcher.find()) {
      String checkBoxText = matcher.group(0);
      body = body.replace(checkBoxText, change);
    }
    return body;
  }

  /**
   * Makes two edits: the ticked block becomes REMEDIATION_AVAILABLE_MARKDOWN, and
   * openPROnVulnerability is set to true in the embedded REMEDIATE JSON. Both matchers scan the
   * original body while the replacements build up in body, which relies on the JSON text lying
   * outside the checkbox block.
   */
  private String updateIssueBodyToEnableAutoRemediation(LogContext logContext, Issue issue) {
    String body = issue.getBody();
    Matcher matcher = REMEDIATE_OPEN_PR_CHECKBOX_PATTERN.matcher(issue.getBody());
    if (matcher.find()) {
      String checkBoxText = matcher.group(0);
      body = body.replace(checkBoxText, REMEDIATION_AVAILABLE_MARKDOWN);
    }

    matcher = REMEDIATE_JSON_PATTERN.matcher(issue.getBody());
    if (matcher.find()) {
      // The raw JSON between the tags is kept so the same text can be found and swapped below,
      // leaving the tags in place.
      String remediateFeedJson = matcher.group(1);
      try {
        RemediateFeed remediateFeed = jsonSerializer.deserialize(remediateFeedJson, RemediateFeed.class);
        remediateFeed.setOpenPROnVulnerability(true);

        String newRemediateFeedJson = jsonSerializer.serialize(remediateFeed);
        body = body.replace(remediateFeedJson, newRemediateFeedJson);
      } catch (Exception ex) {
        // On a parse failure the body with only the checkbox replaced is still returned, so the
        // box disappears while the feed flag stays unchanged.
        logger.error(logContext, "failed to parse remediate feed data from json: " + remediateFeedJson, ex);
      }

    }

    return body;
  }

  private boolean isIssueOpen(Issue issue) {
    // Compared against "open"; any other state, including null, gives false.
    return IssueState.OPEN.value().equals(issue.getState());
  }

  private boolean isIssueSecurityVulnerability(Issue issue) {
    // Either label name from scmService qualifies, the regular one or the new one.
    return validateLabelExistence(issue, scmService.getSecurityVulnerabilityLabelName(), scmService.getNewSecurityVulnerabilityLabelName());
  }

  private boolean isIssueSastVulnerability(Issue issue) {
    // Gates all six SAST actions; either of the two SAST label names qualifies.
    return validateLabelExistence(issue, scmService.getSastVulnerabilityLabelName(), scmService.getNewSastVulnerabilityLabelName());
  }

  private boolean isIssueConfigError(Issue issue) {
    // Config-error labels alone make shouldHandleEvent accept an issue that has no ticked box.
    return validateLabelExistence(issue, scmService.getConfigErrorLabelName(), scmService.getNewConfigErrorLabelName());
  }

  private boolean validateLabelExistence(Issue issue, String... labels) {
    // Returns true at the first label whose name is not blank and exactly equals one of the given
    // names, case included. A null label list, null entries and blank names never match, so an
    // unlabelled issue gives false.
    List<String> labelNames = Arrays.asList(labels);

    if (issue.getLabels() != null) {
      for (Label label : issue.getLabels()) {
        if (label != null && StringUtils.isNotBlankOrWhitespace(label.getName()) && labelNames.contains(label.getName())) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean hasIssueBodyChanged(Map<String, PropertyChange> changes) {
    // Edits that changed only the title or labels are ignored even if a box in the body is already
    // ticked.
    return changes.containsKey(ISSUE_BODY_PROPERTY_NAME);
  }

  private void triggerSastScan(ScmLogContext logContext, IssuesPayload issuesPayload) {
    // Sequence: resolve the branch and its last commit, get SAST connection data, create the
    // project, start the scan, add an in-progress check run, and finally mark the issue. The early
    // exits reset the block to unticked so the user can retry.
    logger.info(logContext, "Attempting to trigger SAST scan because user checked box in SAST Dashboard issue.");
    ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = issuesPayload.getScmRepoBranchIdentifiers();
    final String branch = IssueUtils.getSastRepoIssueBranchName(issuesPayload.getIssue(), scmRepoBranchIdentifiers.getBranchName());
    // Mutates the payload's identifiers so getLastCommit, the check runs and getCustomProductName
    // all target the issue's branch and not the payload's original branch.
    scmRepoBranchIdentifiers.setBranchName(branch);
    String wssUrl = lorleRixIdentifiers.getWssUrl();
    String userKey = lorleRixIdentifiers.getUserKey();
    String userEmail = lorleRixIdentifiers.getAdminEmail();
    String orgToken = lorleRixIdentifiers.getOrgToken();
    String ghAppId = lorleRixIdentifiers.getScmAppId();
    String secretName = lorleRixIdentifiers.getScmSecretName();

    // The last commit supplies the id and URL used for the project, the scan and both kinds of
    // check run.
    Commit lastCommit = scmService.getLastCommit(logContext, ghAccessToken, scmRepoBranchIdentifiers);

    String commitUrl = lastCommit.getUrl();
    String commitId = lastCommit.getId();

    SastConnectionData connectionData = sastManager.getConnectionData(logContext, lorleRixIdentifiers);
    // Without connection data, a check run of type INVALID_CREDENTIALS is put on the commit before
    // the block is reset.
    if (connectionData == null) {
      logger.error(logContext, "Failed to get SAST API connection data");
      scmService.createCheckRun(logContext, ghAccessToken, scmRepoBranchIdentifiers, repoWsConf, commitId, SastCheckRunType.INVALID_CREDENTIALS, null);

      //update the GitHub Issue with default markdown
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_SCAN_CHECKBOX_PATTERN, SAST_SCAN_NOT_TRIGGERED_MARKDOWN);
      return;
    }

    Repository repository = issuesPayload.getRepository();
    String ghInstallId = issuesPayload.getInstallation().getId();
    String customProductName = getCustomProductName(logContext, scmRepoBranchIdentifiers, repository, integrationSettings.getGlobalSettings(), ghAccessToken);
    // The project's branch name comes from the scan settings, given the repository's default
    // branch and the issue's branch.
    String branchNameForProject = repoWsConf.getScanSettings().getBranchNameForWsProject(repository.getDefaultBranch(), branch);
    Project wsProject = projectManager
        .createWsProject(logContext, wssUrl, userEmail, userKey, repository, ghInstallId, orgToken, null, repository.getAccount().getId(), null, branchNameForProject, branch, false,
            commitId, customProductName, repoWsConf);
    // Without a project there is no token for the scan, so the block is reset and no scan is
    // created.
    if (wsProject == null) {
      logger.warn(logContext, "wsProject is null. Cannot trigger SAST scan.");
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_SCAN_CHECKBOX_PATTERN, SAST_SCAN_NOT_TRIGGERED_MARKDOWN);
      return;
    }

    // The active features reported for this connection are handed to the scan unchanged.
    Set<String> activeFeatures = sastManager.getActiveFeatures(logContext, connectionData);

    logger.info(logContext, "Triggering SAST scan.");
    // The resolved branch is passed twice, in both branch positions, and the project token comes
    // from the project just created.
    scanManager.createSastScan(logContext, repository, ghAppId, secretName, commitId, commitUrl, branch, branch, ghInstallId, lorleRixIdentifiers, wsProject, wsProject.getToken(),
        repoWsConf.getSastScanConfig(), repoWsConf.getSASTSettings(), null, activeFeatures);

    GitHubAppInstallationProperties instProp = getAppInstProp(ghInstallId);
    // Existing-user status is true only for the EXISTING_WS_ORG registration type and is passed to
    // the check run.
    boolean isExistingUser = instProp.getRegistrationType() == RegistrationType.EXISTING_WS_ORG;

    logger.info(logContext, "Creating SAST scan-in-progress checkrun.");
    createCheckRun(logContext, ghAccessToken, scmRepoBranchIdentifiers, commitId, ghAppId, ghInstallId, secretName, isExistingUser, new CheckRunExtraData(), repoWsConf,
        SastCheckRunType.IN_PROGRESS);

    // Done last, so the progress text replaces the box only after the scan and check run were
    // requested.
    updateSastIssueMarkdown(logContext, issuesPayload, SAST_SCAN_CHECKBOX_PATTERN, SAST_SCAN_TRIGGERED_MARKDOWN);
  }

  private void updateSastIssueMarkdown(ScmLogContext logContext, IssuesPayload issuesPayload, Pattern pattern, String newReplaceContent) {
    // Every SAST outcome is written through here: the new body comes from updateSastIssueBody,
    // owner and repository from the payload's repository, and the number from the issue.
    String newBody = updateSastIssueBody(issuesPayload.getIssue(), pattern, newReplaceContent);
    IssueRequestParams issueRequestParams = new IssueRequestParams();
    issueRequestParams.setOwner(issuesPayload.getRepository().getAccount().getName());
    issueRequestParams.setRepository(issuesPayload.getRepository().getName());
    issueRequestParams.setIssueBody(newBody);
    logger.info("Updating SAST Security issue");
    scmService.updateIssue(logContext, ghAccessToken, issuesPayload.getIssue().getNumber(), issueRequestParams);
  }

  private void generateSastRemediationPreview(ScmLogContext logContext, IssuesPayload issuesPayload) {
    // Every failure swaps the preview block for the error text, which also removes its checkbox.
    // Success swaps it for renderRemediationPreview output, which adds the pull-request and
    // feedback blocks that drive applySastRemediation and sendSastRemediationFeedback.
    logger.info(logContext, "Attempting to generate SAST remediation preview");
    // The finding JSON is looked up using both the preview checkbox pattern and the finding-data
    // pattern; a null result ends the attempt before any remote call.
    String inputDataJson = IssueUtils.extractInputJson(issuesPayload.getIssue().getBody(), SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN, SAST_FINDING_DATA_JSON_PATTERN);

    if (inputDataJson == null) {
      logger.error(logContext, "Failed to extract input data");
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN, SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN);
      return;
    }

    SastConnectionData connectionData = sastManager.getConnectionData(logContext, lorleRixIdentifiers);
    if (connectionData == null) {
      logger.error(logContext, "Failed to get SAST API connection data");
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN, SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN);
      return;
    }

    // Anything thrown from here on, including a JSON deserialization error or a finding without a
    // remediation, reaches the catch and ends in the error text.
    try {
      ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = issuesPayload.getScmRepoBranchIdentifiers();
      final String branch = IssueUtils.getSastRepoIssueBranchName(issuesPayload.getIssue(), scmRepoBranchIdentifiers.getBranchName());
      // Same branch mutation as in triggerSastScan, so the last commit and the preview refer to
      // the issue's branch.
      scmRepoBranchIdentifiers.setBranchName(branch);

      Repository repository = issuesPayload.getRepository();
      String ghInstallId = issuesPayload.getInstallation().getId();
      String accountId = repository.getAccount().getId();
      String wssUrl = lorleRixIdentifiers.getWssUrl();
      String userKey = lorleRixIdentifiers.getUserKey();
      String userEmail = lorleRixIdentifiers.getAdminEmail();
      String orgToken = lorleRixIdentifiers.getOrgToken();

      Commit lastCommit = scmService.getLastCommit(logContext, ghAccessToken, scmRepoBranchIdentifiers);
      Project wsProject = projectManager
          .createWsProject(logContext, wssUrl, userEmail, userKey, repository, ghInstallId, orgToken, null, accountId, null, null, branch, lastCommit.getId(), repoWsConf);
      // A null project ends the attempt before the SAST API is asked for a preview.
      if (wsProject == null) {
        logger.error(logContext, "wsProject is null. Cannot generate SAST remediation preview.");
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN, SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN);
        return;
      }

      SastFindingDataInput input = jsonSerializer.deserialize(inputDataJson, SastFindingDataInput.class);

      // The last commit id ties the preview to the current head of the issue's branch.
      SastFinding finding = sastManager.generateRemediationPreview(logContext, connectionData, input, ghAccessToken, scmRepoBranchIdentifiers, lastCommit.getId());
      if (finding == null) {
        logger.error(logContext, "Failed to generate SAST remediation");
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN, SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN);
        return;
      }

      String content = renderRemediationPreview(finding, branch);
      // An empty render counts as failure, same as a null finding.
      if (ObjectUtils.isNotEmpty(content)) {
        logger.info(logContext, "SAST remediation preview created. Updating Issue content.");

        //update the GitHub Issue with remediation preview content
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN, content);
      } else {
        logger.error(logContext, "Failed to create SAST remediation preview");
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN, SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN);
      }
    } catch (Exception e) {
      logger.error(logContext, "Error occurred while creating SAST remediation preview", e);
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN, SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN);
    }
  }

  private String renderRemediationPreview(SastFinding finding, String branchName) {
    // Layout: each preview URL followed by a blank line, then the pull-request block, then the
    // feedback block. Each block carries its own copy of the SastRemediationInput JSON
    // (remediation id, finding id, scan id) inside an HTML comment, hidden when rendered but kept
    // in the body text, so either block still works after the other is replaced.
    StringBuilder builder = new StringBuilder();
    // Stream.ofNullable turns a null URL list into no output instead of an exception; a null
    // remediation still throws, and the caller reports it as an error.
    Stream.ofNullable(finding.getRemediation().getPreviewUrls()).flatMap(Collection::stream).forEach(url -> builder.append(String.format("%s\n\n", url)));

    if (jsonSerializer != null) {
      builder.append("<!-- SAST-REMEDIATION-OPEN-PR-START -->\n");
      // The label names the branch resolved by the caller, where the pull request will be opened.
      builder.append(String.format("- [ ] Create pull request into %s\n", branchName));
      // The JSON sits between the start and end markers so IssueUtils.extractInputJson can find it
      // inside the ticked block.
      builder.append("\n<!-- <SAST-REMEDIATION>");
      builder.append(jsonSerializer
          .serialize(SastRemediationInput.builder().id(finding.getRemediation().getId()).findingId(finding.getId()).scanId(finding.getScanId()).build()));
      builder.append("</SAST-REMEDIATION> -->");
      builder.append("<!-- SAST-REMEDIATION-OPEN-PR-END -->\n");

      builder.append("<!-- SAST-REMEDIATION-FEEDBACK-START -->\n");
      // The heading plus its newlines stays well inside the 100-character prefix that
      // SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN allows before the ticked line.
      builder.append("**Remediation feedback:**\n\n");
      builder.append("- [ ] :thumbsup: Like\n");
      builder.append("- [ ] :thumbsdown: Dislike\n");
      builder.append("\n<!-- <SAST-REMEDIATION>");
      builder.append(jsonSerializer
          .serialize(SastRemediationInput.builder().id(finding.getRemediation().getId()).findingId(finding.getId()).scanId(finding.getScanId()).build()));
      builder.append("</SAST-REMEDIATION> -->");
      builder.append("<!-- SAST-REMEDIATION-FEEDBACK-END -->\n");
    }

    return builder.toString();
  }

  private void applySastRemediation(ScmLogContext logContext, IssuesPayload issuesPayload) {
    // Mirrors the preview flow but reads SastRemediationInput from the pull-request block and asks
    // the SAST manager to open the pull request; every failure replaces that block with the apply
    // error text.
    logger.info(logContext, "Attempting to apply SAST remediation");
    String inputDataJson = IssueUtils.extractInputJson(issuesPayload.getIssue().getBody(), SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, SAST_REMEDIATION_JSON_PATTERN);

    if (inputDataJson == null) {
      logger.error(logContext, "Failed to extract input data");
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, SAST_REMEDIATION_APPLY_ERROR_MARKDOWN);
      return;
    }

    SastConnectionData connectionData = sastManager.getConnectionData(logContext, lorleRixIdentifiers);
    if (connectionData == null) {
      logger.error(logContext, "Failed to get SAST API connection data");
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, SAST_REMEDIATION_APPLY_ERROR_MARKDOWN);
      return;
    }

    try {
      ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = issuesPayload.getScmRepoBranchIdentifiers();
      final String branch = IssueUtils.getSastRepoIssueBranchName(issuesPayload.getIssue(), scmRepoBranchIdentifiers.getBranchName());
      // Scopes the pull request to the issue's branch, the same one named in the block's label.
      scmRepoBranchIdentifiers.setBranchName(branch);

      Repository repository = issuesPayload.getRepository();
      String ghInstallId = issuesPayload.getInstallation().getId();
      String accountId = repository.getAccount().getId();
      String wssUrl = lorleRixIdentifiers.getWssUrl();
      String userKey = lorleRixIdentifiers.getUserKey();
      String userEmail = lorleRixIdentifiers.getAdminEmail();
      String orgToken = lorleRixIdentifiers.getOrgToken();

      Commit lastCommit = scmService.getLastCommit(logContext, ghAccessToken, scmRepoBranchIdentifiers);
      // The project is needed here for its token, which is passed to createRemediationPullRequest.
      Project wsProject = projectManager
          .createWsProject(logContext, wssUrl, userEmail, userKey, repository, ghInstallId, orgToken, null, accountId, null, null, branch, lastCommit.getId(), repoWsConf);
      if (wsProject == null) {
        logger.error(logContext, "wsProject is null. Cannot open SAST remediation pull request.");
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, SAST_REMEDIATION_APPLY_ERROR_MARKDOWN);
        return;
      }

      SastRemediationInput input = jsonSerializer.deserialize(inputDataJson, SastRemediationInput.class);

      // Failure arrives as a false result rather than an exception, so both paths below rewrite
      // the block.
      boolean isSuccess = sastManager.createRemediationPullRequest(logContext, connectionData, input, ghAccessToken, scmRepoBranchIdentifiers, wsProject.getToken());

      if (isSuccess) {
        logger.info(logContext, "SAST remediation pull request created. Updating Issue content.");

        //update the GitHub Issue with remediation pull request content
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, SAST_REMEDIATION_CREATED_PR_MARKDOWN);
      } else {
        logger.error(logContext, "Failed to create SAST remediation pull request");
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, SAST_REMEDIATION_APPLY_ERROR_MARKDOWN);
      }
    } catch (Exception ex) {
      logger.error(logContext, "Error occurred while creating SAST remediation pull request", ex);
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, SAST_REMEDIATION_APPLY_ERROR_MARKDOWN);
    }
  }

  private void sendSastRemediationFeedback(ScmLogContext logContext, IssuesPayload issuesPayload) {
    // Needs no branch, commit or project: only the embedded remediation JSON, the connection data
    // and the direction of the vote.
    logger.info(logContext, "Attempting to send SAST remediation feedback");
    String inputDataJson = IssueUtils.extractInputJson(issuesPayload.getIssue().getBody(), SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, SAST_REMEDIATION_JSON_PATTERN);

    if (inputDataJson == null) {
      logger.error(logContext, "Failed to extract input data");
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, SAST_REMEDIATION_FEEDBACK_ERROR_MARKDOWN);
      return;
    }

    SastConnectionData connectionData = sastManager.getConnectionData(logContext, lorleRixIdentifiers);
    if (connectionData == null) {
      logger.error(logContext, "Failed to get SAST API connection data");
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, SAST_REMEDIATION_FEEDBACK_ERROR_MARKDOWN);
      return;
    }

    try {
      SastRemediationInput input = jsonSerializer.deserialize(inputDataJson, SastRemediationInput.class);

      // Takes the text of the ticked block, from which isFeedbackPositive decides;
      // renderRemediationPreview offers ":thumbsup: Like" and ":thumbsdown: Dislike" as the
      // choices.
      String checkBoxText = IssueUtils.extractCheckBoxText(issuesPayload.getIssue().getBody(), SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN);
      boolean isFeedbackPositive = IssueUtils.isFeedbackPositive(checkBoxText);

      // The remediation id inside the input identifies which remediation the vote is for.
      boolean isSuccess = sastManager.sendRemediationFeedback(logContext, connectionData, input, isFeedbackPositive);

      if (isSuccess) {
        logger.info(logContext, String.format("Successfully send %s remediation feedback for %s", isFeedbackPositive ? "positive" : "negative", input.getId()));

        //update the GitHub Issue with feedback sent content
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, SAST_REMEDIATION_FEEDBACK_SENT_MARKDOWN);
      } else {
        logger.error(logContext, "Failed to send feedback for remediation " + input.getId());
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, SAST_REMEDIATION_FEEDBACK_ERROR_MARKDOWN);
      }
    } catch (Exception e) {
      logger.error(logContext, "Error occurred while sending SAST remediation feedback", e);
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, SAST_REMEDIATION_FEEDBACK_ERROR_MARKDOWN);
    }
  }

  private void suppressFinding(ScmLogContext logContext, IssuesPayload issuesPayload) {
    // Suppresses directly through the SAST API using a reason built from the sender and the ticked
    // line, then may close the issue; any failure replaces the block with the suppression error
    // text.
    logger.info(logContext, "Attempting to suppress SAST finding");
    String inputDataJson = IssueUtils.extractInputJson(issuesPayload.getIssue().getBody(), SAST_SUPPRESSION_CHECKBOX_PATTERN, SAST_FINDING_DATA_JSON_PATTERN);

    if (inputDataJson == null) {
      logger.error(logContext, "Failed to extract input data");
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_CHECKBOX_PATTERN, SAST_SUPPRESSION_ERROR_MARKDOWN);
      return;
    }

    SastConnectionData connectionData = sastManager.getConnectionData(logContext, lorleRixIdentifiers);
    if (connectionData == null) {
      logger.error(logContext, "Failed to get SAST API connection data");
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_CHECKBOX_PATTERN, SAST_SUPPRESSION_ERROR_MARKDOWN);
      return;
    }

    try {
      Issue issue = issuesPayload.getIssue();
      // The ticked line's text, together with the sender, forms the suppression reason sent with
      // the finding.
      String checkBoxText = IssueUtils.extractCheckBoxText(issue.getBody(), SAST_SUPPRESSION_CHECKBOX_PATTERN);

      SastFindingDataInput input = jsonSerializer.deserialize(inputDataJson, SastFindingDataInput.class);
      boolean isSuccess = sastManager
          .suppressFinding(logContext, connectionData, input, IssueUtils.getSuppressionReason(issuesPayload.getSender(), checkBoxText));

      if (isSuccess) {
        logger.info(logContext, String.format("Successfully suppressed SAST finding %s. Title: %s.", input.getFindingId(), issue.getTitle()));

        //update the GitHub Issue with suppression ON content
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_CHECKBOX_PATTERN, SAST_SUPPRESSION_TRIGGERED_MARKDOWN);

        // Closes the issue only when the repository's SAST issue type is "finding", ignoring case,
        // and the body gives a finding global id other than "unknown"; otherwise the issue stays
        // open showing the suppressed text.
        if ("finding".equalsIgnoreCase(repoWsConf.getIssueSettingsSAST().getIssueType()) && !"unknown".equals(IssueUtils.getFindingGlobalIdFromIssueBody(issue.getBody()))) {
          IssueRequestParams params = new IssueRequestParams();
          // Owner and repository come from the branch identifiers here, while
          // updateSastIssueMarkdown takes them from the repository object.
          params.setOwner(issuesPayload.getScmRepoBranchIdentifiers().getOwnerName());
          params.setRepository(issuesPayload.getScmRepoBranchIdentifiers().getRepoName());
          params.setTitle(issue.getTitle());
          // Runs after the body update, so a null result is only logged and the suppressed text
          // stays in place.
          Issue closedIssue = scmService.closeIssue(logContext, ghAccessToken, issue.getNumber(), params, false);
          if (closedIssue == null) {
            logger.error(logContext, "Failed to close issue. Title: " + issue.getTitle());
          } else {
            logger.info(logContext, "Closed issue. Title: " + closedIssue.getTitle());
          }
        }
      } else {
        logger.error(logContext, "Failed to suppress SAST finding " + input.getFindingId());
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_CHECKBOX_PATTERN, SAST_SUPPRESSION_ERROR_MARKDOWN);
      }
    } catch (Exception e) {
      logger.error(logContext, "Error occurred while suppressing SAST finding", e);
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_CHECKBOX_PATTERN, SAST_SUPPRESSION_ERROR_MARKDOWN);
    }
  }

  private void requestSuppressFinding(ScmLogContext logContext, IssuesPayload issuesPayload) {
    // Unlike the other SAST actions, connection data is fetched inline and passed as returned,
    // with no separate null check. The string result decides which text replaces the request
    // block.
    logger.info(logContext, "Attempting to request SAST finding suppression");
    String inputDataJson = IssueUtils.extractInputJson(issuesPayload.getIssue().getBody(), SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, SAST_FINDING_DATA_JSON_PATTERN);

    if (inputDataJson == null) {
      logger.error(logContext, "Failed to extract input data");
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, SAST_SUPPRESSION_ERROR_MARKDOWN);
      return;
    }

    try {
      Issue issue = issuesPayload.getIssue();
      String checkBoxText = IssueUtils.extractCheckBoxText(issue.getBody(), SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN);

      SastFindingDataInput input = jsonSerializer.deserialize(inputDataJson, SastFindingDataInput.class);
      // A missing sender becomes an empty name, while the null sender itself is still handed to
      // getSuppressionRequestReason.
      String senderName = issuesPayload.getSender() != null ? issuesPayload.getSender().getName() : "";

      // The request carries the service user email, the user key, the requester's name, the reason
      // and the issue number as a string.
      String result = sastManager.requestSuppressFinding(logContext, sastManager.getConnectionData(logContext, lorleRixIdentifiers),
          lorleRixIdentifiers.getWssUrl(), lorleRixIdentifiers.getServiceUserEmail(), lorleRixIdentifiers.getUserKey(),
          input, senderName, IssueUtils.getSuppressionRequestReason(issuesPayload.getSender(), checkBoxText), String.valueOf(issue.getNumber()));

      // A null result means failure, and "CREATED" means a new request was made. Any other value
      // is appended after "status ", so the issue shows the status of the request that already
      // exists.
      if (result == null)
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, SAST_SUPPRESSION_ERROR_MARKDOWN);
      else if (result.equals("CREATED"))
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, SAST_SUPPRESSION_REQUESTED_MARKDOWN);
      else
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, SAST_SUPPRESSION_REQUEST_EXISTS_MARKDOWN + result);

    } catch (Exception e) {
      // Deserialization errors and exceptions from the request end in the same error text as a
      // null result.
      logger.error(logContext, "Error occurred while requesting SAST finding suppression", e);
      updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, SAST_SUPPRESSION_ERROR_MARKDOWN);
    }
  }
}
