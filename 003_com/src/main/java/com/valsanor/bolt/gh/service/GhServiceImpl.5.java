package com.valsanor.bolt.gh.service;
import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.GhRenameLabelDTO;
import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhContributionWeek;
import com.valsanor.bolt.gh.connector.dto.GhContributorDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelsDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GitHub implementation of the SCM service. Label, repository, contributor and issue calls go
 * through GhConnector, and repository and label lookups can be served from a cache.
 */
public class GhServiceImpl extends ScmService implements ScmWebhookService {

    /**
     * Shared by all instances. The issue getters copy a map before replacing its "labels" entry,
     * so these maps are never changed by a lookup.
     */
    private static Map<String, String> sastVulnerabilityIssuesFilterParams = null;
    private static Map<String, String> vulnerabilityIssuesFilterParams = null;
    private static Map<String, String> licenseIssuesFilterParams = null;
    private static Map<String, String> iacIssuesFilterParams = null;

    /**
     * Back-off for the contributor statistics call. Retry i waits statsApiSleepInSeconds *
     * statsApiSleepMultiplier^i seconds, so values 3 and 2 with a count of 3 give waits of 3, 6
     * and 12 seconds.
     */
    private int statsApiRetryCount;
    private int statsApiSleepInSeconds;
    private int statsApiSleepMultiplier;

    private GhConnector ghConnector;

    private String vulnerabilityLabelDescription;
    /**
     * Each category has an old and a new label name. Labels are always created under the new name,
     * and the old name is only searched when no issues are found and the new label is absent.
     */
    private String vulnerabilityLabelName;
    private String vulnerabilityLabelNewName;
    private String vulnerabilityLabelColor;
    private String licenseViolationLabelDescription;
    private String licenseViolationLabelName;
    private String licenseViolationLabelNewName;
    private String licenseViolationLabelColor;
    private String iacViolationLabelDescription;
    private String iacViolationLabelName;
    private String iacViolationLabelNewName;
    private String iacViolationLabelColor;
    private String configErrorLabelDescription;
    private String configErrorLabelNewName;
    private String configErrorLabelColor;
    private String issueRepoOriginLabelColor;
    private String issueRepoOriginLabelDescription;

    private String sastVulnerabilityLabelName;
    private String sastVulnerabilityLabelNewName;
    private String sastVulnerabilityLabelColor;
    private String sastVulnerabilityLabelDescription;

    private EnhancedCachingSettings enhancedCachingSettings;

    private Cache<GhRepositoryDto> repoCache;

    private Cache<GhLabelDto> labelCache;

    @Override
    public String getSastVulnerabilityLabelName() {
        return sastVulnerabilityLabelName;
    }

    @Override
    public String getNewSastVulnerabilityLabelName() {
        return sastVulnerabilityLabelNewName;
    }

    /**
     * Returns null when the connector returns nothing; the failure is logged here rather than
     * thrown.
     */
    @Override
    public Label createSecurityVulnerabilityLabel(LogContext logContext,
                                                  String token,
                                                  ScmRepoIdentifiers scmRepoIdentifiers) {
        Label result = null;
        GhLabelDto request = new GhLabelDto(vulnerabilityLabelNewName, vulnerabilityLabelColor, vulnerabilityLabelDescription);
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelDto response = ghConnector.createLabel(logContext, token, owner, repository, request);
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext, "Failed to create GH Label '" + request.getName() + "'");
        }
        return result;
    }

    @Override
    public Label createLicenseViolationLabel(LogContext logContext,
                                             String token,
                                             ScmRepoIdentifiers scmRepoIdentifiers) {

        GhLabelDto request = new GhLabelDto(licenseViolationLabelNewName, licenseViolationLabelColor, licenseViolationLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createIaCViolationLabel(LogContext logContext,
                                         String token,
                                         ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(iacViolationLabelNewName, iacViolationLabelColor, iacViolationLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createConfigErrorLabel(LogContext logContext,
                                        String token,
                                        ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(configErrorLabelNewName, configErrorLabelColor, configErrorLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createIssueRepoOriginLabel(LogContext logContext,
                                            String token,
                                            ScmRepoIdentifiers scmRepoIdentifiers,
                                            String issueRepoOrigin) {

        GhLabelDto request = new GhLabelDto(issueRepoOrigin, issueRepoOriginLabelColor, issueRepoOriginLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createSastVulnerabilityLabel(LogContext logContext,
                                              String token,
                                              ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(sastVulnerabilityLabelNewName, sastVulnerabilityLabelColor, sastVulnerabilityLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createLabel(LogContext logContext, String token, Label label) {
        Label result = null;
        GhLabelDto request = new GhLabelDto(label.getName(),
                label.getColor(),
                label.getDescription());
        GhLabelDto response =
                ghConnector.createLabel(logContext, token, label.getOwner(), label.getRepository(), request);
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext, "Failed to create GH Label '" + request.getName() + "'");
        }
        return result;
    }

    @Override
    public void deleteLabel(LogContext logContext,
                            String token,
                            ScmRepoIdentifiers scmRepoIdentifiers,
                            String name) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        ghConnector.deleteLabel(logContext, token, owner, repository, name);
    }

    @Override
    public Label createLabel(LogContext logContext,
                             String token,
                             ScmRepoIdentifiers scmRepoIdentifiers,
                             String name,
                             String description,
                             String color) {
        GhLabelDto request = new GhLabelDto(name, color, description);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name) {
        // GitHub label colors are six hex digits with no leading '#'.
        return createLabel(logContext, token, scmRepoIdentifiers, name, "Custom label for issues opened by LorleRix",
                "636363");
    }

    @Override
    public boolean isLabelExist(LogContext logContext,
                                String token,
                                ScmRepoIdentifiers scmRepoIdentifiers,
                                String name) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelDto label;
        // When label caching is on, a hit is answered without a GitHub call, so the answer
        // reflects the label as it was when cached.
        if (enhancedCachingSettings.shouldCacheLabels()) {
            label = getLabelWithCaching(logContext, token, owner, repository, name);
        } else {
            label = ghConnector.getLabel(logContext, token, owner, repository, name);
        }
        return label != null;
    }

    private GhLabelDto getLabelWithCaching(LogContext logContext, String scmToken, String ownerName, String repoName,
            String name) {
        String cacheKey = buildLabelCacheKey(ownerName, repoName, name);
        GhLabelDto response = labelCache.get(logContext, cacheKey);
        if (response == null) {
            response = ghConnector.getLabel(logContext, scmToken, ownerName, repoName, name);
            // Only labels that were found are cached. A missing label is looked up again on every
            // call instead of being remembered as absent.
            if (response != null) {
                labelCache.put(logContext, cacheKey, response);
            }
        }
        return response;
    }

    @Override
    public void renameLabel(LogContext logContext,
                            String token,
                            ScmRepoIdentifiers scmRepoIdentifiers,
                            String oldName,
                            String newName) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhRenameLabelDTO ghRenameLabelDTO = new GhRenameLabelDTO(newName);
        ghConnector.renameLabel(logContext, token, owner, repository, oldName, ghRenameLabelDTO);
    }

    @Override
    public void addLabels(LogContext logContext,
                          String token,
                          ScmRepoIdentifiers scmRepoIdentifiers,
                          String issueNumber,
                          List<String> labels) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelsDto ghLabelsDto = new GhLabelsDto();
        ghLabelsDto.setLabels(labels);
        ghConnector.addLabels(logContext, token, owner, repository, issueNumber, ghLabelsDto);
    }

    @Override
    public String getDefaultBranch(ScmLogContext logContext, String scmToken, String repoFullName) {
        // Expects "owner/repo". Blank input, any other number of '/' parts, a repository that
        // cannot be fetched, or one with a blank default branch all fall back to "master". For
        // example, "acme/app" gives owner "acme" and repo "app", while "acme/app/x" splits into
        // three parts and falls back.
        if (StringUtils.isNotBlank(repoFullName)) {
            String[] repoIdentifiers = repoFullName.split("/");
            if (repoIdentifiers.length == 2) {
                Repository repository = getRepository(logContext, scmToken,
                        new ScmRepoIdentifiers(repoIdentifiers[0], repoIdentifiers[1]));
                if (repository != null && StringUtils.isNotBlank(repository.getDefaultBranch())) {
                    return repository.getDefaultBranch();
                } else if (repository != null) {
                    logger.warn(logContext,
                            "defaultBranch name is empty for repository: " + repository.getFullName());
                }
            }
        }
        return "master";
    }

    @Override
    public Repository getRepository(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        Repository result = null;
        GhRepositoryDto response;
        String ownerName = scmRepoIdentifiers.getOwnerName();
        String repositoryName = scmRepoIdentifiers.getRepoName();
        // The cache is used only for the repositories shouldCacheRepo selects. Everything else
        // always goes to GitHub.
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

    private GhRepositoryDto getRepositoryWithCaching(LogContext logContext, String scmToken, String ownerName,
            String repoName) {
        String cacheKey = buildRepoCacheKey(ownerName, repoName);
        GhRepositoryDto response = repoCache.get(logContext, cacheKey);
        if (response == null) {
            response = ghConnector.getRepository(logContext, scmToken, ownerName, repoName);
            // Failed lookups are not cached, so the next call tries GitHub again.
            if (response != null) {
                repoCache.put(logContext, cacheKey, response);
            }
        }
        return response;
    }

    @Override
    public Repository getRepository(LogContext logContext, String scmToken, String repositoryId) {
        // Lookup by id is not supported for GitHub; this always logs and returns null.
        logger.error(logContext, "Unsupported GH operation: getRepository by id");
        return null;
    }

    @Override
    public String getRepoCustomMappedProductName(LogContext logContext,
                                                 String scmToken,
                                                 ScmRepoIdentifiers scmRepoIdentifiers,
                                                 Repository repository) {
        String customProductName = null;
        // A repository passed without topics is fetched again, so callers may also pass null.
        if (repository == null || repository.getTopics() == null) {
            repository = getRepository(logContext, scmToken, scmRepoIdentifiers);
        }
        if (repository != null && repository.getTopics() != null) {
            for (String topic : repository.getTopics()) {
                // The first topic carrying the prefix wins, and the prefix is stripped. A topic
                // equal to the prefix yields an empty name; no match yields null.
                if (topic != null && topic.startsWith(customProductMappingPrefix)) {
                    customProductName = topic.substring(customProductMappingPrefix.length());
                    break;
                }
            }
        }
        return customProductName;
    }

    @Override
    public String requestRepositoryContributorIds(LogContext logContext,
                                                  String scmToken,
                                                  ScmRepoIdentifiers scmRepoIdentifiers) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        Pair<String, List<GhContributorDto>> response =
                ghConnector.getRepositoryContributors(logContext, scmToken, owner, repoName);
        // Only the pair's key, the response code as text, is returned. The contributor list is
        // discarded.
        return response.getKey();
    }

    @Override
    public Map<Long, String> getRepositoryContributorIds(LogContext logContext,
                                                         String scmToken,
                                                         ScmRepoIdentifiers scmRepoIdentifiers,
                                                         Date earliestDate,
                                                         int minimalContributions,
                                                         boolean includeDomain) {
        Map<Long, String> userIds = new HashMap<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // The connector must return a non-null pair. Its key is compared with the "202" response
        // code below.
        Pair<String, List<GhContributorDto>> response =
                ghConnector.getRepositoryContributors(logContext, scmToken, owner, repoName);
        // A 202 with an empty list means the statistics are still being computed; retry with growing back-off
        for (int i = 0; response.getValue() != null && response.getValue().isEmpty() &&
                response.getKey().equals("202") && i < statsApiRetryCount; i++) {
            // Math.pow returns a double, so the product is rounded to whole seconds. With 5 and 2,
            // i = 0, 1, 2 gives 5, 10 and 20.
            long sleepTime = Math.round(statsApiSleepInSeconds * Math.pow(statsApiSleepMultiplier, i));
            logger.warn(logContext, "RepositoryContributors request got response code 202 (processing). " +
                    "Sleeping for " + sleepTime + " seconds and trying again. i = " + i);
            try {
                // Converts seconds to milliseconds. An exception during the sleep is only logged,
                // and the next request is still sent.
                Thread.sleep(sleepTime * 1000);
            } catch (Exception ex) {
                logger.warn(logContext, "sleep failed. i = " + i);
            }
            response = ghConnector.getRepositoryContributors(logContext, scmToken, owner, repoName);
        }

        // If the retries run out while still on 202, the list is empty and so is the result. A
        // null list also yields an empty map.
        List<GhContributorDto> contributors = response.getValue();
        if (contributors != null) {
            for (GhContributorDto contributor : contributors) {
                int contributions = 0;
                GhAccountDto user = contributor.getAuthor();
                // Entries without an author cannot be attributed to an account and are skipped.
                if (user == null) {
                    logger.warn(logContext, "Contributor author is null. Owner: " + owner + ", repo: " + repoName);
                    continue;
                }
                // Only accounts whose type is "user", in any letter case, are counted; other
                // account types are skipped.
                if ("user".equalsIgnoreCase(user.getType()) && contributor.getWeeks() != null) {
                    for (GhContributionWeek week : contributor.getWeeks()) {
                        // w is read as seconds since the epoch. The long literal keeps the
                        // multiplication in long arithmetic.
                        Date weekDate = new Date(week.getW() * 1000L);
                        // The test is strict, so a week stamped exactly at earliestDate does not
                        // count.
                        if (weekDate.after(earliestDate)) {
                            if (week.getC() != null) {
                                contributions += week.getC();
                            }
                            // Counting stops once the threshold is reached, so the domain lookup
                            // runs at most once per contributor. With minimalContributions 5 and
                            // weekly counts 2, 0, 4, the user is added on the third week. A
                            // threshold of zero or less admits a user at the first week after
                            // earliestDate, even with no commits.
                            if (contributions >= minimalContributions) {
                                String userDomain = null;
                                if (includeDomain) {
                                    userDomain = getUserDomain(logContext, scmToken, user);
                                }
                                // Keyed by account id. The value is null when includeDomain is
                                // false, and a repeated id overwrites the earlier entry.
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
    public List<Repository> getGroupRepositories(LogContext logContext,
                                                 String scmToken,
                                                 ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public List<Repository> getAccountRepositories(LogContext logContext,
                                                   String scmToken,
                                                   ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public boolean isUserAuthorised(LogContext logContext,
                                    String scmToken,
                                    ScmRepoIdentifiers scmRepoIdentifiers) {
        return true;
    }

    @Override
    public boolean isUserAuthorised(LogContext logContext,
                                    String scmToken,
                                    ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return true;
    }

    //Issues
    //Sast Vulnerability Issues
    @Override
    public List<Issue> getSastIssues(LogContext logContext,
                                     String scmToken,
                                     ScmRepoIdentifiers scmRepoIdentifiers) {
        // If nothing matches the new label and that label does not exist in the repository, the
        // repository presumably still uses the old name, so the search is repeated with it. When
        // the new label exists, an empty result is returned as is.
        List<Issue> sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityIssuesFilterParams, null);
        if (sastIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityLabelNewName)) {
            // Copied so the shared static filter keeps the new label name.
            Map<String, String> oldLabelName = new HashMap<>(sastVulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", sastVulnerabilityLabelName);
            sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }
        return sastIssues;
    }

    @Override
    public List<Issue> getSastIssues(LogContext logContext,
                                     String scmToken,
                                     ScmRepoIdentifiers scmRepoIdentifiers,
                                     String repoNameLabel) {
        // Same old-name fallback as above, with repoNameLabel passed through to both searches.
        List<Issue> sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityIssuesFilterParams, repoNameLabel);
        if (sastIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(sastVulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", sastVulnerabilityLabelName);
            sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }
        return sastIssues;
    }

    //Vulnerability Issues
    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext,
                                              String scmToken,
                                              ScmRepoIdentifiers scmRepoIdentifiers) {
        // If the new vulnerability label is absent and nothing was found, search again under the
        // old label name.
        List<Issue> vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, vulnerabilityIssuesFilterParams, null);
        if (vulnerabilityIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, vulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(vulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", vulnerabilityLabelName);
            vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }
        return vulnerabilityIssues;
    }

    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext,
                                              String scmToken,
                                              ScmRepoIdentifiers scmRepoIdentifiers,
                                              String repoNameLabel) {
        // Same fallback, passing repoNameLabel to both searches.
        List<Issue> vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, vulnerabilityIssuesFilterParams, repoNameLabel);
        if (vulnerabilityIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, vulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(vulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", vulnerabilityLabelName);
            vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }
        return vulnerabilityIssues;
    }

    //License Issues
    @Override
    public List<Issue> getLicenseIssues(LogContext logContext,
                                        String scmToken,
                                        ScmRepoIdentifiers scmRepoIdentifiers) {
        // If the new license label is absent and nothing was found, search again under the old
        // label name.
        List<Issue> licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, licenseIssuesFilterParams, null);
        if (licenseIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, licenseViolationLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(licenseIssuesFilterParams);
            oldLabelName.put("labels", licenseViolationLabelName);
            licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }
        return licenseIssues;
    }

    @Override
    public List<Issue> getLicenseIssues(LogContext logContext,
                                        String scmToken,
                                        ScmRepoIdentifiers scmRepoIdentifiers,
                                        String repoNameLabel) {
        // Same fallback, passing repoNameLabel to both searches.
        List<Issue> licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, licenseIssuesFilterParams, repoNameLabel);
        if (licenseIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, licenseViolationLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(licenseIssuesFilterParams);
            oldLabelName.put("labels", licenseViolationLabelName);
            licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }
        return licenseIssues;
    }

    //IaC Issues
    @Override
    public List<Issue> getIaCIssues(LogContext logContext,
                                    String scmToken,
                                    ScmRepoIdentifiers scmRepoIdentifiers) {
        // If the new IaC label is absent and nothing was found, search again under the old label
        // name.
        List<Issue> iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, iacIssuesFilterParams, null);
        if (iacIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, iacViolationLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(iacIssuesFilterParams);
            oldLabelName.put("labels", iacViolationLabelName);
            iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }
        return iacIssues;
    }

}
