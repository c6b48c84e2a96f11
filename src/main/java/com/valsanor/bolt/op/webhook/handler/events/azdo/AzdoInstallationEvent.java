/*
 * Onboards repositories when an Azure DevOps installation is created. shouldHandleEvent validates
 * the account and loads the LorleRix identifiers. It then attaches the app to the LorleRix
 * organization, obtains an access token, and filters the payload's repository list in place.
 * handleEvent creates webhooks and, depending on their result and a config flag, onboards each
 * remaining repository. For each one it creates a LorleRix project for the default branch, opens a
 * check run, starts a scan, and marks the check run in progress. The account's entity-sync entry
 * is removed on each rejection after the account check and at the end of handleEvent.
 */
package com.valsanor.bolt.op.webhook.handler.events.azdo;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.MandatoryScanParams;
import com.valsanor.bolt.model.ws.OptionalScanParams;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.EntitySyncService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Handles a new Azure DevOps installation. shouldHandleEvent sets lorleRixIdentifiers and
 * scmAccessToken, and filters the payload's repository list in place. handleEvent depends on all
 * three, so both must run on the same instance, in that order.
 */
public class AzdoInstallationEvent extends ScmEventImpl {
    /**
     * Set as the request origin on scan requests built by the older scan path.
     */
    private static final String REQUEST_ORIGIN = "bolt-4-azure-repos-scanner";
    public static final String SKIP_REPO_ONBOARDING_ON_WEBHOOK_CREATION_FAIL_KEY = "bolt.skip.repo.onboarding.on.webhook.creation.fail";
    /**
     * With the default true, a webhook creation failure skips initial repository onboarding.
     * Setting the config key to false onboards repositories anyway.
     */
    public static final boolean SKIP_REPO_ONBOARDING_ON_WEBHOOK_CREATION_FAIL_DEFAULT_VALUE = true;

    private LorleRixIdentifiers lorleRixIdentifiers;
    /**
     * Access token fetched in shouldHandleEvent. handleEvent and its helpers use it for webhooks,
     * settings, repository lookups, commits and check runs.
     */
    private String scmAccessToken;
    private EntitySyncService entitySyncService;
    private boolean skipRepoOnboardingOnWebhookCreationFail;

    public AzdoInstallationEvent(IocContainer ioc) {
        super(ioc);
        entitySyncService = ioc.get(EntitySyncService.class);
        skipRepoOnboardingOnWebhookCreationFail = config.getBoolean(SKIP_REPO_ONBOARDING_ON_WEBHOOK_CREATION_FAIL_KEY,
                SKIP_REPO_ONBOARDING_ON_WEBHOOK_CREATION_FAIL_DEFAULT_VALUE);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        logger.info(logContext, "Start handling installation event");
        logContext.setAction("created");
        InstallationPayload installationPayload = (InstallationPayload) payload;

        Account account = installationPayload.getAccount();

        // Rejected before any lookup. With no account id, there is no entity-sync entry to remove
        // here.
        if (account == null || account.getId() == null) {
            logger.error(logContext, "account is empty - installation event ignored");
            return false;
        }
        logContext.setOwner(account.getName());
        String collectionId = installationPayload.getInstallation().getId();
        logContext.setInstallationId(collectionId);
        String accountId = account.getId();
        String integrationId = installationPayload.getExtraData();

        lorleRixIdentifiers = wsIdentifiersService
                .getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.azdoByIntegrationId(integrationId));

        // This and each later rejection remove the account's entity-sync entry, matching what
        // handleEvent does after onboarding.
        if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
            logger.error(logContext, "Failed to get Mend identifiers");
            removeProjectFromEntitySync(logContext, accountId);
            return false;
        }

        String wssUrl = lorleRixIdentifiers.getWssUrl();
        String wsUserKey = lorleRixIdentifiers.getUserKey();
        String wsOrgToken = lorleRixIdentifiers.getOrgToken();
        // Org token "abc", account "42" and collection "c1" give "abc_42" and "abc_c1".
        String uniqueAccountId = wsOrgToken + "_" + accountId;
        String uniqueInstallationId = wsOrgToken + "_" + collectionId;

        // Attach application created event to LorleRix organization
        Organization org = wsOrgService.attachAppToWsOrg(logContext, wssUrl, wsUserKey, wsOrgToken, uniqueAccountId,
                account.getName(), uniqueInstallationId);
        // A null organization means attaching the app failed, so the event is rejected.
        if (org == null) {
            removeProjectFromEntitySync(logContext, accountId);
            return false;
        }
        logContext.setOrg(org.getName());

        scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, lorleRixIdentifiers.getOrgToken());
        if (StringUtils.isBlankOrWhitespace(scmAccessToken)) {
            logger.error(logContext, "Failed to get the PAT - installation event ignored");
            removeProjectFromEntitySync(logContext, accountId);
            return false;
        }
        validateRateLimit(logContext, scmAccessToken, collectionId);

        ScmOwnerIdentifiers scmOwnerIdentifiers = installationPayload.getScmOwnerIdentifiers();
        IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext, scmAccessToken, scmOwnerIdentifiers);

        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
        boolean shouldStopWorkFlow = integrationSettings.shouldStopWorkFlow();

        List<Repository> addedRepos = installationPayload.getRepositories();
        if (!addedRepos.isEmpty()) {
            // Filters the payload's own list, so handleEvent sees only the kept repositories. The
            // configuration repository is always kept. When settings say to stop the workflow,
            // every other repository is dropped. Otherwise shouldIgnoreRepository decides for each
            // repository.
            addedRepos.removeIf(repository -> {
                if (configurationRepoName.equals(repository.getName())) {
                    return false;
                }

                if (shouldStopWorkFlow) {
                    return true;
                }

                return shouldIgnoreRepository(logContext, account, repository, globalSettings);
            });
        }
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        InstallationPayload installationPayload = (InstallationPayload) payload;
        Account account = installationPayload.getAccount();
        String collectionId = installationPayload.getInstallation().getId();

        // 1. Try to create webhooks
        boolean webhooksCreated = scmService
                .createWebhooks(logContext, scmAccessToken, installationPayload.getScmOwnerIdentifiers());

        // Continue onboarding repo only when webhook is created.
        // But if skipRepoOnboardingOnWebhookCreationFail is false, onboard repo anyway.
        if (!webhooksCreated && skipRepoOnboardingOnWebhookCreationFail) {
            logger.warn(logContext, "All webhooks failed to create, skipping initial repo onboarding");
        } else {
            // 2. Create WS Project, Scan and Check-Run
            List<Repository> addedRepos = installationPayload.getRepositories();
            addRepositories(logContext, collectionId, account, addedRepos);
        }
        // Runs whether or not onboarding was skipped.
        removeProjectFromEntitySync(logContext, account.getId());
    }

    private void addRepositories(ScmLogContext logContext, String collectionId, Account account,
                                 List<Repository> addedRepos) {
        if (!addedRepos.isEmpty()) {
            // A 1-based position, so the first repository is 1. scanRepo uses it to tell
            // repositories apart in logs.
            int numberOfRepositories = 0;
            for (Repository repo : addedRepos) {
                logContext.setRepo(repo.getName());
                numberOfRepositories++;
                initializeRepo(logContext, collectionId, account, repo, numberOfRepositories);
            }
        }
    }

    private void initializeRepo(ScmLogContext logContext, String collectionId, Account account, Repository repository,
                                int numberOfRepositories) {
        // If the collection id, account name or repository name is blank, the repository is not
        // onboarded and only an error is logged.
        if (StringUtils.isNotBlanks(collectionId, account.getName(), repository.getName())) {
            // Initializes one repository at a time, wrapped in a single-element list. An empty
            // result means the repository is not to be scanned.
            List<Repository> reposToScan = orgManager.initializeRepo(logContext, account,
                    Arrays.asList(repository), scmAccessToken, null, ScmApplicationType.LORLERIX_FOR_AZURE_REPOS, collectionId, true);
            if (!reposToScan.isEmpty()) {
                // Fetches the repository from the API, because scanRepo needs its default branch,
                // clone URL, id and account, not just the name from the payload.
                Repository repoFromApi = scmService
                        .getRepository(logContext, scmAccessToken, new ScmRepoIdentifiers(collectionId, account.getName(), repository.getName()));
                scanRepo(logContext, collectionId, repoFromApi, numberOfRepositories);
            }
        } else {
            logger.error(logContext,
                    "Unable to create a label & Mend conf file for a new repo in an existing installation, installation id, account name or repo name is empty");
        }
    }

    protected void scanRepo(ScmLogContext logContext, String collectionId, Repository scmRepo, int numberOfRepositories) {
        ScmLogContext tmpLogContext;
        // From the second repository on, a copied log context gets the repository name and a
        // position suffix. For example, context "ctx" with the third repository logs as "ctx_3",
        // and the shared context is left unchanged.
        if (numberOfRepositories > 1) {
            ScmLogContext lg = new ScmLogContext(logContext);
            lg.setRepo(scmRepo.getName());
            lg.setLogContext(logContext.getLogContext() + "_" + numberOfRepositories);
            tmpLogContext = lg;
        } else {
            tmpLogContext = logContext;
        }

        String wsOrgToken = lorleRixIdentifiers.getOrgToken();
        String uniqueAccountId = wsOrgToken + "_" + scmRepo.getAccount().getId();
        String uniqueInstallationId = wsOrgToken + "_" + collectionId;
        String scmRepoName = scmRepo.getName();
        String scmRepoOwner = scmRepo.getAccount().getName();
        String scmDefaultBranch = scmRepo.getDefaultBranch();
        String scmRepoId = scmRepo.getId();
        String cloneUrl = scmRepo.getCloneUrl();
        String sysAdminUserKey = lorleRixIdentifiers.getSysAdminUserKey();

        // A blank default branch falls back to "main" for project creation, the commit lookup and
        // scanning.
        if (StringUtils.isBlankOrWhitespace(scmDefaultBranch)) {
            scmDefaultBranch = "main";
        }

        ScmRepoIdentifiers scmRepoIdentifiers = ScmRepoIdentifiers.fromRepo(collectionId, scmRepo);
        IntegrationSettings settings = configManager
                .getIntegrationSettings(tmpLogContext, scmAccessToken, scmRepoIdentifiers);
        RepositorySettings repoWsConf = settings.getRepositorySettings();

        // The default branch is passed as both arguments. A false result skips project creation
        // and scanning and only logs a warning.
        boolean shouldCreateWsProjectForBranch = repoWsConf.getScanSettings().shouldCreateWsProjectForBranch(scmDefaultBranch,
                scmDefaultBranch);
        String wssUrl = lorleRixIdentifiers.getWssUrl();
        String wsUserKey = lorleRixIdentifiers.getUserKey();
        String wsUserEmail = lorleRixIdentifiers.getAdminEmail();
        if (shouldCreateWsProjectForBranch) {
            // Create a project for the branch if the default branch is in base branches list
            Project wsProject = projectManager.createWsProject(tmpLogContext, wssUrl, wsUserEmail, wsUserKey, scmRepo, uniqueInstallationId,
                    wsOrgToken, wsOrgToken, uniqueAccountId, scmRepoOwner, null, scmDefaultBranch, repoWsConf);

            // Without a project id, nothing further can be scanned or linked, so this repository
            // stops here.
            if (wsProject == null || wsProject.getId() == null) {
                logger.error(tmpLogContext, "Failed to create project: " + scmRepo.getName());
                return;
            }

            String scmRequesterEmail = lorleRixIdentifiers.getAdminEmail();
            Commit commit = scmService.getLastCommit(tmpLogContext, scmAccessToken, scmRepoIdentifiers.withBranch(scmDefaultBranch));

            // A repository with no commit on the default branch keeps its new project but gets no
            // check run or scan.
            if (commit == null) {
                logger.warn(tmpLogContext, "Repository: " + scmRepo.getName() + " don't have commit to scan on");
                return;
            }

            String scmCommitId = commit.getId();
            String secretName;

            try {
                // The SHA-1 checksum of the org token is sent as the scan's secret name. If the
                // calculation fails, the scan is abandoned after the project was created.
                secretName = ChecksumCalculator.calculateSha1(wsOrgToken);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to calculate Mend org hash");
                return;
            }

            // Create a check-run
            CheckRun checkRun = createCheckRun(tmpLogContext, scmAccessToken, scmRepoIdentifiers, scmCommitId,
                    lorleRixIdentifiers.getWssEnvId(), collectionId, wsOrgToken, repoWsConf);

            // Stays empty when check run creation returns null. Both scan paths still receive it.
            String checkRunId = "";

            if (checkRun != null) {
                checkRunId = checkRun.getId();
            }

            boolean success = false;

            // The inherited newScaScanLogicEnabled flag chooses the path. The older path builds
            // and fills a scan request field by field. The newer path passes everything to
            // createScaScan.
            if (!newScaScanLogicEnabled) {
                ConnectorSourceControlScanRequestParams request = scanManager.createScanRequest(tmpLogContext, wssUrl,
                        wsUserKey, wsUserKey, uniqueAccountId, scmDefaultBranch, scmRepoId, cloneUrl, false, null, sysAdminUserKey,
                        scmRepo.getExternalUrl());

                // A null request leaves success false, so the check run is not moved to in
                // progress.
                if (request != null) {
                    success = true;
                    // Scan the repo
                    request.setRequestOrigin(REQUEST_ORIGIN);
                    request.setProjectToken(wsProject.getToken());
                    request.setCommitId(scmCommitId);
                    request.setRepository(scmRepoName);
                    request.setInstallationId(uniqueInstallationId);
                    request.setCommitUrl(commit.getUrl());
                    request.setUserEmail(scmRequesterEmail);
                    request.setRequesterEmail(scmRequesterEmail);
                    request.setCloneSubmodules(repoWsConf.getScanSettings().isCloneSubmodules());
                    request.setCheckRunId(checkRunId);
                    request.setOwner(scmRepoOwner);
                    request.setSecretName(secretName);
                    // The collection name is fetched per repository from the org token and
                    // collection id.
                    request.setCollectionName(scmService.getCollection(logContext, wsOrgToken, collectionId));
                    scanManager.setScannerSettings(tmpLogContext, request, repoWsConf);
                    scanManager.scanRequest(tmpLogContext, wssUrl, wsUserKey, lorleRixIdentifiers.getSetupOrgToken(), request);
                }
            } else {
                success = scanManager.createScaScan(logContext, lorleRixIdentifiers, repoWsConf,
                        new MandatoryScanParams(true, wsProject, scmRepoName, scmRepoOwner, scmDefaultBranch, scmRepo.getExternalUrl(),
                                cloneUrl, scmCommitId, commit.getUrl(), null, uniqueInstallationId),
                        OptionalScanParams.builder().checkRunId(checkRunId).build());
            }

            // The check run is marked in progress only when a scan was started. setBaseBranch
            // receives true here, since this block runs only when shouldCreateWsProjectForBranch
            // is true.
            if (success) {
                CheckRunExtraData data = new CheckRunExtraData(ScmApplicationType.LORLERIX_FOR_AZURE_REPOS);
                data.setBaseBranch(shouldCreateWsProjectForBranch);
                data.setProjectToken(wsProject.getToken());
                scmService.updateCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf, scmCommitId, checkRunId,
                        VulnerabilityCheckRunType.IN_PROGRESS, data);
            }
        } else {
            logger.warn(tmpLogContext, "Default branch is not in base branches list for repo: " + scmRepo.getName());
        }
    }

    /**
     * Entries are keyed by the account id, as in the calls from shouldHandleEvent and handleEvent.
     */
    private void removeProjectFromEntitySync(LogContext logContext, String projectId) {
        entitySyncService.remove(logContext, EntitySyncService.EntityType.AZDO_PROJECT, projectId);
    }
}
