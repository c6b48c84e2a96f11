/*
 * Handles a request to rerun one of this integration's security check runs, by scanning the check
 * run's commit again. shouldHandleEvent filters the event, records the check run id in a retry
 * cache, and fills the instance fields with identifiers, installation properties, an access token
 * and settings. handleEvent reads those fields, so it depends on a successful shouldHandleEvent
 * call on the same instance. It pulls the branch, base branch and PR id out of hidden markers in
 * the check run summary and creates or fetches the matching project. It then either runs a SAST
 * scan or starts an SCA scan, and marks the check run as in progress.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunPayload;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class CheckRunEvent extends ScannableEvent {

  /**
   * Config key for the application id that is compared with the installation's SCM app id when
   * choosing the application type; the default below applies when the key is unset.
   */
  private static final String GITHUB_FREE_APPLICATION_ID_KEY =
      "github.free.application.id";
  private static final String GITHUB_FREE_APPLICATION_ID_DEFAULT_VALUE = "16809";
  /**
   * Each start/end pair brackets a value hidden in the check run summary, which handleEvent takes
   * verbatim; for example "<!-- <BRANCH_NAME>dev</BRANCH_NAME> -->" yields "dev".
   */
  private static final String BRANCH_NAME_TAG_START = "<!-- <BRANCH_NAME>";
  private static final String BRANCH_NAME_TAG_END = "</BRANCH_NAME> -->";
  private static final String BASE_BRANCH_NAME_TAG_START = "<!-- <BASE_BRANCH_NAME>";
  private static final String BASE_BRANCH_NAME_TAG_END = "</BASE_BRANCH_NAME> -->";
  private static final String PR_ID_TAG_START = "<!-- <PR_ID>";
  private static final String PR_ID_TAG_END = "</PR_ID> -->";

  /**
   * Compared with lorleRixIdentifiers.getScmAppId() after a successful SCA request to pick between
   * the two GitHub application types.
   */
  private String freeGitAppId;

  /**
   * Every field from here down except branchName is assigned in shouldHandleEvent and read in
   * handleEvent; branchName is set in handleEvent from the summary.
   */
  private LorleRixIdentifiersService wsIdentifiersService;
  private GlobalSettings globalSettings;
  private RepositorySettings repoWsConf;
  private String ghAccessToken;
  private String branchName;
  private GitHubAppInstallationProperties installProp;
  private ScmRepoIdentifiers scmRepoIdentifiers;
  private LorleRixIdentifiers lorleRixIdentifiers;
  private SastManager sastManager;

  /**
   * Takes the identifiers service from the container, reads the app id from config, and builds a
   * dedicated SastManager used only by the SAST branch of handleEvent.
   */
  public CheckRunEvent(IocContainer ioc) {
    super(ioc);
    this.wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
    this.freeGitAppId = config.getString(GITHUB_FREE_APPLICATION_ID_KEY,
        GITHUB_FREE_APPLICATION_ID_DEFAULT_VALUE);
    sastManager = new SastManager(ioc);
  }

  @Override
  public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
    CheckRunPayload checkRunPayload = (CheckRunPayload) payload;

    CheckRun checkRun = checkRunPayload.getCheckRun();
    if (checkRun == null) {
      //shouldn't happen but just in case
      return false;
    }

    //Make sure we are processing the correct check run
    if (!"Mend Security Check".equals(checkRun.getName()) &&
        !"LorleRix Security Check".equals(checkRun.getName()) &&
        !"Mend Code Security Check".equals(checkRun.getName())) {
      return false;
    }

    //this is a hack to avoid duplicate incoming checkrunrerequest events
    String checkRunCachedId = scmService.getCheckRunRetryCache(logContext, checkRun.getId());
    if (checkRunCachedId != null) {
      logger.info(logContext, "User requested a retry before the last retry's cache has expired. Ignoring.");
      return false;
    } else {
      scmService.cacheCheckRunRetry(logContext, checkRun.getId());
    }

    // A null result, MultiOrgMode.ERROR or any status other than SUCCESS all skip the event, so
    // handleEvent can use lorleRixIdentifiers without a null check.
    lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
        LorleRixIdentifiersParameters.allIntegrationsBasic(checkRunPayload.getInstallationId()));
    if (lorleRixIdentifiers == null || lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR
        || RegistrationStatus.SUCCESS != lorleRixIdentifiers.getRegistrationStatus()) {
      logger.info(logContext, "Installation " + checkRunPayload.getInstallationId() + " does not exist or registration process has not ended - skipping event");
      return false;
    }
    scmRepoIdentifiers = ScmRepoIdentifiers.fromRepo(checkRunPayload.getInstallationId(),
        checkRunPayload.getRepository());

    installProp = getAppInstProp(checkRunPayload.getInstallationId());

    // The token is fetched with the app id and secret name from the identifiers and is used for
    // every later SCM call in both methods.
    ghAccessToken = scmService.getInstallationAccessToken(logContext, checkRunPayload.getInstallationId(),
        lorleRixIdentifiers.getScmAppId(), lorleRixIdentifiers.getScmSecretName());

    // Settings are read at the check run's head commit, so the configuration in effect is that
    // commit's, not the branch tip's.
    IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoIdentifiers,
        checkRunPayload.getCheckRun().getHeadSha(), false);
    if (integrationSettings.shouldStopWorkFlow()) {
      return false;
    }
    globalSettings = integrationSettings.getGlobalSettings();
    repoWsConf = integrationSettings.getRepositorySettings();

    return true;
  }

  @Override
  public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
    CheckRunPayload checkRunPayload = (CheckRunPayload) payload;
    String prId = null;

    logger.info(logContext, "Start handling check run rerequested event");
    //checkRun output may not exist in the actual event. However if it was created by
    //our code the summary output will exist. This text has hidden information of the branchName embedded
    //within the text. We extract the branch name from it to know what to scan.
    if (checkRunPayload == null || checkRunPayload.getCheckRun() == null || checkRunPayload.getCheckRun().getOutput() == null ||
        StringUtils.isBlank(checkRunPayload.getCheckRun().getOutput().getSummary())) {
      logger.warn(logContext, "Could not obtain checkrun text. Skipping rerun request.");
      return;
    }

    String checkRunText = checkRunPayload.getCheckRun().getOutput().getSummary();
    //Text with branch name is stored in these two tags
    final int hiddenStart = checkRunText.indexOf(BRANCH_NAME_TAG_START);
    final int hiddenStop = checkRunText.indexOf(BRANCH_NAME_TAG_END);

    if (hiddenStart < 0 || hiddenStop < 0) {
      logger.info(logContext, "Checkrun text did not have hidden text containing the branch name. Skipping rerun request.");
      return;
    }

    branchName = checkRunText.substring(hiddenStart + BRANCH_NAME_TAG_START.length(),
        hiddenStop);

    if (StringUtils.isBlankOrWhitespace(branchName)) {
      logger.warn(logContext, "Checkrun had hidden text, but it did not contain branch name. Skipping rerun request.");
      return;
    }

    // Without a base-branch marker, the base branch equals the scanned branch.
    String baseBranchName = branchName;

    //extract the base branch name if it exists
    final int hiddenBaseBranchTagStart = checkRunText.indexOf(BASE_BRANCH_NAME_TAG_START);
    final int hiddenBaseBranchTagStop = checkRunText.indexOf(BASE_BRANCH_NAME_TAG_END);

    // The base branch is replaced only when both markers are found and the text between them is
    // non-empty.
    if (hiddenBaseBranchTagStart > 0 && hiddenBaseBranchTagStop > 0) {
      String baseBranchNameTmp = checkRunText.substring(hiddenBaseBranchTagStart + BASE_BRANCH_NAME_TAG_START.length(),
          hiddenBaseBranchTagStop);
      if (ObjectUtils.isNotEmpty(baseBranchNameTmp)) {
        baseBranchName = baseBranchNameTmp;
      }
    }

    //extract the PR ID if it exists. Will only be used in PR mode to update with the correct PR ID.
    final int prHiddenStart = checkRunText.indexOf(PR_ID_TAG_START);
    final int prHiddenStop = checkRunText.indexOf(PR_ID_TAG_END);
    // A blank PR id is only warned about; it keeps its value and is still passed into the scan
    // request and the check run data.
    if (prHiddenStart >= 0 && prHiddenStop >= 0) {
      logger.info(logContext, "Checkrun text had hidden text containing the PR ID.");
      prId = checkRunText.substring(prHiddenStart + PR_ID_TAG_START.length(), prHiddenStop);
      if (StringUtils.isBlankOrWhitespace(prId)) {
        logger.warn(logContext, "Checkrun had hidden text for PR ID, but it did not contain a value, skipping updating.");
      }
    }

    String scmInstallationId = checkRunPayload.getInstallationId();
    if (StringUtils.isBlankOrWhitespace(scmInstallationId)) {
      logger.warn(logContext, "InstallationId could not be found. Skipping rerun request.");
      return;
    }

    // The server URL and user key are required, while the admin email is only passed on to project
    // creation.
    String wssUrl = lorleRixIdentifiers.getWssUrl();
    String userKey = lorleRixIdentifiers.getUserKey();
    String userEmail = lorleRixIdentifiers.getAdminEmail();
    if (StringUtils.isBlanks(wssUrl, userKey)) {
      logger.warn(logContext, "WS Identifiers are missing. Skipping rerun request.");
      return;
    }

    Repository repository = checkRunPayload.getRepository();
    String defaultBranch = repository.getDefaultBranch();
    String commitId = checkRunPayload.getCheckRun().getHeadSha();
    String ghInstallId = checkRunPayload.getInstallationId();
    String secretName = installProp.getSecretName();
    String ghAppId = installProp.getGitHubAppId();
    boolean isExistingUser = installProp.getRegistrationType() == RegistrationType.EXISTING_WS_ORG;
    // When the hidden branch is the placeholder and the repository reports a default branch, the
    // real default branch name is scanned instead.
    if (StringUtils.isNotBlank(defaultBranch) && IssueUtils.DEFAULT_BRANCH_PLACEHOLDER.equals(branchName)) {
      branchName = defaultBranch;
    }
    // The resolved branch is written back into the payload because createScanRequestParams and
    // createScaScan receive the payload rather than branchName.
    checkRunPayload.setBranch(branchName);

    // This decides between the two project paths below: false makes a per-commit project with the
    // shadow credentials, and true makes a branch project with the regular user key.
    boolean shouldCreateWsProjectForBranch = repoWsConf.getScanSettings().shouldCreateWsProjectForBranch(defaultBranch, branchName);
    String customProductName = getCustomProductName(logContext, scmRepoIdentifiers, repository, globalSettings, ghAccessToken);

    // The shadow credentials stay null on the base-branch path and are passed to the scan request
    // as null there.
    String shadowUserKey = null;
    String shadowOrgToken = null;
    Project wsProject;
    String tempUserKey;

    // create WS feature branch or get existing WS feature branch
    if (!shouldCreateWsProjectForBranch) {
      // tempUserKey records which user key created the project, so later server calls use the same
      // one.
      logger.info(logContext, "Feature branch, creating/getting feature branch ws project.");
      shadowUserKey = lorleRixIdentifiers.getShadowUserKey();
      shadowOrgToken = lorleRixIdentifiers.getShadowOrgToken();
      wsProject = projectManager.createWsCommitProject(logContext, lorleRixIdentifiers.getWssUrl(), shadowUserKey,
          checkRunPayload.getRepository().getName(), commitId, ghInstallId, null, null, shadowOrgToken,
          lorleRixIdentifiers.getOrgToken(), userKey, ghAccessToken, null,
          repository, repoWsConf.getScanSettings().isEnableLicenseViolations(), repoWsConf, globalSettings);
      tempUserKey = shadowUserKey;

      //create WS baseBranch
    } else {
      // The project's branch name comes from the scan settings, while branchName itself is still
      // passed separately.
      logger.info(logContext, "Base branch, creating/getting base branch ws project.");
      wsProject = projectManager.createWsProject(logContext, wssUrl, userEmail, userKey,
          repository, ghInstallId, lorleRixIdentifiers.getOrgToken(), null,
          repository.getAccount().getId(), null, repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranch, branchName),
          branchName, false, null, customProductName, repoWsConf);
      tempUserKey = userKey;

      /*
        Check the last commit ID of the base branch in LorleRix.
        If it does not match with the latest commit ID of this run, then skip deliberately.
      */

      String baseBranchCommitId = null;

      //Check the last commit ID of the base branch
      List<EntityAttribute> entityAttributes = wsProjectService.getProjectEntityAttributes(logContext, wssUrl, tempUserKey, wsProject);
      // The attribute key holding the commit id depends on the SCM type reported by scmService.
      String commitIdEntityAttributeKey = EntityAttributeType.COMMIT_ID.getScmType(scmService.getScmType()).getValue();
      if (entityAttributes != null){
        // Only the first attribute with the commit id key is used.
        for (EntityAttribute entityAttribute: entityAttributes){
          String key = entityAttribute.getAttributeKey();
          if (commitIdEntityAttributeKey.equals(key)){
            baseBranchCommitId = entityAttribute.getAttributeValue();
            break;
          }
        }
      }

      // If no commit id attribute was found, baseBranchCommitId stays null and the retry is
      // skipped. A base branch rerun is allowed only for the commit LorleRix last recorded.
      if (!commitId.equals(baseBranchCommitId)){
        logger.info(logContext, "User attempted to retry checkrun on old commit on base branch. This is not allowed, skipping retry attempt.");
        return;
      }
    }

    // scan and update checkrun
    if (repoWsConf.isSastEnabled(repository, globalSettings) && "Mend Code Security Check".equals(checkRunPayload.getCheckRun().getName())) {
      // Looks up the commit at commitId itself and scans only that single commit.
      Commit commit = scmService.getLastCommit(logContext, ghAccessToken, scmRepoIdentifiers.withBranch(commitId));
      SastCheckRunType checkRunType = performSastScan(logContext, installProp, repoWsConf, globalSettings, sastManager,
          ghAccessToken, ghInstallId, repository, scmRepoIdentifiers, commitId, branchName, baseBranchName,
          commit.getUrl(), Collections.singletonList(commit), customProductName, null);
      CheckRunExtraData data = new CheckRunExtraData();
      data.setBranchName(branchName);
      data.setBaseBranchName(baseBranchName);
      CheckRun checkRun = scmService.updateCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId,
          checkRunPayload.getCheckRun().getId(), checkRunType, data);
      // Only an in-progress result queues the check-run-created message with the configured
      // visibility delays; for any other result, the check run update above is the last step.
      if (checkRunType == SastCheckRunType.IN_PROGRESS) {
        projectManager.createCheckRunCreatedMsg(logContext, checkRun, scmRepoIdentifiers, commitId, ghAppId, ghInstallId, secretName, isExistingUser,
            data, checkRunType, messageVisibilityDelayInSeconds, prevCheckrunMessageVisibilityDelayInSeconds);
      }
    } else {
      // success stays false only when the server-side request could not be built or createScaScan
      // reports failure.
      boolean success = false;
      // newScaScanLogicEnabled picks between sending a scan request to the LorleRix server and
      // running the newer SCA scan here.
      if (!newScaScanLogicEnabled) {
        //Create the scan request with prId
        ConnectorSourceControlScanRequestParams request =
            createScanRequestParams(logContext, payload, wsProject.getToken(), isExistingUser,
                shadowOrgToken, shadowUserKey, shouldCreateWsProjectForBranch,
                checkRunPayload.getCheckRun().getId(), repoWsConf, null, null, lorleRixIdentifiers);
        // A null request means no scan was sent, so the check run is not moved to in progress.
        if (request != null) {
          request.setPrId(prId);
          //Send rescan scan request to LorleRix Server to handle the scanning itself
          logger.info(logContext, "Sending rescan scan request.");
          wsAgentService.scanRequest(logContext, lorleRixIdentifiers.getWssUrl(), tempUserKey,
              lorleRixIdentifiers.getSetupOrgToken(), request);
          success = true;
        }
      } else {
        success = createScaScan(logContext, payload, lorleRixIdentifiers, repoWsConf, shouldCreateWsProjectForBranch,
            wsProject, checkRunPayload.getCheckRun().getId(), null, prId);
      }
      if(success) {
        // The free application type is used only when the installation's app id equals the
        // configured free app id.
        ScmApplicationType scmApplicationType = freeGitAppId.equals(lorleRixIdentifiers.getScmAppId())
            ? ScmApplicationType.LORLERIX_BOLT_FOR_GITHUB : ScmApplicationType.LORLERIX_FOR_GITHUB_COM;
        CheckRunExtraData extraData = new CheckRunExtraData(scmApplicationType);
        extraData.setExistingUser(isExistingUser);
        // The flag holds true when the branch project was used, not the per-commit one.
        extraData.setBaseBranch(shouldCreateWsProjectForBranch);
        extraData.setRepoPublic(!repository.isPrivate());
        extraData.setProjectToken(wsProject.getToken());
        extraData.setBranchName(branchName);
        extraData.setPrId(prId);
        // Marks the data as a rerun, alongside the project token and branch needed to match scan
        // results to this check run.
        extraData.setRerun(true);
        logger.info(logContext, "Updating checkrun to in progress.");
        // Sets the same check run id to IN_PROGRESS, using the app id and secret name from the
        // identifiers instead of those in installProp.
        updateCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, commitId, checkRunPayload.getCheckRun().getId(),
            lorleRixIdentifiers.getScmAppId(), ghInstallId, lorleRixIdentifiers.getScmSecretName(), isExistingUser,
            extraData, repoWsConf, VulnerabilityCheckRunType.IN_PROGRESS);
      } else {
        // Logged both when the server-side request was null and when createScaScan returned false.
        logger.warn(logContext,
            "Check run requested scan request was returned as null. Not rerunning checkrun.");
      }
    }
  }

}
