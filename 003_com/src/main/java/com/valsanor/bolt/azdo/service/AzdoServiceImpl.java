package com.valsanor.bolt.azdo.service;

import com.valsanor.bolt.azdo.connector.dto.AzdoProjectDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemCustomStates;
import com.valsanor.bolt.azdo.connector.impl.AzdoCommitCheckType;
import com.valsanor.bolt.azdo.connector.impl.AzdoConnectorImpl;
import com.valsanor.bolt.azdo.service.snapshot.CheckRunSnapshotPublisher;
import com.valsanor.bolt.azdo.service.snapshot.CheckRunSnapshotReader;
import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.gh.DevelopmentCustomProcess;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.service.token.ScmTokenCache;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.crypto.Crypto;
import com.valsanor.common.utils.Pair;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

	//keys
	private static final String BOLT4GH_KEY_VAULT_LOCATION_KEY = "bolt4gh.key.vault.location";
	/**
	 * Each setting comes as a property key plus an environment variable name. The old interceptor
	 * URL is kept apart from the current one.
	 */
	private static final String WEBHOOK_INTERCEPTOR_URL_KEY = "webhook.interceptor.url";
	private static final String WEBHOOK_INTERCEPTOR_URL_ENV_KEY = "WS_WEBHOOK_INTERCEPTOR_URL";
	private static final String OLD_WEBHOOK_INTERCEPTOR_URL_KEY = "old.webhook.interceptor.url";
	private static final String OLD_WEBHOOK_INTERCEPTOR_URL_ENV_KEY = "MEND_OLD_WEBHOOK_INTERCEPTOR_URL";
	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String AZDO_ISSUE_MAX_CHARACTER_LIMIT_KEY = "azdo.issue.max.character.limit";
	/**
	 * Default limit for an issue is 1,020,000 characters. The check run default below is 140,000.
	 */
	private static final int AZDO_ISSUE_MAX_CHARACTER_LIMIT_DEFAULT_VALUE = 1020000;
	private static final String AZDO_ISSUE_MAX_CHARACTER_LIMIT_ENV_VAR_NAME = "MEND_AZDO_ISSUE_MAX_CHARACTER_LIMIT";
	private static final String AZDO_CHECKRUN_MAX_CHARACTER_LIMIT_KEY = "azdo.checkrun.max.character.limit";
	private static final int AZDO_CHECKRUN_MAX_CHARACTER_LIMIT_DEFAULT_VALUE = 140000;
	private static final String AZDO_CHECKRUN_MAX_CHARACTER_LIMIT_ENV_VAR_NAME = "MEND_AZDO_CHECKRUN_MAX_CHARACTER_LIMIT";

	/**
	 * The count defaults to 3 for issues and 5 for check runs.
	 */
	private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE_KEY = "azdo.count.to.remove.from.long.issue";
	private static final int AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE_DEFAULT_VALUE = 3;
	private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE_ENV_VAR_NAME = "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE";
	private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN_KEY = "azdo.count.to.remove.from.long.checkrun";
	private static final int AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN_DEFAULT_VALUE = 5;
	private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN_ENV_VAR_NAME = "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN";

	//constants
	public static final String AZDO_SCA_DOC_LINK =
			"https://docs.vendor.example/bundle/integrations/page/installation_for_azure_repos.html#Scan-Settings-(scanSettings)";
	/**
	 * Static and non-final, so one list is shared by every instance. It stays null until assigned,
	 * and readers must allow for that.
	 */
	private static List<String> supportedWebhookTypes = null;
	// Custom description value
	private static final String customDescriptionValue = "mend.description";
	private static final String AZDO_PRIVATE_KEY_MEMORY_ENCRYPTION_KEY = "azdo.private.key.memory.encryption.key";
	private static final String COMMIT_URL_FORMAT = "https://dev.azure.com/%s/%s/_git/%s/commit/%s?checkType=%s";
	/**
	 * Keys must match the *_HIDDEN_HEADER constants below exactly. A new hidden header needs an
	 * entry here to gain a legacy name.
	 */
	private static final Map<String, String> OLD_HEADER_NAMES = new HashMap<>() {{
		put("MEND-VULNERABILITY", "LORLERIX-VULNERABILITY");
		put("MEND-LICENSE", "LORLERIX-LICENSE");
		put("MEND-MIGRATION", "LORLERIX-MIGRATION");
		put("MEND-CONFIGURATION-CHANGE", "LORLERIX-CONFIGURATION-CHANGE");
		put("MEND-IAC", "LORLERIX-IAC");
		put("MEND-MANUAL-SCAN", "LORLERIX-MANUAL-SCAN");
	}};
	public static final String VULNERABILITY_HIDDEN_HEADER = "MEND-VULNERABILITY";
	public static final String LICENSE_HIDDEN_HEADER = "MEND-LICENSE";
	public static final String MIGRATION_HIDDEN_HEADER = "MEND-MIGRATION";
	public static final String CONFIGURATION_HIDDEN_HEADER = "MEND-CONFIGURATION-CHANGE";
	public static final String IAC_HIDDEN_HEADER = "MEND-IAC";
	public static final String MANUAL_SCAN_HIDDEN_HEADER = "MEND-MANUAL-SCAN";
	public static final String VULNERABILITY_PR_CHECK_NAME = "mend-security-check";
	public static final String VULNERABILITY_PR_CHECK_NAME_OLD = "wss-security-check";
	public static final String LICENSE_PR_CHECK_NAME = "mend-license-check";
	public static final String LICENSE_PR_CHECK_NAME_OLD = "wss-license-check";
	public static final String IAC_PR_CHECK_NAME = "mend-iac-check";
	public static final String IAC_PR_CHECK_NAME_OLD = "wss-iac-check";
	/**
	 * Map.of is immutable and fails class initialization on a duplicate key, and it takes at most
	 * ten pairs, so only four more names fit this way. The keys repeat the literal values of the
	 * *_PR_CHECK_NAME constants instead of referencing them, so renaming a constant means editing
	 * both places. Current and legacy names resolve to the same check type, so checks under either
	 * name are handled alike.
	 */
	private static final Map<String, String> COMMIT_CHECK_TYPE_BY_PR_CHECK_NAME = Map.of(
			"mend-security-check", AzdoCommitCheckType.SECURITY.getValue(),
			"wss-security-check", AzdoCommitCheckType.SECURITY.getValue(),
			"mend-license-check", AzdoCommitCheckType.LICENSE.getValue(),
			"wss-license-check", AzdoCommitCheckType.LICENSE.getValue(),
			"mend-iac-check", AzdoCommitCheckType.IAC.getValue(),
			"wss-iac-check", AzdoCommitCheckType.IAC.getValue());

	/**
	 * Ends with '=', so the value follows it directly with no separator.
	 */
	public static final String PULL_REQUEST_CHECK_STATUS_PREFIX = "pullRequestCheckStatus=";
	public static final String WORK_ITEM_CONFIGRATION_ERROR_TITLE =
			"Action Required: Mend work item configuration error (workItemType)";
	public static final String CUSTOM_FIELDS_CONFIGRATION_ERROR_TITLE =
			"Action Required: Mend work item configuration error %s (customFields)";
	public static final String WORK_ITEM_CONFIGRATION_ERROR_DESCRIPTION =
			"Mend could not create or update Work Items for your security, license, or IaC scan. This may be due to an issue with your configuration settings. Please check that the workItemType parameter is correct and it references a proper work item type in this project. For more information, please refer to the <a href=\"https://docs.vendor.example/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";
	public static final String CUSTOM_FIELDS_CONFIGRATION_ERROR_DESCRIPTION =
			"Mend could not create or update Work Items for your security, license, or IaC scan. This may be due to an issue with your configuration settings. Please check that all required fields for the specified work item type have been created and filled in the customFields configuration parameter. For more information, please refer to the <a href=\"https://docs.vendor.example/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";
	public static final String WORK_ITEM_CONFIGRATION_ERROR_TAG = "Mend work item configuration error";
	/**
	 * Keys and values mirror the *_PR_CHECK_NAME and *_PR_CHECK_NAME_OLD pairs below, so the two
	 * lists must change together.
	 */
	private static final Map<String, String> OLD_PR_CHECK_NAMES = new HashMap<>() {{
		put("mend-security-check", "wss-security-check");
		put("mend-license-check", "wss-license-check");
		put("mend-iac-check", "wss-iac-check");
	}};

	private static final String LABEL_NAME_WS_VULNERABILITY_ISSUE_KEY = "github.label.name.ws.issue";
	private static final String LABEL_NAME_WS_LICENSE_ISSUE_KEY = "github.label.name.ws.license.issue";
	private static final String LABEL_NAME_WS_IAC_VIOLATION_ISSUE_KEY = "github.label.name.ws.iac.violation.issue";
	private static final String LABEL_NAME_WS_CONFIG_ERROR_ISSUE_KEY = "github.label.name.ws.config.error.issue";
	private static final String LABEL_NAME_WS_LORLERIX_MAINTENANCE_ISSUE_KEY =
			"github.label.name.ws.lorlerix.maintenance.issue";
	private static final String LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_KEY = "github.label.name.ws.sast.vulnerability";

	/**
	 * Each default pairs with the label key of the same suffix above. The manual SAST scan label
	 * has no key and is fixed.
	 */
	private static final String LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT = "security vulnerability";
	private static final String LABEL_NAME_WS_LICENSE_ISSUE_DEFAULT = "license policy violation";
	private static final String LABEL_NAME_WS_IAC_VIOLATION_ISSUE_DEFAULT = "IaC violation";
	private static final String LABEL_NAME_WS_CONFIG_ERROR_ISSUE_DEFAULT = "configuration error";
	private static final String LABEL_NAME_WS_LORLERIX_MAINTENANCE_ISSUE_DEFAULT = "maintenance notice";
	private static final String LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_DEFAULT = "code security findings";
	private static final String LABEL_NAME_MANUAL_SAST_SCAN_ISSUE = "trigger sast scan";
	private static final String SCM_GET_COMMIT_CONTENT_RETRIES_KEY = "scm.get.commit.content.max.retries";
	private static final int SCM_GET_COMMIT_CONTENT_RETRIES_DEFAULT = 3;
	private static final String SCM_SLEEP_BETWEEN_GET_COMMIT_CONTENT_RETRIES_KEY =
			"scm.get.commit.content.sleep.between.retries";
	private static final int SCM_SLEEP_BETWEEN_GET_COMMIT_CONTENT_RETRIES_DEFAULT = 3000;


	/**
	 * These are work item state category names. They differ from the default state names below,
	 * which a process may rename.
	 */
	private static final String WORKITEM_PROPOSED = "Proposed";
	private static final String WORKITEM_COMPLETED = "Completed";
	private static final String WORKITEM_IN_PROGRESS = "InProgress";

	private static final String DEFAULT_OPEN_STATE_NAME = "Open";
	private static final String DEFULT_CLOSE_STATE_NAME = "Closed";
	/**
	 * Lookups are exact and case-sensitive on the display name. Both the current and the legacy
	 * name of each check map to the same commit status value.
	 */
	private static final Map<String, String> CHECK_RUN_NAME_TO_COMMIT_STATUS_NAME_MAP = new HashMap<>() {{
		put("Mend Security Check", AzdoCommitCheckType.SECURITY.getValue());
		put("LorleRix Security Check", AzdoCommitCheckType.SECURITY.getValue());
		put("Mend License Check", AzdoCommitCheckType.LICENSE.getValue());
		put("LorleRix License Check", AzdoCommitCheckType.LICENSE.getValue());
		put("Mend IaC Check", AzdoCommitCheckType.IAC.getValue());
		put("LorleRix IaC Check", AzdoCommitCheckType.IAC.getValue());
		put("Mend Configuration Change", AzdoCommitCheckType.CONFIGURATION.getValue());
		put("LorleRix Configuration Change", AzdoCommitCheckType.CONFIGURATION.getValue());
		put("Mend Manual Scan", AzdoCommitCheckType.MANUAL_SCAN.getValue());
		put("LorleRix Manual Scan", AzdoCommitCheckType.MANUAL_SCAN.getValue());
	}};

	public static final String NEUTRAL_COMMIT_STATUS_IDENTIFIER_TEXT = "Non-valid push, repo wasn't scanned";

	private static final String AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_KEY = "azdo.api.rate.limit.retry.after.buffer.in.seconds";
	private static final String AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_ENV_VAR_NAME = "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_IN_SECONDS";
	/**
	 * 5 * 60 = 300 seconds of buffer by default.
	 */
	private static final int AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_DEFAULT = 5 * 60; // in seconds
	private static final String AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER_KEY = "azdo.api.rate.limit.retry.after.custom.multiplier";
	private static final String AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER_ENV_VAR_NAME = "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER";
	private static final int AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER_DEFAULT = 5;

	private static final String AZDO_SKIP_CONFIG_ERROR_WORK_ITEMS_KEY = "azdo.skip.work.items.config.error";
	private static final String AZDO_SKIP_CONFIG_ERROR_WORK_ITEMS_ENV_VAR_NAME = "MEND_AZDO_SKIP_WORK_ITEM_CONFIG_ERROR";
	private static final boolean AZDO_SKIP_CONFIG_ERROR_WORK_ITEMS_DEFAULT = false;

	/**
	 * The master switch defaults to off. Each per-area switch below defaults to on.
	 */
	private static final String ENHANCED_CACHING_KEY = "bolt.settings.enhanced.caching";
	private static final String ENHANCED_CACHING_ENV_VAR_NAME = "MEND_ENHANCED_CACHING";
	private static final boolean ENHANCED_CACHING_DEFAULT_VALUE = false;
	private static final String ENHANCED_CACHING_GLOBAL_SETTINGS_KEY = "bolt.settings.enhanced.caching.global.settings";
	private static final String ENHANCED_CACHING_GLOBAL_SETTINGS_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_GLOBAL_SETTINGS";
	private static final boolean ENHANCED_CACHING_GLOBAL_SETTINGS_DEFAULT_VALUE = true;
	private static final String ENHANCED_CACHING_PROJECT_KEY = "bolt.settings.enhanced.caching.project";
	private static final String ENHANCED_CACHING_PROJECT_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_PROJECTS";
	private static final boolean ENHANCED_CACHING_PROJECT_DEFAULT_VALUE = true;
	private static final String ENHANCED_CACHING_REPO_KEY = "bolt.settings.enhanced.caching.repo";
	private static final String ENHANCED_CACHING_REPO_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_REPO";
	private static final boolean ENHANCED_CACHING_REPO_DEFAULT_VALUE = true;
	private static final String ENHANCED_CACHING_CONFIG_ISSUES_KEY = "bolt.settings.enhanced.config.issues";
	private static final String ENHANCED_CACHING_CONFIG_ISSUES_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_CONFIG_ISSUES";
	private static final boolean ENHANCED_CACHING_CONFIG_ISSUES_DEFAULT_VALUE = true;
	private static final String ENHANCED_CACHING_PROCESS_TYPES_KEY = "bolt.settings.enhanced.caching.development.process";
	private static final String ENHANCED_CACHING_PROCESS_TYPES_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_DEVELOPMENT_PROCESS";
	private static final boolean ENHANCED_CACHING_PROCESS_TYPES_DEFAULT_VALUE = true;
	private static final String ENHANCED_CACHING_WORK_ITEM_STATES_KEY = "bolt.settings.enhanced.caching.work.item.states";
	private static final String ENHANCED_CACHING_WORK_ITEM_STATES_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_WORK_ITEM_STATES";
	private static final boolean ENHANCED_CACHING_WORK_ITEM_STATES_DEFAULT_VALUE = true;
	/**
	 * Unlike the time to live below, the size has only a property key and no environment variable
	 * name.
	 */
	private static final String SCM_API_RESPONSE_CACHE_MAX_SIZE_KEY = "bolt.settings.scm.api.cache.size";
	private static final int SCM_API_RESPONSE_CACHE_MAX_SIZE_DEFAULT_VALUE = 5000;
	private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.time.to.live.in.seconds";
	private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_TTL_IN_SECONDS";
	private static final int SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 3600;
	@SuppressWarnings("squid:S2068")
	private static final String PAT_CACHE_PREFIX = "AZDO_KEY__";
	/**
	 * The PAT, OAuth and auth-type prefixes differ, so keys built from the same organization never
	 * collide when they share a store.
	 */
	private static final String OAUTH_CACHE_PREFIX = "AZDO_OAUTH__";
	private static final int OAUTH_CACHE_JITTER_DIVISOR = 10;
	private static final String ORG_AUTH_TYPE_CACHE_PREFIX = "AZDO_AUTH_TYPE__";
	// Matches the "exp" claim in a decoded JWT payload
	private static final Pattern JWT_EXP_CLAIM = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)");
	private static final String JWT_PREFIX = "eyJ";
	/**
	 * A compact JWT is three Base64url parts joined by two dots.
	 */
	private static final int JWT_SEPARATOR_COUNT = 2;
	private static final int AUTH_SCHEME_CACHE_MAX_SIZE = 10000;
	private static final int AUTH_SCHEME_CACHE_TIME_TO_LIVE = 3600;
	private static final int EXTENSION_INSTALLED_CACHE_MAX_SIZE = 1000;
	private static final int EXTENSION_INSTALLED_CACHE_TIME_TO_LIVE = 3600;
	/**
	 * A result that reports the extension missing is held for 300, a twelfth of the 3600 used for
	 * one that reports it installed.
	 */
	private static final int EXTENSION_MISSING_CACHE_TIME_TO_LIVE = 300;

	//members
	private final LorleRixIdentifiersService lorleRixIdentifiersService;
	private final BoltDataService dataService;
	private final ExtensionHubLinks hubLinks;
	private final Cache<String> authSchemeCache;
	private final Cache<String> extensionInstalledCache;
	private final ScmTokenCache entraTokenCache = new ScmTokenCache(Duration.ofMinutes(5L), Duration.ofMinutes(10L),
			Duration.ofMinutes(10L), Duration.ofSeconds(30L), 5);
	private final Map<String, Object> entraRefreshLocks = new ConcurrentHashMap<>();
	private final AzdoConnectorImpl azdoConnector;
	private final Cache<String> collectionNameCache;
	private final Cache<DevelopmentProcess> projectDevelopmentProcessCache;
	private final Cache<DevelopmentCustomProcess> projectCustomDevelopmentProcessCache;
	private final Cache<AzdoRepositoryDto> repoCache;
	private final Cache<AzdoProjectDto> projectCache;
	private final Cache<Pair> fileContentCache;
	private final Cache<AzdoWorkItemCustomStates> workItemStatesCache;
	private final Cache<Issue[]> configIssueCache;
	private final String boltKeyVaultLocation;
	private final String initialConfigurationFile;
	private final String webhookInterceptorUrl;
	private final String webhookInterceptorUrlToRemove;
	private final String vulnerabilityLabelName;
	private final String licenseViolationLabelName;
	private final String iacViolationLabelName;
	private final String configErrorLabelName;
	private final String maintenanceNoticeLabelName;
	private final String sastReportLabelName;
	protected int getCommitContentRetries;
	protected int sleepBetweenGetCommitContentRetries;
	private String azdoPrivateKeyMemoryEncryptionKey;
	private int issueMaxCharacterLimit;
	private int checkrunMaxCharacterLimit;
	private int countToRemoveFromLongCheckrun;
	private int countToRemoveFromLongIssue;
	private Crypto crypto;
	private Cache<String> patCache;
	private final CheckRunSnapshotPublisher snapshotPublisher;
	private final CheckRunSnapshotReader snapshotReader;

	private int rateLimitRetryAfterBuffer;
	private int rateLimitRetryAfterCustomMultiplier;
	private EnhancedCachingSettings enhancedCachingSettings;
	private boolean skipWorkItemsConfigErrorLogic;

}
