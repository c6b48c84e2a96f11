package com.valsanor.bolt.gh.service;

import com.google.common.annotations.VisibleForTesting;
import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhCustomPropertyDto;
import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelDto;
import com.valsanor.bolt.gh.connector.dto.GhRateLimitsDto;
import com.valsanor.bolt.gh.connector.dto.GhRefDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import com.valsanor.bolt.gh.connector.impl.GhConnectorImpl;
import com.valsanor.bolt.gh.service.body.GhMarkdownFactoryImpl;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.gh.CustomProperty;
import com.valsanor.bolt.model.gh.GhRepositorySettings;
import com.valsanor.bolt.model.gh.RateLimit;
import com.valsanor.bolt.model.gh.RepositoryCustomProperties;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GitHub implementation of the SCM service. Label names, colours and limits are read once from
 * configuration in the constructor; API caches are built in initializeCache.
 */
public class GhServiceImpl extends ScmService implements ScmWebhookService {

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

    public GhServiceImpl(IocContainer ioc) {
        super(ioc, new GhMarkdownFactoryImpl(), GhRepositorySettings.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(GhServiceImpl.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.keyVault = ioc.get(KeyVault.class);
        vulnerabilityLabelName = config.getString("github.label.name.ws.issue", "Mend: dependency security vulnerability");
        vulnerabilityLabelNewName = config.getString("github.label.name.ws.issue.new","Mend: dependency security vulnerability");
        vulnerabilityLabelDescription = config.getString("github.label.description.ws.issue", "Security vulnerability detected by Mend");
        vulnerabilityLabelColor = config.getString("github.label.color.ws.issue", "d1260f");
        licenseViolationLabelName = config.getString("github.label.name.ws.license.issue", "Mend: license policy violation");
        licenseViolationLabelNewName = config.getString("github.label.name.ws.license.issue.new", "Mend: license policy violation");
        licenseViolationLabelDescription = config.getString("github.label.description.ws.license.issue", "License policy violation detected by Mend");
        licenseViolationLabelColor = config.getString("github.label.color.ws.license.issue", "ff8c00");
        // Defaults: trim 5 issues from a check run that is too long, 1 alert from an issue that is
        // too long, and treat 24 hours as the timeout for the last check run.
        numberOfIssuesToRemoveFromLongCheckRun = config.getInt("bolt.issues.to.remove.from.long.checkrun", 5);
        numberOfAlertsToRemoveFromLongIssue = config.getInt("bolt.alerts.to.remove.from.long.issue", 1);
        lastCheckRunTimeoutInHours = config.getInt("bolt.last.check.run.timeout.in.hours", 24);
        iacViolationLabelName = config.getString("github.label.name.ws.iac.violation.issue", "Mend: IaC violation");
        iacViolationLabelNewName = config.getString("github.label.name.ws.iac.violation.issue.new", "Mend: IaC violation");
        iacViolationLabelDescription = config.getString("github.label.description.ws.iac.violation.issue", "IaC violation detected by Mend");
        iacViolationLabelColor = config.getString("github.label.color.ws.iac.violation.issue", "fbca04");
        configErrorLabelName = config.getString("github.label.name.ws.config.error.issue", "Mend: configuration error");
        configErrorLabelNewName = config.getString("github.label.name.ws.config.error.issue.new", "Mend: configuration error");
        configErrorLabelDescription = config.getString("github.label.description.ws.config.error.issue", "Mend configuration error");
        configErrorLabelColor = config.getString("github.label.color.ws.config.error.issue", "6b2296");
        sastVulnerabilityLabelName = config.getString("github.label.name.ws.sast.vulnerability", "Mend: code security findings");
        sastVulnerabilityLabelNewName = config.getString("github.label.name.ws.sast.vulnerability.new", "Mend: code security findings");
        sastVulnerabilityLabelDescription = config.getString("github.label.description.ws.sast.vulnerability", "Code security findings detected by Mend");
        sastVulnerabilityLabelColor = config.getString("github.label.color.ws.sast.vulnerability", "E4A555");
        issueRepoOriginLabelDescription = config.getString("github.label.description.ws.issue.repo.origin", "Repository where vulnerabilities were detected by Mend");
        issueRepoOriginLabelColor = config.getString("github.label.color.ws.issue.repo.origin", "c5def5");
        statsApiRetryCount= config.getInt("github.stats.api.retry.count", 6);
        statsApiSleepInSeconds = config.getInt("github.stats.api.sleep.in.seconds", 2);
        statsApiSleepMultiplier = config.getInt("github.stats.api.sleep.multiplier", 2);


        // Master switch for enhanced caching, off by default; the per-area flags below default to
        // on.
        boolean enhancedCachingEnabled = config.getBoolean("bolt.settings.enhanced.caching", false, "MEND_ENHANCED_CACHING");
        boolean enhancedCachingGlobalSettingsEnabled = config.getBoolean("bolt.settings.enhanced.caching.global.settings", true, "MEND_ENHANCED_CACHING_GLOBAL_SETTINGS");
        boolean enhancedCachingLabelsEnabled = config.getBoolean("bolt.settings.enhanced.caching.labels", true, "MEND_ENHANCED_CACHING_LABELS");
        boolean enhancedCachingRepoEnabled = config.getBoolean("bolt.settings.enhanced.caching.repo", true, "MEND_ENHANCED_CACHING_REPO");
        boolean enhancedCachingConfigIssuesEnabled = config.getBoolean("bolt.settings.enhanced.config.issues", true, "MEND_ENHANCED_CACHING_CONFIG_ISSUES");

        enhancedCachingSettings = new EnhancedCachingSettings();
        enhancedCachingSettings.setEnabled(enhancedCachingEnabled);
        enhancedCachingSettings.setGlobalSettingsEnabled(enhancedCachingGlobalSettingsEnabled);
        enhancedCachingSettings.setLabelsEnabled(enhancedCachingLabelsEnabled);
        enhancedCachingSettings.setRepoEnabled(enhancedCachingRepoEnabled);
        enhancedCachingSettings.setConfigIssuesEnabled(enhancedCachingConfigIssuesEnabled);

        allowGlobalConfigInGhc = config.getBoolean("mend.allow.global.config.in.ghc", false, "MEND_ALLOW_GLOBAL_CONFIG_IN_GHC");
        ghConnector = new GhConnectorImpl(ioc);


        //initialize filters for requesting SAST and SCA issues
        if (sastVulnerabilityIssuesFilterParams == null) {
            // These filter maps are static and are filled only while still null, so the label
            // names read by the first instance built in the JVM are used by every later instance,
            // even one built with a different configuration.
            sastVulnerabilityIssuesFilterParams = new HashMap<>();
            // "all" for state and filter lists open and closed issues alike, so issues are matched
            // by label whatever their state.
            sastVulnerabilityIssuesFilterParams.put("state", "all");
            sastVulnerabilityIssuesFilterParams.put("filter", "all");
            // 100 is the largest page size the GitHub issues API accepts, which keeps the number
            // of requests per listing low.
            sastVulnerabilityIssuesFilterParams.put("per_page", "100");
            // Issues are looked up by the "new" label name, not by the older name field.
            sastVulnerabilityIssuesFilterParams.put("labels", sastVulnerabilityLabelNewName);
        }
        if (vulnerabilityIssuesFilterParams == null) {
            vulnerabilityIssuesFilterParams = new HashMap<>();
            vulnerabilityIssuesFilterParams.put("state", "all");
            vulnerabilityIssuesFilterParams.put("filter", "all");
            vulnerabilityIssuesFilterParams.put("per_page", "100");
            vulnerabilityIssuesFilterParams.put("labels", vulnerabilityLabelNewName);
        }

        //initialize filters for requesting License issues
        if (licenseIssuesFilterParams == null) {
            licenseIssuesFilterParams = new HashMap<>();
            licenseIssuesFilterParams.put("state", "all");
            licenseIssuesFilterParams.put("filter", "all");
            licenseIssuesFilterParams.put("per_page", "100");
            licenseIssuesFilterParams.put("labels", licenseViolationLabelNewName);
        }

        //initialize filters for requesting IaC issues
        if (iacIssuesFilterParams == null) {
            iacIssuesFilterParams = new HashMap<>();
            iacIssuesFilterParams.put("state", "all");
            iacIssuesFilterParams.put("filter", "all");
            iacIssuesFilterParams.put("per_page", "100");
            iacIssuesFilterParams.put("labels", iacViolationLabelNewName);
        }

        //initialize filters for requesting Configuration Error issues
        if (configErrorIssuesFilterParams == null) {
            configErrorIssuesFilterParams = new HashMap<>();
            configErrorIssuesFilterParams.put("state", "all");
            configErrorIssuesFilterParams.put("filter", "all");
            configErrorIssuesFilterParams.put("per_page", "100");
            configErrorIssuesFilterParams.put("labels", configErrorLabelNewName);
        }

        defaultConfigFile = getDefaultConfigurationFile("gh.lorlerix");
        defaultFreeConfigFile = getDefaultConfigurationFile("gh_free.lorlerix");
        userConfigFile = getUserConfigFile();
        scaOnlyConfigFile = getDefaultConfigurationFile("gh_sca.lorlerix");
        sastOnlyConfigFile = getDefaultConfigurationFile("gh_sast.lorlerix");
        scaAndSastConfigFile = getDefaultConfigurationFile("gh_sca-sast.lorlerix");
        coreConfigFile = getDefaultConfigurationFile("gh_core.lorlerix");

        overrideSettingsInheritedFrom = config.getString("mend.override.settings.inheritance", null, "MEND_OVERRIDE_SETTINGS_INHERITANCE");
        // When the setting is absent or blank, both override fields keep their inherited values
        // and validateOverriddenSettingsInheritance returns null without calling GitHub.
        if (StringUtils.isNotBlankOrWhitespace(overrideSettingsInheritedFrom)) {
            
            // Trim before looking for "@" so surrounding whitespace from configuration never
            // reaches the repository path.
            overrideSettingsInheritedFrom = overrideSettingsInheritedFrom.trim();
            if (overrideSettingsInheritedFrom.contains("@")) {
                overrideSettingsInheritedFromWithoutBranch = overrideSettingsInheritedFrom.substring(0, overrideSettingsInheritedFrom.indexOf("@") + 1).trim();
            } else {
                overrideSettingsInheritedFromWithoutBranch = overrideSettingsInheritedFrom.trim();
            }
        }
    }

    @Override
    public void initializeCache() {
        // Caches stay null until this runs, so the clear methods, getRateLimit and
        // getRepoCustomProperty must not be called before it.
        super.initializeCache();
        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);

        // Every cache gets its own bound of this size (5000 entries by default); the bound is not
        // shared between them.
        int cacheMaxSize = config.getInt("bolt.settings.scm.api.cache.size", 5000);
        int timeToLive = config.getInt("bolt.settings.scm.api.cache.time.to.live.in.seconds", 300, "MEND_ENHANCED_CACHING_TTL_IN_SECONDS");
        // Set here rather than in the constructor, so this value stays 0 until initializeCache has
        // run.
        enhancedCaching403Ttl = config.getInt("bolt.settings.scm.api.cache.403.time.to.live.in.seconds", 300, "MEND_ENHANCED_CACHING_403_TTL_IN_SECONDS");

        repoCache = cacheFactory.createCache(CacheType.IN_MEMORY, GhRepositoryDto.class, cacheMaxSize, timeToLive);
        labelCache = cacheFactory.createCache(CacheType.IN_MEMORY, GhLabelDto.class, cacheMaxSize, timeToLive);
        issuesCache = cacheFactory.createCache(CacheType.IN_MEMORY, GhIssueDto[].class, cacheMaxSize, timeToLive);
        globalSettingsFileContentsCache = cacheFactory.createCache(CacheType.IN_MEMORY, Pair.class, cacheMaxSize, timeToLive);
        int checkRunCacheTimeToLive = config.getInt("bolt.settings.scm.checkrun.retry.cache.time.to.live.in.seconds", 300, "MEND_CHECKRUN_RETRY_CACHING_TTL_IN_SECONDS");
        // Check run entries have their own TTL setting, 300 seconds by default, separate from the
        // general API cache TTL.
        checkRunCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, cacheMaxSize, checkRunCacheTimeToLive);
        int rateLimitCacheTimeToLive = config.getInt("bolt.settings.scm.rate.limit.cache.time.to.live.in.seconds", 30, "MEND_RATE_LIMIT_CACHING_TTL_IN_SECONDS");
        // Rate limits live only briefly (30 seconds by default), so quota figures are never much
        // older than that.
        rateLimitCache = cacheFactory.createCache(CacheType.IN_MEMORY, RateLimit.class, cacheMaxSize, rateLimitCacheTimeToLive);
        // Custom properties default to 86400 seconds, which is one day, far longer than the other
        // caches.
        int customPropertiesCacheTimeToLive = config.getInt("bolt.settings.scm.custom.properties.cache.time.to.live.in.seconds", 86400, "MEND_REPO_CUSTOM_PROPERTIES_CACHING_TTL_IN_SECONDS");
        repoCustomPropetiesCache = cacheFactory.createCache(CacheType.IN_MEMORY, CustomProperty.class, cacheMaxSize, customPropertiesCacheTimeToLive);
    }

    @Override
    public void clearRepoCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
        // The repo cache is cleared when either global-settings or repo caching is enabled.
        if (enhancedCachingSettings.shouldCacheGlobalSettings() || enhancedCachingSettings.shouldCacheRepo()) {
            String cacheKey = buildRepoCacheKey(repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName());
            repoCache.remove(logContext, cacheKey);
        }
    }

    @Override
    public void clearConfigIssuesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
        // Config issues have their own flag and key; clearing them leaves the repo cache
        // untouched.
        if (enhancedCachingSettings.shouldCacheConfigIssues()) {
            String cacheKey = buildConfigIssueCacheKey(repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName());
            issuesCache.remove(logContext, cacheKey);
        }
    }

    @Override
    public void clearFileContentsCache(LogContext logContext,
                                       ScmRepoBranchIdentifiers repoBranchIdentifiers, String filePath) {
        // File contents are cached only for global settings files, so only that flag decides
        // whether to clear them.
        if (enhancedCachingSettings.shouldCacheGlobalSettings()) {
            String cacheKey = buildRepoFileCacheKey(repoBranchIdentifiers.getOwnerName(),
                                                    repoBranchIdentifiers.getRepoName(),
                                                    repoBranchIdentifiers.getBranchName(),
                                                    filePath);
            globalSettingsFileContentsCache.remove(logContext, cacheKey);
        }
    }

    @Override
    public String validateOverriddenSettingsInheritance(LogContext logContext, String appId, String secretName) {
        if (StringUtils.isBlankOrWhitespace(overrideSettingsInheritedFrom)) {
            return null;
        }

        // Check if the format is <owner>/<repo>@<branch>
        if (overrideSettingsInheritedFrom.contains("/") && overrideSettingsInheritedFrom.contains("@")) {
            ScmRepoBranchIdentifiers configRepo =
                getConfigRepoFromPath(null, null, overrideSettingsInheritedFrom);
            // Check that the target repository is installed for the app and get its installation id
            Pair<Boolean, GhInstallationDto> result = ghConnector.getRepoInstallation(logContext, appId, secretName,
                configRepo.getOwnerName(), configRepo.getRepoName());
            
            // The repository counts as installed only when the lookup reports success and carries
            // a positive installation id; any other result, including null, falls to the "not
            // installed" message.
            if (result != null && result.getKey() && result.getValue() != null && result.getValue().getId() != null &&
                result.getValue().getId() > 0) {
                String installationAccessToken = ghConnector.getInstallationAccessToken(logContext, result.getValue().getId().toString(), appId, secretName);
                // Without an installation token the branch cannot be checked, so a failed token
                // request ends validation with its own message.
                if (installationAccessToken == null) {
                    String errorMessage = "Failed to get installation access token for repository: " + overrideSettingsInheritedFrom + ". Please check the GitHub App configuration.";
                    logger.warn(logContext, errorMessage);
                    return errorMessage;
                } else {
                    // The branch name is passed as "heads/<branch>", so only branches are looked
                    // up, not tags.
                    GhRefDto refDto = ghConnector.getReference(logContext, installationAccessToken, configRepo.getOwnerName(), configRepo.getRepoName(), "heads/" + configRepo.getBranchName());
                    // Accept the branch only when the returned ref names it exactly; for branch
                    // "main" the ref must end with "/heads/main", as in "refs/heads/main".
                    if (refDto == null || refDto.getRef() == null || !refDto.getRef().endsWith("/heads/" + configRepo.getBranchName())) {
                        String errorMessage = "Branch " + configRepo.getBranchName() + " does not exist in repository: " + overrideSettingsInheritedFrom + ". Please check the branch name.";
                        logger.warn(logContext, errorMessage);
                        return errorMessage;
                    } else {
                        return null; // no error, all good
                    }
                }
            } else {
                String errorMessage = "Repository " + overrideSettingsInheritedFrom + " does not exist or is not installed for the GitHub App with ID: " + appId + ". Please check the repository name and installation status.";
                logger.warn(logContext, errorMessage);
                return errorMessage;
            }
        } else {
            //Invalid format
            String errorMessage = "Invalid override settings inheritance format. Expected format: <owner>/<repo>@<branch>. Value provided: " + overrideSettingsInheritedFrom;
            logger.warn(logContext, errorMessage);
            return errorMessage;
        }
    }

    @Override
	public HttpResponse validateConnection(LogContext logContext, String ghAppId, String secretName) {
		return ghConnector.validateConnection(logContext, ghAppId, secretName);
	}

    @Override
    public boolean supportsRateLimitValidation() {
        // Rate limit validation is offered only in on-premise environments.
        return this.getEnvironmentType() == EnvironmentType.ON_PREMISE;
    }

    @Override
    public RateLimit getRateLimit(LogContext logContext, String token, String installationId) {
        // Keyed only by installation id, so every token used for the same installation shares one
        // entry; for id "42" the key is "rate_limit_42".
        String cacheKey = "rate_limit_" + installationId;
        RateLimit rateLimit = rateLimitCache.get(logContext, cacheKey);
        // On a miss the API is called; a null response or an unmappable dto returns null and is
        // not cached, so the next call retries.
        if (rateLimit == null) {
            GhRateLimitsDto dto = ghConnector.getRateLimits(logContext, token);
            if (dto == null) {
                logger.warn(logContext, "Failed to get rate limit from GH");
                return null;
            }
            // Only a successfully mapped model is stored, so the cache never holds null entries.
            rateLimit = DtoMapperHandler.getModel(dto, RateLimit.class);
            if (rateLimit != null) {
                rateLimitCache.put(logContext, cacheKey, rateLimit);
            } else {
                logger.warn(logContext, "Failed to map GH rate limit dto to model");
            }
        }
        return rateLimit;
    }

    @Override
    public CustomProperty getRepoCustomProperty(LogContext logContext, String token, ScmRepoIdentifiers repoIdentifiers, String propertyName) {
        String owner = repoIdentifiers.getOwnerName();
        String repo = repoIdentifiers.getRepoName();
        String cacheKey = getCustomPropCacheKey(repoIdentifiers, propertyName);
        CustomProperty customProperty = repoCustomPropetiesCache.get(logContext, cacheKey);
        if (customProperty == null) {
            List<GhCustomPropertyDto> dto = ghConnector.getRepositoryCustomProperties(logContext, token, owner, repo);
            // Fetch failures return null without caching, so the next call tries the API again.
            if (dto == null) {
                logger.warn(logContext, "Failed to get repo custom properties");
                return null;
            }
            // Mapping can yield null or a model with no property list; both paths log a warning
            // and return null without caching.
            RepositoryCustomProperties repositoryCustomProperties = DtoMapperHandler.getModel(dto, RepositoryCustomProperties.class);
            if (repositoryCustomProperties != null && repositoryCustomProperties.getCustomProperties() != null) {
                // A property the repository does not have is cached as a CustomProperty with a
                // null value, so repeated lookups for an absent property stay off the API until
                // the entry expires.
                customProperty = repositoryCustomProperties.getCustomProperties().stream().filter(p -> p.getName().equals(propertyName)).findFirst().orElse(new CustomProperty(propertyName, null));
                repoCustomPropetiesCache.put(logContext, cacheKey, customProperty);
            } else {
                logger.warn(logContext, "Failed to map GH repo custom properties dto to model");
            }
        }
        return customProperty;
    }

    @VisibleForTesting
    String getCustomPropCacheKey(ScmRepoIdentifiers scmRepoIdentifiers, String propertyName) {
        // getRepoCustomProperty builds its lookup key here, so any change to this format also
        // changes which entries it finds.
        String cacheKey = "custom_prop_" + scmRepoIdentifiers.getOwnerName() + "_" + scmRepoIdentifiers.getRepoName() + "_" + propertyName;
        return cacheKey;
    }
}
