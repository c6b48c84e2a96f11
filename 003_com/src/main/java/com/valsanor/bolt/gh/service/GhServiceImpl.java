package com.valsanor.bolt.gh.service;

import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import com.valsanor.bolt.model.gh.CustomProperty;
import com.valsanor.bolt.model.gh.RateLimit;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.service.token.ScmTokenCache;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.utils.Pair;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;

/**
 * GitHub implementation of ScmService that also serves webhooks. This class holds the
 * configuration keys, their defaults and the per-instance settings and caches.
 */
public class GhServiceImpl extends ScmService implements ScmWebhookService {
    public static final String GHE_SCA_DOC_LINK = "https://docs.vendor.example/bundle/integrations/page/github_enterprise_integration.html#Scan-Settings-(scanSettings)";
    public static final String GHC_SCA_DOC_LINK = "https://docs.vendor.example/bundle/integrations/page/configure_github_com_for_sca.html#Scan-Settings-(scanSettings)";

    /**
     * This formatter is static, so every instance and thread shares it. SimpleDateFormat keeps its
     * working state inside the object, so two threads must not format or parse with it at the same
     * time. The quoted 'Z' is a literal letter, not a zone offset, so times come out in the
     * formatter's own time zone, which is the JVM default unless it is set.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private static final String GITHUB_WEBHOOK_SECRET = "github.webhook.secret";
    /**
     * GitHub puts an HMAC-SHA1 of the request body in this header. The SHA-256 signature arrives
     * in a different header.
     */
    private static final String GITHUB_SIGNATURE_HEADER = "X-Hub-Signature";

    public static final String VULNERABILITY_CHECK_RUN_TITLE = "Security Report";
    public static final String SAST_CHECK_RUN_TITLE = "Code Security Report";
    /**
     * The leading "# " makes this a top-level Markdown heading when it is rendered.
     */
    public static final String SAST_COMMENT_TITLE = "# Mend Code Security Check";
    public static final String LICENSE_CHECK_RUN_TITLE = "License Report";
    public static final String IAC_CHECK_RUN_TITLE = "IaC Report";
    public static final String COMMA = ",";
    public static final String LABELS = "labels";
    public static final String MIGRATION_CHECK_RUN_TITLE = "Configuration Migration";
    public static final String BUSINESS_UNIT_SYNC_CHECK_RUN_TITLE = "Business Unit Sync";
    public static final String CONFIGURATION_CHANGE_CHECK_RUN_TITLE = "Configuration Change";
    public static final String MANUAL_SCAN_CHECK_RUN_TITLE = "Manual Scan";

    /**
     * This is the same bound as ISSUE_MAX_LENGTH and COMMENT_MAX_LENGTH, but each is a separate
     * constant, so changing one leaves the others as they are.
     */
    public static final int CHECK_RUN_MAX_LENGTH = 65034;
    static final String CHECK_RUN_FALLBACK_SUMMARY = "The full scan results could not be displayed in GitHub. To view the results, navigate to the Mend Application.";
    /**
     * 1024 * 1024 = 1,048,576.
     */
    static final int MAX_ALERTS_TO_IGNORE = 1024 * 1024;
    private static final int ISSUE_MAX_LENGTH = 65034;
    private static final int COMMENT_MAX_LENGTH = 65034;
    /**
     * These strings match conclusion values that GitHub accepts for a check run.
     */
    public static final String CONCLUSION_LEVEL_FAILURE = "failure";
    private static final String CONCLUSION_LEVEL_SUCCESS = "success";
    private static final String CONCLUSION_LEVEL_NEUTRAL = "neutral";
    private static final String GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY = "github.private.key";
    private static final String GH_APPLICATION_ID = "gh.application.id";
    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_KEY = "github.label.name.ws.issue";
    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_NEW_KEY = "github.label.name.ws.issue.new";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_VULNERABILITY_ISSUE_KEY = "github.label.description.ws.issue";
    private static final String GITHUB_LABEL_COLOR_WS_VULNERABILITY_ISSUE_KEY = "github.label.color.ws.issue";
    private static final String GITHUB_LABEL_NAME_WS_LICENSE_ISSUE_NEW_KEY = "github.label.name.ws.license.issue.new";
    private static final String GITHUB_LABEL_NAME_WS_LICENSE_ISSUE_KEY = "github.label.name.ws.license.issue";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_LICENSE_ISSUE_KEY = "github.label.description.ws.license.issue";
    private static final String GITHUB_LABEL_COLOR_WS_LICENSE_ISSUE_KEY = "github.label.color.ws.license.issue";
    private static final String GITHUB_LABEL_NAME_WS_IAC_VIOLATION_ISSUE_KEY = "github.label.name.ws.iac.violation.issue";
    private static final String GITHUB_LABEL_NAME_WS_IAC_VIOLATION_ISSUE_NEW_KEY = "github.label.name.ws.iac.violation.issue.new";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_IAC_VIOLATION_ISSUE_KEY = "github.label.description.ws.iac.violation.issue";
    private static final String GITHUB_LABEL_COLOR_WS_IAC_VIOLATION_ISSUE_KEY = "github.label.color.ws.iac.violation.issue";
    private static final String GITHUB_LABEL_NAME_WS_CONFIG_ERROR_ISSUE_KEY = "github.label.name.ws.config.error.issue";
    private static final String GITHUB_LABEL_NAME_WS_CONFIG_ERROR_ISSUE_NEW_KEY = "github.label.name.ws.config.error.issue.new";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_CONFIG_ERROR_ISSUE_KEY = "github.label.description.ws.config.error.issue";
    private static final String GITHUB_LABEL_COLOR_WS_CONFIG_ERROR_ISSUE_KEY = "github.label.color.ws.config.error.issue";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_ISSUE_REPO_ORIGIN_KEY = "github.label.description.ws.issue.repo.origin";
    private static final String GITHUB_LABEL_COLOR_WS_ISSUE_REPO_ORIGIN_KEY = "github.label.color.ws.issue.repo.origin";
    private static final String GITHUB_LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_KEY = "github.label.name.ws.sast.vulnerability";
    private static final String GITHUB_LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_NEW_KEY = "github.label.name.ws.sast.vulnerability.new";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_SAST_VULNERABILITY_ISSUE_KEY = "github.label.description.ws.sast.vulnerability";
    private static final String GITHUB_LABEL_COLOR_WS_SAST_VULNERABILITY_ISSUE_KEY = "github.label.color.ws.sast.vulnerability";
    private static final String BOLT_ALERTS_TO_REMOVE_FROM_LONG_ISSUE_KEY = "bolt.alerts.to.remove.from.long.issue";
    private static final String LAST_CHECK_RUN_TIMEOUT_IN_HOURS_KEY = "bolt.last.check.run.timeout.in.hours";

    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT = "Mend: dependency security vulnerability";
    /**
     * Every _DEFAULT_NEW label name equals its _DEFAULT counterpart, so with no configured
     * override the old and new label names resolve to the same text.
     */
    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT_NEW = "Mend: dependency security vulnerability";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_VULNERABILITY_ISSUE_DEFAULT = "Security vulnerability detected by Mend";
    /**
     * Label colours are six hex digits with no leading '#', which is the form the GitHub labels
     * API takes.
     */
    private static final String GITHUB_LABEL_COLOR_WS_VULNERABILITY_ISSUE_DEFAULT = "d1260f";
    private static final String GITHUB_LABEL_NAME_WS_LICENSE_ISSUE_DEFAULT = "Mend: license policy violation";
    private static final String GITHUB_LABEL_NAME_WS_LICENSE_ISSUE_DEFAULT_NEW = "Mend: license policy violation";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_LICENSE_ISSUE_DEFAULT = "License policy violation detected by Mend";
    private static final String GITHUB_LABEL_COLOR_WS_LICENSE_ISSUE_DEFAULT = "ff8c00";
    private static final String GITHUB_LABEL_NAME_WS_IAC_VIOLATION_ISSUE_DEFAULT = "Mend: IaC violation";
    private static final String GITHUB_LABEL_NAME_WS_IAC_VIOLATION_ISSUE_DEFAULT_NEW = "Mend: IaC violation";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_IAC_VIOLATION_ISSUE_DEFAULT = "IaC violation detected by Mend";
    private static final String GITHUB_LABEL_COLOR_WS_IAC_VIOLATION_ISSUE_DEFAULT = "fbca04";
    private static final String GITHUB_LABEL_NAME_WS_CONFIG_ERROR_ISSUE_DEFAULT = "Mend: configuration error";
    private static final String GITHUB_LABEL_NAME_WS_CONFIG_ERROR_ISSUE_DEFAULT_NEW = "Mend: configuration error";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_CONFIG_ERROR_ISSUE_DEFAULT = "Mend configuration error";
    private static final String GITHUB_LABEL_COLOR_WS_CONFIG_ERROR_ISSUE_DEFAULT = "6b2296";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_ISSUE_REPO_ORIGIN_DEFAULT = "Repository where vulnerabilities were detected by Mend";
    private static final String GITHUB_LABEL_COLOR_WS_ISSUE_REPO_ORIGIN_DEFAULT = "c5def5";
    private static final String GITHUB_LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_DEFAULT = "Mend: code security findings";
    private static final String GITHUB_LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_DEFAULT_NEW = "Mend: code security findings";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_SAST_VULNERABILITY_ISSUE_DEFAULT = "Code security findings detected by Mend";
    private static final String GITHUB_LABEL_COLOR_WS_SAST_VULNERABILITY_ISSUE_DEFAULT = "E4A555";
    private static final int BOLT_ALERTS_TO_REMOVE_FROM_LONG_ISSUE_DEFAULT = 1;
    /**
     * 24 hours.
     */
    private static final int LAST_CHECK_RUN_TIMEOUT_IN_HOURS_DEFAULT_VALUE = 24;
    private static final String STATS_API_RETRY_COUNT_KEY = "github.stats.api.retry.count";
    private static final int STATS_API_RETRY_COUNT_DEFAULT = 6;
    private static final String STATS_API_SLEEP_IN_SECONDS_KEY = "github.stats.api.sleep.in.seconds";
    private static final int STATS_API_SLEEP_IN_SECONDS_DEFAULT = 2;
    private static final String STATS_API_SLEEP_MULTIPLIER_KEY = "github.stats.api.sleep.multiplier";
    private static final int STATS_API_SLEEP_MULTIPLIER_DEFAULT = 2;
    /**
     * GitHub names the event type of each webhook delivery in this header, for example "push" or
     * "pull_request".
     */
    private static final String GITHUB_EVENT_HEADER = "X-GitHub-Event";

    /**
     * Every TTL key below is measured in seconds, as its name states.
     */
    private static final String SCM_API_RESPONSE_CACHE_MAX_SIZE_KEY = "bolt.settings.scm.api.cache.size";
    private static final int SCM_API_RESPONSE_CACHE_MAX_SIZE_DEFAULT_VALUE = 5000;

    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.time.to.live.in.seconds";
    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_TTL_IN_SECONDS";
    /**
     * 300 seconds is 5 minutes.
     */
    private static final int SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 300;

    private static final String SCM_API_RESPONSE_CACHE_403_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.403.time.to.live.in.seconds";
    /**
     * Responses with status 403 get their own TTL setting, although its default matches the
     * general one at 300 seconds.
     */
    private static final String SCM_API_RESPONSE_CACHE_403_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_403_TTL_IN_SECONDS";
    private static final int SCM_API_RESPONSE_CACHE_403_TIME_TO_LIVE_DEFAULT_VALUE = 300;

    private static final String SCM_CHECK_RUN_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.checkrun.retry.cache.time.to.live.in.seconds";
    private static final String SCM_CHECK_RUN_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_CHECKRUN_RETRY_CACHING_TTL_IN_SECONDS";
    private static final int SCM_CHECK_RUN_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 300;
    private static final String SCM_RATE_LIMIT_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.rate.limit.cache.time.to.live.in.seconds";
    private static final String SCM_RATE_LIMIT_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_RATE_LIMIT_CACHING_TTL_IN_SECONDS";
    /**
     * 30 seconds, the shortest default TTL here.
     */
    private static final int SCM_RATE_LIMIT_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 30;
    private static final String REPO_CUSTOM_PROPERTIES_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.custom.properties.cache.time.to.live.in.seconds";
    private static final String REPO_CUSTOM_PROPERTIES_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_REPO_CUSTOM_PROPERTIES_CACHING_TTL_IN_SECONDS";
    /**
     * 86400 seconds is 24 hours.
     */
    private static final int REPO_CUSTOM_PROPERTIES_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 86400;
    private static final String ENHANCED_CACHING_KEY = "bolt.settings.enhanced.caching";
    private static final String ENHANCED_CACHING_ENV_VAR_NAME = "MEND_ENHANCED_CACHING";
    /**
     * The overall enhanced caching switch defaults to false, while each per-area switch below
     * defaults to true.
     */
    private static final boolean ENHANCED_CACHING_DEFAULT_VALUE = false;

    private static final String ENHANCED_CACHING_GLOBAL_SETTINGS_KEY = "bolt.settings.enhanced.caching.global.settings";
    private static final String ENHANCED_CACHING_GLOBAL_SETTINGS_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_GLOBAL_SETTINGS";
    private static final boolean ENHANCED_CACHING_GLOBAL_SETTINGS_DEFAULT_VALUE = true;

    private static final String ENHANCED_CACHING_LABELS_KEY = "bolt.settings.enhanced.caching.labels";
    private static final String ENHANCED_CACHING_LABELS_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_LABELS";
    private static final boolean ENHANCED_CACHING_LABELS_DEFAULT_VALUE = true;

    private static final String ENHANCED_CACHING_REPO_KEY = "bolt.settings.enhanced.caching.repo";
    private static final String ENHANCED_CACHING_REPO_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_REPO";
    private static final boolean ENHANCED_CACHING_REPO_DEFAULT_VALUE = true;

    private static final String ENHANCED_CACHING_CONFIG_ISSUES_KEY = "bolt.settings.enhanced.config.issues";
    private static final String ENHANCED_CACHING_CONFIG_ISSUES_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_CONFIG_ISSUES";
    private static final boolean ENHANCED_CACHING_CONFIG_ISSUES_DEFAULT_VALUE = true;

    private static final String ALLOW_GLOBAL_CONFIG_IN_GHC_KEY = "mend.allow.global.config.in.ghc";
    private static final String ALLOW_GLOBAL_CONFIG_IN_GHC_ENV_VAR_NAME = "MEND_ALLOW_GLOBAL_CONFIG_IN_GHC";
    private static final boolean ALLOW_GLOBAL_CONFIG_IN_GHC_DEFAULT_VALUE = false;

    private static final String DEFAULT_CVSS_SCORE = "0.0";
    private static final String DEFAULT_SEVERITY = "Low";
    /**
     * These maps are static and null until assigned. All instances share them, so a map set
     * through one instance is seen by every other.
     */
    private static Map<String, String> sastVulnerabilityIssuesFilterParams = null;
    private static Map<String, String> vulnerabilityIssuesFilterParams = null;
    private static Map<String, String> licenseIssuesFilterParams = null;
    private static Map<String, String> iacIssuesFilterParams = null;
    private static Map<String, String> configErrorIssuesFilterParams = null;
    private int statsApiRetryCount;
    private int statsApiSleepInSeconds;
    private int statsApiSleepMultiplier;
    private GhConnector ghConnector;
    private String vulnerabilityLabelDescription;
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
    private String configErrorLabelName;
    private String configErrorLabelNewName;
    private String configErrorLabelColor;
    private String issueRepoOriginLabelColor;
    private String issueRepoOriginLabelDescription;
    private String sastVulnerabilityLabelName;
    private String sastVulnerabilityLabelNewName;
    private String sastVulnerabilityLabelColor;
    private String sastVulnerabilityLabelDescription;
    private String payloadSecret;
    private ConfigurationMgr config;
    private String defaultConfigFile;
    private String defaultFreeConfigFile;
    private String userConfigFile;
    private String scaOnlyConfigFile;
    private String sastOnlyConfigFile;
    private String scaAndSastConfigFile;
    private String coreConfigFile;
    /**
     * This cache is built per instance, with fixed durations and a fixed count that no
     * configuration key or environment variable changes.
     */
    private final ScmTokenCache installationTokenCache = new ScmTokenCache(Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(10), Duration.ofSeconds(30), 5);
    private int numberOfAlertsToRemoveFromLongIssue;
    private int lastCheckRunTimeoutInHours;
    private EnhancedCachingSettings enhancedCachingSettings;
    private Cache<GhRepositoryDto> repoCache;
    private Cache<GhLabelDto> labelCache;
    private Cache<GhIssueDto[]> issuesCache;
    private Cache<Pair> globalSettingsFileContentsCache;
    private Cache<String> checkRunCache;
    private Cache<RateLimit> rateLimitCache;
    private int enhancedCaching403Ttl;
    private boolean allowGlobalConfigInGhc;
    private Cache<CustomProperty> repoCustomPropetiesCache;
}
