/*
 * Declares the per-SCM operations (check runs, commits and files, labels, issues, branches, pull
 * requests, webhooks, installations) as abstract or default methods, and builds the shared loading
 * of global and repository settings on top of them. Settings start as JSON text read through
 * getFileContent. They are validated, merged up the chain named by settingsInheritedFrom through
 * the recursive mergeConfigFileWithParent, enriched with dependency-manager files, ignored CVEs
 * and scanner config maps, then parsed into typed objects. Results live in in-memory caches;
 * clearing an owner stores a dated eviction marker that later reads compare with each entry's
 * cached date. Errors collect as SettingsError lists on the returned settings, and only error-free
 * results are cached.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.CustomProperty;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.GhRepositorySettings;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.gh.RateLimit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.Webhook;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.gl.GlRepositorySettings;
import com.valsanor.bolt.model.gl.SASTCommitStatusSettings;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scm.ConfigRepoSearchResult;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.scm.SarifUploadResult;
import com.valsanor.bolt.model.settings.BaseSettings;
import com.valsanor.bolt.model.settings.EvictedSettings;
import com.valsanor.bolt.model.settings.InheritedSettings;
import com.valsanor.bolt.model.settings.error.ConfigExternalUrlNotSet;
import com.valsanor.bolt.model.settings.error.EnvVarOutOfScopeError;
import com.valsanor.bolt.model.settings.error.FailedHostRuleValidationError;
import com.valsanor.bolt.model.settings.error.FailedToDecryptEnvVarError;
import com.valsanor.bolt.model.settings.error.FailedToDecryptHostRuleError;
import com.valsanor.bolt.model.settings.error.FailedToFetchExternalFile;
import com.valsanor.bolt.model.settings.error.FailedToFindInheritanceRepoSettingsFileError;
import com.valsanor.bolt.model.settings.error.FailedToGetScaConfigFile;
import com.valsanor.bolt.model.settings.error.FailedToGetSettingsFileError;
import com.valsanor.bolt.model.settings.error.FailedToParseScaConfigError;
import com.valsanor.bolt.model.settings.error.FailedToParseSettingsFileError;
import com.valsanor.bolt.model.settings.error.GenericSastSettingsError;
import com.valsanor.bolt.model.settings.error.HostRuleOutOfScopeError;
import com.valsanor.bolt.model.settings.error.IncompatibleSettingsError;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.global.IgnoredCves;
import com.valsanor.bolt.model.settings.manual.scan.ManualScanSettings;
import com.valsanor.bolt.model.settings.migration.MigrationSettings;
import com.valsanor.bolt.model.settings.repo.ConfigMode;
import com.valsanor.bolt.model.settings.repo.DependencyManagerSettings;
import com.valsanor.bolt.model.settings.repo.DependencyManagerSettingsCachedFile;
import com.valsanor.bolt.model.settings.repo.DependencyManagerSettingsFile;
import com.valsanor.bolt.model.settings.repo.EncryptedSecretValidationResult;
import com.valsanor.bolt.model.settings.repo.ExternalSettingsConfiguration;
import com.valsanor.bolt.model.settings.repo.HostRule;
import com.valsanor.bolt.model.settings.repo.IssueType;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SASTCheckRunSettings;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import com.valsanor.bolt.model.settings.repo.SastScanConfig;
import com.valsanor.bolt.model.settings.repo.ScannerSettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.crypto.Crypto;
import com.valsanor.common.crypto.PgpCryptoImpl;
import com.valsanor.common.http.HttpClient;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.CustomMergeStrategy;
import com.valsanor.common.json.JsonMergeLogic;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.markdown.MarkdownFactory;
import com.valsanor.common.utils.FileSystemUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Subclasses implement the abstract calls; the concrete settings code below reaches the SCM only
 * through them, chiefly getFileContent, findConfigurationRepo, getAccountToken, getRepository,
 * getGlobalSettings and getInitialRepoConfigurationFile.
 */
public abstract class ScmService {

	// WS Check run names
	public static final String BUSINESS_UNIT_SYNC_CHECK_RUN_NAME = "Mend Business Unit Sync";
	/**
	 * Each _OLD constant pairs a current check-run name with an earlier one for the same check;
	 * only the security, code security and license pairs are collected into OLD_CHECK_RUN_NAMES.
	 */
	public static final String BUSINESS_UNIT_SYNC_CHECK_RUN_NAME_OLD = "LorleRix Business Unit Sync";
	public static final String MIGRATION_CHECK_RUN_NAME = "Mend Configuration Migration";
	public static final String MIGRATION_CHECK_RUN_NAME_OLD = "LorleRix Configuration Migration";
	public static final String CONFIGURATION_CHANGE_CHECK_RUN_NAME = "Mend Configuration Change";
	public static final String CONFIGURATION_CHANGE_CHECK_RUN_NAME_OLD = "LorleRix Configuration Change";
	public static final String VULNERABILITY_CHECK_RUN_NAME = "Mend Security Check";
	public static final String VULNERABILITY_CHECK_RUN_NAME_OLD = "LorleRix Security Check";
	public static final String SAST_CHECK_RUN_NAME = "Mend Code Security Check";
	public static final String SAST_CHECK_RUN_NAME_OLD = "LorleRix Code Security Check";
	public static final String LICENSE_CHECK_RUN_NAME = "Mend License Check";
	public static final String LICENSE_CHECK_RUN_NAME_OLD = "LorleRix License Check";
	public static final String IAC_CHECK_RUN_NAME = "Mend IaC Check";
	public static final String IAC_CHECK_RUN_NAME_OLD = "LorleRix IaC Check";
	public static final String MANUAL_SCAN_CHECK_RUN_NAME = "Mend Manual Scan";
	public static final String MANUAL_SCAN_CHECK_RUN_NAME_OLD = "LorleRix Manual Scan";

	// File that appears under configuration repo root
	// Lists ignored vulnerabilities file
	public static final String IGNORED_VULNERABILITIES_TXT = "ignored-vulnerabilities.txt";
	// File that appears under configuration repo root
	// Lists global configuration
	public static final String GLOBAL_CONF_FILE_PATH = "global-config.json";
	// File that appears under configuration repo root
	// Lists the included owners
	public static final String INCLUDED_OWNERS = "included-owners.txt";
	// Lists migration configuration
	public static final String GLOBAL_MIGRATION_FILE_PATH = "migration.json";
	// Lists business units configuration
	public static final String BUSINESS_UNIT_SYNC_FILE_PATH = "bu-sync.json";
	// Lists manual scan configuration
	public static final String MANUAL_SCAN_FILE_PATH = "scan.json";
	// Repository settings file inherited from a configuration repo
	public static final String GLOBAL_REPO_CONF_FILE_PATH = "repo-config.json";
	// README.md filename
	public static final String README_FILE_PATH = "README.md";

	// Constants
	public static final String CONFIG_BRANCH_NAME = "lorlerix/configure";
	public static final String MIGRATION_BRANCH_NAME = "lorlerix/migrate-configuration";
	public static final String REMEDIATION_PREVIEW_BRANCH_NAME = "mend/remediation-preview";
	/**
	 * Compiled with no anchors, so Matcher.find() matches the text anywhere inside a branch name,
	 * while matches() would need the whole name to equal it.
	 */
	public static final Pattern REMEDIATE_BRANCH_PATTERN = Pattern.compile("lorlerix-remediate");
	public static final String NEUTRAL_CHECK_RUN_IDENTIFIER_TEXT = "The Security Check did not run on your repository";
	public static final String LICENSE_NEUTRAL_CHECK_RUN_IDENTIFIER_TEXT = "The License Check did not run on your repository";
	public static final String SAST_NEUTRAL_CHECK_RUN_IDENTIFIER_TEXT = "The Code Security Check did not run on your repository";
	public static final String AUTO_CLOSED_SUFFIX = " - autoclosed";
	public static final String EMPTY_COMMIT_ID = "0000000000000000000000000000000000000000";
	public static final String BOLT_LORLERIX_CONFIGURATION_REPOSITORY_NAME_DEFAULT = "lorlerix-config";
	public static final String BOLT_LORLERIX_CONFIGURATION_ACCOUNT_NAME_DEFAULT = "lorlerix-config";
	/**
	 * Line-break regex used by every split in this class; it accepts CRLF, LF or a lone CR, so
	 * "a\r\nb\rc" splits into three lines, and String.split drops trailing empty strings, so a
	 * final newline adds no empty entry.
	 */
	public static final String NEW_LINE = "\\r?\\n|\\r";
	/**
	 * File read from the repository's branch when scanSettings.configMode is LOCAL; parseUAConfig
	 * turns its key=value lines into the scanner config map.
	 */
	public static final String SCA_CONFIG_FILE_NAME = "lorlerix.config";

	/**
	 * Maps a current check-run name to its earlier name for the security, code security and
	 * license checks only, so a lookup for any other check run yields null. The anonymous HashMap
	 * subclass initializer leaves the map mutable even though the field is final.
	 */
	protected static final Map<String, String> OLD_CHECK_RUN_NAMES = new HashMap<String, String>() {
		{
			put(VULNERABILITY_CHECK_RUN_NAME, VULNERABILITY_CHECK_RUN_NAME_OLD);
			put(SAST_CHECK_RUN_NAME, SAST_CHECK_RUN_NAME_OLD);
			put(LICENSE_CHECK_RUN_NAME, LICENSE_CHECK_RUN_NAME_OLD);
		}
	};

	// Property keys
	protected static final String SCM_USER_NAME = "scm.user.name";
	/**
	 * Read once by initializeCache; the size and time-to-live apply to every settings cache except
	 * configRepoCache, which has its own time-to-live key. The key names give the time-to-live in
	 * seconds.
	 */
	private static final String CACHE_MAX_SIZE_KEY = "bolt.settings.cache.size";
	private static final String CACHE_TIME_TO_LIVE_KEY = "bolt.settings.cache.time.to.live.in.seconds";
	private static final String CONFIG_REPO_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.config.repo.cache.time.to.live.in.seconds";
	private static final String MAX_COMMITS_TO_SEARCH_KEY = "bolt.check.run.diff.max.commits.to.search";
	/**
	 * Resolved in the constructor by the three-argument config.getString form, which takes a
	 * property key, a default and an environment variable name.
	 */
	public static final String BOLT_LORLERIX_CONFIGURATION_REPOSITORY_NAME_KEY = "bolt.lorlerix.configuration.repository.name";
	public static final String BOLT_LORLERIX_CONFIGURATION_ACCOUNT_NAME_KEY = "bolt.lorlerix.configuration.account.name";
	public static final String BOLT_LORLERIX_CONFIGURATION_ACCOUNT_NAME_ENV_VAR_NAME = "WS_CONFIG_ACCOUNT_NAME";
	public static final String BOLT_LORLERIX_CONFIGURATION_REPOSITORY_NAME_ENV_VAR_NAME = "WS_CONFIG_REPO_NAME";
	private static final String BOLT_LORLERIX_LOG_REPOSITORY_NAME_KEY = "bolt.lorlerix.log.repository.name";
	private static final String BOLT_LORLERIX_LOG_REPOSITORY_NAME_ENV_VAR_NAME = "WS_LOG_REPO_NAME";
	private static final String BOLT_LORLERIX_LOG_REPOSITORY_NAME_DEFAULT = "ws-logs";
	public static final String BOLT_CREATE_CHECK_RUNS_KEY = "bolt.create.check.runs";
	public static final String BOLT_CREATE_CHECK_RUNS_ENV_VAR_NAME = "WS_CREATE_CHECK_RUNS";
	public static final boolean BOLT_CREATE_CHECK_RUNS_DEFAULT = true;
	/**
	 * Parsed in the constructor from bolt.environment.type; SAAS versus ON_PREMISE decides where
	 * the host-rules key comes from, whether file-based external URLs are allowed, and when
	 * settings content is logged.
	 */
	private static final com.valsanor.bolt.model.ws.EnvironmentType BOLT_ENVIRONMENT_TYPE_DEFAULT = com.valsanor.bolt.model.ws.EnvironmentType.SAAS;
	private static final String BOLT_ENVIRONMENT_TYPE_KEY = "bolt.environment.type";
	/**
	 * Passed with the host-rules secret name to keyVault.getSecret on SAAS; read only by
	 * getHostRulesPrivateKeyAndPassphrase.
	 */
	private static final String BOLT4GH_KEY_VAULT_LOCATION_KEY = "bolt4gh.key.vault.location";
	private static final String GITHUB_SCANNER_HOST_RULES_SECRET_NAME = "github.scanner.host.rules.secret.name";
	private static final String HOST_RULES_SECRET_NAME_DEFAULT_VALUE = "HostRules";
	/**
	 * On ON_PREMISE the private key comes first from this property or its environment variable,
	 * then from the file named by the _FILE_PATH key; the passphrase is read from its own key only
	 * in that environment.
	 */
	private static final String WS_HOST_RULES_PRIVATE_KEY = "ws.host.rules.private.key";
	private static final String WS_HOST_RULES_PRIVATE_KEY_ENV_VAR_NAME = "WS_HOST_RULES_PRIVATE_KEY";
	private static final String WS_HOST_RULES_PRIVATE_KEY_FILE_PATH = "ws.host.rules.private.key.file.path";
	private static final String WS_HOST_RULES_PRIVATE_KEY_FILE_PATH_ENV_VAR_NAME = "WS_HOST_RULES_PRIVATE_KEY_FILE_PATH";
	private static final String WS_HOST_RULES_PASSPHRASE = "ws.host.rules.passphrase";
	private static final String WS_HOST_RULES_PASSPHRASE_ENV_VAR_NAME = "WS_HOST_RULES_PASSPHRASE";
	private static final int CACHE_MAX_SIZE_DEFAULT_VALUE = 5000;

	// Default values
	private static final int CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 3600;
	/**
	 * The configuration-repository lookup keeps its entries for 300 seconds by default, against
	 * 3600 for settings, so a changed lookup result shows up within five minutes.
	 */
	private static final int CONFIG_REPO_CACHE_TIME_TO_LIVE_DEFAULT = 300;
	private static final int MAX_COMMITS_TO_SEARCH_DEFAULT_VALUE = 30;
	/**
	 * Read in the constructor into the protected fields getFileRetries and
	 * sleepBetweenGetFileRetries.
	 */
	private static final String SCM_GET_FILE_RETRIES_KEY = "scm.get.file.max.retries";
	private static final int SCM_GET_FILE_RETRIES_DEFAULT = 2;
	private static final String SCM_SLEEP_BETWEEN_GET_FILE_RETRIES_KEY = "scm.get.file.sleep.between.retries";
	private static final int SCM_SLEEP_BETWEEN_GET_FILE_RETRIES_DEFAULT = 2000;
	/**
	 * Compared with the recursion counter in mergeConfigFileWithParent: once the counter exceeds
	 * it, a parent file is still read and merged, but its own settingsInheritedFrom is not
	 * followed.
	 */
	public static final String SCM_MAX_INHERITANCE_RECURSION_KEY = "scm.max.inheritance.recursion";
	public static final int SCM_MAX_INHERITANCE_RECURSION_DEFAULT = 5;
	private static final String MEND_PRODUCT_MAPPING_PREFIX_KEY = "mend.product.mapping.prefix";
	private static final String MEND_PRODUCT_MAPPING_PREFIX_ENV_VAR_NAME = "MEND_PRODUCT_MAPPING_PREFIX";
	private static final String MEND_PRODUCT_MAPPING_PREFIX_DEFAULT_VALUE = "mendmap-";
	/**
	 * Turns on the curly-quote check in validateSettingsFile; true by default, overridable by
	 * property or environment variable.
	 */
	private static final String FORBID_STRANGE_QUOTATIONS_FROM_CONFIG_KEY = "forbid.strange.quotations.from.config";
	private static final boolean FORBID_STRANGE_QUOTATIONS_FROM_CONFIG_DEFAULT_VALUE = true;
	private static final String FORBID_STRANGE_QUOTATIONS_FROM_CONFIG_ENV_VAR_NAME = "MEND_CONFIG_QUOTATION_STRICT_MODE";
	protected static final String MEND_OVERRIDE_SETTINGS_INHERITANCE_ENV_VAR_NAME = "MEND_OVERRIDE_SETTINGS_INHERITANCE";
	protected static final String MEND_OVERRIDE_SETTINGS_INHERITANCE_KEY = "mend.override.settings.inheritance";

	/**
	 * Starter content for a repository that should inherit: getInitialInheritedConfigurationFile
	 * fills the placeholder, so owner "team", repository "settings" and branch "main" yield an
	 * object whose settingsInheritedFrom is "team/settings@main".
	 */
	private static final String INHERITED_CONFIGURATION_FILE_TEMPLATE = "{\n" + "  \"settingsInheritedFrom\": \"{{settingsInheritedFrom}}\"\n" + "}";
	/**
	 * Logging of merged repository settings is always done on SAAS; on ON_PREMISE it needs this
	 * flag, which defaults to false.
	 */
	private static final String MEND_LOG_CONFIG_KEY = "log.config.result";
	private static final String MEND_LOG_CONFIG_ENV_VAR = "MEND_LOG_CONFIG";
	private static final boolean MEND_LOG_CONFIG_DEFAULT_VALUE = false;

	/**
	 * Only these uaConfig keys are handed to CustomMergeStrategy as keysToMerge, so their list
	 * values are combined under the chosen JsonMergeLogic.
	 */
	private static final List<String> uaKeysToMerge = Arrays.asList("includes", "excludes", "archiveIncludes", "archiveExcludes");
	private static final String uaListParamsValuesDelimiterRegex = "[,;\\s]+";
	/**
	 * Written over every occurrence of the userKey and apiKey values before repository settings
	 * text is logged.
	 */
	private static final String KEY_FILTER_STRING = "********";

	protected JsonSerializer jsonSerializer;
	protected Logger logger;
	/**
	 * All five caches stay null until initializeCache, which the constructor calls as its last
	 * step.
	 */
	protected Cache<GlobalSettings> globalSettingsCache = null;
	protected Cache<RepositorySettings> repoSettingsCache = null;
	protected Cache<DependencyManagerSettings> dependencyManagerSettingsCache = null;
	/**
	 * Holds dated eviction markers keyed per owner, not settings; isEvicted compares a marker's
	 * date with a cached entry's date.
	 */
	protected Cache<EvictedSettings> settingsEvictionsCache = null;
	/**
	 * Keyed by "configRepo_" plus the owner's full name, or its short name when the full name is
	 * blank.
	 */
	protected Cache<ConfigRepoSearchResult> configRepoCache = null;
	protected ConfigurationMgr config;
	protected int maxCommitsToSearch;
	protected MarkdownFactory markdownFactory;
	protected String configurationRepoName;
	protected String logsRepoName;
	protected String configurationAccountName;
	protected int getFileRetries;
	protected int sleepBetweenGetFileRetries;
	/**
	 * When false, isCheckRunDisabled reports every check type as disabled regardless of the
	 * repository settings.
	 */
	protected boolean createCheckRuns;
	protected boolean forbidStrangeQuotationsFromConfig;
	protected EnvironmentType boltEnvType;
	protected String boltKeyVaultLocation;
	protected KeyVault keyVault;
	protected IocContainer ioc;
	protected String customProductMappingPrefix;
	/**
	 * JSON paths stripped from parent settings before a merge and from generated starter
	 * repository settings; only scanSettings.projectToken is listed, with a null value.
	 */
	private Map<String, Object> elementsToRemoveFromInheritedConfigFile;
	protected int maxInheritanceRecursion;
	private Crypto pgpCrypto;
	/**
	 * Concrete settings class used to build repoSettingsCache; it is a raw Class, so cache reads
	 * are cast unchecked to T.
	 */
	private Class repoSettingsClass;
	private HttpClient httpClient;
	/**
	 * Read only by getInheritedFrom; nothing in this class assigns them, so both stay null unless
	 * a subclass sets them.
	 */
	protected String overrideSettingsInheritedFrom;
	protected String overrideSettingsInheritedFromWithoutBranch;

	/**
	 * Reads every tuning value from ConfigurationMgr before creating the caches; the order matters
	 * because initializeCache uses config and repoSettingsClass, both assigned above it. The PGP
	 * helper and HTTP client are created per service instance rather than taken from the IoC
	 * container.
	 */
	public ScmService(IocContainer ioc, MarkdownFactory markdownFactory, Class repoSettingsClass) {
		this.markdownFactory = markdownFactory;
		this.jsonSerializer = ioc.get(JsonSerializer.class);
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		pgpCrypto = new PgpCryptoImpl(loggerFactory);
		httpClient = new HttpClient();
		this.ioc = ioc;
		this.repoSettingsClass = repoSettingsClass;
		config = ioc.get(ConfigurationMgr.class);
		this.maxCommitsToSearch = config.getInt(ScmService.MAX_COMMITS_TO_SEARCH_KEY, MAX_COMMITS_TO_SEARCH_DEFAULT_VALUE);
		this.logsRepoName = config.getString(BOLT_LORLERIX_LOG_REPOSITORY_NAME_KEY,
											 BOLT_LORLERIX_LOG_REPOSITORY_NAME_DEFAULT,
											 BOLT_LORLERIX_LOG_REPOSITORY_NAME_ENV_VAR_NAME);
		this.configurationRepoName = config.getString(ScmService.BOLT_LORLERIX_CONFIGURATION_REPOSITORY_NAME_KEY,
													  BOLT_LORLERIX_CONFIGURATION_REPOSITORY_NAME_DEFAULT,
													  BOLT_LORLERIX_CONFIGURATION_REPOSITORY_NAME_ENV_VAR_NAME);
		this.configurationAccountName = config.getString(ScmService.BOLT_LORLERIX_CONFIGURATION_ACCOUNT_NAME_KEY,
														 BOLT_LORLERIX_CONFIGURATION_ACCOUNT_NAME_DEFAULT,
														 BOLT_LORLERIX_CONFIGURATION_ACCOUNT_NAME_ENV_VAR_NAME );
		this.getFileRetries = config.getInt(SCM_GET_FILE_RETRIES_KEY, SCM_GET_FILE_RETRIES_DEFAULT);
		this.sleepBetweenGetFileRetries = config.getInt(SCM_SLEEP_BETWEEN_GET_FILE_RETRIES_KEY, SCM_SLEEP_BETWEEN_GET_FILE_RETRIES_DEFAULT);
		this.createCheckRuns = config.getBoolean(BOLT_CREATE_CHECK_RUNS_KEY, BOLT_CREATE_CHECK_RUNS_DEFAULT,	BOLT_CREATE_CHECK_RUNS_ENV_VAR_NAME);
		this.maxInheritanceRecursion = config.getInt(SCM_MAX_INHERITANCE_RECURSION_KEY, SCM_MAX_INHERITANCE_RECURSION_DEFAULT);
		// The environment name is read as a string, with SAAS's own name as the default, and
		// mapped with EnvironmentType.getType.
		String strEnvType = config.getString(BOLT_ENVIRONMENT_TYPE_KEY, BOLT_ENVIRONMENT_TYPE_DEFAULT.toString());
		boltEnvType = com.valsanor.bolt.model.ws.EnvironmentType.getType(strEnvType);
		boltKeyVaultLocation = config.getString(BOLT4GH_KEY_VAULT_LOCATION_KEY);
		customProductMappingPrefix = config.getString(MEND_PRODUCT_MAPPING_PREFIX_KEY, MEND_PRODUCT_MAPPING_PREFIX_DEFAULT_VALUE, MEND_PRODUCT_MAPPING_PREFIX_ENV_VAR_NAME);
		forbidStrangeQuotationsFromConfig = config.getBoolean(FORBID_STRANGE_QUOTATIONS_FROM_CONFIG_KEY, FORBID_STRANGE_QUOTATIONS_FROM_CONFIG_DEFAULT_VALUE, FORBID_STRANGE_QUOTATIONS_FROM_CONFIG_ENV_VAR_NAME);
		// The same map is reused by every inheritance merge and by
		// getDefaultGlobalRepoConfigurationFile.
		elementsToRemoveFromInheritedConfigFile = new HashMap<>();
		elementsToRemoveFromInheritedConfigFile.put("scanSettings.projectToken", null);
		initializeCache();
	}

	/**
	 * Public, so calling it again replaces all five caches with empty ones and drops every cached
	 * settings object and eviction marker. Each cache is in-memory and shares one size limit;
	 * configuration-repository search results use their own shorter time-to-live.
	 */
	public void initializeCache() {
		CacheFactory cacheFactory = ioc.get(CacheFactory.class);
		int cacheMaxSize = config.getInt(CACHE_MAX_SIZE_KEY, CACHE_MAX_SIZE_DEFAULT_VALUE);
		int timeToLive = config.getInt(CACHE_TIME_TO_LIVE_KEY, CACHE_TIME_TO_LIVE_DEFAULT_VALUE);
		globalSettingsCache = cacheFactory.createCache(CacheType.IN_MEMORY, GlobalSettings.class, cacheMaxSize, timeToLive);
		repoSettingsCache = cacheFactory.createCache(CacheType.IN_MEMORY, repoSettingsClass, cacheMaxSize, timeToLive);
		int configRepoCacheTTL = config.getInt(CONFIG_REPO_CACHE_TIME_TO_LIVE_KEY, CONFIG_REPO_CACHE_TIME_TO_LIVE_DEFAULT);
		configRepoCache = cacheFactory.createCache(CacheType.IN_MEMORY, ConfigRepoSearchResult.class, cacheMaxSize, configRepoCacheTTL);
		dependencyManagerSettingsCache = cacheFactory.createCache(CacheType.IN_MEMORY, DependencyManagerSettings.class, cacheMaxSize, timeToLive);
		settingsEvictionsCache = cacheFactory.createCache(CacheType.IN_MEMORY, EvictedSettings.class, cacheMaxSize, timeToLive);
	}

	public String getOverrideSettingsInheritedFrom() {
		return overrideSettingsInheritedFrom;
	}

	public abstract HttpResponse validateConnection(LogContext logContext, String scmToken, String validationUrl);

	public abstract String getOauthToken(LogContext logContext, String scmToken, String appCode, String callBackUri);

	public abstract String getInstallationAccessToken(LogContext logContext, String appToken, String installationId, String baseUrl);

	/**
	 * SCMs that keep minted tokens in a cache override this; by default every call asks
	 * getInstallationAccessToken.
	 */
	public String getCachedInstallationAccessToken(LogContext logContext, String installationId, String appId, String secretName) {
		return getInstallationAccessToken(logContext, installationId, appId, secretName);
	}

	/**
	 * A token source for a job that makes several SCM calls; by default each get() goes through
	 * getCachedInstallationAccessToken.
	 */
	public Supplier<String> installationAccessTokenSupplier(LogContext logContext, String installationId, String appId, String secretName) {
		return () -> getCachedInstallationAccessToken(logContext, installationId, appId, secretName);
	}

	/**
	 * How the integration of the given organization authenticates to the SCM ("PAT" or "OAUTH");
	 * null for SCMs with a single kind of credential.
	 */
	public String getScmAuthType(LogContext logContext, String wsOrgToken) {
		return null;
	}

	/**
	 * Renews a stored OAuth credential; false where the SCM has none.
	 */
	public boolean refreshOauthCredential(LogContext logContext, String wsOrgToken) {
		return false;
	}

	/**
	 * Defaults for SCMs without an OAuth flow: no authorize URL, a FAILED grant, nothing stored,
	 * and empty cache hooks.
	 */
	public String buildOauthAuthorizeUrl(LogContext logContext, String state, String codeChallenge, String redirectUri) {
		return null;
	}

	public OauthGrant exchangeOauthCode(LogContext logContext, String code, String codeVerifier, String redirectUri,
										Function<String, OauthOutcome> checkAccessToken) {
		return OauthGrant.FAILED;
	}

	public boolean storeOauthGrant(LogContext logContext, String wsOrgToken, String grant) {
		return false;
	}

	public void cacheAuthType(LogContext logContext, String wsOrgToken, String authType) {
	}

	public void forgetCredentialChange(LogContext logContext, String wsOrgToken, boolean dropOauthSecrets) {
	}

	public void clearCacheOnRegistration(LogContext logContext, String wsOrgToken) {
	}

	/**
	 * Null, not 0, means the projects could not be counted.
	 */
	public Integer countInstallationProjects(LogContext logContext, String token, String installationName) {
		return null;
	}

	/**
	 * By default check-run snapshots are reported as unsupported rather than as an empty read.
	 */
	public CheckRunSnapshotRead readCheckRunSnapshots(LogContext logContext, String organization, String userToken, String repoId, String commitId) {
		return CheckRunSnapshotRead.unsupported();
	}

	public abstract List<Installation> getAllAppInstallations(LogContext logContext, String appToken, String baseUrl);

	public abstract Installation getInstallation(LogContext logContext, String appToken, String installedScmBaseUrl);

	public abstract Installation getInstallation(LogContext logContext, String appToken, String installationId, String baseUrl);

	public abstract Account getAccount(LogContext logContext, String appToken, ScmOwnerIdentifiers ownerIdentifiers);

	public abstract List<Account> getInstallationAccounts(LogContext logContext, String installationToken, String installedScmBaseUrl);

	public abstract List<Repository> getInstallationRepositories(LogContext logContext, String installationToken);

	public abstract void removeInstallation(LogContext logContext, String appToken, String installationId, String baseUrl);

	public abstract void suspendInstallation(LogContext logContext, String appToken, String installationId, String baseUrl);

	public abstract void unsuspendInstallation(LogContext logContext, String appToken, String installationId, String baseUrl);

	public abstract List<Pair<String, Repository>> getAllIntegratedRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers installedApp);

	public abstract List<ApiAccessTokenMeta> getActivePrivateAcessTokenMetaData(LogContext logContext, String appToken, String ownerName, String baseUrl);

	/**
	 * The settings code uses this to get a token for another owner when a parent configuration
	 * repository lives under a different account than the repository being read.
	 */
	public abstract String getAccountToken(LogContext logContext, String appToken, ScmOwnerIdentifiers ownerName);

	public abstract String getAccountInstallationId(LogContext logContext, ScmOwnerIdentifiers ownerName);

	public abstract String getScaDocLinkByScmName();

	/**
	 * By default no custom property is found and the two cache hooks do nothing.
	 */
	public CustomProperty getRepoCustomProperty(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String propertyName) {
		return null;
	}

	public void setRepoCustomPropertiesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers, String propertyName, String mappedProductName) {
		return;
	}

	public void clearRepoCustomPropertiesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers, String propertyName) {
		return;
	}

	/**
	 * The global switch is checked first, so with createCheckRuns false every type is disabled.
	 * Otherwise the matching per-type flag of the repository settings decides; a null settings
	 * object or a type outside the four listed yields false, so the check run is created.
	 */
	public boolean isCheckRunDisabled(CheckRunMarkdownType checkRunType, RepositorySettings repositorySetting) {
		if (!createCheckRuns) {
			return true;
		}
		if (repositorySetting != null) {
			if (checkRunType instanceof VulnerabilityCheckRunType) {
				return repositorySetting.isVulnerabilityCheckRunDisabled();
			} else if (checkRunType instanceof LicenseCheckRunType) {
				return repositorySetting.isLicenseCheckRunDisabled();
			} else if (checkRunType instanceof IaCViolationCheckRunType) {
				return repositorySetting.isIaCCheckRunDisabled();
			} else if (checkRunType instanceof SastCheckRunType) {
				return repositorySetting.isSastCheckRunDisabled();
			}
		}
		return false;
	}

	//region Check Run APIs
	public abstract CheckRun createCheckRun(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
											RepositorySettings repositorySettings, String headSha);

	public abstract CheckRun createCheckRun(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
											RepositorySettings repositorySettings, String headSha, CheckRunMarkdownType checkRunType,
											CheckRunExtraData extraData);

	public abstract CheckRun getCheckRun(LogContext logContext, String appToken,
										 ScmRepoIdentifiers repoIdentifiers, RepositorySettings repositorySettings,
										 String checkRunId, String headSha);

	public abstract CheckRun getCheckRunByName(LogContext logContext, String appToken,
											   ScmRepoIdentifiers repoIdentifiers, RepositorySettings repositorySettings,
											   String checkRunId, String checkRunName);

	public abstract CheckRun getLastCheckRun(LogContext logContext, String appToken,
											 ScmRepoIdentifiers repoIdentifiers, RepositorySettings repositorySettings,
											 String headSha, boolean completedOnly);

	public abstract CheckRun getLastCheckRun(LogContext logContext, String appToken,
											 ScmRepoIdentifiers repoIdentifiers, RepositorySettings repositorySettings,
											 String headSha, boolean completedOnly, String checkRunName);

	public abstract CheckRun getLastCheckRun(LogContext logContext, String appToken,
											 ScmRepoIdentifiers repoIdentifiers, RepositorySettings repositorySettings,
											 String headSha, boolean completedOnly, String checkRunName, String headBranch);

	public abstract CheckRun updateCheckRun(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
											RepositorySettings repositorySettings, String checkRunId, String headSha,
											CheckRunMarkdownType type, CheckRunExtraData extraData);
	//endregion

	//region Commit APIs
	public abstract Commit getLastCommit(LogContext logContext, String appToken, ScmRepoBranchIdentifiers repoBranchIdentifiers);

	public abstract Pair<String, Commit> getCommonCommitWithBaseBranch(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
																	   String compareWithBranchName, Collection<String> hashSet);

	public abstract boolean doesCommitExistInBranch(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
			String commitId, String branch);

	public abstract Commit getCommit(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String commitId);

	public abstract List<TreeItem> getTreeItems(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String tree);

	public abstract List<TreeItem> findFiles(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String fileName);

	/**
	 * Throughout this class the key is read as whether the fetch succeeded and the value as the
	 * file text. A false key is reported as FailedToGetSettingsFileError, while a true key with a
	 * null or blank value is treated as a missing file.
	 */
	public abstract Pair<Boolean, String> getFileContent(LogContext logContext, String appToken, FileRequestParams getFileParams);

	public abstract String getBlobContents(LogContext logContext, String appToken, FileRequestParams getFileParams);

	public abstract boolean createFile(LogContext logContext, String appToken, FileRequestParams createFileParams);

	public abstract boolean updateFile(LogContext logContext, String appToken, FileRequestParams updateFileParams);

	public abstract boolean deleteFile(LogContext logContext, String appToken, FileRequestParams deleteFileParams);

	public abstract Commit getChanges(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
									  String baseCommitSha, String headCommitSha);

	//region User APIs
	public abstract String getUserEmail(LogContext logContext, String appToken);

	public abstract Account getUserByName(LogContext logContext, String appToken, String name);

	public abstract User getConnectedUser(LogContext logContext, String token);
	//endregion

	// Labels

	@Deprecated
	public abstract String getSecurityVulnerabilityLabelName();

	public abstract String getNewSecurityVulnerabilityLabelName();

	@Deprecated
	public abstract String getLicenseViolationLabelName();

	public abstract String getNewLicenseViolationLabelName();

	@Deprecated
	public abstract String getConfigErrorLabelName();

	public abstract String getNewConfigErrorLabelName();

	@Deprecated
	public abstract String getIaCViolationLabelName();

	public abstract String getNewIaCViolationLabelName();

	@Deprecated
	public abstract String getMaintenanceNoticeLabelName();

	public abstract String getNewMaintenanceNoticeLabelName();

	@Deprecated
	public abstract String getSastVulnerabilityLabelName();

	public abstract String getNewSastVulnerabilityLabelName();

	public String getManualSastScanLabelName(){
		return null;
	}

	public abstract Label createSecurityVulnerabilityLabel(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract Label createLicenseViolationLabel(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract Label createConfigErrorLabel(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract Label createIaCViolationLabel(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract Label createIssueRepoOriginLabel(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String projectName);

	public abstract Label createSastVulnerabilityLabel(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract Label createLabel(LogContext logContext, String appToken, Label label);

	public abstract Label createLabel(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
									  String name, String color, String description);

	public abstract Label createLabel(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String label);

	public abstract void deleteLabel(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String label);

	public abstract boolean isLabelExist(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String label);

	public abstract void renameLabel(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String oldLabel, String newLabel);

	public void addLabels(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String issueNumber, List<String> labels) {
	}

	//region Repository APIs
	public abstract String getDefaultBranch(ScmLogContext logContext, String appToken, String fullRepoName);

	public abstract Repository getRepository(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract Repository getRepository(LogContext logContext, String appToken, String repoFullName);

	public abstract String getRepoCustomMappedProductName(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, Repository repository);

	public abstract String requestRepositoryContributorIds(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract Map<Long, String> getRepositoryContributorIds(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
																  Date requestedTime, int delayInMS, boolean invokeWithRetry);
	//endregion

	//region User Authorization APIs
	public abstract List<Repository> getGroupRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers ownerIdentifiers);

	public abstract List<Repository> getAccountRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers ownerIdentifiers);

	public abstract boolean isUserAuthorised(LogContext logContext, String scmToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract boolean isUserAuthorised(LogContext logContext, String scmToken, ScmOwnerIdentifiers ownerIdentifiers);
	//endregion

	// Issue APIs
	public abstract List<Issue> getSastIssues(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract List<Issue> getSastIssues(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String primaryBranchName);

	public abstract List<Issue> getVulnerabilityIssues(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract List<Issue> getVulnerabilityIssues(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String primaryBranchName);

	public abstract List<Issue> getLicenseIssues(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract List<Issue> getLicenseIssues(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String primaryBranchName);

	public abstract List<Issue> getIaCIssues(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract List<Issue> getIaCIssues(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String primaryBranchName);

	public abstract List<Issue> getConfigErrorIssues(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract List<Issue> getMaintenanceNoticeIssues(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract DevelopmentProcess getProjectDevelopmentProcess(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract Pair<Set<String>, Issue> createIssue(LogContext logContext, String appToken, IssueRequestParams issueRequestParams);

	public abstract Pair<Set<String>, Issue> updateIssue(LogContext logContext, String appToken, Integer issueNumber, IssueRequestParams issueRequestParams);

	public abstract Issue closeIssue(LogContext logContext, String appToken, Integer issueNumber, IssueRequestParams issueRequestParams,
									 boolean updateBody);

	/**
	 * Null where the SCM cannot read a single issue.
	 */
	public Issue getIssue(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers, String issueNumber) {
		return null;
	}

	public abstract String createIssueComment(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
											  String issueNumber, CommentPublishModel commentModel);

	public abstract void updateIssueComment(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
											String commentId, CommentPublishModel commentModel);

	/**
	 * Brings an issue title or body into the form the SCM stores, so a stored text and a freshly
	 * built one can be compared. By default the text is compared as it is.
	 */
	public String normalizeBodyForComparison(String body) {
		return body;
	}

	public abstract String createIssueMarkdown(LogContext logContext, LorleRixIssue lorleRixIssue, String wsApiUrl, boolean groupIsAwsOrAzure);

	public abstract ScmType getScmType();

	public EnvironmentType getEnvironmentType() {
		return boltEnvType;
	}

	// CodeInsight
	/**
	 * Uploads a gzipped, base64-encoded SARIF file to the SCM's code scanning; null where the SCM
	 * has none.
	 */
	public SarifUploadResult uploadCodeScanningSarif(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
													 String commitSha, String ref, String gzippedBase64Sarif) {
		return null;
	}

	public abstract void createCodeInsightReport(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
												 String headSha, LorleRixScanResults results);

	// Branch APIs
	public abstract Branch createBranch(LogContext logContext, String appToken,
										ScmRepoBranchIdentifiers repoBranchIdentifiers, String baseSha);

	public abstract boolean doesBranchExist(LogContext logContext, String appToken, ScmRepoBranchIdentifiers repoBranchIdentifiers);

	public abstract void deleteConfigurationBranch(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract void deleteBranch(LogContext logContext, String appToken, ScmRepoBranchIdentifiers repoBranchIdentifiers);

	public abstract void updateBranchProtection(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
												List<String> checkNames, List<String> newLabels);

	public abstract void removeBranchProtection(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
												List<String> checkNames, List<String> oldLabels);


	// Pull Request API
	public abstract List<PullRequest> getAllOpenPullRequests(LogContext logContext, String appToken, ScmRepoBranchIdentifiers repoBranchIdentifiers);

	public abstract List<Issue> searchPullRequests(LogContext logContext, String appToken, String query);

	public abstract PullRequest createPullRequest(LogContext logContext, String appToken,
												  ScmRepoIdentifiers repoIdentifiers, String title, String body, String headBranch, String baseBranch);

	public abstract void closePullRequest(LogContext logContext, String appToken,
										  ScmRepoIdentifiers repoIdentifiers, PullRequest pullRequest);

	public abstract PullRequestStatus getLatestConfigurationFilePullRequestStatus(LogContext logContext, String appToken,
																				  ScmRepoIdentifiers repoIdentifiers);

	public abstract void updatePullRequestCheckStatus(LogContext logContext, String appToken,
													  ScmRepoIdentifiers repoIdentifiers, String checkRunName,
													  CheckRun checkRun, String checkUrl, RepositorySettings repositorySettings);

	/**
	 * Defaults for SCMs without these lookups: an immutable empty commit list and an empty
	 * Optional.
	 */
	public List<Commit> getPullRequestCommits(LogContext logContext, String appToken,
											  ScmRepoIdentifiers repoIdentifiers, String number) {
		return List.of();
	}

	public Optional<PullRequest> getPullRequestByNumber(LogContext logContext, String appToken,
														ScmRepoIdentifiers repoIdentifiers, String pullNumber) {
		return Optional.empty();
	}

	// Webhook API
	public abstract void createProjectWebhook(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract List<String> getSupportedWebhookTypes();

	public abstract Map<String, List<Webhook>> getWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers appOwnerIdentifiers);

	public abstract boolean createWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers appOwnerIdentifiers);

	public abstract boolean createWebhook(LogContext logContext, String scmToken, String group, String type, String url);

	public abstract void deleteWebhook(LogContext logContext, String scmToken, String group, String url);

	public abstract void deleteAllWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers appOwnerIdentifiers);

	public abstract boolean doesProjectWebhookExist(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	//security dashboard
	public abstract String getSecurityDashboardJobIdByCommitIdAndBranchName(LogContext logContext, String accessToken, ScmRepoIdentifiers repoIdentifiers, String commitId, String branchName);

	public abstract void runCICDJob(LogContext logContext, String accessToken, ScmRepoIdentifiers repoIdentifiers, String jobId);

	public abstract String getSecurityDashboard(LogContext logContext, List<Alert> alerts);

	//App Access
	public abstract Map<String, String> getAppPermissions(LogContext logContext, String token, String appName);

	public abstract Set<String> getAppEvents(LogContext logContext, String token, String appName);

	/**
	 * The URL name of the SCM app; null where the SCM has no app.
	 */
	public String getAppSlug(LogContext logContext, String appId, String secretName) {
		return null;
	}

	//settings
	public abstract RepositorySettings getRepoSettings(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract RepositorySettings getRepoSettings(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers,
													   boolean lazyLoading);

	public abstract RepositorySettings getRepoSettingsDirectlyFromConfigRepo(LogContext logContext, String appToken,
																			 ScmRepoBranchIdentifiers configRepo);

	public abstract GlobalSettings getGlobalSettings(LogContext logContext, String appToken, ScmOwnerIdentifiers repoIdentifiers);

	public abstract GlobalSettings getGlobalSettings(LogContext logContext, String appToken, ScmRepoIdentifiers repoIdentifiers);

	public abstract GlobalSettings getGlobalSettingsDirectlyFromConfigRepo(LogContext logContext, String appToken,
			ScmRepoBranchIdentifiers configRepo);

	public String validateOverriddenSettingsInheritance(LogContext logContext, String appCode, String appEnvironment) {
		return null;
	}

	/**
	 * The owner's full name is preferred as the cache key, with the short name as fallback; with
	 * both blank the cache is skipped in both directions and every call searches. Whatever
	 * findConfigurationRepo returns is stored, so a result carrying an error stays cached until
	 * its time-to-live ends.
	 */
	public ConfigRepoSearchResult findConfigurationRepoWithCaching(LogContext logContext, String appToken, ScmOwnerIdentifiers repoIdentifiers) {
		String key = StringUtils.isNotBlank(repoIdentifiers.getOwnerFullName()) ? repoIdentifiers.getOwnerFullName() : repoIdentifiers.getOwnerName();
		if (StringUtils.isBlank(key)) {
			logger.warn("Owner name is blank, skipping cache check");
		} else {
			ConfigRepoSearchResult cachedResult = this.configRepoCache.get(logContext, getConfigRepoCacheKey(key));
			if (cachedResult != null) {
				return cachedResult;
			}
		}
		ConfigRepoSearchResult result = findConfigurationRepo(logContext, appToken, repoIdentifiers);
		if (StringUtils.isNotBlank(key)) {
			this.configRepoCache.put(logContext, getConfigRepoCacheKey(key), result);
		}
		return result;
	}

	/**
	 * The result's getConfigRepo may be null. Callers also read getAccessToken, used as the token
	 * for that repository, and getError, which is attached to the global settings loaded from it.
	 */
	public abstract ConfigRepoSearchResult findConfigurationRepo(LogContext logContext, String appToken,
			ScmOwnerIdentifiers repoIdentifiers);

	public abstract boolean isOpenConfigurationPullRequestsExist(LogContext logContext, String appToken,
			ScmRepoIdentifiers repoIdentifiers);

	public abstract boolean isOpenPullRequestsExistWithHeadAndBase(LogContext logContext, String appToken,
			String headBranch, String baseBranch, ScmRepoIdentifiers repoIdentifiers);

	/**
	 * getRepoSettings calls this with isUserInOrg true and a null entitlement when a repository
	 * has no settings file, and the result then serves as that repository's settings text.
	 */
	public abstract String getInitialRepoConfigurationFile(LogContext logContext, String installationToken, ScmOwnerIdentifiers appOwnerIdentifiers,
														   boolean isUserInOrg, OrganizationEntitlement orgEntitlement);

	public abstract String getDefaultRepoConfigurationFile(LogContext logContext, boolean isUserInOrg,
														   OrganizationEntitlement orgEntitlement);

	public abstract void linkRepoReadMeToProjectDescription(LogContext logContext, String installationToken,
			ScmRepoIdentifiers repoIdentifiers);

	public abstract String getLinkToHostRuleDocs(String anchorLabel);

	public abstract void clearCacheOnIntegrationRemoval(LogContext logContext, String owner);

	public abstract void updateComments(LogContext logContext, String appToken, ScmRepoBranchIdentifiers repoBranchIdentifiers,
			String baseBranch, String commitId, String prId, List<PullRequestCommentPublishModel> commentsModels);

	public abstract void updateComment(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
			String commentId, String newCommentBody);

	public abstract void deleteComment(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
			String commentId);

	//region Caching
	public void cacheCheckRunRetry(LogContext logContext, String checkRunId) {

	}

	/**
	 * Caching hooks default to no-ops and null lookups, so a check-run retry is never found as
	 * cached unless a subclass stores one.
	 */
	public String getCheckRunRetryCache(LogContext logContext, String checkRunId) {
		return null;
	}

	public void clearOwnerCache(LogContext logContext, ScmOwnerIdentifiers ownerIdentifiers) {
		return;
	}

	public void clearRepoCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
		return;
	}

	public void clearConfigIssuesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
	}

	public void clearFileContentsCache(LogContext logContext, ScmRepoBranchIdentifiers branchIdentifiers, String pathToFile) {
		return;
	}

	/**
	 * Reads the dependency-manager files that getDependencyManagerFiles stored; the key is the
	 * dependencyManagerSettingsCacheKey that merging wrote into the settings JSON. A null return
	 * means the entry expired or was never stored.
	 */
	public DependencyManagerSettings getDependencyManagerSettings(LogContext logContext, String cacheKey) {
		return dependencyManagerSettingsCache.get(logContext, cacheKey);
	}

	/**
	 * Rate-limit checking is off by default, and getRateLimit returns null unless overridden.
	 */
	public boolean supportsRateLimitValidation(){
		return false;
	}

	public RateLimit getRateLimit(LogContext logContext, String installationToken, String customBaseUrl){
		return null;
	}


	//endregion

	public String getDefaultGlobalRepoConfigurationFile(LogContext logContext, String installationToken,
			ScmOwnerIdentifiers appOwnerIdentifiers, boolean isUserInOrg, OrganizationEntitlement orgEntitlement) {
		// When the owner is not the configuration account and the environment is ON_PREMISE or the
		// SCM is AZURE_DEVOPS, the configuration account's own configuration repository is looked
		// up. If one is found under another owner, the starter settings only point to it through
		// settingsInheritedFrom. Otherwise the SCM's default repository settings are returned with
		// the same paths removed as in inheritance, so scanSettings.projectToken never appears.
		String configAccount = appOwnerIdentifiers.getOwnerName();
		ScmRepoBranchIdentifiers configRepo = null;

		if (!this.configurationAccountName.equals(configAccount) &&
				(this.boltEnvType == EnvironmentType.ON_PREMISE || this.getScmType() == ScmType.AZURE_DEVOPS)) {
			ConfigRepoSearchResult configRepoSearchResult = this.findConfigurationRepo(logContext,
					installationToken, appOwnerIdentifiers.toNewOwner(this.configurationAccountName));
			configRepo = configRepoSearchResult.getConfigRepo();
		}
		if (configRepo != null && !configRepo.getOwnerName().equals(configAccount)) {
			return getInitialInheritedConfigurationFile(configRepo);
		} else {
			String repoConfig = getDefaultRepoConfigurationFile(logContext, isUserInOrg, orgEntitlement);
			repoConfig = jsonSerializer.removeJsonElements(repoConfig, elementsToRemoveFromInheritedConfigFile);
			return repoConfig;
		}
	}

	/**
	 * Global counterpart of getDefaultGlobalRepoConfigurationFile; when no inheritance target
	 * exists, it reads global-config.json from the classpath.
	 */
	public String getDefaultGlobalConfigurationFile(LogContext logContext, String accessToken, ScmOwnerIdentifiers appOwnerIdentifiers) {
		return getDefaultGlobalConfigurationFile(logContext, accessToken , appOwnerIdentifiers, GLOBAL_CONF_FILE_PATH);
	}

	/**
	 * Returns null when the fetch fails, when migration.json is blank, when its trimmed text does
	 * not start with '{', or when it cannot be parsed; only the fetch failure and the parse
	 * failure are logged.
	 */
	public MigrationSettings getMigrationSettings(LogContext logContext, String appToken, ScmRepoBranchIdentifiers repoIdentifiers) {
		MigrationSettings migrationSettings = null;
		FileRequestParams fileRequestParams = new FileRequestParams(repoIdentifiers, GLOBAL_MIGRATION_FILE_PATH);
		Pair<Boolean, String> getFileContentResponse = this.getFileContent(logContext, appToken, fileRequestParams);
		String fileContent = getFileContentResponse.getValue();
		boolean failedToGetFile = !getFileContentResponse.getKey();
		if (failedToGetFile) {
			logger.error(logContext, "Failed to get migration settings file.");
		} else if (StringUtils.isNotBlankOrWhitespace(fileContent) && fileContent.trim().startsWith("{")) {
			try {
				migrationSettings = jsonSerializer.deserialize(fileContent, MigrationSettings.class);
			} catch (Exception ex) {
				logger.error(logContext, "Failed to parse migration settings file. Content: " + fileContent, ex);
			}
		}
		return migrationSettings;
	}

	/**
	 * Same rules as getMigrationSettings, applied to scan.json.
	 */
	public ManualScanSettings getManualScanSettings(LogContext logContext, String appToken,
			ScmRepoBranchIdentifiers repoIdentifiers) {
		ManualScanSettings manualScanSettings = null;
		FileRequestParams fileRequestParams = new FileRequestParams(repoIdentifiers, MANUAL_SCAN_FILE_PATH);
		Pair<Boolean, String> getFileContentResponse = this.getFileContent(logContext, appToken, fileRequestParams);
		String fileContent = getFileContentResponse.getValue();
		boolean failedToGetFile = !getFileContentResponse.getKey();
		if (failedToGetFile) {
			logger.error(logContext, "Failed to get manual scan settings file.");
		} else if (StringUtils.isNotBlankOrWhitespace(fileContent) && fileContent.trim().startsWith("{")) {
			try {
				manualScanSettings = jsonSerializer.deserialize(fileContent, ManualScanSettings.class);
			} catch (Exception ex) {
				logger.error(logContext, "Failed to parse manual scan settings file. Content: " + fileContent, ex);
			}
		}
		return manualScanSettings;
	}

	/**
	 * Readme templates come from classpath resources; a missing resource yields an empty string,
	 * not an exception.
	 */
	public String getInitialConfigRepoReadmeFile(LogContext logContext) {
		return getDefaultConfigurationFile("config-repo-readme.md");
	}

	public String getInitialLogRepoReadmeFile(LogContext logContext) {
		return getDefaultConfigurationFile("log-repo-readme.md");
	}

	/**
	 * Invalidates an owner's repository settings without touching repoSettingsCache: it stores an
	 * EvictedSettings marker under "evictedRepoSettings_" plus the owner name. isEvicted then
	 * ignores every cached entry dated before the marker, while entries cached after it stay
	 * valid.
	 */
	public void clearRepoSettingsCache(LogContext logContext,
			ScmOwnerIdentifiers ownerIdentifiers) {
		EvictedSettings evictedSettings = new EvictedSettings();
		String cacheKey = getEvictedRepoSettingsCacheKey(logContext, ownerIdentifiers.getOwnerName());
		this.settingsEvictionsCache.put(logContext, cacheKey, evictedSettings);
	}

	/**
	 * Removes the single entry under the owner_repository key that getRepoSettings builds; the
	 * branch is not part of that key.
	 */
	public void clearRepoSettingsCache(LogContext logContext,
			ScmRepoIdentifiers repoIdentifiers) {
		String cacheKey = buildRepoSettingsCacheKey(repoIdentifiers);
		repoSettingsCache.remove(logContext, cacheKey);
	}

	/**
	 * Works like the owner-level repository clear, with a marker under "evictedGlobalSettings_"
	 * plus the owner name.
	 */
	public void clearGlobalSettingsCache(LogContext logContext, ScmOwnerIdentifiers ownerIdentifiers) {
		EvictedSettings evictedSettings = new EvictedSettings();
		String cacheKey = getEvictedGlobalSettingsCacheKey(logContext, ownerIdentifiers.getOwnerName());
		this.settingsEvictionsCache.put(logContext, cacheKey, evictedSettings);
	}

	/**
	 * Pushes one empty commit to a newly created repository through JGit: clone into a temporary
	 * directory, commit with allowEmpty, make sure the local branch carries primaryBranch's name,
	 * then push. Failures are logged and swallowed, so callers get no signal; the Git handle is
	 * closed and the temporary directory deleted in every case.
	 */
	public void initializeEmptyRepo(LogContext logContext, String appToken, String cloneUrl,String primaryBranch) {
		Git result = null;
		File tmpDir = null;
		try {
			String userName = this.config.getString(SCM_USER_NAME);
			// Without scm.user.name the token also serves as the user name; the token is always
			// the password.
			if (StringUtils.isBlankOrWhitespace(userName)) {
				userName = appToken;
			}
			// The log context string becomes the prefix of the temporary directory's name.
			Path tempDirPath  = Files.createTempDirectory(logContext.getLogContext());
			tmpDir = tempDirPath.toFile();
			UsernamePasswordCredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(userName, appToken);
			result = Git.cloneRepository().setURI(cloneUrl)
					.setBranch(primaryBranch)
					.setCredentialsProvider(credentialsProvider).setDirectory(tmpDir).call();

			result.commit().setMessage("Initialize empty repository").setAllowEmpty(true).call();
			String createdBranchName = result.getRepository().getBranch();
			// The comparison ignores case; when the clone's current branch differs from
			// primaryBranch it is renamed, so the push creates the branch under the expected name.
			if (!createdBranchName.equalsIgnoreCase(primaryBranch)) {
				result.branchRename().setOldName(createdBranchName).setNewName(primaryBranch).call();
			}

			// Uses the same credentials as the clone.
			PushCommand pushCommand = result.push().setCredentialsProvider(credentialsProvider);
			pushCommand.call();
		} catch (Exception ex) {
			logger.error(logContext, "Failed to initialize empty git repo.", ex);
		} finally {
			if (result != null) {
				result.close();
			}
			if (tmpDir != null) {
				boolean deleted = FileSystemUtils.deleteDirectory(tmpDir);
				if (!deleted) {
					logger.error(logContext, "Failed to delete tmp dir: " + tmpDir.getAbsolutePath());
				}
			}
		}
	}

	public String getConfigurationAccountName() {
		return configurationAccountName;
	}

	public String getConfigurationRepoName() {
		return configurationRepoName;
	}

	public String getLogsRepoName() {
		return logsRepoName;
	}

	public String getCollection(LogContext logContext, String appToken, String collectionId) {
		return null;
	}

	/**
	 * Same owner and environment rule as getDefaultGlobalRepoConfigurationFile, but the fallback
	 * is the classpath resource at filePath, returned as it is.
	 */
	protected String getDefaultGlobalConfigurationFile(LogContext logContext, String installationToken,
													   ScmOwnerIdentifiers appOwnerIdentifiers, String filePath) {

		// If the configuration account has a configuration repo, inherit from it instead
		String configAccount = appOwnerIdentifiers.getOwnerName();
		ScmRepoBranchIdentifiers configRepo = null;

		if (!this.configurationAccountName.equals(configAccount) &&
				(this.boltEnvType == EnvironmentType.ON_PREMISE || this.getScmType() == ScmType.AZURE_DEVOPS)) {
			ConfigRepoSearchResult configRepoSearchResult = this.findConfigurationRepo(logContext,
					installationToken, appOwnerIdentifiers.toNewOwner(this.configurationAccountName));
			configRepo = configRepoSearchResult.getConfigRepo();
		}
		if (configRepo != null && !configRepo.getOwnerName().equals(configAccount)) {
			return getInitialInheritedConfigurationFile(configRepo);
		} else {
			return getDefaultConfigurationFile(filePath);
		}
	}

	/**
	 * Reads a classpath resource in 16 KB chunks and decodes it with the platform default charset
	 * through ByteArrayOutputStream.toString(). For a missing resource getResourceAsStream returns
	 * null, the read then throws, and the catch turns that into an empty string.
	 */
	protected String getDefaultConfigurationFile(String filePath) {
		String initialConf;
		try {
			ClassLoader classLoader = this.getClass().getClassLoader();
			InputStream inputStream = classLoader.getResourceAsStream(filePath);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[16384];
			while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			initialConf = buffer.toString();
			buffer.close();
			inputStream.close();
		} catch (Exception ex) {
			logger.error("Failed to read default repository settings file: " + filePath, ex);
			initialConf = "";
		}
		return initialConf;
	}

	/**
	 * Looks for a .lorlerix file first in the directory named by the BOLT4SCM_HOME environment
	 * variable, then at a fixed path under /etc. The first file that exists is read with the
	 * default charset and its full text is logged. Returns null when neither exists or reading
	 * fails.
	 */
	protected String getUserProvidedDefaultConfigurationFile() {
		String initialConf = null;
		String filePathStr = null;
		Path filePath;
		try {
			filePathStr = System.getenv("BOLT4SCM_HOME") + File.separator + ".lorlerix";
			filePath = Paths.get(filePathStr);
			if (Files.exists(filePath)) {
				byte[] fileContents = Files.readAllBytes(filePath);
				initialConf = new String(fileContents);
				logger.info("Found user provided configuration file: " + filePathStr + ", content: " + initialConf);
			} else {
				filePathStr = "/etc/usr/local/lorlerix/conf/.lorlerix";
				filePath = Paths.get(filePathStr);
				if (Files.exists(filePath)) {
					byte[] fileContents = Files.readAllBytes(filePath);
					initialConf = new String(fileContents);
					logger.info("Found user provided configuration file: " + filePathStr + ", content: " + initialConf);
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to read user provided default repository settings file: " + filePathStr, ex);
		}
		return initialConf;
	}

	// utility methods

	protected <T extends GlobalSettings> T getGlobalSettings(LogContext logContext, String appToken,
															 ScmRepoIdentifiers repoIdentifiers, Class<T> tClass) {
		// Inherited settings take priority: the repository's own settingsInheritedFrom target is
		// tried first, and the owner's configuration repository supplies global settings only when
		// that yields null.
		T globalSettings = getInheritedGlobalSettings(logContext, appToken, repoIdentifiers, tClass);
		if (globalSettings == null) {
			globalSettings = getAccountGlobalSettings(logContext, appToken, repoIdentifiers, tClass);
		}
		return globalSettings;
	}

	/**
	 * Account-level key: "globalSettings_" plus the owner name.
	 */
	protected String getGlobalSettingsKey(ScmOwnerIdentifiers ownerIdentifiers) {
		return "globalSettings_" + ownerIdentifiers.getOwnerName();
	}

	/**
	 * The inheritance-level key ignores the owner and uses the inheritance path, so every
	 * repository inheriting from "team/settings@main" shares the single entry
	 * "globalSettings_team/settings@main".
	 */
	protected String getGlobalSettingsKey(ScmOwnerIdentifiers ownerIdentifiers, String settingsInheritedFrom) {
		return "globalSettings_" + settingsInheritedFrom;
	}

	/**
	 * A cache hit is dropped if the owner or the configuration account has an eviction marker
	 * newer than it. On a miss, the owner's configuration repository is found and
	 * global-config.json is loaded with that search's token; a search error is appended to the
	 * result. Only results without errors are cached, so a failing load is retried on every call.
	 */
	public <T extends GlobalSettings> T getAccountGlobalSettings(LogContext logContext, String appToken,
																 ScmOwnerIdentifiers ownerIdentifiers, Class<T> tClass) {
		String globalSettingsCacheKey = getGlobalSettingsKey(ownerIdentifiers);
		T globalSettings = (T) globalSettingsCache.get(logContext, globalSettingsCacheKey);
		if (isEvicted(logContext, globalSettings, ownerIdentifiers.getOwnerName()) ||
				isEvicted(logContext, globalSettings, this.configurationAccountName)) {
			globalSettings = null;
		}
		if (globalSettings == null) {
			ConfigRepoSearchResult configRepoSearchResult = this.findConfigurationRepo(logContext, appToken,
					ownerIdentifiers);
			ScmRepoBranchIdentifiers configRepo = configRepoSearchResult.getConfigRepo();
			String configRepoToken = configRepoSearchResult.getAccessToken();

			globalSettings = getGlobalSettingsByConfigRepo(logContext, configRepoToken, configRepo, tClass);
			if (globalSettings != null && configRepoSearchResult.getError() != null) {
				globalSettings.getErrors().add(configRepoSearchResult.getError());
			}
			if (globalSettings != null && globalSettings.getErrors().isEmpty()) {
				globalSettingsCache.put(logContext, globalSettingsCacheKey, globalSettings);
			}
		}
		return globalSettings;
	}

	/**
	 * Returns the settings' settingsInheritedFrom, or null for null settings. A replacement
	 * applies only at the first level (counter at most 1), on GITHUB in ON_PREMISE, and only when
	 * an override is set. With override "team/settings@prod", the value "team/settings@dev" is
	 * kept because it starts with the branchless form, while "other/cfg@main" is replaced by the
	 * full override.
	 */
	private String getInheritedFrom(InheritedSettings inheritedSettings, int recursionCounter) {
		String settingsInheritedFrom = inheritedSettings == null ? null : inheritedSettings.getSettingsInheritedFrom();
		if (!StringUtils.isBlankOrWhitespace(settingsInheritedFrom) &&
				recursionCounter <= 1 &&
				getScmType() == ScmType.GITHUB &&
				getEnvironmentType() == com.valsanor.bolt.model.ws.EnvironmentType.ON_PREMISE) {
			if (StringUtils.isBlankOrWhitespace(overrideSettingsInheritedFrom)) {
				return settingsInheritedFrom;
			} else if (settingsInheritedFrom.startsWith(overrideSettingsInheritedFromWithoutBranch)) {
				logger.info("Ignoring inherited from override for value: " + settingsInheritedFrom);
				return settingsInheritedFrom;
			} else {
				logger.info("Overriding inherited from: " + overrideSettingsInheritedFrom);
				return overrideSettingsInheritedFrom;
			}
		}
		return settingsInheritedFrom;
	}

	/**
	 * Resolves global settings through the repository's settingsInheritedFrom rather than its
	 * owner. It returns null, so the caller falls back to account-level settings, when the
	 * repository name is blank, no inheritance is set, the path is malformed, or the parent's
	 * settings are defaults. Settings that carry errors are returned without being cached, so the
	 * errors reach the caller.
	 */
	private <T extends GlobalSettings> T getInheritedGlobalSettings(LogContext logContext, String appToken,
																	ScmRepoIdentifiers repoIdentifiers, Class<T> tClass) {
		String repoName = repoIdentifiers.getRepoName();
		if (StringUtils.isBlankOrWhitespace(repoName)) {
			return null;
		}

		RepositorySettings repositorySettings = getRepoSettings(logContext, appToken, repoIdentifiers);
		if (repositorySettings != null && !StringUtils.isBlankOrWhitespace(repositorySettings.getSettingsInheritedFrom())) {

			// Counter 1 marks the first inheritance level, the only level at which an override can
			// replace the path.
			String settingsInheritedFrom = getInheritedFrom(repositorySettings, 1);

			ScmRepoBranchIdentifiers configRepo =
					this.getConfigRepoFromPath(repoIdentifiers.getCollectionId(), repoIdentifiers.getCollectionName(), settingsInheritedFrom);

			if (configRepo == null) {
				return null;
			}

			String globalSettingsCacheKey = getGlobalSettingsKey(repoIdentifiers, settingsInheritedFrom);
			T globalSettings = (T) globalSettingsCache.get(logContext, globalSettingsCacheKey);
			if (isEvicted(logContext, globalSettings, repoIdentifiers.getOwnerName()) ||
					isEvicted(logContext, globalSettings, this.configurationAccountName)) {
				globalSettings = null;
			}
			if (globalSettings == null) {
				// The repository's token is used as it is when the parent has the same owner; a
				// parent under another owner needs that owner's token from getAccountToken.
				String repoSpecificToken = appToken;
				String configRepoAccountName = configRepo.getOwnerName();
				String accountName = repoIdentifiers.getOwnerName();
				if (!accountName.equals(configRepoAccountName)) {
					repoSpecificToken = this.getAccountToken(logContext, appToken,
							repoIdentifiers.toNewOwner(configRepoAccountName));
				}
				globalSettings = getGlobalSettingsByConfigRepo(logContext, repoSpecificToken, configRepo, tClass);
				if (globalSettings != null) {
					if (!globalSettings.getErrors().isEmpty()) {
						return globalSettings;
					}
					globalSettingsCache.put(logContext, globalSettingsCacheKey, globalSettings);
					// Default settings are cached as well, so the next call skips the fetch, but
					// null is still returned so the owner's own configuration repository is tried.
					if (!globalSettings.isDefault()) {
						return globalSettings;
					}
				}
			} else {
				if (!globalSettings.isDefault()) {
					return globalSettings;
				}
			}
		}
		return null;
	}

	/**
	 * Fetches global-config.json from the given configuration repository, merges it with its
	 * parents starting at level 2, parses it, and folds in included-owners.txt. A null repository,
	 * a failed fetch or a blank file yields default settings with isDefault true. Every collected
	 * error is added to whatever is returned.
	 */
	protected <T extends GlobalSettings> T getGlobalSettingsByConfigRepo(LogContext logContext, String repoSpecificToken,
																		 ScmRepoBranchIdentifiers configRepo, Class<T> tClass) {
		T globalSettings = null;
		List<SettingsError> settingsErrors = new LinkedList<>();

		if (configRepo != null) {
			String configRepoAccount = configRepo.getOwnerName();

			FileRequestParams requestParams = new FileRequestParams(configRepo, GLOBAL_CONF_FILE_PATH);
			Pair<Boolean, String> getFileContentResponse = this.getFileContent(logContext, repoSpecificToken, requestParams);
			boolean failedToGetFile = !getFileContentResponse.getKey();
			if (failedToGetFile) {
				settingsErrors.add(new FailedToGetSettingsFileError(requestParams.getOwner(), requestParams.getRepository(),
						requestParams.getPath(), requestParams.getBranch()));
			}
			String fileContent = getFileContentResponse.getValue();
			if (!failedToGetFile && StringUtils.isNotBlankOrWhitespace(fileContent)) {
				logger.debug(logContext, "Found global-settings.json in account: " + configRepoAccount + ". Value: " + fileContent);
				// Starting at level 2 means getInheritedFrom's override, which needs level 1 or
				// below, never applies to global settings.
				Pair<List<SettingsError>, String> mergedFileContentResponse = mergeConfigFileWithParent(logContext, repoSpecificToken,
						configRepo, GLOBAL_CONF_FILE_PATH, fileContent, tClass, 2);
				settingsErrors.addAll(mergedFileContentResponse.getKey());
				String mergedFileContent = mergedFileContentResponse.getValue();
				// Merged content is logged only on SAAS and only when no errors were collected,
				// with line breaks flattened to spaces.
				if (mergedFileContent != null && settingsErrors.isEmpty() && getEnvironmentType() == EnvironmentType.SAAS) {
					logger.info(logContext, "Global settings file contents: " +
							mergedFileContent.replace("\n", " ").replace("\r", ""));
				}
				globalSettings = parseGlobalSettingsFile(logContext, mergedFileContent, tClass, requestParams);

				// included owners
				if (globalSettings.getIncludedOwners().getExactNamesFile()) {
					logger.debug(logContext, "Included Owners: exact names file flag is 'True'.");
					FileRequestParams requestParamsExactNameFile = new FileRequestParams(configRepo, INCLUDED_OWNERS);
					Pair<Boolean, String> exactNameFileContent = this.getFileContent(logContext, repoSpecificToken, requestParamsExactNameFile);
					String exactNameFileValue = exactNameFileContent.getValue();
					if (exactNameFileContent.getKey() && StringUtils.isNotBlankOrWhitespace(exactNameFileValue)) {
						String[] exactNamesFromFile = exactNameFileValue.split(NEW_LINE);
						logger.debug(logContext, String.format("Found %s in account: %s. Total lines: %d. Value: %.100s",
								INCLUDED_OWNERS, configRepoAccount, exactNamesFromFile.length, exactNameFileValue));
						List<String> exactNames = new ArrayList<>(globalSettings.getIncludedOwners().getExactNames());
						for (String line : exactNamesFromFile) {
							if (!line.isEmpty() && !exactNames.contains(line)) {
								exactNames.add(line);
							}
						}
						globalSettings.getIncludedOwners().setExactNames(exactNames);
					}
				}
			}
		}

		// Reached when no repository was given, the fetch failed or the file was blank.
		if (globalSettings == null) {
			globalSettings = getDefaultGlobalSettings(logContext, tClass);
		}
		globalSettings.getErrors().addAll(settingsErrors);
		return globalSettings;
	}

	/**
	 * Creates tClass through its no-argument constructor and marks it default;
	 * getInheritedGlobalSettings relies on isDefault to fall through to account settings. Returns
	 * null if instantiation fails.
	 */
	protected <T extends GlobalSettings> T getDefaultGlobalSettings(LogContext logContext, Class<T> tClass) {
		T globalSettings;
		try {
			globalSettings = tClass.newInstance();
			globalSettings.setDefault(true);
		} catch (Exception ex) {
			logger.error(logContext, "Failed to call tClass.newInstance() on: " + tClass.getName());
			globalSettings = null;
		}
		return globalSettings;
	}

	/**
	 * Only text whose trimmed form starts with '{' is deserialized; anything else, or a parse
	 * failure, yields a new empty instance. Only a parse failure adds
	 * FailedToParseSettingsFileError, so text that is not JSON gives empty settings and no error
	 * here.
	 */
	protected <T extends GlobalSettings> T parseGlobalSettingsFile(LogContext logContext, String fileContent, Class<T> tClass,
																   FileRequestParams requestParams) {
		T settings = null;
		String parseError = null;
		if (fileContent.trim().startsWith("{")) {
			try {
				settings = jsonSerializer.deserialize(fileContent, tClass);
			} catch (Exception ex) {
				logger.warn(logContext, "Failed to parse global settings file. Content: " + fileContent, ex);
				parseError = "could not parse JSON file";
			}
		}
		if (settings == null) {
			try {
				settings = tClass.newInstance();
				if (parseError != null) {
					settings.getErrors().add(new FailedToParseSettingsFileError(requestParams.getOwner(),
							requestParams.getRepository(), requestParams.getPath(),
							requestParams.getBranch(), parseError));
				}
			} catch (Exception ex) {
				logger.error(logContext, "Failed to call tClass.newInstance() on: " + tClass.getName());
			}
		}
		return settings;
	}

	protected String getInitialInheritedConfigurationFile(ScmRepoBranchIdentifiers configRepo) {
		return INHERITED_CONFIGURATION_FILE_TEMPLATE.replace("{{settingsInheritedFrom}}",
				configRepo.getOwnerName() + "/" + configRepo.getRepoName() + "@" + configRepo.getBranchName());
	}

	/**
	 * Sets the SAST scan config from the repository's SAST CLI config file on the settings branch.
	 * The file is parsed as a whole settings object, and only getSastScanConfig is kept from it.
	 * The file also goes through validateSettingsFile as tClass, so its errors join the
	 * repository's. Without the file an empty SastScanConfig is set, so the config is never left
	 * null.
	 */
	private <T extends RepositorySettings> void getLocalConfig(LogContext logContext, T repositorySettings,
															   String repoSpecificToken, ScmRepoBranchIdentifiers repoIdentifiers, Class<T> tClass, List<SettingsError> settingsError) {
		String defaultBranchName = repoIdentifiers.getBranchName();
		FileRequestParams requestParamsMend = new FileRequestParams(repoIdentifiers, ".mendsastcli-config.json", defaultBranchName);

		Pair<FileRequestParams, String> getFileContentResponseMend = getSettingsFileContentsFromRepo(logContext, repoSpecificToken, ".mendsastcli-config.json", repoIdentifiers, tClass, settingsError);
		getFileContentResponseMend.getKey().getPath();
		String fileContentMend = getFileContentResponseMend.getValue();

		if (fileContentMend != null && !fileContentMend.isEmpty()) {
			// .mendsastcli-config.json file exists
			T f = parsePropertiesFile(logContext, fileContentMend, tClass, requestParamsMend, settingsError, "");
			repositorySettings.setSastScanConfig(f.getSastScanConfig());
		} else {
			// If the .mendsastcli-config.json file does not exist - we still want to create a SastScanConfig object in the repositorySettings
			SastScanConfig sastScanConfig = new SastScanConfig();
			repositorySettings.setSastScanConfig(sastScanConfig);
		}
		return;
	}

	/**
	 * An explicit externalURL takes precedence over the settings' configExternalURL. A value
	 * starting with "file", in any case, is read through java.net.URL; anything else is fetched
	 * over HTTP. Failures are added to settingsError.
	 */
	private String getExternalConfig(LogContext logContext, String fileName, ScmRepoBranchIdentifiers repoIdentifiers,
									 List<SettingsError> settingsError, ExternalSettingsConfiguration settingsSupport,
									 String externalURL) {
		String externalURLStr = settingsSupport.getConfigExternalURL();
		// An explicitly passed URL overrides the one from the settings
		if (StringUtils.isNotBlank(externalURL)) {
			externalURLStr = externalURL;
		}
		String remoteContent;
		if (StringUtils.isNotBlank(externalURLStr) && externalURLStr.toLowerCase().startsWith("file")) {
			remoteContent = getAndValidateExternalFile(logContext, repoIdentifiers, fileName, settingsError, externalURLStr);
		} else {
			remoteContent = getAndValidateExternalUrl(logContext, repoIdentifiers, fileName, settingsError, externalURLStr);
		}
		return remoteContent;
	}

	/**
	 * On SAAS, file URLs are refused with FailedToFetchExternalFile and empty content. Elsewhere
	 * java.net.URL opens the location and the stream is copied in 16 KB chunks and decoded with
	 * the default charset. Any exception becomes an error carrying its message, with empty
	 * content.
	 */
	private String getAndValidateExternalFile(LogContext logContext, ScmRepoBranchIdentifiers repoIdentifiers,
			String fileName, List<SettingsError> settingsError, String externalURLStr) {
		String remoteContent = "";
		if (this.getEnvironmentType() == EnvironmentType.SAAS) {
			logger.warn(logContext, "External config URLs starting with 'file' are unsupported in hosted environments: " + externalURLStr);
			settingsError.add(new FailedToFetchExternalFile(repoIdentifiers, fileName, externalURLStr, "External config URLs starting with 'file' are unsupported"));
			return remoteContent;
		}
		byte[] buffer = new byte[16384];
		int length;
		try(InputStream reader = new URL(externalURLStr).openStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();) {
            while ((length = reader.read(buffer)) != -1) {
				result.write(buffer, 0, length);
			}
			remoteContent = result.toString();
		} catch (Exception ex) {
			logger.error(logContext, "Error fetching external file-based configuration ", ex);
			settingsError.add(new FailedToFetchExternalFile(repoIdentifiers, fileName, externalURLStr, ex.getMessage()));
		}
		return remoteContent;
	}

	/**
	 * A response code starting with 2 is logged. One starting with 4 or 5 adds an error, yet the
	 * body is still returned. Other codes pass with no error. A null response or null code adds an
	 * "Unexpected error" and returns empty text; an exception adds an error with its message.
	 */
	private String getAndValidateExternalUrl(LogContext logContext, ScmRepoBranchIdentifiers repoIdentifiers,
											 String fileName, List<SettingsError> settingsError, String externalURLStr) {
		String remoteContent = "";
		try {
			HttpResponse externalResponse = httpClient.sendGetRequest(externalURLStr, 10000, 10000);
			if (externalResponse != null && externalResponse.getResponseCode() != null) {
				if (externalResponse.getResponseCode().startsWith("2")) {
					logger.info(logContext, "Response from External URL was successful: " + externalURLStr);
				} else if (externalResponse.getResponseCode().startsWith("4") || externalResponse.getResponseCode().startsWith("5")) {
					logger.error(logContext, String.format("External URL returns code: %s, externalConfigUrl: %s", externalResponse.getResponseCode(), externalURLStr));
					settingsError.add(new FailedToFetchExternalFile(repoIdentifiers, fileName, externalURLStr, String.format("HTTP response code %s", externalResponse.getResponseCode())));
				}
				remoteContent = externalResponse.getResponseBody();
			} else {
				settingsError.add(new FailedToFetchExternalFile(repoIdentifiers, fileName, externalURLStr,  "Unexpected error"));
				logger.error(logContext, "Unexpected problem while fetching configuration from the external URL, response was null: " + externalURLStr);
			}
		} catch (Exception ex) {
			logger.error(logContext, "Error fetching external configuration: " + externalURLStr, ex);
			settingsError.add(new FailedToFetchExternalFile(repoIdentifiers, fileName, externalURLStr, ex.getMessage()));
		}
		return remoteContent;
	}

	/**
	 * Replaces the SAST scan config with one parsed from the configured external URL. Passing the
	 * URL to parsePropertiesFile forces deserialization even when the text does not start with
	 * '{', and turns a parse failure into FailedToFetchExternalFile. Blank remote content sets an
	 * empty SastScanConfig.
	 */
	private <T extends RepositorySettings> void getSastExternalConfig(LogContext logContext, T repositorySettings, String fileName, ScmRepoBranchIdentifiers repoIdentifiers,
																	  Class<T> tClass, List<SettingsError> settingsError, ExternalSettingsConfiguration settingsSupport) {
		String defaultBranchName = repoIdentifiers.getBranchName();
		FileRequestParams requestParams = new FileRequestParams(repoIdentifiers, fileName, defaultBranchName);
		String remoteContent = getExternalConfig(logContext, fileName, repoIdentifiers, settingsError, settingsSupport, null);
		if (StringUtils.isNotBlank(remoteContent)) {
			T f = parsePropertiesFile(logContext, remoteContent, tClass, requestParams, settingsError, settingsSupport.getConfigExternalURL());
			repositorySettings.setSastScanConfig(f.getSastScanConfig());
		} else {
			SastScanConfig sastScanConfig = new SastScanConfig();
			repositorySettings.setSastScanConfig(sastScanConfig);
		}
		return;
	}

	/**
	 * Loads settings for one branch in this order: find the settings file, use generated starter
	 * settings when it is absent, merge with parents, parse, add SAST config from an external URL
	 * or a local file, then check the least-vulnerable-package combination. Results without errors
	 * are cached by owner and repository, and errors from this call are always attached to the
	 * returned object.
	 */
	protected <T extends RepositorySettings> T getRepoSettings(LogContext logContext, String appToken,
															   ScmRepoBranchIdentifiers repoIdentifiers, Class<T> tClass, boolean lazyLoading) {
		String fileName = null;
		boolean fileExistsInRepository = false;
		String settingsFileContent = null;
		List<SettingsError> settingsErrors = new ArrayList<>();

		// With lazyLoading the file is fetched before the cache lookup, so fileExistsInRepository
		// reflects the branch as it is now even on a cache hit; without it the file is read only
		// on a miss.
		if (lazyLoading) {
			Pair<FileRequestParams, String> getFileContentResponse = this.getSettingsFileContentsFromRepo(logContext, appToken,
					repoIdentifiers, tClass, settingsErrors);
			FileRequestParams requestParams = getFileContentResponse.getKey();
			fileName = requestParams.getPath();
			settingsFileContent = getFileContentResponse.getValue();
			fileExistsInRepository = StringUtils.isNotBlankOrWhitespace(settingsFileContent);
		}

		String repoSettingsCacheKey = buildRepoSettingsCacheKey(repoIdentifiers);
		T repositorySettings = (T) this.repoSettingsCache.get(logContext, repoSettingsCacheKey);
		// The entry is dropped if a marker for the owner or for the configuration account is
		// newer, so clearing the configuration account invalidates every owner's cached settings.
		if (isEvicted(logContext, repositorySettings, repoIdentifiers.getOwnerName()) ||
				isEvicted(logContext, repositorySettings, this.configurationAccountName)) {
			repositorySettings = null;
		}
		// On a cache hit with an external SAST URL, the remote config is fetched again and written
		// into the cached object, so each call sees the current remote content.
		if (repositorySettings != null && StringUtils.isNotBlank(repositorySettings.getSASTSettings().getConfigExternalURL())) {
			getSastExternalConfig(logContext, repositorySettings, fileName, repoIdentifiers, tClass, settingsErrors, repositorySettings.getSASTSettings());
		}
		if (repositorySettings == null) {
			if (!lazyLoading) {
				Pair<FileRequestParams, String> getFileContentResponse = this.getSettingsFileContentsFromRepo(logContext, appToken,
						repoIdentifiers, tClass, settingsErrors);
				FileRequestParams requestParams = getFileContentResponse.getKey();
				fileName = requestParams.getPath();
				settingsFileContent = getFileContentResponse.getValue();
				fileExistsInRepository = StringUtils.isNotBlankOrWhitespace(settingsFileContent);
			}

			// A missing or blank file is treated as absent, and the SCM's starter settings take
			// its place, so inheritance from a configuration repository still applies.
			if (!fileExistsInRepository) {
				settingsFileContent = getInitialRepoConfigurationFile(logContext, appToken, repoIdentifiers, true, null);
			}
			repositorySettings = mergeRepoConfigFileWithParent(logContext, appToken, repoIdentifiers,
					fileName, settingsFileContent, tClass, settingsErrors);
			repositorySettings.setFileExistsInRepository(fileExistsInRepository);
			// External SAST config takes precedence; the local SAST CLI file is read only when
			// SAST is enabled through scanSettings.enableSAST or the SAST settings' enableScan.
			if (StringUtils.isNotBlank(repositorySettings.getSASTSettings().getConfigExternalURL())) {
				getSastExternalConfig(logContext, repositorySettings, fileName, repoIdentifiers, tClass, settingsErrors, repositorySettings.getSASTSettings());
			} else if (repositorySettings.getScanSettings().isEnableSAST() || repositorySettings.getSASTSettings().isEnableScan()) {
				// check if local SAST-CLI config exists via .mendsastcli-config.json file
				getLocalConfig(logContext, repositorySettings, appToken, repoIdentifiers, tClass, settingsErrors);
			}
			validateLeastVulnerablePackageSettings(repositorySettings, repoIdentifiers, fileName);
			if (settingsErrors.isEmpty()) {
				repoSettingsCache.put(logContext, repoSettingsCacheKey, repositorySettings);
			}
		}
		if (repositorySettings != null) {
			if (!settingsErrors.isEmpty()) {
				repositorySettings.getErrors().addAll(settingsErrors);
			}
			if (lazyLoading) {
				repositorySettings.setFileExistsInRepository(fileExistsInRepository);
			}
		}

		return repositorySettings;
	}

	/**
	 * Adds IncompatibleSettingsError directly to the settings when the least-vulnerable-package
	 * feature is on while issueType is VULNERABILITY.
	 */
	private <T extends RepositorySettings> void validateLeastVulnerablePackageSettings(T repositorySettings,
																					   ScmRepoBranchIdentifiers repoIdentifiers,
																					   String fileName) {
		if (repositorySettings != null &&
				repositorySettings.getLeastVulnerablePackageSettings() != null &&
				repositorySettings.getLeastVulnerablePackageSettings().isEnabled() &&
				repositorySettings.getIssueSettings() != null &&
				IssueType.VULNERABILITY.equals(repositorySettings.getIssueSettings().getIssueType())) {
			repositorySettings.getErrors().add(new IncompatibleSettingsError(repoIdentifiers.getOwnerName(),
					repoIdentifiers.getRepoName(), fileName, repoIdentifiers.getBranchName(),
					"'issueType' must be set to 'DEPENDENCY' when enabling 'leastVulnerablePackageSetting'"));
		}
	}

	private String getConfigRepoCacheKey(String ownerName) {
		return "configRepo_" + ownerName;
	}

	/**
	 * Marker keys carry only the owner name, so one marker covers every repository, or all global
	 * settings, of that owner.
	 */
	private String getEvictedRepoSettingsCacheKey(LogContext logContext, String ownerName) {
		return "evictedRepoSettings_" + ownerName;
	}

	private String getEvictedGlobalSettingsCacheKey(LogContext logContext, String ownerName) {
		return "evictedGlobalSettings_" + ownerName;
	}

	/**
	 * True only when a marker exists for this kind of settings and owner, and its cached date is
	 * strictly after the entry's. A null entry or any other settings type is never evicted. For
	 * example, an entry cached at t1 with a marker at t2 later than t1 is evicted, while an entry
	 * cached again after t2 survives.
	 */
	private <T extends InheritedSettings> boolean isEvicted(LogContext logContext, T settings, String fullName) {
		String cacheKey;
		if (settings instanceof RepositorySettings) {
			cacheKey = getEvictedRepoSettingsCacheKey(logContext, fullName);
		} else if (settings instanceof GlobalSettings) {
			cacheKey = getEvictedGlobalSettingsCacheKey(logContext, fullName);
		} else {
			return false;
		}
		EvictedSettings evictedSettings = this.settingsEvictionsCache.get(logContext, cacheKey);
		if (evictedSettings != null && evictedSettings.getCachedDate().after(settings.getCachedDate())) {
			logger.info(logContext, "cache evicted due to being outdated. cacheKey: " + cacheKey +
					", cacheDate: " + settings.getCachedDate() + ", evictedDate: " + evictedSettings.getCachedDate());
			return true;
		}
		return false;
	}

	/**
	 * Merges the repository's settings text with its inheritance chain starting at level 1, then
	 * parses it with parsePropertiesFile; merge errors go into the caller's list. The merged text
	 * is logged only when there are no errors, always on SAAS, and on ON_PREMISE only with the
	 * log-config flag.
	 */
	protected <T extends RepositorySettings> T mergeRepoConfigFileWithParent(LogContext logContext, String appToken,
																			 ScmRepoBranchIdentifiers repoIdentifiers,
																			 String fileName, String fileContent, Class<T> tClass,
																			 List<SettingsError> settingsErrors) {
		String defaultBranchName = repoIdentifiers.getBranchName();
		FileRequestParams requestParams = new FileRequestParams(repoIdentifiers, fileName, defaultBranchName);
		Pair<List<SettingsError>, String> mergedFileContentResponse = mergeConfigFileWithParent(logContext, appToken,
				repoIdentifiers, fileName, fileContent, tClass, 1);
		settingsErrors.addAll(mergedFileContentResponse.getKey());

		String mergedFileContent = mergedFileContentResponse.getValue();
		boolean isLoggable = mergedFileContent != null && settingsErrors.isEmpty();
		EnvironmentType type = this.getEnvironmentType();
		boolean isLogConfigEnabled = config.getBoolean(MEND_LOG_CONFIG_KEY, MEND_LOG_CONFIG_DEFAULT_VALUE, MEND_LOG_CONFIG_ENV_VAR);
		T result =  parsePropertiesFile(logContext, mergedFileContent, tClass, requestParams, settingsErrors, "");
		if(isLoggable && (type == EnvironmentType.SAAS || (type == EnvironmentType.ON_PREMISE && isLogConfigEnabled))) {
			String logFilteredFileContents = mergedFileContent;
			// Before logging, every occurrence of the userKey and apiKey values taken from the
			// parsed uaConfig is replaced with asterisks.
			if (result.getScanSettings() != null && result.getScanSettings().getUaConfig() != null && !result.getScanSettings().getUaConfig().isEmpty()) {
				if(result.getScanSettings().getUaConfig().containsKey("userKey")) {
					String userKey = (String)result.getScanSettings().getUaConfig().get("userKey");
					logFilteredFileContents = mergedFileContent.replace(userKey, KEY_FILTER_STRING);
				}
				if(result.getScanSettings().getUaConfig().containsKey("apiKey")) {
					String apiKey = (String)result.getScanSettings().getUaConfig().get("apiKey");
					logFilteredFileContents = logFilteredFileContents.replace(apiKey, KEY_FILTER_STRING);
				}
			}
			logger.info(logContext, "Repo settings file contents: " + logFilteredFileContents.replace("\n", " ").replace("\r", ""));
		}
		return result;
	}

	/**
	 * Returns null when the SCM cannot find the repository; otherwise the identifiers carry the
	 * branch that ScmRepoBranchIdentifiers.fromRepo takes from the repository.
	 */
	protected ScmRepoBranchIdentifiers getScmRepoIdentifiersWithDefaultBranch(LogContext logContext, String appToken,
																			  ScmRepoIdentifiers repoIdentifiers) {
		Repository repository = getRepository(logContext, appToken, repoIdentifiers);
		if (repository == null) {
			return null;
		}
		return ScmRepoBranchIdentifiers.fromRepo(repoIdentifiers.getCollectionId(), repository);
	}

	/**
	 * Fetches the named file from the branch and validates it as settings of type tClass. Fetch
	 * and validation errors go into settingsErrors, and the request and raw text are returned
	 * together so callers know which path was used.
	 */
	private <T extends RepositorySettings> Pair<FileRequestParams, String> getSettingsFileContentsFromRepo(LogContext logContext, String appToken, String fileName,
																										   ScmRepoBranchIdentifiers repoIdentifiers, Class<T> tClass, List<SettingsError> settingsErrors) {
		String defaultBranchName = repoIdentifiers.getBranchName();
		FileRequestParams requestParams = new FileRequestParams(repoIdentifiers, fileName, defaultBranchName);
		Pair<Boolean, String> getFileContentResponse = this.getFileContent(logContext, appToken, requestParams);
		boolean failedToGetFile = !getFileContentResponse.getKey();
		if (failedToGetFile) {
			settingsErrors.add(new FailedToGetSettingsFileError(requestParams.getOwner(), requestParams.getRepository(),
					requestParams.getPath(), requestParams.getBranch()));
		}

		List<SettingsError> settingsFileErrors =
				validateSettingsFile(logContext, getFileContentResponse.getValue(), tClass, requestParams);

		settingsErrors.addAll(settingsFileErrors);
		return new Pair<>(requestParams, getFileContentResponse.getValue());
	}

	/**
	 * The file name comes from the owner's global settings (repoConfigFileName), so this may load
	 * global settings first, and their errors become repository errors.
	 */
	private <T extends RepositorySettings> Pair<FileRequestParams, String> getSettingsFileContentsFromRepo(LogContext logContext,
																										   String appToken,
																										   ScmRepoBranchIdentifiers repoIdentifiers,
																										   Class<T> tClass, List<SettingsError> settingsErrors) {
		String defaultBranchName = repoIdentifiers.getBranchName();
		GlobalSettings globalSettings = getGlobalSettings(logContext, appToken, repoIdentifiers.toOwner());
		FileRequestParams requestParams = new FileRequestParams(repoIdentifiers, globalSettings.getRepoConfigFileName(), defaultBranchName);
		Pair<Boolean, String> getFileContentResponse = this.getFileContent(logContext, appToken, requestParams);
		// Fall back to the default .lorlerix file when the configured file is empty
		 if (getFileContentResponse.getKey() && StringUtils.isBlankOrWhitespace(getFileContentResponse.getValue())
				 && !".lorlerix".equals(globalSettings.getRepoConfigFileName())) {
			// Example: with repoConfigFileName "custom.json" present but blank, the request is
			// repeated for .lorlerix, and the path in requestParams changes, so later errors
			// report .lorlerix.
			requestParams.setPath(".lorlerix");
			getFileContentResponse  = this.getFileContent(logContext, appToken, requestParams);
		}

		if (!globalSettings.getErrors().isEmpty()) {
			settingsErrors.addAll(globalSettings.getErrors());
		}
		boolean failedToGetFile = !getFileContentResponse.getKey();
		if (failedToGetFile) {
			settingsErrors.add(new FailedToGetSettingsFileError(requestParams.getOwner(), requestParams.getRepository(),
					requestParams.getPath(), requestParams.getBranch()));
		}

		List<SettingsError> settingsFileErrors =
				validateSettingsFile(logContext, getFileContentResponse.getValue(), tClass, requestParams);

		settingsErrors.addAll(settingsFileErrors);
		return new Pair<>(requestParams, getFileContentResponse.getValue());
	}

	/**
	 * The key omits the branch, so all branches of one repository share an entry.
	 */
	protected String buildRepoSettingsCacheKey(ScmRepoIdentifiers repoIdentifiers) {
		return "repoSettings_" + repoIdentifiers.getOwnerName() + "_" + repoIdentifiers.getRepoName();
	}

	/**
	 * Deserializes when the trimmed text starts with '{' or an external URL is given; otherwise,
	 * and on a parse failure, a new empty instance is returned. Only parse failures of external
	 * content add an error.
	 */
	private <T extends RepositorySettings> T parsePropertiesFile(LogContext logContext, String fileContent, Class<T> tClass,
																 FileRequestParams requestParams, List<SettingsError> settingsError, String externalURL) {
		T settings = null;
		if (fileContent.trim().startsWith("{") || !externalURL.isEmpty()) {
			try {
				settings = jsonSerializer.deserialize(fileContent, tClass);
			} catch (Exception ex) {
				logger.error(logContext, "Failed to parse Mend settings file. Content: " + fileContent, ex);
				String parseError = "Failed to parse Mend settings file";
				if (!externalURL.isEmpty()) {
					settingsError.add(new FailedToFetchExternalFile(requestParams.getOwner(), requestParams.getRepository(),
							requestParams.getPath(), requestParams.getBranch(), externalURL, parseError));
				}
			}
		}
		if (settings == null) {
			try {
				settings = tClass.newInstance();
			} catch (Exception ex) {
				logger.error(logContext, "Failed to call tClass.newInstance() on: " + tClass.getName());
			}
		}
		return settings;
	}

	/**
	 * Parses "owner/repo@branch": "team/settings@main" gives owner team, repository settings and
	 * branch main. Without '@' the branch is null, and two '@' signs give null. Other SCMs need
	 * exactly one '/', but GITLAB_SERVER splits at the last '/', so "group/sub/repo@dev" gives
	 * owner "group/sub" and repository "repo".
	 */
	protected ScmRepoBranchIdentifiers getConfigRepoFromPath(String collectionId, final String collectionName, String configRepoPath) {
		if (configRepoPath == null) {
			return null;
		}

		String[] parts = configRepoPath.split("@");

		String branch = null;
		if (parts.length > 2) {
			return null;
		} else if (parts.length == 2) {
			branch = parts[1];
		}

		String accountRepo = parts[0];
		String[] fullNameParts = accountRepo.split("/");
		String account;
		String repo;
		if (ScmType.GITLAB_SERVER.equals(this.getScmType())){
			if (fullNameParts.length < 2){
				return null;
			}
			account = accountRepo.substring(0, accountRepo.lastIndexOf("/"));
			repo = accountRepo.substring(accountRepo.lastIndexOf("/") + 1);
		}else {
			if (fullNameParts.length != 2) {
				return null;
			}
			account = fullNameParts[0];
			repo = fullNameParts[1];
		}
		return new ScmRepoBranchIdentifiers(collectionId, collectionName, account, repo, branch);
	}

	/**
	 * Starts the recursion with both propagation flags false, so the closest level that names
	 * dependency files or ignored CVEs is the one that loads them.
	 */
	private <T extends BaseSettings> Pair<List<SettingsError>, String> mergeConfigFileWithParent(LogContext logContext,
																								 String appToken,
																								 ScmRepoBranchIdentifiers repoIdentifiers,
																								 String fileName,
																								 String fileContent,
																								 Class<T> tClass,
																								 int recursionCounter) {
		return mergeConfigFileWithParent(logContext, appToken, repoIdentifiers, fileName, fileContent,
				tClass, recursionCounter, false, false);
	}

	/**
	 * Merges one settings text with the file named by its settingsInheritedFrom, recursing up the
	 * chain, and returns the collected errors with the merged text. Each level first enriches the
	 * child text, then fetches the parent and resolves the parent's own parents unless a limit
	 * stops it. It then enriches the parent and merges the child into the parent when the parent
	 * allows it.
	 */
	private <T extends BaseSettings> Pair<List<SettingsError>, String> mergeConfigFileWithParent(LogContext logContext, String appToken,
																								 ScmRepoBranchIdentifiers repoIdentifiers, String fileName, String fileContent, Class<T> tClass, int recursionCounter,
																								 boolean hasDependencyFiles, boolean ignoredCveFileContent) {
		String accountName = repoIdentifiers.getOwnerName();
		String repoName = repoIdentifiers.getRepoName();
		String defaultBranchName = repoIdentifiers.getBranchName();

		// For repository settings the parent is always read as repo-config.json, whatever the
		// child's own file name; global files inherit from global-config.json.
		String configFileName = fileName;
		if (!GLOBAL_CONF_FILE_PATH.equals(configFileName)) {
			configFileName = GLOBAL_REPO_CONF_FILE_PATH;
		}

		List<SettingsError> settingsErrors = new ArrayList<>();
		InheritedSettings inheritedSettings;
		try {
			// Text that cannot be parsed falls back to empty InheritedSettings, so it passes
			// through without dependency files or inheritance.
			inheritedSettings = jsonSerializer.deserialize(fileContent, InheritedSettings.class);
		} catch (Exception ex) {
			logger.warn(logContext, "failed to parse settings file: " + fileContent, ex);
			inheritedSettings = new InheritedSettings();
		}

		// hasDependencyFiles travels up the recursion, so the closest level that lists dependency
		// files wins and parents' lists are skipped. The files go into
		// dependencyManagerSettingsCache, and only their key is written into the JSON.
		if (!hasDependencyFiles && RepositorySettings.class.isAssignableFrom(tClass) && fileContent != null &&
				inheritedSettings.getDependencyManagerSettingsFiles() != null) {
			String dependencyManagerSettingsCacheKey = getDependencyManagerFiles(logContext, appToken, repoIdentifiers, inheritedSettings, settingsErrors);

			hasDependencyFiles = true;
			fileContent = jsonSerializer.addElement(fileContent, "dependencyManagerSettingsCacheKey", dependencyManagerSettingsCacheKey);
		}

		// Ignored CVEs follow the same closest-level rule: a non-null set from
		// ignored-vulnerabilities.txt is written as ignoredCves and stops parents from adding
		// theirs.
		if (!ignoredCveFileContent && GlobalSettings.class.isAssignableFrom(tClass) && fileContent != null)  {
			Set<String> ignoredCvesList = getIgnoredCvesFromFile(logContext, appToken, repoIdentifiers, fileContent);

			if (ignoredCvesList != null) {
				ignoredCveFileContent = true;
				fileContent = jsonSerializer.addElement(fileContent, "ignoredCves", new IgnoredCves(ignoredCvesList));
			}
		}

		// The scanner config map from lorlerix.config or the external URL is written into
		// scanSettings.uaConfig; shouldAppend true makes a missing local file an error at this
		// level.
		if (RepositorySettings.class.isAssignableFrom(tClass) && fileContent != null) {
			Map<String, String> uaConfigMapFromConfigRepo = getUAConfigMap(logContext,
					appToken, repoIdentifiers, fileName, fileContent, settingsErrors, true, null);
			if (uaConfigMapFromConfigRepo != null && !uaConfigMapFromConfigRepo.isEmpty()) {
				fileContent = jsonSerializer.addElement(fileContent, "scanSettings", "uaConfig", uaConfigMapFromConfigRepo);
			}
		}

		// Without inheritance the recursion ends and the enriched text is returned as it is.
		String settingsInheritedFrom = getInheritedFrom(inheritedSettings, recursionCounter);
		if (settingsInheritedFrom == null) {
			return new Pair<>(settingsErrors, fileContent);
		}

		ScmRepoBranchIdentifiers configRepo = this.getConfigRepoFromPath(repoIdentifiers.getCollectionId(), repoIdentifiers.getCollectionName(), settingsInheritedFrom);
		if (configRepo == null) {
			settingsErrors.add(new FailedToFindInheritanceRepoSettingsFileError(accountName, repoName, fileName,
					defaultBranchName, "does not follow proper format of [owner]/[repository]@[branch]: '" + settingsInheritedFrom + "'"));
			return new Pair<>(settingsErrors, fileContent);
		}

		String configRepoAccountName = configRepo.getOwnerName();
		FileRequestParams requestParams = new FileRequestParams(configRepo, configFileName);

		// A parent under another owner needs that owner's token, and the same token is later used
		// for the parent's dependency files.
		String fileToken = appToken;
		if (!configRepoAccountName.equals(accountName)) {
			fileToken = this.getAccountToken(logContext, appToken, repoIdentifiers.toNewOwner(configRepoAccountName));
		}
		Pair<Boolean, String> getFileContentResponse = this.getFileContent(logContext, fileToken, requestParams);
		boolean failedToGetFile = !getFileContentResponse.getKey();
		if (failedToGetFile) {
			settingsErrors.add(new FailedToGetSettingsFileError(requestParams.getOwner(), requestParams.getRepository(),
					requestParams.getPath(), requestParams.getBranch()));
		}

		String inheritedFileContent = getFileContentResponse.getValue();

		// A null parent text means the repository or branch is missing; that case falls through to
		// the error at the end.
		if (inheritedFileContent != null) {
			List<SettingsError> settingsFileErrors =
					validateSettingsFile(logContext, inheritedFileContent, tClass, requestParams);
			settingsErrors.addAll(settingsFileErrors);

			// Files in the configuration account are the top of the chain: their own
			// settingsInheritedFrom is never followed.
			if (this.configurationAccountName.equals(configRepoAccountName)) {
				logger.info(logContext, "Repo inheriting from the top level : " + settingsInheritedFrom);
			} else {
				// With the default limit of 5, levels 1 to 5 each follow their parent's
				// inheritance. At level 6 the parent is still read and merged, but its own
				// settingsInheritedFrom is ignored with a warning.
				if (recursionCounter > this.maxInheritanceRecursion) {
					logger.warn(logContext, "Ignoring repo settings inheritance, max counter reached: " + recursionCounter +
							", repo: " + accountName + "/" + repoName + ", tried to inherit from : " + settingsInheritedFrom);
				} else {
					Pair<List<SettingsError>, String>  mergeResult = mergeConfigFileWithParent(logContext, appToken, configRepo, GLOBAL_REPO_CONF_FILE_PATH,
							inheritedFileContent, tClass, recursionCounter + 1, hasDependencyFiles, ignoredCveFileContent);
					inheritedFileContent = mergeResult.getValue();
					settingsErrors.addAll(mergeResult.getKey());
				}
			}

			try {
				// scanSettings.projectToken is removed from the parent before merging, so a token
				// set in a parent never reaches the child.
				inheritedFileContent = jsonSerializer.removeJsonElements(inheritedFileContent,
						elementsToRemoveFromInheritedConfigFile);
				InheritedSettings parentInheritedSettings = jsonSerializer.deserialize(inheritedFileContent, InheritedSettings.class);

				// The parent's dependency files are loaded only when no lower level had any, using
				// the token for the parent's owner and the parent's repository.
				if (!hasDependencyFiles && RepositorySettings.class.isAssignableFrom(tClass) && inheritedFileContent != null &&
						parentInheritedSettings.getDependencyManagerSettingsFiles() != null) {
					String dependencyManagerSettingsCacheKey = getDependencyManagerFiles(logContext, fileToken, configRepo, parentInheritedSettings, settingsErrors);

					inheritedFileContent = jsonSerializer.addElement(inheritedFileContent, "dependencyManagerSettingsCacheKey", dependencyManagerSettingsCacheKey);
				}

				if (!ignoredCveFileContent && GlobalSettings.class.isAssignableFrom(tClass) && inheritedFileContent != null) {
					Set<String> ignoredCvesList = getIgnoredCvesFromFile(logContext, appToken, configRepo, inheritedFileContent);
					if (ignoredCvesList != null) {
						inheritedFileContent = jsonSerializer.addElement(inheritedFileContent, "ignoredCves", new IgnoredCves(ignoredCvesList));
					}
				}

				if (RepositorySettings.class.isAssignableFrom(tClass) && inheritedFileContent != null) {
					// When the child does not set configMode but the parent does, the parent's
					// mode is resolved against the child's repository, with the child's own
					// configExternalURL if present, and the resulting map is written into the
					// child. A parent in LOCAL mode therefore reads lorlerix.config from the child
					// repository, without an error if it is missing.
					if (StringUtils.isNotBlank(fileContent) && !fileContent.contains("\"configMode\"") && inheritedFileContent.contains("\"configMode\"")) {
						String externalURLForMerge = null;
						// If externalURL is set in the children repo settings file set that URL on the uaConfig
						if (fileContent.contains("\"configExternalURL\"")) {
							RepositorySettings childRepositorySettings = new RepositorySettings();
							try {
								childRepositorySettings = jsonSerializer.deserialize(fileContent, RepositorySettings.class);
							} catch (Exception ex) {
							}
							externalURLForMerge = childRepositorySettings.getScanSettings().getConfigExternalURL();
						}
						Map<String, String> uaConfigMapFromConfigRepo = getUAConfigMap(logContext, appToken,
								repoIdentifiers, fileName, inheritedFileContent, settingsErrors, false, externalURLForMerge);
						if (uaConfigMapFromConfigRepo != null && !uaConfigMapFromConfigRepo.isEmpty()) {
							fileContent = jsonSerializer.addElement(fileContent, "scanSettings", "uaConfig", uaConfigMapFromConfigRepo);
						}
					}
					// A parent without an explicit uaConfig gets one from its own repository's
					// config mode, so its map can take part in mergeUAConfigMap.
					if (!inheritedFileContent.contains("\"uaConfig\"")) {
						Map<String, String> uaConfigMapFromConfigRepo = getUAConfigMap(logContext, appToken,
								configRepo, fileName, inheritedFileContent, settingsErrors, false, null);
						if (uaConfigMapFromConfigRepo != null && !uaConfigMapFromConfigRepo.isEmpty()) {
							inheritedFileContent = jsonSerializer.addElement(inheritedFileContent, "scanSettings", "uaConfig", uaConfigMapFromConfigRepo);
						}
					}
				}

				// A null overrideConfigAllowList lets every child override. A list admits only
				// children whose full name it contains; any other child gets the parent text
				// unchanged and its own settings are dropped.
				if (parentInheritedSettings.getOverrideConfigAllowList() == null ||
						parentInheritedSettings.getOverrideConfigAllowList().contains(repoIdentifiers.getFullName())) {
					fileContent = mergeUAConfigMap(logContext, inheritedFileContent, fileContent);
					// The uaConfig lists are merged first, so the general jsonSerializer.merge of
					// parent and child text sees the combined map.
					return new Pair<>(settingsErrors, jsonSerializer.merge(inheritedFileContent, fileContent));
				}
				return new Pair<>(settingsErrors, inheritedFileContent);
			} catch (Exception ex) {
				logger.error(logContext, "failed to merge setting files. fileContent: " + fileContent +
						", inheritedFileContent: " + inheritedFileContent, ex);
				// Any exception while enriching or merging falls back to the child text alone,
				// keeping the errors found so far.
				return new Pair<>(settingsErrors, fileContent);
			}
		}

		// Reached when the parent text is null; the child text is returned unmerged, with an error
		// naming the path.
		settingsErrors.add(new FailedToFindInheritanceRepoSettingsFileError(accountName, repoName, fileName,
				defaultBranchName, "points to a non-existent repository or branch: '" + settingsInheritedFrom + "'"));
		return new Pair<>(settingsErrors, fileContent);
	}

	/**
	 * Combines the parent's and child's scanSettings.uaConfig maps with CustomMergeStrategy and
	 * writes the result into the child text. If either text fails to parse, or the parent's map is
	 * empty, the child is returned unchanged.
	 */
	private String mergeUAConfigMap(LogContext logContext, String inheritedFileContent, String fileContent) {
		RepositorySettings repoSettings;
		try {
			repoSettings = jsonSerializer.deserialize(fileContent, RepositorySettings.class);
		} catch (Exception ex) {
			logger.warn(logContext, "failed to parse settings file: " + fileContent, ex);
			return fileContent;
		}

		RepositorySettings inheritedSettings;
		try {
			inheritedSettings = jsonSerializer.deserialize(inheritedFileContent, RepositorySettings.class);
		} catch (Exception ex) {
			logger.warn(logContext, "failed to parse settings file: " + fileContent, ex);
			return fileContent;
		}

		JsonMergeLogic mergeLogic;
		// The merge logic comes from the child only when its text mentions uaConfigMergeSetting;
		// otherwise the parent's setting decides.
		if (fileContent.contains("uaConfigMergeSetting")) {
			mergeLogic = repoSettings.getScanSettings().getUaConfigMergeSetting();
		} else {
			mergeLogic = inheritedSettings.getScanSettings().getUaConfigMergeSetting();
		}

		if(inheritedSettings.getScanSettings().getUaConfig().isEmpty()) {
			return fileContent;
		}
		CustomMergeStrategy mergeLogicAdmin = CustomMergeStrategy.builder().
				keysToMerge(uaKeysToMerge).
				mergeLogic(mergeLogic).
				valuesDelimiterRegex(uaListParamsValuesDelimiterRegex).
				build();
		// Both maps are serialized to JSON so that jsonSerializer.merge can combine them, with the
		// parent's map passed first and the child's second.
		String deserializedFromRepo = jsonSerializer.serialize(repoSettings.getScanSettings().getUaConfig());
		String deserializedFromInheritence = jsonSerializer.serialize(inheritedSettings.getScanSettings().getUaConfig());
		String merged = jsonSerializer.merge(deserializedFromInheritence, deserializedFromRepo, mergeLogicAdmin);
		Map<String, String> uaConfigMapMerged = jsonSerializer.deserialize(merged, Map.class);
		if (uaConfigMapMerged != null && !uaConfigMapMerged.isEmpty()) {
			fileContent = jsonSerializer.addElement(fileContent, "scanSettings", "uaConfig", uaConfigMapMerged);
		}
		return fileContent;
	}

	/**
	 * Returns the scanner config map that scanSettings.configMode asks for: EXTERNAL fetches the
	 * URL, LOCAL reads lorlerix.config from the given repository, and any other mode gives an
	 * empty map. Unparsable text is treated as empty settings.
	 */
	private Map<String, String> getUAConfigMap(LogContext logContext, String appToken, ScmRepoBranchIdentifiers repoIdentifiers,
											   String fileName, String fileContent, List<SettingsError> settingsErrors,
											   boolean shouldAppend, String externalURL) {
		Map<String, String> uaConfig = new HashMap<>();
		RepositorySettings repositorySettings;
		try {
			repositorySettings = jsonSerializer.deserialize(fileContent, RepositorySettings.class);
		} catch (Exception ex) {
			logger.warn(logContext, "failed to parse settings file: " + fileContent, ex);
			repositorySettings = new RepositorySettings();
		}
		if (ConfigMode.EXTERNAL.equals(repositorySettings.getScanSettings().getConfigMode())) {
			uaConfig = validateAndGetScaExternalConfig(logContext, fileName, repoIdentifiers, settingsErrors, repositorySettings.getScanSettings(), externalURL);
		} else if (ConfigMode.LOCAL.equals(repositorySettings.getScanSettings().getConfigMode())) {
			uaConfig = validateAndGetScaLocalConfig(logContext, appToken, repoIdentifiers, settingsErrors, shouldAppend);
		}
		return uaConfig;
	}

	/**
	 * When ignoreSpecificVulnerabilities is on, reads ignored-vulnerabilities.txt from the given
	 * repository and returns its lines as a set, so duplicates collapse. Returns null when the
	 * flag is off or the file cannot be fetched, which lets a parent level supply the list.
	 */
	private <T extends BaseSettings> Set<String> getIgnoredCvesFromFile(LogContext logContext, String scmToken,
			ScmRepoBranchIdentifiers repoIdentifiers, String fileContent) {
		Set<String> ignoredCvesList = null;
		GlobalSettings globalSettings;
		try {
			globalSettings = jsonSerializer.deserialize(fileContent, GlobalSettings.class);
		} catch (Exception ex) {
			logger.warn(logContext, "failed to parse settings file: " + fileContent, ex);
			globalSettings = new GlobalSettings();
		}
		if (globalSettings.isIgnoreSpecificVulnerabilities()) {
			FileRequestParams requestParamsExactNameFile = new FileRequestParams(repoIdentifiers, IGNORED_VULNERABILITIES_TXT);
			Pair<Boolean, String> ignoredCvesFileContent = this.getFileContent(logContext, scmToken, requestParamsExactNameFile);
			if (ignoredCvesFileContent.getKey() && ignoredCvesFileContent.getValue() != null) {
				String ignoredCvesFileContentValue = ignoredCvesFileContent.getValue();
				ignoredCvesList = Arrays.stream(ignoredCvesFileContentValue.split(NEW_LINE)).collect(Collectors.toSet());
			}
		}
		return ignoredCvesList;
	}

	/**
	 * Fetches each listed dependency file, keeping its type, its file name without directories,
	 * and its env vars. Fetch failures become FailedToGetSettingsFileError, and entries without a
	 * path are skipped. The whole set is stored under a branch-specific key even when some files
	 * failed, and that key is returned for embedding in the settings JSON.
	 */
	private String getDependencyManagerFiles(LogContext logContext, String appToken,
			ScmRepoBranchIdentifiers repoIdentifiers, InheritedSettings inheritedSettings, List<SettingsError> settingsErrors) {
		DependencyManagerSettings dependencyManagerSettings = new DependencyManagerSettings();

		for (DependencyManagerSettingsFile dependencyManagerSettingsFile : inheritedSettings.getDependencyManagerSettingsFiles()) {
			if (dependencyManagerSettingsFile != null && dependencyManagerSettingsFile.getPath() != null) {
				FileRequestParams dependencyFileRequestParams = new FileRequestParams(repoIdentifiers,
						dependencyManagerSettingsFile.getPath());

				Pair<Boolean, String> dependencyFileContentPair = this.getFileContent(logContext, appToken, dependencyFileRequestParams);

				if (dependencyFileContentPair.getKey() && dependencyFileContentPair.getValue() != null) {
					String dependencyFileContent = dependencyFileContentPair.getValue();
					// For example, the path "config/npm/.npmrc" is stored with the file name
					// ".npmrc".
					String dependencyFileName = Paths.get(dependencyManagerSettingsFile.getPath()).getFileName().toString();
					String dependencyFileType = dependencyManagerSettingsFile.getType();
					Map<String, String> envars = dependencyManagerSettingsFile.getEnvVars();
					dependencyManagerSettings.getFiles().add(new DependencyManagerSettingsCachedFile(dependencyFileType, dependencyFileName,
							dependencyFileContent, envars));
					validateEnvVars(logContext, settingsErrors, dependencyFileRequestParams, envars);
				} else {
					settingsErrors.add(new FailedToGetSettingsFileError(dependencyFileRequestParams.getOwner(),
							dependencyFileRequestParams.getRepository(),
							dependencyFileRequestParams.getPath(), dependencyFileRequestParams.getBranch()));
				}
			}
		}

		// Unlike the repository settings key, this key includes the branch, so each branch keeps
		// its own dependency files.
		String dependencyManagerSettingsCacheKey = getManifestFileCacheString(repoIdentifiers);
		this.dependencyManagerSettingsCache.put(logContext, dependencyManagerSettingsCacheKey,
				dependencyManagerSettings);
		return dependencyManagerSettingsCacheKey;
	}

	private String getManifestFileCacheString(ScmRepoBranchIdentifiers branchIdentifiers) {
		return "manifestFileSettingsCache_" + branchIdentifiers.getFullName() + "_" + branchIdentifiers.getBranchName();
	}

	/**
	 * Checks that each encrypted env var of a dependency file decrypts with the host-rules key and
	 * names an owner and repository in scope. Without a key an error is raised only on ON_PREMISE;
	 * on SAAS the env vars go unchecked.
	 */
	private void validateEnvVars(LogContext logContext, List<SettingsError> settingsErrors,
			FileRequestParams dependencyFileRequestParams,
			Map<String, String> envars) {
		if (envars == null) {
			return;
		}
		Pair<String, String> keyPassPair = getHostRulesPrivateKeyAndPassphrase(logContext);
		if (keyPassPair == null || StringUtils.isBlankOrWhitespace(keyPassPair.getKey())) {
			if (this.getEnvironmentType().equals(EnvironmentType.ON_PREMISE)) {
				settingsErrors.add(new FailedToDecryptEnvVarError(dependencyFileRequestParams.getOwner(),
						dependencyFileRequestParams.getRepository(), dependencyFileRequestParams.getPath(),
						dependencyFileRequestParams.getBranch(),
						"To enable secure scanning of dependencies from private registries, please configure the private key using either" +
								" WS_HOST_RULES_PRIVATE_KEY or WS_HOST_RULES_PRIVATE_KEY_FILE_PATH. For detailed instructions, refer to the official documentation."));
			}
		} else {
			String privateKey = keyPassPair.getKey();
			String passphrase = keyPassPair.getValue();
			for (Map.Entry<String, String> envVar : envars.entrySet()) {
				String decryptedString = pgpCrypto.decrypt(envVar.getValue(), privateKey, passphrase);
				if (StringUtils.isBlank(decryptedString)) {
					settingsErrors.add(new FailedToDecryptEnvVarError(dependencyFileRequestParams.getOwner(),
							dependencyFileRequestParams.getRepository(), dependencyFileRequestParams.getPath(),
							dependencyFileRequestParams.getBranch(),
							"Could not decrypt settings file env var: " + envVar.getKey()));
				} else {
					try {
						// The decrypted text must be JSON; its "o" and "r" entries are passed on
						// as the owner list and repository list that validateEncryptedSecret
						// checks.
						HashMap<String, String> decryptedMap = jsonSerializer.deserialize(decryptedString, HashMap.class);
						SettingsError settingsError = validateEnvVarSecret(decryptedMap.get("o"),
								decryptedMap.get("r"), dependencyFileRequestParams, envVar.getKey());
						if (settingsError != null) {
							settingsErrors.add(settingsError);
						}
					} catch (Exception ex) {
						settingsErrors.add(new FailedToDecryptEnvVarError(dependencyFileRequestParams.getOwner(),
								dependencyFileRequestParams.getRepository(), dependencyFileRequestParams.getPath(),
								dependencyFileRequestParams.getBranch(),
								"Could not parse settings file env var: " + envVar.getKey()));
					}
				}
			}
		}
	}

	/**
	 * Runs the curly-quote check when the strict flag is on, then the JSON syntax check through
	 * jsonSerializer.validate, then typed deserialization; repository settings also get host-rule
	 * and SAST checks. A syntax error returns at once, so the later checks are skipped for that
	 * text.
	 */
	protected <T extends BaseSettings> List<SettingsError> validateSettingsFile(LogContext logContext, String fileContent,
			Class<T> tClass, FileRequestParams requestParams) {
		List<SettingsError> settingsErrors = new ArrayList<>();

		// Only U+201C and U+201D are checked; this adds an error but does not stop the later
		// checks.
		if (this.forbidStrangeQuotationsFromConfig && fileContent != null && (fileContent.contains("\u201c") || fileContent.contains("\u201d"))) {
			settingsErrors.add(new IncompatibleSettingsError(requestParams.getOwner(),
					requestParams.getRepository(), requestParams.getPath(),
					requestParams.getBranch(),
					"\u201c (U+201C LEFT DOUBLE QUOTATION MARK) and \u201d (U+201D RIGHT DOUBLE QUOTATION MARK) are not allowed in the configuration file. Please use \" (U+0022 QUOTATION MARK) instead."));
		}

		String validateError = jsonSerializer.validate(fileContent);
		if (validateError != null) {
			logger.error(logContext, "Settings file validation failed. Error: " +
					validateError + ", fileContent: " + fileContent);
			settingsErrors.add(new FailedToParseSettingsFileError(requestParams.getOwner(),
					requestParams.getRepository(), requestParams.getPath(),
					requestParams.getBranch(), "failed to parse JSON content"));
			return settingsErrors;
		}

		T settings = null;
		try {
			settings = jsonSerializer.deserialize(fileContent, tClass);
		} catch (Exception ex) {
			logger.warn(logContext, "failed to parse settings file: " + fileContent, ex);
			settingsErrors.add(new FailedToParseSettingsFileError(requestParams.getOwner(),
					requestParams.getRepository(), requestParams.getPath(),
					requestParams.getBranch(), ex.getMessage()));
		}

		if (RepositorySettings.class.isAssignableFrom(tClass) && settings != null) {
			settingsErrors.addAll(validateRepositorySettings(logContext, (RepositorySettings) settings, requestParams));
		}

		return settingsErrors;
	}

	/**
	 * An unexpected exception is logged and ends validation, keeping the errors found before it.
	 */
	private List<SettingsError> validateRepositorySettings(LogContext logContext, RepositorySettings repositorySettings,
														   FileRequestParams fileRequestParams) {
		List<SettingsError> settingsErrorList;
		settingsErrorList = new ArrayList<>();
		try {
			if (repositorySettings.getHostRules() != null && !repositorySettings.getHostRules().isEmpty()) {
				validateHostRules(logContext, repositorySettings.getHostRules(), fileRequestParams, settingsErrorList);
			}

			if (repositorySettings.getSASTSettings().isEnableScan()) {
				validateSastSettings(repositorySettings, fileRequestParams, settingsErrorList);
			}
		} catch (Exception e) {
			logger.warn(logContext, "Unexpected Exception while validating the RepositorySettings:", e);
		}
		return settingsErrorList;
	}

	/**
	 * First, every rule must name hostType and matchHost, with one error per incomplete rule.
	 * Then, only when a private key is available, every encrypted value is decrypted and its owner
	 * and repository scope is checked. With no key the encrypted values are skipped without error
	 * in any environment.
	 */
	private void validateHostRules(LogContext logContext, List<HostRule> hostRules,
			FileRequestParams fileRequestParams,
			List<SettingsError> settingsErrors) {
		for (HostRule hostRule : hostRules) {
			if (StringUtils.isBlankOrWhitespace(hostRule.getHostType()) ||
					StringUtils.isBlankOrWhitespace(hostRule.getMatchHost())) {
				settingsErrors.add(new FailedHostRuleValidationError(fileRequestParams.getOwner(),
						fileRequestParams.getRepository(), fileRequestParams.getPath(),
						fileRequestParams.getBranch(), this.getLinkToHostRuleDocs("documentation")));
			}
		}

		Pair<String, String> keyPassPair = getHostRulesPrivateKeyAndPassphrase(logContext);
		if (keyPassPair == null || StringUtils.isBlank(keyPassPair.getKey())) {
			return;
		}

		String privateKey = keyPassPair.getKey();
		String passphrase = keyPassPair.getValue();
		for (HostRule hostRule : hostRules) {
			if (hostRule.getEncrypted() != null) {
				for (Map.Entry<String, String> encrypted : hostRule.getEncrypted().getTokenAndSecretsMap().entrySet()) {
					String decryptedString = pgpCrypto.decrypt(encrypted.getValue(), privateKey, passphrase);
					if (StringUtils.isBlank(decryptedString)) {
						settingsErrors.add(new FailedToDecryptHostRuleError(fileRequestParams.getOwner(),
								fileRequestParams.getRepository(), fileRequestParams.getPath(), fileRequestParams.getBranch(),
								"Could not decrypt HostRule with matchHost: " + hostRule.getMatchHost()));
					} else {
						try {
							HashMap<String, String> decryptedMap = jsonSerializer.deserialize(decryptedString, HashMap.class);
							SettingsError settingsError = validateHostRuleSecret(decryptedMap.get("o"),
									decryptedMap.get("r"), fileRequestParams, hostRule.getMatchHost());
							if (settingsError != null) {
								settingsErrors.add(settingsError);
							}
						} catch (Exception ex) {
							settingsErrors.add(new FailedToDecryptHostRuleError(fileRequestParams.getOwner(),
									fileRequestParams.getRepository(), fileRequestParams.getPath(), fileRequestParams.getBranch(),
									"Could not parse decrypted HostRule with matchHost: " + hostRule.getMatchHost()));
						}
					}
				}
			}
		}
	}

	/**
	 * Checks SAST values ignoring case: issue type repo, finding or none; minimum severity against
	 * the HIGH, MEDIUM and LOW threshold values, only for issue type finding; and finding
	 * suppressions enabled, disabled or requireApproval.
	 */
	private void validateSastSettings(RepositorySettings repositorySettings,
			FileRequestParams fileRequestParams,
			List<SettingsError> settingsErrors) {
		String issueType = repositorySettings.getIssueSettingsSAST().getIssueType();
		if (StringUtils.isNotBlank(issueType)) {
			if (!(issueType.equalsIgnoreCase("repo") ||
					issueType.equalsIgnoreCase("finding") ||
					issueType.equalsIgnoreCase("none"))) {
				settingsErrors.add(new GenericSastSettingsError(fileRequestParams.getOwner(),
						fileRequestParams.getRepository(), fileRequestParams.getPath(),
						fileRequestParams.getBranch(), "Invalid SAST issue type: " + issueType));
			}
		}
		String minSeverityLevel = repositorySettings.getIssueSettingsSAST().getMinSeverityLevel();
		if (StringUtils.isNotBlank(minSeverityLevel)) {
			if (issueType.equalsIgnoreCase("finding")) {
				if (!(minSeverityLevel.equalsIgnoreCase(SastFindingSeverity.HIGH.getThresholdConfigValue()) ||
						minSeverityLevel.equalsIgnoreCase(SastFindingSeverity.MEDIUM.getThresholdConfigValue()) ||
						minSeverityLevel.equalsIgnoreCase(SastFindingSeverity.LOW.getThresholdConfigValue()))) {
					settingsErrors.add(new GenericSastSettingsError(fileRequestParams.getOwner(),
							fileRequestParams.getRepository(), fileRequestParams.getPath(),
							fileRequestParams.getBranch(), "Invalid SAST issue severity level: " + minSeverityLevel));
				}
			}
		}
		String suppressionSettings = repositorySettings.getSASTSettings().getFindingSuppressions();
		if (StringUtils.isNotBlank(suppressionSettings)) {
			if (!(suppressionSettings.equalsIgnoreCase("enabled") ||
					suppressionSettings.equalsIgnoreCase("disabled") ||
					suppressionSettings.equalsIgnoreCase("requireApproval"))) {
				settingsErrors.add(new GenericSastSettingsError(fileRequestParams.getOwner(),
						fileRequestParams.getRepository(), fileRequestParams.getPath(),
						fileRequestParams.getBranch(), "Invalid SAST setting for finding suppressions: " + suppressionSettings));
			}
		}
		// For GhRepositorySettings the check-run conclusion is success, failure or none, and the
		// severity threshold is checked only with failure.
		if (repositorySettings instanceof GhRepositorySettings) {
			SASTCheckRunSettings checkRunSettings = ((GhRepositorySettings) repositorySettings).getCheckRunSettingsSAST();
			String checkRunConclusion = checkRunSettings.getCheckRunConclusionLevel();
			if (StringUtils.isNotBlank(checkRunConclusion)) {
				if (!(checkRunConclusion.equalsIgnoreCase("success") ||
						checkRunConclusion.equalsIgnoreCase("failure") ||
						checkRunConclusion.equalsIgnoreCase("none"))) {
					settingsErrors.add(new GenericSastSettingsError(fileRequestParams.getOwner(),
							fileRequestParams.getRepository(), fileRequestParams.getPath(),
							fileRequestParams.getBranch(), "Invalid SAST conclusion level: " + checkRunConclusion));
				}
			}
			String minSeverityLevelCheckRun = checkRunSettings.getSeverityThreshold();
			if (StringUtils.isNotBlank(minSeverityLevelCheckRun)) {
				if (checkRunConclusion.equalsIgnoreCase("failure")) {
					if (!(minSeverityLevelCheckRun.equalsIgnoreCase(SastFindingSeverity.HIGH.getThresholdConfigValue()) ||
							minSeverityLevelCheckRun.equalsIgnoreCase(SastFindingSeverity.MEDIUM.getThresholdConfigValue()) ||
							minSeverityLevelCheckRun.equalsIgnoreCase(SastFindingSeverity.LOW.getThresholdConfigValue()))) {
						settingsErrors.add(new GenericSastSettingsError(fileRequestParams.getOwner(),
								fileRequestParams.getRepository(), fileRequestParams.getPath(),
								fileRequestParams.getBranch(), "Invalid SAST checkrun severity level: " + minSeverityLevelCheckRun));
					}
				}
			}
		}
		// GlRepositorySettings use failed instead of failure for the commit status, and the
		// threshold is checked only with failed.
		if (repositorySettings instanceof GlRepositorySettings) {
			SASTCommitStatusSettings statusSettings = ((GlRepositorySettings) repositorySettings).getCommitStatusSettingsSAST();
			String checkRunConclusion = statusSettings.getCommitStatus();
			if (StringUtils.isNotBlank(checkRunConclusion)) {
				if (!(checkRunConclusion.equalsIgnoreCase("success") ||
						checkRunConclusion.equalsIgnoreCase("failed") ||
						checkRunConclusion.equalsIgnoreCase("none"))) {
					settingsErrors.add(new GenericSastSettingsError(fileRequestParams.getOwner(),
							fileRequestParams.getRepository(), fileRequestParams.getPath(),
							fileRequestParams.getBranch(), "Invalid SAST commit status: " + checkRunConclusion));
				}
			}
			String minSeverityLevelCheckRun = statusSettings.getSeverityThreshold();
			if (StringUtils.isNotBlank(minSeverityLevelCheckRun)) {
				if (checkRunConclusion.equalsIgnoreCase("failed")) {
					if (!(minSeverityLevelCheckRun.equalsIgnoreCase(SastFindingSeverity.HIGH.getThresholdConfigValue()) ||
							minSeverityLevelCheckRun.equalsIgnoreCase(SastFindingSeverity.MEDIUM.getThresholdConfigValue()) ||
							minSeverityLevelCheckRun.equalsIgnoreCase(SastFindingSeverity.LOW.getThresholdConfigValue()))) {
						settingsErrors.add(new GenericSastSettingsError(fileRequestParams.getOwner(),
								fileRequestParams.getRepository(), fileRequestParams.getPath(),
								fileRequestParams.getBranch(), "Invalid SAST commit status severity level: " + minSeverityLevelCheckRun));
					}
				}
			}
		}
	}

	/**
	 * Maps the scope result to an error for one env var: EMPTY_ORG gives
	 * FailedToDecryptEnvVarError, either out-of-scope result gives EnvVarOutOfScopeError, and
	 * SUCCESS gives null.
	 */
	private SettingsError validateEnvVarSecret(String org, String repo, FileRequestParams fileRequestParams,
			String envVarKey) {
		String decryptedEnvVarOwner = org;
		String decryptedEnvVarRepo = repo;

		String scmRepositoryOwner = fileRequestParams.getOwner();
		String scmRepositoryName = fileRequestParams.getRepository();
		String repoPath = fileRequestParams.getPath();
		String branch = fileRequestParams.getBranch();
		String collection = fileRequestParams.getCollectionName();

		EncryptedSecretValidationResult result = validateEncryptedSecret(decryptedEnvVarOwner, decryptedEnvVarRepo,
				scmRepositoryOwner, scmRepositoryName, collection);

		if (result ==  EncryptedSecretValidationResult.SUCCESS) {
			return null;
		}else if (result ==  EncryptedSecretValidationResult.EMPTY_ORG) {
			return new FailedToDecryptEnvVarError(scmRepositoryOwner, scmRepositoryName, repoPath, branch,
					"Env var with key: " + envVarKey + " does not contain an owner or group in the secret.");
		}else if (result ==  EncryptedSecretValidationResult.ORG_OUT_OF_SCOPE) {
			return new EnvVarOutOfScopeError(scmRepositoryOwner, scmRepositoryName, repoPath, branch,
					"Env var with key: " + envVarKey + " contains Owner or Group: " + decryptedEnvVarOwner
							+ " which is out of scope for: " + scmRepositoryOwner);
		}else if (result ==  EncryptedSecretValidationResult.REPO_OUT_OF_SCOPE) {
			return new EnvVarOutOfScopeError(scmRepositoryOwner, scmRepositoryName, repoPath, branch,
					"Env var with key: " + envVarKey + " contains Repository: " + decryptedEnvVarRepo
							+ " which is out of scope for repo: " + scmRepositoryName);
		}

		return null;
	}

	/**
	 * Same mapping as for env vars, producing the host-rule error types and naming the rule by
	 * matchHost.
	 */
	private SettingsError validateHostRuleSecret(String org, String repo, FileRequestParams fileRequestParams,
			String matchHost) {
		String decryptedHostRuleOwner = org;
		String decryptedHostRuleRepo = repo;

		String scmRepositoryOwner = fileRequestParams.getOwner();
		String scmRepositoryName = fileRequestParams.getRepository();
		String repoPath = fileRequestParams.getPath();
		String branch = fileRequestParams.getBranch();
		String collection = fileRequestParams.getCollectionName();

		EncryptedSecretValidationResult result = validateEncryptedSecret(decryptedHostRuleOwner, decryptedHostRuleRepo,
				scmRepositoryOwner, scmRepositoryName, collection);
		if (result ==  EncryptedSecretValidationResult.SUCCESS) {
			return null;
		}else if (result ==  EncryptedSecretValidationResult.EMPTY_ORG) {
			return new FailedToDecryptHostRuleError(scmRepositoryOwner, scmRepositoryName, repoPath, branch,
					"HostRule with matchHost: " + matchHost + " does not contain an owner or group in the secret.");
		}else if (result ==  EncryptedSecretValidationResult.ORG_OUT_OF_SCOPE) {
			return new HostRuleOutOfScopeError(scmRepositoryOwner, scmRepositoryName, repoPath, branch,
					"HostRule with matchHost: " + matchHost + " contains Owner or Group: " + decryptedHostRuleOwner
							+ " which is out of scope for: " + scmRepositoryOwner);
		}else if (result ==  EncryptedSecretValidationResult.REPO_OUT_OF_SCOPE) {
			return new HostRuleOutOfScopeError(scmRepositoryOwner, scmRepositoryName, repoPath, branch,
					"HostRule with matchHost: " + matchHost + " contains Repository: " + decryptedHostRuleRepo
							+ " which is out of scope for repo: " + scmRepositoryName);
		}

		return null;
	}

	public EncryptedSecretValidationResult validateEncryptedSecret(String decryptedHostRuleOwner,
			String decryptedHostRuleRepo, String scmRepositoryOwner, String scmRepositoryName, String collection) {
		boolean matchedOwner = false;
		boolean matchRepo = false;

		if (StringUtils.isBlank(decryptedHostRuleOwner)){
			return EncryptedSecretValidationResult.EMPTY_ORG;
		}else{
			String[] authorizedOwners = decryptedHostRuleOwner.split(",");
			for (String authorizedOwner : authorizedOwners) {
				// A split limit of 2 keeps everything after the first '/' as the owner; on other
				// SCMs an entry containing '/' is compared whole against the owner.
				if (authorizedOwner.trim().contains("/") && this.getScmType().equals(ScmType.AZURE_DEVOPS)) {
					String[] split = authorizedOwner.trim().split("/", 2);
					String decryptedCollection = split[0];
					String decryptedOwnerName = split[1];
					if (decryptedCollection.trim().equalsIgnoreCase(collection) &&
							(decryptedOwnerName.trim().equalsIgnoreCase(scmRepositoryOwner) || decryptedOwnerName.trim().equalsIgnoreCase("*"))) {
						matchedOwner = true;
						break;
					}
				} else if (authorizedOwner.trim().equalsIgnoreCase(scmRepositoryOwner)) {
					matchedOwner = true;
					break;
				}
			}
			if (!matchedOwner) {
				return EncryptedSecretValidationResult.ORG_OUT_OF_SCOPE;
			}
		}

		if (!StringUtils.isBlank(decryptedHostRuleRepo)){
			String[] authorizedRepos = decryptedHostRuleRepo.split(",");
			for (String authorizedRepo : authorizedRepos) {
				if (authorizedRepo.trim().equalsIgnoreCase(scmRepositoryName)) {
					matchRepo = true;
					break;
				}
			}
			if (!matchRepo) {
				return EncryptedSecretValidationResult.REPO_OUT_OF_SCOPE;
			}
		}
		return EncryptedSecretValidationResult.SUCCESS;
	}

	/**
	 * On SAAS the key comes from keyVault under the configured secret name and the passphrase
	 * stays null; with no keyVault the key is null too. Elsewhere the key comes from the property
	 * or environment variable, or else from the file at the configured path, read with the default
	 * charset. Returns null when no file path is set or the file is missing or unreadable.
	 */
	private Pair<String, String> getHostRulesPrivateKeyAndPassphrase(LogContext logContext) {
		String privateKey = null;
		String passphrase = null;
		if (EnvironmentType.SAAS.equals(this.boltEnvType)) {
			if (this.keyVault != null) {
				String secretName = config.getString(GITHUB_SCANNER_HOST_RULES_SECRET_NAME, HOST_RULES_SECRET_NAME_DEFAULT_VALUE);
				privateKey = keyVault.getSecret(this.boltKeyVaultLocation, secretName);
			}
		} else {
			privateKey = config.getString(WS_HOST_RULES_PRIVATE_KEY, null, WS_HOST_RULES_PRIVATE_KEY_ENV_VAR_NAME);
			if (StringUtils.isBlank(privateKey)) {
				logger.info(logContext, "No HostRules private key provided (ws.host.rules.private.key). Trying to get by file path...");
				String privateKeyFilePath = config.getString(WS_HOST_RULES_PRIVATE_KEY_FILE_PATH, null, WS_HOST_RULES_PRIVATE_KEY_FILE_PATH_ENV_VAR_NAME);
				if (StringUtils.isBlank(privateKeyFilePath)) {
					logger.error(logContext, "No HostRules private key file path provided (ws.host.rules.private.key.file.path)");
					return null;
				} else {
					try {
						Path keyPath = Paths.get(privateKeyFilePath).toAbsolutePath();
						boolean exist = Files.exists(keyPath);
						if (!exist) {
							logger.error(logContext, "Invalid key path: " + keyPath);
							return null;
						} else {
							privateKey = new String(Files.readAllBytes(keyPath));
						}
					} catch (Exception ex) {
						logger.error(logContext, "Failed to read private key from file: " + privateKeyFilePath, ex);
						return null;
					}
				}
			}
			passphrase = config.getString(WS_HOST_RULES_PASSPHRASE, null, WS_HOST_RULES_PASSPHRASE_ENV_VAR_NAME);
		}
		return new Pair<>(privateKey, passphrase);
	}

	/**
	 * Reads lorlerix.config from the branch. Null text means no file, and that is reported as
	 * FailedToGetScaConfigFile only when shouldAppend is true, so a parent's LOCAL mode applied to
	 * a child stays silent. A parse exception adds FailedToParseScaConfigError and keeps the keys
	 * parsed before it.
	 */
	private Map<String, String> validateAndGetScaLocalConfig(LogContext logContext, String appToken, ScmRepoBranchIdentifiers repoIdentifiers,
															 List<SettingsError> settingsErrors, boolean shouldAppend) {
		Map<String, String> uaConfig = new HashMap<>();
		String defaultBranchName = repoIdentifiers.getBranchName();
		FileRequestParams requestParams = new FileRequestParams(repoIdentifiers, SCA_CONFIG_FILE_NAME, defaultBranchName);
		Pair<Boolean, String> getFileContentResponse = this.getFileContent(logContext, appToken, requestParams);
		String fileContentMend = getFileContentResponse.getValue();
		if (fileContentMend == null) {
			if (shouldAppend) {
				settingsErrors.add(new FailedToGetScaConfigFile(repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName(),
						requestParams.getPath(), repoIdentifiers.getBranchName(), getScaDocLinkByScmName()));
				logger.warn(logContext, "Configuration mode is set to LOCAL but no lorlerix.config was detected in the repository");
			}
		} else {
			try {
				parseUAConfig(fileContentMend, uaConfig);
			} catch (Exception e) {
				settingsErrors.add(new FailedToParseScaConfigError(repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName(),
						requestParams.getPath(), repoIdentifiers.getBranchName()));
				logger.warn(logContext, "Failed to parse UA configuration file");
			}
		}
		return uaConfig;
	}

	/**
	 * EXTERNAL mode needs a URL from the settings or from the explicit externalURL; with neither
	 * it reports ConfigExternalUrlNotSet and returns an empty map. Blank remote content also gives
	 * an empty map, with only the fetch errors recorded.
	 */
	private Map<String, String> validateAndGetScaExternalConfig(LogContext logContext, String fileName, ScmRepoBranchIdentifiers repoIdentifiers,
																List<SettingsError> settingsErrors, ScannerSettings scanSettings, String externalURL) {
		Map<String, String> uaConfig = new HashMap<>();
		if (StringUtils.isBlank(scanSettings.getConfigExternalURL()) && StringUtils.isBlank(externalURL)) {
			settingsErrors.add(new ConfigExternalUrlNotSet(repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName(),
					fileName, repoIdentifiers.getBranchName(), getScaDocLinkByScmName()));
			logger.warn(logContext, "UA configuration mode is set to EXTERNAL but configExternalURL was not set");
			return uaConfig;
		}
		String remoteContent = getExternalConfig(logContext, fileName, repoIdentifiers, settingsErrors, scanSettings, externalURL);
		if (StringUtils.isNotBlankOrWhitespace(remoteContent)) {
			try {
				parseUAConfig(remoteContent, uaConfig);
			} catch (Exception e) {
				settingsErrors.add(new FailedToParseScaConfigError(repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName(),
						scanSettings.getConfigExternalURL(), repoIdentifiers.getBranchName()));
				logger.warn(logContext, "Failed to parse UA configuration file");
			}
		}
		return uaConfig;
	}

	private void parseUAConfig(String fileContentMend, Map<String, String> uaConfig) {
		String[] configFileLines = fileContentMend.split(NEW_LINE);
		for (String configFileLine: configFileLines) {
			String[] parts = configFileLine.trim().split("=");
			if (parts.length == 2) {
				String key = parts[0].trim();
				String value = parts[1].trim();
				if (StringUtils.isNotBlankOrWhitespace(key) && StringUtils.isNotBlankOrWhitespace(value)) {
					uaConfig.put(key, value);
				}
			}
		}
	}
}
