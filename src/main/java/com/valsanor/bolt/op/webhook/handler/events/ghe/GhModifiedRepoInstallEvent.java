/*
 * Handles a GitHub event in which repositories were added to or removed from an app installation,
 * in two steps that must run in order. shouldHandleEvent checks the account, gets an installation
 * token, resolves the Mend identifiers and global settings, and trims the payload's
 * added-repository list in place. handleEvent then reads the identifiers and token that the first
 * step stored in fields. For removed repositories it deletes product or project attributes, or
 * clears caches for the configuration repository. For each added repository it initializes it,
 * then starts SAST and SCA scans.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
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
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Keeps per-event state in mutable fields, so one instance holds the results of one event between
 * the check step and the handling step.
 */
public class GhModifiedRepoInstallEvent extends GhScannableEvent {

    /**
     * Configuration key read in the constructor; the related environment variable name and a
     * default of false go along with it.
     */
    private static final String MEND_ENTITY_CLEANUP_ENABLED_NAME = "mend.entity.cleanup.enabled";
    private static final String MEND_ENTITY_CLEANUP_ENABLED_ENV_VAR_NAME = "MEND_ENTITY_CLEANUP_ENABLED";
    private static final boolean MEND_ENTITY_CLEANUP_ENABLED_DEFAULT_VALUE = false;

    private static final String REQUEST_ORIGIN = "bolt-4-op-github-scanner";

	/**
	 * Set by shouldHandleEvent; handleEvent and the SAST scan read it without a null check, so
	 * they depend on a prior successful check.
	 */
	private LorleRixIdentifiers lorleRixIdentifiers;
	/**
	 * Passed to deleteProjectAttributeByRepositoryId when a removed repository has no matching
	 * product.
	 */
	private boolean mendEntityCleanupEnabled;

	private SastManager sastManager;
	private GlobalSettings globalSettings;
	/**
	 * Installation token obtained in shouldHandleEvent and reused for settings lookups, check runs
	 * and scans in the later step.
	 */
	private String ghAccessToken;
	

	public GhModifiedRepoInstallEvent(IocContainer ioc) {
		super(ioc);

		final ConfigurationMgr configurationMgr = ioc.get(ConfigurationMgr.class);
		// The flag is read once per instance, so a configuration change only takes effect on
		// instances created afterwards.
		mendEntityCleanupEnabled = configurationMgr.getBoolean(MEND_ENTITY_CLEANUP_ENABLED_NAME,
				MEND_ENTITY_CLEANUP_ENABLED_DEFAULT_VALUE, MEND_ENTITY_CLEANUP_ENABLED_ENV_VAR_NAME);

		this.sastManager = new SastManager(ioc);
	}

	@Override
	public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload)
	        throws RateLimitException {
		logger.info(logContext, "Start handling modified repository installation event");
		logContext.setAction("modified");

		var modifiedRepoPayload = (ModifyRepoInstallPayload) payload;

		Account account = modifiedRepoPayload.getAccount();
		// Without an account id the unique account id below cannot be formed, so the event is
		// rejected before any remote call.
		if (account == null || account.getId() == null) {
			logger.error(logContext, "account is empty - modified installation event ignored");
			return false;
		}
		logContext.setOwner(account.getName());

		String installId = modifiedRepoPayload.getInstallation().getId();
		logContext.setInstallationId(installId);

		// The account id is prefixed with the org token so it stays unique across Mend orgs; for
		// example token "t1" and account id 42 give "t1_42".
		String uniqueAccountId = wsOrgToken + "_" + account.getId();

		this.ghAccessToken = getAccessToken(logContext, installId);

		// A blank token would make every later GitHub call fail, so the event stops here.
		if (StringUtils.isBlankOrWhitespace(ghAccessToken)) {
			logger.error(logContext, "Failed to get gh access token - pull request event ignored");
			return false;
		}

		validateRateLimit(logContext, ghAccessToken, installId);
		
		lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
				LorleRixIdentifiersParameters.multiOrgGetByAccount(account.getName(), uniqueAccountId));

		// ERROR mode means the identifier lookup failed, so handleEvent would have no usable keys.
		if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
			logger.error(logContext, "Failed to get Mend identifiers");
			return false;
		}

		// With multi-org off, the single configured org must be linked to this GitHub account. If
		// no link exists, a user is created and the app is attached to build it.
		if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.OFF) {

			Organization org = wsOrgService.getOrgByScmAccountId(logContext, wssUrl, wsUserKey, uniqueAccountId);
			if (org == null) {
				// sync the Mend org with the current installation
				logger.warn(logContext, "No Mend org found for account id - performing sync");
				String uniqueScmInstallId = wsOrgToken + "_" + installId;
				wsUserService.createWsUser(logContext, wssUrl, wsUserKey, wsAdminEmail, null, null, uniqueScmInstallId);
				org = wsOrgService.attachAppToWsOrg(logContext, wssUrl, wsUserKey, wsOrgToken, uniqueAccountId,
				        account.getName(), uniqueScmInstallId);
				// A null result from the attach call means the sync failed too, so the event is
				// dropped.
				if (org == null) {
					logger.error(logContext,
					        "Unable to identify domain by gh account id: " + account.getId()
					                + " attribute, modified installation event ignored");
					return false;
				}
			}

			logContext.setOrg(org.getName());

		} else if (StringUtils.isBlanks(lorleRixIdentifiers.getOrgToken(), lorleRixIdentifiers.getUserKey())) {
			logger.error(logContext, "Unable to identify Mend org by gh account id: " + account.getId()
			        + " - modified installation event ignored");
			return false;
		}

		// get global settings value
		ScmOwnerIdentifiers scmOwnerIdentifiers = modifiedRepoPayload.getScmOwnerIdentifiers();
		IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext,this.ghAccessToken, scmOwnerIdentifiers);
		this.globalSettings = integrationSettings.getGlobalSettings();
		
		boolean shouldStopWorkFlow = integrationSettings.shouldStopWorkFlow();
		// get all added repositories and filter repositories that should be scanned
		List<Repository> addedRepos = modifiedRepoPayload.getAddedRepos();

		// removeIf changes the payload's own list, so handleEvent later sees only the repositories
		// that remain.
		if (!addedRepos.isEmpty()) {
	            // always keep the Mend configuration repository
	            addedRepos.removeIf(repository -> {
	                // The configuration repository is always kept, even when the workflow is
	                // stopped or the repository would otherwise be ignored.
	                if (configurationRepoName.equals(repository.getName())) {
	                    return false;
	                }
	
	                // When the settings say to stop the workflow, every other added repository is
	                // dropped.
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

	    var modifiedRepoPayload = (ModifyRepoInstallPayload) payload;

		Account account = modifiedRepoPayload.getAccount();

		String installId = modifiedRepoPayload.getInstallation().getId();
		// These locals hide the inherited fields of the same names. They hold the values resolved
		// for this account in shouldHandleEvent.
		String wsUserKey = lorleRixIdentifiers.getUserKey();
		String wsOrgToken = lorleRixIdentifiers.getOrgToken();
		String setupOrgToken = lorleRixIdentifiers.getSetupOrgToken();
		MultiOrgMode multiOrgMode = lorleRixIdentifiers.getMultiOrgMode();

		// delete removed repositories and their corresponding product/project from
		// LorleRix
		for (Repository repo : modifiedRepoPayload.getRemovedRepos()) {
			logContext.setRepo(repo.getName());
			// check if is default Mend config repo
			if (configurationRepoName.equals(repo.getName())) {
				logger.info(logContext, "Ignoring Mend configuration repository un-installation event");
				// clear org caches for repo delete , and clear repo cache for repo and file cache for mend conf file
				scmService.clearGlobalSettingsCache(logContext, ScmOwnerIdentifiers.fromAccount(account));
				scmService.clearRepoSettingsCache(logContext, ScmOwnerIdentifiers.fromAccount(account));
				scmService.clearRepoCache(logContext, ScmOwnerIdentifiers.fromAccount(account).withRepoName(repo.getName()));
				scmService.clearFileContentsCache(logContext, ScmRepoBranchIdentifiers.fromRepo(repo,account),
						"lorlerix.config");
			} else {
			    // The repository id prefix uses the inherited org-token field, not the local token
			    // read from the identifiers.
			    String uniqueScmRepoId = this.wsOrgToken + "_" + repo.getId();
			    
				Product product = wsProductService.getProductByRepoId(logContext, wssUrl, wsUserKey, uniqueScmRepoId);
				// When a product is found, the attributes of its projects are removed first and
				// then those of the product. Otherwise only the project attribute tied to this
				// repository id is deleted.
				if (product != null) {
					wsProjectService.deleteProductProjectsAttributes(logContext, wssUrl, wsUserKey, product.getToken());
					wsProductService.deleteProductAttributes(logContext, wssUrl, wsUserKey, product);
				} else {
					wsProjectService.deleteProjectAttributeByRepositoryId(logContext, wssUrl, wsUserKey, wsOrgToken,
							 uniqueScmRepoId, mendEntityCleanupEnabled);
				}
			}
		}

		// create a label and create and scan a LorleRix config file for newly added
		// repositories
		List<Repository> addedRepos = modifiedRepoPayload.getAddedRepos();
		if (!addedRepos.isEmpty()) {

			// get the organization entitlement
			OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey,"", wsOrgToken);

			List<Repository> reposToScan = new ArrayList<>();
			for (Repository repo : addedRepos) {
				logContext.setRepo(repo.getName());
				// Only repositories that initialize successfully go on to scanning; failures are
				// skipped without stopping the loop.
				boolean isSuccess = ghNewRepoActions(logContext,installId, account, repo, entitlement);

				if (isSuccess) {
					reposToScan.add(repo);
				}
			}

	         // perform sast scan if settings are enabled
	         for ( Repository repository : reposToScan) {
	             performRepositorySastScan(logContext, repository, account, installId,  this.ghAccessToken);
	         }
	         
	         // The SCA decision is made per org, so it applies to all repositories in this event
	         // at once.
	         boolean scanSca = orgManager.isScanSca(logContext, wssUrl, wsUserKey, wsUserKey, wsOrgToken);
	         if (scanSca) {
	             if (!newScaScanLogicEnabled) {
	                 // The earlier logic sends the whole list in one call. The owner name is
	                 // passed as null in ONE_TO_ONE mode, and the setup org token is passed only
	                 // when multi-org is not OFF.
	                 projectManager.performRepositoryScan(logContext, wssUrl, wsUserKey, setupOrgToken, wsOrgToken, wsAdminEmail,
	                                                      account,this.ghAccessToken, installId, reposToScan, REQUEST_ORIGIN,
	                                                      ghApplicationId, secretName, setupOrgToken,
	                                                      multiOrgMode == MultiOrgMode.ONE_TO_ONE ? null : account.getName(),
	                                                      true, multiOrgMode != MultiOrgMode.OFF? setupOrgToken : null, null);
	             } else {
	                 // Under the newer logic each repository is onboarded on its own, with a
	                 // 1-based position: 1, 2, 3 for three repositories.
	                 int counter = 0;
	                 for (Repository repository : reposToScan) {
	                     counter++;
	                     performGhRepositoryOnboardingScan(logContext, lorleRixIdentifiers, account, repository, this.ghAccessToken,  installId, ghApplicationId, secretName, counter);
	                 }
	             }
	         }
		}
	}

	private void performRepositorySastScan(ScmLogContext logContext, Repository repository, Account account,
			String installationId, String token) {

		// The account and clone URL are set on the repository object here, so later calls that
		// receive it carry them.
		repository.setAccount(account);
		
	    // update cloneUrl
        if (account.getHtmlUrl() == null) {
            logger.error(logContext, "Unable to get account URL");
            return;
        }
        
        // The clone URL is built from the account page URL; an account URL ending in /acme and
        // repository svc give .../acme/svc.git.
        String cloneUrl = account.getHtmlUrl() + "/" + repository.getName() + ".git";
        repository.setCloneUrl(cloneUrl);
        
		String defaultBranch = this.scmService.getDefaultBranch(logContext,token, repository.getFullName());
		repository.setDefaultBranch(defaultBranch);

		// These identifiers point at the default branch and are used for settings, the product
		// name and check runs, even when the scan targets another base branch.
		ScmRepoBranchIdentifiers scmRepoIdentifiers = ScmRepoIdentifiers.fromRepo(installationId,repository).withBranch(defaultBranch);
        
		IntegrationSettings settings = configManager.getIntegrationSettings(logContext,token, scmRepoIdentifiers);
        RepositorySettings  repoWsConf = settings.getRepositorySettings();

		if (repoWsConf == null) {
			logger.error(logContext, "Unable to get repository settings");
			return;
		}
		
		String secretName = lorleRixIdentifiers.getScmSecretName();
		String ghAppId = lorleRixIdentifiers.getScmAppId();
		
		// If SAST is disabled, the method does nothing more for this repository.
		if (repoWsConf.isSastEnabled(repository, settings.getGlobalSettings())) {

			List<String> baseBranches = List.of(defaultBranch);
			// A non-empty list of base branches in the SAST settings replaces the default branch;
			// otherwise only the default branch is scanned.
			if (ObjectUtils.isNotEmpty(repoWsConf.getSASTSettings().getBaseBranches())) {
				baseBranches = repoWsConf.getSASTSettings().getBaseBranches();
			}

			baseBranches.forEach(baseBranch -> {
			    ScmRepoBranchIdentifiers baseBranchIdentifiers = ScmRepoIdentifiers.fromRepo(installationId, repository).withBranch(baseBranch);
			    Commit commit = scmService.getLastCommit(logContext,token, baseBranchIdentifiers);
			    String customProductName = getCustomProductName(logContext, scmRepoIdentifiers, repository, this.globalSettings, token);
			    // If a branch has no last commit, the scan and check run get empty commit id and
			    // URL strings.
			    String commitId = commit != null ? commit.getId() : "";
			    String commitUrl = commit != null ? commit.getUrl() : "";
			    SastCheckRunType checkRunType = performSastScan(logContext, lorleRixIdentifiers, repoWsConf, globalSettings, sastManager, token, installationId, repository, scmRepoIdentifiers, commitId, baseBranch,
			                                                    baseBranch, commitUrl, List.of(), customProductName, null);
			    CheckRunExtraData data = new CheckRunExtraData();
			    data.setBranchName(baseBranch);
			    data.setBaseBranchName(baseBranch);
			    // The check run is created with the ghAccessToken field rather than the token
			    // parameter; the only caller passes that same field.
			    CheckRun checkRun = scmService.createCheckRun(logContext,ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, checkRunType, data);
			    
                // The follow-up message is queued only for a check run that is still in progress;
                // other results need no follow-up.
                if (checkRunType == SastCheckRunType.IN_PROGRESS) {
                    projectManager.createCheckRunCreatedMsg(logContext,checkRun, scmRepoIdentifiers, commitId, ghAppId, installationId, secretName, true, data, 
                                                            checkRunType, messageVisibilityDelayInSeconds, prevCheckrunMessageVisibilityDelayInSeconds);
                }

            });
		}
	}

	/**
	 * Reports true only when initialization returns this repository as scannable.
	 */
	private boolean ghNewRepoActions(ScmLogContext logContext, String installationId, Account account, Repository repository,
	        OrganizationEntitlement entitlement) {
		boolean shouldScan = false;
		// All three values are required for the repository setup; if any is blank, the method
		// returns false.
		if (StringUtils.isNotBlanks(installationId, account.getName(), repository.getName())) {
			// get access token
			String ghToken = getAccessToken(logContext, installationId);

			List<Repository> reposToScan = orgManager.initializeRepo(logContext, account, Arrays.asList(repository), ghToken, wsAdminEmail,
			        ScmApplicationType.LORLERIX_FOR_GITHUB_ENTERPRISE, entitlement);

            shouldScan = !reposToScan.isEmpty();
		} else {
			logger.error(logContext,
			        "Unable to create a label & Mend conf file for a new repo in an existing installation, installation id, account name or repo name is empty");
		}
		return shouldScan;
	}

	private String getAccessToken(LogContext logContext,String installationId) {
		// The token comes from the installation id together with the app id and secret name
		// inherited from the parent class.
		return scmService.getInstallationAccessToken(logContext,installationId, ghApplicationId, secretName);
	}
}
