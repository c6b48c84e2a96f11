package com.valsanor.bolt.gh.service;
import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhInstallationAccessToken;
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
import java.util.Map;

/**
 * GitHub implementation of the SCM service and webhook service. Label names, colours, cache
 * switches and default configuration files are read once in the constructor, and caches are built
 * later in initializeCache.
 */
public class GhServiceImpl extends ScmService implements ScmWebhookService {
    /**
     * These filter maps are static, so every instance shares them. Each map is filled only while
     * it is still null, which means the label names of the first instance built stay in place for
     * the whole JVM.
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
    private ConfigurationMgr config;
    private String defaultConfigFile;
    private String defaultFreeConfigFile;
    private String userConfigFile;
    private String scaOnlyConfigFile;
    private String sastOnlyConfigFile;
    private String scaAndSastConfigFile;
    private String coreConfigFile;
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
    /**
     * Repeated calls on the injected container must resolve the same ConfigurationMgr, KeyVault
     * and LoggerFactory that the base class sees.
     */
    public GhServiceImpl(IocContainer ioc) {
        super(ioc, new GhMarkdownFactoryImpl(), GhRepositorySettings.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(GhServiceImpl.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.keyVault = ioc.get(KeyVault.class);

        // Each label has a current name and a "new" name, with identical defaults. The issue
        // filters below query by the "new" name only.
        this.vulnerabilityLabelName = config.getString("github.label.name.ws.issue", "Mend: dependency security vulnerability");
        this.vulnerabilityLabelNewName = config.getString("github.label.name.ws.issue.new", "Mend: dependency security vulnerability");
        this.vulnerabilityLabelDescription = config.getString("github.label.description.ws.issue", "Security vulnerability detected by Mend");
        this.vulnerabilityLabelColor = config.getString("github.label.color.ws.issue", "d1260f");

        this.licenseViolationLabelName = config.getString("github.label.name.ws.license.issue", "Mend: license policy violation");
        this.licenseViolationLabelNewName = config.getString("github.label.name.ws.license.issue.new", "Mend: license policy violation");
        this.licenseViolationLabelDescription = config.getString("github.label.description.ws.license.issue", "License policy violation detected by Mend");
        this.licenseViolationLabelColor = config.getString("github.label.color.ws.license.issue", "ff8c00");

        this.numberOfAlertsToRemoveFromLongIssue = config.getInt("bolt.alerts.to.remove.from.long.issue", 1);
        this.lastCheckRunTimeoutInHours = config.getInt("bolt.last.check.run.timeout.in.hours", 24);
        this.iacViolationLabelName = config.getString("github.label.name.ws.iac.violation.issue", "Mend: IaC violation");
        this.iacViolationLabelNewName = config.getString("github.label.name.ws.iac.violation.issue.new", "Mend: IaC violation");
        this.iacViolationLabelDescription = config.getString("github.label.description.ws.iac.violation.issue", "IaC violation detected by Mend");
        this.iacViolationLabelColor = config.getString("github.label.color.ws.iac.violation.issue", "fbca04");

        this.configErrorLabelName = config.getString("github.label.name.ws.config.error.issue", "Mend: configuration error");
        this.configErrorLabelNewName = config.getString("github.label.name.ws.config.error.issue.new", "Mend: configuration error");
        this.configErrorLabelDescription = config.getString("github.label.description.ws.config.error.issue", "Mend configuration error");
        this.configErrorLabelColor = config.getString("github.label.color.ws.config.error.issue", "6b2296");

        this.sastVulnerabilityLabelName = config.getString("github.label.name.ws.sast.vulnerability", "Mend: code security findings");
        this.sastVulnerabilityLabelNewName = config.getString("github.label.name.ws.sast.vulnerability.new", "Mend: code security findings");
        this.sastVulnerabilityLabelDescription = config.getString("github.label.description.ws.sast.vulnerability", "Code security findings detected by Mend");
        this.sastVulnerabilityLabelColor = config.getString("github.label.color.ws.sast.vulnerability", "E4A555");

        this.issueRepoOriginLabelDescription = config.getString("github.label.description.ws.issue.repo.origin", "Repository where vulnerabilities were detected by Mend");
        this.issueRepoOriginLabelColor = config.getString("github.label.color.ws.issue.repo.origin", "c5def5");

        this.statsApiRetryCount = config.getInt("github.stats.api.retry.count", 6);
        this.statsApiSleepInSeconds = config.getInt("github.stats.api.sleep.in.seconds", 2);
        this.statsApiSleepMultiplier = config.getInt("github.stats.api.sleep.multiplier", 2);
        // The master switch defaults to off, while the per-area switches default to on. Each
        // per-area switch is passed to EnhancedCachingSettings to combine with the master switch.
        boolean enhancedCachingEnabled = config.getBoolean("bolt.settings.enhanced.caching", false, "MEND_ENHANCED_CACHING");
        boolean enhancedCachingGlobalSettingsEnabled = config.getBoolean("bolt.settings.enhanced.caching.global.settings", true, "MEND_ENHANCED_CACHING_GLOBAL_SETTINGS");
        boolean enhancedCachingLabelsEnabled = config.getBoolean("bolt.settings.enhanced.caching.labels", true, "MEND_ENHANCED_CACHING_LABELS");
        boolean enhancedCachingRepoEnabled = config.getBoolean("bolt.settings.enhanced.caching.repo", true, "MEND_ENHANCED_CACHING_REPO");
        boolean enhancedCachingConfigIssuesEnabled = config.getBoolean("bolt.settings.enhanced.config.issues", true, "MEND_ENHANCED_CACHING_CONFIG_ISSUES");

        this.enhancedCachingSettings = new EnhancedCachingSettings();
        this.enhancedCachingSettings.setEnabled(enhancedCachingEnabled);
        this.enhancedCachingSettings.setGlobalSettingsEnabled(enhancedCachingGlobalSettingsEnabled);
        this.enhancedCachingSettings.setLabelsEnabled(enhancedCachingLabelsEnabled);
        this.enhancedCachingSettings.setRepoEnabled(enhancedCachingRepoEnabled);
        this.enhancedCachingSettings.setConfigIssuesEnabled(enhancedCachingConfigIssuesEnabled);
        this.allowGlobalConfigInGhc = config.getBoolean("mend.allow.global.config.in.ghc", false, "MEND_ALLOW_GLOBAL_CONFIG_IN_GHC");

        this.ghConnector = new GhConnectorImpl(ioc);

        // The filters return open and closed issues alike, from anyone, 100 per page, limited to
        // the one label for that issue kind.
        if (sastVulnerabilityIssuesFilterParams == null) {
            sastVulnerabilityIssuesFilterParams = new HashMap<>();
            sastVulnerabilityIssuesFilterParams.put("state", "all");
            sastVulnerabilityIssuesFilterParams.put("filter", "all");
            sastVulnerabilityIssuesFilterParams.put("per_page", "100");
            sastVulnerabilityIssuesFilterParams.put("labels", sastVulnerabilityLabelNewName);
        }
        if (vulnerabilityIssuesFilterParams == null) {
            vulnerabilityIssuesFilterParams = new HashMap<>();
            vulnerabilityIssuesFilterParams.put("state", "all");
            vulnerabilityIssuesFilterParams.put("filter", "all");
            vulnerabilityIssuesFilterParams.put("per_page", "100");
            vulnerabilityIssuesFilterParams.put("labels", vulnerabilityLabelNewName);
        }

        if (licenseIssuesFilterParams == null) {
            licenseIssuesFilterParams = new HashMap<>();
            licenseIssuesFilterParams.put("state", "all");
            licenseIssuesFilterParams.put("filter", "all");
            licenseIssuesFilterParams.put("per_page", "100");
            licenseIssuesFilterParams.put("labels", licenseViolationLabelNewName);
        }
        if (iacIssuesFilterParams == null) {
            iacIssuesFilterParams = new HashMap<>();
            iacIssuesFilterParams.put("state", "all");
            iacIssuesFilterParams.put("filter", "all");
            iacIssuesFilterParams.put("per_page", "100");
            iacIssuesFilterParams.put("labels", iacViolationLabelNewName);
        }
        if (configErrorIssuesFilterParams == null) {
            configErrorIssuesFilterParams = new HashMap<>();
            configErrorIssuesFilterParams.put("state", "all");
            configErrorIssuesFilterParams.put("filter", "all");
            configErrorIssuesFilterParams.put("per_page", "100");
            configErrorIssuesFilterParams.put("labels", configErrorLabelNewName);
        }

        this.defaultConfigFile = getDefaultConfigurationFile("gh.lorlerix");
        this.defaultFreeConfigFile = getDefaultConfigurationFile("gh_free.lorlerix");
        this.userConfigFile = getUserConfigFile();
        this.scaOnlyConfigFile = getDefaultConfigurationFile("gh_sca.lorlerix");
        this.sastOnlyConfigFile = getDefaultConfigurationFile("gh_sast.lorlerix");
        this.scaAndSastConfigFile = getDefaultConfigurationFile("gh_sca-sast.lorlerix");
        this.coreConfigFile = getDefaultConfigurationFile("gh_core.lorlerix");

        // The override is written as <owner>/<repo>@<branch>. It is left unset when the value is
        // blank, and in that case the WithoutBranch field is not assigned here.
        this.overrideSettingsInheritedFrom = config.getString("mend.override.settings.inheritance", null, "MEND_OVERRIDE_SETTINGS_INHERITANCE");
        if (StringUtils.isNotBlankOrWhitespace(overrideSettingsInheritedFrom)) {
            overrideSettingsInheritedFrom = overrideSettingsInheritedFrom.trim();
            // Everything after the first '@' is dropped, but the '@' itself is kept. For example,
            // "org/cfg@main" gives "org/cfg@". A value without '@' is kept whole.
            if (overrideSettingsInheritedFrom.contains("@"))
                overrideSettingsInheritedFromWithoutBranch = overrideSettingsInheritedFrom.substring(0, overrideSettingsInheritedFrom.indexOf("@") + 1).trim();
            else
                overrideSettingsInheritedFromWithoutBranch = overrideSettingsInheritedFrom.trim();
        }
    }

    @Override
    public void initializeCache() {
        super.initializeCache();

        // Every cache shares the same maximum size, 5000 by default. Only the TTL differs between
        // them.
        CacheFactory cacheFactory = this.ioc.get(CacheFactory.class);
        ConfigurationMgr config = this.ioc.get(ConfigurationMgr.class);
        int cacheMaxSize = config.getInt("bolt.settings.scm.api.cache.size", 5000);
        int timeToLive = config.getInt("bolt.settings.scm.api.cache.time.to.live.in.seconds", 5*60, "MEND_ENHANCED_CACHING_TTL_IN_SECONDS");
        // This value is only stored here. No cache is created with it in this method.
        this.enhancedCaching403Ttl = config.getInt("bolt.settings.scm.api.cache.403.time.to.live.in.seconds", 5*60, "MEND_ENHANCED_CACHING_403_TTL_IN_SECONDS");
        this.repoCache = cacheFactory.createCache(CacheType.IN_MEMORY, GhRepositoryDto.class, cacheMaxSize, timeToLive);
        this.labelCache = cacheFactory.createCache(CacheType.IN_MEMORY, GhLabelDto.class, cacheMaxSize, timeToLive);
        this.issuesCache = cacheFactory.createCache(CacheType.IN_MEMORY, GhIssueDto[].class, cacheMaxSize, timeToLive);
        this.globalSettingsFileContentsCache = cacheFactory.createCache(CacheType.IN_MEMORY, Pair.class, cacheMaxSize, timeToLive);
        int checkRunCacheTimeToLive =  config.getInt("bolt.settings.scm.checkrun.retry.cache.time.to.live.in.seconds", 5*60, "MEND_CHECKRUN_RETRY_CACHING_TTL_IN_SECONDS");
        this.checkRunCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, cacheMaxSize, checkRunCacheTimeToLive);
        // Rate limits go stale quickly, so this cache defaults to a 30 second TTL.
        int rateLimitCacheTimeToLive = config.getInt("bolt.settings.scm.rate.limit.cache.time.to.live.in.seconds", 30, "MEND_RATE_LIMIT_CACHING_TTL_IN_SECONDS");
        this.rateLimitCache = cacheFactory.createCache(CacheType.IN_MEMORY, RateLimit.class, cacheMaxSize, rateLimitCacheTimeToLive);
        // Custom properties live much longer than the other caches: 60*60*24 = 86400 seconds, or
        // one day, against 300 seconds for the repo, label and issue caches.
        int customPropertiesCacheTimeToLive =  config.getInt("bolt.settings.scm.custom.properties.cache.time.to.live.in.seconds", 60*60*24, "MEND_REPO_CUSTOM_PROPERTIES_CACHING_TTL_IN_SECONDS");
        this.repoCustomPropetiesCache = cacheFactory.createCache(CacheType.IN_MEMORY, CustomProperty.class, cacheMaxSize, customPropertiesCacheTimeToLive);
    }


    /**
     * The repo cache serves both global-settings lookups and repo lookups, so the entry is cleared
     * when either kind of caching is on.
     */
    @Override
    public void clearRepoCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
        if (enhancedCachingSettings.shouldCacheGlobalSettings() || enhancedCachingSettings.shouldCacheRepo()) {
            String cacheKey = buildRepoCacheKey(repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName());
            this.repoCache.remove(logContext, cacheKey);
        }
    }

    @Override
    public void clearConfigIssuesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
        if (enhancedCachingSettings.shouldCacheConfigIssues()) {
            String cacheKey = buildConfigIssueCacheKey(repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName());
            this.issuesCache.remove(logContext, cacheKey);
        }
    }

    @Override
    public void clearFileContentsCache(LogContext logContext, ScmRepoBranchIdentifiers repoBranchIdentifiers, String filePath) {
        if (enhancedCachingSettings.shouldCacheGlobalSettings()) {
            String cacheKey = buildRepoFileCacheKey(repoBranchIdentifiers.getOwnerName(),
                    repoBranchIdentifiers.getRepoName(),
                    repoBranchIdentifiers.getBranchName(),
                    filePath);
            this.globalSettingsFileContentsCache.remove(logContext, cacheKey);
        }
    }

    /**
     * Returns null when no override is configured or every check passes. Otherwise it returns the
     * message it logged. The checks run in order, and each one needs the result of the one before:
     * format, app installation, installation token, then branch.
     */
    @Override
    public String validateOverriddenSettingsInheritance(LogContext logContext, String appId, String secretName) {
        if (StringUtils.isBlankOrWhitespace(overrideSettingsInheritedFrom))
            return null;
        // Only the presence of '/' and '@' is checked, not their order or whether the parts are
        // empty.
        if (!overrideSettingsInheritedFrom.contains("/") || !overrideSettingsInheritedFrom.contains("@")) {
            String errorMessage = "Invalid override settings inheritance format. Expected format: <owner>/<repo>@<branch>. " +
                    "Value provided: " + overrideSettingsInheritedFrom;
            logger.warn(logContext, errorMessage);
            return errorMessage;
        }
        // The parsed owner, repo and branch come from the configured string alone. The two null
        // arguments mean no current repository context is given.
        ScmRepoBranchIdentifiers configRepo = getConfigRepoFromPath(null, null, overrideSettingsInheritedFrom);
        Pair<Boolean, GhInstallationDto> result = this.ghConnector.getRepoInstallation(logContext, appId, secretName,
                configRepo.getOwnerName(), configRepo.getRepoName());
        // A missing pair, a false flag, or a missing or non-positive installation id all count as
        // not installed.
        if (result == null || !result.getKey() || result.getValue() == null || result.getValue().getId() == null || result.getValue().getId() <= 0L) {
            String errorMessage = "Repository " + overrideSettingsInheritedFrom + " does not exist or is not installed for the GitHub App with ID: "
                    + appId + ". Please check the repository name and installation status.";
            logger.warn(logContext, errorMessage);
            return errorMessage;
        }

        // The token comes from the config repository's own installation, not from the caller's, so
        // the branch lookup below runs with access to that repository.
        GhInstallationAccessToken accessToken = this.ghConnector.getInstallationAccessToken(logContext, result.getValue().getId().toString(), appId, secretName);
        String installationAccessToken = accessToken == null ? null : accessToken.getToken();
        if (installationAccessToken == null) {
            String errorMessage = "Failed to get installation access token for repository: " + overrideSettingsInheritedFrom + ". "
                    + "Please check the GitHub App configuration.";
            logger.warn(logContext, errorMessage);
            return errorMessage;
        }

        GhRefDto refDto = this.ghConnector.getReference(logContext, installationAccessToken, configRepo.getOwnerName(),
                configRepo.getRepoName(), "heads/" + configRepo.getBranchName());
        // The returned ref must end with exactly "/heads/<branch>", so a ref that only starts with
        // the requested branch name does not count as a match.
        if (refDto == null || refDto.getRef() == null || !refDto.getRef().endsWith("/heads/" + configRepo.getBranchName())) {
            String errorMessage = "Branch " + configRepo.getBranchName() + " does not exist in repository: " + overrideSettingsInheritedFrom + ". "
                    + "Please check the branch name.";
            logger.warn(logContext, errorMessage);
            return errorMessage;
        }
        return null;
    }

    @Override
    public HttpResponse validateConnection(LogContext logContext, String ghAppId, String secretName) {
        return ghConnector.validateConnection(logContext, ghAppId, secretName);
    }

    /**
     * Rate-limit validation is offered only for on-premise environments.
     */
    @Override
    public boolean supportsRateLimitValidation() {
        return getEnvironmentType() == EnvironmentType.ON_PREMISE;
    }

    /**
     * Results are cached per installation id, while the request itself uses the token. Callers
     * passing different tokens for the same installation therefore share one cached value until
     * the TTL runs out.
     */
    @Override
    public RateLimit getRateLimit(LogContext logContext, String token, String installationId) {
        String cacheKey = "rate_limit_" + installationId;
        RateLimit rateLimit = rateLimitCache.get(logContext, cacheKey);
        if (rateLimit == null) {
            GhRateLimitsDto dto = ghConnector.getRateLimits(logContext, token);
            // A failed fetch or a failed mapping is never cached, so the next call asks GitHub
            // again. Either case returns null to the caller.
            if (dto == null) {
                logger.warn(logContext, "Failed to get rate limit from GH");
                return null;
            }

            rateLimit = DtoMapperHandler.getModel(dto, RateLimit.class);
            if (rateLimit != null) {
                rateLimitCache.put(logContext, cacheKey, rateLimit);
            } else {
                logger.warn(logContext, "Failed to map GH rate limit dto to model");
            }
        }
        return rateLimit;
    }

}
