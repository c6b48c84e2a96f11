/*
 * Adapts the SCM service contract to GitHub. Most methods turn owner, repository or branch
 * identifiers into calls on a GhConnector and map the returned DTOs to model objects through
 * DtoMapperHandler. When a call fails they log it and return null, false or an empty result. The
 * constructor reads label names, colours, retry counts and caching switches from ConfigurationMgr.
 * The response caches are assigned only in initializeCache, so it has to have run before any
 * cached lookup. Check runs, issues and pull request summary comments are rendered to markdown and
 * sanitized, then shrunk by ignoring alerts or split by findings until each body fits 65034 UTF-8
 * bytes; check-run conclusions are then recomputed from repository, release-branch and SAST
 * settings. Installation tokens are minted through the connector and can be held in a token cache
 * keyed by installation and app.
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
import com.valsanor.bolt.service.token.ScmTokenCache;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.utils.Pair;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;
import com.valsanor.bolt.gh.connector.dto.GhInstallationAccessToken;
import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;
import com.valsanor.bolt.gh.connector.dto.GhRateLimitsDto;
import com.valsanor.bolt.gh.connector.dto.GhRefDto;
import com.valsanor.bolt.gh.connector.impl.GhConnectorImpl;
import com.valsanor.bolt.gh.service.body.GhMarkdownFactoryImpl;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.gh.GhRepositorySettings;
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
import com.google.common.annotations.VisibleForTesting;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunSearchDto;
import com.valsanor.bolt.gh.connector.dto.GhCustomPropertyDto;
import com.valsanor.bolt.gh.connector.dto.GhSarifUploadResponseDto;
import com.valsanor.bolt.gh.connector.dto.request.GhSarifUploadRequestDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhCheckRunPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhCommentPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhCreateBranchPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhCustomPropertiesPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhCustomPropertyValuesPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhInstallationPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhInstallationRepositoriesPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhIssueCommentPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhIssuesPayloadDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhOrganizationPayloadDto;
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
import com.valsanor.bolt.model.gh.CreateBranchPayload;
import com.valsanor.bolt.model.gh.CustomPropertiesPayload;
import com.valsanor.bolt.model.gh.CustomPropertyValuesPayload;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.OrganizationPayload;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.ReleasePayload;
import com.valsanor.bolt.model.gh.RepositoryCustomProperties;
import com.valsanor.bolt.model.gh.RepositoryPayload;
import com.valsanor.bolt.model.gh.WebHookPayload;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.SarifUploadResult;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.common.utils.ChecksumCalculator;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitFileDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitInfoDto;
import com.valsanor.bolt.gh.connector.dto.GhCompareResultDto;
import com.valsanor.bolt.gh.connector.dto.GhEmailDto;
import com.valsanor.bolt.gh.connector.dto.GhFileContentsDto;
import com.valsanor.bolt.gh.connector.dto.GhFileDto;
import com.valsanor.bolt.gh.connector.dto.GhSearchFileDto;
import com.valsanor.bolt.gh.connector.dto.GhSearchFilesDto;
import com.valsanor.bolt.gh.connector.dto.GhTreeDto;
import com.valsanor.bolt.gh.connector.dto.GhTreeItemDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhDeleteFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateFileDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.common.utils.DateTimeUtils;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import com.valsanor.bolt.gh.connector.GhRenameLabelDTO;
import com.valsanor.bolt.gh.connector.dto.GhContributionWeek;
import com.valsanor.bolt.gh.connector.dto.GhContributorDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelsDto;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.gh.connector.dto.GhErrorDto;
import com.valsanor.bolt.gh.connector.dto.GhErrorsDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoriesDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateIssueDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateIssueDto;
import com.valsanor.bolt.gh.connector.util.GhMarkdownSanitizer;
import com.valsanor.bolt.markdown.issue.IssueModelFactory;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scm.ConfigRepoSearchResult;
import com.valsanor.bolt.model.settings.error.FailedToGetSettingsFileError;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.common.markdown.Markdown;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import com.valsanor.bolt.gh.connector.dto.GhAppDto;
import com.valsanor.bolt.gh.connector.dto.GhBranchProtectionDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueSearchDto;
import com.valsanor.bolt.gh.connector.dto.GhPullRequestDto;
import com.valsanor.bolt.gh.connector.dto.GhRequiredStatusChecksDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateBranchProtectionDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestDto;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.gh.Webhook;
import com.valsanor.bolt.model.ws.Alert;
import java.util.Collections;
import com.valsanor.bolt.gh.connector.dto.GhCommentDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateIssueCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestCommentDto;
import com.valsanor.bolt.gh.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastPullRequestCommentMarkdown;
import com.valsanor.bolt.markdown.checkrun.CheckRunModelFactory;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.sast.SastFinding;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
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
 * Fields used here but not declared in this class, such as logger, keyVault, jsonSerializer,
 * markdownFactory, configurationRepoName, configurationAccountName, boltEnvType, getFileRetries
 * and maxCommitsToSearch, come from ScmService. The ScmWebhookService side is the payload parsing,
 * event lookup and signature check near the top of the class.
 */
public class GhServiceImpl extends ScmService implements ScmWebhookService {
    public static final String GHE_SCA_DOC_LINK = "https://docs.vendor.example/bundle/integrations/page/github_enterprise_integration.html#Scan-Settings-(scanSettings)";
    public static final String GHC_SCA_DOC_LINK = "https://docs.vendor.example/bundle/integrations/page/configure_github_com_for_sca.html#Scan-Settings-(scanSettings)";

    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Configuration key of the shared webhook secret. isPayloadAuthenticated reads the same key as
     * a literal on every call, so a changed secret is seen without a restart.
     */
    private static final String GITHUB_WEBHOOK_SECRET = "github.webhook.secret";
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
     * Byte ceiling for rendered check-run, issue and comment bodies. The methods below compare
     * against the same literal 65034, counted in UTF-8 bytes rather than characters, so text with
     * multibyte characters reaches it sooner than its length suggests.
     */
    public static final int CHECK_RUN_MAX_LENGTH = 65034;
    /**
     * Same text that prepareCheckRunData puts in place when ignoring alerts still cannot bring a
     * check-run summary under the byte ceiling.
     */
    static final String CHECK_RUN_FALLBACK_SUMMARY = "The full scan results could not be displayed in GitHub. To view the results, navigate to the Mend Application.";
    /**
     * 1024 * 1024 = 1,048,576, the same cap that fewestAlertsToIgnoreThatFit writes as 1 << 20
     * when it doubles the number of ignored alerts.
     */
    static final int MAX_ALERTS_TO_IGNORE = 1024 * 1024;
    private static final int ISSUE_MAX_LENGTH = 65034;
    private static final int COMMENT_MAX_LENGTH = 65034;
    /**
     * Conclusion strings in the form GitHub's check-runs API takes; decideConclusion,
     * decideConclusionSca, checkVulnerabilities and decideConclusionSAST return these same
     * literals.
     */
    public static final String CONCLUSION_LEVEL_FAILURE = "failure";
    private static final String CONCLUSION_LEVEL_SUCCESS = "success";
    private static final String CONCLUSION_LEVEL_NEUTRAL = "neutral";
    /**
     * Configuration keys for the GitHub App id and for the secret name passed as secretName to
     * app-level connector calls; the on-premise paths read both each time they need them.
     */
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
    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT_NEW = "Mend: dependency security vulnerability";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_VULNERABILITY_ISSUE_DEFAULT = "Security vulnerability detected by Mend";
    /**
     * Label colours are six hex digits without a leading '#', the form GitHub's label API takes
     * for a colour.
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
     * Default step for limitMarkdownLength: the step is multiplied by the retry counter, so with 1
     * each regeneration ignores one more alert than the previous one.
     */
    private static final int BOLT_ALERTS_TO_REMOVE_FROM_LONG_ISSUE_DEFAULT = 1;
    /**
     * Default age in hours after which getLastCheckRun treats a queued or in-progress check run as
     * stuck and skips it.
     */
    private static final int LAST_CHECK_RUN_TIMEOUT_IN_HOURS_DEFAULT_VALUE = 24;
    private static final String STATS_API_RETRY_COUNT_KEY = "github.stats.api.retry.count";
    /**
     * Defaults for the contributor statistics retry in getRepositoryContributorIds: up to 6
     * retries sleeping 2 * 2^i seconds, which is 2, 4, 8, 16, 32 and 64 seconds, 126 seconds in
     * total before giving up.
     */
    private static final int STATS_API_RETRY_COUNT_DEFAULT = 6;
    private static final String STATS_API_SLEEP_IN_SECONDS_KEY = "github.stats.api.sleep.in.seconds";
    private static final int STATS_API_SLEEP_IN_SECONDS_DEFAULT = 2;
    private static final String STATS_API_SLEEP_MULTIPLIER_KEY = "github.stats.api.sleep.multiplier";
    private static final int STATS_API_SLEEP_MULTIPLIER_DEFAULT = 2;
    private static final String GITHUB_EVENT_HEADER = "X-GitHub-Event";

    /**
     * Cache defaults, TTLs in seconds: a shared maximum size of 5000 entries, general API
     * responses and 403 file reads 300 (5*60), check-run retry markers 300, rate limits 30, custom
     * properties 86400 (60*60*24, one day).
     */
    private static final String SCM_API_RESPONSE_CACHE_MAX_SIZE_KEY = "bolt.settings.scm.api.cache.size";
    private static final int SCM_API_RESPONSE_CACHE_MAX_SIZE_DEFAULT_VALUE = 5000;

    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.time.to.live.in.seconds";
    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_TTL_IN_SECONDS";
    private static final int SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 300;

    private static final String SCM_API_RESPONSE_CACHE_403_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.403.time.to.live.in.seconds";
    private static final String SCM_API_RESPONSE_CACHE_403_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_403_TTL_IN_SECONDS";
    private static final int SCM_API_RESPONSE_CACHE_403_TIME_TO_LIVE_DEFAULT_VALUE = 300;

    private static final String SCM_CHECK_RUN_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.checkrun.retry.cache.time.to.live.in.seconds";
    private static final String SCM_CHECK_RUN_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_CHECKRUN_RETRY_CACHING_TTL_IN_SECONDS";
    private static final int SCM_CHECK_RUN_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 300;
    private static final String SCM_RATE_LIMIT_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.rate.limit.cache.time.to.live.in.seconds";
    private static final String SCM_RATE_LIMIT_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_RATE_LIMIT_CACHING_TTL_IN_SECONDS";
    private static final int SCM_RATE_LIMIT_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 30;
    private static final String REPO_CUSTOM_PROPERTIES_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.custom.properties.cache.time.to.live.in.seconds";
    private static final String REPO_CUSTOM_PROPERTIES_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_REPO_CUSTOM_PROPERTIES_CACHING_TTL_IN_SECONDS";
    private static final int REPO_CUSTOM_PROPERTIES_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 86400;
    /**
     * Master switch for enhanced caching, off by default. The per-area switches below default to
     * on, but EnhancedCachingSettings lets an area cache only when this master switch is also on.
     */
    private static final String ENHANCED_CACHING_KEY = "bolt.settings.enhanced.caching";
    private static final String ENHANCED_CACHING_ENV_VAR_NAME = "MEND_ENHANCED_CACHING";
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

    /**
     * When off, which is the default, findConfigurationRepo on GitHub.com stops after the owner's
     * own account instead of searching the configuration account, provided that account carries
     * the built-in name literal.
     */
    private static final String ALLOW_GLOBAL_CONFIG_IN_GHC_KEY = "mend.allow.global.config.in.ghc";
    private static final String ALLOW_GLOBAL_CONFIG_IN_GHC_ENV_VAR_NAME = "MEND_ALLOW_GLOBAL_CONFIG_IN_GHC";
    private static final boolean ALLOW_GLOBAL_CONFIG_IN_GHC_DEFAULT_VALUE = false;

    /**
     * Fallback thresholds decideConclusionSca uses when only one of the CVSS and severity minimums
     * is configured.
     */
    private static final String DEFAULT_CVSS_SCORE = "0.0";
    private static final String DEFAULT_SEVERITY = "Low";
    /**
     * Query parameters per issue type for the list-issues call: all states, all issues, 100 per
     * page and one label. They are static and filled only while null, so the new label names of
     * the first constructed instance apply to every later instance too.
     */
    private static Map<String, String> sastVulnerabilityIssuesFilterParams = null;
    private static Map<String, String> vulnerabilityIssuesFilterParams = null;
    private static Map<String, String> licenseIssuesFilterParams = null;
    private static Map<String, String> iacIssuesFilterParams = null;
    private static Map<String, String> configErrorIssuesFilterParams = null;
    private int statsApiRetryCount;
    private int statsApiSleepInSeconds;
    private int statsApiSleepMultiplier;
    /**
     * Every GitHub HTTP call in this class goes through this connector, created once in the
     * constructor.
     */
    private GhConnector ghConnector;
    /**
     * Each label kind has an old name, used to find issues labelled before a rename, a new name,
     * used when creating labels and in the filter maps, plus a colour and a description.
     */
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
     * Overwritten on each isPayloadAuthenticated call with the secret read from configuration.
     */
    private String payloadSecret;
    private ConfigurationMgr config;
    /**
     * Repository configuration templates loaded once in the constructor;
     * getDefaultRepoConfigurationFile picks one by user status and entitlement.
     */
    private String defaultConfigFile;
    private String defaultFreeConfigFile;
    /**
     * Operator-supplied default configuration, kept only if it deserializes into
     * GhRepositorySettings; otherwise null, and getDefaultRepoConfigurationFile passes over it.
     */
    private String userConfigFile;
    private String scaOnlyConfigFile;
    private String sastOnlyConfigFile;
    private String scaAndSastConfigFile;
    private String coreConfigFile;
    /**
     * Holds minted installation tokens under installationId:appId keys.
     * getCachedInstallationAccessToken reads through it, and removeInstallation and
     * suspendInstallation evict every key with the installation's prefix. How the four durations
     * and the count are applied is up to ScmTokenCache.
     */
    private final ScmTokenCache installationTokenCache = new ScmTokenCache(Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(10), Duration.ofSeconds(30), 5);
    private int numberOfAlertsToRemoveFromLongIssue;
    private int lastCheckRunTimeoutInHours;
    /**
     * Built once in the constructor; every cache-or-fetch helper asks it whether its area is
     * cached.
     */
    private EnhancedCachingSettings enhancedCachingSettings;
    /**
     * These caches are assigned in initializeCache, not in the constructor, and stay null until it
     * has run.
     */
    private Cache<GhRepositoryDto> repoCache;
    private Cache<GhIssueDto[]> issuesCache;
    private Cache<String> checkRunCache;
    private Cache<RateLimit> rateLimitCache;
    /**
     * TTL in seconds for a cached 403 file read, passed to put explicitly in getFileContent so
     * forbidden reads can expire on their own schedule.
     */
    private int enhancedCaching403Ttl;
    private boolean allowGlobalConfigInGhc;
    private Cache<CustomProperty> repoCustomPropetiesCache;






    /**
     * Reads label names, caching switches, retry settings and the configuration templates once.
     * Later configuration changes reach only the values other methods reread per call, such as the
     * webhook secret and the app id.
     */
    public GhServiceImpl(IocContainer ioc) {
        super(ioc, new GhMarkdownFactoryImpl(), GhRepositorySettings.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(GhServiceImpl.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.keyVault = ioc.get(KeyVault.class);

        this.vulnerabilityLabelName = config.getString("github.label.name.ws.issue", "Mend: dependency security vulnerability");
        this.vulnerabilityLabelNewName = config.getString("github.label.name.ws.issue.new", "Mend: dependency security vulnerability");
        this.vulnerabilityLabelDescription = config.getString("github.label.description.ws.issue", "Security vulnerability detected by Mend");
        this.vulnerabilityLabelColor = config.getString("github.label.color.ws.issue", "d1260f");

        this.licenseViolationLabelName = config.getString("github.label.name.ws.license.issue", "Mend: license policy violation");
        this.licenseViolationLabelNewName = config.getString("github.label.name.ws.license.issue.new", "Mend: license policy violation");
        this.licenseViolationLabelDescription = config.getString("github.label.description.ws.license.issue", "License policy violation detected by Mend");
        this.licenseViolationLabelColor = config.getString("github.label.color.ws.license.issue", "ff8c00");

        // Alerts dropped per regeneration step in limitMarkdownLength, and the hour limit
        // getLastCheckRun uses to spot stuck check runs.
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
        // Each switch is looked up by key with a default; the third argument names the environment
        // variable for the same setting. The four area switches matter only when the master switch
        // read first is true.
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

        // Created after all label settings are read, and before the filter maps are built.
        this.ghConnector = new GhConnectorImpl(ioc);

        // Each map is keyed by GitHub's list-issues query parameters. getIssueHelper copies a map
        // before adding a repository label, so these shared maps keep exactly the one type label.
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

        // Bundled configuration templates, one per entitlement combination plus a generic and a
        // free-tier default.
        this.defaultConfigFile = getDefaultConfigurationFile("gh.lorlerix");
        this.defaultFreeConfigFile = getDefaultConfigurationFile("gh_free.lorlerix");
        this.userConfigFile = getUserConfigFile();
        this.scaOnlyConfigFile = getDefaultConfigurationFile("gh_sca.lorlerix");
        this.sastOnlyConfigFile = getDefaultConfigurationFile("gh_sast.lorlerix");
        this.scaAndSastConfigFile = getDefaultConfigurationFile("gh_sca-sast.lorlerix");
        this.coreConfigFile = getDefaultConfigurationFile("gh_core.lorlerix");

        // Optional owner/repo@branch to inherit settings from, read from a key or environment
        // variable. Blank disables it; validateOverriddenSettingsInheritance checks the value
        // against GitHub.
        this.overrideSettingsInheritedFrom = config.getString("mend.override.settings.inheritance", null, "MEND_OVERRIDE_SETTINGS_INHERITANCE");
        if (StringUtils.isNotBlankOrWhitespace(overrideSettingsInheritedFrom)) {
            overrideSettingsInheritedFrom = overrideSettingsInheritedFrom.trim();
            if (overrideSettingsInheritedFrom.contains("@"))
                overrideSettingsInheritedFromWithoutBranch = overrideSettingsInheritedFrom.substring(0, overrideSettingsInheritedFrom.indexOf("@") + 1).trim();
            else
                overrideSettingsInheritedFromWithoutBranch = overrideSettingsInheritedFrom.trim();
        }
    }

    /**
     * Creates every in-memory cache with the same maximum size; only the TTLs differ.
     * super.initializeCache runs first so the base class caches exist too. The label and
     * global-settings file caches are declared further down in the class but are assigned here
     * with the others.
     */
    @Override
    public void initializeCache() {
        super.initializeCache();

        CacheFactory cacheFactory = this.ioc.get(CacheFactory.class);
        ConfigurationMgr config = this.ioc.get(ConfigurationMgr.class);
        int cacheMaxSize = config.getInt("bolt.settings.scm.api.cache.size", 5000);
        int timeToLive = config.getInt("bolt.settings.scm.api.cache.time.to.live.in.seconds", 5*60, "MEND_ENHANCED_CACHING_TTL_IN_SECONDS");
        this.enhancedCaching403Ttl = config.getInt("bolt.settings.scm.api.cache.403.time.to.live.in.seconds", 5*60, "MEND_ENHANCED_CACHING_403_TTL_IN_SECONDS");
        this.repoCache = cacheFactory.createCache(CacheType.IN_MEMORY, GhRepositoryDto.class, cacheMaxSize, timeToLive);
        this.labelCache = cacheFactory.createCache(CacheType.IN_MEMORY, GhLabelDto.class, cacheMaxSize, timeToLive);
        this.issuesCache = cacheFactory.createCache(CacheType.IN_MEMORY, GhIssueDto[].class, cacheMaxSize, timeToLive);
        // Stores Pair<Boolean, String> results of getFileContent, keyed by owner, repository,
        // branch and path. The cache is created from the raw Pair class, so its entries are
        // untyped pairs.
        this.globalSettingsFileContentsCache = cacheFactory.createCache(CacheType.IN_MEMORY, Pair.class, cacheMaxSize, timeToLive);
        int checkRunCacheTimeToLive =  config.getInt("bolt.settings.scm.checkrun.retry.cache.time.to.live.in.seconds", 5*60, "MEND_CHECKRUN_RETRY_CACHING_TTL_IN_SECONDS");
        this.checkRunCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, cacheMaxSize, checkRunCacheTimeToLive);
        int rateLimitCacheTimeToLive = config.getInt("bolt.settings.scm.rate.limit.cache.time.to.live.in.seconds", 30, "MEND_RATE_LIMIT_CACHING_TTL_IN_SECONDS");
        this.rateLimitCache = cacheFactory.createCache(CacheType.IN_MEMORY, RateLimit.class, cacheMaxSize, rateLimitCacheTimeToLive);
        int customPropertiesCacheTimeToLive =  config.getInt("bolt.settings.scm.custom.properties.cache.time.to.live.in.seconds", 60*60*24, "MEND_REPO_CUSTOM_PROPERTIES_CACHING_TTL_IN_SECONDS");
        this.repoCustomPropetiesCache = cacheFactory.createCache(CacheType.IN_MEMORY, CustomProperty.class, cacheMaxSize, customPropertiesCacheTimeToLive);
    }


    /**
     * Drops the cached repository DTO when either area that getRepository may cache under is on.
     * This matches shouldCacheRepo, which caches the configuration repository under the
     * global-settings switch and any repository under the repo switch.
     */
    @Override
    public void clearRepoCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
        if (enhancedCachingSettings.shouldCacheGlobalSettings() || enhancedCachingSettings.shouldCacheRepo()) {
            String cacheKey = buildRepoCacheKey(repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName());
            this.repoCache.remove(logContext, cacheKey);
        }
    }

    /**
     * Only the new-label config-error query is cached by getConfigErrorIssues, so that one key is
     * all there is to clear.
     */
    @Override
    public void clearConfigIssuesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
        if (enhancedCachingSettings.shouldCacheConfigIssues()) {
            String cacheKey = buildConfigIssueCacheKey(repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName());
            this.issuesCache.remove(logContext, cacheKey);
        }
    }

    /**
     * The key has to match getFileContent's key: the same owner, repository, branch and path
     * strings as passed there, or nothing is removed.
     */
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
     * Returns null when no override is configured or when the owner/repo@branch target passes
     * every check; otherwise it logs and returns the first failure message. The checks run in
     * order: format, app installation on the repository, token minting, then the branch ref. Each
     * check needs the one before it to have passed.
     */
    @Override
    public String validateOverriddenSettingsInheritance(LogContext logContext, String appId, String secretName) {
        if (StringUtils.isBlankOrWhitespace(overrideSettingsInheritedFrom))
            return null;
        if (!overrideSettingsInheritedFrom.contains("/") || !overrideSettingsInheritedFrom.contains("@")) {
            String errorMessage = "Invalid override settings inheritance format. Expected format: <owner>/<repo>@<branch>. " +
                    "Value provided: " + overrideSettingsInheritedFrom;
            logger.warn(logContext, errorMessage);
            return errorMessage;
        }
        // Only the override path is parsed here; the two leading arguments are null.
        ScmRepoBranchIdentifiers configRepo = getConfigRepoFromPath(null, null, overrideSettingsInheritedFrom);
        Pair<Boolean, GhInstallationDto> result = this.ghConnector.getRepoInstallation(logContext, appId, secretName,
                configRepo.getOwnerName(), configRepo.getRepoName());
        // An installation counts only when the call reports success and returns a positive id; any
        // other result ends the check with a message naming the app id.
        if (result == null || !result.getKey() || result.getValue() == null || result.getValue().getId() == null || result.getValue().getId() <= 0L) {
            String errorMessage = "Repository " + overrideSettingsInheritedFrom + " does not exist or is not installed for the GitHub App with ID: "
                    + appId + ". Please check the repository name and installation status.";
            logger.warn(logContext, errorMessage);
            return errorMessage;
        }

        // Mints a fresh token instead of going through installationTokenCache, because the check
        // is about whether minting works at all.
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
        // The returned ref must end with /heads/<branch>, so only a ref for exactly that branch
        // passes the check.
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
     * Rate-limit validation is offered only on-premise; other environment types report false.
     */
    @Override
    public boolean supportsRateLimitValidation() {
        return getEnvironmentType() == EnvironmentType.ON_PREMISE;
    }

    /**
     * Caches per installation id, so callers sharing an installation share one value for the
     * rate-limit TTL (30 seconds by default) even if their tokens differ. A failed fetch or
     * mapping is not cached: the fetch failure returns null and the mapping failure returns the
     * null result of the mapper.
     */
    @Override
    public RateLimit getRateLimit(LogContext logContext, String token, String installationId) {
        String cacheKey = "rate_limit_" + installationId;
        RateLimit rateLimit = rateLimitCache.get(logContext, cacheKey);
        if (rateLimit == null) {
            GhRateLimitsDto dto = ghConnector.getRateLimits(logContext, token);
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








    /**
     * Fetches all custom properties of the repository in one call but caches only the one asked
     * for, keyed by owner, repository and property name. A property the repository lacks is cached
     * as a CustomProperty with a null value, so repeated lookups of an unset property hit the
     * cache for a day by default instead of GitHub. A failed fetch returns null and caches
     * nothing.
     */
    @Override
    public CustomProperty getRepoCustomProperty(LogContext logContext, String token, ScmRepoIdentifiers repoIdentifiers, String propertyName) {
        String owner = repoIdentifiers.getOwnerName(), repo = repoIdentifiers.getRepoName();
        String cacheKey = getCustomPropCacheKey(repoIdentifiers, propertyName);
        CustomProperty customProperty = repoCustomPropetiesCache.get(logContext, cacheKey);

        if (customProperty == null) {
            List<GhCustomPropertyDto> dto = this.ghConnector.getRepositoryCustomProperties(logContext, token, owner, repo);
            if (dto == null) {
                logger.warn(logContext, "Failed to get repo custom properties");
                return null;
            }
            RepositoryCustomProperties repositoryCustomProperties = DtoMapperHandler.getModel(dto, RepositoryCustomProperties.class);
            if (repositoryCustomProperties != null && repositoryCustomProperties.getCustomProperties() != null) {
                // The first property with the exact requested name wins; without one, a
                // null-valued placeholder is cached so the miss itself is remembered.
                customProperty = repositoryCustomProperties.getCustomProperties().stream().filter(p -> p.getName().equals(propertyName)).findFirst().orElse(new CustomProperty(propertyName, null));
                repoCustomPropetiesCache.put(logContext, cacheKey, customProperty);
            } else {
                logger.warn(logContext, "Failed to map GH repo custom properties dto to model");
            }
        }

        return customProperty;
    }

    /**
     * Example: owner o, repository r and property p give custom_prop_o_r_p. The setter and the
     * clear method below rebuild the same key from the same parts.
     */
    @VisibleForTesting
    String getCustomPropCacheKey(ScmRepoIdentifiers scmRepoIdentifiers, String propertyName) {
        String cacheKey = "custom_prop_" +
                scmRepoIdentifiers.getOwnerName() + "_" +
                scmRepoIdentifiers.getRepoName() + "_" +
                propertyName;
        return cacheKey;
    }

    /**
     * Writes a value straight into the cache, so the next getRepoCustomProperty returns it without
     * calling GitHub. A null value is stored the same way an unset property is.
     */
    @Override
    public void setRepoCustomPropertiesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers, String propertyName, String propertyValue) {
        String cacheKey = getCustomPropCacheKey(repoIdentifiers, propertyName);
        repoCustomPropetiesCache.put(logContext, cacheKey, new CustomProperty(propertyName, propertyValue));
    }

    @Override
    public void clearRepoCustomPropertiesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers, String propertyName) {
        String cacheKey = getCustomPropCacheKey(repoIdentifiers, propertyName);
        repoCustomPropetiesCache.remove(logContext, cacheKey);
    }

    /**
     * Deserializes the raw webhook body into the GitHub DTO that corresponds to the requested
     * model class, then maps that DTO to the model. A class missing from the chain leaves obj
     * null, and that null is what the mapper receives.
     */
    @Override
    public <T extends Model> T getPayload(LogContext logContext, String payload, Class<T> sClass) {
        Object obj = null;
        if (sClass.equals(PushPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhPushPayloadDto.class);
        } else if (sClass.equals(ModifyRepoInstallPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhInstallationRepositoriesPayloadDto.class);
        } else if (sClass.equals(InstallationPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhInstallationPayloadDto.class);
        } else if (sClass.equals(OrganizationPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhOrganizationPayloadDto.class);
        } else if (sClass.equals(WebHookPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhWebHookPayloadDto.class);
        } else if (sClass.equals(PullRequestPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhPullRequestPayloadDto.class);
        } else if (sClass.equals(IssuesPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhIssuesPayloadDto.class);
        } else if (sClass.equals(RepositoryPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhRepositoryPayloadDto.class);
        } else if (sClass.equals(CheckRunPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhCheckRunPayloadDto.class);
        } else if (sClass.equals(CommentPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhCommentPayloadDto.class);
        } else if (sClass.equals(IssueCommentPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhIssueCommentPayloadDto.class);
        } else if (sClass.equals(CreateBranchPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhCreateBranchPayloadDto.class);
        } else if (sClass.equals(CustomPropertyValuesPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhCustomPropertyValuesPayloadDto.class);
        } else if (sClass.equals(CustomPropertiesPayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhCustomPropertiesPayloadDto.class);
        } else if (sClass.equals(ReleasePayload.class)) {
            obj = jsonSerializer.deserialize(payload, GhReleasePayloadDto.class);
        }
        T requestDto = DtoMapperHandler.getModel(obj, sClass);
        return requestDto;
    }

    /**
     * Reverse of getPayload. The mapper's result has to be a GhWebHookPayloadDto, or the cast
     * throws ClassCastException.
     */
    @Override
    public <T extends Model> String getPayloadAsString(LogContext logContext, T model) {
        GhWebHookPayloadDto payloadDto = (GhWebHookPayloadDto) DtoMapperHandler.getGhModel(model);
        String payload = jsonSerializer.serialize(payloadDto);
        return payload;
    }

    /**
     * GitHub payloads are not mapped to an environment id here; the result is null for every
     * payload.
     */
    @Override
    public String getWsEnvIdByPayload(ScmLogContext logContext, String payload) {
        return null;
    }

    /**
     * The event type comes only from the X-GitHub-Event header; the body is not read.
     */
    @Override
    public List<String> getScmPayloadEvent(Map<String, List<String>> requestHeaders, String payload) {
        return requestHeaders.get("X-GitHub-Event");
    }

    /**
     * Compares an HMAC of the raw body, computed with the configured secret, with the hex value
     * after '=' in the X-Hub-Signature header. The second element of the returned pair is null on
     * every path.
     */
    @Override
    public Pair<Boolean, String> isPayloadAuthenticated(ScmLogContext logContext, String payload, Map<String, List<String>> headers) {
        boolean isPayloadAuthenticated = false;
        // first validate if GH secret exists
        payloadSecret = config.getString("github.webhook.secret");
        if (StringUtils.isNotBlank(payloadSecret) && !"NONE".equals(payloadSecret)) {
            // fetch x-hub-signature header
            List<String> signatureHeader = headers.get("X-Hub-Signature");
            if (signatureHeader != null && !signatureHeader.isEmpty() && StringUtils.isNotBlank(signatureHeader.get(0))) {
                String signature = signatureHeader.get(0);
                try {
                    // The algorithm prefix of the header is discarded by getHmacFromHeaderMsg, so
                    // only the hex digest is compared with the value calculateRFC2104HMAC
                    // produces.
                    String calculatedHmac = ChecksumCalculator.calculateRFC2104HMAC(payload, payloadSecret);
                    String hmac = getHmacFromHeaderMsg(signature);
                    // Both hex strings are lowercased first so letter case in the digest does not
                    // matter. MessageDigest.isEqual then compares the bytes without stopping at
                    // the first difference.
                    isPayloadAuthenticated = calculatedHmac != null && hmac != null
                            && MessageDigest.isEqual(
                                    calculatedHmac.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                                    hmac.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    logger.warn(logContext, "Unable to calculate Hmac for GH payload " + e.getMessage());
                }
            } else {
                // A missing, empty or blank signature header leaves the result false.
                logger.error(logContext, "Unable to extract the signature header");
            }

        } else {
            logger.warn(logContext, "No payload secret was retrieved from the configuration, payload skipped");
            isPayloadAuthenticated = true;
        }
        return new Pair<>(isPayloadAuthenticated, null);
    }

    @Override
    public String getJwtIssuer(LogContext logContext, String jwt, String secret) {
        return null;
    }

    @Override
    public String getOauthToken(LogContext logContext, String clientId, String clientSecret, String code) {
        return ghConnector.getOauthToken(logContext, clientId, clientSecret, code);
    }

    /**
     * Mints a new token on every call, bypassing installationTokenCache; a failed mint yields
     * null.
     */
    @Override
    public String getInstallationAccessToken(LogContext logContext, String installationId, String ghAppId, String secretName) {
        ScmTokenCache.Token minted = mintInstallationToken(logContext, installationId, ghAppId, secretName);
        return minted == null ? null : minted.value();
    }

    /**
     * Returns the cached token for this installation and app while ScmTokenCache still holds it,
     * otherwise mints through mintInstallationToken; the supplier's null means no usable token.
     */
    @Override
    public String getCachedInstallationAccessToken(LogContext logContext, String installationId, String ghAppId, String secretName) {
        String cacheKey = installationTokenCacheKey(installationId, ghAppId);
        return installationTokenCache.getOrMint(cacheKey,
                () -> mintInstallationToken(logContext, installationId, ghAppId, secretName));
    }

    /**
     * Fetch one fresh installation token together with its GitHub expiry.
     *
     * <p>{@code null} means "no usable token".</p>
     */
    private ScmTokenCache.Token mintInstallationToken(LogContext logContext, String installationId, String ghAppId, String secretName) {
        // The token and its expires_at come from the same response, so the cached expiry belongs
        // to that token.
        GhInstallationAccessToken minted = ghConnector.getInstallationAccessToken(logContext, installationId, ghAppId, secretName);
        if (minted == null) {
            return null;
        }
        return new ScmTokenCache.Token(minted.getToken(), parseExpiry(minted.getExpires_at()));
    }

    /**
     * Parse a GitHub {@code expires_at} into an absolute epoch-millis expiry.
     *
     * <p>If it cannot be parsed, {@code 0} is returned.</p>
     */
    private long parseExpiry(String expiresAt) {
        try {
            return Instant.parse(expiresAt).toEpochMilli();
        } catch (RuntimeException ex) {
            logger.warn("GitHub returned an installation token with an unusable expires_at; it will be held only briefly");
            return 0L;
        }
    }

    /** {@code <installationId>:<ghAppId>} - colon-delimited so invalidation can prefix-match. */
    private static String installationTokenCacheKey(String installationId, String ghAppId) {
        // Example: installation 42 with app 7 gives 42:7. Evicting the prefix 42: removes it
        // without touching 420:7, which is why the separator is part of the prefix.
        return installationId + ":" + ghAppId;
    }

    /**
     * Drop every cached token for an installation.
     *
     * <p>Removes all {@code <installationId>:*} entries, so every app sharing the installation is
     * cleared in one call.</p>
     */
    private void evictInstallationTokens(String installationId) {
        installationTokenCache.evictByPrefix(installationId + ":");
    }

    /**
     * Passes no extra data, so prepareCheckRunData runs with data null: nothing is trimmed and an
     * empty branch name goes into the conclusion rules.
     */
    @Override
    public CheckRun createCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId) {
        // run a queued check run by default
        return createCheckRun(logContext, token, scmRepoIdentifiers, repoSettings, commitId, VulnerabilityCheckRunType.QUEUED, null);
    }

    /**
     * Returns an empty CheckRun when check runs are disabled for this type, and the mapped run on
     * success. Null means the commit id was blank, GitHub returned nothing or an exception was
     * caught. The whole request body is built by prepareCheckRunData.
     */
    @Override
    public CheckRun createCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, CheckRunMarkdownType checkRunType, CheckRunExtraData extraData) {
        if (isCheckRunDisabled(checkRunType, repoSettings)) {
            logger.info(logContext, "Check runs are disabled. Skipping check run creation.");
            return new CheckRun();
        }
        logger.info(logContext, "Creating queued check run for ahead commit. Type: "
                + checkRunType.getClass().getSimpleName() + "." + checkRunType.toString());
        CheckRun checkRun = null;
        GhCheckRunDto checkRunDto;
        try {
            if (StringUtils.isBlank(commitId)) {
                logger.error(logContext, "Unable to create a check run without a head commit for");
                return null;
            }
            checkRunDto = new GhCheckRunDto();
            String owner = scmRepoIdentifiers.getOwnerName();
            String repository = scmRepoIdentifiers.getRepoName();
            // prepareCheckRunData writes the title and summary into getOutput(), so a new
            // GhCheckRunDto must already carry an output object; otherwise the
            // NullPointerException ends here in the catch below.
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

    /**
     * The SARIF must arrive gzipped and Base64-encoded, the form GitHub's code-scanning upload
     * takes. The result counts as accepted only when the response carries a non-blank SARIF id;
     * otherwise it holds the HTTP status and the error body. Null means no HTTP response came back
     * or an exception was caught.
     */
    @Override
    public SarifUploadResult uploadCodeScanningSarif(LogContext logContext, String scmToken,
                                                    ScmRepoIdentifiers scmRepoIdentifiers, String commitSha, String ref,
                                                    String gzippedBase64Sarif) {
        try {
            GhSarifUploadRequestDto request =
                    new GhSarifUploadRequestDto(commitSha, ref, gzippedBase64Sarif);
            Pair<HttpResponse, GhSarifUploadResponseDto> responsePair =
                    ghConnector.uploadCodeScanningSarif(logContext, scmToken,
                            scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), request);
            if (responsePair == null || responsePair.getKey() == null) {
                logger.error(logContext, "Failed to upload code scanning SARIF - empty response");
                return null;
            }
            HttpResponse httpResponse = responsePair.getKey();
            SarifUploadResult result = new SarifUploadResult();
            result.setStatusCode(httpResponse.getResponseCode());
            if (responsePair.getValue() != null
                    && StringUtils.isNotBlank(responsePair.getValue().getId())) {
                result.setAccepted(true);
                result.setSarifId(responsePair.getValue().getId());
            } else {
                result.setErrorMessage(httpResponse.getErrorBody());
            }
            return result;
        } catch (Exception e) {
            logger.error(logContext, "Unable to upload code scanning SARIF, due to an unexpected error", e);
            return null;
        }
    }

    /**
     * Without a check-run id the run is found by name on the commit; with one it is fetched
     * directly. Null is returned when nothing is found or anything throws.
     */
    @Override
    public CheckRun getCheckRun(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunId) {
        CheckRun checkRun = null;
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        try {
            // Without a check run id, look the check run up by its name
            if (checkRunId == null) {
                // The check-run name depends on the naming setting; getLastCheckRun uses the same
                // two names.
                String appCheckRunName = repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check";
                checkRun = getCheckRunByName(ctx, token, scmRepoIdentifiers, repoSettings, commitId, appCheckRunName);
                // Use check run id
            } else if (StringUtils.isNotBlanks(checkRunId, owner, repoName)) {
                GhCheckRunDto checkRunDto;
                checkRunDto = ghConnector.getSingleCheckRun(ctx, token, owner, repoName, checkRunId);
                if (checkRunDto != null) {
                    checkRun = DtoMapperHandler.getModel(checkRunDto, CheckRun.class);
                } else {
                    logger.error(ctx, "Unable to get check run , can't extract the existing check run");
                }
            } else {
                logger.info(ctx, "Missing check run id " + checkRunId + " or owner " + owner + " or repo " + repoName + " , skipping get");
            }

            logger.info(ctx, "Finished getting check run");
        } catch (Exception e) {
            logger.error(ctx, "Unable to get check run ", e);
        }
        return checkRun;
    }

    /**
     * The connector is asked for runs filtered by name, but each result is still compared by exact
     * equality. The first exact match is returned; null when none matches or the call fails.
     */
    @Override
    public CheckRun getCheckRunByName(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunName) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        GhCheckRunSearchDto commitCheckRuns = ghConnector.getCommitCheckRuns(ctx, token, owner, repoName, commitId, checkRunName);

        if (commitCheckRuns != null && commitCheckRuns.getCheck_runs() != null) {
            for (GhCheckRunDto commitCheckRun : commitCheckRuns.getCheck_runs()) {
                String commitCheckRunName = commitCheckRun.getName();
                if (checkRunName.equals(commitCheckRunName)) {
                    // the check run name matches - map the dto and return the check run
                    return DtoMapperHandler.getModel(commitCheckRun, CheckRun.class);
                }
            }
        }
        return null;
    }

    /**
     * Overloads pass null for the pull request id and the base-branch commit, which turns those
     * stop conditions off.
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress) {
        return this.getLastCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, includeInProgress, null);
    }

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId) {
        return this.getLastCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, includeInProgress, pullRequestId, null);
    }








    /**
     * Holds only reads from the configuration repository; see shouldCacheGlobalSettings.
     */
    private Cache<Pair> globalSettingsFileContentsCache;

    /**
     * Walks history backwards from commitId, page by page, looking for the newest ancestor with a
     * usable security check run; the starting commit itself is never checked. A run is usable when
     * completed with a conclusion other than neutral or, with includeInProgress, when queued or in
     * progress and started within the timeout. The walk ends with null at baseBranchCommit, after
     * the pull request's first commit, after maxCommitsToSearch listed commits, or when a page
     * brings nothing new.
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
        RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId,
        String baseBranchCommit) {
        String oldestCommitId = null;
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // For a pull request, its first commit (one is requested) bounds the walk: that commit is
        // still checked, and the walk ends right after it.
        if (StringUtils.isNotBlankOrWhitespace(pullRequestId)) {
            List<GhCommitInfoDto> pullRequestFirstCommit = ghConnector.getPullRequestCommits(logContext, scmToken,
                owner, repoName, pullRequestId, 1);
            if (pullRequestFirstCommit != null && !pullRequestFirstCommit.isEmpty()) {
                oldestCommitId = pullRequestFirstCommit.get(0).getSha();
            }
        }
        int commitsSearched = 0;
        String lastCommit = commitId;

        // Cut-off instant: now minus lastCheckRunTimeoutInHours (24 by default). A run started at
        // or before it counts as stuck.
        Date yesterday = DateTimeUtils.subtractHoursFromCurrentDate(lastCheckRunTimeoutInHours);
        // commitsSearched counts every listed commit, including the repeated page-start commit, so
        // the limit can be reached a little before that many distinct commits have been checked.
        while (commitsSearched < maxCommitsToSearch) {
            // Each page is requested from lastCommit and is expected to list that commit again,
            // which the loop skips; a page with one commit or none is treated as the end of
            // history.
            List<GhCommitInfoDto> commits = ghConnector.getCommits(logContext, scmToken, owner, repoName, lastCommit);
            if (commits == null || commits.isEmpty() || commits.size() == 1) {
                break;
            }
            for (GhCommitInfoDto commitInfo : commits) {
                commitsSearched++;
                String currentCommitId = commitInfo.getSha();
                // Reaching the base branch's commit means the runs beyond it belong to the base
                // branch, so no run is returned.
                if (currentCommitId.equals(baseBranchCommit)) {
                    return null;
                }
                // The page-start commit was already handled on the previous page, or is the
                // starting commit on the first page. If it is also the pull request's first
                // commit, the walk is over.
                if (currentCommitId.equals(lastCommit)) {
                    if (currentCommitId.equals(oldestCommitId)) {
                        return null;
                    }
                    continue;
                }
                String checkRunName = repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check"
                    : "Mend Security Check";
                GhCheckRunSearchDto commitCheckRuns = ghConnector.getCommitCheckRuns(logContext, scmToken, owner,
                    repoName, currentCommitId, checkRunName);

                if (commitCheckRuns != null && commitCheckRuns.getCheck_runs() != null) {
                    for (GhCheckRunDto commitCheckRun : commitCheckRuns.getCheck_runs()) {
                        if (checkRunName.equals(commitCheckRun.getName())) {
                            String startedAtStr = commitCheckRun.getStarted_at();
                            // Example with the 24-hour default and includeInProgress true: a
                            // queued run started 30 hours ago is skipped as stuck and the walk
                            // moves on to older commits, while one started 2 hours ago is
                            // returned. A started_at that cannot be parsed gives a null date and
                            // the run counts as fresh.
                            Date startedAtDate = DateTimeUtils.parseDate(startedAtStr, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                            if (includeInProgress && ("queued".equals(commitCheckRun.getStatus())
                                || "in_progress".equals(commitCheckRun.getStatus()))) {
                                if (startedAtDate != null && !startedAtDate.after(yesterday)) {
                                    logger.warn(logContext, "Check run stuck in progress - skipping. Check run id: "
                                        + commitCheckRun.getId() + ", commit id: " + currentCommitId + ", started at: "
                                        + startedAtStr);
                                } else {
                                    return DtoMapperHandler.getModel(commitCheckRun, CheckRun.class);
                                }
                            } else if ("completed".equals(commitCheckRun.getStatus())
                                && !"neutral".equals(commitCheckRun.getConclusion())) {
                                // Completed runs with a neutral conclusion are passed over. So are
                                // unfinished runs when includeInProgress is false, and the walk
                                // moves on to older commits.
                                return DtoMapperHandler.getModel(commitCheckRun, CheckRun.class);
                            }
                        }
                    }
                }

                // Moves the page start forward, so the next getCommits call continues from the
                // last commit checked.
                lastCommit = currentCommitId;
                if (currentCommitId.equals(oldestCommitId)) {
                    return null;
                }

            }

        }
        return null;

    }

    /**
     * Fetches the existing run and rewrites its name, output, head SHA, status and conclusion
     * through prepareCheckRunData before sending it back; fields not set there keep their fetched
     * values. Returns an empty CheckRun when disabled. Null means identifiers were missing, the
     * run could not be fetched, the summary came out blank, the update failed or something threw.
     */
    @Override
    public CheckRun updateCheckRun(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers,
        RepositorySettings repoSettings, String commitId, String checkRunId, CheckRunMarkdownType checkRunType,
        CheckRunExtraData data) {

        if (isCheckRunDisabled(checkRunType, repoSettings)) {
            return new CheckRun();
        }

        CheckRun checkRun = null;
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        try {
            logger.info(ctx,
                "Updating check run. Type: " + checkRunType.getClass().getSimpleName() + "." + checkRunType);

            if (StringUtils.isBlanks(checkRunId, owner, repoName)) {
                logger.info(ctx, "Missing check run id " + checkRunId + " or owner " + owner + " or repo " + repoName +
                    " , skipping update");
                return null;
            }

            GhCheckRunDto checkRunDto = ghConnector.getSingleCheckRun(ctx, token, owner, repoName, checkRunId);

            if (checkRunDto != null) {
                prepareCheckRunData(ctx, checkRunDto, token, scmRepoIdentifiers, commitId, checkRunType,
                    data, repoSettings);

                // Both here and in prepareCheckRunData the fetched DTO's output object is
                // dereferenced, so a fetched run has to carry one.
                if (StringUtils.isBlank(checkRunDto.getOutput().getSummary())) {
                    logger.error(ctx,
                        "Unable to update check run to completed status, unable to create required check run markdown");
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
        } catch (Exception e) {
            logger.error(ctx, "Unable to update check run, due to an unexpected error", e);
        }
        return checkRun;
    }


    @Override
    public Commit getLastCommit(LogContext logContext, String scmToken,
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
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

    /**
     * Among the base branches (the repository's default branch when none are given), picks the
     * merge base with commitId whose committer date is latest. It returns that branch's name with
     * a Commit holding the merge base's SHA, URL and the compare's behind_by count. Both pair
     * elements stay null when no compare yields a merge base with a committer date.
     */
    @Override
    public Pair<String, Commit> getCommonCommitWithBaseBranch(LogContext logContext, String scmToken,
        ScmRepoIdentifiers scmRepoIdentifiers, String commitId, Collection<String> baseBranches) {

        Commit commit = null;
        String baseBranchName = null;
        if (baseBranches == null) {
            baseBranches = new HashSet<>();
        }

        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // A caller-supplied empty collection is filled in place with the default branch, so the
        // caller sees that addition; a null argument is replaced by a local set instead.
        if (baseBranches.isEmpty()) {
            Repository repository = getRepository(logContext, scmToken, scmRepoIdentifiers);
            baseBranches.add(repository.getDefaultBranch());
        }
        Date latestDate = null;
        //in order to find the latest common commit with any base branch we need to loop all and compare date
        for (String baseBranch : baseBranches) {
            GhCompareResultDto compareResult = ghConnector.compareRefs(logContext, scmToken, owner, repoName, commitId,
                baseBranch);
            if (compareResult != null && compareResult.getMerge_base_commit() != null
                && compareResult.getMerge_base_commit().getCommit() != null
                && compareResult.getMerge_base_commit().getCommit().getCommitter() != null
                && compareResult.getMerge_base_commit().getCommit().getCommitter().getDate() != null) {
                if (commitId.equals(compareResult.getMerge_base_commit().getSha())) {
                    logger.info(logContext, "Base branch commit is same as commitId: " + commitId);
                }
                Date commitDate = DateTimeUtils.parseDate(
                    compareResult.getMerge_base_commit().getCommit().getCommitter().getDate(),
                    "yyyy-MM-dd'T'HH:mm:ss'Z'");
                // Example: merge bases committed at t=10 on branch a and t=12 on branch b pick b.
                // While latestDate is still null any candidate is taken, even one whose date did
                // not parse; that leaves latestDate null, so the next candidate replaces it.
                if (latestDate == null || (commitDate != null && commitDate.after(latestDate))) {
                    // update values to the first one or to new value
                    commit = new Commit();
                    commit.setBaseBranchName(baseBranch);
                    commit.setId(compareResult.getMerge_base_commit().getSha());
                    commit.setUrl(compareResult.getMerge_base_commit().getCommit().getUrl());
                    commit.setBehindBy(compareResult.getBehind_by());
                    latestDate = commitDate;
                    baseBranchName = baseBranch;
                }
            }
        }
        return new Pair<>(baseBranchName, commit);
    }

    /**
     * The compare status decides: 'behind' or 'identical' counts as the commit being in the
     * branch. Any other status, or a failed compare, gives false.
     */
    @Override
    public boolean doesCommitExistInBranch(LogContext logContext, String scmToken,
        ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branchName) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        GhCompareResultDto compareResult = ghConnector.compareRefs(logContext, scmToken, owner, repoName, branchName,
            commitId);
        if (compareResult == null) {
            return false;
        }
        String compareStatus = compareResult.getStatus();
        return "behind".equals(compareStatus) || "identical".equals(compareStatus);
    }

    /**
     * The commit-info DTO is first converted with GhCommitDto.from so the same Commit mapping as
     * getLastCommit applies.
     */
    @Override
    public Commit getCommit(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
        String commitId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        GhCommitInfoDto commitInfoDto = ghConnector.getCommit(logContext, scmToken, owner, repoName, commitId);
        if (commitInfoDto != null) {
            return DtoMapperHandler.getModel(GhCommitDto.from(commitInfoDto), Commit.class);
        } else {
            logger.error(logContext, "Failed to get commit: " + commitId);
            return null;
        }
    }

    /**
     * Returns an empty list, not null, when the tree cannot be read.
     */
    @Override
    public List<TreeItem> getTreeItems(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
        String treeId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        GhTreeDto tree = ghConnector.getTree(logContext, scmToken, owner, repoName, treeId);
        List<TreeItem> result = new ArrayList<>();
        if (tree != null && tree.getTree() != null) {
            for (GhTreeItemDto item : tree.getTree()) {
                result.add(DtoMapperHandler.getModel(item, TreeItem.class));
            }
        }
        return result;
    }

    /**
     * Builds TreeItems straight from code-search hits, leaving the two fields search does not
     * supply null. A null or zero total_count gives an empty list and an info log.
     */
    @Override
    public List<TreeItem> findFiles(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
        String filename) {
        GhSearchFilesDto files = ghConnector.findFiles(logContext, token, scmRepoIdentifiers.getOwnerName(),
            scmRepoIdentifiers.getRepoName(), filename);
        List<TreeItem> foundFiles = new ArrayList<>();
        if (files != null && files.getTotal_count() != null && files.getTotal_count() > 0) {
            for (GhSearchFileDto item : files.getItems()) {
                TreeItem file = new TreeItem(item.getName(), item.getPath(), null, null, item.getSha(),
                    item.getUrl());
                foundFiles.add(file);
            }
        } else {
            logger.info(logContext, filename + " isn't part of the repository");
        }
        return foundFiles;
    }

    /**
     * GitHub's contents API takes file content Base64-encoded, so the text is encoded from its
     * UTF-8 bytes. Success requires a response whose commit has a SHA.
     */
    @Override
    public boolean createFile(LogContext logContext, String token, FileRequestParams params) {
        String fileContent64Encoded = Base64.getEncoder()
            .encodeToString(params.getContent().getBytes(StandardCharsets.UTF_8));
        GhCreateFileDto request = new GhCreateFileDto(params.getCommitMsg(), fileContent64Encoded);
        request.setBranch(params.getBranch());
        GhFileDto ghFileDto = ghConnector.createFile(logContext, token, params.getOwner(), params.getRepository(),
            params.getPath(), request);
        return ghFileDto != null && ghFileDto.getCommit() != null && ghFileDto.getCommit().getSha() != null;
    }

    /**
     * Updating through the contents API needs the file's current blob SHA, so the file is read
     * first on the same branch. A missing file or blank SHA returns false without writing.
     */
    @Override
    public boolean updateFile(LogContext logContext, String token, FileRequestParams params) {
        GhFileContentsDto fileContents = ghConnector.getFile(logContext, token, params.getOwner(),
            params.getRepository(), params.getPath(), params.getBranch());
        if (fileContents != null && StringUtils.isNotBlank(fileContents.getSha())) {
            String fileContent64Encoded = Base64.getEncoder()
                .encodeToString(params.getContent().getBytes(StandardCharsets.UTF_8));
            GhUpdateFileDto request = new GhUpdateFileDto(params.getCommitMsg(), fileContent64Encoded,
                fileContents.getSha());
            request.setBranch(params.getBranch());
            GhFileDto ghFileDto = ghConnector.updateFile(logContext, token, params.getOwner(), params.getRepository(),
                params.getPath(), request);
            return ghFileDto != null && ghFileDto.getCommit() != null && ghFileDto.getCommit().getSha() != null;
        }
        return false;
    }

    /**
     * Deletion needs the current blob SHA as well, so it reads the file first; a file that cannot
     * be read returns false with no delete call.
     */
    @Override
    public boolean deleteFile(LogContext logContext, String token, FileRequestParams params) {
        GhFileContentsDto fileContents = ghConnector.getFile(logContext, token, params.getOwner(),
            params.getRepository(), params.getPath(), params.getBranch());
        if (fileContents != null && StringUtils.isNotBlank(fileContents.getSha())) {
            GhDeleteFileDto request = new GhDeleteFileDto(params.getCommitMsg(), fileContents.getSha());
            request.setBranch(params.getBranch());
            GhFileDto ghFileDto = ghConnector.deleteFile(logContext, token, params.getOwner(), params.getRepository(),
                params.getPath(), request);
            return ghFileDto != null && ghFileDto.getCommit() != null && ghFileDto.getCommit().getSha() != null;
        }
        return false;
    }

    /**
     * Reads a file and returns (success, content). 2xx and 404 count as success; 403 and any other
     * code are failures. Codes other than 2xx, 404 and 403 are retried up to getFileRetries more
     * times, sleeping sleepBetweenGetFileRetries in between. Only reads from the configuration
     * repository are cached: successes with the normal TTL, 403s with the 403 TTL, other failures
     * not at all.
     */
    @Override
    public Pair<Boolean, String> getFileContent(LogContext logContext, String token, FileRequestParams params) {
        Pair<String, String> response;
        int retryCount = 0;
        boolean shouldRetry;
        String ownerName = params.getOwner();
        String repoName = params.getRepository();
        String branchName = params.getBranch();
        String filePath = params.getPath();

        // Caching applies only when global-settings caching is on and the repository is the
        // configuration repository.
        boolean shouldCacheResponse = shouldCacheGlobalSettings(repoName);
        String cacheKey = null;
        if (shouldCacheResponse) {
            // Get value from cache
            cacheKey = buildRepoFileCacheKey(ownerName, repoName, branchName, filePath);
            Pair<Boolean, String> cachedValue = globalSettingsFileContentsCache.get(logContext, cacheKey);
            if (cachedValue != null) {
                return cachedValue;
            }
        }
        // retry while the response is neither a success, a 404 nor a 403
        do {
            response = ghConnector.getFileContent(logContext, token, ownerName, repoName, filePath, branchName);
            retryCount++;
            // Example with getFileRetries 2 and a server answering 500: calls one and two fail and
            // sleep, call three fails with retryCount 3, the loop ends, and (false, content) is
            // returned after three calls.
            shouldRetry = !response.getKey().startsWith("2") && !response.getKey().equals("404")
                && !response.getKey().equals("403");
            if (shouldRetry && retryCount <= getFileRetries) {
                logger.info(logContext, "Failed to get file contents. Retry #" + retryCount);
                try {
                    // A failed sleep is only logged; the next attempt then starts at once.
                    Thread.sleep(sleepBetweenGetFileRetries);
                } catch (Exception ex) {
                    logger.warn(logContext, "sleep failed. Retry #" + retryCount);
                }
            }
        } while (shouldRetry && retryCount <= getFileRetries);

        // A 404 counts as success, so a missing file is reported, and cached, as a successful read
        // carrying whatever content the connector returned with it.
        boolean success = response.getKey().startsWith("2") || response.getKey().equals("404");
        Pair<Boolean, String> retVal = new Pair<>(success, response.getValue());

        if (shouldCacheResponse) {
            if (success) {
                globalSettingsFileContentsCache.put(logContext, cacheKey, retVal);
            } else if (response.getKey().equals("403")) {
                // 403 results get their own TTL, enhancedCaching403Ttl, instead of the cache's
                // default.
                globalSettingsFileContentsCache.put(logContext, cacheKey, retVal, enhancedCaching403Ttl);
            }
        }
        return retVal;
    }

    @Override
    public String getBlobContents(LogContext logContext, String scmToken, FileRequestParams params) {
        /*
        Steps:
            1) Get commit info to find the commit files
            2) Extract file sha by filename/path
            3) Get blob contents
        */
        GhCommitInfoDto commit = ghConnector.getCommit(logContext, scmToken, params.getOwner(), params.getRepository(),
            params.getCommitId());
        if (commit != null && commit.getFiles() != null) {
            String fileSha = null;
            // Every file in the commit is checked without stopping, so if a path were listed twice
            // the last match's SHA would be used.
            for (GhCommitFileDto committedFile : commit.getFiles()) {
                if (params.getPath().equals(committedFile.getFilename())) {
                    fileSha = committedFile.getSha();
                }
            }
            if (fileSha == null) {
                logger.info(logContext, "Failed to find file in commit: " + params.getPath());
                return null;

            }
            return ghConnector.getBlobContents(logContext, scmToken, params.getOwner(), params.getRepository(),
                fileSha);
        } else {
            logger.info(logContext, "Commit empty or has no files");
            return null;
        }

    }

    /**
     * Null when the emails list is empty or cannot be read; otherwise the primary address or, when
     * none is marked primary, the first.
     */
    @Override
    public String getUserEmail(LogContext logContext, String scmToken) {
        String userEmail = null;
        List<GhEmailDto> emailsDto = ghConnector.getUserEmail(logContext, scmToken);
        if (emailsDto != null && !emailsDto.isEmpty()) {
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

    @Override
    public User getConnectedUser(LogContext logContext, String scmToken) {
        return null;
    }

    @Override
    public Commit getChanges(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
        String fromCommitId, String toCommitId) {
        return null;
    }

    /**
     * The old-name getters return the name used before a rename and the new-name getters the name
     * labels are created with. The maintenance-notice pair has no GitHub label and returns null.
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
     * Unlike the other create*Label methods this one calls the connector directly, so commas in
     * the name are kept and no label cache entry is removed.
     */
    @Override
    public Label createSecurityVulnerabilityLabel(LogContext logContext,
                                                  String token,
                                                  ScmRepoIdentifiers scmRepoIdentifiers) {
        Label result = null;
        GhLabelDto request = new GhLabelDto(vulnerabilityLabelNewName, vulnerabilityLabelColor, vulnerabilityLabelDescription);
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelDto response = ghConnector.createLabel(logContext, token, owner, repository, request);
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext, "Failed to create GH Label '" + request.getName() + "'");
        }
        return result;
    }

    /**
     * Builds the request from the configured new name, colour and description and hands it to
     * createLabelHelper, which strips commas and clears the cached label.
     */
    @Override
    public Label createLicenseViolationLabel(LogContext logContext,
                                             String token,
                                             ScmRepoIdentifiers scmRepoIdentifiers) {

        GhLabelDto request = new GhLabelDto(licenseViolationLabelNewName, licenseViolationLabelColor, licenseViolationLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createIaCViolationLabel(LogContext logContext,
                                         String token,
                                         ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(iacViolationLabelNewName, iacViolationLabelColor, iacViolationLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createConfigErrorLabel(LogContext logContext,
                                        String token,
                                        ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(configErrorLabelNewName, configErrorLabelColor, configErrorLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    /**
     * The label name is the caller-supplied origin name, such as the origin-<repo> label
     * prepareCheckRunData uses to narrow issue queries.
     */
    @Override
    public Label createIssueRepoOriginLabel(LogContext logContext,
                                            String token,
                                            ScmRepoIdentifiers scmRepoIdentifiers,
                                            String issueRepoOrigin) {

        GhLabelDto request = new GhLabelDto(issueRepoOrigin, issueRepoOriginLabelColor, issueRepoOriginLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createSastVulnerabilityLabel(LogContext logContext,
                                              String token,
                                              ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(sastVulnerabilityLabelNewName, sastVulnerabilityLabelColor, sastVulnerabilityLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    /**
     * Owner and repository come from the Label itself. Like createSecurityVulnerabilityLabel it
     * does not go through createLabelHelper.
     */
    @Override
    public Label createLabel(LogContext logContext, String token, Label label) {
        Label result = null;
        GhLabelDto request = new GhLabelDto(label.getName(),
                label.getColor(),
                label.getDescription());
        GhLabelDto response =
                ghConnector.createLabel(logContext, token, label.getOwner(), label.getRepository(), request);
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext, "Failed to create GH Label '" + request.getName() + "'");
        }
        return result;
    }

    @Override
    public void deleteLabel(LogContext logContext,
                            String token,
                            ScmRepoIdentifiers scmRepoIdentifiers,
                            String name) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        ghConnector.deleteLabel(logContext, token, owner, repository, name);
    }

    @Override
    public Label createLabel(LogContext logContext,
                             String token,
                             ScmRepoIdentifiers scmRepoIdentifiers,
                             String name,
                             String description,
                             String color) {
        GhLabelDto request = new GhLabelDto(name, color, description);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    /**
     * Uses a fixed description and colour for labels created by name alone.
     */
    @Override
    public Label createLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name) {
        return createLabel(logContext, token, scmRepoIdentifiers, name, "Custom label for issues opened by LorleRix",
                "636363");
    }

    /**
     * A label exists when the connector returns it. With label caching on, labels that were found
     * are cached but absent ones are not, so a missing label is asked for on GitHub each time.
     */
    @Override
    public boolean isLabelExist(LogContext logContext,
                                String token,
                                ScmRepoIdentifiers scmRepoIdentifiers,
                                String name) {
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
     * The key is ghConnector.getLabel_<owner>_<repo>_<name>, the same one createLabelHelper
     * removes after creating a label.
     */
    private GhLabelDto getLabelWithCaching(LogContext logContext, String scmToken, String ownerName, String repoName,
            String name) {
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
     * Addresses the label by its old name and sends only the new name.
     */
    @Override
    public void renameLabel(LogContext logContext,
                            String token,
                            ScmRepoIdentifiers scmRepoIdentifiers,
                            String oldName,
                            String newName) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhRenameLabelDTO ghRenameLabelDTO = new GhRenameLabelDTO(newName);
        ghConnector.renameLabel(logContext, token, owner, repository, oldName, ghRenameLabelDTO);
    }

    /**
     * The given labels are sent in a GhLabelsDto for the issue's number; the connector's result is
     * not checked.
     */
    @Override
    public void addLabels(LogContext logContext,
                          String token,
                          ScmRepoIdentifiers scmRepoIdentifiers,
                          String issueNumber,
                          List<String> labels) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelsDto ghLabelsDto = new GhLabelsDto();
        ghLabelsDto.setLabels(labels);
        ghConnector.addLabels(logContext, token, owner, repository, issueNumber, ghLabelsDto);
    }

    /**
     * Accepts only 'owner/repo' with exactly one slash; 'a/b/c', a missing repository or a blank
     * default branch all fall back to the literal master.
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
                    logger.warn(logContext,
                            "defaultBranch name is empty for repository: " + repository.getFullName());
                }
            }
        }
        return "master";
    }

    /**
     * The repository DTO is cached per owner and repository when shouldCacheRepo says so. A miss
     * is logged as an error except for the configuration repository, which findConfigurationRepo
     * treats as possibly absent.
     */
    @Override
    public Repository getRepository(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        Repository result = null;
        GhRepositoryDto response;
        String ownerName = scmRepoIdentifiers.getOwnerName();
        String repositoryName = scmRepoIdentifiers.getRepoName();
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
     * Only successful lookups are stored, so a repository that cannot be read is fetched again on
     * every call.
     */
    private GhRepositoryDto getRepositoryWithCaching(LogContext logContext, String scmToken, String ownerName,
            String repoName) {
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

    @Override
    public Repository getRepository(LogContext logContext, String scmToken, String repositoryId) {
        logger.error(logContext, "Unsupported GH operation: getRepository by id");
        return null;
    }

    /**
     * Refetches the repository when the given one is null or lacks topics, then returns the rest
     * of the first topic that starts with customProductMappingPrefix. Example: with prefix P,
     * topics x, Pweb and Papi give web. Null when no topic matches.
     */
    @Override
    public String getRepoCustomMappedProductName(LogContext logContext,
                                                 String scmToken,
                                                 ScmRepoIdentifiers scmRepoIdentifiers,
                                                 Repository repository) {
        String customProductName = null;
        if (repository == null || repository.getTopics() == null) {
            repository = getRepository(logContext, scmToken, scmRepoIdentifiers);
        }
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
     * Returns the response code string of the contributors call and discards the list.
     * getRepositoryContributorIds compares this same code with 202.
     */
    @Override
    public String requestRepositoryContributorIds(LogContext logContext,
                                                  String scmToken,
                                                  ScmRepoIdentifiers scmRepoIdentifiers) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        Pair<String, List<GhContributorDto>> response =
                ghConnector.getRepositoryContributors(logContext, scmToken, owner, repoName);
        return response.getKey();
    }

    /**
     * Maps each user-type contributor who has at least minimalContributions commits in weeks after
     * earliestDate to their email domain, or to null when includeDomain is false. Contributors
     * without an author, non-user accounts and entries without weeks are skipped.
     */
    @Override
    public Map<Long, String> getRepositoryContributorIds(LogContext logContext,
                                                         String scmToken,
                                                         ScmRepoIdentifiers scmRepoIdentifiers,
                                                         Date earliestDate,
                                                         int minimalContributions,
                                                         boolean includeDomain) {
        Map<Long, String> userIds = new HashMap<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        Pair<String, List<GhContributorDto>> response =
                ghConnector.getRepositoryContributors(logContext, scmToken, owner, repoName);
        // A 202 with an empty list means the statistics are still being computed; retry with growing back-off
        for (int i = 0; response.getValue() != null && response.getValue().isEmpty() &&
                response.getKey().equals("202") && i < statsApiRetryCount; i++) {
            // Sleep grows geometrically: with the defaults, i = 0..5 sleeps round(2 * 2^i) = 2, 4,
            // 8, 16, 32 and 64 seconds. The loop also stops early once a response is not a 202
            // with an empty list.
            long sleepTime = Math.round(statsApiSleepInSeconds * Math.pow(statsApiSleepMultiplier, i));
            logger.warn(logContext, "RepositoryContributors request got response code 202 (processing). " +
                    "Sleeping for " + sleepTime + " seconds and trying again. i = " + i);
            try {
                Thread.sleep(sleepTime * 1000);
            } catch (Exception ex) {
                logger.warn(logContext, "sleep failed. i = " + i);
            }
            response = ghConnector.getRepositoryContributors(logContext, scmToken, owner, repoName);
        }

        List<GhContributorDto> contributors = response.getValue();
        if (contributors != null) {
            for (GhContributorDto contributor : contributors) {
                int contributions = 0;
                GhAccountDto user = contributor.getAuthor();
                if (user == null) {
                    logger.warn(logContext, "Contributor author is null. Owner: " + owner + ", repo: " + repoName);
                    continue;
                }
                // The account type is compared with 'user' ignoring case; organisation or bot
                // entries never count.
                if ("user".equalsIgnoreCase(user.getType()) && contributor.getWeeks() != null) {
                    for (GhContributionWeek week : contributor.getWeeks()) {
                        // w is a Unix time in seconds; 1000L turns it into milliseconds in long
                        // arithmetic for Date.
                        Date weekDate = new Date(week.getW() * 1000L);
                        if (weekDate.after(earliestDate)) {
                            if (week.getC() != null) {
                                contributions += week.getC();
                            }
                            // Example with minimalContributions 3: weeks after earliestDate with
                            // counts 1, 0 and 2 reach 3 in the third week, so the user is added
                            // and the remaining weeks are skipped. With 0, the first week after
                            // earliestDate adds the user even when its count is null.
                            if (contributions >= minimalContributions) {
                                String userDomain = null;
                                if (includeDomain) {
                                    userDomain = getUserDomain(logContext, scmToken, user);
                                }
                                // The key is the GitHub user id; the domain lookup may cost an
                                // extra API call per user.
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

    @Override
    public List<Repository> getGroupRepositories(LogContext logContext,
                                                 String scmToken,
                                                 ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public List<Repository> getAccountRepositories(LogContext logContext,
                                                   String scmToken,
                                                   ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public boolean isUserAuthorised(LogContext logContext,
                                    String scmToken,
                                    ScmRepoIdentifiers scmRepoIdentifiers) {
        return true;
    }

    @Override
    public boolean isUserAuthorised(LogContext logContext,
                                    String scmToken,
                                    ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return true;
    }

    //Issues
    //Sast Vulnerability Issues
    @Override
    public List<Issue> getSastIssues(LogContext logContext,
                                     String scmToken,
                                     ScmRepoIdentifiers scmRepoIdentifiers) {
        // Queries issues with the new label. Only when that returns nothing and the new label does
        // not exist in the repository is the query repeated with the old label name. The
        // vulnerability, license and IaC getters below follow the same pattern.
        List<Issue> sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityIssuesFilterParams, null);
        if (sastIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityLabelNewName)) {
            // Copied so the shared static filter map keeps the new label.
            Map<String, String> oldLabelName = new HashMap<>(sastVulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", sastVulnerabilityLabelName);
            sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }
        return sastIssues;
    }

    @Override
    public List<Issue> getSastIssues(LogContext logContext,
                                     String scmToken,
                                     ScmRepoIdentifiers scmRepoIdentifiers,
                                     String repoNameLabel) {
        // A non-blank repoNameLabel is added as a second label, so only issues carrying both
        // labels match; see getIssueHelper.
        List<Issue> sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityIssuesFilterParams, repoNameLabel);
        if (sastIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, sastVulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(sastVulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", sastVulnerabilityLabelName);
            sastIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }
        return sastIssues;
    }

    //Vulnerability Issues
    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext,
                                              String scmToken,
                                              ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, vulnerabilityIssuesFilterParams, null);
        if (vulnerabilityIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, vulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(vulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", vulnerabilityLabelName);
            vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }
        return vulnerabilityIssues;
    }

    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext,
                                              String scmToken,
                                              ScmRepoIdentifiers scmRepoIdentifiers,
                                              String repoNameLabel) {
        List<Issue> vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, vulnerabilityIssuesFilterParams, repoNameLabel);
        if (vulnerabilityIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, vulnerabilityLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(vulnerabilityIssuesFilterParams);
            oldLabelName.put("labels", vulnerabilityLabelName);
            vulnerabilityIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }
        return vulnerabilityIssues;
    }

    //License Issues
    @Override
    public List<Issue> getLicenseIssues(LogContext logContext,
                                        String scmToken,
                                        ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, licenseIssuesFilterParams, null);
        if (licenseIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, licenseViolationLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(licenseIssuesFilterParams);
            oldLabelName.put("labels", licenseViolationLabelName);
            licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }
        return licenseIssues;
    }

    @Override
    public List<Issue> getLicenseIssues(LogContext logContext,
                                        String scmToken,
                                        ScmRepoIdentifiers scmRepoIdentifiers,
                                        String repoNameLabel) {
        List<Issue> licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, licenseIssuesFilterParams, repoNameLabel);
        if (licenseIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, licenseViolationLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(licenseIssuesFilterParams);
            oldLabelName.put("labels", licenseViolationLabelName);
            licenseIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
        }
        return licenseIssues;
    }

    //IaC Issues
    @Override
    public List<Issue> getIaCIssues(LogContext logContext,
                                    String scmToken,
                                    ScmRepoIdentifiers scmRepoIdentifiers) {
        List<Issue> iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, iacIssuesFilterParams, null);
        if (iacIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, iacViolationLabelNewName)) {
            Map<String, String> oldLabelName = new HashMap<>(iacIssuesFilterParams);
            oldLabelName.put("labels", iacViolationLabelName);
            iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, null);
        }
        return iacIssues;
    }


















	@Override
	public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
		List<Issue> iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, iacIssuesFilterParams, repoNameLabel);
		if (iacIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, iacViolationLabelNewName)) {
			//try with old label name if there are no result and new label is not exist
			Map<String, String> oldLabelName = new HashMap<>(iacIssuesFilterParams);
			oldLabelName.put("labels", iacViolationLabelName);
			iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
		}

		return iacIssues;
	}

	/**
	 * Unlike the other typed getters this one can serve from the issues cache, but only for the
	 * new-label query; the old-label fallback goes to GitHub each time. A null result from either
	 * query yields an empty list and an error log.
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
		//try with old label name if there are no result and new label name is not exist
		if (issuesDto != null && issuesDto.isEmpty() &&
				!isLabelExist(logContext, scmToken, scmRepoIdentifiers, configErrorLabelNewName)) {
			// The fallback runs only on an empty, non-null first result; a failed first query is
			// not retried under the old name.
			Map<String, String> oldLabelName = new HashMap<>(configErrorIssuesFilterParams);
			oldLabelName.put("labels", configErrorLabelName);
			issuesDto = ghConnector.getIssues(logContext, scmToken, owner, repoName, oldLabelName);
		}

		if (issuesDto != null) {
			for (GhIssueDto ghIssue : issuesDto) {
				Issue issue = DtoMapperHandler.getModel(ghIssue, Issue.class);
				issues.add(issue);
			}
		} else {
			logger.error(logContext, "Failed to extract issues from GH response.");
		}

		return issues;
	}

	/**
	 * Cached as an array because the cache was created for GhIssueDto[].class. A hit is copied
	 * into a new ArrayList so callers can add or remove entries without changing the cached array.
	 * A null response is not cached.
	 */
	private List<GhIssueDto> getConfigErrorIssuesWithCaching(LogContext logContext, String scmToken, String ownerName, String repoName) {
		String cacheKey = buildConfigIssueCacheKey(ownerName, repoName);
		GhIssueDto[] cachedValue = issuesCache.get(logContext, cacheKey);
		if (cachedValue == null) {
			List<GhIssueDto> response = ghConnector.getIssues(logContext, scmToken, ownerName, repoName, configErrorIssuesFilterParams);
			if (response != null) {
				issuesCache.put(logContext, cacheKey, response.toArray(new GhIssueDto[0]));
			}
			return response;
		}

		return new ArrayList<>(Arrays.asList(cachedValue));
	}

	@Override
	public List<Issue> getMaintenanceNoticeIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return null;
	}

	@Override
	public DevelopmentProcess getProjectDevelopmentProcess(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return null;
	}

	/**
	 * Creates the issue and, when GitHub rejects an assignee, drops that assignee and sends the
	 * request again, collecting every rejected name in the returned set. The loop ends as soon as
	 * a response has no errors or no assignee error. The issue is mapped from the last response.
	 */
	@Override
	public Pair<Set<String>, Issue> createIssue(LogContext logContext, String scmToken, IssueRequestParams params) {
		GhCreateIssueDto request = new GhCreateIssueDto(params.getTitle(), params.getIssueBody());
		request.getAssignees().addAll(params.getAssignees());
		request.getLabels().addAll(params.getLabels());
		Set<String> assigneeBlackList = new HashSet<String>();
		Pair<GhErrorsDto, GhIssueDto> responsePair = null;
		Optional<GhErrorDto> assigneeError = Optional.empty();
		GhErrorsDto errors = null;

		do {
			responsePair = ghConnector.createIssue(logContext, scmToken, params.getOwner(), params.getRepository(), request);
			errors = responsePair.getKey();

			// Only the first assignee error of a response is handled. Example: assignees a, b and
			// c with b and c invalid, each response naming one of them, cost three calls; the
			// issue gets a and the set holds b and c.
			if (errors != null && errors.getErrors() != null) {
				//find invalid assignee
				assigneeError = errors.getErrors().stream().filter(e -> e.getField().equals("assignees")).findFirst();
				if (assigneeError.isPresent()) {
					//add invalid assignee to blacklist and remove it from prev request body
					String assignee = assigneeError.get().getValue();
					assigneeBlackList.add(assignee);
					request.getAssignees().remove(assignee);
				}
			}
		} while (errors != null && assigneeError.isPresent());	//loop until there is no errors or no invalid assignees

		Issue issue = DtoMapperHandler.getModel(responsePair.getValue(), Issue.class);
		return new Pair<Set<String>, Issue>(assigneeBlackList, issue);
	}

	/**
	 * Sends title and body, sends assignees and labels only when non-empty, and sets the state to
	 * open only for reopened issues. Rejected assignees are handled as in createIssue, but removed
	 * from issueRequest's own list. extractIssue then posts issueRequest's comment, if any.
	 */
	@Override
	public Pair<Set<String>, Issue> updateIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest) {
		GhUpdateIssueDto request = new GhUpdateIssueDto();
		request.setBody(issueRequest.getIssueBody());
		request.setTitle(issueRequest.getTitle());

		if(issueRequest.getAssignees() != null && !issueRequest.getAssignees().isEmpty()) {
			request.setAssignees(issueRequest.getAssignees());
		}
		if(issueRequest.getLabels() != null && !issueRequest.getLabels().isEmpty()) {
			request.setLabels(issueRequest.getLabels());
		}
		if (issueRequest.isReopened()) {
			request.setState("open");
		}
		Set<String> assigneeBlackList = new HashSet<String>();
		Pair<GhErrorsDto, GhIssueDto> responsePair = null;
		Optional<GhErrorDto> assigneeError = Optional.empty();
		GhErrorsDto errors = null;

		do {
			responsePair = ghConnector.updateIssue(logContext, scmToken, issueRequest.getOwner(),
					issueRequest.getRepository(), issueNumber, request);
			errors = responsePair.getKey();

			if (errors != null && errors.getErrors() != null) {
				//find invalid assignee
				assigneeError = errors.getErrors().stream().filter(e -> e.getField().equals("assignees")).findFirst();
				if (assigneeError.isPresent()) {
					//add invalid assignee to blacklist and remove it from prev request body
					String assignee = assigneeError.get().getValue();
					assigneeBlackList.add(assignee);
					issueRequest.getAssignees().remove(assignee);
				}
			}
		} while (errors != null && assigneeError.isPresent()); 	//loop until there is no errors or no invalid assignees

		Issue issue = extractIssue(logContext, scmToken, issueNumber, issueRequest, responsePair.getValue());
		return new Pair<Set<String>, Issue>(assigneeBlackList, issue);
	}

	/**
	 * Closes the issue and appends ' - autoclosed' to its title. The body is replaced only when
	 * updateBody is true. No assignee retry is done here.
	 */
	@Override
	public Issue closeIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest, boolean updateBody) {
		GhUpdateIssueDto request = new GhUpdateIssueDto();
		request.setTitle(issueRequest.getTitle() + " - autoclosed");
		request.setState("closed");

		if (updateBody) {
			request.setBody(issueRequest.getIssueBody());
		}

		Pair<GhErrorsDto, GhIssueDto> responsePair = ghConnector.updateIssue(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, request);
		return extractIssue(logContext, scmToken, issueNumber, issueRequest, responsePair.getValue());
	}

	/**
	 * Renders and sanitizes the issue body. For SAST issues and dependency-grouped vulnerability
	 * issues it is then shrunk by limitMarkdownLength, which may ignore alerts up to their
	 * vulnerability count. Other issue types are returned at full length.
	 */
	@Override
	public String createIssueMarkdown(LogContext logContext, LorleRixIssue lorleRixIssue, String commitUrl, boolean isExistingUser) {
		IssuePublishModel issueModel = IssueModelFactory.getIssueModel(lorleRixIssue, commitUrl, getEnvironmentType(), isExistingUser);
		Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
		String issueBody = GhMarkdownSanitizer.sanitize(markdown.createMarkdown());

		if (lorleRixIssue instanceof SastRepoIssue) {
			issueBody = limitMarkdownLength(logContext, issueModel, issueBody,
					((SastRepoIssue)lorleRixIssue).getScanResults().getTotalVulnerabilities());
		} else if (lorleRixIssue instanceof DependencyGroupedVulnerabilityIssue) {
			issueBody = limitMarkdownLength(logContext, issueModel, issueBody,
					((DependencyGroupedVulnerabilityIssue) lorleRixIssue).getVulnerabilityIssues().size());
		}

		return issueBody;
	}

	@Override
	public ScmType getScmType() {
		return ScmType.GITHUB;
	}

	/**
	 * Uses the same sanitizer as published bodies, so a stored body and a freshly rendered one can
	 * be compared as equals.
	 */
	@Override
	public String normalizeBodyForComparison(String body) {
		return GhMarkdownSanitizer.sanitize(body);
	}

	/**
	 * When a configuration repository is found for the owner, the initial file inherits from it;
	 * otherwise a default template is chosen by user status and entitlement.
	 */
	@Override
	public String getInitialRepoConfigurationFile(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers,
												  boolean isExistingUser, OrganizationEntitlement entitlement) {
		ScmRepoBranchIdentifiers configRepo = findConfigurationRepo(logContext, token, scmOwnerIdentifiers).getConfigRepo();

		if (configRepo != null) {
			return getInitialInheritedConfigurationFile(configRepo);
		} else {
			return getDefaultRepoConfigurationFile(logContext, isExistingUser, entitlement);
		}
	}

	/**
	 * Precedence: new users get the free template; then the operator-supplied file; then, with no
	 * entitlement, the generic default. SCA plus SAST, SCA only, SAST only and CORE each have
	 * their own template, checked in that order. Example: an existing user with no operator file
	 * and only SAST gets sastOnlyConfigFile. No matching entitlement gives the generic default.
	 */
	@Override
	public String getDefaultRepoConfigurationFile(LogContext logContext, boolean isExistingUser, OrganizationEntitlement entitlement) {
		if (!isExistingUser) {
			return defaultFreeConfigFile;
		} else if (userConfigFile != null) {
			return userConfigFile;
		} else if (entitlement == null) {
			return defaultConfigFile;
		} else if (entitlement.hasSCA() && entitlement.hasSAST()) {
			return scaAndSastConfigFile;
		} else if (entitlement.hasSCA()) {
			return scaOnlyConfigFile;
		} else if (entitlement.hasSAST()) {
			return sastOnlyConfigFile;
		} else if (entitlement.hasCORE()) {
			return coreConfigFile;
		} else {
			return defaultConfigFile;
		}
	}

	@Override
	public void linkRepoReadMeToProjectDescription(LogContext logContext, String token,
			ScmRepoIdentifiers repoIdentifiers) {
		return;
	}

	/**
	 * Wraps the given text in a markdown link to the private-registry docs page, choosing the SaaS
	 * page or the enterprise page by environment type.
	 */
	@Override
	public String getLinkToHostRuleDocs(String linkText) {
		String docs = null;
		if (getEnvironmentType().equals(EnvironmentType.SAAS)) {
			docs = "[" + linkText + "](https://docs.mend.io/bundle/integrations/page/mend_for_github_com.html#MendforGitHub.com-PrivateRegistrySettings(hostRules))";
		} else {
			docs = "[" + linkText + "](https://docs.mend.io/bundle/integrations/page/mend_for_github_enterprise.html#MendforGitHubEnterprise-PrivateRegistrySettings(hostRules))";
		}
		return docs;
	}

	@Override
	public void clearCacheOnIntegrationRemoval(LogContext logContext, String orgToken) {
	}
	
	@Override
	public GhRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return getRepoSettings(logContext, scmToken, scmRepoIdentifiers, false);
	}

	/**
	 * The branch is cleared to null before the inherited settings lookup.
	 */
	@Override
	public GhRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, boolean validateFileExistence) {
		return getRepoSettings(logContext, scmToken, scmRepoIdentifiers.withBranch(null), GhRepositorySettings.class, validateFileExistence);
	}

	/**
	 * Reads repo-config.json from the given repository and branch. If the read fails, the error is
	 * recorded and the inherited initial file stands in; if it succeeds, the content is validated.
	 * The result is merged with its parent and carries all collected errors and whether the file
	 * was read from the repository.
	 */
	@Override
	public GhRepositorySettings getRepoSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
		String accountName = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branch = scmRepoBranchIdentifiers.getBranchName();
		ScmRepoBranchIdentifiers configRepo = new ScmRepoBranchIdentifiers(accountName, repoName, branch);
		List<SettingsError> settingsErrors = new ArrayList<>();
		String fileContent;
		boolean fileExists;

		FileRequestParams requestParams = new FileRequestParams(configRepo, "repo-config.json");
		Pair<Boolean, String> fileContentResponse = getFileContent(logContext, scmToken, requestParams);
		if (!fileContentResponse.getKey()) {
			settingsErrors.add(new FailedToGetSettingsFileError(requestParams.getOwner(), requestParams.getRepository(),
					requestParams.getPath(), requestParams.getBranch()));
			fileContent = getInitialInheritedConfigurationFile(configRepo);
			fileExists = false;
		} else {
			fileContent = fileContentResponse.getValue();
			settingsErrors.addAll(validateSettingsFile(logContext, fileContent, GhRepositorySettings.class, requestParams));
			fileExists = true;
		}

		GhRepositorySettings repoSettings = mergeRepoConfigFileWithParent(logContext, scmToken, configRepo, "repo-config.json", fileContent,
				GhRepositorySettings.class, settingsErrors);
		repoSettings.getErrors().addAll(settingsErrors);
		repoSettings.setFileExistsInRepository(fileExists);

		return repoSettings;
	}

	/**
	 * Looks for the configuration repository in the owner's own account first. If it is not there
	 * and the environment is not on-premise, or on GitHub.com global config is disallowed and the
	 * configuration account has the built-in name, the search ends without a repository. Otherwise
	 * the configuration account is searched with that account's own installation token. The token
	 * in the result is the one to read the found repository with.
	 */
	@Override
	public ConfigRepoSearchResult findConfigurationRepo(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		String accountName = scmOwnerIdentifiers.getOwnerName();

		ScmRepoBranchIdentifiers configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, scmToken,
				scmOwnerIdentifiers.withRepoName(configurationRepoName));
		if (configRepo != null) {
			logger.info(logContext, "Found configuration repo in current account: " + accountName);
			return new ConfigRepoSearchResult(scmToken, configRepo);
		} else if (boltEnvType != EnvironmentType.ON_PREMISE || (ghConnector.isGitHubCom() && !allowGlobalConfigInGhc &&
				   "lorlerix-config".equals(configurationAccountName))) {
			logger.info(logContext, "Could not find configuration repo in current account: " + accountName);
			return new ConfigRepoSearchResult(scmToken, null);
		} else {
			// A null result from the configuration-account search means no installation or no
			// repository there; it is turned into an empty result.
			ConfigRepoSearchResult configRepoInConfigAccount = findConfigurationRepoInConfigurationAccount(logContext, scmToken);
			if (configRepoInConfigAccount != null) {
				return configRepoInConfigAccount;
			}
			return new ConfigRepoSearchResult(scmToken, null);
		}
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
	public GlobalSettings getGlobalSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo) {
		return getGlobalSettingsByConfigRepo(logContext, scmToken, configRepo, GlobalSettings.class);
	}

	@Override
	public void createCodeInsightReport(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
										LorleRixScanResults lorleRixScanResults) {

	}

	/**
	 * Each mapped installation is stamped with the app id used to list it; a failed list gives an
	 * empty list and an error log.
	 */
	@Override
	public List<Installation> getAllAppInstallations(LogContext logContext, String ghAppId, String secretName) {
		List<Installation> installations = new ArrayList<>();

		List<GhInstallationDto> responseDto = ghConnector.getAllAppInstallations(logContext, ghAppId, secretName);
		if (responseDto != null) {
			for (GhInstallationDto ghIssue : responseDto) {
				Installation installation = DtoMapperHandler.getModel(ghIssue, Installation.class);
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
		return null;
	}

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
		return null;
	}

	@Override
	public List<Account> getInstallationAccounts(LogContext logContext, String token, String installationName) {
		return null;
	}

	/**
	 * Flattens the repositories of every response object into one list; null entries are logged
	 * and skipped, and a failed call gives an empty list.
	 */
	@Override
	public List<Repository> getInstallationRepositories(LogContext logContext, String token) {
		List<Repository> repositories = new ArrayList<>();
		List<GhRepositoriesDto> repositoriesDtos = ghConnector.getInstallationRepositories(logContext, token);
		if (repositoriesDtos != null) {
			for (GhRepositoriesDto repositoriesDto : repositoriesDtos) {
				if (repositoriesDto == null) {
					logger.error(logContext, "repositoriesDto is null!");
					continue;
				}

				for (GhRepositoryDto repositoryDto : repositoriesDto.getRepositories()) {
					Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
					repositories.add(repository);
				}
			}
		}

		return repositories;
	}

	/**
	 * Tokens for the installation are evicted after the delete, so no later cached lookup hands
	 * out a token minted for it.
	 */
	@Override
	public void removeInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
		ghConnector.deleteAppInstallation(logContext, ghAppId, secretName, installationId);
		evictInstallationTokens(installationId);
	}





	/**
	 * Suspending evicts cached tokens in the same way as removal; unsuspending leaves the token
	 * cache as it is.
	 */
	@Override
	public void suspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
		ghConnector.suspendAppInstallation(logContext, ghAppId, secretName, installationId);
		evictInstallationTokens(installationId);
	}

	@Override
	public void unsuspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
		ghConnector.unsuspendAppInstallation(logContext, ghAppId, secretName, installationId);
	}

	/**
	 * On-premise, lists every installation of the configured app and mints a token per
	 * installation to list its repositories, pairing each repository with the installation id.
	 * Elsewhere the given token's repositories are paired with null.
	 */
	@Override
	public List<Pair<String, Repository>> getAllIntegratedRepositories(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        List<Pair<String, Repository>> integratedRepositories = new ArrayList<>();
		if (boltEnvType == EnvironmentType.ON_PREMISE) {
			String ghAppId = config.getString("gh.application.id");
			String secretName = config.getString("github.private.key");
			List<Installation> installations = getAllAppInstallations(logContext, ghAppId, secretName);
			for (Installation installation : installations) {
				// getInstallationAccessToken bypasses the token cache, so n installations cost n
				// token requests per call.
				String installationAccessToken = getInstallationAccessToken(logContext, installation.getId(), ghAppId, secretName);
				List<Repository> repositories = getInstallationRepositories(logContext, installationAccessToken);
				for (Repository repository : repositories) {
					integratedRepositories.add(new Pair<String, Repository>(installation.getId(), repository));
				}
			}
		} else {
			List<Repository> repositories = getInstallationRepositories(logContext, token);
			for (Repository repository : repositories) {
				integratedRepositories.add(new Pair<String, Repository>(null, repository));
			}
		}
		return integratedRepositories;
    }

	@Override public List<ApiAccessTokenMeta> getActivePrivateAcessTokenMetaData(LogContext logContext, String token, String userId, String collectionName) {
		return new ArrayList<>();
	}

	/**
	 * On-premise, replaces the caller's token with a freshly minted token of the account's
	 * organisation installation. When none is found, or off-premise, the given token is returned.
	 * Only organisation installations are looked up here, unlike getAccountInstallationId.
	 */
	@Override
	public String getAccountToken(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		if (boltEnvType == EnvironmentType.ON_PREMISE) {
			String accountName = scmOwnerIdentifiers.getOwnerName();
			logger.info(logContext, "Getting account token: " + accountName);
			String ghAppId = config.getString("gh.application.id");
			String secretName = config.getString("github.private.key");
			GhInstallationDto installationDto = ghConnector.getOrgInstallation(logContext, ghAppId, secretName, accountName);
			if (installationDto != null && installationDto.getId() != null) {
				logger.info(logContext, "Found account token: " + accountName);
				return getInstallationAccessToken(logContext, installationDto.getId().toString(), ghAppId, secretName);
			} else {
				logger.error(logContext, "Did not find account token: " + accountName);
			}
		}
		return scmToken;
	}

	/**
	 * Tries the organisation installation first, then the user installation. Null off-premise or
	 * when neither exists.
	 */
	@Override
	public String getAccountInstallationId(LogContext logContext, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		if (boltEnvType == EnvironmentType.ON_PREMISE) {
			String accountName = scmOwnerIdentifiers.getOwnerName();
			logger.info(logContext, "Getting installation for account: " + accountName);
			String ghAppId = config.getString("gh.application.id");
			String secretName = config.getString("github.private.key");
			GhInstallationDto installationDto = ghConnector.getOrgInstallation(logContext, ghAppId, secretName, accountName);
			if (installationDto != null && installationDto.getId() != null) {
				logger.info(logContext, "Found installation for account(org): " + accountName);
				return installationDto.getId().toString();
			}
			installationDto = ghConnector.getUserInstallation(logContext, ghAppId, secretName, accountName);
			if (installationDto != null && installationDto.getId() != null) {
				logger.info(logContext, "Found installation for account(user): " + accountName);
				return installationDto.getId().toString();
			}
			logger.warn(logContext, "Did not find installation for account: " + accountName);
		}
		return null;
	}

	@Override public String getScaDocLinkByScmName() {
		if (boltEnvType == EnvironmentType.ON_PREMISE) {
			return "<a href=\"https://docs.vendor.example/bundle/integrations/page/app_for_github_enterprise.html#Scan-Settings-(scanSettings)\">the documentation</a> for more details. ";
		}
		return "<a href=\"https://docs.vendor.example/bundle/integrations/page/configure_app_for_github_com_for_sca.html#Scan-Settings-(scanSettings)\">the documentation</a> for more details. ";
	}

	/**
	 * Looks only for open pull requests whose head is the configuration branch, asking the
	 * connector for one result; one is enough to answer.
	 */
	@Override
	public boolean isOpenConfigurationPullRequestsExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		List<GhPullRequestDto> openPullRequests = ghConnector.getPullRequestsByStateAndHeadBranch(logContext, token, owner, repoName, "open", "lorlerix/configure",
				Integer.valueOf(1));
		return openPullRequests != null && !openPullRequests.isEmpty();
	}

	@Override
	public boolean isOpenPullRequestsExistWithHeadAndBase(LogContext logContext, String token, String baseBranch, String headBranch, ScmRepoIdentifiers scmRepoIdentifiers) {
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		List<GhPullRequestDto> openPullRequests = ghConnector.getPullRequestsByStateAndHeadBaseBranch(logContext, token, owner, repoName, "open", headBranch, baseBranch);
		return openPullRequests != null && !openPullRequests.isEmpty();
	}


	@Override
	public void deleteConfigurationBranch(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		deleteBranch(logContext, token, scmRepoIdentifiers.withBranch("lorlerix/configure"));
	}

	@Override
	public void deleteBranch(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
		String owner = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branchName = scmRepoBranchIdentifiers.getBranchName();
		// Delete branch only if it exists
		String fullBranchName = "heads/" + branchName;
		GhRefDto referenceDto = ghConnector.getReference(logContext, token, owner, repoName, fullBranchName);
		if (referenceDto != null) {
			ghConnector.deleteReference(logContext, token, owner, repoName, fullBranchName);
		}
	}

	/**
	 * A failed call yields an empty list and an error log that mentions configuration pull
	 * requests whatever branch was asked for.
	 */
	@Override
	public List<PullRequest> getAllOpenPullRequests(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
		List<PullRequest> pullRequests = new ArrayList<>();
		String owner = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branchName = scmRepoBranchIdentifiers.getBranchName();
		List<GhPullRequestDto> openPullRequests = ghConnector.getPullRequestsByStateAndHeadBranch(logContext, token, owner, repoName, "open", branchName);
		if (openPullRequests == null) {
			logger.error(logContext, "Failed to get open configuration pull requests");
		} else {
			for (GhPullRequestDto pullRequestDto : openPullRequests) {
				PullRequest pullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
				pullRequests.add(pullRequest);
			}
		}
		return pullRequests;
	}

	@Override
	public Optional<PullRequest> getPullRequestByNumber(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String pullNumber) {
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		GhPullRequestDto pullRequestDto = ghConnector.getPullRequest(logContext, token, owner, repoName, pullNumber);
		if (pullRequestDto == null) {
			logger.error(logContext, String.format("Failed to get pull request %s for %s/%s", pullNumber, owner, repoName));
			return Optional.empty();
		}
		return Optional.ofNullable(DtoMapperHandler.getModel(pullRequestDto, PullRequest.class));
	}

	/**
	 * The query is passed to issue search unchanged and hits are mapped to Issue. No hits or a
	 * failed search return an immutable empty list; hits come back in a new ArrayList.
	 */
	@Override
	public List<Issue> searchPullRequests(LogContext logContext, String token, String query) {
		List<Issue> issues = new ArrayList<>();
		GhIssueSearchDto searchedIssues = ghConnector.searchIssues(logContext, token, query);
		if (searchedIssues != null && searchedIssues.getTotal_count() > 0 && searchedIssues.getItems() != null && !searchedIssues.getItems().isEmpty()) {
			for (GhIssueDto issueDto : searchedIssues.getItems()) {
				Issue issue = DtoMapperHandler.getModel(issueDto, Issue.class);
				issues.add(issue);
			}
		} else {
			return Collections.emptyList();
		}
		return issues;
	}

	@Override
	public PullRequest createPullRequest(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String headBranch, String baseBranch, String title, String body) {

		GhCreatePullRequestDto createPullRequestDto = new GhCreatePullRequestDto(title, headBranch, baseBranch);
		createPullRequestDto.setBody(body);
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		GhPullRequestDto pullRequestDto = ghConnector.createPullRequest(logContext, token, owner, repoName, createPullRequestDto);
		PullRequest createdPullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
		return createdPullRequest;
	}

	/**
	 * Closes by state and marks the title with ' - autoclosed', which
	 * getLatestConfigurationFilePullRequestStatus uses to tell an automatic close from a user's. A
	 * blank pull request number is only logged.
	 */
	@Override
	public void closePullRequest(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, PullRequest pullRequest) {
		GhUpdatePullRequestDto updatePullRequestDto = new GhUpdatePullRequestDto();
		updatePullRequestDto.setState("closed");
		updatePullRequestDto.setTitle(pullRequest.getTitle() + (" - autoclosed"));
		String pullNumber = pullRequest.getNumber();
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		if (StringUtils.isBlankOrWhitespace(pullNumber)) {
			logger.error(logContext, "Failed to close pull request, pull number empty. Pull ID: " + pullRequest.getId() +
					", repo: " + owner + "/" + repoName);
		} else {
			GhPullRequestDto updatedPullRequest = ghConnector.updatePullRequest(logContext, token, owner, repoName, pullNumber, updatePullRequestDto);
			if (updatedPullRequest == null) {
				logger.error(logContext, "Failed to close pull request number: " + pullNumber + ", repo: " + owner + "/" + repoName);
			}
		}
	}

	/**
	 * Classifies the latest configuration pull request: open, merged, or closed by a user when its
	 * title lacks the autoclosed suffix. NOT_EXISTS covers both no pull request at all and one
	 * closed by closePullRequest.
	 */
	@Override
	public PullRequestStatus getLatestConfigurationFilePullRequestStatus(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		// we get the most recent configuration pull request and investigate its details
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		List<GhPullRequestDto> pullRequests = ghConnector.getPullRequestsByStateAndHeadBranch(logContext, scmToken, owner, repoName, "all", "lorlerix/configure", Integer.valueOf(1));
		if (pullRequests == null || pullRequests.isEmpty()) {
			return PullRequestStatus.NOT_EXISTS;
		}
		GhPullRequestDto pullRequest = pullRequests.get(0);
		if (pullRequest.getState().equals("open")) {
			return PullRequestStatus.OPEN;
		}
		if (pullRequest.getMerged_at() != null) {
			return PullRequestStatus.MERGED;
		}
		// Example: a closed, unmerged pull request titled 'X - autoclosed' is reported as
		// NOT_EXISTS; titled 'X' it is CLOSED.
		if (!pullRequest.getTitle().endsWith(" - autoclosed")) {
			return PullRequestStatus.CLOSED;
		}
		return PullRequestStatus.NOT_EXISTS;
	}

	@Override
	public void updatePullRequestCheckStatus(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String prId, CheckRun checkRun, String checkRunName,
	                                         RepositorySettings repoSettings) {
	}

	/**
	 * Each listed commit is fetched again through getCommit, one more API call per commit, and a
	 * failed fetch shows up as a null entry in the returned list.
	 */
	@Override
	public List<Commit> getPullRequestCommits(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String prId) {
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		// Only the first 10 commits of the pull request are fetched
		return ghConnector.getPullRequestCommits(logContext, token, owner, repoName, prId, 10).stream().map(commitDto -> getCommit(logContext, token, scmRepoIdentifiers,
				commitDto.getSha())).toList();
	}

	/**
	 * Creating a ref takes the full refs/heads/ name, while the getReference and deleteReference
	 * calls in this class use heads/<branch>.
	 */
	@Override
	public Branch createBranch(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String commitId) {
		String owner = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branchName = scmRepoBranchIdentifiers.getBranchName();
		String fullBranchName = "refs/heads/" + branchName;
		GhRefDto referenceDto = ghConnector.createReference(logContext, scmToken, owner, repoName, fullBranchName, commitId);
		return DtoMapperHandler.getModel(referenceDto, Branch.class);
	}

	@Override
	public boolean doesBranchExist(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
		String owner = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branchName = scmRepoBranchIdentifiers.getBranchName();
		GhRefDto referenceDto = ghConnector.getReference(logContext, scmToken, owner, repoName, "heads/" + branchName);
		return referenceDto != null;
	}

	@Override
	public void createProjectWebhook(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {

	}

	@Override
	public List<String> getSupportedWebhookTypes() {
		return null;
	}


	@Override
	public Map<String, List<Webhook>> getWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		return null;
	}


	/**
	 * Webhook management is not done here: creation and existence checks report true, listing
	 * returns null, and the delete methods do nothing.
	 */
	@Override
	public boolean createWebhooks(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		return true;
	}

	@Override
	public boolean createWebhook(LogContext logContext, String scmToken, String collectionName, String projectId, String webhookType) {
		return true;
	}

	@Override
	public void deleteWebhook(LogContext logContext, String scmToken, String collectionName, String webhookId) {

	}

	@Override
	public void deleteAllWebhooks(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {

	}

	@Override
	public boolean doesProjectWebhookExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		return true;
	}

	/**
	 * For each branch, adds the given status-check contexts to its required checks without
	 * duplicates and writes the protection back. With no required checks yet, a new non-strict set
	 * with exactly the given rules is sent and enforce_admins is left unset. Otherwise the
	 * existing strict flag and enforce_admins value are carried over.
	 */
	@Override
	public void updateBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {
		for (String branch : branches) {
			GhUpdateBranchProtectionDto request = new GhUpdateBranchProtectionDto();
			String owner = scmRepoIdentifiers.getOwnerName();
			String repositoryName = scmRepoIdentifiers.getRepoName();
			GhBranchProtectionDto response = ghConnector.getBranchProtectionRules(logContext, token, owner, repositoryName, branch);
			GhRequiredStatusChecksDto checks;
			if (response == null || response.getRequired_status_checks() == null || response.getRequired_status_checks().getContexts() == null) {
				checks = new GhRequiredStatusChecksDto();
				checks.setContexts(rules);
				checks.setStrict(false);
			} else {
				checks = response.getRequired_status_checks();
				for (String rule : rules) {
					if (!checks.getContexts().contains(rule)) {
						checks.getContexts().add(rule);
					}
				}
				// The fetched protection is read for enforce_admins here, so on this path it has
				// to carry that object.
				request.setEnforce_admins(response.getEnforce_admins().isEnabled());
			}
			request.setRequired_status_checks(checks);
			ghConnector.updateBranchProtectionRules(logContext, token, owner, repositoryName, branch, request);
		}
	}

	@Override
	public void removeBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {
	}

	@Override public String getSecurityDashboardJobIdByCommitIdAndBranchName(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
			String branchName) {
		return null;
	}

	@Override public void runCICDJob(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String jobId) {

	}

	@Override
	public String getSecurityDashboard(LogContext logContext, List<Alert> alerts) {
		return null;
	}

    /**
     * @return a map between permission name and its value
     */
    @Override
    public Map<String, String> getAppPermissions(LogContext logContext, String ghAppId, String secretName) {
        // An empty map is returned when the app cannot be read.
        Map<String, String> permissions = new HashMap<>();
        GhAppDto app = ghConnector.getGhApp(logContext, ghAppId, secretName);

        if (app != null) {
            permissions = app.getPermissions();
        }

        return permissions;
    }

    @Override
    public String getAppSlug(LogContext logContext, String ghAppId, String secretName) {
        GhAppDto app = ghConnector.getGhApp(logContext, ghAppId, secretName);
        return app == null ? null : app.getSlug();
    }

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
	 * Stores the id under GHC_<id> for the check-run retry TTL, 300 seconds by default.
	 * getCheckRunRetryCache returns it while present and null once expired, so callers can tell
	 * whether a retry was recorded recently.
	 */
	@Override public void cacheCheckRunRetry(LogContext logContext, String checkRunId) {
		checkRunCache.put(logContext, "GHC_" + checkRunId, checkRunId);
	}

	@Override public String getCheckRunRetryCache(LogContext logContext, String checkRunId) {
		return checkRunCache.get(logContext, "GHC_" + checkRunId);
	}




    /**
     * Assigned in initializeCache. It holds only labels that were found, and createLabelHelper
     * removes an entry whenever it creates that label.
     */
    private Cache<GhLabelDto> labelCache;

    /***
     * Replaces the pull request review comments of the open pull request with the given `head` and `base` branch
     * (or of the pull request given by prIdFromFork when none is open) and reconciles the summary comments.
     * Does nothing if no pull request number can be determined.
     */
    @Override
    public void updateComments(LogContext ctx, String token, ScmRepoBranchIdentifiers scmRepoIdentifiers, String baseBranch, String commitId, String prIdFromFork, List<PullRequestCommentPublishModel> comments) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        try {
            String headBranchName = scmRepoIdentifiers.getBranchName();

            // get pull requests by state and head and base branch
            List<GhPullRequestDto> pullRequests = ghConnector.getPullRequestsByStateAndHeadBaseBranch(ctx, token, owner, repoName, "open", headBranchName, baseBranch);

            // The first open pull request from head into base wins. With none open, prIdFromFork
            // is used, and it may itself be blank.
            String pullNumber = (String) Stream.ofNullable(pullRequests)
                    .flatMap(List::stream)
                    .findFirst()
                    .map(GhPullRequestDto::getNumber)
                    .orElse(prIdFromFork); // if there are no open merge request and PR is from a fork

            if (ObjectUtils.isEmpty(pullNumber)) {
                logger.warn(ctx, "Pull request number is empty");
                return;
            }

            // list pull request comments
            List<GhCommentDto> existingComments = ghConnector.getPullRequestComments(ctx, token, owner, repoName, pullNumber);

            // delete existing previous comment related to mends
            Stream.ofNullable(existingComments)
                    .flatMap(List::stream)
                    .filter(comment -> comment.getBody().contains("# Mend Code Security Check"))
                    .forEach(existingComment -> ghConnector.deletePullRequestComment(ctx, token, owner, repoName, existingComment.getId()));

            // Collect the existing summary comments (top-level PR issue comments) carrying the summary marker.
            List<GhIssueCommentDto> existingSummaryComments = Stream.ofNullable(ghConnector.getIssueComments(ctx, token, owner, repoName, Integer.parseInt(pullNumber)))
                    .flatMap(List::stream)
                    .filter(comment -> comment.getBody() != null && comment.getBody().contains("<!-- MEND-SAST-PR-SUMMARY -->"))
                    .toList();

            // Reuse/update existing summary comments instead of delete-and-create; without a summary model
            // all existing summary comments are deleted.
            PullRequestCommentPublishModel summaryModel = comments.stream()
                    .filter(comment -> comment.getType() == CommentMarkdownType.SAST_PULL_REQUEST_SUMMARY_COMMENT)
                    .findFirst()
                    .orElse(null);

            // With a summary model the existing summary parts are updated in place. Without one
            // they are all deleted, so no stale summary stays on the pull request. A non-numeric
            // pull number makes Integer.parseInt throw, and the catch below ends the whole update.
            if (summaryModel != null) {
                reconcileSummaryComments(ctx, token, owner, repoName, pullNumber, summaryModel, existingSummaryComments);
            } else {
                existingSummaryComments.forEach(existingComment ->
                        ghConnector.deleteIssueComment(ctx, token, owner, repoName, String.valueOf(existingComment.getId())));
            }

            // create new comments persist the PR id
            comments.forEach(comment -> {
                if (comment.getType() == CommentMarkdownType.SAST_PULL_REQUEST_SUMMARY_COMMENT) {
                    return; // already reconciled above
                }
                GhCreatePullRequestCommentDto commentDto = new GhCreatePullRequestCommentDto();
                // The cast requires the factory to return SastPullRequestCommentMarkdown for every
                // non-summary model; anything else throws and the catch below skips the remaining
                // comments.
                SastPullRequestCommentMarkdown markdown = (SastPullRequestCommentMarkdown) markdownFactory.getMarkdown(comment, jsonSerializer);
                commentDto.setBody(markdown.createMarkdown());
                commentDto.setCommit_id(commitId);
                commentDto.setPath(comment.getPath());
                commentDto.setLine(comment.getLine());
                GhCommentDto result = ghConnector.createPullRequestComment(ctx, token, owner, repoName, pullNumber, commentDto);
                // The new comment id and the pull request number are written back into the
                // finding; updateComment and deleteComment take such a comment id.
                comment.getFinding().setPrCommentId(result.getId());
                comment.getFinding().setPrNumber(pullNumber);
            });

        } catch (Exception e) {
            logger.error(ctx, "Unable to update comments, due to an unexpected error", e);
        }
    }

    /**
     * Reconciles the summary comments for a pull request so that existing summary comments are
     * updated (and extras removed) instead of having new ones created on every scan. A single
     * logical summary may be split across several comments because of the byte limit; each part is
     * matched, in order, to an existing part and overwritten when it changed. New parts are created
     * when needed and any leftover parts are deleted.
     */
    private void reconcileSummaryComments(LogContext ctx, String token, String owner, String repoName,
                                          String pullNumber, PullRequestCommentPublishModel model,
                                          List<GhIssueCommentDto> existingComments) {
        // Example: 3 bodies and 5 existing parts update or keep parts 1 to 3 and delete parts 4
        // and 5; 3 bodies and 1 existing part update part 1 and create parts 2 and 3. Matching is
        // by position, in the order getIssueComments returned the parts.
        List<String> bodies = buildSummaryCommentBodies(model);
        for (int i = 0; i < bodies.size(); i++) {
            String body = bodies.get(i);
            if (i < existingComments.size()) {
                GhIssueCommentDto existingComment = existingComments.get(i);
                // Only update when the content changed.
                if (!GhMarkdownSanitizer.sanitize(body).equals(existingComment.getBody())) {
                    // Unchanged parts cost no write, because the stored body is compared with the
                    // sanitized new body first.
                    ghConnector.updateIssueComment(ctx, token, owner, repoName,
                            String.valueOf(existingComment.getId()),
                            GhUpdateIssueCommentDto.builder().body(body).build());
                }
            } else {
                ghConnector.createIssueComment(ctx, token, owner, repoName, Integer.parseInt(pullNumber), body);
            }
        }
        // Delete leftover summary parts that no longer correspond to any generated part.
        for (int i = bodies.size(); i < existingComments.size(); i++) {
            ghConnector.deleteIssueComment(ctx, token, owner, repoName,
                    String.valueOf(existingComments.get(i).getId()));
        }
    }

    /**
     * Builds the (possibly multiple) summary comment bodies for a pull request, splitting the
     * findings so that every part fits the 65034-byte limit. Splitting (rather than truncating)
     * keeps every finding visible across the comments. Each part is sanitized on its own by
     * {@link #createSummaryCommentBody}.
     */
    private List<String> buildSummaryCommentBodies(PullRequestCommentPublishModel model) {
        List<String> bodies = new ArrayList<>();
        List<SastFinding> remaining = model.getFindings();
        int part = 1;
        // A null or empty findings list gives no bodies, and reconcileSummaryComments then deletes
        // every existing summary part.
        while (ObjectUtils.isNotEmpty(remaining)) {
            int count = remaining.size();
            String body = createSummaryCommentBody(model, remaining, count, part);
            // Halve this part until it fits the limit or holds a single finding.
            while (body.getBytes(StandardCharsets.UTF_8).length > 65034
                    && count > 1) {
                // (count + 1) / 2 rounds up, so 10 findings shrink to 5, 3, 2 and 1. Example: if
                // 10 are too big but 3 fit, part 1 holds 3 and the next part starts from the other
                // 7. A single finding that alone is over the limit is still sent as its own part.
                count = (count + 1) / 2;
                body = createSummaryCommentBody(model, remaining, count, part);
            }
            bodies.add(body);
            // Both remaining and the model's findings are subList views of the original list; no
            // findings are copied.
            remaining = remaining.subList(count, remaining.size());
            part++;
        }
        return bodies;
    }

    /**
     * Changes the shared model on each call, overwriting its findings and ordinal, so after
     * buildSummaryCommentBodies the model holds the last part's slice and number.
     */
    private String createSummaryCommentBody(PullRequestCommentPublishModel model, List<SastFinding> remaining, int count, int part) {
        model.setFindings(remaining.subList(0, count));
        model.setOrdinalNumber(part);
        Markdown markdown = markdownFactory.getMarkdown(model, jsonSerializer);
        return GhMarkdownSanitizer.sanitize(markdown.createMarkdown());
    }

    /***
     * Updates a comment for a pull request.
     */
    @Override
    public void updateComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId, String body) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        GhUpdatePullRequestCommentDto update = GhUpdatePullRequestCommentDto.builder()
                .body(body)
                .build();

        ghConnector.updatePullRequestComment(ctx, token, owner, repoName, commentId, update);
    }

    /**
     * Deletes the specified pull request comment.
     */
    @Override
    public void deleteComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        ghConnector.deletePullRequestComment(ctx, token, owner, repoName, commentId);
    }

    /***
     * Creates an issue comment for the specified issue.
     */
    @Override
    public String createIssueComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                     String issueNumber, CommentPublishModel commentModel) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // A non-numeric issueNumber makes Integer.parseInt throw to the caller. The body is sent
        // without the sanitizer that check runs and summaries go through. The returned id is null
        // when creation fails.
        Integer issueNum = Integer.parseInt(issueNumber);
        Markdown markdown = markdownFactory.getMarkdown(commentModel, null);

        GhIssueCommentDto commentDto = ghConnector.createIssueComment(ctx, token, owner, repoName, issueNum, markdown.createMarkdown());

        return (commentDto != null && commentDto.getId() != null) ? commentDto.getId().toString() : null;
    }

    /**
     * Updates an existing issue comment for the specified comment ID.
     */
    @Override
    public void updateIssueComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                   String commentId, CommentPublishModel commentModel) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // Generate the markdown content for the updated comment
        Markdown markdown = markdownFactory.getMarkdown(commentModel, null);

        // Prepare the DTO with the updated comment body
        GhUpdateIssueCommentDto update = GhUpdateIssueCommentDto.builder()
                .body(markdown.createMarkdown())
                .build();

        // Call the connector to update the comment
        ghConnector.updateIssueComment(ctx, token, owner, repoName, commentId, update);
    }

    /**
     * Limits the issue content length by iteratively increasing the number of alerts
     * to be ignored and regenerating the markdown, until the body fits the byte limit
     * or the number of ignored alerts reaches filterLimit.
     */
    private String limitMarkdownLength(LogContext logContext, IssuePublishModel issueModel, String issueBody, long filterLimit) {
        int counter = 0;
        int numberOfAlertsToIgnore = 0;
        while (issueBody != null && issueBody.getBytes(StandardCharsets.UTF_8).length > 65034
                && (numberOfAlertsToIgnore < filterLimit)) {
            counter++;
            // Example with step 1 and filterLimit 4: the body is rendered again ignoring 1, 2, 3
            // and then 4 alerts, and the loop stops at 4 even if still too long. With step 10 and
            // filterLimit 4, one rendering ignoring 10 alerts ends the loop. The model keeps the
            // last count set.
            numberOfAlertsToIgnore = counter * numberOfAlertsToRemoveFromLongIssue;
            logger.warn(logContext, "Issue too long: " + issueBody.getBytes(StandardCharsets.UTF_8).length + " bytes. retry: " + counter);
            issueModel.setNumberOfAlertsToIgnore(numberOfAlertsToIgnore);
            Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
            issueBody = GhMarkdownSanitizer.sanitize(markdown.createMarkdown());
        }
        return issueBody;
    }

    /**
     * Helper method to create a label
     */
    private Label createLabelHelper(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, GhLabelDto request) {
        Label result = null;

        //Remove the comma (,) from the label name
        if (request.getName().contains(",")) {
            // Commas are dropped so the name stays one entry in the comma-separated labels filter
            // that getIssueHelper builds; 'a,b' becomes 'ab'.
            String name = request.getName().replace(",", "");
            request.setName(name);
        }

        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelDto response = ghConnector.createLabel(logContext, token, owner, repository, request);
        // The entry is removed whatever the outcome, so the next isLabelExist asks GitHub instead
        // of using an older cached answer.
        labelCache.remove(logContext, buildLabelCacheKey(owner, repository, request.getName()));
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext, "Failed to create GH Label '" + request.getName() + "'");
        }

        return result;
    }

    @Override
    public Issue getIssue(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String issueNumber) {
        GhIssueDto issueDto = ghConnector.getIssue(logContext, scmToken, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), issueNumber);
        return issueDto != null ? DtoMapperHandler.getModel(issueDto, Issue.class) : null;
    }

    /**
     * Copies the type's filter map so the shared static map is never changed. A non-blank
     * repoNameLabel is appended to the comma-separated labels value, so GitHub returns only issues
     * with both labels. Example: L plus origin-web becomes L,origin-web. A failed fetch returns an
     * empty list.
     */
    private List<Issue> getIssueHelper(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, Map<String, String> issueTypeFilterParams, String repoNameLabel) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        Map<String, String> filterParams = new HashMap<>();

        filterParams.putAll(issueTypeFilterParams);

        if (StringUtils.isNotBlankOrWhitespace(repoNameLabel)) {
            if (filterParams.containsKey("labels")) {
                String labelsString = filterParams.get("labels");
                List<String> labelsList = new ArrayList<>(List.of(labelsString.split(",")));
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

    /**
     * Falls back to the user's profile when the contributor entry has no email. A blank email
     * gives 'empty', and an address that doesn't split into exactly two parts on '@' gives
     * 'invalid', such as one with two '@' signs. Otherwise the result is the part after '@',
     * lowercased and trimmed.
     */
    private String getUserDomain(LogContext logContext, String scmToken, GhAccountDto user) {
        String userEmail, userDomain = null;
        userEmail = user.getEmail();
        if (StringUtils.isBlankOrWhitespace(userEmail)) {
            // Get user info using another api call
            GhAccountDto ghAccountDto = ghConnector.getUserByName(logContext, scmToken, user.getLogin());

            if (ghAccountDto != null)
                userEmail = ghAccountDto.getEmail();
        }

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
     * Returns true if the rendered check run body exceeds the 65034-byte limit.
     * A null summary is treated as not exceeding the limit.
     */
    static boolean exceedsCheckRunByteLimit(String summary) {
        // Counts UTF-8 bytes: 40,000 two-byte characters are 80,000 bytes and exceed the limit
        // although the string has fewer characters than the limit.
        return summary != null && summary.getBytes(StandardCharsets.UTF_8).length > 65034;
    }

    /**
     * Calculates the smallest {@code numberOfAlertsToIgnore} for which {@code fits} holds, by
     * doubling up to 1,048,576 and then using binary search. Assumes that ignoring more alerts
     * never makes the rendered check run longer.
     */
    int fewestAlertsToIgnoreThatFit(IntPredicate fits) {
        int maxNumberOfAlertsToIgnore = 1 << 20; // 1,048,576
        int lo = 0;
        int hi = 1; // render with one ignored alert
        // Example where a body fits from 37 ignored alerts on: hi doubles through 1, 2, 4, 8, 16
        // and 32, all failing, to 64, which fits, with lo at 32. The search then tests 48, 40, 36,
        // 38 and 37 and returns 37. Zero is never tested, so the result is at least 1.
        while (!fits.test(hi)) {
            // If even 1,048,576 ignored alerts do not fit, that cap is returned and
            // prepareCheckRunData's static fallback summary takes over.
            if (hi >= maxNumberOfAlertsToIgnore) {
                return hi;
            }
            lo = hi;
            hi = Math.min(hi * 2, maxNumberOfAlertsToIgnore);
        }
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (fits.test(mid)) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return hi;
    }

    /**
     * Prepare (but do not create/update) the check run data with the markdown data
     */
    private void prepareCheckRunData(LogContext ctx, GhCheckRunDto checkRunDto, String token,
                                     ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                     CheckRunMarkdownType checkRunType, CheckRunExtraData data, RepositorySettings repoSettings) {
        // The project token is kept only when shouldAddWsInfo allows it; otherwise it is cleared
        // on data itself before any rendering, so no markdown shows it.
        boolean addWsInfo = shouldAddWsInfo(ctx, repoSettings, data);

        if (!addWsInfo && data != null) {
            data.setProjectToken(null);
        }

        ScmRepoIdentifiers issueRepoIdentifiers = scmRepoIdentifiers;
        String originRepoLabelName = null;

        // When issues live in a separate issue repository, vulnerability and license check runs
        // query that repository and narrow by the origin-<repo> label. Example: repository web
        // with issue repository tracker searches tracker for issues labelled origin-web.
        if ((checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES
                || checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) &&
                repoSettings != null &&
                StringUtils.isNotBlankOrWhitespace(repoSettings.getIssueSettings().getIssueRepoName())) {

            String issueRepoName = repoSettings.getIssueSettings().getIssueRepoName();
            issueRepoIdentifiers = issueRepoIdentifiers.withRepoName(issueRepoName);
            originRepoLabelName = "origin-" + scmRepoIdentifiers.getRepoName();
        }

        List<Issue> issues = new ArrayList<>();

        // Only fetch issues if the check run type is VULNERABILITIES or LICENSE
        if (checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES) {
            issues.addAll(getVulnerabilityIssues(ctx, token, issueRepoIdentifiers, originRepoLabelName));
        } else if (checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) {
            issues.addAll(getLicenseIssues(ctx, token, issueRepoIdentifiers, originRepoLabelName));
        }

        // Build the Check Run model
        CheckRunPublishModel checkRunModel = CheckRunModelFactory.getCheckRunModel(ctx, checkRunType, data, issues, repoSettings);

        // Generate the Markdown content
        CheckRunMarkdown markdown = (CheckRunMarkdown) markdownFactory.getMarkdown(checkRunModel, null);
        String checkRunSummary = GhMarkdownSanitizer.sanitize(markdown.createMarkdown());

        // Get final check run summary, ignoring alerts if needed to stay within the byte limit
        if ((checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES ||
                checkRunType == VulnerabilityCheckRunType.NO_VULNERABILITIES ||
                checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS ||
                checkRunType == LicenseCheckRunType.NO_VIOLATIONS ||
                checkRunType == IaCViolationCheckRunType.FOUND_VIOLATIONS ||
                checkRunType == SastCheckRunType.FOUND_VULNERABILITIES) &&
                exceedsCheckRunByteLimit(checkRunSummary)) {
            // Only the six result types listed above are trimmed; any other type over the limit
            // goes straight to the static summary. render sets a field on data, so data must be
            // non-null on this path, and it is left holding the count last tried.
            logger.warn(ctx, "CheckRun too long: " + checkRunSummary.getBytes(StandardCharsets.UTF_8).length + " bytes");

            // Render the check run summary with the given number of alerts ignored.
            IntFunction<String> render = numOfAlertsToIgnore -> {
                data.setNumberOfAlertsToIgnore(numOfAlertsToIgnore);
                CheckRunPublishModel model = CheckRunModelFactory.getCheckRunModel(ctx, checkRunType, data, issues, repoSettings);
                return GhMarkdownSanitizer.sanitize(markdownFactory.getMarkdown(model, null).createMarkdown());
            };

            // Find the fewest alerts to ignore so the check run fits, using a binary search.
            int alertToIgnore = fewestAlertsToIgnoreThatFit(numOfAlertsToIgnore ->
                    !exceedsCheckRunByteLimit(render.apply(numOfAlertsToIgnore)));
            // Rendered once more with the chosen count, because the search keeps only the number
            // and not the body.
            checkRunSummary = render.apply(alertToIgnore);
        }

        // Fall back to a short static summary if the check run still exceeds the limit.
        if (exceedsCheckRunByteLimit(checkRunSummary)) {
            logger.error(ctx, "CheckRun still too long after removing rows, using a short summary");
            checkRunSummary = "The full scan results could not be displayed in GitHub. "
                    + "To view the results, navigate to the Mend Application.";
        }

        // Name, title and status come from the markdown object built for this check-run type.
        checkRunDto.setName(markdown.getName());
        checkRunDto.getOutput().setTitle(markdown.getTitle());
        checkRunDto.getOutput().setSummary(checkRunSummary);
        checkRunDto.setHead_sha(commitId);
        checkRunDto.setStatus(markdown.getStatus());

        // Vulnerability, license and IaC check runs decide via decideConclusion; SAST vulnerability
        // check runs via decideConclusionSAST; the SAST initial scan is always neutral.
        String conclusion = markdown.getConclusion();
        if (checkRunType instanceof VulnerabilityCheckRunType
                || checkRunType instanceof LicenseCheckRunType
                || checkRunType instanceof IaCViolationCheckRunType) {
            // Without extra data an empty branch name is passed to the conclusion rules.
            String branchName = data != null ? data.getBranchName() : "";
            conclusion = decideConclusion(conclusion, checkRunType, repoSettings, branchName, data);
        } else if (checkRunType == SastCheckRunType.FOUND_VULNERABILITIES) {
            conclusion = decideConclusionSAST(data, repoSettings);
        } else if (checkRunType == SastCheckRunType.INITIAL_SCAN) {
            conclusion = "neutral";
        }
        checkRunDto.setConclusion(conclusion);

        // An updated run's fetched DTO may still carry completed_at. Clearing it when no
        // conclusion is set keeps the request from sending a completion time without a conclusion.
        if (conclusion == null && checkRunDto.getCompleted_at() != null) {
            checkRunDto.setCompleted_at(null);
        }

        // Update details url only in VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN case.
        if (checkRunType == VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN) {
            // Points the run's details link at the repository's configuration file page, whose
            // name comes from global settings; a failed lookup leaves the link as it was.
            GlobalSettings globalSettings = getGlobalSettings(ctx, token, scmRepoIdentifiers);
            String owner = scmRepoIdentifiers.getOwnerName();
            String repoName = scmRepoIdentifiers.getRepoName();

            GhFileContentsDto confFileContents = ghConnector.getFile(ctx, token, owner, repoName, globalSettings.getRepoConfigFileName(), null);

            if (confFileContents != null && StringUtils.isNotBlank(confFileContents.getHtml_url())) {
                checkRunDto.setDetails_url(confFileContents.getHtml_url());
            }
        }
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


    /**
     * Checks the operator-provided file once, at construction, by deserializing it as
     * GhRepositorySettings. A blank value, a null result or a parse exception all give null; on
     * success the raw text, not the parsed object, is returned.
     */
    private String getUserConfigFile() {
        String userConfigurationFile = getUserProvidedDefaultConfigurationFile();
        if (StringUtils.isBlankOrWhitespace(userConfigurationFile)) {
            return null;
        }
        boolean error = false;
        try {
            GhRepositorySettings parsedFile = jsonSerializer.deserialize(userConfigurationFile, GhRepositorySettings.class);
            if (parsedFile == null) {
                error = true;
            }
        } catch (Exception ex) {
            logger.error("Failed to parse user provided default Acme configuration file. Content: " + userConfigurationFile, ex);
            error = true;
        }
        if (error) {
            return null;
        }
        return userConfigurationFile;
    }

    /**
     * Three outcomes: an error result carrying the caller's token when the installation call fails
     * or no token can be minted, a result with the configuration account's token when the
     * repository is found, and null when there is no installation or no such repository. Token
     * minting bypasses the token cache.
     */
    private ConfigRepoSearchResult findConfigurationRepoInConfigurationAccount(LogContext logContext, String accessToken) {
        String ghAppId = config.getString("gh.application.id");
        String secretName = config.getString("github.private.key");

        Pair<Boolean, GhInstallationDto> getRepoInstallationResponse = ghConnector.getRepoInstallation(logContext, ghAppId, secretName,
                configurationAccountName, configurationRepoName);
        if (!getRepoInstallationResponse.getKey()) {
            logger.error(logContext, "Failed to get installation for repo: " + configurationAccountName + "/" + configurationRepoName);
            SettingsError error = new FailedToGetSettingsFileError(configurationAccountName, configurationRepoName, "global-config.json",
                    "default branch");
            return new ConfigRepoSearchResult(error, accessToken);
        }
        GhInstallationDto installationDto = getRepoInstallationResponse.getValue();
        if ((installationDto != null) && (installationDto.getId() != null)) {
            String installationAccessToken = getInstallationAccessToken(logContext, installationDto.getId().toString(), ghAppId, secretName);
            if (installationAccessToken == null) {
                logger.error(logContext, "Failed to get installation access token for installation id: " + installationDto.getId());
                SettingsError error = new FailedToGetSettingsFileError(configurationAccountName, configurationRepoName,
                        "global-config.json", "default branch");
                return new ConfigRepoSearchResult(error, accessToken);
            }
            ScmRepoBranchIdentifiers configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, installationAccessToken,
                    new ScmRepoIdentifiers(configurationAccountName, configurationRepoName));
            if (configRepo != null) {
                logger.info(logContext, "Found configuration repo in configuration account: " + configRepo.getFullName());
                return new ConfigRepoSearchResult(installationAccessToken, configRepo);
            }
        }
        return null;
    }

    /**
     * Expects 'algorithm=hex'. Example: 'sha1=ab12' gives 'ab12'. 'sha1=' splits into one part
     * because trailing empty strings are dropped, and 'a=b=c' splits into three; both get the
     * placeholder.
     */
    private String getHmacFromHeaderMsg(String hmacHeaderMsg) {
        boolean hasHMAC = hmacHeaderMsg.split("=").length == 2;
        if (hasHMAC) {
            String providedHMAC = hmacHeaderMsg.split("=")[1];
            if (StringUtils.isNotBlank(providedHMAC)) {
                return providedHMAC;
            } else {
                return "fakeHmacValue"; // just to fail the compare
            }
        } else {
            return "fakeHmacValue"; // just to fail the compare
        }
    }

    /**
     * Picks the conclusion a 'failure' result should become. On a release branch with GitHub
     * settings, license and IaC runs use the release-branch fail flags, where true means failure
     * and false success; otherwise the configured conclusion levels apply. Vulnerability runs go
     * through decideConclusionSca. Settings of another class fall back to a fresh default
     * CheckRunSettings.
     */
    private String getUserConclusionLevel(
            CheckRunMarkdownType checkRunType,
            RepositorySettings repoSettings,
            String branchName,
            CheckRunExtraData data) {
        ReleaseBranchSettings releaseBranchSettings = null;
        CheckRunSettings checkRunSettings;
        if (repoSettings instanceof GhRepositorySettings) {
            checkRunSettings = ((GhRepositorySettings) repoSettings).getCheckRunSettings();

            // override checkRunSettings for releaseBranch
            if (repoSettings.getScanSettings().isReleaseBranch(branchName)){
                releaseBranchSettings = ((GhRepositorySettings) repoSettings).getReleaseBranchSettings();
            }
        } else {
            checkRunSettings = new CheckRunSettings();
        }

        if (checkRunType instanceof LicenseCheckRunType) {
            return (releaseBranchSettings != null)
                    ? (releaseBranchSettings.getCheckRunSettings().getFailOnLicenseViolation() ?
                       "failure" : "success") :
                    checkRunSettings.getLicenseCheckRunConclusionLevel();
        }
        if (checkRunType instanceof VulnerabilityCheckRunType){
            return decideConclusionSca(data, checkRunSettings, releaseBranchSettings);
        }
        return (releaseBranchSettings != null)
                ? (releaseBranchSettings.getCheckRunSettings().getFailOnIacFindings() ?
                   "failure" : "success") :
                checkRunSettings.getIacCheckRunConclusionLevel();
    }

    /**
     * Only a 'failure' conclusion is reconsidered: it becomes the user's configured level unless
     * that is blank. The previous-check-run-status types keep the markdown's conclusion. Example:
     * markdown says failure and the license level is set to neutral, so the run concludes neutral.
     */
    private String decideConclusion(String conclusion, CheckRunMarkdownType checkRunType, RepositorySettings repoSettings,
                                    String branchName, CheckRunExtraData data) {
        String updatedConclusion = conclusion;
        // previous check runs keep their conclusion unchanged
        if (LicenseCheckRunType.PREV_CHECK_RUN_STATUS.equals(checkRunType)) {
            return updatedConclusion;
        }
        if (VulnerabilityCheckRunType.PREV_CHECK_RUN_STATUS.equals(checkRunType)) {
            return updatedConclusion;
        }
        if("failure".equals(conclusion)) {
            updatedConclusion = getUserConclusionLevel(checkRunType, repoSettings, branchName, data);
            if(StringUtils.isBlank(updatedConclusion)) {
                updatedConclusion = conclusion;
            }
        }
        return updatedConclusion;
    }

    /**
     * Applies only when the vulnerable level is failure; any other level is returned unchanged.
     * Strict modes come first: FAILURE fails on a partial scan failure, FAIL_ON_WARNING also on
     * warnings. Then on a release branch only the release-branch minimums are checked, elsewhere
     * only the default-branch ones. With neither minimum set the level, failure, is returned. A
     * missing minimum defaults to 0.0 CVSS or Low.
     */
    protected String decideConclusionSca(CheckRunExtraData data, CheckRunSettings checkRunSettings, ReleaseBranchSettings releaseBranchSettings) {
        if (checkRunSettings.getVulnerableCheckRunConclusionLevel().equals("failure")) {
            // In FAILURE strict mode a partial scan failure fails the check run
            if (CheckRunStrictMode.FAILURE.equals(checkRunSettings.getStrictMode()) && ScaResultsBuilderUtils.hasPartialScanFailure(data.getPartialErrorsFailedDepManagers(), data.getScaRepoResults())) {
                return "failure";
            }

            // In FAIL_ON_WARNING strict mode a partial scan failure or a warning fails the check run
            if (CheckRunStrictMode.FAIL_ON_WARNING.equals(checkRunSettings.getStrictMode()) && (ScaResultsBuilderUtils.hasPartialScanFailure(data.getPartialErrorsFailedDepManagers(), data.getScaRepoResults())
                    || StringUtils.isNotBlankOrWhitespace(data.getPartialWarningDepManagers()))) {
                return "failure";
            }

            //Check minCVSS & minSeverity for releaseBranch
            if (releaseBranchSettings != null) {
                ReleaseBranchCheckRunSettings checkRunSettingsForReleaseBranch
                        = releaseBranchSettings.getCheckRunSettings();

                // If the release branch sets neither minimum, the default-branch minimums are not
                // consulted and the level is returned.
                if (checkRunSettingsForReleaseBranch.getFailOnVulnerabilityMinCvss()  != null ||
                        checkRunSettingsForReleaseBranch.getFailOnVulnerabilityMinSeverity()  != null) {

                    String minCvss = Optional.ofNullable(checkRunSettingsForReleaseBranch.getFailOnVulnerabilityMinCvss())
                            .orElse("0.0");

                    String minSeverity = Optional.ofNullable(checkRunSettingsForReleaseBranch.getFailOnVulnerabilityMinSeverity())
                            .orElse("Low");

                    return checkVulnerabilities(data, minCvss, minSeverity);
                }
            } else {
                //Check minCVSS & minSeverity for defaultBranch
                if (checkRunSettings.getFailOnVulnerabilityMinCvss()  != null ||
                        checkRunSettings.getFailOnVulnerabilityMinSeverity()  != null) {
                    String minCvss = Optional.ofNullable(checkRunSettings.getFailOnVulnerabilityMinCvss())
                            .orElse("0.0");

                    String minSeverity = Optional.ofNullable(checkRunSettings.getFailOnVulnerabilityMinSeverity())
                            .orElse("Low");

                    return checkVulnerabilities(data, minCvss, minSeverity);
                }
            }
        }
        return checkRunSettings.getVulnerableCheckRunConclusionLevel();
    }

    /**
     * Scores are used only when minCvss is above 0.0: any alert scoring at or above it fails, and
     * an alert without a score counts as 10.0. Otherwise severities are compared through the enum.
     * Alerts without vulnerability data are skipped, and no match gives success. Any exception,
     * such as an unparsable score or a null alert list, gives failure. Example: minCvss 7.0 fails
     * on an alert scored 7.5 and on an unscored one.
     */
    private String checkVulnerabilities(CheckRunExtraData data, String minCvss, String minSeverity) {
        try {
            boolean prioritizeScore = Double.parseDouble(minCvss) > Double.parseDouble("0.0");
            
            for (Alert alert : data.getAlerts()) {
                VulnerabilityAlert vulnerabilityAlert = alert.getVulnerabilityAlert();
                if (vulnerabilityAlert != null) {
                    if (prioritizeScore) {
                        String scoreStr = AlertUtils.getVulnerabilityAlertScore(vulnerabilityAlert, CvssDisplayMode.VER_3_0);
                        double score = (scoreStr != null) ? Double.parseDouble(scoreStr) : 10.0;

                        if (score >= Double.parseDouble(minCvss)) {
                            return "failure";
                        }
                    } else {
                        String severity = AlertUtils.getVulnerabilityAlertSeverity(vulnerabilityAlert, CvssDisplayMode.VER_3_0);
                        int comparisonSeverity;

                        // Enum compareTo gives the minimum's position minus the alert's, so the
                        // result depends on VulnerabilitySeverity's declaration order; a name not
                        // in the enum fails the run.
                        try {
                            comparisonSeverity = VulnerabilitySeverity
                                    .valueOf(minSeverity.toUpperCase())
                                    .compareTo(VulnerabilitySeverity
                                    .valueOf(severity.toUpperCase()));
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
            return "success";
        } catch (Exception e) {
            logger.warn("An error occurred", e);
            return "failure";
        }
    }

    /**
     * Settings of another class fall back to default SAST settings. A success level returns
     * success. A failure level with data checks new findings at or above the threshold. Any other
     * level, or no data, gives failure.
     */
    private String decideConclusionSAST(CheckRunExtraData data, RepositorySettings repoSettings) {
        SASTCheckRunSettings checkRunSettings = new SASTCheckRunSettings();
        if (repoSettings instanceof GhRepositorySettings) {
            checkRunSettings = ((GhRepositorySettings)repoSettings).getCheckRunSettingsSAST();
        }

        // Lowercased so the configured level matches whatever its letter case.
        String conclusionLevel = checkRunSettings.getCheckRunConclusionLevel().toLowerCase();
        if (conclusionLevel.equals("success")) {
            return "success";
        }
        if (conclusionLevel.equals("failure") && data != null) {
            SastScanResults scanResults = data.getSastScanResults();
            String severityThreshold = checkRunSettings.getSeverityThreshold().toLowerCase();

            // The cases fall through: LOW checks low, medium and high counts; MEDIUM checks medium
            // and high; HIGH only high. Example: threshold medium with 0 medium and 2 high new
            // findings gives failure; threshold high with 5 medium and 0 high gives success. An
            // unmatched threshold type gives success.
            switch (SastFindingSeverity.getType(severityThreshold)) {
                case LOW:
                    if (scanResults.getLowSeverityNewFindings() > 0)
                        return "failure";

                case MEDIUM:
                    if (scanResults.getMediumSeverityNewFindings() > 0)
                        return "failure";

                case HIGH:
                    if (scanResults.getHighSeverityNewFindings() > 0){
                        return "failure";
                    }
                    break;
                default:
                    break;
            }
            return "success";
        }
        //Return failure if data is null or the conclusion level is neither success nor failure
        return "failure";
    }

    /**
     * The primary flag is compared as the string 'true'. Without a primary entry the first address
     * is used.
     */
    private String getPrimaryEmail(List<GhEmailDto> emailsDto) {
        // try to get primary email
        for (GhEmailDto emailDto : emailsDto) {
            if (emailDto.getPrimary().equals("true")) {
                return emailDto.getEmail();
            }
        }
        if (!emailsDto.isEmpty()) {
            return emailsDto.get(0).getEmail();
        }
        return null;
    }

    private boolean shouldAddWsInfo(LogContext ctx, RepositorySettings repoSettings, CheckRunExtraData data) {
        boolean addProjectToken = false;
        // This only applies to existing users or apps other than LORLERIX_BOLT_FOR_GITHUB. Even
        // then, the info is added only on the base branch and only when the settings allow it for
        // this branch type.
        if (data != null && (data.isExistingUser() || data.getScmApplicationType() != ScmApplicationType.LORLERIX_BOLT_FOR_GITHUB)) {
            if (repoSettings != null) {
                boolean isReleaseBranch = repoSettings.getScanSettings().isReleaseBranch(data.getBranchName());
                if(repoSettings.shouldShowWsInfoInCheckRuns(isReleaseBranch)) {
                    addProjectToken = data.isBaseBranch();
                }
            }
            // never add the info for public repos on github.com
            String githubUrl = config.getString("github.api.url");
            // github.api.url is read from configuration on each call. Example: an existing user's
            // base-branch run on a public repository with the GitHub.com app type gets false even
            // when settings allow the info.
            if ((data.getScmApplicationType() == ScmApplicationType.LORLERIX_FOR_GITHUB_COM) ||
                    (StringUtils.isNotBlank(githubUrl) && githubUrl.contains("github.com"))) {
                if (data.isRepoPublic()){
                    return false;
                }
            }
        }
        return addProjectToken;
    }

    private Issue getIssueByTitle(LogContext logContext, String scmToken, String owner, String repoName, String label, String title) {
        String query = "label:\"" + label.replace(" ", "+") + "\"+" +
                "repo:\"" + owner + "/" + repoName + "\"+" +
                "\"" + title + "\"" + "in:title";

        GhIssueSearchDto searchResults = ghConnector.searchIssues(logContext, scmToken, query);
        if (searchResults != null && searchResults.getTotal_count() > 0 && searchResults.getItems() != null && searchResults.getItems().size() > 0) {
            Issue issue = DtoMapperHandler.getModel(searchResults.getItems().get(0), Issue.class);
            return issue;
        } else {
            return null; //if we got 0 results \ fail
        }
    }

    /**
     * Posts issueRequest's comment only when the mapped issue, the issue number and a non-blank
     * comment are all present; the comment call's result is ignored.
     */
    private Issue extractIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest, GhIssueDto issuesDto) {
        Issue issue = DtoMapperHandler.getModel(issuesDto, Issue.class);
        if (issue != null && issueNumber != null &&StringUtils.isNotBlankOrWhitespace(issueRequest.getComment())) {
            ghConnector.createIssueComment(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, issueRequest.getComment());
        }
        return issue;
    }

    /**
     * Matches the configuration repository name ignoring case, so x matches a configured X.
     */
    private boolean shouldCacheGlobalSettings(String repoName) {
        return ( enhancedCachingSettings.shouldCacheGlobalSettings() && configurationRepoName.equalsIgnoreCase(repoName));
    }

    /**
     * && binds tighter than ||: true when config-repo caching applies to this repository, or when
     * repository caching is on for every repository.
     */
    private boolean shouldCacheRepo(String repoName) {
        return ( enhancedCachingSettings.shouldCacheGlobalSettings() && configurationRepoName.equalsIgnoreCase(repoName)   || enhancedCachingSettings.shouldCacheRepo());
    }

    /**
     * Each key starts with the connector call it caches and joins its parts with '_'; the clear
     * methods rebuild keys from the same parts to remove entries.
     */
    private String buildRepoCacheKey(String ownerName, String repoName) {
        return "ghConnector.getRepository_"+ownerName+"_"+repoName;
    }

    private String buildLabelCacheKey(String ownerName, String repoName, String labelName) {
        return "ghConnector.getLabel_"+ownerName+"_"+repoName+"_"+labelName;
    }

    private String buildConfigIssueCacheKey(String ownerName, String repoName) {
        return "ghConnector.getIssues_configError_"+ownerName+"_"+repoName;
    }

    private String buildRepoFileCacheKey(String ownerName, String repoName, String branchName, String fileName) {
        return "ghConnector.getFileContent_"+ownerName+"_"+repoName+"_"+branchName+"_"+fileName;
    }
}
