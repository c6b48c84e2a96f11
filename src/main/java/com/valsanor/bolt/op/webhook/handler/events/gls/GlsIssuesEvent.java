/*
 * Reacts to issue-edit webhooks by treating a checked markdown checkbox, fenced by HTML comment
 * markers in the issue body, as a command. The commands are: enable auto remediation, start a SAST
 * scan, preview or apply a SAST remediation, send remediation feedback, or suppress a finding or
 * request its suppression. shouldHandleEvent must run first on the same instance, because it
 * filters the event through the same predicates and stores the access token and repository
 * settings in fields that every action reads later. handleEvent then runs exactly one action,
 * chosen in a fixed priority order. Each SAST action ends by replacing the whole marker block in
 * the body with a status line or new content, so the checked box disappears and the same command
 * cannot match again. The preview step writes new merge-request and feedback blocks that carry
 * hidden JSON, which the apply and feedback steps read back.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.gh.pojo.PropertyChange;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.remediate.RemediateFeed;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.sast.SastRemediationInput;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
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
 * Per-event state lives in scmAccessToken and repoWsConf, which every shouldHandleEvent call
 * overwrites, so two events handled at once on one instance would share the same token and
 * settings.
 */
public class GlsIssuesEvent extends ScmEventImpl {

    /**
     * Matches only a checked box ("- [x]" or "- [X]") on the line right after the start marker.
     * The lazy group stops at the first end marker, and DOTALL lets it span lines. Group 0 is the
     * whole block, markers included, and that whole block is what gets replaced.
     */
    private static final Pattern REMEDIATE_OPEN_PR_CHECKBOX_PATTERN = Pattern.compile("<!-- REMEDIATE-OPEN-PR-START -->(\n- \\[[xX]].*?)" +
            "<!-- REMEDIATE-OPEN-PR-END -->", Pattern.DOTALL);
    /**
     * Greedy and DOTALL, so group 1 runs from the first opening tag to the last closing tag in the
     * body. The captured text is the remediate feed JSON.
     */
    private static final Pattern REMEDIATE_JSON_PATTERN = Pattern.compile("<REMEDIATE>(.*)</REMEDIATE>", Pattern.DOTALL);
    private static final String REMEDIATION_AVAILABLE_MARKDOWN = ":helmet_with_cross: Automatic Remediation will be attempted for this issue.";
    /**
     * Key in the webhook's changes map that marks an edit of the issue body. Every action
     * predicate requires it, so an event whose changes lack this key is never handled.
     */
    private static final String ISSUE_BODY_PROPERTY_NAME = "description";

    /**
     * As with the open-PR pattern, the checked box must follow the start marker's newline
     * directly. The unchecked form that is written back on failure is
     * SAST_SCAN_NOT_TRIGGERED_MARKDOWN.
     */
    private static final Pattern SAST_SCAN_CHECKBOX_PATTERN = Pattern.compile("<!-- SAST-MANUAL-SCAN-START -->(\n- \\[[xX]].*?)<!-- SAST-MANUAL-SCAN-END -->", Pattern.DOTALL);
    /**
     * Up to 200 characters of any text, newlines included, may sit between the start marker and
     * the checked box. If more text precedes the box, the block does not match and the command is
     * not seen.
     */
    public static final Pattern SAST_SUPPRESSION_CHECKBOX_PATTERN = Pattern.compile("<!-- SAST-SUPPRESSION-START -->(.{0,200}\n- \\[[xX]].*?)<!-- SAST-SUPPRESSION-END -->", Pattern.DOTALL);
    public static final Pattern SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN = Pattern.compile("<!-- SAST-REQUEST-SUPPRESSION-START -->(.{0,200}\n- \\[[xX]].*?)<!-- SAST-REQUEST-SUPPRESSION-END -->", Pattern.DOTALL);
    /**
     * The remediation patterns allow up to 100 characters before the checked box.
     * renderRemediationPreview emits these blocks in a shape that fits this limit.
     */
    public static final Pattern SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN = Pattern.compile("<!-- SAST-REMEDIATION-PREVIEW-START -->(.{0,100}\n- \\[[xX]].*?)<!-- SAST-REMEDIATION-PREVIEW-END -->", Pattern.DOTALL);
    public static final Pattern SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN = Pattern.compile("<!-- SAST-REMEDIATION-OPEN-PR-START -->(.{0,100}\n- \\[[xX]].*?)<!-- SAST-REMEDIATION-OPEN-PR-END -->", Pattern.DOTALL);
    /**
     * In the feedback block, either the Like or the Dislike box may be the checked one. The lines
     * in front of it are absorbed by the 100-character allowance.
     */
    public static final Pattern SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN = Pattern.compile("<!-- SAST-REMEDIATION-FEEDBACK-START -->(.{0,100}\n- \\[[xX]].*?)<!-- SAST-REMEDIATION-FEEDBACK-END -->", Pattern.DOTALL);
    /**
     * The status texts below each replace a whole matched marker block. Each starts with a newline
     * so it lands on its own line where the block was.
     */
    private static final String SAST_SCAN_TRIGGERED_MARKDOWN = "\n:arrows_counterclockwise: Scan in progress...";
    /**
     * Written back when a scan cannot start. It restores the unchecked box inside the original
     * markers, so a user can check it again to retry.
     */
    private static final String SAST_SCAN_NOT_TRIGGERED_MARKDOWN = "<!-- SAST-MANUAL-SCAN-START -->\n- [ ] Check this box to manually trigger a scan \n<!-- SAST-MANUAL-SCAN-END -->";
    public static final String SAST_REMEDIATION_CREATED_PR_MARKDOWN = "\n:heavy_check_mark: Merge request created";
    public static final String SAST_REMEDIATION_CREATED_COMMIT_MARKDOWN = "\n:heavy_check_mark: Merge request updated";
    public static final String SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN = "\n:x: Generating remediation preview failed";
    public static final String SAST_REMEDIATION_APPLY_ERROR_MARKDOWN = "\n:x: Applying remediation failed";
    public static final String SAST_REMEDIATION_FEEDBACK_SENT_MARKDOWN = "\n:heavy_check_mark: Feedback was provided";
    public static final String SAST_REMEDIATION_FEEDBACK_ERROR_MARKDOWN = "\n:x: Sending feedback failed";
    public static final String SAST_SUPPRESSION_TRIGGERED_MARKDOWN = "\n:heavy_check_mark: **Finding was suppressed**";
    public static final String SAST_SUPPRESSION_REQUESTED_MARKDOWN = "\n:heavy_check_mark: **Finding suppression was requested**\n\n" +
            "The person responsible for reviewing suppression requests can now do so in the Mend Platform. Once a decision is made, you will receive an update here.";
    /**
     * The status string returned by the suppression request call is appended directly after this
     * text.
     */
    public static final String SAST_SUPPRESSION_REQUEST_EXISTS_MARKDOWN = "\n:x: Finding suppression request already exists in status ";
    public static final String SAST_SUPPRESSION_ERROR_MARKDOWN = "\n:x: Suppression attempt failed";
    /**
     * Lazy, so when several tagged sections exist only the first is captured. The preview,
     * suppression and suppression-request actions read finding data through it.
     */
    public static final Pattern SAST_FINDING_DATA_JSON_PATTERN = Pattern.compile("<SAST-FINDING-DATA>(.*?)</SAST-FINDING-DATA>", Pattern.DOTALL);
    /**
     * Read by the apply and feedback actions. renderRemediationPreview writes these tags inside an
     * HTML comment, so the JSON is kept in the body but does not show in rendered markdown.
     */
    public static final Pattern SAST_REMEDIATION_JSON_PATTERN = Pattern.compile("<SAST-REMEDIATION>(.*?)</SAST-REMEDIATION>", Pattern.DOTALL);

    private JsonSerializer jsonSerializer;
    /**
     * Set in shouldHandleEvent and passed to every SCM call in the actions. It stays null until
     * that method has run.
     */
    private String scmAccessToken;
    /**
     * Integration repository settings from the same shouldHandleEvent call. They drive check runs,
     * scan config, project branch naming and the rule for closing suppressed issues.
     */
    private RepositorySettings repoWsConf;
    private final SastManager sastManager;

    /**
     * Each handler instance builds its own SastManager from the container. The serializer is
     * looked up in the container.
     */
    public GlsIssuesEvent(IocContainer ioc) {
        super(ioc);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        this.sastManager = new SastManager(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        // A payload of another Model type throws ClassCastException here. A null payload passes
        // the cast and is rejected just below.
        IssuesPayload issuesPayload = (IssuesPayload) payload;
        logger.info(logContext, "Start handling issues event");

        if (issuesPayload == null) {
            logger.error(logContext, "Issues event payload is empty");
            return false;
        }

        // Runs before any filtering so that later log lines carry owner and repository. It
        // dereferences the repository and its account, so a payload without them throws here.
        updateLogContext(logContext, issuesPayload);

        // The same seven predicates that handleEvent chooses from. When no marker block holds a
        // checked box, the event is dropped before any network call is made.
        if (!shouldEnableAutoRemediation(issuesPayload) &&
                !shouldTriggerSastScan(issuesPayload) &&
                !shouldApplyRemediation(issuesPayload) &&
                !shouldGenerateRemediationPreview(issuesPayload) &&
                !shouldSendRemediationFeedback(issuesPayload) &&
                !shouldSuppressFinding(issuesPayload) &&
                !shouldRequestSuppressFinding(issuesPayload)) {
            return false;
        }

        Repository repository = issuesPayload.getRepository();
        // The token is requested with all-null arguments. It is kept in a field for handleEvent
        // and every helper below.
        scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, null);

        ScmRepoIdentifiers scmRepoIdentifiers = issuesPayload.getScmRepoBranchIdentifiers();
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers);
        // When the settings signal a stop, nothing is handled, and repoWsConf is not reassigned by
        // this call.
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
        repoWsConf = integrationSettings.getRepositorySettings();
        // Even with a command box checked, repositories that the global settings mark as ignored
        // are skipped.
        return !shouldIgnoreRepository(logContext, repository, globalSettings);
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        // Relies on scmAccessToken and repoWsConf having been set by shouldHandleEvent for this
        // event. Only the first action whose predicate holds runs. For example, if both the scan
        // and suppression blocks are checked, only the scan runs and the suppression block is left
        // untouched. Preview is tested before apply here; the order in shouldHandleEvent does not
        // matter because that is an OR.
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
        }
    }

    /**
     * Owner is the repository account name and repo is the repository name. Both stay on the
     * shared log context for the rest of this event.
     */
    private void updateLogContext(ScmLogContext logContext, IssuesPayload issuesPayload) {
        logContext.setOwner(issuesPayload.getRepository().getAccount().getName());
        logContext.setRepo(issuesPayload.getRepository().getName());
    }

    /**
     * Every predicate has the same shape: the issue is open, carries the right label, the body was
     * edited, and the body holds a checked box in the matching block. This one alone requires a
     * security-vulnerability label instead of a SAST label.
     */
    private boolean shouldEnableAutoRemediation(IssuesPayload issuesPayload) {
        Issue issue = issuesPayload.getIssue();
        return isIssueOpen(issue) &&
                isIssueSecurityVulnerability(issue) &&
                hasIssueBodyChanged(issuesPayload.getChanges()) &&
                isCheckboxChecked(issue.getBody(), REMEDIATE_OPEN_PR_CHECKBOX_PATTERN);
    }

    /**
     * Checked before the remediation and suppression commands when several blocks are checked at
     * once.
     */
    private boolean shouldTriggerSastScan(IssuesPayload issuesPayload) {
        Issue issue = issuesPayload.getIssue();
        return isIssueOpen(issue) &&
                isIssueSastVulnerability(issue) &&
                hasIssueBodyChanged(issuesPayload.getChanges()) &&
                isCheckboxChecked(issue.getBody(), SAST_SCAN_CHECKBOX_PATTERN);
    }

    /**
     * Looks for the preview block that carries the finding data, not a block written by an earlier
     * preview.
     */
    private boolean shouldGenerateRemediationPreview(IssuesPayload issuesPayload) {
        Issue issue = issuesPayload.getIssue();
        return isIssueOpen(issue) &&
                isIssueSastVulnerability(issue) &&
                hasIssueBodyChanged(issuesPayload.getChanges()) &&
                isCheckboxChecked(issue.getBody(), SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN);
    }

    /**
     * Matches the merge-request block that renderRemediationPreview writes once a preview exists.
     */
    private boolean shouldApplyRemediation(IssuesPayload issuesPayload) {
        Issue issue = issuesPayload.getIssue();
        return isIssueOpen(issue) &&
                isIssueSastVulnerability(issue) &&
                hasIssueBodyChanged(issuesPayload.getChanges()) &&
                isCheckboxChecked(issue.getBody(), SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN);
    }

    /**
     * Matches the feedback block from the preview whether Like or Dislike was checked.
     */
    private boolean shouldSendRemediationFeedback(IssuesPayload issuesPayload) {
        Issue issue = issuesPayload.getIssue();
        return isIssueOpen(issue) &&
                isIssueSastVulnerability(issue) &&
                hasIssueBodyChanged(issuesPayload.getChanges()) &&
                isCheckboxChecked(issue.getBody(), SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN);
    }

    /**
     * Direct suppression; the request variant below uses a different marker pair.
     */
    private boolean shouldSuppressFinding(IssuesPayload issuesPayload) {
        Issue issue = issuesPayload.getIssue();
        return isIssueOpen(issue) &&
                isIssueSastVulnerability(issue) &&
                hasIssueBodyChanged(issuesPayload.getChanges()) &&
                isCheckboxChecked(issue.getBody(), SAST_SUPPRESSION_CHECKBOX_PATTERN);
    }

    /**
     * Tested last, so it only runs when no other command block is checked.
     */
    private boolean shouldRequestSuppressFinding(IssuesPayload issuesPayload) {
        Issue issue = issuesPayload.getIssue();
        return isIssueOpen(issue) &&
                isIssueSastVulnerability(issue) &&
                hasIssueBodyChanged(issuesPayload.getChanges()) &&
                isCheckboxChecked(issue.getBody(), SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN);
    }

    /**
     * find scans the whole body, so the block can sit anywhere in it. A null body throws
     * NullPointerException from Pattern.matcher.
     */
    private boolean isCheckboxChecked(String issueBody, Pattern checkBoxPattern) {
        return checkBoxPattern.matcher(issueBody).find();
    }

    /**
     * Sends the rewritten body through the SCM using the payload's account and repository names.
     * The result of the update call is not checked.
     */
    private void enableAutoRemediation(LogContext logContext, IssuesPayload issuesPayload) {
        Issue issue = issuesPayload.getIssue();

        String newBody = updateIssueBodyToEnableAutoRemediation(logContext, issue);
        IssueRequestParams issueRequestParams = new IssueRequestParams();
        issueRequestParams.setOwner(issuesPayload.getRepository().getAccount().getName());
        issueRequestParams.setRepository(issuesPayload.getRepository().getName());
        issueRequestParams.setIssueBody(newBody);
        scmService.updateIssue(logContext, scmAccessToken, issue.getNumber(), issueRequestParams);
    }

    /**
     * Makes two independent edits to the same body. First the checked block is swapped for the
     * remediation notice. Then the remediate feed JSON is parsed, openPROnVulnerability is set to
     * true, and the reserialized JSON is put back in place of the old text.
     */
    private String updateIssueBodyToEnableAutoRemediation(LogContext logContext, Issue issue) {
        String body = issue.getBody();
        // Both matchers read the original issue body, while the replacements accumulate in the
        // local body.
        Matcher matcher = REMEDIATE_OPEN_PR_CHECKBOX_PATTERN.matcher(issue.getBody());
        if (matcher.find()) {
            String checkBoxText = matcher.group(0);
            // String.replace swaps every occurrence of the matched block text, not only the first
            // one.
            body = body.replace(checkBoxText, REMEDIATION_AVAILABLE_MARKDOWN);
        }

        matcher = REMEDIATE_JSON_PATTERN.matcher(issue.getBody());
        if (matcher.find()) {
            String remediateFeedJson = matcher.group(1);
            // If the JSON does not parse, the error is logged and the body is returned with only
            // the checkbox replaced. The notice then appears without the flag being set.
            try {
                RemediateFeed remediateFeed = jsonSerializer.deserialize(remediateFeedJson, RemediateFeed.class);
                remediateFeed.setOpenPROnVulnerability(true);
                String newRemediateFeedJson = jsonSerializer.serialize(remediateFeed);
                // Substitution uses the exact captured text, so the surrounding REMEDIATE tags
                // stay as they were.
                body = body.replace(remediateFeedJson, newRemediateFeedJson);
            } catch (Exception ex) {
                logger.error(logContext, "failed to parse remediate feed data from json: " + remediateFeedJson, ex);
            }
        }
        return body;
    }

    /**
     * Common exit for every SAST action: it replaces the matched block with the given text and
     * saves the body. Removing the checked box is what keeps the same command from matching on
     * later body edits.
     */
    private void updateSastIssueMarkdown(ScmLogContext logContext, IssuesPayload issuesPayload, Pattern pattern, String newReplaceContent) {
        String newBody = updateSastIssueBody(issuesPayload.getIssue(), pattern, newReplaceContent);
        IssueRequestParams issueRequestParams = new IssueRequestParams();
        issueRequestParams.setOwner(issuesPayload.getRepository().getAccount().getName());
        issueRequestParams.setRepository(issuesPayload.getRepository().getName());
        issueRequestParams.setIssueBody(newBody);
        logger.info("Updating SAST Security issue");
        // This log call is made without the log context, unlike the other log lines in the class.
        scmService.updateIssue(logContext, scmAccessToken, issuesPayload.getIssue().getNumber(), issueRequestParams);
    }

    /**
     * When the pattern no longer matches, the body comes back unchanged and the caller still sends
     * it to the SCM.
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
     * The order matters. The commit id is needed for the failure check run, and the project must
     * exist before the scan is created with its token.
     */
    private void triggerSastScan(ScmLogContext logContext, IssuesPayload issuesPayload) {
        logger.info(logContext, "Attempting to trigger SAST scan from SAST issue.");
        // Identifiers are requested with a null argument; every SAST action makes the same call.
        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.allIntegrationsBasic(null));
        // Also rewrites the identifiers' branch name to the issue's branch, so the commit lookup,
        // project and scan all target that branch.
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = getScmRepoBranchIdentifiers(issuesPayload);
        Commit lastCommit = scmService.getLastCommit(logContext, scmAccessToken, scmRepoBranchIdentifiers);
        String commitUrl = lastCommit.getUrl();
        String commitId = lastCommit.getId();

        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        // Missing connection data is reported in two places: an INVALID_CREDENTIALS check run on
        // the last commit, and the unchecked scan box written back so the user can retry.
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            scmService.createCheckRun(logContext, scmAccessToken, scmRepoBranchIdentifiers, repoWsConf, commitId,
                    SastCheckRunType.INVALID_CREDENTIALS, null);
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_SCAN_CHECKBOX_PATTERN, SAST_SCAN_NOT_TRIGGERED_MARKDOWN);
            return;
        }

        Project wsProject = getWsProject(logContext, wsIdentifiers, scmRepoBranchIdentifiers, commitId);
        // getWsProject goes through createWsProject. Without a project, no scan is made and the
        // box is reset for another attempt.
        if (wsProject == null) {
            logger.warn(logContext, "wsProject is null. Cannot trigger SAST scan.");
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_SCAN_CHECKBOX_PATTERN, SAST_SCAN_NOT_TRIGGERED_MARKDOWN);
            return;
        }

        // The set of active features is passed straight into scan creation.
        Set<String> activeFeatures = sastManager.getActiveFeatures(logContext, connectionData);
        String orgToken = wsIdentifiers.getOrgToken();
        String branch = scmRepoBranchIdentifiers.getBranchName();
        Repository repository = scmService.getRepository(logContext, scmAccessToken, scmRepoBranchIdentifiers);

        logger.info(logContext, "Triggering SAST scan.");
        // The issue branch is passed as both branch arguments. The project token, scan config and
        // SAST settings come from the project and repoWsConf.
        scanManager.createSastScan(logContext, repository, null, null, commitId, commitUrl, branch, branch,
                orgToken, wsIdentifiers, wsProject, wsProject.getToken(),
                repoWsConf.getSastScanConfig(), repoWsConf.getSASTSettings(), null, activeFeatures);

        logger.info(logContext, "Creating SAST scan-in-progress checkrun.");
        // The in-progress check run is posted on the same commit the scan uses.
        createCheckRun(logContext, scmAccessToken, scmRepoBranchIdentifiers, commitId, null, orgToken, null,
                repoWsConf, SastCheckRunType.IN_PROGRESS);
        // The checked block becomes the in-progress notice and no box is restored. A later scan
        // therefore needs a new marker block in the body.
        updateSastIssueMarkdown(logContext, issuesPayload, SAST_SCAN_CHECKBOX_PATTERN, SAST_SCAN_TRIGGERED_MARKDOWN);
    }

    /**
     * Guards run in this order: input JSON, then connection data, then inside the try the commit,
     * project, deserialization, preview call and rendering. Any failure or exception along the way
     * replaces the preview block with the error notice.
     */
    private void generateSastRemediationPreview(ScmLogContext logContext, IssuesPayload issuesPayload) {
        logger.info(logContext, "Attempting to generate SAST remediation preview");

        // The finding JSON belonging to the preview block is extracted. A null result is treated
        // as missing input.
        String inputDataJson = IssueUtils.extractInputJson(issuesPayload.getIssue().getBody(),
                SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN, SAST_FINDING_DATA_JSON_PATTERN);
        if (inputDataJson == null) {
            logger.error(logContext, "Failed to extract input data");
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN,
                    SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN);
            return;
        }

        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.allIntegrationsBasic(null));
        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN,
                    SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN);
            return;
        }

        try {
            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = getScmRepoBranchIdentifiers(issuesPayload);
            Commit lastCommit = scmService.getLastCommit(logContext, scmAccessToken, scmRepoBranchIdentifiers);
            String commitId = lastCommit.getId();
            String commitUrl = lastCommit.getUrl();

            // The project is only null-checked in this action; its token is not passed on.
            Project wsProject = getWsProject(logContext, wsIdentifiers, scmRepoBranchIdentifiers, commitId);
            if (wsProject == null) {
                logger.error(logContext, "wsProject is null. Cannot generate SAST remediation preview.");
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN,
                        SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN);
                return;
            }

            SastFindingDataInput input = jsonSerializer.deserialize(inputDataJson, SastFindingDataInput.class);
            // The preview is generated for the issue's branch at its latest commit, using the
            // access token to reach the repository.
            SastFinding finding = sastManager.generateRemediationPreview(logContext, connectionData, input, scmAccessToken, scmRepoBranchIdentifiers, commitId);

            if (finding == null) {
                logger.error(logContext, "Failed to generate SAST remediation");
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN,
                        SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN);
                return;
            }

            // The rendered text replaces the preview block, so the diffs and the new merge-request
            // and feedback blocks take the place of the checked box.
            String content = renderRemediationPreview(finding, scmRepoBranchIdentifiers.getBranchName(), commitUrl);
            // An empty result counts as failure. renderRemediationPreview never returns null, and
            // it returns "" only when there are no remediated files and jsonSerializer is null.
            if (ObjectUtils.isNotEmpty(content)) {
                logger.info(logContext, "SAST remediation preview created. Updating Issue content.");
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN, content);
            } else {
                logger.error(logContext, "Failed to create SAST remediation preview");
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN,
                        SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN);
            }
        } catch (Exception e) {
            logger.error(logContext, "Error occurred while creating SAST remediation preview", e);
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_PREVIEW_CHECKBOX_PATTERN,
                    SAST_REMEDIATION_PREVIEW_ERROR_MARKDOWN);
        }
    }

    /**
     * Builds one diff section per remediated file, followed by two new marker blocks. Both blocks
     * embed the same hidden JSON (remediation id, finding id, scan id), which the apply and
     * feedback actions later extract through SAST_REMEDIATION_JSON_PATTERN.
     */
    private String renderRemediationPreview(SastFinding finding, String branchName, String commitUrl) {
        StringBuilder builder = new StringBuilder();
        // file links point to the blob form of the commit URL
        String blobUrl = commitUrl.replace("/commit/", "/blob/");
        // Stream.ofNullable turns a null file list into an empty stream, so a remediation with no
        // files still gets the blocks below. getRemediation() itself is dereferenced without a
        // check.
        Stream.ofNullable(finding.getRemediation().getRemediatedFiles())
                .flatMap(Collection::stream)
                .forEach(file -> {
                    // Each section is followed by two newlines, even when createDiffCodeBlock
                    // returns an empty string because the path is missing.
                    builder.append(String.format("%s\n\n",
                            createDiffCodeBlock(file.getPath(), blobUrl, file.getRemediationContentAsDiff())));
                });

        // Without a serializer no marker blocks are emitted, and the preview offers no follow-up
        // actions.
        if (jsonSerializer != null) {
            // The start marker is followed by a newline and then the box. That is the shape
            // SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN needs once a user checks it.
            builder.append("<!-- SAST-REMEDIATION-OPEN-PR-START -->\n");
            builder.append(String.format("- [ ] Create merge request into %s\n", branchName));
            // The JSON is wrapped in an HTML comment so it stays in the body but stays hidden when
            // rendered. The END marker follows right after it.
            builder.append("\n<!-- <SAST-REMEDIATION>");
            builder.append(jsonSerializer.serialize(SastRemediationInput.builder()
                    .id(finding.getRemediation().getId())
                    .findingId(finding.getId())
                    .scanId(finding.getScanId())
                    .build()));
            builder.append("</SAST-REMEDIATION> -->");
            builder.append("<!-- SAST-REMEDIATION-OPEN-PR-END -->\n");

            // Before the Like box's newline there are 27 characters: the newline, the 25-character
            // bold heading and another newline. Before the Dislike box's newline there are 49
            // characters, since the Like line adds 22. Both fit the 100-character allowance of the
            // feedback pattern.
            builder.append("<!-- SAST-REMEDIATION-FEEDBACK-START -->\n");
            builder.append("**Remediation feedback:**\n\n");
            builder.append("- [ ] :thumbsup: Like\n");
            builder.append("- [ ] :thumbsdown: Dislike\n");
            builder.append("\n<!-- <SAST-REMEDIATION>");
            builder.append(jsonSerializer.serialize(SastRemediationInput.builder()
                    .id(finding.getRemediation().getId())
                    .findingId(finding.getId())
                    .scanId(finding.getScanId())
                    .build()));
            builder.append("</SAST-REMEDIATION> -->");
            builder.append("<!-- SAST-REMEDIATION-FEEDBACK-END -->\n");
        }

        return builder.toString();
    }

    /**
     * Returns an empty string when the path or URL is missing. The URL parameter receives the blob
     * URL, and the commit link turns it back into the commit form. For a blob URL ending
     * "/blob/abc" and path "src/App.java", the header reads "_File
     * [src/App.java](…/blob/abc/<path>) in [<short id>](…/commit/abc)_". Here <path> is the path
     * after StringUtils' whitespace handling.
     */
    private static String createDiffCodeBlock(String filePath, String commitUrl, String snippet) {
        if (filePath == null || commitUrl == null) {
            return "";
        }

        String commitId = StringUtils.extractCommitId(commitUrl);
        String commitLink = String.format("[%s](%s)", StringUtils.getShortCommitId(commitId),
                commitUrl.replace("/blob/", "/commit/"));
        String fileLink = String.format("[%s](%s/%s)", filePath, commitUrl, StringUtils.replaceWhitespaceForUrl(filePath));
        String header = String.format("_File %s in %s_\n", fileLink, commitLink);
        // The snippet goes inside a diff code fence; a null snippet is concatenated as the text
        // "null".
        return header + "```diff\n" + snippet + "\n```\n";
    }

    /**
     * Uses the same guard sequence as the preview. It reads the remediation JSON written by the
     * preview and asks the SAST manager to open a merge request with the project token. The
     * boolean result picks the success or error notice.
     */
    private void applySastRemediation(ScmLogContext logContext, IssuesPayload issuesPayload) {
        logger.info(logContext, "Attempting to apply SAST Remediation");

        String inputDataJson = IssueUtils.extractInputJson(issuesPayload.getIssue().getBody(),
                SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, SAST_REMEDIATION_JSON_PATTERN);
        if (inputDataJson == null) {
            logger.error(logContext, "Failed to extract input data");
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                    SAST_REMEDIATION_APPLY_ERROR_MARKDOWN);
            return;
        }

        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.allIntegrationsBasic(null));
        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                    SAST_REMEDIATION_APPLY_ERROR_MARKDOWN);
            return;
        }

        try {
            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = getScmRepoBranchIdentifiers(issuesPayload);
            Commit lastCommit = scmService.getLastCommit(logContext, scmAccessToken, scmRepoBranchIdentifiers);
            // The commit id serves only the project lookup. The merge request call receives the
            // branch identifiers, not the commit.
            String commitId = lastCommit.getId();

            Project wsProject = getWsProject(logContext, wsIdentifiers, scmRepoBranchIdentifiers, commitId);
            if (wsProject == null) {
                logger.error(logContext, "wsProject is null. Cannot open SAST remediation pull request.");
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                        SAST_REMEDIATION_APPLY_ERROR_MARKDOWN);
                return;
            }

            SastRemediationInput input = jsonSerializer.deserialize(inputDataJson, SastRemediationInput.class);
            // The merge request targets the issue's branch as set in the identifiers by
            // getScmRepoBranchIdentifiers.
            boolean isSuccess = sastManager.createRemediationPullRequest(logContext, connectionData, input, scmAccessToken,
                    scmRepoBranchIdentifiers, wsProject.getToken());

            if (isSuccess) {
                logger.info(logContext, "SAST remediation pull request created. Updating Issue content.");
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                        SAST_REMEDIATION_CREATED_PR_MARKDOWN);
            } else {
                logger.error(logContext, "Failed to create SAST remediation pull request");
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                        SAST_REMEDIATION_APPLY_ERROR_MARKDOWN);
            }
        } catch (Exception e) {
            logger.error(logContext, "Error occurred while creating SAST remediation pull request", e);
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                    SAST_REMEDIATION_APPLY_ERROR_MARKDOWN);
        }
    }

    /**
     * There is no project lookup here. After the input and connection checks, the direction of the
     * feedback comes from whichever box in the feedback block was checked.
     */
    private void sendSastRemediationFeedback(ScmLogContext logContext, IssuesPayload issuesPayload) {
        logger.info(logContext, "Attempting to send SAST remediation feedback");

        String inputDataJson = IssueUtils.extractInputJson(issuesPayload.getIssue().getBody(),
                SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, SAST_REMEDIATION_JSON_PATTERN);
        if (inputDataJson == null) {
            logger.error(logContext, "Failed to extract input data");
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN,
                    SAST_REMEDIATION_FEEDBACK_ERROR_MARKDOWN);
            return;
        }

        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.allIntegrationsBasic(null));
        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN,
                    SAST_REMEDIATION_FEEDBACK_ERROR_MARKDOWN);
            return;
        }

        try {
            SastRemediationInput input = jsonSerializer.deserialize(inputDataJson, SastRemediationInput.class);

            // The checked box's text is handed to IssueUtils to decide between positive and
            // negative feedback.
            String checkBoxText = IssueUtils.extractCheckBoxText(issuesPayload.getIssue().getBody(),
                    SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN);
            boolean isFeedbackPositive = IssueUtils.isFeedbackPositive(checkBoxText);

            // The remediation id, finding id and scan id from the hidden JSON identify which
            // remediation the feedback is for.
            boolean isSuccess = sastManager.sendRemediationFeedback(logContext, connectionData, input, isFeedbackPositive);

            if (isSuccess) {
                logger.info(logContext, String.format("Successfully send %s remediation feedback for %s",
                        isFeedbackPositive ? "positive" : "negative", input.getId()));
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN,
                        SAST_REMEDIATION_FEEDBACK_SENT_MARKDOWN);
            } else {
                logger.error(logContext, "Failed to send feedback for remediation " + input.getId());
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN,
                        SAST_REMEDIATION_FEEDBACK_ERROR_MARKDOWN);
            }
        } catch (Exception e) {
            logger.error(logContext, "Error occurred while sending SAST remediation feedback", e);
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN,
                    SAST_REMEDIATION_FEEDBACK_ERROR_MARKDOWN);
        }
    }

    /**
     * On success the block becomes the suppressed notice and the issue may also be closed. A
     * failed close is only logged and leaves the notice in place.
     */
    private void suppressFinding(ScmLogContext logContext, IssuesPayload issuesPayload) {
        logger.info(logContext, "Attempting to suppress SAST finding");

        String inputDataJson = IssueUtils.extractInputJson(issuesPayload.getIssue().getBody(),
                SAST_SUPPRESSION_CHECKBOX_PATTERN, SAST_FINDING_DATA_JSON_PATTERN);
        if (inputDataJson == null) {
            logger.error(logContext, "Failed to extract input data");
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_CHECKBOX_PATTERN,
                    SAST_SUPPRESSION_ERROR_MARKDOWN);
            return;
        }

        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.allIntegrationsBasic(null));
        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_CHECKBOX_PATTERN,
                    SAST_SUPPRESSION_ERROR_MARKDOWN);
            return;
        }

        try {
            Issue issue = issuesPayload.getIssue();
            String checkBoxText = IssueUtils.extractCheckBoxText(issue.getBody(), SAST_SUPPRESSION_CHECKBOX_PATTERN);
            SastFindingDataInput input = jsonSerializer.deserialize(inputDataJson, SastFindingDataInput.class);
            // The suppression reason is built from the sender and the text of the checked box.
            boolean isSuccess = sastManager.suppressFinding(logContext, connectionData, input,
                    IssueUtils.getSuppressionReason(issuesPayload.getSender(), checkBoxText));
            if (isSuccess) {
                logger.info(logContext, String.format("Successfully suppressed SAST finding %s. Title: %s.", input.getFindingId(), issue.getTitle()));
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_CHECKBOX_PATTERN,
                        SAST_SUPPRESSION_TRIGGERED_MARKDOWN);
                // The issue is closed only when SAST issues are configured per finding (compared
                // ignoring case) and the body yields a finding global id other than "unknown".
                // Otherwise it stays open with the notice.
                if ("finding".equalsIgnoreCase(repoWsConf.getIssueSettingsSAST().getIssueType()) &&
                        !"unknown".equals(IssueUtils.getFindingGlobalIdFromIssueBody(issue.getBody()))) {
                    IssueRequestParams params = new IssueRequestParams();
                    // Owner and repository come from the payload's identifiers here, unlike the
                    // account-name based parameters used for body updates.
                    params.setOwner(issuesPayload.getScmRepoBranchIdentifiers().getOwnerName());
                    params.setRepository(issuesPayload.getScmRepoBranchIdentifiers().getRepoName());
                    params.setTitle(issue.getTitle());
                    Issue closedIssue = scmService.closeIssue(logContext, scmAccessToken, issue.getNumber(), params, false);
                    if (closedIssue == null) {
                        logger.error(logContext, "Failed to close issue. Title: " + issue.getTitle());
                    } else {
                        logger.info(logContext, "Closed issue. Title: " + closedIssue.getTitle());
                    }
                }
            } else {
                logger.error(logContext, "Failed to suppress SAST finding " + input.getFindingId());
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_CHECKBOX_PATTERN,
                        SAST_SUPPRESSION_ERROR_MARKDOWN);
            }
        } catch (Exception e) {
            logger.error(logContext, "Error occurred while suppressing SAST finding", e);
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_CHECKBOX_PATTERN,
                    SAST_SUPPRESSION_ERROR_MARKDOWN);
        }
    }

    /**
     * Unlike the other SAST actions, connection data is not null-checked first; it is fetched
     * inline and passed straight into the request call.
     */
    private void requestSuppressFinding(ScmLogContext logContext, IssuesPayload issuesPayload) {
        logger.info(logContext, "Attempting to request SAST finding suppression");

        String inputDataJson = IssueUtils.extractInputJson(issuesPayload.getIssue().getBody(),
                SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, SAST_FINDING_DATA_JSON_PATTERN);
        if (inputDataJson == null) {
            logger.error(logContext, "Failed to extract input data");
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN,
                    SAST_SUPPRESSION_ERROR_MARKDOWN);
            return;
        }

        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.allIntegrationsBasic(null));

        try {
            Issue issue = issuesPayload.getIssue();
            String checkBoxText = IssueUtils.extractCheckBoxText(issue.getBody(), SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN);
            SastFindingDataInput input = jsonSerializer.deserialize(inputDataJson, SastFindingDataInput.class);
            // A missing sender gives an empty name instead of an exception.
            String senderName = issuesPayload.getSender() != null ? issuesPayload.getSender().getName() : "";
            // The issue number is sent as a string along with the admin email, service user key
            // and server URL from the identifiers.
            String result = sastManager.requestSuppressFinding(logContext, sastManager.getConnectionData(logContext, wsIdentifiers), wsIdentifiers.getWssUrl(), wsIdentifiers.getAdminEmail(), wsIdentifiers.getServiceUserKey(), input, senderName,
                    IssueUtils.getSuppressionRequestReason(issuesPayload.getSender(), checkBoxText), String.valueOf(issue.getNumber()));
            // null means the request failed, and "CREATED" means a new request was made. Any other
            // string is taken as the status of an existing request and appended to the exists
            // notice: a returned status S yields "…already exists in status S".
            if (result == null) {
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN,
                        SAST_SUPPRESSION_ERROR_MARKDOWN);
            } else if (result.equals("CREATED")) {
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN,
                        SAST_SUPPRESSION_REQUESTED_MARKDOWN);
            } else {
                updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN,
                        SAST_SUPPRESSION_REQUEST_EXISTS_MARKDOWN + result);
            }

        } catch (Exception e) {
            logger.error(logContext, "Error occurred while requesting SAST finding suppression", e);
            updateSastIssueMarkdown(logContext, issuesPayload, SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN,
                    SAST_SUPPRESSION_ERROR_MARKDOWN);
        }
    }


    /**
     * Fetches the repository again on each call. The account id, the owner name and the configured
     * branch mapping decide the project's branch name, and the org token fills three parameters of
     * createWsProject.
     */
    private Project getWsProject(ScmLogContext logContext, LorleRixIdentifiers wsIdentifiers,
                                 ScmRepoBranchIdentifiers repoBranchIdentifiers, String commitId) {
        String wssUrl = wsIdentifiers.getWssUrl();
        String orgToken = wsIdentifiers.getOrgToken();
        String userKey = wsIdentifiers.getUserKey();
        String adminEmail = wsIdentifiers.getAdminEmail();
        Repository repository = scmService.getRepository(logContext, scmAccessToken, repoBranchIdentifiers);
        // The unique account id comes from the repository's account, through the shared helper.
        String uniqueAccountId = generateUniqueAccountId(repository.getAccount());
        String owner = repository.getAccount().getName();
        String branch = repoBranchIdentifiers.getBranchName();
        // The scan settings map the default branch and the issue branch to the branch name used
        // for the project.
        String branchNameForProject = repoWsConf.getScanSettings().getBranchNameForWsProject(repository.getDefaultBranch(), branch);
        return projectManager.createWsProject(logContext, wssUrl, adminEmail, userKey, repository, orgToken,
                orgToken, orgToken, uniqueAccountId, owner, branchNameForProject, branch, commitId, repoWsConf);
    }

    /**
     * Modifies the payload's identifiers object in place and returns it. The branch comes from the
     * issue through IssueUtils, which also receives the current branch name; a second call
     * therefore passes the already-updated name.
     */
    private ScmRepoBranchIdentifiers getScmRepoBranchIdentifiers(IssuesPayload issuesPayload) {
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = issuesPayload.getScmRepoBranchIdentifiers();
        String branch = IssueUtils.getSastRepoIssueBranchName(issuesPayload.getIssue(), scmRepoBranchIdentifiers.getBranchName());
        scmRepoBranchIdentifiers.setBranchName(branch);
        return scmRepoBranchIdentifiers;
    }

    /**
     * Compares the issue state with "opened", the only IssueState value.
     */
    private boolean isIssueOpen(Issue issue) {
        return IssueState.OPEN.value().equals(issue.getState());
    }

    private boolean isIssueSecurityVulnerability(Issue issue) {
        return validateLabelExistence(issue,
                scmService.getSecurityVulnerabilityLabelName(),
                scmService.getNewSecurityVulnerabilityLabelName());
    }

    private boolean isIssueSastVulnerability(Issue issue) {
        return validateLabelExistence(issue,
                scmService.getSastVulnerabilityLabelName(),
                scmService.getNewSastVulnerabilityLabelName());
    }


    /**
     * Returns true as soon as any non-null, non-blank label name equals one of the given names
     * exactly, case included. A null label list gives false. Callers pass both the plain and the
     * New label name, so either one counts.
     */
    private boolean validateLabelExistence(Issue issue, String... labels) {
        List<String> labelNames = Arrays.asList(labels);
        if (issue.getLabels() != null) {
            for (Label label : issue.getLabels()) {
                if (label != null && StringUtils.isNotBlankOrWhitespace(label.getName())) {
                    if (labelNames.contains(label.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the presence of the key matters, not its old value.
     */
    private boolean hasIssueBodyChanged(Map<String, PropertyChange> changes) {
        return changes.containsKey(ISSUE_BODY_PROPERTY_NAME);
    }

    /**
     * Holds the state text compared in isIssueOpen; OPEN is the only constant.
     */
    private enum IssueState {
        OPEN("opened");

        private String action;

        IssueState(String action) {
            this.action = action;
        }

        public String value() {
            return action;
        }
    }
}
