/*
 * Handles a push to the IaC scan-results branch. handleIaCBranch takes a commit id from the last
 * segment of the branch name, or uses the head commit when the name has fewer than three segments.
 * It then reads the first JSON file added or modified in the first pushed commit. After that it
 * may publish issues, always creates a check run whose verdict leaves out findings whose issues
 * were closed by hand, and finally deletes the pushed branch. A parse failure is signalled with
 * null and ends handling before the check run and the deletion, while an empty result list still
 * goes through every step. The results branch name is read from configuration once in the
 * constructor.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.iac.IaCScanResultsFile;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunType;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.utils.IaCIssuePublisher;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Handles a push event commit handling to the ws-iac-scan-results branch.
 * Responsible for reading the files in that branch, opening issues in the user's repository and create a check run.
 */
public class IaCManager {

    protected static final String GH_APPLICATION_ID = "gh.application.id";
    /**
     * Configuration key for the results branch name; the default is "ws-iac-scan-results". In this
     * file the resolved value appears only in the warning text.
     */
    private static final String GITHUB_IAC_SCAN_RESULTS_BRANCH_KEY = "github.iac.scan.results.branch";
    private static final String GITHUB_IAC_SCAN_RESULTS_BRANCH_DEFAULT_VALUE = "ws-iac-scan-results";

    private Logger logger;
    private ScmService scmService;
    private IaCIssuePublisher iacIssuePublisher;
    private JsonSerializer jsonSerializer;
    private String iacScanResultsBranchName;

    /**
     * Builds its own IaCIssuePublisher and reads the branch name once, so a configuration change
     * takes effect only for new instances.
     */
    public IaCManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(IaCManager.class);

        scmService = ioc.get(ScmService.class);
        iacIssuePublisher = new IaCIssuePublisher(ioc);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        iacScanResultsBranchName = config.getString(GITHUB_IAC_SCAN_RESULTS_BRANCH_KEY,
                GITHUB_IAC_SCAN_RESULTS_BRANCH_DEFAULT_VALUE);

        jsonSerializer = ioc.get(JsonSerializer.class);
    }

    /**
     * Gets the results for an IaC scan, opening GitHub issues for each violation and a check run showing the number of issues.
     * @param logContext the log context
     * @param scmAccessToken the scm access token
     * @param pushEvent the push event
     * @param wssUrl the LorleRix URL
     * @param wssUserKey the LorleRix user key
     */
    public void handleIaCBranch(ScmLogContext logContext, String scmAccessToken, PushPayload pushEvent, String wssUrl, String wssUserKey,
                                RepositorySettings repoSettings, Repository repository) {

        String branchName = pushEvent.getBranch();
        List<Commit> commits = pushEvent.getCommits();
        ScmRepoBranchIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        // Split on "/" and used both for the commit id here and for the branch name shown in the
        // check run.
        String[] parts = branchName.split("/");
        String commitId;

        // Example: "ws-iac-scan-results/feature/x/abc123" splits into 4 parts, so commitId and the
        // log context become "abc123"; "ws-iac-scan-results/ctx" has only 2 parts and falls back
        // to the head commit.
        if (parts.length >= 3 && parts[2].length() >= 1) {
            commitId = parts[parts.length - 1];
            logContext.setLogContext(parts[parts.length - 1]);

            logger.info(logContext,"Started handling IaC results branch");
        } else {
            logger.warn(logContext, "Push event expected a log context as part of the branch name " + iacScanResultsBranchName + "/CONTEXT");
            // Fallback when the branch name carries no context segment: the check run is attached
            // to the push's head commit.
            commitId = pushEvent.getHeadCommit().getId();
        }
        List<IaCScanResultsFile> iacResultsFile = parseIacResultsFile(logContext, scmAccessToken, scmRepoIdentifiers, commits);
        // Null and empty mean different things: null is a parse exception and stops everything,
        // including the branch deletion; an empty list means no violations and handling continues.
        if (iacResultsFile == null) {
            // An exception occurred while parsing the file
            return;
        }

        if (repoSettings.getIssueSettings().isIacIssues()) {
            // isIssueTabOpen is a nullable Boolean; a null repository or a null flag counts as
            // open, and only an explicit false blocks publishing.
            if ( repository != null && repository.isIssueTabOpen() != null && !repository.isIssueTabOpen()) {
                logger.warn(logContext, "The issue tab is closed for the repository. Skipping publishing IaC issues.");
            } else {
                publishIssues(logContext, scmAccessToken, scmRepoIdentifiers, iacResultsFile, wssUrl, wssUserKey, repoSettings);
            }
        }

        // Runs whether or not issues were published, so the commit gets a check run even when
        // issue publishing is turned off.
        createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, commitId, iacResultsFile, repoSettings, branchName);

        // Deleted last so the results file stays readable until parsing and publishing are done.
        scmService.deleteBranch(logContext, scmAccessToken, scmRepoIdentifiers);
    }

    /**
     * Expects at least one commit, since get(0) on an empty list throws. Only the first commit's
     * added and modified files are considered, and of those only the first ".json" file is read.
     */
    private List<IaCScanResultsFile> parseIacResultsFile(LogContext logContext, String scmAccessToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, List<Commit> commits) {
        List<String> files = new LinkedList<>();
        files.addAll(commits.get(0).getAdded());
        files.addAll(commits.get(0).getModified());
        List<String> jsonFiles = files.stream().filter(filename -> filename.endsWith(".json")).collect(Collectors.toList());
        if (jsonFiles.isEmpty()) {
            logger.error(logContext, "No scan result files were added to an IaC scan branch. At least 1 scan result json file is expected.");
            // An empty list rather than null, so the caller still creates a check run and deletes
            // the branch.
            return new ArrayList<>();
        }

        FileRequestParams fileParams = new FileRequestParams(scmRepoBranchIdentifiers, jsonFiles.get(0));

        // Tries the contents API first; if it returns null, the next lines read the blob at the
        // first commit's id instead.
        String resultsContent = (String) scmService.getFileContent(logContext, scmAccessToken, fileParams).getValue();
        if (resultsContent == null) {
            logger.info(logContext, "Failed to retrieve IaC results file using the contents API, trying to get blob");
            fileParams.setCommitId(commits.get(0).getId());
            resultsContent = scmService.getBlobContents(logContext, scmAccessToken, fileParams);
        }
        // A missing or blank file, and the literal arrays "[]" and "[ ]", are all treated as no
        // violations without being parsed.
        if (resultsContent == null || resultsContent.trim().equals("") || resultsContent.trim().equals("[]") || resultsContent.trim().equals("[ ]")) {
            logger.info(logContext, "IaC Scan Results file has no results. No violations were found.");
            return new ArrayList<>();
        }

        try {
            // A leading "[" means a list of result files; anything else is parsed as one object
            // and wrapped in a one-element list.
            if (resultsContent.trim().startsWith("[")) {
                return jsonSerializer.deserializeList(resultsContent, IaCScanResultsFile.class);
            } else {
                IaCScanResultsFile iacResultsFile = jsonSerializer.deserialize(resultsContent, IaCScanResultsFile.class);
                return Collections.singletonList(iacResultsFile);
            }
        } catch (Exception e) {
            logger.error(logContext, "There was an problem parsing the file " + jsonFiles.get(0) + " in the push event handler.", e);
            // Null tells handleIaCBranch that parsing failed, as opposed to finding no results.
            return null;
        }
    }

    /**
     * Wraps all parsed result files into one LorleRixScanResults and passes the token to the
     * publisher as a supplier lambda.
     */
    private void publishIssues(LogContext logContext, String scmAccessToken, ScmRepoBranchIdentifiers scmRepoIdentifiers,
                               List<IaCScanResultsFile> iacResultsFile, String wssUrl, String wssUserKey, RepositorySettings repoSettings) {
        List<LorleRixScanResults> scanResults = new ArrayList<>();
        LorleRixScanResults lorleRixScanResults = new LorleRixScanResults();
        lorleRixScanResults.setIacScanResults(iacResultsFile);
        scanResults.add(lorleRixScanResults);
        iacIssuePublisher.publishIssues(logContext, () -> scmAccessToken, scmRepoIdentifiers,
                scanResults, true, true, null, wssUrl, wssUserKey, null, repoSettings);
    }

    private void createCheckRun(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                List<IaCScanResultsFile> iacResultsFile, RepositorySettings repoSettings, String branchName) {
        CheckRunExtraData extraData = new CheckRunExtraData();
        extraData.setIacResultsFile(iacResultsFile);

        // Extract branch name
        String[] branchNameSplit = branchName.split("/");
        // Drops the first and last segments: "ws-iac-scan-results/feature/x/abc123" gives
        // "feature/x". With two segments or fewer, Math.max keeps the range valid and the result
        // is "".
        String[] resultParts = Arrays.copyOfRange(branchNameSplit, 1, Math.max(1, branchNameSplit.length - 1));

        extraData.setBranchName(String.join("/", resultParts));

        List<String> skippedIaCIssues = getIacSkippedIssues(logContext, scmAccessToken, scmRepoIdentifiers, repoSettings);

        extraData.setSkippedIaCIssueIdentifiers(skippedIaCIssues);

        IaCViolationCheckRunType checkRunType;
        // FOUND_VIOLATIONS is chosen only if violations remain after removing those whose titles
        // are in the skip list.
        if (IssueUtils.getUnskippedIaCViolationIssues(iacResultsFile, skippedIaCIssues).isEmpty()) {
            checkRunType = IaCViolationCheckRunType.NO_VIOLATIONS;
        } else {
            checkRunType = IaCViolationCheckRunType.FOUND_VIOLATIONS;
        }

        scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoSettings, commitId, checkRunType, extraData);
    }

    /**
     * On GitHub with an issue repository name configured, issues are read from that repository and
     * filtered by the label "origin-<repo name>". In every other case they are read from the
     * scanned repository with no label filter.
     */
    private List<String> getIacSkippedIssues(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings) {
        ScmRepoIdentifiers issueRepoIdentifiers = scmRepoIdentifiers;
        String originRepoLabelName = null;
        if (ScmType.GITHUB.equals(scmService.getScmType()) &&
                StringUtils.isNotBlankOrWhitespace(repoSettings.getIssueSettings().getIssueRepoName())) {
            String issueRepoName = repoSettings.getIssueSettings().getIssueRepoName();
            issueRepoIdentifiers = issueRepoIdentifiers.withRepoName(issueRepoName);
            originRepoLabelName = "origin-" + scmRepoIdentifiers.getRepoName();
        }
        List<Issue> existingScmIssues = scmService.getIaCIssues(logContext, scmAccessToken, issueRepoIdentifiers, originRepoLabelName);
        List<String> iacIssuesToSkip = new ArrayList<>();
        for (Issue issue : existingScmIssues) {
            // Skips issues that are not open and whose title does not end with " - autoclosed".
            // For example, a closed "X" is skipped, while a closed "X - autoclosed" or an open "X"
            // is not.
            if (!issue.getState().startsWith("open") && !issue.getTitle().endsWith(" - autoclosed")) {
                iacIssuesToSkip.add(StringUtils.trim(issue.getTitle()));
            }
        }
        return iacIssuesToSkip;
    }

}
