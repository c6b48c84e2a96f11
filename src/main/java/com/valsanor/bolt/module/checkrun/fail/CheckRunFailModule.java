/*
 * Consumes ScanFailedMsg messages reporting that a SAST or SCA scan failed, and marks the matching
 * check run on the commit as failed with an explanatory error message. For each message it
 * resolves identifiers for the installation, obtains an SCM token, checks the rate limit, and
 * loads repository settings, which decide the check run name. It then picks an error text from the
 * first reported failure phase and updates the check run only if the run is still in progress or
 * is marked as a rerun. Rate-limit exceptions ask the queue to retry after a delay. Other failures
 * store a "failReason" in the message's extra data. The queue consumer follows the usual init,
 * runModule, stop lifecycle.
 */
package com.valsanor.bolt.module.checkrun.fail;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunOutput;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.sast.SastExitCode;
import com.valsanor.bolt.model.scan.results.queue.PhaseStatus;
import com.valsanor.bolt.model.scan.results.queue.ScaExitCode;
import com.valsanor.bolt.model.scan.results.queue.ScanFailedMsg;
import com.valsanor.bolt.model.scan.results.queue.ScanType;
import com.valsanor.bolt.model.scan.results.queue.ScmPhase;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.imp.queue.lorlerix.WssMultiEnvQueueFactoryImpl;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.common.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

public class CheckRunFailModule extends BaseModule implements QueueMessageHandler<ScanFailedMsg> {

  /**
   * Configuration key for the consumed queue's name, defaulting to "scm-scanner-failure".
   */
  private static final String SCAN_FAIL_QUEUE_NAME_KEY = "bolt4gh.scan.fail.queue.name";
  private static final String SCAN_FAIL_QUEUE_DEFAULT_VALUE = "scm-scanner-failure";

  private QueueConsumer queueConsumer;
  private Logger logger;
  private String queueName;
  private QueueFactory queueFactory;
  private ScmService scmService;
  private JsonSerializer jsonSerializer;
  private LorleRixIdentifiersService wsIdentifiersService;
  private RateLimitManager rateLimitManager;
  private RepoConfigurationManager configMgr;

  public CheckRunFailModule(ModuleHandler moduleHandler, IocContainer ioc) {
    super(moduleHandler);
    final LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
    this.logger = loggerFactory.getLogger(CheckRunFailModule.class);
    ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
    this.queueName = config.getString(SCAN_FAIL_QUEUE_NAME_KEY, SCAN_FAIL_QUEUE_DEFAULT_VALUE);
    this.wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
    this.rateLimitManager = new RateLimitManager(ioc);
    this.scmService = ioc.get(ScmService.class);
    this.jsonSerializer = ioc.get(JsonSerializer.class);
    this.configMgr = new RepoConfigurationManager(ioc);

    // ON_PREMISE uses the container's QueueFactory; any other environment type builds a
    // WssMultiEnvQueueFactoryImpl from the same container.
    if (this.scmService.getEnvironmentType() == EnvironmentType.ON_PREMISE) {
      this.queueFactory = ioc.get(QueueFactory.class);
    } else {
      this.queueFactory = new WssMultiEnvQueueFactoryImpl(ioc);
    }
  }

  @Override
  public void init() {
    // Unlike a feature-flagged module, the consumer is always requested here; a null consumer just
    // leaves the module idle.
    this.queueConsumer = this.queueFactory.getQueueConsumer(this, this.queueName);
    if (this.queueConsumer != null) {
      this.queueConsumer.init();
    }
  }

  @Override
  protected void runModule() {
    if (this.moduleHandler != null) {
      this.moduleHandler.moduleRunning(this);
    }
    if (this.queueConsumer != null) {
      this.queueConsumer.start();
    }
  }

  @Override
  public void stop() {
    if (this.queueConsumer != null) {
      this.queueConsumer.stop();
    }
    if (this.moduleHandler != null) {
      this.moduleHandler.moduleStopped(this);
    }
  }

  @Override
  public HandleMessageResults handleMessage(ScanFailedMsg msg) {
    ScmLogContext logContext = new ScmLogContext();
    // Assigned on every path that falls through to the single return at the end; the early exits
    // return directly instead.
    HandleMessageResults result;
    try {

      if (StringUtils.isNotBlank(msg.getLogCtx())) {
        logContext.setLogContext(msg.getLogCtx());
      }
      String ownerName = msg.getOwnerName();
      String repoName = msg.getRepoName();
      String branch = msg.getBranchName();
      String prId = msg.getPrId();
      String scmInstallationId = msg.getScmInstallationId();
      // Installation ids containing an underscore keep only the second segment: "a_123" becomes
      // "123", and "a_b_c" becomes "b".
      if (scmInstallationId.contains("_")) {
        scmInstallationId = scmInstallationId.split("_")[1];
      }
      String commitId = msg.getCommitId();
      ScanType scanType = msg.getScanType();

      logContext.setOwner(ownerName);
      logContext.setRepo(repoName);

      this.logger.info(logContext, "Start handling scan failed msg");

        /* Retrieve WS parameters && validate integration */
      LorleRixIdentifiers lorleRixIdentifiers =
          wsIdentifiersService.getLorleRixIdentifiers(logContext,
              LorleRixIdentifiersParameters.allIntegrationsBasic(scmInstallationId));
      // The environment id is copied onto the message only when it is non-blank.
      if (StringUtils.isNotBlankOrWhitespace(lorleRixIdentifiers.getWssEnvId())) {
        this.logger.info(logContext, "EnvId: " + lorleRixIdentifiers.getWssEnvId());
        msg.setEnvId(lorleRixIdentifiers.getWssEnvId());
      }

      // An ERROR multi-org mode means the identifiers could not be resolved, so the message is
      // failed before any token is requested.
      if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
        updateMessageFailReason(logContext, msg, "Failed to retrieve WS identifiers");
        return HandleMessageResults.FAILED_UPDATE_MESSAGE;
      }

        /* Get Token */
      String scmToken = scmService.getInstallationAccessToken(logContext, scmInstallationId, lorleRixIdentifiers.getScmAppId(), lorleRixIdentifiers.getScmSecretName());
      // Only a null token is treated as failure here; the other services receive whatever string
      // comes back.
      if (scmToken == null) {
        updateMessageFailReason(logContext, msg, "Failed to get scm access token");
        return HandleMessageResults.FAILED_UPDATE_MESSAGE;
      }

      // Can throw RateLimitException, which is caught below and turned into a delayed RETRY
      // instead of a failure.
      this.rateLimitManager.validateRateLimit(logContext, scmToken, scmInstallationId);

      ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(scmInstallationId, ownerName, repoName);
      // The repository settings fetched here decide which check run name is looked up.
      IntegrationSettings settings = configMgr.getIntegrationSettings(logContext, scmToken, scmRepoIdentifiers);
      RepositorySettings repoSettings = settings.getRepositorySettings();
      CheckRunExtraData checkRunExtraData = new CheckRunExtraData();
      checkRunExtraData.setBranchName(branch);
      checkRunExtraData.setPrId(prId);
      // Only when isGHC is true and the registration type is anything other than EXISTING_WS_ORG
      // is the user flagged as new; every other combination stays an existing user.
      boolean existingUser = true;
      if (lorleRixIdentifiers.isGHC() && lorleRixIdentifiers.getRegistrationType() != RegistrationType.EXISTING_WS_ORG) {
        existingUser = false;
      }
      checkRunExtraData.setExistingUser(existingUser);

      String checkRunName;
      CheckRunMarkdownType checkRunType;
      // Each supported scan type maps to a check run name and a FAILED markdown type.
      // isUseLorleRixCheckNames selects the *_OLD name variants.
      if (scanType == ScanType.SAST) {
        checkRunName = repoSettings.isUseLorleRixCheckNames() ? ScmService.SAST_CHECK_RUN_NAME_OLD : ScmService.SAST_CHECK_RUN_NAME;
        checkRunType = SastCheckRunType.FAILED;
      } else if (scanType == ScanType.SCA) {
        checkRunName = repoSettings.isUseLorleRixCheckNames() ? ScmService.VULNERABILITY_CHECK_RUN_NAME_OLD : ScmService.VULNERABILITY_CHECK_RUN_NAME;
        checkRunType = VulnerabilityCheckRunType.FAILED;
      }else{
        updateMessageFailReason(logContext, msg, "Unsupported scan type: " + scanType.value());
        return HandleMessageResults.FAILED_UPDATE_MESSAGE;
      }

      ScmPhase errorType = null;
      // Only the first status entry decides the error type. With an empty status list, errorType
      // stays null, no branch below sets a message, and the check run is updated with the generic
      // FAILED type.
      if(!msg.getStatus().isEmpty()){
        logger.info(logContext, "Scan failure details: " + jsonSerializer.serialize(msg.getStatus()));
        errorType = msg.getStatus().get(0).getErrorType();
      }


      // The phase of the first failure picks the user-facing message. Phases not listed here leave
      // the error message unset.
      if (errorType == ScmPhase.CLONING) {
        checkRunExtraData.setErrorMessage("The Scanner was unable to connect to the repository or branch and clone it.");
      }else if (errorType == ScmPhase.PRIVATE_REGISTRIES) {
        checkRunExtraData.setErrorMessage("The Scanner was unable to connect to the private registries. Please check that the credentials, " +
            "URL, and other settings in the " + getHostRulesDocumentationLink() + " parameter were set correctly.");
      }else if (errorType == ScmPhase.APPLICATION_REQUESTS) {
        checkRunExtraData.setErrorMessage("The scanner was unable to connect to the Nimbus Core servers, please try again later.");
      }else if (errorType == ScmPhase.SCANNING && scanType == ScanType.SAST) {
        // For a SAST scanning failure, the exit code may both set the message and replace the
        // markdown type.
        checkRunType = processSastExitCode(msg.getStatus().get(0), checkRunExtraData, checkRunType);
      }else if(errorType == ScmPhase.SCANNING && scanType == ScanType.SCA && StringUtils.isNotBlankOrWhitespace(msg.getStatus().get(0).getMessage())){

        // A partial scan failure does not fail the check run - partial errors are handled elsewhere,
        // so this message is auto-succeeded.
        int exitCode = msg.getStatus().get(0).getExitCode();
        if(exitCode == ScaExitCode.PARTIAL_SCAN.value()){
          logger.info("Scanner sent a message indicating a partial scan failure. Auto-succeeding since handling partial errors has moved to the IssuesPublisherModule.");
          return HandleMessageResults.SUCCESS;
        }
      }

      // The check run is looked up by commit and by the name chosen above from the scan type and
      // settings.
      CheckRun checkRun = scmService.getCheckRunByName(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId,checkRunName);
      // The summary is derived null-safely before the null check below, so a missing check run or
      // missing output simply yields a null summary.
      String summary = Optional.ofNullable(checkRun).map(CheckRun::getOutput).map(CheckRunOutput::getSummary).orElse(null);
      if(checkRun == null || StringUtils.isBlankOrWhitespace(checkRun.getId())){
        updateMessageFailReason(logContext, msg, "No check run found");
        return HandleMessageResults.FAILED_UPDATE_MESSAGE;
      }

      // The run is updated if it is IN_PROGRESS, or if its summary contains the rerun marker
      // whatever its status; for example, a run in any other status with "IN_PROGRESS_RERUN" in
      // its summary is still marked as failed. Otherwise it is left alone and only a warning is
      // logged.
      if (checkRun.getStatus() != CheckRunStatusType.IN_PROGRESS && !isInProgressRerunCheckRunSummary(summary)){
        logger.warn(logContext, "Check run completed on its own... status: " + checkRun.getStatus());
      }else{
        scmService.updateCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRun.getId(), checkRunType, checkRunExtraData);
      }

      result = HandleMessageResults.SUCCESS;
    } catch (RateLimitException ex) {
      this.logger.warn(logContext, ex.getMessage());
      // The exception's delay becomes the message's visibility timeout, so the retry waits out the
      // rate limit.
      msg.setManualRetryVisibilityTimeoutInSeconds(ex.getDelayInSeconds());
      result = HandleMessageResults.RETRY;
    } catch (Exception ex) {
      this.logger.error(logContext, "Failed to handle handle check run timeout request due to an unexpected " +
          "exception.", ex);
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      ex.printStackTrace(pw);
      String sStackTrace = sw.toString();
      pw.close();
      // A null log context skips the error log in updateMessageFailReason, since the exception was
      // already logged with its stack trace just above.
      updateMessageFailReason(null, msg, "Exception: " + ex.getMessage() + ", StackTrace: " + sStackTrace);
      result = HandleMessageResults.FAILED_UPDATE_MESSAGE;
    }
    return result;
  }

  /**
   * Sets the error message for known SAST exit codes and returns the markdown type to use. This is
   * the incoming type unchanged, except for UNSUPPORTED_LANGUAGES, and unknown codes leave the
   * message unset.
   */
  protected CheckRunMarkdownType processSastExitCode(PhaseStatus status, CheckRunExtraData checkRunExtraData, CheckRunMarkdownType checkRunType) {
    int exitCode = status.getExitCode();
    if(exitCode == SastExitCode.INVALID_TIMEOUT.value()) {
      // For INVALID_TIMEOUT, the scanner's own message is shown verbatim rather than a fixed text.
      checkRunExtraData.setErrorMessage(status.getMessage());
    }else if(exitCode == SastExitCode.INVALID_CONFIG.value()){
      checkRunExtraData.setErrorMessage("Invalid configuration, please contact our support team.");
    }else if(exitCode == SastExitCode.CONNECTION_ERROR.value()){
      checkRunExtraData.setErrorMessage("API Server connection failure, please try again later or contact our support team.");
    }else if(exitCode == SastExitCode.LISTENER_ERROR.value()){
      checkRunExtraData.setErrorMessage("IPC Listener failure, please contact our support team.");
    }else if(exitCode == SastExitCode.ERROR_STARTING_ENGINE.value()){
      checkRunExtraData.setErrorMessage("Error starting the engine, please try again later or contact our support team.");
    }else if(exitCode == SastExitCode.DIR_CREATE.value()){
      checkRunExtraData.setErrorMessage("Directory creation failure, please try again later or contact our support team.");
    }else if(exitCode == SastExitCode.UPDATE_ERROR.value()){
      checkRunExtraData.setErrorMessage("Engine update error, please try again later or contact our support team.");
    }else if(exitCode == SastExitCode.FAILED_DUE_TO_DEFINED_THRESHOLD.value()){
      checkRunExtraData.setErrorMessage("The scan failed due to a defined running threshold.");
    }else if(exitCode == SastExitCode.ENGINE_FAILURE.value()){
      checkRunExtraData.setErrorMessage("Engine failure, please try again later or contact our support team.");
    }else if(exitCode == SastExitCode.INVALID_TARGET_DIRECTORY.value()){
      checkRunExtraData.setErrorMessage("The target directory is invalid or not accessible.");
    }else if(exitCode == SastExitCode.FEATURE_NOT_ENABLED.value()){
      checkRunExtraData.setErrorMessage("The requested feature is not enabled, please contact our support team.");
    }else if(exitCode == SastExitCode.UNSUPPORTED_LANGUAGES.value()) {
      // No error message is set for this case; the check run switches to a dedicated
      // no-supported-languages type instead of FAILED.
      return SastCheckRunType.NO_SUPPORTED_LANGUAGES_DETECTED;
    }
    return checkRunType;
  }

  /**
   * Logs only when a log context is given, and records the reason only when the message carries an
   * extra-data map.
   */
  private void updateMessageFailReason(LogContext logContext, ScanFailedMsg msg, String failReason) {
    if (logContext != null) {
      this.logger.error(logContext, failReason);
    }
    if (msg.getExtraData() != null) {
      msg.getExtraData().put("failReason", failReason);
    }
  }

  /**
   * Builds the hostRules reference for the private-registry message from the SCM type, and for
   * GitHub also from the environment type. Bitbucket gets an HTML anchor while the other listed
   * types get markdown links. GitHub in an environment that is neither ON_PREMISE nor SAAS falls
   * through to the plain word.
   */
  private String getHostRulesDocumentationLink() {
    ScmType scmType = this.scmService.getScmType();
    EnvironmentType environmentType = this.scmService.getEnvironmentType();

    if (scmType == ScmType.GITHUB && environmentType == EnvironmentType.ON_PREMISE) {
      return "[hostRules](https://docs.nimbus.example/bundle/integrations/page/nimbus_for_github_enterprise.html#Handling-Private-Registries-and-Authenticated-Repositories)";
    } else if (scmType == ScmType.GITHUB && environmentType == EnvironmentType.SAAS) {
      return "[hostRules](https://docs.nimbus.example/bundle/integrations/page/nimbus_for_github_com.html#Handling-Private-Registries-and-Authenticated-Repositories)";
    } else if (scmType == ScmType.GITLAB_SERVER) {
      return "[hostRules](https://docs.nimbus.example/bundle/integrations/page/installing_nimbus_for_gitlab.html#Handling-Private-Registries-and-Authenticated-Repositories)";
    } else if (scmType == ScmType.AZURE_DEVOPS) {
      return "[hostRules](https://docs.nimbus.example/bundle/integrations/page/installation_of_nimbus_for_azure_repos.html#Handling-Private-Registries-and-Authenticated-Repositories)";
    } else if (scmType == ScmType.BITBUCKET) {
      return "<a href='https://docs.nimbus.example/bundle/integrations/page/nimbus_for_bitbucket_server_and_data_center.html#Handling-Private-Registries-and-Authenticated-Repositories'>hostRules</a>";
    } else{
      return "hostRules";
    }
  }

  private boolean isInProgressRerunCheckRunSummary(String summary){
    // A null summary never counts as a rerun; otherwise any occurrence of the marker text in the
    // summary counts.
    return summary != null && summary.contains("IN_PROGRESS_RERUN");
  }
}
