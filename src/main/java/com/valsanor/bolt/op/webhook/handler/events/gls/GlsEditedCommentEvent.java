/*
 * Acts on an edited note whose checked checkboxes ask for one of four SAST actions: apply a
 * remediation, send remediation feedback, suppress a finding, or request a suppression.
 * shouldHandleEvent first screens the payload and checks the note author and the integration
 * settings, and it stores the access token and repository settings in fields. handleEvent then
 * reads the branch name from hidden markup in the body, stores the branch identifiers, and runs
 * one action. Each action takes JSON input from the note, gets SAST connection data, calls
 * SastManager, and rewrites the checkbox text with a status line through updateComment.
 * handleEvent reads fields that shouldHandleEvent sets, so both must run in that order on the same
 * instance.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Comment;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.sast.SastRemediationInput;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The non-final fields carry one event's state from shouldHandleEvent and handleEvent into the
 * private action methods, and those methods read them without taking them as parameters.
 */
public class GlsEditedCommentEvent extends ScmEventImpl {

    /**
     * The text between these two HTML comment markers is the branch name. For example, "<!--
     * <BRANCH_NAME>main</BRANCH_NAME> -->" yields "main" and stays invisible in the rendered note.
     */
    private static final String BRANCH_NAME_TAG_START = "<!-- <BRANCH_NAME>";
    private static final String BRANCH_NAME_TAG_END = "</BRANCH_NAME> -->";

    /**
     * Only requestSuppressFinding reads this second pair of markers. It expects the base branch
     * name between them.
     */
    private static final String BASE_BRANCH_NAME_TAG_START = "<!-- <BASE_BRANCH_NAME>";
    private static final String BASE_BRANCH_NAME_TAG_END = "</BASE_BRANCH_NAME> -->";

    /**
     * All four should* predicates require this payload action, so any other action is rejected
     * before any network call is made.
     */
    private static final String COMMENT_ACTION_UPDATE = "update";
    /**
     * This needs a newline, "- [", an x or X, "]" and then " Create merge request". The reluctant
     * ".*?" matches nothing, so the pattern is only a presence test. "\n- [x] Create merge
     * request" matches, but an unchecked "[ ]" does not.
     */
    private static final Pattern SAST_REMEDIATION_OPEN_PR_PATTERN =
            Pattern.compile("(\n- \\[[xX]] Create merge request.*?)", Pattern.DOTALL);

    private final JsonSerializer jsonSerializer;
    private final SastManager sastManager;
    /**
     * This is set in shouldHandleEvent and used by every later SCM call, including the note
     * rewrite in updateComment.
     */
    private String scmAccessToken;
    /**
     * This is set in handleEvent from the branch named in the note, and used for the last commit,
     * project creation and the note update.
     */
    private ScmRepoBranchIdentifiers scmRepoBranchIdentifiers;
    /**
     * This is set in shouldHandleEvent from the integration settings. getWsProject reads its scan
     * settings, so it is null if the screening step was skipped.
     */
    private RepositorySettings repoWsConf;
    private String branchName;

    /**
     * The serializer and identifier service come from the container, but each instance builds its
     * own ScanManager and SastManager. wsIdentifiersService and scanManager are inherited fields.
     */
    public GlsEditedCommentEvent(IocContainer ioc) {
        super(ioc);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        this.wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        this.scanManager = new ScanManager(ioc);
        this.sastManager = new SastManager(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        // A null payload casts without error and reaches the null check below. A payload of
        // another Model type would fail here with ClassCastException.
        CommentPayload commentPayload = (CommentPayload) payload;

        logger.info(logContext, "Start handling comment event");

        if (commentPayload == null) {
            logger.error(logContext, "Comment event payload is empty");
            return false;
        }

        // This dereferences the repository and its account, so both must be present. It also tags
        // every later log line with owner and repo.
        updateLogContext(logContext, commentPayload);

        // These are cheap string checks on the body. When no checkbox of interest is checked, the
        // method returns before any token or settings request is made.
        if (!shouldApplyRemediation(commentPayload) && !shouldSendRemediationFeedback(commentPayload) &&
                !shouldSuppressFinding(commentPayload) && !shouldRequestSuppressFinding(commentPayload)) {
            return false;
        }

        Repository repository = commentPayload.getRepository();
        // The token is kept in a field because handleEvent and every action method reuse it
        // instead of asking again.
        this.scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, null);

        // A checked box is acted on only in a note this integration wrote, as the user its token belongs to.
        User connectedUser = scmService.getConnectedUser(logContext, scmAccessToken);
        Account noteAuthor = commentPayload.getComment().getUser();
        // A note whose author lacks an id cannot match. A connected user with a null id would
        // throw here instead of returning false.
        if (connectedUser == null || noteAuthor == null || !connectedUser.getId().equals(noteAuthor.getId())) {
            return false;
        }

        ScmRepoIdentifiers scmRepoIdentifiers = commentPayload.getScmRepoBranchIdentifiers();
        IntegrationSettings integrationSettings =
                configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers);
        // The settings can halt the workflow for this repository, and then nothing is handled.
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
        // This is stored for getWsProject. The global settings are used only for the ignore check
        // below.
        this.repoWsConf = integrationSettings.getRepositorySettings();

        // This is the last gate: the event is handled unless the repository is ignored under the
        // global settings.
        return !shouldIgnoreRepository(logContext, repository, globalSettings);
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        // This assumes shouldHandleEvent returned true, which guarantees that the comment and its
        // body are non-null and non-empty.
        CommentPayload commentPayload = (CommentPayload) payload;
        String commentBody = commentPayload.getComment().getBody();
        // The branch name is embedded in the comment as hidden HTML markup
        int hiddenBranchTagStart = commentBody.indexOf(BRANCH_NAME_TAG_START);
        // Both markers are found by their first occurrence in the body. A missing marker makes
        // indexOf return -1, which the next check catches.
        int hiddenBranchTagStop = commentBody.indexOf(BRANCH_NAME_TAG_END);

        if (hiddenBranchTagStart < 0 || hiddenBranchTagStop < 0) {
            logger.info(logContext, "Comment text did not have hidden text containing the branch name. Skipping action.");
            return;
        }

        // The start tag is 18 characters long. For "<!-- <BRANCH_NAME>main</BRANCH_NAME> -->" the
        // start is 0 and the end is 22, so substring(18, 22) gives "main".
        branchName = commentBody.substring(hiddenBranchTagStart + BRANCH_NAME_TAG_START.length(), hiddenBranchTagStop);
        if (StringUtils.isBlankOrWhitespace(branchName)) {
            logger.warn(logContext, "Comment had hidden text, but it did not contain branch name. Skipping action.");
            return;
        }

        // The payload's repo identifiers are narrowed to the branch taken from the note. The
        // action methods use this stored value instead of the webhook's own branch.
        scmRepoBranchIdentifiers = commentPayload.getScmRepoBranchIdentifiers().withBranch(branchName);

        // When several boxes are checked in one edit, only the first in this order runs: apply,
        // feedback, suppress, then request suppression.
        if (shouldApplyRemediation(commentPayload)) {
            applySastRemediation(logContext, commentPayload);
        } else if (shouldSendRemediationFeedback(commentPayload)) {
            sendSastRemediationFeedback(logContext, commentPayload);
        } else if (shouldSuppressFinding(commentPayload)) {
            suppressFinding(logContext, commentPayload);
        } else if (shouldRequestSuppressFinding(commentPayload)) {
            requestSuppressFinding(logContext, commentPayload);
        }
    }

    private void updateLogContext(ScmLogContext logContext, CommentPayload commentPayload) {
        logContext.setOwner(commentPayload.getRepository().getAccount().getName());
        logContext.setRepo(commentPayload.getRepository().getName());
    }

    /**
     * Each of the four predicates has the same three-part test: an "update" action, a non-null
     * comment with a non-empty body, and a match of one checkbox pattern owned by GlsIssuesEvent.
     */
    private boolean shouldApplyRemediation(CommentPayload commentPayload) {
        return COMMENT_ACTION_UPDATE.equals(commentPayload.getAction()) &&
                isBodyNotEmpty(commentPayload) &&
                isCheckboxChecked(commentPayload.getComment().getBody(), GlsIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN);
    }

    private boolean shouldSendRemediationFeedback(CommentPayload commentPayload) {
        return COMMENT_ACTION_UPDATE.equals(commentPayload.getAction()) &&
                isBodyNotEmpty(commentPayload) &&
                isCheckboxChecked(commentPayload.getComment().getBody(), GlsIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN);
    }

    private boolean shouldSuppressFinding(CommentPayload commentPayload) {
        return COMMENT_ACTION_UPDATE.equals(commentPayload.getAction()) &&
                isBodyNotEmpty(commentPayload)  &&
                isCheckboxChecked(commentPayload.getComment().getBody(), GlsIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN);
    }

    private boolean shouldRequestSuppressFinding(CommentPayload commentPayload) {
        return COMMENT_ACTION_UPDATE.equals(commentPayload.getAction()) &&
                isBodyNotEmpty(commentPayload) &&
                isCheckboxChecked(commentPayload.getComment().getBody(), GlsIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN);
    }

    /**
     * find() searches the whole body, so the checkbox may appear anywhere in the note.
     */
    private boolean isCheckboxChecked(String commentBody, Pattern checkBoxPattern) {
        Matcher matcher = checkBoxPattern.matcher(commentBody);
        return matcher.find();
    }

    /**
     * ObjectUtils.isEmpty treats null as empty, and also an empty string for the body. For the
     * comment object itself, only null counts as empty.
     */
    private boolean isBodyNotEmpty(CommentPayload commentPayload) {
        return !ObjectUtils.isEmpty(commentPayload.getComment()) &&
                !ObjectUtils.isEmpty(commentPayload.getComment().getBody());
    }

    /**
     * This runs after handleEvent has set scmRepoBranchIdentifiers. Every failure path that
     * returns after this point first rewrites the checkbox with the same failure line.
     */
    private void applySastRemediation(ScmLogContext logContext, CommentPayload commentPayload) {
        logger.info(logContext, "Attempting to apply SAST remediation");

        // The JSON is located using both the checkbox pattern and the remediation JSON pattern. A
        // null result means the note lacks usable input.
        String inputDataJson = IssueUtils.extractInputJson(commentPayload.getComment().getBody(),
                GlsIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, GlsIssuesEvent.SAST_REMEDIATION_JSON_PATTERN);
        if (inputDataJson == null) {
            logger.error(logContext, "Failed to extract input data");
            updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                    "\n:x: Applying remediation failed");
            return;
        }

        // The identifiers are resolved with allIntegrationsBasic(null) and feed both the
        // connection lookup and the project fields.
        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                LorleRixIdentifiersParameters.allIntegrationsBasic(null));
        // The latest commit of the note's branch gives the commit id for project creation. This
        // call and the connection lookup sit outside the try, so an exception from them leaves
        // handleEvent without a status line on the note.
        Commit lastCommit = scmService.getLastCommit(logContext, scmAccessToken, scmRepoBranchIdentifiers);
        String commitId = lastCommit.getId();
        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);

        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                    "\n:x: Applying remediation failed");
            return;
        }

        // From here on, any exception from project lookup, deserialization or the SAST call is
        // logged and turned into the failure line.
        try {
            // The pull-request path below needs this project's token. The project is fetched even
            // when the commit path is taken, and a null project stops both paths.
            Project wsProject = getWsProject(logContext, wsIdentifiers, scmRepoBranchIdentifiers, commitId);

            if (wsProject == null) {
                logger.error(logContext, "Failed to apply SAST remediation. Project is null.");
                updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                        "\n:x: Applying remediation failed");
                return;
            }

            SastRemediationInput input = jsonSerializer.deserialize(inputDataJson, SastRemediationInput.class);
            String checkBoxText = IssueUtils.extractCheckBoxText(commentPayload.getComment().getBody(),
                    GlsIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN);
            boolean isSuccess;
            // A checked "Create merge request" line picks createRemediationPullRequest. Otherwise
            // the remediation goes through createRemediationCommit on the same branch.
            boolean openPullRequest = openSastPullRequest(checkBoxText);

            if (openPullRequest) {
                isSuccess = sastManager.createRemediationPullRequest(logContext, connectionData, input,
                        scmAccessToken, scmRepoBranchIdentifiers, wsProject.getToken());
            } else {
                isSuccess = sastManager.createRemediationCommit(logContext, connectionData, input,
                        scmAccessToken, scmRepoBranchIdentifiers);
            }

            // Success wording depends on the path: the pull-request path reports "Merge request
            // created" and the commit path reports "Merge request updated".
            if (isSuccess) {
                logger.info(logContext, String.format("Successfully applied SAST remediation for " + input.getId()));
                if (openPullRequest) {
                    updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                            "\n:heavy_check_mark: Merge request created");
                }
                else {
                    updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                            "\n:heavy_check_mark: Merge request updated");
                }
            } else {
                logger.error(logContext, "Failed to apply SAST remediation for " + input.getId());
                updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                        "\n:x: Applying remediation failed");
            }
        } catch (Exception e) {
            logger.error(logContext, "Error occurred while applying SAST remediation", e);
            updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN,
                    "\n:x: Applying remediation failed");
        }
    }

    /**
     * This has the same shape as applySastRemediation, but there is no commit or project lookup.
     * Only the connection data and the deserialized remediation input are needed.
     */
    private void sendSastRemediationFeedback(ScmLogContext logContext, CommentPayload commentPayload) {
        logger.info(logContext, "Attempting to send SAST remediation feedback");

        String inputDataJson = IssueUtils.extractInputJson(commentPayload.getComment().getBody(),
                GlsIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, GlsIssuesEvent.SAST_REMEDIATION_JSON_PATTERN);
        if (inputDataJson == null) {
            logger.error(logContext, "Failed to extract input data");
            updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN,
                    "\n:x: Sending feedback failed");
            return;
        }

        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                LorleRixIdentifiersParameters.allIntegrationsBasic(null));
        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);

        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN,
                    "\n:x: Sending feedback failed");
            return;
        }

        try {
            SastRemediationInput input = jsonSerializer.deserialize(inputDataJson, SastRemediationInput.class);
            String checkBoxText = IssueUtils.extractCheckBoxText(commentPayload.getComment().getBody(),
                    GlsIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN);
            // The feedback direction, positive or negative, is read by IssueUtils from the
            // checkbox text that was checked.
            boolean isFeedbackPositive = IssueUtils.isFeedbackPositive(checkBoxText);

            // The boolean result alone decides between the success line and the failure line. An
            // exception leads to the same failure line through the catch.
            boolean isSuccess = sastManager.sendRemediationFeedback(logContext, connectionData, input, isFeedbackPositive);

            if (isSuccess) {
                logger.info(logContext, String.format("Successfully send %s remediation feedback for %s",
                        isFeedbackPositive ? "positive" : "negative", input.getId()));
                updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN,
                        "\n:heavy_check_mark: Feedback was provided");
            } else {
                logger.error(logContext, "Failed to send feedback for remediation " + input.getId());
                updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN,
                        "\n:x: Sending feedback failed");
            }
        } catch (Exception e) {
            logger.error(logContext, "Error occurred while sending SAST remediation feedback", e);
            updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN,
                    "\n:x: Sending feedback failed");
        }
    }

    /**
     * This uses the finding-data JSON pattern and SastFindingDataInput instead of the remediation
     * types. The suppression checkbox pattern marks both the input and the text to replace.
     */
    private void suppressFinding(ScmLogContext logContext, CommentPayload commentPayload) {
        logger.info(logContext, "Attempting to suppress SAST finding");

        String inputDataJson = IssueUtils.extractInputJson(commentPayload.getComment().getBody(),
                GlsIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN, GlsIssuesEvent.SAST_FINDING_DATA_JSON_PATTERN);
        if (inputDataJson == null) {
            logger.error(logContext, "Failed to extract input data");
            updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN,
                    "\n:x: Suppression attempt failed");
            return;
        }

        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                LorleRixIdentifiersParameters.allIntegrationsBasic(null));

        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN,
                    "\n:x: Suppression attempt failed");
            return;
        }

        try {
            SastFindingDataInput input = jsonSerializer.deserialize(inputDataJson, SastFindingDataInput.class);
            String checkBoxText = IssueUtils.extractCheckBoxText(commentPayload.getComment().getBody(),
                    GlsIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN);

            // The suppression reason is built from the sender and the checked box text, so the
            // reason can vary with which option the user ticked.
            boolean isSuccess = sastManager.suppressFinding(logContext, connectionData, input,
                IssueUtils.getSuppressionReason(commentPayload.getSender(), checkBoxText));

            if (isSuccess) {
                logger.info(logContext, String.format("Successfully suppressed SAST finding %s. " +
                        "Updating comment %s.", input.getFindingId(), commentPayload.getComment().getId()));
                updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN,
                        "\n:heavy_check_mark: **Finding was suppressed**");
            } else {
                logger.error(logContext, "Failed to suppress SAST finding " + input.getFindingId());
                updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN,
                        "\n:x: Suppression attempt failed");
            }
        } catch (Exception ex) {
            logger.error(logContext, "Error occurred while suppressing SAST finding", ex);
            updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN,
                    "\n:x: Suppression attempt failed");
        }
    }

    /**
     * This needs both the branch markers read in handleEvent and a second pair of base-branch
     * markers.
     */
    private void requestSuppressFinding(ScmLogContext logContext, CommentPayload commentPayload) {
        logger.info(logContext, "Attempting to request SAST finding suppression");

        String inputDataJson = IssueUtils.extractInputJson(commentPayload.getComment().getBody(),
                GlsIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, GlsIssuesEvent.SAST_FINDING_DATA_JSON_PATTERN);

        if (inputDataJson == null) {
            logger.error(logContext, "Failed to extract input data");
            updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN,
                    "\n:x: Suppression attempt failed");
            return;
        }

        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                LorleRixIdentifiersParameters.allIntegrationsBasic(null));

        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN,
                    "\n:x: Suppression attempt failed");
            return;
        }

        try {
            SastFindingDataInput input = jsonSerializer.deserialize(inputDataJson, SastFindingDataInput.class);
            String commentBody = commentPayload.getComment().getBody();
            String checkBoxText = IssueUtils.extractCheckBoxText(commentBody,
                    GlsIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN);

            // When the base-branch markers are missing or blank, the method logs and returns
            // without rewriting the note. The checkbox then stays checked and no status line is
            // added.
            int hiddenBranchTagStart = commentBody.indexOf(BASE_BRANCH_NAME_TAG_START);
            int hiddenBranchTagStop = commentBody.indexOf(BASE_BRANCH_NAME_TAG_END);

            if (hiddenBranchTagStart < 0 || hiddenBranchTagStop < 0) {
                logger.info(logContext, "Comment text did not have hidden text containing the base branch name. Skipping action.");
                return;
            }

            // This works like the branch extraction in handleEvent: the text between the first
            // start marker and the first end marker, with the 23-character start tag skipped.
            String baseBranchName = commentBody.substring(hiddenBranchTagStart + BASE_BRANCH_NAME_TAG_START.length(), hiddenBranchTagStop);
            if (StringUtils.isBlankOrWhitespace(baseBranchName)) {
                logger.warn(logContext, "Comment had hidden text, but it did not contain base branch name. Skipping action.");
                return;
            }

            String wssUrl = wsIdentifiers.getWssUrl();
            String userKey = wsIdentifiers.getUserKey();
            String adminEmail = wsIdentifiers.getAdminEmail();
            // A missing sender becomes an empty name rather than a null passed to the manager.
            String senderName = commentPayload.getSender() != null ? commentPayload.getSender().getName() : "";

            // The organization URL, admin email and user key are passed along with the sender's
            // name and a reason built from the checkbox text. The last argument is given as null.
            String result = sastManager.requestSuppressFinding(logContext, connectionData, wssUrl, adminEmail, userKey, input, senderName,
                IssueUtils.getSuppressionRequestReason(commentPayload.getSender(), checkBoxText), null);

            // Three outcomes are handled: null means failure, "CREATED" means a new request, and
            // any other string is shown as the status of a request that already exists.
            if (result == null) {
                updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN,
                        "\n:x: Suppression attempt failed");
            } else if (result.equals("CREATED")) {
                updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN,
                        "\n:heavy_check_mark: **Finding suppression was requested**\n\n" +
                                "The person responsible for reviewing suppression requests can now do so in the Mend " +
                                "Platform. Once a decision is made, you will receive an update here.");
            } else {
                updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN,
                        "\n:x: Finding suppression request already exists in status " + result);
            }
        } catch (Exception ex) {
            logger.error(logContext, "Error occurred while requesting SAST finding suppression", ex);
            updateComment(logContext, commentPayload, GlsIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN,
                    "\n:x: Suppression attempt failed");
        }
    }

    /**
     * This reads repoWsConf, so shouldHandleEvent must have run first. The repository is fetched
     * again from the SCM to get its account and default branch.
     */
    private Project getWsProject(ScmLogContext logContext, LorleRixIdentifiers wsIdentifiers,
                                 ScmRepoBranchIdentifiers repoBranchIdentifiers, String commitId) {
        String wssUrl = wsIdentifiers.getWssUrl();
        String orgToken = wsIdentifiers.getOrgToken();
        String userKey = wsIdentifiers.getUserKey();
        String adminEmail = wsIdentifiers.getAdminEmail();
        Repository repository = scmService.getRepository(logContext, scmAccessToken, repoBranchIdentifiers);
        String uniqueAccountId = generateUniqueAccountId(repository.getAccount());
        String owner = repository.getAccount().getName();
        String branch = repoBranchIdentifiers.getBranchName();
        // The scan settings choose the branch name the project is filed under, given the
        // repository's default branch and the note's branch.
        String branchNameForProject = repoWsConf.getScanSettings().getBranchNameForWsProject(
                repository.getDefaultBranch(), branch);

        // The org token fills three consecutive token arguments. The returned project is what
        // applySastRemediation uses for its token.
        return projectManager.createWsProject(logContext, wssUrl, adminEmail, userKey, repository,
                orgToken, orgToken, orgToken, uniqueAccountId, owner,
                branchNameForProject, branch, commitId, repoWsConf);
    }

    /**
     * The test is a plain presence search in the extracted checkbox text. A null argument makes
     * Pattern.matcher throw NullPointerException, which the caller's catch turns into the failure
     * line.
     */
    public boolean openSastPullRequest(String checkBoxText) {
        return SAST_REMEDIATION_OPEN_PR_PATTERN.matcher(checkBoxText).find();
    }

    /**
     * The rewritten body is sent with the stored token and branch identifiers. The comment's
     * commit id is passed as the target, not its comment id.
     */
    private void updateComment(ScmLogContext logContext, CommentPayload commentPayload, Pattern pattern, String newReplaceContent) {
        String newBody = updateCommentBody(commentPayload.getComment(), pattern, newReplaceContent);
        logger.info(logContext, "Updating comment " + commentPayload.getComment().getId());
        scmService.updateComment(logContext, scmAccessToken, scmRepoBranchIdentifiers,
                commentPayload.getComment().getCommitId(), newBody);
    }

    /**
     * When the pattern matches some text T, String.replace swaps every literal occurrence of T for
     * the status line, so the checked box is no longer in the note. With no match, the unchanged
     * body is returned and sent back as it was.
     */
    private String updateCommentBody(Comment comment, Pattern pattern, String change) {
        String body = comment.getBody();
        Matcher matcher = pattern.matcher(comment.getBody());
        if (matcher.find()) {
            String checkBoxText = matcher.group(0);
            body = body.replace(checkBoxText, change);
        }
        return body;
    }
}
