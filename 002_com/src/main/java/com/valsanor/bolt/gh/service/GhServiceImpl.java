package com.valsanor.bolt.gh.service;

import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import com.valsanor.bolt.model.gh.CustomProperty;
import com.valsanor.bolt.model.gh.RateLimit;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.utils.Pair;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * A GitHub implementation of the SCM and webhook services. Label names, colors and descriptions,
 * cache sizes and TTLs, and retry settings come from configuration keys or environment variables,
 * with the defaults declared below used as fallbacks.
 */
public class GhServiceImpl extends ScmService implements ScmWebhookService {

    public static final String GHE_SCA_DOC_LINK = "https://docs.mend.io/bundle/integrations/page/mend_for_github_enterprise.html#Scan-Settings-(scanSettings)";
    public static final String GHC_SCA_DOC_LINK = "https://docs.mend.io/bundle/integrations/page/configure_mend_for_github_com_for_sca.html#Scan-Settings-(scanSettings)";

    /**
     * SimpleDateFormat keeps mutable state, so calls that share this one static instance must not
     * run concurrently. The 'Z' is quoted and printed as a literal, so the text shows no offset;
     * the time zone comes from the formatter's own setting, which defaults to the JVM's.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * This is the configuration key under which the secret is looked up, not the secret itself.
     */
    private static final String GITHUB_WEBHOOK_SECRET = "github.webhook.secret";
    /**
     * GitHub puts the HMAC-SHA1 of the raw request body, keyed with the webhook secret, in this
     * header as "sha1=" followed by hex digits. The body must be hashed exactly as received.
     */
    private static final String GITHUB_SIGNATURE_HEADER = "X-Hub-Signature";

    public static final String VULNERABILITY_CHECK_RUN_TITLE = "Security Report";
    public static final String SAST_CHECK_RUN_TITLE = "Code Security Report";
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
     * Check run text and issue bodies share this length cap but use separate constants, so
     * changing one leaves the other as it is.
     */
    public static final int CHECK_RUN_MAX_LENGTH = 65034;
    private static final int ISSUE_MAX_LENGTH = 65034;
    /**
     * Check run conclusions must be sent as these exact lowercase words, or GitHub rejects the
     * update.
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

    private static final String BOLT_ISSUES_TO_REMOVE_FROM_LONG_CHECKRUN_KEY = "bolt.issues.to.remove.from.long.checkrun";
    private static final String BOLT_ALERTS_TO_REMOVE_FROM_LONG_ISSUE_KEY = "bolt.alerts.to.remove.from.long.issue";
    private static final String LAST_CHECK_RUN_TIMEOUT_IN_HOURS_KEY = "bolt.last.check.run.timeout.in.hours";

    // Default values
    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT = "Mend: dependency security vulnerability";
    /**
     * Each NEW default equals its old default, so old and new label names are the same unless
     * configuration sets them apart.
     */
    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT_NEW = "Mend: dependency security vulnerability";

    private static final String GITHUB_LABEL_DESCRIPTION_WS_VULNERABILITY_ISSUE_DEFAULT = "Security vulnerability detected by Mend";
    /**
     * Label colors are six hex digits with no leading '#', which is the form the GitHub labels API
     * takes.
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

    /**
     * When a check run is too long, issues are dropped in steps of this many at a time. The issue
     * body below drops alerts one at a time.
     */
    private static final int BOLT_ISSUES_TO_REMOVE_FROM_LONG_CHECKRUN_DEFAULT = 5;
    private static final int BOLT_ALERTS_TO_REMOVE_FROM_LONG_ISSUE_DEFAULT = 1;
    /**
     * With this default, a check run counts as expired after 24 hours.
     */
    private static final int LAST_CHECK_RUN_TIMEOUT_IN_HOURS_DEFAULT_VALUE = 24;

    // Number of retries for the stats API
    private static final String STATS_API_RETRY_COUNT_KEY = "github.stats.api.retry.count";
    /**
     * With the defaults, a wait that starts at 2 s and doubles on each retry runs 2, 4, 8, 16, 32
     * and 64 s over six retries, 126 s in all. A multiplier of 1 gives a fixed wait instead.
     */
    private static final int STATS_API_RETRY_COUNT_DEFAULT = 6;
    // Time (in seconds) to wait between stats API retries
    private static final String STATS_API_SLEEP_IN_SECONDS_KEY = "github.stats.api.sleep.in.seconds";
    private static final int STATS_API_SLEEP_IN_SECONDS_DEFAULT = 2;
    // How much sleep time will be multiplied by on each retry
    private static final String STATS_API_SLEEP_MULTIPLIER_KEY = "github.stats.api.sleep.multiplier";
    private static final int STATS_API_SLEEP_MULTIPLIER_DEFAULT = 2;

    /**
     * GitHub names the event type, such as "push" or "pull_request", in this header. Webhooks are
     * routed by it, not by the body.
     */
    private static final String GITHUB_EVENT_HEADER = "X-GitHub-Event";

    private static final String SCM_API_RESPONSE_CACHE_MAX_SIZE_KEY = "bolt.settings.scm.api.cache.size";
    private static final int SCM_API_RESPONSE_CACHE_MAX_SIZE_DEFAULT_VALUE = 5000;

    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.time.to.live.in.seconds";
    /**
     * Each tunable here has both a configuration key and an environment variable name, and both
     * must be renamed together to keep them in step.
     */
    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_TTL_IN_SECONDS";
    private static final int SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 300;

    /**
     * Responses that ended in 403 get their own TTL, so it can be tuned apart from ordinary
     * responses even though both default to 300 s.
     */
    private static final String SCM_API_RESPONSE_CACHE_403_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.403.time.to.live.in.seconds";
    private static final String SCM_API_RESPONSE_CACHE_403_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_403_TTL_IN_SECONDS";
    private static final int SCM_API_RESPONSE_CACHE_403_TIME_TO_LIVE_DEFAULT_VALUE = 300;

    private static final String SCM_CHECK_RUN_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.checkrun.retry.cache.time.to.live.in.seconds";
    private static final String SCM_CHECK_RUN_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_CHECKRUN_RETRY_CACHING_TTL_IN_SECONDS";
    private static final int SCM_CHECK_RUN_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 300;

    private static final String SCM_RATE_LIMIT_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.rate.limit.cache.time.to.live.in.seconds";
    private static final String SCM_RATE_LIMIT_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_RATE_LIMIT_CACHING_TTL_IN_SECONDS";
    /**
     * At 30 s, rate limit data is kept for the shortest time of any cache here, so the remaining
     * quota is refreshed often.
     */
    private static final int SCM_RATE_LIMIT_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 30;

    private static final String REPO_CUSTOM_PROPERTIES_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.custom.properties.cache.time.to.live.in.seconds";
    private static final String REPO_CUSTOM_PROPERTIES_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_REPO_CUSTOM_PROPERTIES_CACHING_TTL_IN_SECONDS";
    /**
     * 86400 s is 24 hours; custom properties are kept far longer than API responses.
     */
    private static final int REPO_CUSTOM_PROPERTIES_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 86400;

    private static final String ENHANCED_CACHING_KEY = "bolt.settings.enhanced.caching";
    private static final String ENHANCED_CACHING_ENV_VAR_NAME = "MEND_ENHANCED_CACHING";
    /**
     * Enhanced caching is off by default, while each per-kind switch below defaults to on.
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

    /**
     * Unlike its siblings, this key has no "caching" segment; configuration files must use it
     * exactly as written.
     */
    private static final String ENHANCED_CACHING_CONFIG_ISSUES_KEY = "bolt.settings.enhanced.config.issues";
    private static final String ENHANCED_CACHING_CONFIG_ISSUES_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_CONFIG_ISSUES";
    private static final boolean ENHANCED_CACHING_CONFIG_ISSUES_DEFAULT_VALUE = true;

    private static final String ALLOW_GLOBAL_CONFIG_IN_GHC_KEY = "mend.allow.global.config.in.ghc";
    private static final String ALLOW_GLOBAL_CONFIG_IN_GHC_ENV_VAR_NAME = "MEND_ALLOW_GLOBAL_CONFIG_IN_GHC";
    private static final boolean ALLOW_GLOBAL_CONFIG_IN_GHC_DEFAULT_VALUE = false;

    /**
     * Default score and severity are kept as strings, so they are inserted as text and not parsed.
     */
    private static final String DEFAULT_CVSS_SCORE = "0.0";
    private static final String DEFAULT_SEVERITY = "Low";

    /**
     * These filter maps are static and start as null, so every instance shares them and each must
     * be assigned before it is read.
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

    private int numberOfIssuesToRemoveFromLongCheckRun;
    private int numberOfAlertsToRemoveFromLongIssue;
    private int lastCheckRunTimeoutInHours;
    /**
     * Each cache below keeps a single kind of API result. The 403 TTL is kept apart from the
     * caches themselves.
     */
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
