/*
 * Processes a webhook event reporting that repositories were added to or removed from an existing
 * app installation. shouldHandleEvent validates the account, the installation's registration and
 * its environment, then looks up the organization. It also stores the installation properties,
 * environment properties, access token and global settings in fields, and filters the added
 * repositories. handleEvent relies on those fields, so it must run on the same instance after
 * shouldHandleEvent has returned true. For each removed repository it deletes the matching product
 * or project data. Each added repository is initialized, given a SAST scan per base branch, and
 * then an SCA scan if the organization allows it.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.OrganizationManager;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class ModifiedRepoInstallEvent extends ScannableEvent {

    /**
     * Passed as the request origin argument to projectManager.performRepositoryScan when the batch
     * SCA path is taken.
     */
    private static final String REQUEST_ORIGIN = "bolt-4-github-scanner";
    /**
     * Used only in ghNewRepoActions to initialize each added repository; this is separate from the
     * orgManager used for entitlement and SCA checks.
     */
    private OrganizationManager organizationMgr;

    /**
     * Set by shouldHandleEvent and read throughout handleEvent and the SAST scan; it is null until
     * shouldHandleEvent has passed its registration check.
     */
    private GitHubAppInstallationProperties intProperties;
    private WssEnvProperties envProp;
    private SastManager sastManager;
    /**
     * Global settings for the owner, stored by shouldHandleEvent; the repository filter and every
     * SAST scan use this value, not the copy fetched again per repository.
     */
    private GlobalSettings globalSettings;
    /**
     * Installation token obtained in shouldHandleEvent and reused by handleEvent for SAST scans,
     * check runs and SCA scans.
     */
    private String ghAccessToken;

    /**
     * Builds its own OrganizationManager and SastManager from the container and sets the inherited
     * config field.
     */
    public ModifiedRepoInstallEvent(IocContainer ioc) {
        super(ioc);
        organizationMgr = new OrganizationManager(ioc);
        config = ioc.get(ConfigurationMgr.class);
        sastManager = new SastManager(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        logContext.setAction("modified");
        logger.info(logContext, "Start handling modified repository installation event");
        ModifyRepoInstallPayload modifiedRepoPayload = (ModifyRepoInstallPayload) payload;
        Account account = modifiedRepoPayload.getAccount();

        // Without an account id the organization lookup below cannot be done, so the event is
        // rejected early.
        if (account == null || account.getId() == null) {
            logger.error(logContext, "account is empty - modified installation event ignored");
            return false;
        }
        logContext.setOwner(account.getName());
        String installId = modifiedRepoPayload.getInstallation().getId();
        logContext.setInstallationId(installId);
        intProperties = getAppInstProp(installId);
        // Installations that are unknown or still registering are skipped, so handleEvent always
        // sees intProperties with status SUCCESS.
        if (intProperties == null || !RegistrationStatus.SUCCESS.equals(intProperties.getRegistrationStatus())) {
            logger.info(logContext, "Installation not exist or registration process not ended " + installId);
            return false;
        }
        envProp = getWsEnvProp(installId);
        if (envProp == null) {
            logger.error(logContext, "getWsEnvProp returned null");
            return false;
        }
        String wssAccessToken = envProp.getWssAccessToken();
        String wssUrl = envProp.getEnvironmentUrl();

        // The organization is resolved through the environment's own URL and token by the GitHub
        // account id; a null result means the account is not linked.
        Organization org =
                wsOrgService.getOrgByScmAccountId(logContext, wssUrl, wssAccessToken, account.getId());

        if (org == null) {
            logger.error(
                    logContext,
                    "Unable to identify domain by gh account id: "
                            + account.getId()
                            + " attribute, modified installation event ignored");
            return false;
        }

        logContext.setOrg(org.getName());
        ghAccessToken = getAccessToken(logContext, installId, intProperties.getGitHubAppId(), intProperties.getSecretName());

        ScmOwnerIdentifiers scmOwnerIdentifiers = modifiedRepoPayload.getScmOwnerIdentifiers();
        // A single settings read supplies both the global settings kept for later and the flag
        // that can stop processing for every repository except the configuration one.
        IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext, ghAccessToken, scmOwnerIdentifiers);
        globalSettings = integrationSettings.getGlobalSettings();
        boolean shouldStopWorkFlow = integrationSettings.shouldStopWorkFlow();

        List<Repository> addedRepos = modifiedRepoPayload.getAddedRepos();
        // The filter below runs in place on the list returned by getAddedRepos, and handleEvent
        // reads getAddedRepos again. Checks are made in order: the configuration repository is
        // always kept, then the stop flag drops every other repository, then
        // shouldIgnoreRepository decides. Example: with added repos [config, a, b] and the stop
        // flag set, only config remains.
        if (!addedRepos.isEmpty()) {
            addedRepos.removeIf(
                    (repository) -> {
                        // the configuration repository is always kept
                        if (configurationRepoName.equals(repository.getName())) {
                            return false;
                        }
                        if (shouldStopWorkFlow) {
                            return true;
                        }
                        return shouldIgnoreRepository(logContext, account.getName(), repository, globalSettings);
                    });
        }

        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        logger.info(logContext, "Start handling modified repository installation event");
        logContext.setAction("modified");
        ModifyRepoInstallPayload modifiedRepoPayload = (ModifyRepoInstallPayload) payload;
        Account account = modifiedRepoPayload.getAccount();
        String installId = modifiedRepoPayload.getInstallation().getId();
        // These reads assume shouldHandleEvent already filled envProp and intProperties for this
        // event.
        String wssUrl = envProp.getEnvironmentUrl();
        String environmentId = envProp.getEnvironmentId();
        String wssAdminEmail = intProperties.getWsAdminEmail();
        // A blank admin email falls back to the email of the user who registered the installation.
        wssAdminEmail =
                StringUtils.isNotBlank(wssAdminEmail) ? wssAdminEmail : intProperties.getRegistrationUserEmail();
        String wssAccessToken = envProp.getWssAccessToken();
        // This user key authorizes every product and project call below.
        String wsUserKey = wsUserService.getUserKeys(logContext, wssUrl, wssAccessToken, wssAdminEmail);
        // Passed through to product deletion, repository initialization and both scan paths.
        boolean isExistingUser = intProperties.getRegistrationType() == RegistrationType.EXISTING_WS_ORG;

        for (Repository repo : modifiedRepoPayload.getRemovedRepos()) {
            logContext.setRepo(repo.getName());
            // Removing the configuration repository deletes no products. Instead it clears the
            // owner's global and repository settings caches, the repository cache and the cached
            // lorlerix.config contents, so later events read fresh settings.
            if (configurationRepoName.equals(repo.getName())) {
                logger.info(logContext, "Ignoring Mend configuration repository un-installation event");
                scmService.clearGlobalSettingsCache(logContext, ScmOwnerIdentifiers.fromAccount(account));
                scmService.clearRepoSettingsCache(logContext, ScmOwnerIdentifiers.fromAccount(account));
                scmService.clearRepoCache(logContext, ScmOwnerIdentifiers.fromAccount(account).withRepoName(repo.getName()));
                scmService.clearFileContentsCache(logContext, ScmRepoBranchIdentifiers.fromRepo(repo, account), "lorlerix.config");
                continue;
            }
            Product product = wsProductService.getProductByRepoId(logContext, wssUrl, wsUserKey, repo.getId());
            // When a product is linked to the repository id, its project attributes are deleted
            // before the product itself.
            if (product != null) {
                String prodToken = product.getToken();
                wsProjectService.deleteProductProjectsAttributes(logContext, wssUrl, wsUserKey, prodToken);
                wsProductService.deleteProduct(
                        logContext,
                        wssUrl,
                        wsUserKey,
                        intProperties.getWsOrgToken(),
                        prodToken,
                        isExistingUser);
            } else {
                // With no product, only the project attribute tied to the repository id is
                // removed, along with the installation's push limits.
                wsProjectService.deleteProjectAttributeByRepositoryId(
                        logContext, wssUrl, wsUserKey, repo.getId());
                deletePushLimits(logContext, installId);
                logger.info(
                        logContext,
                        "Unable to identify product by gh repo id "
                                + repo.getId()
                                + " attribute, product deletion event is ignored");
            }
        }

        List<Repository> addedRepos = modifiedRepoPayload.getAddedRepos();

        if (!addedRepos.isEmpty()) {
            // The entitlement is fetched once and shared by the initialization of every added
            // repository.
            OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey, "", intProperties.getWsOrgToken());
            List<Repository> reposToScan = new ArrayList<>();
            for (Repository repo : addedRepos) {
                logContext.setRepo(repo.getName());
                // Only repositories whose initialization returned at least one repository go on to
                // scanning; others are dropped silently.
                boolean isSuccess =
                        ghNewRepoActions(logContext, installId, account, repo, isExistingUser, entitlement);
                if (isSuccess) {
                    reposToScan.add(repo);
                }
            }

            // All SAST scans are started before the SCA decision, and they do not depend on
            // scanSca.
            for (Repository repository : reposToScan) {
                performRepositorySastScan(logContext, repository, account, installId, ghAccessToken);
            }

            // The SCA step below is skipped entirely unless the organization is enabled for SCA
            // scanning.
            boolean scanSca = orgManager.isScanSca(logContext, wssUrl, wssAccessToken, wsUserKey, intProperties.getWsOrgToken());

            if (scanSca) {
                LorleRixIdentifiersParameters wsIdParams = LorleRixIdentifiersParameters.allIntegrationsBasic(installId);
                LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, wsIdParams);
                // The flag selects the SCA path. When it is false, one batch call covers all
                // reposToScan. When it is true, each repository gets its own onboarding scan,
                // numbered from 1: for three repositories the counters are 1, 2 and 3.
                if (!newScaScanLogicEnabled) {
                    projectManager.performRepositoryScan(logContext, wssUrl, wsUserKey, environmentId,
                        intProperties.getWsOrgToken(), intProperties.getRegistrationUserEmail(), account,
                        ghAccessToken, installId, reposToScan, REQUEST_ORIGIN, intProperties.getGitHubAppId(),
                        intProperties.getSecretName(), null, null,
                        isExistingUser, null, null, wssAccessToken, wsIdentifiers);
                } else {
                    int counter = 0;
                    for (Repository repository : reposToScan) {
                        counter++;
                        performRepositoryOnboardingScan(logContext, wsIdentifiers, account, repository, ghAccessToken, installId,
                                wsIdentifiers.getScmAppId(), wsIdentifiers.getScmSecretName(), isExistingUser, counter);
                    }
                }
            }
        }
    }

    /**
     * Fills in the account, clone URL and default branch on the repository, then loads the
     * repository settings. It runs a SAST scan and creates a check run for each configured base
     * branch. It returns early without scanning when the account URL or the repository settings
     * are missing.
     */
    private void performRepositorySastScan(ScmLogContext logContext, Repository repository, Account account,
                                           String ghInstallId, String ghToken) {
        repository.setAccount(account);

        if (account.getHtmlUrl() == null) {
            logger.error(logContext, "Unable to get account URL");
            return;
        }

        // The clone URL is built from the account's web URL and the repository name; for a
        // repository named svc it ends in /svc.git.
        String cloneUrl = account.getHtmlUrl() + "/" + repository.getName() + ".git";
        repository.setCloneUrl(cloneUrl);

        String defaultBranch = scmService.getDefaultBranch(logContext, ghToken, repository.getFullName());
        repository.setDefaultBranch(defaultBranch);

        // The identifiers carry the default branch. Each base branch overrides it only for the
        // last-commit lookup, while the scan and the check run receive these default-branch
        // identifiers.
        ScmRepoBranchIdentifiers scmRepoIdentifiers = ScmRepoIdentifiers.fromRepo(ghInstallId, repository).withBranch(defaultBranch);
        String ghAppId = intProperties.getGitHubAppId();
        String secretName = intProperties.getSecretName();
        boolean isExistingUser = intProperties.getRegistrationType() == RegistrationType.EXISTING_WS_ORG;

        IntegrationSettings settings =
                configManager.getIntegrationSettings(logContext, ghToken, scmRepoIdentifiers);

        RepositorySettings repoWsConf = settings.getRepositorySettings();
        if (repoWsConf == null) {
            logger.error(logContext, "Unable to get repository settings");
            return;
        }

        if (repoWsConf.isSastEnabled(repository, settings.getGlobalSettings())) {
            // Base branches default to the default branch alone; a non-empty base branch list in
            // the SAST settings replaces it.
            List<String> baseBranches = List.of(defaultBranch);
            if (ObjectUtils.isNotEmpty(repoWsConf.getSASTSettings().getBaseBranches())) {
                baseBranches = repoWsConf.getSASTSettings().getBaseBranches();
            }

            baseBranches.forEach(baseBranch -> {
                Commit commit = scmService.getLastCommit(logContext, ghToken, scmRepoIdentifiers.withBranch(baseBranch));

                String customProductName = getCustomProductName(logContext, scmRepoIdentifiers, repository, globalSettings, ghToken);
                // When no last commit is found, the scan and check run get empty strings for the
                // commit id and URL.
                String commitId = commit != null ? commit.getId() : "";
                String commitUrl = commit != null ? commit.getUrl() : "";

                // The same branch is passed as both the branch and the base branch, and the
                // changed-file list is empty.
                SastCheckRunType checkRunType =
                        performSastScan(
                                logContext,
                                intProperties,
                                repoWsConf,
                                globalSettings,
                                sastManager,
                                ghToken,
                                ghInstallId,
                                repository,
                                scmRepoIdentifiers,
                                commitId,
                                baseBranch,
                                baseBranch,
                                commitUrl,
                                List.of(),
                                customProductName,
                                null);

                CheckRunExtraData data = new CheckRunExtraData();
                data.setBranchName(baseBranch);
                data.setBaseBranchName(baseBranch);

                // The check run is created with the scan result type and extra data naming the
                // branch.
                CheckRun checkRun =
                        scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, checkRunType, data);

                // Only an in-progress result queues a follow-up message, sent with the configured
                // visibility delays.
                if (checkRunType == SastCheckRunType.IN_PROGRESS) {
                    projectManager.createCheckRunCreatedMsg(
                            logContext,
                            checkRun,
                            scmRepoIdentifiers,
                            commitId,
                            ghAppId,
                            ghInstallId,
                            secretName,
                            isExistingUser,
                            data,
                            checkRunType,
                            messageVisibilityDelayInSeconds,
                            prevCheckrunMessageVisibilityDelayInSeconds);
                }
            });
        }
    }

    /**
     * Returns true only when all three identifiers are non-blank and initializeRepo returns a
     * non-empty list; otherwise it logs the problem and returns false.
     */
    private boolean ghNewRepoActions(
            ScmLogContext logContext,
            String installationId,
            Account account,
            Repository repository,
            boolean isExistingUser,
            OrganizationEntitlement entitlement) {
        boolean shouldScan = false;
        if (StringUtils.isNotBlanks(installationId, account.getName(), repository.getName())) {
            // Properties and a token are fetched again for each repository, rather than taken from
            // the fields set in shouldHandleEvent.
            GitHubAppInstallationProperties properties = getAppInstProp(installationId);
            String ghAppId = properties.getGitHubAppId();
            String secretName = properties.getSecretName();
            String ghToken = getAccessToken(logContext, installationId, ghAppId, secretName);
            // The application type comes from the app id and is passed to repository
            // initialization.
            ScmApplicationType scmApplicationType = getScmApplicationType(ghAppId);

            // Initializes a single-element list, so the result has at most that one repository
            // when initialization succeeds.
            List<Repository> reposToScan =
                    organizationMgr.initializeRepo(
                            logContext, account, Arrays.asList(repository), ghToken, properties.getRegistrationUserEmail(), scmApplicationType,
                            isExistingUser, entitlement);
            shouldScan = !reposToScan.isEmpty();
        } else {
            logger.error(logContext, "Unable to create a label & Mend conf file for a new repo in an existing installation, installation id, account name or repo name is empty");
        }
        return shouldScan;
    }

    /**
     * Delegates to scmService with the app id and secret name, so the token is always issued for
     * the given installation.
     */
    private String getAccessToken(LogContext logContext, String installationId, String ghAppId, String secretName) {
        return scmService.getInstallationAccessToken(logContext, installationId, ghAppId, secretName);
    }
}
