/*
 * Schedules reachability scans for pushed repository branches and starts urgent scans when a
 * high-score vulnerability alert arrives. A static in-memory cache acts as a per-branch lock.
 * handleScanDelay locks a branch on its first push; while that lock lasts, pushes caught by the
 * modified-file rule go to the reachability scan queue with a delay instead. handleZeroDayScan
 * uses keys with a separate prefix and its own lock length. Delays come from repository settings
 * in hours, are converted to seconds, and fall back to configured defaults when missing or below a
 * minimum.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scan.results.queue.B4GScanInitiatedMsg;
import com.valsanor.bolt.model.scan.results.queue.PublishIssuesMsgType;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.ScannerSettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.reachability.ReachabilityScanMessage;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.bolt.webhook.filter.rules.ReachabilityModifiedFileRule;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Each instance builds its own ProjectManager and ScanManager from the container, but all
 * instances share the one static lock cache.
 */
public class ReachabilityManager {

  /**
   * Shared by all instances and created once, by the first constructor call. A key maps to "true"
   * while its branch is locked; a missing or blank value means unlocked.
   */
  private static Cache<String> reachabilityCache;

  // default reachability constants
  private static final int REACHABILITY_CACHE_MAX = 5000;
  /**
   * Separator placed between owner, repository, branch and delay hours in lock keys.
   */
  private static final String UNDERSCORE = "_";
  /**
   * Prefix that keeps a branch's zero-day lock in a different cache entry from its push lock.
   */
  private static final String ZERO_DAY_KEY_PREFIX = "zeroDay_";

  // message broker names
  private static final String REACHABILITY_SCAN_QUEUE = "reachability-scan-queue";

  // reachability default values
  // 24 hours minimum scan delay
  private static final int REACHABILITY_SCAN_DELAY_MIN = calculateSeconds(24.0F);
  // 4 hours minimum scan delay for on-premise
  private static final int REACHABILITY_ON_PREM_SCAN_DELAY_MIN= calculateSeconds(4.0F);

  // 48 hours default scan delay
  private static final int REACHABILITY_SCAN_DELAY_DEFAULT = calculateSeconds(48.0F);
  /**
   * Zero-day scans are on unless configuration or the matching environment variable turns them
   * off.
   */
  private static final boolean REACHABILITY_ZERO_DAY_ENABLED_DEFAULT = true;
  /**
   * The project's highest vulnerability score must reach at least this value for a zero-day scan,
   * so 9.0 qualifies and 8.9 does not.
   */
  private static final Float REACHABILITY_ZERO_DAY_MIN_SCORE_DEFAULT = 9.0F;
  // 12 hours scan delay in case of zero day
  private static final int REACHABILITY_ZERO_DAY_SCAN_DELAY_DEFAULT = calculateSeconds(12.0F);

  // reachability keys
  private static final String REACHABILITY_EXTENSIONS_KEY = "reachability.source.file.extensions";
  /**
   * Each key is read together with a built-in default and an environment variable name, by
   * initScanDelay or shouldTriggerZeroDayScan. The minimum-delay key sets only the standard
   * minimum, not the on-premise one.
   */
  private static final String REACHABILITY_SCAN_DELAY_MIN_KEY = "reachability.scan.delay.min.seconds";
  private static final String REACHABILITY_SCAN_DELAY_DEFAULT_KEY = "reachability.scan.delay.default.seconds";
  private static final String REACHABILITY_ZERO_DAY_ENABLED_KEY = "reachability.zero.day.enabled";
  private static final String REACHABILITY_ZERO_DAY_MIN_SCORE_KEY = "reachability.zero.day.min.score";
  private static final String REACHABILITY_ZERO_DAY_SCAN_DELAY_KEY = "reachability.zero.day.scan.delay.seconds";
  // the corresponding environment variables for reachability
  private static final String MEND_REACHABILITY_SCAN_DELAY_DEFAULT_SECONDS = "MEND_REACHABILITY_SCAN_DELAY_DEFAULT_SECONDS";
  private static final String MEND_REACHABILITY_SCAN_DELAY_MIN_SECONDS = "MEND_REACHABILITY_SCAN_DELAY_MIN_SECONDS";
  private static final String MEND_REACHABILITY_ZERO_DAY_ENABLED = "MEND_REACHABILITY_ZERO_DAY_ENABLED";
  private static final String MEND_REACHABILITY_ZERO_DAY_MIN_SCORE = "MEND_REACHABILITY_ZERO_DAY_MIN_SCORE";
  private static final String MEND_REACHABILITY_ZERO_DAY_SCAN_DELAY = "MEND_REACHABILITY_ZERO_DAY_SCAN_DELAY";

  /**
   * Set by initLogger, which must run before initScanDelay because that method logs every value it
   * reads.
   */
  private Logger logger;

  // default scan delay for reachability with configuration override
  private int scanDelayDefaultSeconds;
  // min scan delay for reachability with configuration override
  private int scanDelayMinSeconds;
  // min scan delay for reachability for on-premise
  private int onPremScanDelayMinSeconds;
  // zero day scan delay seconds with configuration override
  private int zeroDayScanDelaySeconds;

  /**
   * Sends messages to the reachability scan queue, each with its own delay in seconds.
   */
  private QueueProducer<ReachabilityScanMessage> queueProducer;

  private final ConfigurationMgr config;
  private final ProjectManager projectManager;
  private final ScanManager scanManager;
  private final OrganizationService organizationService;
  private final AgentService agentService;
  private final ScmService scmService;
  /**
   * Used only by triggerZeroDayScan, to load identifiers by installation id.
   */
  private final LorleRixIdentifiersService wsIdentifiersService;

  /**
   * The init order matters. The logger must exist before initScanDelay logs, and
   * scanDelayDefaultSeconds must be set before initReachabilityCache uses it as the cache default.
   */
  public ReachabilityManager(IocContainer ioc) {
    config = ioc.get(ConfigurationMgr.class);
    organizationService = ioc.get(OrganizationService.class);
    agentService = ioc.get(AgentService.class);
    scmService = ioc.get(ScmService.class);
    wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
    scanManager = new ScanManager(ioc);
    projectManager = new ProjectManager(ioc);
    initLogger(ioc);
    initScanDelay();
    initQueueProducer(ioc);
    initReachabilityCache(ioc);
  }

  /**
   * Every check is logged. A missing, empty or whitespace value counts as unlocked, so only the
   * "true" entries written by the lock methods lock a branch.
   */
  public boolean isRepoBranchLocked(LogContext logContext, String repoBranch) {
    String reachabilityCacheValue = reachabilityCache.get(logContext, repoBranch);
    boolean locked = StringUtils.isNotBlankOrWhitespace(reachabilityCacheValue);
    logger.info(logContext, lockedLogMessage(repoBranch, locked));
    return locked;
  }

  /**
   * The lock lasts for the validated delay. With default configuration, 6 hours and onPrem true
   * give 21600 seconds; with onPrem false, 21600 is under the 86400 minimum, so the 172800 default
   * is used.
   */
  public void lockRepoBranch(LogContext logContext, String repoBranch, Float scanDelayHours, boolean onPrem) {
    int validScanDelay = getValidScanDelaySeconds(scanDelayHours, onPrem);
    reachabilityCache.put(logContext, repoBranch, "true", validScanDelay);
  }

  /**
   * A zero-day lock always lasts zeroDayScanDelaySeconds (43200 by default), regardless of the
   * on-premise flag or the repository's delay setting.
   */
  public void lockZeroDayRepoBranch(LogContext logContext, String repoBranch) {
    reachabilityCache.put(logContext, repoBranch, "true", zeroDayScanDelaySeconds);
  }

  /**
   * For example, owner org1, repository svc, branch dev and 24.0 hours give org1_svc_dev_24.0,
   * while null hours give org1_svc_dev. Because the hours are part of the key, a changed delay
   * setting produces a new key, and a lock written under the old value no longer matches.
   */
  public String getRepoBranchKey(String owner, String repoName, String branch, Float scanDelayHours) {
    String repoBranchKey = owner + UNDERSCORE + repoName + UNDERSCORE + branch;
    if (scanDelayHours != null) {
      return repoBranchKey + UNDERSCORE + scanDelayHours;
    }
    return repoBranchKey;
  }

  /**
   * Takes the branch, installation, account and user flags from the queued message and the commit
   * id and URL from commit, then delegates to getRequestParams. It returns null whenever that
   * method does.
   */
  public ConnectorSourceControlScanRequestParams createScanRequestParams(
      ScmLogContext logContext,
      ReachabilityScanMessage message,
      LorleRixIdentifiers wsIdentifiers,
      RepositorySettings repoSettings,
      Repository repository,
      Commit commit,
      String checkRunId,
      String projectToken) {
    final boolean baseBranch = message.isBaseBranch();
    final String installationId = message.getInstallationId();
    final ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = message.getScmRepoBranchIdentifiers();

    final String branchName = getBranchName(message);
    final String commitId = commit.getId();
    final String commitUrl = commit.getUrl();

    final String accountId = message.getAccountId();
    final boolean existingUser = message.isExistingUser();
    ScannerSettings scannerSettings = repoSettings.getScanSettings();
    final boolean enableReachability = scannerSettings.isEnableReachability();

    return getRequestParams(logContext,
        wsIdentifiers,
        repoSettings,
        commitUrl,
        checkRunId,
        projectToken,
        baseBranch,
        installationId,
        scmRepoBranchIdentifiers,
        branchName,
        commitId,
        repository,
        accountId,
        existingUser,
        scannerSettings,
        enableReachability);
  }

  /**
   * Uses the shadow user's email and falls back to the admin email only when the shadow email is
   * null; an empty shadow email is still used.
   */
  private static String getUserEmail(LorleRixIdentifiers wsIdentifiers) {
    final String shadowUserEmail = wsIdentifiers.getShadowUserEmail();
    final String adminEmail = wsIdentifiers.getAdminEmail();
    return shadowUserEmail != null ? shadowUserEmail : adminEmail;
  }

  /**
   * Fetches organization capabilities and asks the project manager for the base request. Only when
   * that request is non-null does it add commit, repository, check-run, scanner and collection
   * details. Callers must handle a null return, as triggerZeroDayScan does.
   */
  public ConnectorSourceControlScanRequestParams getRequestParams(ScmLogContext logContext,
      LorleRixIdentifiers wsIdentifiers,
      RepositorySettings repoSettings,
      String commitUrl,
      String checkRunId,
      String projectToken,
      boolean baseBranch,
      String installationId,
      ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
      String branchName,
      String commitId,
      Repository repository,
      String accountId,
      boolean existingUser,
      ScannerSettings scannerSettings,
      boolean enableReachability) {
    String wssUrl = wsIdentifiers.getWssUrl();
    final String userKey = wsIdentifiers.getUserKey();
    final String orgToken = wsIdentifiers.getOrgToken();
    final String shadowOrgToken = wsIdentifiers.getShadowOrgToken();
    final String shadowUserKey = wsIdentifiers.getShadowUserKey();
    final String appId = wsIdentifiers.getScmAppId();
    final String secretName = wsIdentifiers.getScmSecretName();
    final String userEmail = getUserEmail(wsIdentifiers);

    final String repoId = repository.getId();
    final String repoExternalUrl = repository.getExternalUrl();
    final String cloneUrl = repository.getCloneUrl();

    final String sysAdminUserKey = wsIdentifiers.getSysAdminUserKey();

    // Fetched on every call with the org token and the regular user key, not the shadow
    // credentials.
    final OrganizationCapabilities organizationCapabilities = organizationService.getOrganizationCapabilities(logContext, wssUrl, orgToken, userKey);

    // The feature-branch argument is the negation of baseBranch. The regular user key and the
    // admin email are passed again near the end, alongside the shadow key and the chosen email.
    ConnectorSourceControlScanRequestParams request = projectManager.createScanRequest(logContext,
        wssUrl,
        userKey,
        shadowUserKey,
        userEmail,
        appId,
        accountId,
        branchName,
        !baseBranch,
        repoId,
        projectToken,
        cloneUrl,
        installationId,
        commitId,
        checkRunId,
        secretName,
        shadowOrgToken,
        enableReachability,
        organizationCapabilities,
        sysAdminUserKey,
        wsIdentifiers.getUserKey(),
        wsIdentifiers.getAdminEmail(),
        repoExternalUrl);

    if (request != null) {
      request.setInstallationId(installationId);
      request.setCommitUrl(commitUrl);
      request.setCommitId(commitId);
      request.setOwner(scmRepoBranchIdentifiers.getOwnerName());
      request.setRepository(scmRepoBranchIdentifiers.getRepoName());
      request.setCloneSubmodules(scannerSettings.isCloneSubmodules());
      // Repository scanner settings are applied only for existing users; for other users the
      // request keeps whatever createScanRequest set.
      if (existingUser) {
        scanManager.setScannerSettings(logContext, request, repoSettings);
      }
      request.setCheckRunId(checkRunId);

      // The scan origin depends on the SCM type and on the identifiers' isGHC flag.
      scanManager.setScanOrigin(logContext, request, scmService.getScmType(), wsIdentifiers.isGHC());

      // allows running agent with custom configuration
      request.setConfigProperties(scannerSettings.getUaConfig());

      // The collection is looked up by org token and installation id.
      request.setCollectionName(scmService.getCollection(logContext, orgToken, installationId));
    }
    return request;
  }

  /**
   * Base-branch messages get a project under the org. Other branches get a commit project, which
   * also needs the access token and global settings.
   */
  public Project createProject(ScmLogContext logContext,
      ReachabilityScanMessage message,
      LorleRixIdentifiers wsIdentifiers,
      Repository repository,
      String commitId,
      RepositorySettings repoSettings,
      String accessToken,
      GlobalSettings globalSettings) {

    if (message.isBaseBranch()) {
      return baseBranchProject(logContext,
          message,
          wsIdentifiers,
          repository,
          commitId,
          repoSettings);
    } else {
      return featureBranchProject(logContext,
          message,
          wsIdentifiers,
          repository,
          commitId,
          repoSettings,
          accessToken,
          globalSettings);
    }
  }

  /**
   * Builds the project name from the repository's default branch and the message's branch through
   * the scan settings. It uses the admin email, not the shadow email.
   */
  private Project baseBranchProject(ScmLogContext logContext,
      ReachabilityScanMessage message,
      LorleRixIdentifiers wsIdentifiers,
      Repository repository,
      String commitId,
      RepositorySettings repoSettings) {
    final String wssUrl = wsIdentifiers.getWssUrl();
    final String userKey = wsIdentifiers.getUserKey();
    final String userEmail = wsIdentifiers.getAdminEmail();

    String installationId = message.getInstallationId();
    final String orgToken = wsIdentifiers.getOrgToken();
    final ScannerSettings scanSettings = repoSettings.getScanSettings();
    final String defaultBranch = repository.getDefaultBranch();
    final String branchName = getBranchName(message);
    final String projectName = scanSettings.getBranchNameForWsProject(defaultBranch, branchName);
    final String customProductName = message.getCustomProductName();

    String accountId = repository.getAccount().getId();
    // Group name and setup org token stay null outside on-premise environments.
    String groupName = null;
    String setupOrgToken = null;
    if (scmService.getEnvironmentType() == EnvironmentType.ON_PREMISE) {
      groupName = repository.getAccount().getName();
      setupOrgToken = wsIdentifiers.getSetupOrgToken();
      if (scmService.getScmType() == ScmType.GITHUB) {
        // On-premise GitHub ids are prefixed with the setup org token: token T, installation 42
        // and account 7 become T_42 and T_7.
        installationId = setupOrgToken + "_" + installationId;
        accountId = setupOrgToken + "_" + accountId;
      } else if (scmService.getScmType() == ScmType.GITLAB_SERVER) {
        // On-premise GitLab server account ids also carry the account type: token T, type X and
        // account 7 become T_X_7. The installation id is left unchanged, as it is for any other
        // SCM type.
        accountId = setupOrgToken + "_" + repository.getAccount().getType() + "_" + accountId;
      }
    }
    // Groups are requested only in MANY_TO_ONE multi-org mode.
    final boolean createGroups = wsIdentifiers.getMultiOrgMode() == MultiOrgMode.MANY_TO_ONE;

    return projectManager.createWsProject(logContext,
        wssUrl,
        userEmail,
        userKey,
        repository,
        installationId,
        orgToken,
        setupOrgToken,
        accountId,
        groupName,
        projectName,
        branchName,
        createGroups,
        commitId,
        customProductName,
        repoSettings);
  }

  /**
   * Creates the commit project with the shadow user key and shadow org token, and also passes the
   * regular org token and user key. Three arguments are passed as null.
   */
  private Project featureBranchProject(ScmLogContext logContext,
      ReachabilityScanMessage message,
      LorleRixIdentifiers wsIdentifiers,
      Repository repository,
      String commitId,
      RepositorySettings repoSettings,
      String accessToken,
      GlobalSettings globalSettings) {
    final String wssUrl = wsIdentifiers.getWssUrl();
    final String userKey = wsIdentifiers.getUserKey();
    final String orgToken = wsIdentifiers.getOrgToken();
    final ScannerSettings scanSettings = repoSettings.getScanSettings();
    final boolean enableLicenseViolations = scanSettings.isEnableLicenseViolations();
    final String repoName = repository.getName();
    final String installationId = message.getInstallationId();
    final String shadowUserKey = wsIdentifiers.getShadowUserKey();
    final String shadowOrgToken = wsIdentifiers.getShadowOrgToken();
    return projectManager.createWsCommitProject(logContext,
        wssUrl,
        shadowUserKey,
        repoName,
        commitId,
        installationId,
        null,
        null,
        shadowOrgToken,
        orgToken,
        userKey,
        accessToken,
        null,
        repository,
        enableLicenseViolations,
        repoSettings,
        globalSettings);
  }

  /**
   * ScanManager chooses between the regular user key and the shadow user key, based on whether the
   * branch is the base branch.
   */
  public String tmpUserKey(boolean baseBranch, LorleRixIdentifiers wsIdentifiers) {
    String userKey = wsIdentifiers.getUserKey();
    String shadowUserKey = wsIdentifiers.getShadowUserKey();
    return scanManager.tmpUserKey(userKey, shadowUserKey, baseBranch);
  }

  /**
   * repoPublic is set to the negation of the repository's private flag.
   */
  public CheckRunExtraData getCheckRunExtraData(boolean baseBranch, String projectToken, boolean existingUser, Repository repository) {
    CheckRunExtraData extraData = new CheckRunExtraData();
    extraData.setBaseBranch(baseBranch);
    extraData.setRepoPublic(!repository.isPrivate());
    extraData.setProjectToken(projectToken);
    extraData.setExistingUser(existingUser);
    return extraData;
  }

  /**
   * Builds a queue message with everything a later scan needs and sends it delayed by the
   * repository's hours setting. enforceMinScanDelay is stored in the message and also picks the
   * minimum. True selects the on-premise minimum (14400 seconds by default) and false the standard
   * one (86400).
   */
  public void enqueueReachabilityScan(ScmLogContext logContext,
      String accountId,
      RepositorySettings repoWsConf,
      PushPayload pushEvent,
      String environmentId,
      boolean isBaseBranch,
      boolean isExistingUser,
      String customProductName,
      boolean enforceMinScanDelay) {
    ReachabilityScanMessage message = new ReachabilityScanMessage();
    message.setLogCtx(logContext.getLogContext());
    message.setEnvId(environmentId);
    message.setScmRepoBranchIdentifiers(pushEvent.getScmRepoBranchIdentifiers());
    // On GitLab server, the installation id field carries the account id instead of the push
    // event's installation id.
    message.setInstallationId(scmService.getScmType() == ScmType.GITLAB_SERVER ? accountId : pushEvent.getInstallationId());
    message.setAccountId(accountId);
    message.setExistingUser(isExistingUser);
    message.setBaseBranch(isBaseBranch);
    message.setCustomProductName(customProductName);
    message.setEnforceMinScanDelay(enforceMinScanDelay);

    ScannerSettings scanSettings = repoWsConf.getScanSettings();
    Float reachabilityScanDelayHours = scanSettings.getReachabilityScanDelayHours();
    // For example, 30 hours is 108000 seconds, which is at or above both minimums and is used as
    // is. A null setting gives the default delay.
    int scanDelay = getValidScanDelaySeconds(reachabilityScanDelayHours, enforceMinScanDelay);

    queueProducer.sendMessage(message, scanDelay);
    logger.info(logContext, enqueueLogMessage(scanDelay));
  }

  /**
   * Returns true when the push has been deferred to the queue, and false when the caller should
   * scan now. With reachability disabled, it returns false without reading or writing the cache.
   */
  public boolean handleScanDelay(ScmLogContext logContext,
      String accountId,
      PushPayload pushEvent,
      LorleRixIdentifiers lorleRixIdentifiers,
      String customProductName,
      boolean isBaseBranch,
      Pair<Boolean, BaseRule> shouldScanBaseRulePair,
      RepositorySettings repoWsConf,
      boolean onPrem) {
    ScannerSettings scanSettings = repoWsConf.getScanSettings();
    boolean enableReachability = scanSettings.isEnableReachability();
    if (enableReachability) {
      BaseRule baseRule = shouldScanBaseRulePair.getValue();
      Repository repository = pushEvent.getRepository();
      String owner = repository.getAccount().getName();
      String repoName = repository.getName();
      String branch = pushEvent.getBranch();
      final Float scanDelayHours = scanSettings.getReachabilityScanDelayHours();
      String repoBranchKey = getRepoBranchKey(owner, repoName, branch, scanDelayHours);
      // A locked branch is deferred only when the matching rule is ReachabilityModifiedFileRule.
      // Pushes matched by any other rule fall through to the lock below.
      if (shouldDelayReachabilityScan(logContext, baseRule, repoBranchKey)) {
        String setupOrgToken = lorleRixIdentifiers.getSetupOrgToken();
        // The setup org token is passed as the environment id and the user is marked existing.
        // onPrem becomes the message's enforce-minimum flag, which picks the minimum used for the
        // queue delay.
        enqueueReachabilityScan(logContext, accountId, repoWsConf, pushEvent, setupOrgToken, isBaseBranch, true, customProductName, onPrem);
        return true;
      }
      // Reached for an unlocked branch or a rule other than the modified-file one. It writes the
      // lock, so modified-file pushes to this branch during the delay are queued instead of
      // scanned.
      lockRepoBranch(logContext, repoBranchKey, scanDelayHours, onPrem);
    }
    return false;
  }

  /**
   * The lock is written before the trigger runs. If the trigger stops early for lack of a commit,
   * check run or request, later alerts for the branch are still refused until the zero-day lock
   * lapses.
   */
  public void handleZeroDayScan(ScmLogContext logContext,
      String wssUrl,
      String wsUserKey,
      B4GScanInitiatedMsg msg,
      String orgToken,
      GitHubAppInstallationProperties properties,
      String ghAccessToken,
      String projectToken,
      boolean isExistingUser,
      ScmRepoIdentifiers scmRepoIdentifiers,
      Repository repository,
      RepositorySettings repoSettings,
      String branch,
      String environmentId,
      String accountId) {
    if (shouldTriggerZeroDayScan(logContext, msg, wssUrl, wsUserKey, orgToken, repoSettings, repository, branch)) {
      String zeroDayRepoBranchKey = getZeroDayRepoBranchKey(repository, branch);
      lockZeroDayRepoBranch(logContext, zeroDayRepoBranchKey);
      triggerZeroDayScan(logContext,
          wssUrl,
          wsUserKey,
          environmentId,
          properties,
          ghAccessToken,
          branch,
          projectToken,
          isExistingUser,
          scmRepoIdentifiers,
          repository,
          repoSettings,
          accountId);
    }
  }

  /**
   * Splits the configured value on semicolons, so java;kt gives java and kt, and falls back to
   * defaultExtensions.
   */
  public List<String> getReachabilityExtensions() {
    List<String> defaultExtensions = defaultExtensions();
    return config.parseList(REACHABILITY_EXTENSIONS_KEY, ";", defaultExtensions);
  }

  private void initLogger(IocContainer ioc) {
    LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
    logger = loggerFactory.getLogger(ReachabilityManager.class);
  }

  /**
   * The default, minimum and zero-day delays are each read from a configuration key, an
   * environment variable name and a built-in default. The on-premise minimum always uses the
   * built-in 4 hours (14400 seconds).
   */
  private void initScanDelay() {
    scanDelayDefaultSeconds = config.getInt(REACHABILITY_SCAN_DELAY_DEFAULT_KEY, REACHABILITY_SCAN_DELAY_DEFAULT, MEND_REACHABILITY_SCAN_DELAY_DEFAULT_SECONDS);
    logger.info("Reachability scan delay default seconds: " + scanDelayDefaultSeconds);
    scanDelayMinSeconds = config.getInt(REACHABILITY_SCAN_DELAY_MIN_KEY, REACHABILITY_SCAN_DELAY_MIN, MEND_REACHABILITY_SCAN_DELAY_MIN_SECONDS);
    logger.info("Reachability scan delay minimum seconds: " + scanDelayMinSeconds);
    onPremScanDelayMinSeconds = REACHABILITY_ON_PREM_SCAN_DELAY_MIN;
    logger.info("Reachability on-premise scan delay minimum seconds: " + onPremScanDelayMinSeconds);
    zeroDayScanDelaySeconds = config.getInt(REACHABILITY_ZERO_DAY_SCAN_DELAY_KEY, REACHABILITY_ZERO_DAY_SCAN_DELAY_DEFAULT, MEND_REACHABILITY_ZERO_DAY_SCAN_DELAY);
    logger.info("Reachability zero day scan delay seconds: " + zeroDayScanDelaySeconds);
  }

  private void initQueueProducer(IocContainer ioc) {
    QueueFactory queueFactory = ioc.get(QueueFactory.class);
    queueProducer = queueFactory.getQueueProducer(REACHABILITY_SCAN_QUEUE);
  }

  /**
   * Created only while the static field is null. The first instance's default delay therefore
   * becomes the cache default for every instance, with at most 5000 entries.
   */
  private void initReachabilityCache(IocContainer ioc) {
    if (reachabilityCache == null) {
      CacheFactory cacheFactory = ioc.get(CacheFactory.class);
      reachabilityCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, REACHABILITY_CACHE_MAX, scanDelayDefaultSeconds);
    }
  }

  /**
   * Returns a new mutable list on each call, with each extension written without a leading dot.
   */
  public List<String> defaultExtensions() {
    List<String> result = new LinkedList<>();

    result.add("java");
    result.add("js");
    result.add("ts");
    result.add("jsx");
    result.add("tsx");
    result.add("py");
    result.add("cs");

    return result;
  }

  private String getBranchName(ReachabilityScanMessage reachabilityScanMessage) {
    ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = reachabilityScanMessage.getScmRepoBranchIdentifiers();
    return scmRepoBranchIdentifiers.getBranchName();
  }

  private static String lockedLogMessage(String repoBranch, boolean locked) {
    return String.format("Repo branch %s is %s", repoBranch, locked ? "locked" : "unlocked");
  }

  private String enqueueLogMessage(int scanDelay) {
    return String.format("Enqueued reachability scan with visibility delay: %d seconds", scanDelay);
  }

  /**
   * Null or below-minimum hours fall back to the default. No upper bound applies, so 72 hours
   * gives 259200 seconds.
   */
  private int getValidScanDelaySeconds(Float scanDelayHours, boolean onPrem) {
    if (scanDelayHours != null) {
      int scanDelaySeconds = calculateSeconds(scanDelayHours);
      if (isValidScanDelay(scanDelaySeconds, onPrem)) {
        return scanDelaySeconds;
      }
    }
    return scanDelayDefaultSeconds;
  }

  /**
   * The minimum is inclusive, so exactly 86400 seconds passes the standard check.
   */
  private boolean isValidScanDelay(int scanDelaySeconds, boolean onPrem) {
    int minDelay = onPrem ? onPremScanDelayMinSeconds : scanDelayMinSeconds;
    return scanDelaySeconds >= minDelay;
  }

  /**
   * Rounds to the nearest second: 0.5 hours gives 1800, and 1.0001 hours (3600.36 seconds) gives
   * 3600. The static constant initializers call it, so it must stay static. A null argument cannot
   * be unboxed, so callers check for null first.
   */
  private static int calculateSeconds(Float hours) {
    float seconds = hours * 60 * 60;
    return Math.round(seconds);
  }

  /**
   * Only ALERTS_UPDATED messages count. Putting the constant first in equals makes a null type
   * return false.
   */
  private boolean isReachabilityZeroDayAlert(B4GScanInitiatedMsg msg) {
    PublishIssuesMsgType publishIssuesMsgType = msg.getType();
    return PublishIssuesMsgType.ALERTS_UPDATED.equals(publishIssuesMsgType);
  }

  /**
   * The check short-circuits, so the cache is read, and the result logged, only for the
   * modified-file rule.
   */
  private boolean shouldDelayReachabilityScan(ScmLogContext logContext, BaseRule baseRule, String repoBranchKey) {
    return baseRule instanceof ReachabilityModifiedFileRule && isRepoBranchLocked(logContext, repoBranchKey);
  }

  /**
   * Runs a base-branch scan of the branch's last commit. It gets the commit, opens an in-progress
   * check run on it, loads identifiers for the installation, builds the request and sends it to
   * the agent. Any step that yields null logs a warning and returns, so the remaining steps are
   * skipped.
   */
  private void triggerZeroDayScan(ScmLogContext logContext,
      String wssUrl,
      String wsUserKey,
      String environmentId,
      GitHubAppInstallationProperties properties,
      String ghAccessToken,
      String branch,
      String projectToken,
      boolean existingUser,
      ScmRepoIdentifiers scmRepoIdentifiers,
      Repository repository,
      RepositorySettings repoSettings,
      String accountId) {
    final ScannerSettings scanSettings = repoSettings.getScanSettings();
    final boolean enableReachability = scanSettings.isEnableReachability();
    String installationId = properties.getGhInstallationId();

    ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = new ScmRepoBranchIdentifiers(scmRepoIdentifiers, branch);
    CheckRunExtraData extraData = getCheckRunExtraData(true, projectToken, existingUser, repository);

    Commit commit = scmService.getLastCommit(logContext, ghAccessToken, scmRepoBranchIdentifiers);
    if (commit == null) {
      logger.warn(logContext, "Unable to get last commit");
      return;
    }

    String commitId = commit.getId();
    String commitUrl = commit.getUrl();

    CheckRun checkRun = scmService.createCheckRun(logContext, ghAccessToken, scmRepoBranchIdentifiers, repoSettings, commitId, VulnerabilityCheckRunType.IN_PROGRESS, extraData);
    if (checkRun == null) {
      logger.warn(logContext, "Unable to create check run");
      return;
    }

    // Identifiers are reloaded for the installation here, but the agent call below still uses the
    // URL and user key passed in.
    LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.allIntegrationsBasic(installationId));
    ConnectorSourceControlScanRequestParams requestParams = getRequestParams(logContext,
        wsIdentifiers,
        repoSettings,
        commitUrl,
        checkRun.getId(),
        projectToken,
        true,
        installationId,
        scmRepoBranchIdentifiers,
        branch,
        commitId,
        repository,
        accountId,
        existingUser,
        scanSettings,
        enableReachability);

    if (requestParams == null) {
      logger.warn(logContext, "Unable to create source control scan request params");
      return;
    }
    agentService.scanRequest(logContext, wssUrl, wsUserKey, environmentId, requestParams);
  }

  /**
   * Evaluates every input before combining them, so the log line always shows all values.
   * Capabilities are fetched even when the branch is already locked.
   */
  private boolean shouldTriggerZeroDayScan(ScmLogContext logContext, B4GScanInitiatedMsg msg, String wssUrl, String wsUserKey, String orgToken, RepositorySettings repoSettings, Repository repository, String branch) {
    boolean enableReachability = repoSettings.getScanSettings().isEnableReachability();
    OrganizationCapabilities organizationCapabilities = organizationService.getOrganizationCapabilities(logContext,
        wssUrl,
        orgToken,
        wsUserKey);
    boolean reachabilityEnabled = organizationService.isReachabilityEnabled(enableReachability, organizationCapabilities);
    boolean zeroDayAlert = isReachabilityZeroDayAlert(msg);
    boolean zeroDayEnabled = config.getBoolean(REACHABILITY_ZERO_DAY_ENABLED_KEY, REACHABILITY_ZERO_DAY_ENABLED_DEFAULT, MEND_REACHABILITY_ZERO_DAY_ENABLED);
    Float projectMaxVulScore = msg.getProjectMaxVulScore();
    Float zeroDayMinVulScore = config.getFloat(REACHABILITY_ZERO_DAY_MIN_SCORE_KEY, REACHABILITY_ZERO_DAY_MIN_SCORE_DEFAULT, MEND_REACHABILITY_ZERO_DAY_MIN_SCORE);
    boolean zeroDayLocked = isZeroDayLocked(logContext, repository, branch);
    boolean eligibleZeroDayScan = isEligibleZeroDayScan(projectMaxVulScore, zeroDayMinVulScore);
    // All five conditions must hold; a locked branch blocks the scan even with a 10.0 score.
    boolean triggerZeroDayScan = !zeroDayLocked && reachabilityEnabled && zeroDayAlert && zeroDayEnabled && eligibleZeroDayScan;
    logShouldTriggerZeroDayScan(logContext, zeroDayLocked, reachabilityEnabled, zeroDayAlert, zeroDayEnabled, projectMaxVulScore, zeroDayMinVulScore, triggerZeroDayScan);
    return triggerZeroDayScan;
  }

  private boolean isZeroDayLocked(ScmLogContext logContext, Repository repository, String branch) {
    String zeroDayRepoBranchKey = getZeroDayRepoBranchKey(repository, branch);
    return isRepoBranchLocked(logContext, zeroDayRepoBranchKey);
  }

  private String getZeroDayRepoBranchKey(Repository repository, String branch) {
    String owner = repository.getAccount().getName();
    String repoName = repository.getName();
    return ZERO_DAY_KEY_PREFIX + getRepoBranchKey(owner, repoName, branch, null);
  }

  /**
   * Keys appear in HashMap iteration order, which is not fixed. The output has the form
   * [KEY=value;KEY=value].
   */
  private void logShouldTriggerZeroDayScan(ScmLogContext logContext, boolean zeroDayLocked, boolean reachabilityEnabled, boolean zeroDayAlert, boolean zeroDayEnabled, Float projectMaxVulScore,
      Float zeroDayMinVulScore, boolean triggerZeroDayScan) {
    HashMap<String, String> logMessageMap = new HashMap<>();
    logMessageMap.put("REACHABILITY_ZERO_DAY_LOCKED", String.valueOf(zeroDayLocked));
    logMessageMap.put("REACHABILITY_ENABLED", String.valueOf(reachabilityEnabled));
    logMessageMap.put("REACHABILITY_ZERO_DAY_ALERT", String.valueOf(zeroDayAlert));
    logMessageMap.put("REACHABILITY_ZERO_DAY_ENABLED", String.valueOf(zeroDayEnabled));
    logMessageMap.put("PROJECT_MAX_VUL_SCORE", String.valueOf(projectMaxVulScore));
    logMessageMap.put("REACHABILITY_ZERO_DAY_MIN_SCORE", String.valueOf(zeroDayMinVulScore));
    logMessageMap.put("TRIGGER_REACHABILITY_ZERO_DAY_SCAN", String.valueOf(triggerZeroDayScan));
    String logMessage = logMessageMap.entrySet().stream()
        .map(e -> e.getKey() + "=" + e.getValue())
        .collect(Collectors.joining(";"));
    logger.info(logContext, String.format("[%s]", logMessage));
  }

  /**
   * A null project score is never eligible. Otherwise the comparison is inclusive, so 9.0 against
   * a 9.0 minimum qualifies.
   */
  private static boolean isEligibleZeroDayScan(Float projectMaxVulScore, Float zeroDayMinVulScore) {
    return projectMaxVulScore != null && projectMaxVulScore >= zeroDayMinVulScore;
  }
}
