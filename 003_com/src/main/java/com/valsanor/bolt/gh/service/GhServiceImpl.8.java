package com.valsanor.bolt.gh.service;
import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunDto;
import com.valsanor.bolt.gh.connector.dto.GhCommentDto;
import com.valsanor.bolt.gh.connector.dto.GhFileContentsDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueCommentDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelDto;
import com.valsanor.bolt.gh.connector.dto.GhPullRequestDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateIssueCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestCommentDto;
import com.valsanor.bolt.gh.connector.util.GhMarkdownSanitizer;
import com.valsanor.bolt.gh.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastPullRequestCommentMarkdown;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.markdown.checkrun.CheckRunModelFactory;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

public class GhServiceImpl extends ScmService implements ScmWebhookService {

    private GhConnector ghConnector;

    /**
     * Step added to the ignored-alert count on each retry in limitMarkdownLength.
     */
    private int numberOfAlertsToRemoveFromLongIssue;

    /**
     * Entries are keyed by owner, repository and label name.
     */
    private Cache<GhLabelDto> labelCache;

    /***
     * Replaces the pull request review comments of the open pull request with the given `head` and `base` branch
     * (or of the pull request given by prIdFromFork when none is open) and reconciles the summary comments.
     * Does nothing if no pull request number can be determined.
     */
    @Override
    public void updateComments(LogContext ctx, String token, ScmRepoBranchIdentifiers scmRepoIdentifiers, String baseBranch, String commitId, String prIdFromFork, List<PullRequestCommentPublishModel> comments) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        try {
            String headBranchName = scmRepoIdentifiers.getBranchName();

            // get pull requests by state and head and base branch
            List<GhPullRequestDto> pullRequests = ghConnector.getPullRequestsByStateAndHeadBaseBranch(ctx, token, owner, repoName, "open", headBranchName, baseBranch);

            // An open pull request for this head and base wins. prIdFromFork is used only when
            // none is open or the list is null.
            String pullNumber = (String) Stream.ofNullable(pullRequests)
                    .flatMap(List::stream)
                    .findFirst()
                    .map(GhPullRequestDto::getNumber)
                    .orElse(prIdFromFork); // if there are no open merge request and PR is from a fork

            // Beyond being non-empty, the number must be a decimal integer. getIssueComments below
            // parses it, and a parse failure lands in the catch after the old review comments have
            // already been deleted.
            if (ObjectUtils.isEmpty(pullNumber)) {
                logger.warn(ctx, "Pull request number is empty");
                return;
            }

            // list pull request comments
            List<GhCommentDto> existingComments = ghConnector.getPullRequestComments(ctx, token, owner, repoName, pullNumber);

            // delete existing previous comment related to mends
            Stream.ofNullable(existingComments)
                    .flatMap(List::stream)
                    .filter(comment -> comment.getBody().contains("# Mend Code Security Check"))
                    .forEach(existingComment -> ghConnector.deletePullRequestComment(ctx, token, owner, repoName, existingComment.getId()));

            // Collect the existing summary comments (top-level PR issue comments) carrying the summary marker.
            List<GhIssueCommentDto> existingSummaryComments = Stream.ofNullable(ghConnector.getIssueComments(ctx, token, owner, repoName, Integer.parseInt(pullNumber)))
                    .flatMap(List::stream)
                    .filter(comment -> comment.getBody() != null && comment.getBody().contains("<!-- MEND-SAST-PR-SUMMARY -->"))
                    .toList();

            // Reuse/update existing summary comments instead of delete-and-create; without a summary model
            // all existing summary comments are deleted.
            PullRequestCommentPublishModel summaryModel = comments.stream()
                    .filter(comment -> comment.getType() == CommentMarkdownType.SAST_PULL_REQUEST_SUMMARY_COMMENT)
                    .findFirst()
                    .orElse(null);

            // Only the first summary-type model is used.
            if (summaryModel != null) {
                reconcileSummaryComments(ctx, token, owner, repoName, pullNumber, summaryModel, existingSummaryComments);
            } else {
                existingSummaryComments.forEach(existingComment ->
                        ghConnector.deleteIssueComment(ctx, token, owner, repoName, String.valueOf(existingComment.getId())));
            }

            // create new comments persist the PR id
            comments.forEach(comment -> {
                // A return inside the lambda only skips this element. Only the first summary model
                // was reconciled, and any further summary models are ignored.
                if (comment.getType() == CommentMarkdownType.SAST_PULL_REQUEST_SUMMARY_COMMENT) {
                    return; // already reconciled above
                }
                GhCreatePullRequestCommentDto commentDto = new GhCreatePullRequestCommentDto();
                // The cast requires every non-summary comment to render as
                // SastPullRequestCommentMarkdown. Any other type throws into the catch below, and
                // the comments after it are skipped.
                SastPullRequestCommentMarkdown markdown = (SastPullRequestCommentMarkdown) markdownFactory.getMarkdown(comment, jsonSerializer);
                commentDto.setBody(markdown.createMarkdown());
                commentDto.setCommit_id(commitId);
                commentDto.setPath(comment.getPath());
                commentDto.setLine(comment.getLine());
                GhCommentDto result = ghConnector.createPullRequestComment(ctx, token, owner, repoName, pullNumber, commentDto);
                // The new comment id and PR number are written back onto the finding, so later
                // updates or deletes can target this comment.
                comment.getFinding().setPrCommentId(result.getId());
                comment.getFinding().setPrNumber(pullNumber);
            });

        } catch (Exception e) {
            // Every failure is swallowed here, so the caller never sees one. Comments created
            // before the failure remain, and their findings keep the ids already set on them.
            logger.error(ctx, "Unable to update comments, due to an unexpected error", e);
        }
    }

    /**
     * Reconciles the summary comments for a pull request so that existing summary comments are
     * updated (and extras removed) instead of having new ones created on every scan. A single
     * logical summary may be split across several comments because of the byte limit; each part is
     * matched, in order, to an existing part and overwritten when it changed. New parts are created
     * when needed and any leftover parts are deleted.
     */
    private void reconcileSummaryComments(LogContext ctx, String token, String owner, String repoName,
                                          String pullNumber, PullRequestCommentPublishModel model,
                                          List<GhIssueCommentDto> existingComments) {
        List<String> bodies = buildSummaryCommentBodies(model);
        for (int i = 0; i < bodies.size(); i++) {
            String body = bodies.get(i);
            // Parts are matched to existing comments by position, in the order the connector
            // returned them. Part i overwrites existing comment i.
            if (i < existingComments.size()) {
                GhIssueCommentDto existingComment = existingComments.get(i);
                // Only update when the content changed.
                if (!GhMarkdownSanitizer.sanitize(body).equals(existingComment.getBody())) {
                    ghConnector.updateIssueComment(ctx, token, owner, repoName,
                            String.valueOf(existingComment.getId()),
                            GhUpdateIssueCommentDto.builder().body(body).build());
                }
            } else {
                ghConnector.createIssueComment(ctx, token, owner, repoName, Integer.parseInt(pullNumber), body);
            }
        }
        // Delete leftover summary parts that no longer correspond to any generated part.
        for (int i = bodies.size(); i < existingComments.size(); i++) {
            ghConnector.deleteIssueComment(ctx, token, owner, repoName,
                    String.valueOf(existingComments.get(i).getId()));
        }
    }

    /**
     * Builds the (possibly multiple) summary comment bodies for a pull request, splitting the
     * findings so that every part fits the 65034-byte limit. Splitting (rather than truncating)
     * keeps every finding visible across the comments. Each part is sanitized on its own by
     * {@link #createSummaryCommentBody}.
     */
    private List<String> buildSummaryCommentBodies(PullRequestCommentPublishModel model) {
        List<String> bodies = new ArrayList<>();
        List<SastFinding> remaining = model.getFindings();
        int part = 1;
        // A null or empty findings list yields no bodies. The caller then deletes every existing
        // summary comment.
        while (ObjectUtils.isNotEmpty(remaining)) {
            int count = remaining.size();
            String body = createSummaryCommentBody(model, remaining, count, part);
            // Halve this part until it fits the limit or holds a single finding.
            while (body.getBytes(StandardCharsets.UTF_8).length > 65034
                    && count > 1) {
                // Halving rounds up, so the count shrinks but never drops below one: 10 findings
                // that keep overflowing go 10, 5, 3, 2, 1. A single finding that still overflows
                // is kept as its own oversized part rather than dropped.
                count = (count + 1) / 2;
                body = createSummaryCommentBody(model, remaining, count, part);
            }
            bodies.add(body);
            remaining = remaining.subList(count, remaining.size());
            part++;
        }
        return bodies;
    }

    private String createSummaryCommentBody(PullRequestCommentPublishModel model, List<SastFinding> remaining, int count, int part) {
        // This mutates the caller's model. After the loop it holds only the last part's findings
        // and ordinal number, and those findings are a view of the original list.
        model.setFindings(remaining.subList(0, count));
        model.setOrdinalNumber(part);
        Markdown markdown = markdownFactory.getMarkdown(model, jsonSerializer);
        return GhMarkdownSanitizer.sanitize(markdown.createMarkdown());
    }

    /***
     * Updates a comment for a pull request.
     */
    @Override
    public void updateComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId, String body) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        GhUpdatePullRequestCommentDto update = GhUpdatePullRequestCommentDto.builder()
                .body(body)
                .build();

        ghConnector.updatePullRequestComment(ctx, token, owner, repoName, commentId, update);
    }

    /**
     * Deletes the specified pull request comment.
     */
    @Override
    public void deleteComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        ghConnector.deletePullRequestComment(ctx, token, owner, repoName, commentId);
    }

    /***
     * Creates an issue comment for the specified issue.
     */
    @Override
    public String createIssueComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                     String issueNumber, CommentPublishModel commentModel) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // A non-numeric issue number throws here, before any call is made.
        Integer issueNum = Integer.parseInt(issueNumber);
        Markdown markdown = markdownFactory.getMarkdown(commentModel, null);

        GhIssueCommentDto commentDto = ghConnector.createIssueComment(ctx, token, owner, repoName, issueNum, markdown.createMarkdown());

        // Null means creation failed or returned no id.
        return (commentDto != null && commentDto.getId() != null) ? commentDto.getId().toString() : null;
    }

    /**
     * Updates an existing issue comment for the specified comment ID.
     */
    @Override
    public void updateIssueComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                   String commentId, CommentPublishModel commentModel) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // Generate the markdown content for the updated comment
        Markdown markdown = markdownFactory.getMarkdown(commentModel, null);

        // Prepare the DTO with the updated comment body
        GhUpdateIssueCommentDto update = GhUpdateIssueCommentDto.builder()
                .body(markdown.createMarkdown())
                .build();

        // Call the connector to update the comment
        ghConnector.updateIssueComment(ctx, token, owner, repoName, commentId, update);
    }

    /**
     * Limits the issue content length by iteratively increasing the number of alerts
     * to be ignored and regenerating the markdown, until the body fits the byte limit
     * or the number of ignored alerts reaches filterLimit.
     */
    private String limitMarkdownLength(LogContext logContext, IssuePublishModel issueModel, String issueBody, long filterLimit) {
        int counter = 0;
        int numberOfAlertsToIgnore = 0;
        while (issueBody != null && issueBody.getBytes(StandardCharsets.UTF_8).length > 65034
                && (numberOfAlertsToIgnore < filterLimit)) {
            counter++;
            // The ignore count grows by a fixed step per retry. With a step of 10 it goes 10, 20,
            // 30 until the body fits or the count reaches filterLimit. The returned body can
            // therefore still exceed the limit, and a null body is returned unchanged.
            numberOfAlertsToIgnore = counter * numberOfAlertsToRemoveFromLongIssue;
            logger.warn(logContext, "Issue too long: " + issueBody.getBytes(StandardCharsets.UTF_8).length + " bytes. retry: " + counter);
            issueModel.setNumberOfAlertsToIgnore(numberOfAlertsToIgnore);
            Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
            issueBody = GhMarkdownSanitizer.sanitize(markdown.createMarkdown());
        }
        return issueBody;
    }

    /**
     * Helper method to create a label
     */
    private Label createLabelHelper(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, GhLabelDto request) {
        Label result = null;

        //Remove the comma (,) from the label name
        if (request.getName().contains(",")) {
            // Commas are stripped because label filters are sent as one comma-joined string. A
            // comma inside a name would split it into two labels there.
            String name = request.getName().replace(",", "");
            request.setName(name);
        }

        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelDto response = ghConnector.createLabel(logContext, token, owner, repository, request);
        // The cache entry is evicted even when creation failed, so the next lookup goes to the
        // connector. The key uses the name after commas were removed.
        labelCache.remove(logContext, buildLabelCacheKey(owner, repository, request.getName()));
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext, "Failed to create GH Label '" + request.getName() + "'");
        }

        return result;
    }

    @Override
    public Issue getIssue(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String issueNumber) {
        GhIssueDto issueDto = ghConnector.getIssue(logContext, scmToken, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), issueNumber);
        return issueDto != null ? DtoMapperHandler.getModel(issueDto, Issue.class) : null;
    }

    private List<Issue> getIssueHelper(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, Map<String, String> issueTypeFilterParams, String repoNameLabel) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        Map<String, String> filterParams = new HashMap<>();

        // Copied so the caller's filter map is never modified.
        filterParams.putAll(issueTypeFilterParams);

        if (StringUtils.isNotBlankOrWhitespace(repoNameLabel)) {
            if (filterParams.containsKey("labels")) {
                String labelsString = filterParams.get("labels");
                List<String> labelsList = new ArrayList<>(List.of(labelsString.split(",")));
                labelsList.add(repoNameLabel);
                // The repo label is appended to any existing labels, so "bug,security" becomes
                // "bug,security,origin-repo".
                filterParams.put("labels", String.join(",", labelsList));
            } else {
                filterParams.put("labels", repoNameLabel);
            }
        }

        List<GhIssueDto> issuesDto = ghConnector.getIssues(logContext, scmToken, owner, repoName, filterParams);
        if (issuesDto != null) {
            for (GhIssueDto ghIssue : issuesDto) {
                Issue issue = DtoMapperHandler.getModel(ghIssue, Issue.class);
                issues.add(issue);
            }
        } else {
            // A null response yields an empty list rather than null.
            logger.error(logContext, "Failed to extract user from GH response.");
        }

        return issues;
    }

    private String getUserDomain(LogContext logContext, String scmToken, GhAccountDto user) {
        String userEmail, userDomain = null;
        userEmail = user.getEmail();
        if (StringUtils.isBlankOrWhitespace(userEmail)) {
            // Get user info using another api call
            GhAccountDto ghAccountDto = ghConnector.getUserByName(logContext, scmToken, user.getLogin());

            if (ghAccountDto != null)
                userEmail = ghAccountDto.getEmail();
        }

        if (StringUtils.isBlankOrWhitespace(userEmail)) {
            // "empty" is returned when neither the account nor the login lookup has an email.
            userDomain = "empty";
        } else {
            // Exactly one '@' is required. "a@b@c" is reported as invalid, while "@Example.COM"
            // gives "example.com", and the domain is lowercased and trimmed.
            String[] parts = userEmail.split("@");
            if (parts.length != 2) {
                userDomain = "invalid";
            } else {
                userDomain = parts[1].toLowerCase().trim();
            }
        }

        return userDomain;
    }

    /**
     * Returns true if the rendered check run body exceeds the 65034-byte limit.
     * A null summary is treated as not exceeding the limit.
     */
    static boolean exceedsCheckRunByteLimit(String summary) {
        // Measured in UTF-8 bytes, not characters. A summary of 40,000 characters at three bytes
        // each is 120,000 bytes and exceeds the limit.
        return summary != null && summary.getBytes(StandardCharsets.UTF_8).length > 65034;
    }

    /**
     * Calculates the smallest {@code numberOfAlertsToIgnore} for which {@code fits} holds, by
     * doubling up to 1,048,576 and then using binary search. Assumes that ignoring more alerts
     * never makes the rendered check run longer.
     */
    int fewestAlertsToIgnoreThatFit(IntPredicate fits) {
        // The cap also keeps the doubling below from overflowing an int.
        int maxNumberOfAlertsToIgnore = 1 << 20; // 1,048,576
        int lo = 0;
        // Zero is never tested, so the result is at least 1. The only caller checks this after the
        // zero-ignored render has already exceeded the limit.
        int hi = 1; // render with one ignored alert
        // Invariant: fits(hi) is true at the end, and lo is either 0 (never tested) or a failing
        // value. For example, if 37 is the smallest fitting count, hi doubles through 1, 2, 4, 8,
        // 16, 32 and fits at 64. The search between 32 and 64 then lands on 37 in about five more
        // renders.
        while (!fits.test(hi)) {
            if (hi >= maxNumberOfAlertsToIgnore) {
                // Nothing fits even at the cap, so the cap itself is returned. The caller then
                // falls back to the static summary.
                return hi;
            }
            lo = hi;
            hi = Math.min(hi * 2, maxNumberOfAlertsToIgnore);
        }
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (fits.test(mid)) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return hi;
    }

    /**
     * Prepare (but do not create/update) the check run data with the markdown data
     */
    private void prepareCheckRunData(LogContext ctx, GhCheckRunDto checkRunDto, String token,
                                     ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                     CheckRunMarkdownType checkRunType, CheckRunExtraData data, RepositorySettings repoSettings) {
        boolean addWsInfo = shouldAddWsInfo(ctx, repoSettings, data);

        // Without workspace info, the project token is removed from the data that feeds the
        // rendered markdown.
        if (!addWsInfo && data != null) {
            data.setProjectToken(null);
        }

        ScmRepoIdentifiers issueRepoIdentifiers = scmRepoIdentifiers;
        String originRepoLabelName = null;

        // For these types, issues are read from the configured issue repository, filtered by an
        // origin label for this repo. getIssueSettings() must be non-null whenever repoSettings is
        // set.
        if ((checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES
                || checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) &&
                repoSettings != null &&
                StringUtils.isNotBlankOrWhitespace(repoSettings.getIssueSettings().getIssueRepoName())) {

            String issueRepoName = repoSettings.getIssueSettings().getIssueRepoName();
            issueRepoIdentifiers = issueRepoIdentifiers.withRepoName(issueRepoName);
            originRepoLabelName = "origin-" + scmRepoIdentifiers.getRepoName();
        }

        List<Issue> issues = new ArrayList<>();

        // Only fetch issues if the check run type is VULNERABILITIES or LICENSE
        if (checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES) {
            issues.addAll(getVulnerabilityIssues(ctx, token, issueRepoIdentifiers, originRepoLabelName));
        } else if (checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) {
            issues.addAll(getLicenseIssues(ctx, token, issueRepoIdentifiers, originRepoLabelName));
        }

        // Build the Check Run model
        CheckRunPublishModel checkRunModel = CheckRunModelFactory.getCheckRunModel(ctx, checkRunType, data, issues, repoSettings);

        // Generate the Markdown content
        CheckRunMarkdown markdown = (CheckRunMarkdown) markdownFactory.getMarkdown(checkRunModel, null);
        String checkRunSummary = GhMarkdownSanitizer.sanitize(markdown.createMarkdown());

        // Get final check run summary, ignoring alerts if needed to stay within the byte limit
        if ((checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES ||
                checkRunType == VulnerabilityCheckRunType.NO_VULNERABILITIES ||
                checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS ||
                checkRunType == LicenseCheckRunType.NO_VIOLATIONS ||
                checkRunType == IaCViolationCheckRunType.FOUND_VIOLATIONS ||
                checkRunType == SastCheckRunType.FOUND_VULNERABILITIES) &&
                exceedsCheckRunByteLimit(checkRunSummary)) {
            logger.warn(ctx, "CheckRun too long: " + checkRunSummary.getBytes(StandardCharsets.UTF_8).length + " bytes");

            // Render the check run summary with the given number of alerts ignored.
            IntFunction<String> render = numOfAlertsToIgnore -> {
                // Mutates the shared data object, which must be non-null on this path. The value
                // from the last call is the one that stays on it.
                data.setNumberOfAlertsToIgnore(numOfAlertsToIgnore);
                CheckRunPublishModel model = CheckRunModelFactory.getCheckRunModel(ctx, checkRunType, data, issues, repoSettings);
                return GhMarkdownSanitizer.sanitize(markdownFactory.getMarkdown(model, null).createMarkdown());
            };

            // Find the fewest alerts to ignore so the check run fits, using a binary search.
            int alertToIgnore = fewestAlertsToIgnoreThatFit(numOfAlertsToIgnore ->
                    !exceedsCheckRunByteLimit(render.apply(numOfAlertsToIgnore)));
            // Re-rendered because the last value the search tested need not be the answer. The
            // model and data must end up set to the chosen count.
            checkRunSummary = render.apply(alertToIgnore);
        }

        // Fall back to a short static summary if the check run still exceeds the limit.
        if (exceedsCheckRunByteLimit(checkRunSummary)) {
            logger.error(ctx, "CheckRun still too long after removing rows, using a short summary");
            checkRunSummary = "The full scan results could not be displayed in GitHub. "
                    + "To view the results, navigate to the Mend Application.";
        }

        // Name, title and status come from the first render; only the summary reflects the reduced
        // renders.
        checkRunDto.setName(markdown.getName());
        checkRunDto.getOutput().setTitle(markdown.getTitle());
        checkRunDto.getOutput().setSummary(checkRunSummary);
        checkRunDto.setHead_sha(commitId);
        checkRunDto.setStatus(markdown.getStatus());

        // Vulnerability, license and IaC check runs decide via decideConclusion; SAST vulnerability
        // check runs via decideConclusionSAST; the SAST initial scan is always neutral.
        String conclusion = markdown.getConclusion();
        if (checkRunType instanceof VulnerabilityCheckRunType
                || checkRunType instanceof LicenseCheckRunType
                || checkRunType instanceof IaCViolationCheckRunType) {
            // Without data, the branch name passed on is empty.
            String branchName = data != null ? data.getBranchName() : "";
            conclusion = decideConclusion(conclusion, checkRunType, repoSettings, branchName, data);
        } else if (checkRunType == SastCheckRunType.FOUND_VULNERABILITIES) {
            conclusion = decideConclusionSAST(data, repoSettings);
        } else if (checkRunType == SastCheckRunType.INITIAL_SCAN) {
            conclusion = "neutral";
        }
        checkRunDto.setConclusion(conclusion);

        // A check run without a conclusion does not keep a completion time.
        if (conclusion == null && checkRunDto.getCompleted_at() != null) {
            checkRunDto.setCompleted_at(null);
        }

        // Update details url only in VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN case.
        if (checkRunType == VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN) {
            GlobalSettings globalSettings = getGlobalSettings(ctx, token, scmRepoIdentifiers);
            String owner = scmRepoIdentifiers.getOwnerName();
            String repoName = scmRepoIdentifiers.getRepoName();

            // The configuration file is fetched with no ref. When it has an HTML URL, the details
            // link points there so the invalid token can be corrected. globalSettings must be
            // non-null here.
            GhFileContentsDto confFileContents = ghConnector.getFile(ctx, token, owner, repoName, globalSettings.getRepoConfigFileName(), null);

            if (confFileContents != null && StringUtils.isNotBlank(confFileContents.getHtml_url())) {
                checkRunDto.setDetails_url(confFileContents.getHtml_url());
            }
        }
    }

}
