/*
 * Handles a Bitbucket Cloud app installation by checking that the installation is registered and
 * fully set up, then initialising and scanning the account's repositories. shouldHandleEvent runs
 * first on an instance: it resolves the identifiers, token and account, attaches the app to the
 * organization, and filters the account's repositories into the payload. handleEvent then reads
 * that filtered list back from the payload. It initialises each repository through the org manager
 * and, when one comes back as scannable, scans its default branch. State passes between these
 * steps through the instance fields and the mutated payload, so calling them in that order on one
 * instance is required.
 */
package com.valsanor.bolt.op.webhook.handler.events.bbc;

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
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.MandatoryScanParams;
import com.valsanor.bolt.model.ws.OptionalScanParams;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Event handler that carries per-event state (identifiers, access token), so an instance serves
 * one installation event at a time.
 */
public class BbcInstallEvent extends ScmEventImpl {
   /**
    * Request origin tag; scanRepo sets the same literal value on legacy scan requests.
    */
   private static final String REQUEST_ORIGIN = "bolt-4-bitbucket-scanner";
   /**
    * Configuration key for the application key; the constructor reads the same literal.
    */
   private static final String BB_APP_KEY = "bb.app.key";
   private final String appKey;
   /**
    * Filled by shouldHandleEvent and read by scanRepo for organization tokens, URLs, user keys and
    * admin email.
    */
   protected LorleRixIdentifiers lorleRixIdentifiers;
   protected String scmAccessToken;
   private String configRepoName;

   /**
    * Replaces the inherited logger with one named for this class and reads the configuration repo
    * name and app key once per instance.
    */
   public BbcInstallEvent(IocContainer ioc) {
      super(ioc);
      LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
      this.logger = loggerFactory.getLogger(BbcInstallEvent.class);
      this.configRepoName = this.scmService.getConfigurationRepoName();
      this.appKey = this.config.getString("bb.app.key");
   }

   @Override
   public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
      this.logger.info(logContext, "Start handling installation event");
      // The action is set before any early return, so even ignored events are logged as "created".
      logContext.setAction("created");
      InstallationPayload installationPayload = (InstallationPayload)payload;
      // A missing installation or installation id falls through to the final else branch, which
      // rejects the event.
      if (installationPayload.getInstallation() != null && installationPayload.getInstallation().getId() != null) {
         String installationId = installationPayload.getInstallation().getId();
         logContext.setInstallationId(installationId);
         this.lorleRixIdentifiers = this.wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byInstallationId(installationId));
         // ERROR mode is how the identifier service reports that the lookup failed, so the event
         // is dropped rather than processed with partial identifiers.
         if (this.lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
            this.logger.error(logContext, "Failed to get Mend identifiers - installation event ignored");
            return false;
         }

         if (!RegistrationStatus.SUCCESS.equals(this.lorleRixIdentifiers.getRegistrationStatus())) {
            this.logger.info(logContext, "Installation registration process has not ended - installation event ignored");
            return false;
         }
         // The token and lorleRixIdentifiers are kept in fields because handleEvent and
         // scanRepo read them later. handleEvent therefore relies on shouldHandleEvent having
         // returned true on this same instance first.
         this.scmAccessToken = this.scmService.getInstallationAccessToken(logContext, installationId, null, null);
         if (StringUtils.isBlankOrWhitespace(this.scmAccessToken)) {
            this.logger.error(logContext, "Failed to get access token - installation event ignored");
            return false;
         }

         // The Bitbucket account is looked up by the SCM user id stored with the identifiers, not
         // by any field of the payload.
         String accountId = this.lorleRixIdentifiers.getScmUserId();
         ScmOwnerIdentifiers scmOwnerIdentifiers = new ScmOwnerIdentifiers(accountId);
         Account account = this.scmService.getAccount(logContext, this.scmAccessToken, scmOwnerIdentifiers);
         if (account == null) {
            this.logger.error(logContext, "account is empty - installation event ignored");
            return false;
         }

         // The owner name is known only once the account is fetched, so it is added to the
         // identifiers here before they are used for settings and repository lookups.
         scmOwnerIdentifiers.setOwnerName(account.getName());
         logContext.setOwner(account.getName());
         String wssUrl = this.lorleRixIdentifiers.getWssUrl();
         String wsUserKey = this.lorleRixIdentifiers.getUserKey();
         String wsOrgToken = this.lorleRixIdentifiers.getOrgToken();
         // Account and installation ids are prefixed with the organization token to keep them
         // unique across organizations, e.g. token "T" and installation "42" give "T_42".
         String uniqueAccountId = wsOrgToken + "_" + accountId;
         String uniqueInstallationId = wsOrgToken + "_" + installationId;
         Organization org = this.wsOrgService.attachAppToWsOrg(logContext, wssUrl, wsUserKey, wsOrgToken, uniqueAccountId, account.getName(), uniqueInstallationId);
         // No log is written here, so a failed attach ends the event with only whatever
         // attachAppToWsOrg itself logged.
         if (org == null) {
            return false;
         }
         logContext.setOrg(org.getName());
         IntegrationSettings integrationSettings = this.configManager.getGlobalSettings(logContext, this.scmAccessToken, scmOwnerIdentifiers);
         GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
         // When the global settings say to stop the workflow, every repository except the
         // configuration repo is filtered out below.
         boolean shouldStopWorkFlow = integrationSettings.shouldStopWorkFlow();
         List<Repository> addedRepos = this.scmService.getAccountRepositories(logContext, this.scmAccessToken, scmOwnerIdentifiers);
         if (addedRepos != null && !addedRepos.isEmpty()) {
            // removeIf keeps the configuration repository unconditionally; other repos are removed
            // when the workflow must stop or when shouldIgnoreRepository returns true.
            addedRepos.removeIf((repository) -> {
               if (this.configurationRepoName.equals(repository.getName())) {
                  return false;
               } else {
                  return shouldStopWorkFlow ? true : this.shouldIgnoreRepository(logContext, account, repository, globalSettings);
               }
            });
            // The payload's repository list is replaced only when the account returned
            // repositories; otherwise it keeps what the webhook delivered.
            installationPayload.setRepositories(addedRepos);
         }

         return true;
      } else {
         this.logger.error(logContext, "clientId is empty - installation event ignored");
         return false;
      }
   }

   @Override
   public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
      InstallationPayload installationPayload = (InstallationPayload)payload;
      // Reads the repositories that shouldHandleEvent stored on this payload, so they are already
      // filtered.
      String installationId = installationPayload.getInstallation().getId();
      this.addRepositories(logContext, installationId, installationPayload.getRepositories());
   }

   /**
    * Numbers repositories from 1 in processing order; scanRepo uses that number to tell the first
    * repository apart from later ones.
    */
   private void addRepositories(ScmLogContext logContext, String installationId, List<Repository> addedRepos) {
      int numberOfRepositories = 0;
      // configuration repo goes first
      addedRepos.sort(Comparator.comparing((r) -> {
         return r.getName().equals(this.configRepoName);
      }, Comparator.reverseOrder()));
      for (Repository repo : addedRepos) {
         logContext.setRepo(repo.getName());
         ++numberOfRepositories;
         this.initializeRepo(logContext, installationId, repo, numberOfRepositories);
      }
   }

   private void initializeRepo(ScmLogContext logContext, String installationId, Repository repository, int reposNum) {
      Account account = repository.getAccount();
      // Installation id, owner name and repo name must all be non-blank because they feed the org
      // manager and scan requests.
      if (StringUtils.isNotBlanks(new String[]{installationId, account.getName(), repository.getName()})) {
         // The org manager returns the subset of the single given repository that should be
         // scanned, so an empty result means this repository is initialised but not scanned.
         List<Repository> reposToScan = this.orgManager.initializeRepo(logContext, account, Arrays.asList(repository), this.scmAccessToken, null, ScmApplicationType.LORLERIX_FOR_BITBUCKET_CLOUD, installationId, true, false);
         if (!reposToScan.isEmpty()) {
            this.scanRepo(logContext, installationId, repository, reposNum);
         }
      } else {
         this.logger.error(logContext, "Unable to create a label & Mend conf file for a new repo in an existing installation, installation id, account name or repo name is empty");
      }
   }

   /**
    * Builds and submits a scan of the repository's default branch, then marks its check run as in
    * progress when submission succeeds.
    */
   protected void scanRepo(ScmLogContext logContext, String installationId, Repository scmRepo, int numberOfRepositories) {
      ScmLogContext tmpLogContext;
      // The first repository reuses the caller's context; later ones get a copy whose context id
      // is suffixed with the count, e.g. "ctx" becomes "ctx_2" for the second.
      if (numberOfRepositories > 1) {
         ScmLogContext lg = new ScmLogContext(logContext);
         lg.setRepo(scmRepo.getName());
         lg.setLogContext(logContext.getLogContext() + "_" + numberOfRepositories);
         tmpLogContext = lg;
      } else {
         tmpLogContext = logContext;
      }

      String wsOrgToken = this.lorleRixIdentifiers.getOrgToken();
      String uniqueAccountId = wsOrgToken + "_" + scmRepo.getAccount().getId();
      // The parent id gets the same organization-token prefix as the account and installation ids.
      String uniqueParentId = wsOrgToken + "_" + scmRepo.getParent().getId();
      String uniqueInstallationId = wsOrgToken + "_" + installationId;
      String scmRepoName = scmRepo.getName();
      String scmRepoOwner = scmRepo.getAccount().getName();
      String scmRepoParent = scmRepo.getParent().getName();
      String scmDefaultBranch = scmRepo.getDefaultBranch();
      String scmRepoId = scmRepo.getId();
      String cloneUrl = scmRepo.getCloneUrl();
      // A blank default branch falls back to "main" for the commit lookup, project creation and
      // scan.
      if (StringUtils.isBlankOrWhitespace(scmDefaultBranch)) {
         scmDefaultBranch = "main";
      }

      ScmRepoIdentifiers scmRepoIdentifiers = ScmRepoIdentifiers.fromRepo(scmRepo);
      String scmRequesterEmail = this.lorleRixIdentifiers.getAdminEmail();
      Commit commit = this.scmService.getLastCommit(tmpLogContext, this.scmAccessToken, scmRepoIdentifiers.withBranch(scmDefaultBranch));
      // A repository with no commit on the default branch gets only a warning and no project,
      // check run or scan.
      if (commit == null) {
         this.logger.warn(tmpLogContext, "Repository: " + scmRepo.getName() + " don't have commit to scan on");
      } else {
         String scmCommitId = commit.getId();
         IntegrationSettings settings = this.configManager.getIntegrationSettings(tmpLogContext, this.scmAccessToken, scmRepoIdentifiers);
         RepositorySettings repoWsConf = settings.getRepositorySettings();
         // The default branch is passed as both arguments, so this asks whether the default branch
         // itself is configured as a base branch.
         boolean shouldCreateWsProjectForBranch = repoWsConf.getScanSettings().shouldCreateWsProjectForBranch(scmDefaultBranch, scmDefaultBranch);
         String wssUrl = this.lorleRixIdentifiers.getWssUrl();
         String wsUserKey = this.lorleRixIdentifiers.getUserKey();
         String wsUserEmail = this.lorleRixIdentifiers.getAdminEmail();
         String sysAdminUserKey = this.lorleRixIdentifiers.getSysAdminUserKey();
         if (shouldCreateWsProjectForBranch) {
            Project wsProject = this.projectManager.createWsProject(tmpLogContext, wssUrl, wsUserEmail, wsUserKey, scmRepo, uniqueInstallationId, wsOrgToken, wsOrgToken, uniqueParentId, scmRepoParent, null, scmDefaultBranch, scmCommitId, repoWsConf);
            if (wsProject != null && wsProject.getId() != null) {
               CheckRun checkRun = this.createCheckRun(tmpLogContext, this.scmAccessToken, scmRepoIdentifiers, scmCommitId, this.lorleRixIdentifiers.getWssEnvId(), installationId, wsOrgToken, repoWsConf);
               // With no check run, an empty id is passed on to the scan request and the check run
               // update.
               String checkRunId = "";
               if (checkRun != null) {
                  checkRunId = checkRun.getId();
               }

               boolean success = false;
               // newScaScanLogicEnabled selects either the legacy request built and sent here or a
               // single createScaScan call.
               if (!this.newScaScanLogicEnabled) {
                  ConnectorSourceControlScanRequestParams request = this.scanManager.createScanRequest(tmpLogContext, wssUrl, wsUserKey, wsUserKey, uniqueAccountId, scmDefaultBranch, scmRepoId, cloneUrl, false, null, sysAdminUserKey, scmRepo.getExternalUrl());
                  // success becomes true once the request object is built; the result of
                  // scanRequest is not read.
                  if (request != null) {
                     success = true;
                     request.setRequestOrigin("bolt-4-bitbucket-scanner");
                     request.setProjectToken(wsProject.getToken());
                     request.setCommitId(scmCommitId);
                     request.setRepository(scmRepoName);
                     request.setInstallationId(installationId);
                     request.setScmApplicationId(this.appKey);
                     request.setCommitUrl(commit.getUrl());
                     request.setUserEmail(scmRequesterEmail);
                     request.setRequesterEmail(scmRequesterEmail);
                     request.setCloneSubmodules(repoWsConf.getScanSettings().isCloneSubmodules());
                     request.setCheckRunId(checkRunId);
                     request.setOwner(scmRepoOwner);
                     this.scanManager.setScannerSettings(tmpLogContext, request, repoWsConf);
                     // The request is sent with the setup organization token rather than the
                     // regular organization token used elsewhere in this method.
                     this.scanManager.scanRequest(tmpLogContext, wssUrl, wsUserKey, this.lorleRixIdentifiers.getSetupOrgToken(), request);
                  }
               } else {
                  success = this.scanManager.createScaScan(logContext, this.lorleRixIdentifiers, repoWsConf, new MandatoryScanParams(Boolean.valueOf(true), wsProject, scmRepoName, scmRepoOwner, scmDefaultBranch, scmRepo.getExternalUrl(), cloneUrl, scmCommitId, commit.getUrl(), this.appKey, installationId), OptionalScanParams.builder().checkRunId(checkRunId).build());
               }

               // Marks the check run IN_PROGRESS and stores the project token with it so later
               // updates can find the project.
               if (success) {
                  CheckRunExtraData data = new CheckRunExtraData(ScmApplicationType.LORLERIX_FOR_BITBUCKET_CLOUD);
                  // The flag is always true here, because this point is reached only when
                  // shouldCreateWsProjectForBranch was true.
                  data.setBaseBranch(shouldCreateWsProjectForBranch);
                  data.setProjectToken(wsProject.getToken());
                  this.scmService.updateCheckRun(logContext, this.scmAccessToken, scmRepoIdentifiers, repoWsConf, scmCommitId, checkRunId, VulnerabilityCheckRunType.IN_PROGRESS, data);
               }

            } else {
               this.logger.error(tmpLogContext, "Failed to create project: " + scmRepo.getName());
            }
         } else {
            // No project or scan is created when the default branch is not a configured base
            // branch.
            this.logger.warn(tmpLogContext, "Default branch is not in base branches list for repo: " + scmRepo.getName());
         }
      }
   }
}
