/*
 * Adapts the GitHub REST API, reached through a GhConnector, to the generic SCM service contract.
 * It covers webhook payload parsing and signature checks, check runs, labels, issues, files,
 * branches, pull requests, comments and app installations. Most methods read owner and repo names
 * from identifier objects, call the connector, and map the returned DTO to a model with
 * DtoMapperHandler, giving null or an empty list when the connector returns null. The constructor
 * reads label names, retry counts and caching switches, and fills five static issue filters once.
 * initializeCache must run before any cached lookup. Check-run and issue markdown is rebuilt with
 * fewer alerts until it fits 65034 characters.
 */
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
import com.google.common.annotations.VisibleForTesting;
import com.valsanor.bolt.gh.connector.dto.GhCustomPropertyDto;
import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;
import com.valsanor.bolt.gh.connector.dto.GhRateLimitsDto;
import com.valsanor.bolt.gh.connector.dto.GhRefDto;
import com.valsanor.bolt.gh.connector.impl.GhConnectorImpl;
import com.valsanor.bolt.gh.service.body.GhMarkdownFactoryImpl;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.gh.GhRepositorySettings;
import com.valsanor.bolt.model.gh.RepositoryCustomProperties;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;
import java.util.HashMap;
import java.util.List;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunSearchDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitInfoDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhCheckRunPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhCommentPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhCreateBranchPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhCustomPropertiesPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhCustomPropertyValuesPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhInstallationPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhInstallationRepositoriesPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhIssuesPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhPullRequestPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhPushPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhReleasePayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhRepositoryPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhWebHookPayloadDto;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunPayload;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.CreateBranchPayload;
import com.valsanor.bolt.model.gh.CustomPropertiesPayload;
import com.valsanor.bolt.model.gh.CustomPropertyValuesPayload;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.ReleasePayload;
import com.valsanor.bolt.model.gh.RepositoryPayload;
import com.valsanor.bolt.model.gh.WebHookPayload;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.DateTimeUtils;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import com.valsanor.bolt.gh.connector.GhRenameLabelDTO;
import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitFileDto;
import com.valsanor.bolt.gh.connector.dto.GhCompareResultDto;
import com.valsanor.bolt.gh.connector.dto.GhEmailDto;
import com.valsanor.bolt.gh.connector.dto.GhFileContentsDto;
import com.valsanor.bolt.gh.connector.dto.GhFileDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelsDto;
import com.valsanor.bolt.gh.connector.dto.GhSearchFileDto;
import com.valsanor.bolt.gh.connector.dto.GhSearchFilesDto;
import com.valsanor.bolt.gh.connector.dto.GhTreeDto;
import com.valsanor.bolt.gh.connector.dto.GhTreeItemDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhDeleteFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateFileDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.ws.User;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import com.valsanor.bolt.gh.connector.dto.GhContributionWeek;
import com.valsanor.bolt.gh.connector.dto.GhContributorDto;
import com.valsanor.bolt.gh.connector.dto.GhErrorDto;
import com.valsanor.bolt.gh.connector.dto.GhErrorsDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateIssueDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateIssueDto;
import com.valsanor.bolt.markdown.issue.IssueModelFactory;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.common.markdown.Markdown;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import com.valsanor.bolt.gh.connector.dto.GhIssueSearchDto;
import com.valsanor.bolt.gh.connector.dto.GhPullRequestDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoriesDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestDto;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scm.ConfigRepoSearchResult;
import com.valsanor.bolt.model.settings.error.FailedToGetSettingsFileError;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.ScmType;
import java.util.Collections;
import com.valsanor.bolt.gh.connector.dto.GhAppDto;
import com.valsanor.bolt.gh.connector.dto.GhBranchProtectionDto;
import com.valsanor.bolt.gh.connector.dto.GhCommentDto;
import com.valsanor.bolt.gh.connector.dto.GhRequiredStatusChecksDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateBranchProtectionDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestCommentDto;
import com.valsanor.bolt.gh.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastCommentMarkdown;
import com.valsanor.bolt.markdown.checkrun.CheckRunModelFactory;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.gh.Webhook;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.ws.Alert;
import java.util.stream.Stream;
import org.apache.commons.lang3.ObjectUtils;
import com.valsanor.bolt.model.gh.ReleaseBranchCheckRunSettings;
import com.valsanor.bolt.model.gh.ReleaseBranchSettings;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.repo.CheckRunSettings;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.bolt.model.settings.repo.SASTCheckRunSettings;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.bolt.model.ws.policies.enums.VulnerabilitySeverity;
import com.valsanor.bolt.utils.AlertUtils;
import com.valsanor.bolt.utils.ScaResultsBuilderUtils;
import lombok.Data;


/**
 * Passes GhMarkdownFactoryImpl and GhRepositorySettings to the ScmService constructor, so markdown
 * built through markdownFactory and repository settings parsed by inherited methods use the GitHub
 * forms. It also implements the webhook side, meaning payload parsing, event lookup and signature
 * checks.
 */
public class GhServiceImpl extends ScmService implements ScmWebhookService {

    public static final String GHE_SCA_DOC_LINK = "https://docs.mend.io/bundle/integrations/page/mend_for_github_enterprise.html#Scan-Settings-(scanSettings)";
    public static final String GHC_SCA_DOC_LINK = "https://docs.mend.io/bundle/integrations/page/configure_mend_for_github_com_for_sca.html#Scan-Settings-(scanSettings)";

    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Configuration key for the webhook shared secret. isPayloadAuthenticated reads it again on
     * every call instead of caching it at construction.
     */
    private static final String GITHUB_WEBHOOK_SECRET = "github.webhook.secret";
    /**
     * Header whose first value carries the payload signature as prefix=value. getHmacFromHeaderMsg
     * keeps only the part after the '='.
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
     * Summary length above which prepareCheckRunData drops alerts and rebuilds the markdown. The
     * comparison there uses the same number written as a literal, so both must change together.
     */
    public static final int CHECK_RUN_MAX_LENGTH = 65034;
    /**
     * Issue body length above which limitMarkdownLength drops alerts and rebuilds. As with check
     * runs, the loop uses the literal value rather than this constant.
     */
    private static final int ISSUE_MAX_LENGTH = 65034;
    /**
     * Conclusion strings sent in the check-run payload. decideConclusionSca, checkVulnerabilities
     * and decideConclusionSAST return these same values as literals.
     */
    public static final String CONCLUSION_LEVEL_FAILURE = "failure";
    private static final String CONCLUSION_LEVEL_SUCCESS = "success";
    private static final String CONCLUSION_LEVEL_NEUTRAL = "neutral";

    /**
     * Key naming the private-key secret. It is passed together with the app id to every app-level
     * connector call, such as installation lookups and installation token requests.
     */
    private static final String GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY = "github.private.key";

    /**
     * Key for the GitHub App id. It is read together with the private-key name whenever
     * installations are enumerated or looked up on premise.
     */
    private static final String GH_APPLICATION_ID = "gh.application.id";

    /**
     * Each issue category has an old-name key and a .new-name key. Labels are created with the new
     * name, and issues are searched by it first. The old name is tried only when nothing is found
     * and the new label does not exist in the repository.
     */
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

    /**
     * Number of issues to drop on each retry when a check-run summary is too long. Retry n ignores
     * n times this value.
     */
    private static final String BOLT_ISSUES_TO_REMOVE_FROM_LONG_CHECKRUN_KEY = "bolt.issues.to.remove.from.long.checkrun";
    /**
     * Number of alerts to drop on each retry when an issue body is too long. Retry n ignores n
     * times this value.
     */
    private static final String BOLT_ALERTS_TO_REMOVE_FROM_LONG_ISSUE_KEY = "bolt.alerts.to.remove.from.long.issue";
    /**
     * Age in hours after which a queued or in-progress check run found by getLastCheckRun counts
     * as stuck and is skipped.
     */
    private static final String LAST_CHECK_RUN_TIMEOUT_IN_HOURS_KEY = "bolt.last.check.run.timeout.in.hours";

    // Default values
    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT = "Mend: dependency security vulnerability";
    /**
     * With these defaults the old and new names are the same string, so the old-name fallback in
     * the issue getters repeats the same search.
     */
    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT_NEW = "Mend: dependency security vulnerability";

    private static final String GITHUB_LABEL_DESCRIPTION_WS_VULNERABILITY_ISSUE_DEFAULT = "Security vulnerability detected by Mend";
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
     * Defaults are 5 issues per check-run retry, 1 alert per issue retry, and 24 hours for the
     * stuck check-run cutoff.
     */
    private static final int BOLT_ISSUES_TO_REMOVE_FROM_LONG_CHECKRUN_DEFAULT = 5;
    private static final int BOLT_ALERTS_TO_REMOVE_FROM_LONG_ISSUE_DEFAULT = 1;
    private static final int LAST_CHECK_RUN_TIMEOUT_IN_HOURS_DEFAULT_VALUE = 24;

    // Number of retries for the stats API
    private static final String STATS_API_RETRY_COUNT_KEY = "github.stats.api.retry.count";
    private static final int STATS_API_RETRY_COUNT_DEFAULT = 6;
    // Time (in seconds) to wait between stats API retries
    private static final String STATS_API_SLEEP_IN_SECONDS_KEY = "github.stats.api.sleep.in.seconds";
    private static final int STATS_API_SLEEP_IN_SECONDS_DEFAULT = 2;
    // How much sleep time will be multiplied by on each retry
    private static final String STATS_API_SLEEP_MULTIPLIER_KEY = "github.stats.api.sleep.multiplier";
    /**
     * With the defaults of 6 retries, 2 seconds and multiplier 2, getRepositoryContributorIds
     * waits 2, 4, 8, 16, 32 and 64 seconds, 126 seconds in all, while the stats API keeps
     * answering 202.
     */
    private static final int STATS_API_SLEEP_MULTIPLIER_DEFAULT = 2;

    /**
     * getScmPayloadEvent returns every value of this header exactly as received.
     */
    private static final String GITHUB_EVENT_HEADER = "X-GitHub-Event";

    private static final String SCM_API_RESPONSE_CACHE_MAX_SIZE_KEY = "bolt.settings.scm.api.cache.size";
    /**
     * One maximum entry count shared by every in-memory cache that initializeCache creates.
     */
    private static final int SCM_API_RESPONSE_CACHE_MAX_SIZE_DEFAULT_VALUE = 5000;

    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.time.to.live.in.seconds";
    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_TTL_IN_SECONDS";
    /**
     * Default time to live in seconds shared by the repo, label, config-issue and file-content
     * caches.
     */
    private static final int SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 300;

    private static final String SCM_API_RESPONSE_CACHE_403_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.403.time.to.live.in.seconds";
    private static final String SCM_API_RESPONSE_CACHE_403_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_403_TTL_IN_SECONDS";
    /**
     * Time to live applied only to 403 answers cached by getFileContent. Other failures are never
     * cached.
     */
    private static final int SCM_API_RESPONSE_CACHE_403_TIME_TO_LIVE_DEFAULT_VALUE = 300;

    private static final String SCM_CHECK_RUN_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.checkrun.retry.cache.time.to.live.in.seconds";
    private static final String SCM_CHECK_RUN_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_CHECKRUN_RETRY_CACHING_TTL_IN_SECONDS";
    /**
     * Lifetime of the entries recorded by cacheCheckRunRetry.
     */
    private static final int SCM_CHECK_RUN_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 300;

    private static final String SCM_RATE_LIMIT_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.rate.limit.cache.time.to.live.in.seconds";
    private static final String SCM_RATE_LIMIT_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_RATE_LIMIT_CACHING_TTL_IN_SECONDS";
    /**
     * Rate-limit answers are kept for 30 seconds by default, keyed by installation id.
     */
    private static final int SCM_RATE_LIMIT_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 30;

    private static final String REPO_CUSTOM_PROPERTIES_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.custom.properties.cache.time.to.live.in.seconds";
    private static final String REPO_CUSTOM_PROPERTIES_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_REPO_CUSTOM_PROPERTIES_CACHING_TTL_IN_SECONDS";
    /**
     * Repository custom properties are kept for 86400 seconds, one day, by default.
     */
    private static final int REPO_CUSTOM_PROPERTIES_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 86400;

    private static final String ENHANCED_CACHING_KEY = "bolt.settings.enhanced.caching";
    private static final String ENHANCED_CACHING_ENV_VAR_NAME = "MEND_ENHANCED_CACHING";
    /**
     * Master switch for optional caching, off by default. Each of the four sub-switches below
     * takes effect only when this one is on; see EnhancedCachingSettings.
     */
    private static final boolean ENHANCED_CACHING_DEFAULT_VALUE = false;

    private static final String ENHANCED_CACHING_GLOBAL_SETTINGS_KEY = "bolt.settings.enhanced.caching.global.settings";
    private static final String ENHANCED_CACHING_GLOBAL_SETTINGS_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_GLOBAL_SETTINGS";
    /**
     * Defaults for the sub-switches are all true, so turning on the master switch alone enables
     * every optional cache.
     */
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
    /**
     * When false, findConfigurationRepo skips the configuration-account search against github.com,
     * but only while the account name is still "lorlerix-config".
     */
    private static final boolean ALLOW_GLOBAL_CONFIG_IN_GHC_DEFAULT_VALUE = false;

    private static final String DEFAULT_CVSS_SCORE = "0.0";
    /**
     * Fallback thresholds used when a release-branch or repo setting gives only one of minimum
     * CVSS and minimum severity. decideConclusionSca repeats them as literals.
     */
    private static final String DEFAULT_SEVERITY = "Low";

    /**
     * Static maps shared by all instances and filled only by the first constructor, so their label
     * values come from that instance's configuration. Each one asks for issues in any state and of
     * any kind, 100 per page, with a single label. getIssueHelper and the fallbacks copy them
     * before adding or replacing labels.
     */
    private static Map<String, String> sastVulnerabilityIssuesFilterParams = null;
    private static Map<String, String> vulnerabilityIssuesFilterParams = null;
    private static Map<String, String> licenseIssuesFilterParams = null;
    private static Map<String, String> iacIssuesFilterParams = null;
    private static Map<String, String> configErrorIssuesFilterParams = null;

    /**
     * Retry settings for the contributor statistics call. The sleep for attempt i is
     * statsApiSleepInSeconds times statsApiSleepMultiplier to the power i.
     */
    private int statsApiRetryCount;
    private int statsApiSleepInSeconds;
    private int statsApiSleepMultiplier;

    /**
     * Created in the constructor. Every GitHub API call in this class goes through it.
     */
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

    /**
     * Overwritten with the configured secret on each authentication call.
     */
    private String payloadSecret;

    private ConfigurationMgr config;

    /**
     * Bundled or user-provided configuration file contents, loaded once in the constructor.
     * getDefaultRepoConfigurationFile chooses among them.
     */
    private String defaultConfigFile;
    private String defaultFreeConfigFile;
    private String userConfigFile;
    private String scaOnlyConfigFile;
    private String sastOnlyConfigFile;
    private String scaAndSastConfigFile;
    private String coreConfigFile;

    /**
     * Trimming steps used by prepareCheckRunData and limitMarkdownLength.
     */
    private int numberOfIssuesToRemoveFromLongCheckRun;
    private int numberOfAlertsToRemoveFromLongIssue;
    private int lastCheckRunTimeoutInHours;
    /**
     * Holds the caching switches read in the constructor. Every cached path asks it before
     * touching a cache.
     */
    private EnhancedCachingSettings enhancedCachingSettings;
    /**
     * The caches stay null until initializeCache assigns them, so cache-backed methods must not
     * run before it.
     */
    private Cache<GhRepositoryDto> repoCache;
    private Cache<GhLabelDto> labelCache;
    private Cache<GhIssueDto[]> issuesCache;
    private Cache<Pair> globalSettingsFileContentsCache;
    private Cache<String> checkRunCache;
    private Cache<RateLimit> rateLimitCache;
    /**
     * Set in initializeCache. It is the TTL for cached 403 file-content answers.
     */
    private int enhancedCaching403Ttl;
    private boolean allowGlobalConfigInGhc;
    /**
     * Entries are keyed by owner, repo and property name, as built by getCustomPropCacheKey.
     */
    private Cache<CustomProperty> repoCustomPropetiesCache;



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
        // The base class receives the GitHub markdown factory and the settings class used whenever
        // repository settings are parsed.
        super(ioc, new GhMarkdownFactoryImpl(), GhRepositorySettings.class);
        // logger and keyVault are inherited fields, filled here from the container before any
        // other setup uses them.
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(GhServiceImpl.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.keyVault = ioc.get(KeyVault.class);
        // Label names, descriptions and colours for each issue category. The second argument is
        // the value used when the key is not configured.
        vulnerabilityLabelName = config.getString("github.label.name.ws.issue", "Mend: dependency security vulnerability");
        vulnerabilityLabelNewName = config.getString("github.label.name.ws.issue.new","Mend: dependency security vulnerability");
        vulnerabilityLabelDescription = config.getString("github.label.description.ws.issue", "Security vulnerability detected by Mend");
        vulnerabilityLabelColor = config.getString("github.label.color.ws.issue", "d1260f");
        licenseViolationLabelName = config.getString("github.label.name.ws.license.issue", "Mend: license policy violation");
        licenseViolationLabelNewName = config.getString("github.label.name.ws.license.issue.new", "Mend: license policy violation");
        licenseViolationLabelDescription = config.getString("github.label.description.ws.license.issue", "License policy violation detected by Mend");
        licenseViolationLabelColor = config.getString("github.label.color.ws.license.issue", "ff8c00");
        // Trimming counts and the stuck check-run cutoff, with defaults 5, 1 and 24.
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
        // Contributor statistics retry settings, with defaults 6 tries, 2 seconds and multiplier
        // 2.
        statsApiRetryCount= config.getInt("github.stats.api.retry.count", 6);
        statsApiSleepInSeconds = config.getInt("github.stats.api.sleep.in.seconds", 2);
        statsApiSleepMultiplier = config.getInt("github.stats.api.sleep.multiplier", 2);


        // Each switch is read with a config key, a default and an environment variable name. The
        // sub-switches matter only when the master switch is true.
        boolean enhancedCachingEnabled = config.getBoolean("bolt.settings.enhanced.caching", false, "MEND_ENHANCED_CACHING");
        boolean enhancedCachingGlobalSettingsEnabled = config.getBoolean("bolt.settings.enhanced.caching.global.settings", true, "MEND_ENHANCED_CACHING_GLOBAL_SETTINGS");
        boolean enhancedCachingLabelsEnabled = config.getBoolean("bolt.settings.enhanced.caching.labels", true, "MEND_ENHANCED_CACHING_LABELS");
        boolean enhancedCachingRepoEnabled = config.getBoolean("bolt.settings.enhanced.caching.repo", true, "MEND_ENHANCED_CACHING_REPO");
        boolean enhancedCachingConfigIssuesEnabled = config.getBoolean("bolt.settings.enhanced.config.issues", true, "MEND_ENHANCED_CACHING_CONFIG_ISSUES");

        // The switches are stored in the inner settings object so that each cached path makes a
        // single call to decide.
        enhancedCachingSettings = new EnhancedCachingSettings();
        enhancedCachingSettings.setEnabled(enhancedCachingEnabled);
        enhancedCachingSettings.setGlobalSettingsEnabled(enhancedCachingGlobalSettingsEnabled);
        enhancedCachingSettings.setLabelsEnabled(enhancedCachingLabelsEnabled);
        enhancedCachingSettings.setRepoEnabled(enhancedCachingRepoEnabled);
        enhancedCachingSettings.setConfigIssuesEnabled(enhancedCachingConfigIssuesEnabled);

        // Limits the configuration-account search in findConfigurationRepo when the connector
        // targets github.com.
        allowGlobalConfigInGhc = config.getBoolean("mend.allow.global.config.in.ghc", false, "MEND_ALLOW_GLOBAL_CONFIG_IN_GHC");
        // A new connector is built for each instance from the same container.
        ghConnector = new GhConnectorImpl(ioc);


        //initialize filters for requesting SAST and SCA issues
        if (sastVulnerabilityIssuesFilterParams == null) {
            // Only the first instance gets here, because the maps are static. Later instances keep
            // the first instance's label names even if their own configuration differs.
            sastVulnerabilityIssuesFilterParams = new HashMap<>();
            sastVulnerabilityIssuesFilterParams.put("state", "all");
            sastVulnerabilityIssuesFilterParams.put("filter", "all");
            sastVulnerabilityIssuesFilterParams.put("per_page", "100");
            sastVulnerabilityIssuesFilterParams.put("labels", sastVulnerabilityLabelNewName);
        }
        // Same pattern for dependency vulnerabilities, filtered by the new vulnerability label
        // name.
        if (vulnerabilityIssuesFilterParams == null) {
            vulnerabilityIssuesFilterParams = new HashMap<>();
            vulnerabilityIssuesFilterParams.put("state", "all");
            vulnerabilityIssuesFilterParams.put("filter", "all");
            vulnerabilityIssuesFilterParams.put("per_page", "100");
            vulnerabilityIssuesFilterParams.put("labels", vulnerabilityLabelNewName);
        }

        //initialize filters for requesting License issues
        if (licenseIssuesFilterParams == null) {
            // License issues are filtered by the new license label name.
            licenseIssuesFilterParams = new HashMap<>();
            licenseIssuesFilterParams.put("state", "all");
            licenseIssuesFilterParams.put("filter", "all");
            licenseIssuesFilterParams.put("per_page", "100");
            licenseIssuesFilterParams.put("labels", licenseViolationLabelNewName);
        }

        //initialize filters for requesting IaC issues
        if (iacIssuesFilterParams == null) {
            // IaC issues are filtered by the new IaC label name.
            iacIssuesFilterParams = new HashMap<>();
            iacIssuesFilterParams.put("state", "all");
            iacIssuesFilterParams.put("filter", "all");
            iacIssuesFilterParams.put("per_page", "100");
            iacIssuesFilterParams.put("labels", iacViolationLabelNewName);
        }

        //initialize filters for requesting Configuration Error issues
        if (configErrorIssuesFilterParams == null) {
            // Config-error issues are filtered by the new config-error label name.
            // getConfigErrorIssues uses this map directly, without copying it.
            configErrorIssuesFilterParams = new HashMap<>();
            configErrorIssuesFilterParams.put("state", "all");
            configErrorIssuesFilterParams.put("filter", "all");
            configErrorIssuesFilterParams.put("per_page", "100");
            configErrorIssuesFilterParams.put("labels", configErrorLabelNewName);
        }

        // Loads each bundled default configuration once. getDefaultRepoConfigurationFile later
        // picks among them by user status and entitlement.
        defaultConfigFile = getDefaultConfigurationFile("gh.lorlerix");
        defaultFreeConfigFile = getDefaultConfigurationFile("gh_free.lorlerix");
        // Null when no user file is provided or when it does not parse as GhRepositorySettings.
        userConfigFile = getUserConfigFile();
        scaOnlyConfigFile = getDefaultConfigurationFile("gh_sca.lorlerix");
        sastOnlyConfigFile = getDefaultConfigurationFile("gh_sast.lorlerix");
        scaAndSastConfigFile = getDefaultConfigurationFile("gh_sca-sast.lorlerix");
        coreConfigFile = getDefaultConfigurationFile("gh_core.lorlerix");

        // Optional settings-inheritance path read from configuration or the environment.
        // validateOverriddenSettingsInheritance expects the form <owner>/<repo>@<branch>.
        overrideSettingsInheritedFrom = config.getString("mend.override.settings.inheritance", null, "MEND_OVERRIDE_SETTINGS_INHERITANCE");
        // Only a non-blank value is trimmed and split. A blank value leaves both inherited fields
        // as they were.
        if (StringUtils.isNotBlankOrWhitespace(overrideSettingsInheritedFrom)) {
            
            overrideSettingsInheritedFrom = overrideSettingsInheritedFrom.trim();
            if (overrideSettingsInheritedFrom.contains("@")) {
                overrideSettingsInheritedFromWithoutBranch = overrideSettingsInheritedFrom.substring(0, overrideSettingsInheritedFrom.indexOf("@") + 1).trim();
            } else {
                overrideSettingsInheritedFromWithoutBranch = overrideSettingsInheritedFrom.trim();
            }
        }
    }

    /**
     * Creates this class's in-memory caches after the base caches. Until this runs, every cache
     * field is null.
     */
    @Override
    public void initializeCache() {
        // The base class sets up its own caches first.
        super.initializeCache();
        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);

        // Every cache shares one maximum size. Repo, label, config-issue and file-content caches
        // share one TTL, while the check-run, rate-limit and custom-property caches each read
        // their own.
        int cacheMaxSize = config.getInt("bolt.settings.scm.api.cache.size", 5000);
        int timeToLive = config.getInt("bolt.settings.scm.api.cache.time.to.live.in.seconds", 300, "MEND_ENHANCED_CACHING_TTL_IN_SECONDS");
        // Stored on the field because getFileContent passes it per entry when caching a 403
        // answer.
        enhancedCaching403Ttl = config.getInt("bolt.settings.scm.api.cache.403.time.to.live.in.seconds", 300, "MEND_ENHANCED_CACHING_403_TTL_IN_SECONDS");

        repoCache = cacheFactory.createCache(CacheType.IN_MEMORY, GhRepositoryDto.class, cacheMaxSize, timeToLive);
        labelCache = cacheFactory.createCache(CacheType.IN_MEMORY, GhLabelDto.class, cacheMaxSize, timeToLive);
        issuesCache = cacheFactory.createCache(CacheType.IN_MEMORY, GhIssueDto[].class, cacheMaxSize, timeToLive);
        // Holds the Pair<Boolean, String> results of getFileContent for configuration-repo files.
        globalSettingsFileContentsCache = cacheFactory.createCache(CacheType.IN_MEMORY, Pair.class, cacheMaxSize, timeToLive);
        int checkRunCacheTimeToLive = config.getInt("bolt.settings.scm.checkrun.retry.cache.time.to.live.in.seconds", 300, "MEND_CHECKRUN_RETRY_CACHING_TTL_IN_SECONDS");
        // Used only by cacheCheckRunRetry and getCheckRunRetryCache.
        checkRunCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, cacheMaxSize, checkRunCacheTimeToLive);
        int rateLimitCacheTimeToLive = config.getInt("bolt.settings.scm.rate.limit.cache.time.to.live.in.seconds", 30, "MEND_RATE_LIMIT_CACHING_TTL_IN_SECONDS");
        // Used only by getRateLimit, keyed by installation id.
        rateLimitCache = cacheFactory.createCache(CacheType.IN_MEMORY, RateLimit.class, cacheMaxSize, rateLimitCacheTimeToLive);
        int customPropertiesCacheTimeToLive = config.getInt("bolt.settings.scm.custom.properties.cache.time.to.live.in.seconds", 86400, "MEND_REPO_CUSTOM_PROPERTIES_CACHING_TTL_IN_SECONDS");
        // Default lifetime is one day, so property changes show up late unless callers set or
        // clear the entry explicitly.
        repoCustomPropetiesCache = cacheFactory.createCache(CacheType.IN_MEMORY, CustomProperty.class, cacheMaxSize, customPropertiesCacheTimeToLive);
    }

    /**
     * The repo cache is filled for the configuration repo when global-settings caching is on, and
     * for every repo when repo caching is on. The entry is therefore removed when either switch is
     * on.
     */
    @Override
    public void clearRepoCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
        if (enhancedCachingSettings.shouldCacheGlobalSettings() || enhancedCachingSettings.shouldCacheRepo()) {
            String cacheKey = buildRepoCacheKey(repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName());
            repoCache.remove(logContext, cacheKey);
        }
    }

    /**
     * Drops the cached config-error issues for this repo, so the next getConfigErrorIssues call
     * fetches them again.
     */
    @Override
    public void clearConfigIssuesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
        if (enhancedCachingSettings.shouldCacheConfigIssues()) {
            String cacheKey = buildConfigIssueCacheKey(repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName());
            issuesCache.remove(logContext, cacheKey);
        }
    }

    /**
     * File contents are cached only under global-settings caching. The key also covers branch and
     * path, so only that one file's entry is removed.
     */
    @Override
    public void clearFileContentsCache(LogContext logContext,
                                       ScmRepoBranchIdentifiers repoBranchIdentifiers, String filePath) {
        if (enhancedCachingSettings.shouldCacheGlobalSettings()) {
            String cacheKey = buildRepoFileCacheKey(repoBranchIdentifiers.getOwnerName(),
                                                    repoBranchIdentifiers.getRepoName(),
                                                    repoBranchIdentifiers.getBranchName(),
                                                    filePath);
            globalSettingsFileContentsCache.remove(logContext, cacheKey);
        }
    }

    /**
     * Returns null when no override is configured or when the override checks out. Otherwise it
     * returns the same message it logs as a warning.
     */
    @Override
    public String validateOverriddenSettingsInheritance(LogContext logContext, String appId, String secretName) {
        if (StringUtils.isBlankOrWhitespace(overrideSettingsInheritedFrom)) {
            return null;
        }

        // Check if the format is <owner>/<repo>@<branch>
        if (overrideSettingsInheritedFrom.contains("/") && overrideSettingsInheritedFrom.contains("@")) {
            // Splits the configured path into owner, repo and branch. Both leading arguments are
            // passed as null.
            ScmRepoBranchIdentifiers configRepo =
                getConfigRepoFromPath(null, null, overrideSettingsInheritedFrom);
            // Check that the target repository is installed for the app and get its installation id
            Pair<Boolean, GhInstallationDto> result = ghConnector.getRepoInstallation(logContext, appId, secretName,
                configRepo.getOwnerName(), configRepo.getRepoName());
            
            // Accepted only when the lookup reports success and returns an installation with a
            // positive id. Anything else yields the "not installed" message.
            if (result != null && result.getKey() && result.getValue() != null && result.getValue().getId() != null &&
                result.getValue().getId() > 0) {
                // A token for the config repo's own installation is needed to read its branch
                // reference, since the app's other installations may not cover that repo.
                String installationAccessToken = ghConnector.getInstallationAccessToken(logContext, result.getValue().getId().toString(), appId, secretName);
                if (installationAccessToken == null) {
                    String errorMessage = "Failed to get installation access token for repository: " + overrideSettingsInheritedFrom + ". Please check the GitHub App configuration.";
                    logger.warn(logContext, errorMessage);
                    return errorMessage;
                } else {
                    GhRefDto refDto = ghConnector.getReference(logContext, installationAccessToken, configRepo.getOwnerName(), configRepo.getRepoName(), "heads/" + configRepo.getBranchName());
                    // The returned ref must end with /heads/<branch>. For branch main,
                    // "refs/heads/main" passes, while a null ref or another name is reported as a
                    // missing branch.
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

    /**
     * Rate-limit checks are offered only for on-premise environments.
     */
    @Override
    public boolean supportsRateLimitValidation() {
        return this.getEnvironmentType() == EnvironmentType.ON_PREMISE;
    }

    /**
     * Cached per installation id for the rate-limit TTL, 30 seconds by default. The token is used
     * only on a cache miss.
     */
    @Override
    public RateLimit getRateLimit(LogContext logContext, String token, String installationId) {
        String cacheKey = "rate_limit_" + installationId;
        RateLimit rateLimit = rateLimitCache.get(logContext, cacheKey);
        if (rateLimit == null) {
            GhRateLimitsDto dto = ghConnector.getRateLimits(logContext, token);
            // A failed fetch returns null and is not cached, so the next call tries the API again.
            if (dto == null) {
                logger.warn(logContext, "Failed to get rate limit from GH");
                return null;
            }
            rateLimit = DtoMapperHandler.getModel(dto, RateLimit.class);
            // A mapping failure is logged and not cached, and the method then returns null.
            if (rateLimit != null) {
                rateLimitCache.put(logContext, cacheKey, rateLimit);
            } else {
                logger.warn(logContext, "Failed to map GH rate limit dto to model");
            }
        }
        return rateLimit;
    }

    /**
     * One API call returns all of the repo's properties, but only the requested one is cached.
     */
    @Override
    public CustomProperty getRepoCustomProperty(LogContext logContext, String token, ScmRepoIdentifiers repoIdentifiers, String propertyName) {
        String owner = repoIdentifiers.getOwnerName();
        String repo = repoIdentifiers.getRepoName();
        String cacheKey = getCustomPropCacheKey(repoIdentifiers, propertyName);
        CustomProperty customProperty = repoCustomPropetiesCache.get(logContext, cacheKey);
        if (customProperty == null) {
            List<GhCustomPropertyDto> dto = ghConnector.getRepositoryCustomProperties(logContext, token, owner, repo);
            // A failed fetch returns null without caching, so the next call fetches again.
            if (dto == null) {
                logger.warn(logContext, "Failed to get repo custom properties");
                return null;
            }
            RepositoryCustomProperties repositoryCustomProperties = DtoMapperHandler.getModel(dto, RepositoryCustomProperties.class);
            if (repositoryCustomProperties != null && repositoryCustomProperties.getCustomProperties() != null) {
                // A property the repo does not have is cached as a CustomProperty with a null
                // value. Absent properties are therefore not refetched until the entry expires or
                // is cleared.
                customProperty = repositoryCustomProperties.getCustomProperties().stream().filter(p -> p.getName().equals(propertyName)).findFirst().orElse(new CustomProperty(propertyName, null));
                repoCustomPropetiesCache.put(logContext, cacheKey, customProperty);
            } else {
                logger.warn(logContext, "Failed to map GH repo custom properties dto to model");
            }
        }
        return customProperty;
    }

    /**
     * Joins owner, repo and property name with underscores. Owner org, repo app and property team
     * give "custom_prop_org_app_team".
     */
    @VisibleForTesting
    String getCustomPropCacheKey(ScmRepoIdentifiers scmRepoIdentifiers, String propertyName) {
        String cacheKey = "custom_prop_" + scmRepoIdentifiers.getOwnerName() + "_" + scmRepoIdentifiers.getRepoName() + "_" + propertyName;
        return cacheKey;
    }

	
	private GhConnector ghConnector;
	private String payloadSecret;
	private ConfigurationMgr config;
	private int lastCheckRunTimeoutInHours;
	private Cache<CustomProperty> repoCustomPropetiesCache;

	
	/**
	 * Stores a known value under the same key getRepoCustomProperty reads, so the next read skips
	 * the API.
	 */
	@Override
	public void setRepoCustomPropertiesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers, String propertyName, String propertyValue) {
		String cacheKey = getCustomPropCacheKey(repoIdentifiers, propertyName);
		this.repoCustomPropetiesCache.put(logContext, cacheKey, new CustomProperty(propertyName, propertyValue));
	}
	
	/**
	 * Removes the entry so the next getRepoCustomProperty call fetches from GitHub.
	 */
	@Override
	public void clearRepoCustomPropertiesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers, String propertyName) {
		String cacheKey = getCustomPropCacheKey(repoIdentifiers, propertyName);
		this.repoCustomPropetiesCache.remove(logContext, cacheKey);	
	}
	
	/**
	 * Chooses the GitHub DTO class that matches the requested model class, deserializes the JSON
	 * into it, and maps it to the model. A model class not listed here sends null to the mapper.
	 */
	@Override
	public <T extends Model> T getPayload(LogContext logContext, String payload, Class<T> sClass) {
		T requestDto = null;
		Object obj = null;

		if(sClass.equals(PushPayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhPushPayloadDto.class);
		} else if(sClass.equals(ModifyRepoInstallPayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhInstallationRepositoriesPayloadDto.class);
		} else if(sClass.equals(InstallationPayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhInstallationPayloadDto.class);
		} else if(sClass.equals(WebHookPayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhWebHookPayloadDto.class);
		} else if(sClass.equals(PullRequestPayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhPullRequestPayloadDto.class);
		} else if(sClass.equals(IssuesPayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhIssuesPayloadDto.class);
		} else if(sClass.equals(RepositoryPayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhRepositoryPayloadDto.class);
		} else if(sClass.equals(CheckRunPayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhCheckRunPayloadDto.class);
		} else if(sClass.equals(CommentPayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhCommentPayloadDto.class);
		} else if(sClass.equals(CreateBranchPayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhCreateBranchPayloadDto.class);
		} else if(sClass.equals(CustomPropertyValuesPayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhCustomPropertyValuesPayloadDto.class);
		} else if(sClass.equals(CustomPropertiesPayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhCustomPropertiesPayloadDto.class);
		} else if(sClass.equals(ReleasePayload.class)) {
			obj = jsonSerializer.deserialize(payload, GhReleasePayloadDto.class);
		}

		requestDto = DtoMapperHandler.getModel(obj, sClass);

		return requestDto;
	}

	@Override
	public <T extends Model> String getPayloadAsString(LogContext logContext, T model) {
		// The cast assumes the mapper returns a GhWebHookPayloadDto for this model. Any other type
		// throws ClassCastException.
		GhWebHookPayloadDto payloadDto = (GhWebHookPayloadDto) DtoMapperHandler.getGhModel(model);
		String payload = jsonSerializer.serialize(payloadDto);
		return payload;
	}

	/**
	 * GitHub payloads are not used to resolve an environment id here, so the result is always
	 * null.
	 */
	@Override
	public String getWsEnvIdByPayload(ScmLogContext logContext, String payload) {
		return null;
	}

	/**
	 * Returns the header values list exactly as stored in the map. The payload body is not read.
	 */
	@Override
	public List<String> getScmPayloadEvent(Map<String, List<String>> requestHeaders, String payload) {
		return requestHeaders.get("X-GitHub-Event");
	}

	@Override
	public Pair<Boolean, String> isPayloadAuthenticated(ScmLogContext logContext, String payload, Map<String, List<String>> headers) {
		boolean isPayloadAuthenticated = false;

		// Read again on every call, so configuration changes apply to the next payload.
		payloadSecret =  config.getString("github.webhook.secret");

		if(StringUtils.isNotBlank(payloadSecret) && !"NONE".equals(payloadSecret)) {
			List<String> signatureHeader = headers.get("X-Hub-Signature");
			// A missing or blank signature header leaves the result false and is logged as an
			// error.
			if(signatureHeader != null && !signatureHeader.isEmpty() && StringUtils.isNotBlank(signatureHeader.get(0))) {
				String signature = signatureHeader.get(0);
				try {
					// Computes an HMAC of the raw payload body with the secret. It is compared
					// with the value after '=' in the header, and case does not matter.
					String calculatedHmac = ChecksumCalculator.calculateRFC2104HMAC(payload, payloadSecret);
					String hmac = getHmacFromHeaderMsg(signature);
					isPayloadAuthenticated = hmacMatches(calculatedHmac, hmac);
				} catch (NoSuchAlgorithmException | InvalidKeyException e) {
					logger.warn(logContext, "Unable to calculate Hmac for GH payload " + e.getMessage());
				}
			} else {
				logger.error(logContext, "Unable to extract the signature header");
			}
		} else {
			logger.warn(logContext, "No payload secret was retrieved from the configuration, payload skipped");
			isPayloadAuthenticated = true;
		}

		// The second element of the pair is always null in this implementation.
		return new Pair<Boolean, String>(isPayloadAuthenticated, null);
	}

	/**
	 * Null on either side is a mismatch. Both strings are lowercased, so hex digits in either case
	 * match. MessageDigest.isEqual compares the bytes in time that does not depend on where they
	 * first differ.
	 */
	private static boolean hmacMatches(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		byte[] expectedBytes = expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
		byte[] actualBytes = actual.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
		return MessageDigest.isEqual(expectedBytes, actualBytes);
	}

	/**
	 * GitHub does not use JWT issuers in this service, so the result is always null.
	 */
	@Override
	public String getJwtIssuer(LogContext logContext, String jwt, String secret) {
		return null;
	}

	@Override
	public String getOauthToken(LogContext logContext, String clientId, String clientSecret, String code) {
		return ghConnector.getOauthToken(logContext, clientId, clientSecret, code);
	}

	@Override
	public String getInstallationAccessToken(LogContext logContext, String installationId, String ghAppId, String secretName) {
		return ghConnector.getInstallationAccessToken(logContext, installationId, ghAppId, secretName);
	}

	/**
	 * Convenience form that creates a queued vulnerability check run with no extra data.
	 */
	@Override
	public CheckRun createCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId) {
		return createCheckRun(logContext, token, scmRepoIdentifiers, repoSettings, commitId, VulnerabilityCheckRunType.QUEUED, null);
	}

	@Override
	public CheckRun createCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, CheckRunMarkdownType checkRunType, CheckRunExtraData extraData) {

		// Disabled check runs return an empty CheckRun, which is distinct from the null returned
		// when creation fails.
		if (isCheckRunDisabled(checkRunType, repoSettings)) {
			logger.info(logContext, "Check runs are disabled. Skipping check run creation.");
			return new CheckRun();
		}
		logger.info(logContext, "Creating queued check run for ahead commit. Type: " + checkRunType.getClass().getSimpleName() + "." + checkRunType.toString());
		CheckRun checkRun = null;
		try {
			GhCheckRunDto checkRunDto;

			// A blank commit id returns null before any API call, because a check run must be
			// attached to a head commit.
			if(StringUtils.isBlank(commitId)) {
				logger.error(logContext, "Unable to create a check run without a head commit for");
				return null;
			}

			checkRunDto = new GhCheckRunDto();
			String owner = scmRepoIdentifiers.getOwnerName();
			String repository = scmRepoIdentifiers.getRepoName();
			// Fills name, summary, status, conclusion and head sha on the new DTO. Depending on
			// the type, this may search issues and trim the markdown.
			prepareCheckRunData(logContext, checkRunDto, token, scmRepoIdentifiers, commitId, checkRunType, extraData, repoSettings);
			checkRunDto = ghConnector.createCheckRun(logContext, token, owner, repository, checkRunDto);
			if (checkRunDto != null) {
				checkRun = DtoMapperHandler.getModel(checkRunDto, CheckRun.class);
			} else {
				logger.error(logContext, "Failed to create GH CheckRun.");
			}
		} catch (Exception e) {
			logger.error(logContext, "Unable to create check run, due to an unexpected error", e);
		}
		return checkRun;
	}

	@Override
	public CheckRun getCheckRun(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunId) {
		CheckRun checkRun = null;
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();

		try {
			// Without an id, the run is found by its fixed name on the commit. The name depends on
			// repoSettings.isUseLorleRixCheckNames.
			if (checkRunId == null) {
				checkRun = getCheckRunByName(ctx, token, scmRepoIdentifiers, repoSettings, commitId, (repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check"));
			} else if (StringUtils.isNotBlanks(checkRunId, owner, repoName)) {
				GhCheckRunDto checkRunDto = ghConnector.getSingleCheckRun(ctx, token, owner, repoName, checkRunId);

				if(checkRunDto != null) {
					checkRun = DtoMapperHandler.getModel(checkRunDto, CheckRun.class);
				} else
				{
					logger.error(ctx, "Unable to get check run , can't extract the existing check run");
				}
			} else {
				logger.info(ctx, "Missing check run id " + checkRunId + " or owner " + owner + " or repo " + repoName
						+ " , skipping get");
			}
			logger.info(ctx, "Finished getting check run");
		} catch (Exception e) {
			logger.error(ctx, "Unable to get check run ", e);
		}

		return checkRun;
	}

	@Override
	public CheckRun getCheckRunByName(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunName) {
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		// The connector receives the name as a filter, but the exact name is still compared and
		// the first exact match wins. No match, or a failed call, returns null.
		GhCheckRunSearchDto commitCheckRuns = ghConnector.getCommitCheckRuns(ctx, token, owner, repoName, commitId, checkRunName);
		if (commitCheckRuns != null && commitCheckRuns.getCheck_runs() != null) {
			for (GhCheckRunDto commitCheckRun : commitCheckRuns.getCheck_runs()) {
				String commitCheckRunName = commitCheckRun.getName();
				if (checkRunName.equals(commitCheckRunName)) {
					return DtoMapperHandler.getModel(commitCheckRun, CheckRun.class);
				}
			}
		}

		return null;
	}


	/**
	 * Delegates without a pull request or base-branch commit, so only the commit limit and the end
	 * of history stop the walk.
	 */
	@Override
	public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress) {
		return getLastCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, includeInProgress, null);
	}

	@Override
	public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId) {
		return getLastCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, includeInProgress, pullRequestId, null);
	}

	/**
	 * Walks back through history from commitId and returns the most recent earlier check run with
	 * this service's name. With includeInProgress, that can be a fresh queued or running run.
	 * Otherwise it must be a completed run that is not neutral.
	 */
	@Override
	public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId, String baseBranchCommit) {
		String oldestCommitId = null;
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();

		// For a pull request, the connector is asked for one PR commit. Its sha marks the oldest
		// commit the walk may reach.
		if (StringUtils.isNotBlankOrWhitespace(pullRequestId)) {
			List<GhCommitInfoDto> pullRequestFirstCommit = ghConnector.getPullRequestCommits(logContext, scmToken, owner, repoName, pullRequestId, 1);
			if (pullRequestFirstCommit != null && !pullRequestFirstCommit.isEmpty()) {
				oldestCommitId = pullRequestFirstCommit.get(0).getSha();
			}
		}

		// Every commit inspected counts against maxCommitsToSearch, an inherited limit. The limit
		// is checked only between pages, so a page may run past it.
		int commitsSearched = 0;
		String lastCommit = commitId;
		// Cutoff for stuck runs, which is now minus lastCheckRunTimeoutInHours (24 hours by
		// default).
		Date yesterday = DateTimeUtils.subtractHoursFromCurrentDate(lastCheckRunTimeoutInHours);
		while (commitsSearched < maxCommitsToSearch) {
			// Each page starts at lastCommit, so its first entry repeats a commit already handled
			// and is skipped below.
			List<GhCommitInfoDto> commits = ghConnector.getCommits(logContext, scmToken, owner, repoName, lastCommit);

			// A null, empty or single-entry page means nothing older remains, so the search ends
			// with null.
			if (commits != null && !commits.isEmpty() &&  commits.size() != 1) {
				for (GhCommitInfoDto commitInfo : commits) {
					commitsSearched++;
					String currentCommitId = commitInfo.getSha();
					// Reaching the merge-base commit stops the walk, because anything older
					// belongs to the base branch.
					if (currentCommitId.equals(baseBranchCommit)) {
						//reached the base branch commit - no more available commits to check.
						return null;
					} else if (currentCommitId.equals(lastCommit)) {
						if (currentCommitId.equals(oldestCommitId)) {
							return null;
						}
						continue;
					}
					String checkRunName = repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check";
					GhCheckRunSearchDto commitCheckRuns = ghConnector.getCommitCheckRuns(logContext, scmToken, owner, repoName, currentCommitId, checkRunName);
					if (commitCheckRuns != null && commitCheckRuns.getCheck_runs() != null) {
						for (GhCheckRunDto commitCheckRun : commitCheckRuns.getCheck_runs()) {
							if (checkRunName.equals(commitCheckRun.getName())) {
								String startedAtStr = commitCheckRun.getStarted_at();
								Date startedAtDate = DateTimeUtils.parseDate(startedAtStr, "yyyy-MM-dd'T'HH:mm:ss'Z'");
								// A queued or in-progress run is returned only if it has no start
								// time or started after the cutoff. One started 30 hours ago, with
								// the 24-hour default, is logged as stuck and the walk continues.
								if (includeInProgress && ("queued".equals(commitCheckRun.getStatus()) ||
										"in_progress".equals(commitCheckRun.getStatus()))) {
									if (startedAtDate == null || startedAtDate.after(yesterday)) {
										return DtoMapperHandler.getModel(commitCheckRun, CheckRun.class);
									}
									else {
										logger.warn(logContext, "Check run stuck in progress - skipping. Check run id: " + commitCheckRun.getId() + ", commit id: " + currentCommitId + ", started at: " + startedAtStr);
									}
								} else if ("completed".equals(commitCheckRun.getStatus()) &&
										!"neutral".equals(commitCheckRun.getConclusion())) {
									return DtoMapperHandler.getModel(commitCheckRun, CheckRun.class);
								}
							}
						}
					}
					// The next page fetch starts from this commit.
					lastCommit = currentCommitId;
					// Stops once the pull request's first commit has been checked, so commits from
					// before the PR are never searched.
					if (currentCommitId.equals(oldestCommitId)) {
						return null;
					}
				}
			} else {
				//no more available commits to check
				return null;
			}
		}

		// Reached only when maxCommitsToSearch commits have been inspected without a match.
		return null;
	}

	/**
	 * Disabled check runs return an empty CheckRun. Failures return null.
	 */
	@Override
	public CheckRun updateCheckRun(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunId, CheckRunMarkdownType checkRunType, CheckRunExtraData data) {
		if (isCheckRunDisabled(checkRunType, repoSettings)) {
			return new CheckRun();
		}
		CheckRun checkRun = null;
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		try {
			logger.info(ctx, "Updating check run. Type: " + checkRunType.getClass().getSimpleName() + "." + checkRunType.toString());

			if (StringUtils.isBlanks(checkRunId, owner, repoName)) {
				logger.info(ctx, "Missing check run id " + checkRunId + " or owner " + owner + " or repo " + repoName
						+ " , skipping update");
			} else {
				// The existing run is fetched first and its fields are overwritten, so fields that
				// prepareCheckRunData does not set are sent back as they were fetched.
				GhCheckRunDto checkRunDto = ghConnector.getSingleCheckRun(ctx, token, owner, repoName, checkRunId);

				if (checkRunDto != null) {
					prepareCheckRunData(ctx, checkRunDto, token, scmRepoIdentifiers, commitId, checkRunType, data, repoSettings);
					// A blank summary means the markdown could not be built. The update is
					// abandoned and null is returned.
					if (StringUtils.isBlank(checkRunDto.getOutput().getSummary())) {
						logger.error(ctx, "Unable to update check run to completed status, unable to create required check run markdown");
						return null;
					}
					checkRunDto = ghConnector.updateCheckRun(ctx, token, owner, repoName, checkRunId, checkRunDto);
					if (checkRunDto != null) {
						checkRun = DtoMapperHandler.getModel(checkRunDto, CheckRun.class);
						logger.info(ctx, "Finished updating check run");
					} else {
						logger.error(ctx, "Failed to update GH CheckRun.");
					}
				} else {
					logger.error(ctx, "Unable to update check run, can't extract the existing check run");
				}
			}
		} catch (Exception e) {
			logger.error(ctx, "Unable to update check run, due to an unexpected error", e);
		}
		return checkRun;
	}

	/**
	 * Maps the branch's latest commit. A null from the connector gives a null result.
	 */
	@Override
	public Commit getLastCommit(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
		Commit commit = null;
		String scmProject = scmRepoBranchIdentifiers.getOwnerName();
		String repository = scmRepoBranchIdentifiers.getRepoName();
		String branch = scmRepoBranchIdentifiers.getBranchName();
		GhCommitDto commitDtc = ghConnector.getLastCommit(logContext, scmToken, scmProject, repository, branch);
		if (commitDtc != null) {
			commit = DtoMapperHandler.getModel(commitDtc, Commit.class);
		}
		return commit;
	}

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
    private EnhancedCachingSettings enhancedCachingSettings;
    private Cache<GhLabelDto> labelCache;
    private Cache<Pair> globalSettingsFileContentsCache;
    private int enhancedCaching403Ttl;

    @Override
    public Pair<String, Commit> getCommonCommitWithBaseBranch(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                              String commitId, Collection<String> baseBranches) {
        Commit commit = null;
        String baseBranchName = null;
        // A null collection becomes a new empty set. A non-empty caller collection is used as
        // given, and an empty one receives the default branch, which changes the caller's
        // collection.
        if (baseBranches == null) {
            baseBranches = new HashSet<>();
        }
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // Load default branch only when none is specified.
        if (baseBranches.isEmpty()) {
            // get repository to get default branch.
            Repository repository = getRepository(logContext, scmToken, scmRepoIdentifiers);
            baseBranches.add(repository.getDefaultBranch());
        }

        // Look for the most recent common ancestor commit among all base branches.
        Date latestDate = null;
        // Compares commitId with each base branch and keeps the merge base with the latest
        // committer date. With an earlier merge base on main and a later one on release, release
        // and its merge base are returned.
        for (String baseBranch : baseBranches) {
            GhCompareResultDto compareResult = ghConnector.compareRefs(logContext, scmToken, owner, repoName, commitId, baseBranch);
            if (compareResult != null && compareResult.getMerge_base_commit() != null) {
                if (compareResult.getMerge_base_commit().getCommit() != null
                        && compareResult.getMerge_base_commit().getCommit().getCommitter() != null
                        && compareResult.getMerge_base_commit().getCommit().getCommitter().getDate() != null) {
                    if (commitId.equals(compareResult.getMerge_base_commit().getSha())) {
                        logger.info(logContext, "Base branch commit is same as commitId: " + commitId);
                    }
                    Date commitDate = DateTimeUtils.parseDate(compareResult.getMerge_base_commit().getCommit().getCommitter().getDate(),
                            "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    // While no date is kept yet, any dated candidate is taken, even if its date
                    // fails to parse. After that, a candidate replaces the kept one only if its
                    // parsed date is later.
                    if (latestDate == null || (commitDate != null && commitDate.after(latestDate))) {
                        commit = new Commit();
                        commit.setBaseBranchName(baseBranch);
                        commit.setId(compareResult.getMerge_base_commit().getSha());
                        commit.setUrl(compareResult.getMerge_base_commit().getCommit().getUrl());
                        // behind_by from the compare result tells how many commits the base branch
                        // has beyond the merge base.
                        commit.setBehindBy(compareResult.getBehind_by());
                        latestDate = commitDate;
                        baseBranchName = baseBranch;
                    }
                }
            }
        }
        // Gives (null, null) when no base branch produces a merge base with a committer date.
        return new Pair<>(baseBranchName, commit);
    }

    @Override
    public boolean doesCommitExistInBranch(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                           String branchName) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // Compares with the branch as base and the commit as head. "behind" or "identical" means
        // the commit is an ancestor of the branch tip or equal to it, and a failed compare gives
        // false.
        GhCompareResultDto compareResult = ghConnector.compareRefs(logContext, scmToken, owner, repoName, branchName, commitId);
        if (compareResult == null) {
            return false;
        }
        String compareStatus = compareResult.getStatus();
        return "behind".equals(compareStatus) || "identical".equals(compareStatus);
    }

    @Override
    public Commit getCommit(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        GhCommitInfoDto commitInfoDto = ghConnector.getCommit(logContext, scmToken, owner, repoName, commitId);
        if (commitInfoDto != null) {
            // The commit-info DTO is first converted to the commit DTO shape that the mapper
            // handles.
            GhCommitDto commitDto = GhCommitDto.from(commitInfoDto);
            return DtoMapperHandler.getModel(commitDto, Commit.class);
        }
        logger.error(logContext, "Failed to get commit: " + commitId);
        return null;
    }

    @Override
    public List<TreeItem> getTreeItems(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String treeId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        GhTreeDto tree = ghConnector.getTree(logContext, scmToken, owner, repoName, treeId);
        List<TreeItem> result = new ArrayList<>();
        // A failed call or a tree without items gives an empty list.
        if (tree != null && tree.getTree() != null) {
            for (GhTreeItemDto item : tree.getTree()) {
                result.add(DtoMapperHandler.getModel(item, TreeItem.class));
            }
        }

        return result;
    }

    /**
     * Performs a file search in GitHub.
     */
    @Override
    public List<TreeItem> findFiles(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String filename) {
        // Items are read only when total_count is positive. Each TreeItem keeps name, path, sha
        // and url, and its third and fourth fields stay null.
        GhSearchFilesDto files = ghConnector.findFiles(logContext, token, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), filename);
        List<TreeItem> foundFiles = new ArrayList<>();
        if (files != null && files.getTotal_count() != null && files.getTotal_count().intValue() > 0) {
            for (GhSearchFileDto item : files.getItems()) {
                TreeItem file = new TreeItem(item.getName(), item.getPath(), null, null, item.getSha(), item.getUrl());
                foundFiles.add(file);
            }
        } else {
            logger.info(logContext, filename + " isn't part of the repository");
        }
        return foundFiles;
    }

    @Override
    public boolean createFile(LogContext logContext, String token, FileRequestParams params) {
        // Content is Base64-encoded for the contents API. String.getBytes with no argument uses
        // the platform's default charset.
        String fileContent64Encoded = Base64.getEncoder().encodeToString(params.getContent().getBytes());
        GhCreateFileDto request = new GhCreateFileDto(params.getCommitMsg(), fileContent64Encoded);
        request.setBranch(params.getBranch());
        GhFileDto ghFileDto = ghConnector.createFile(logContext, token, params.getOwner(), params.getRepository(), params.getPath(), request);
        // Success means the response carries a commit with a sha.
        return ghFileDto != null && ghFileDto.getCommit() != null && ghFileDto.getCommit().getSha() != null;
    }

    @Override
    public boolean updateFile(LogContext logContext, String token, FileRequestParams params) {
        // Updating requires the file's current sha. A missing file or blank sha returns false
        // without writing anything.
        GhFileContentsDto fileContents = ghConnector.getFile(logContext, token, params.getOwner(), params.getRepository(), params.getPath(), params.getBranch());

        if (fileContents != null && StringUtils.isNotBlank(fileContents.getSha())) {
            String fileContent64Encoded = Base64.getEncoder().encodeToString(params.getContent().getBytes());
            GhUpdateFileDto request = new GhUpdateFileDto(params.getCommitMsg(), fileContent64Encoded, fileContents.getSha());
            request.setBranch(params.getBranch());
            GhFileDto ghFileDto = ghConnector.updateFile(logContext, token, params.getOwner(), params.getRepository(), params.getPath(), request);
            return ghFileDto != null && ghFileDto.getCommit() != null && ghFileDto.getCommit().getSha() != null;
        }

        return false;
    }

    @Override
    public boolean deleteFile(LogContext logContext, String token, FileRequestParams params) {
        // Deleting also requires the current sha, so a file that cannot be read is left alone and
        // false is returned.
        GhFileContentsDto fileContents = ghConnector.getFile(logContext, token, params.getOwner(), params.getRepository(), params.getPath(), params.getBranch());
        if (fileContents != null && StringUtils.isNotBlank(fileContents.getSha())) {
            GhDeleteFileDto request = new GhDeleteFileDto(params.getCommitMsg(), fileContents.getSha());
            request.setBranch(params.getBranch());
            GhFileDto ghFileDto = ghConnector.deleteFile(logContext, token, params.getOwner(), params.getRepository(), params.getPath(), request);
            return ghFileDto != null && ghFileDto.getCommit() != null && ghFileDto.getCommit().getSha() != null;
        }
        return false;
    }

    /**
     * Returns (success, content). Configuration-repo files may be served from and stored in the
     * file-content cache. Non-2xx answers other than 403 and 404 are retried with a pause between
     * tries.
     */
    @Override
    public Pair<Boolean, String> getFileContent(LogContext logContext, String token, FileRequestParams params) {
        int retryCount = 0;
        String ownerName = params.getOwner();
        String repoName = params.getRepository();
        String branchName = params.getBranch();
        String filePath = params.getPath();
        // Only files of the configuration repo are cached, and only when global-settings caching
        // is on. The repo name is compared ignoring case.
        boolean shouldCacheResponse = shouldCacheGlobalSettings(repoName);

        String cacheKey = null;
        if (shouldCacheResponse) {
            cacheKey = buildRepoFileCacheKey(ownerName, repoName, branchName, filePath);
            // A cached pair is returned as is, including a cached 403 failure, until its TTL runs
            // out.
            Pair<Boolean, String> cachedValue = globalSettingsFileContentsCache.get(logContext, cacheKey);
            if (cachedValue != null) {
                return cachedValue;
            }
        }
        Pair<String, String> response;
        boolean shouldRetry;

        do {
            // The connector answers with (status code as text, body).
            response = ghConnector.getFileContent(logContext, token, ownerName, repoName, filePath, branchName);
            retryCount++;
            // Retry on any status code not starting with 2, except 404 and 403.
            shouldRetry = !response.getKey().startsWith("2") && !response.getKey().equals("404") && !response.getKey().equals("403");

            // retryCount counts calls. With an inherited getFileRetries of 2 there are up to 3
            // calls and 2 sleeps of sleepBetweenGetFileRetries milliseconds.
            if (shouldRetry && retryCount <= getFileRetries) {
                // sleep a bit
                logger.info(logContext, "Failed to get file contents. Retry #" + retryCount);
                try {
                    Thread.sleep(sleepBetweenGetFileRetries);
                } catch (Exception ex) {
                    logger.warn(logContext, "sleep failed. Retry #" + retryCount);
                }
            }

        } while (shouldRetry && retryCount <= getFileRetries);

        // A 404 counts as success, so a missing file gives (true, body) rather than an error. A
        // 403 or any other failure gives false.
        boolean success = response.getKey().startsWith("2") || response.getKey().equals("404");
        Pair<Boolean, String> retVal = new Pair<>(success, response.getValue());

        // Successes are cached with the normal TTL and 403 answers with enhancedCaching403Ttl.
        // Other failures are not cached, so the next call tries again.
        if (shouldCacheResponse) {
            if (success) {
                globalSettingsFileContentsCache.put(logContext, cacheKey, retVal);
            } else if (response.getKey().equals("403")) {
                globalSettingsFileContentsCache.put(logContext, cacheKey, retVal, enhancedCaching403Ttl);
            }
        }
        return retVal;
    }

    /**
     * Finds the file's blob sha among the files the commit changed. A path the commit did not
     * touch returns null without a blob request.
     */
    @Override
    public String getBlobContents(LogContext logContext, String scmToken, FileRequestParams params) {
        GhCommitInfoDto commit =
                ghConnector.getCommit(logContext, scmToken, params.getOwner(), params.getRepository(),
                        params.getCommitId());
        if (commit == null || commit.getFiles() == null) {
            logger.info(logContext, "Commit empty or has no files");
            return null;
        }
        String fileSha = null;
        // The loop does not stop at a match, so if a filename repeats, the last sha wins.
        for (GhCommitFileDto committedFile : commit.getFiles()) {
            if (params.getPath().equals(committedFile.getFilename())) {
                fileSha = committedFile.getSha();
            }
        }
        if (fileSha == null) {
            logger.info(logContext, "Failed to find file in commit: " + params.getPath());
            return null;
        }
        return ghConnector.getBlobContents(logContext, scmToken, params.getOwner(), params.getRepository(), fileSha);
    }

    @Override
    public String getUserEmail(LogContext logContext, String scmToken) {
        String userEmail = null;
        List<GhEmailDto> emailsDto = ghConnector.getUserEmail(logContext, scmToken);
        if (emailsDto != null && !emailsDto.isEmpty()) {
            // Prefers the email marked primary and otherwise takes the first one; see
            // getPrimaryEmail.
            userEmail = getPrimaryEmail(emailsDto);
        } else {
            logger.error(logContext, "Failed to extract user email from GH response.");
        }

        return userEmail;
    }

    @Override
    public Account getUserByName(LogContext logContext, String token, String name) {
        Account scmAccount = null;
        GhAccountDto ghAccountDto = ghConnector.getUserByName(logContext, token, name);
        if (ghAccountDto != null) {
            scmAccount = DtoMapperHandler.getModel(ghAccountDto, Account.class);
        } else {
            logger.error(logContext, "Failed to extract user from GH response.");
        }

        return scmAccount;

    }

    /**
     * Not used for GitHub, so it always returns null.
     */
    @Override
    public User getConnectedUser(LogContext logContext, String scmToken) {
        return null;
    }

    @Override
    public Commit getChanges(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String fromCommitId,
                             String toCommitId) {
        return null;
    }

    /**
     * The getters without "New" return the old label names, which are used only in fallback
     * searches. The "New" getters return the names used when creating labels and filtering issues.
     */
    @Override
    public String getSecurityVulnerabilityLabelName() {
        return vulnerabilityLabelName;
    }

    @Override
    public String getNewSecurityVulnerabilityLabelName() {
        return vulnerabilityLabelNewName;
    }

    @Override
    public String getLicenseViolationLabelName() {
        return licenseViolationLabelName;
    }

    @Override
    public String getNewLicenseViolationLabelName() {
        return licenseViolationLabelNewName;
    }

    @Override
    public String getConfigErrorLabelName() {
        return configErrorLabelName;
    }

    @Override
    public String getNewConfigErrorLabelName() {
        return configErrorLabelNewName;
    }

    @Override
    public String getIaCViolationLabelName() {
        return iacViolationLabelName;
    }

    @Override
    public String getNewIaCViolationLabelName() {
        return iacViolationLabelNewName;
    }

    /**
     * GitHub has no maintenance-notice label here, so both getters return null.
     */
    @Override
    public String getMaintenanceNoticeLabelName() {
        return null;
    }

    @Override
    public String getNewMaintenanceNoticeLabelName() {
        return null;
    }

    @Override
    public String getSastVulnerabilityLabelName() {
        return sastVulnerabilityLabelName;
    }

    @Override
    public String getNewSastVulnerabilityLabelName() {
        return sastVulnerabilityLabelNewName;
    }

    /**
     * Unlike the other label creators, this one calls the connector directly. Commas in the name
     * are kept, and the cached lookup for the name is not removed.
     */
    @Override
    public Label createSecurityVulnerabilityLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        Label result = null;
        GhLabelDto request = new GhLabelDto(vulnerabilityLabelNewName, vulnerabilityLabelColor, vulnerabilityLabelDescription);
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();

        final GhLabelDto response = ghConnector.createLabel(logContext, token, owner, repository, request);
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext, "Failed to create GH Label '" + request.getName() + "'");
        }
        return result;
    }

    @Override
    public Label createLicenseViolationLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(licenseViolationLabelNewName, licenseViolationLabelColor, licenseViolationLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createIaCViolationLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(iacViolationLabelNewName, iacViolationLabelColor, iacViolationLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createConfigErrorLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(configErrorLabelNewName, configErrorLabelColor, configErrorLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    /**
     * The label is named by the caller's string. prepareCheckRunData searches issues with names of
     * the form origin-<repo>.
     */
    @Override
    public Label createIssueRepoOriginLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String issueRepoOrigin) {
        GhLabelDto request = new GhLabelDto(issueRepoOrigin, issueRepoOriginLabelColor, issueRepoOriginLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createSastVulnerabilityLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(sastVulnerabilityLabelNewName, sastVulnerabilityLabelColor, sastVulnerabilityLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    /**
     * Owner and repository come from the Label itself. The name is sent unchanged, and the label
     * cache is not touched.
     */
    @Override
    public Label createLabel(LogContext logContext, String token, Label label) {
        Label result = null;

        GhLabelDto request = new GhLabelDto(label.getName(), label.getColor(), label.getDescription());
        final GhLabelDto response = ghConnector.createLabel(logContext, token, label.getOwner(), label.getRepository(), request);
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext, "Failed to create GH Label '" + request.getName() + "'");
        }

        return result;
    }

    /**
     * Only the GitHub label is deleted. Any cached lookup for it stays until it expires, so
     * isLabelExist may still report it.
     */
    @Override
    public void deleteLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();

        ghConnector.deleteLabel(logContext, token, owner, repository, name);
    }

    @Override
    public Label createLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name,
                             String description, String color) {
        GhLabelDto request = new GhLabelDto(name, color, description);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    /**
     * Uses a fixed description and the grey colour 636363.
     */
    @Override
    public Label createLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name) {
        return createLabel(logContext, token, scmRepoIdentifiers, name, "Custom label for issues opened by Acme Scanner", "636363");
    }

    /**
     * Uses the label cache only when label caching is on. A null lookup, whether the label is
     * missing or the call failed, reads as not existing.
     */
    @Override
    public boolean isLabelExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelDto label;

        if (enhancedCachingSettings.shouldCacheLabels()) {
            label = getLabelWithCaching(logContext, token, owner, repository, name);
        } else {
            label = ghConnector.getLabel(logContext, token, owner, repository, name);
        }

        return label != null;
    }

    /**
     * Only found labels are cached, and misses always reach the API, so a label created elsewhere
     * shows up at once.
     */
    private GhLabelDto getLabelWithCaching(LogContext logContext, String scmToken, String ownerName, String repoName, String name) {
        String cacheKey = buildLabelCacheKey(ownerName, repoName, name);

        GhLabelDto response = labelCache.get(logContext, cacheKey);
        if (response == null) {
            response = ghConnector.getLabel(logContext, scmToken, ownerName, repoName, name);
            if (response != null) {
                labelCache.put(logContext, cacheKey, response);
            }
        }

        return response;
    }

    /**
     * Renames through the API using the old name. The cached lookups under either name are not
     * touched.
     */
    @Override
    public void renameLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String oldName, String newName) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhRenameLabelDTO ghRenameLabelDTO = new GhRenameLabelDTO(newName);
        ghConnector.renameLabel(logContext, token, owner, repository, oldName, ghRenameLabelDTO);
    }

    /**
     * Adds the labels to the existing labels of an issue or pull request without replacing them.
     */
    @Override
    public void addLabels(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String issueNumber, List<String> labels) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelsDto ghLabelsDto = new GhLabelsDto();
        ghLabelsDto.setLabels(labels);
        ghConnector.addLabels(logContext, token, owner, repository, issueNumber, ghLabelsDto);
    }

    /**
     * Expects the form owner/repo. A value that does not split into exactly two parts, a failed
     * lookup or an empty default branch all return "master". For example, "org/app/x" gives
     * "master".
     */
    @Override
    public String getDefaultBranch(ScmLogContext logContext, String scmToken, String repoFullName) {
        if (StringUtils.isNotBlank(repoFullName)) {
            String[] repoIdentifiers = repoFullName.split("/");
            if (repoIdentifiers.length == 2) {
                Repository repository = getRepository(logContext, scmToken,
                        new ScmRepoIdentifiers(repoIdentifiers[0], repoIdentifiers[1]));
                if (repository != null && StringUtils.isNotBlank(repository.getDefaultBranch())) {
                    return repository.getDefaultBranch();
                } else if (repository != null) {
                    logger.warn(logContext, "defaultBranch name is empty for repository: " + repository.getFullName());
                }
            }
        }
        return "master";
    }


    private static Map<String, String> sastVulnerabilityIssuesFilterParams = null;
    private static Map<String, String> vulnerabilityIssuesFilterParams = null;
    private static Map<String, String> licenseIssuesFilterParams = null;
    private static Map<String, String> iacIssuesFilterParams = null;
    private static Map<String, String> configErrorIssuesFilterParams = null;
    private int statsApiRetryCount;
    private int statsApiSleepInSeconds;
    private int statsApiSleepMultiplier;

    private GhConnector ghConnector;

    private String vulnerabilityLabelName;
    private String vulnerabilityLabelNewName;
    private String licenseViolationLabelName;
    private String licenseViolationLabelNewName;
    private String iacViolationLabelName;
    private String iacViolationLabelNewName;
    private String configErrorLabelNewName;

    private String sastVulnerabilityLabelName;
    private String sastVulnerabilityLabelNewName;

    private EnhancedCachingSettings enhancedCachingSettings;
    private Cache<GhRepositoryDto> repoCache;
    private Cache<GhIssueDto[]> issuesCache;

    @Override
    public Repository getRepository(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        Repository result = null;
        String ownerName = scmRepoIdentifiers.getOwnerName();
        String repositoryName = scmRepoIdentifiers.getRepoName();

        GhRepositoryDto response;
        // The repo cache is used for the configuration repo under global-settings caching, or for
        // every repo under repo caching; see shouldCacheRepo.
        if (shouldCacheRepo(repositoryName)) {
            response = getRepositoryWithCaching(logContext, scmToken, ownerName, repositoryName);
        } else {
            response = ghConnector.getRepository(logContext, scmToken, ownerName, repositoryName);
        }
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Repository.class);
        } else if (!configurationRepoName.equals(repositoryName)) {
            logger.error(logContext, "Failed to get GH repository.");
        }
        return result;
    }

    /**
     * Only successful lookups are cached, so a repo that could not be read is asked for again on
     * the next call.
     */
    private GhRepositoryDto getRepositoryWithCaching(LogContext logContext, String scmToken, String ownerName, String repoName) {
        String cacheKey = buildRepoCacheKey(ownerName, repoName);
        GhRepositoryDto response = repoCache.get(logContext, cacheKey);
        if (response == null) {
            response = ghConnector.getRepository(logContext, scmToken, ownerName, repoName);
            if (response != null) {
                repoCache.put(logContext, cacheKey, response);
            }
        }
        return response;
    }

    /**
     * Lookup by id is not supported for GitHub. It logs an error and returns null.
     */
    @Override
    public Repository getRepository(LogContext logContext, String scmToken, String repositoryId) {
        logger.error(logContext, "Unsupported GH operation: getRepository by id");
        return null;
    }

    @Override
    public String getRepoCustomMappedProductName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, Repository repository) {
        String customProductName = null;

        // Repository may have a predetermined list of topics that it got as input and include a topic with the custom product's name
        if (repository == null || repository.getTopics() == null) {
            // A repository passed without topics is fetched again to get them.
            repository = getRepository(logContext, scmToken, scmRepoIdentifiers);
        }

        // The first topic that starts with customProductMappingPrefix wins, and the prefix is
        // removed. With prefix p- and topic p-billing, the result is "billing". When no topic
        // matches, the result is null.
        if (repository != null && repository.getTopics() != null) {
            for (String topic : repository.getTopics()) {
                if (topic != null && topic.startsWith(customProductMappingPrefix)) {
                    customProductName = topic.substring(customProductMappingPrefix.length());
                    break;
                }
            }
        }
        return customProductName;
    }

    /**
     * Returns only the status code of a single contributor statistics call, such as "202" while
     * GitHub is still computing the statistics.
     */
    @Override
    public String requestRepositoryContributorIds(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        Pair<String, List<GhContributorDto>> response = ghConnector.getRepositoryContributors(logContext, scmToken, owner, repoName);

        return response.getKey();
    }

    @Override
    public Map<Long, String> getRepositoryContributorIds(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                         Date earliestDate, int minimalContributions, boolean includeDomain) {
        Map<Long, String> userIds = new HashMap<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        Pair<String, List<GhContributorDto>> response = ghConnector.getRepositoryContributors(logContext, scmToken, owner, repoName);
        // Retry while the stats API answers 202 (processing), with a growing delay
        for (int i = 0; (response.getValue() != null && response.getValue().isEmpty()) && (response.getKey().equals("202") && i < statsApiRetryCount); i++) {
            // Sleep for round i is statsApiSleepInSeconds times multiplier to the power i. With
            // defaults that gives 2, 4, 8 seconds and so on, and the loop stops once a non-empty
            // list or a code other than 202 comes back.
            long sleepTime = Math.round(statsApiSleepInSeconds * Math.pow(statsApiSleepMultiplier, i));
            logger.warn(logContext, "RepositoryContributors request got response code 202 (processing). Sleeping for " + sleepTime + " seconds and trying again. i = " + i);
            try {
                Thread.sleep(sleepTime * 1000);
            } catch (Exception ex) {
                logger.warn(logContext,"sleep failed. i = " + i);
            }
            response = ghConnector.getRepositoryContributors(logContext, scmToken, owner, repoName);
        }

        List<GhContributorDto> contributors = response.getValue();
        if (contributors != null) {
            for (GhContributorDto contributor: contributors) {
                // Weeks up to earliestDate are ignored. A user is added as soon as the running
                // total reaches minimalContributions, and later weeks are not read. With a minimum
                // of 3 and qualifying weeks of 1, 0 and 2 commits, the user is added at the third
                // week.
                int contributions = 0;
                GhAccountDto user = contributor.getAuthor();
                if (user == null) {
                    logger.warn(logContext, "Contributor author is null. Owner: "+owner+", repo: "+repoName);
                    continue;
                }
                // Only accounts whose type is "user", in any case, are counted, so other types
                // such as bots are skipped.
                if ("user".equalsIgnoreCase(user.getType()) && contributor.getWeeks() != null) {
                    for (GhContributionWeek week: contributor.getWeeks()) {
                        // The week start comes in epoch seconds and is converted to milliseconds
                        // for Date.
                        Date weekDate = new Date(week.getW() * 1000);
                        if (weekDate.after(earliestDate)) {
                            if (week.getC() != null) {
                                contributions += week.getC();
                            }
                            if (contributions >= minimalContributions) {
                                String userDomain = null;
                                if (includeDomain) {
                                    userDomain = getUserDomain(logContext, scmToken, user);
                                }
                                // Maps the user id to the email domain, or to null when domains
                                // were not requested.
                                userIds.put(user.getId(), userDomain);
                                break;
                            }
                        }
                    }
                }
            }
        }

        return userIds;
    }

    /**
     * Group and account repository listings are not implemented for GitHub and return null.
     */
    @Override
    public List<Repository> getGroupRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public List<Repository> getAccountRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    /**
     * Both overloads always return true without calling GitHub.
     */
    @Override
    public boolean isUserAuthorised(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return true;
    }

    @Override
    public boolean isUserAuthorised(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return true;
    }

    /**
     * Searches with the shared SAST filter and no repo-name label. The fallback below copies the
     * map, so the shared filter keeps its new-name label.
     */
    @Override
    public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityIssuesFilterParams, null);

        // Fall back to the old label name when the new label does not exist yet
        if (sastIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(sastVulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", sastVulnerabilityLabelName);
            sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }

        return sastIssues;
    }

    /**
     * Same as the overload above, except that issues must also carry repoNameLabel, which
     * getIssueHelper adds to the label filter.
     */
    @Override
    public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        List<Issue> sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityIssuesFilterParams, repoNameLabel);

        if (sastIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(sastVulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", sastVulnerabilityLabelName);
            sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }

        return sastIssues;
    }

    /**
     * Dependency vulnerability issues, found by label in the same two-step way as the SAST
     * getters.
     */
    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, vulnerabilityIssuesFilterParams, null);

        if (vulnerabilityIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, vulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(vulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", vulnerabilityLabelName);
            vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }

        return vulnerabilityIssues;
    }

    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        List<Issue> vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, vulnerabilityIssuesFilterParams, repoNameLabel);

        if (vulnerabilityIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, vulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(vulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", vulnerabilityLabelName);
            vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }

        return vulnerabilityIssues;
    }

    /**
     * License issues, found by the new label first and then, if that label does not exist, by the
     * old one.
     */
    @Override
    public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, licenseIssuesFilterParams, null);

        if (licenseIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, licenseViolationLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(licenseIssuesFilterParams);
            oldLabelName.put("labels", licenseViolationLabelName);
            licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }

        return licenseIssues;
    }

    @Override
    public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        List<Issue> licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, licenseIssuesFilterParams, repoNameLabel);

        if (licenseIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, licenseViolationLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(licenseIssuesFilterParams);
            oldLabelName.put("labels", licenseViolationLabelName);
            licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }

        return licenseIssues;
    }

    /**
     * IaC issues, found with the same new-then-old label search.
     */
    @Override
    public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, iacIssuesFilterParams, null);

        if ((iacIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, iacViolationLabelNewName))) {
            Map<String, String> oldLabelName = new HashMap<>(iacIssuesFilterParams);
            oldLabelName.put("labels", iacViolationLabelName);
            iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }

        return iacIssues;
    }

    @Override
    public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
        List<Issue> iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, iacIssuesFilterParams, repoNameLabel);

        if ((iacIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, iacViolationLabelNewName))) {
            Map<String, String> oldLabelName = new HashMap<>(iacIssuesFilterParams);
            oldLabelName.put("labels", iacViolationLabelName);
            iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }
        return iacIssues;
    }

    /**
     * Config-error issues can come from the issues cache. Unlike the other categories, no
     * repo-name label is ever added.
     */
    @Override
    public List<Issue> getConfigErrorIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        List<GhIssueDto> issuesDto;
        if (enhancedCachingSettings.shouldCacheConfigIssues()) {
            issuesDto = getConfigErrorIssuesWithCaching(logContext, scmToken, owner, repoName);
        } else {
            issuesDto = ghConnector.getIssues(logContext, scmToken, owner, repoName, configErrorIssuesFilterParams);
        }

        // The old-name fallback always goes straight to the API, so its result is never cached. A
        // null result, meaning a failed fetch, skips the fallback and is logged below.
        if (issuesDto != null && issuesDto.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, configErrorLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(configErrorIssuesFilterParams);
            oldLabelName.put("labels", configErrorLabelName);
            issuesDto = ghConnector.getIssues(logContext, scmToken, owner, repoName, oldLabelName);
        }

        if (issuesDto != null) {
            for (GhIssueDto ghIssue: issuesDto) {
                Issue issue = DtoMapperHandler.getModel(ghIssue, Issue.class);
                issues.add(issue);
            }
        } else {
            logger.error(logContext, "Failed to extract issues from GH response.");
        }
        return issues;
    }

    /**
     * The cache stores an array because the cache is typed by a class. On a hit a fresh ArrayList
     * is returned, so callers can change the list without changing the cached array.
     */
    private List<GhIssueDto> getConfigErrorIssuesWithCaching(LogContext logContext, String scmToken, String ownerName, String repoName) {
        String cacheKey = buildConfigIssueCacheKey(ownerName, repoName);
        GhIssueDto[] cachedValue = issuesCache.get(logContext, cacheKey);

        if (cachedValue == null) {
            List<GhIssueDto> response = ghConnector.getIssues(logContext, scmToken, ownerName, repoName, configErrorIssuesFilterParams);
            if (response != null) {
                // Only successful fetches are cached. An empty list is cached too, as an empty
                // array.
                issuesCache.put(logContext, cacheKey, response.toArray(new GhIssueDto[0]));
            }
            return response;
        } else {
            return new ArrayList<>(Arrays.asList(cachedValue));
        }
    }

    /**
     * Maintenance notices, development process and similar features return null for GitHub.
     */
    @Override
    public List<Issue> getMaintenanceNoticeIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    public DevelopmentProcess getProjectDevelopmentProcess(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }


    /**
     * Creates the issue and returns it together with the assignees GitHub rejected.
     */
    @Override
    public Pair<Set<String>, Issue> createIssue(LogContext logContext, String scmToken, IssueRequestParams params) {
        GhCreateIssueDto request = new GhCreateIssueDto(params.getTitle(), params.getIssueBody());
        // Assignees and labels are added to the lists that the DTO constructor created.
        request.getAssignees().addAll(params.getAssignees());
        request.getLabels().addAll(params.getLabels());
        Set<String> assigneeBlackList = new HashSet<>();

        Pair<GhErrorsDto, GhIssueDto> responsePair = null;
        Optional<GhErrorDto> assigneeError = Optional.empty();
        GhErrorsDto errors = null;
        // Drop rejected assignees one by one and retry until no assignee error is reported
        do {
            responsePair = ghConnector.createIssue(logContext, scmToken, params.getOwner(), params.getRepository(), request);
            errors = responsePair.getKey();
            if (errors != null && errors.getErrors() != null) {
                assigneeError = errors.getErrors().stream().filter(e -> e.getField().equals("assignees")).findFirst();
                if (assigneeError.isPresent()) {
                    String assignee = assigneeError.get().getValue();
                    assigneeBlackList.add(assignee);
                    request.getAssignees().remove(assignee);
                }
            }
        } while (errors !=null && assigneeError.isPresent());

        // The model comes from the last response of the loop, after every rejected assignee has
        // been removed.
        Issue issue = DtoMapperHandler.getModel(responsePair.getValue(), Issue.class);

        return new Pair<>(assigneeBlackList, issue);
    }

    /**
     * Updates title and body, and optionally assignees, labels and reopening. Rejected assignees
     * are retried away in the same way as in createIssue.
     */
    @Override
    public Pair<Set<String>, Issue> updateIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest) {
        GhUpdateIssueDto request = new GhUpdateIssueDto();
        request.setBody(issueRequest.getIssueBody());
        request.setTitle(issueRequest.getTitle());
        // Assignees and labels are set only when non-empty. Otherwise the request leaves them
        // unset.
        if (issueRequest.getAssignees() != null && !issueRequest.getAssignees().isEmpty()) {
            request.setAssignees(issueRequest.getAssignees());
        }
        if (issueRequest.getLabels() != null && !issueRequest.getLabels().isEmpty()) {
            request.setLabels(issueRequest.getLabels());
        }
        // Only reopening is supported. A request that is not reopened leaves the state field
        // unset.
        if (issueRequest.isReopened()) {
            request.setState("open");
        }
        Set<String> assigneeBlackList = new HashSet<>();
        Pair<GhErrorsDto, GhIssueDto> responsePair = null;
        Optional<GhErrorDto> assigneeError = Optional.empty();
        GhErrorsDto errors = null;
        do {
            responsePair = ghConnector.updateIssue(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, request);
            errors = responsePair.getKey();
            if (errors != null && errors.getErrors() != null) {
                assigneeError = errors.getErrors().stream().filter(e -> e.getField().equals("assignees")).findFirst();
                if (assigneeError.isPresent()) {
                    String assignee = assigneeError.get().getValue();
                    assigneeBlackList.add(assignee);
                    issueRequest.getAssignees().remove(assignee);
                }
            }
        } while (errors !=null && assigneeError.isPresent());
        // Also posts the request's comment when there is one; see extractIssue.
        Issue issue = extractIssue(logContext, scmToken, issueNumber, issueRequest, responsePair.getValue());

        return new Pair<>(assigneeBlackList, issue);
    }

    @Override
    public Issue closeIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest) {
        GhUpdateIssueDto request = new GhUpdateIssueDto();
        // The title gets the suffix " - autoclosed", and the state is set to closed.
        request.setTitle(issueRequest.getTitle() + " - autoclosed");
        request.setState("closed");

        Pair<GhErrorsDto, GhIssueDto> responsePair = ghConnector.updateIssue(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, request);
        // A comment in the request is still posted on the closed issue through extractIssue.
        return extractIssue(logContext, scmToken, issueNumber, issueRequest, responsePair.getValue());
    }

    /**
     * Builds the issue body from the issue model. For SAST issues and grouped dependency issues it
     * trims the body, using the number of findings as the upper bound on alerts to drop.
     */
    @Override
    public String createIssueMarkdown(LogContext logContext, LorleRixIssue lorleRixIssue, String commitUrl, boolean isExistingUser) {
        IssuePublishModel issueModel = IssueModelFactory.getIssueModel(lorleRixIssue, commitUrl, getEnvironmentType(), isExistingUser);
        Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
        String issueBody = markdown.createMarkdown();

        if (lorleRixIssue instanceof SastRepoIssue) {
            issueBody = limitMarkdownLength(logContext, issueModel, issueBody, ((SastRepoIssue) lorleRixIssue).getScanResults().getTotalVulnerabilities());
        } else if (lorleRixIssue instanceof DependencyGroupedVulnerabilityIssue) {
            issueBody = limitMarkdownLength(logContext, issueModel, issueBody, ((DependencyGroupedVulnerabilityIssue) lorleRixIssue).getVulnerabilityIssues().size());
        }

        return issueBody;
    }



    private GhConnector ghConnector;
    private ConfigurationMgr config;

    private String defaultConfigFile;
    private String defaultFreeConfigFile;
    private String userConfigFile;

    private String scaOnlyConfigFile;
    private String sastOnlyConfigFile;
    private String scaAndSastConfigFile;
    private String coreConfigFile;
    private boolean allowGlobalConfigInGhc;


    @Override
    public ScmType getScmType() {
        return ScmType.GITHUB;
    }

    @Override
    public String getInitialRepoConfigurationFile(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers, boolean isExistingUser,
                                                  OrganizationEntitlement entitlement) {
        // If a configuration repo is found, the initial file inherits from it. Otherwise a bundled
        // default is chosen.
        ScmRepoBranchIdentifiers configRepo = findConfigurationRepo(logContext, token, scmOwnerIdentifiers).getConfigRepo();
        if (configRepo != null) {
            return getInitialInheritedConfigurationFile(configRepo);
        } else {
            return getDefaultRepoConfigurationFile(logContext, isExistingUser, entitlement);
        }
    }

    @Override
    public String getDefaultRepoConfigurationFile(LogContext logContext, boolean isExistingUser, OrganizationEntitlement entitlement) {
        // The order of checks matters. A user who is not an existing user always gets the free
        // file, even when a user file exists. Next come the user file, then the default when there
        // is no entitlement. Entitlements are tried in the order SCA plus SAST, SCA only, SAST
        // only, CORE, and anything else falls back to the default.
        if (isExistingUser == false) {
            return this.defaultFreeConfigFile;
        }

        // User with custom config
        if (this.userConfigFile != null) {
            return this.userConfigFile;
        }

        if (entitlement == null) {
            return this.defaultConfigFile;
        }

        if (entitlement.hasSCA() && entitlement.hasSAST()) {
            return this.scaAndSastConfigFile;
        }

        if (entitlement.hasSCA()) {
            return this.scaOnlyConfigFile;
        }

        if (entitlement.hasSAST()) {
            return this.sastOnlyConfigFile;
        }

        if (entitlement.hasCORE()) {
            return this.coreConfigFile;
        }

        return this.defaultConfigFile;
    }

    @Override
    public void linkRepoReadMeToProjectDescription(LogContext logContext, String token, ScmRepoIdentifiers repoIdentifiers) {
        // No need for GH
    }

    /**
     * SaaS gets the github.com documentation page and every other environment the enterprise page.
     * Both are returned as a markdown link showing linkText.
     */
    @Override
    public String getLinkToHostRuleDocs(String linkText) {
        String docs = null;
        if (getEnvironmentType().equals(EnvironmentType.SAAS)) {
            docs = "[" + linkText + "](https://docs.vendor.example/integrations/github_com.html#PrivateRegistrySettings(hostRules))";
        } else {
            docs = "[" + linkText + "](https://docs.vendor.example/integrations/github_enterprise.html#PrivateRegistrySettings(hostRules))";
        }
        return docs;
    }

    @Override
    public void clearCacheOnIntegrationRemoval(LogContext logContext, String orgToken) {
        /* Nothing to do here... */
    }

    @Override
    public GhRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getRepoSettings(logContext, scmToken, scmRepoIdentifiers, false);
    }

    @Override
    public GhRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, boolean validateFileExistence) {
        // Passes a null branch to the generic settings reader together with the GitHub settings
        // class.
        return getRepoSettings(logContext, scmToken, scmRepoIdentifiers.withBranch(null), GhRepositorySettings.class, validateFileExistence);
    }

    @Override
    public GhRepositorySettings getRepoSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        String accountName = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branch = scmRepoBranchIdentifiers.getBranchName();
        ScmRepoBranchIdentifiers configRepo = new ScmRepoBranchIdentifiers(accountName, repoName, branch);
        List<SettingsError> settingsErrors = new ArrayList<>();

        // Reads repo-config.json from the given branch of the configuration repo, using the cache
        // rules of getFileContent.
        FileRequestParams requestParams = new FileRequestParams(configRepo, "repo-config.json");
        Pair<Boolean, String> fileContentResponse = getFileContent(logContext, scmToken, requestParams);

        String fileContent;
        boolean fileExists;
        // On a failed read the error is recorded, and the initial inherited configuration is used
        // instead, with fileExists false.
        if (!fileContentResponse.getKey()) {
            settingsErrors.add(new FailedToGetSettingsFileError(requestParams.getOwner(), requestParams.getRepository(), requestParams.getPath(),
                    requestParams.getBranch()));
            fileContent = getInitialInheritedConfigurationFile(configRepo);
            fileExists = false; // Got file content from inherited config file.
        } else {
            fileContent = fileContentResponse.getValue();
            settingsErrors.addAll(validateSettingsFile(logContext, fileContent, GhRepositorySettings.class, requestParams));
            fileExists = true; // Got file content from the repository config file.
        }

        // The file content is merged with its parent settings. Errors from reading, validation and
        // merging all end up on the returned settings.
        GhRepositorySettings repoSettings = mergeRepoConfigFileWithParent(logContext, scmToken, configRepo, "repo-config.json", fileContent,
                GhRepositorySettings.class, settingsErrors);
        repoSettings.getErrors().addAll(settingsErrors);
        repoSettings.setFileExistsInRepository(fileExists);
        return repoSettings;
    }

    @Override
    public ConfigRepoSearchResult findConfigurationRepo(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {

        String accountName = scmOwnerIdentifiers.getOwnerName();
        // Looks first for configurationRepoName in the caller's own account and uses that repo's
        // default branch.
        ScmRepoBranchIdentifiers configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, scmToken, scmOwnerIdentifiers.withRepoName(this.configurationRepoName));
        if (configRepo != null) {
            logger.info(logContext, "Found configuration repo in current account: " + accountName);
            return new ConfigRepoSearchResult(scmToken, configRepo);
        }

        // The configuration account is searched only on premise, and even then it is skipped when
        // the connector targets github.com, global config on github.com is not allowed and the
        // configuration account is still "lorlerix-config". For example, on premise against
        // github.com with allowGlobalConfigInGhc false and that account name, no second search is
        // made. The "could not find" line is logged only when this search is skipped.
        if ((this.boltEnvType == EnvironmentType.ON_PREMISE) && !((ghConnector.isGitHubCom()) && (this.allowGlobalConfigInGhc == false) && ("lorlerix-config".equals(this.configurationAccountName)))) {
            // A result that carries an error is returned as is. A null result, meaning no
            // installation id or no branch, falls through to the empty search result.
            ConfigRepoSearchResult configRepoInConfigAccount = findConfigurationRepoInConfigurationAccount(logContext, scmToken);
            if (configRepoInConfigAccount != null) {
                return configRepoInConfigAccount;
            }
        } else {
            logger.info(logContext, "Could not find configuration repo in current account: " + accountName);
        }

        // An empty search result has no configuration repo but keeps the caller's token.
        return new ConfigRepoSearchResult(scmToken, null);
    }

    @Override
    public GlobalSettings getGlobalSettings(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // Reads global settings with no repository named.
        return getGlobalSettings(logContext, scmToken, scmOwnerIdentifiers.withRepoName(null));
    }

    @Override
    public GlobalSettings getGlobalSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getGlobalSettings(logContext, scmToken, scmRepoIdentifiers, GlobalSettings.class);
    }

    @Override
    public GlobalSettings getGlobalSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo) {
        return getGlobalSettingsByConfigRepo(logContext, scmToken, configRepo, GlobalSettings.class);
    }

    @Override
    public void createCodeInsightReport(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                        LorleRixScanResults lorleRixScanResults) {
        // No need for GH
    }

    @Override
    public List<Installation> getAllAppInstallations(LogContext logContext, String ghAppId, String secretName) {
        List<Installation> installations = new ArrayList<>();
        List<GhInstallationDto> responseDto = ghConnector.getAllAppInstallations(logContext, ghAppId, secretName);
        if (responseDto != null) {
            for (GhInstallationDto ghIssue : responseDto) {
                Installation installation = DtoMapperHandler.getModel(ghIssue, Installation.class);
                // Each installation is tagged with the app id it was fetched for, since the DTO
                // does not carry it.
                installation.setAppId(ghAppId);
                installations.add(installation);
            }
        } else {
            logger.error(logContext, "Failed to get all app installations.");
        }
        return installations;
    }

    @Override
    public Installation getInstallation(LogContext logContext, String scmToken, String installationId) {
        // No need for GH
        return null;
    }

    /**
     * Fetches one installation with app credentials and tags it with the app id. A failure is
     * logged and the result is null.
     */
    @Override
    public Installation getInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        Installation installation = null;
        GhInstallationDto response = ghConnector.getAppInstallation(logContext, ghAppId, secretName, installationId);
        if (response != null) {
            installation = DtoMapperHandler.getModel(response, Installation.class);
            installation.setAppId(ghAppId);
        } else {
            logger.error(logContext, "Failed to get app installation with id: " + installationId);
        }
        return installation;
    }

    @Override
    public Account getAccount(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // No need for GH
        return null;
    }

    @Override
    public List<Account> getInstallationAccounts(LogContext logContext, String token, String installationName) {
        // No need for GH
        return null;
    }

    @Override
    public List<Repository> getInstallationRepositories(LogContext logContext, String token) {
        List<Repository> repositories = new ArrayList<>();
        List<GhRepositoriesDto> repositoriesDtos = ghConnector.getInstallationRepositories(logContext, token);
        if (repositoriesDtos != null) {
            for (GhRepositoriesDto repositoriesDto : repositoriesDtos) {
                // The connector returns pages of repositories. Null pages are logged and skipped,
                // and the rest are flattened into one list.
                if (repositoriesDto == null) {
                    logger.error(logContext, "repositoriesDto is null!");
                } else {
                    for (GhRepositoryDto repositoryDto : repositoriesDto.getRepositories()) {
                        Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
                        repositories.add(repository);
                    }
                }
            }
        }
        return repositories;
    }

    @Override
    public void removeInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        ghConnector.deleteAppInstallation(logContext, ghAppId, secretName, installationId);
    }

    @Override
    public void suspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        ghConnector.suspendAppInstallation(logContext, ghAppId, secretName, installationId);
    }

    @Override
    public void unsuspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        ghConnector.unsuspendAppInstallation(logContext, ghAppId, secretName, installationId);
    }

    @Override
    public List<Pair<String, Repository>> getAllIntegratedRepositories(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        List<Pair<String, Repository>> integratedRepositories = new ArrayList<>();
        // On premise, every installation of the configured app is listed, and each of its repos is
        // paired with the installation id. This needs one token request per installation.
        // Elsewhere the given token is used and the id is null.
        if (this.boltEnvType == EnvironmentType.ON_PREMISE) {
            String ghAppId = this.config.getString("gh.application.id");
            String secretName = this.config.getString("github.private.key");

            List<Installation> installations = getAllAppInstallations(logContext, ghAppId, secretName);
            for (Installation installation : installations) {
                String installationAccessToken = getInstallationAccessToken(logContext, installation.getId(), ghAppId, secretName);
                List<Repository> repositories = getInstallationRepositories(logContext, installationAccessToken);
                for (Repository repository : repositories) {
                    integratedRepositories.add(new Pair<>(installation.getId(), repository));
                }
            }
        } else {
            List<Repository> repositories = getInstallationRepositories(logContext, token);
            for (Repository repository : repositories) {
                integratedRepositories.add(new Pair<>(null, repository));
            }
        }

        return integratedRepositories;
    }

    /**
     * Private access token metadata is not used for GitHub, so the list is always empty.
     */
    @Override
    public List<ApiAccessTokenMeta> getActivePrivateAcessTokenMetaData(LogContext logContext, String token, String userId, String collectionName) {
        return new ArrayList<>(); // No need for GH
    }

    @Override
    public String getAccountToken(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // On premise, the caller's token is replaced by a token for the account's organization
        // installation. A user installation is not tried here, unlike in getAccountInstallationId.
        if (this.boltEnvType == EnvironmentType.ON_PREMISE) {
            String accountName = scmOwnerIdentifiers.getOwnerName();
            logger.info(logContext, "Getting account token: " + accountName);

            String ghAppId = this.config.getString("gh.application.id");
            String secretName = this.config.getString("github.private.key");

            GhInstallationDto installationDto = ghConnector.getOrgInstallation(logContext, ghAppId, secretName, accountName);
            if ((installationDto != null) && (installationDto.getId() != null)) {
                logger.info(logContext, "Found account token: " + accountName);
                // If the token request fails, its null is returned as is rather than falling back
                // to scmToken.
                return getInstallationAccessToken(logContext, installationDto.getId().toString(), ghAppId, secretName);
            } else {
                logger.error(logContext, "Did not find account token: " + accountName);
            }
        }
        return scmToken; // If not onprem or failed to get account token, use the given token
    }

    /**
     * On premise, tries the organization installation and then the user installation. It returns
     * null when neither exists or when not on premise.
     */
    @Override
    public String getAccountInstallationId(LogContext logContext, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        if (this.boltEnvType == EnvironmentType.ON_PREMISE) {
            String accountName = scmOwnerIdentifiers.getOwnerName();
            logger.info(logContext, "Getting installation for account: " + accountName);

            String ghAppId = this.config.getString("gh.application.id");
            String secretName = this.config.getString("github.private.key");

            GhInstallationDto installationDto = ghConnector.getOrgInstallation(logContext, ghAppId, secretName, accountName);
            if ((installationDto != null) && (installationDto.getId() != null)) {
                logger.info(logContext, "Found installation for account(org): " + accountName);
                return installationDto.getId().toString();
            }

            installationDto = ghConnector.getUserInstallation(logContext, ghAppId, secretName, accountName);
            if ((installationDto != null) && (installationDto.getId() != null)) {
                logger.info(logContext, "Found installation for account(user): " + accountName);
                return installationDto.getId().toString();
            }

            logger.warn(logContext, "Did not find installation for account: " + accountName);
            return null;
        }
        return null;
    }

    /**
     * On premise the text points to the enterprise documentation page, and elsewhere to the
     * github.com SCA page.
     */
    @Override
    public String getScaDocLinkByScmName() {
        if (this.boltEnvType == EnvironmentType.ON_PREMISE) {
            return "<a href=\"https://docs.vendor.example/integrations/github_enterprise.html" +
                    "#Scan-Settings-(scanSettings)\">the documentation</a> for more details. ";
        }
        return "<a href=\"https://docs.vendor.example/integrations/github_com_for_sca.html" +
                "#Scan-Settings-(scanSettings)\">the documentation</a> for more details. ";
    }

    @Override
    public boolean isOpenConfigurationPullRequestsExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // Asks for at most one open pull request whose head is the lorlerix/configure branch. Any
        // result means true, and a failed call means false.
        List<GhPullRequestDto> openPullRequests = ghConnector.getPullRequestsByStateAndHeadBranch(logContext, token, owner,
                repoName, "open", "lorlerix/configure", Integer.valueOf(1));
        return ((openPullRequests != null) && !(openPullRequests.isEmpty()));
    }

    /**
     * True when at least one open pull request goes from headBranch into baseBranch. A failed call
     * gives false.
     */
    @Override
    public boolean isOpenPullRequestsExistWithHeadAndBase(LogContext logContext, String token, String baseBranch, String headBranch, ScmRepoIdentifiers scmRepoIdentifiers) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        List<GhPullRequestDto> openPullRequests = ghConnector.getPullRequestsByStateAndHeadBaseBranch(logContext, token, owner, repoName,
                "open", headBranch, baseBranch);
        return ((openPullRequests != null) && !(openPullRequests.isEmpty()));
    }

    /**
     * Deletes the lorlerix/configure branch, if it exists, through deleteBranch.
     */
    @Override
    public void deleteConfigurationBranch(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        deleteBranch(logContext, token, scmRepoIdentifiers.withBranch("lorlerix/configure"));
    }

    @Override
    public void deleteBranch(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();
        String fullBranchName = "heads/" + branchName;

        // The ref is checked first, so deleting a branch that does not exist makes no delete call.
        GhRefDto referenceDto = ghConnector.getReference(logContext, token, owner, repoName, fullBranchName);
        if (referenceDto != null) {
            ghConnector.deleteReference(logContext, token, owner, repoName, fullBranchName);
        }
    }

    /**
     * Lists the open pull requests whose head is the given branch. A failed call is logged and
     * yields an empty list.
     */
    @Override
    public List<com.valsanor.bolt.model.gh.PullRequest> getAllOpenPullRequests(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        List<com.valsanor.bolt.model.gh.PullRequest> pullRequests = new ArrayList<>();
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();

        List<GhPullRequestDto> openPullRequests = ghConnector.getPullRequestsByStateAndHeadBranch(logContext, token, owner,
                repoName, "open", branchName);
        if (openPullRequests == null) {
            logger.error(logContext, "Failed to get open configuration pull requests");
        } else {
            for (GhPullRequestDto pullRequestDto : openPullRequests) {
                com.valsanor.bolt.model.gh.PullRequest pullRequest = DtoMapperHandler.getModel(pullRequestDto, com.valsanor.bolt.model.gh.PullRequest.class);
                pullRequests.add(pullRequest);
            }
        }
        return pullRequests;
    }

    @Override
    public List<Issue> searchPullRequests(LogContext logContext, String token, String query) {
        List<Issue> issues = new ArrayList<>();
        GhIssueSearchDto searchedIssues = ghConnector.searchIssues(logContext, token, query);

        // A failed search, zero hits or no items give an immutable empty list. Otherwise the
        // result is a mutable list of the mapped items.
        if (searchedIssues == null || searchedIssues.getTotal_count() <= 0 || searchedIssues.getItems() == null || searchedIssues.getItems().isEmpty()) {
            return Collections.emptyList();
        }

        for (GhIssueDto issueDto : searchedIssues.getItems()) {
            Issue issue = DtoMapperHandler.getModel(issueDto, Issue.class);
            issues.add(issue);
        }

        return issues;
    }

    /**
     * Opens a pull request from headBranch into baseBranch with the given title and body, and maps
     * whatever the connector returns.
     */
    @Override
    public com.valsanor.bolt.model.gh.PullRequest createPullRequest(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                                               String headBranch, String baseBranch, String title, String body) {
        GhCreatePullRequestDto createPullRequestDto = new GhCreatePullRequestDto(title, headBranch, baseBranch);
        createPullRequestDto.setBody(body);
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        GhPullRequestDto pullRequestDto = ghConnector.createPullRequest(logContext, token, owner, repoName, createPullRequestDto);
        com.valsanor.bolt.model.gh.PullRequest createdPullRequest = DtoMapperHandler.getModel(pullRequestDto, com.valsanor.bolt.model.gh.PullRequest.class);
        return createdPullRequest;
    }

    @Override
    public void closePullRequest(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                 com.valsanor.bolt.model.gh.PullRequest pullRequest) {
        GhUpdatePullRequestDto updatePullRequestDto = new GhUpdatePullRequestDto();
        updatePullRequestDto.setState("closed");
        // The " - autoclosed" suffix lets getLatestConfigurationFilePullRequestStatus tell these
        // closes apart from closes done in GitHub by someone else.
        updatePullRequestDto.setTitle(pullRequest.getTitle() + " - autoclosed");
        String pullNumber = pullRequest.getNumber();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        if (StringUtils.isBlankOrWhitespace(pullNumber)) {
            logger.error(logContext,
                    "Failed to close pull request, pull number empty. Pull ID: " + pullRequest.getId() + ", repo: " + owner + "/" + repoName);
        } else {
            GhPullRequestDto updatedPullRequest = ghConnector.updatePullRequest(logContext, token, owner, repoName, pullNumber,
                    updatePullRequestDto);
            if (updatedPullRequest == null) {
                logger.error(logContext, "Failed to close pull request number: " + pullNumber + ", repo: " + owner + "/" + repoName);
            }
        }
    }

    private GhConnector ghConnector;
    private int numberOfIssuesToRemoveFromLongCheckRun;
    private int numberOfAlertsToRemoveFromLongIssue;
    private Cache<GhLabelDto> labelCache;
    private Cache<String> checkRunCache;

    @Override
    public PullRequestStatus getLatestConfigurationFilePullRequestStatus(LogContext logContext, String scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // Reads one pull request in any state on lorlerix/configure, taking the connector's first
        // result.
        List<GhPullRequestDto> pullRequests = ghConnector.getPullRequestsByStateAndHeadBranch(logContext, scmToken,
                owner, repoName, "all", "lorlerix/configure", 1);

        if (pullRequests == null || pullRequests.isEmpty()) {
            return PullRequestStatus.NOT_EXISTS;
        }

        GhPullRequestDto pullRequest = pullRequests.get(0);
        // An open PR gives OPEN, and a set merged_at gives MERGED. A closed PR whose title lacks "
        // - autoclosed" gives CLOSED, while one closed by closePullRequest gives NOT_EXISTS.
        if (pullRequest.getState().equals("open")) {
            return PullRequestStatus.OPEN;
        } else if (pullRequest.getMerged_at() != null) {
            return PullRequestStatus.MERGED;
        } else if (!pullRequest.getTitle().endsWith(" - autoclosed")) {
            return PullRequestStatus.CLOSED;
        } else {
            return PullRequestStatus.NOT_EXISTS;
        }
    }

    @Override
    public void updatePullRequestCheckStatus(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
            String prId, CheckRun checkRun, String checkRunName, RepositorySettings repoSettings) {
        // Not implemented for GitHub
    }

    @Override
    public List<Commit> getPullRequestCommits(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers, String prId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // Requests up to 10 commits and fetches each again in full through getCommit, one call per
        // commit. A failed fetch puts a null in the returned list, which cannot be modified.
        return ghConnector.getPullRequestCommits(logContext, token, owner, repoName, prId, 10).stream()
                .map(commitDto -> getCommit(logContext, token, scmRepoIdentifiers, commitDto.getSha())).toList();
    }

    @Override
    public Branch createBranch(LogContext logContext, String scmToken,
            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String commitId) {
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();

        // Creating a ref needs the full refs/heads/ form, while lookups and deletes use heads/
        // only.
        String fullBranchName = "refs/heads/" + branchName;
        GhRefDto referenceDto = ghConnector.createReference(logContext, scmToken, owner, repoName, fullBranchName,
                commitId);
        return DtoMapperHandler.getModel(referenceDto, Branch.class);
    }

    /**
     * True when the heads/<branch> reference can be read.
     */
    @Override
    public boolean doesBranchExist(LogContext logContext, String scmToken,
            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();

        GhRefDto referenceDto = ghConnector.getReference(logContext, scmToken, owner, repoName, "heads/" + branchName);
        return referenceDto != null;
    }

    /**
     * Webhook management does nothing for GitHub. Creation and existence checks report true, and
     * the listings return null.
     */
    @Override
    public void createProjectWebhook(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers) {

    }

    @Override
    public List<String> getSupportedWebhookTypes() {
        return null;
    }

    @Override
    public Map<String, List<Webhook>> getWebhooks(LogContext logContext, String scmToken,
            ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public boolean createWebhooks(LogContext logContext, String token,
            ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return true;
    }

    @Override
    public boolean createWebhook(LogContext logContext, String scmToken, String collectionName, String projectId,
            String webhookType) {
        return true;
    }

    @Override
    public void deleteWebhook(LogContext logContext, String scmToken, String collectionName, String webhookId) {

    }

    @Override
    public void deleteAllWebhooks(LogContext logContext, String token,
            ScmOwnerIdentifiers scmOwnerIdentifiers) {

    }

    @Override
    public boolean doesProjectWebhookExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return true;
    }

    @Override
    public void updateBranchProtection(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {

        // Each branch is handled on its own: its current protection is read, the rules are merged
        // into the required status checks, and the result is written back.
        for (String branch : branches) {
            GhUpdateBranchProtectionDto request = new GhUpdateBranchProtectionDto();
            String owner = scmRepoIdentifiers.getOwnerName();
            String repositoryName = scmRepoIdentifiers.getRepoName();

            GhBranchProtectionDto response = ghConnector.getBranchProtectionRules(logContext, token, owner,
                    repositoryName, branch);
            GhRequiredStatusChecksDto checks;
            // Existing contexts are kept and each missing rule is appended. Existing [build] with
            // rules [build, scan] gives [build, scan], and enforce_admins keeps its current
            // setting.
            if (response != null && response.getRequired_status_checks() != null
                    && response.getRequired_status_checks().getContexts() != null) {
                checks = response.getRequired_status_checks();
                for (String rule : rules) {
                    if (!checks.getContexts().contains(rule)) {
                        checks.getContexts().add(rule);
                    }
                }
                request.setEnforce_admins(response.getEnforce_admins().isEnabled());
            } else {
                // Without existing status checks, the rules become the only contexts, strict is
                // false, and enforce_admins is left unset.
                checks = new GhRequiredStatusChecksDto();
                checks.setContexts(rules);
                checks.setStrict(false);
            }
            request.setRequired_status_checks(checks);
            ghConnector.updateBranchProtectionRules(logContext, token, owner, repositoryName, branch, request);
        }
    }

    /**
     * Removing protection rules is not implemented for GitHub.
     */
    @Override
    public void removeBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
            List<String> branches, List<String> rules) {
    }

    @Override
    public String getSecurityDashboardJobIdByCommitIdAndBranchName(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branchName) {
        return null;
    }

    @Override
    public void runCICDJob(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers, String jobId) {
    }

    @Override
    public String getSecurityDashboard(LogContext logContext, List<Alert> alerts) {
        return null;
    }

    /**
     * Returns an empty map when the app cannot be read. Otherwise it returns the app's own
     * permission map.
     */
    @Override
    public Map<String, String> getAppPermissions(LogContext logContext, String ghAppId, String secretName) {
        Map<String, String> permissions = new HashMap<>();
        GhAppDto app = ghConnector.getGhApp(logContext, ghAppId, secretName);
        if (app != null) {
            permissions = app.getPermissions();
        }
        return permissions;
    }

    /**
     * Returns an empty set when the app cannot be read. Otherwise it returns the app's subscribed
     * event names.
     */
    @Override
    public Set<String> getAppEvents(LogContext logContext, String ghAppId, String secretName) {
        Set<String> events = new HashSet<>();
        GhAppDto app = ghConnector.getGhApp(logContext, ghAppId, secretName);
        if (app != null) {
            events = app.getEvents();
        }
        return events;
    }

    /**
     * The key is the id with a GHC_ prefix and the value is the id itself. A later non-null
     * getCheckRunRetryCache means a retry was recorded within the TTL, 300 seconds by default.
     */
    @Override
    public void cacheCheckRunRetry(LogContext logContext, String checkRunId) {
        checkRunCache.put(logContext, "GHC_" + checkRunId, checkRunId);
    }

    @Override
    public String getCheckRunRetryCache(LogContext logContext, String checkRunId) {
        return checkRunCache.get(logContext, "GHC_" + checkRunId);
    }

    @Override
    public void updateComments(LogContext ctx, String token, ScmRepoBranchIdentifiers scmRepoIdentifiers,
            String baseBranch, String commitId, List<CommentPublishModel> comments) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        try {
            String headBranchName = scmRepoIdentifiers.getBranchName();
            List<GhPullRequestDto> pullRequests = ghConnector.getPullRequestsByStateAndHeadBaseBranch(ctx, token, owner,
                    repoName, "open", headBranchName, baseBranch);
            // Takes the first open pull request from the head branch into baseBranch. If there is
            // none, the number is empty and the method warns and returns.
            String pullNumber = Stream.ofNullable(pullRequests).flatMap(Collection::stream).findFirst()
                    .map(GhPullRequestDto::getNumber).orElse("");
            if (ObjectUtils.isEmpty(pullNumber)) {
                logger.warn(ctx, "Pull request number is empty");
                return;
            }

            List<GhCommentDto> existingComments = ghConnector.getPullRequestComments(ctx, token, owner, repoName,
                    pullNumber);
            // Every existing comment whose body contains the SAST comment title is deleted before
            // the new ones are posted, so these comments are replaced rather than piling up.
            Stream.ofNullable(existingComments)
                    .flatMap(Collection::stream)
                    .filter(comment -> comment.getBody().contains("# Mend Code Security Check"))
                    .forEach(existingComment -> ghConnector.deletePullRequestComment(ctx, token, owner, repoName,
                            existingComment.getId()));

            // Each new comment is placed on its file path and line at commitId.
            comments.forEach(comment -> {
                GhCreatePullRequestCommentDto commentDto = new GhCreatePullRequestCommentDto();
                SastCommentMarkdown markdown = (SastCommentMarkdown) markdownFactory.getMarkdown(comment, jsonSerializer);
                commentDto.setBody(markdown.createMarkdown());
                commentDto.setCommit_id(commitId);
                commentDto.setPath(comment.getPath());
                commentDto.setLine(comment.getLine());
                ghConnector.createPullRequestComment(ctx, token, owner, repoName, pullNumber, commentDto);
            });
        } catch (Exception e) {
            logger.error(ctx, "Unable to update comments, due to an unexpected error", e);
        }
    }

    /**
     * Replaces the body of the given pull request comment.
     */
    @Override
    public void updateComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId, String body) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        GhUpdatePullRequestCommentDto update = GhUpdatePullRequestCommentDto
                .builder()
                .body(body)
                .build();

        ghConnector.updatePullRequestComment(ctx, token, owner, repoName, commentId, update);
    }

    @Override
    public void deleteComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        ghConnector.deletePullRequestComment(ctx, token, owner, repoName, commentId);
    }

    /**
     * Rebuilds the issue body with more alerts ignored until it fits or filterLimit is reached.
     * This mutates issueModel.
     */
    private String limitMarkdownLength(LogContext logContext, IssuePublishModel issueModel, String issueBody, long filterLimit) {
        int counter = 0;
        int numberOfAlertsToIgnore = 0;

        // With the default of 1 alert per retry and filterLimit 3, rounds ignore 1, 2 and 3
        // alerts, and then the loop stops even if the body is still too long.
        while (issueBody != null && issueBody.length() > 65034 && numberOfAlertsToIgnore < filterLimit) {
            counter += 1;
            numberOfAlertsToIgnore = counter * numberOfAlertsToRemoveFromLongIssue;
            logger.warn(logContext, "Issue too long: " + issueBody.length() + ". retry: " + counter);
            issueModel.setNumberOfAlertsToIgnore(numberOfAlertsToIgnore);
            Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
            issueBody = markdown.createMarkdown();
        }
        return issueBody;
    }

    private Label createLabelHelper(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers, GhLabelDto request) {
        Label result = null;
        // Commas are removed from the name, so "a,b" becomes "ab". getIssueHelper splits label
        // lists on commas.
        if (request.getName().contains(",")) {
            String sanitized = request.getName().replace(",", "");
            request.setName(sanitized);
        }
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelDto response = ghConnector.createLabel(logContext, token, owner, repository, request);
        // The cached lookup for the new name is removed whether or not creation succeeded.
        labelCache.remove(logContext, buildLabelCacheKey(owner, repository, request.getName()));
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext, "Failed to create GH Label '" + request.getName() + "'");
        }

        return result;
    }

    private List<Issue> getIssueHelper(LogContext logContext, String scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers, Map<String, String> issueTypeFilterParams, String repoNameLabel) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // Works on a copy, so the shared static filter map is never changed.
        Map<String, String> filterParams = new HashMap<>();
        filterParams.putAll(issueTypeFilterParams);

        // Adds repoNameLabel to the comma-joined label list. "Vuln" plus "origin-web" gives
        // "Vuln,origin-web".
        if (StringUtils.isNotBlankOrWhitespace(repoNameLabel)) {
            if (filterParams.containsKey("labels")) {
                String labelsString = filterParams.get("labels");
                List<String> labelsList = new ArrayList<>(Arrays.asList(labelsString.split(",")));
                labelsList.add(repoNameLabel);
                filterParams.put("labels", String.join(",", labelsList));
            } else {
                filterParams.put("labels", repoNameLabel);
            }
        }

        List<GhIssueDto> issuesDto = ghConnector.getIssues(logContext, scmToken, owner, repoName, filterParams);
        if (issuesDto != null) {
            for (GhIssueDto ghIssue : issuesDto) {
                Issue issue = DtoMapperHandler.getModel(ghIssue, Issue.class);
                issues.add(issue);
            }
        } else {
            logger.error(logContext, "Failed to extract user from GH response.");
        }
        return issues;
    }

    private String getUserDomain(LogContext logContext, String scmToken, GhAccountDto user) {
        String userEmail = user.getEmail();
        if (StringUtils.isBlankOrWhitespace(userEmail)) {
            GhAccountDto ghAccountDto = ghConnector.getUserByName(logContext, scmToken, user.getLogin());
            if (ghAccountDto != null) {
                userEmail = ghAccountDto.getEmail();
            }
        }

        String userDomain;
        if (StringUtils.isBlankOrWhitespace(userEmail)) {
            userDomain = "empty";
        } else {
            String[] parts = userEmail.split("@");
            if (parts.length != 2) {
                userDomain = "invalid";
            } else {
                userDomain = parts[1].toLowerCase().trim();
            }
        }

        return userDomain;
    }

    /**
     * Fills a check-run DTO from markdown built for the given type. It may look up related issues,
     * trims oversized summaries, and picks the conclusion from the repository settings.
     */
    private void prepareCheckRunData(LogContext ctx, GhCheckRunDto checkRunDto, String token,
            ScmRepoIdentifiers scmRepoIdentifiers, String commitId, CheckRunMarkdownType checkRunType,
            CheckRunExtraData data, RepositorySettings repoSettings) {

        // When project info should not be shown, the project token is cleared on the caller's data
        // object itself.
        boolean addWsInfo = shouldAddWsInfo(ctx, repoSettings, data);
        if (!addWsInfo && data != null) {
            data.setProjectToken(null);
        }

        ScmRepoIdentifiers issueRepoIdentifiers = scmRepoIdentifiers;
        String originRepoLabelName = null;

        // checking issue repo name for VulnerabilityCheckRunType and LicenseCheckRunType
        if ((checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES
                || checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) && repoSettings != null
                && StringUtils.isNotBlankOrWhitespace(repoSettings.getIssueSettings().getIssueRepoName())) {
            String issueRepoName = repoSettings.getIssueSettings().getIssueRepoName();
            issueRepoIdentifiers = issueRepoIdentifiers.withRepoName(issueRepoName);
            originRepoLabelName = "origin-" + scmRepoIdentifiers.getRepoName();
        }

        // Types other than these two are built with an empty issue list.
        List<Issue> issues = new ArrayList<>();
        if (checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES) {
            issues.addAll(getVulnerabilityIssues(ctx, token, issueRepoIdentifiers, originRepoLabelName));
        } else if (checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) {
            issues.addAll(getLicenseIssues(ctx, token, issueRepoIdentifiers, originRepoLabelName));
        }

        CheckRunPublishModel checkRunModel = CheckRunModelFactory.getCheckRunModel(ctx, checkRunType, data, issues, repoSettings);
        CheckRunMarkdown markdown = (CheckRunMarkdown) markdownFactory.getMarkdown(checkRunModel, null);

        String checkRunSummary = markdown.createMarkdown();
        int counter = 0;
        // Only the four finding types are trimmed. Round n ignores n times
        // numberOfIssuesToRemoveFromLongCheckRun alerts, which is 5, 10, 15 and so on with the
        // default, for at most 1000 rounds.
        while ((checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES
                || checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS
                || checkRunType == IaCViolationCheckRunType.FOUND_VIOLATIONS
                || checkRunType == SastCheckRunType.FOUND_VULNERABILITIES)
                && checkRunSummary != null
                && checkRunSummary.length() > 65034 && counter < 1000) {
            counter += 1;
            logger.warn(ctx, "CheckRun too long: " + checkRunSummary.length() + ". retry: " + counter);
            data.setNumberOfAlertsToIgnore(counter * numberOfIssuesToRemoveFromLongCheckRun);
            checkRunModel = CheckRunModelFactory.getCheckRunModel(ctx, checkRunType, data, issues, repoSettings);
            markdown = (CheckRunMarkdown) markdownFactory.getMarkdown(checkRunModel, null);
            checkRunSummary = markdown.createMarkdown();
        }

        // Name, title and status come from the final markdown, and head_sha is set to commitId.
        checkRunDto.setName(markdown.getName());
        checkRunDto.getOutput().setTitle(markdown.getTitle());
        checkRunDto.getOutput().setSummary(checkRunSummary);
        checkRunDto.setHead_sha(commitId);
        checkRunDto.setStatus(markdown.getStatus());
        String conclusion = markdown.getConclusion();
        // Vulnerability, license and IaC types go through decideConclusion. SAST findings use
        // decideConclusionSAST, and the SAST initial scan is always neutral. Other types keep the
        // markdown's conclusion.
        if (checkRunType instanceof VulnerabilityCheckRunType || checkRunType instanceof LicenseCheckRunType
                || checkRunType instanceof IaCViolationCheckRunType) {
            String branchName = data != null ? data.getBranchName() : "";
            conclusion = decideConclusion(conclusion, checkRunType, repoSettings, branchName, data);
        } else if (checkRunType == SastCheckRunType.FOUND_VULNERABILITIES) {
            conclusion = decideConclusionSAST(data, repoSettings);
        } else if (checkRunType == SastCheckRunType.INITIAL_SCAN) {
            conclusion = "neutral";
        }
        checkRunDto.setConclusion(conclusion);

        // When there is no conclusion, a completed_at carried over from a fetched run is cleared.
        if (conclusion == null && checkRunDto.getCompleted_at() != null) {
            checkRunDto.setCompleted_at(null);
        }

        // For an invalid project token, the run's details link points to the repository's
        // configuration file when that file can be read. The file name comes from global settings.
        if (checkRunType == VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN) {
            GlobalSettings globalSettings = getGlobalSettings(ctx, token, scmRepoIdentifiers);
            String owner = scmRepoIdentifiers.getOwnerName();
            String repoName = scmRepoIdentifiers.getRepoName();
            GhFileContentsDto confFileContents = ghConnector.getFile(ctx, token, owner,
                    repoName, globalSettings.getRepoConfigFileName(), null);
            if (confFileContents != null && StringUtils.isNotBlank(confFileContents.getHtml_url())) {
                checkRunDto.setDetails_url(confFileContents.getHtml_url());
            }
        }
    }



    private GhConnector ghConnector;
    private ConfigurationMgr config;

    private EnhancedCachingSettings enhancedCachingSettings;

    /**
     * Accepts the user-provided file only if it parses to non-null GhRepositorySettings. A parse
     * error is logged with the file content, and the result is null.
     */
    private String getUserConfigFile() {
        String userConfigurationFile = getUserProvidedDefaultConfigurationFile();
        if (StringUtils.isBlankOrWhitespace(userConfigurationFile)) {
            return null;
        }

        //Test if the content is valid GH configuration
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
            return null;
        }
        return userConfigurationFile;
    }

    /**
     * Uses the app credentials to find the installation covering the configuration repo in the
     * configuration account. It then gets a token for that installation and resolves the repo's
     * default branch.
     */
    private ConfigRepoSearchResult findConfigurationRepoInConfigurationAccount(LogContext logContext, String accessToken) {
        String ghAppId = config.getString("gh.application.id");
        String secretName = config.getString("github.private.key");
        //gets installation of configuration repo
        Pair<Boolean, GhInstallationDto> getRepoInstallationResponse = ghConnector.getRepoInstallation(logContext, ghAppId, secretName, configurationAccountName, configurationRepoName);
        // If the installation lookup fails, the result carries a FailedToGetSettingsFileError for
        // global-config.json together with the caller's token.
        if (!getRepoInstallationResponse.getKey()) {
            logger.error(logContext, "Failed to get installation for repo: " + configurationAccountName + "/" + configurationRepoName);
            SettingsError error = new FailedToGetSettingsFileError(configurationAccountName, configurationRepoName, "global-config.json", "default branch");
            return new ConfigRepoSearchResult(error, accessToken);
        }

        //gets access token for configuration repo
        GhInstallationDto installationDto = getRepoInstallationResponse.getValue();
        // An installation without an id, or a repo whose default branch cannot be resolved,
        // returns null and no error.
        if (installationDto != null && installationDto.getId() != null) {
            String installationAccessToken = getInstallationAccessToken(logContext, installationDto.getId().toString(), ghAppId, secretName);
            if (installationAccessToken == null) {
                logger.error(logContext, "Failed to get installation access token for installation id: " + installationDto.getId());
                SettingsError error = new FailedToGetSettingsFileError(configurationAccountName, configurationRepoName, "global-config.json", "default branch");
                return new ConfigRepoSearchResult(error, accessToken);
            } else {

                ScmRepoBranchIdentifiers configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, installationAccessToken, new ScmRepoIdentifiers(configurationAccountName, configurationRepoName));
                if (configRepo != null) {
                    logger.info(logContext, "Found configuration repo in configuration account: " + configRepo.getFullName());
                    return new ConfigRepoSearchResult(installationAccessToken, configRepo);
                }
            }
        }
        return null;
    }

    /**
     * Splits "sha1=abc" into two parts and returns "abc". Any other shape, such as no '=' or an
     * empty value, returns a fixed placeholder string instead of null.
     */
    private String getHmacFromHeaderMsg(String hmacHeaderMsg) {
        String[] split = hmacHeaderMsg.split("=");
        if (split.length == 2 && StringUtils.isNotBlank(split[1])) {
            return split[1];
        }
        return "fakeHmacValue";
    }

    /**
     * Release branches use boolean flags from ReleaseBranchSettings, where true gives failure and
     * false gives success. Other branches use the level strings in CheckRunSettings. Settings that
     * are not GhRepositorySettings use a default CheckRunSettings.
     */
    private String getUserConclusionLevel(CheckRunMarkdownType checkRunType, RepositorySettings repoSettings, String branchName, CheckRunExtraData data) {
        ReleaseBranchSettings releaseBranchSettings = null;
        CheckRunSettings checkRunSettings;
        if (repoSettings instanceof GhRepositorySettings) {
            checkRunSettings = ((GhRepositorySettings) repoSettings).getCheckRunSettings();
            if (repoSettings.getScanSettings().isReleaseBranch(branchName)) {
                releaseBranchSettings = ((GhRepositorySettings) repoSettings).getReleaseBranchSettings();
            }
        } else {
            checkRunSettings = new CheckRunSettings();
        }
        if (checkRunType instanceof LicenseCheckRunType) {
            return releaseBranchSettings != null ? (releaseBranchSettings.getCheckRunSettings().getFailOnLicenseViolation() ? "failure" : "success") : checkRunSettings.getLicenseCheckRunConclusionLevel();
        } else if (checkRunType instanceof VulnerabilityCheckRunType) {
            return decideConclusionSca(data, checkRunSettings, releaseBranchSettings);
        } else {
            // Every type that is neither license nor vulnerability is treated as IaC here.
            return releaseBranchSettings != null ? (releaseBranchSettings.getCheckRunSettings().getFailOnIacFindings() ? "failure" : "success") : checkRunSettings.getIacCheckRunConclusionLevel();
        }
    }

    /**
     * Previous-status types keep the markdown's conclusion. Only a "failure" is replaced by the
     * user's level, and a blank level keeps "failure". A configured level of "success" turns a
     * failing run into a passing one.
     */
    private String decideConclusion(String conclusion, CheckRunMarkdownType checkRunType, RepositorySettings repoSettings, String branchName, CheckRunExtraData data) {
        String updatedConclusion = conclusion;
        if (LicenseCheckRunType.PREV_CHECK_RUN_STATUS.equals(checkRunType) || VulnerabilityCheckRunType.PREV_CHECK_RUN_STATUS.equals(checkRunType)) {
            //nothing changed, do nothing
        } else if ("failure".equals(conclusion)) {
            updatedConclusion = getUserConclusionLevel(checkRunType, repoSettings, branchName, data);
            if (StringUtils.isBlank(updatedConclusion)) {
                //user settings not defined
                updatedConclusion = conclusion;
            }
        }
        return updatedConclusion;
    }

    /**
     * Strict mode and thresholds are checked only when the vulnerable conclusion level is
     * "failure". Otherwise that configured level is returned as is.
     */
    @SuppressWarnings({"BC_BAD_CAST_TO_ABSTRACT_COLLECTION", "fb-contrib:BC_IMPOSSIBLE_CAST"})
    protected String decideConclusionSca(CheckRunExtraData data, CheckRunSettings checkRunSettings, ReleaseBranchSettings releaseBranchSettings) {
        String minCvss;
        String minSeverity;

        //Check if one of the strict mode (fail on warnings/ failure) is set in vul check run
        if (checkRunSettings.getVulnerableCheckRunConclusionLevel().equals("failure")) {
            // FAILURE strict mode fails on a partial scan failure. FAIL_ON_WARNING also fails when
            // any dependency manager reported a warning.
            if (CheckRunStrictMode.FAILURE.equals(checkRunSettings.getStrictMode())) {
                if (ScaResultsBuilderUtils.hasPartialScanFailure(data.getPartialErrorsFailedDepManagers(), data.getScaRepoResults())) {
                    return "failure";
                }
            } else if (CheckRunStrictMode.FAIL_ON_WARNING.equals(checkRunSettings.getStrictMode())) {
                if (ScaResultsBuilderUtils.hasPartialScanFailure(data.getPartialErrorsFailedDepManagers(), data.getScaRepoResults()) || StringUtils.isNotBlankOrWhitespace(data.getPartialWarningDepManagers())) {
                    return "failure";
                }
            }
            // On a release branch only the release-branch thresholds apply, and the repo-level
            // thresholds are not consulted. Without any thresholds the configured "failure" level
            // is returned below.
            if (releaseBranchSettings != null) {
                ReleaseBranchCheckRunSettings checkRunSettingsForReleaseBranch = releaseBranchSettings.getCheckRunSettings();
                if (checkRunSettingsForReleaseBranch.getFailOnVulnerabilityMinCvss() != null || checkRunSettingsForReleaseBranch.getFailOnVulnerabilityMinSeverity() != null) {
                    minCvss = Optional.ofNullable(checkRunSettingsForReleaseBranch.getFailOnVulnerabilityMinCvss()).orElse("0.0");
                    minSeverity = Optional.ofNullable(checkRunSettingsForReleaseBranch.getFailOnVulnerabilityMinSeverity()).orElse("Low");
                    return checkVulnerabilities(data, minCvss, minSeverity);
                }
            } else {
                if (checkRunSettings.getFailOnVulnerabilityMinCvss() != null || checkRunSettings.getFailOnVulnerabilityMinSeverity() != null) {
                    minCvss = Optional.ofNullable(checkRunSettings.getFailOnVulnerabilityMinCvss()).orElse("0.0");
                    minSeverity = Optional.ofNullable(checkRunSettings.getFailOnVulnerabilityMinSeverity()).orElse("Low");
                    return checkVulnerabilities(data, minCvss, minSeverity);
                }
            }
        }

        return checkRunSettings.getVulnerableCheckRunConclusionLevel();
    }

    @SuppressWarnings("fb-contrib:THROWS_METHOD_THROWS_RUNTIMEEXCEPTION")
    private String checkVulnerabilities(CheckRunExtraData data, String minCvss, String minSeverity) {
        try {
            // A minimum CVSS above 0.0 switches to score mode. Otherwise alerts are compared by
            // severity.
            boolean prioritizeScore = Double.parseDouble(minCvss) > Double.parseDouble("0.0");
            for (Alert alert : data.getAlerts()) {
                VulnerabilityAlert vulnerabilityAlert = alert.getVulnerabilityAlert();
                if (vulnerabilityAlert != null) {

                    if (prioritizeScore) {
                        String scoreStr = AlertUtils.getVulnerabilityAlertScore(vulnerabilityAlert, CvssDisplayMode.VER_3_0);
                        // A missing CVSS 3 score counts as 10.0, so it fails any threshold. With a
                        // minimum of 7.0 and scores 5.1 and 7.5, the second alert fails the run.
                        double score = scoreStr != null ? Double.parseDouble(scoreStr) : 10.0;
                        if (score >= Double.parseDouble(minCvss)) {
                            return "failure";
                        }
                    } else {
                        String severity = AlertUtils.getVulnerabilityAlertSeverity(vulnerabilityAlert, CvssDisplayMode.VER_3_0);
                        int comparisonSeverity;
                        try {
                            // The run fails when the minimum severity's enum constant is at or
                            // after the alert's constant in VulnerabilitySeverity declaration
                            // order. An unknown minimum severity is logged and treated as failure.
                            comparisonSeverity = VulnerabilitySeverity.valueOf(minSeverity.toUpperCase())
                                    .compareTo(VulnerabilitySeverity.valueOf(severity.toUpperCase()));
                        } catch (IllegalArgumentException e) {
                            logger.warn("Invalid severity value: " + minSeverity);
                            return "failure";
                        }
                        if (comparisonSeverity >= 0) {
                            return "failure";
                        }
                    }
                }
            }
            // Success only when no alert reaches the threshold, which includes an empty alert
            // list.
            return "success";
        } catch (Exception e) {
            logger.warn("An error occurred", e);
            return "failure";
        }
    }

    /**
     * A "success" level always succeeds. A "failure" level with data checks the new findings
     * against the threshold, and any other level, or null data, gives failure.
     */
    private String decideConclusionSAST(CheckRunExtraData data, RepositorySettings repoSettings) {
        SASTCheckRunSettings checkRunSettings = new SASTCheckRunSettings(); //default settings values
        if (repoSettings instanceof GhRepositorySettings) {
            checkRunSettings = ((GhRepositorySettings) repoSettings).getCheckRunSettingsSAST();
        }
        String conclusionLevel = checkRunSettings.getCheckRunConclusionLevel().toLowerCase();
        if (conclusionLevel.equals("success")) {
            return "success";
        } else if (conclusionLevel.equals("failure") && data != null) {
            SastScanResults scanResults = data.getSastScanResults();
            String severityThreshold = checkRunSettings.getSeverityThreshold().toLowerCase();
            // The cases fall through on purpose. LOW checks low, medium and high counts, MEDIUM
            // checks medium and high, and HIGH checks only high. Threshold MEDIUM with 4 low
            // findings and no others gives success.
            switch (SastFindingSeverity.getType(severityThreshold)) {
                case LOW:
                    if (scanResults.getLowSeverityNewFindings() > 0) {
                        return "failure";
                    }
                case MEDIUM:
                    if (scanResults.getMediumSeverityNewFindings() > 0) {
                        return "failure";
                    }
                case HIGH:
                    if (scanResults.getHighSeverityNewFindings() > 0) {
                        return "failure";
                    }
                    break;
                default:
                    break;
            }
            return "success";
        }
        return "failure";
    }

    @SuppressWarnings({"DCN_NULLPOINTER_EXCEPTION", "ReturnValueIgnored", "NP_NULL_ON_SOME_PATH"})
    private String getPrimaryEmail(List<GhEmailDto> emailsDto) {
        for (GhEmailDto emailDto : emailsDto) {
            // The primary flag is compared as the string "true".
            if (emailDto.getPrimary().equals("true")) {
                return emailDto.getEmail();
            }
        }
        //get first in case there is no primary
        if (!emailsDto.isEmpty()) {
            // Falls back to the first email when none is marked primary.
            return emailsDto.get(0).getEmail();
        }
        return null;
    }

    /**
     * Decides whether project info, meaning the project token, may appear in the check run. Only
     * existing users, or apps other than LORLERIX_BOLT_FOR_GITHUB, qualify. The token is then
     * added only on the base branch when the settings allow it for this kind of branch.
     */
    private boolean shouldAddWsInfo(LogContext ctx, RepositorySettings repoSettings, CheckRunExtraData data) {
        boolean addProjectToken = false;
        if (data != null && (data.isExistingUser() || data.getScmApplicationType() != ScmApplicationType.LORLERIX_BOLT_FOR_GITHUB)) {
            if (repoSettings != null) {
                boolean isReleaseBRanch = repoSettings.getScanSettings().isReleaseBranch(data.getBranchName());
                if (repoSettings.shouldShowWsInfoInCheckRuns(isReleaseBRanch)) {
                    addProjectToken = data.isBaseBranch();
                }
            }

            String githubUrl = config.getString("github.api.url");
            //do not add ws info if github.com repo public
            if (data.getScmApplicationType() == ScmApplicationType.LORLERIX_FOR_GITHUB_COM || (StringUtils.isNotBlank(githubUrl) && githubUrl.contains("github.com"))) {
                // Public repositories reached through github.com, by app type or by an API URL
                // containing github.com, never get project info.
                if (data.isRepoPublic()) {
                    return false;
                }
            }
        }
        return addProjectToken;
    }

    private Issue getIssueByTitle(LogContext logContext, String scmToken, String owner, String repoName, String label, String title) {
        String query = "label:\"" + label.replace(" ", "+") + "\"+repo:\"" + owner + "/" + repoName + "\"+\"" + title + "\"in:title";
        GhIssueSearchDto searchResults = ghConnector.searchIssues(logContext, scmToken, query);

        if (searchResults != null && searchResults.getTotal_count() > 0 && searchResults.getItems() != null && searchResults.getItems().size() > 0) {
            Issue issue = DtoMapperHandler.getModel((GhIssueDto) searchResults.getItems().get(0), Issue.class);
            return issue;
        }
        return null;
    }

    private Issue extractIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest, GhIssueDto issuesDto) {
        Issue issue = DtoMapperHandler.getModel(issuesDto, Issue.class);

        //In case issue is updated, add the comment
        if (issue != null && issueNumber != null && StringUtils.isNotBlankOrWhitespace(issueRequest.getComment())) {
            // The comment is posted only when the issue mapped, a number is known, and the comment
            // is not blank.
            ghConnector.createIssueComment(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, issueRequest.getComment());
        }
        return issue;
    }

    //=========================================================== CACHING =========================================================

    private boolean shouldCacheGlobalSettings(String repoName) {
        // Global-settings caching applies only to the configuration repo, compared ignoring case.
        return enhancedCachingSettings.shouldCacheGlobalSettings() && configurationRepoName.equalsIgnoreCase(repoName);
    }

    private boolean shouldCacheRepo(String repoName) {
        // Either the configuration repo under global-settings caching, or every repo when repo
        // caching is on.
        return (enhancedCachingSettings.shouldCacheGlobalSettings() && configurationRepoName.equalsIgnoreCase(repoName)) ||
                enhancedCachingSettings.shouldCacheRepo();
    }

    /**
     * The cache key joins the connector call name, owner and repo, so owner org and repo app give
     * "ghConnector.getRepository_org_app".
     */
    private String buildRepoCacheKey(String ownerName, String repoName) {
        String name = "ghConnector.getRepository";
        return name + "_" + ownerName + "_" + repoName;
    }

    /**
     * The label key adds the label name, so each name in each repo is cached separately.
     */
    private String buildLabelCacheKey(String ownerName, String repoName, String labelName) {
        String name = "ghConnector.getLabel";
        return name + "_" + ownerName + "_" + repoName + "_" + labelName;
    }

    /**
     * One key per repository, holding the config-error issue list.
     */
    private String buildConfigIssueCacheKey(String ownerName, String repoName) {
        String name = "ghConnector.getIssues_configError";
        return name + "_" + ownerName + "_" + repoName;
    }

    /**
     * The file key also covers branch and path, so the same file on two branches is cached twice.
     */
    private String buildRepoFileCacheKey(String ownerName, String repoName, String branchName, String fileName) {
        String name = "ghConnector.getFileContent";
        return name + "_" + ownerName + "_" + repoName + "_" + branchName + "_" + fileName;
    }

    @Data
    private class EnhancedCachingSettings {
        private boolean enabled;
        private boolean globalSettingsEnabled;
        private boolean labelsEnabled;
        private boolean repoEnabled;
        private boolean configIssuesEnabled;

        public boolean shouldCacheGlobalSettings() {
            return enabled && globalSettingsEnabled;
        }

        public boolean shouldCacheLabels() {
            return enabled && labelsEnabled;
        }

        public boolean shouldCacheRepo() {
            return enabled && repoEnabled;
        }

        public boolean shouldCacheConfigIssues() {
            return enabled && configIssuesEnabled;
        }
    }


}
