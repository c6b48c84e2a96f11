package com.valsanor.bolt.azdo.service;

import com.valsanor.bolt.azdo.connector.dto.AzdoProjectDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemCustomStates;
import com.valsanor.bolt.azdo.connector.impl.AzdoCommitCheckType;
import com.valsanor.bolt.azdo.connector.impl.AzdoConnectorImpl;
import com.valsanor.bolt.model.gh.DevelopmentCustomProcess;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.crypto.Crypto;
import com.valsanor.common.utils.Pair;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * AzdoServiceImpl. Implements the Azure DevOps "Source Control Management" service and the relevant webhook service
 *
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {
    private static final String BOLT4GH_KEY_VAULT_LOCATION_KEY = "bolt4gh.key.vault.location";

    private static final String WEBHOOK_INTERCEPTOR_URL_KEY = "webhook.interceptor.url";
    private static final String WEBHOOK_INTERCEPTOR_URL_ENV_KEY = "WS_WEBHOOK_INTERCEPTOR_URL";
    private static final String OLD_WEBHOOK_INTERCEPTOR_URL_KEY = "old.webhook.interceptor.url";
    private static final String OLD_WEBHOOK_INTERCEPTOR_URL_ENV_KEY = "MEND_OLD_WEBHOOK_INTERCEPTOR_URL";
    private static final String AUTHORIZATION_HEADER = "Authorization";

    private static final String AZDO_ISSUE_MAX_CHARACTER_LIMIT_KEY = "azdo.issue.max.character.limit";
    /**
     * Separate from the check run limit below. A work item may hold 1,020,000 characters by
     * default, against 140,000 for a check run.
     */
    private static final int AZDO_ISSUE_MAX_CHARACTER_LIMIT_DEFAULT_VALUE = 1020000;
    private static final String AZDO_ISSUE_MAX_CHARACTER_LIMIT_ENV_VAR_NAME = "MEND_AZDO_ISSUE_MAX_CHARACTER_LIMIT";

    private static final String AZDO_CHECKRUN_MAX_CHARACTER_LIMIT_KEY = "azdo.checkrun.max.character.limit";
    private static final int AZDO_CHECKRUN_MAX_CHARACTER_LIMIT_DEFAULT_VALUE = 140000;
    private static final String AZDO_CHECKRUN_MAX_CHARACTER_LIMIT_ENV_VAR_NAME = "MEND_AZDO_CHECKRUN_MAX_CHARACTER_LIMIT";

    private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE_KEY = "azdo.count.to.remove.from.long.issue";
    private static final int AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE_DEFAULT_VALUE = 3;
    private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE_ENV_VAR_NAME = "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE";

    private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN_KEY = "azdo.count.to.remove.from.long.checkrun";
    private static final int AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN_DEFAULT_VALUE = 5;
    private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN_ENV_VAR_NAME = "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN";

    public static final String AZDO_SCA_DOC_LINK = "https://docs.mend.io/bundle/integrations/page/installation_of_mend_for_azure_repos.html#Scan-Settings-(scanSettings)";

    /**
     * Static, so every instance shares this one list. It holds null until something assigns it.
     */
    private static List<String> supportedWebhookTypes = null;

    private static final String customDescriptionValue = "mend.description";
    /**
     * Only the property key is fixed here. The encryption key itself is held in a field, not in a
     * constant.
     */
    private static final String AZDO_PRIVATE_KEY_MEMORY_ENCRYPTION_KEY = "azdo.private.key.memory.encryption.key";

    private static final String COMMIT_URL_FORMAT = "https://dev.azure.com/%s/%s/_git/%s/commit/%s?checkType=%s";
    
    // old names of hidden headers and checks
    private static final Map<String,String> OLD_HEADER_NAMES = new HashMap<String,String>() {{
    	// Keyed by the current header with the legacy name as the value. The header constants are
    	// declared further down, but they are compile-time constants, so their values are inlined
    	// here. If any stopped being a constant expression, this initializer would run before that
    	// field is assigned and would put a null key in the map.
    	put(VULNERABILITY_HIDDEN_HEADER, "LORLERIX-VULNERABILITY");
    	put(LICENSE_HIDDEN_HEADER, "LORLERIX-LICENSE");
    	put(MIGRATION_HIDDEN_HEADER, "LORLERIX-MIGRATION");
    	put(CONFIGURATION_HIDDEN_HEADER, "LORLERIX-CONFIGURATION-CHANGE");
    	put(IAC_HIDDEN_HEADER, "LORLERIX-IAC");
    	put(MANUAL_SCAN_HIDDEN_HEADER, "LORLERIX-MANUAL-SCAN");
    }};
    
    // hidden headers
    public static final String VULNERABILITY_HIDDEN_HEADER = "MEND-VULNERABILITY"; 
    public static final String LICENSE_HIDDEN_HEADER = "MEND-LICENSE"; 
    public static final String MIGRATION_HIDDEN_HEADER = "MEND-MIGRATION"; 
    public static final String CONFIGURATION_HIDDEN_HEADER = "MEND-CONFIGURATION-CHANGE"; 
    public static final String IAC_HIDDEN_HEADER = "MEND-IAC"; 
    public static final String MANUAL_SCAN_HIDDEN_HEADER = "MEND-MANUAL-SCAN";
    // PR check names
    public static final String VULNERABILITY_PR_CHECK_NAME = "mend-security-check";
    public static final String VULNERABILITY_PR_CHECK_NAME_OLD = "wss-security-check";
    public static final String LICENSE_PR_CHECK_NAME = "mend-license-check";
    public static final String LICENSE_PR_CHECK_NAME_OLD = "wss-license-check";
    public static final String IAC_PR_CHECK_NAME = "mend-iac-check";
    public static final String IAC_PR_CHECK_NAME_OLD = "wss-iac-check";
    /**
     * The prefix includes the trailing "=", so the status value follows it directly.
     */
    public static final String PULL_REQUEST_CHECK_STATUS_PREFIX = "pullRequestCheckStatus=";
    public static final String WORK_ITEM_CONFIGRATION_ERROR_TITLE = "Action Required: Mend work item configuration error (workItemType)";
    /**
     * Unlike the workItemType title above, this one carries a %s that must be formatted before
     * use.
     */
    public static final String CUSTOM_FIELDS_CONFIGRATION_ERROR_TITLE = "Action Required: Mend work item configuration error %s (customFields)";
    public static final String WORK_ITEM_CONFIGRATION_ERROR_DESCRIPTION = "Mend could not create or update Work Items for your security, license, or IaC scan. This may be due to an issue with your configuration settings. Please check that the workItemType parameter is correct and it references a proper work item type in this project. For more information, please refer to the <a href=\"https://docs.mend.io/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";
    public static final String CUSTOM_FIELDS_CONFIGRATION_ERROR_DESCRIPTION = "Mend could not create or update Work Items for your security, license, or IaC scan. This may be due to an issue with your configuration settings. Please check that all required fields for the specified work item type have been created and filled in the customFields configuration parameter. For more information, please refer to the <a href=\"https://docs.mend.io/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";
    public static final String WORK_ITEM_CONFIGRATION_ERROR_TAG = "Mend work item configuration error";

    
    /**
     * Keyed by the current check name with the legacy name as the value, so lookups run from new
     * to old only. All six constants are declared above, so this initializer sees their values.
     */
    private static final Map<String,String> OLD_PR_CHECK_NAMES = new HashMap<String,String>() {{
    	put(VULNERABILITY_PR_CHECK_NAME, VULNERABILITY_PR_CHECK_NAME_OLD);
    	put(LICENSE_PR_CHECK_NAME, LICENSE_PR_CHECK_NAME_OLD);
    	put(IAC_PR_CHECK_NAME, IAC_PR_CHECK_NAME_OLD);
    }};

    
    /**
     * Each label key pairs by name with the default label text in the block below.
     */
    private static final String LABEL_NAME_WS_VULNERABILITY_ISSUE_KEY = "github.label.name.ws.issue";
    private static final String LABEL_NAME_WS_LICENSE_ISSUE_KEY = "github.label.name.ws.license.issue";
    private static final String LABEL_NAME_WS_IAC_VIOLATION_ISSUE_KEY = "github.label.name.ws.iac.violation.issue";
    private static final String LABEL_NAME_WS_CONFIG_ERROR_ISSUE_KEY = "github.label.name.ws.config.error.issue";
    private static final String LABEL_NAME_WS_LORLERIX_MAINTENANCE_ISSUE_KEY = "github.label.name.ws.lorlerix.maintenance.issue";
    private static final String LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_KEY = "github.label.name.ws.sast.vulnerability";

    private static final String LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT = "security vulnerability";
    private static final String LABEL_NAME_WS_LICENSE_ISSUE_DEFAULT = "license policy violation";
    private static final String LABEL_NAME_WS_IAC_VIOLATION_ISSUE_DEFAULT = "IaC violation";
    private static final String LABEL_NAME_WS_CONFIG_ERROR_ISSUE_DEFAULT = "configuration error";
    private static final String LABEL_NAME_WS_LORLERIX_MAINTENANCE_ISSUE_DEFAULT = "maintenance notice";
    private static final String LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_DEFAULT = "code security findings";

    private static final String LABEL_NAME_MANUAL_SAST_SCAN_ISSUE = "trigger sast scan";

    // number of retries for retrieving of commit content
    private static final String SCM_GET_COMMIT_CONTENT_RETRIES_KEY = "scm.get.commit.content.max.retries";
    private static final int SCM_GET_COMMIT_CONTENT_RETRIES_DEFAULT = 3;
    // milli seconds to sleep between retries
    private static final String SCM_SLEEP_BETWEEN_GET_COMMIT_CONTENT_RETRIES_KEY = "scm.get.commit.content.sleep.between.retries";
    /**
     * In milliseconds, so the default waits 3 seconds between each of the up to 3 retries set
     * above.
     */
    private static final int SCM_SLEEP_BETWEEN_GET_COMMIT_CONTENT_RETRIES_DEFAULT = 3000;
    
    /**
     * These three names are kept apart from the default "Open" and "Closed" state names below.
     */
    private static final String WORKITEM_PROPOSED = "Proposed";    
    private static final String WORKITEM_COMPLETED = "Completed";    
    private static final String WORKITEM_IN_PROGRESS = "InProgress";
    private static final String DEFAULT_OPEN_STATE_NAME = "Open";    
    private static final String DEFULT_CLOSE_STATE_NAME = "Closed";
    
    /**
     * The current and the legacy display name of each check map to the same commit check type, so
     * a check run under either name resolves to one status. A check type added under only one of
     * its names will not be found by the other.
     */
    private static final Map<String,String> CHECK_RUN_NAME_TO_COMMIT_STATUS_NAME_MAP = new HashMap<String,String>() {
    	{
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
    	}
    };
    
    public static final String NEUTRAL_COMMIT_STATUS_IDENTIFIER_TEXT = "Non-valid push, repo wasn't scanned";

    private static final String AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_KEY = "azdo.api.rate.limit.retry.after.buffer.in.seconds";
    private static final String AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_ENV_VAR_NAME = "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_IN_SECONDS";
    /**
     * In seconds, so the default of 300 adds five minutes.
     */
    private static final int AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_DEFAULT = 300;

    private static final String AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER_KEY = "azdo.api.rate.limit.retry.after.custom.multiplier";
    private static final String AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER_ENV_VAR_NAME = "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER";
    private static final int AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER_DEFAULT = 5;

    private static final String AZDO_SKIP_CONFIG_ERROR_WORK_ITEMS_KEY = "azdo.skip.work.items.config.error";
    private static final String AZDO_SKIP_CONFIG_ERROR_WORK_ITEMS_ENV_VAR_NAME = "MEND_AZDO_SKIP_WORK_ITEM_CONFIG_ERROR";
    /**
     * Off by default, so the configuration error work item logic runs unless this is set.
     */
    private static final boolean AZDO_SKIP_CONFIG_ERROR_WORK_ITEMS_DEFAULT = false;

    private static final String ENHANCED_CACHING_KEY = "bolt.settings.enhanced.caching";
    private static final String ENHANCED_CACHING_ENV_VAR_NAME = "MEND_ENHANCED_CACHING";
    /**
     * The master switch defaults to off, while each per-area switch below defaults to on. With no
     * settings given, every per-area value is true but the master is false.
     */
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

    private static final String SCM_API_RESPONSE_CACHE_MAX_SIZE_KEY = "bolt.settings.scm.api.cache.size";
    /**
     * Maximum number of cached entries. Unlike the time to live, this setting has only a property
     * key and no environment variable name.
     */
    private static final int SCM_API_RESPONSE_CACHE_MAX_SIZE_DEFAULT_VALUE = 5000;
    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.time.to.live.in.seconds";
    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_TTL_IN_SECONDS";
    /**
     * In seconds, so the default of 3600 keeps an entry for one hour.
     */
    private static final int SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 3600;

    private final LorleRixIdentifiersService lorleRixIdentifiersService;
    private final AzdoConnectorImpl azdoConnector;
    /**
     * These caches are final and fixed at construction. The PAT cache, crypto and enhanced caching
     * settings below are not final.
     */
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
    /**
     * Protected and not final, unlike most fields here, so subclasses can change the retry count
     * and the sleep time after construction.
     */
    protected int getCommitContentRetries;
    protected int sleepBetweenGetCommitContentRetries;
    private String azdoPrivateKeyMemoryEncryptionKey;
    private int issueMaxCharacterLimit;
    private int checkrunMaxCharacterLimit;
    private int countToRemoveFromLongCheckrun;
    private int countToRemoveFromLongIssue;
    private Crypto crypto;
    private Cache<String> patCache;
    private int rateLimitRetryAfterBuffer;
    private int rateLimitRetryAfterCustomMultiplier;

    private EnhancedCachingSettings enhancedCachingSettings;

    private boolean skipWorkItemsConfigErrorLogic;

}
