/*
 * Counts the distinct contributors of one SCM installation's repositories and stores the totals
 * remotely. countInstallationActiveUsers gets an installation token and lists the repositories.
 * For each repository it classifies it with shouldCountRepo, fetches recent contributors and
 * applies the domain rules, then merges user IDs into the sets of a CountActiveUsersResult,
 * checking for cancellation along the way. The save methods turn that result into an
 * ActiveUsersStats through calculateActiveUserStats and push it to an organization or product, and
 * can also push the top email domains. Look-back days and minimal contributions come from
 * configuration unless a request overrides them.
 */
package com.valsanor.bolt.module.usage.stats.handlers;

import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.usage.stats.UsageStatType;
import com.valsanor.bolt.model.usage.stats.params.CountActiveUsersParams;
import com.valsanor.bolt.model.usage.stats.result.ActiveUsersStats;
import com.valsanor.bolt.model.usage.stats.result.CountActiveUsersResult;
import com.valsanor.bolt.model.usage.stats.result.RepoStats;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.service.ProductService;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class ActiveUserCalculator extends CancellableUsageStatsHandler {

    /**
     * Window, in days, in which a contribution counts as recent; it is read from configuration
     * with 91 as the fallback, and a request can override it in getEarliestContributionDate.
     */
    private static final String USER_COUNTER_DAYS_BACK_KEY = "user.counter.days.back";
    private static final int USER_COUNTER_DAYS_BACK_DEFAULT_VALUE = 91;

    /**
     * Least number of contributions a user needs inside the window to be returned by the
     * contributor query; the fallback is 1, and a request can override it.
     */
    private static final String USER_COUNTER_MINIMAL_CONTRIBUTIONS_KEY = "user.counter.minimal.contributions";
    private static final int USER_COUNTER_MINIMAL_CONTRIBUTIONS_DEFAULT_VALUE = 1;

    protected ScmService scmService;
    protected ProjectService projectService;
    protected ProductService productService;
    protected JsonSerializer jsonSerializer;
    protected int daysBack;
    protected int minimalContributions;

    public ActiveUserCalculator(IocContainer ioc) {
        super(ioc);
        projectService = ioc.get(ProjectService.class);
        productService = ioc.get(ProductService.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        // Replaces the logger the base constructor set, so log entries from these shared methods
        // carry this class.
        this.logger = loggerFactory.getLogger(ActiveUserCalculator.class);
        this.scmService = ioc.get(ScmService.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);

        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.daysBack = config.getInt(USER_COUNTER_DAYS_BACK_KEY, USER_COUNTER_DAYS_BACK_DEFAULT_VALUE);
        this.minimalContributions = config.getInt(USER_COUNTER_MINIMAL_CONTRIBUTIONS_KEY, USER_COUNTER_MINIMAL_CONTRIBUTIONS_DEFAULT_VALUE);
    }

    @Override
    public UsageStatType getType() {
        return UsageStatType.ACTIVE_USERS;
    }

    /**
     * Returns a result rather than throwing. A blank token sets an error, and an empty repository
     * list returns an empty result with no error. Cancellation sets the cancelled flag. Any
     * exception is caught and stored as an error with its stack trace, and the counts gathered
     * before it stay in the result.
     */
    protected CountActiveUsersResult countInstallationActiveUsers(LogContext logContext, CountActiveUsersParams requestParams, String ghApplicationId, String ghInstallationId, String secretName, String wssUrl, String wsUserKey, String wsOrgToken, String uniqueExtension) {
        CountActiveUsersResult result = new CountActiveUsersResult();
        try {
            String ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallationId, ghApplicationId, secretName);
            if (StringUtils.isBlankOrWhitespace(ghAccessToken)) {
                result.setError("Failed to get gh access token for installation");
                return result;
            }
            List<Repository> repositories = scmService.getInstallationRepositories(logContext, ghAccessToken);
            if (repositories == null || repositories.isEmpty()) {
                logger.warn(logContext, "No repositories found for installation.");
                return result;
            }

            // Resolved once before the loop, so every repository is queried with the same cut-off
            // date and contribution threshold.
            Date earliestDate = getEarliestContributionDate(requestParams);
            int minimalContributions = getMinimalContributions(requestParams);
            boolean shouldFilterByDomain = requestParams.shouldFilterByDomain();

            for (Repository repo : repositories) {
                // The && short-circuits, so the remote cancellation lookup runs only when the
                // count returned by incrementTotalRepos is a multiple of ten; the count grows for
                // every repository, including ones later ignored.
                if (result.incrementTotalRepos() % 10 == 0 && isCancelled(logContext, wssUrl, wsUserKey, wsOrgToken)) {
                    result.setCancelled(true);
                    return result;
                }

                // With an extension the lookup key is prefixed, e.g. extension "x" and repo id
                // "42" give "x_42"; saveProductActiveUserStats applies the same rule to account
                // ids.
                String uniqueRepoId = repo.getId();
                if (StringUtils.isNotBlankOrWhitespace(uniqueExtension)) {
                    uniqueRepoId = uniqueExtension + "_" + repo.getId();
                }

                List<Project> projects = projectService.getProjectsByRepositoryId(logContext, wssUrl, wsUserKey, uniqueRepoId);
                String wsProjectId = null;
                // Only the first matching project is used. With none, wsProjectId stays null,
                // which marks the repo as unscanned and blocks the per-repo save below.
                if (projects != null && !projects.isEmpty()) {
                    wsProjectId = projects.get(0).getId();
                }

                RepoStats repoStats = shouldCountRepo(logContext, requestParams, repo, wsProjectId);
                // Ignored repos are counted, and they are skipped only when detailed stats are
                // off. With detailed stats on, their contributors are still fetched to fill the
                // fork, public and unscanned sets, but they stay out of the filtered contributors.
                if (!repoStats.shouldIncludeInCount()) {
                    result.incrementIgnoredRepos();
                    if (!requestParams.isEnableDetailedStats()) {
                        continue;
                    }
                }

                ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallationId, ghApplicationId, secretName); // reauth
                // The last argument asks for contributor domains whenever domains will be filtered
                // or printed; keys are user IDs and values are the domains filterByDomain reads.
                Map<Long, String> repoContributors = scmService.getRepositoryContributorIds(logContext, ghAccessToken, ScmRepoIdentifiers.fromRepo(repo), earliestDate, minimalContributions,
                        (shouldFilterByDomain || requestParams.isPrintEmailDomains()));
                // All contributors are recorded before domain filtering, because filterByDomain
                // removes filtered users from repoContributors in place; the gap between this set
                // and the filtered contributors later becomes the filteredUsers figure.
                result.getAllContributors().addAll(repoContributors.keySet());

                Set<Long> filteredByDomain = filterByDomain(logContext, requestParams, repoContributors, result.getDomainCounter());
                // Per-repo counts are saved only when requested and the repo has a project, and
                // activeUsers here is the map size after domain filtering. A failed update is only
                // logged and the loop goes on.
                if (requestParams.isSaveCountPerRepo() && wsProjectId != null) {
                    repoStats.setActiveUsers(repoContributors.size());
                    repoStats.setFilteredByDomain(filteredByDomain.size());
                    String repoStatsJson = jsonSerializer.serialize(repoStats);
                    boolean repoSuccess = projectService.updateActiveUsersCount(logContext, wssUrl, wsUserKey, wsProjectId, repoStatsJson);
                    if (!repoSuccess) {
                        logger.warn(logContext, "Failed to update repo active users count. Repo: " + repo.getFullName() + ", stats: " + repoStatsJson);
                    }
                }
                // Result fields are sets of user IDs, so a contributor to several repositories is
                // counted once in each total; the detail sets below take contributors of every
                // fetched repo, whether counted or not.
                result.getFilteredUsersByDomain().addAll(filteredByDomain);

                // detailed stats
                if (repoStats.shouldIncludeInCount())
                    result.getFilteredContributors().addAll(repoContributors.keySet());
                if (repoStats.isFork())
                    result.getForkedReposContributors().addAll(repoContributors.keySet());
                if (repoStats.isPublic())
                    result.getPublicReposContributors().addAll(repoContributors.keySet());
                if (!repoStats.hasWsProject())
                    result.getUnscannedReposContributors().addAll(repoContributors.keySet());
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate active users for installation: " + ghInstallationId, ex);
            // The full stack trace goes into the error text, so it reaches whoever reads the
            // result and not only the log.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString();
            pw.close();
            result.setError("Exception: " + ex.getMessage() + ", StackTrace: " + sStackTrace);
        }

        return result;
    }

    /**
     * Builds the summary with calculateActiveUserStats, which also trims the result's detail sets,
     * and sends it as JSON to the organization; a failed update is logged, not thrown.
     */
    protected void saveDomainActiveUserStats(LogContext logContext, CountActiveUsersParams requestParams, CountActiveUsersResult result, String wssUrl, String wsUserKey, String orgToken) {
        ActiveUsersStats activeUsersStats = calculateActiveUserStats(requestParams, result);
        String activeUsersStatsJson = jsonSerializer.serialize(activeUsersStats);
        boolean success = organizationService.updateActiveUsersCount(logContext, wssUrl, wsUserKey, orgToken, activeUsersStatsJson);
        if (!success) {
            logger.error(logContext, "Failed to update Acme with domain active users total: " + activeUsersStatsJson);
        }
    }

    /**
     * Looks up the product linked to the SCM account, using the same extension prefix as
     * repository ids. When no product or no product id is found, nothing is sent and only a
     * warning is logged.
     */
    protected void saveProductActiveUserStats(LogContext logContext, CountActiveUsersParams requestParams, CountActiveUsersResult result, String wssUrl, String wsUserKey, String accountId, String uniqueExtension) {
        String uniqueAccountId = accountId;
        if (StringUtils.isNotBlankOrWhitespace(uniqueExtension)) {
            uniqueAccountId = uniqueExtension + "_" + accountId;
        }
        Product product = productService.getProductByAccountId(logContext, wssUrl, wsUserKey, uniqueAccountId);
        if (product == null || StringUtils.isBlankOrWhitespace(product.getId())) {
            logger.warn(logContext, "Acme product not found for SCM account: " + uniqueAccountId);
            return;
        }
        ActiveUsersStats activeUsersStats = calculateActiveUserStats(requestParams, result);
        String activeUsersStatsJson = jsonSerializer.serialize(activeUsersStats);
        boolean success = productService.updateActiveUsersCount(logContext, wssUrl, wsUserKey, product.getId(), activeUsersStatsJson);
        if (!success) {
            logger.error(logContext, "Failed to update Acme with product active users total: " + activeUsersStatsJson);
        }
    }

    /**
     * Runs only when domain printing is on. Domains are ranked by how many distinct users they
     * hold and the top five are kept, with a LinkedHashMap preserving that order in the JSON; e.g.
     * {a: 3 users, b: 7, c: 1} becomes {b: 7, a: 3, c: 1}. The merge function is never reached
     * because domain keys are already unique.
     */
    protected void saveTopDomainsList(LogContext logContext, CountActiveUsersParams requestParams, CountActiveUsersResult result, String wssUrl, String wsUserKey, String orgToken) {
        if (requestParams.isPrintEmailDomains()) {
            Map<String, Integer> domainCounterSum = result.getDomainCounter().entrySet()
                    .stream()
                    .sorted(Collections.reverseOrder(Comparator.comparingInt(h -> h.getValue().size())))
                    .limit(5)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().size(), (e1, e2) -> e1, LinkedHashMap::new))
            ;
            String userDomainsJson = jsonSerializer.serialize(domainCounterSum);
            boolean success = organizationService.updateUserDomainsCount(logContext, wssUrl, wsUserKey, orgToken, userDomainsJson);
            if (!success) {
                logger.error(logContext, "Failed to update Acme with user domains: " + userDomainsJson);
            }
        }
    }

    /**
     * activeUsers counts contributors of counted repositories after domain filtering, and
     * filteredUsers counts the rest of all contributors; e.g. all {1,2,3} and counted {1} give 1
     * and 2. A user seen in both a counted and an ignored repo is active, not filtered.
     */
    private ActiveUsersStats calculateActiveUserStats(CountActiveUsersParams requestParams, CountActiveUsersResult result) {
        ActiveUsersStats activeUsersStats = new ActiveUsersStats();
        activeUsersStats.setTotalRepos(result.getTotalRepos());
        activeUsersStats.setFilteredRepos(result.getIgnoredRepos());
        if (result.isCancelled())
            activeUsersStats.setCancelled(true);
        activeUsersStats.setActiveUsers(result.getFilteredContributors().size());
        activeUsersStats.setFilteredUsers(result.getAllContributors().size() - result.getFilteredContributors().size());

        if (requestParams.shouldFilterByDomain()) {
            activeUsersStats.getExtraData().put("filteredByDomain", result.getFilteredUsersByDomain().size());
        }
        // Each detail set is trimmed in place to users who were not counted as active, so the
        // figures show how many people each repo filter removed; calling again leaves the sets
        // unchanged.
        if (requestParams.isEnableDetailedStats()) {
            result.getForkedReposContributors().removeIf(result.getFilteredContributors()::contains);
            activeUsersStats.getExtraData().put("forkRepoUsers", result.getForkedReposContributors().size());

            result.getPublicReposContributors().removeIf(result.getFilteredContributors()::contains);
            activeUsersStats.getExtraData().put("publicRepoUsers", result.getPublicReposContributors().size());

            result.getUnscannedReposContributors().removeIf(result.getFilteredContributors()::contains);
            activeUsersStats.getExtraData().put("unscannedRepoUsers", result.getUnscannedReposContributors().size());
        }
        return activeUsersStats;
    }

    /**
     * Returns the IDs removed by the domain rules and, as side effects, deletes them from users
     * and, when domain printing is on, records each user under its domain in domainCounter. When
     * neither the filter flag nor the print flag is set, it returns an empty set and leaves users
     * untouched.
     */
    private Set<Long> filterByDomain(LogContext logContext, CountActiveUsersParams requestParams, Map<Long, String> users, Map<String, Set<Long>> domainCounter) {

        Set<String> exclude = requestParams.getEmailDomainsToExclude();
        Set<String> include = requestParams.getEmailDomainsToInclude();
        if (!requestParams.shouldFilterByDomain() && !requestParams.isPrintEmailDomains()) {
            return new HashSet<>();
        }
        Set<Long> filteredUsers = new HashSet<>();
        Iterator<Map.Entry<Long, String>> it = users.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, String> user = it.next();
            String domain = user.getValue();
            Long userId = user.getKey();
            if (requestParams.isPrintEmailDomains()) {
                // domainCounter is shared across repositories and filled before the exclusion
                // check, so excluded domains still appear in the top-domains list and each user is
                // counted once per domain.
                if (domainCounter.containsKey(domain)) {
                    domainCounter.get(domain).add(userId);
                } else {
                    domainCounter.put(domain, new HashSet<Long>() {{
                        this.add(userId);
                    }});
                }
            }

            // A user is dropped if the domain is excluded or, when an include set is given, not in
            // it; e.g. include {a.com} removes a b.com user, and an empty include set removes
            // everyone.
            if ((exclude != null && exclude.contains(domain)) ||
                    (include != null && !include.contains(domain))) {
                // Removal goes through the iterator, because removing from the map directly during
                // iteration would throw ConcurrentModificationException.
                it.remove();
                filteredUsers.add(user.getKey());
            }
        }
        return filteredUsers;
    }

    /**
     * Every RepoStats flag is set whatever the outcome, so detailed stats can classify the repo.
     * The checks run in a fixed order, fork then public then unscanned, and only the first failing
     * reason is logged.
     */
    private RepoStats shouldCountRepo(LogContext logContext, CountActiveUsersParams requestParams, Repository repo, String wsProjectId) {
        RepoStats repoStats = new RepoStats();
        // A repo counts as a fork if it is one or if it has any forks of its own; the null checks
        // treat missing values as false or zero.
        repoStats.setFork(repo.isFork() != null && repo.isFork() || (repo.getForksCount() != null && repo.getForksCount() > 0));
        repoStats.setPublic(!repo.isPrivate());
        repoStats.setHasWsProject(wsProjectId != null);
        boolean includeInCount = true;

        if (repoStats.isFork() && !requestParams.isIncludeForkedRepos()) {
            logger.info(logContext, "Repo ignored. Reason: forked. Name: " + repo.getFullName());
            includeInCount = false;
        } else if (repoStats.isPublic() && !requestParams.isIncludePublicRepos()) {
            logger.info(logContext, "Repo ignored. Reason: public. Name: " + repo.getFullName());
            includeInCount = false;
        } else if (!repoStats.hasWsProject() && !requestParams.isIncludeUnscannedRepos()) {
            logger.info(logContext, "Repo ignored. Reason: no Acme project. Name: " + repo.getFullName());
            includeInCount = false;
        }
        repoStats.setIncludeInCount(includeInCount);
        return repoStats;
    }

    /**
     * A request value, when present, overrides the configured threshold.
     */
    private int getMinimalContributions(CountActiveUsersParams requestParams) {
        return requestParams.getMinimalContributions() != null ? requestParams.getMinimalContributions() : this.minimalContributions;
    }

    /**
     * Subtracts the look-back days from the current time and keeps the time of day; e.g. 91 days
     * back from noon gives noon 91 days earlier, with Calendar handling month and year rollover.
     */
    private Date getEarliestContributionDate(CountActiveUsersParams requestParams) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        int daysBack = requestParams.getDaysBack() != null ? requestParams.getDaysBack()  : this.daysBack;
        calendar.add(Calendar.DAY_OF_YEAR, -1 * daysBack);
        return calendar.getTime();
    }
}
