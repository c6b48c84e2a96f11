/*
 * Opens, replaces and closes pull requests on a source-control host through ScmService. It does
 * this for three jobs: the onboarding pull request that adds the repository configuration file,
 * pull requests that commit remediated source files, and a pull request that rewrites a Dockerfile
 * with traceability labels. Each creation flow follows the same order: close open pull requests on
 * a fixed or hash-named branch and delete that branch, read the base branch's last commit, create
 * the branch from it, write files to it, then open the pull request back into the base branch. A
 * configurable sleep runs between most remote calls. All instances share one static in-memory
 * cache, created once under a lock, which limits how often the on-premise GitHub cleanup of
 * onboarding pull requests runs for each repository.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.model.blast.queue.BlastSourceFile;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.global.RepoConfigMode;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.StringUtils;
import com.valsanor.common.utils.ZipUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.springframework.web.util.UriUtils;

/**
 * The methods here only read the instance fields set in the constructor; the static cache is the
 * only state shared between instances.
 */
public class PullRequestManager {

    /**
     * Token written into the markdown bodies and the commit message template. String.replace swaps
     * every occurrence for the configured file name, so a body that names the file twice gets both
     * copies filled.
     */
    private static final String LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER = "{CONFIG_FILE_NAME}";

    /**
     * Onboarding body for the LORLERIX_BOLT_FOR_GITHUB type. Like the bodies below, it is picked
     * by getConfigurationPullRequestMarkdown, and its file-name placeholders are filled only in
     * the onboarding path of createPullRequestForSettingsFile.
     */
    private static final String LORLERIX_BOLT_FOR_GITHUB_PR_MARKDOWN = "Welcome to [Mend Bolt for GitHub](https://apps.vendor.example/bolt-for-github) (formerly LorleRix). This is an onboarding PR to help you understand and configure settings before Mend starts scanning your repository for security vulnerabilities.\n\n" +
            ":vertical_traffic_light: Mend Bolt for GitHub will start scanning your repository only once you merge this Pull Request. To disable Mend Bolt for GitHub, simply close this Pull Request. \n\n\n\n---\n\n" +
            "### What to Expect\n\n" +
            "This PR contains a '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' configuration file which can be customized to your needs. " +
            "If no changes were applied to this file, Mend Bolt for GitHub will use the default configuration.\n\n" +
            "Before merging this PR, Make sure the [Issues tab is enabled](https://docs.vendor.example/bundle/community_tools/page/enabling_the__issues__tab_for_the_github_repository.html). " +
            "Once you merge this PR, Mend Bolt for GitHub will scan your repository and create a GitHub Issue for every vulnerability detected in your repository. \n\n" +
            "If you do not want a GitHub Issue to be created for each detected vulnerability, you can edit the '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' file and set the 'minSeverityLevel' parameter to 'NONE'. \n\n" +
            "---\n\n" +
            ":question: Got questions? Check out Mend Bolt for GitHub [docs](https://docs.vendor.example/bundle/community_tools/page/bolt_for_github.html).\n" +
            "If you need any further assistance then you can also [request help here](https://support.vendor.example/CustomerCommunity/s).";

    /**
     * Body for LORLERIX_FOR_GITHUB_COM; beyond the first body it adds a paragraph about fix pull
     * requests opened from workflow rules.
     */
    private static final String LORLERIX_FOR_GITHUB_COM_PR_MARKDOWN = "Welcome to [Mend for GitHub.com](https://apps.vendor.example/for-github-com) (formerly LorleRix). This is an onboarding PR to help you understand and configure settings before Mend starts scanning your repository for security vulnerabilities.\n\n" +
            ":vertical_traffic_light: Mend for GitHub.com will start scanning your repository only once you merge this Pull Request. To disable Mend for GitHub.com, simply close this Pull Request. \n\n\n\n---\n\n" +
            "### What to Expect\n\n" +
            "This PR contains a '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' configuration file which can be customized to your needs. " +
            "If no changes were applied to this file, Mend for GitHub.com will use the default configuration.\n\n" +
            "Before merging this PR, Make sure the [Issues tab is enabled](https://docs.vendor.example/bundle/community_tools/page/enabling_the__issues__tab_for_the_github_repository.html). " +
            "Once you merge this PR, Mend for GitHub.com will scan your repository and create a GitHub Issue for every vulnerability detected in your repository. \n\n" +
            "If you do not want a GitHub Issue to be created for each detected vulnerability, you can edit the '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' file and set the 'minSeverityLevel' parameter to 'NONE'. \n\n" +
            "If [Mend Remediate](https://docs.vendor.example/bundle/integrations/page/remediate_and_renovate.html) Workflow Rules are set on your repository (from the Mend 'Integrate' tab), Mend will also generate a fix Pull Request for relevant vulnerabilities.\n\n" +
            "---\n\n" +
            ":question: Got questions? Check out Mend for GitHub.com [docs](https://docs.vendor.example/bundle/integrations/page/for_github_com.html).\n" +
            "If you need any further assistance then you can also [request help here](https://support.vendor.example/CustomerCommunity/s).";

    /**
     * Body for LORLERIX_FOR_GITHUB_ENTERPRISE, selected together with the enterprise title.
     */
    private static final String LORLERIX_FOR_GITHUB_ENTERPRISE_PR_MARKDOWN = "Welcome to Mend for GitHub Enterprise! This is an onboarding PR to help you understand and configure settings before Mend starts scanning your repository for security vulnerabilities.\n\n" +
            ":vertical_traffic_light: Mend for GitHub Enterprise will start scanning your repository only once you merge this Pull Request. To disable Mend for GitHub Enterprise, simply close this Pull Request. \n\n\n\n---\n\n" +
            "### What to Expect\n\n" +
            "This PR contains a '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' configuration file which can be customized to your needs. " +
            "If no changes were applied to this file, Mend for GitHub Enterprise will use the default configuration.\n\n" +
            "Before merging this PR, Make sure the [Issues tab is enabled](https://docs.vendor.example/bundle/integrations/page/enabling_the__issues__tab_for_a_github_enterprise_repository.html). " +
            "Once you merge this PR, Mend for GitHub Enterprise will scan your repository and create a GitHub Issue for every vulnerability detected in your repository. \n\n" +
            "If you do not want a GitHub Issue to be created for each detected vulnerability, you can edit the '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' file and set the 'minSeverityLevel' parameter to 'NONE'. \n\n" +
            "If [Mend Remediate](https://docs.vendor.example/bundle/integrations/page/remediate_and_renovate.html) Workflow Rules are set on your repository (from the Mend 'Integrate' tab), Mend will also generate a fix Pull Request for relevant vulnerabilities.\n\n" +
            "---\n\n" +
            ":question: Got questions? Check out Mend for GitHub Enterprise [docs](https://docs.vendor.example/bundle/integrations/page/for_github_enterprise.html).\n" +
            "If you need any further assistance then you can also [request help here](https://support.vendor.example/CustomerCommunity/s).";

    /**
     * Body for LORLERIX_FOR_GITLAB_SERVER; it calls the request a merge request and the created
     * items GitLab issues, matching that host's terms.
     */
    private static final String LORLERIX_FOR_GITLAB_SERVER_PR_MARKDOWN = "Welcome to Mend for GitLab Server! This is an onboarding MR to help you understand and configure settings before Mend starts scanning your repository for security vulnerabilities.\n\n" +
            ":vertical_traffic_light: Mend for GitLab Server will start scanning your repository only once you merge this Merge Request. To disable Mend for GitLab Server, simply close this Merge Request. \n\n\n\n---\n\n" +
            "### What to Expect\n\n" +
            "This MR contains a '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' configuration file which can be customized to your needs. " +
            "If no changes were applied to this file, Mend for GitLab Server will use the default configuration.\n\n" +
            "Once you merge this MR, Mend for GitLab Server will scan your repository and create a GitLab Issue for every vulnerability detected in your repository. \n\n" +
            "If you do not want a GitLab Issue to be created for each detected vulnerability, you can edit the '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' file and set the 'minSeverityLevel' parameter to 'NONE'. \n\n" +
            "If [Mend Remediate](https://docs.vendor.example/bundle/integrations/page/remediate_and_renovate.html) Workflow Rules are set on your repository (from the Mend 'Integrate' tab), Mend will also generate a fix Merge Request for relevant vulnerabilities.\n\n" +
            "---\n\n" +
            ":question: Got questions? Check out Mend for GitLab Server [docs](https://docs.vendor.example/bundle/integrations/page/for_gitlab.html).\n" +
            "If you need any further assistance then you can also [request help here](https://support.vendor.example/CustomerCommunity/s).";

    /**
     * Body for LORLERIX_FOR_BITBUCKET, which both switches pair with the server wording and title.
     */
    private static final String LORLERIX_FOR_BITBUCKET_SERVER_PR_MARKDOWN = "Welcome to Mend for Bitbucket Server! This is an onboarding PR to help you understand and configure settings before Mend starts scanning your repository for security vulnerabilities.\n\n" +
            ":vertical_traffic_light: Mend for Bitbucket Server will start scanning your repository only once you merge this Pull Request. To disable Mend for Bitbucket Server, simply close this Pull Request. \n\n\n\n---\n\n" +
            "### What to Expect\n\n" +
            "This PR contains a '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' configuration file which can be customized to your needs. " +
            "If no changes were applied to this file, Mend for Bitbucket Server will use the default configuration.\n\n" +
            "Once you merge this PR, Mend for Bitbucket Server will scan your repository and create a Vulnerability Issue for every vulnerability detected in your repository. \n\n" +
            "If you do not want a Vulnerability Issue to be created for each detected vulnerability, you can edit the '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' file and set the 'minSeverityLevel' parameter to 'NONE'. \n\n" +
            "If [Mend Remediate](https://docs.vendor.example/bundle/integrations/page/remediate_and_renovate.html) Workflow Rules are set on your repository (from the Mend 'Integrate' tab), Mend will also generate a fix Pull Request for relevant vulnerabilities.\n\n" +
            "---\n\n" +
            ":question: Got questions? Check out Mend for BitBucket Server [docs](https://docs.vendor.example/bundle/integrations/page/for_bitbucket_server_and_data_center.html).\n" +
            "If you need any further assistance then you can also [request help here](https://support.vendor.example/CustomerCommunity/s).";


    /**
     * Body for LORLERIX_FOR_BITBUCKET_CLOUD. It names the file only once, and no hidden
     * installation id block is ever appended after it.
     */
    private static final String LORLERIX_FOR_BITBUCKET_CLOUD_PR_MARKDOWN = "Welcome to Mend for Bitbucket Cloud! This is an onboarding PR to help you understand and configure settings before Mend starts scanning your repository for security vulnerabilities.\n\n" +
            ":vertical_traffic_light: Mend for Bitbucket Cloud will start scanning your repository only once you merge this Pull Request. To disable Mend for Bitbucket Cloud, simply close this Pull Request. \n\n\n\n---\n\n" +
            "### What to Expect\n\n" +
            "This PR contains a '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' configuration file which can be customized to your needs. " +
            "If no changes were applied to this file, Mend for Bitbucket Cloud will use the default configuration.\n\n" +
            "Once you merge this PR, Mend for Bitbucket Cloud will scan your repository and create a Vulnerability Issue for every vulnerability detected in your repository. \n\n" +
            "If [Mend Remediate](https://docs.vendor.example/bundle/integrations/page/remediate_and_renovate.html) Workflow Rules are set on your repository (from the Mend 'Integrate' tab), Mend will also generate a fix Pull Request for relevant vulnerabilities.\n\n" +
            "---\n\n" +
            ":question: Got questions? Check out Mend for BitBucket Cloud [docs](https://docs.vendor.example/bundle/integrations/page/for_bitbucket_Cloud.html).\n" +
            "If you need any further assistance then you can also [request help here](https://support.vendor.example/CustomerCommunity/s).";

    /**
     * Body for LORLERIX_FOR_AZURE_REPOS, where each finding becomes a work item.
     */
    private static final String LORLERIX_FOR_AZURE_REPOS_PR_MARKDOWN = "Welcome to Mend for Azure Repos! This is an onboarding PR to help you understand and configure settings before Mend starts scanning your repository for security vulnerabilities.\n\n" +
            ":vertical_traffic_light: Mend for Azure Repos will start scanning your repository only once you merge this Pull Request. To disable Mend for Azure Repos, simply close this Merge Request. \n\n\n\n---\n\n" +
            "### What to Expect\n\n" +
            "This PR contains a '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' configuration file which can be customized to your needs. " +
            "If no changes were applied to this file, Mend for Azure Repos will use the default configuration.\n\n" +
            "Once you merge this PR, Mend for Azure Repos will scan your repository and create a Work Item for every vulnerability detected in your repository. \n\n" +
            "If you do not want a Work Item to be created for each detected vulnerability, you can edit the '" + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + "' file and set the 'minSeverityLevel' parameter to 'NONE'. \n\n" +
            "If [Mend Remediate](https://docs.vendor.example/bundle/integrations/page/remediate_and_renovate.html) Workflow Rules are set on your repository (from the Mend 'Integrate' tab), Mend will also generate a fix Pull Request for relevant vulnerabilities.\n\n" +
            "---\n\n" +
            ":question: Got questions? Check out Mend for Azure Repos [docs](https://docs.vendor.example/bundle/integrations/page/for_azure_repos.html).\n" +
            "If you need any further assistance then you can also [request help here](https://support.vendor.example/CustomerCommunity/s).";

    /**
     * Fixed body for every container-label pull request; the per-file detail goes into the title
     * instead.
     */
    private static final String MEND_CONTAINER_LABEL_PR_MARKDOWN = "Update Dockerfile to provide Mend container label";

    /**
     * Titles matched to ScmApplicationType by getConfigurationPullRequestTitle; an unmatched type
     * gets an empty title.
     */
    private static final String LORLERIX_BOLT_FOR_GITHUB_PR_TITLE = "Configure Mend Bolt for GitHub";
    private static final String LORLERIX_FOR_GITHUB_COM_PR_TITLE = "Configure Mend for GitHub.com";
    private static final String LORLERIX_FOR_GITHUB_ENTERPRISE_PR_TITLE = "Configure Mend for GitHub Enterprise";
    public static final String LORLERIX_FOR_GITLAB_SERVER_PR_TITLE = "Configure Mend for GitLab Server";
    private static final String LORLERIX_FOR_BITBUCKET_SERVER_PR_TITLE = "Configure Mend for Bitbucket Server";
    private static final String LORLERIX_FOR_BITBUCKET_CLOUD_PR_TITLE = "Configure Mend for Bitbucket Cloud";
    public static final String LORLERIX_FOR_AZURE_REPOS_PR_TITLE = "Configure Mend for Azure Repos";

    /**
     * Configuration key for the sleep inserted between remote calls. The value applies to every
     * flow in this class, whatever the SCM type.
     */
    private static final String API_CALL_PAUSE_KEY = "github.api.calls.pause";
    /**
     * With the default, closing two open pull requests and then deleting their branch sleeps three
     * times, about 1.8 s in all.
     */
    private static final int API_CALL_PAUSE_DEFAULT_VALUE = 600; // millis
    /**
     * Environment variable name handed to the configuration lookup together with the property key
     * below when the onboarding flag is read.
     */
    public static final String MEND_ENABLE_ONBOARDING_PR_ENV_VAR = "MEND_ENABLE_ONBOARDING_PR";
    public static final String MEND_ENABLE_ONBOARDING_PR = "mend.enable.onboarding.pr";
    /**
     * Default true: unless configured otherwise, the onboarding path runs for every mode other
     * than PUSH_LORLERIX_FILE and NO_LORLERIX_FILE.
     */
    public static final boolean MEND_ENABLE_ONBOARDING_PR_DEFAULT_VALUE = true;

    /**
     * Commit message template; for a file named settings.yml it becomes "Add settings.yml
     * configuration file".
     */
    private static final String WS_ADD_CONFIGURATION_FILE_COMMIT_MSG = "Add " + LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER + " configuration file";
    /**
     * Prefix of the per-file commit messages; the file path is appended, so each remediated file
     * gets its own message.
     */
    private static final String BLAST_REMEDIATION_COMMIT_MSG = "Remediated vulnerable source file: ";
    private static final String SAST_REMEDIATION_COMMIT_MSG = "Remediated vulnerable source file: ";

    /**
     * Single commit message for the Dockerfile rewrite; unlike the remediation messages, no path
     * is appended.
     */
    private static final String CONTAINER_LABEL_COMMIT_MSG = "Add Dockerfile traceability labels ";

    /**
     * Upper bound on cached entries. Each entry stands for one repository's full name, so at the
     * default the cleanup marker is kept for up to 10000 repositories.
     */
    private static final String CACHE_MAX_SIZE_KEY = "bolt.repo.pr.cache.size";
    private static final int CACHE_MAX_SIZE_DEFAULT_VALUE = 10000; // Unique owner/repo combination
    /**
     * Lifetime of a cleanup marker. With the default of 86400 s, the on-premise path closes a
     * repository's open onboarding pull requests at most about once a day.
     */
    private static final String CACHE_TIME_TO_LIVE_KEY = "bolt.repo.pr.cache.time.to.live.in.seconds";
    private static final int CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 86400; // 1 Day in seconds

    /**
     * Static, so one cache serves every instance. It stays null until the first constructor, or a
     * direct initializeCache call, fills it.
     */
    private static Cache<String> repoConfigPrCheckCache;

    /**
     * Guards the first creation of the cache so that concurrent constructors build it only once.
     */
    private static final Object lock = new Object();

    /**
     * Sleep in milliseconds, read once at construction; a later change in configuration takes
     * effect only for instances created afterwards.
     */
    private int pauseBetweenApiCalls;

    /**
     * Onboarding switch, read once at construction. When it is false,
     * createPullRequestForSettingsFile skips the onboarding branch and goes to the cleanup path,
     * unless the mode is PUSH_LORLERIX_FILE.
     */
    private boolean isMendEnableOnboardingPr;

    /**
     * Performs every remote operation; each creation flow treats a null result from it as a
     * failure.
     */
    protected ScmService scmService;

    protected Logger logger;
    protected ConfigurationMgr config;

    /**
     * Pulls its collaborators from the container, so LoggerFactory, ConfigurationMgr and
     * ScmService must be registered before a manager is built.
     */
    public PullRequestManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(PullRequestManager.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.scmService = ioc.get(ScmService.class);

        this.pauseBetweenApiCalls = this.config.getInt(API_CALL_PAUSE_KEY, API_CALL_PAUSE_DEFAULT_VALUE);
        this.isMendEnableOnboardingPr = this.config.getBoolean(MEND_ENABLE_ONBOARDING_PR, MEND_ENABLE_ONBOARDING_PR_DEFAULT_VALUE, MEND_ENABLE_ONBOARDING_PR_ENV_VAR);

        // Cache creation
        synchronized (lock) {
            // Checked inside the lock, so two threads constructing managers at the same moment do
            // not each create a cache and overwrite the other's.
            if (repoConfigPrCheckCache == null) {
                initializeCache(ioc);
            }
        }
    }

    /**
     * Builds the shared cache with its size and lifetime taken from configuration. It takes no
     * lock and assigns unconditionally, so calling it directly replaces any existing cache and
     * drops the cleanup markers already stored.
     */
    public static void initializeCache(IocContainer ioc) {
        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);

        int cacheMaxSize = config.getInt(CACHE_MAX_SIZE_KEY, CACHE_MAX_SIZE_DEFAULT_VALUE);
        int timeToLive = config.getInt(CACHE_TIME_TO_LIVE_KEY, CACHE_TIME_TO_LIVE_DEFAULT_VALUE);

        repoConfigPrCheckCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, cacheMaxSize, timeToLive);
    }

    //*** Public methods ***//

    public void closeAllOpenConfigurationPullRequestsAndDeleteConfigurationBranch(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        // "lorlerix/configure" must match the branch that createPullRequestForSettingsFile
        // creates, or this cleanup would miss it.
        closeAllOpenPullRequestsAndDeleteBranch(logContext, token, scmRepoIdentifiers.withBranch("lorlerix/configure"));
    }

    /**
     * Closes every open pull request the service returns for these identifiers, then deletes the
     * branch, sleeping after each call. A null list skips the closing step, but the delete is
     * still attempted, so this also clears a leftover branch that has no pull request.
     */
    public void closeAllOpenPullRequestsAndDeleteBranch(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        // Close all currently open PR's
        List<PullRequest> openPullRequests = this.scmService.getAllOpenPullRequests(logContext, token, scmRepoBranchIdentifiers);
        if (openPullRequests != null) {
            for (PullRequest pullRequest : openPullRequests) {
                // Results are not checked; a failed close stops neither the loop nor the branch
                // deletion.
                this.scmService.closePullRequest(logContext, token, scmRepoBranchIdentifiers, pullRequest);
                pauseBetweenApiCalls();
            }
        }

        // Delete the branch
        this.scmService.deleteBranch(logContext, token, scmRepoBranchIdentifiers);
        pauseBetweenApiCalls();
    }

    /**
     * Shortcut that passes isExistingUser as true.
     */
    public boolean createPullRequestForSettingsFile(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                                    ScmApplicationType scmApplicationType, String installationId, GlobalSettings globalSettings,
                                                    OrganizationEntitlement entitlement) {
        return createPullRequestForSettingsFile(logContext, token, scmRepoBranchIdentifiers, scmApplicationType, installationId, globalSettings, true, entitlement);
    }

    /**
     * Returns true only on the last path, where no file or onboarding PR is made because the mode
     * is NO_LORLERIX_FILE or onboarding PRs are turned off. The direct-push path and the
     * onboarding PR path both return false, whether their calls succeed or not, so callers cannot
     * read false as failure.
     */
    public boolean createPullRequestForSettingsFile(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                                    ScmApplicationType scmApplicationType, String installationId, GlobalSettings globalSettings, boolean isExistingUser,
                                                    OrganizationEntitlement entitlement) {
        // The mode selects one of three paths: push the file straight onto the given branch, open
        // an onboarding pull request, or only clean up.
        RepoConfigMode repoConfigMode = globalSettings.getRepoConfigMode();
        String repoConfigFileName = globalSettings.getRepoConfigFileName();

        // Direct push: createRepoConfigFile gets a null commit id and writes to the branch named
        // in the identifiers, with no pull request and no pause.
        if (repoConfigMode == RepoConfigMode.PUSH_LORLERIX_FILE) {
            createRepoConfigFile(logContext, token, null, scmRepoBranchIdentifiers, isExistingUser, repoConfigFileName, entitlement);
        } else if (isMendEnableOnboardingPr && repoConfigMode != RepoConfigMode.NO_LORLERIX_FILE) {
            // Close previous pull requests and delete previous branch if exists
            closeAllOpenConfigurationPullRequestsAndDeleteConfigurationBranch(logContext, token, scmRepoBranchIdentifiers);
            // Extra pause on top of those inside the cleanup, so with no open pull requests two
            // sleeps pass before the last commit is read.
            pauseBetweenApiCalls();

            // Get last commit
            Commit lastCommit = this.scmService.getLastCommit(logContext, token, scmRepoBranchIdentifiers);
            // An empty repository has no commit to branch from, so the flow stops here; the
            // cleanup above has already run.
            if (lastCommit == null) {
                logger.warn(logContext, "No last commit found - empty repo.");
                return false;
            }

            // Create configuration branch
            Branch branch = this.scmService.createBranch(logContext, token, scmRepoBranchIdentifiers.withBranch("lorlerix/configure"), lastCommit.getId());
            // A failed branch creation is only logged; the method still falls through to return
            // false, as it does on success.
            if (branch == null) {
                logger.error(logContext, "Failed to create configuration branch");
            } else {
                // The new branch's name and commit id, not the caller's branch, are handed to
                // createRepoConfigFile, so the file lands only on the configuration branch.
                pauseBetweenApiCalls();

                // Create configuration file in branch
                createRepoConfigFile(logContext, token, branch.getCommitId(), scmRepoBranchIdentifiers.withBranch(branch.getName()),
                        isExistingUser, globalSettings.getRepoConfigFileName(), entitlement);
                pauseBetweenApiCalls();

                // Create pull request
                String title = getConfigurationPullRequestTitle(scmApplicationType);
                // The placeholder is filled after the whole body, including the hidden
                // installation id block, is built; with file name settings.yml, every mention in
                // the body reads settings.yml.
                String body = getConfigurationPullRequestMarkdown(scmApplicationType, installationId).replace(LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER, repoConfigFileName);
                // The caller's branch becomes the pull request's base, so the identifiers must
                // name the branch the configuration should merge into.
                String defaultBranchName = scmRepoBranchIdentifiers.getBranchName();
                PullRequest pullRequest = this.scmService.createPullRequest(logContext, token, scmRepoBranchIdentifiers, branch.getName(), defaultBranchName, title, body);
                // A null result is only logged; the return value stays false.
                if (pullRequest == null) {
                    logger.error(logContext, "Failed to create pull request for configuration branch");
                }
            }
        } else {
            // Cleanup runs only for on-premise GitHub; every other host type reaches return true
            // without a remote call.
            if (this.scmService.getScmType() == ScmType.GITHUB &&
                    this.scmService.getEnvironmentType() == EnvironmentType.ON_PREMISE) {
                // One key per repository, e.g. CLOSE_OPEN_PR_team/app for the full name team/app;
                // the stored value is "OK".
                String cacheKey = "CLOSE_OPEN_PR_" + scmRepoBranchIdentifiers.getFullName();
                String cachedVal = repoConfigPrCheckCache.get(logContext, cacheKey);
                // A non-blank cached value means cleanup already ran for this repository within
                // the cache lifetime, so the remote calls are skipped.
                if (StringUtils.isNotBlankOrWhitespace(cachedVal)) {
                    logger.info(logContext, "Skipping onboarding PR check for repo: " + scmRepoBranchIdentifiers.getFullName());
                } else {
                    logger.info(logContext, "closing all open onboarding PRs for repo: " + scmRepoBranchIdentifiers.getFullName());
                    closeAllOpenConfigurationPullRequestsAndDeleteConfigurationBranch(logContext, token, scmRepoBranchIdentifiers);
                    // The marker is stored after the cleanup call whatever the close and delete
                    // calls returned, because their results are not checked.
                    repoConfigPrCheckCache.put(logContext, cacheKey, "OK");
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Opens a pull request carrying remediated source files for one CWE. Returns true only when
     * the branch, every file update and the pull request all succeed. A failure after branch
     * creation leaves the branch without a pull request until a later call with the same
     * identifier clears it.
     */
    public boolean createBlastPullRequest(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                          String sarifFilePath, String cweId, String remediationMessage,
                                          List<BlastSourceFile> remediatedSourceFiles, String sink, boolean shouldCreateNewPullRequest) {
        String prUniqueIdentifier;
        // With shouldCreateNewPullRequest set, the branch suffix comes from the log context, so a
        // new context yields a new branch and earlier remediation pull requests stay open.
        if (shouldCreateNewPullRequest) {
            logger.info(logContext, "shouldCreateNewPullRequest = true");
            prUniqueIdentifier = logContext.getLogContext();
        } else {
            // Otherwise the suffix is derived from the finding, so repeated runs reuse one branch:
            // cweId 79, sink eval and a blank SARIF path join to 79_eval_unknown.sarif, whose MD5
            // names the branch, and any previous pull request on it is closed first.
            String joinedIdentifiers = cweId + "_" + sink + "_" + (StringUtils.isBlankOrWhitespace(sarifFilePath) ? "unknown.sarif" : sarifFilePath);
            try {
                prUniqueIdentifier = ChecksumCalculator.calculateMd5(joinedIdentifiers);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to calculate md5 hash for unique PR identifier: " + joinedIdentifiers, ex);
                // The fallback keeps the name deterministic per CWE, e.g. 79-sarif-sink-default,
                // but different sinks and SARIF files for that CWE then share one branch.
                prUniqueIdentifier = cweId + "-sarif-sink-default";
            }

            logger.info(logContext, "shouldCreateNewPullRequest = false. joinedIdentifiers: " + joinedIdentifiers + ", prUniqueIdentifier: " + prUniqueIdentifier);
        }

        String branchName = "lorlerix/remediation-" + prUniqueIdentifier;

        // Close open PR and delete remediation branch if exists
        closeAllOpenPullRequestsAndDeleteBranch(logContext, scmToken, scmRepoBranchIdentifiers.withBranch(branchName));

        // Get last commit
        Commit lastCommit = this.scmService.getLastCommit(logContext, scmToken, scmRepoBranchIdentifiers);
        // Checked after the cleanup, so on an empty repository the old branch and its pull
        // requests are already gone.
        if (lastCommit == null) {
            logger.warn(logContext, "No last commit found - empty repo?");
            return false;
        }
        pauseBetweenApiCalls();

        // Create blast remediation branch
        Branch branch = this.scmService.createBranch(logContext, scmToken, scmRepoBranchIdentifiers.withBranch(branchName), lastCommit.getId());
        if (branch == null) {
            logger.error(logContext, "Failed to create blast remediation branch");
            return false;
        }
        pauseBetweenApiCalls();

        // Update branch with remediated source files
        boolean updateSuccessful = updateRemediatedSourceFilesInBranch(logContext, scmToken, scmRepoBranchIdentifiers.withBranch(branchName), remediatedSourceFiles);
        // The update stops at the first file that fails; files already committed stay on the
        // branch.
        if (!updateSuccessful) {
            logger.error(logContext, "Failed to update source files remediated by blast");
            return false;
        }

        // Create PR
        String title = "Auto fix cwe " + cweId;
        // The SARIF path is appended after HTML line breaks only when present, e.g. the message
        // followed by "Originated from: results/app.sarif".
        String body = remediationMessage;
        if (StringUtils.isNotBlankOrWhitespace(sarifFilePath)) {
            body += " \n <br> \n <br>Originated from: " + sarifFilePath;
        }

        // Opened from the remediation branch into the caller's branch.
        PullRequest pullRequest = this.scmService.createPullRequest(logContext, scmToken, scmRepoBranchIdentifiers,
                branchName, scmRepoBranchIdentifiers.getBranchName(),
                title, body);
        if (pullRequest == null) {
            logger.error(logContext, "Failed to create pull request for blast remediation");
            return false;
        }

        return true;
    }

    /**
     * True when the search returns at least one item; the query string is passed to the service
     * unchanged.
     */
    public boolean isPRExist(LogContext logContext,
                             final String scmToken,
                             final String query) {
        List<Issue> allPullRequests = this.scmService.searchPullRequests(logContext, scmToken, query);
        return !allPullRequests.isEmpty();
    }

    /**
     * Replaces the Dockerfile at the given path with the supplied content on a dedicated branch
     * and opens one pull request for it. Returns true only when every step succeeds.
     */
    public boolean createPullRequestForContainerLabels(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers repoIdentifiers,
                                                       String projectToken, String dockerFilePath, String dockerFileContent) {
        String prUniqueIdentifier;

        try {
            // projectToken and dockerFilePath are joined with no separator before hashing, so each
            // project's Dockerfile maps to one stable branch, and a rerun replaces the earlier
            // pull request.
            prUniqueIdentifier = ChecksumCalculator.calculateMd5(projectToken + dockerFilePath);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate md5 hash for unique PR identifier: " + dockerFilePath, ex);
            // The fallback puts the raw path into the branch name; for docker/Dockerfile the
            // suffix becomes docker/Dockerfiledocker-label-default.
            prUniqueIdentifier = dockerFilePath + "docker-label-default";
        }

        String branchName = "mend/container-labels-" + prUniqueIdentifier;

        // Close open PR and delete container label branch if exists
        closeAllOpenPullRequestsAndDeleteBranch(logContext, scmToken, repoIdentifiers.withBranch(branchName));

        // Get last commit
        Commit lastCommit = this.scmService.getLastCommit(logContext, scmToken, repoIdentifiers);
        if (lastCommit == null) {
            logger.warn(logContext, "No last commit found - empty repo?");
            return false;
        }
        pauseBetweenApiCalls();

        // Create container label branch
        Branch branch = this.scmService.createBranch(logContext, scmToken, repoIdentifiers.withBranch(branchName), lastCommit.getId());
        if (branch == null) {
            logger.error(logContext, "Failed to create container label branch");
            return false;
        }
        pauseBetweenApiCalls();

        // update Dockerfile
        String encodedDockerPath = UriUtils.encodePath(dockerFilePath, "UTF-8");
        FileRequestParams requestParams = new FileRequestParams(repoIdentifiers.withBranch(branchName), encodedDockerPath);
        requestParams.setCommitMsg(CONTAINER_LABEL_COMMIT_MSG);
        requestParams.setContent(dockerFileContent);
        boolean success = this.scmService.updateFile(logContext, scmToken, requestParams);

        if (!success) {
            logger.error(logContext, "Failed to update Dockerfile from " + dockerFilePath);
            return false;
        }
        pauseBetweenApiCalls();

        // The raw, unencoded path goes into the title, so reviewers see it as written.
        String title = "Create container traceability labels for  " + dockerFilePath;
        PullRequest pullRequest = this.scmService.createPullRequest(logContext, scmToken, repoIdentifiers,
                branchName, repoIdentifiers.getBranchName(),
                title, MEND_CONTAINER_LABEL_PR_MARKDOWN);

        if (pullRequest == null) {
            logger.error(logContext, "Failed to create pull request for container traceability");
            return false;
        }
        return true;
    }

    /**
     * Unlike the other flows, a hashing failure aborts before any remote call. Failed file updates
     * are only logged, so the pull request is still opened with whichever files succeeded.
     */
    public boolean createPullRequestForSastRemediation(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers repoIdentifiers,
                                                       String branchIdentifierSeed, String title, String description,
                                                       Map<String, String> remediatedFiles) {
        String branchUniqueIdentifier;
        try {
            // The caller's seed alone names the branch, so the same seed always maps to the same
            // branch and replaces the pull request open on it.
            branchUniqueIdentifier = ChecksumCalculator.calculateMd5(branchIdentifierSeed);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate md5 hash for PR branch identifier seed: " + branchIdentifierSeed, ex);
            return false;
        }

        String branchName = "mend/sast-remediation-" + branchUniqueIdentifier;

        // Close open PR and delete remediation branch if exists
        closeAllOpenPullRequestsAndDeleteBranch(logContext, scmToken, repoIdentifiers.withBranch(branchName));

        // Get last commit
        Commit lastCommit = this.scmService.getLastCommit(logContext, scmToken, repoIdentifiers);
        if (lastCommit == null) {
            logger.warn(logContext, "No last commit found - empty repo?");
            return false;
        }
        pauseBetweenApiCalls();

        // Create SAST remediation branch
        Branch branch = this.scmService.createBranch(logContext, scmToken, repoIdentifiers.withBranch(branchName), lastCommit.getId());
        if (branch == null) {
            logger.error(logContext, "Failed to create SAST remediation branch");
            return false;
        }
        pauseBetweenApiCalls();

        // update remediated file(s)
        remediatedFiles.keySet().forEach(path -> {
            // One commit per map entry, keyed by repository path and made in the map's key
            // iteration order; an empty map still reaches the pull request call.
            FileRequestParams requestParams = new FileRequestParams(repoIdentifiers.withBranch(branchName), path);
            requestParams.setCommitMsg(SAST_REMEDIATION_COMMIT_MSG + path);
            requestParams.setContent(remediatedFiles.get(path));
            boolean success = this.scmService.updateFile(logContext, scmToken, requestParams);
            if (!success) {
                logger.error(logContext, "Failed to update file from " + path);
            }
            pauseBetweenApiCalls();
        });

        // create PR
        PullRequest pullRequest = this.scmService.createPullRequest(logContext, scmToken, repoIdentifiers,
                branchName, repoIdentifiers.getBranchName(),
                title, description);

        if (pullRequest == null) {
            logger.error(logContext, "Failed to create pull request for SAST remediation");
            return false;
        }

        // add security fix label to PR
        String labelName = config.getString("github.label.name.ws.pullrequest", "security fix");
        this.scmService.addLabels(logContext, scmToken, repoIdentifiers, pullRequest.getNumber(), List.of(labelName));

        return true;
    }

    //*** Private methods ***//

    private boolean updateRemediatedSourceFilesInBranch(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                                        List<BlastSourceFile> remediatedSourceFiles) {
        // Commits each file in list order, pausing after each; an empty list returns true without
        // any remote call.
        for (BlastSourceFile remediatedSourceFile : remediatedSourceFiles) {
            String filePath = remediatedSourceFile.getPath();
            String fileContent = remediatedSourceFile.getContent();

            if (remediatedSourceFile.isCompressed()) {
                // Compressed content is a zipped string that is unzipped and decoded as UTF-8
                // before it is committed; a null result fails the whole update.
                byte[] unzippedData = ZipUtils.readFromZippedString(fileContent, logger);
                if (unzippedData == null) {
                    logger.error(logContext, "Failed to unzip remediated source file: " + filePath);
                    return false;
                }

                fileContent = new String(unzippedData, StandardCharsets.UTF_8);
            }

            FileRequestParams requestParams = new FileRequestParams(scmRepoBranchIdentifiers, filePath);
            requestParams.setCommitMsg(BLAST_REMEDIATION_COMMIT_MSG + filePath);
            requestParams.setContent(fileContent);
            boolean success = this.scmService.updateFile(logContext, scmToken, requestParams);
            if (!success) {
                logger.error(logContext, "Failed to update remediated source file: " + filePath);
                return false;
            }

            pauseBetweenApiCalls();
        }

        return true;
    }

    /**
     * A null type throws NullPointerException from the switch; an unlisted type gets an empty
     * title.
     */
    private String getConfigurationPullRequestTitle(ScmApplicationType scmApplicationType) {
        switch (scmApplicationType) {
            case LORLERIX_FOR_GITHUB_ENTERPRISE:
                return LORLERIX_FOR_GITHUB_ENTERPRISE_PR_TITLE;
            case LORLERIX_FOR_GITHUB_COM:
                return LORLERIX_FOR_GITHUB_COM_PR_TITLE;
            case LORLERIX_BOLT_FOR_GITHUB:
                return LORLERIX_BOLT_FOR_GITHUB_PR_TITLE;
            case LORLERIX_FOR_GITLAB_SERVER:
                return LORLERIX_FOR_GITLAB_SERVER_PR_TITLE;
            case LORLERIX_FOR_BITBUCKET:
                return LORLERIX_FOR_BITBUCKET_SERVER_PR_TITLE;
            case LORLERIX_FOR_BITBUCKET_CLOUD:
                return LORLERIX_FOR_BITBUCKET_CLOUD_PR_TITLE;
            case LORLERIX_FOR_AZURE_REPOS:
                return LORLERIX_FOR_AZURE_REPOS_PR_TITLE;
            default:
                return "";
        }
    }

    /**
     * Asks the service for the initial configuration content for this repository and user, then
     * creates the file under the configured name. The commit id is null on the direct-push path
     * and the new branch's commit on the onboarding path. The createFile result is ignored, so
     * neither caller learns of a failure here.
     */
    private void createRepoConfigFile(LogContext logContext, String scmToken, String commitId, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                      boolean isExistingUser, String repoConfigFileName, OrganizationEntitlement entitlement) {
        String fileContent = this.scmService.getInitialRepoConfigurationFile(logContext, scmToken, scmRepoBranchIdentifiers, isExistingUser, entitlement);
        FileRequestParams requestParams = new FileRequestParams(scmRepoBranchIdentifiers, repoConfigFileName);
        requestParams.setCommitId(commitId);
        requestParams.setCommitMsg(WS_ADD_CONFIGURATION_FILE_COMMIT_MSG.replace(LORLERIX_CONFIG_FILE_NAME_PLACEHOLDER, repoConfigFileName));
        requestParams.setContent(fileContent);
        this.scmService.createFile(logContext, scmToken, requestParams);
    }

    /**
     * Starts from the body for the type, which is empty for an unlisted type, then may append a
     * hidden block.
     */
    private String getConfigurationPullRequestMarkdown(ScmApplicationType scmApplicationType, String installationId) {
        StringBuilder markdown = new StringBuilder();

        switch (scmApplicationType) {
            case LORLERIX_FOR_GITHUB_ENTERPRISE:
                markdown.append(LORLERIX_FOR_GITHUB_ENTERPRISE_PR_MARKDOWN);
                break;
            case LORLERIX_FOR_GITHUB_COM:
                markdown.append(LORLERIX_FOR_GITHUB_COM_PR_MARKDOWN);
                break;
            case LORLERIX_BOLT_FOR_GITHUB:
                markdown.append(LORLERIX_BOLT_FOR_GITHUB_PR_MARKDOWN);
                break;
            case LORLERIX_FOR_GITLAB_SERVER:
                markdown.append(LORLERIX_FOR_GITLAB_SERVER_PR_MARKDOWN);
                break;
            case LORLERIX_FOR_BITBUCKET:
                markdown.append(LORLERIX_FOR_BITBUCKET_SERVER_PR_MARKDOWN);
                break;
            case LORLERIX_FOR_BITBUCKET_CLOUD:
                markdown.append(LORLERIX_FOR_BITBUCKET_CLOUD_PR_MARKDOWN);
                break;
            case LORLERIX_FOR_AZURE_REPOS:
                markdown.append(LORLERIX_FOR_AZURE_REPOS_PR_MARKDOWN);
                break;
            default:
                break;
        }

        // Add installationId in case exists
        if (installationId != null &&
                !scmApplicationType.equals(ScmApplicationType.LORLERIX_FOR_BITBUCKET_CLOUD)) {
            // The id sits inside an HTML comment, so it is hidden when the body is rendered; for
            // id 12345 the tail is <!-- <LORLERIX>{ "installationId": "12345"}</LORLERIX> -->. The
            // block is skipped when the id is null or the type is LORLERIX_FOR_BITBUCKET_CLOUD.
            markdown.append("<!-- <LORLERIX>");
            markdown.append("{ \"installationId\": \"");
            markdown.append(installationId);
            markdown.append("\"}");
            markdown.append("</LORLERIX> -->");
        }

        return markdown.toString();
    }

    /**
     * Sleeps for the configured milliseconds; an interruption or other error is logged as a
     * warning and the caller carries on.
     */
    private void pauseBetweenApiCalls() {
        try {
            Thread.sleep(this.pauseBetweenApiCalls);
        } catch (Exception ex) {
            logger.warn("pauseBetweenApiCalls (" + pauseBetweenApiCalls + "ms) failed!", ex);
        }
    }
}
