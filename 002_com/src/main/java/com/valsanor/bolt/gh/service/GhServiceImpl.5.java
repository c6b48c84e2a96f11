package com.valsanor.bolt.gh.service;
import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhContributionWeek;
import com.valsanor.bolt.gh.connector.dto.GhContributorDto;
import com.valsanor.bolt.gh.connector.dto.GhErrorDto;
import com.valsanor.bolt.gh.connector.dto.GhErrorsDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateIssueDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateIssueDto;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.markdown.issue.IssueModelFactory;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.utils.Pair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class GhServiceImpl extends ScmService implements ScmWebhookService {
    /**
     * These filter maps are static and shared by every instance. The issue getters copy them
     * before changing the label.
     */
    private static Map<String, String> sastVulnerabilityIssuesFilterParams = null;
    private static Map<String, String> vulnerabilityIssuesFilterParams = null;
    private static Map<String, String> licenseIssuesFilterParams = null;
    private static Map<String, String> iacIssuesFilterParams = null;
    private static Map<String, String> configErrorIssuesFilterParams = null;
    /**
     * These settings drive the contributor stats retry: the maximum number of retries, the base
     * delay in seconds and the growth factor of the delay.
     */
    private int statsApiRetryCount;
    private int statsApiSleepInSeconds;
    private int statsApiSleepMultiplier;

    private GhConnector ghConnector;

    private String vulnerabilityLabelName;
    private String vulnerabilityLabelNewName;
    private String licenseViolationLabelName;
    private String licenseViolationLabelNewName;
    private String iacViolationLabelName;
    private String iacViolationLabelNewName;
    private String configErrorLabelNewName;

    private String sastVulnerabilityLabelName;
    private String sastVulnerabilityLabelNewName;

    private EnhancedCachingSettings enhancedCachingSettings;
    private Cache<GhRepositoryDto> repoCache;
    private Cache<GhIssueDto[]> issuesCache;

    @Override
    public Repository getRepository(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        Repository result = null;
        String ownerName = scmRepoIdentifiers.getOwnerName();
        String repositoryName = scmRepoIdentifiers.getRepoName();

        GhRepositoryDto response;
        if (shouldCacheRepo(repositoryName)) {
            response = getRepositoryWithCaching(logContext, scmToken, ownerName, repositoryName);
        } else {
            response = ghConnector.getRepository(logContext, scmToken, ownerName, repositoryName);
        }
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Repository.class);
        } else if (!configurationRepoName.equals(repositoryName)) {
            logger.error(logContext, "Failed to get GH repository.");
        }
        return result;
    }

    private GhRepositoryDto getRepositoryWithCaching(LogContext logContext, String scmToken, String ownerName, String repoName) {
        String cacheKey = buildRepoCacheKey(ownerName, repoName);
        GhRepositoryDto response = repoCache.get(logContext, cacheKey);
        if (response == null) {
            response = ghConnector.getRepository(logContext, scmToken, ownerName, repoName);
            // Failed lookups are not cached, so a missing repository is fetched again on every
            // call.
            if (response != null) {
                repoCache.put(logContext, cacheKey, response);
            }
        }
        return response;
    }

    @Override
    public Repository getRepository(LogContext logContext, String scmToken, String repositoryId) {
        // Lookup by id is not supported here and always returns null.
        logger.error(logContext, "Unsupported GH operation: getRepository by id");
        return null;
    }

    @Override
    public String getRepoCustomMappedProductName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, Repository repository) {
        String customProductName = null;

        // Repository may have a predetermined list of topics that it got as input and include a topic with the custom product's name
        if (repository == null || repository.getTopics() == null) {
            repository = getRepository(logContext, scmToken, scmRepoIdentifiers);
        }

        if (repository != null && repository.getTopics() != null) {
            for (String topic : repository.getTopics()) {
                // The first topic with the prefix wins, and the prefix is stripped. With prefix
                // "p-", the topic "p-Alpha" gives "Alpha". A topic equal to the prefix gives an
                // empty name.
                if (topic != null && topic.startsWith(customProductMappingPrefix)) {
                    customProductName = topic.substring(customProductMappingPrefix.length());
                    break;
                }
            }
        }
        return customProductName;
    }

    @Override
    public String requestRepositoryContributorIds(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        Pair<String, List<GhContributorDto>> response = ghConnector.getRepositoryContributors(logContext, scmToken, owner, repoName);

        // Only the status key of the contributor response is returned, not the contributor list.
        return response.getKey();
    }

    @Override
    public Map<Long, String> getRepositoryContributorIds(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                         Date earliestDate, int minimalContributions, boolean includeDomain) {
        Map<Long, String> userIds = new HashMap<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        Pair<String, List<GhContributorDto>> response = ghConnector.getRepositoryContributors(logContext, scmToken, owner, repoName);
        // Retry while the stats API answers 202 (processing), with a growing delay
        for (int i = 0; (response.getValue() != null && response.getValue().isEmpty()) && (response.getKey().equals("202") && i < statsApiRetryCount); i++) {
            // The delay grows geometrically: with a base of 5 seconds and a multiplier of 2, the
            // waits are 5, 10 and 20 seconds for i = 0, 1, 2. A multiplier of 1 keeps the delay
            // constant.
            long sleepTime = Math.round(statsApiSleepInSeconds * Math.pow(statsApiSleepMultiplier, i));
            logger.warn(logContext, "RepositoryContributors request got response code 202 (processing). Sleeping for " + sleepTime + " seconds and trying again. i = " + i);
            try {
                // The delay is held in seconds, so it is converted to milliseconds here. A failed
                // sleep is only logged, and the retry still goes ahead.
                Thread.sleep(sleepTime * 1000);
            } catch (Exception ex) {
                logger.warn(logContext,"sleep failed. i = " + i);
            }
            response = ghConnector.getRepositoryContributors(logContext, scmToken, owner, repoName);
        }

        List<GhContributorDto> contributors = response.getValue();
        if (contributors != null) {
            for (GhContributorDto contributor: contributors) {
                int contributions = 0;
                GhAccountDto user = contributor.getAuthor();
                if (user == null) {
                    logger.warn(logContext, "Contributor author is null. Owner: "+owner+", repo: "+repoName);
                    continue;
                }
                // Only accounts of type "user" are counted, compared without regard to case. Other
                // account types, and contributors with no weekly data, are skipped.
                if ("user".equalsIgnoreCase(user.getType()) && contributor.getWeeks() != null) {
                    for (GhContributionWeek week: contributor.getWeeks()) {
                        // The week stamp is in epoch seconds and Date takes milliseconds, hence
                        // the factor of 1000.
                        Date weekDate = new Date(week.getW() * 1000);
                        if (weekDate.after(earliestDate)) {
                            if (week.getC() != null) {
                                contributions += week.getC();
                            }
                            // Only weeks after earliestDate add to the running total, and a week
                            // with no count adds nothing. The user is recorded at the first week
                            // where the total reaches minimalContributions. The break keeps the
                            // domain lookup to one call per user. If minimalContributions is zero
                            // or less, the first qualifying week is enough.
                            if (contributions >= minimalContributions) {
                                String userDomain = null;
                                if (includeDomain) {
                                    userDomain = getUserDomain(logContext, scmToken, user);
                                }
                                // When includeDomain is false, the stored value is null. Users who
                                // never reach the threshold are left out of the map.
                                userIds.put(user.getId(), userDomain);
                                break;
                            }
                        }
                    }
                }
            }
        }

        return userIds;
    }

    @Override
    public List<Repository> getGroupRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public List<Repository> getAccountRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public boolean isUserAuthorised(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return true;
    }

    @Override
    public boolean isUserAuthorised(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return true;
    }

    @Override
    public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityIssuesFilterParams, null);

        // Fall back to the old label name when the new label does not exist yet
        if (sastIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityLabelNewName)) {
            // The shared static filter map is copied before its "labels" entry is overwritten.
            // Otherwise later calls would keep querying the old label.
            Map<String, String> oldLabelName = new HashMap<>(sastVulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", sastVulnerabilityLabelName);
            sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }

        return sastIssues;
    }

    @Override
    public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        List<Issue> sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityIssuesFilterParams, repoNameLabel);

        // This follows the same fallback as the overload above, keeping the repository-name label
        // in both queries.
        if (sastIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(sastVulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", sastVulnerabilityLabelName);
            sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }

        return sastIssues;
    }

    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, vulnerabilityIssuesFilterParams, null);

        // If the new-label query finds nothing and the new label does not exist, the query runs
        // again with the old label name on a copy of the filter map.
        if (vulnerabilityIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, vulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(vulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", vulnerabilityLabelName);
            vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }

        return vulnerabilityIssues;
    }

    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        List<Issue> vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, vulnerabilityIssuesFilterParams, repoNameLabel);

        if (vulnerabilityIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, vulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(vulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", vulnerabilityLabelName);
            vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }

        return vulnerabilityIssues;
    }

    @Override
    public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, licenseIssuesFilterParams, null);

        // This uses the same old-label fallback, for license issues.
        if (licenseIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, licenseViolationLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(licenseIssuesFilterParams);
            oldLabelName.put("labels", licenseViolationLabelName);
            licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }

        return licenseIssues;
    }

    @Override
    public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        List<Issue> licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, licenseIssuesFilterParams, repoNameLabel);

        if (licenseIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, licenseViolationLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(licenseIssuesFilterParams);
            oldLabelName.put("labels", licenseViolationLabelName);
            licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }

        return licenseIssues;
    }

    @Override
    public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, iacIssuesFilterParams, null);

        // This uses the same old-label fallback, for IaC issues.
        if ((iacIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, iacViolationLabelNewName))) {
            Map<String, String> oldLabelName = new HashMap<>(iacIssuesFilterParams);
            oldLabelName.put("labels", iacViolationLabelName);
            iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }

        return iacIssues;
    }

    @Override
    public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        List<Issue> iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, iacIssuesFilterParams, repoNameLabel);

        if ((iacIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, iacViolationLabelNewName))) {
            Map<String, String> oldLabelName = new HashMap<>(iacIssuesFilterParams);
            oldLabelName.put("labels", iacViolationLabelName);
            iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }
        return iacIssues;
    }

    @Override
    public List<Issue> getConfigErrorIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        List<GhIssueDto> issuesDto;
        if (enhancedCachingSettings.shouldCacheConfigIssues()) {
            issuesDto = getConfigErrorIssuesWithCaching(logContext, scmToken, owner, repoName);
        } else {
            issuesDto = ghConnector.getIssues(logContext, scmToken, owner, repoName, configErrorIssuesFilterParams);
        }

        // The old-label query runs only when the first fetch succeeded, came back empty and the
        // new label is missing. A null result skips the fallback and is logged below.
        if (issuesDto != null && issuesDto.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, configErrorLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(configErrorIssuesFilterParams);
            oldLabelName.put("labels", iacViolationLabelName);
            issuesDto = ghConnector.getIssues(logContext, scmToken, owner, repoName, oldLabelName);
        }

        if (issuesDto != null) {
            for (GhIssueDto ghIssue: issuesDto) {
                Issue issue = DtoMapperHandler.getModel(ghIssue, Issue.class);
                issues.add(issue);
            }
        } else {
            logger.error(logContext, "Failed to extract issues from GH response.");
        }
        return issues;
    }

    private List<GhIssueDto> getConfigErrorIssuesWithCaching(LogContext logContext, String scmToken, String ownerName, String repoName) {
        String cacheKey = buildConfigIssueCacheKey(ownerName, repoName);
        GhIssueDto[] cachedValue = issuesCache.get(logContext, cacheKey);

        if (cachedValue == null) {
            List<GhIssueDto> response = ghConnector.getIssues(logContext, scmToken, ownerName, repoName, configErrorIssuesFilterParams);
            // A null response is not cached, so the next call queries GitHub again.
            if (response != null) {
                // The cache holds an array, so the list is converted on store and rebuilt on read.
                issuesCache.put(logContext, cacheKey, response.toArray(new GhIssueDto[0]));
            }
            return response;
        } else {
            // The cached array is copied into a new ArrayList. Callers can then add to or remove
            // from the result without touching the cached array; a list from Arrays.asList alone
            // is fixed-size and backed by the array.
            return new ArrayList<>(Arrays.asList(cachedValue));
        }
    }

    @Override
    public List<Issue> getMaintenanceNoticeIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    public DevelopmentProcess getProjectDevelopmentProcess(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }


    @Override
    public Pair<Set<String>, Issue> createIssue(LogContext logContext, String scmToken, IssueRequestParams params) {
        GhCreateIssueDto request = new GhCreateIssueDto(params.getTitle(), params.getIssueBody());
        request.getAssignees().addAll(params.getAssignees());
        request.getLabels().addAll(params.getLabels());
        Set<String> assigneeBlackList = new HashSet<>();

        Pair<GhErrorsDto, GhIssueDto> responsePair = null;
        Optional<GhErrorDto> assigneeError = Optional.empty();
        GhErrorsDto errors = null;
        // Drop rejected assignees one by one and retry until no assignee error is reported
        do {
            responsePair = ghConnector.createIssue(logContext, scmToken, params.getOwner(), params.getRepository(), request);
            errors = responsePair.getKey();
            if (errors != null && errors.getErrors() != null) {
                assigneeError = errors.getErrors().stream().filter(e -> e.getField().equals("assignees")).findFirst();
                if (assigneeError.isPresent()) {
                    String assignee = assigneeError.get().getValue();
                    // The rejected assignees are returned to the caller together with the issue.
                    assigneeBlackList.add(assignee);
                    request.getAssignees().remove(assignee);
                }
            }
        } while (errors !=null && assigneeError.isPresent());

        // The issue comes from the final response only.
        Issue issue = DtoMapperHandler.getModel(responsePair.getValue(), Issue.class);

        return new Pair<>(assigneeBlackList, issue);
    }

    @Override
    public Pair<Set<String>, Issue> updateIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest) {
        GhUpdateIssueDto request = new GhUpdateIssueDto();
        request.setBody(issueRequest.getIssueBody());
        request.setTitle(issueRequest.getTitle());
        // Null or empty assignee and label lists are left out of the request.
        if (issueRequest.getAssignees() != null && !issueRequest.getAssignees().isEmpty()) {
            request.setAssignees(issueRequest.getAssignees());
        }
        if (issueRequest.getLabels() != null && !issueRequest.getLabels().isEmpty()) {
            request.setLabels(issueRequest.getLabels());
        }
        // The state is set only when reopening. Otherwise the request carries no state.
        if (issueRequest.isReopened()) {
            request.setState("open");
        }
        Set<String> assigneeBlackList = new HashSet<>();
        Pair<GhErrorsDto, GhIssueDto> responsePair = null;
        Optional<GhErrorDto> assigneeError = Optional.empty();
        GhErrorsDto errors = null;
        // This uses the same retry rule as createIssue. Here the rejected assignee is removed from
        // the caller's issueRequest assignee list, so the caller sees the change.
        do {
            responsePair = ghConnector.updateIssue(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, request);
            errors = responsePair.getKey();
            if (errors != null && errors.getErrors() != null) {
                assigneeError = errors.getErrors().stream().filter(e -> e.getField().equals("assignees")).findFirst();
                if (assigneeError.isPresent()) {
                    String assignee = assigneeError.get().getValue();
                    assigneeBlackList.add(assignee);
                    issueRequest.getAssignees().remove(assignee);
                }
            }
        } while (errors !=null && assigneeError.isPresent());
        Issue issue = extractIssue(logContext, scmToken, issueNumber, issueRequest, responsePair.getValue());

        return new Pair<>(assigneeBlackList, issue);
    }

    @Override
    public Issue closeIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest) {
        GhUpdateIssueDto request = new GhUpdateIssueDto();
        // The suffix is appended to whatever title the caller passes in.
        request.setTitle(issueRequest.getTitle() + " - autoclosed");
        request.setState("closed");

        Pair<GhErrorsDto, GhIssueDto> responsePair = ghConnector.updateIssue(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, request);
        return extractIssue(logContext, scmToken, issueNumber, issueRequest, responsePair.getValue());
    }

    @Override
    public String createIssueMarkdown(LogContext logContext, LorleRixIssue lorleRixIssue, String commitUrl, boolean isExistingUser) {
        IssuePublishModel issueModel = IssueModelFactory.getIssueModel(lorleRixIssue, commitUrl, getEnvironmentType(), isExistingUser);
        Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
        String issueBody = markdown.createMarkdown();

        // Only SAST and dependency-grouped vulnerability bodies pass through the length limit,
        // each with its vulnerability count. Other issue bodies are returned unchanged.
        if (lorleRixIssue instanceof SastRepoIssue) {
            issueBody = limitMarkdownLength(logContext, issueModel, issueBody, ((SastRepoIssue) lorleRixIssue).getScanResults().getTotalVulnerabilities());
        } else if (lorleRixIssue instanceof DependencyGroupedVulnerabilityIssue) {
            issueBody = limitMarkdownLength(logContext, issueModel, issueBody, ((DependencyGroupedVulnerabilityIssue) lorleRixIssue).getVulnerabilityIssues().size());
        }

        return issueBody;
    }

}
