/*
 * Turns comments posted on issues and pull requests into MendCommandData values and then carries
 * out the SAST action each one asks for, writing the outcome back into the triggering comment. The
 * static half is a stateless parser: each has* method is a yes/no check, and each parse* method
 * splits the same body again. Both read the first line as whitespace-separated tokens starting
 * with "/mend", and the parse* methods join leftover tokens and later lines into free text. The
 * instance half takes a parsed command and a resolved SastFinding and calls the passed SastManager
 * to suppress, comment, remediate or send feedback; it then uses ScmService to update the comment
 * identified by commentId with success or error markdown. The refresh paths either rebuild a
 * finding issue's title and body from current settings and feature flags or close the issue when
 * the finding is suppressed.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Comment;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.SastFindingCommentPublishModel;
import com.valsanor.bolt.model.sast.MendCommandData;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDataInput;
import com.valsanor.bolt.model.sast.SastRemediation;
import com.valsanor.bolt.model.sast.SastRemediationInput;
import com.valsanor.bolt.model.scan.results.issues.sast.SastFindingIssue;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SASTSettings;
import com.valsanor.bolt.model.settings.repo.SastIssueSettings;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class MendCommentCommandHelper {

    /**
     * Bodies containing this exact, case-sensitive text are never accepted as plain finding
     * comments by shouldProcessIssueComment, even in issue-per-finding mode with no command
     * required.
     */
    private static final String SUPPORT_TOKEN_MARKER = "Support token";

    // Comment command verb/action values ("/mend code <command> ...")
    private static final String REMEDIATE_COMMAND = "remediate";
    /**
     * Third token of "/mend code refresh"; it is refused on pull request comments and only yields
     * a command for issue-per-finding repositories.
     */
    private static final String REFRESH_COMMAND = "refresh";
    /**
     * Fourth token after remediate; pull-request maps to REMEDIATE_PR and commit maps to
     * REMEDIATE_COMMIT, and both take the finding UUID next unless the finding comes from the
     * issue body.
     */
    private static final String REMEDIATE_PULL_REQUEST = "pull-request";
    private static final String REMEDIATE_COMMIT = "commit";
    /**
     * Feedback needs one more token than pull-request or commit: a positive or negative word
     * placed before the optional finding UUID.
     */
    private static final String REMEDIATE_FEEDBACK = "feedback";
    /**
     * Every other command token is compared with equals, but these two words are compared with
     * equalsIgnoreCase, so "Positive" and "NEGATIVE" are accepted.
     */
    private static final String FEEDBACK_POSITIVE = "positive";
    private static final String FEEDBACK_NEGATIVE = "negative";

    private final Logger logger;
    private final ScmService scmService;
    private final OrganizationService organizationService;

    /**
     * Looks up the logger and both services from the container once; only the instance handlers
     * use them, and the static parsers need no instance.
     */
    public MendCommentCommandHelper(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(MendCommentCommandHelper.class);
        this.scmService = ioc.get(ScmService.class);
        this.organizationService = ioc.get(OrganizationService.class);
    }

    /**
     * True only when the comment object is non-null and its body is non-null and non-empty;
     * ObjectUtils.isEmpty does not trim, so a body of only spaces still passes.
     */
    public static boolean isBodyNotEmpty(Comment comment) {
        return !ObjectUtils.isEmpty(comment) && !ObjectUtils.isEmpty(comment.getBody());
    }

    /**
     * Null or empty input is rejected before UUID.fromString is reached; the
     * IllegalArgumentException thrown for malformed text becomes false, so callers can test any
     * token without try/catch.
     */
    public static boolean isValidUuid(String uuid) {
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

    /**
     * Builds a one-line markdown reason in which every piece after the lead word is optional.
     * Example: a SUPPRESSION command with type value "x-y", a sender named N and comment "*very*
     * odd" gives "Suppressed as **x y** by **N** with a comment: *very odd*". mendCommand must be
     * non-null; a null sender only drops the "by" clause.
     */
    public static String getMendSuppressionReason(Account sender, MendCommandData mendCommand) {
        StringBuilder reason = new StringBuilder();

        // Different wording for an actual suppression and for a suppression request
        if (mendCommand.getType() == MendCommandData.CommandType.SUPPRESSION) {
            reason.append("Suppressed");
        } else {
            reason.append("Suppression requested");
        }

        // Add suppression type if provided
        MendCommandData.SuppressionType suppressionType = mendCommand.getSuppressionType();
        if (suppressionType != null) {
            String typeText = suppressionType.getValue().replace("-", " "); // Replace hyphens with spaces for readability
            reason.append(String.format(" as **%s**", typeText));
        }

        // Add who suppressed/requested it
        if (sender != null) {
            reason.append(String.format(" by **%s**", sender.getName()));
        }

        // Add optional comment if provided (sanitize markdown formatting)
        String optionalComment = mendCommand.getComment();
        if (!ObjectUtils.isEmpty(optionalComment)) {
            // Remove asterisks to prevent conflicting markdown formatting
            String normalizedComment = optionalComment.replaceAll("\\*", "");
            // The comment is wrapped in single asterisks for italics; markdown characters other
            // than asterisks pass through unchanged.
            reason.append(" with a comment: *").append(normalizedComment).append("*");
        }

        return reason.toString();
    }

    /**
     * Checks whether a pull request review comment's first line reads "/mend code suppress <type>
     * <uuid>". The fourth token must be a known SuppressionType value and the fifth must be a
     * UUID, so a line that stops after the type returns false. The body must be non-null because
     * trim is called on it directly.
     */
    public static boolean hasPrReviewSuppressCommand(String commentBody) {
        // Trimming first keeps leading spaces or blank lines from producing an empty first token,
        // and the split accepts both \n and \r\n endings.
        String[] lines = commentBody.trim().split("\\r?\\n");
        String[] parts = lines[0].split("\\s+");

        // This length guard runs before any index past parts[0] is read, and parts[0] always
        // exists because split returns at least one element. Short bodies such as "/mend"
        // therefore return false instead of throwing.
        if (parts.length < 4) {
            return false;
        }

        if (!"/mend".equals(parts[0])) {
            return false;
        }

        boolean isSuppressionCommand = "code".equals(parts[1]) && "suppress".equals(parts[2])  && MendCommandData.SuppressionType.fromValue(parts[3]).isPresent();
        if (!isSuppressionCommand) {
            return false;
        }

        return parts.length >= 5 && isValidUuid(parts[4]);
    }

    /**
     * Parses the grammar that hasPrReviewSuppressCommand checks and returns empty at the first
     * failed check. The command type comes from findingSuppressions through commandType, not from
     * the text, so the same comment becomes a SUPPRESSION or a SUPPRESSION_REQUEST depending on
     * the repository setting.
     */
    public static Optional<MendCommandData> parsePrReviewSuppressCommand(String commentBody, String findingSuppressions) {
        String[] lines = commentBody.trim().split("\\r?\\n");
        String[] parts = lines[0].split("\\s+");

        if (parts.length < 4 || !"/mend".equals(parts[0]) || !"code".equals(parts[1]) || !"suppress".equals(parts[2])) {
            return Optional.empty();
        }

        Optional<MendCommandData.SuppressionType> suppressionTypeOpt = MendCommandData.SuppressionType.fromValue(parts[3]);
        if (suppressionTypeOpt.isEmpty()) {
            return Optional.empty();
        }
        MendCommandData.SuppressionType suppressionType = suppressionTypeOpt.get();

        if (parts.length < 5) {
            return Optional.empty();
        }

        String findingId = parts[4];
        if (!isValidUuid(findingId)) {
            return Optional.empty();
        }

        // Tokens after the UUID and all later lines form the comment. Example: "/mend code
        // suppress <type> <uuid> not used\r\nsee tests" has seven tokens and remaining lines "see
        // tests", giving "not used\nsee tests". With nothing after the UUID the comment is the
        // empty string, not null.
        String remainingLines = remainingLines(lines);
        String optionalComment = buildOptionalComment(parts, 5, remainingLines);

        return Optional.of(new MendCommandData(commandType(findingSuppressions), suppressionType, findingId, optionalComment));
    }

    /**
     * Dispatches on the third token. Suppress follows the pull request suppression rules, and
     * remediate calls hasRemediateCommand with uuidRequired true, so the finding UUID is always
     * mandatory here. Refresh, "/mend comment" and any other verb are rejected.
     */
    public static boolean hasPrReviewMendCommand(String commentBody) {
        String[] lines = commentBody.trim().split("\\r?\\n");
        String[] parts = lines[0].split("\\s+");
        if (parts.length < 3 || !"/mend".equals(parts[0]) || !"code".equals(parts[1])) {
            return false;
        }
        if ("suppress".equals(parts[2])) {
            return hasPrReviewSuppressCommand(commentBody);
        }
        if (REMEDIATE_COMMAND.equals(parts[2])) {
            return hasRemediateCommand(parts, true);
        }
        return false;
    }

    /**
     * Follows hasPrReviewMendCommand check for check: suppress, pull-request, commit and feedback
     * need the same token counts and UUID positions in both. A body accepted there therefore
     * produces a non-empty result here.
     */
    public static Optional<MendCommandData> parsePrReviewMendCommand(String commentBody, String findingSuppressions) {
        String[] lines = commentBody.trim().split("\\r?\\n");
        String[] parts = lines[0].split("\\s+");
        if (parts.length < 3 || !"/mend".equals(parts[0]) || !"code".equals(parts[1])) {
            return Optional.empty();
        }
        if ("suppress".equals(parts[2])) {
            return parsePrReviewSuppressCommand(commentBody, findingSuppressions);
        }
        if (REMEDIATE_COMMAND.equals(parts[2])) {
            return parsePrReviewRemediate(parts, remainingLines(lines));
        }
        return Optional.empty();
    }

    /**
     * Remediate grammar for pull request review comments: "/mend code remediate
     * pull-request|commit <uuid> [text]" or "/mend code remediate feedback positive|negative
     * <uuid> [text]". An unknown action token or a missing action gives empty.
     */
    private static Optional<MendCommandData> parsePrReviewRemediate(String[] parts, String remainingLines) {
        if (parts.length < 4) {
            return Optional.empty();
        }
        String action = parts[3];
        if (REMEDIATE_PULL_REQUEST.equals(action)) {
            return parsePrReviewRemediateApply(MendCommandData.CommandType.REMEDIATE_PR, parts, remainingLines);
        }
        if (REMEDIATE_COMMIT.equals(action)) {
            return parsePrReviewRemediateApply(MendCommandData.CommandType.REMEDIATE_COMMIT, parts, remainingLines);
        }
        if (REMEDIATE_FEEDBACK.equals(action)) {
            // Feedback needs six tokens, namely the four command words, the feedback word and the
            // UUID, so any text starts at index 6.
            if (parts.length < 6) {
                return Optional.empty();
            }
            Optional<Boolean> feedbackPositive = parseFeedbackType(parts[4]);
            if (feedbackPositive.isEmpty() || !isValidUuid(parts[5])) {
                return Optional.empty();
            }
            String comment = buildOptionalComment(parts, 6, remainingLines);
            // Uses the five-argument constructor that carries the feedback flag; the suppression
            // type is null because feedback has none.
            return Optional.of(new MendCommandData(MendCommandData.CommandType.REMEDIATE_FEEDBACK, null, parts[5], comment,
                    feedbackPositive.get()));
        }
        return Optional.empty();
    }

    /**
     * Shared by the pull-request and commit actions, which differ only in the command type passed
     * in; the UUID sits at index 4 and any text starts at index 5.
     */
    private static Optional<MendCommandData> parsePrReviewRemediateApply(MendCommandData.CommandType type, String[] parts,
            String remainingLines) {
        if (parts.length < 5 || !isValidUuid(parts[4])) {
            return Optional.empty();
        }
        String comment = buildOptionalComment(parts, 5, remainingLines);
        return Optional.of(new MendCommandData(type, null, parts[4], comment));
    }

    /**
     * Gate for incoming comment events. Only the created action is considered, so any other action
     * value is rejected. The empty-body check runs before hasIssueMendCommand, which calls trim on
     * the body. Besides explicit commands, a non-PR comment is also accepted when its issue's body
     * carries a finding snapshot id, so plain replies on finding issues pass this gate too.
     */
    public static boolean isMendCommandCandidate(IssueCommentPayload commentPayload) {
        if (!GhePayloadManager.ActionTypes.CREATED.value().equals(commentPayload.getAction())) {
            return false;
        }
        if (!isBodyNotEmpty(commentPayload.getComment())) {
            return false;
        }
        if (hasIssueMendCommand(commentPayload.getComment().getBody(), isPullRequestComment(commentPayload))) {
            return true;
        }
        return isIssueComment(commentPayload) && commentPayload.getIssue() != null
                && IssueUtils.hasFindingSnapshotId(commentPayload.getIssue().getBody());
    }

    /**
     * A comment belongs to a pull request when its issue carries pull request data; a payload with
     * no issue therefore counts as an issue comment in isIssueComment.
     */
    public static boolean isPullRequestComment(IssueCommentPayload commentPayload) {
        return commentPayload.getIssue() != null && commentPayload.getIssue().getPullRequest() != null;
    }

    public static boolean isIssueComment(IssueCommentPayload commentPayload) {
        return !isPullRequestComment(commentPayload);
    }

    /**
     * Recognised commands always pass. Plain text is accepted only on issues, only when settings
     * do not require a command, only in issue-per-finding mode and only when the body lacks
     * SUPPORT_TOKEN_MARKER. Example: "thanks" on a pull request returns false, but the same text
     * on an issue with issuePerFinding true and requireCommandToComment false returns true.
     */
    public static boolean shouldProcessIssueComment(String commentBody, boolean isPullRequestComment, SastIssueSettings issueSettings) {
        if (hasIssueMendCommand(commentBody, isPullRequestComment)) {
            return true;
        }
        if (isPullRequestComment || issueSettings.isRequireCommandToComment()) {
            return false;
        }
        return issueSettings.isIssuePerFinding() && !commentBody.contains(SUPPORT_TOKEN_MARKER);
    }

    /**
     * Command detection for comment events, looser than parseIssueMendCommand. On an issue,
     * suppress and remediate pass without a UUID because issue-per-finding parsing reads the
     * finding id from the issue body. Parsing can still return empty for a body accepted here, for
     * example in issue-per-repo mode when the UUID is missing.
     */
    public static boolean hasIssueMendCommand(String commentBody, boolean isPullRequestComment) {
        String[] lines = commentBody.trim().split("\\r?\\n");
        String[] parts = lines[0].split("\\s+");
        if (parts.length < 2 || !"/mend".equals(parts[0])) {
            return false;
        }
        // "/mend comment" needs text either after the verb on the first line or on a later line; a
        // bare "/mend comment" is rejected.
        if ("comment".equals(parts[1])) {
            return parts.length >= 3 || lines.length > 1;
        }
        if ("code".equals(parts[1]) && parts.length >= 3) {
            // Refresh is refused on pull request comments, and no tokens after it are checked, so
            // "/mend code refresh extra" also passes on an issue.
            if (REFRESH_COMMAND.equals(parts[2])) {
                return !isPullRequestComment;
            }
            // This length check comes after the refresh test so that the three-token refresh
            // command passes, while suppress and remediate still need a fourth token.
            if (parts.length < 4) {
                return false;
            }
            if ("suppress".equals(parts[2])) {
                if (MendCommandData.SuppressionType.fromValue(parts[3]).isEmpty()) {
                    return false;
                }
                if (isPullRequestComment) {
                    return parts.length >= 5 && isValidUuid(parts[4]);
                }
                return true;
            }
            if (REMEDIATE_COMMAND.equals(parts[2])) {
                return hasRemediateCommand(parts, isPullRequestComment);
            }
        }
        return false;
    }

    /**
     * uuidRequired switches between the pull request form, where the finding UUID must follow the
     * action, and the issue form, where it may be left out. Example: "/mend code remediate
     * feedback negative" has five tokens and a valid feedback word; it fails the six-token check
     * when uuidRequired is true and passes when it is false.
     */
    private static boolean hasRemediateCommand(String[] parts, boolean uuidRequired) {
        if (parts.length < 4) {
            return false;
        }
        String action = parts[3];
        if (REMEDIATE_PULL_REQUEST.equals(action) || REMEDIATE_COMMIT.equals(action)) {
            return !uuidRequired || (parts.length >= 5 && isValidUuid(parts[4]));
        }
        if (REMEDIATE_FEEDBACK.equals(action)) {
            if (parts.length < 5 || parseFeedbackType(parts[4]).isEmpty()) {
                return false;
            }
            return !uuidRequired || (parts.length >= 6 && isValidUuid(parts[5]));
        }
        return false;
    }

    /**
     * Returns true for positive, false for negative and empty for anything else; every caller
     * treats empty as a malformed command.
     */
    private static Optional<Boolean> parseFeedbackType(String arg) {
        if (FEEDBACK_POSITIVE.equalsIgnoreCase(arg)) {
            return Optional.of(Boolean.TRUE);
        }
        if (FEEDBACK_NEGATIVE.equalsIgnoreCase(arg)) {
            return Optional.of(Boolean.FALSE);
        }
        return Optional.empty();
    }

    /**
     * Main parser for issue and pull request conversation comments, returning at most one command
     * for the finding named in the text or in the issue body.
     */
    public static Optional<MendCommandData> parseIssueMendCommand(String commentBody, String issueBody, boolean isPullRequestComment,
            String findingSuppressions, SastIssueSettings issueSettings) {
        String[] lines = commentBody.trim().split("\\r?\\n");
        String[] parts = lines[0].split("\\s+");

        // When no command is required and the body does not start with "/mend", the whole trimmed
        // body becomes a COMMENT on the finding whose id is read from the issue body. This path
        // does not itself check issue-per-finding mode or whether the comment is on a pull
        // request.
        if (!issueSettings.isRequireCommandToComment() && !"/mend".equals(parts[0])) {
            String findingId = IssueUtils.getFindingSnapshotIdFromIssueBody(issueBody);
            if (!isValidUuid(findingId)) {
                return Optional.empty();
            }
            String commentContent = commentBody.trim();
            // A blank body reaches here because its first token is the empty string, and after
            // trimming it is rejected.
            if (commentContent.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new MendCommandData(MendCommandData.CommandType.COMMENT, null, findingId, commentContent));
        }

        // Reached when a command is required or the body starts with "/mend"; a lone "/mend" has
        // fewer than two tokens and is rejected.
        if (parts.length < 2 || !"/mend".equals(parts[0])) {
            return Optional.empty();
        }

        String remainingLines = remainingLines(lines);
        if ("comment".equals(parts[1])) {
            return parseIssueCommentContent(issueBody, parts, remainingLines);
        }
        if (!"code".equals(parts[1])) {
            return Optional.empty();
        }
        if (parts.length >= 3 && REFRESH_COMMAND.equals(parts[2])) {
            return parseIssueCodeRefresh(issueBody, isPullRequestComment, issueSettings);
        }
        if (parts.length >= 3 && REMEDIATE_COMMAND.equals(parts[2])) {
            return parseIssueCodeRemediate(issueBody, isPullRequestComment, issueSettings, parts, remainingLines);
        }
        // Any other third token, or none at all, falls through to the suppress parser. That parser
        // checks the length before reading parts[2], so "/mend code" returns empty without an
        // index error.
        return parseIssueCodeSuppress(issueBody, isPullRequestComment, findingSuppressions, issueSettings, parts, remainingLines);
    }

    /**
     * Produces a REFRESH command with no text, using the finding id from the issue body; pull
     * request comments and repositories not in issue-per-finding mode get empty.
     */
    private static Optional<MendCommandData> parseIssueCodeRefresh(String issueBody, boolean isPullRequestComment,
            SastIssueSettings issueSettings) {
        if (isPullRequestComment || !issueSettings.isIssuePerFinding()) {
            return Optional.empty();
        }
        String findingId = IssueUtils.getFindingSnapshotIdFromIssueBody(issueBody);
        if (!isValidUuid(findingId)) {
            return Optional.empty();
        }
        return Optional.of(new MendCommandData(MendCommandData.CommandType.REFRESH, null, findingId, null));
    }

    /**
     * Same action split as the pull request remediate parser, but each branch also weighs the
     * issue mode and may read the finding id from the issue body.
     */
    private static Optional<MendCommandData> parseIssueCodeRemediate(String issueBody, boolean isPullRequestComment,
            SastIssueSettings issueSettings, String[] parts, String remainingLines) {
        if (parts.length < 4) {
            return Optional.empty();
        }
        String action = parts[3];
        if (REMEDIATE_PULL_REQUEST.equals(action)) {
            return parseIssueRemediateApply(MendCommandData.CommandType.REMEDIATE_PR, issueBody, isPullRequestComment, issueSettings, parts,
                    remainingLines);
        }
        if (REMEDIATE_COMMIT.equals(action)) {
            return parseIssueRemediateApply(MendCommandData.CommandType.REMEDIATE_COMMIT, issueBody, isPullRequestComment, issueSettings, parts,
                    remainingLines);
        }
        if (REMEDIATE_FEEDBACK.equals(action)) {
            return parseIssueRemediateFeedback(issueBody, isPullRequestComment, issueSettings, parts, remainingLines);
        }
        return Optional.empty();
    }

    /**
     * For issue-per-repo issues and pull request comments, the UUID must appear at index 4 and
     * text starts at index 5. On per-finding issues the id comes from the issue body and text
     * starts at index 4. Example: "/mend code remediate commit go ahead" on a per-finding issue
     * gives the body's finding id and the comment "go ahead". Per-repo is tested first, so it wins
     * if both settings are true.
     */
    private static Optional<MendCommandData> parseIssueRemediateApply(MendCommandData.CommandType type, String issueBody,
            boolean isPullRequestComment, SastIssueSettings issueSettings, String[] parts, String remainingLines) {
        if (issueSettings.isIssuePerRepo() || isPullRequestComment) {
            if (parts.length < 5 || !isValidUuid(parts[4])) {
                return Optional.empty();
            }
            String comment = buildOptionalComment(parts, 5, remainingLines);
            return Optional.of(new MendCommandData(type, null, parts[4], comment));
        }
        if (!issueSettings.isIssuePerFinding()) {
            return Optional.empty();
        }
        String findingId = IssueUtils.getFindingSnapshotIdFromIssueBody(issueBody);
        if (!isValidUuid(findingId)) {
            return Optional.empty();
        }
        String comment = buildOptionalComment(parts, 4, remainingLines);
        return Optional.of(new MendCommandData(type, null, findingId, comment));
    }

    /**
     * The feedback word is validated before the mode split, so a bad word fails in every mode.
     * Text starts one index later than for pull-request and commit because of that extra word:
     * index 6 with an explicit UUID and index 5 when the id comes from the issue body.
     */
    private static Optional<MendCommandData> parseIssueRemediateFeedback(String issueBody, boolean isPullRequestComment,
            SastIssueSettings issueSettings, String[] parts, String remainingLines) {
        if (parts.length < 5) {
            return Optional.empty();
        }
        Optional<Boolean> feedbackPositive = parseFeedbackType(parts[4]);
        if (feedbackPositive.isEmpty()) {
            return Optional.empty();
        }

        if (issueSettings.isIssuePerRepo() || isPullRequestComment) {
            if (parts.length < 6 || !isValidUuid(parts[5])) {
                return Optional.empty();
            }
            String comment = buildOptionalComment(parts, 6, remainingLines);
            return Optional.of(new MendCommandData(MendCommandData.CommandType.REMEDIATE_FEEDBACK, null, parts[5], comment,
                    feedbackPositive.get()));
        }
        if (!issueSettings.isIssuePerFinding()) {
            return Optional.empty();
        }
        String findingId = IssueUtils.getFindingSnapshotIdFromIssueBody(issueBody);
        if (!isValidUuid(findingId)) {
            return Optional.empty();
        }
        String comment = buildOptionalComment(parts, 5, remainingLines);
        return Optional.of(new MendCommandData(MendCommandData.CommandType.REMEDIATE_FEEDBACK, null, findingId, comment,
                feedbackPositive.get()));
    }

    /**
     * Text starts right after the verb at index 2 and may continue on later lines; a result that
     * is empty after trimming gives no command.
     */
    private static Optional<MendCommandData> parseIssueCommentContent(String issueBody, String[] parts, String remainingLines) {
        String findingId = IssueUtils.getFindingSnapshotIdFromIssueBody(issueBody);
        if (!isValidUuid(findingId)) {
            return Optional.empty();
        }
        String commentContent = buildOptionalComment(parts, 2, remainingLines);
        if (commentContent.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new MendCommandData(MendCommandData.CommandType.COMMENT, null, findingId, commentContent));
    }

    /**
     * The command type is fixed from findingSuppressions before the mode split, so the UUID form
     * and the issue-body form make the same SUPPRESSION or SUPPRESSION_REQUEST choice. The length
     * check comes first so that parts[2] is only read when it exists.
     */
    private static Optional<MendCommandData> parseIssueCodeSuppress(String issueBody, boolean isPullRequestComment, String findingSuppressions,
            SastIssueSettings issueSettings, String[] parts, String remainingLines) {
        if (parts.length < 4 || !"suppress".equals(parts[2])) {
            return Optional.empty();
        }
        Optional<MendCommandData.SuppressionType> suppressionTypeOpt = MendCommandData.SuppressionType.fromValue(parts[3]);
        if (suppressionTypeOpt.isEmpty()) {
            return Optional.empty();
        }
        MendCommandData.SuppressionType suppressionType = suppressionTypeOpt.get();
        MendCommandData.CommandType actualCommandType = commandType(findingSuppressions);

        if (issueSettings.isIssuePerRepo() || isPullRequestComment) {
            if (parts.length < 5) {
                return Optional.empty();
            }
            String findingId = parts[4];
            if (!isValidUuid(findingId)) {
                return Optional.empty();
            }
            String optionalComment = buildOptionalComment(parts, 5, remainingLines);
            return Optional.of(new MendCommandData(actualCommandType, suppressionType, findingId, optionalComment));
        }
        if (!issueSettings.isIssuePerFinding()) {
            return Optional.empty();
        }
        String findingId = IssueUtils.getFindingSnapshotIdFromIssueBody(issueBody);
        if (!isValidUuid(findingId)) {
            return Optional.empty();
        }
        String optionalComment = buildOptionalComment(parts, 4, remainingLines);
        return Optional.of(new MendCommandData(actualCommandType, suppressionType, findingId, optionalComment));
    }

    /**
     * Joins every line after the first with \n, so \r\n input comes back with plain \n endings.
     * Returns the empty string for a one-line body, and each line keeps its inner spacing.
     */
    private static String remainingLines(String[] lines) {
        return lines.length > 1 ? String.join("\n", Arrays.copyOfRange(lines, 1, lines.length)) : "";
    }

    /**
     * Joins tokens from fromIndex onward with single spaces, which collapses runs of whitespace on
     * the first line. It then appends the remaining lines after a newline and trims the whole.
     * Example: parts [/mend, comment, a, b] from index 2 with remaining "c" gives "a b\nc". When
     * fromIndex is past the end and there are no remaining lines, the result is "".
     */
    private static String buildOptionalComment(String[] parts, int fromIndex, String remainingLines) {
        String firstLineComment = parts.length > fromIndex ? String.join(" ", Arrays.copyOfRange(parts, fromIndex, parts.length)) : "";
        return remainingLines.isEmpty() ? firstLineComment.trim()
                : firstLineComment.isEmpty() ? remainingLines.trim() : (firstLineComment + "\n" + remainingLines).trim();
    }

    /**
     * Exact, case-sensitive match on "enabled"; every other value, null included, yields
     * SUPPRESSION_REQUEST.
     */
    private static MendCommandData.CommandType commandType(String findingSuppressions) {
        return "enabled".equals(findingSuppressions) ? MendCommandData.CommandType.SUPPRESSION : MendCommandData.CommandType.SUPPRESSION_REQUEST;
    }

    /**
     * Applies a direct suppression through SastManager and rewrites the comment identified by
     * commentId with the outcome. Success publishes markdown carrying the finding, and failure
     * publishes the generic error markdown. Nothing is returned, so the outcome is visible only in
     * the log and in the comment.
     */
    public void handleSuppression(ScmLogContext logContext, SastManager sastManager, String ghAccessToken,
                                  ScmRepoBranchIdentifiers repoIdentifiers, SastConnectionData connectionData,
                                  SastFinding finding, SastFindingDataInput input, String suppressionReason, String commentId) {
        logger.info(logContext, String.format("Creating suppression for finding %s", finding.getId()));

        boolean isSuccess = sastManager.suppressFinding(logContext, connectionData, input, suppressionReason);
        if (isSuccess) {
            logger.info(logContext,
                    String.format("Successfully suppressed SAST finding %s via Mend comment command", finding.getId()));
            SastFindingCommentPublishModel suppressionCommentMarkdown = new SastFindingCommentPublishModel(
                    CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_COMMENT, logContext.getLogContext());
            suppressionCommentMarkdown.setFinding(finding);
            scmService.updateIssueComment(logContext, ghAccessToken, repoIdentifiers, commentId, suppressionCommentMarkdown);
        } else {
            logger.error(logContext,
                    String.format("Failed to suppress SAST finding %s via Mend comment command", finding.getId()));
            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT,
                    logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, repoIdentifiers, commentId, errorCommentMarkdown);
        }
    }

    /**
     * Creates a suppression request rather than a suppression. It passes the requester email, the
     * URL and user key from wsIdentifiers, the issue id and the sender name, which is an empty
     * string when sender is null. The returned string picks one of three outcomes: null means
     * failure, "CREATED" means a new request, and any other value is the status of a request that
     * already exists.
     */
    public void handleSuppressionRequest(ScmLogContext logContext, SastManager sastManager, String ghAccessToken,
                                         ScmRepoBranchIdentifiers repoIdentifiers, LorleRixIdentifiers wsIdentifiers,
                                         String requesterEmail, SastConnectionData connectionData, Account sender,
                                         SastFinding finding, SastFindingDataInput input, String suppressionReason,
                                         String issueId, boolean withinIssue, String commentId) {
        logger.info(logContext, String.format("Creating suppression request for finding %s", finding.getId()));
        String wssUrl = wsIdentifiers.getWssUrl();
        String userKey = wsIdentifiers.getUserKey();
        String senderName = sender != null ? sender.getName() : "";
        String result = sastManager.requestSuppressFinding(logContext, connectionData, wssUrl, requesterEmail, userKey, input,
                senderName, suppressionReason, issueId);

        if (result == null) {
            logger.error(logContext, String.format("Failed to create suppression request for SAST finding %s via Mend comment command", finding.getId()));
            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT,
                    logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, repoIdentifiers, commentId, errorCommentMarkdown);
        } else if ("CREATED".equals(result)) {
            logger.info(logContext, String.format("Successfully created suppression request for SAST finding %s via Mend comment command", finding.getId()));
            SastFindingCommentPublishModel suppressionRequestCommentMarkdown = new SastFindingCommentPublishModel(
                    CommentMarkdownType.SAST_SUCCESS_SUPPRESSION_REQUEST_COMMENT, logContext.getLogContext());
            suppressionRequestCommentMarkdown.setFinding(finding);
            // withinIssue only shapes the success markdown; it is not sent with the request.
            suppressionRequestCommentMarkdown.setWithinIssue(withinIssue);
            scmService.updateIssueComment(logContext, ghAccessToken, repoIdentifiers, commentId, suppressionRequestCommentMarkdown);

        } else {
            // An existing request is logged at info level, not as an error, yet the comment still
            // receives the generic error markdown.
            logger.info(logContext, String.format("Suppression request already exists with status %s for finding %s", result, finding.getId()));
            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT,
                    logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, repoIdentifiers, commentId, errorCommentMarkdown);
        }
    }

    /**
     * Sends the comment text to the finding, identified by its scan id and finding id, along with
     * the sender name or an empty string. The outcome is published like the other handlers, and
     * the same boolean is returned to the caller.
     */
    public boolean handleComment(ScmLogContext logContext, SastManager sastManager, String ghAccessToken,
                                 ScmRepoBranchIdentifiers repoIdentifiers, SastConnectionData connectionData,
                                 SastFinding finding, Account sender, String comment, String commentId) {
        logger.info(logContext, String.format("Adding comment to finding %s", finding.getId()));
        String senderName = sender != null ? sender.getName() : "";
        boolean isSuccess = sastManager.commentFinding(logContext, connectionData, finding.getScanId(), finding.getId(), comment, senderName);

        if (isSuccess) {
            logger.info(logContext, String.format("Successfully added comment to SAST finding %s via Mend comment command", finding.getId()));
            SastFindingCommentPublishModel successCommentMarkdown = new SastFindingCommentPublishModel(
                    CommentMarkdownType.SAST_SUCCESS_COMMENT, logContext.getLogContext());
            successCommentMarkdown.setFinding(finding);
            scmService.updateIssueComment(logContext, ghAccessToken, repoIdentifiers, commentId, successCommentMarkdown);
        } else {
            logger.error(logContext, String.format("Failed to add comment to SAST finding %s via Mend comment command", finding.getId()));
            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT,
                    logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, repoIdentifiers, commentId, errorCommentMarkdown);
        }

        return isSuccess;
    }

    /**
     * Overload that takes the repository identifiers and the issue from the payload and delegates
     * to the method below.
     */
    public void refreshIssueOnInteraction(ScmLogContext logContext, SastManager sastManager, String ghAccessToken,
                                          IssueCommentPayload commentPayload, SastConnectionData connectionData,
                                          SastFinding finding, RepositorySettings repoSettings,
                                          LorleRixIdentifiers wsIdentifiers) {
        refreshIssueOnInteraction(logContext, sastManager, ghAccessToken, commentPayload.getScmRepoBranchIdentifiers(),
                commentPayload.getIssue(), connectionData, finding, repoSettings, wsIdentifiers);
    }

    /**
     * Refresh after an interaction: on failure it only logs a warning and publishes no comment,
     * unlike handleRefresh. The issue must be non-null because its number is read for the first
     * log line.
     */
    public void refreshIssueOnInteraction(ScmLogContext logContext, SastManager sastManager, String ghAccessToken,
                                          ScmRepoBranchIdentifiers repoIdentifiers, Issue issue,
                                          SastConnectionData connectionData,
                                          SastFinding finding, RepositorySettings repoSettings,
                                          LorleRixIdentifiers wsIdentifiers) {
        logger.info(logContext, String.format("Refreshing issue %s after comment interaction for finding %s", issue.getNumber(), finding.getId()));
        boolean isSuccess = refreshFindingIssue(logContext, sastManager, ghAccessToken, repoIdentifiers, issue, connectionData, finding,
                repoSettings, wsIdentifiers);
        if (!isSuccess) {
            logger.warn(logContext, String.format("Failed to refresh issue %s after comment interaction", issue.getNumber()));
        }
    }

    /**
     * Picks the branch a remediation should target. With no issue, the payload identifiers come
     * back unchanged. For a pull request comment, the pull request is fetched by the issue number
     * and its head ref is used; the payload identifiers are returned when the number, the pull
     * request or its head ref is missing. For an issue, IssueUtils derives the branch from the
     * issue, with the payload branch passed as the second argument.
     */
    public ScmRepoBranchIdentifiers resolveRemediationBranch(ScmLogContext logContext, String token, IssueCommentPayload commentPayload) {
        ScmRepoBranchIdentifiers repoIdentifiers = commentPayload.getScmRepoBranchIdentifiers();
        Issue issue = commentPayload.getIssue();
        if (issue == null) {
            return repoIdentifiers;
        }
        if (isPullRequestComment(commentPayload)) {
            if (issue.getNumber() == null) {
                return repoIdentifiers;
            }
            Optional<PullRequest> pullRequest = scmService.getPullRequestByNumber(logContext, token, repoIdentifiers,
                    issue.getNumber().toString());
            if (pullRequest.isPresent() && !ObjectUtils.isEmpty(pullRequest.get().getHeadRef())) {
                return repoIdentifiers.withBranch(pullRequest.get().getHeadRef());
            }
            logger.warn(logContext, "Could not resolve pull request head branch for issue comment; falling back to default branch");
            return repoIdentifiers;
        }
        return repoIdentifiers.withBranch(IssueUtils.getSastIssueBranchName(issue, repoIdentifiers.getBranchName()));
    }

    /**
     * Runs one remediation command against the finding and reports the result through
     * publishCommandResult. The input always carries the finding id and scan id. Command types
     * outside the three remediation ones are only logged as errors, and the triggering comment is
     * left unchanged.
     */
    public void handleRemediation(ScmLogContext logContext, SastManager sastManager, String ghAccessToken,
                                  ScmRepoBranchIdentifiers repoIdentifiers, SastConnectionData connectionData,
                                  SastFinding finding, MendCommandData mendCommand, String commentId) {
        SastRemediationInput input = SastRemediationInput.builder()
                .findingId(finding.getId())
                .scanId(finding.getScanId())
                .build();
        switch (mendCommand.getType()) {
            case REMEDIATE_PR: {
                logger.info(logContext, String.format("Creating remediation pull request for finding %s", finding.getId()));
                boolean isSuccess = sastManager.createRemediationPullRequest(logContext, connectionData, input, ghAccessToken,
                        repoIdentifiers, finding.getProjectId());
                publishCommandResult(logContext, ghAccessToken, repoIdentifiers, commentId, finding, isSuccess,
                        CommentMarkdownType.SAST_SUCCESS_REMEDIATION_PR_COMMENT);
                break;
            }
            case REMEDIATE_COMMIT: {
                logger.info(logContext, String.format("Committing remediation for finding %s", finding.getId()));
                boolean isSuccess = sastManager.createRemediationCommit(logContext, connectionData, input, ghAccessToken, repoIdentifiers);
                publishCommandResult(logContext, ghAccessToken, repoIdentifiers, commentId, finding, isSuccess,
                        CommentMarkdownType.SAST_SUCCESS_REMEDIATION_COMMIT_COMMENT);
                break;
            }
            case REMEDIATE_FEEDBACK: {
                logger.info(logContext, String.format("Sending remediation feedback for finding %s", finding.getId()));
                Optional<SastRemediation> remediation = sastManager.getRemediationForFinding(logContext, connectionData, ghAccessToken,
                        repoIdentifiers, finding);
                // With no remediation to rate, the command is reported as a failure, so the error
                // markdown is published and the success type passed here goes unused.
                if (remediation.isEmpty()) {
                    logger.warn(logContext, String.format("No remediation available to submit feedback for finding %s", finding.getId()));
                    publishCommandResult(logContext, ghAccessToken, repoIdentifiers, commentId, finding, false,
                            CommentMarkdownType.SAST_SUCCESS_REMEDIATION_FEEDBACK_COMMENT);
                    return;
                }
                // The remediation id is set on the input built above, so the feedback is sent with
                // the finding, scan and remediation ids together.
                input.setId(remediation.get().getId());
                boolean isSuccess = sastManager.sendRemediationFeedback(logContext, connectionData, input,
                        Boolean.TRUE.equals(mendCommand.getFeedbackPositive()));
                publishCommandResult(logContext, ghAccessToken, repoIdentifiers, commentId, finding, isSuccess,
                        CommentMarkdownType.SAST_SUCCESS_REMEDIATION_FEEDBACK_COMMENT);
                break;
            }
            default:
                logger.error(logContext, String.format("Unsupported remediation command type %s", mendCommand.getType()));
                break;
        }
    }

    /**
     * Shared reporter for remediation and refresh. Success publishes the given markdown type
     * without attaching the finding, unlike the suppression and comment handlers. Failure always
     * publishes SAST_ERROR_COMMENT.
     */
    private void publishCommandResult(ScmLogContext logContext, String ghAccessToken, ScmRepoBranchIdentifiers repoIdentifiers,
            String commentId, SastFinding finding, boolean isSuccess, CommentMarkdownType successType) {
        if (isSuccess) {
            logger.info(logContext, String.format("Successfully processed Mend comment command for SAST finding %s", finding.getId()));
            CommentPublishModel successCommentMarkdown = new CommentPublishModel(successType, logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, repoIdentifiers, commentId, successCommentMarkdown);
        } else {
            logger.error(logContext, String.format("Failed to process Mend comment command for SAST finding %s", finding.getId()));
            CommentPublishModel errorCommentMarkdown = new CommentPublishModel(CommentMarkdownType.SAST_ERROR_COMMENT,
                    logContext.getLogContext());
            scmService.updateIssueComment(logContext, ghAccessToken, repoIdentifiers, commentId, errorCommentMarkdown);
        }
    }

    /**
     * A suppressed finding has its issue closed, and any other finding has its issue rebuilt.
     * Either way the outcome is reported on the triggering comment with the refresh success type,
     * and the payload must carry an issue.
     */
    public void handleRefresh(ScmLogContext logContext, SastManager sastManager, String ghAccessToken,
                              IssueCommentPayload commentPayload, SastConnectionData connectionData, SastFinding finding,
                              RepositorySettings repoSettings, LorleRixIdentifiers wsIdentifiers, String commentId) {
        ScmRepoBranchIdentifiers repoIdentifiers = commentPayload.getScmRepoBranchIdentifiers();
        Issue issue = commentPayload.getIssue();
        boolean isSuccess;
        if (finding.isSuppressed()) {
            logger.info(logContext, String.format("Finding %s is suppressed - closing issue %s", finding.getId(), issue.getNumber()));
            isSuccess = closeFindingIssue(logContext, ghAccessToken, repoIdentifiers, issue);
        } else {
            logger.info(logContext, String.format("Refreshing issue %s for finding %s", issue.getNumber(), finding.getId()));
            isSuccess = refreshFindingIssue(logContext, sastManager, ghAccessToken, repoIdentifiers, issue, connectionData, finding,
                    repoSettings, wsIdentifiers);
        }
        publishCommandResult(logContext, ghAccessToken, repoIdentifiers, commentId, finding, isSuccess,
                CommentMarkdownType.SAST_SUCCESS_REFRESH_COMMENT);
    }

    /**
     * Closes the issue by its number, giving the owner, the repository and the issue's current
     * title; a non-null return from closeIssue counts as success.
     */
    private boolean closeFindingIssue(ScmLogContext logContext, String ghAccessToken,
                                      ScmRepoBranchIdentifiers repoIdentifiers, Issue issue) {
        IssueRequestParams issueRequestParams = new IssueRequestParams();
        issueRequestParams.setOwner(repoIdentifiers.getOwnerName());
        issueRequestParams.setRepository(repoIdentifiers.getRepoName());
        issueRequestParams.setTitle(issue.getTitle());
        return scmService.closeIssue(logContext, ghAccessToken, issue.getNumber(), issueRequestParams, false) != null;
    }

    /**
     * Rebuilds and writes the issue for a finding. The branch comes from the issue through
     * IssueUtils, and its last commit must have a URL, which the new markdown uses. Without that
     * URL it returns false before building anything. Both title and body are replaced, and success
     * means updateIssue returned a non-null value.
     */
    private boolean refreshFindingIssue(ScmLogContext logContext, SastManager sastManager, String ghAccessToken,
                                        ScmRepoBranchIdentifiers repoIdentifiers, Issue issue,
                                        SastConnectionData connectionData, SastFinding finding,
                                        RepositorySettings repoSettings, LorleRixIdentifiers wsIdentifiers) {
        String branchName = IssueUtils.getSastIssueBranchName(issue, repoIdentifiers.getBranchName());
        Commit lastCommit = scmService.getLastCommit(logContext, ghAccessToken, repoIdentifiers.withBranch(branchName));
        if (lastCommit == null || ObjectUtils.isEmpty(lastCommit.getUrl())) {
            logger.error(logContext, String.format("Failed to resolve last commit on branch %s for finding refresh", branchName));
            return false;
        }
        SastFindingIssue findingIssue = buildRefreshedFindingIssue(logContext, sastManager, connectionData, finding, issue, repoSettings,
                wsIdentifiers);
        String issueBody = scmService.createIssueMarkdown(logContext, findingIssue, lastCommit.getUrl(), true);
        IssueRequestParams issueRequestParams = new IssueRequestParams();
        issueRequestParams.setOwner(repoIdentifiers.getOwnerName());
        issueRequestParams.setRepository(repoIdentifiers.getRepoName());
        issueRequestParams.setTitle(findingIssue.createIssueTitle());
        issueRequestParams.setIssueBody(issueBody);
        return scmService.updateIssue(logContext, ghAccessToken, issue.getNumber(), issueRequestParams).getValue() != null;
    }

    /**
     * Starts from the finding and copies the base and feature branch names already recorded in the
     * issue body, so a refresh keeps the branches the issue lists.
     */
    private SastFindingIssue buildRefreshedFindingIssue(ScmLogContext logContext, SastManager sastManager,
                                                        SastConnectionData connectionData, SastFinding finding,
                                                        Issue issue, RepositorySettings repoSettings,
                                                        LorleRixIdentifiers wsIdentifiers) {
        SastFindingIssue findingIssue = new SastFindingIssue(finding);
        findingIssue.setBranchNames(new HashSet<>(IssueUtils.getFindingBaseBranchNamesFromIssueBody(issue.getBody())));
        findingIssue.setFeatureBranchNames(new HashSet<>(IssueUtils.getFindingFeatureBranchNamesFromIssueBody(issue.getBody())));
        SASTSettings sastSettings = repoSettings.getSASTSettings();
        // Suppression mode from settings, compared case-insensitively. "disabled" turns off both
        // actions, "requireApproval" enables only requests, and any other value, null included,
        // enables direct suppression. Example: "REQUIREAPPROVAL" gives suppressionEnabled false
        // and suppressionRequestEnabled true. sastSettings itself must be non-null.
        boolean disableSuppressions = "disabled".equalsIgnoreCase(sastSettings.getFindingSuppressions());
        boolean approveSuppressions = "requireApproval".equalsIgnoreCase(sastSettings.getFindingSuppressions());
        findingIssue.setSuppressionReasons(sastSettings.getEffectiveSuppressionReasons());
        findingIssue.setSuppressionEnabled(!disableSuppressions && !approveSuppressions);
        findingIssue.setSuppressionRequestEnabled(approveSuppressions);
        // Each of the three comment features is queried by name from SastManager on every refresh.
        findingIssue.setCommentActionsEnabled(sastManager.isFeatureActive(logContext, connectionData, "RepoCommentActions"));
        findingIssue.setCommentInfoEnabled(sastManager.isFeatureActive(logContext, connectionData, "RepoCommentInfo"));
        findingIssue.setDiscussionEnabled(sastManager.isFeatureActive(logContext, connectionData, "RepoCommentDiscuss"));
        findingIssue.setUnifiedPlatform(wsIdentifiers.isSastEntitlement());
        boolean codeTrainingEnabled = isCodeTrainingEnabled(logContext, wsIdentifiers);
        findingIssue.setCodeTrainingEnabled(codeTrainingEnabled);
        // Code training content is loaded into the finding only when the flag is on, so the extra
        // SastManager call is skipped otherwise.
        if (codeTrainingEnabled) {
            sastManager.setCodeWarriorContent(logContext, connectionData, finding);
        }
        return findingIssue;
    }

    /**
     * Asks OrganizationService for the organization's capabilities using the URL, org token and
     * user key. When none come back it logs a warning and returns true, so code training stays on
     * when capabilities cannot be read.
     */
    private boolean isCodeTrainingEnabled(ScmLogContext logContext, LorleRixIdentifiers wsIdentifiers) {
        OrganizationCapabilities orgCapabilities = organizationService.getOrganizationCapabilities(logContext,
                wsIdentifiers.getWssUrl(), wsIdentifiers.getOrgToken(), wsIdentifiers.getUserKey());
        if (orgCapabilities == null) {
            logger.warn(logContext, "Failed to retrieve Organization Capabilities");
            return true;
        }
        return organizationService.isCodeTrainingEnabled(orgCapabilities);
    }
}
