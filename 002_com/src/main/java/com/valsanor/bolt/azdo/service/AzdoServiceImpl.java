/*
 * Adapts Azure DevOps to the generic source-control service contract. Work items stand in for
 * issues, and a commit comment plus an optional commit status stand in for each check run. Pull
 * request statuses carry check results, and service hooks deliver events. Most methods first turn
 * a collection id into a collection name, taken from the identifiers, from a cache, or from the
 * PAT owner's profile and account list. They then call AzdoConnectorImpl and map its DTOs to
 * shared models through DtoMapperHandler. PATs come from a key vault under the SHA-1 of the org
 * token and may be held encrypted in memory. Optional caches are gated by EnhancedCachingSettings,
 * and each clear method must rebuild exactly the key its lookup used.
 */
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
import com.valsanor.bolt.azdo.connector.dto.AzdoAccountDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoAccountsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPrivateAccessTokenDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPrivateAccessTokensDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRateLimitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoriesDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoWebhookType;
import com.valsanor.bolt.azdo.service.body.AzdoMarkdownFactoryImpl;
import com.valsanor.bolt.azdo.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.azdo.AzdoRepositorySettings;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.RateLimit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.StringUtils;
import java.util.ArrayList;
import java.util.Random;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiffDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionCommentDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.azdo.connector.impl.AzdoVersionDescriptorType;
import com.valsanor.bolt.azdo.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.markdown.checkrun.CheckRunModelFactory;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitChangesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProfileDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoFileChangeType;
import com.valsanor.bolt.azdo.connector.impl.AzdoFileContentType;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.ws.User;
import java.util.Arrays;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateWorkItem;
import com.valsanor.bolt.azdo.connector.dto.AzdoNameValueDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProcessTypeDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProcessTypesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectPropertiesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoUpdateWorkItem;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemRequestPayloadDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemTypeDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemTypesDto;
import com.valsanor.bolt.model.azdo.AzureReposSettings;
import com.valsanor.bolt.model.gh.DevelopmentProcessName;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import com.valsanor.bolt.azdo.connector.dto.AzdoContextDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreatePRStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestIterationDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestIterationsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemRequiredFieldsDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestStatusType;
import com.valsanor.bolt.markdown.issue.IssueModelFactory;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.common.markdown.Markdown;
import java.util.stream.Collectors;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateOrUpdateWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWebhooksDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.AzdoBaseWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.AzdoWorkItemUpdatedWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.push.AzdoPullRequestWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.push.AzdoPushWebhookDto;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.WebHookPayload;
import com.valsanor.bolt.model.gh.Webhook;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.scm.ConfigRepoSearchResult;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import java.util.Base64;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoThinWorkItemDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemQueryResultDto;
import com.valsanor.bolt.model.gh.GhRepositorySettings;
import com.valsanor.bolt.azdo.connector.AzdoCommitStatusesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestStatusesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemCustomState;
import com.valsanor.bolt.model.azdo.PullRequestStatusSettings;
import lombok.Data;


/**
 *
 * AzdoServiceImpl. Implements the Azure DevOps "Source Control Management" service and the relevant webhook service
 *
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {
    /**
     * Config key naming the key vault location that PAT secrets are read from, with the SHA-1 of
     * the org token as the secret name.
     */
    private static final String BOLT4GH_KEY_VAULT_LOCATION_KEY = "bolt4gh.key.vault.location";

    /**
     * Webhooks are created with the interceptor URL and later recognised by comparing against it
     * case-insensitively. When the old URL is configured, webhooks that still post to it are
     * deleted during getWebhooks.
     */
    private static final String WEBHOOK_INTERCEPTOR_URL_KEY = "webhook.interceptor.url";
    private static final String WEBHOOK_INTERCEPTOR_URL_ENV_KEY = "WS_WEBHOOK_INTERCEPTOR_URL";
    private static final String OLD_WEBHOOK_INTERCEPTOR_URL_KEY = "old.webhook.interceptor.url";
    private static final String OLD_WEBHOOK_INTERCEPTOR_URL_ENV_KEY = "MEND_OLD_WEBHOOK_INTERCEPTOR_URL";
    /**
     * Header whose basic-auth value isPayloadAuthenticated decodes and compares with the hashed
     * project id.
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * Upper bound on a rendered work item body before limitIssueMarkdownLength starts hiding
     * alerts. It is 1,020,000 characters unless the config key or the environment variable
     * overrides it.
     */
    private static final String AZDO_ISSUE_MAX_CHARACTER_LIMIT_KEY = "azdo.issue.max.character.limit";
    private static final int AZDO_ISSUE_MAX_CHARACTER_LIMIT_DEFAULT_VALUE = 1020000;
    private static final String AZDO_ISSUE_MAX_CHARACTER_LIMIT_ENV_VAR_NAME = "MEND_AZDO_ISSUE_MAX_CHARACTER_LIMIT";

    /**
     * Upper bound on a vulnerability check-run report before limitCheckrunMarkdownLength starts
     * hiding alerts; 140,000 characters by default.
     */
    private static final String AZDO_CHECKRUN_MAX_CHARACTER_LIMIT_KEY = "azdo.checkrun.max.character.limit";
    private static final int AZDO_CHECKRUN_MAX_CHARACTER_LIMIT_DEFAULT_VALUE = 140000;
    private static final String AZDO_CHECKRUN_MAX_CHARACTER_LIMIT_ENV_VAR_NAME = "MEND_AZDO_CHECKRUN_MAX_CHARACTER_LIMIT";

    /**
     * Step by which hidden alerts grow per trimming round for issues. With the default 3,
     * successive renders hide 3, 6, 9 and so on.
     */
    private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE_KEY = "azdo.count.to.remove.from.long.issue";
    private static final int AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE_DEFAULT_VALUE = 3;
    private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE_ENV_VAR_NAME = "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE";

    /**
     * Step for check-run trimming; with the default 5, successive renders hide 5, 10, 15 and so
     * on.
     */
    private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN_KEY = "azdo.count.to.remove.from.long.checkrun";
    private static final int AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN_DEFAULT_VALUE = 5;
    private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN_ENV_VAR_NAME = "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN";

    public static final String AZDO_SCA_DOC_LINK = "https://docs.mend.io/bundle/integrations/page/installation_of_mend_for_azure_repos.html#Scan-Settings-(scanSettings)";

    /**
     * Static and shared by every instance: the first constructor fills it with four event types,
     * and getSupportedWebhookTypes and createWebhooks read the same list afterwards.
     */
    private static List<String> supportedWebhookTypes = null;

    /**
     * Marker value inside a customFields map. The entry whose value equals it names the field that
     * getCustomDescriptiondKey reports to the create request.
     */
    private static final String customDescriptionValue = "mend.description";
    /**
     * Config key for the in-memory encryption key; when it is unset, getInstallationAccessToken
     * skips patCache and reads the key vault on every call.
     */
    private static final String AZDO_PRIVATE_KEY_MEMORY_ENCRYPTION_KEY = "azdo.private.key.memory.encryption.key";

    /**
     * Check-run target link pattern, filled in order with collection name, project, repository,
     * commit id and the commit status context name as the checkType query value.
     */
    private static final String COMMIT_URL_FORMAT = "https://dev.azure.com/%s/%s/_git/%s/commit/%s?checkType=%s";
    
    // old names of hidden headers and checks
    private static final Map<String,String> OLD_HEADER_NAMES = new HashMap<String,String>() {{
    	// The header constants used here are literal-initialised static finals, so they are
    	// compile-time constants and are inlined although they are declared further down. A
    	// non-constant initialiser would leave null keys in this map. getCheckRunComment accepts a
    	// comment tagged with either the current header or the name mapped here.
    	put(VULNERABILITY_HIDDEN_HEADER, "LORLERIX-VULNERABILITY");
    	put(LICENSE_HIDDEN_HEADER, "LORLERIX-LICENSE");
    	put(MIGRATION_HIDDEN_HEADER, "LORLERIX-MIGRATION");
    	put(CONFIGURATION_HIDDEN_HEADER, "LORLERIX-CONFIGURATION-CHANGE");
    	put(IAC_HIDDEN_HEADER, "LORLERIX-IAC");
    	put(MANUAL_SCAN_HIDDEN_HEADER, "LORLERIX-MANUAL-SCAN");
    }};
    
    // hidden headers
    public static final String VULNERABILITY_HIDDEN_HEADER = "MEND-VULNERABILITY"; 
    /**
     * Each hidden header name is wrapped as a tag inside an HTML comment appended to check-run
     * commit comments. getCheckRunComment finds the comment again by that opening tag, so these
     * strings must stay equal to what getHiddenHeaderFromCheckRunName returns.
     */
    public static final String LICENSE_HIDDEN_HEADER = "MEND-LICENSE"; 
    public static final String MIGRATION_HIDDEN_HEADER = "MEND-MIGRATION"; 
    public static final String CONFIGURATION_HIDDEN_HEADER = "MEND-CONFIGURATION-CHANGE"; 
    public static final String IAC_HIDDEN_HEADER = "MEND-IAC"; 
    public static final String MANUAL_SCAN_HIDDEN_HEADER = "MEND-MANUAL-SCAN";
    // PR check names
    public static final String VULNERABILITY_PR_CHECK_NAME = "mend-security-check";
    /**
     * Pull request status context names. removeOldPullRequestCheckStatus deletes statuses under a
     * name and under its _OLD counterpart before a new status is posted, so only one status per
     * check remains.
     */
    public static final String VULNERABILITY_PR_CHECK_NAME_OLD = "wss-security-check";
    public static final String LICENSE_PR_CHECK_NAME = "mend-license-check";
    public static final String LICENSE_PR_CHECK_NAME_OLD = "wss-license-check";
    public static final String IAC_PR_CHECK_NAME = "mend-iac-check";
    public static final String IAC_PR_CHECK_NAME_OLD = "wss-iac-check";
    /**
     * Prefix written into the hidden marker ahead of the pull request check status value, e.g.
     * prefix plus the value of the status chosen by the markdown.
     */
    public static final String PULL_REQUEST_CHECK_STATUS_PREFIX = "pullRequestCheckStatus=";
    /**
     * Titles of the two config-error work item kinds. The workItemType title is the same for the
     * whole project. The customFields title takes the repository name through %s, so each
     * repository gets its own item.
     */
    public static final String WORK_ITEM_CONFIGRATION_ERROR_TITLE = "Action Required: Mend work item configuration error (workItemType)";
    public static final String CUSTOM_FIELDS_CONFIGRATION_ERROR_TITLE = "Action Required: Mend work item configuration error %s (customFields)";
    public static final String WORK_ITEM_CONFIGRATION_ERROR_DESCRIPTION = "Mend could not create or update Work Items for your security, license, or IaC scan. This may be due to an issue with your configuration settings. Please check that the workItemType parameter is correct and it references a proper work item type in this project. For more information, please refer to the <a href=\"https://docs.mend.io/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";
    public static final String CUSTOM_FIELDS_CONFIGRATION_ERROR_DESCRIPTION = "Mend could not create or update Work Items for your security, license, or IaC scan. This may be due to an issue with your configuration settings. Please check that all required fields for the specified work item type have been created and filled in the customFields configuration parameter. For more information, please refer to the <a href=\"https://docs.mend.io/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";
    /**
     * Tag carried by every config-error work item. The customFields kind also carries the
     * repository name as a second tag, which is what separates the two kinds in
     * getCustomWorkItemsConfigError.
     */
    public static final String WORK_ITEM_CONFIGRATION_ERROR_TAG = "Mend work item configuration error";

    
    /**
     * Keyed by the current pull request status context name, with the alternate name as value, so
     * the status under either name is cleared together.
     */
    private static final Map<String,String> OLD_PR_CHECK_NAMES = new HashMap<String,String>() {{
    	put(VULNERABILITY_PR_CHECK_NAME, VULNERABILITY_PR_CHECK_NAME_OLD);
    	put(LICENSE_PR_CHECK_NAME, LICENSE_PR_CHECK_NAME_OLD);
    	put(IAC_PR_CHECK_NAME, IAC_PR_CHECK_NAME_OLD);
    }};

    
    /**
     * Config keys for the tag names used to find work items per category. The defaults below apply
     * when a key is absent, and getRepoIssuesByLabel queries by these tags plus the repository
     * name.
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

    /**
     * Fixed tag returned by getManualSastScanLabelName; unlike the other tags it has no config
     * key.
     */
    private static final String LABEL_NAME_MANUAL_SAST_SCAN_ISSUE = "trigger sast scan";

    // number of retries for retrieving of commit content
    private static final String SCM_GET_COMMIT_CONTENT_RETRIES_KEY = "scm.get.commit.content.max.retries";
    /**
     * With the default of 3, getChanges makes up to four calls, because its loop continues while
     * retryCount is at most this value.
     */
    private static final int SCM_GET_COMMIT_CONTENT_RETRIES_DEFAULT = 3;
    // milli seconds to sleep between retries
    private static final String SCM_SLEEP_BETWEEN_GET_COMMIT_CONTENT_RETRIES_KEY = "scm.get.commit.content.sleep.between.retries";
    /**
     * Default pause of 3000 ms between those calls, so three failures add about nine seconds
     * before null is mapped.
     */
    private static final int SCM_SLEEP_BETWEEN_GET_COMMIT_CONTENT_RETRIES_DEFAULT = 3000;
    
    /**
     * State category names returned by the work item states API. The open state is the first
     * Proposed-category state, or else the first InProgress one. The closed state is the first
     * Completed one.
     */
    private static final String WORKITEM_PROPOSED = "Proposed";    
    private static final String WORKITEM_COMPLETED = "Completed";    
    private static final String WORKITEM_IN_PROGRESS = "InProgress";
    /**
     * Fixed open and closed labels. The issue lookups set the same literals on each DTO before
     * mapping, and the real state is derived separately.
     */
    private static final String DEFAULT_OPEN_STATE_NAME = "Open";    
    private static final String DEFULT_CLOSE_STATE_NAME = "Closed";
    
    /**
     * Both display-name families of a check map to one commit status context name. A name absent
     * here makes getCommitStatusByName return null without scanning the commit's statuses.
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
    
    /**
     * A summary containing this text marks a neutral check run, which
     * isCheckRunInProgressOrHasDiffData does not count as a usable previous result.
     */
    public static final String NEUTRAL_COMMIT_STATUS_IDENTIFIER_TEXT = "Non-valid push, repo wasn't scanned";

    /**
     * Fixed seconds added in getRateLimit before the randomised retry-after part; 300 by default.
     */
    private static final String AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_KEY = "azdo.api.rate.limit.retry.after.buffer.in.seconds";
    private static final String AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_ENV_VAR_NAME = "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_IN_SECONDS";
    private static final int AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_DEFAULT = 300;

    /**
     * Upper bound of the random multiplier in getRateLimit. Random.nextInt rejects values below 1,
     * so the setting must stay positive.
     */
    private static final String AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER_KEY = "azdo.api.rate.limit.retry.after.custom.multiplier";
    private static final String AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER_ENV_VAR_NAME = "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER";
    private static final int AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER_DEFAULT = 5;

    /**
     * When true, config-error work items are neither searched for, created nor updated, and
     * callers receive an empty pair or list instead.
     */
    private static final String AZDO_SKIP_CONFIG_ERROR_WORK_ITEMS_KEY = "azdo.skip.work.items.config.error";
    private static final String AZDO_SKIP_CONFIG_ERROR_WORK_ITEMS_ENV_VAR_NAME = "MEND_AZDO_SKIP_WORK_ITEM_CONFIG_ERROR";
    private static final boolean AZDO_SKIP_CONFIG_ERROR_WORK_ITEMS_DEFAULT = false;

    /**
     * Master switch for enhanced caching, off by default. The per-area switches below default to
     * true but only take effect while this one is on.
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
     * Size and time-to-live shared by the process, repository, project, config-issue, state and
     * file caches: 5000 entries and 3600 seconds unless configured.
     */
    private static final String SCM_API_RESPONSE_CACHE_MAX_SIZE_KEY = "bolt.settings.scm.api.cache.size";
    private static final int SCM_API_RESPONSE_CACHE_MAX_SIZE_DEFAULT_VALUE = 5000;
    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.time.to.live.in.seconds";
    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_TTL_IN_SECONDS";
    private static final int SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 3600;

    /**
     * Resolves integration identifiers from a collection id for getWsEnvIdByPayload.
     */
    private final LorleRixIdentifiersService lorleRixIdentifiersService;
    /**
     * Single connector instance built in the constructor; every Azure DevOps API call goes through
     * it.
     */
    private final AzdoConnectorImpl azdoConnector;
    /**
     * Maps collection id to collection name under keys from getCollectionNameCacheKey. It is
     * always used, whatever the enhanced caching switches say.
     */
    private final Cache<String> collectionNameCache;
    /**
     * Standard and custom process descriptions per project. They are read and written only while
     * development-process caching is on, and only successful lookups are stored.
     */
    private final Cache<DevelopmentProcess> projectDevelopmentProcessCache;
    private final Cache<DevelopmentCustomProcess> projectCustomDevelopmentProcessCache;
    /**
     * Repository and project DTOs. clearRepoCache and clearOwnerCache remove entries by rebuilding
     * keys with buildRepoCacheKey and buildProjectCacheKey.
     */
    private final Cache<AzdoRepositoryDto> repoCache;
    private final Cache<AzdoProjectDto> projectCache;
    /**
     * Holds (success, content) pairs for files of the configuration repository only, as decided by
     * shouldCacheGlobalSettings.
     */
    private final Cache<Pair> fileContentCache;
    /**
     * Work item states per collection, project and work item type; filled only with non-null
     * responses.
     */
    private final Cache<AzdoWorkItemCustomStates> workItemStatesCache;
    /**
     * Config-error issues per repository, stored as arrays so getConfigErrorIssues can hand out
     * fresh lists.
     */
    private final Cache<Issue[]> configIssueCache;

    private final String boltKeyVaultLocation;
    /**
     * Repo configuration text chosen once at construction, either the bundled default or a
     * parseable user-provided one.
     */
    private final String initialConfigurationFile;
    private final String webhookInterceptorUrl;
    /**
     * Null when the old-URL setting is absent, which turns off the old-webhook cleanup in
     * getWebhooks.
     */
    private final String webhookInterceptorUrlToRemove;
    private final String vulnerabilityLabelName;
    private final String licenseViolationLabelName;
    private final String iacViolationLabelName;
    private final String configErrorLabelName;
    private final String maintenanceNoticeLabelName;
    private final String sastReportLabelName;
    /**
     * Retry count and pause in ms for getChanges; protected so subclasses can change them.
     */
    protected int getCommitContentRetries;
    protected int sleepBetweenGetCommitContentRetries;
    /**
     * Key used to encrypt PATs held in patCache; null disables PAT caching.
     */
    private String azdoPrivateKeyMemoryEncryptionKey;
    private int issueMaxCharacterLimit;
    private int checkrunMaxCharacterLimit;
    private int countToRemoveFromLongCheckrun;
    private int countToRemoveFromLongIssue;
    /**
     * Encrypts PATs before they enter patCache and decrypts them on a cache hit, so the cache
     * never holds a PAT in plain text.
     */
    private Crypto crypto;
    /**
     * Encrypted PATs keyed by AZDO_KEY__ followed by the SHA-1 of the org token, kept for 3600
     * seconds in up to 1000 entries.
     */
    private Cache<String> patCache;
    private int rateLimitRetryAfterBuffer;
    private int rateLimitRetryAfterCustomMultiplier;

    /**
     * Built once in the constructor; consulted by every cached lookup and every clear method.
     */
    private EnhancedCachingSettings enhancedCachingSettings;

    private boolean skipWorkItemsConfigErrorLogic;


    private static List<String> supportedWebhookTypes = null;
    private final LorleRixIdentifiersService lorleRixIdentifiersService;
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
    private int rateLimitRetryAfterBuffer;
    private int rateLimitRetryAfterCustomMultiplier;
    private EnhancedCachingSettings enhancedCachingSettings;
    private boolean skipWorkItemsConfigErrorLogic;

    /**
     * Reads each tunable from config with a default and an environment variable name, then builds
     * the connector, the caches and the caching switches. It fills the shared webhook type list on
     * first construction. initialConfigurationFile is resolved only here, so a changed
     * user-provided default takes effect only in a new instance.
     */
    public AzdoServiceImpl(IocContainer ioc) {
        // The superclass receives the markdown factory that later markdownFactory calls use, and
        // AzdoRepositorySettings as the repository settings type.
        super(ioc, new AzdoMarkdownFactoryImpl(), AzdoRepositorySettings.class);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(AzdoServiceImpl.class);
        this.keyVault = ioc.get(KeyVault.class);
        this.boltKeyVaultLocation = this.config.getString("bolt4gh.key.vault.location");
        this.webhookInterceptorUrl = this.config.getString("webhook.interceptor.url",
                null, "WS_WEBHOOK_INTERCEPTOR_URL");
        this.webhookInterceptorUrlToRemove = this.config.getString("old.webhook.interceptor.url",
                null, "MEND_OLD_WEBHOOK_INTERCEPTOR_URL");
        this.vulnerabilityLabelName = this.config.getString("github.label.name.ws.issue", "security vulnerability");
        this.licenseViolationLabelName = this.config.getString("github.label.name.ws.license.issue", "license policy violation");
        this.iacViolationLabelName = this.config.getString("github.label.name.ws.iac.violation.issue", "IaC violation");
        this.configErrorLabelName = this.config.getString("github.label.name.ws.config.error.issue", "configuration error");
        this.maintenanceNoticeLabelName = this.config.getString("github.label.name.ws.lorlerix.maintenance.issue", "maintenance notice");
        this.sastReportLabelName = this.config.getString("github.label.name.ws.sast.vulnerability", "code security findings");
        this.getCommitContentRetries = this.config.getInt("scm.get.commit.content.max.retries", 3);
        this.sleepBetweenGetCommitContentRetries = this.config.getInt("scm.get.commit.content.sleep.between.retries", 3000);
        this.azdoPrivateKeyMemoryEncryptionKey = this.config.getString("azdo.private.key.memory.encryption.key");
        this.issueMaxCharacterLimit = this.config.getInt("azdo.issue.max.character.limit", 1020000, "MEND_AZDO_ISSUE_MAX_CHARACTER_LIMIT");
        this.checkrunMaxCharacterLimit = this.config.getInt("azdo.checkrun.max.character.limit", 140000, "MEND_AZDO_CHECKRUN_MAX_CHARACTER_LIMIT");
        this.countToRemoveFromLongIssue = this.config.getInt("azdo.count.to.remove.from.long.issue", 3, "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE");
        this.countToRemoveFromLongCheckrun = this.config.getInt("azdo.count.to.remove.from.long.checkrun", 5, "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN");
        this.rateLimitRetryAfterBuffer = this.config.getInt("azdo.api.rate.limit.retry.after.buffer.in.seconds", 300, "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_IN_SECONDS");
        this.rateLimitRetryAfterCustomMultiplier = this.config.getInt("azdo.api.rate.limit.retry.after.custom.multiplier", 5, "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER");
        this.skipWorkItemsConfigErrorLogic = this.config.getBoolean("azdo.skip.work.items.config.error", false, "MEND_AZDO_SKIP_WORK_ITEM_CONFIG_ERROR");

        this.lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        // Runs after the logger is assigned, because a parse failure of the user-provided
        // configuration is logged.
        this.initialConfigurationFile = getInitialRepoConfigurationFile();
        this.azdoConnector = new AzdoConnectorImpl(ioc);
        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        // Collection names are kept for 86400 seconds, one day, in up to 1000 entries, independent
        // of the enhanced caching switches.
        this.collectionNameCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 1000, 86400);

        int cacheMaxSize = this.config.getInt("bolt.settings.scm.api.cache.size", 5000);
        int timeToLive = this.config.getInt("bolt.settings.scm.api.cache.time.to.live.in.seconds", 3600, "MEND_ENHANCED_CACHING_TTL_IN_SECONDS");
        this.projectDevelopmentProcessCache = cacheFactory.createCache(CacheType.IN_MEMORY, DevelopmentProcess.class, cacheMaxSize, timeToLive);
        this.projectCustomDevelopmentProcessCache = cacheFactory.createCache(CacheType.IN_MEMORY, DevelopmentCustomProcess.class, cacheMaxSize, timeToLive);

        this.repoCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoRepositoryDto.class, cacheMaxSize, timeToLive);
        this.projectCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoProjectDto.class, cacheMaxSize, timeToLive);
        this.configIssueCache = cacheFactory.createCache(CacheType.IN_MEMORY, Issue[].class, cacheMaxSize, timeToLive);
        this.workItemStatesCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoWorkItemCustomStates.class, cacheMaxSize, timeToLive);
        this.fileContentCache = cacheFactory.createCache(CacheType.IN_MEMORY, Pair.class, cacheMaxSize, timeToLive);

        // PAT cache with its own size and lifetime (1000 entries, 3600 seconds), not governed by
        // enhanced caching.
        this.patCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 1000, 3600);
        this.crypto = ioc.get(Crypto.class);

        boolean enhancedCachingEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.caching", false, "MEND_ENHANCED_CACHING");
        boolean enhancedCachingGlobalSettingsEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.caching.global.settings", true, "MEND_ENHANCED_CACHING_GLOBAL_SETTINGS");
        boolean enhancedCachingProjectsEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.caching.project", true, "MEND_ENHANCED_CACHING_PROJECTS");
        boolean enhancedCachingRepoEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.caching.repo", true, "MEND_ENHANCED_CACHING_REPO");
        boolean enhancedCachingConfigIssuesEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.config.issues", true, "MEND_ENHANCED_CACHING_CONFIG_ISSUES");
        boolean enhancedCachingProcessTypesEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.caching.development.process", true, "MEND_ENHANCED_CACHING_DEVELOPMENT_PROCESS");
        boolean enhancedCachingWorkItemStatesEnabled = this.config.getBoolean(
                "bolt.settings.enhanced.caching.work.item.states", true, "MEND_ENHANCED_CACHING_WORK_ITEM_STATES");
        // Copies the seven switches into one object whose should* methods combine each area switch
        // with the master switch.
        this.enhancedCachingSettings = new EnhancedCachingSettings();
        this.enhancedCachingSettings.setEnabled(enhancedCachingEnabled);
        this.enhancedCachingSettings.setGlobalSettingsEnabled(enhancedCachingGlobalSettingsEnabled);
        this.enhancedCachingSettings.setProjectEnabled(enhancedCachingProjectsEnabled);
        this.enhancedCachingSettings.setRepoEnabled(enhancedCachingRepoEnabled);
        this.enhancedCachingSettings.setConfigIssuesEnabled(enhancedCachingConfigIssuesEnabled);
        this.enhancedCachingSettings.setDevelopmentProcessEnabled(enhancedCachingProcessTypesEnabled);
        this.enhancedCachingSettings.setWorkItemStatesEnabled(enhancedCachingWorkItemStatesEnabled);

        // The list is static, so only the first instance fills it and later instances reuse it
        // unchanged.
        if (supportedWebhookTypes == null) {
            supportedWebhookTypes = new ArrayList<>();
            supportedWebhookTypes.add(AzdoWebhookType.PUSH.getValue());
            supportedWebhookTypes.add(AzdoWebhookType.PULL_REQUEST_CREATED.getValue());
            supportedWebhookTypes.add(AzdoWebhookType.PULL_REQUEST_UPDATED.getValue());
            supportedWebhookTypes.add(AzdoWebhookType.WORK_ITEM_UPDATED.getValue());
        }
    }

    @Override
    public HttpResponse validateConnection(LogContext logContext, String ghAppId,
                                           String secretName) {
        // no need to validate connection
        return null;
    }

    @Override
    public String getOauthToken(LogContext logContext, String clientId, String clientSecret, String code) {
        // oauth is not used by the azdo service
        return null;
    }

    /**
     * Returns the PAT stored for an org token. The secret name is the SHA-1 of the org token. With
     * a memory encryption key, the PAT is cached encrypted in patCache; without one, every call
     * reads the key vault. Hashing, vault or crypto failures return null, and a null from the
     * vault is logged and also returned.
     */
    @Override
    public String getInstallationAccessToken(LogContext logContext, String installationId,
                                             String ghAppId, String wsOrgToken) {
        String secretName;
        try {
            // The hash of the org token is the name of the PAT secret in the key vault
            secretName = ChecksumCalculator.calculateSha1(wsOrgToken);
        }
        catch (Exception ex) {
            logger.error(logContext, "Failed to calculate hash for org token", ex);
            return null;
        }

        String privateAccessToken;
        try {
            // Without a memory encryption key, the PAT is read directly from the key vault
            if (this.azdoPrivateKeyMemoryEncryptionKey != null) {
                // Same key shape that clearCacheOnIntegrationRemoval builds, so removal finds this
                // entry.
                String key = "AZDO_KEY__" + secretName;
                String encryptedValue = this.patCache.get(logContext, key);

                if (StringUtils.isNotBlankOrWhitespace(encryptedValue)) {
                    // in memory cache has the value, decrypt and return
                    logger.info(logContext, "PAT found in cache");
                    privateAccessToken = this.crypto.decrypt(encryptedValue,
                            this.azdoPrivateKeyMemoryEncryptionKey, null);
                }
                else {
                    logger.info(logContext, "PAT not found in cache, retrieving from key vault");
                    privateAccessToken = this.keyVault.getSecret(this.boltKeyVaultLocation, secretName);

                    // Blank results are not cached, so a missing secret is looked up in the vault
                    // again on every call.
                    if (StringUtils.isNotBlankOrWhitespace(privateAccessToken)) {
                        // cache the encrypted value
                        encryptedValue = this.crypto.encrypt(privateAccessToken,
                                this.azdoPrivateKeyMemoryEncryptionKey, null);
                        this.patCache.put(logContext, key, encryptedValue);
                    }
                    else {
                        logger.warn(logContext, "PAT not found in key vault");
                    }
                }
            }
            else {
                privateAccessToken = this.keyVault.getSecret(this.boltKeyVaultLocation, secretName);
            }
        }
        catch (Exception ex) {
            logger.error(logContext,"Failed to retrieve PAT", ex);
            return null;
        }

        if (privateAccessToken == null) {
            logger.error(logContext, "Failed to retrieve PAT - null value returned");
        }

        return privateAccessToken;
    }

    /**
     * Returns null when the accounts call fails or has no list, but an empty list when the call
     * succeeds with no accounts, so callers can tell the two cases apart.
     */
    @Override
    public List<Installation> getAllAppInstallations(LogContext logContext, String memberId,
                                                     String scmToken) {
        // Each account the user has access to is an AzDO collection
        AzdoAccountsDto azdoAccountsDto = this.azdoConnector.getAccounts(logContext, scmToken, memberId);
        List<Installation> collections = null;

        if ((azdoAccountsDto != null) && (azdoAccountsDto.getValue() != null)) {
            collections = new ArrayList<>();

            // Map the list of all accounts the user has access to
            for (AzdoAccountDto accountDto : azdoAccountsDto.getValue()) {
                Installation collection = DtoMapperHandler.getModel(accountDto, Installation.class);
                collections.add(collection);
            }
        }

        return collections;
    }

    @Override
    public Installation getInstallation(LogContext logContext, String scmToken, String collectionId) {
        // In AzDO, the installation ID is the collection ID
        String collectionName = getCollectionName(logContext, scmToken, collectionId);
        // The collection name may be null when it cannot be resolved; the Installation still
        // carries the id.
        return new Installation(collectionId, collectionName);
    }

    @Override
    public Installation getInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        return null;
    }

    /**
     * Drops the cached project only when project caching is on. No token is passed, so the
     * collection name must already be on the identifiers or in the name cache; otherwise the
     * method logs and clears nothing.
     */
    @Override
    public void clearOwnerCache(LogContext logContext, ScmOwnerIdentifiers ownerIdentifiers) {
        if (this.enhancedCachingSettings.shouldCacheProject()) {
            String collectionName = getCollectionName(logContext, null, ownerIdentifiers);

            if (collectionName == null) {
                logger.debug(logContext, "Clear project cache: failed to get collection name for id: "
                        + ownerIdentifiers.getCollectionId());
                return;
            }

            String cacheKey = buildProjectCacheKey(collectionName, ownerIdentifiers.getOwnerName());
            this.projectCache.remove(logContext, cacheKey);
        }
    }

    @Override
    public Account getAccount(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // In AzDO, the account is the project
        String collectionName = getCollectionName(logContext, token, scmOwnerIdentifiers);
        // Goes through getProject, so the project may come from projectCache when project caching
        // is on.
        AzdoProjectDto projectDto = getProject(logContext, token, collectionName, scmOwnerIdentifiers.getOwnerName());
        return DtoMapperHandler.getModel(projectDto, Account.class);
    }

    /**
     * Lists every project of the named collection as an Account; a failed call yields an empty
     * list, not null.
     */
    @Override
    public List<Account> getInstallationAccounts(LogContext logContext, String token,
                                                 String installationName) {
        AzdoProjectsDto projects = azdoConnector.getProjects(logContext, token, installationName);
        List<Account> accounts = new ArrayList<>();

        if ((projects != null) && (projects.getValue() != null)) {
            for (AzdoProjectDto projectDto : projects.getValue()) {
                Account acct = DtoMapperHandler.getModel(projectDto, Account.class);
                accounts.add(acct);
            }
        }

        return accounts;
    }

    @Override
    public List<Repository> getInstallationRepositories(LogContext logContext, String token) {
        return null;
    }

    @Override
    public void removeInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
    }

    @Override
    public void suspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
    }

    @Override
    public void unsuspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
    }

    @Override
    public boolean supportsRateLimitValidation() {
        return true;
    }

    /**
     * Turns an Azure DevOps throttling record for the collection into a RateLimit whose only
     * meaningful field is the reset date. It returns null when the collection name or the
     * throttling record cannot be obtained.
     */
    @Override
    public RateLimit getRateLimit(LogContext logContext, String token, String installationId) {

        String collectionName = getCollectionName(logContext, token, installationId);

        if (collectionName == null) {
            logger.error(logContext, "Failed to get collection name for installation id: " + installationId);
            return null;
        }

        AzdoRateLimitDto rateLimitDto = azdoConnector.getRateLimit(logContext, collectionName);

        if (rateLimitDto == null) {
            return null;
        }

        // Limit, remaining and used are zeroed and detailed logging is off; callers wait until the
        // reset date.
        RateLimit rateLimitModel = new RateLimit();
        rateLimitModel.setLimit(0L);
        rateLimitModel.setRemaining(0L);
        rateLimitModel.setUsed(0L);
        rateLimitModel.setDetailedLogging(false);

        // A fixed retry-after could result in massive loads of requests from different flows.
        // To avoid this, a random multiplier is used, along with a buffer
        int randomMultiplier = new Random().nextInt(this.rateLimitRetryAfterCustomMultiplier) + 1;
        // Example: with buffer 300, retry-after 20 and a multiplier bound of 5, the factor is 1 to
        // 5, so the reset lands 320 to 400 seconds after the throttling time.
        int secondsToDelay = this.rateLimitRetryAfterBuffer +
                (rateLimitDto.getRetryAfterInSeconds() * randomMultiplier);
        rateLimitModel.setResetDate(DateTimeUtils.addSecondsToDate(rateLimitDto.getOccurredAt(), secondsToDelay));

        return rateLimitModel;
    }

    /**
     * Walks every project of the collection and lists all repositories, pairing each with the
     * caller's token. Projects whose repository call fails are skipped, and a failed project call
     * yields an empty list.
     */
    @Override
    public List<Pair<String, Repository>> getAllIntegratedRepositories(LogContext logContext, String token,
                                                                       ScmOwnerIdentifiers scmOwnerIdentifiers) {
        List<Pair<String, Repository>> integratedRepositories = new ArrayList<>();
        String collectionName = getCollectionName(logContext, token, scmOwnerIdentifiers);
        AzdoProjectsDto projectsDto = azdoConnector.getProjects(logContext, token, collectionName);

        if ((projectsDto == null) || (projectsDto.getValue() == null)) {
            return integratedRepositories;
        }

        for (AzdoProjectDto projectDto : projectsDto.getValue()) {
            AzdoRepositoriesDto repositoriesDto = azdoConnector.getRepositories(logContext, token, collectionName, projectDto.getId());

            if ((repositoriesDto == null) || (repositoriesDto.getValue() == null)) {
                continue;
            }

            for (AzdoRepositoryDto repositoryDto : repositoriesDto.getValue()) {
                Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
                integratedRepositories.add(new Pair<>(token, repository));
            }
        }

        return integratedRepositories;
    }

    /**
     * Keeps only valid tokens of scope app_token that belong to userId. The result is an empty
     * list rather than null when the call returns nothing, and the failure is logged.
     */
    @Override
    public List<ApiAccessTokenMeta> getActivePrivateAcessTokenMetaData(LogContext logContext, String token,
                                                                       String userId, String collectionName) {
        AzdoPrivateAccessTokensDto tokensDto = azdoConnector.getPrivateAccessTokens(logContext, token, collectionName);
        List<ApiAccessTokenMeta> tokens = new ArrayList<>();

        if (tokensDto != null) {
            for (AzdoPrivateAccessTokenDto tokenDto : tokensDto.getValue()) {
                // keep only valid app tokens that belong to the given user
                if (tokenDto.isValid() &&  tokenDto.getScope().equals("app_token") &&
                        tokenDto.getUserId().equals(userId)) {
                    // Each kept token is mapped to ApiAccessTokenMeta, which callers use to check
                    // upcoming expiry.
                    tokens.add(DtoMapperHandler.getModel(tokenDto, ApiAccessTokenMeta.class));
                }
            }
        }
        else {
            logger.error(logContext,"Failed to get PAT meta data - cannot check if it expires soon...");
        }

        return tokens;
    }

    /**
     * The caller's token is returned unchanged as the account token; no per-project token is
     * derived.
     */
    @Override
    public String getAccountToken(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return scmToken;
    }

    @Override
    public String getAccountInstallationId(LogContext logContext, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }


    private final AzdoConnectorImpl azdoConnector;
    private final Cache<com.valsanor.common.utils.Pair> fileContentCache;
    private EnhancedCachingSettings enhancedCachingSettings;


    @Override
    public String getScaDocLinkByScmName() {
        return "<a href=\"https://docs.scanvendor.example/bundle/integrations/page/installation_for_azure_repos.html#Scan-Settings-(scanSettings)\">the documentation</a> for more details. ";
    }

    /**
     * Default entry point: a vulnerability check of type IN_PROGRESS with no extra data.
     */
    @Override
    public CheckRun createCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId) {
        return createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, VulnerabilityCheckRunType.IN_PROGRESS, null);
    }

    /**
     * Publishes a check run as a commit comment carrying the markdown report with a hidden header,
     * plus a commit status when the markdown supplies one. The returned CheckRun comes from the
     * status, with the comment's output copied in, or from the comment alone. Calling it again for
     * the same commit and check type edits the existing comment instead of adding a new one.
     */
    @Override
    public CheckRun createCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, CheckRunMarkdownType checkRunType, CheckRunExtraData extraData) {
        // Disabled check types yield an empty CheckRun rather than null, so callers need no
        // special case.
        if (isCheckRunDisabled(checkRunType, repoSettings)) {
            return new CheckRun();
        }
        logger.info(logContext,
                "Creating check run as commit comment. "
                        + "Type: " + checkRunType.getClass().getSimpleName() + "." + checkRunType);
        // A commit id is required because both the comment and the status are attached to a
        // commit.
        if (StringUtils.isBlankOrWhitespace(commitId)) {
            logger.error(logContext, "Unable to create a check run without a head commit");
            return null;
        }
        List<Issue> scmIssues = new ArrayList<>();
        boolean addWsInfo = shouldAddWsInfo(logContext, repoSettings, extraData);
        // Without WS info, the project token is cleared on the caller's extraData, so the rendered
        // markdown omits it. The caller's object is changed in place.
        if (!addWsInfo && extraData != null) {
            extraData.setProjectToken(null);
        }

        // Only the two found-issues types load existing work items into the model; every other
        // type renders with an empty issue list.
        if (checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES) {
            scmIssues.addAll(getVulnerabilityIssues(logContext, scmToken, scmRepoIdentifiers));
        } else if (checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) {
            scmIssues.addAll(getLicenseIssues(logContext, scmToken, scmRepoIdentifiers));
        }

        CheckRunPublishModel checkRunModel = CheckRunModelFactory.getCheckRunModel(
                logContext, checkRunType, extraData, scmIssues, repoSettings);

        // The factory returns a markdown object that can render the summary and also yields the
        // commit status DTO, the hidden header name and the pull request check status.
        CheckRunMarkdown markdown = (CheckRunMarkdown) markdownFactory.getMarkdown(checkRunModel, null);
        AzdoCommitStatusDto commitStatusDto = markdown.getCommitStatusDto();
        String checkRunSummary = markdown.createMarkdown();

        if (StringUtils.isBlankOrWhitespace(checkRunSummary)) {
            logger.error(logContext, "Unable to update check run, failed to create required markdown");
            return null;
        }
        // Only vulnerability reports are trimmed to checkrunMaxCharacterLimit; other report types
        // are published at full length.
        if (checkRunModel instanceof VulnerabilityCheckRunPublishModel) {
            checkRunSummary = limitCheckrunMarkdownLength(logContext, (VulnerabilityCheckRunPublishModel) checkRunModel, checkRunSummary);
        }
        String hiddenHeaderName = markdown.getCommentHiddenHeaderName();
        AzdoPullRequestCheckStatusType pullRequestCheckStatus = markdown.getPullRequestCheckStatus();
        // The pull request check status is embedded in the hidden marker, so it travels with the
        // comment.
        AzdoDiscussionCommentDto azdoDiscussionCommentDto = updateOrCreateCheckRunComment(logContext, scmToken, scmRepoIdentifiers, commitId, checkRunSummary, hiddenHeaderName, pullRequestCheckStatus);
        CheckRun checkRun = null;
        CheckRun discussionCheckRun = DtoMapperHandler.getModel(azdoDiscussionCommentDto, CheckRun.class);
        // A status is posted only when the markdown provides one. Its target URL is filled from
        // COMMIT_URL_FORMAT with the commit id and the status context name.
        if (commitStatusDto != null) {
            String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
            commitStatusDto.setTargetUrl(String.format("https://dev.azure.com/%s/%s/_git/%s/commit/%s?checkType=%s",
                    collectionName,
                    scmRepoIdentifiers.getOwnerName(),
                    scmRepoIdentifiers.getRepoName(),
                    commitId,
                    commitStatusDto.getContext().getName()));
            AzdoCommitStatusDto newCommitStatus = azdoConnector.createCommitStatus(logContext, scmToken,
                    collectionName,
                    scmRepoIdentifiers.getOwnerName(),
                    scmRepoIdentifiers.getRepoName(),
                    commitId,
                    commitStatusDto);
            checkRun = DtoMapperHandler.getModel(newCommitStatus, CheckRun.class);
        }
        // The status-based model wins and takes the comment's detailed output. With no status the
        // comment model is returned, and with neither the result is null.
        if (checkRun == null) {
            checkRun = discussionCheckRun;
        } else if (discussionCheckRun != null) {
            checkRun.setOutput(discussionCheckRun.getOutput());
        }
        return checkRun;
    }

    /**
     * checkRunId is not used: the security check is looked up by display name, choosing the
     * LorleRix name when the repo settings ask for it.
     */
    @Override
    public CheckRun getCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunId) {

        return getCheckRunByName(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");
    }

    /**
     * Gets project and repository ids from the repository DTO, possibly cached, and delegates to
     * the private lookup by ids.
     */
    @Override
    public CheckRun getCheckRunByName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunName) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        String projectName = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, projectName, repoName);
        // A failed repository lookup leaves repositoryDto null, and this dereference then throws.
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();
        return getCheckRunByName(logContext, scmToken, collectionName, projectId, repoId, commitId, checkRunName);
    }

    /**
     * Walks back through history from commitId in pages of 35. It returns the first older commit
     * whose security check is in progress, when includeInProgress allows it, or carries real
     * results. It stops after maxCommitsToSearch visited commits or when a page holds one commit
     * or fewer, returning null.
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress) {
        int commitsSearched = 0;
        String lastCommit = commitId;
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, owner, repoName);
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();

        while (commitsSearched < maxCommitsToSearch) {
            AzdoVersionDescriptorType azdoVersionDescriptorType;
            // A 40-character value is treated as a full commit SHA and anything else is looked up
            // as a branch. Example: main gives BRANCH, a 40-character hex id gives COMMIT.
            if (lastCommit != null && lastCommit.length() == 40) {
                azdoVersionDescriptorType = AzdoVersionDescriptorType.COMMIT;
            } else {
                azdoVersionDescriptorType = AzdoVersionDescriptorType.BRANCH;
            }
            // Each page starts at lastCommit itself, so a page of size 1 holds nothing older to
            // examine.
            AzdoCommitsDto commits =
                    azdoConnector.getCommits(logContext, scmToken, collectionName, owner, repoName, azdoVersionDescriptorType, lastCommit, 35);
            if (commits == null || commits.getValue() == null || commits.getValue().size() <= 1) {
                // we didn't find the current commit in the repo or no commits after the current one so no need to search anymore
                return null;
            }

            for (AzdoCommitDto commitInfo : commits.getValue()) {
                // Counted before the skip, so the starting commit of each page also uses one slot
                // of the search budget.
                commitsSearched++;
                String currentCommitId = commitInfo.getCommitId();
                if (currentCommitId.equals(lastCommit)) {
                    // we skip the current commit
                    continue;
                }
                CheckRun checkRun = getCheckRunByName(logContext,
                        scmToken,
                        collectionName,
                        projectId,
                        repoId,
                        currentCommitId,
                        repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");
                // The first qualifying run ends the search; neutral or empty results move the walk
                // one commit further back.
                if (isCheckRunInProgressOrHasDiffData(logContext, checkRun, includeInProgress)) {
                    return checkRun;
                }
                // The last visited commit seeds the next page, which then starts with that commit
                // again and skips it.
                lastCommit = currentCommitId;
            }
        }
        return null;
    }

    /**
     * Checks the first pull request commit returned with a page size of 1 and returns its check
     * run when it is missing or already relevant. Otherwise it scans all pull request commits in
     * returned order for the first relevant run. When none qualifies, a synthetic completed,
     * successful run on that first commit is returned.
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, owner, repoName);
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();

        // With a page size of 1 only the first commit returned is considered, and it is treated as
        // the latest one.
        AzdoCommitsDto latestPrCommit = azdoConnector.getPullRequestCommits(logContext, scmToken, collectionName, owner, repoName, pullRequestId, 1);
        if (latestPrCommit == null || latestPrCommit.getValue() == null) {
            return null;
        }
        String latestCommitId = latestPrCommit.getValue().get(0).getCommitId();
        CheckRun checkRun = getCheckRunByName(logContext,
                scmToken,
                collectionName,
                projectId,
                repoId,
                latestCommitId,
                repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");
        // A missing check run on the latest commit is returned as null at once, without scanning
        // the other commits.
        if (checkRun == null || isCheckRunInProgressOrHasDiffData(logContext, checkRun, includeInProgress)) {
            return checkRun;
        }
        // No count is passed here, unlike the first call; the latest commit may be checked again
        // in the loop.
        AzdoCommitsDto commits = azdoConnector.getPullRequestCommits(logContext, scmToken, collectionName, owner, repoName, pullRequestId, null);
        if (commits == null || commits.getValue() == null) {
            return null;
        }

        for (AzdoCommitDto commitInfo : commits.getValue()) {
            String currentCommitId = commitInfo.getCommitId();
            checkRun = getCheckRunByName(logContext,
                    scmToken,
                    collectionName,
                    projectId,
                    repoId,
                    currentCommitId,
                    repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");
            if (isCheckRunInProgressOrHasDiffData(logContext, checkRun, includeInProgress)) {
                return checkRun;
            }
        }
        CheckRun defaultCheckRun = new CheckRun();
        // no earlier commit had a relevant check run, so report the latest PR commit as successful
        defaultCheckRun.setHeadSha(latestCommitId);
        defaultCheckRun.setConclusion(CheckRunConclusionType.SUCCESS);
        defaultCheckRun.setStatus(CheckRunStatusType.COMPLETED);
        return defaultCheckRun;
    }

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId, String baseBranchCommit) {
        return null;
    }

    /**
     * Same as createCheckRun, which finds the earlier comment by hidden header and edits it and
     * posts a fresh commit status, so checkRunId is not needed.
     */
    @Override
    public CheckRun updateCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                   RepositorySettings repoSettings, String commitId, String checkRunId,
                                   CheckRunMarkdownType checkRunType, CheckRunExtraData extraData) {
        return createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRunType, extraData);
    }

    /**
     * Reads one commit for the branch; null when the call fails or returns no commits.
     */
    @Override
    public Commit getLastCommit(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoBranchIdentifiers);
        AzdoCommitsDto azdoCommitsDto = azdoConnector.getCommits(logContext, scmToken, collectionName, scmRepoBranchIdentifiers.getOwnerName(), scmRepoBranchIdentifiers.getRepoName(), scmRepoBranchIdentifiers.getBranchName(), 1);
        if (azdoCommitsDto == null || azdoCommitsDto.getValue() == null || azdoCommitsDto.getValue().isEmpty()) {
            return null;
        }
        AzdoCommitDto azdoCommitDto = azdoCommitsDto.getValue().get(0);
        return DtoMapperHandler.getModel(azdoCommitDto, Commit.class);
    }

    /**
     * For each base branch, asks for the common commit between the branch and commitId, reads its
     * committer date and keeps the most recent. Without base branches the repository's default
     * branch is used. It returns the winning branch name with its commit, or (null, null) when no
     * branch yields a dated common commit.
     */
    @Override
    public Pair<String, Commit> getCommonCommitWithBaseBranch(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, Collection<String> baseBranches) {
        Commit commit = null;
        String baseBranchName = null;
        // A null collection is replaced with a new set, but an empty collection passed by the
        // caller is changed by adding the default branch.
        if (baseBranches == null) {
            baseBranches = new HashSet<>();
        }
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        if (baseBranches.isEmpty()) {
            AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, owner, repoName);
            Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
            baseBranches.add(repository.getDefaultBranch());
        }
        Date latestDate = null;
        for (String baseBranch : baseBranches) {
            AzdoDiffDto compareResult =
                    azdoConnector.getDiff(logContext, scmToken, collectionName, owner, repoName, baseBranch, AzdoVersionDescriptorType.BRANCH, commitId, AzdoVersionDescriptorType.COMMIT);
            if (compareResult == null || compareResult.getCommonCommit() == null) {
                continue;
            }
            String commonCommit = compareResult.getCommonCommit();
            // A common commit equal to commitId is only logged; it still competes like any other
            // candidate.
            if (commitId.equals(commonCommit)) {
                logger.info(logContext, "Base branch commit is same as commitId: " + commitId);
            }
            AzdoCommitDto azdoCommitDto = azdoConnector.getCommit(logContext, scmToken, collectionName, owner, repoName, commonCommit);
            if (azdoCommitDto == null || azdoCommitDto.getCommitter() == null || azdoCommitDto.getCommitter().getDate() == null) {
                continue;
            }
            // Example: common commits at times t1 and t2 with t2 later, in either order, leave the
            // t2 commit and its branch as the result.
            Date commitDate = DateTimeUtils.parseDate(azdoCommitDto.getCommitter().getDate(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
            // The first candidate always wins while latestDate is null. A candidate whose date
            // fails to parse leaves latestDate null, so the next candidate replaces it.
            if (latestDate == null || (commitDate != null && commitDate.after(latestDate))) {
                commit = DtoMapperHandler.getModel(azdoCommitDto, Commit.class);
                commit.setBaseBranchName(baseBranch);
                latestDate = commitDate;
                baseBranchName = baseBranch;
            }
        }
        return new Pair<>(baseBranchName, commit);
    }

    /**
     * True only when the diff between the branch and the commit reports a positive ahead count; a
     * failed diff gives false.
     */
    @Override
    public boolean doesCommitExistInBranch(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branchName) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoDiffDto compareResult =
                azdoConnector.getDiff(logContext, scmToken, collectionName, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), branchName, AzdoVersionDescriptorType.BRANCH, commitId, AzdoVersionDescriptorType.COMMIT);
        return compareResult != null && compareResult.getAheadCount() > 0;
    }

    @Override
    public Commit getCommit(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoCommitDto azdoCommitDto = azdoConnector.getCommit(logContext, scmToken, collectionName, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), commitId);
        Commit commit = DtoMapperHandler.getModel(azdoCommitDto, Commit.class);
        return commit;
    }

    @Override
    public List<TreeItem> getTreeItems(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String treeId) {
        return null;
    }

    @Override
    public List<TreeItem> findFiles(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String filename) {
        return null;
    }

    /**
     * Removes one cached file under the same five-part key that getFileContent builds. No token is
     * passed, so the collection name must be resolvable from the identifiers or the name cache.
     */
    @Override
    public void clearFileContentsCache(LogContext logContext, ScmRepoBranchIdentifiers repoBranchIdentifiers, String filePath) {
        if (enhancedCachingSettings.shouldCacheGlobalSettings()) {
            String collectionName = getCollectionName(logContext, null, repoBranchIdentifiers);
            if (collectionName == null) {
                logger.debug(logContext, "Clear file contents cache: failed to get collection name for id: " + repoBranchIdentifiers.getCollectionId());
                return;
            }
            String cacheKey = buildRepoFileCacheKey(collectionName, repoBranchIdentifiers.getOwnerName(), repoBranchIdentifiers.getRepoName(), repoBranchIdentifiers.getBranchName(), filePath);
            fileContentCache.remove(logContext, cacheKey);
        }
    }


	private final AzdoConnectorImpl azdoConnector;

	private final Cache<AzdoRepositoryDto> repoCache;
	
	private final Cache<Pair> fileContentCache;

	private final Cache<Issue[]> configIssueCache;
	
	private final String vulnerabilityLabelName;
	
	private final String licenseViolationLabelName;
	
	private final String iacViolationLabelName;
	
	private final String configErrorLabelName;
	
	private final String maintenanceNoticeLabelName;
	
	private final String sastReportLabelName;

	protected int getCommitContentRetries;
	protected int sleepBetweenGetCommitContentRetries;

	private EnhancedCachingSettings enhancedCachingSettings;

	/**
	 * Fetches a file from a branch and returns (success, body), retrying on failure. A 2xx or 404
	 * status counts as success, so a missing file is not retried and comes back with success set
	 * to true. Only files of the configuration repository are cached, and only after a successful
	 * fetch.
	 */
	@Override
	public Pair<Boolean, String> getFileContent(LogContext logContext, String scmToken, FileRequestParams params) {
		String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
		int retryCount = 0;
		String projectName = params.getOwner();
		String repoName = params.getRepository();
		String filePath = params.getPath();
		String branchName = params.getBranch();
		Pair<String, String> response;
		boolean success;

		boolean shouldCacheResponse = shouldCacheGlobalSettings(repoName);
		String cacheKey = null;
		if (shouldCacheResponse) {
			// The key joins collection, project, repository, branch and path, so each branch of a
			// file has its own entry.
			cacheKey = buildRepoFileCacheKey(collectionName, projectName, repoName, branchName, filePath);
			Pair<Boolean, String> cachedValue = fileContentCache.get(logContext, cacheKey);
			if (cachedValue != null) {
				return cachedValue;
			}
		}
		do {
			response = azdoConnector.getFileContent(logContext, scmToken, collectionName, projectName, repoName, filePath, branchName);
			retryCount++;
			// Example: status 200 or 404 succeeds, while 500 or a null status retries. With N
			// configured retries up to N+1 calls are made, with a sleep after each failure except
			// the last.
			success = (response.getKey() != null && (response.getKey().startsWith("2"))) || "404".equals(response.getKey());
			if (!success && retryCount <= getFileRetries) {
				logger.info(logContext,"Failed to get file contents. Retry #" + retryCount);
				try {
					Thread.sleep(sleepBetweenGetFileRetries);
				} catch (Exception ex) {
					logger.warn(logContext, "sleep failed. Retry #" + retryCount);
				}
			}
		} while (!success && retryCount <= getFileRetries);

		// After the last failed attempt the body of that response is still returned, paired with
		// false.
		Pair<Boolean, String>  retVal = new Pair<>(success, response.getValue());
		if (shouldCacheResponse && success) {
			fileContentCache.put(logContext, cacheKey, retVal);
		}
		return retVal;
	}
	
	@Override
	public String getBlobContents(LogContext logContext, String scmToken, FileRequestParams params) {
		return null;
	}

	/**
	 * Adds a file by pushing an ADD change to a ref. With a commit id, the ref is built locally
	 * from that id and the branch name and no lookup is made. Otherwise the branch's current ref
	 * is fetched, and a missing branch returns false.
	 */
	@Override
	public boolean createFile(LogContext logContext, String scmToken, FileRequestParams params)
	{
		String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
		AzdoRefDto refDto;
		if (StringUtils.isNotBlankOrWhitespace(params.getCommitId())) {
			refDto = new AzdoRefDto();
			refDto.setObjectId(params.getCommitId());
			// The branch is prefixed with refs/heads/, so params must carry the short branch name,
			// e.g. main becomes refs/heads/main.
			refDto.setName("refs/heads/" + params.getBranch());
		} else {
			refDto = getBranch(logContext, scmToken, collectionName, params.getOwner(),
					params.getRepository(), "heads/" + params.getBranch());
			if (refDto == null) {
				return false;
			}
		}
		boolean success = azdoConnector.pushFileChange(logContext, scmToken, collectionName, params.getOwner(),
				params.getRepository(), refDto, params.getCommitMsg(), params.getPath(), params.getContent(), AzdoFileContentType.RAW_TEXT, AzdoFileChangeType.ADD);
		return success;
	}

	/**
	 * Same ref handling as createFile, but pushes an EDIT change to an existing path.
	 */
	@Override
	public boolean updateFile(LogContext logContext, String scmToken, FileRequestParams params)
	{
		String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
		AzdoRefDto refDto;
		if (StringUtils.isNotBlankOrWhitespace(params.getCommitId())) {
			refDto = new AzdoRefDto();
			refDto.setObjectId(params.getCommitId());
			refDto.setName("refs/heads/" + params.getBranch());
		} else {
			refDto = getBranch(logContext, scmToken, collectionName, params.getOwner(),
					params.getRepository(), "heads/" + params.getBranch());
			if (refDto == null) {
				return false;
			}
		}
		boolean success = azdoConnector.pushFileChange(logContext, scmToken, collectionName, params.getOwner(),
				params.getRepository(), refDto, params.getCommitMsg(), params.getPath(), params.getContent(), AzdoFileContentType.RAW_TEXT, AzdoFileChangeType.EDIT);
		return success;
	}

	/**
	 * Always looks up the branch ref, without the commit-id shortcut, and pushes a DELETE change
	 * with no content or content type.
	 */
	@Override
	public boolean deleteFile(LogContext logContext, String scmToken, FileRequestParams params) {
		String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
		AzdoRefDto refDto= getBranch(logContext, scmToken, collectionName, params.getOwner(),
				params.getRepository(), "heads/" + params.getBranch());
		if (refDto == null) {
			return false;
		}
		boolean success = azdoConnector.pushFileChange(logContext, scmToken, collectionName, params.getOwner(),
				params.getRepository(), refDto, params.getCommitMsg(), params.getPath(), null, null, AzdoFileChangeType.DELETE);
		return success;
	}

	/**
	 * Fetches the changes of fromCommitId, retrying while the connector returns null. After the
	 * last failure the null result is still passed to the mapper.
	 */
	@Override
	public Commit getChanges(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
							 String fromCommitId, String toCommitId) {
		String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
		int retryCount = 0;
		AzdoCommitChangesDto commitChangesDto;
		boolean success;
		do {
			commitChangesDto = azdoConnector.getCommitChanges(logContext, token, collectionName, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), fromCommitId);
			retryCount++;
			// Only a null response counts as failure; any returned DTO ends the loop.
			success = (commitChangesDto != null);
			if (!success && retryCount <= getCommitContentRetries) {
				logger.info(logContext,"Failed to get commit content. Retry #" + retryCount);
				try {
					Thread.sleep(sleepBetweenGetCommitContentRetries);
				} catch (Exception ex) {
					logger.warn(logContext, "sleep failed. Retry #" + retryCount);
				}
			}
		} while (!success && retryCount <= getCommitContentRetries);
		Commit commit = DtoMapperHandler.getModel(commitChangesDto,Commit.class);
		return commit;
	}

	@Override
	public String getUserEmail(LogContext logContext, String scmToken) {
		return null;
	}

	@Override
	public Account getUserByName(LogContext logContext, String scmToken, String userName) {
		return null;
	}

	/**
	 * Maps the profile of the PAT's owner to a User.
	 */
	@Override
	public User getConnectedUser(LogContext logContext, String scmToken) {
		AzdoProfileDto azdoProfileDto =azdoConnector.getProfile(logContext,scmToken);
		return  DtoMapperHandler.getModel(azdoProfileDto, User.class);
	}
	

    @Override
    public String getSecurityVulnerabilityLabelName() {
    	return this.vulnerabilityLabelName;
    }

    @Override
    public String getLicenseViolationLabelName() {
    	return this.licenseViolationLabelName;
    }

    @Override
    public String getConfigErrorLabelName() {
    	return this.configErrorLabelName;
    }

    @Override
    public String getIaCViolationLabelName() {
    	return this.iacViolationLabelName;
    }

    @Override
    public String getMaintenanceNoticeLabelName() {
    	return this.maintenanceNoticeLabelName;
    }

	@Override
	public String getSastVulnerabilityLabelName() {
		return sastReportLabelName;
	}

	@Override
	public String getManualSastScanLabelName() {
		return "trigger sast scan";
	}

	@Override
	public Label createSecurityVulnerabilityLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		return null;
	}

	@Override
	public Label createLicenseViolationLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		return null;
	}

	@Override
	public Label createConfigErrorLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		return null;
	}

	@Override
	public Label createIaCViolationLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		return null;
	}

	@Override
	public Label createIssueRepoOriginLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmIssueRepoIdentifiers, String issueRepoOriginLabel) {
		return null;
	}

	@Override
	public Label createSastVulnerabilityLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		return null;
	}

	@Override
	public Label createLabel(LogContext logContext, String scmToken, Label label) {
		return null;
	}

    /**
     * The new label names equal the current ones, so renaming between them has nothing to change.
     */
    @Override
    public String getNewSecurityVulnerabilityLabelName() {
        return getSecurityVulnerabilityLabelName();
    }

    @Override
    public String getNewLicenseViolationLabelName() {
        return getLicenseViolationLabelName();
    }

    @Override
    public String getNewConfigErrorLabelName() {
        return getConfigErrorLabelName();
    }

    @Override
    public String getNewIaCViolationLabelName() {
        return getIaCViolationLabelName();
    }

    @Override
    public String getNewMaintenanceNoticeLabelName() {
        return getMaintenanceNoticeLabelName();
    }

	@Override
	public String getNewSastVulnerabilityLabelName() {
		return getSastVulnerabilityLabelName();
	}

	@Override
	public void renameLabel(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String oldName, String newName) {

	}

	@Override
	public Label createLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name, String description, String color) {
		return null;
	}

	@Override
	public Label createLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name) {
		return null;
	}

	@Override
	public void deleteLabel(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String labelName) {

	}

	@Override
	public boolean isLabelExist(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String labelName) {
		return true;
	}

	@Override
	public String getDefaultBranch(ScmLogContext logContext, String scmToken, String repoFullName) {
		return null;
	}

	/**
	 * Clears under either switch, because shouldCacheRepo caches the configuration repository
	 * under global-settings caching and all repositories under repo caching. No token is passed,
	 * so an unresolvable collection name leaves the entry in place.
	 */
	@Override
	public void clearRepoCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
		if (enhancedCachingSettings.shouldCacheGlobalSettings() || enhancedCachingSettings.shouldCacheRepo()) {
			String collectionName = getCollectionName(logContext, null, repoIdentifiers);
			if (collectionName == null) {
				logger.debug(logContext, "Clear repo cache: failed to get collection name for id: " + repoIdentifiers.getCollectionId());
				return;
			}
			String cacheKey = buildRepoCacheKey(collectionName, repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName());
			repoCache.remove(logContext, cacheKey);
		}
	}

	/**
	 * Uses the private lookup, which may serve the DTO from repoCache.
	 */
	@Override
	public Repository getRepository(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
		String projectName = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, projectName, repoName);
		Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
		return repository;
	}

	@Override
	public Repository getRepository(LogContext logContext, String scmToken, String repoId) {
		return null;
	}
	
	@Override
	public String getRepoCustomMappedProductName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, Repository  repository) {
		return null;
	}

	@Override
	public String requestRepositoryContributorIds(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return null;
	}

	@Override
	public Map<Long, String> getRepositoryContributorIds(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
			Date earliestDate, int minimalContributions, boolean includeDomain) {
		return null;
	}

	/**
	 * Lists all repositories of the project named by the owner; a failed call yields an empty
	 * list.
	 */
	@Override
	public List<Repository> getAccountRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers.getCollectionId());
		AzdoRepositoriesDto azdoRepos = azdoConnector.getRepositories(logContext, scmToken, collectionName, scmOwnerIdentifiers.getOwnerName());
		List<Repository> repos = new ArrayList<>();
		if (azdoRepos != null && azdoRepos.getValue() != null) {
			for (AzdoRepositoryDto repoDto : azdoRepos.getValue()) {
				Repository repo = DtoMapperHandler.getModel(repoDto, Repository.class);
				repos.add(repo);
			}		
		}
		return repos;
	}

	@Override
	public List<Repository> getGroupRepositories(LogContext logContext, String scmToken,
			ScmOwnerIdentifiers scmOwnerIdentifiers) {
		return null;
	}

	@Override
	public boolean isUserAuthorised(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return false;
	}

	@Override
	public boolean isUserAuthorised(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		return false;
	}

	/**
	 * Issue lookups by category are tag queries through getRepoIssuesByLabel. The overloads taking
	 * repoNameLabel ignore it, because the repository name is already part of the query.
	 */
	@Override
	public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, this.sastReportLabelName);
	}

	@Override
	public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
		return getSastIssues(logContext, scmToken, scmRepoIdentifiers);
	}
	
	@Override
	public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, this.vulnerabilityLabelName);
	}

	@Override
	public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
		return getVulnerabilityIssues(logContext, scmToken, scmRepoIdentifiers);
	}
	
	@Override
	public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, this.licenseViolationLabelName);
	}

	@Override
	public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
		return getLicenseIssues(logContext, scmToken, scmRepoIdentifiers);
	}
	
	@Override
	public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, this.iacViolationLabelName);
	}

	@Override
	public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
		return getIaCIssues(logContext, scmToken, scmRepoIdentifiers);
	}

	/**
	 * Must build the key exactly as getConfigErrorIssues does, with the owner id when present and
	 * else the owner name. An entry stored under the id is not cleared by identifiers that carry
	 * only the name.
	 */
	@Override
	public void clearConfigIssuesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
		if ( enhancedCachingSettings.shouldCacheConfigIssues()) {
			String collectionName = getCollectionName(logContext, null, repoIdentifiers);
			if (collectionName == null) {
				logger.debug(logContext, "Clear config issues cache: failed to get collection name for id: " + repoIdentifiers.getCollectionId());
				return;
			}
			String projectNameOrId = repoIdentifiers.getOwnerId();
			if (projectNameOrId == null) {
				projectNameOrId = repoIdentifiers.getOwnerName();
			}
			String cacheKey = buildConfigIssueCacheKey(collectionName, projectNameOrId, repoIdentifiers.getRepoName());
			configIssueCache.remove(logContext, cacheKey);
		}
	}

	/**
	 * Cache-first when config-issue caching is on. Results are cached even when empty, so a newly
	 * created config-error item stays invisible here until the entry expires or
	 * clearConfigIssuesCache runs.
	 */
	@Override
	public List<Issue> getConfigErrorIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		String cacheKey = null;
		if (enhancedCachingSettings.shouldCacheConfigIssues()) {
			String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
			String projectNameOrId = scmRepoIdentifiers.getOwnerId();
			if (projectNameOrId == null) {
				projectNameOrId = scmRepoIdentifiers.getOwnerName();
			}
			cacheKey = buildConfigIssueCacheKey(collectionName, projectNameOrId, scmRepoIdentifiers.getRepoName());
			Issue[] cachedIssues = configIssueCache.get(logContext, cacheKey);
			if (cachedIssues != null) {
				logger.debug(logContext, "Config Issues successfully found in the cache for key: " + cacheKey);
				// Returns a new list over the cached elements, so callers may add or remove
				// without touching the cached array; the Issue objects themselves are shared.
				return new ArrayList<>(Arrays.asList(cachedIssues));
			}
		}
		List<Issue> configIssues = getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, this.configErrorLabelName);
		if (cacheKey != null) {
			// The list is copied into an array, so later changes to the returned list do not reach
			// the cache.
			configIssueCache.put(logContext, cacheKey, configIssues.toArray(new Issue[0]));
		}
		return configIssues;
	}

	@Override
	public List<Issue> getMaintenanceNoticeIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, this.maintenanceNoticeLabelName);
	}



  private final AzdoConnectorImpl azdoConnector;
  private final Cache<DevelopmentProcess> projectDevelopmentProcessCache;
  private final Cache<DevelopmentCustomProcess> projectCustomDevelopmentProcessCache;

  private EnhancedCachingSettings enhancedCachingSettings;

  /**
   * Finds the base process of a project from its System.ProcessTemplateType property, walking from
   * an inherited process up to its base. It returns null when the base name is not a known
   * DevelopmentProcessName or the chain cannot be followed. Only non-null results are cached.
   */
  @Override
  public DevelopmentProcess getProjectDevelopmentProcess(
      LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
    String ownerId = scmRepoIdentifiers.getOwnerId();
    // Without an owner id the project is fetched, possibly from the cache, because both the
    // properties call and the cache key use the id.
    if (ownerId == null) {
      Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
      ownerId = acct.getId();
    }
    String key = buildDevelopmentProcessCacheKey(collectionName, ownerId);
    DevelopmentProcess process = null;
    if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
      process = projectDevelopmentProcessCache.get(logContext, key);
      if (process != null) {
        logger.debug(
            logContext, "Project Process successfully found in the cache for key: " + key);
        return process;
      }
    }

    AzdoProjectPropertiesDto projectProperties =
        azdoConnector.getProjectProperties(logContext, scmToken, collectionName, ownerId);
    /* System.ProcessTemplateType gives the guid that is used to get the process type */
    AzdoNameValueDto templateTypePair =
        projectProperties.getValue().stream()
            .filter(pair -> pair.getName().equals("System.ProcessTemplateType"))
            .findFirst()
            .orElse(null);
    AzdoProcessTypesDto processTypesDto =
        azdoConnector.getProcessTypes(logContext, scmToken, collectionName);

    /* for an inherited (custom) process walk up the parent process types until the base one is reached */
    String templateTypeId = templateTypePair.getValue();
    Optional<AzdoProcessTypeDto> type;
    // Example: a project on process C whose parent is B, where B's parent id is the literal in the
    // loop condition. The first pass finds C and moves to B, the second finds B and stops, leaving
    // type as B. If an id is missing from the list, type is empty and the result is null.
    do {
      String finalTemplateTypeId = templateTypeId;
      type =
          processTypesDto.getValue().stream()
              .filter(t -> t.getTypeId().equals(finalTemplateTypeId))
              .findFirst();
      if (type.isPresent()) {
        templateTypeId = type.get().getParentProcessTypeId();
      }
    } while (type.isPresent()
        && !templateTypeId.equals("00000000-0000-0000-0000-000000000000"));

    /* if processTypeDto is present then we have type for this projectProperties templateTypeId*/
    if (type.isPresent()) {
      // The name must parse to a known process; an unknown name logs an error and leaves process
      // null, which callers handle as a configuration error.
      DevelopmentProcessName name = DevelopmentProcessName.parse(type.get().getName());
      if (name == null) {
        logger.error(
            logContext,
            "Failed to match process name to enum. Could this be a custom process with custom work item type? process name: "
                + type.get().getName());
      } else {

        process =
            new DevelopmentProcess(name, type.get().getTypeId(), type.get().getParentProcessTypeId());
        // Cached only after a successful parse, so failures are looked up again on the next call.
        if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
          projectDevelopmentProcessCache.put(logContext, key, process);
        }
      }
    }

    return process;
  }

  /**
   * Describes a configured custom work item type: it confirms the type exists in the project's
   * process and takes its open and closed state names from the state categories. Returns null when
   * the type is not found and caches only successful results, under a key that includes the type
   * name.
   */
  public DevelopmentCustomProcess getCustomProjectDevelopmentProcess(
      LogContext logContext,
      String scmToken,
      ScmRepoIdentifiers scmRepoIdentifiers,
      String customWorkItemType,
      AzureReposSettings azureReposSettings) {
    String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
    String ownerId = scmRepoIdentifiers.getOwnerId();
    if (ownerId == null) {
      Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
      ownerId = acct.getId();
    }

    String key = buildCustomDevelopmentProcessCacheKey(collectionName, ownerId, customWorkItemType);
    if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
      DevelopmentCustomProcess process = projectCustomDevelopmentProcessCache.get(logContext, key);
      if (process != null) {
        logger.debug(
            logContext, "Custom Project Process successfully found in the cache for key: " + key);
        return process;
      }
    }
    AzdoProjectPropertiesDto projectProperties =
        azdoConnector.getProjectProperties(logContext, scmToken, collectionName, ownerId);
    AzdoNameValueDto templateTypePair =
        projectProperties.getValue().stream()
            .filter(pair -> pair.getName().equals("System.ProcessTemplateType"))
            .findFirst()
            .orElse(null);
    /* Get workItemType GUID */
    AzdoWorkItemTypesDto workItemTypes =
        azdoConnector.getWorkItemTypes(
            logContext, scmToken, collectionName, templateTypePair.getValue());
    // Type names are compared exactly and case-sensitively against the configured workItemType
    // value.
    AzdoWorkItemTypeDto workItemName =
        workItemTypes.getValue().stream()
            .filter(pair -> pair.getName().equals(customWorkItemType))
            .findFirst()
            .orElse(null);
    if (workItemName == null) {
      return null;
    }
    // States are read straight from the connector, bypassing workItemStatesCache.
    AzdoWorkItemCustomStates azdoWorkItemCustomStates =
        azdoConnector.getWorkItemStates(
            logContext, scmToken, collectionName, ownerId, workItemName.getName());
    // Open is the first Proposed state or else the first InProgress state, and closed is the first
    // Completed state; either may be null.
    String openState = getWorkItemOpenStateName(logContext, azdoWorkItemCustomStates);
    String closState = getWorkItemCloseStateName(logContext, azdoWorkItemCustomStates);

    DevelopmentCustomProcess process =
        new DevelopmentCustomProcess(customWorkItemType, openState, closState);
    if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
      projectCustomDevelopmentProcessCache.put(logContext, key, process);
    }
    return process;
  }

  /**
   * Creates a work item for an issue request. The type comes from the configured custom type or
   * the project's standard process, and if neither resolves a workItemType config error is written
   * instead. Before creating, open workItemType config errors are auto-closed. A failed create
   * writes a customFields config error, and a successful one auto-closes this repository's open
   * customFields config errors. The returned set is always empty.
   */
  @Override
  public Pair<Set<String>, Issue> createIssue(
      LogContext logContext, String scmToken, IssueRequestParams issueRequest) {

    ScmRepoIdentifiers scmRepoIdentifiers =
        new ScmRepoIdentifiers(
            issueRequest.getCollectionId(),
            issueRequest.getOwner(),
            issueRequest.getOwnerId(),
            issueRequest.getRepository());

    AzureReposSettings azdoWorkItemsSettings =
        getGlobalSettings(logContext, scmToken, scmRepoIdentifiers).getAzdoWorkItemsSettings();
    // A non-null workItemTyps setting selects the custom-type path, both for the process here and
    // for the custom fields below.
    String customWorkItemType = azdoWorkItemsSettings.getWorkItemTyps();
    DevelopmentProcess developmentProcess =
        customWorkItemType != null
            ? getCustomProjectDevelopmentProcess(
                logContext,
                scmToken,
                scmRepoIdentifiers,
                customWorkItemType,
                azdoWorkItemsSettings)
            : getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);

    String collectionName = getCollectionName(logContext, scmToken, issueRequest.getCollectionId());
    Pair<HttpResponse, AzdoWorkItemDto> response = null;
    // No usable process means the configured type is wrong, so a workItemType config error is
    // recorded and returned instead of creating the work item.
    if (developmentProcess == null) {
      logger.error(logContext, "The workItem Not found in this ptoject " + issueRequest.getOwner());
      return createOrUpdateWorkItemsConfigError(
          logContext, scmToken, issueRequest, scmRepoIdentifiers, collectionName, false);
    }

    /* check for custom work items configuration errors (work item type not exists) */
    String originWrokItemTitle = issueRequest.getTitle();
    List<Issue> configErrorIssues =
        getCustomWorkItemsConfigError(
            logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error");
    if (configErrorIssues != null) {
      for (Issue issueMap : configErrorIssues) {
        // Titles already containing the autoclosed suffix were closed earlier and are skipped.
        if (!issueMap.getTitle().contains(" - autoclosed")) {
          // closeIssue reads its title from issueRequest, so the title is swapped to the
          // config-error title and restored afterwards. closeIssue then appends the autoclosed
          // suffix. Without the restore, the work item would be created under the config-error
          // title.
          issueRequest.setTitle(
              "Action Required: Mend work item configuration error (workItemType)");
          closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest);
        }
      }
    }
    issueRequest.setTitle(originWrokItemTitle);

    // Tags are the request labels plus the repository name, the pair that getRepoIssuesByLabel
    // later queries by.
    List<String> tags = new ArrayList<>(issueRequest.getLabels());
    tags.add(issueRequest.getRepository());

    /* for a custom work item type we get the custom fields */
    Map<String, String> customFields =
        customWorkItemType != null
            ? getCustomFields(
                logContext,
                scmToken,
                scmRepoIdentifiers,
                collectionName,
                issueRequest.getOwner(),
                customWorkItemType,
                azdoWorkItemsSettings)
            : null;
    AzdoCreateWorkItem createItemRequest =
        new AzdoCreateWorkItem(
            issueRequest.getTitle(), issueRequest.getIssueBody(), tags, customFields);
    // Reports which custom field, if any, carries the customDescriptionValue marker, so the create
    // request knows that field.
    createItemRequest.setCustomDescriptiondKey(getCustomDescriptiondKey(customFields));
    response =
        azdoConnector.createWorkItem(
            logContext,
            scmToken,
            collectionName,
            issueRequest.getOwner(),
            developmentProcess.getIssueType(),
            createItemRequest);
    // A null DTO means the create failed, and it is recorded as a customFields configuration
    // error.
    if (response.getValue() == null) {
      logger.error(logContext, "The workItem Not created " + response.getKey());
      return createOrUpdateWorkItemsConfigError(
          logContext, scmToken, issueRequest, scmRepoIdentifiers, collectionName, true);
    } else {
      /* we close custom work item error configuration (custom field) if exist */
      List<Issue> configCustomFieldsErrorIssues =
          getCustomWorkItemsConfigError(
              logContext,
              scmToken,
              scmRepoIdentifiers,
              "Mend work item configuration error",
              scmRepoIdentifiers.getRepoName());
      if (configCustomFieldsErrorIssues != null) {
        for (Issue issueMap : configCustomFieldsErrorIssues) {
          if (!issueMap.getTitle().contains(" - autoclosed")) {
            issueRequest.setTitle(
                String.format(
                    "Action Required: Mend work item configuration error %s (customFields)",
                    scmRepoIdentifiers.getRepoName()));
            closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest);
          }
        }
      }
    }

    // The state names travel on the DTO, so the mapped Issue knows which states mean open and
    // closed.
    response.getValue().setOpenState(developmentProcess.getOpenState());
    response.getValue().setClosedState(developmentProcess.getCloseState());

    Issue issue = DtoMapperHandler.getModel(response.getValue(), Issue.class);

    return new Pair<>(new HashSet<>(), issue);
  }

  /**
   * Updates an existing work item unless the request says it was closed manually, in which case
   * nothing is sent and (empty set, null) is returned. The process must come from the request, as
   * set by getRepoIssuesByLabel, and its absence writes a workItemType config error. The state
   * moves to open when the type changes, the title ends with the autoclosed suffix, or the issue
   * is reopened.
   */
  @Override
  public Pair<Set<String>, Issue> updateIssue(
      LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest) {
    /* update only if close manually is false */
    Issue issue = null;
    if (!issueRequest.isClosedManually()) {
      ScmRepoIdentifiers scmRepoIdentifiers =
          new ScmRepoIdentifiers(
              issueRequest.getCollectionId(),
              issueRequest.getOwner(),
              issueRequest.getOwnerId(),
              issueRequest.getRepository());
      List<Integer> workItemIds = Collections.singletonList(issueNumber);
      // Resolving the owner id may fetch the project, even though the value is not used further in
      // this method.
      String ownerId = scmRepoIdentifiers.getOwnerId();
      if (ownerId == null) {
        Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
        ownerId = acct.getId();
      }
      AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
      String collectionName =
          getCollectionName(logContext, scmToken, issueRequest.getCollectionId());
      List<AzdoWorkItemDto> azdoWorkItemsDtoList =
          azdoConnector.getWorkItems(logContext, scmToken, collectionName, payload);
      // A work item that cannot be read back is left alone and no config error is recorded.
      if (azdoWorkItemsDtoList == null || azdoWorkItemsDtoList.isEmpty()) {
        return new Pair<>(new HashSet<>(), issue);
      }
      AzdoUpdateWorkItem updateDto = new AzdoUpdateWorkItem();
      DevelopmentProcess developmentProcess = issueRequest.getAzdoDevelopmentProcess();
      if (developmentProcess == null) {
        logger.error(
            logContext, "The workItem Not found in this ptoject " + issueRequest.getOwner());
        return createOrUpdateWorkItemsConfigError(
            logContext, scmToken, issueRequest, scmRepoIdentifiers, collectionName, false);
      }

      /* check for custom work items configuration errors (work item type not exists) */
      String originWrokItemTitle = issueRequest.getTitle();
      List<Issue> configErrorIssues =
          getCustomWorkItemsConfigError(
              logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error");
      if (configErrorIssues != null) {
        for (Issue issueMap : configErrorIssues) {
          if (!issueMap.getTitle().contains(" - autoclosed")) {
            issueRequest.setTitle(
                "Action Required: Mend work item configuration error (workItemType)");
            closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest);
          }
        }
      }
      issueRequest.setTitle(originWrokItemTitle);

      String openState = developmentProcess.getOpenState();
      String closState = developmentProcess.getCloseState();

      // Changing the type resets the state to the new process's open state, because state names
      // differ between types.
      if (issueRequest.isShouldChangeIssueType()) {
        updateDto.setWorkItemTypeName(developmentProcess.getIssueType());
        updateDto.setState(openState);
      }
      // Checked after the original title is restored, so only the caller's own title decides this.
      if (issueRequest.getTitle() != null && issueRequest.getTitle().endsWith(" - autoclosed")) {
        updateDto.setState(openState);
      }
      /* reopened process */
      if (issueRequest.isReopened()) {
        updateDto.setState(openState);
      }
      // The work item's current description is sent along with the new body.
      updateDto.setCurrentDescription(azdoWorkItemsDtoList.get(0).getFields().getDescription());
      updateDto.setTitle(issueRequest.getTitle());
      updateDto.setDescription(issueRequest.getIssueBody());
      issue =
          doUpdateAndGetIssue(
              logContext, scmToken, issueNumber, issueRequest, collectionName, openState, closState, updateDto);
      // A failed update is recorded as a customFields configuration error.
      if (issue == null) {
        return createOrUpdateWorkItemsConfigError(
            logContext, scmToken, issueRequest, scmRepoIdentifiers, collectionName, true);
      } else {
        /* we close custom work item error configuration (custom field) if exist */
        if (issue != null) {
          List<Issue> configCustomFieldsErrorIssues =
              getCustomWorkItemsConfigError(
                  logContext,
                  scmToken,
                  scmRepoIdentifiers,
                  "Mend work item configuration error",
                  scmRepoIdentifiers.getRepoName());
          if (configCustomFieldsErrorIssues != null) {
            for (Issue issueMap : configCustomFieldsErrorIssues) {
              if (!issueMap.getTitle().contains(" - autoclosed")) {
                issueRequest.setTitle(
                    String.format(
                        "Action Required: Mend work item configuration error %s (customFields)",
                        scmRepoIdentifiers.getRepoName()));
                closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest);
              }
            }
          }
        }
      }
    }

    return new Pair<>(new HashSet<>(), issue);
  }

  /**
   * Closes a work item by appending the autoclosed suffix to the request title and moving it to
   * the closed state. State names come from the states of the item's own type, and when that
   * lookup has no states the project's standard process supplies them. Example: title X becomes X
   * - autoclosed.
   */
  @Override
  public Issue closeIssue(
      LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest) {
    String openState = null;
    String closState = null;
    ScmRepoIdentifiers scmRepoIdentifiers =
        new ScmRepoIdentifiers(
            issueRequest.getCollectionId(),
            issueRequest.getOwner(),
            issueRequest.getOwnerId(),
            issueRequest.getRepository());
    String collectionName = getCollectionName(logContext, scmToken, issueRequest.getCollectionId());
    String ownerId = scmRepoIdentifiers.getOwnerId();
    if (ownerId == null) {
      Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
      ownerId = acct.getId();
    }
    List<Integer> workItemIds = Collections.singletonList(issueNumber);
    AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
    // Only the first returned work item is used to find the type whose states apply.
    List<AzdoWorkItemDto> azdoWorkItemsDtoList =
        azdoConnector.getWorkItems(logContext, scmToken, collectionName, payload);

    /* to figure out if this has default state names (open and close) or custom process */
    AzdoWorkItemCustomStates azdoWorkItemCustomStates =
        getWorkItemStates(
            logContext,
            scmToken,
            collectionName,
            ownerId,
            azdoWorkItemsDtoList.get(0).getFields().getWorkItemType());
    // A states response without a list falls back to the standard process; a null response itself
    // is not handled here.
    if (azdoWorkItemCustomStates.getValue() != null) {
      openState = getWorkItemOpenStateName(logContext, azdoWorkItemCustomStates);
      closState = getWorkItemCloseStateName(logContext, azdoWorkItemCustomStates);
    } else {
      /* default states names */
      DevelopmentProcess developmentProcess =
          getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);
      openState = developmentProcess.getOpenState();
      closState = developmentProcess.getCloseState();
    }
    AzdoUpdateWorkItem updateDto = new AzdoUpdateWorkItem();
    updateDto.setTitle(issueRequest.getTitle() + " - autoclosed");
    updateDto.setState(closState);

    return doUpdateAndGetIssue(
        logContext, scmToken, issueNumber, issueRequest, collectionName, openState, closState, updateDto);
  }



    private static List<String> supportedWebhookTypes = null;

    private final AzdoConnectorImpl azdoConnector;

    private boolean skipWorkItemsConfigErrorLogic;

    /**
     * Records a configuration problem as a work item of the standard process's issue type, never
     * the configured custom type. customFields errors are per repository, with the repository name
     * in title and tags, and workItemType errors are one per project. An existing item of the same
     * kind is rewritten and reopened, otherwise one is created. The returned Issue is mapped from
     * a new empty DTO.
     */
    public Pair<Set<String>, Issue> createOrUpdateWorkItemsConfigError(LogContext logContext, String scmToken, IssueRequestParams issueRequest,
                                                                       ScmRepoIdentifiers scmRepoIdentifiers, String collectionName, boolean isCustomFieldsConfigError) {
        // With the skip flag set nothing is written, and callers get an empty set with a null
        // issue.
        if (skipWorkItemsConfigErrorLogic){
            return new Pair<>(new HashSet<>(), null);
        }
        DevelopmentProcess developmentProcess = getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);
        String workItemTitle;
        String workItemDescription;
        List<String> tags = new ArrayList<>();
        List<Issue> customWorkItemsConfigErrors;
        // The two kinds differ in title, description and tag count, which keeps them apart in
        // later searches.
        if(isCustomFieldsConfigError){
              workItemTitle = String.format("Action Required: Mend work item configuration error %s (customFields)", scmRepoIdentifiers.getRepoName());
              workItemDescription = "Mend could not create or update Work Items for your security, license, or IaC scan. This may be due to " +
                "an issue with your configuration settings. Please check that all required fields for the specified work item type " +
                "have been created and filled in the customFields configuration parameter. For more information, please refer " +
                "to the <a href=\"https://docs.vendor.example/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";
              tags.add("Mend work item configuration error");
              tags.add(scmRepoIdentifiers.getRepoName());
            customWorkItemsConfigErrors = getCustomWorkItemsConfigError(logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error", scmRepoIdentifiers.getRepoName());
        }else{
              workItemTitle= "Action Required: Mend work item configuration error (workItemType)";
              workItemDescription = "Mend could not create or update Work Items for your security, license, or IaC scan. This may be due to " +
                "an issue with your configuration settings. Please check that the workItemType parameter is correct and it references a proper " +
                "work item type in this project. For more information, please refer to the " +
                "<a href=\"https://docs.vendor.example/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">" +
                "Mend documentation</a>.";
              tags.add("Mend work item configuration error");
            customWorkItemsConfigErrors = getCustomWorkItemsConfigError(logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error");
        }
        // The exact tag-count match in getCustomWorkItemsConfigError keeps the kinds apart, so a
        // customFields item never satisfies a workItemType search.
        if (customWorkItemsConfigErrors.isEmpty()) {
            AzdoCreateWorkItem createItemRequest = new AzdoCreateWorkItem(workItemTitle, workItemDescription, tags);
            azdoConnector.createWorkItem(logContext, scmToken, collectionName, issueRequest.getOwner(), developmentProcess.getIssueType(), createItemRequest);
        } else {
            // Only the first match is updated; further matches of the same kind are left as they
            // are.
            long workitemId = Long.parseLong(customWorkItemsConfigErrors.get(0).getId());
            AzdoUpdateWorkItem updateDto = new AzdoUpdateWorkItem();
            updateDto.setTitle(workItemTitle);
            updateDto.setDescription(workItemDescription);
            // Reopening lets a previously auto-closed config error become visible again.
            updateDto.setState(developmentProcess.getOpenState());
            azdoConnector.updateWorkItem(logContext, scmToken, collectionName, issueRequest.getOwner(), workitemId, updateDto);
        }

        AzdoWorkItemDto azdoWorkItemDto = new AzdoWorkItemDto();
        Issue issue = DtoMapperHandler.getModel(azdoWorkItemDto, Issue.class);
        return new Pair<>(new HashSet<>(), issue);
    }

    /**
     * Renders the issue body. For SAST and grouped-dependency issues it trims the body, using the
     * alert count as the bound on how many alerts may be hidden. Other issue types are returned
     * untrimmed.
     */
    @Override
    public String createIssueMarkdown(LogContext logContext, LorleRixIssue lorleRixIssue, String commitUrl, boolean isExistingUser) {
        IssuePublishModel issueModel = IssueModelFactory.getIssueModel(lorleRixIssue, commitUrl, getEnvironmentType(), isExistingUser);
        Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
        String issueBody = markdown.createMarkdown();
        if (lorleRixIssue instanceof SastRepoIssue) {
            issueBody = limitIssueMarkdownLength(logContext, issueModel, issueBody, ((SastRepoIssue) lorleRixIssue).getScanResults().getTotalVulnerabilities());
        } else if (lorleRixIssue instanceof DependencyGroupedVulnerabilityIssue) {
            issueBody = limitIssueMarkdownLength(logContext, issueModel, issueBody, ((DependencyGroupedVulnerabilityIssue) lorleRixIssue).getVulnerabilityIssues().size());
        }
        return issueBody;
    }
    /**
     * Turns configured custom fields from display names into reference names of the work item
     * type. Repository-level fields win unless empty, and otherwise the global customField map is
     * used; null when neither exists. Missing required fields are only logged, and names not found
     * among the type's fields are dropped. Example: Team mapped to blue, with reference name
     * Custom.Team, gives Custom.Team mapped to blue.
     */
    public Map<String, String> getCustomFields(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String collectionName,
                                               String ownerId, String customWorkItemType, AzureReposSettings azureReposSettings) {
        Map<String, String> customFieldsAndReferenceName = null;
        Map<String, String> repoCustomFields =  getRepoSettings(logContext, scmToken, scmRepoIdentifiers).getIssueSettings().getCustomFields();
        Map<String, String> customFields = repoCustomFields.isEmpty() ? azureReposSettings.getCustomField() : repoCustomFields;
        if (customFields != null) {
            AzdoWorkItemRequiredFieldsDto doWorkItemFields = azdoConnector.getWorkItemFields(logContext, scmToken, collectionName, ownerId, customWorkItemType);
            List<AzdoWorkItemTypeDto> requiredFields = doWorkItemFields.getValue()
                .stream().filter(item -> Boolean.TRUE.equals(item.isAlwaysRequired())).collect(Collectors.toList());
            // Required fields missing from the configuration are logged, and creation is still
            // attempted and may then fail.
            List<AzdoWorkItemTypeDto> notFoundInCustomFields = requiredFields.stream().filter(item -> !customFields.containsKey(item.getName())).collect(Collectors.toList());
            if (notFoundInCustomFields.isEmpty()) {
                logger.info(logContext, "ALL the Custom Required Fields Provided");
            } else {
                logger.error(logContext, "Some of the Custom Required Fields NOT Provided" + notFoundInCustomFields);
            }
            customFieldsAndReferenceName = new HashMap<>();
            for (Map.Entry<String, String> entry : customFields.entrySet()) {
                String fieldName = entry.getKey();
                // Nested scan over all fields of the type; a display name that matches no field
                // adds nothing.
                for (AzdoWorkItemTypeDto map : doWorkItemFields.getValue()) {
                    if (map.getName().equals(fieldName)) {
                        customFieldsAndReferenceName.put(map.getReferenceName(), entry.getValue());
                    }
                }
            }
        }
        return customFieldsAndReferenceName;
    }

    @Override
    public ScmType getScmType() {
        return ScmType.AZURE_DEVOPS;
    }

    @Override
    public void createCodeInsightReport(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                        String commitId, LorleRixScanResults lorleRixScanResults) {
    }

    /**
     * Builds a Branch model locally from the identifiers and the commit id; no service call is
     * made.
     */
    @Override
    public Branch createBranch(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                               String commitId) {
        Branch branch = new Branch("");
        branch.setName(scmRepoBranchIdentifiers.getBranchName());
        branch.setCommitId(commitId);
        return branch;
    }

    @Override
    public boolean doesBranchExist(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        return false;
    }

    @Override
    public void deleteConfigurationBranch(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        // Goes through deleteBranch, which does nothing when the branch does not exist.
        deleteBranch(logContext, token, scmRepoIdentifiers.withBranch("lorlerix/configure"));
    }

    /**
     * Looks up the full ref by exact name first, because deleteRef takes the ref DTO; a missing
     * branch is ignored.
     */
    @Override
    public void deleteBranch(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoBranchIdentifiers);
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();
        String fullBranchName = "heads/" + branchName;
        AzdoRefDto referenceDto = getBranch(logContext, scmToken, collectionName, owner, repoName, fullBranchName);
        if (referenceDto != null) {
            azdoConnector.deleteRef(logContext, scmToken, collectionName, owner, repoName, referenceDto);
        }
    }

    @Override
    public void updateBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {
    }

    @Override
    public void removeBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {
    }

    /**
     * Lists active pull requests for the branch ref. Short names are prefixed, e.g. main becomes
     * refs/heads/main, while full refs are kept. A failed call is logged and yields an empty list.
     */
    @Override
    public List<PullRequest> getAllOpenPullRequests(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        List<PullRequest> pullRequests = new ArrayList<>();
        String collectionName = getCollectionName(logContext, scmToken, scmRepoBranchIdentifiers);
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();
        if (!branchName.startsWith("refs/heads/")) {
            branchName = "refs/heads/" + branchName;
        }
        AzdoPullRequestsDto azdoPullRequestsDto = azdoConnector.getPullRequests(logContext, scmToken, collectionName, owner,
                repoName, AzdoPullRequestStatusType.ACTIVE, null, branchName);
        if (azdoPullRequestsDto != null && azdoPullRequestsDto.getValue() != null) {
            for (AzdoPullRequestDto pullRequestDto : azdoPullRequestsDto.getValue()) {
                PullRequest pullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
                pullRequests.add(pullRequest);
            }
        } else {
            logger.error(logContext, "Failed to get open configuration pull requests");
        }
        return pullRequests;
    }

    @Override
    public List<Issue> searchPullRequests(LogContext logContext, String token, String query) {
        return null;
    }

    /**
     * Both branch names are prefixed with refs/heads/, so callers must pass short names; a full
     * ref would be prefixed twice.
     */
    @Override
    public PullRequest createPullRequest(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                         String headBranch, String baseBranch, String title, String body) {
        String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
        AzdoPullRequestDto pullRequestDto = azdoConnector.createPullRequest(logContext, token, collectionName,
                scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), "refs/heads/" + headBranch,
                "refs/heads/" + baseBranch, title, body);
        PullRequest createdPullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
        return createdPullRequest;
    }

    /**
     * Abandons the pull request and appends the autoclosed suffix to its title.
     * getLatestConfigurationFilePullRequestStatus reads that suffix to report NOT_EXISTS instead
     * of CLOSED.
     */
    @Override
    public void closePullRequest(LogContext logContext, String token,
                                 ScmRepoIdentifiers scmRepoIdentifiers, PullRequest pullRequest) {
        String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
        AzdoPullRequestDto pullRequestDto = azdoConnector.updatePullRequest(logContext, token, collectionName,
                scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), pullRequest.getNumber(),
                pullRequest.getTitle() + " - autoclosed", null, AzdoPullRequestStatusType.ABANDONED);
        if (pullRequestDto == null) {
            logger.error(logContext, "Failed to close pull request number: " + pullRequest.getNumber() + ", repo: " +
                    scmRepoIdentifiers.getFullName());
        }
    }

    /**
     * Classifies the first pull request returned for the configuration branch across all statuses.
     * Active gives OPEN and completed gives MERGED; otherwise the result is CLOSED unless the
     * title ends with the autoclosed suffix. No pull requests, or a failed call, gives NOT_EXISTS.
     */
    @Override
    public PullRequestStatus getLatestConfigurationFilePullRequestStatus(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // This must name the same branch that deleteConfigurationBranch deletes,
        // "lorlerix/configure", or status lookups and cleanup drift apart.
        String configBranchName = "refs/heads/lorlerix/configure";
        AzdoPullRequestsDto azdoPullRequestsDto = azdoConnector.getPullRequests(logContext, scmToken, collectionName, owner,
                repoName, AzdoPullRequestStatusType.ALL, null, configBranchName);
        if (azdoPullRequestsDto == null || azdoPullRequestsDto.getValue() == null || azdoPullRequestsDto.getValue().isEmpty()) {
            return PullRequestStatus.NOT_EXISTS;
        }
        AzdoPullRequestDto pullRequest = azdoPullRequestsDto.getValue().get(0);
        String pullRequestStatus = pullRequest.getStatus();
        if (AzdoPullRequestStatusType.ACTIVE.getValue().equals(pullRequestStatus)) {
            return PullRequestStatus.OPEN;
        } else if (AzdoPullRequestStatusType.COMPLETED.getValue().equals(pullRequestStatus)) {
            return PullRequestStatus.MERGED;
        } else if (!pullRequest.getTitle().endsWith(" - autoclosed")) {
            return PullRequestStatus.CLOSED;
        } else {
            // abandoned automatically by closePullRequest
            return PullRequestStatus.NOT_EXISTS;
        }
    }

    /**
     * Replaces the pull request status for one check. The status type and context name come from
     * the check run, and earlier statuses under that name or its alternate are removed. A new
     * status is then posted on the highest iteration. Its link is the check run's details URL or,
     * failing that, the remote URL of the first pull request commit returned.
     */
    @Override
    public void updatePullRequestCheckStatus(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String prId,
                                             CheckRun checkRun, String checkRunName, RepositorySettings repoSettings) {
        String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
        String projectName = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        Pair<String, AzdoPullRequestCheckStatusType> prStatus = getPullRequestStatusByCheckRun(logContext, checkRun, checkRunName, repoSettings);
        AzdoPullRequestCheckStatusType statusType = prStatus.getValue();
        String checkName = prStatus.getKey();

        String commitUrl = null;
        // The commit lookup runs only when the check run has no details URL; both failed calls
        // leave the link unset.
        if (StringUtils.isBlankOrWhitespace(checkRun.getDetailsUrl())) {
            AzdoCommitsDto commits = azdoConnector.getPullRequestCommits(logContext, token, collectionName, projectName, repoName, prId, 1);
            if (commits != null && commits.getValue() != null && !commits.getValue().isEmpty()) {
                String lastPrCommitId = commits.getValue().get(0).getCommitId();
                AzdoCommitDto lastPrCommitDto = azdoConnector.getCommit(logContext, token, collectionName, projectName, repoName, lastPrCommitId);
                if (lastPrCommitDto != null) {
                    commitUrl = lastPrCommitDto.getRemoteUrl();
                }
            }
        } else {
            commitUrl = checkRun.getDetailsUrl();
        }

        // Removal runs before creation; otherwise the new status would match the same name and be
        // deleted with the old ones.
        removeOldPullRequestCheckStatus(logContext, token, collectionName, projectName, repoName, prId, checkName);

        AzdoCreatePRStatusDto createPRStatusDto = new AzdoCreatePRStatusDto();
        createPRStatusDto.setState(statusType.getValue());
        createPRStatusDto.setDescription(checkRunName);
        // Status description is the check-run display name, and the context genre follows
        // isUseLorleRixCheckNames.
        createPRStatusDto.setContext(new AzdoContextDto(repoSettings.isUseLorleRixCheckNames() ? "LorleRix" :
                "Mend", checkName));
        if (commitUrl != null) {
            // The URL is trimmed and each remaining space is replaced by %20.
            createPRStatusDto.setTargetUrl(commitUrl.trim().replace(" ", "%20"));
        }
        AzdoPullRequestIterationsDto iterationsDto = azdoConnector.getPullRequestIterations(logContext, token, collectionName, projectName, repoName, prId);
        if (iterationsDto != null && iterationsDto.getValue() != null && !iterationsDto.getValue().isEmpty()) {
            // Example: iterations 1, 2 and 3 give id 3. When no iterations come back, no iteration
            // id is set on the status.
            Integer iterationId = iterationsDto.getValue().stream().map(AzdoPullRequestIterationDto::getId).max(Integer::compareTo).orElse(null);
            if (iterationId != null) {
                logger.info(logContext, "Found latest iteration id: " + iterationId + " for PR: " + prId);
                createPRStatusDto.setIterationId(iterationId);
            }
        }
        azdoConnector.createPullRequestStatus(logContext, token, collectionName, projectName, repoName, prId, createPRStatusDto);
    }

    @Override
    public void createProjectWebhook(LogContext logContext, String token,
                                     ScmRepoIdentifiers scmRepoIdentifiers) {
    }

    @Override
    public List<String> getSupportedWebhookTypes() {
        return supportedWebhookTypes;
    }



    private static List<String> supportedWebhookTypes = null;

    private final LorleRixIdentifiersService lorleRixIdentifiersService;
    private final AzdoConnectorImpl azdoConnector;
    private final String initialConfigurationFile;
    private final String webhookInterceptorUrl;
    private final String webhookInterceptorUrlToRemove;

    private Cache<String> patCache;

    /**
     * Returns the collection's webhooks that post to the interceptor URL, grouped by publisher
     * project id, with a null key when publisher inputs are missing. Webhooks posting to the
     * configured old URL are deleted on the way. Returns null when the URL is unset or the list
     * call fails, and an empty map when the response has no list.
     */
    @Override
    public Map<String, List<Webhook>> getWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers);

        if (StringUtils.isBlankOrWhitespace(this.webhookInterceptorUrl)) {
            logger.error(logContext, "Webhook interceptor URL is empty, skipping webhook deletion.");
            return null;
        }

        AzdoWebhooksDto webhooksDto = azdoConnector.getWebhooks(logContext, scmToken, collectionName);
        Map<String, List<Webhook>> webhooks = new HashMap<>();
        if (webhooksDto == null) {
            logger.error(logContext, "Failed to get webhooks");
            webhooks = null;
        } else if (webhooksDto.getValue() == null) {
            logger.warn(logContext, "webhooksDto.getValue() is null!");
        } else {
            for (AzdoWebhookDto webhookDto : webhooksDto.getValue()) {
                // URL comparison ignores case, so webhooks registered with a differently cased URL
                // still match.
                if (webhookDto.getConsumerInputs() != null && this.webhookInterceptorUrl.equalsIgnoreCase(webhookDto.getConsumerInputs().getUrl())) {
                    String projectId = webhookDto.getPublisherInputs() == null ? null : webhookDto.getPublisherInputs().getProjectId();

                    Webhook webhook = DtoMapperHandler.getModel(webhookDto, Webhook.class);

                    if (webhooks.containsKey(projectId)) {
                        webhooks.get(projectId).add(webhook);
                    } else {
                        List<Webhook> whList = new ArrayList<>();
                        whList.add(webhook);
                        webhooks.put(projectId, whList);
                    }
                } else if (webhookDto.getConsumerInputs() != null && this.webhookInterceptorUrlToRemove != null && this.webhookInterceptorUrlToRemove.equalsIgnoreCase(webhookDto.getConsumerInputs().getUrl())) {
                    String projectId = webhookDto.getPublisherInputs() == null ? null : webhookDto.getPublisherInputs().getProjectId();

                    logger.info(logContext, "Removed old webhook with URL: " + webhookDto.getConsumerInputs().getUrl() + ", collectionName: " + collectionName + ", projectId: " + projectId);

                    deleteWebhook(logContext, scmToken, collectionName, webhookDto.getId());
                }
            }
        }

        return webhooks;
    }

    /**
     * Subscribes the project to each supported event type. A failure does not stop the loop, and
     * the result is true only if every subscription was created.
     */
    @Override
    public boolean createWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        if (StringUtils.isBlankOrWhitespace(this.webhookInterceptorUrl)) {
            logger.error(logContext, "Webhook interceptor URL is empty, skipping webhook creation.");
            return false;
        }

        String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers);
        // Webhooks are scoped to a project id, taken from the possibly cached project DTO.
        AzdoProjectDto projectDto = getProject(logContext, scmToken, collectionName, scmOwnerIdentifiers.getOwnerName());
        String projectId = projectDto.getId();

        boolean allWebhooksCreated = true;
        for (String webhookType : supportedWebhookTypes) {
            boolean success = createWebhook(logContext, scmToken, collectionName, projectId, webhookType);
            if (!success) {
                allWebhooksCreated = false;
            }
        }

        return allWebhooksCreated;
    }

    /**
     * Each webhook's basic-auth password is the SHA-1 of the project id, which
     * isPayloadAuthenticated recomputes from incoming payloads; both sides must hash the same way.
     */
    @Override
    public boolean createWebhook(LogContext logContext, String scmToken, String collectionName, String projectId, String webhookTypeStr) {
        AzdoWebhookType webhookType = AzdoWebhookType.getType(webhookTypeStr);
        if (webhookType == null) {
            logger.error(logContext, "Undupported webhook type: " + webhookTypeStr);
            return false;
        }

        String basicAuthPassword;
        try {
            basicAuthPassword = ChecksumCalculator.calculateSha1(projectId);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate hash for project id: " + projectId, ex);
            return false;
        }
        AzdoCreateOrUpdateWebhookDto request = new AzdoCreateOrUpdateWebhookDto(webhookType, this.webhookInterceptorUrl,
                projectId, basicAuthPassword);

        AzdoWebhookDto azdoWebhookDto = azdoConnector.createWebhook(logContext, scmToken, collectionName, request);
        // A response without an id counts as a failure, as does a null response.
        if (azdoWebhookDto == null || azdoWebhookDto.getId() == null) {
            logger.warn(logContext, "Failed to create webhook. Type: " + webhookType.getValue() + ", project-id: " +
                    projectId);

            return false;
        }

        return true;
    }

    @Override
    public void deleteWebhook(LogContext logContext, String scmToken, String collectionName, String webhookId) {
        logger.info(logContext, "Deleting webhook for collection " + collectionName + " with id: " + webhookId);
        azdoConnector.deleteWebhook(logContext, scmToken, collectionName, webhookId);
    }

    /**
     * Deletes interceptor webhooks whose publisher project id equals the owner name. A blank owner
     * name deletes every interceptor webhook in the collection. Webhooks without publisher inputs
     * are compared as the text null.
     */
    @Override
    public void deleteAllWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        if (StringUtils.isBlankOrWhitespace(webhookInterceptorUrl)) {
            logger.error(logContext, "Webhook interceptor URL is empty, skipping webhook deletion.");
            return;
        }

        String projectIdToDelete = scmOwnerIdentifiers.getOwnerName();
        String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers);

        AzdoWebhooksDto webhooksDto = azdoConnector.getWebhooks(logContext, scmToken, collectionName);
        if (webhooksDto == null || webhooksDto.getValue() == null) {
            return;
        }

        for (AzdoWebhookDto webhookDto : webhooksDto.getValue()) {
            if (webhookDto.getConsumerInputs() != null && webhookInterceptorUrl.equalsIgnoreCase(webhookDto.getConsumerInputs().getUrl())) {
                String projectId = webhookDto.getPublisherInputs() == null ? "null" : webhookDto.getPublisherInputs().getProjectId();

                if (StringUtils.isBlankOrWhitespace(projectIdToDelete) || projectIdToDelete.equals(projectId)) {
                    logger.info(logContext, "Deleting webhook for project: " + projectId +
                            ", eventType: " + webhookDto.getEventType() + ", actionDescription: " +
                            webhookDto.getActionDescription());
                    azdoConnector.deleteWebhook(logContext, scmToken, collectionName, webhookDto.getId());
                }
            }
        }
    }

    @Override
    public boolean doesProjectWebhookExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return true;
    }

    @Override
    public String getSecurityDashboardJobIdByCommitIdAndBranchName(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                                                   String commitId, String branchName) {
        return null;
    }

    @Override
    public void runCICDJob(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String jobId) {

    }

    @Override
    public String getSecurityDashboard(LogContext logContext, List<Alert> alerts) {
        return null;
    }

    @Override
    public Map<String, String> getAppPermissions(LogContext logContext, String ghAppId, String secretName) {
        return null;
    }

    @Override
    public Set<String> getAppEvents(LogContext logContext, String ghAppId, String secretName) {
        return null;
    }

    @Override
    public AzdoRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getRepoSettings(logContext, scmToken, scmRepoIdentifiers, false);
    }

    /**
     * Stores the resolved collection name on the identifiers, so later getCollectionName calls
     * with them return it without a cache or API lookup. The branch is passed as null to the
     * shared settings loader.
     */
    @Override
    public AzdoRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, boolean validateFileExistence) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = scmRepoIdentifiers.withBranch(null);
        scmRepoBranchIdentifiers.setCollectionName(collectionName);

        return getRepoSettings(logContext, scmToken, scmRepoBranchIdentifiers, AzdoRepositorySettings.class, validateFileExistence);
    }

    /**
     * Builds settings from the inherited configuration file text merged with its parent. It marks
     * the file as present and appends any merge errors to the settings' own errors.
     */
    @Override
    public AzdoRepositorySettings getRepoSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo) {
        String fileContent = getInitialInheritedConfigurationFile(configRepo);

        List<SettingsError> settingsErrors = new ArrayList<>();
        AzdoRepositorySettings repoSettings = mergeRepoConfigFileWithParent(
                logContext, scmToken, configRepo,
                "repo-config.json", fileContent, AzdoRepositorySettings.class,
                settingsErrors);

        repoSettings.setFileExistsInRepository(true);
        repoSettings.getErrors().addAll(settingsErrors);

        return repoSettings;
    }

    /**
     * Passes identifiers without a repository name, so owner-level global settings are loaded.
     */
    @Override
    public GlobalSettings getGlobalSettings(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return getGlobalSettings(logContext, scmToken, scmOwnerIdentifiers.withRepoName(null));
    }

    @Override
    public GlobalSettings getGlobalSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getGlobalSettings(logContext, scmToken, scmRepoIdentifiers, GlobalSettings.class);
    }

    @Override
    public GlobalSettings getGlobalSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        return getGlobalSettingsByConfigRepo(logContext, scmToken, scmRepoBranchIdentifiers, GlobalSettings.class);
    }

    /**
     * Looks for the configuration repository first in the owner's own project, then in the
     * configurationAccountName project of the same collection. The result carries a null
     * repository when neither has it.
     */
    @Override
    public ConfigRepoSearchResult findConfigurationRepo(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        ScmRepoBranchIdentifiers configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, scmToken, scmOwnerIdentifiers.withRepoName(configurationRepoName));

        if (configRepo == null) {
            configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, scmToken, scmOwnerIdentifiers.toNewOwner(configurationAccountName).withRepoName(configurationRepoName));
        }

        return new ConfigRepoSearchResult(scmToken, configRepo);
    }

    @Override
    public boolean isOpenConfigurationPullRequestsExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return false;
    }

    @Override
    public boolean isOpenPullRequestsExistWithHeadAndBase(LogContext logContext, String token, String baseBranch, String headBranch, ScmRepoIdentifiers scmRepoIdentifiers) {
        return false;
    }

    /**
     * Prefers the inherited file of a found configuration repository. Otherwise it returns the
     * default, which ignores isExistingUser and entitlement and returns the text chosen at
     * construction.
     */
    @Override
    public String getInitialRepoConfigurationFile(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers, boolean isExistingUser, OrganizationEntitlement entitlement) {
        ScmRepoBranchIdentifiers configRepo = findConfigurationRepo(logContext, token, scmOwnerIdentifiers).getConfigRepo();
        if (configRepo != null) {
            return getInitialInheritedConfigurationFile(configRepo);
        }

        // If the parent's config does not exist, fall back to the default repo settings file
        return getDefaultRepoConfigurationFile(logContext, isExistingUser, entitlement);
    }

    @Override
    public String getDefaultRepoConfigurationFile(LogContext logContext, boolean isExistingUser, OrganizationEntitlement entitlement) {
        return initialConfigurationFile;
    }

    @Override
    public void linkRepoReadMeToProjectDescription(LogContext logContext, String token, ScmRepoIdentifiers repoIdentifiers) {
        logger.info(logContext, "Linking Readme to vendorco-config project description");

        String collectionName = getCollectionName(logContext, token, repoIdentifiers);
        Repository wsConfigRepo = getRepository(logContext, token, repoIdentifiers);

        // The repository's account id serves as the project id, together with the repository id.
        azdoConnector.setProjectDescriptionReadMe(logContext, token, collectionName, wsConfigRepo.getAccount().getId(), wsConfigRepo.getId());
    }

    @Override
    public String getLinkToHostRuleDocs(String linkText) {
        return "<a target=\"_blank\" href=\"https://docs.vendorco.example/integrations/azure-repos-installation.html#PrivateRegistrySettings(hostRules)\">" + linkText + "</a>";
    }

    /**
     * Rebuilds the patCache key from the org token exactly as getInstallationAccessToken does and
     * removes it, so the next token request reads the vault. Hashing failures are logged and the
     * entry stays.
     */
    @Override
    public void clearCacheOnIntegrationRemoval(LogContext logContext, String wsOrgToken) {
        try {
            String secretName = ChecksumCalculator.calculateSha1(wsOrgToken);
            String cacheKey = "AZDO_KEY__" + secretName;
            patCache.remove(logContext, cacheKey);
        } catch (Exception e) {
            logger.error(logContext, "Failed to retrieve PAT", e);
        }
    }

    @Override
    public void updateComments(LogContext ctx, String token, ScmRepoBranchIdentifiers scmRepoIdentifiers, String baseBranch, String commitId, List<CommentPublishModel> models) {

    }

    @Override
    public void updateComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId, String body) {

    }

    @Override
    public void deleteComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId) {

    }

    /**
     * For WebHookPayload the JSON is parsed twice: first as the base DTO to read eventType, then
     * as the event-specific DTO that is mapped to a push, pull request or issues payload.
     * Work-item-created events, unknown event types and unparsable JSON return null. Other target
     * classes are deserialized directly.
     */
    @Override
    public <T extends Model> T getPayload(LogContext logContext, String payload, Class<T> sClass) {
        T requestDto = null;

        if (sClass.equals(WebHookPayload.class)) {
            AzdoBaseWebhookDto obj = jsonSerializer.deserialize(payload, AzdoBaseWebhookDto.class);
            if (obj == null) {
                return null;
            }
            String eventType = obj.getEventType();

            // Event types are compared case-insensitively against the webhook type values.
            if (AzdoWebhookType.PUSH.getValue().equalsIgnoreCase(eventType)) {
                obj = jsonSerializer.deserialize(payload, AzdoPushWebhookDto.class);
                requestDto = DtoMapperHandler.getModel(obj, PushPayload.class);
            } else if (AzdoWebhookType.PULL_REQUEST_CREATED.getValue().equalsIgnoreCase(eventType) ||
                    AzdoWebhookType.PULL_REQUEST_UPDATED.getValue().equalsIgnoreCase(eventType)) {
                obj = jsonSerializer.deserialize(payload, AzdoPullRequestWebhookDto.class);
                requestDto = DtoMapperHandler.getModel(obj, PullRequestPayload.class);
            } else if (AzdoWebhookType.WORK_ITEM_CREATED.getValue().equalsIgnoreCase(eventType)) {
                // ignore
            } else if (AzdoWebhookType.WORK_ITEM_UPDATED.getValue().equalsIgnoreCase(eventType)) {
                obj = jsonSerializer.deserialize(payload, AzdoWorkItemUpdatedWebhookDto.class);
                requestDto = DtoMapperHandler.getModel(obj, IssuesPayload.class);
            }

        } else {
            requestDto = jsonSerializer.deserialize(payload, sClass);
        }
        return requestDto;
    }

    /**
     * Returns the payload's eventType as a one-element list, or an empty list when the JSON cannot
     * be read; headers are not consulted.
     */
    @Override
    public List<String> getScmPayloadEvent(Map<String, List<String>> requestHeaders, String payload) {
        AzdoBaseWebhookDto obj = jsonSerializer.deserialize(payload, AzdoBaseWebhookDto.class);
        if (obj == null) {
            logger.error("Could not extract AZDO event type from payload: " + payload);
            return Collections.emptyList();
        }

        String eventType = obj.getEventType();
        return Collections.singletonList(eventType);
    }

    /**
     * Checks the basic-auth password against the SHA-1 of the payload's project id, ignoring case.
     * A payload without a project id or a request without an Authorization header gives false. The
     * second element of the pair is always null.
     */
    @Override
    public Pair<Boolean, String> isPayloadAuthenticated(ScmLogContext logContext, String payload, Map<String, List<String>> headers) {
        AzdoBaseWebhookDto payloadObject = jsonSerializer.deserialize(payload, AzdoBaseWebhookDto.class);

        if (payloadObject.getResourceContainers() == null || payloadObject.getResourceContainers().getProject() == null ||
                payloadObject.getResourceContainers().getProject().getId() == null) {
            logger.warn(logContext, "resource containers attribute is empty!");
            return new Pair<>(false, null);
        }

        if (headers == null || headers.isEmpty() || !headers.containsKey("Authorization")) {
            logger.warn(logContext, "webhook did not contain and authorisation headers!");
            return new Pair<>(false, null);
        }

        String projectId = payloadObject.getResourceContainers().getProject().getId();

        // The webhook's basic-auth password is the SHA-1 of the project id
        String hashedProjectId;
        try {
            hashedProjectId = ChecksumCalculator.calculateSha1(projectId);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate hash for project id: " + projectId, ex);

            return new Pair<>(false, null);
        }

        // Only the first Authorization value is examined.
        String headerVal = headers.get("Authorization").get(0);
        // The value is split on a space, the second part is Base64-decoded and every colon is
        // removed. Example: an empty user name with password p decodes :p to p.
        String decodedHeader = new String(Base64.getDecoder().decode(headerVal.split(" ")[1]))
                .replace(":", "");

        return new Pair<>(hashedProjectId.equalsIgnoreCase(decodedHeader), null);
    }

    @Override
    public String getJwtIssuer(LogContext logContext, String jwt, String secret) {
        return null;
    }

    @Override
    public <T extends Model> String getPayloadAsString(LogContext logContext, T model) {
        return null;
    }

    /**
     * Maps the payload's collection id to integration identifiers and returns their env id; lookup
     * failures return null.
     */
    @Override
    public String getWsEnvIdByPayload(ScmLogContext logContext, String payload) {
        AzdoBaseWebhookDto payloadObject = jsonSerializer.deserialize(payload, AzdoBaseWebhookDto.class);
        String collectionId = payloadObject.getResourceContainers().getCollection().getId();

        try {
            LorleRixIdentifiers lorleRixIdentifiers = lorleRixIdentifiersService.getLorleRixIdentifiers(logContext,
                    LorleRixIdentifiersParameters.azdoByCollectionId(collectionId));
            return lorleRixIdentifiers.getWssEnvId();
        } catch (Exception ex) {
            logger.error(logContext, "Failed to get integration properties by collection id", ex);
            return null;
        }
    }


    // Connector
    private final AzdoConnectorImpl azdoConnector;

    // Caching
    private final Cache<String> collectionNameCache;

    // truncate messages
    private int issueMaxCharacterLimit;
    private int checkrunMaxCharacterLimit;
    private int countToRemoveFromLongCheckrun;
    private int countToRemoveFromLongIssue;
    private boolean skipWorkItemsConfigErrorLogic;

    /**
     * Repository settings keys use the collection id rather than the name, so they can be built
     * without resolving the name.
     */
    @Override
    protected String buildRepoSettingsCacheKey(ScmRepoIdentifiers scmRepoIdentifiers) {
        return "repoSettings_" + scmRepoIdentifiers.getCollectionId() + "_" + scmRepoIdentifiers.getOwnerName() + "_" + scmRepoIdentifiers.getRepoName();
    }

    @Override
    protected String getGlobalSettingsKey(ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return "globalSettings_" + scmOwnerIdentifiers.getCollectionId() + "_" + scmOwnerIdentifiers.getOwnerName();
    }

    /**
     * Inherited global settings are keyed by collection id and the settingsInheritedFrom value
     * instead of the owner.
     */
    @Override
    protected String getGlobalSettingsKey(ScmOwnerIdentifiers scmOwnerIdentifiers, String settingsInheritedFrom) {
        return "globalSettings_" + scmOwnerIdentifiers.getCollectionId() + "_" + settingsInheritedFrom;
    }

    /**
     * Resolves a collection name starting from an org token. The PAT is fetched first, through
     * patCache when enabled, and a missing PAT gives null.
     */
    @Override
    public String getCollection(LogContext logContext, String orgToken, String collectionId) {
        String accessToken = getInstallationAccessToken(logContext, null, null, orgToken);
        if (StringUtils.isNotBlankOrWhitespace(accessToken)) {
            return getCollectionName(logContext, accessToken, collectionId);
        }
        return null;
    }

    // initial repo configuration
    private String getInitialRepoConfigurationFile() {
        // Starts from the bundled default. A user-provided default replaces it only if it parses
        // to non-null repository settings; a parse failure is logged and keeps the bundled one.
        String defaultConfigurationFile = getDefaultConfigurationFile("azdo.lorlerix");

        String userConfigurationFile = getUserProvidedDefaultConfigurationFile();
        if (StringUtils.isBlankOrWhitespace(userConfigurationFile)) {
            return defaultConfigurationFile;
        }

        boolean error = false;
        try {
            GhRepositorySettings parsedFile = jsonSerializer.deserialize(userConfigurationFile, GhRepositorySettings.class);
            if (parsedFile == null) {
                error = true;
            }
        } catch (Exception ex) {
            logger.error("Failed to parse user provided default Mend configuration file. Content: " + userConfigurationFile, ex);
            error = true;
        }

        if (error) {
            return defaultConfigurationFile;
        } else {
            return userConfigurationFile;
        }
    }

    /**
     * Renders the issue again with more alerts hidden each round until it fits
     * issueMaxCharacterLimit or filterLimit is reached. Example with step 3 and filterLimit 10:
     * renders hide 3, 6, 9 and then 12, since 9 is still below 10. A body still too long is
     * replaced by a short message with the log context.
     */
    private String limitIssueMarkdownLength(LogContext logContext, IssuePublishModel issueModel, String issueBody, long filterLimit) {
        int counter = 0; // total retries
        int numberOfAlertsToIgnore = 0;
        // A body already within the limit skips the loop and is returned untouched.
        while (issueBody != null && issueBody.length() > issueMaxCharacterLimit && numberOfAlertsToIgnore < filterLimit) {
            counter++;
            numberOfAlertsToIgnore = counter * countToRemoveFromLongIssue;
            logger.warn(logContext, "Issue too long: " + issueBody.length() + ". retry: " + counter);
            issueModel.setNumberOfAlertsToIgnore(numberOfAlertsToIgnore);
            Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
            issueBody = markdown.createMarkdown();
        }
        if (issueBody != null && issueBody.length() > issueMaxCharacterLimit) {
            logger.error(logContext, "Could not reduce sufficient characters, issue is still too long");
            issueBody = "Scan token:" + logContext.getLogContext() + "\n Markdown is too large to display, please contact support";
        }
        return issueBody;
    }

    /**
     * Same scheme for vulnerability reports, with step countToRemoveFromLongCheckrun and the
     * vulnerability count as the bound. The model is changed in place, so its
     * numberOfAlertsToIgnore stays set after return.
     */
    private String limitCheckrunMarkdownLength(LogContext logContext, VulnerabilityCheckRunPublishModel checkrunModel, String issueBody) {
        int filterLimit = checkrunModel.getVulnerabilities().size();
        int counter = 0;
        int numberOfAlertsToIgnore = 0;
        while (issueBody != null && issueBody.length() > checkrunMaxCharacterLimit && numberOfAlertsToIgnore < filterLimit) {
            counter++;
            numberOfAlertsToIgnore = counter * countToRemoveFromLongCheckrun;
            logger.info(logContext,"Checkrun too long: " + issueBody.length() + ". retry: " + counter);
            checkrunModel.setNumberOfAlertsToIgnore(numberOfAlertsToIgnore);
            Markdown markdown = markdownFactory.getMarkdown(checkrunModel, jsonSerializer);
            issueBody = markdown.createMarkdown();
        }

        if (issueBody != null && issueBody.length() > checkrunMaxCharacterLimit) {
            logger.error(logContext, "Could not reduce sufficient characters, checkrun is still too long");
            issueBody = "Scan token:" + logContext.getLogContext() + "\n Markdown is too large to display, please contact support";
        }
        return issueBody;
    }

    /**
     * Get collection name from the identifiers, or using PAT and collection ID
     * @param logContext
     * @param scmToken PAT
     * @param scmIdentifiers identifiers
     * @return collection name
     */
    private String getCollectionName(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmIdentifiers) {
        // A name already on the identifiers skips every lookup, which is why getRepoSettings
        // stores it there.
        if (StringUtils.isNotBlankOrWhitespace(scmIdentifiers.getCollectionName())) {
            return scmIdentifiers.getCollectionName();
        }
        String collectionId = scmIdentifiers.getCollectionId();
        return getCollectionName(logContext, scmToken, collectionId);
    }

    /**
     * Get collection name using PAT and collection ID
     * @param logContext
     * @param scmToken PAT
     * @param collectionId collection ID
     * @return collection name
     */
    String getCollectionName(LogContext logContext, String scmToken, String collectionId) {
        // Checks the cache first. On a miss with a token, it reads the PAT owner's profile, lists
        // that member's accounts and takes the name of the account whose id equals collectionId.
        // Only a found name is cached, so an unknown id costs two calls every time. With a null
        // token a miss returns null, which the clear methods handle by logging and returning.
        String cacheKey = getCollectionNameCacheKey(collectionId);
        String collectionName = collectionNameCache.get(logContext, cacheKey);
        if (collectionName == null && scmToken != null) {
            AzdoProfileDto profile = azdoConnector.getProfile(logContext, scmToken);
            if (profile != null && !StringUtils.isBlankOrWhitespace(profile.getId())) {
                String memberId = profile.getId();
                AzdoAccountsDto azdoAccountsDto = azdoConnector.getAccounts(logContext, scmToken, memberId);
                if (azdoAccountsDto != null && azdoAccountsDto.getValue() != null) {
                    for (AzdoAccountDto azdoAccountDto : azdoAccountsDto.getValue()) {
                        if (azdoAccountDto != null && azdoAccountDto.getAccountId() != null && azdoAccountDto.getAccountName() != null) {
                            String accountId = azdoAccountDto.getAccountId();
                            String accountName = azdoAccountDto.getAccountName();
                            // Account ids are compared exactly, so the collection id must be given
                            // in the same form the accounts call returns.
                            if (accountId.equals(collectionId)) {
                                collectionName = accountName;
                                collectionNameCache.put(logContext, cacheKey, collectionName);
                                break;
                            }
                        }
                    }
                } else {
                    logger.error(logContext, "Could not get accounts for memberId: " + memberId);
                }
            } else {
                logger.warn(logContext, "Could not get PAT profile");
            }
        }
        return collectionName;
    }

    /**
     * Get cache key for collection name
     * @param collectionId collection identifier
     * @return cache key
     */
    private String getCollectionNameCacheKey(String collectionId) {
        return "collectionName_" + collectionId;
    }

    /**
     * Expects branchName as heads/ followed by the name. Results are filtered by exact match on
     * the full ref, so other refs returned for the filter are ignored. Example: heads/main matches
     * only refs/heads/main. Returns null when absent or on failure.
     */
    private AzdoRefDto getBranch(LogContext logContext, String scmToken,String collectionName, String projectName, String repoName, String branchName) {
        AzdoRefsDto azdoRefsDto = azdoConnector.getRefs(logContext, scmToken, collectionName, projectName, repoName, branchName);
        String refName = "refs/" + branchName;
        if (azdoRefsDto != null && azdoRefsDto.getValue() != null) {
            for (AzdoRefDto azdoRefDto : azdoRefsDto.getValue()) {
                if (refName.equals(azdoRefDto.getName())) {
                    return azdoRefDto;
                }
            }
        }
        return null;
    }

    /**
     * Project token info is shown only when the repo setting allows it and the extra data marks a
     * base-branch run; null settings or data give false.
     */
    private boolean shouldAddWsInfo(LogContext ctx, RepositorySettings repoSettings, CheckRunExtraData data) {
        boolean addProjectToken = false;
        if (data != null && repoSettings != null &&repoSettings.shouldShowWsInfoInCheckRuns()) {
            addProjectToken = data.isBaseBranch();
        }
        return addProjectToken;
    }

    /**
     * Writes the report comment on the commit, editing it if it exists. The marker appended to the
     * body is an HTML comment, invisible when rendered; for header H and status s it reads <!--
     * <H>pullRequestCheckStatus=s</H> -->. An existing comment carrying H, or its alternate name,
     * is edited in place. Otherwise a new thread is created and its first comment returned, or
     * null on failure.
     */
    private AzdoDiscussionCommentDto updateOrCreateCheckRunComment(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                                   String commitId, String comment, String hiddenHeaderName,
                                                                   AzdoPullRequestCheckStatusType pullRequestCheckStatus) {

        // add hidden header
        String hiddenHeaderOpen = "<" + hiddenHeaderName + ">";
        String hiddenHeaderClose = "</" + hiddenHeaderName + ">";
        comment = comment + "<!-- " +  hiddenHeaderOpen +
                "pullRequestCheckStatus=" + pullRequestCheckStatus.getValue() +
                hiddenHeaderClose + " -->";

        // get collection name
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);

        // get repository
        String projectName = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // The repository DTO supplies the project and repository ids that the comment API needs,
        // since the identifiers only carry names.
        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, projectName, repoName);

        // get identifiers
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();

        // get existing check run comment (returns null if not found)
        AzdoDiscussionCommentDto checkRunComment = getCheckRunComment(logContext, scmToken, collectionName, projectId, repoId, commitId, hiddenHeaderName);

        if (checkRunComment != null) {
            // get comment identifiers
            String threadId = checkRunComment.getThreadId();
            // Editing needs both the thread id and the comment id of the match.
            String commentId = checkRunComment.getId();

            // update existing check run comment
            checkRunComment = azdoConnector.updateCommitComment(logContext, scmToken, collectionName, threadId, commentId, comment);
        } else {
            // create check run comment
            AzdoDiscussionDto azdoDiscussionDto = azdoConnector.createCommitComment(logContext, scmToken, collectionName, projectId, repoId, commitId, comment);
            if (azdoDiscussionDto != null && azdoDiscussionDto.getComments() != null &&!azdoDiscussionDto.getComments().isEmpty()) {
                checkRunComment = azdoDiscussionDto.getComments().get(0);
            } else {
                logger.error(logContext, "Failed to create check run commit comment");
            }
        }
        return checkRunComment;
    }

    /**
     * Scans every comment of every thread on the commit and returns the first containing the
     * opening tag of the header or its OLD_HEADER_NAMES alias. Only the opening tag is matched,
     * and null means no report comment exists yet.
     */
    private AzdoDiscussionCommentDto getCheckRunComment(LogContext logContext, String scmToken, String collectionName, String projectId, String repoId, String commitId, String hiddenHeaderName) {
        String hiddenHeaderOpen = "<" + hiddenHeaderName + ">";
        String hiddenHeaderOpenOld = hiddenHeaderOpen;
        if (OLD_HEADER_NAMES.containsKey(hiddenHeaderName)) {
            hiddenHeaderOpenOld = "<" + OLD_HEADER_NAMES.get(hiddenHeaderName) + ">";
        }

        AzdoDiscussionsDto azdoDiscussionsDto = azdoConnector.getCommitComments(logContext, scmToken, collectionName, projectId, repoId, commitId);
        if (azdoDiscussionsDto != null && azdoDiscussionsDto.getValue() != null) {
            for (AzdoDiscussionDto discussion : azdoDiscussionsDto.getValue()) {
                if (discussion.getComments() != null) {
                    for (AzdoDiscussionCommentDto comment : discussion.getComments()) {
                        if (comment.getContent() != null && (comment.getContent().contains(hiddenHeaderOpen) || comment.getContent().contains(hiddenHeaderOpenOld))) {
                            return comment;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends the update and tags the response with the state names used to map its status. When the
     * request carries a comment, it is posted to the work item. Returns null when the update
     * fails, and callers then record a config error.
     */
    private Issue doUpdateAndGetIssue(LogContext logContext, String scmToken, Integer issueNumber,
                                      IssueRequestParams issueRequest, String collectionName, String openState, String closeState, AzdoUpdateWorkItem updateDto) {
        AzdoWorkItemDto response = azdoConnector.updateWorkItem(logContext, scmToken, collectionName, issueRequest.getOwner(), issueNumber, updateDto);
        if (response != null) {
            response.setOpenState(openState);
            response.setClosedState(closeState);
            Issue issue = DtoMapperHandler.getModel(response, Issue.class);
            if (issue != null && StringUtils.isNotBlankOrWhitespace(issueRequest.getComment())) {
                // The comment is posted only when the update succeeded and produced an Issue.
                String comment = issueRequest.getComment().replace(":heavy_check_mark:", "\u2714\ufe0f").replace(":information_source:", "\u2139\ufe0f"); // replace emoji shortcodes with unicode symbols
                azdoConnector.addWorkItemComment(logContext, scmToken, collectionName, issueRequest.getOwner(), String.valueOf(issueNumber), comment);
            }
            return issue;
        } else {
            logger.error(logContext + "The issue number " + issueNumber + " in " + collectionName + " NOT update");
            return null;
        }
    }

    /**
     * Queries the project's work items tagged with labelName and the repository name, fetches
     * their details and maps them to Issues. Each issue is closed when its state equals the closed
     * state name of the first item's type, and open otherwise. It is flagged for a type change
     * when that first item's type differs from the process type. Without a resolvable process an
     * empty list is returned.
     */
    private List<Issue> getRepoIssuesByLabel(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String labelName) {
        List<Issue> issues = new ArrayList<>();
        String ownerId = scmRepoIdentifiers.getOwnerId();
        if (ownerId == null) {
            Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
            ownerId = acct.getId();
        }
        new HashMap<>();
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoWorkItemQueryResultDto workItemQueryResultDto = azdoConnector.getWorkItemIds(logContext, scmToken,  collectionName, scmRepoIdentifiers.getOwnerName(), labelName, scmRepoIdentifiers.getRepoName());
        if (workItemQueryResultDto == null || workItemQueryResultDto.getWorkItems() == null) {
            logger.error(logContext, "Failed to get work items");
            return issues;
        }
        List<Integer> workItemIds = workItemQueryResultDto.getWorkItems().stream().map(AzdoThinWorkItemDto::getId).collect(Collectors.toList());
        AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
        List<AzdoWorkItemDto> azdoWorkItemsDtoList = azdoConnector.getWorkItems(logContext,scmToken, collectionName, payload);
        if (azdoWorkItemsDtoList != null) {
            // The process, custom or standard, is resolved only when work items were found, since
            // it needs global settings and extra calls.
            AzureReposSettings azdoWorkItemsSettings = getGlobalSettings(logContext,scmToken ,scmRepoIdentifiers).getAzdoWorkItemsSettings();
            String customWorkItemType = azdoWorkItemsSettings.getWorkItemTyps();
            DevelopmentProcess developmentProcess = customWorkItemType !=null ? getCustomProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers, customWorkItemType,azdoWorkItemsSettings) :getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);
            if (developmentProcess ==null) {
                logger.error(logContext, "The work item type Not found in project process");
                return issues;
            }
            AzdoWorkItemCustomStates azdoWorkItemCustomStates = getWorkItemStates(logContext, scmToken, collectionName, ownerId, azdoWorkItemsDtoList.get(0).getFields().getWorkItemType());
            getWorkItemOpenStateName(logContext, azdoWorkItemCustomStates);
            String closState = getWorkItemCloseStateName(logContext, azdoWorkItemCustomStates);
            for (AzdoWorkItemDto workItemDto : azdoWorkItemsDtoList) {
                // Fixed Open and Closed labels are set before mapping; the state is overwritten
                // afterwards from the comparison below.
                workItemDto.setOpenState( "Open");
                workItemDto.setClosedState( "Closed");
                Issue issue = DtoMapperHandler.getModel(workItemDto, Issue.class);
                // Example: with Done as the closed state name, a work item in Done maps to closed,
                // while one in Active or New maps to open.
                String state = workItemDto.getFields().getState().equals(closState) ? "closed" : "open";
                issue.setState(state);
                if (!azdoWorkItemsDtoList.get(0).getFields().getWorkItemType().equals(developmentProcess.getIssueType())) {
                    issue.setShouldChangeIssueType(true);
                }
                // Carrying the process on each issue lets updateIssue reuse it without another
                // lookup.
                issue.setAzdoDevelopmentProcess(developmentProcess);
                issues.add(issue);
            }
        }

        return issues;
    }

    /**
     * Finds config-error work items queried by the given tags and keeps only those whose tag count
     * equals the number of tags passed. Example: a search with the base tag alone keeps items with
     * exactly one tag, so customFields items are excluded. Returns an empty list when the skip
     * flag is set or the query fails.
     */
    private List<Issue> getCustomWorkItemsConfigError(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String... tagNames) {
        if (skipWorkItemsConfigErrorLogic) {
            return new ArrayList<>();
        }

        List<Issue> issues = new ArrayList<>();
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoWorkItemQueryResultDto workItemQueryResultDto = azdoConnector.getWorkItemIds(logContext, scmToken,  collectionName, scmRepoIdentifiers.getOwnerName(), tagNames);
        if (workItemQueryResultDto == null || workItemQueryResultDto.getWorkItems() == null) {
            logger.error(logContext, "Failed to get work items");
            return issues;
        }
        List<Integer> workItemIds = workItemQueryResultDto.getWorkItems().stream().map(AzdoThinWorkItemDto::getId).collect(Collectors.toList());
        AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
        List<AzdoWorkItemDto> azdoWorkItemsDtoList = azdoConnector.getWorkItems(logContext,scmToken, collectionName, payload);
        if (azdoWorkItemsDtoList != null) {
            for (AzdoWorkItemDto workItemDto : azdoWorkItemsDtoList) {
                workItemDto.setOpenState( "Open");
                workItemDto.setClosedState( "Closed");
                Issue issue = DtoMapperHandler.getModel(workItemDto, Issue.class);
                if (issue.getLabels().size() == tagNames.length) {
                    issues.add(issue);
                }
            }
        }

        return issues;
    }

    private String getHiddenHeaderFromCheckRunName(String checkRunName) {
        // Both the Mend and the LorleRix display name map to the same header type. Any
        // unrecognised name falls back to the vulnerability header.
        String checkRunType = "MEND-VULNERABILITY";
        // The strings equal the hidden header constants, so the comment written by createCheckRun
        // for a check type is found again here.
        if ("Mend License Check".equals(checkRunName) || "LorleRix License Check".equals(checkRunName)) {
            checkRunType = "MEND-LICENSE";
        } else if ("Mend Configuration Change".equals(checkRunName) || "LorleRix Configuration Change".equals(checkRunName)) {
            checkRunType = "MEND-CONFIGURATION-CHANGE";
        } else if ("Mend Manual Scan".equals(checkRunName) || "LorleRix Manual Scan".equals(checkRunName)) {
            checkRunType = "MEND-MANUAL-SCAN";
        } else if ("Mend IaC Check".equals(checkRunName) || "LorleRix IaC Check".equals(checkRunName)) {
            checkRunType = "MEND-IAC";
        } else if ("Mend Configuration Migration".equals(checkRunName) || "LorleRix Configuration Migration".equals(checkRunName)) {
            checkRunType = "MEND-MIGRATION";
        }
        return checkRunType;
    }



	/**
	 * Keys are the current pull request status context names and values the alternate names
	 * removed together with them.
	 */
	private static final Map<String, String> OLD_PR_CHECK_NAMES =
			new HashMap<String, String>() {{
				put("mend-security-check", "wss-security-check");
				put("mend-license-check", "wss-license-check");
				put("mend-iac-check", "wss-iac-check");
			}};

	private final AzdoConnectorImpl azdoConnector;
	private final Cache<AzdoRepositoryDto> repoCache;
	private final Cache<AzdoProjectDto> projectCache;
	private final Cache<AzdoWorkItemCustomStates> workItemStatesCache;

	private EnhancedCachingSettings enhancedCachingSettings;

	/**
	 * Maps a check run to a pull request status context name and status type. Unknown check names
	 * give a null name, and statuses other than completed, failed or in progress give a null type.
	 */
	private Pair<String, AzdoPullRequestCheckStatusType> getPullRequestStatusByCheckRun(
			final LogContext logContext, final CheckRun checkRun, final String checkRunName,
			final RepositorySettings repoSettings) {
		String pullRequestCheckName = null;
		AzdoPullRequestCheckStatusType pullRequestCheckStatus = null;

		PullRequestStatusSettings prSettings;
		if (repoSettings instanceof AzdoRepositorySettings) {
			prSettings = ((AzdoRepositorySettings) repoSettings).getPullRequestStatusSettings();
		} else {
			prSettings = new PullRequestStatusSettings();
		}

		// Only security and license checks read a configured status. Unless it equals the FAILED
		// value, ignoring case, a failing conclusion is still reported as SUCCEEDED; a null
		// setting also counts as not FAILED. IaC checks always report real failures.
		boolean shouldIgnoreFailedStatus = false;
		// Both display-name families are accepted; the context name follows
		// isUseLorleRixCheckNames, not the name passed in.
		if ("Mend Security Check".equals(checkRunName) || "LorleRix Security Check".equals(checkRunName)) {
			// handle vulnerable checks
			pullRequestCheckName =
					repoSettings.isUseLorleRixCheckNames() ? "wss-security-check" : "mend-security-check";
			shouldIgnoreFailedStatus = !AzdoPullRequestCheckStatusType.FAILED.getValue()
					.equalsIgnoreCase(prSettings.getVulnerablePullRequestStatus());
		} else if ("Mend License Check".equals(checkRunName) || "LorleRix License Check".equals(checkRunName)) {
			// handle license checks
			pullRequestCheckName =
					repoSettings.isUseLorleRixCheckNames() ? "wss-license-check" : "mend-license-check";
			shouldIgnoreFailedStatus = !AzdoPullRequestCheckStatusType.FAILED.getValue()
					.equalsIgnoreCase(prSettings.getLicensePullRequestStatus());
		} else if ("Mend IaC Check".equals(checkRunName) || "LorleRix IaC Check".equals(checkRunName)) {
			// handle IaC checks
			pullRequestCheckName = repoSettings.isUseLorleRixCheckNames() ? "wss-iac-check" : "mend-iac-check";
		}

		// Example: a completed security run with conclusion FAILURE gives SUCCEEDED when the
		// configured status is anything other than FAILED, and FAILED when FAILED is configured. A
		// failed run gives ERROR and an in-progress run gives PENDING.
		if (checkRun.getStatus() == CheckRunStatusType.COMPLETED) {
			if (shouldIgnoreFailedStatus || (checkRun.getConclusion() != CheckRunConclusionType.FAILURE)) {
				pullRequestCheckStatus = AzdoPullRequestCheckStatusType.SUCCEEDED;
			} else {
				pullRequestCheckStatus = AzdoPullRequestCheckStatusType.FAILED;
			}
		} else if (checkRun.getStatus() == CheckRunStatusType.FAILED) {
			pullRequestCheckStatus = AzdoPullRequestCheckStatusType.ERROR;
		} else if (checkRun.getStatus() == CheckRunStatusType.IN_PROGRESS) {
			pullRequestCheckStatus = AzdoPullRequestCheckStatusType.PENDING;
		}

		return new Pair<>(pullRequestCheckName, pullRequestCheckStatus);
	}

	/**
	 * Collects the ids of all statuses whose context name is the check name or its
	 * OLD_PR_CHECK_NAMES alias and removes them in one call. Nothing is sent when none match or
	 * the list call fails.
	 */
	private void removeOldPullRequestCheckStatus(LogContext logContext,
			String token, String collectionName, String projectName, String repoName, String prId,
			String checkName) {

		String oldCheckName = checkName;
		// search pull request wss legacy naming checks - should be cleared
		if (OLD_PR_CHECK_NAMES.containsKey(checkName)) {
			oldCheckName = OLD_PR_CHECK_NAMES.get(checkName);
		}

		AzdoPullRequestStatusesDto pullRequestStatusesDto = azdoConnector
				.getPullRequestStatuses(logContext, token, collectionName, projectName, repoName, prId);
		List<Long> statusIds = new ArrayList<>();
		if (pullRequestStatusesDto != null) {
			if (pullRequestStatusesDto.getValue() != null) {
				for (AzdoPullRequestStatusDto pullRequestStatusDto : pullRequestStatusesDto.getValue()) {
					if (pullRequestStatusDto.getContext() != null && (checkName
							.equals(pullRequestStatusDto.getContext().getName()) || oldCheckName
							.equals(pullRequestStatusDto.getContext().getName()))) {
						statusIds.add(Long.valueOf(pullRequestStatusDto.getId()));
					}
				}
			}
		}

		if (!statusIds.isEmpty()) {
			azdoConnector.removePullRequestStatuses(logContext, token, collectionName,
					projectName, repoName, prId, statusIds);
		}
	}

	/**
	 * Combines two sources for one commit: the commit status gives the state and the report
	 * comment gives the output. When either exists, the commit's remote URL becomes the details
	 * URL and commitId the head SHA. A failed commit lookup leaves those two fields unset.
	 */
	private CheckRun getCheckRunByName(final LogContext logContext, final String scmToken,
			final String collectionName, final String projectId, final String repoId, final String commitId,
			final String checkRunName) {
		AzdoCommitStatusDto azdoCommitStatusDto = getCommitStatusByName(logContext, scmToken,
				collectionName, projectId, repoId, commitId, checkRunName);
		CheckRun checkRun = null;
		if (azdoCommitStatusDto != null) {
			checkRun = DtoMapperHandler.getModel(azdoCommitStatusDto, CheckRun.class);
		}

		// The comment is found by the hidden header derived from the display name, matching what
		// createCheckRun wrote.
		AzdoDiscussionCommentDto checkRunComment = getCheckRunComment(logContext, scmToken, collectionName,
				projectId, repoId, commitId, getHiddenHeaderFromCheckRunName(checkRunName));
		CheckRun checkRunFromCommitComment = DtoMapperHandler.getModel(checkRunComment, CheckRun.class);

		if (checkRun == null) {
			checkRun = checkRunFromCommitComment;
		} else if (checkRunFromCommitComment != null) {
			// update commit status with more detailed report
			checkRun.setOutput(checkRunFromCommitComment.getOutput());
		}

		if (checkRun != null) {
			// additional check run data (should be similar to GH fields)
			AzdoCommitDto azdoCommitDto = azdoConnector.getCommit(logContext, scmToken, collectionName, projectId,
					repoId, commitId);
			if (azdoCommitDto != null) {
				checkRun.setDetailsUrl(azdoCommitDto.getRemoteUrl());
				checkRun.setHeadSha(commitId);
			}
		}

		return checkRun;
	}

	/**
	 * getCommitStatusByName Gets the Mend commit status whose name matches the
	 * given check run name.
	 */
	private AzdoCommitStatusDto getCommitStatusByName(final LogContext logContext,
			final String scmToken, final String collectionName, final String projectId, final String repoId,
			final String commitId, final String checkRunName) {
		AzdoCommitStatusesDto commitStatuses = azdoConnector
				.getCommitStatuses(logContext, scmToken, collectionName, projectId, repoId, commitId);
		// An unmapped check name returns null. Otherwise statuses are matched by a fixed genre
		// literal and the mapped context name, and the first match wins.
		String commitStatusName = CHECK_RUN_NAME_TO_COMMIT_STATUS_NAME_MAP.get(checkRunName);
		if (commitStatusName != null) {
			if (commitStatuses != null && commitStatuses.getValue() != null) {
				for (AzdoCommitStatusDto commitStatusDto : commitStatuses.getValue()) {
					if (commitStatusDto != null && commitStatusDto.getContext() != null && "Mend"
							.equals(commitStatusDto.getContext().getGenre()) && commitStatusName
							.equals(commitStatusDto.getContext().getName())) {
						return commitStatusDto;
					}
				}
			}
		}
		return null;
	}

	/**
	 * A run counts when it is in progress and includeInProgress is set, or when it is finished and
	 * its summary contains neither neutral phrase. Example: completed with the non-valid-push text
	 * gives false, and in progress without includeInProgress gives false. A null run gives false.
	 */
	private boolean isCheckRunInProgressOrHasDiffData(final LogContext logContext, final CheckRun checkRun,
			final boolean includeInProgress) {
		if (checkRun == null) {
			return false;
		}

		boolean isNeutralCheckRun = checkRun.getOutput().getSummary()
				.contains("The Security Check did not run on your repository")
				|| checkRun.getOutput().getSummary().contains("Non-valid push, repo wasn't scanned");

		return (checkRun.getStatus() == CheckRunStatusType.IN_PROGRESS && includeInProgress) || (checkRun.getStatus()
				!= CheckRunStatusType.IN_PROGRESS && !isNeutralCheckRun);
	}

	/**
	 * Prefers the first Proposed-category state and falls back to the first InProgress one.
	 * Example: New as Proposed, Active as InProgress and Done as Completed give New as the open
	 * state. Without a list the result is null.
	 */
	private String getWorkItemOpenStateName(final LogContext logContext,
			final AzdoWorkItemCustomStates azdoWorkItemCustomStates) {
		if (azdoWorkItemCustomStates.getValue() != null) {
			if (!azdoWorkItemCustomStates.getValue().stream().anyMatch(item -> "Proposed".equals(item.getCategory()))) {
				Optional<AzdoWorkItemCustomState> first = azdoWorkItemCustomStates.getValue().stream()
						.filter(item -> "InProgress".equals(item.getCategory())).findFirst();
				return first.isPresent() ? first.get().getName() : null;
			} else {
				Optional<AzdoWorkItemCustomState> first = azdoWorkItemCustomStates.getValue().stream()
						.filter(item -> "Proposed".equals(item.getCategory())).findFirst();
				return first.isPresent() ? first.get().getName() : null;
			}
		}
		return null;
	}

	/**
	 * The first Completed-category state is the closed state, e.g. Done in the example above; null
	 * when there is none or no list.
	 */
	private String getWorkItemCloseStateName(final LogContext logContext,
			final AzdoWorkItemCustomStates azdoWorkItemCustomStates) {
		if (azdoWorkItemCustomStates.getValue() != null) {
			Optional<AzdoWorkItemCustomState> first = azdoWorkItemCustomStates.getValue().stream()
					.filter(item -> "Completed".equals(item.getCategory())).findFirst();
			return first.isPresent() ? first.get().getName() : null;
		}
		return null;
	}

	/**
	 * Returns the first key whose value equals customDescriptionValue. customFields from
	 * getCustomFields is a HashMap, so the choice is arbitrary when several entries carry the
	 * marker.
	 */
	private Optional<String> getCustomDescriptiondKey(final Map<String, String> customFields) {
		if (customFields != null) {
			return customFields.entrySet().stream().filter(entry -> "mend.description".equals(entry.getValue()))
					.map(Map.Entry::getKey).findFirst();
		}
		return Optional.empty();
	}

	/**
	 * Dispatches to the cached lookup when work-item-state caching is on, otherwise calls the
	 * connector each time.
	 */
	private AzdoWorkItemCustomStates getWorkItemStates(final LogContext logContext,
			final String scmToken, final String collectionName, final String projectId,
			final String workItemType) {
		if (enhancedCachingSettings.shouldCacheWorkItemStates()) {
			return getWorkItemStatesWithCaching(logContext, scmToken, collectionName, projectId, workItemType);
		}

		return azdoConnector.getWorkItemStates(logContext, scmToken, collectionName, projectId, workItemType);
	}

	/**
	 * Only non-null responses are cached, so a failed lookup is tried again on the next call.
	 */
	private AzdoWorkItemCustomStates getWorkItemStatesWithCaching(final LogContext logContext,
			final String scmToken, final String collectionName, final String projectId,
			final String workItemType) {
		final String cacheKey = buildWorkItemStatesCacheKey(collectionName, projectId, workItemType);
		AzdoWorkItemCustomStates response = workItemStatesCache.get(logContext, cacheKey);

		if (response == null) {
			response = azdoConnector.getWorkItemStates(logContext, scmToken, collectionName, projectId, workItemType);

			if (response != null) {
				workItemStatesCache.put(logContext, cacheKey, response);
			}
		}
		return response;
	}

	/**
	 * Uses projectCache when project caching is on, otherwise the connector directly.
	 */
	private AzdoProjectDto getProject(final LogContext logContext, final String scmToken,
			final String collectionName, final String projectName) {
		if (enhancedCachingSettings.shouldCacheProject()) {
			return getProjectWithCaching(logContext, scmToken, collectionName, projectName);
		}
		return azdoConnector.getProject(logContext, scmToken, collectionName, projectName);
	}

	private AzdoProjectDto getProjectWithCaching(final LogContext logContext, final String scmToken,
			final String collectionName, final String projectName) {

		final String cacheKey = buildProjectCacheKey(collectionName, projectName);
		AzdoProjectDto response = projectCache.get(logContext, cacheKey);

		// A null project is not cached, so an unknown or failing project name is looked up again
		// each time.
		if (response == null) {
			response = azdoConnector.getProject(logContext, scmToken, collectionName, projectName);
			if (response != null) {
				projectCache.put(logContext, cacheKey, response);
			}
		}
		return response;
	}

	/**
	 * Uses repoCache when shouldCacheRepo allows it for this repository name.
	 */
	private AzdoRepositoryDto getRepository(final LogContext logContext, final String scmToken,
			final String collectionName, final String projectName, final String repoName) {
		if (shouldCacheRepo(repoName)) {
			return getRepositoryWithCaching(logContext, scmToken, collectionName, projectName, repoName);
		}

		return azdoConnector.getRepository(logContext, scmToken, collectionName, projectName, repoName);
	}

	private AzdoRepositoryDto getRepositoryWithCaching(final LogContext logContext, final String scmToken,
			final String collectionName, final String projectName, final String repoName) {
		final String cacheKey = buildRepoCacheKey(collectionName, projectName, repoName);
		AzdoRepositoryDto response = repoCache.get(logContext, cacheKey);

		if (response == null) {
			response = azdoConnector.getRepository(logContext, scmToken, collectionName, projectName, repoName);

			// Only successful lookups are stored, so clearRepoCache has nothing to clear for a
			// repository that failed to load.
			if (response != null) {
				repoCache.put(logContext, cacheKey, response);
			}
		}

		return response;
	}

	/**
	 * Only files of the configuration repository, compared by name ignoring case, are cached under
	 * global-settings caching.
	 */
	private boolean shouldCacheGlobalSettings(String repoName) {
		return enhancedCachingSettings.shouldCacheGlobalSettings() && configurationRepoName
				.equalsIgnoreCase(repoName);
	}

	/**
	 * The configuration repository is cached under global-settings caching even when repository
	 * caching is off; every repository is cached when repository caching is on.
	 */
	private boolean shouldCacheRepo(String repoName) {
		return (enhancedCachingSettings.shouldCacheGlobalSettings() && configurationRepoName
				.equalsIgnoreCase(repoName)) || enhancedCachingSettings.shouldCacheRepo();
	}

	/**
	 * Each key builder starts with its own prefix, so entries of different caches never share a
	 * key. Clear methods must call the same builder with the same parts.
	 */
	private String buildRepoCacheKey(final String collectionName, final String ownerName, final String repoName) {
		return "azdoConnector.getRepository_" + collectionName + "_" + ownerName + "_"
				+ repoName;
	}

	private String buildProjectCacheKey(final String collectionName, final String ownerName) {
		return "azdoConnector.getProject_" + collectionName + "_" + ownerName;
	}

	private String buildDevelopmentProcessCacheKey(final String collectionName, final String ownerName) {
		return "azdo_development_process_" + collectionName + "_" + ownerName;
	}

	private String buildCustomDevelopmentProcessCacheKey(final String collectionName, final String ownerName,
			final String workItemType) {
		return "azdo_custom_development_process_" + collectionName + "_" + ownerName + "_" + workItemType;
	}

	private String buildWorkItemStatesCacheKey(final String collectionName, final String ownerName,
			final String workItemType) {
		return "azdoConnector.getWorkItemStates_" + collectionName + "_" + ownerName + "_"
				+ workItemType;
	}

	private String buildConfigIssueCacheKey(final String collectionName, final String ownerName,
			final String repoName) {
		return "azdo_getConfigErrorIssues_" + collectionName + "_" + ownerName + "_" + repoName;
	}

	private String buildRepoFileCacheKey(final String collectionName, final String ownerName, final String repoName,
			final String branchName, final String fileName) {
		return "azdoConnector.getFileContent_" + collectionName + "_" + ownerName + "_"
				+ repoName + "_" + branchName + "_" + fileName;
	}

	@Data
	private class EnhancedCachingSettings {

		private boolean enabled;
		private boolean globalSettingsEnabled;
		private boolean repoEnabled;
		private boolean projectEnabled;
		private boolean developmentProcessEnabled;
		private boolean workItemStatesEnabled;
		private boolean configIssuesEnabled;

		/**
		 * Covers configuration-repository files and, through shouldCacheRepo, that repository's
		 * DTO.
		 */
		public boolean shouldCacheGlobalSettings() {
			return enabled && globalSettingsEnabled;
		}

		public boolean shouldCacheRepo() {
			return enabled && repoEnabled;
		}

		public boolean shouldCacheProject() {
			return enabled && projectEnabled;
		}

		public boolean shouldCacheDevelopmentProcess() {
			return enabled && developmentProcessEnabled;
		}

		public boolean shouldCacheWorkItemStates() {
			return enabled && workItemStatesEnabled;
		}

		public boolean shouldCacheConfigIssues() {
			return enabled && configIssuesEnabled;
		}

	}
}
