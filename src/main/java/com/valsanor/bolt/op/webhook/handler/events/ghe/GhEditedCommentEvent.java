/*
 * Reacts to edits of comments this App posted in which a user ticked one of four checkboxes:
 * suppress a SAST finding, request its suppression, apply a remediation, or rate a remediation.
 * shouldHandleEvent filters the event and stores the per-event state on the instance: workspace
 * identifiers, installation access token and integration settings. handleEvent then runs one
 * action, which reads the JSON embedded in the comment body through IssueUtils and calls
 * SastManager. Each action reports its result by replacing the ticked checkbox text with a status
 * line, except a successful suppression, which deletes the comment. shouldHandleEvent must be
 * called first on the same instance, because the actions read the fields it fills.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Comment;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.PropertyChange;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.sast.SastRemediationInput;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.op.webhook.handler.WebhookHandlerModule;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;

/***************************************************************************
 * GhEditedCommentEvent
 **************************************************************************/
public class GhEditedCommentEvent extends ScmEventImpl {

	/***************************************************************************
	 * Consts
	 **************************************************************************/
	protected static final String COMMENT_BODY_PROPERTY_NAME  = "body";
	/**
	 * Matches a newline, then "- [x] Create pull request" or "- [X] Create pull request". The
	 * trailing lazy group matches nothing, so a find() hit needs only that prefix. For example,
	 * "\n- [x] Create pull request" matches, but "\n- [ ] Create pull request" does not.
	 */
	private static final Pattern SAST_REMEDIATION_OPEN_PR_PATTERN = Pattern.compile("(\n- \\[[xX]] Create pull request.*?)", Pattern.DOTALL);

	/***************************************************************************
	 * Private Members
	 **************************************************************************/
	private final JsonSerializer jsonSerializer;
	/**
	 * A new SastManager is built for each event object in the constructor, not taken from the
	 * container.
	 */
	private final SastManager sastManager;
	/**
	 * Set by shouldHandleEvent and read by every action for SAST connection data and workspace URL
	 * and keys. It stays null if handleEvent runs without a prior successful shouldHandleEvent.
	 */
	private LorleRixIdentifiers wsIdentifiers;
	/**
	 * Installation token fetched in shouldHandleEvent, then used by updateComment, deleteComment
	 * and the remediation calls for every write back to the repository.
	 */
	private String ghAccessToken;
	/**
	 * Settings loaded in shouldHandleEvent; applySastRemediation later passes their repository
	 * settings to project creation.
	 */
	private IntegrationSettings integrationSettings;

	/***************************************************************************
	 * Ctor
	 **************************************************************************/
	public GhEditedCommentEvent(IocContainer ioc) {
		// The base class is set up first. The assignments after it fill wsIdentifiersService and
		// scanManager, which are not declared here, as well as this class's own fields.
		super(ioc);
		jsonSerializer = ioc.get(JsonSerializer.class);
		wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
		scanManager = new ScanManager(ioc);
		sastManager = new SastManager(ioc);
	}

	/***************************************************************************
	 * Implementation
	 **************************************************************************/
	@Override
	public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
		// The dispatcher passes this handler a CommentPayload. Any other model type would fail
		// this cast with a ClassCastException.
		CommentPayload commentPayload = (CommentPayload) payload;

		if (commentPayload == null){
			logger.error(logContext, "Comment event payload is empty");
			return false;
		}

		// Installation, owner and repo are added to the log context before any other check, so
		// every later log line carries them.
		updateLogContext(logContext, commentPayload);

		// These cheap checks on the payload run before any remote call. An edit that ticks none of
		// the four boxes returns false without fetching the app slug, a token or settings.
		if (!shouldApplyRemediation(commentPayload) && !shouldSuppressFinding(commentPayload) &&
				!shouldRequestSuppressFinding(commentPayload) && !shouldSendRemediationFeedback(commentPayload)) {
			return false;
		}

		// A checked box is acted on only in a comment this App wrote, as its bot user "<app-slug>[bot]".
		String appSlug = scmService.getAppSlug(logContext, ghApplicationId, secretName);
		// getComment() is non-null here: reaching this line means one of the four predicates
		// passed, and each of them requires a non-null comment.
		Account commentUser = commentPayload.getComment().getUser();
		// The slug is trimmed before "[bot]" is added, so " my-app " compares as "my-app[bot]".
		// The account name must then equal that text exactly, case included.
		if (appSlug == null || commentUser == null || !(appSlug.trim() + "[bot]").equals(commentUser.getName())) {
			return false;
		}

		Repository repository = commentPayload.getRepository();
		String owner = repository.getAccount().getName();
		String accountId = repository.getAccount().getId();
		// The account id is qualified by the organization token, so "tok" and "42" give "tok_42".
		// applySastRemediation builds the same key again for project creation.
		String uniqueAccountId = wsOrgToken + "_" + accountId;

		wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
				LorleRixIdentifiersParameters.multiOrgGetByAccount(owner, uniqueAccountId));

		ghAccessToken = scmService.getInstallationAccessToken(logContext,
				commentPayload.getInstallationId(), ghApplicationId, secretName);

		// The rate limit is checked right after the token is issued and before the settings
		// request that uses it.
		validateRateLimit(logContext, ghAccessToken, commentPayload.getInstallationId());

		integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken,
				commentPayload.getScmRepoBranchIdentifiers(), null);

		// Settings can halt the flow, and the event is then dropped before any repository
		// filtering.
		if (integrationSettings.shouldStopWorkFlow()) {
			return false;
		}

		return !shouldIgnoreRepository(logContext, commentPayload.getRepository(),
				integrationSettings.getGlobalSettings());
	}

	/***************************************************************************
	 * Implementation
	 **************************************************************************/
	@Override
	public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
		// The order of the chain sets precedence. Only the first matching action runs, so a body
		// that ticks both suppression and remediation is only suppressed.
		CommentPayload commentPayload = (CommentPayload) payload;

		if(shouldSuppressFinding(commentPayload)) {
			suppressFinding(logContext, commentPayload);
		}
		else if(shouldRequestSuppressFinding(commentPayload)){
			requestSuppressFinding(logContext, commentPayload);
		}
		else if(shouldApplyRemediation(commentPayload)) {
			applySastRemediation(logContext, commentPayload);
		}
		else if(shouldSendRemediationFeedback(commentPayload)) {
			sendSastRemediationFeedback(logContext, commentPayload);
		}
	}

	/***************************************************************************
	 * Private Methods
	 **************************************************************************/
	private void updateLogContext(ScmLogContext logContext, CommentPayload commentPayload) {
		logContext.setInstallationId(commentPayload.getInstallation().getId());
		logContext.setOwner(commentPayload.getRepository().getAccount().getName());
		logContext.setRepo(commentPayload.getRepository().getName());
	}

	/**
	 * All four should* predicates share the same gate: an "edited" action, a changed body, and a
	 * non-empty body. Only the checkbox pattern from GhIssuesEvent differs. Because &&
	 * short-circuits, the body is checked for emptiness before the pattern is matched against it.
	 */
	private boolean shouldSuppressFinding(CommentPayload commentPayload) {
		return WebhookHandlerModule.ActionTypes.EDITED.value().equals(commentPayload.getAction()) &&
				hasBodyChanged(commentPayload.getChanges()) &&
				isBodyNotEmpty(commentPayload) &&
				isCheckboxChecked(commentPayload.getComment().getBody(), GhIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN);
	}

	private boolean shouldRequestSuppressFinding(CommentPayload commentPayload) {
		return WebhookHandlerModule.ActionTypes.EDITED.value().equals(commentPayload.getAction()) &&
				hasBodyChanged(commentPayload.getChanges()) &&
				isBodyNotEmpty(commentPayload) &&
				isCheckboxChecked(commentPayload.getComment().getBody(), GhIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN);
	}

	private boolean shouldApplyRemediation(CommentPayload commentPayload) {
		return WebhookHandlerModule.ActionTypes.EDITED.value().equals(commentPayload.getAction()) &&
				hasBodyChanged(commentPayload.getChanges()) &&
				isBodyNotEmpty(commentPayload) &&
				isCheckboxChecked(commentPayload.getComment().getBody(), GhIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN);
	}

	private boolean shouldSendRemediationFeedback(CommentPayload commentPayload) {
		return WebhookHandlerModule.ActionTypes.EDITED.value().equals(commentPayload.getAction()) &&
				hasBodyChanged(commentPayload.getChanges()) &&
				isBodyNotEmpty(commentPayload) &&
				isCheckboxChecked(commentPayload.getComment().getBody(), GhIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN);
	}

	private boolean hasBodyChanged(Map<String, PropertyChange> changes) {
		// True when the edit's changes map records a previous "body" value. Edits that touch other
		// properties are ignored.
		return changes.containsKey(COMMENT_BODY_PROPERTY_NAME);
	}

	private boolean isCheckboxChecked(String commentBody, Pattern checkBoxPattern) {
		// find() looks anywhere in the body, so the checkbox may sit on any line of the comment.
		return checkBoxPattern.matcher(commentBody).find();
	}

	private boolean isBodyNotEmpty(CommentPayload commentPayload) {
		// For a Comment object, ObjectUtils.isEmpty is true only when it is null. For the body, it
		// is true when the string is null or has length zero, so a body of only spaces counts as
		// non-empty.
		return !ObjectUtils.isEmpty(commentPayload.getComment()) &&
				!ObjectUtils.isEmpty(commentPayload.getComment().getBody());
	}

    /**
     * Every failure path ends in the same failure text in the comment. Success deletes the
     * comment, so a suppressed finding leaves no comment behind.
     */
    private void suppressFinding(ScmLogContext logContext, CommentPayload commentPayload) {
		logger.info(logContext, "Attempting to suppress SAST finding");

		// The JSON is taken from the body according to the suppression checkbox pattern and the
		// finding-data pattern. A null result means it could not be extracted, and no SAST call is
		// made.
		String inputDataJson = IssueUtils.extractInputJson(commentPayload.getComment().getBody(),
				GhIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN, GhIssuesEvent.SAST_FINDING_DATA_JSON_PATTERN);
		if (inputDataJson == null) {
			logger.error(logContext, "Failed to extract input data");
			updateComment(logContext, commentPayload, GhIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN, "\n:x: Suppression attempt failed");
			return;
		}

		SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
		if (connectionData == null) {
			logger.error(logContext, "Failed to get SAST API connection data");
			updateComment(logContext, commentPayload, GhIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN, "\n:x: Suppression attempt failed");
			return;
		}

		// Deserialization and the manager call share this try block, so malformed JSON and
		// exceptions from the suppression call both end in the same failure update.
		try {
			SastFindingDataInput input = jsonSerializer.deserialize(inputDataJson, SastFindingDataInput.class);

			String checkBoxText = IssueUtils.extractCheckBoxText(commentPayload.getComment().getBody(), GhIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN);
			// The suppression reason is built from the comment's sender and the checkbox text the
			// user ticked.
			boolean isSuccess = sastManager.suppressFinding(logContext, connectionData, input, IssueUtils.getSuppressionReason(commentPayload.getSender(), checkBoxText));
			if (isSuccess) {
				logger.info(logContext, String.format("Successfully suppressed SAST finding %s. Removing comment %s.", input.getFindingId(), commentPayload.getComment().getId()));
				scmService.deleteComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(), commentPayload.getComment().getId());
			}
			else {
				logger.error(logContext, "Failed to suppress SAST finding " + input.getFindingId());
				updateComment(logContext, commentPayload, GhIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN, "\n:x: Suppression attempt failed");
			}
		}
		catch (Exception ex) {
			logger.error(logContext, "Error occurred while suppressing SAST finding", ex);
			updateComment(logContext, commentPayload, GhIssuesEvent.SAST_SUPPRESSION_CHECKBOX_PATTERN, "\n:x: Suppression attempt failed");
		}
	}

	/**
	 * Same flow as suppressFinding up to the manager call. Here the result string picks the
	 * message, and the comment is always updated, never deleted.
	 */
	private void requestSuppressFinding(ScmLogContext logContext, CommentPayload commentPayload) {
		logger.info(logContext, "Attempting to request SAST finding suppression");

		String inputDataJson = IssueUtils.extractInputJson(commentPayload.getComment().getBody(),
				GhIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, GhIssuesEvent.SAST_FINDING_DATA_JSON_PATTERN);
		if (inputDataJson == null) {
			logger.error(logContext, "Failed to extract input data");
			updateComment(logContext, commentPayload, GhIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, "\n:x: Suppression attempt failed");
			return;
		}

		SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
		if (connectionData == null) {
			logger.error(logContext, "Failed to get SAST API connection data");
			updateComment(logContext, commentPayload, GhIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, "\n:x: Suppression attempt failed");
			return;
		}

		try {
			SastFindingDataInput input = jsonSerializer.deserialize(inputDataJson, SastFindingDataInput.class);

			String checkBoxText = IssueUtils.extractCheckBoxText(commentPayload.getComment().getBody(), GhIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN);
			String wssUrl = wsIdentifiers.getWssUrl();
			String userKey = wsIdentifiers.getUserKey();
			String userEmail = wsIdentifiers.getAdminEmail();
			// A missing sender becomes an empty name rather than an exception.
			String senderName = commentPayload.getSender() != null ? commentPayload.getSender().getName() : "";
			String result = sastManager.requestSuppressFinding(logContext, connectionData, wssUrl, userEmail, userKey, input, senderName, IssueUtils.getSuppressionRequestReason(commentPayload.getSender(), checkBoxText), null);
			// The result has three outcomes. Null means failure. "CREATED" means a new request was
			// filed. Any other value is shown as the status of a request that already exists, for
			// example "\n:x: Finding suppression request already exists in status " followed by
			// that value.
			if (result == null) {
				updateComment(logContext, commentPayload, GhIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, "\n:x: Suppression attempt failed");
			}
			else if (result.equals("CREATED")){
				updateComment(logContext, commentPayload, GhIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, "\n:heavy_check_mark: **Finding suppression was requested**\n\nThe person responsible for reviewing suppression requests can now do so in the Mend Platform. Once a decision is made, you will receive an update here.");
			}
			else {
				updateComment(logContext, commentPayload, GhIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, "\n:x: Finding suppression request already exists in status " + result);
			}
		}
		catch (Exception ex) {
			logger.error(logContext, "Error occurred while requesting SAST finding suppression", ex);
			updateComment(logContext, commentPayload, GhIssuesEvent.SAST_SUPPRESSION_REQUEST_CHECKBOX_PATTERN, "\n:x: Suppression attempt failed");
		}
	}

	/**
	 * A workspace project is created or resolved before the remediation input is parsed. Its token
	 * is needed only on the pull-request path, but a null project stops both paths.
	 */
	private void applySastRemediation(ScmLogContext logContext, CommentPayload commentPayload) {
		logger.info(logContext, "Attempting to apply SAST remediation");

		String inputDataJson = IssueUtils.extractInputJson(commentPayload.getComment().getBody(),
				GhIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, GhIssuesEvent.SAST_REMEDIATION_JSON_PATTERN);
		if (inputDataJson == null) {
			logger.error(logContext, "Failed to extract input data");
			updateComment(logContext, commentPayload, GhIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, "\n:x: Applying remediation failed");
			return;
		}

		SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
		if (connectionData == null) {
			logger.error(logContext, "Failed to get SAST API connection data");
			updateComment(logContext, commentPayload, GhIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, "\n:x: Applying remediation failed");
			return;
		}

		try {
			// create new ws project
			String ghInstallId = commentPayload.getInstallation().getId();
			Repository repository = commentPayload.getRepository();
			String accountId = repository.getAccount().getId();
			String uniqueAccountId = wsOrgToken + "_" + accountId;
			String wssUrl = wsIdentifiers.getWssUrl();
			String userKey = wsIdentifiers.getUserKey();
			String userEmail = wsIdentifiers.getAdminEmail();
			String orgToken = wsIdentifiers.getOrgToken();
			RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
			// Only the repository, installation, organization token, account key and repository
			// settings are supplied here. The remaining optional arguments are passed as null.
			Project wsProject = projectManager.createWsProject(logContext, wssUrl, userEmail, userKey, repository, ghInstallId,
					orgToken, null, uniqueAccountId, null, null, null, null, repoSettings);
			if (wsProject == null) {
				logger.error(logContext, "Failed to apply SAST remediation. Project is null.");
				updateComment(logContext, commentPayload, GhIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, "\n:x: Applying remediation failed");
				return;
			}

			// apply sast remediation
			SastRemediationInput input = jsonSerializer.deserialize(inputDataJson, SastRemediationInput.class);

			String checkBoxText = IssueUtils.extractCheckBoxText(commentPayload.getComment().getBody(), GhIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN);
			// The text of the ticked checkbox decides the mode. A ticked "Create pull request"
			// entry opens a new pull request, and anything else commits the fix with
			// createRemediationCommit.
			boolean openPullRequest = openSastPullRequest(checkBoxText);

			boolean isSuccess;
			if (openPullRequest) {
				isSuccess = sastManager.createRemediationPullRequest(logContext, connectionData, input, ghAccessToken,
						commentPayload.getScmRepoBranchIdentifiers(), wsProject.getToken());
			}
			else {
				isSuccess = sastManager.createRemediationCommit(logContext, connectionData, input, ghAccessToken,
						commentPayload.getScmRepoBranchIdentifiers());
			}
			if (isSuccess) {
				logger.info(logContext, String.format("Successfully applied SAST remediation for " + input.getId()));
				// The status follows the chosen mode: "Pull request created" after opening a pull
				// request, "Pull request updated" after a commit.
				if (openPullRequest) {
					updateComment(logContext, commentPayload, GhIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, "\n:heavy_check_mark: Pull request created");
				}
				else {
					updateComment(logContext, commentPayload, GhIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, "\n:heavy_check_mark: Pull request updated");
				}
			}
			else {
				logger.error(logContext, "Failed to apply SAST remediation for " + input.getId());
				updateComment(logContext, commentPayload, GhIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, "\n:x: Applying remediation failed");
			}
		} catch (Exception e) {
			logger.error(logContext, "Error occurred while applying SAST remediation", e);
			updateComment(logContext, commentPayload, GhIssuesEvent.SAST_REMEDIATION_APPLY_CHECKBOX_PATTERN, "\n:x: Applying remediation failed");
		}
	}

	/**
	 * Same extraction and connection steps as the other actions. The ticked checkbox text then
	 * decides whether the feedback is positive or negative.
	 */
	private void sendSastRemediationFeedback(ScmLogContext logContext, CommentPayload commentPayload) {
		logger.info(logContext, "Attempting to send SAST remediation feedback");

		String inputDataJson = IssueUtils.extractInputJson(commentPayload.getComment().getBody(),
				GhIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, GhIssuesEvent.SAST_REMEDIATION_JSON_PATTERN);
		if (inputDataJson == null) {
			logger.error(logContext, "Failed to extract input data");
			updateComment(logContext, commentPayload, GhIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, "\n:x: Sending feedback failed");
			return;
		}

		SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
		if (connectionData == null) {
			logger.error(logContext, "Failed to get SAST API connection data");
			updateComment(logContext, commentPayload, GhIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, "\n:x: Sending feedback failed");
			return;
		}

		try {
			SastRemediationInput input = jsonSerializer.deserialize(inputDataJson, SastRemediationInput.class);

			String checkBoxText = IssueUtils.extractCheckBoxText(commentPayload.getComment().getBody(), GhIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN);
			// IssueUtils reads the polarity from the ticked text, and it is sent as one boolean to
			// SastManager.
			boolean isFeedbackPositive = IssueUtils.isFeedbackPositive(checkBoxText);

			boolean isSuccess = sastManager.sendRemediationFeedback(logContext, connectionData, input, isFeedbackPositive);
			if (isSuccess) {
				logger.info(logContext, String.format("Successfully send %s remediation feedback for %s",
						isFeedbackPositive ? "positive" : "negative", input.getId()));
				updateComment(logContext, commentPayload, GhIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, "\n:heavy_check_mark: Feedback was provided");
			}
			else {
				logger.error(logContext, "Failed to send feedback for remediation " + input.getId());
				updateComment(logContext, commentPayload, GhIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, "\n:x: Sending feedback failed");
			}
		} catch (Exception e) {
			logger.error(logContext, "Error occurred while sending SAST remediation feedback", e);
			updateComment(logContext, commentPayload, GhIssuesEvent.SAST_REMEDIATION_FEEDBACK_CHECKBOX_PATTERN, "\n:x: Sending feedback failed");
		}
	}

	/**
	 * Public, unlike the other helpers, and it depends only on the given text. It returns true
	 * when that text contains the ticked "Create pull request" entry from
	 * SAST_REMEDIATION_OPEN_PR_PATTERN.
	 */
	public boolean openSastPullRequest(String checkBoxText) {
		return SAST_REMEDIATION_OPEN_PR_PATTERN.matcher(checkBoxText).find();
	}

	/**
	 * The body is rewritten locally and then sent with the stored installation token. This relies
	 * on shouldHandleEvent having set ghAccessToken.
	 */
	private void updateComment(ScmLogContext logContext, CommentPayload commentPayload, Pattern pattern, String newReplaceContent) {
		String newBody = updateCommentBody(commentPayload.getComment(), pattern, newReplaceContent);
		logger.info(logContext, "Updating comment " + commentPayload.getComment().getId());
		scmService.updateComment(logContext, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(),
				commentPayload.getComment().getId(),newBody);
	}
	
	/**
	 * Only the first match found decides the text to replace, but String.replace then swaps every
	 * exact occurrence of that text. For example, a body "Intro\n- [x] Suppress" whose match is
	 * "\n- [x] Suppress" becomes "Intro\n:x: Suppression attempt failed". The checkbox text that
	 * started the action is then no longer in the body.
	 */
	private String updateCommentBody(Comment comment, Pattern pattern, String change) {
		String body = comment.getBody();
		Matcher matcher = pattern.matcher(comment.getBody());
		if (matcher.find()) {
			String checkBoxText = matcher.group(0);
			body = body.replace(checkBoxText, change);
		}
		// With no match, the original body is returned and sent back unchanged.
		return body;
	}
}
