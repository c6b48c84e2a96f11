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
import com.valsanor.bolt.azdo.connector.impl.AzdoWebhookType;
import com.valsanor.bolt.azdo.service.body.AzdoMarkdownFactoryImpl;
import com.valsanor.bolt.model.azdo.AzdoRepositorySettings;
import com.valsanor.bolt.service.OauthGrant;
import com.valsanor.bolt.service.OauthOutcome;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.storage.ObjectStorage;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.StringUtils;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.Supplier;
import com.valsanor.bolt.azdo.connector.AzdoAuthToken;
import com.valsanor.bolt.azdo.connector.dto.AzdoAccountDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoAccountsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoConnectionDataDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenResult;
import com.valsanor.bolt.azdo.connector.dto.AzdoPrivateAccessTokenDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPrivateAccessTokensDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRateLimitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoriesDto;
import com.valsanor.bolt.azdo.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.RateLimit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.service.CheckRunSnapshotRead;
import com.valsanor.common.utils.DateTimeUtils;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiffDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionCommentDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.azdo.connector.impl.AzdoVersionDescriptorType;
import com.valsanor.bolt.azdo.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.markdown.checkrun.CheckRunModelFactory;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunPublishModel;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import java.util.Collection;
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
import com.valsanor.bolt.azdo.connector.dto.AzdoWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWebhooksDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemRequiredFieldsDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestStatusType;
import com.valsanor.bolt.markdown.issue.IssueModelFactory;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.gh.Webhook;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.common.markdown.Markdown;
import java.util.stream.Collectors;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateOrUpdateWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.AzdoBaseWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.AzdoWorkItemUpdatedWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.push.AzdoPullRequestWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.push.AzdoPushWebhookDto;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.GhRepositorySettings;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.WebHookPayload;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.scm.ConfigRepoSearchResult;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoThinWorkItemDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemQueryResultDto;
import com.valsanor.bolt.model.azdo.PullRequestStatusSettings;
import com.valsanor.bolt.azdo.connector.AzdoCommitStatusesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestStatusesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemCustomState;
import lombok.Data;


/**
 * Serves both the SCM and the webhook contracts. Instance state is the configuration and caches
 * set up in the constructor. The static supportedWebhookTypes list is filled by the first instance
 * constructed and shared by all later ones.
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

	//keys
	private static final String BOLT4GH_KEY_VAULT_LOCATION_KEY = "bolt4gh.key.vault.location";
	/**
	 * Config key for the URL that created webhooks deliver to. getWebhooks, createWebhooks and
	 * deleteAllWebhooks stop early when the resolved URL is blank.
	 */
	private static final String WEBHOOK_INTERCEPTOR_URL_KEY = "webhook.interceptor.url";
	private static final String WEBHOOK_INTERCEPTOR_URL_ENV_KEY = "WS_WEBHOOK_INTERCEPTOR_URL";
	/**
	 * Key for a second interceptor URL that may be left unset. While getWebhooks lists the current
	 * webhooks, it deletes any webhook that points at this URL.
	 */
	private static final String OLD_WEBHOOK_INTERCEPTOR_URL_KEY = "old.webhook.interceptor.url";
	private static final String OLD_WEBHOOK_INTERCEPTOR_URL_ENV_KEY = "MEND_OLD_WEBHOOK_INTERCEPTOR_URL";
	/**
	 * Header that isPayloadAuthenticated reads. A webhook call without this header is refused.
	 */
	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String AZDO_ISSUE_MAX_CHARACTER_LIMIT_KEY = "azdo.issue.max.character.limit";
	/**
	 * Character cap on a rendered work-item body. limitIssueMarkdownLength keeps re-rendering with
	 * more alerts hidden while the body is longer than this.
	 */
	private static final int AZDO_ISSUE_MAX_CHARACTER_LIMIT_DEFAULT_VALUE = 1020000;
	private static final String AZDO_ISSUE_MAX_CHARACTER_LIMIT_ENV_VAR_NAME = "MEND_AZDO_ISSUE_MAX_CHARACTER_LIMIT";
	private static final String AZDO_CHECKRUN_MAX_CHARACTER_LIMIT_KEY = "azdo.checkrun.max.character.limit";
	/**
	 * Character cap on vulnerability check-run markdown, enforced by limitCheckrunMarkdownLength
	 * in the same way.
	 */
	private static final int AZDO_CHECKRUN_MAX_CHARACTER_LIMIT_DEFAULT_VALUE = 140000;
	private static final String AZDO_CHECKRUN_MAX_CHARACTER_LIMIT_ENV_VAR_NAME = "MEND_AZDO_CHECKRUN_MAX_CHARACTER_LIMIT";

	private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE_KEY = "azdo.count.to.remove.from.long.issue";
	/**
	 * Step size for hiding alerts in long work-item bodies. With 3, successive re-renders hide 3,
	 * 6, 9 and so on.
	 */
	private static final int AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE_DEFAULT_VALUE = 3;
	private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE_ENV_VAR_NAME = "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE";
	private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN_KEY = "azdo.count.to.remove.from.long.checkrun";
	/**
	 * Step size for long check runs. With 5, successive re-renders hide 5, 10, 15 and so on.
	 */
	private static final int AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN_DEFAULT_VALUE = 5;
	private static final String AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN_ENV_VAR_NAME = "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN";

	//constants
	public static final String AZDO_SCA_DOC_LINK =
			"https://docs.vendor.example/bundle/integrations/page/installation_for_azure_repos.html#Scan-Settings-(scanSettings)";
	/**
	 * Event types this service subscribes to. The constructor fills the list only while it is
	 * null, and every instance shares it. createWebhooks registers one webhook per entry, and
	 * getSupportedWebhookTypes hands out this same list object.
	 */
	private static List<String> supportedWebhookTypes = null;
	// Custom description value
	private static final String customDescriptionValue = "mend.description";
	/**
	 * Config key for the symmetric key that encrypts tokens held in patCache. When the key is
	 * absent, neither PATs nor Entra access tokens are kept in memory.
	 */
	private static final String AZDO_PRIVATE_KEY_MEMORY_ENCRYPTION_KEY = "azdo.private.key.memory.encryption.key";
	/**
	 * Fallback check-run target URL. The placeholders are filled with collection, project,
	 * repository, commit id and check type, in that order.
	 */
	private static final String COMMIT_URL_FORMAT = "https://dev.azure.com/%s/%s/_git/%s/commit/%s?checkType=%s";
	/**
	 * Pairs each hidden comment header with a second header name that getCheckRunComment also
	 * searches for. A comment tagged with either name is therefore updated in place rather than
	 * duplicated.
	 */
	private static final Map<String, String> OLD_HEADER_NAMES = new HashMap<>() {{
		put("MEND-VULNERABILITY", "LORLERIX-VULNERABILITY");
		put("MEND-LICENSE", "LORLERIX-LICENSE");
		put("MEND-MIGRATION", "LORLERIX-MIGRATION");
		put("MEND-CONFIGURATION-CHANGE", "LORLERIX-CONFIGURATION-CHANGE");
		put("MEND-IAC", "LORLERIX-IAC");
		put("MEND-MANUAL-SCAN", "LORLERIX-MANUAL-SCAN");
	}};
	/**
	 * Hidden header names that check-run comments are tagged with. getHiddenHeaderFromCheckRunName
	 * maps check-run display names onto these.
	 */
	public static final String VULNERABILITY_HIDDEN_HEADER = "MEND-VULNERABILITY";
	public static final String LICENSE_HIDDEN_HEADER = "MEND-LICENSE";
	public static final String MIGRATION_HIDDEN_HEADER = "MEND-MIGRATION";
	public static final String CONFIGURATION_HIDDEN_HEADER = "MEND-CONFIGURATION-CHANGE";
	public static final String IAC_HIDDEN_HEADER = "MEND-IAC";
	public static final String MANUAL_SCAN_HIDDEN_HEADER = "MEND-MANUAL-SCAN";
	/**
	 * Pull-request status context names in two schemes. When isUseLorleRixCheckNames is set,
	 * getPullRequestStatusByCheckRun picks the _OLD forms.
	 */
	public static final String VULNERABILITY_PR_CHECK_NAME = "mend-security-check";
	public static final String VULNERABILITY_PR_CHECK_NAME_OLD = "wss-security-check";
	public static final String LICENSE_PR_CHECK_NAME = "mend-license-check";
	public static final String LICENSE_PR_CHECK_NAME_OLD = "wss-license-check";
	public static final String IAC_PR_CHECK_NAME = "mend-iac-check";
	public static final String IAC_PR_CHECK_NAME_OLD = "wss-iac-check";
	/**
	 * Maps a pull-request status context name, in either scheme, to the commit check type that
	 * updatePullRequestCheckStatus passes to the extension link. A name not listed here gives
	 * null.
	 */
	private static final Map<String, String> COMMIT_CHECK_TYPE_BY_PR_CHECK_NAME = Map.of(
			"mend-security-check", AzdoCommitCheckType.SECURITY.getValue(),
			"wss-security-check", AzdoCommitCheckType.SECURITY.getValue(),
			"mend-license-check", AzdoCommitCheckType.LICENSE.getValue(),
			"wss-license-check", AzdoCommitCheckType.LICENSE.getValue(),
			"mend-iac-check", AzdoCommitCheckType.IAC.getValue(),
			"wss-iac-check", AzdoCommitCheckType.IAC.getValue());

	/**
	 * Text placed just before the pull-request check status value inside the hidden comment,
	 * between the header tags.
	 */
	public static final String PULL_REQUEST_CHECK_STATUS_PREFIX = "pullRequestCheckStatus=";
	/**
	 * Titles of the two configuration-error work items. The customFields title takes the
	 * repository name in its placeholder.
	 */
	public static final String WORK_ITEM_CONFIGRATION_ERROR_TITLE =
			"Action Required: Mend work item configuration error (workItemType)";
	public static final String CUSTOM_FIELDS_CONFIGRATION_ERROR_TITLE =
			"Action Required: Mend work item configuration error %s (customFields)";
	public static final String WORK_ITEM_CONFIGRATION_ERROR_DESCRIPTION =
			"Mend could not create or update Work Items for your security, license, or IaC scan. This may be due to an issue with your configuration settings. Please check that the workItemType parameter is correct and it references a proper work item type in this project. For more information, please refer to the <a href=\"https://docs.vendor.example/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";
	public static final String CUSTOM_FIELDS_CONFIGRATION_ERROR_DESCRIPTION =
			"Mend could not create or update Work Items for your security, license, or IaC scan. This may be due to an issue with your configuration settings. Please check that all required fields for the specified work item type have been created and filled in the customFields configuration parameter. For more information, please refer to the <a href=\"https://docs.vendor.example/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";
	/**
	 * Tag that marks configuration-error work items. getCustomWorkItemsConfigError searches by it,
	 * and the customFields variant adds the repository name as a second tag.
	 */
	public static final String WORK_ITEM_CONFIGRATION_ERROR_TAG = "Mend work item configuration error";
	/**
	 * Second status name that removeOldPullRequestCheckStatus also clears for each current check
	 * name, so a pull request keeps one status per check.
	 */
	private static final Map<String, String> OLD_PR_CHECK_NAMES = new HashMap<>() {{
		put("mend-security-check", "wss-security-check");
		put("mend-license-check", "wss-license-check");
		put("mend-iac-check", "wss-iac-check");
	}};

	/**
	 * Config keys for the work-item tag names. The constructor reads each one with the matching
	 * default below, and getRepoIssuesByLabel uses the resolved name as a tag filter.
	 */
	private static final String LABEL_NAME_WS_VULNERABILITY_ISSUE_KEY = "github.label.name.ws.issue";
	private static final String LABEL_NAME_WS_LICENSE_ISSUE_KEY = "github.label.name.ws.license.issue";
	private static final String LABEL_NAME_WS_IAC_VIOLATION_ISSUE_KEY = "github.label.name.ws.iac.violation.issue";
	private static final String LABEL_NAME_WS_CONFIG_ERROR_ISSUE_KEY = "github.label.name.ws.config.error.issue";
	private static final String LABEL_NAME_WS_LORLERIX_MAINTENANCE_ISSUE_KEY =
			"github.label.name.ws.lorlerix.maintenance.issue";
	private static final String LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_KEY = "github.label.name.ws.sast.vulnerability";

	private static final String LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT = "security vulnerability";
	private static final String LABEL_NAME_WS_LICENSE_ISSUE_DEFAULT = "license policy violation";
	private static final String LABEL_NAME_WS_IAC_VIOLATION_ISSUE_DEFAULT = "IaC violation";
	private static final String LABEL_NAME_WS_CONFIG_ERROR_ISSUE_DEFAULT = "configuration error";
	private static final String LABEL_NAME_WS_LORLERIX_MAINTENANCE_ISSUE_DEFAULT = "maintenance notice";
	private static final String LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_DEFAULT = "code security findings";
	/**
	 * Fixed tag name returned by getManualSastScanLabelName. Unlike the other tag names, it has no
	 * config override.
	 */
	private static final String LABEL_NAME_MANUAL_SAST_SCAN_ISSUE = "trigger sast scan";
	private static final String SCM_GET_COMMIT_CONTENT_RETRIES_KEY = "scm.get.commit.content.max.retries";
	private static final int SCM_GET_COMMIT_CONTENT_RETRIES_DEFAULT = 3;
	private static final String SCM_SLEEP_BETWEEN_GET_COMMIT_CONTENT_RETRIES_KEY =
			"scm.get.commit.content.sleep.between.retries";
	private static final int SCM_SLEEP_BETWEEN_GET_COMMIT_CONTENT_RETRIES_DEFAULT = 3000;


	/**
	 * State categories, not state names. getWorkItemOpenStateName and getWorkItemCloseStateName
	 * pick the first state of a work item type whose category matches.
	 */
	private static final String WORKITEM_PROPOSED = "Proposed";
	private static final String WORKITEM_COMPLETED = "Completed";
	private static final String WORKITEM_IN_PROGRESS = "InProgress";

	/**
	 * Fixed state labels written onto each work item DTO before mapping. Whether an item counts as
	 * closed is decided separately, by comparing its state with the type's Completed-category
	 * state.
	 */
	private static final String DEFAULT_OPEN_STATE_NAME = "Open";
	private static final String DEFULT_CLOSE_STATE_NAME = "Closed";
	/**
	 * Maps check-run display names, in both naming schemes, to the commit status context name.
	 * getCommitStatusByName finds nothing for a name that is not listed here.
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

	/**
	 * Summary text that isCheckRunInProgressOrHasDiffData treats as a neutral run. A commit
	 * carrying only this text is skipped when looking back for an earlier scan.
	 */
	public static final String NEUTRAL_COMMIT_STATUS_IDENTIFIER_TEXT = "Non-valid push, repo wasn't scanned";

	private static final String AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_KEY = "azdo.api.rate.limit.retry.after.buffer.in.seconds";
	private static final String AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_ENV_VAR_NAME = "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_IN_SECONDS";
	/**
	 * Seconds added on top of the scaled retry-after in getRateLimit; the default is five minutes.
	 */
	private static final int AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_DEFAULT = 5 * 60; // in seconds
	private static final String AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER_KEY = "azdo.api.rate.limit.retry.after.custom.multiplier";
	private static final String AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER_ENV_VAR_NAME = "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER";
	/**
	 * Upper bound of the random multiplier applied to the retry-after. getRateLimit draws a whole
	 * number from 1 up to this value.
	 */
	private static final int AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER_DEFAULT = 5;

	private static final String AZDO_SKIP_CONFIG_ERROR_WORK_ITEMS_KEY = "azdo.skip.work.items.config.error";
	private static final String AZDO_SKIP_CONFIG_ERROR_WORK_ITEMS_ENV_VAR_NAME = "MEND_AZDO_SKIP_WORK_ITEM_CONFIG_ERROR";
	/**
	 * When true, configuration-error work items are never searched for, created or updated.
	 */
	private static final boolean AZDO_SKIP_CONFIG_ERROR_WORK_ITEMS_DEFAULT = false;

	private static final String ENHANCED_CACHING_KEY = "bolt.settings.enhanced.caching";
	private static final String ENHANCED_CACHING_ENV_VAR_NAME = "MEND_ENHANCED_CACHING";
	/**
	 * Master switch for the optional response caches. Each per-area flag below takes effect only
	 * when this switch is on.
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
	private static final int SCM_API_RESPONSE_CACHE_MAX_SIZE_DEFAULT_VALUE = 5000;
	private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.time.to.live.in.seconds";
	private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_TTL_IN_SECONDS";
	/**
	 * Default lifetime of one hour for entries in the shared API response caches.
	 */
	private static final int SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 3600;
	@SuppressWarnings("squid:S2068")
	private static final String PAT_CACHE_PREFIX = "AZDO_KEY__";
	/**
	 * Prefix of the patCache key that holds the org's encrypted Entra access token.
	 */
	private static final String OAUTH_CACHE_PREFIX = "AZDO_OAUTH__";
	/**
	 * cacheEntraAccessToken subtracts a random number of seconds, below one tenth of the TTL, from
	 * each cached token's lifetime.
	 */
	private static final int OAUTH_CACHE_JITTER_DIVISOR = 10;
	/**
	 * Prefix of the authSchemeCache key that holds PAT or OAUTH for an org.
	 */
	private static final String ORG_AUTH_TYPE_CACHE_PREFIX = "AZDO_AUTH_TYPE__";
	// Matches the "exp" claim in a decoded JWT payload
	private static final Pattern JWT_EXP_CLAIM = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)");
	private static final String JWT_PREFIX = "eyJ";
	/**
	 * Number of dots a token must contain to be read as a compact JWT, which gives three segments.
	 */
	private static final int JWT_SEPARATOR_COUNT = 2;
	/**
	 * The auth scheme cache holds up to 10000 orgs for an hour each.
	 */
	private static final int AUTH_SCHEME_CACHE_MAX_SIZE = 10000;
	private static final int AUTH_SCHEME_CACHE_TIME_TO_LIVE = 3600;
	private static final int EXTENSION_INSTALLED_CACHE_MAX_SIZE = 1000;
	private static final int EXTENSION_INSTALLED_CACHE_TIME_TO_LIVE = 3600;
	/**
	 * Lifetime of a negative extension-installed reading: five minutes, against an hour for a
	 * positive one.
	 */
	private static final int EXTENSION_MISSING_CACHE_TIME_TO_LIVE = 300;

	//members
	private final LorleRixIdentifiersService lorleRixIdentifiersService;
	/**
	 * Integration records. resolveAuthType reads the stored auth type from them,
	 * readCheckRunSnapshots checks registration, and stampOauthRefresh records refresh times.
	 */
	private final BoltDataService dataService;
	/**
	 * Extension hub link settings. When they are not configured, check runs and pull-request
	 * statuses keep the commit URL as their target.
	 */
	private final ExtensionHubLinks hubLinks;
	/**
	 * Auth scheme per org under the AZDO_AUTH_TYPE__ prefix. resolveAuthType fills it;
	 * storeOauthGrant, cacheAuthType and forgetCredentialChange overwrite or remove it.
	 */
	private final Cache<String> authSchemeCache;
	/**
	 * Holds the text true or false per collection id. isExtensionInstalled writes it with a TTL
	 * that depends on the answer.
	 */
	private final Cache<String> extensionInstalledCache;
	/**
	 * Consulted only by getCachedInstallationAccessToken. forgetCredentialChange evicts an org's
	 * entries by its secret-name prefix.
	 */
	private final ScmTokenCache entraTokenCache = new ScmTokenCache(Duration.ofMinutes(5L), Duration.ofMinutes(10L),
			Duration.ofMinutes(10L), Duration.ofSeconds(30L), 5);
	/**
	 * Entries are added on demand by computeIfAbsent and are not removed, so this instance holds
	 * one lock object per org secret name it has seen.
	 */
	private final Map<String, Object> entraRefreshLocks = new ConcurrentHashMap<>();
	/**
	 * All REST calls go through this connector. This class decides which calls to make and maps
	 * the DTOs that come back.
	 */
	private final AzdoConnectorImpl azdoConnector;
	/**
	 * Maps collection id to collection name with a one-day lifetime. getCollectionName fills it
	 * after a profile and accounts lookup.
	 */
	private final Cache<String> collectionNameCache;
	private final Cache<DevelopmentProcess> projectDevelopmentProcessCache;
	private final Cache<DevelopmentCustomProcess> projectCustomDevelopmentProcessCache;
	private final Cache<AzdoRepositoryDto> repoCache;
	private final Cache<AzdoProjectDto> projectCache;
	/**
	 * Holds (success, content) pairs for configuration-repository files, keyed by
	 * buildRepoFileCacheKey.
	 */
	private final Cache<Pair> fileContentCache;
	/**
	 * State lists per collection, project and work item type, filled by
	 * getWorkItemStatesWithCaching.
	 */
	private final Cache<AzdoWorkItemCustomStates> workItemStatesCache;
	/**
	 * Config-error work items per repository. They are stored as arrays and copied into a new list
	 * on each cache hit.
	 */
	private final Cache<Issue[]> configIssueCache;
	/**
	 * Key-vault location passed to every getSecret and removeSecretIfExists call.
	 */
	private final String boltKeyVaultLocation;
	/**
	 * Default repository configuration, fixed at construction by getInitialRepoConfigurationFile.
	 */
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
	 * Extra attempts getChanges makes after a null result; the loop runs at most this many plus
	 * one times.
	 */
	protected int getCommitContentRetries;
	/**
	 * Milliseconds getChanges sleeps between attempts.
	 */
	protected int sleepBetweenGetCommitContentRetries;
	/**
	 * May be null. When it is, getPrivateAccessToken, readCachedEntraAccessToken and
	 * cacheEntraAccessToken all skip the encrypted in-memory cache.
	 */
	private String azdoPrivateKeyMemoryEncryptionKey;
	private int issueMaxCharacterLimit;
	private int checkrunMaxCharacterLimit;
	private int countToRemoveFromLongCheckrun;
	private int countToRemoveFromLongIssue;
	private Crypto crypto;
	/**
	 * One cache for two kinds of encrypted secret, told apart by the AZDO_KEY__ and AZDO_OAUTH__
	 * key prefixes. It holds 1000 entries with a default lifetime of one hour.
	 */
	private Cache<String> patCache;
	private final CheckRunSnapshotPublisher snapshotPublisher;
	private final CheckRunSnapshotReader snapshotReader;

	private int rateLimitRetryAfterBuffer;
	private int rateLimitRetryAfterCustomMultiplier;
	/**
	 * Per-area cache switches, read once in the constructor.
	 */
	private EnhancedCachingSettings enhancedCachingSettings;
	private boolean skipWorkItemsConfigErrorLogic;





    // Caches the minted Entra access token per secretName so concurrent callers
    // for the same org reuse one fresh token instead of each exchanging the refresh token.
    // One lock per secretName, so only one Entra refresh runs at a time for an org.



    //Retry settings

    // Publishes check-run snapshots to Object Storage.
    // Reads check-run snapshots back from Object Storage.

    // API rate limit settings.


    public AzdoServiceImpl(IocContainer ioc) {
        // The superclass receives the markdown factory used to render check runs and work items,
        // and the settings class that repo configuration files are parsed into. config and
        // jsonSerializer, used below, are inherited fields.
        super(ioc, new AzdoMarkdownFactoryImpl(), AzdoRepositorySettings.class);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        // logger must be set before the snapshot publisher and reader are built, since both
        // receive it.
        logger = loggerFactory.getLogger(AzdoServiceImpl.class);
        keyVault = ioc.get(KeyVault.class);
        boltKeyVaultLocation = config.getString("bolt4gh.key.vault.location");
        // Either URL may resolve to null. The webhook methods check the current URL before doing
        // anything.
        webhookInterceptorUrl = config.getString("webhook.interceptor.url", null, "WS_WEBHOOK_INTERCEPTOR_URL");
        webhookInterceptorUrlToRemove = config.getString("old.webhook.interceptor.url", null, "MEND_OLD_WEBHOOK_INTERCEPTOR_URL");
        vulnerabilityLabelName = config.getString("github.label.name.ws.issue", "security vulnerability");
        licenseViolationLabelName = config.getString("github.label.name.ws.license.issue", "license policy violation");
        iacViolationLabelName = config.getString("github.label.name.ws.iac.violation.issue", "IaC violation");
        configErrorLabelName = config.getString("github.label.name.ws.config.error.issue", "configuration error");
        maintenanceNoticeLabelName = config.getString("github.label.name.ws.lorlerix.maintenance.issue", "maintenance notice");
        sastReportLabelName = config.getString("github.label.name.ws.sast.vulnerability", "code security findings");

        // The defaults are 3 retries with 3000 ms between them.
        getCommitContentRetries = config.getInt("scm.get.commit.content.max.retries", 3);
        sleepBetweenGetCommitContentRetries = config.getInt("scm.get.commit.content.sleep.between.retries", 3 * 1000);

        // This key has no default; a null key leaves token caching off in the encrypted cache
        // methods.
        azdoPrivateKeyMemoryEncryptionKey = config.getString("azdo.private.key.memory.encryption.key");

        // Character-limit settings.
        issueMaxCharacterLimit = config.getInt("azdo.issue.max.character.limit", 1020000, "MEND_AZDO_ISSUE_MAX_CHARACTER_LIMIT");
        checkrunMaxCharacterLimit = config.getInt("azdo.checkrun.max.character.limit", 140000, "MEND_AZDO_CHECKRUN_MAX_CHARACTER_LIMIT");

        // Character-count settings.
        countToRemoveFromLongIssue = config.getInt("azdo.count.to.remove.from.long.issue", 3, "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_ISSUE");
        countToRemoveFromLongCheckrun = config.getInt("azdo.count.to.remove.from.long.checkrun", 5, "MEND_AZDO_COUNT_TO_REMOVE_FROM_LONG_CHECKRUN");

        //API Rate Limit settings
        rateLimitRetryAfterBuffer = config.getInt("azdo.api.rate.limit.retry.after.buffer.in.seconds", 300, "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_IN_SECONDS");
        rateLimitRetryAfterCustomMultiplier = config.getInt("azdo.api.rate.limit.retry.after.custom.multiplier", 5, "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_CUSTOM_MULTIPLIER");

        skipWorkItemsConfigErrorLogic = config.getBoolean("azdo.skip.work.items.config.error",false,"MEND_AZDO_SKIP_WORK_ITEM_CONFIG_ERROR");

        lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        dataService = ioc.get(BoltDataService.class);
        hubLinks = ExtensionHubLinks.fromConfig(config);
        // Needs jsonSerializer and logger, so it runs after the superclass constructor and the
        // logger assignment. A user-supplied default that fails to parse falls back to the
        // built-in file.
        initialConfigurationFile = getInitialRepoConfigurationFile();
        // The connector is built from the same container, so it works with the same registered
        // services.
        azdoConnector = new AzdoConnectorImpl(ioc);

        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        // These three caches have fixed sizes and lifetimes. Only the response caches below follow
        // the configurable size and TTL.
        collectionNameCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 1000, 24 * 60 * 60);
        authSchemeCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 10000, 60 * 60);
        // The one-hour lifetime here is only a default; isExtensionInstalled passes its own TTL on
        // each put.
        extensionInstalledCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 1000, 60 * 60);

        // Shared size and lifetime for the response caches. The TTL also has an environment
        // variable override; the size is read from config only.
        int cacheMaxSize = config.getInt("bolt.settings.scm.api.cache.size", 5000);
        int timeToLive = config.getInt(
                "bolt.settings.scm.api.cache.time.to.live.in.seconds", 60 * 60,
                "MEND_ENHANCED_CACHING_TTL_IN_SECONDS");

        // Standard and custom process lookups use separate caches. The custom cache key also
        // includes the work item type.
        projectDevelopmentProcessCache = cacheFactory.createCache(CacheType.IN_MEMORY,
                DevelopmentProcess.class, cacheMaxSize, timeToLive);

        projectCustomDevelopmentProcessCache = cacheFactory.createCache(CacheType.IN_MEMORY,
                DevelopmentCustomProcess.class, cacheMaxSize, timeToLive);

        repoCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoRepositoryDto.class, cacheMaxSize, timeToLive);
        projectCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoProjectDto.class, cacheMaxSize, timeToLive);
        configIssueCache = cacheFactory.createCache(CacheType.IN_MEMORY, Issue[].class, cacheMaxSize, timeToLive);
        workItemStatesCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoWorkItemCustomStates.class, cacheMaxSize, timeToLive);

        fileContentCache = cacheFactory.createCache(
                CacheType.IN_MEMORY, Pair.class, cacheMaxSize, timeToLive);

        // Holds encrypted PATs keyed by secret name.
        patCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, 1000, 60 * 60);

        // Publisher and reader share one ObjectStorage service. The publisher writes check-run
        // summaries per commit, and the reader serves them back to readCheckRunSnapshots.
        snapshotPublisher = new CheckRunSnapshotPublisher(ioc.get(ObjectStorage.class), jsonSerializer, logger);
        snapshotReader = new CheckRunSnapshotReader(ioc.get(ObjectStorage.class), jsonSerializer, logger);

        crypto = ioc.get(Crypto.class);

        // The master flag defaults to false while each per-area flag defaults to true. Turning on
        // the master flag therefore enables every area that has not been switched off.
        boolean enhancedCachingEnabled = config.getBoolean("bolt.settings.enhanced.caching", false, "MEND_ENHANCED_CACHING");
        boolean enhancedCachingGlobalSettingsEnabled = config.getBoolean("bolt.settings.enhanced.caching.global.settings", true, "MEND_ENHANCED_CACHING_GLOBAL_SETTINGS");
        boolean enhancedCachingProjectsEnabled = config.getBoolean("bolt.settings.enhanced.caching.project", true, "MEND_ENHANCED_CACHING_PROJECTS");
        boolean enhancedCachingRepoEnabled = config.getBoolean("bolt.settings.enhanced.caching.repo", true, "MEND_ENHANCED_CACHING_REPO");
        boolean enhancedCachingConfigIssuesEnabled = config.getBoolean("bolt.settings.enhanced.config.issues", true, "MEND_ENHANCED_CACHING_CONFIG_ISSUES");
        boolean enhancedCachingProcessTypesEnabled = config.getBoolean("bolt.settings.enhanced.caching.development.process", true, "MEND_ENHANCED_CACHING_DEVELOPMENT_PROCESS");
        boolean enhancedCachingWorkItemStatesEnabled = config.getBoolean("bolt.settings.enhanced.caching.work.item.states", true, "MEND_ENHANCED_CACHING_WORK_ITEM_STATES");

        this.enhancedCachingSettings = new EnhancedCachingSettings();
        this.enhancedCachingSettings.setEnabled(enhancedCachingEnabled);
        this.enhancedCachingSettings.setGlobalSettingsEnabled(enhancedCachingGlobalSettingsEnabled);
        this.enhancedCachingSettings.setProjectEnabled(enhancedCachingProjectsEnabled);
        this.enhancedCachingSettings.setRepoEnabled(enhancedCachingRepoEnabled);
        this.enhancedCachingSettings.setConfigIssuesEnabled(enhancedCachingConfigIssuesEnabled);
        this.enhancedCachingSettings.setDevelopmentProcessEnabled(enhancedCachingProcessTypesEnabled);
        this.enhancedCachingSettings.setWorkItemStatesEnabled(enhancedCachingWorkItemStatesEnabled);

        // The static list is built only while it is null; later instances reuse it as it stands.
        if (supportedWebhookTypes == null) {
            supportedWebhookTypes = new ArrayList<>();
            supportedWebhookTypes.add(AzdoWebhookType.PUSH.getValue());
            supportedWebhookTypes.add(AzdoWebhookType.PULL_REQUEST_CREATED.getValue());
            supportedWebhookTypes.add(AzdoWebhookType.PULL_REQUEST_UPDATED.getValue());
            supportedWebhookTypes.add(AzdoWebhookType.WORK_ITEM_UPDATED.getValue());
        }
    }

    @Override
    public HttpResponse validateConnection(LogContext logContext, String ghAppId, String secretName) {
        return null;
    }

    @Override
    public String getOauthToken(LogContext logContext, String clientId, String clientSecret, String code) {
        return null;
    }

    /**
     * The auth type is read once, when the supplier is created. An existing supplier does not
     * notice a later switch between PAT and OAuth.
     */
    @Override
    public Supplier<String> installationAccessTokenSupplier(LogContext logContext, String installationId, String ghAppId, String wsOrgToken) {
        // OAuth: go through the token cache on each use, so a usable token is returned at each call site.
        // PAT keeps the single-mint supplier.
        if ("OAUTH".equals(getScmAuthType(logContext, wsOrgToken))) {
            return () -> getCachedInstallationAccessToken(logContext, installationId, ghAppId, wsOrgToken);
        }
        // Lazily mint the private access token on first use and reuse it for the rest
        // of the supplier's life; concurrent first use is safe.
        return new Supplier<String>() {
            // Double-checked locking: the volatile fields make the token written inside the lock
            // visible to threads that skip the lock.
            private volatile boolean fetched;
            private volatile String token;
            @Override
            public String get() {
                if (!fetched) {
                    synchronized (this) {
                        if (!fetched) {
                            token = getInstallationAccessToken(logContext, installationId, ghAppId, wsOrgToken);
                            // fetched is set even when the token is null, so a failed mint is not
                            // retried for the rest of this supplier's life.
                            fetched = true;
                        }
                    }
                }
                return token;
            }
        };
    }

    @Override
    public String getInstallationAccessToken(LogContext logContext, String installationId, String ghAppId, String wsOrgToken) {
        String secretName = secretNameOrNull(logContext, wsOrgToken);
        if (secretName == null) {
            // A token that cannot be hashed has no secret name, so no credential can be looked up.
            return null;
        }
        // OAuth yields an Entra access token; when one was retrieved, return it as-is. A null/blank result
        // is not authoritative, so fall through to the PAT.
        if ("OAUTH".equals(resolveAuthType(logContext, secretName, wsOrgToken))) {
            String accessToken = getEntraAccessToken(logContext, secretName, wsOrgToken);
            if (StringUtils.isNotBlankOrWhitespace(accessToken)) {
                return accessToken;
            }
            // No access token recovered: use the PAT if one is stored; otherwise getPrivateAccessToken returns null.
            logger.warn(logContext, "No Entra access token available, falling back to the PAT if one is still present");
        }
        // PAT orgs come straight here; OAuth orgs reach this line only when no access token could
        // be minted.
        return getPrivateAccessToken(logContext, secretName);
    }

    @Override
    public String getCachedInstallationAccessToken(LogContext logContext, String installationId, String ghAppId, String wsOrgToken) {
        if (!"OAUTH".equals(getScmAuthType(logContext, wsOrgToken))) {
            return getInstallationAccessToken(logContext, installationId, ghAppId, wsOrgToken);
        }
        String secretName = secretNameOrNull(logContext, wsOrgToken);
        if (secretName == null) {
            return null;
        }
        // Single-flight mint per org: concurrent callers share the one minted token. JWT expiry
        // is handed to the cache (see jwtExpiryMillis).
        String accessToken = entraTokenCache.getOrMint(secretName, () -> {
            String minted = getEntraAccessToken(logContext, secretName, wsOrgToken);
            // A failed mint yields null rather than a token entry, and the PAT fallback below then
            // applies.
            return minted == null ? null : new ScmTokenCache.Token(minted, jwtExpiryMillis(minted));
        });
        if (StringUtils.isNotBlankOrWhitespace(accessToken)) {
            return accessToken;
        }
        // Same as getInstallationAccessToken: a null/blank Entra token is not authoritative, so fall
        // through to the PAT.
        logger.warn(logContext, "No Entra access token available, falling back to the PAT if one is still present");
        return getPrivateAccessToken(logContext, secretName);
    }

    /**
     * JWT {@code exp} claim as epoch millis (0 when unparsable), to bound the token cache's TTL.
     *
     * @param jwt the JWT access token
     * @return the {@code exp} claim in millis since epoch, or 0 when it can't be parsed
     */
    static long jwtExpiryMillis(String jwt) {
        // Splits on literal dots. A value with fewer than two parts has no payload segment, so 0
        // is returned.
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return 0L;
        }
        try {
            // The second segment is base64url, which the JDK URL decoder accepts without padding.
            // Only the first exp match is read; for example, a payload of {"exp":100} gives 100000
            // ms.
            java.util.regex.Matcher exp = JWT_EXP_CLAIM.matcher(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return exp.find() ? Long.parseLong(exp.group(1)) * 1000L : 0L;
        } catch (IllegalArgumentException ex) {
            // NumberFormatException is a subclass of IllegalArgumentException, so an exp too large
            // for a long returns 0 here, just as undecodable base64 does.
            return 0L;
        }
    }

    // Matches the numeric exp claim in a JWT body.

    @Override
    public String getScmAuthType(LogContext logContext, String wsOrgToken) {
        try {
            // Returns the cached or stored scheme from resolveAuthType, which may also cache it; a
            // token that cannot be hashed falls to PAT below.
            return resolveAuthType(logContext, ChecksumCalculator.calculateSha1(wsOrgToken), wsOrgToken);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate hash for org token", ex);
        }
        return "PAT";
    }

    @Override
    public String buildOauthAuthorizeUrl(LogContext logContext, String state, String codeChallenge, String redirectUri) {
        // Only builds the authorization URL. The state and the PKCE code challenge are passed to
        // the connector unchanged.
        return azdoConnector.buildEntraAuthorizeUrl(state, codeChallenge, redirectUri);
    }

    @Override
    public OauthGrant exchangeOauthCode(LogContext logContext, String code, String codeVerifier, String redirectUri,
                                        java.util.function.Function<String, OauthOutcome> checkAccessToken) {
        com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenDto token =
                azdoConnector.exchangeEntraCode(logContext, code, codeVerifier, redirectUri);
        if (token == null || StringUtils.isBlankOrWhitespace(token.getRefreshToken())) {
            logger.error(logContext, "Entra authorization code exchange failed");
            return OauthGrant.FAILED;
        }
        // Check the granted access token before the grant is handed back.
        OauthOutcome verdict = checkAccessToken.apply(token.getAccessToken());
        // Any verdict other than ACCEPTED is returned without a grant, so nothing can be stored
        // for it.
        if (verdict != OauthOutcome.ACCEPTED) {
            return new OauthGrant(verdict, null);
        }
        return new OauthGrant(OauthOutcome.ACCEPTED, jsonSerializer.serialize(token));
    }

    @Override
    public boolean storeOauthGrant(LogContext logContext, String wsOrgToken, String grant) {
        com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenDto token =
                StringUtils.isBlankOrWhitespace(grant) ? null
                        : jsonSerializer.deserialize(grant, com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenDto.class);
        String secretName = secretNameOrNull(logContext, wsOrgToken);
        // A blank grant, a missing refresh token or a missing secret name all lead to nothing
        // being stored.
        if (token == null || StringUtils.isBlankOrWhitespace(token.getRefreshToken()) || secretName == null) {
            return false;
        }
        try {
            keyVault.createSecret(secretName + "-oauth", token.getRefreshToken());
        } catch (Exception ex) {
            logger.error(logContext, "Failed to store the Entra refresh token in the key vault", ex);
            return false;
        }
        // Marks the org as OAuth at once, without waiting for the integration record to be read
        // again.
        authSchemeCache.put(logContext, "AZDO_AUTH_TYPE__" + secretName, "OAUTH");
        // Seed the published secrets and the AZDO_OAUTH__<secretName> cache with the token just received,
        // so getEntraAccessToken reads it directly without issuing a second refresh.
        publishEntraAccessToken(logContext, secretName, token);
        cacheEntraAccessToken(logContext, "AZDO_OAUTH__" + secretName, token);
        return true;
    }

    /**
     * With an encryption key, the PAT comes from patCache (decrypted) or else from the key vault,
     * in which case it is stored back encrypted. A blank vault value is not cached, so the next
     * call asks the vault again. Without a key, the vault is read on every call. Any exception
     * yields null.
     */
    private String getPrivateAccessToken(LogContext logContext, String secretName) {
        String privateAccessToken;
        try {
            if (azdoPrivateKeyMemoryEncryptionKey != null) {
                // Try to get from cache first
                String cacheKey = "AZDO_KEY__" + secretName;
                String encryptedSecret = patCache.get(logContext, cacheKey);

                if (StringUtils.isNotBlankOrWhitespace(encryptedSecret)) {
                    logger.info(logContext, "PAT found in cache");
                    // Decrypt the cached value
                    privateAccessToken = crypto.decrypt(encryptedSecret, azdoPrivateKeyMemoryEncryptionKey, null);
                } else {
                    logger.info(logContext, "PAT not found in cache, retrieving from key vault");
                    privateAccessToken = keyVault.getSecret(boltKeyVaultLocation, secretName);
                    // Cache the retrieved PAT - store encrypted
                    if (StringUtils.isNotBlankOrWhitespace(privateAccessToken)) {
                        encryptedSecret = crypto.encrypt(privateAccessToken, azdoPrivateKeyMemoryEncryptionKey, null);
                        patCache.put(logContext, cacheKey, encryptedSecret);
                    } else {
                        logger.warn(logContext, "PAT not found in key vault");
                    }
                }
            } else {
                privateAccessToken = keyVault.getSecret(boltKeyVaultLocation, secretName);
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to retrieve PAT", ex);
            return null;
        }
        // A null from the vault without an exception is logged and returned as it is.
        if (privateAccessToken == null) {
            logger.error(logContext, "Failed to retrieve PAT - null value returned");
        }
        return privateAccessToken;
    }

    @Override
    public boolean refreshOauthCredential(LogContext logContext, String wsOrgToken) {
        // Takes the same per-org lock as getEntraAccessToken, so a forced refresh and a cache-miss
        // refresh for one org never overlap. true means a new access token was minted and cached.
        String secretName = secretNameOrNull(logContext, wsOrgToken);
        if (secretName == null) {
            return false;
        }
        synchronized (entraRefreshLocks.computeIfAbsent(secretName, key -> new Object())) {
            // Bypass any cached access token and force an actual refresh.
            return refreshEntraAccessToken(logContext, secretName, wsOrgToken, "AZDO_OAUTH__" + secretName) != null;
        }
    }

    /**
     * Without an encryption key the cache read always misses, so every call takes the lock and
     * refreshes.
     */
    private String getEntraAccessToken(LogContext logContext, String secretName, String wsOrgToken) {
        String cacheKey = "AZDO_OAUTH__" + secretName;
        // Fast path: fresh token already in cache.
        String cached = readCachedEntraAccessToken(logContext, cacheKey);
        if (cached != null) {
            return cached;
        }
        // Slow path: single-flight refresh — the first concurrent caller exchanges; followers block here
        // and then read the freshly cached token below.
        synchronized (entraRefreshLocks.computeIfAbsent(secretName, key -> new Object())) {
            // Read again under the lock: a caller that waited finds the token the previous holder
            // cached and returns without a second exchange.
            cached = readCachedEntraAccessToken(logContext, cacheKey);
            if (cached != null) {
                return cached;
            }
            return refreshEntraAccessToken(logContext, secretName, wsOrgToken, cacheKey);
        }
    }










    /**
     * Reads the stored refresh token, exchanges it for an Entra access token (re-persisting
     * the refresh token if a rotated one is returned), then publishes, caches and returns the
     * access token.
     * <p>
     * Null means the access token could not be minted.
     */
    private String refreshEntraAccessToken(LogContext logContext, String secretName,
                                           String wsOrgToken, String cacheKey) {
        // The refresh token is stored under the org's secret name with this suffix, the same name
        // storeOauthGrant writes.
        String refreshSecretName = secretName + "-oauth";
        String refreshToken;
        try {
            // A vault read error ends the refresh with null, the same as a missing token.
            refreshToken = keyVault.getSecret(boltKeyVaultLocation, refreshSecretName);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to retrieve Entra refresh token from key vault", ex);
            return null;
        }
        if (StringUtils.isBlankOrWhitespace(refreshToken)) {
            logger.error(logContext, "Entra refresh token not found in key vault for an OAUTH integration");
            return null;
        }

        // The result separates a rejected refresh, where the grant itself can no longer be used,
        // from a transient HTTP failure.
        AzdoEntraTokenResult result = azdoConnector.refreshEntraToken(logContext, refreshToken);
        AzdoEntraTokenDto token = result.token();
        if (token == null) {
            if (result.rejected()) {
                logger.error(logContext, "Entra refresh was rejected - this integration needs re-authorisation");
            } else {
                // A transient failure says nothing about the grant; the caller falls back to the PAT.
                logger.warn(logContext, "Entra token refresh failed transiently (HTTP "
                        + result.httpStatus() + "); falling back to the PAT if one is still present");
            }
            return null;
        }

        // The rotated refresh token is stored before the access token is published, so the next
        // refresh reads the token just returned instead of the one already exchanged.
        persistRotatedRefreshToken(logContext, refreshSecretName, refreshToken, token.getRefreshToken());
        // Records the refresh time on the integration for wsOrgToken; a failure here is only
        // logged.
        stampOauthRefresh(logContext, wsOrgToken);
        publishEntraAccessToken(logContext, secretName, token);
        // Cached last, after the key vault already holds the new tokens.
        cacheEntraAccessToken(logContext, cacheKey, token);
        return token.getAccessToken();
    }

    /**
     * Best-effort: a failure to stamp the refresh time does not fail the mint itself.
     */
    private void stampOauthRefresh(LogContext logContext, String wsOrgToken) {
        try {
            dataService.setAzdoIntegrationOauthRefreshedAt(wsOrgToken, new Date());
        } catch (Exception ex) {
            logger.error(logContext, "Failed to record the Entra refresh timestamp", ex);
        }
    }

    /**
     * Returns a still-cached access token, or null. Any failure here is logged and treated
     * as absent rather than propagated.
     */
    private String readCachedEntraAccessToken(LogContext logContext, String cacheKey) {
        // Without an encryption key nothing was ever cached under this key, so the lookup is
        // skipped.
        if (azdoPrivateKeyMemoryEncryptionKey == null) {
            return null;
        }
        try {
            String encrypted = patCache.get(logContext, cacheKey);
            if (!StringUtils.isNotBlankOrWhitespace(encrypted)) {
                return null;
            }
            return crypto.decrypt(encrypted, azdoPrivateKeyMemoryEncryptionKey, null);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to read the cached Entra access token", ex);
            return null;
        }
    }

    /**
     * Stores the refresh token returned by a refresh when it differs from the previous one.
     */
    private void persistRotatedRefreshToken(LogContext logContext, String refreshSecretName,
                                            String previous, String rotated) {
        // A blank or unchanged refresh token leaves the stored one in place. A failed write is
        // only logged, and the mint still succeeds.
        if (StringUtils.isBlankOrWhitespace(rotated) || rotated.equals(previous)) {
            return;
        }
        try {
            keyVault.createSecret(refreshSecretName, rotated);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to persist the rotated Entra refresh token", ex);
        }
    }

    /**
     * Stores the minted access token in the key vault as well as the cache.
     */
    private void publishEntraAccessToken(LogContext logContext, String secretName, AzdoEntraTokenDto token) {
        // Written under the -oauth-access suffix. forgetCredentialChange removes this secret
        // together with the -oauth one.
        try {
            keyVault.createSecret(secretName + "-oauth-access",
                    token.getAccessToken());
        } catch (Exception ex) {
            logger.error(logContext, "Failed to publish the Entra access token to the key vault", ex);
        }
    }

    private void cacheEntraAccessToken(LogContext logContext, String cacheKey, AzdoEntraTokenDto token) {
        if (azdoPrivateKeyMemoryEncryptionKey == null) {
            return;
        }
        // The TTL is half the token lifetime minus jitter. For example, expiresIn 3600 gives 1800,
        // and nextInt(180) removes 0 to 179, so the entry lives 1621 to 1800 seconds. expiresIn 1
        // gives 0, so nothing is cached. expiresIn 19 gives 9; since 9/10 is 0, max(1, ...) keeps
        // nextInt's bound positive and the TTL stays 9.
        int timeToLive = token.getExpiresIn() / 2;
        if (timeToLive <= 0) {
            // A non-positive TTL would store an entry that is already expired.
            return;
        }
        // Jittered so tokens minted together do not all expire together.
        timeToLive -= ThreadLocalRandom.current().nextInt(Math.max(1, timeToLive / 10));
        // Encryption or cache failures are only logged; the caller still returns the access token.
        try {
            patCache.put(logContext, cacheKey,
                    crypto.encrypt(token.getAccessToken(), azdoPrivateKeyMemoryEncryptionKey, null),
                    timeToLive);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to cache the Entra access token", ex);
        }
    }

    /**
     * Existence check only: a blank value or any vault error counts as no refresh token.
     */
    private boolean hasEntraRefreshToken(String secretName) {
        try {
            return StringUtils.isNotBlankOrWhitespace(
                    keyVault.getSecret(boltKeyVaultLocation, secretName + "-oauth"));
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public Integer countInstallationProjects(LogContext logContext, String token, String installationName) {
        AzdoProjectsDto projects = azdoConnector.getProjects(logContext, authToken(logContext, token), installationName);
        return (projects != null && projects.getValue() != null) ? projects.getValue().size() : null;
    }

    @Override
    public void cacheAuthType(LogContext logContext, String wsOrgToken, String authType) {
        String secretName = secretNameOrNull(logContext, wsOrgToken);
        // Nothing is stored when the org token cannot be hashed.
        if (secretName != null) {
            authSchemeCache.put(logContext, "AZDO_AUTH_TYPE__" + secretName, authType);
        }
    }

    @Override
    public void forgetCredentialChange(LogContext logContext, String wsOrgToken, boolean dropOauthSecrets) {
        // Drops the in-memory auth type, the cached Entra access token and the entraTokenCache
        // entries, so the next call reads the scheme from the integration record again.
        String secretName = secretNameOrNull(logContext, wsOrgToken);
        if (secretName == null) {
            return;
        }
        // Each cached entry is keyed by the org's secret name, so all of them are dropped.
        authSchemeCache.remove(logContext, "AZDO_AUTH_TYPE__" + secretName);
        patCache.remove(logContext, "AZDO_OAUTH__" + secretName);
        // evictByPrefix takes the plain secret name, because getOrMint stores entries under it.
        entraTokenCache.evictByPrefix(secretName);

        if (!dropOauthSecrets) {
            return;
        }
        // With dropOauthSecrets, the refresh-token and access-token secrets are removed. Each
        // failure is logged by exception class only, and the other suffix is still tried.
        for (String suffix : new String[] {
                "-oauth",
                "-oauth-access"
        }) {
            try {
                keyVault.removeSecretIfExists(boltKeyVaultLocation, secretName + suffix);
            } catch (Exception ex) {
                // Best effort and not fatal.
                logger.warn(logContext, "Failed to remove the Entra secret with suffix '"
                        + suffix + "': " + ex.getClass().getSimpleName());
            }
        }
    }

    /**
     * Shared by the credential paths. A null result makes the calling method return null or false,
     * or return without doing anything.
     */
    private String secretNameOrNull(LogContext logContext, String wsOrgToken) {
        try {
            return ChecksumCalculator.calculateSha1(wsOrgToken);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate hash for org token", ex);
            return null;
        }
    }

    /**
     * Reads the org's auth scheme, from the cache when present.
     *
     * @return {@code PAT} or {@code OAUTH} (or the stored value); never null
     */
    private String resolveAuthType(LogContext logContext, String secretName, String wsOrgToken) {
        String cacheKey = "AZDO_AUTH_TYPE__" + secretName;
        String cached = authSchemeCache.get(logContext, cacheKey);
        if (StringUtils.isNotBlankOrWhitespace(cached)) {
            return cached;
        }

        String authType;
        // Only the first integration record for the org counts.
        List<AzdoIntegrationProperties> integrations = dataService.getAzdoIntegrationByWsOrg(wsOrgToken);
        if (integrations != null && !integrations.isEmpty()) {
            authType = integrations.get(0).getAuthType();
        } else {
            // No integration record: fall back to whether OAuth material is present, PAT otherwise.
            authType = hasEntraRefreshToken(secretName) ? "OAUTH" : null;
        }
        if (StringUtils.isBlankOrWhitespace(authType)) {
            authType = "PAT";
        }
        // Whatever is chosen, PAT included, is cached for up to an hour. A change to the stored
        // type is seen only after expiry, or after a cacheAuthType or forgetCredentialChange call.
        authSchemeCache.put(logContext, cacheKey, authType);
        return authType;
    }

    @Override
    public CheckRunSnapshotRead readCheckRunSnapshots(LogContext logContext, String organization, String userToken,
                                                      String repoId, String commitId) {
        // All reads are done with the user's own token.
        AzdoAuthToken token = AzdoAuthToken.oauth(userToken);

        // Confirms the token is accepted by this organization, and yields the organization's id.
        AzdoConnectionDataDto connection = azdoConnector.getConnectionData(logContext, token, organization);
        // The connection's instance id serves as the org id for both the registration lookup and
        // the snapshot read.
        String orgId = connection == null ? null : connection.getInstanceId();
        if (StringUtils.isBlankOrWhitespace(orgId)) {
            return CheckRunSnapshotRead.denied("org " + organization + " did not accept the user token");
        }
        if (StringUtils.isBlankOrWhitespace(connection.getAuthenticatedUserId())) {
            return CheckRunSnapshotRead.denied("org " + organization + " returned no authenticated user");
        }

        // The org must be registered.
        List<AzdoIntegrationProperties> integrations = dataService.getAzdoIntegrationByCollectionId(orgId);
        if (integrations == null || integrations.isEmpty()) {
            return CheckRunSnapshotRead.denied("org " + orgId + " is not registered");
        }

        // The repo must resolve by id within this org for the user.
        AzdoRepositoryDto repository = azdoConnector.getRepositoryById(logContext, token, organization, repoId);
        if (repository == null || !repoId.equalsIgnoreCase(repository.getId())) {
            return CheckRunSnapshotRead.denied("repo " + repoId + " is not readable in org " + orgId);
        }

        // Snapshots are read by the repository id as the platform returns it.
        return CheckRunSnapshotRead.ok(snapshotReader.read(logContext, orgId, repository.getId(), commitId));
    }

    /**
     * Snapshot publishing is active only when enabled and not on an on-premise environment.
     */
    private boolean isSnapshotPublishingActive() {
        return snapshotPublisher.isEnabled() && getEnvironmentType() != EnvironmentType.ON_PREMISE;
    }

    /**
     * A stored token is either an Entra JWT (OAuth) or a Personal Access Token (PAT).
     *
     * @param logContext calling context
     * @param scmToken   SCM token.
     * @return {@code true} if the token is an OAuth token.
     */
    private boolean isOauthToken(LogContext logContext, String scmToken) {
        return authToken(logContext, scmToken).type() == AzdoAuthToken.AuthType.OAUTH;
    }

    /**
     * The {@link AzdoAuthToken} for a stored SCM token.
     */
    AzdoAuthToken authToken(LogContext logContext, String scmToken) {
        if (scmToken == null) {
            return AzdoAuthToken.pat(""); // null is treated as an empty PAT
        }
        // The token is classified by its shape alone, not by the org's stored auth type.
        return isEntraJwt(scmToken) ? AzdoAuthToken.oauth(scmToken) : AzdoAuthToken.pat(scmToken);
    }

    /**
     * A compact JWT starts with "eyJ" and has three dot-separated segments.
     */
    private static boolean isEntraJwt(String scmToken) {
        // For example, eyJa.b.c has the prefix and exactly two dots, so it is OAuth. A token with
        // the prefix but one dot, or without the prefix, is a PAT.
        return scmToken != null && scmToken.startsWith("eyJ")
                && scmToken.chars().filter(c -> c == '.').count() == 2;
    }

    @Override
    public List<Installation> getAllAppInstallations(LogContext logContext, String memberId, String scmToken) {
        // Returns null, not an empty list, when the accounts call fails. Each account maps to an
        // Installation.
        AzdoAccountsDto azdoAccountsDto = azdoConnector.getAccounts(logContext, authToken(logContext, scmToken), memberId);
        List<Installation> collections = null;
        if (azdoAccountsDto != null && azdoAccountsDto.getValue() != null) {
            collections = new ArrayList<>();
            for (AzdoAccountDto accountDto : azdoAccountsDto.getValue()) {
                Installation collection = DtoMapperHandler.getModel(accountDto, Installation.class);
                collections.add(collection);
            }
        }
        return collections;
    }

    @Override
    public Installation getInstallation(LogContext logContext, String scmToken, String collectionId) {
        // The name may be null when it cannot be resolved; the id is kept either way.
        String collectionName = getCollectionName(logContext, scmToken, collectionId);
        return new Installation(collectionId, collectionName);
    }

    @Override
    public Installation getInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        return null;
    }

    @Override
    public void clearOwnerCache(LogContext logContext, ScmOwnerIdentifiers ownerIdentifiers) {
        // Passes a null token, so the collection name can come only from the identifiers or from
        // collectionNameCache. With neither, nothing is removed.
        if (enhancedCachingSettings.shouldCacheProject()) {
            String collectionName = getCollectionName(logContext, null, ownerIdentifiers);
            if (collectionName == null) {
                logger.debug(logContext, "Clear project cache: failed to get collection name for id: "
                        + ownerIdentifiers.getCollectionId());
                return;
            }
            String cacheKey = buildProjectCacheKey(collectionName, ownerIdentifiers.getOwnerName());
            projectCache.remove(logContext, cacheKey);
        }
    }

    @Override
    public Account getAccount(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        String collectionName = getCollectionName(logContext, token, scmOwnerIdentifiers);
        // getProject goes through projectCache when project caching is on.
        AzdoProjectDto projectDto = getProject(logContext, token, collectionName, scmOwnerIdentifiers.getOwnerName());
        return DtoMapperHandler.getModel(projectDto, Account.class);
    }

    @Override
    public List<Account> getInstallationAccounts(LogContext logContext, String token, String installationName) {
        // Returns an empty list, not null, when the project list cannot be read.
        AzdoProjectsDto projects = azdoConnector.getProjects(logContext, authToken(logContext, token), installationName);
        List<Account> accounts = new ArrayList<>();
        if (projects != null && projects.getValue() != null) {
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
        return;
    }

    @Override
    public void suspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        return;
    }

    @Override
    public void unsuspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        return;
    }

    @Override
    public boolean supportsRateLimitValidation() {
        return true;
    }

    @Override
    public RateLimit getRateLimit(LogContext logContext, String token, String installationId) {
        String collectionName = getCollectionName(logContext, token, installationId);
        if (collectionName == null) {
            logger.error(logContext, "Failed to get collection name for installation id: " + installationId);
            return null;
        }
        // The rate-limit record is read by collection name alone; no token is passed.
        AzdoRateLimitDto rateLimitDto = azdoConnector.getRateLimit(logContext, collectionName);
        if (rateLimitDto == null) {
            return null;
        }

        RateLimit rateLimitModel = new RateLimit();
        rateLimitModel.setLimit(0L);
        rateLimitModel.setRemaining(0L);
        rateLimitModel.setUsed(0L);
        rateLimitModel.setDetailedLogging(false);

        // Delay is a buffer plus the retry-after time scaled by a random multiplier
        int randomMultiplier = new Random().nextInt(rateLimitRetryAfterCustomMultiplier) + 1;
        int secondsToDelay = rateLimitRetryAfterBuffer + (rateLimitDto.getRetryAfterInSeconds() * randomMultiplier);
        rateLimitModel.setResetDate(DateTimeUtils.addSecondsToDate(rateLimitDto.getOccurredAt(), secondsToDelay));

        return rateLimitModel;
    }

    @Override
    public List<Pair<String, Repository>> getAllIntegratedRepositories(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        List<Pair<String, Repository>> integratedRepositories = new ArrayList<>();
        String collectionName = getCollectionName(logContext, token, scmOwnerIdentifiers);
        AzdoProjectsDto projectsDto = azdoConnector.getProjects(logContext, authToken(logContext, token), collectionName);
        if (projectsDto != null && projectsDto.getValue() != null) {
            for (AzdoProjectDto projectDto : projectsDto.getValue()) {
                AzdoRepositoriesDto repositoriesDto = azdoConnector.getRepositories(logContext, authToken(logContext, token), collectionName, projectDto.getId());
                if (repositoriesDto != null && repositoriesDto.getValue() != null) {
                    for (AzdoRepositoryDto repositoryDto : repositoriesDto.getValue()) {
                        Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
                        integratedRepositories.add(new Pair<>(token, repository));
                    }
                }
            }
        }
        return integratedRepositories;
    }

    @Override
    public List<ApiAccessTokenMeta> getActivePrivateAcessTokenMetaData(LogContext logContext, String token, String userId, String collectionName) {
        AzdoPrivateAccessTokensDto tokensDto = azdoConnector.getPrivateAccessTokens(logContext, authToken(logContext, token), collectionName);
        List<ApiAccessTokenMeta> tokens = new ArrayList<>();
        if (tokensDto != null) {
            for (AzdoPrivateAccessTokenDto tokenDto : tokensDto.getValue()) {
                if (tokenDto.isValid() &&
                        tokenDto.getScope().equals("app_token") &&
                        tokenDto.getUserId().equals(userId)) {
                    tokens.add(DtoMapperHandler.getModel(tokenDto, ApiAccessTokenMeta.class));
                }
            }
        } else {
            logger.error(logContext, "Failed to get PAT meta data - cannot check if it expires soon...");
        }
        return tokens;
    }

    @Override
    public String getAccountToken(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return scmToken;
    }

    @Override
    public String getAccountInstallationId(LogContext logContext, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public String getScaDocLinkByScmName() {
        // String.format with no arguments returns the text unchanged.
        return String.format("<a href=\"https://docs.mend.io/bundle/integrations/page/installation_of_mend_for_azure_repos.html#Scan-Settings-(scanSettings)\">the documentation</a> for more details. ");
    }

    @Override
    public CheckRun createCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                   RepositorySettings repoSettings, String commitId) {
        // The short form starts a vulnerability check in the in-progress state, with no extra
        // data.
        return createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId,
                VulnerabilityCheckRunType.IN_PROGRESS, null);
    }






    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun createCheckRun(LogContext logContext, String scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId,
            CheckRunMarkdownType checkRunType, CheckRunExtraData extraData) {

        // A check run is a commit status plus, for PAT tokens, a commit comment holding the full
        // markdown; both are built from one rendered model. A disabled type returns an empty
        // CheckRun rather than null, so callers carry on with nothing written.
        if (isCheckRunDisabled(checkRunType, repoSettings)) {
            return new CheckRun();
        }

        logger.info(logContext, "Creating check run as commit comment. Type: " + checkRunType.getClass().getSimpleName() + '.' + checkRunType);

        // Both the comment and the status attach to a commit, so without one nothing is written
        // and null is returned.
        if (StringUtils.isBlankOrWhitespace(commitId)) {
            logger.error(logContext, "Unable to create a check run without a head commit");
            return null;
        }

        List<Issue> scmIssues = new ArrayList<>();
        boolean addWsInfo = shouldAddWsInfo(logContext, repoSettings, extraData);
        // The project token is removed from the extra data unless this is a base-branch run with
        // the workspace-info setting on, so the rendered markdown leaves it out.
        if (!addWsInfo && extraData != null) {
            extraData.setProjectToken(null);
        }
        // Only the found-vulnerabilities and found-violations types pull the repository's existing
        // work items into the model.
        if (checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES) {
            scmIssues.addAll(getVulnerabilityIssues(logContext, scmToken, scmRepoIdentifiers));
        } else if (checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) {
            scmIssues.addAll(getLicenseIssues(logContext, scmToken, scmRepoIdentifiers));
        }

        CheckRunPublishModel checkRunModel
                = CheckRunModelFactory.getCheckRunModel(logContext, checkRunType, extraData, scmIssues, repoSettings);

        // The factory handed to the superclass renders check runs as CheckRunMarkdown. That object
        // also supplies the commit status DTO, the hidden header name and the pull-request check
        // status.
        CheckRunMarkdown markdown = (CheckRunMarkdown) super.markdownFactory.getMarkdown(checkRunModel, null);

        AzdoCommitStatusDto commitStatusDto = markdown.getCommitStatusDto();
        String checkRunSummary = markdown.createMarkdown();

        if (StringUtils.isBlankOrWhitespace(checkRunSummary)) {
            logger.error(logContext, "Unable to update check run, failed to create required markdown");
            return null;
        }

        // Only vulnerability models are trimmed to the check-run cap. The trimmed text is what
        // both the comment and the snapshot receive.
        if (checkRunModel instanceof VulnerabilityCheckRunPublishModel) {
            checkRunSummary = limitCheckrunMarkdownLength(logContext, (VulnerabilityCheckRunPublishModel) checkRunModel, checkRunSummary);
        }

        String hiddenHeaderName = markdown.getCommentHiddenHeaderName();
        AzdoPullRequestCheckStatusType pullRequestCheckStatus = markdown.getPullRequestCheckStatus();

        // OAuth tokens never write the commit comment; the check run then comes from the commit
        // status alone.
        boolean writeComment = !isOauthToken(logContext, scmToken);
        boolean publishSnapshot = isSnapshotPublishingActive();

        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        boolean extensionLinks = usesExtensionLinks(logContext, scmToken);
        // The extension-installed probe runs only when extension links are in use.
        boolean extensionInstalled = extensionLinks && isExtensionInstalled(logContext, scmToken, collectionName, scmRepoIdentifiers.getCollectionId());

        // The repository is fetched only when a comment, a snapshot or an installed extension
        // needs its ids.
        AzdoRepositoryDto repository = (writeComment || publishSnapshot || extensionInstalled) ? getRepository(logContext, scmToken, collectionName, scmRepoIdentifiers.getOwnerName(),
                scmRepoIdentifiers.getRepoName()) : null;

        // Finding and writing the comment thread uses the repository's project and repository ids.
        AzdoDiscussionCommentDto azdoDiscussionCommentDto = writeComment ? updateOrCreateCheckRunComment(logContext, scmToken, collectionName,
                repository, commitId, checkRunSummary, hiddenHeaderName, pullRequestCheckStatus) : null;

        CheckRun checkRun = null;
        CheckRun discussionCheckRun = DtoMapperHandler.getModel(azdoDiscussionCommentDto, CheckRun.class);
        // The default state is the pull-request check status. When a commit status exists, its
        // state replaces it; this is the state stored with the snapshot.
        String state = pullRequestCheckStatus.getValue();

        if (commitStatusDto != null) {
            state = commitStatusDto.getState();
            String checkType = commitStatusDto.getContext().getName();
            String extensionUrl = extensionLinks ? extensionLink(scmRepoIdentifiers, collectionName, extensionInstalled, repository == null ? null : repository.getId(), commitId, checkType) : null;
            // The target is the extension link when one can be built; otherwise, including when
            // extensionLink gives null, it is the commit page URL for this check type.
            commitStatusDto.setTargetUrl(extensionUrl != null ? extensionUrl : String.format("https://dev.azure.com/%s/%s/_git/%s/commit/%s?checkType=%s", collectionName,
                    scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), commitId, checkType));

            // The status is posted by project and repository name, not by id.
            AzdoCommitStatusDto newCommitStatus = azdoConnector.createCommitStatus(logContext, authToken(logContext, scmToken), collectionName,
                    scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), commitId, commitStatusDto);
            checkRun = DtoMapperHandler.getModel(newCommitStatus, CheckRun.class);
        }

        // The commit status result wins; the comment only contributes its output, so the summary
        // stays readable from the CheckRun.
        if (checkRun == null) {
            checkRun = discussionCheckRun;
        } else if (discussionCheckRun != null) {
            checkRun.setOutput(discussionCheckRun.getOutput());
        }

        // Snapshots need the repository id, so they are skipped when the repository could not be
        // fetched.
        if ((publishSnapshot && repository != null)) {
            snapshotPublisher.publish(logContext, scmRepoIdentifiers.getCollectionId(), repository.getId(), commitId, extraData == null ? null : extraData.getPrId(),
                    hiddenHeaderName, state, checkRunSummary);
        }

        return checkRun;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun getCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, String checkRunId) {
        // checkRunId plays no part. The commit's security check is found by name, in the naming
        // scheme the repo settings select.
        return getCheckRunByName(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun getCheckRunByName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, String checkRunName) {

        // Resolves the repository once to get the project and repository ids that the private
        // lookup needs.
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        String projectName = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, projectName, repoName);
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();

        return getCheckRunByName(logContext, scmToken, collectionName, projectId, repoId, commitId, checkRunName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, boolean includeInProgress) {
        // Walks back from commitId in batches of 35 commits until a commit with a usable security
        // check is found or maxCommitsToSearch commits have been counted. The limit is checked
        // only between batches, so a started batch always runs to the end: with a limit of 40, two
        // full batches (70 commits) are examined.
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
            // a full 40-character SHA is looked up as a commit, anything else as a branch
            if(lastCommit != null && lastCommit.length() == 40) {
                azdoVersionDescriptorType = AzdoVersionDescriptorType.COMMIT;
            } else {
                azdoVersionDescriptorType = AzdoVersionDescriptorType.BRANCH;
            }

            // Requests 35 commits starting at lastCommit, described as a commit or a branch
            // according to the check above.
            AzdoCommitsDto commits = azdoConnector.getCommits(logContext, authToken(logContext, scmToken),
                    collectionName, owner, repoName, azdoVersionDescriptorType, lastCommit, Integer.valueOf(35));

            // One commit or fewer means only the starting point came back, so there is nothing
            // earlier to examine.
            if (commits == null || commits.getValue() == null || commits.getValue().size() <= 1) {
                return null;
            }
            for (AzdoCommitDto commitInfo : commits.getValue()) {
                commitsSearched++;
                String currentCommitId = commitInfo.getCommitId();
                //first commit id is same as the target commit
                if (currentCommitId.equals(lastCommit)) {
                    continue;
                }
                CheckRun checkRun = getCheckRunByName(logContext, scmToken, collectionName, projectId, repoId, currentCommitId, repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");

                // The first commit whose run qualifies ends the search.
                if (isCheckRunInProgressOrHasDiffData(logContext, checkRun, includeInProgress)) {
                    return checkRun;
                }

                // Each new batch starts at the last commit examined, which comes back first and is
                // skipped by the equality check. When the start was a branch name, the branch head
                // does not match that name and is checked too.
                lastCommit = currentCommitId;
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId) {
        // Tries the pull request's latest commit first; if that commit has no check run, the null
        // is returned at once. A neutral run, or an in-progress run that is not wanted, leads to a
        // scan of all pull-request commits in the order the connector returns them, the latest one
        // included again.
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, owner, repoName);
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();

        AzdoCommitsDto latestPrCommit = azdoConnector.getPullRequestCommits(logContext,
                authToken(logContext, scmToken), collectionName, owner, repoName, pullRequestId, 1);

        if (latestPrCommit == null || latestPrCommit.getValue() == null) {
            return null;
        }

        String latestCommitId = latestPrCommit.getValue().get(0).getCommitId();
        CheckRun checkRun = getCheckRunByName(logContext, scmToken, collectionName, projectId, repoId, latestCommitId, repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");

        // A run that qualifies on the latest commit is returned without listing the other commits.
        if (checkRun == null || isCheckRunInProgressOrHasDiffData(logContext, checkRun, includeInProgress)) {
            return checkRun;
        }

        AzdoCommitsDto commits = azdoConnector.getPullRequestCommits(logContext, authToken(logContext, scmToken),
                collectionName, owner, repoName, pullRequestId, null);

        if (commits == null || commits.getValue() == null) {
            return null;
        }

        for (AzdoCommitDto commitInfo : commits.getValue()) {
            String currentCommitId = commitInfo.getCommitId();
            checkRun = getCheckRunByName(logContext, scmToken, collectionName, projectId, repoId, currentCommitId, repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");

            if (isCheckRunInProgressOrHasDiffData(logContext, checkRun, includeInProgress)) {
                return checkRun;
            }
        }

        // When no commit qualifies, a synthetic completed, successful run on the latest commit is
        // returned.
        CheckRun defaultCheckRun = new CheckRun();
        defaultCheckRun.setHeadSha(latestCommitId);
        defaultCheckRun.setConclusion(CheckRunConclusionType.SUCCESS);
        defaultCheckRun.setStatus(CheckRunStatusType.COMPLETED);
        return defaultCheckRun;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId,
            String baseBranchCommit) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun updateCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, String checkRunId, CheckRunMarkdownType checkRunType,
            CheckRunExtraData extraData) {
        // Updating re-runs creation. The existing comment is found by its hidden header and
        // edited, a new commit status is posted, and checkRunId is not consulted.
        return createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRunType,
                extraData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Commit getLastCommit(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {

        String collectionName = getCollectionName(logContext, scmToken, scmRepoBranchIdentifiers);
        // Requests one commit on the branch and maps its head. The result is null when the branch
        // has no commits or the call fails.
        AzdoCommitsDto azdoCommitsDto = azdoConnector.getCommits(logContext, authToken(logContext, scmToken),
                collectionName, scmRepoBranchIdentifiers.getOwnerName(), scmRepoBranchIdentifiers.getRepoName(),
                scmRepoBranchIdentifiers.getBranchName(), Integer.valueOf(1));

        if (azdoCommitsDto != null && azdoCommitsDto.getValue() != null && !azdoCommitsDto.getValue().isEmpty()) {
            AzdoCommitDto azdoCommitDto = azdoCommitsDto.getValue().get(0);
            return DtoMapperHandler.getModel(azdoCommitDto, Commit.class);
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Pair<String, Commit> getCommonCommitWithBaseBranch(LogContext logContext, String scmToken, //NOSONAR
            ScmRepoIdentifiers scmRepoIdentifiers, String commitId, Collection<String> baseBranches) {
        // For each base branch, the diff against commitId yields the common commit, and that
        // commit's committer date is fetched; the branch whose common commit is newest wins. The
        // result is (null, null) when no common commit is found.
        Commit commit = null;
        String baseBranchName = null;

        if (baseBranches == null) {
            baseBranches = new HashSet<>();
        }

        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // An empty collection has the default branch added to it, which changes the collection the
        // caller passed in.
        if (baseBranches.isEmpty()) {
            AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, owner, repoName);
            Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
            baseBranches.add(repository.getDefaultBranch());
        }

        Date latestDate = null;

        for (String baseBranch : baseBranches) {

            // The branch is the base of the diff and the commit is the target.
            AzdoDiffDto compareResult = azdoConnector.getDiff(logContext, authToken(logContext, scmToken),
                    collectionName, owner, repoName, baseBranch, AzdoVersionDescriptorType.BRANCH, commitId,
                    AzdoVersionDescriptorType.COMMIT);

            if (compareResult != null && compareResult.getCommonCommit() != null) {
                String commonCommit = compareResult.getCommonCommit();//NOSONAR

                // A common commit equal to commitId means the commit is already on that base
                // branch. It remains a candidate and is only logged.
                if (commitId.equals(commonCommit)) {
                    logger.info(logContext, "Base branch commit is same as commitId: " + commitId);
                }

                AzdoCommitDto azdoCommitDto = azdoConnector.getCommit(logContext, authToken(logContext, scmToken),
                        collectionName, owner, repoName, commonCommit);
                if (azdoCommitDto != null && azdoCommitDto.getCommitter() != null && azdoCommitDto.getCommitter().getDate() != null) {
                    // Dates are parsed with a fixed pattern that ends in a literal Z.
                    Date commitDate = DateTimeUtils.parseDate(azdoCommitDto.getCommitter().getDate(), "yyyy-MM-dd'T'HH:mm:ss'Z'");

                    if (latestDate == null || (commitDate != null && commitDate.after(latestDate))) {//NOSONAR
                        commit = DtoMapperHandler.getModel(azdoCommitDto, Commit.class);
                        commit.setBaseBranchName(baseBranch);
                        latestDate = commitDate;
                        baseBranchName = baseBranch;
                    }
                }
            }
        }
        return new Pair<>(baseBranchName, commit);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doesCommitExistInBranch(LogContext logContext, String scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branchName) {

        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoDiffDto compareResult = azdoConnector.getDiff(logContext, authToken(logContext, scmToken), collectionName,
                scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), branchName, AzdoVersionDescriptorType.BRANCH, commitId,
                AzdoVersionDescriptorType.COMMIT);

        // The commit counts as existing when the diff against branchName reports a positive ahead count
        return compareResult != null && compareResult.getAheadCount() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Commit getCommit(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            String commitId) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoCommitDto azdoCommitDto = azdoConnector.getCommit(logContext, authToken(logContext, scmToken),
                collectionName, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), commitId);
        Commit commit = DtoMapperHandler.getModel(azdoCommitDto, Commit.class);
        return commit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TreeItem> getTreeItems(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            String treeId) {
        // Not supported for AzDO
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TreeItem> findFiles(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
            String filename) {
        // Not supported for AzDO
        return null;
    }

    @Override
    public void clearFileContentsCache(LogContext logContext, ScmRepoBranchIdentifiers repoBranchIdentifiers,
            String filePath) {
        // Builds the same key as getFileContent. With a null token only a supplied or cached
        // collection name can be used, and nothing is removed without one.
        if (enhancedCachingSettings.shouldCacheGlobalSettings()) {
            String collectionName = getCollectionName(logContext, null, repoBranchIdentifiers);
            if (collectionName == null) {
                logger.debug(logContext, "Clear file contents cache: failed to get collection name for id: "
                        + repoBranchIdentifiers.getCollectionId());
                return;
            }
            String cacheKey = buildRepoFileCacheKey(collectionName, repoBranchIdentifiers.getOwnerName(),
                    repoBranchIdentifiers.getRepoName(), repoBranchIdentifiers.getBranchName(), filePath);
            fileContentCache.remove(logContext, cacheKey);
        }
    }





  //labels



  @Override
  public Pair<Boolean, String> getFileContent(LogContext logContext, String scmToken, FileRequestParams params) {
    String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
    int retryCount = 0;
    String projectName = params.getOwner();
    String repoName = params.getRepository();
    String filePath = params.getPath();
    String branchName = params.getBranch();
    // Only files of the configuration repository are cached, and only when global-settings caching
    // is on.
    boolean shouldCacheResponse = shouldCacheGlobalSettings(repoName);
    String cacheKey = null;

    if (shouldCacheResponse) {
      cacheKey = buildRepoFileCacheKey(collectionName, projectName, repoName, branchName, filePath);
      Pair<Boolean, String> cachedValue = fileContentCache.get(logContext, cacheKey);
      if (cachedValue != null) {
        return cachedValue;
      }
    }

    Pair<String, String> response;
    boolean success;

    do {
      // The connector returns a (HTTP status, body) pair.
      response = azdoConnector
          .getFileContent(logContext, authToken(logContext, scmToken), collectionName, projectName, repoName,
              filePath, branchName);
      retryCount++;
      //if request failed, sleep and retry.
      success = (response.getKey() != null && response.getKey().startsWith("2")) || "404".equals(response.getKey());
      // Attempts run up to getFileRetries plus one times, with a sleep before each retry. With 3
      // retries that is at most 4 calls and 3 sleeps.
      if (!success && retryCount <= getFileRetries) {
        logger.info(logContext, "Failed to get file contents. Retry #" + retryCount);
        try {
          Thread.sleep(sleepBetweenGetFileRetries);
        } catch (Exception ex) {
          logger.warn(logContext, "sleep failed. Retry #" + retryCount);
        }
      }
    }
    while (!success && retryCount <= getFileRetries);

    Pair<Boolean, String> retVal = new Pair<>(success, response.getValue());
    // Failures are not cached, so the next call asks the platform again.
    if (shouldCacheResponse && success) {
      //if success, cache the result
      fileContentCache.put(logContext, cacheKey, retVal);
    }

    return retVal;
  }

  @Override
  public String getBlobContents(LogContext logContext, String scmToken, FileRequestParams params) {
    return null;
  }

  @Override
  public boolean createFile(LogContext logContext, String scmToken, FileRequestParams params) {
    String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
    AzdoRefDto refDto;
    // A supplied commit id becomes the ref's object id without a lookup. Otherwise the branch ref
    // is looked up, and a missing branch returns false.
    if (StringUtils.isNotBlankOrWhitespace(params.getCommitId())) {
      //if a commitId is provided, use it instead of branchName
      refDto = new AzdoRefDto();
      refDto.setObjectId(params.getCommitId());
      // The branch is written as a full refs/heads name next to the commit id.
      refDto.setName("refs/heads/" + params.getBranch());
    }
    else {
      refDto = getBranch(logContext, scmToken, collectionName, params.getOwner(), params.getRepository(), "heads/" + params.getBranch());
      if (refDto == null) {
        return false;
      }
    }

    // The push adds the file as raw text on top of the chosen ref.
    boolean success = azdoConnector
        .pushFileChange(logContext, authToken(logContext, scmToken), collectionName,
            params.getOwner(), params.getRepository(),
            refDto, params.getCommitMsg(), params.getPath(), params.getContent(),
            AzdoFileContentType.RAW_TEXT, AzdoFileChangeType.ADD);
    return success;
  }

  @Override
  public boolean updateFile(LogContext logContext, String scmToken, FileRequestParams params) {
    String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());

    AzdoRefDto refDto;
    // Same ref choice as createFile; the push edits the existing file.
    if (StringUtils.isNotBlankOrWhitespace(params.getCommitId())) {
      //if a commitId is provided, use it instead of branchName
      refDto = new AzdoRefDto();
      refDto.setObjectId(params.getCommitId());
      refDto.setName("refs/heads/" + params.getBranch());
    }
    else {
      refDto = getBranch(logContext, scmToken, collectionName, params.getOwner(), params.getRepository(), "heads/" + params.getBranch());
      if (refDto == null) {
        return false;
      }
    }

    boolean success = azdoConnector
        .pushFileChange(logContext, authToken(logContext, scmToken), collectionName,
            params.getOwner(), params.getRepository(),
            refDto, params.getCommitMsg(), params.getPath(), params.getContent(), AzdoFileContentType.RAW_TEXT, AzdoFileChangeType.EDIT);
    return success;
  }

  @Override
  public boolean deleteFile(LogContext logContext, String scmToken, FileRequestParams params) {
    String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
    // Always resolves the branch ref. The delete push sends neither content nor a content type.
    AzdoRefDto refDto = getBranch(logContext, scmToken, collectionName, params.getOwner(), params.getRepository(), "heads/" + params.getBranch());
    if (refDto == null) {
      return false;
    }

    boolean success = azdoConnector.pushFileChange(logContext, authToken(logContext, scmToken), collectionName,
        params.getOwner(), params.getRepository(), refDto, params.getCommitMsg(), params.getPath(), null,
        null, AzdoFileChangeType.DELETE);
    return success;
  }

  @Override
  public Commit getChanges(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String fromCommitId, String toCommitId) {
    // Reads the changes of fromCommitId. A null result is retried up to getCommitContentRetries
    // more times, sleeping between tries; with the defaults of 3 and 3000 ms that is up to 4 calls
    // and 9 seconds of sleep.
    String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
    int retryCount = 0;
    AzdoCommitChangesDto commitChangesDto;
    boolean success;

    do {
      commitChangesDto = azdoConnector
          .getCommitChanges(logContext, authToken(logContext, token), collectionName, scmRepoIdentifiers.getOwnerName(),
              scmRepoIdentifiers.getRepoName(), fromCommitId);

      retryCount++;
      success = commitChangesDto != null;
      //if request failed, sleep and retry.
      if (!success && retryCount <= getCommitContentRetries) {
        logger.info(logContext, "Failed to get commit content. Retry #" + retryCount);
        try {
          Thread.sleep(sleepBetweenGetCommitContentRetries);
        } catch (Exception ex) {
          logger.warn(logContext, "sleep failed. Retry #" + retryCount);
        }
      }
    }
    while (!success && retryCount <= getCommitContentRetries);

    // The last result is mapped, even when it is still null.
    Commit commit = DtoMapperHandler.getModel(commitChangesDto, Commit.class);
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

  @Override
  public User getConnectedUser(LogContext logContext, String scmToken) {
    // Profile of the token's owner, mapped to the shared User model.
    AzdoProfileDto azdoProfileDto = azdoConnector.getProfile(logContext, authToken(logContext, scmToken));
    return DtoMapperHandler.getModel(azdoProfileDto, User.class);
  }

  @Override
  public String getSecurityVulnerabilityLabelName() {
    return vulnerabilityLabelName;
  }

  @Override
  public String getLicenseViolationLabelName() {
    return licenseViolationLabelName;
  }

  @Override
  public String getConfigErrorLabelName() {
    return configErrorLabelName;
  }

  @Override
  public String getIaCViolationLabelName() {
    return iacViolationLabelName;
  }

  @Override
  public String getMaintenanceNoticeLabelName() {
    return maintenanceNoticeLabelName;
  }

  @Override
  public String getSastVulnerabilityLabelName() {
    return sastReportLabelName;
  }

  @Override
  public String getManualSastScanLabelName() {
    // Not configurable, unlike the other tag names.
    return "trigger sast scan";
  }

  /**
   * Label creation has no counterpart here. These methods return null, and work items carry the
   * names as tags instead.
   */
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
  public Label createIssueRepoOriginLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmIssueRepoIdentifiers,
      String issueRepoOriginLabel) {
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

  @Override
  public String getNewSecurityVulnerabilityLabelName() {
    // New and current tag names are the same on this platform.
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
    // Reports every label as present.
    return true;
  }

  @Override
  public String getDefaultBranch(ScmLogContext logContext, String scmToken, String repoFullName) {
    return null;
  }

  @Override
  public void clearRepoCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
    // Runs when either flag that can put entries into repoCache is on; the key matches the one
    // getRepositoryWithCaching uses.
    if (enhancedCachingSettings.shouldCacheGlobalSettings() || enhancedCachingSettings.shouldCacheRepo()) {
      String collectionName = getCollectionName(logContext, null, repoIdentifiers);
      //bypass if failed to get collection name
      if (collectionName == null) {
        logger.debug(logContext, "Clear repo cache: failed to get collection name for id: " + repoIdentifiers.getCollectionId());
        return;
      }

      String cacheKey = buildRepoCacheKey(collectionName, repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName());
      repoCache.remove(logContext, cacheKey);
    }
  }

  /**
   * Get repository details
   *
   * @param logContext       log context
   * @param scmToken      Azure DevOps connect token
   * @param scmRepoIdentifiers Object that hold repository identifiers
   * @return Repository details
   */
  @Override
  public Repository getRepository(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
    String projectName = scmRepoIdentifiers.getOwnerName();
    String repoName = scmRepoIdentifiers.getRepoName();

    // Uses the private lookup, so repoCache is consulted whenever repository caching applies.
    AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, projectName, repoName);
    Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);

    return repository;
  }

  @Override
  public Repository getRepository(LogContext logContext, String scmToken, String repoId) {
    return null;
  }

  @Override
  public String getRepoCustomMappedProductName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, Repository repository) {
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
   * @param logContext    log context
   * @param scmToken   Azure DevOps connect token
   * @param scmOwnerIdentifiers Object that holds Azure DevOps account identifiers
   * @return List of the repositories of this account
   */
  @Override
  public List<Repository> getAccountRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
    String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers.getCollectionId());
    // Lists the repositories of one project. The result is an empty list when the call fails.
    AzdoRepositoriesDto azdoRepos = azdoConnector
        .getRepositories(logContext, authToken(logContext, scmToken), collectionName,
            scmOwnerIdentifiers.getOwnerName());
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
  public List<Repository> getGroupRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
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

  @Override
  public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    // The tag is the configured SAST name. The overload's repoNameLabel is not passed on, because
    // the repository name is already added as a tag filter.
    return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, sastReportLabelName);
  }

  @Override
  public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
    return getSastIssues(logContext, scmToken, scmRepoIdentifiers);
  }

  @Override
  public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, vulnerabilityLabelName);
  }

  @Override
  public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
    return getVulnerabilityIssues(logContext, scmToken, scmRepoIdentifiers);
  }

  @Override
  public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, licenseViolationLabelName);
  }

  @Override
  public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
    return getLicenseIssues(logContext, scmToken, scmRepoIdentifiers);
  }

  @Override
  public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, iacViolationLabelName);
  }

  @Override
  public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
    return getIaCIssues(logContext, scmToken, scmRepoIdentifiers);
  }

  @Override
  public void clearConfigIssuesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
    // Builds the key from the owner id when present, else from the owner name, exactly as
    // getConfigErrorIssues does. Identifiers that carry an id on one call but not on the other
    // produce different keys.
    if (enhancedCachingSettings.shouldCacheConfigIssues()) {
      String collectionName = getCollectionName(logContext, null, repoIdentifiers);
      //bypass if failed to get collection name
      if (collectionName == null) {
        logger
            .debug(logContext, "Clear config issues cache: failed to get collection name for id: " + repoIdentifiers.getCollectionId());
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
        return new ArrayList<>(Arrays.asList(cachedIssues));
      }
    }

    List<Issue> configIssues = getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, configErrorLabelName);

    if (cacheKey != null) {
      // Stored as an array, the type the cache was created for.
      configIssueCache.put(logContext, cacheKey, configIssues.toArray(new Issue[0]));
    }

    return configIssues;
  }

  @Override
  public List<Issue> getMaintenanceNoticeIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, maintenanceNoticeLabelName);
  }


  // Connector

  // Cache handling


  /**
   * Get development process of project
   *
   * @return - the project process
   */
  @Override
  public DevelopmentProcess getProjectDevelopmentProcess(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    
    // Finds the project's process template id from the System.ProcessTemplateType property, then
    // follows parent links through the collection's process types until a type's parent is the
    // fixed terminator id. The result describes that last type, so a process inherited from a
    // built-in one resolves to the built-in's name. A broken chain or an unrecognized name yields
    // null, which is not cached.
    String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);

    String ownerId = scmRepoIdentifiers.getOwnerId();
    // A missing owner id costs an extra project lookup through getAccount.
    if (ownerId == null){
      Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
      ownerId = acct.getId();
    }
    // Check cache
    String key = buildDevelopmentProcessCacheKey(collectionName, ownerId);
    DevelopmentProcess process = null;

    // See if we need to check the cache
    if (enhancedCachingSettings.shouldCacheDevelopmentProcess() ) {
      process = projectDevelopmentProcessCache.get(logContext, key);
      if (process != null) {
        logger.debug(logContext, "Project Process successfully found in the cache for key: " + key);
        return process;
      }
    }
    // Not in cache, add it
    AzdoProjectPropertiesDto projectProperties = azdoConnector.getProjectProperties(
        logContext, authToken(logContext, scmToken), collectionName, ownerId);
    // find the process type
    AzdoNameValueDto templateTypePair = projectProperties.getValue().stream()
        .filter(pair -> pair.getName().equals("System.ProcessTemplateType"))
        .findFirst()
        .orElse(null);
    // get list of all the process types
    AzdoProcessTypesDto processTypesDto = azdoConnector.getProcessTypes(
        logContext, authToken(logContext, scmToken), collectionName);
    // search inside processes till you find the parent
    String templateTypeId = templateTypePair.getValue();
    Optional<AzdoProcessTypeDto> type;
    // Each pass looks up the current id and moves to its parent. The loop ends when no type
    // matches or the parent is the terminator, leaving type at that ancestor or empty.
    do {
      String finalTemplateTypeId = templateTypeId;
      type = processTypesDto.getValue().stream()
          .filter(t -> t.getTypeId().equals(finalTemplateTypeId)).findFirst();
      if (type.isPresent())
        templateTypeId = type.get().getParentProcessTypeId();
    } while (type.isPresent() && !templateTypeId.equals("00000000-0000-0000-0000-000000000000"));
    if (type.isPresent()) {
      DevelopmentProcessName name = DevelopmentProcessName.parse(type.get().getName());
      if (name == null) {
        logger.error(logContext, "Failed to match process name to enum. Could this be a custom process with custom work item type? process name: " + type.get().getName());
      } else {
        process = new DevelopmentProcess(name, type.get().getTypeId(), type.get().getParentProcessTypeId());

        // See if we need to cache the dev process
        if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
          projectDevelopmentProcessCache.put(logContext, key, process);
        }
      }
    }

    return process;
  }

  /**
   * Get custom development process of project
   *
   * @return - the project process
   */
  public DevelopmentCustomProcess getCustomProjectDevelopmentProcess(LogContext logContext, String scmToken,
      ScmRepoIdentifiers scmRepoIdentifiers, String customWorkItemType, AzureReposSettings azureReposSettings) {

    // Looks for customWorkItemType by exact name among the work item types of the project's
    // process template; if it is absent, null is returned and nothing is cached. The open state is
    // the first Proposed-category state, or the first InProgress one when there is none, and the
    // closed state is the first Completed one.
    String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);

    String ownerId = scmRepoIdentifiers.getOwnerId();
    if (ownerId == null){
      Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
      ownerId = acct.getId();
    }
    // Check cache
    String key = buildCustomDevelopmentProcessCacheKey(collectionName, ownerId, customWorkItemType);

    // See if we need to check the cache
    if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
      DevelopmentCustomProcess process = projectCustomDevelopmentProcessCache.get(logContext, key);
      if (process != null) {
        logger.debug(logContext, "Custom Project Process successfully found in the cache for key: " + key);
        return process;
      }
    }
    AzdoProjectPropertiesDto projectProperties = azdoConnector.getProjectProperties(
        logContext, authToken(logContext, scmToken), collectionName, ownerId);
    // find the process type
    AzdoNameValueDto templateTypePair = projectProperties.getValue().stream()
        .filter(pair -> pair.getName().equals("System.ProcessTemplateType"))
        .findFirst()
        .orElse(null);
    // get list of all the work items types
    AzdoWorkItemTypesDto workItemTypes = azdoConnector.getWorkItemTypes(
        logContext, authToken(logContext, scmToken), collectionName,
        templateTypePair.getValue());
    // find the work item type
    AzdoWorkItemTypeDto workItemName = workItemTypes.getValue().stream()
          .filter(pair -> pair.getName().equals(customWorkItemType))
          .findFirst()
          .orElse(null);

    if (workItemName == null)
      return null;

    //get all work items status
    AzdoWorkItemCustomStates azdoWorkItemCustomStates = azdoConnector.getWorkItemStates(
          logContext, authToken(logContext, scmToken), collectionName,
          ownerId, workItemName.getName());

    String openState = getWorkItemOpenStateName(logContext, azdoWorkItemCustomStates);
    String closState = getWorkItemCloseStateName(logContext, azdoWorkItemCustomStates);
    DevelopmentCustomProcess process = new DevelopmentCustomProcess(customWorkItemType,
        openState, closState);

    // See if we need to cache the dev process
    if (enhancedCachingSettings.shouldCacheDevelopmentProcess()) {
      projectCustomDevelopmentProcessCache.put(logContext, key, process);
    }
    return process;
  }

  /**
   * Create issue
   *
   * @return an empty set and the created issue
   */
  @Override
  public Pair<Set<String>, Issue> createIssue(LogContext logContext, String scmToken, IssueRequestParams issueRequest) {

    // Create the scm repo identifiers
    ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(issueRequest.getCollectionId(),issueRequest.getOwner(),
            issueRequest.getOwnerId(),issueRequest.getRepository());

    // Get global settings
    AzureReposSettings azdoWorkItemsSettings = getGlobalSettings(logContext, scmToken, scmRepoIdentifiers).getAzdoWorkItemsSettings();

    // A configured work item type switches to the custom process lookup; otherwise the project's
    // process decides the type and states. A null process raises a workItemType
    // configuration-error work item instead of an issue, and a failed create raises a customFields
    // one for this repository.
    String customWorkItemType = azdoWorkItemsSettings.getWorkItemTyps();

    // Get the development process
    DevelopmentProcess developmentProcess = (customWorkItemType != null)? getCustomProjectDevelopmentProcess(
        logContext, scmToken, scmRepoIdentifiers, customWorkItemType, azdoWorkItemsSettings) :
        getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);
    String collectionName = getCollectionName(logContext, scmToken, issueRequest.getCollectionId());
    Pair<HttpResponse, AzdoWorkItemDto> response = null;
    if (developmentProcess == null) {
      logger.error(logContext, "The workItem Not found in this ptoject "
          + issueRequest.getOwner());
      return createOrUpdateWorkItemsConfigError(logContext, scmToken,  issueRequest, scmRepoIdentifiers, collectionName, false);
    }

    String originWrokItemTitle = issueRequest.getTitle();
    // Open workItemType errors are closed first. closeIssue builds its title from issueRequest, so
    // the title is swapped to the error title for each close and restored afterwards.
    List<Issue> configErrorIssues = getCustomWorkItemsConfigError(logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error");
    if (configErrorIssues != null ) {
      for ( Issue issueMap : configErrorIssues) {
        // Items whose title already carries the autoclosed suffix were closed earlier and are left
        // alone.
        if (!issueMap.getTitle().contains(" - autoclosed" )) {
          issueRequest.setTitle("Action Required: Mend work item configuration error (workItemType)");
          closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest, false);
        }
      }
    }
    issueRequest.setTitle(originWrokItemTitle);
    // Create request item
    List<String> tags = new ArrayList<>(issueRequest.getLabels());
    // The repository name is added as a tag; getRepoIssuesByLabel filters on it later.
    tags.add(issueRequest.getRepository());
    // Custom fields are resolved only for a custom work item type; otherwise none are sent.
    Map<String, String> customFields = (customWorkItemType != null) ? getCustomFields(logContext,
            scmToken, scmRepoIdentifiers, collectionName, issueRequest.getOwner(),
            customWorkItemType, azdoWorkItemsSettings):null;
    AzdoCreateWorkItem createItemRequest = new AzdoCreateWorkItem(
        issueRequest.getTitle(),
        issueRequest.getIssueBody(),
        tags,
        customFields);
    // Marks which custom field receives the description, if a field is configured with the
    // description marker.
    createItemRequest.setCustomDescriptiondKey(getCustomDescriptiondKey(customFields));
    response = azdoConnector.createWorkItem(
        logContext, authToken(logContext, scmToken), collectionName, issueRequest.getOwner(),
        developmentProcess.getIssueType(), createItemRequest);
    // A create that returns no work item raises the customFields configuration error for this
    // repository.
    if (response.getValue() == null) {
      logger.error(logContext, "The workItem Not created "
                  + response.getKey());
      return createOrUpdateWorkItemsConfigError(logContext, scmToken,  issueRequest, scmRepoIdentifiers, collectionName, true);
    } else {
      List<Issue> configCustomFieldsErrorIssues = getCustomWorkItemsConfigError(
          logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error", scmRepoIdentifiers.getRepoName());
      if (configCustomFieldsErrorIssues != null ) {
        for (Issue issueMap : configCustomFieldsErrorIssues) {
          if (!issueMap.getTitle().contains(" - autoclosed" )) {
            issueRequest.setTitle(String.format("Action Required: Mend work item configuration error %s (customFields)", scmRepoIdentifiers.getRepoName()));
            closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest, false);
          }
        }
      }
    }
    // States are set on the DTO before mapping, so the Issue knows which state names mean open and
    // closed.
    response.getValue().setOpenState(developmentProcess.getOpenState());
    response.getValue().setClosedState(developmentProcess.getCloseState());
    Issue issue = DtoMapperHandler.getModel(response.getValue(), Issue.class);

    return new Pair<>(new HashSet<>(), issue);
  }

  /**
   * Update issue
   *
   * @return an empty set and the updated issue
   */
  @Override
  public Pair<Set<String>, Issue> updateIssue(LogContext logContext, String scmToken, Integer issueNumber,
                                              IssueRequestParams issueRequest) {

    Issue issue = null;

    // An issue closed by hand is left untouched, and the result holds a null issue. Otherwise the
    // current work item is read for its description, and the development process is taken from
    // issueRequest, where getRepoIssuesByLabel put it.
    if (!issueRequest.isClosedManually()) {

      // Create the scm repo identifiers
      ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(issueRequest.getCollectionId(),
              issueRequest.getOwner(),
              issueRequest.getOwnerId(),
              issueRequest.getRepository());

      // Get the current work item
      List<Integer> workItemIds = Collections.singletonList(issueNumber);
      String ownerId = scmRepoIdentifiers.getOwnerId();
      if (ownerId == null) {
        Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
        ownerId = acct.getId();
      }
      AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
      String collectionName = getCollectionName(logContext, scmToken,
          issueRequest.getCollectionId());
      List<AzdoWorkItemDto> azdoWorkItemsDtoList = azdoConnector.getWorkItems(logContext,
          authToken(logContext, scmToken), collectionName, payload);

      // An empty or failed read skips the update and returns a null issue.
      if (azdoWorkItemsDtoList != null && !azdoWorkItemsDtoList.isEmpty()) {
        AzdoUpdateWorkItem updateDto = new AzdoUpdateWorkItem();
        DevelopmentProcess developmentProcess = issueRequest.getAzdoDevelopmentProcess();
        if (developmentProcess == null) {
          logger.error(logContext,
              "The workItem Not found in this ptoject " + issueRequest.getOwner());
          return createOrUpdateWorkItemsConfigError(logContext, scmToken, issueRequest,
              scmRepoIdentifiers, collectionName, false);
        }

        // Same close-and-restore step for open workItemType errors as in createIssue.
        String originWrokItemTitle = issueRequest.getTitle();
        List<Issue> configErrorIssues = getCustomWorkItemsConfigError(logContext, scmToken,
            scmRepoIdentifiers, "Mend work item configuration error");
        if (configErrorIssues != null) {
          for (Issue issueMap : configErrorIssues) {
            if (!issueMap.getTitle().contains(" - autoclosed")) {
              issueRequest.setTitle(
                  "Action Required: Mend work item configuration error (workItemType)");
              closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest, false);
            }
          }
        }
        issueRequest.setTitle(originWrokItemTitle);

        String openState = developmentProcess.getOpenState();
        String closState = developmentProcess.getCloseState();

        // The state goes back to open when the type changes, when the title carries the autoclosed
        // suffix, or when the issue is reopened.
        if (issueRequest.isShouldChangeIssueType()) {
          updateDto.setWorkItemTypeName(developmentProcess.getIssueType());
          updateDto.setState(openState);
        }
        if (issueRequest.getTitle() != null && issueRequest.getTitle().endsWith(" - autoclosed")) {
          updateDto.setState(openState);
        }
        if (issueRequest.isReopened()) {
          updateDto.setState(openState);
        }
        updateDto.setCurrentDescription(azdoWorkItemsDtoList.get(0).getFields().getDescription());
        updateDto.setTitle(issueRequest.getTitle());
        updateDto.setDescription(issueRequest.getIssueBody());
        issue = doUpdateAndGetIssue(logContext, scmToken, issueNumber, issueRequest, collectionName, openState, closState, updateDto);
        // A failed update raises the customFields configuration error for this repository.
        if (issue == null) {
            return createOrUpdateWorkItemsConfigError(logContext, scmToken,  issueRequest, scmRepoIdentifiers, collectionName, true);

        } else if (issue != null) {
          // Close the open custom fields configuration error work items of the repo
          List<Issue> configCustomFieldsErrorIssues = getCustomWorkItemsConfigError(
              logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error", scmRepoIdentifiers.getRepoName());
          if (configCustomFieldsErrorIssues != null ) {
            for (Issue issueMap : configCustomFieldsErrorIssues) {
              if (!issueMap.getTitle().contains(" - autoclosed" )) {
                issueRequest.setTitle(String.format("Action Required: Mend work item configuration error %s (customFields)", scmRepoIdentifiers.getRepoName()));
                closeIssue(logContext, scmToken, issueMap.getNumber(), issueRequest, false);
              }
            }
          }
        }
      }
    }

    return new Pair<>(new HashSet<>(), issue);
  }

  /**
   * Close work-item
   */
  @Override
  public Issue closeIssue(LogContext logContext, String scmToken, Integer issueNumber,IssueRequestParams issueRequest, boolean updateBody) {
    // Closing appends the autoclosed suffix and moves the item to the closed state. States come
    // from the work item's own type through getWorkItemStates, falling back to the project process
    // when that state list is null.
    String openState = null;
    String closState = null;

    // Create the scm repo identifiers
    ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(issueRequest.getCollectionId(),
            issueRequest.getOwner(),
            issueRequest.getOwnerId(),
            issueRequest.getRepository());

    String collectionName = getCollectionName(logContext, scmToken, issueRequest.getCollectionId());
    String ownerId = scmRepoIdentifiers.getOwnerId();
    if (ownerId == null) {
      Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
      ownerId = acct.getId();
    }

    // Get request payload

    List<Integer> workItemIds = Collections.singletonList(issueNumber);
    AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);

    // request work items from azdo
    List<AzdoWorkItemDto> azdoWorkItemsDtoList = azdoConnector.getWorkItems(logContext,
        authToken(logContext, scmToken), collectionName, payload);

    // request work items custom statuses from azdo
    AzdoWorkItemCustomStates azdoWorkItemCustomStates = getWorkItemStates(logContext, scmToken,
        collectionName, ownerId, azdoWorkItemsDtoList.get(0).getFields().getWorkItemType());
    if (azdoWorkItemCustomStates.getValue() != null) {
      openState = getWorkItemOpenStateName(logContext, azdoWorkItemCustomStates);
      closState = getWorkItemCloseStateName(logContext, azdoWorkItemCustomStates);
    } else { // fall back to the project development process
      DevelopmentProcess developmentProcess = getProjectDevelopmentProcess(
          logContext, scmToken, scmRepoIdentifiers);
      openState = developmentProcess.getOpenState();
      closState = developmentProcess.getCloseState();
    }

    // update work-items
    AzdoUpdateWorkItem updateDto = new AzdoUpdateWorkItem();
    // updateIssue reopens a request whose title ends with this suffix, and createIssue and
    // updateIssue skip config-error items that carry it.
    updateDto.setTitle(issueRequest.getTitle() + " - autoclosed");
    updateDto.setState(closState);
    return doUpdateAndGetIssue(logContext, scmToken, issueNumber, issueRequest, collectionName, openState, closState, updateDto);
  }

  /**
   * Creates, or reopens and rewrites, the configuration-error work item that explains why scan
   * work items could not be written. The customFields variant is per repository and tagged with
   * the error tag plus the repository name; the workItemType variant has the error tag alone. The
   * project's own process supplies the issue type and open state, not the configured custom type,
   * and the returned issue is mapped from an empty DTO.
   */
  public Pair<Set<String>, Issue> createOrUpdateWorkItemsConfigError(LogContext logContext, String scmToken, IssueRequestParams issueRequest,
      ScmRepoIdentifiers scmRepoIdentifiers, String collectionName, boolean isCustomFieldsConfigError) {

    // With the skip setting, nothing is written and the issue is null.
    if (skipWorkItemsConfigErrorLogic)
      return new Pair<>(new HashSet<>(), null);

    // Get the development process
    DevelopmentProcess developmentProcess = getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);
    List<String> tags = new ArrayList<>();

    String workItemTitle;
    String workItemDescription;
    List<Issue> customWorkItemsConfigErrors;

    if (isCustomFieldsConfigError) {
      workItemTitle = String.format("Action Required: Mend work item configuration error %s (customFields)",
          scmRepoIdentifiers.getRepoName());

      workItemDescription = "Mend could not create or update Work Items for your security, license, " +
          "or IaC scan. This may be due to an issue with your configuration settings. Please check " +
          "that all required fields for the specified work item type have been created and filled in " +
          "the customFields configuration parameter. For more information, please refer to the " +
          "<a href=\"https://docs.vendor.example/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";

      tags.add("Mend work item configuration error");
      tags.add(scmRepoIdentifiers.getRepoName());

      // Get the open or closed work items configuration error
      customWorkItemsConfigErrors = getCustomWorkItemsConfigError(logContext, scmToken, scmRepoIdentifiers,
          "Mend work item configuration error", scmRepoIdentifiers.getRepoName());
    } else {
      workItemTitle = "Action Required: Mend work item configuration error (workItemType)";

      workItemDescription = "Mend could not create or update Work Items for your security, license, " +
          "or IaC scan. This may be due to an issue with your configuration settings. Please check " +
          "that the workItemType parameter is correct and it references a proper work item type in " +
          "this project. For more information, please refer to the " +
          "<a href=\"https://docs.vendor.example/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";

      tags.add("Mend work item configuration error");

      // Get the open or closed work items configuration error
      customWorkItemsConfigErrors = getCustomWorkItemsConfigError(logContext,
          scmToken, scmRepoIdentifiers, "Mend work item configuration error");
    }

    // If it doesn't exist create the work item configuration error
    if (customWorkItemsConfigErrors.isEmpty()) {
      // Create request item
      AzdoCreateWorkItem createItemRequest = new AzdoCreateWorkItem(
          workItemTitle,
          workItemDescription,
          tags);
      // No matching item exists, so a new one is created with the tags above.
      azdoConnector.createWorkItem(
          logContext, authToken(logContext, scmToken), collectionName, issueRequest.getOwner(),
          developmentProcess.getIssueType(), createItemRequest);
    } else {
      // update request item
      long workitemId = Long.parseLong(customWorkItemsConfigErrors.get(0).getId());
      // The first match is retitled, re-described and set back to open; its id comes from the
      // mapped Issue as text.
      AzdoUpdateWorkItem updateDto = new AzdoUpdateWorkItem();
      updateDto.setTitle(workItemTitle);
      updateDto.setDescription(workItemDescription);
      updateDto.setState(developmentProcess.getOpenState());
      azdoConnector.updateWorkItem(
          logContext, authToken(logContext, scmToken), collectionName, issueRequest.getOwner(),
          workitemId, updateDto);
    }

    AzdoWorkItemDto azdoWorkItemDto = new AzdoWorkItemDto();
    Issue issue = DtoMapperHandler.getModel(azdoWorkItemDto, Issue.class);

    return new Pair<>(new HashSet<>(), issue);
  }

	

	
	@Override
	public String createIssueMarkdown(LogContext logContext, LorleRixIssue lorleRixIssue, String commitUrl, boolean isExistingUser){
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
	 * Repository customFields win when non-empty, else the global ones apply. Display names are
	 * turned into reference names using the work item type's field list: {Priority: 2}, with a
	 * field Priority whose reference name is Custom.Priority, becomes {Custom.Priority: 2}. Names
	 * the type lacks are dropped, required fields that were not supplied are only logged, and the
	 * result is null when no custom fields are configured.
	 */
	public Map<String, String> getCustomFields(LogContext logContext, String scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers, String collectionName, String ownerId, String customWorkItemType, AzureReposSettings azureReposSettings) {
		Map <String, String> customFieldsAndReferenceName  = null;	
		
		Map<String, String> repoCustomFields = getRepoSettings(logContext, scmToken, scmRepoIdentifiers).getIssueSettings().getCustomFields();
		Map<String, String> customFields = repoCustomFields.isEmpty() ? azureReposSettings.getCustomField() : repoCustomFields;
		
		if (customFields != null) {
			AzdoWorkItemRequiredFieldsDto doWorkItemFields = azdoConnector.getWorkItemFields(logContext,
					 this.authToken(logContext, scmToken), collectionName, ownerId, customWorkItemType);
	
			// Required means alwaysRequired is TRUE; a null flag counts as not required.
			List<AzdoWorkItemTypeDto> requiredFields = doWorkItemFields
					.getValue()
						.stream()
						.filter(item->Boolean.TRUE.equals(item.isAlwaysRequired()))
						.collect(Collectors.toList());

			List<AzdoWorkItemTypeDto> notFoundInCustomFields = requiredFields.stream()
					.filter(item -> !customFields.containsKey(item.getName()))
					.collect(Collectors.toList());
		
			// Check whether all required fields are provided

			if (notFoundInCustomFields.isEmpty()) {
				logger.info(logContext, "ALL the Custom Required Fields Provided");
			} 	 else {
				logger.error(logContext,"Some of the Custom Required Fields NOT Provided" + notFoundInCustomFields);
			}
			
			//get referenceName with the right format:according to the fieldName value.
			customFieldsAndReferenceName = new HashMap<>();
		
			// Each configured name is compared with every field of the type. Where names repeat,
			// the last match decides the value for that reference name.
			for(Map.Entry<String, String> entry: customFields.entrySet()) {
				String fieldName = entry.getKey();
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
	public void createCodeInsightReport(LogContext logContext, String scmToken,
			ScmRepoIdentifiers scmRepoIdentifiers, String commitId, LorleRixScanResults lorleRixScanResults) {
		// Unsupported by Azure Devops	
	}
	
	@Override
	public Branch createBranch(LogContext logContext, String scmToken,
			ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String commitId) {
		// No API call is made; the Branch only carries the requested name and commit id.
		Branch branch = new Branch("");
		branch.setName(scmRepoBranchIdentifiers.getBranchName());
		branch.setCommitId(commitId);

		return branch;
	}

	@Override
	public boolean doesBranchExist(LogContext logContext, String scmToken,
			ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
		return false;
	}
	
	@Override
	public void deleteConfigurationBranch(LogContext logContext, String token,
			ScmRepoIdentifiers scmRepoIdentifiers) {
		// The configuration branch has a fixed name.
		this.deleteBranch(logContext, token, scmRepoIdentifiers.withBranch("lorlerix/configure"));
	}

	@Override
	public void deleteBranch(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {

		String collectionName = getCollectionName(logContext, scmToken, scmRepoBranchIdentifiers);
		
		String projectName = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branchName = scmRepoBranchIdentifiers.getBranchName();
		// getBranch prefixes refs/, so this matches refs/heads/<branch> exactly. With no matching
		// ref, nothing is deleted.
		String fullBranchName = "heads/" + branchName;
		
		AzdoRefDto referenceDto = getBranch(logContext, scmToken, collectionName, projectName, repoName, fullBranchName);
		if (referenceDto != null) {
			azdoConnector.deleteRef(logContext, authToken(logContext, scmToken), collectionName, projectName, repoName, referenceDto);	
		}
	}

	@Override
	public void updateBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
			List<String> branches, List<String> rules) {
		// Unsupported by Azure Devops
	}
	
	@Override
	public void removeBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
			List<String> branches, List<String> rules) {
		// Unsupported by Azure Devops
	}
	
	@Override
	public List<PullRequest> getAllOpenPullRequests(LogContext logContext, String scmToken,
			ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {

		List<PullRequest> pullRequests = new ArrayList<>();
		
		String collectionName = getCollectionName(logContext, scmToken, scmRepoBranchIdentifiers);
		
		String projectName = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branchName = scmRepoBranchIdentifiers.getBranchName();
		// The filter needs a full ref name, so a short name gets refs/heads/ prepended and a full
		// name is left as it is. A failed call is logged and an empty list is returned.
		if (!branchName.startsWith("refs/heads/")) {
			branchName = "refs/heads/" + branchName;
		}
		AzdoPullRequestsDto azdoPullRequestsDto = azdoConnector.getPullRequests(logContext, authToken(logContext, scmToken), collectionName, projectName, repoName, AzdoPullRequestStatusType.ACTIVE, null, branchName);
		
		if (azdoPullRequestsDto == null || azdoPullRequestsDto.getValue() == null) {
			logger.error(logContext, "Failed to get open configuration pull requests");
		} else {
			for (AzdoPullRequestDto pullRequestDto: azdoPullRequestsDto.getValue()) {
				PullRequest pullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
				pullRequests.add(pullRequest);
			}
		}
		return pullRequests;
	}

	@Override
	public List<Issue> searchPullRequests(LogContext logContext, String token, String query) {
		// Unsupported by Azure Devops
		return null;
	}
	
	@Override
	public PullRequest createPullRequest(LogContext logContext, String token,
			ScmRepoIdentifiers scmRepoIdentifiers, String headBranch, String baseBranch, String title, String body) {

		String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
		// Both branches are sent as full refs/heads names.
		AzdoPullRequestDto pullRequestDto = azdoConnector.createPullRequest(logContext, this.authToken(logContext, token), collectionName, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), "refs/heads/" + headBranch, "refs/heads/" + baseBranch, title, body);

		PullRequest createdPullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);

		return createdPullRequest;	
	}
	
	@Override
	public void closePullRequest(LogContext logContext, String token,
			ScmRepoIdentifiers scmRepoIdentifiers, PullRequest pullRequest) { 

		String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
		// Closing abandons the pull request and appends the autoclosed suffix, which
		// getLatestConfigurationFilePullRequestStatus reads as NOT_EXISTS.
		AzdoPullRequestDto pullRequestDto = azdoConnector.updatePullRequest(logContext, this.authToken(logContext, token), collectionName, scmRepoIdentifiers.getOwnerName(),
				scmRepoIdentifiers.getRepoName(), pullRequest.getNumber(), pullRequest.getTitle() + " - autoclosed", null, AzdoPullRequestStatusType.ABANDONED);

		if (pullRequestDto == null) {
			logger.error(logContext, "Failed to close pull request number: " + pullRequest.getNumber() + ", repo: " + scmRepoIdentifiers.getFullName());
		}
	}

	@Override
	public PullRequestStatus getLatestConfigurationFilePullRequestStatus(LogContext logContext,
			String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
		
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		
		String configBranchName = "refs/heads/lorlerix/configure";
		
		// Looks at the first pull request the connector returns from the configuration branch, in
		// any status. Active maps to OPEN, completed to MERGED, one with the autoclosed suffix to
		// NOT_EXISTS, and anything else to CLOSED; no pull requests also gives NOT_EXISTS.
		AzdoPullRequestsDto azdoPullRequestsDto = azdoConnector.getPullRequests(logContext, authToken(logContext, scmToken), collectionName, owner, repoName, AzdoPullRequestStatusType.ALL, null, configBranchName);

		if (azdoPullRequestsDto != null && azdoPullRequestsDto.getValue() != null && !azdoPullRequestsDto.getValue().isEmpty()) {
			AzdoPullRequestDto pullRequest = azdoPullRequestsDto.getValue().get(0);
			String pullRequestStatus = pullRequest.getStatus();
			PullRequestStatus pullRequestLatestStatus;
			if (AzdoPullRequestStatusType.ACTIVE.getValue().equals(pullRequestStatus)) {
				pullRequestLatestStatus = PullRequestStatus.OPEN;	
			} else if (AzdoPullRequestStatusType.COMPLETED.getValue().equals(pullRequestStatus)) {
				pullRequestLatestStatus = PullRequestStatus.MERGED;						
			} else if (pullRequest.getTitle().endsWith(" - autoclosed")) {
				pullRequestLatestStatus = PullRequestStatus.NOT_EXISTS;
			} else {
				pullRequestLatestStatus = PullRequestStatus.CLOSED;
			}
			return pullRequestLatestStatus;
		}
		return PullRequestStatus.NOT_EXISTS;
	}	
	
	@Override
	public void updatePullRequestCheckStatus(LogContext logContext, String token,
			ScmRepoIdentifiers scmRepoIdentifiers, String prId, CheckRun checkRun, String checkRunName, RepositorySettings repoSettings) {

		String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
		String projectName = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		
		// checkName is the status context name in the repository's naming scheme. It is null for a
		// check that the mapping does not know.
		Pair<String, AzdoPullRequestCheckStatusType> prStatus = getPullRequestStatusByCheckRun(logContext, checkRun, checkRunName, repoSettings);
		AzdoPullRequestCheckStatusType statusType = prStatus.getValue();
		String checkName = prStatus.getKey();

		String commitUrl = null;

		// The target URL is the check run's details URL when present, else the remote URL of the
		// latest pull-request commit.
		if (StringUtils.isBlankOrWhitespace(checkRun.getDetailsUrl())) {
			AzdoCommitsDto commits = azdoConnector.getPullRequestCommits(logContext, authToken(logContext, token), collectionName, projectName, repoName, prId, 1);
			if (commits != null && commits.getValue() != null && !commits.getValue().isEmpty()) {
				String lastPrCommitId = commits.getValue().get(0).getCommitId();
				
				AzdoCommitDto lastPrCommitDto = azdoConnector.getCommit(logContext, authToken(logContext, token), collectionName, projectName, repoName, lastPrCommitId);
				
				if (lastPrCommitDto != null) {
					commitUrl = lastPrCommitDto.getRemoteUrl();
				} 
			}	
		} else {
			commitUrl = checkRun.getDetailsUrl();
		}

		// Existing statuses with this name, in either scheme, are deleted before posting, so the
		// pull request shows one status per check.
		this.removeOldPullRequestCheckStatus(logContext, token, collectionName, projectName, repoName, prId, checkName);

		AzdoCreatePRStatusDto createPRStatusDto = new AzdoCreatePRStatusDto();
		createPRStatusDto.setState(statusType.getValue());
		createPRStatusDto.setDescription(checkRunName);
		// The context genre follows the naming setting.
		createPRStatusDto.setContext(new AzdoContextDto(repoSettings.isUseLorleRixCheckNames() ? "LorleRix" : "Mend", checkName));

		// when extension links are used, link to the extension instead of the commit
		if (checkRun.getHeadSha() != null && this.usesExtensionLinks(logContext, token)) {
			boolean installed = isExtensionInstalled(logContext, token, collectionName, scmRepoIdentifiers.getCollectionId());
			AzdoRepositoryDto repository = installed ? getRepository(logContext, token, collectionName, projectName, repoName) : null;
			String extensionUrl = extensionLink(scmRepoIdentifiers, collectionName, installed, repository == null ? null : repository.getId(),
					checkRun.getHeadSha(), COMMIT_CHECK_TYPE_BY_PR_CHECK_NAME.get(checkName));
			if (extensionUrl != null) {
				commitUrl = extensionUrl;
			}
		}

		if (commitUrl != null) {
			// The URL is trimmed and its spaces are percent-encoded; other characters pass through
			// unchanged.
			createPRStatusDto.setTargetUrl(commitUrl
					.trim()
					.replace(" ", "%20"));
		}

		AzdoPullRequestIterationsDto iterationsDto = azdoConnector.getPullRequestIterations(logContext, authToken(logContext, token), collectionName, projectName, repoName, prId);

		if (iterationsDto != null && iterationsDto.getValue() != null && !iterationsDto.getValue().isEmpty()) {
			// The status is attached to the highest iteration id; with no iterations it is posted
			// without one.
			Integer iterationId = iterationsDto.getValue().stream()
					.map(AzdoPullRequestIterationDto::getId)
					.max(Integer::compareTo).orElse(null);
			if (iterationId != null) {
				logger.info(logContext, "Found latest iteration id: " + iterationId + " for PR: " + prId);
				createPRStatusDto.setIterationId(iterationId);
			}
		}

		// Posted last, once state, description, context, target URL and iteration are set.
		azdoConnector.createPullRequestStatus(logContext, authToken(logContext, token),
				collectionName, projectName, repoName, prId, createPRStatusDto);
	}

	@Override
	public void createProjectWebhook(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		// Unsupported by Azure Devops
		return;
	}

 	@Override
	public List<String> getSupportedWebhookTypes() {
		// The shared static list itself is returned, not a copy.
		return supportedWebhookTypes;
	}
	
	@Override
	public Map<String, List<Webhook>> getWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers);
		
		if (StringUtils.isBlankOrWhitespace(webhookInterceptorUrl)) {
			logger.error(logContext, "Webhook interceptor URL is empty, skipping webhook deletion.");
			return null;
		}
		
		AzdoWebhooksDto webhooksDto = azdoConnector.getWebhooks(logContext, authToken(logContext, scmToken), collectionName);

		Map<String, List<Webhook>> webhooks = new HashMap<>();
		if (webhooksDto == null) {
			logger.error(logContext, "Failed to get webhooks");
			webhooks = null;
		} else if (webhooksDto.getValue() == null) {
			logger.warn(logContext, "webhooksDto.getValue() is null!");
		} else {
			for (AzdoWebhookDto webhookDto: webhooksDto.getValue()) {
				if (webhookDto.getConsumerInputs() != null && webhookInterceptorUrl.equalsIgnoreCase(webhookDto.getConsumerInputs().getUrl())) {
					String projectId = webhookDto.getPublisherInputs() == null ? null : webhookDto.getPublisherInputs().getProjectId();
					Webhook webhook = DtoMapperHandler.getModel(webhookDto, Webhook.class);
					if (webhooks.containsKey(projectId)) { 
						webhooks.get(projectId).add(webhook);
					} else {
						List<Webhook> whList = new ArrayList<>();
						whList.add(webhook);
						webhooks.put(projectId, whList);
					}
				} else if (webhookDto.getConsumerInputs() != null && webhookInterceptorUrlToRemove != null && webhookInterceptorUrlToRemove.equalsIgnoreCase(webhookDto.getConsumerInputs().getUrl())) {
					// remove old interceptor webhook
					String projectId = webhookDto.getPublisherInputs() == null ? null : webhookDto.getPublisherInputs().getProjectId();
					
					logger.info(logContext, "Removed old webhook with URL: " + webhookDto.getConsumerInputs().getUrl() + ", collectionName: " + collectionName + ", projectId: " + projectId);	
 					
					deleteWebhook(logContext, scmToken, collectionName, webhookDto.getId());
				}
			}
		}	
		return webhooks;
	}
	
	@Override
	public boolean createWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {		
		if (StringUtils.isBlankOrWhitespace(webhookInterceptorUrl)) {
			logger.error(logContext, "Webhook interceptor URL is empty, skipping webhook creation.");
			return false;
		}
		
		String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers);
		AzdoProjectDto projectDto = getProject(logContext, scmToken, collectionName, scmOwnerIdentifiers.getOwnerName());
		
		// Create project level webhooks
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








    @Override
    public boolean createWebhook(LogContext logContext, String scmToken, String collectionName, String projectId, String webhookTypeStr) {
        AzdoWebhookType webhookType = AzdoWebhookType.getType(webhookTypeStr);
        if (webhookTypeStr == null) {
            logger.error(logContext, "Undupported webhook type: " + webhookTypeStr);
            return false;
        }
        String basicAuthPassword;
        try {
            // The webhook's basic-auth password is the SHA-1 of the project id;
            // isPayloadAuthenticated recomputes it from the payload.
            basicAuthPassword = ChecksumCalculator.calculateSha1(projectId);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate hash for project id: " + projectId, ex);
            return false;
        }
        AzdoCreateOrUpdateWebhookDto request = new AzdoCreateOrUpdateWebhookDto(
                webhookType,
                webhookInterceptorUrl,
                projectId,
                basicAuthPassword);

        AzdoWebhookDto azdoWebhookDto = azdoConnector.createWebhook(logContext, authToken(logContext, scmToken), collectionName, request);
        // Success requires a returned webhook with an id.
        if (azdoWebhookDto != null && azdoWebhookDto.getId() != null) {
            return true;
        }
        logger.warn(logContext, "Failed to create webhook. Type: " + webhookType.getValue() + ", project-id: " + projectId);
        return false;
    }

    @Override
    public void deleteWebhook(LogContext logContext, String scmToken, String collectionName, String webhookId) {
        logger.info(logContext, "Deleting webhook for collection " + collectionName + " with id: " + webhookId);
        azdoConnector.deleteWebhook(logContext, authToken(logContext, scmToken), collectionName, webhookId);
    }

    @Override
    public void deleteAllWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        if (StringUtils.isBlankOrWhitespace(webhookInterceptorUrl)) {
            logger.error(logContext, "Webhook interceptor URL is empty, skipping webhook deletion.");
            return;
        }

        String projectIdToDelete = scmOwnerIdentifiers.getOwnerName();
        String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers);

        AzdoWebhooksDto webhooksDto = azdoConnector.getWebhooks(logContext,
                authToken(logContext, scmToken),
                collectionName);

        if (webhooksDto == null || webhooksDto.getValue() == null) {
            return;
        }

        for (AzdoWebhookDto webhookDto : webhooksDto.getValue()) {
            if (webhookDto.getConsumerInputs() != null && webhookInterceptorUrl.equalsIgnoreCase(webhookDto.getConsumerInputs().getUrl())) {

                // A webhook without publisher inputs gets the text null as its project id.
                String projectId = webhookDto.getPublisherInputs() == null ? "null" : webhookDto.getPublisherInputs().getProjectId();
                if (StringUtils.isBlankOrWhitespace(projectIdToDelete) || projectIdToDelete.equals(projectId)) {
                    logger.info(logContext, "Deleting webhook for project: " + projectId + ", eventType: " + webhookDto.getEventType() + ", actionDescription: " + webhookDto.getActionDescription());
                    azdoConnector.deleteWebhook(logContext, authToken(logContext, scmToken), collectionName, webhookDto.getId());
                }
            }
        }

    }

    @Override
    public boolean doesProjectWebhookExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return true;
    }

    @Override
    public String getSecurityDashboardJobIdByCommitIdAndBranchName(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                                                   String branchName) {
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

    @Override
    public AzdoRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                  boolean validateFileExistence) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        // The branch is left null, and the resolved collection name is stored on the identifiers
        // so that later lookups take it directly instead of searching again.
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = scmRepoIdentifiers.withBranch(null);
        scmRepoBranchIdentifiers.setCollectionName(collectionName);
        return getRepoSettings(logContext, scmToken, scmRepoBranchIdentifiers, AzdoRepositorySettings.class, validateFileExistence);
    }

    @Override
    public AzdoRepositorySettings getRepoSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo) {
        // Reads the inherited configuration of the given config repo and merges it, as
        // repo-config.json, with its parent. Merge errors are appended to the settings' errors,
        // and the file is reported as existing.
        String fileContent = getInitialInheritedConfigurationFile(configRepo);
        List<SettingsError> settingsErrors = new ArrayList<>();
        AzdoRepositorySettings repoSettings = mergeRepoConfigFileWithParent(logContext, scmToken, configRepo, "repo-config.json",
                fileContent, AzdoRepositorySettings.class, settingsErrors);
        repoSettings.setFileExistsInRepository(true);
        repoSettings.getErrors().addAll(settingsErrors);
        return repoSettings;
    }

    @Override
    public GlobalSettings getGlobalSettings(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return getGlobalSettings(logContext, scmToken, scmOwnerIdentifiers.withRepoName(null));
    }

    @Override
    public GlobalSettings getGlobalSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getGlobalSettings(logContext, scmToken, scmRepoIdentifiers, GlobalSettings.class);
    }

    @Override
    public GlobalSettings getGlobalSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken,
                                                                  ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        return getGlobalSettingsByConfigRepo(logContext, scmToken, scmRepoBranchIdentifiers, GlobalSettings.class);
    }

    @Override
    public ConfigRepoSearchResult findConfigurationRepo(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // Looks first in the owner's project and then in the configuration project for the
        // configuration repository. The result's repo is null when neither exists.
        ScmRepoBranchIdentifiers configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, scmToken,
                scmOwnerIdentifiers.withRepoName(configurationRepoName));
        if (configRepo == null) {
            configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, scmToken, scmOwnerIdentifiers.toNewOwner(configurationAccountName)
                    .withRepoName(configurationRepoName));
        }
        return new ConfigRepoSearchResult(scmToken, configRepo);
    }

    @Override
    public boolean isOpenConfigurationPullRequestsExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return false;
    }

    @Override
    public boolean isOpenPullRequestsExistWithHeadAndBase(LogContext logContext, String token, String baseBranch, String headBranch,
                                                          ScmRepoIdentifiers scmRepoIdentifiers) {
        return false;
    }

    @Override
    public String getInitialRepoConfigurationFile(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers, boolean isExistingUser,
                                                  OrganizationEntitlement entitlement) {
        // Without a configuration repository, the default file chosen at construction is used.
        ScmRepoBranchIdentifiers configRepo = findConfigurationRepo(logContext, token, scmOwnerIdentifiers).getConfigRepo();
        if (configRepo != null) {
            return getInitialInheritedConfigurationFile(configRepo);
        } else {
            return getDefaultRepoConfigurationFile(logContext, isExistingUser, entitlement);
        }
    }

    @Override
    public String getDefaultRepoConfigurationFile(LogContext logContext, boolean isExistingUser, OrganizationEntitlement entitlement) {
        // The arguments do not change the result.
        return initialConfigurationFile;
    }

    @Override
    public void linkRepoReadMeToProjectDescription(LogContext logContext, String token, ScmRepoIdentifiers repoIdentifiers) {
        logger.info(logContext, "Linking Readme to lorlerix-config project description");
        // Points the configuration project's description at this repository's README, using the
        // repository's project id.
        String collectionName = getCollectionName(logContext, token, repoIdentifiers);
        Repository wsConfigRepo = getRepository(logContext, token, repoIdentifiers);
        azdoConnector.setProjectDescriptionReadMe(logContext, authToken(logContext, token), collectionName,
                wsConfigRepo.getAccount().getId(), wsConfigRepo.getId());
    }

    @Override
    public String getLinkToHostRuleDocs(String linkText) {
        return "<a target=\"_blank\" href=\"https://docs.mend.io/bundle/integrations/page/installation_of_mend_for_azure_repos.html#InstallationofMendforAzureRepos-PrivateRegistrySettings(hostRules)\">" + linkText
                + "</a>";
    }

    @Override
    public void clearCacheOnRegistration(LogContext logContext, String wsOrgToken) {
        try {
            // Only the cached PAT is dropped, so the next call reads the vault again.
            final String hash = ChecksumCalculator.calculateSha1(wsOrgToken);
            patCache.remove(logContext, "AZDO_KEY__" + hash);
        } catch (Exception e) {
            logger.error(logContext, "Failed to clear the cached PAT for the registered integration", e);
        }
    }

    @Override
    public void clearCacheOnIntegrationRemoval(LogContext logContext, String wsOrgToken) {
        try {
            // Drops the cached PAT, the cached Entra access token and the auth scheme for the
            // removed integration.
            final String hash = ChecksumCalculator.calculateSha1(wsOrgToken);
            patCache.remove(logContext, "AZDO_KEY__" + hash);
            patCache.remove(logContext, "AZDO_OAUTH__" + hash);
            authSchemeCache.remove(logContext, "AZDO_AUTH_TYPE__" + hash);
        } catch (Exception e) {
            logger.error(logContext, "Failed to clear the cached credentials for the removed integration", e);
        }
    }

    /**
     * Comment updates on pull requests and issues are no-ops for this platform.
     */
    @Override
    public void updateComments(LogContext ctx, String token, ScmRepoBranchIdentifiers scmRepoIdentifiers, String baseBranch,
         String commitId, String prId, List<PullRequestCommentPublishModel> models) {
    }

    @Override
    public void updateComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                              String commentId, String body) {
    }

    @Override
    public void deleteComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                              String commentId) {
    }

    @Override
    public String createIssueComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                     String issueNumber, CommentPublishModel commentModel) {
        return null;
    }

    @Override
    public void updateIssueComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                   String commentId, CommentPublishModel commentModel) {
    }

    @Override
    public <T extends Model> T getPayload(LogContext logContext, String payload, Class<T> sClass) {
        T requestDto = null;
        if (sClass.equals(WebHookPayload.class)) {
            AzdoBaseWebhookDto obj = jsonSerializer.deserialize(payload, AzdoBaseWebhookDto.class);
            if (obj == null) {
                return null;
            }
            String eventType = obj.getEventType();
            if (AzdoWebhookType.PUSH.getValue().equalsIgnoreCase(eventType)) {
                obj = jsonSerializer.deserialize(payload, AzdoPushWebhookDto.class);
                requestDto = (T) DtoMapperHandler.getModel(obj, PushPayload.class);

            } else if (AzdoWebhookType.PULL_REQUEST_CREATED.getValue().equalsIgnoreCase(eventType) ||
                    AzdoWebhookType.PULL_REQUEST_UPDATED.getValue().equalsIgnoreCase(eventType)) {
                obj = jsonSerializer.deserialize(payload, AzdoPullRequestWebhookDto.class);
                requestDto = (T) DtoMapperHandler.getModel(obj, PullRequestPayload.class);

            } else if (!AzdoWebhookType.WORK_ITEM_CREATED.getValue().equalsIgnoreCase(eventType) &&
                AzdoWebhookType.WORK_ITEM_UPDATED.getValue().equalsIgnoreCase(eventType)) {
                obj = jsonSerializer.deserialize(payload, AzdoWorkItemUpdatedWebhookDto.class);
                requestDto = (T) DtoMapperHandler.getModel(obj, IssuesPayload.class);
            }
            return requestDto;
        }

        return jsonSerializer.deserialize(payload, sClass);
    }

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

    @Override
    public Pair<Boolean, String> isPayloadAuthenticated(ScmLogContext logContext, String payload, Map<String, List<String>> headers) {
        AzdoBaseWebhookDto payloadObject = jsonSerializer.deserialize(payload, AzdoBaseWebhookDto.class);

        // The project id must be present in the payload, because the expected password is derived
        // from it.
        if (payloadObject.getResourceContainers() == null ||
                payloadObject.getResourceContainers().getProject() == null ||
                payloadObject.getResourceContainers().getProject().getId() == null) {
            logger.warn(logContext, "resource containers attribute is empty!");
            return new Pair<>(false, null);
        }

        if (headers == null || headers.isEmpty() || !headers.containsKey("Authorization")) {
            logger.warn(logContext, "webhook did not contain and authorisation headers!");
            return new Pair<>(false, null);
        }

        // the basic auth password of the webhook is the SHA-1 of the project id
        String projectId = payloadObject.getResourceContainers().getProject().getId();
        String hashedProjectId;
        try {
            hashedProjectId = ChecksumCalculator.calculateSha1(projectId);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate hash for project id: " + projectId, ex);
            return new Pair<>(false, null);
        }
        String headerVal = headers.get("Authorization").get(0);
        // Takes the text after the first space, base64-decodes it and removes every colon, so a
        // user:password of :abc becomes abc before the case-insensitive comparison.
        String decodedHeader = new String(Base64.getDecoder().decode(headerVal.split(" ")[1]), StandardCharsets.UTF_8).replace(":", "");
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

    @Override
    public String getWsEnvIdByPayload(ScmLogContext logContext, String payload) {
        AzdoBaseWebhookDto payloadObject = jsonSerializer.deserialize(payload, AzdoBaseWebhookDto.class);
        // Maps the payload's collection id to the workspace environment id through the identifiers
        // service; lookup errors give null.
        String collectionId = payloadObject.getResourceContainers().getCollection().getId();
        try {
            LorleRixIdentifiers lorleRixIdentifiers = lorleRixIdentifiersService
                    .getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.azdoByCollectionId(collectionId));
            return lorleRixIdentifiers.getWssEnvId();
        } catch (Exception ex) {
            logger.error(logContext, "Failed to get integration properties by collection id", ex);
            return null;
        }
    }

    @Override
    protected String buildRepoSettingsCacheKey(ScmRepoIdentifiers scmRepoIdentifiers) {
        // Settings keys use the collection id, whereas the response caches use the collection
        // name.
        return "repoSettings_" + scmRepoIdentifiers.getCollectionId() + "_" + scmRepoIdentifiers.getOwnerName() + "_" + scmRepoIdentifiers.getRepoName();
    }

    @Override
    protected String getGlobalSettingsKey(ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return "globalSettings_" + scmOwnerIdentifiers.getCollectionId() + "_" + scmOwnerIdentifiers.getOwnerName();
    }

    @Override
    protected String getGlobalSettingsKey(ScmOwnerIdentifiers scmOwnerIdentifiers, String settingsInheritedFrom) {
        // Inherited global settings are keyed by collection id and by the owner they are inherited
        // from.
        return "globalSettings_" + scmOwnerIdentifiers.getCollectionId() + "_" + settingsInheritedFrom;
    }

    @Override
    public String getCollection(LogContext logContext, String orgToken, String collectionId) {
        // Reads or mints the org's token first, then resolves the name with it. The result is null
        // when no token is available.
        String accessToken = getInstallationAccessToken(logContext, null, null, orgToken);
        if (StringUtils.isNotBlankOrWhitespace(accessToken)) {
            return getCollectionName(logContext, accessToken, collectionId);
        }
        return null;
    }

    /**
     * The user-supplied default replaces the built-in one only when it parses into a non-null
     * GhRepositorySettings. Blank text, unparsable text, or text that parses to null all fall back
     * to the built-in file.
     */
    private String getInitialRepoConfigurationFile() {
        final String defaultConfigurationFile = getDefaultConfigurationFile("azdo.lorlerix");
        final String userConfigurationFile = getUserProvidedDefaultConfigurationFile();
        // return default configuration file if user property was not set
        if (StringUtils.isBlankOrWhitespace(userConfigurationFile)) {
            return defaultConfigurationFile;
        }

        // try to parse the user property - if parsing fails, return default configuration file
        boolean error = false;
        try {
            final GhRepositorySettings parsedFile = jsonSerializer.deserialize(userConfigurationFile, GhRepositorySettings.class);
            if (parsedFile == null) {
                error = true;
            }
        } catch (Exception ex) {
            logger.error("Failed to parse user provided default Mend configuration file. Content: " + userConfigurationFile, ex);
            error = true;
        }

        if (error) {
            return defaultConfigurationFile;
        }

        return userConfigurationFile;
    }



	/**
	 * Re-renders with more alerts hidden until the body fits or the hidden count reaches
	 * filterLimit. For example, with a step of 3 and 10 alerts, 3, 6, 9 and then 12 alerts are
	 * hidden, and the loop stops after the render at 12. If the body still does not fit, it
	 * becomes a short notice carrying the log context. issueModel is changed in place.
	 */
	private String limitIssueMarkdownLength(LogContext logContext, IssuePublishModel issueModel, String issueBody, long filterLimit) {
		int counter = 0;
		int numberOfAlertsToIgnore = 0;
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
	 * Same loop for check runs, bounded by the model's vulnerability count and stepping by
	 * countToRemoveFromLongCheckrun.
	 */
	private String limitCheckrunMarkdownLength(LogContext logContext, VulnerabilityCheckRunPublishModel checkrunModel, String issueBody) {
		int filterLimit = checkrunModel.getVulnerabilities().size();
		int counter = 0;
		int numberOfAlertsToIgnore = 0;
		while (issueBody != null && issueBody.length() > checkrunMaxCharacterLimit && numberOfAlertsToIgnore < filterLimit) {
			counter++;
			numberOfAlertsToIgnore = counter * countToRemoveFromLongCheckrun;
			logger.info(logContext, "Checkrun too long: " + issueBody.length() + ". retry: " + counter);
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
	 * A collection name already on the identifiers is used without any lookup.
	 */
	private String getCollectionName(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmIdentifiers) {
		// The collection name might be already provided
		if (StringUtils.isNotBlankOrWhitespace(scmIdentifiers.getCollectionName())) {
			return scmIdentifiers.getCollectionName();
		}
		// Alternatively get it from collection id + token
		String collectionId = scmIdentifiers.getCollectionId();
		return getCollectionName(logContext, scmToken, collectionId);
	}

	/**
	 * On a cache miss with no token, null is returned without any call. Otherwise the token's
	 * profile gives a member id, the member's accounts are listed, and the one whose account id
	 * equals collectionId supplies the name, which is then cached for a day. A name that is not
	 * found is not cached, so the lookup repeats on later calls.
	 */
	String getCollectionName(LogContext logContext, String scmToken, String collectionId) {
		String cacheKey = getCollectionNameCacheKey(collectionId);
		String collectionName = collectionNameCache.get(logContext, cacheKey);
		if (collectionName == null) {
			if (scmToken == null) {
				return collectionName;
			}
			AzdoProfileDto profile = azdoConnector.getProfile(logContext, authToken(logContext, scmToken));
			if (profile == null || StringUtils.isBlankOrWhitespace(profile.getId())) {
				logger.warn(logContext, "Could not get PAT profile");
				return null;
			}

			// Collection name not in cache
			String memberId = profile.getId();
			AzdoAccountsDto azdoAccountsDto = azdoConnector.getAccounts(logContext, authToken(logContext, scmToken), memberId);
			if (azdoAccountsDto == null || azdoAccountsDto.getValue() == null) {
				logger.error(logContext, "Could not get accounts for memberId: " + memberId);
				return null;
			}

			// Iterate over accounts, find our collection id and its name
			for (AzdoAccountDto azdoAccountDto : azdoAccountsDto.getValue()) {
				// Entries without an id or a name are skipped.
				if (azdoAccountDto == null || azdoAccountDto.getAccountId() == null || azdoAccountDto.getAccountName() == null) {
					continue;
				}
				String accountId = azdoAccountDto.getAccountId();
				String accountName = azdoAccountDto.getAccountName();

				if (accountId.equals(collectionId)) {
					collectionName = accountName;
					collectionNameCache.put(logContext, cacheKey, collectionName);
					break;
				}
			}
		}

		return collectionName;
	}

	private String getCollectionNameCacheKey(String collectionId) {
		return "collectionName_" + collectionId;
	}

	/**
	 * Returns only a ref whose name is exactly refs/ plus branchName; other entries in the list
	 * are skipped. null means there was no exact match.
	 */
	private AzdoRefDto getBranch(LogContext logContext, String scmToken, String collectionName, String projectName, String repoName, String branchName) {
		AzdoRefsDto azdoRefsDto = azdoConnector.getRefs(logContext,authToken(logContext, scmToken), collectionName, projectName, repoName, branchName);
		String refName = "refs/" + branchName;
		AzdoRefDto azdoRefDto;

		if (azdoRefsDto != null && azdoRefsDto.getValue() != null) {
			for (AzdoRefDto refDto : azdoRefsDto.getValue()) {
				azdoRefDto = refDto;
				if (refName.equals(azdoRefDto.getName())) {
					return azdoRefDto;
				}
			}
		}

		return null;
	}

	/**
	 * Workspace info is shown only on base-branch runs and only when the repository setting asks
	 * for it. Null data or settings give false.
	 */
	private boolean shouldAddWsInfo(LogContext ctx, RepositorySettings repoSettings, CheckRunExtraData data){
		boolean addProjectToken = false;
		if(data != null && repoSettings != null){
			if(repoSettings.shouldShowWsInfoInCheckRuns()) {
				addProjectToken = data.isBaseBranch();
			}
		}
		return addProjectToken;
	}

	/**
	 * Appends the check status in an HTML comment wrapped in the header tags, as in <!--
	 * <H>pullRequestCheckStatus=value</H> --> for header H, so it does not show when rendered but
	 * getCheckRunComment can find it. An existing comment with the header is edited; otherwise a
	 * new thread is created and its first comment returned, or null when creation fails.
	 */
	private AzdoDiscussionCommentDto updateOrCreateCheckRunComment(LogContext logContext, String scmToken, String collectionName,
		AzdoRepositoryDto repositoryDto, String commitId, String comment, String hiddenHeaderName, AzdoPullRequestCheckStatusType pullRequestCheckStatus) {

		String hiddenHeaderOpen = "<" + hiddenHeaderName + ">";
		String hiddenHeaderClose = "</" + hiddenHeaderName + ">";

		// Hide the status in a hidden comment
		comment = comment +
			"<!-- " +
			hiddenHeaderOpen +
			"pullRequestCheckStatus=" + pullRequestCheckStatus.getValue() +
			hiddenHeaderClose +
			" -->";

		String projectId = repositoryDto.getProject().getId();
		String repoId = repositoryDto.getId();

		// If a check run comment already exists, update it
		AzdoDiscussionCommentDto checkRunComment = getCheckRunComment(logContext, scmToken, collectionName, projectId, repoId, commitId, hiddenHeaderName);
		if (checkRunComment != null) {
			String threadId = checkRunComment.getThreadId();
			String commentId = checkRunComment.getId();
			// The edit is addressed by thread and comment id only.
			checkRunComment= azdoConnector.updateCommitComment(logContext, authToken(logContext, scmToken), collectionName, threadId, commentId, comment);
		}
		// Otherwise create a new one
		else {
			AzdoDiscussionDto azdoDiscussionDto = azdoConnector.createCommitComment(logContext,authToken(logContext, scmToken), collectionName, projectId, repoId, commitId, comment);
			if (azdoDiscussionDto != null && azdoDiscussionDto.getComments() != null && !azdoDiscussionDto.getComments().isEmpty()) {
				checkRunComment = azdoDiscussionDto.getComments().get(0);
			} else {
				logger.error(logContext,"Failed to create check run commit comment");
			}
		}
		return checkRunComment;
	}

	/**
	 * For a given project, repo, commit, find a comment with a given
	 * hidden name, and return it.
	 * For checkrun it can only be a commit, not a pull request
	 * @param logContext the log context
	 * @param scmToken the token
	 * @param collectionName the collection name
	 * @param projectId the project id
	 * @param repoId the repository id
	 * @param commitId the commit id
	 * @param hiddenHeaderName the hidden name searched in the comment
	 * @return the first comment including the hidden name
	 */
	private AzdoDiscussionCommentDto getCheckRunComment(LogContext logContext, String scmToken, String collectionName, String projectId, String repoId, String commitId, String hiddenHeaderName){

		String hiddenHeaderOpen = "<" + hiddenHeaderName + ">";

		// Comments created before the headers were renamed do not have the new
		// names in them, so search for the new header as well as the old one
		String hiddenHeaderOpenOld = hiddenHeaderOpen;
		// With no alternate name, both searches use the same header.
		if (OLD_HEADER_NAMES.containsKey(hiddenHeaderName)) {
			hiddenHeaderOpenOld = "<" + OLD_HEADER_NAMES.get(hiddenHeaderName) + ">";
		}


		AzdoDiscussionsDto azdoDiscussionsDto = azdoConnector.getCommitComments(logContext,authToken(logContext, scmToken), collectionName, projectId, repoId, commitId);

		if (azdoDiscussionsDto != null && azdoDiscussionsDto.getValue() != null) {
			for (AzdoDiscussionDto discussion : azdoDiscussionsDto.getValue()) {
				if (discussion.getComments() == null) {
					continue;
				}
				for (AzdoDiscussionCommentDto comment : discussion.getComments()) {
					// If a comment with the special hidden header exists, return it.
					if (comment.getContent() != null && (comment.getContent().contains(hiddenHeaderOpen) || comment.getContent().contains(hiddenHeaderOpenOld))) {
						return comment;
					}
				}
			}
		}
		return null;
	}

	/**
	 * On success, the states are stamped on the response and an optional comment is added, with
	 * two emoji shortcodes replaced by their Unicode characters. The comment is skipped when
	 * mapping fails or the text is blank. The result is null when the update call fails.
	 */
	private Issue doUpdateAndGetIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest, String collectionName, String openState , String closeState, AzdoUpdateWorkItem updateDto) {
		AzdoWorkItemDto response = azdoConnector.updateWorkItem(logContext, authToken(logContext, scmToken), collectionName, issueRequest.getOwner(), issueNumber.intValue(), updateDto);
		if (response != null) {
			response.setOpenState(openState);
			response.setClosedState(closeState);
			Issue issue = DtoMapperHandler.getModel(response, Issue.class);
			if (issue != null && StringUtils.isNotBlankOrWhitespace(issueRequest.getComment())) {
				String comment = issueRequest.getComment().replace(":heavy_check_mark:", "✔️").replace(":information_source:", "ℹ️");
				this.azdoConnector.addWorkItemComment(logContext, authToken(logContext, scmToken), collectionName, issueRequest.getOwner(), String.valueOf(issueNumber), comment);
			}

			return issue;
		} else {
			logger.error(logContext, "The issue number " + issueNumber + " in "+ collectionName+ " NOT update");
			return null;
		}
	}


	/**
	 * Queries work item ids in the project by tag labelName and by repository name, reads the
	 * items and maps each one to an Issue. The development process, custom or project-wide, is
	 * attached to each issue so that updateIssue can reuse it; if it cannot be resolved, an empty
	 * list is returned.
	 */
	private List<Issue> getRepoIssuesByLabel(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String labelName) {
		List<Issue> issues = new ArrayList<>();
		DevelopmentProcess developmentProcess = null;
		String ownerId = scmRepoIdentifiers.getOwnerId();
		if (ownerId == null) {
			Account acct = this.getAccount(logContext, scmToken, scmRepoIdentifiers);
			ownerId = acct.getId();
		}
		new HashMap<>();
		String collectionName = this.getCollectionName(logContext, scmToken, scmRepoIdentifiers);
		AzdoWorkItemQueryResultDto workItemQueryResultDto = this.azdoConnector.getWorkItemIds(logContext, this.authToken(logContext, scmToken), collectionName, scmRepoIdentifiers.getOwnerName(), labelName, scmRepoIdentifiers.getRepoName() );
		if (workItemQueryResultDto != null && workItemQueryResultDto.getWorkItems() != null) {
			List<Integer> workItemIds = workItemQueryResultDto.getWorkItems().stream().map(AzdoThinWorkItemDto::getId).collect(Collectors.toList());
			AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
			List<AzdoWorkItemDto> azdoWorkItemsDtoList = this.azdoConnector.getWorkItems(logContext, this.authToken(logContext, scmToken), collectionName, payload);
			if (azdoWorkItemsDtoList != null) {
				AzureReposSettings azdoWorkItemsSettings = this.getGlobalSettings(logContext, scmToken, scmRepoIdentifiers).getAzdoWorkItemsSettings();
				String customWorkItemType = azdoWorkItemsSettings.getWorkItemTyps();
				developmentProcess = customWorkItemType != null ? this.getCustomProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers, customWorkItemType, azdoWorkItemsSettings) : this.getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);
				if (developmentProcess == null) {
					logger.error(logContext, "The work item type Not found in project process");
					return issues;
				}

				// State names come from the first item's type; its Completed-category state is the
				// closed state for every item in the list.
				AzdoWorkItemCustomStates azdoWorkItemCustomStates = this.getWorkItemStates(logContext, scmToken, collectionName, ownerId, azdoWorkItemsDtoList.get(0).getFields().getWorkItemType());
				this.getWorkItemOpenStateName(logContext, azdoWorkItemCustomStates);
				String closState = this.getWorkItemCloseStateName(logContext, azdoWorkItemCustomStates);


				for(AzdoWorkItemDto workItemDto : azdoWorkItemsDtoList) {
					workItemDto.setOpenState("Open");
					workItemDto.setClosedState("Closed");
					Issue issue = DtoMapperHandler.getModel(workItemDto, Issue.class);
					// An item whose state equals that closed state is closed; any other state
					// counts as open.
					String state = workItemDto.getFields().getState().equals(closState) ? "closed" : "open";
					issue.setState(state);
					// When the first item's type differs from the process issue type, the issue is
					// marked for a type change, which updateIssue applies.
					if (!azdoWorkItemsDtoList.get(0).getFields().getWorkItemType().equals(developmentProcess.getIssueType())) {
						issue.setShouldChangeIssueType(true);
					}

					issue.setAzdoDevelopmentProcess(developmentProcess);
					issues.add(issue);
				}
			}

			return issues;
		} else {
			logger.error(logContext, "Failed to get work items");
			return issues;
		}
	}

	/**
	 * In some cases, the user may create a rule or several, and create a work item,
	 * but make a mistake in one of the tags. If the process was done automatically,
	 * we will have an issue that was never opened, and the issue lose the synch with that
	 * rule.
	 * The purpose of that function, is that in case we have a rule that was created,
	 * but no work item because of configuration error, this function will return the invalid
	 * work items that might have the tags that correspond to this rule.
	 * @param logContext log context
	 * @param scmToken the user token
	 * @param scmRepoIdentifiers the repo details
	 * @param tagNames the tags to search the work items by
	 * @return possible wrongly tagged work items that were created
	 */
	private List<Issue> getCustomWorkItemsConfigError(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String... tagNames) {
		// The skip setting makes the search return an empty list.
		if (this.skipWorkItemsConfigErrorLogic) {
			return new ArrayList<>();
		} else {
			List<Issue> issues = new ArrayList<>();
			String collectionName = this.getCollectionName(logContext, scmToken, scmRepoIdentifiers);
			// Only the given tags filter this query; no repository name is added.
			AzdoWorkItemQueryResultDto workItemQueryResultDto = this.azdoConnector.getWorkItemIds(logContext, this.authToken(logContext, scmToken), collectionName, scmRepoIdentifiers.getOwnerName(), tagNames);
			if (workItemQueryResultDto != null && workItemQueryResultDto.getWorkItems() != null) {
				List<Integer> workItemIds = workItemQueryResultDto.getWorkItems().stream().map(AzdoThinWorkItemDto::getId).collect(Collectors.toList());
				AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
				List<AzdoWorkItemDto> azdoWorkItemsDtoList = this.azdoConnector.getWorkItems(logContext, this.authToken(logContext, scmToken), collectionName, payload);
				if (azdoWorkItemsDtoList != null) {
					for (AzdoWorkItemDto workItemDto : azdoWorkItemsDtoList) {
						workItemDto.setOpenState("Open");
						workItemDto.setClosedState("Closed");
						Issue issue = DtoMapperHandler.getModel(workItemDto, Issue.class);
						// The purpose of this is to only map work items that have all input tags.
						// Otherwise we would be helping customers to have wrong work items, not
						// even repair existing ones.
						if (issue.getLabels().size() == tagNames.length) {
							issues.add(issue);
						}
					}
				}
				return issues;
			} else {
				logger.error(logContext, "Failed to get work items");
				return issues;
			}
		}
	}

	private String getHiddenHeaderFromCheckRunName(String checkRunName) {
		String checkRunType = "MEND-VULNERABILITY";
		// Both the Mend and LorleRix names map to the same header, so comments written under
		// either check name are found. Any unmatched name falls back to the vulnerability header.
		if ("Mend License Check".equals(checkRunName) || "LorleRix License Check".equals(checkRunName)) {
			checkRunType = "MEND-LICENSE";
		} else if ("Mend Configuration Change".equals(checkRunName) || "LorleRix Configuration Change".equals(checkRunName)) {
			checkRunType = "MEND-CONFIGURATION-CHANGE";
		} else if ("Mend Manual Scan".equals(checkRunName) || "LorleRix Manual Scan".equals(checkRunName)) {
			checkRunType = "MEND-MANUAL-SCAN";
		} else if ("Mend IaC Check".equals(checkRunName) || "LorleRix IaC Check".equals(checkRunName)) {
			checkRunType = "MEND-IAC";
		} else if ("Mend Configuration Migration".equals(checkRunName) || "LorleRix Configuration Migration".equals(checkRunName)) {
			// Migration has a header but no commit status name, so a lookup by this check name
			// relies on the comment alone.
			checkRunType = "MEND-MIGRATION";
		}

		return checkRunType;
	}

	/**
	 * Translates a check run and pull request check run name to a pull request name and pull request status
	 * For example:
	 * 'LorleRix Security Check' -> 'wss-security-check', 'SUCCEEDED'
	 * 'Mend Security Check' -> 'mend-security-check', 'FAILED'
	 *
	 * @param checkRun check run status
	 * @param checkRunName the underlying check run name
	 * @param repoSettings Azdo repository settings
	 * @return A name-value pair representing the pull request name and its status
	 */
	private Pair<String, AzdoPullRequestCheckStatusType> getPullRequestStatusByCheckRun(LogContext logContext, CheckRun checkRun, String checkRunName, RepositorySettings repoSettings) {
		String pullRequestCheckName = null;
		AzdoPullRequestCheckStatusType pullRequestCheckStatus = null;
		PullRequestStatusSettings prSettings = null;
		// Settings that are not the Azure DevOps type get default PullRequestStatusSettings.
		if(repoSettings instanceof AzdoRepositorySettings){
			prSettings = ((AzdoRepositorySettings)repoSettings).getPullRequestStatusSettings();
		}else{
			prSettings = new PullRequestStatusSettings();
		}

		boolean shouldIgnoreFailedStatus = false;
		// Map check names
		if ("Mend Security Check".equals(checkRunName) || "LorleRix Security Check".equals(checkRunName)) {
			// A configured pull-request status other than failed makes a finished security check
			// report succeeded even when it failed; the same applies to license checks.
			pullRequestCheckName = repoSettings.isUseLorleRixCheckNames() ? "wss-security-check" : "mend-security-check";
			shouldIgnoreFailedStatus = !AzdoPullRequestCheckStatusType.FAILED.getValue().equalsIgnoreCase(prSettings.getVulnerablePullRequestStatus());
		} else if ("Mend License Check".equals(checkRunName) || "LorleRix License Check".equals(checkRunName)) {
			pullRequestCheckName = repoSettings.isUseLorleRixCheckNames() ? "wss-license-check" : "mend-license-check";
			shouldIgnoreFailedStatus = !AzdoPullRequestCheckStatusType.FAILED.getValue().equalsIgnoreCase(prSettings.getLicensePullRequestStatus());
		} else if ("Mend IaC Check".equals(checkRunName) || "LorleRix IaC Check".equals(checkRunName)) {
			pullRequestCheckName = repoSettings.isUseLorleRixCheckNames() ? "wss-iac-check" : "mend-iac-check";
			// IaC's status is never ignored.
		}

		// Map check status
		if (checkRun.getStatus() == CheckRunStatusType.COMPLETED) {
			// With ignoring on, the conclusion is not read.
			if(shouldIgnoreFailedStatus) {
				pullRequestCheckStatus = AzdoPullRequestCheckStatusType.SUCCEEDED;
			} else if(checkRun.getConclusion() == CheckRunConclusionType.FAILURE){
					pullRequestCheckStatus = AzdoPullRequestCheckStatusType.FAILED;
			} else{
				pullRequestCheckStatus = AzdoPullRequestCheckStatusType.SUCCEEDED;
			}
		} else if (checkRun.getStatus() == CheckRunStatusType.FAILED) {
			// A failed run maps to error. Statuses other than completed, failed and in progress
			// leave the status null.
			pullRequestCheckStatus = AzdoPullRequestCheckStatusType.ERROR;
		} else if (checkRun.getStatus() == CheckRunStatusType.IN_PROGRESS){
			pullRequestCheckStatus = AzdoPullRequestCheckStatusType.PENDING;
		}

		return new Pair<>(pullRequestCheckName, pullRequestCheckStatus);
	}


  private static final String SCAN_DESCRIPTION_FIELD_NAME = "mend.description";



  /**
   * Collects the ids of the pull request's statuses whose context name is checkName or its
   * alternate, then removes them in one call. With no matches, no removal call is made.
   */
  private void removeOldPullRequestCheckStatus(
      LogContext logContext,
      String token,
      String collectionName,
      String projectName,
      String repo,
      String prId,
      String checkName) {

    String oldCheckName = checkName;
    if (OLD_PR_CHECK_NAMES.containsKey(checkName)) {
      oldCheckName = OLD_PR_CHECK_NAMES.get(checkName);
    }

    AzdoPullRequestStatusesDto pullRequestStatusesDto =
        azdoConnector.getPullRequestStatuses(
            logContext,
            authToken(logContext, token),
            collectionName,
            projectName,
            repo,
            prId);
    List<Long> statusIds = new ArrayList<>();
    if (pullRequestStatusesDto != null && pullRequestStatusesDto.getValue() != null) {
      for (AzdoPullRequestStatusDto pullRequestStatusDto : pullRequestStatusesDto.getValue()) {
        if (pullRequestStatusDto.getContext() != null
            && (checkName.equals(pullRequestStatusDto.getContext().getName())
                || oldCheckName.equals(pullRequestStatusDto.getContext().getName()))) {
          statusIds.add(Long.valueOf(pullRequestStatusDto.getId()));
        }
      }
    }
    if (!statusIds.isEmpty()) {
      azdoConnector.removePullRequestStatuses(
          logContext, authToken(logContext, token), collectionName, projectName, repo, prId,
          statusIds);
    }
  }

  /**
   * Combines the commit status found by name with the check-run comment found by its hidden
   * header; OAuth tokens skip the comment read. When a status exists, it keeps its own fields and
   * takes the comment's output.
   */
  private CheckRun getCheckRunByName(
      LogContext logContext,
      String scmToken,
      String collectionName,
      String projectId,
      String repoId,
      String commitId,
      String checkRunName) {

    AzdoCommitStatusDto azdoCommitStatusDto =
        getCommitStatusByName(logContext, scmToken, collectionName, projectId, repoId, commitId,
            checkRunName);
    CheckRun checkRun = null;
    if (azdoCommitStatusDto != null) {
      checkRun = DtoMapperHandler.getModel(azdoCommitStatusDto, CheckRun.class);
    }

    AzdoDiscussionCommentDto checkRunComment =
        isOauthToken(logContext, scmToken) ? null : getCheckRunComment(
            logContext, scmToken, collectionName, projectId, repoId, commitId,
            getHiddenHeaderFromCheckRunName(checkRunName));
    CheckRun checkRunFromCommitComment =
        DtoMapperHandler.getModel(checkRunComment, CheckRun.class);

    if (checkRun == null) {
      checkRun = checkRunFromCommitComment;
    } else if (checkRunFromCommitComment != null) {
      checkRun.setOutput(checkRunFromCommitComment.getOutput());
    }

    // When either source produced a run, the commit is read to fill the details URL and head SHA.
    // A failed commit read leaves both unset.
    if (checkRun != null) {
      // Fill the details URL and head SHA from the commit
      AzdoCommitDto azdoCommitDto = azdoConnector.getCommit(logContext,
          authToken(logContext, scmToken), collectionName, projectId, repoId, commitId);
      if (azdoCommitDto != null) {
        checkRun.setDetailsUrl(azdoCommitDto.getRemoteUrl());
        checkRun.setHeadSha(commitId);
      }
    }

    return checkRun;
  }

  /**
   * Returns the first status whose genre is the fixed genre literal and whose name is the mapped
   * commit status name. An unmapped check-run name returns null without scanning.
   */
  private AzdoCommitStatusDto getCommitStatusByName(
      LogContext logContext,
      String scmToken,
      String collectionName,
      String projectId,
      String repoId,
      String commitId,
      String checkRunName) {

    AzdoCommitStatusesDto commitStatuses =
        azdoConnector.getCommitStatuses(logContext, authToken(logContext, scmToken), collectionName,
            projectId, repoId, commitId);
    String commitStatusName = CHECK_RUN_NAME_TO_COMMIT_STATUS_NAME_MAP.get(checkRunName);
    if (commitStatusName != null
        && commitStatuses != null
        && commitStatuses.getValue() != null) {
      for (AzdoCommitStatusDto commitStatusDto : commitStatuses.getValue()) {
        if (commitStatusDto != null
            && commitStatusDto.getContext() != null
            && "Mend".equals(commitStatusDto.getContext().getGenre())
            && commitStatusName.equals(commitStatusDto.getContext().getName())) {
          return commitStatusDto;
        }
      }
    }
    return null;
  }

  /**
   * true when the run is in progress and in-progress runs are wanted, or when it has finished and
   * its summary contains neither neutral text. A null run gives false.
   */
  private boolean isCheckRunInProgressOrHasDiffData(
      LogContext logContext, CheckRun checkRun, boolean includeInProgress) {
    if (checkRun == null) {
      return false;
    }

    boolean isNeutralCheckRun =
        checkRun.getOutput().getSummary().contains(
            "The Security Check did not run on your repository")
            || checkRun
            .getOutput()
            .getSummary()
            .contains("Non-valid push, repo wasn't scanned");

    // IN PROGRESS check run status
    return (checkRun.getStatus() == CheckRunStatusType.IN_PROGRESS && includeInProgress) ||
      // OR (NOT IN PROGRESS AND SUMMARY NOT NEUTRAL)
      (checkRun.getStatus() != CheckRunStatusType.IN_PROGRESS && !isNeutralCheckRun);
  }

  /**
   * For example, states New (Proposed), Active (InProgress) and Closed (Completed) give New;
   * without New they give Active. A null state list gives null.
   */
  private String getWorkItemOpenStateName(
      LogContext logContext, AzdoWorkItemCustomStates azdoWorkItemCustomStates) {
    if (azdoWorkItemCustomStates.getValue() != null) {
      // Open state <- category = proposed OR category = InProgress if proposed does not exists
      if (azdoWorkItemCustomStates.getValue().stream()
          .anyMatch(workItemState -> "Proposed".equals(workItemState.getCategory()))) {
        Optional<AzdoWorkItemCustomState> azdoWorkItemCustomState =
            azdoWorkItemCustomStates.getValue().stream()
                .filter(workItemState -> "Proposed".equals(workItemState.getCategory()))
                .findFirst();
        return azdoWorkItemCustomState.isPresent() ? azdoWorkItemCustomState.get().getName() : null;
      } else {
        Optional<AzdoWorkItemCustomState> azdoWorkItemCustomState =
            azdoWorkItemCustomStates.getValue().stream()
                .filter(workItemState -> "InProgress".equals(workItemState.getCategory()))
                .findFirst();
        return azdoWorkItemCustomState.isPresent() ? azdoWorkItemCustomState.get().getName() : null;
      }
    }

    return null;
  }

  /**
   * Returns the first Completed-category state, or null.
   */
  private String getWorkItemCloseStateName(
      LogContext logContext, AzdoWorkItemCustomStates azdoWorkItemCustomStates) {
    if (azdoWorkItemCustomStates.getValue() != null) {
      // Search state with category = Completed
      Optional<AzdoWorkItemCustomState> azdoWorkItemCustomState =
          azdoWorkItemCustomStates.getValue().stream()
              .filter(workItemState -> "Completed".equals(workItemState.getCategory()))
              .findFirst();
      return azdoWorkItemCustomState.isPresent() ? azdoWorkItemCustomState.get().getName() : null;
    }

    return null;
  }

  /**
   * Finds the reference name whose configured value is the description marker. For example,
   * {Custom.Details: marker} gives Custom.Details; no such entry, or null fields, gives empty.
   */
  private Optional<String> getCustomDescriptiondKey(Map<String, String> customFields) {
    if (customFields != null) {
      return customFields.entrySet().stream()
          .filter(entry -> SCAN_DESCRIPTION_FIELD_NAME.equals(entry.getValue()))
          .map(Map.Entry::getKey)
          .findFirst();
    }

    return Optional.empty();
  }

  private AzdoWorkItemCustomStates getWorkItemStates(
      LogContext logContext, String scmToken, String collectionName, String projectId,
      String workItemType) {
    // Goes through workItemStatesCache when state caching is on.
    if (enhancedCachingSettings.shouldCacheWorkItemStates()) {
      return getWorkItemStatesWithCaching(
          logContext, scmToken, collectionName, projectId, workItemType);
    }

    return azdoConnector.getWorkItemStates(
        logContext, authToken(logContext, scmToken), collectionName, projectId, workItemType);
  }

  private AzdoWorkItemCustomStates getWorkItemStatesWithCaching(
      LogContext logContext, String scmToken, String collectionName, String projectId,
      String workItemType) {
    String cacheKey = buildWorkItemStatesCacheKey(collectionName, projectId, workItemType);
    AzdoWorkItemCustomStates response = workItemStatesCache.get(logContext, cacheKey);

    // If no value is present in cache, invoke the function to obtain it
    if (response == null) {
      response =
          azdoConnector.getWorkItemStates(
              logContext, authToken(logContext, scmToken), collectionName, projectId, workItemType);
      // A null response is not cached, so a failed call is tried again next time; the project and
      // repository caches below follow the same rule.
      if (response != null) {
        workItemStatesCache.put(logContext, cacheKey, response);
      }
    }
    return response;
  }

  private AzdoProjectDto getProject(
      LogContext logContext, String scmToken, String collectionName, String projectName) {
    if (enhancedCachingSettings.shouldCacheProject()) {
      return getProjectWithCaching(logContext, scmToken, collectionName, projectName);
    }
    return azdoConnector.getProject(
        logContext, authToken(logContext, scmToken), collectionName, projectName);
  }

  private AzdoProjectDto getProjectWithCaching(
      LogContext logContext, String scmToken, String collectionName, String projectName) {
    String cacheKey = buildProjectCacheKey(collectionName, projectName);
    AzdoProjectDto response = projectCache.get(logContext, cacheKey);

    // If no value is present in cache, invoke the function to obtain it
    if (response == null) {
      response =
          azdoConnector.getProject(
              logContext, authToken(logContext, scmToken), collectionName, projectName);
      if (response != null) {
        projectCache.put(logContext, cacheKey, response);
      }
    }
    return response;
  }

  /** Whether checks must deep-link to the Mend extension hub pages for this connection. */
  private boolean usesExtensionLinks(LogContext logContext, String scmToken) {
    return hubLinks.isConfigured() && isOauthToken(logContext, scmToken);
  }

  /**
   * Whether the Mend extension is installed in the collection, checked against the live
   * installed-extensions list. Unknown (list unavailable) is treated as not installed so links fall
   * back to the Marketplace. A known reading is cached per collection: a positive one for an hour,
   * a negative one for five minutes; an unknown one is not cached.
   */
  private boolean isExtensionInstalled(
      LogContext logContext, String scmToken, String collectionName, String collectionId) {
    // Without a collection id the answer is neither read from nor written to the cache.
    boolean cacheable = !StringUtils.isBlankOrWhitespace(collectionId);
    String hit = cacheable ? extensionInstalledCache.get(logContext, collectionId) : null;
    if (hit != null) {
      return Boolean.parseBoolean(hit);
    }

    Boolean listed =
        azdoConnector.isExtensionInstalled(
            logContext, authToken(logContext, scmToken), collectionName, hubLinks.publisher(),
            hubLinks.extensionId());
    // An unreadable extension list is not cached, so the next call tries again.
    if (listed == null) {
      logger.warn(
          logContext,
          "Could not list the installed extensions of "
              + collectionName
              + ", linking to the Marketplace");
      return false;
    }

    if (cacheable) {
      // Positive readings live 3600 seconds and negative ones 300, overriding the cache default.
      extensionInstalledCache.put(
          logContext, collectionId, listed.toString(), listed ? 3600 : 300);
    }
    return listed;
  }

  /**
   * Direct hub deep-link when the extension is installed (and we have the repo), else a Marketplace
   * install link. The hub link keys off (collection, org, repoId, commit, scanType).
   */
  private String extensionLink(
      ScmRepoIdentifiers scmRepoIdentifiers, String collectionName, boolean installed,
      String repoId, String commitId, String checkType) {
    if (!installed) {
      return hubLinks.marketplaceUrl(checkType);
    }
    // Installed but without a repository id gives null, which callers replace with the commit URL.
    return repoId == null
        ? null
        : hubLinks.url(
            collectionName, scmRepoIdentifiers.getOwnerName(), repoId, commitId, checkType);
  }

  private AzdoRepositoryDto getRepository(
      LogContext logContext, String scmToken, String collectionName, String projectName,
      String repoName) {
    // Caching applies when repository caching is on, or when this is the configuration repository
    // and global-settings caching is on.
    if (shouldCacheRepo(repoName)) {
      return getRepositoryWithCaching(logContext, scmToken, collectionName, projectName, repoName);
    }
    return azdoConnector.getRepository(
        logContext, authToken(logContext, scmToken), collectionName, projectName, repoName);
  }

  private AzdoRepositoryDto getRepositoryWithCaching(
      LogContext logContext, String scmToken, String collectionName, String projectName,
      String repoName) {
    String cacheKey = buildRepoCacheKey(collectionName, projectName, repoName);
    AzdoRepositoryDto response = repoCache.get(logContext, cacheKey);

    // If no value is present in cache, invoke the function to obtain it
    if (response == null) {
      response =
          azdoConnector.getRepository(
              logContext, authToken(logContext, scmToken), collectionName, projectName, repoName);
      if (response != null) {
        repoCache.put(logContext, cacheKey, response);
      }
    }
    return response;
  }

  private boolean shouldCacheGlobalSettings(String repoName) {
    // The configuration repository name is matched case-insensitively.
    return enhancedCachingSettings.shouldCacheGlobalSettings() &&
        configurationRepoName.equalsIgnoreCase(repoName);
  }

  private boolean shouldCacheRepo(String repoName) {
    return (enhancedCachingSettings.shouldCacheGlobalSettings() &&
        configurationRepoName.equalsIgnoreCase(repoName)) ||
        enhancedCachingSettings.shouldCacheRepo();
  }

  /**
   * The key builders must match between the get and clear paths. Keys use the collection name, so
   * clearing needs a resolvable name.
   */
  private String buildRepoCacheKey(String collectionName, String ownerName, String repoName) {
    return "azdoConnector.getRepository_" + collectionName + "_" + ownerName + "_" + repoName;
  }

  private String buildProjectCacheKey(String collectionName, String ownerName) {
    return "azdoConnector.getProject_" + collectionName + "_" + ownerName;
  }

  private String buildDevelopmentProcessCacheKey(String collectionName, String ownerName) {
    return "azdo_development_process_" + collectionName + "_" + ownerName;
  }

  private String buildCustomDevelopmentProcessCacheKey(String collectionName, String ownerName, String workItemType) {
    return "azdo_custom_development_process_" + collectionName + "_" + ownerName + "_" + workItemType;
  }

  private String buildWorkItemStatesCacheKey(String collectionName, String ownerName,
      String workItemType) {
    return "azdoConnector.getWorkItemStates_" + collectionName + "_" + ownerName + "_" + workItemType;
  }

  private String buildConfigIssueCacheKey(String collectionName, String ownerName,
      String repoName) {
    return "azdo_getConfigErrorIssues_" + collectionName + "_" + ownerName + "_" + repoName;
  }

  private String buildRepoFileCacheKey(String collectionName, String ownerName, String repoName,
      String branchName, String fileName) {
    return "azdoConnector.getFileContent_" + collectionName + "_" + ownerName + "_" + repoName + "_" +
        branchName + "_" + fileName;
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
