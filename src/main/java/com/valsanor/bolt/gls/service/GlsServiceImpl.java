/*
 * Implements the platform-neutral ScmService and ScmWebhookService contracts for a self-hosted
 * GitLab server, turning each call into GlsConnector REST requests against the configured server
 * URL and mapping the returned DTOs into shared models through DtoMapperHandler. Incoming system
 * hooks are parsed in getPayload and checked against the configured secret token in
 * isPayloadAuthenticated. Check runs are emulated with commit build statuses plus a commit comment
 * that carries a hidden HTML marker, so later reads find the result body again through
 * getCheckRunComment. Label lookups can go through an in-memory label cache that every label
 * creation invalidates. Configuration-file selection, label names and cache sizing are all read
 * once in the constructor.
 */
package com.valsanor.bolt.gls.service;

import com.valsanor.bolt.gls.connector.GlsConnector;
import com.valsanor.bolt.gls.connector.dto.BranchDto;
import com.valsanor.bolt.gls.connector.dto.BuildStatusDto;
import com.valsanor.bolt.gls.connector.dto.CommitDiffDto;
import com.valsanor.bolt.gls.connector.dto.CommitDto;
import com.valsanor.bolt.gls.connector.dto.CommitStatusesDto;
import com.valsanor.bolt.gls.connector.dto.DiscussionDto;
import com.valsanor.bolt.gls.connector.dto.IssueDto;
import com.valsanor.bolt.gls.connector.dto.JobDto;
import com.valsanor.bolt.gls.connector.dto.LabelDto;
import com.valsanor.bolt.gls.connector.dto.MemberDto;
import com.valsanor.bolt.gls.connector.dto.MergeRequestDto;
import com.valsanor.bolt.gls.connector.dto.NoteDto;
import com.valsanor.bolt.gls.connector.dto.PipelineDto;
import com.valsanor.bolt.gls.connector.dto.ProjectDto;
import com.valsanor.bolt.gls.connector.dto.ProjectHookDto;
import com.valsanor.bolt.gls.connector.dto.RepositoryFileDto;
import com.valsanor.bolt.gls.connector.dto.TreeItemDto;
import com.valsanor.bolt.gls.connector.dto.UserDto;
import com.valsanor.bolt.gls.connector.dto.request.CreateBuildStatusDto;
import com.valsanor.bolt.gls.connector.dto.request.CreateFileDto;
import com.valsanor.bolt.gls.connector.dto.request.CreateIssueDto;
import com.valsanor.bolt.gls.connector.dto.request.CreateLabelDto;
import com.valsanor.bolt.gls.connector.dto.request.CreateMergeRequestDto;
import com.valsanor.bolt.gls.connector.dto.request.CreateProjectHookDto;
import com.valsanor.bolt.gls.connector.dto.request.DeleteFileDto;
import com.valsanor.bolt.gls.connector.dto.request.UpdateFileDto;
import com.valsanor.bolt.gls.connector.dto.request.UpdateIssueDto;
import com.valsanor.bolt.gls.connector.dto.request.UpdateMergeRequestDto;
import com.valsanor.bolt.gls.connector.dto.webhook.GlsPushPayloadDto;
import com.valsanor.bolt.gls.connector.dto.webhook.GroupRenameHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.IssueHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.MergeRequestHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.NoteHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.ProjectCreatedHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.ProjectDestroyedHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.ProjectRenameHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.ProjectTransferredHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.SystemHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.UserAddToGroupHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.UserAddToTeamHookDto;
import com.valsanor.bolt.gls.connector.dto.webhook.UserHookDto;
import com.valsanor.bolt.gls.service.body.GlsMarkdownFactoryImpl;
import com.valsanor.bolt.gls.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.gls.service.body.dashboard.model.GitLabSecurityDashboard;
import com.valsanor.bolt.gls.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.markdown.checkrun.CheckRunModelFactory;
import com.valsanor.bolt.markdown.issue.IssueModelFactory;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunOutput;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.ModifyProductInstallPayload;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.ProductRenamePayload;
import com.valsanor.bolt.model.gh.ProjectRenamePayload;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.RepositoryTransferredPayload;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.WebHookPayload;
import com.valsanor.bolt.model.gh.Webhook;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.gl.CommitStatusSettings;
import com.valsanor.bolt.model.gl.GlRepositorySettings;
import com.valsanor.bolt.model.gl.SASTCommitStatusSettings;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scm.ConfigRepoSearchResult;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

/**
 * GitLab server implementation of the SCM service. Every repository call splits ScmRepoIdentifiers
 * into owner and repository name and passes getScmUrl() plus the caller's token to GlsConnector.
 * Operations with no GitLab counterpart here (app installations, JWT, OAuth, branch protection,
 * webhook listing) return null, an empty collection, true or do nothing, so callers must handle
 * those results.
 */
public class GlsServiceImpl extends ScmService implements ScmWebhookService {

    /**
     * Only read by getScaDocLinkByScmName, which wraps it in an HTML anchor for markdown bodies.
     */
    public static final String GLS_SCA_DOC_LINK = "https://docs.mend.io/bundle/integrations/page/installing_mend_for_gitlab.html#Scan-Settings-(scanSettings)";

    /**
     * GitLab commit status states. createCheckRun compares the trimmed, lower-cased status
     * settings against these with startsWith, so a setting of "Success " or "successful" still
     * selects success.
     */
    public static final String COMMIT_STATUS_SUCCESS = "success";
    public static final String COMMIT_STATUS_FAILED = "failed";
    protected static final String COMMIT_STATUS_NONE = "none";

    /**
     * Configuration keys read on every call rather than cached, so a changed webhook URL or secret
     * takes effect without a restart; the same secret is written into new project hooks by
     * createProjectWebhook and checked by isPayloadAuthenticated.
     */
    private static final String GITHUB_WEBHOOK_URL = "github.webhook.url";
    private static final String GITHUB_WEBHOOK_SECRET = "github.webhook.secret";

    /**
     * Each issue label has a current name and a "new" name. Labels are always created under the
     * new name, while issue lookups query the new name first and fall back to the current one only
     * when the new label does not exist in the project.
     */
    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_KEY = "github.label.name.ws.issue";
    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_NEW_KEY = "github.label.name.ws.issue.new";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_VULNERABILITY_ISSUE_KEY = "github.label.description.ws.issue";
    private static final String GITHUB_LABEL_COLOR_WS_VULNERABILITY_ISSUE_KEY = "github.label.color.ws.issue";
    private static final String GITHUB_LABEL_NAME_WS_LICENSE_ISSUE_KEY = "github.label.name.ws.license.issue";
    private static final String GITHUB_LABEL_NAME_WS_LICENSE_ISSUE_NEW_KEY = "github.label.name.ws.license.issue.new";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_LICENSE_ISSUE_KEY = "github.label.description.ws.license.issue";
    private static final String GITHUB_LABEL_COLOR_WS_LICENSE_ISSUE_KEY = "github.label.color.ws.license.issue";
    private static final String GITLAB_SECURITY_DASHBOARD_MANUAL_JOB_NAME_KEY = "gitlab.security.dashboard.manual.job.name";
    private static final String GITLAB_LABEL_NAME_WS_CONFIG_ERROR_ISSUE_KEY = "gitlab.label.name.ws.config.error.issue";
    private static final String GITLAB_LABEL_NAME_WS_CONFIG_ERROR_ISSUE_NEW_KEY = "gitlab.label.name.ws.config.error.issue.new";
    private static final String GITLAB_LABEL_DESCRIPTION_WS_CONFIG_ERROR_ISSUE_KEY = "gitlab.label.description.ws.config.error.issue";
    private static final String GITLAB_LABEL_COLOR_WS_CONFIG_ERROR_ISSUE_KEY = "gitlab.label.color.ws.config.error.issue";
    private static final String GITHUB_LABEL_NAME_WS_IAC_VIOLATION_ISSUE_KEY = "github.label.name.ws.iac.violation.issue";
    private static final String GITHUB_LABEL_NAME_WS_IAC_VIOLATION_ISSUE_NEW_KEY = "github.label.name.ws.iac.violation.issue.new";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_IAC_VIOLATION_ISSUE_KEY = "github.label.description.ws.iac.violation.issue";
    private static final String GITHUB_LABEL_COLOR_WS_IAC_VIOLATION_ISSUE_KEY = "github.label.color.ws.iac.violation.issue";

    private static final String GITHUB_LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_KEY = "github.label.name.ws.sast.vulnerability";
    private static final String GITHUB_LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_NEW_KEY = "github.label.name.ws.sast.vulnerability.new";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_SAST_VULNERABILITY_ISSUE_KEY = "github.label.description.ws.sast.vulnerability";
    private static final String GITHUB_LABEL_COLOR_WS_SAST_VULNERABILITY_ISSUE_KEY = "github.label.color.ws.sast.vulnerability";

    /**
     * Fallbacks used when the matching configuration keys are absent; each default current name
     * equals its default new name, so out of the box the fallback query in the issue getters
     * repeats the same label.
     */
    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT = "Mend: dependency security vulnerability";
    private static final String GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT_NEW = "Mend: dependency security vulnerability";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_VULNERABILITY_ISSUE_DEFAULT = "Security vulnerability detected by Mend";
    private static final String GITHUB_LABEL_COLOR_WS_VULNERABILITY_ISSUE_DEFAULT = "d1260f";
    private static final String GITHUB_LABEL_NAME_WS_LICENSE_ISSUE_DEFAULT = "Mend: license policy violation";
    private static final String GITHUB_LABEL_NAME_WS_LICENSE_ISSUE_DEFAULT_NEW = "Mend: license policy violation";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_LICENSE_ISSUE_DEFAULT = "License policy violation detected by Mend";
    private static final String GITHUB_LABEL_COLOR_WS_LICENSE_ISSUE_DEFAULT = "ff8c00";
    private static final String GITLAB_SECURITY_DASHBOARD_MANUAL_JOB_NAME_DEFAULT = "lorlerix-security-publisher";

    private static final String GITLAB_LABEL_NAME_WS_CONFIG_ERROR_ISSUE_DEFAULT = "Mend: configuration error";
    private static final String GITHUB_LABEL_NAME_WS_CONFIG_ERROR_ISSUE_DEFAULT_NEW = "Mend: configuration error";
    private static final String GITLAB_LABEL_DESCRIPTION_WS_CONFIG_ERROR_ISSUE_DEFAULT = "Mend configuration error";
    private static final String GITLAB_LABEL_COLOR_WS_CONFIG_ERROR_ISSUE_DEFAULT = "6b2296";
    private static final String GITHUB_LABEL_NAME_WS_IAC_VIOLATION_ISSUE_DEFAULT = "Mend: IaC violation";
    private static final String GITHUB_LABEL_NAME_WS_IAC_VIOLATION_ISSUE_DEFAULT_NEW = "Mend: IaC violation";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_IAC_VIOLATION_ISSUE_DEFAULT = "IaC violation detected by Mend";
    private static final String GITHUB_LABEL_COLOR_WS_IAC_VIOLATION_ISSUE_DEFAULT = "fbca04";
    private static final String GITHUB_LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_DEFAULT = "Mend: code security findings";
    private static final String GITHUB_LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_DEFAULT_NEW = "Mend: code security findings";
    private static final String GITHUB_LABEL_DESCRIPTION_WS_SAST_VULNERABILITY_ISSUE_DEFAULT = "Code security findings detected by Mend";
    private static final String GITHUB_LABEL_COLOR_WS_SAST_VULNERABILITY_ISSUE_DEFAULT = "E4A555";

    /**
     * Upper bound on configuration inheritance depth, copied into the inherited
     * maxInheritanceRecursion field by the constructor.
     */
    private static final String GITLAB_MAX_INHERITANCE_RECURSION_KEY = "gitlab.max.inheritance.recursion";
    public static final int GITLAB_MAX_INHERITANCE_RECURSION_DEFAULT = 10;

    /**
     * Switches label caching in isLabelExist; the environment variable is passed to
     * config.getBoolean as a third source next to the key and the default.
     */
    private static final String ENHANCED_CACHING_LABELS_KEY = "bolt.settings.enhanced.caching.labels";
    private static final String ENHANCED_CACHING_LABELS_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_LABELS";
    private static final boolean ENHANCED_CACHING_LABELS_DEFAULT_VALUE = true;

    /**
     * Maximum number of entries in the in-memory label cache.
     */
    private static final String SCM_API_RESPONSE_CACHE_MAX_SIZE_KEY = "bolt.settings.scm.api.cache.size";
    private static final int SCM_API_RESPONSE_CACHE_MAX_SIZE_DEFAULT_VALUE = 5000;

    /**
     * Label cache entry lifetime in seconds, also overridable through the named environment
     * variable.
     */
    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_KEY = "bolt.settings.scm.api.cache.time.to.live.in.seconds";
    private static final String SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_ENV_VAR_NAME = "MEND_ENHANCED_CACHING_TTL_IN_SECONDS";
    private static final int SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 3600;


    /**
     * Header that carries the GitLab event type, returned unchanged by getScmPayloadEvent despite
     * the constant's name.
     */
    private static final String GITHUB_EVENT_HEADER = "X-GitLab-Event";

    /**
     * GitLab sends the webhook's secret token verbatim in this header; isPayloadAuthenticated
     * compares its first value against the configured secret.
     */
    private static final String GITLAB_TOKEN_HEADER = "X-Gitlab-Token";

    /**
     * One access token from configuration serves every repository and group;
     * getInstallationAccessToken returns it for any arguments.
     */
    private static final String SCM_ACCESS_TOKEN = "scm.access.token";

    /**
     * Base server URL; getScmUrl strips one trailing slash before it is passed to GlsConnector.
     */
    private static final String SCM_SERVER_URL = "scm.server.url";
    /**
     * GitLab's Developer access level is 30, so isUserAuthorised accepts Developer and any higher
     * role such as Maintainer (40) or Owner (50), and rejects Guest (10) and Reporter (20).
     */
    private static final int DEVELOPER_ACCESS_LEVEL = 30;

    /**
     * Maps each current hidden comment header to an alternate header that getCheckRunComment also
     * accepts, so comments marked either way are found and then rewritten in place.
     * SAST_HIDDEN_HEADER has no entry, so SAST comments match only their own header.
     */
    private static final Map<String, String> OLD_HEADER_NAMES = new HashMap<String, String>() {
        {
            put("MEND-VULNERABILITY", "LORLERIX");
            put("MEND-LICENSE", "LORLERIX-LICENSE");
            put("MEND-MIGRATION", "LORLERIX-MIGRATION");
            put("MEND-CONFIGURATION-CHANGE", "LORLERIX-CONFIGURATION-CHANGE");
            put("MEND-IAC", "LORLERIX-IAC");
        }
    };

    /**
     * Tag names embedded in an HTML comment at the end of every check-run comment;
     * getHiddenHeaderFromCheckRunName maps check-run names onto them and getCheckRunComment
     * searches commit notes for them.
     */
    public static final String VULNERABILITY_HIDDEN_HEADER = "MEND-VULNERABILITY";
    public static final String LICENSE_HIDDEN_HEADER = "MEND-LICENSE";
    public static final String MIGRATION_HIDDEN_HEADER = "MEND-MIGRATION";
    public static final String CONFIGURATION_HIDDEN_HEADER = "MEND-CONFIGURATION-CHANGE";
    public static final String IAC_HIDDEN_HEADER = "MEND-IAC";
    public static final String SAST_HIDDEN_HEADER = "MEND-SAST";

    /**
     * Only the labels flag is ever set, from the constructor; the other flags keep their false
     * default, so only label lookups are cached.
     */
    private EnhancedCachingSettings enhancedCachingSettings;

    @Data
    private class EnhancedCachingSettings {

        private boolean globalSettingsEnabled;
        private boolean labelsEnabled;
        private boolean repoEnabled;
        private boolean configIssuesEnabled;

        public boolean shouldCacheGlobalSettings() {
            return this.globalSettingsEnabled;
        }

        public boolean shouldCacheLabels() {
            return this.labelsEnabled;
        }

        public boolean shouldCacheRepo() {
            return this.repoEnabled;
        }

        public boolean shouldCacheConfigIssues() {
            return this.configIssuesEnabled;
        }
    }

    /**
     * In-memory cache of found labels keyed by buildLabelCacheKey. Only hits are stored, and every
     * label creation removes the key for that label name.
     */
    private Cache<LabelDto> labelCache;

    /**
     * Owns all HTTP traffic to GitLab; created once per service instance from the same
     * IocContainer.
     */
    private GlsConnector glsConnector;

    /**
     * Label names, descriptions and colours resolved once in the constructor from configuration
     * with the defaults above; the "New" names are the ones used for creation and for the first
     * issue query.
     */
    private String vulnerabilityLabelDescription;
    private String vulnerabilityLabelName;
    private String vulnerabilityLabelNameNew;
    private String vulnerabilityLabelColor;

    private String licenseViolationLabelDescription;
    private String licenseViolationLabelName;
    private String licenseViolationLabelNameNew;
    private String licenseViolationLabelColor;

    private String iacViolationLabelName;
    private String iacViolationLabelNameNew;
    private String iacViolationLabelDescription;
    private String iacViolationLabelColor;

    /**
     * Reassigned from configuration on every isPayloadAuthenticated call; it holds no state
     * between calls.
     */
    private String payloadSecret;
    private ConfigurationMgr config;

    /**
     * Name of the manual pipeline job that getSecurityDashboardJobIdByCommitIdAndBranchName looks
     * for; when that job exists for a commit, createCheckRun skips posting a build status.
     */
    private String securityDashboardManualJobName;

    /**
     * Candidate default configuration files loaded at construction;
     * getDefaultRepoConfigurationFile picks one per call, with userConfigFile taking precedence
     * when it parsed.
     */
    private String defaultConfigFile;
    private String userConfigFile;
    private String sastOnlyConfigFile;
    private String scaAndSastConfigFile;

    private String configErrorLabelName;
    private String configErrorLabelNameNew;
    private String configErrorLabelDescription;
    private String configErrorLabelColor;

    private String sastVulnerabilityLabelName;
    private String sastVulnerabilityLabelNameNew;
    private String sastVulnerabilityLabelColor;
    private String sastVulnerabilityLabelDescription;

    /**
     * Order matters: the superclass must be built first because the config-file helpers,
     * jsonSerializer and markdownFactory come from it, and config must be assigned before any
     * label name is read. Everything is read once here, so configuration changes to names, cache
     * size or config files need a new instance.
     */
    public GlsServiceImpl(IocContainer ioc) {
        super(ioc, new GlsMarkdownFactoryImpl(), GlRepositorySettings.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(GlsServiceImpl.class);
        config = ioc.get(ConfigurationMgr.class);
        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        this.vulnerabilityLabelName = config.getString(GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_KEY, GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT);
        this.vulnerabilityLabelNameNew = config.getString(GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_NEW_KEY, GITHUB_LABEL_NAME_WS_VULNERABILITY_ISSUE_DEFAULT_NEW);
        this.vulnerabilityLabelDescription = config.getString(GITHUB_LABEL_DESCRIPTION_WS_VULNERABILITY_ISSUE_KEY, GITHUB_LABEL_DESCRIPTION_WS_VULNERABILITY_ISSUE_DEFAULT);
        this.vulnerabilityLabelColor = config.getString(GITHUB_LABEL_COLOR_WS_VULNERABILITY_ISSUE_KEY, GITHUB_LABEL_COLOR_WS_VULNERABILITY_ISSUE_DEFAULT);
        this.licenseViolationLabelName = config.getString(GITHUB_LABEL_NAME_WS_LICENSE_ISSUE_KEY, GITHUB_LABEL_NAME_WS_LICENSE_ISSUE_DEFAULT);
        this.licenseViolationLabelNameNew = config.getString(GITHUB_LABEL_NAME_WS_LICENSE_ISSUE_NEW_KEY, GITHUB_LABEL_NAME_WS_LICENSE_ISSUE_DEFAULT_NEW);
        this.licenseViolationLabelDescription = config.getString(GITHUB_LABEL_DESCRIPTION_WS_LICENSE_ISSUE_KEY, GITHUB_LABEL_DESCRIPTION_WS_LICENSE_ISSUE_DEFAULT);
        this.licenseViolationLabelColor = config.getString(GITHUB_LABEL_COLOR_WS_LICENSE_ISSUE_KEY, GITHUB_LABEL_COLOR_WS_LICENSE_ISSUE_DEFAULT);
        this.securityDashboardManualJobName = config.getString(GITLAB_SECURITY_DASHBOARD_MANUAL_JOB_NAME_KEY, GITLAB_SECURITY_DASHBOARD_MANUAL_JOB_NAME_DEFAULT);
        this.configErrorLabelName = config.getString(GITLAB_LABEL_NAME_WS_CONFIG_ERROR_ISSUE_KEY, GITLAB_LABEL_NAME_WS_CONFIG_ERROR_ISSUE_DEFAULT);
        this.configErrorLabelNameNew = config.getString(GITLAB_LABEL_NAME_WS_CONFIG_ERROR_ISSUE_NEW_KEY, GITHUB_LABEL_NAME_WS_CONFIG_ERROR_ISSUE_DEFAULT_NEW);
        this.configErrorLabelDescription = config.getString(GITLAB_LABEL_DESCRIPTION_WS_CONFIG_ERROR_ISSUE_KEY, GITLAB_LABEL_DESCRIPTION_WS_CONFIG_ERROR_ISSUE_DEFAULT);
        this.configErrorLabelColor = config.getString(GITLAB_LABEL_COLOR_WS_CONFIG_ERROR_ISSUE_KEY, GITLAB_LABEL_COLOR_WS_CONFIG_ERROR_ISSUE_DEFAULT);
        this.iacViolationLabelName = config.getString(GITHUB_LABEL_NAME_WS_IAC_VIOLATION_ISSUE_KEY, GITHUB_LABEL_NAME_WS_IAC_VIOLATION_ISSUE_DEFAULT);
        this.iacViolationLabelNameNew = config.getString(GITHUB_LABEL_NAME_WS_IAC_VIOLATION_ISSUE_NEW_KEY, GITHUB_LABEL_NAME_WS_IAC_VIOLATION_ISSUE_DEFAULT_NEW);
        this.iacViolationLabelDescription = config.getString(GITHUB_LABEL_DESCRIPTION_WS_IAC_VIOLATION_ISSUE_KEY, GITHUB_LABEL_DESCRIPTION_WS_IAC_VIOLATION_ISSUE_DEFAULT);
        this.iacViolationLabelColor = config.getString(GITHUB_LABEL_COLOR_WS_IAC_VIOLATION_ISSUE_KEY, GITHUB_LABEL_COLOR_WS_IAC_VIOLATION_ISSUE_DEFAULT);
        this.sastVulnerabilityLabelName = config.getString(GITHUB_LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_KEY, GITHUB_LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_DEFAULT);
        this.sastVulnerabilityLabelNameNew = config.getString(GITHUB_LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_NEW_KEY, GITHUB_LABEL_NAME_WS_SAST_VULNERABILITY_ISSUE_DEFAULT_NEW);
        this.sastVulnerabilityLabelDescription = config.getString(GITHUB_LABEL_DESCRIPTION_WS_SAST_VULNERABILITY_ISSUE_KEY, GITHUB_LABEL_DESCRIPTION_WS_SAST_VULNERABILITY_ISSUE_DEFAULT);
        this.sastVulnerabilityLabelColor = config.getString(GITHUB_LABEL_COLOR_WS_SAST_VULNERABILITY_ISSUE_KEY, GITHUB_LABEL_COLOR_WS_SAST_VULNERABILITY_ISSUE_DEFAULT);

        // The environment variable, when set, overrides the configuration key; otherwise the
        // default keeps label caching on.
        boolean enhancedCachingLabelsEnabled = config.getBoolean(ENHANCED_CACHING_LABELS_KEY, ENHANCED_CACHING_LABELS_DEFAULT_VALUE, ENHANCED_CACHING_LABELS_ENV_VAR_NAME);

        int cacheMaxSize = config.getInt(SCM_API_RESPONSE_CACHE_MAX_SIZE_KEY, SCM_API_RESPONSE_CACHE_MAX_SIZE_DEFAULT_VALUE);
        int timeToLive = config.getInt(SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_KEY, SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_DEFAULT_VALUE, SCM_API_RESPONSE_CACHE_TIME_TO_LIVE_ENV_VAR_NAME);

        // One cache per service instance; with the defaults it holds up to 5000 labels for 3600
        // seconds each.
        this.labelCache = cacheFactory.createCache(CacheType.IN_MEMORY, LabelDto.class, cacheMaxSize, timeToLive);

        // Must be assigned before any isLabelExist call, which dereferences it without a null
        // check.
        enhancedCachingSettings = new EnhancedCachingSettings();
        enhancedCachingSettings.setLabelsEnabled(enhancedCachingLabelsEnabled);

        this.glsConnector = new GlsConnector(ioc);
        // The three default files are loaded by name through the inherited helper;
        // getUserConfigFile runs after them and yields null when no valid user file is provided.
        this.defaultConfigFile = getDefaultConfigurationFile("gl.lorlerix");
        this.sastOnlyConfigFile = getDefaultConfigurationFile("gl_sast.lorlerix");
        this.scaAndSastConfigFile = getDefaultConfigurationFile("gl_sca-sast.lorlerix");
        this.userConfigFile = getUserConfigFile();
        // Stored in the inherited field used when merging configuration files with their parents.
        this.maxInheritanceRecursion = config.getInt(GITLAB_MAX_INHERITANCE_RECURSION_KEY, GITLAB_MAX_INHERITANCE_RECURSION_DEFAULT);
    }

    /**
     * Ignores the app id and secret name; validates the single configured token against the
     * server.
     */
    @Override
    public HttpResponse validateConnection(LogContext logContext, String ghAppId, String secretName) {
        String token = getInstallationAccessToken(logContext, null, null, null);
        return glsConnector.validateConnection(logContext, getScmUrl(), token);
    }

    /**
     * Returns null unless modelClass is WebHookPayload. The payload is first read as a
     * SystemHookDto only to get event_name and object_kind, then parsed again as the specific hook
     * DTO and mapped to the shared payload model. Unknown events also yield null.
     */
    @Override
    public <T extends com.valsanor.bolt.model.Model> T getPayload(LogContext logContext, String payload, Class<T> modelClass) {
        SystemHookDto obj = null;
        T requestDto = null;

        if (modelClass.equals(WebHookPayload.class)) {
            obj = jsonSerializer.deserialize(payload, SystemHookDto.class);
        }

        if (obj != null) {
            // The branches are tested in order and the first match wins, so event_name checks
            // listed before merge_request take precedence over an object_kind match on the same
            // payload.
            if ("push".equalsIgnoreCase(obj.getEvent_name())) {
                obj = jsonSerializer.deserialize(payload, GlsPushPayloadDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, PushPayload.class);
            } else if ("user_remove_from_team".equalsIgnoreCase(obj.getEvent_name())) {
                obj = jsonSerializer.deserialize(payload, UserAddToTeamHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, ModifyRepoInstallPayload.class);
            } else if ("user_add_to_team".equalsIgnoreCase(obj.getEvent_name())) {
                obj = jsonSerializer.deserialize(payload, UserAddToTeamHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, ModifyRepoInstallPayload.class);
            } else if ("user_destroy".equalsIgnoreCase(obj.getEvent_name())) {
                obj = jsonSerializer.deserialize(payload, UserHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, InstallationPayload.class);
            } else if ("merge_request".equalsIgnoreCase(obj.getObject_kind())) {
                obj = jsonSerializer.deserialize(payload, MergeRequestHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, PullRequestPayload.class);
            } else if ("user_add_to_group".equalsIgnoreCase(obj.getEvent_name())) {
                obj = jsonSerializer.deserialize(payload, UserAddToGroupHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, ModifyProductInstallPayload.class);
            } else if ("user_remove_from_group".equalsIgnoreCase(obj.getEvent_name())) {
                obj = jsonSerializer.deserialize(payload, UserAddToGroupHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, ModifyProductInstallPayload.class);
            } else if ("project_destroy".equalsIgnoreCase(obj.getEvent_name())) {
                obj = jsonSerializer.deserialize(payload, ProjectDestroyedHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, ModifyRepoInstallPayload.class);
            } else if ("project_create".equalsIgnoreCase(obj.getEvent_name())) {
                obj = jsonSerializer.deserialize(payload, ProjectCreatedHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, ModifyRepoInstallPayload.class);
            } else if ("project_transfer".equalsIgnoreCase(obj.getEvent_name())) {
                obj = jsonSerializer.deserialize(payload, ProjectTransferredHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, RepositoryTransferredPayload.class);
            } else if ("project_rename".equalsIgnoreCase(obj.getEvent_name())) {
                obj = jsonSerializer.deserialize(payload, ProjectRenameHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, ProjectRenamePayload.class);
            } else if ("group_rename".equalsIgnoreCase(obj.getEvent_name())) {
                obj = jsonSerializer.deserialize(payload, GroupRenameHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, ProductRenamePayload.class);
            } else if ("issue".equalsIgnoreCase(obj.getObject_kind())) {
                obj = jsonSerializer.deserialize(payload, IssueHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, IssuesPayload.class);
            } else if ("note".equalsIgnoreCase(obj.getObject_kind())) {
                obj = jsonSerializer.deserialize(payload, NoteHookDto.class);
                requestDto = DtoMapperHandler.getHookModel(obj, CommentPayload.class);
            }
        }

        // Null here means the event is not handled by this integration.
        return requestDto;
    }

    /**
     * Not supported for GitLab; always returns null.
     */
    @Override
    public <T extends Model> String getPayloadAsString(LogContext logContext, T payload) {
        return null;
    }

    /**
     * No environment id is carried in GitLab payloads here; always returns null.
     */
    @Override
    public String getWsEnvIdByPayload(ScmLogContext logContext, String payload) {
        return null;
    }

    /**
     * Returns every value of the event header, or null when the header is absent from the map.
     */
    @Override
    public List<String> getScmPayloadEvent(Map<String, List<String>> headers, String payload) {
        return headers.get(GITHUB_EVENT_HEADER);
    }

    /**
     * The second element of the returned pair is always null. When the configured secret is blank
     * or the literal "NONE", every payload counts as authenticated and only a warning is logged.
     */
    @Override
    public Pair<Boolean, String> isPayloadAuthenticated(ScmLogContext logContext, String payload, Map<String, List<String>> headers) {
        boolean isPayloadAuthenticated = false;
        payloadSecret = config.getString(GITHUB_WEBHOOK_SECRET);
        if (StringUtils.isNotBlank(payloadSecret) && !"NONE".equals(payloadSecret)) {
            List<String> signatureHeader = headers.get(GITLAB_TOKEN_HEADER);
            // A missing header, an empty value list or a blank first value leaves the result
            // false.
            if ((signatureHeader != null) && (!signatureHeader.isEmpty()) && (StringUtils.isNotBlank(signatureHeader.get(0)))) {
                String signature = signatureHeader.get(0);
                // MessageDigest.isEqual compares the whole byte arrays in time that does not
                // depend on where the first difference is; different lengths give false.
                isPayloadAuthenticated = MessageDigest.isEqual(
                        payloadSecret.getBytes(StandardCharsets.UTF_8),
                        signature.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            logger.warn(logContext, "No payload secret was retrieved from the configuration, payload skipped");
            isPayloadAuthenticated = true;
        }
        return new Pair<>(isPayloadAuthenticated, null);
    }

    /**
     * JWT issuer lookup has no GitLab counterpart here; always returns null.
     */
    @Override
    public String getJwtIssuer(LogContext logContext, String jwt, String secret) {
        return null;
    }

    /**
     * OAuth exchange is not used with a personal token; always returns null.
     */
    @Override
    public String getOauthToken(LogContext logContext, String clientId, String clientSecret, String state) {
        return null;
    }

    /**
     * All parameters are ignored: every repository and group uses the single configured token.
     */
    @Override
    public String getInstallationAccessToken(LogContext logContext, String ghAppId, String secretName, String installationName) {
        return config.getString(SCM_ACCESS_TOKEN);
    }

    /**
     * App installations do not exist for this integration; the installation and account lookups
     * below return null.
     */
    @Override
    public List<Installation> getAllAppInstallations(LogContext logContext, String ghAppId, String secretName) {
        return null;
    }

    @Override
    public Installation getInstallation(LogContext logContext, String ghAppId, String secretName, String appInstallationId) {
        return null;
    }

    @Override
    public Installation getInstallation(LogContext logContext, String userToken, String installationName) {
        return null;
    }

    @Override
    public Account getAccount(LogContext logContext, String userToken, ScmOwnerIdentifiers scmIdentifiers) {
        return null;
    }

    @Override
    public List<Account> getInstallationAccounts(LogContext logContext, String ghAppId, String secretName) {
        return null;
    }

    /**
     * Looks the label up by exact name, without the cache, and renames it only when it exists; a
     * missing label is a silent no-op.
     */
    @Override
    public void renameLabel(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, String oldName, String newName) {
        String owner = scmIdentifiers.getOwnerName();
        String repository = scmIdentifiers.getRepoName();
        LabelDto oldLabel = getLabel(logContext, token, owner, repository, oldName);
        if (oldLabel != null) {
            glsConnector.renameLabel(logContext, getScmUrl(), token, owner, repository, oldLabel, newName);
        }
    }

    /**
     * The "new" label names are the ones labels are created with and the first name queried by the
     * issue getters.
     */
    @Override
    public String getNewSecurityVulnerabilityLabelName() {
        return this.vulnerabilityLabelNameNew;
    }

    @Override
    public String getNewLicenseViolationLabelName() {
        return this.licenseViolationLabelNameNew;
    }

    @Override
    public String getNewConfigErrorLabelName() {
        return this.configErrorLabelNameNew;
    }

    @Override
    public String getNewIaCViolationLabelName() {
        return this.iacViolationLabelNameNew;
    }

    /**
     * Maintenance notice labels are not used on GitLab; null name.
     */
    @Override
    public String getNewMaintenanceNoticeLabelName() {
        return null;
    }

    @Override
    public String getNewSastVulnerabilityLabelName() {
        return this.sastVulnerabilityLabelNameNew;
    }

    /**
     * Installation-scoped repository listing and installation lifecycle calls have no GitLab
     * meaning here; they return null or do nothing.
     */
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

    /**
     * Lists every project the token can see through getAllProjects with no filter, each paired
     * with a null key; a null connector result gives an empty list.
     */
    @Override
    public List<Pair<String, Repository>> getAllIntegratedRepositories(LogContext logContext, String token, ScmOwnerIdentifiers scmIdentifiers) {
        List<Pair<String, Repository>> integratedRepositories = new ArrayList<>();
        List<ProjectDto> projects = glsConnector.getAllProjects(logContext, getScmUrl(), token, null);
        if (projects != null) {
            for (ProjectDto project : projects) {
                integratedRepositories.add(new Pair<>(null, DtoMapperHandler.getModel(project, Repository.class)));
            }
        }
        return integratedRepositories;
    }

    /**
     * No token metadata is tracked; always an empty list.
     */
    @Override
    public List<ApiAccessTokenMeta> getActivePrivateAcessTokenMetaData(LogContext logContext, String ghAppId, String secretName, String collectionName) {
        return new ArrayList<>();
    }

    /**
     * The account token is the same token the caller already holds.
     */
    @Override
    public String getAccountToken(LogContext logContext, String token, ScmOwnerIdentifiers scmIdentifiers) {
        return token;
    }

    @Override
    public String getAccountInstallationId(LogContext logContext, ScmOwnerIdentifiers scmIdentifiers) {
        return null;
    }

    /**
     * HTML anchor text meant to end a sentence in markdown bodies, with a trailing space.
     */
    @Override
    public String getScaDocLinkByScmName() {
        return "<a href=\"" + GLS_SCA_DOC_LINK + "\">the documentation</a> for more details. ";
    }

    /**
     * Shortcut that posts a QUEUED vulnerability check with no extra data.
     */
    @Override
    public CheckRun createCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, RepositorySettings repoSettings, String head_sha) {
        return createCheckRun(logContext, token, scmIdentifiers, repoSettings, head_sha, VulnerabilityCheckRunType.QUEUED, null);
    }

    /**
     * Emulates a check run: builds markdown for the type, writes it to a commit comment, then
     * posts a GitLab build status for head_sha. Returns an empty CheckRun when the type is
     * disabled or a neutral status is turned off, a CheckRun with id "NO_CHECK_RUN" when the
     * security dashboard job exists, null when the sha or markdown is blank or the status could
     * not be created or read back.
     */
    @Override
    public CheckRun createCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers,
            RepositorySettings repoSettings, String head_sha, CheckRunMarkdownType type, CheckRunExtraData data) {

        if (isCheckRunDisabled(type, repoSettings)) {
            return new CheckRun();
        }

        logger.info(logContext, "Creating BuildStatus for GL commit. Type: " + type.getClass().getSimpleName() + "." + type.toString());
        CheckRun checkRun = null;

        if (StringUtils.isNotBlank(head_sha)) {
            List<com.valsanor.bolt.model.gh.Issue> scmIssues = new ArrayList<>();
            String owner = scmIdentifiers.getOwnerName();
            String repository = scmIdentifiers.getRepoName();
            // Project token info is shown only for base-branch runs whose settings allow it;
            // otherwise it is cleared from data before the markdown model is built.
            boolean addWsInfo = shouldAddWsInfo(logContext, repoSettings, data);
            if (!addWsInfo && data != null) {
                data.setProjectToken(null);
            }

            // Only the "found" types need the open issues, which the markdown model uses to list
            // findings; other types pass an empty list.
            if (type == VulnerabilityCheckRunType.FOUND_VULNERABILITIES) {
                scmIssues.addAll(getVulnerabilityIssues(logContext, token, scmIdentifiers));
            } else if (type == LicenseCheckRunType.FOUND_VIOLATIONS) {
                scmIssues.addAll(getLicenseIssues(logContext, token, scmIdentifiers));
            } else if (type == IaCViolationCheckRunType.FOUND_VIOLATIONS) {
                scmIssues.addAll(getIaCIssues(logContext, token, scmIdentifiers));
            }

            CheckRunPublishModel checkRunModel = CheckRunModelFactory.getCheckRunModel(logContext, type, data, scmIssues, repoSettings);
            CheckRunMarkdown markdown = (CheckRunMarkdown) markdownFactory.getMarkdown(checkRunModel, jsonSerializer);
            String checkRunSummary = markdown.createMarkdown();

            // Both the summary and the sha must be non-blank; otherwise nothing is posted and null
            // is returned.
            if (StringUtils.isNotBlanks(checkRunSummary, head_sha)) {
                String scmUrl = getScmUrl();
                String hiddenHeaderName = markdown.getCommentHiddenHeaderName();

                CommitStatusSettings commitStatusSettings;
                SASTCommitStatusSettings sastCommitStatusSettings;

                // Settings of another class yield freshly constructed settings objects, whose
                // defaults decide neutral handling and statuses.
                if (repoSettings instanceof GlRepositorySettings) {
                    commitStatusSettings = ((GlRepositorySettings) repoSettings).getCommitStatusSettings();
                    sastCommitStatusSettings = ((GlRepositorySettings) repoSettings).getCommitStatusSettingsSAST();
                }
                else {
                    commitStatusSettings = new CommitStatusSettings();
                    sastCommitStatusSettings = new SASTCommitStatusSettings();
                }

                // For NEUTRAL the comment is skipped only when both the neutral status and the
                // neutral comment are disabled. With the status disabled but the comment enabled,
                // the comment is still written and the method then returns at the next check.
                if (type == VulnerabilityCheckRunType.NEUTRAL
                        && !commitStatusSettings.isEnableNeutralCommitStatus()
                        && !commitStatusSettings.isEnableNeutralCommitComment()) {
                    logger.info(logContext, "CommitComment was not created because EnableNeutralCommitComment is false.");
                } else {
                    updateOrCreateCheckRunComment(logContext, getScmUrl(), token, owner, repository, head_sha, checkRunSummary, hiddenHeaderName);
                }
                // The comment has already been written by this point, so a disabled neutral status
                // still leaves the comment on the commit.
                if (type == VulnerabilityCheckRunType.NEUTRAL
                        && !commitStatusSettings.isEnableNeutralCommitStatus()) {
                    logger.info(logContext, "BuildStatus was not created because EnableNeutralCommitStatus is false.");
                    return new CheckRun();
                }

                String vulnerableCommitStatus = commitStatusSettings.getVulnerableCommitStatus();
                String licenseCommitStatus = commitStatusSettings.getLicenseCommitStatus();
                String iacCommitStatus = commitStatusSettings.getIacCommitStatus();

                // A null setting counts as "failed"; any other value is trimmed and lower-cased,
                // so " SUCCESS" becomes "success" before the startsWith tests below.
                vulnerableCommitStatus = vulnerableCommitStatus == null ? COMMIT_STATUS_FAILED : vulnerableCommitStatus.trim().toLowerCase();
                licenseCommitStatus = licenseCommitStatus == null ? COMMIT_STATUS_FAILED : licenseCommitStatus.trim().toLowerCase();
                iacCommitStatus = iacCommitStatus == null ? COMMIT_STATUS_FAILED : iacCommitStatus.trim().toLowerCase();

                // Looks across all pipelines of the commit (null branch) for the configured manual
                // dashboard job; when one exists, no build status is posted.
                String securityDashboardJob = getSecurityDashboardJobIdByCommitIdAndBranchName(logContext, token, scmIdentifiers, head_sha, null);
                if (StringUtils.isNotBlankOrWhitespace(securityDashboardJob)) {
                    logger.info(logContext, "found Mend security dashboard job - skip updating commit status. JobId: " + securityDashboardJob);
                    checkRun = new CheckRun();
                    checkRun.setId("NO_CHECK_RUN");
                } else {
                    CreateBuildStatusDto createBuildStatusDto = new CreateBuildStatusDto();
                    createBuildStatusDto.setName(markdown.getName());
                    createBuildStatusDto.setSha(head_sha);
                    // A failing markdown status is turned into success when the matching per-type
                    // setting starts with "success"; for example a vulnerability check with status
                    // "failed" and setting "Success" posts "success". Non-failing statuses always
                    // pass through unchanged to the last branch.
                    if (type instanceof VulnerabilityCheckRunType && COMMIT_STATUS_FAILED.equals(markdown.getStatus()) && vulnerableCommitStatus.startsWith(COMMIT_STATUS_SUCCESS)) {
                        logger.info(logContext, "vulnerableCommitStatus is success - updating commit status to success");
                        createBuildStatusDto.setState(COMMIT_STATUS_SUCCESS);
                    } else if (type instanceof LicenseCheckRunType && COMMIT_STATUS_FAILED.equals(markdown.getStatus()) && licenseCommitStatus.startsWith(COMMIT_STATUS_SUCCESS)) {
                        logger.info(logContext, "licenseCommitStatus is success - updating commit status to success");
                        createBuildStatusDto.setState(COMMIT_STATUS_SUCCESS);
                    } else if (type instanceof IaCViolationCheckRunType && COMMIT_STATUS_FAILED.equals(markdown.getStatus()) && iacCommitStatus.startsWith(COMMIT_STATUS_SUCCESS)) {
                        logger.info(logContext, "iacCommitStatus is success - updating commit status to success");
                        createBuildStatusDto.setState(COMMIT_STATUS_SUCCESS);
                    } else if (type instanceof SastCheckRunType && COMMIT_STATUS_FAILED.equals(markdown.getStatus())) {
                        String commitStatus = decideCommitStatusSAST(data, sastCommitStatusSettings);
                        logger.info(logContext, String.format("updating SAST commit status to %s", commitStatus));
                        createBuildStatusDto.setState(commitStatus);
                    } else {
                        logger.info(logContext, "updating commit status to: " + markdown.getStatus());
                        createBuildStatusDto.setState(markdown.getStatus());
                    }
                    // Statuses already on the commit reveal which pipeline holds a status of the
                    // same name; getPipelineIdForJobName returns an id only when more than one
                    // pipeline is involved.
                    List<CommitStatusesDto> commitStatuses = glsConnector.getCommitStatuses(logContext, scmUrl, token, owner, repository, createBuildStatusDto);
                    Double pipelineIdForJobName = getPipelineIdForJobName(commitStatuses, createBuildStatusDto.getName());

                    if (pipelineIdForJobName != null) {
                        createBuildStatusDto.setPipeline_id(pipelineIdForJobName);
                    }

                    BuildStatusDto buildStatus = glsConnector.createBuildStatus(logContext, scmUrl, token, owner, repository, createBuildStatusDto);
                    // When creation returns nothing, the latest status with the same name is read
                    // back so the caller can still get a CheckRun for the commit.
                    if (buildStatus == null) {
                        buildStatus = glsConnector.getLatestCommitBuildStatus(logContext, scmUrl, token, owner, repository, head_sha, createBuildStatusDto.getName());
                    }

                    if (buildStatus != null) {
                        checkRun = DtoMapperHandler.getModel(buildStatus, CheckRun.class);
                    } else {
                        logger.error(logContext,"Failed to create GL BuildStatus.");
                    }
                }
            } else {
                logger.error(logContext,"Unable to update BuildStatus, unable to create required markdown");
            }
        } else {
            logger.error(logContext,"Unable to create a BuildStatus without a head commit");
        }
        return checkRun;
    }

    /**
     * Returns the status to post for a failing SAST check. A "success" setting always wins. A
     * "failed" setting with scan results fails only when new findings reach the threshold; any
     * other setting, or missing data or results, yields "failed". Both settings values are
     * lower-cased, so a null commit status or threshold would throw.
     */
    private String decideCommitStatusSAST(CheckRunExtraData data, SASTCommitStatusSettings sastCommitStatusSettings) {
        String commitStatus = sastCommitStatusSettings.getCommitStatus().toLowerCase();
        String severityThreshold;

        if (commitStatus.equals(COMMIT_STATUS_SUCCESS)) {
            return COMMIT_STATUS_SUCCESS;
        }
        else if (commitStatus.equals(COMMIT_STATUS_FAILED) && data != null && data.getSastScanResults() != null) {
            SastScanResults scanResults = data.getSastScanResults();
            severityThreshold = sastCommitStatusSettings.getSeverityThreshold().toLowerCase();
            // The cases deliberately fall through: LOW fails on any new low, medium or high
            // finding, MEDIUM on medium or high, HIGH on high only. Example: threshold "medium"
            // with 3 low, 0 medium and 0 high new findings falls past both checks and returns
            // success.
            switch (SastFindingSeverity.getType(severityThreshold)) {
                case LOW:
                    if (scanResults.getLowSeverityNewFindings() > 0) {
                        return COMMIT_STATUS_FAILED;
                    }
                case MEDIUM:
                    if (scanResults.getMediumSeverityNewFindings() > 0) {
                        return COMMIT_STATUS_FAILED;
                    }
                case HIGH:
                    if (scanResults.getHighSeverityNewFindings() > 0) {
                        return COMMIT_STATUS_FAILED;
                    }
            }
            // Reached when no count at or above the threshold is positive.
            return COMMIT_STATUS_SUCCESS;
        }
        else {
            return COMMIT_STATUS_FAILED;
        }
    }

    /**
     * Finds the latest build status with this name on the commit, trying the name from
     * OLD_CHECK_RUN_NAMES when none exists and the repo does not use the LorleRix check names. For
     * names that carry a comment body, the body is required: without a matching comment the method
     * returns null even though the status exists.
     */
    @Override
    public CheckRun getCheckRunByName(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers,
            RepositorySettings repoSettings,
            String head_sha, String checkRunName) {

        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();

        BuildStatusDto buildStatus = glsConnector.getLatestCommitBuildStatus(logContext, getScmUrl(), token, owner, repoName, head_sha, checkRunName);

        if (!repoSettings.isUseLorleRixCheckNames()
                && (buildStatus == null)
                && OLD_CHECK_RUN_NAMES.containsKey(checkRunName)) {
            String oldCheckRunName = OLD_CHECK_RUN_NAMES.get(checkRunName);
            buildStatus = glsConnector.getLatestCommitBuildStatus(logContext, getScmUrl(), token, owner, repoName, head_sha, oldCheckRunName);
        }

        if (buildStatus != null) {
            CheckRun checkRun = DtoMapperHandler.getModel(buildStatus, CheckRun.class);
            CommitDto commit = glsConnector.getLastCommit(logContext, getScmUrl(), token, owner, repoName, head_sha);
            // The details URL is the commit's web page rather than the build status target.
            checkRun.setDetailsUrl(commit.getWeb_url());

            // The security check and code security check names skip body extraction and return the
            // status-only CheckRun.
            if (shouldExtractCheckRunBody(checkRunName)) {
                Pair<DiscussionDto, NoteDto> checkRunComment = getCheckRunComment(logContext, getScmUrl(), token, owner, repoName, head_sha,
                        getHiddenHeaderFromCheckRunName(checkRunName));

                if (checkRunComment != null) {
                    NoteDto note = checkRunComment.getValue();
                    if (note.getBody() != null) {
                        CheckRunOutput checkRunOutput = new CheckRunOutput();
                        checkRunOutput.setSummary(note.getBody());
                        checkRun.setOutput(checkRunOutput);
                        // Any found body marks the run COMPLETED, whatever state the build status
                        // itself reports.
                        checkRun.setStatus(CheckRunStatusType.COMPLETED);
                        updateDetailsUrlToFailedCheckRunUrlForNeutralCheckRun(checkRun, note);
                        return checkRun;
                    }
                }
                return null;
            } else {
                return checkRun;
            }
        }

        return null;
    }

    /**
     * True for every name except the four security check names, whose results are read from the
     * build status alone.
     */
    private boolean shouldExtractCheckRunBody(String checkRunName) {
        return !(("Mend Security Check").equals(checkRunName)
                || ("LorleRix Security Check").equals(checkRunName)
                || ("Mend Code Security Check").equals(checkRunName)
                || ("LorleRix Code Security Check").equals(checkRunName));
    }

    /**
     * The checkRunName argument is ignored; the security check name is chosen from the repo
     * setting.
     */
    @Override
    public CheckRun getCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, RepositorySettings repoSettings, String head_sha, String checkRunName) {
        return getCheckRunByName(logContext, token, scmIdentifiers, repoSettings, head_sha,
                repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");
    }

    /**
     * Walks back through history from head_sha, a page at a time, looking for a commit that has a
     * vulnerability comment. Stops with null at baseBranchCommitId, when a page holds only one
     * commit, or after maxCommitsToSearch commits. Returns an IN_PROGRESS run when isInProgress is
     * set and the body shows a running or queued icon, otherwise the completed run read from the
     * comment and build status.
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers,
            RepositorySettings repoSettings,
            String head_sha, boolean isInProgress, String currentBranches, String baseBranchCommitId) {
        int commitsSearched = 0;
        String lastCommit = head_sha;
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();

        while (commitsSearched < maxCommitsToSearch) {
            List<CommitDto> commits = glsConnector.getCommits(logContext, getScmUrl(), token, owner, repoName, lastCommit);
            // Each page starts at lastCommit itself, so a page of one holds only the commit
            // already seen and there is nothing older to search.
            if (commits == null || commits.isEmpty() || commits.size() == 1) {
                return null;
            }
            for (CommitDto commitInfo : commits) {
                commitsSearched++;
                String currentCommitId = commitInfo.getId();
                // Reaching the base branch commit ends the search, so only commits unique to the
                // current branch are considered.
                if (currentCommitId.equals(baseBranchCommitId)) {
                    return null;
                }
                // Skips the page's starting commit: head_sha on the first page, and on later pages
                // the last commit of the previous page, which the next request starts from.
                // Example: page one returns H, C1, C2; H is skipped, C1 and C2 are checked, and
                // page two starts at C2 and skips it.
                if (currentCommitId.equals(lastCommit))
                {
                    continue;
                }

                Pair<DiscussionDto, NoteDto> checkRunComment = getCheckRunComment(logContext, getScmUrl(), token, owner, repoName, currentCommitId, VULNERABILITY_HIDDEN_HEADER);

                if (checkRunComment != null) {
                    NoteDto note = checkRunComment.getValue();
                    // The image names are markers in the markdown for running and queued states;
                    // matching either one reports an in-progress run at that commit.
                    if (isInProgress && note.getBody() != null
                            && (note.getBody().contains("in_progress.png") || note.getBody().contains("queued.png"))) {
                        CheckRun checkRun = new CheckRun();
                        checkRun.setStatus(CheckRunStatusType.IN_PROGRESS);
                        checkRun.setHeadSha(currentCommitId);
                        return checkRun;
                    } else if (note.getBody() != null && !note.getBody().contains(
                            "The Security Check did not run on your repository")) {

                        // A body that says the check did not run is passed over and the walk goes
                        // on to older commits.
                        BuildStatusDto buildStatus = glsConnector.getLatestCommitBuildStatus(logContext, getScmUrl(), token, owner, repoName, currentCommitId,
                                repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");

                        // With the default naming, the LorleRix-named status is tried when the
                        // first name gives nothing.
                        if (buildStatus == null && !repoSettings.isUseLorleRixCheckNames()) {
                            buildStatus = glsConnector.getLatestCommitBuildStatus(logContext, getScmUrl(), token, owner, repoName, currentCommitId, "LorleRix Security Check");
                        }

                        // A comment without any matching build status logs an error and ends the
                        // whole search with null rather than continuing.
                        CheckRun checkRun = DtoMapperHandler.getModel(buildStatus, CheckRun.class);
                        if (checkRun == null) {
                            logger.error(logContext, "Despite the checkRun comment existing, the check run itself was null. This shouldn't be possible.");
                            return null;
                        } else {
                            CheckRunOutput checkRunOutput = new CheckRunOutput();
                            checkRunOutput.setSummary(note.getBody());
                            checkRun.setOutput(checkRunOutput);
                            checkRun.setStatus(CheckRunStatusType.COMPLETED);
                            checkRun.setDetailsUrl(commitInfo.getWeb_url());
                            updateDetailsUrlToFailedCheckRunUrlForNeutralCheckRun(checkRun, note);
                            return checkRun;
                        }
                    }
                }
                // Only commits that were examined and gave no result advance the paging start.
                lastCommit = currentCommitId;
            }
        }
        return null;
    }

    /**
     * This overload is not implemented for GitLab and always returns null; the base-commit variant
     * above holds the logic.
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, RepositorySettings repoSettings, String head_sha, boolean isInProgress, String currentBranches) {
        return null;
    }

    /**
     * Passes null branches and a null base commit, so the walk ends only by page size or
     * maxCommitsToSearch.
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers,
            RepositorySettings repoSettings, String head_sha, boolean isInProgress) {
        return getLastCheckRun(logContext, token, scmIdentifiers, repoSettings, head_sha, isInProgress, null, null);
    }

    /**
     * GitLab statuses are posted again per sha and name, so an update is a fresh create and
     * checkRunId is ignored.
     */
    @Override
    public CheckRun updateCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, RepositorySettings repoSettings, String head_sha, String checkRunId, CheckRunMarkdownType type, CheckRunExtraData data) {
        return createCheckRun(logContext, token, scmIdentifiers, repoSettings, head_sha, type, data);
    }

    /**
     * The branch name is passed as the ref to GlsConnector.getLastCommit; null when the branch
     * gives no commit.
     */
    @Override
    public Commit getLastCommit(LogContext logContext, String userToken, ScmRepoBranchIdentifiers scmIdentifiers) {
        Commit commit = null;
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        String branchName = scmIdentifiers.getBranchName();
        CommitDto commitDtc = glsConnector.getLastCommit(logContext, getScmUrl(), userToken, owner, repoName, branchName);
        if (commitDtc != null) {
            commit = DtoMapperHandler.getModel(commitDtc, Commit.class);
            commit.setUrl(commitDtc.getWeb_url());
        }
        return commit;
    }

    /**
     * Returns the base branch and merge-base commit whose commit date is latest, that is the base
     * branch that shares the most recent history with commitId. Both elements are null when no
     * merge base with a parsable date is found.
     */
    @Override
    public Pair<String, Commit> getCommonCommitWithBaseBranch(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, String commitId, Collection<String> baseBranchesNames) {
        Commit commit = null;
        String baseBranchName = null;

        if (baseBranchesNames == null) {
            baseBranchesNames = new HashSet<>();
        }

        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();

        // With no names given, the project's default branch is added into the given collection
        // itself and used as the only base.
        if(baseBranchesNames.isEmpty()) {
            ProjectDto repository = glsConnector.getProject(logContext, getScmUrl(), userToken, owner, repoName);
            baseBranchesNames.add(repository.getDefault_branch());
        }

        Date latestDate = null;
        for (String baseBranch : baseBranchesNames) {
            CommitDto compareResult = glsConnector.getMergeBase(logContext, getScmUrl(), userToken, owner, repoName, commitId, baseBranch);
            // Merge bases without a commit date are skipped entirely.
            if (compareResult != null && compareResult.getCommitted_date() != null) {
                // A merge base equal to commitId means the commit is already in the base branch;
                // this is only logged and the candidate still counts.
                if (commitId.equals(compareResult.getId())) {
                    logger.info(logContext, "Base branch commit is same as commitId: " + commitId);
                }

                // An unparsable date gives null; that candidate is chosen only when nothing has
                // been chosen yet.
                Date commitDate = DateTimeUtils.parseDate(compareResult.getCommitted_date(), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                // Strictly later wins, so on equal dates the branch seen first keeps its place;
                // iteration order follows the collection given. Example: merge bases on branches A
                // and B committed one hour apart choose the later one.
                if (latestDate == null || (commitDate != null && commitDate.after(latestDate))) {
                    commit = DtoMapperHandler.getModel(compareResult, Commit.class);
                    commit.setBaseBranchName(baseBranch);
                    latestDate = commitDate;
                    baseBranchName = baseBranch;
                }
            }
        }

        return new Pair<>(baseBranchName, commit);
    }

    /**
     * Not implemented; always false, so callers treat every commit as absent from the branch.
     */
    @Override
    public boolean doesCommitExistInBranch(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, String commitId, String branchName) {
        //todo - implement for GitLabOnPrem
        return false;
    }

    @Override
    public Commit getCommit(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, String commitId) {
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        CommitDto commitDtc = glsConnector.getCommit(logContext, getScmUrl(), token, owner, repoName, commitId);
        Commit commit = null;
        if (commitDtc != null) {
            commit = DtoMapperHandler.getModel(commitDtc, Commit.class);
            commit.setUrl(commitDtc.getWeb_url());
        }
        return commit;
    }

    /**
     * Maps each tree entry; a null connector result gives an empty list.
     */
    @Override
    public List<TreeItem> getTreeItems(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, String treeId) {
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        List<TreeItemDto> treeItemDtos = glsConnector.getTree(logContext, getScmUrl(), userToken, owner, repoName, treeId);
        List<TreeItem> result = new ArrayList<>();
        if (treeItemDtos != null) {
            for (TreeItemDto item : treeItemDtos) {
                result.add(DtoMapperHandler.getModel(item, TreeItem.class));
            }
        }
        return result;
    }

    /**
     * File search is not supported; returns null.
     */
    @Override
    public List<TreeItem> findFiles(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, String filename) {
        return null;
    }

    /**
     * Reads a file, retrying up to getFileRetries extra times with sleepBetweenGetFileRetries
     * between attempts. A 2xx status or a 404 ends the loop as a success, since a 404 is a
     * definite answer that the file is absent; the returned value is the body of the last
     * response.
     */
    @Override
    public Pair<Boolean, String> getFileContent(LogContext logContext, String userToken, FileRequestParams fileRequestParams) {
        int retryCount = 0;
        Pair<String, String> response;
        boolean success;
        do {
            response = glsConnector.getFileContent(logContext, getScmUrl(), userToken, fileRequestParams.getOwner(), fileRequestParams.getRepository(), fileRequestParams.getPath(), fileRequestParams.getBranch());
            retryCount++;
            success = response.getKey().startsWith("2") || response.getKey().equals("404");
            // Example with getFileRetries = 2: failures at attempts 1 and 2 each sleep, attempt 3
            // ends the loop, giving at most three requests and two sleeps.
            if (!success && retryCount <= getFileRetries) {
                logger.info(logContext, "Failed to get file contents. Retry #" + retryCount);
                try {
                    Thread.sleep(sleepBetweenGetFileRetries);
                } catch (Exception ex) {
                    logger.warn(logContext, "sleep failed. Retry #" + retryCount);
                }
            }
        } while (!success && retryCount <= getFileRetries);

        return new Pair<>(success, response.getValue());
    }

    @Override
    public String getBlobContents(LogContext logContext, String userToken, FileRequestParams fileRequestParams) {
        return null;
    }

    /**
     * Success means the response names a non-blank file path; the file and update calls share the
     * branch, message and content from FileRequestParams.
     */
    @Override
    public boolean createFile(LogContext logContext, String userToken, FileRequestParams fileRequestParams) {
        CreateFileDto request = new CreateFileDto(fileRequestParams.getBranch(), fileRequestParams.getCommitMsg(), fileRequestParams.getContent());
        RepositoryFileDto repositoryFileDto = glsConnector.createFile(logContext, getScmUrl(), userToken, fileRequestParams.getOwner(), fileRequestParams.getRepository(), fileRequestParams.getPath(), request);
        return (repositoryFileDto != null && StringUtils.isNotBlankOrWhitespace(repositoryFileDto.getFile_path()));
    }

    @Override
    public boolean updateFile(LogContext logContext, String userToken, FileRequestParams fileRequestParams) {
        UpdateFileDto request = new UpdateFileDto(fileRequestParams.getBranch(), fileRequestParams.getCommitMsg(), fileRequestParams.getContent());
        RepositoryFileDto repositoryFileDto = glsConnector.updateFile(logContext, getScmUrl(), userToken, fileRequestParams.getOwner(), fileRequestParams.getRepository(), fileRequestParams.getPath(), request);
        return (repositoryFileDto != null && StringUtils.isNotBlankOrWhitespace(repositoryFileDto.getFile_path()));
    }

    /**
     * Deletion success is judged only by a 2xx status string.
     */
    @Override
    public boolean deleteFile(LogContext logContext, String userToken, FileRequestParams fileRequestParams) {
        DeleteFileDto request = new DeleteFileDto(fileRequestParams.getBranch(), fileRequestParams.getCommitMsg());
        String responseStatus = glsConnector.deleteFile(logContext, getScmUrl(), userToken, fileRequestParams.getOwner(), fileRequestParams.getRepository(), fileRequestParams.getPath(), request);
        return (responseStatus != null && responseStatus.startsWith("2"));
    }

    /**
     * Email, user-by-name and change comparison lookups are not supported here and return null.
     */
    @Override
    public String getUserEmail(LogContext logContext, String token) {
        return null;
    }

    @Override
    public Account getUserByName(LogContext logContext, String userToken, String login) {
        return null;
    }

    /**
     * Resolves the user the token belongs to; null when the server gives no user.
     */
    @Override
    public User getConnectedUser(LogContext logContext, String token) {
        UserDto userDto = glsConnector.getConnectedUser(logContext, getScmUrl(), token);
        User user = null;
        if (userDto != null) {
            user = DtoMapperHandler.getModel(userDto, User.class);
        }
        return user;
    }

    @Override
    public Commit getChanges(LogContext ctx, String ghAccessToken, ScmRepoIdentifiers scmIdentifiers, String base, String head) {
        return null;
    }

    /**
     * Current label names; the issue getters fall back to these when the new name does not exist
     * as a label.
     */
    @Override
    public String getSecurityVulnerabilityLabelName()
    {
        return vulnerabilityLabelName;
    }

    @Override
    public String getLicenseViolationLabelName()
    {
        return licenseViolationLabelName;
    }

    @Override
    public String getIaCViolationLabelName() { return iacViolationLabelName; }

    @Override
    public String getMaintenanceNoticeLabelName() {
        return null;
    }

    @Override
    public String getConfigErrorLabelName() {
        return this.configErrorLabelName;
    }

    @Override
    public String getSastVulnerabilityLabelName() {
        return sastVulnerabilityLabelName;
    }

    /**
     * Creates the label under its new name, then drops the cache key for that name even when
     * creation failed, so the next isLabelExist asks GitLab again. Returns null and logs on
     * failure.
     */
    @Override
    public Label createSecurityVulnerabilityLabel(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        Label result = null;
        CreateLabelDto request = new CreateLabelDto(vulnerabilityLabelNameNew, vulnerabilityLabelColor, vulnerabilityLabelDescription);

        String owner = scmIdentifiers.getOwnerName();
        String repository = scmIdentifiers.getRepoName();
        LabelDto response = glsConnector.createLabel(logContext, getScmUrl(), userToken, owner, repository, request);
        labelCache.remove(logContext, buildLabelCacheKey(owner, repository, request.getName()));
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext,"Failed to create label '" + request.getName() + "'");
        }
        return result;
    }

    @Override
    public Label createLicenseViolationLabel(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        Label result = null;
        CreateLabelDto request = new CreateLabelDto(licenseViolationLabelNameNew, licenseViolationLabelColor, licenseViolationLabelDescription);

        String owner = scmIdentifiers.getOwnerName();
        String repository = scmIdentifiers.getRepoName();
        LabelDto response = glsConnector.createLabel(logContext, getScmUrl(), userToken, owner, repository, request);
        labelCache.remove(logContext, buildLabelCacheKey(owner, repository, request.getName()));
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext,"Failed to create label '" + request.getName() + "'");
        }
        return result;
    }

    /**
     * Goes through the generic createLabel, which applies the same cache invalidation and failure
     * logging.
     */
    @Override
    public Label createIaCViolationLabel(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        return createLabel(logContext, userToken, scmIdentifiers, iacViolationLabelNameNew, iacViolationLabelDescription, iacViolationLabelColor);
    }

    /**
     * Issue repo origin labels are not used; returns null.
     */
    @Override
    public Label createIssueRepoOriginLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmIssueRepoIdentifiers, String issueRepoOriginLabel) {
        return null;
    }

    @Override
    public Label createSastVulnerabilityLabel(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        return createLabel(logContext, userToken, scmIdentifiers, sastVulnerabilityLabelNameNew, sastVulnerabilityLabelDescription, sastVulnerabilityLabelColor);
    }

    @Override
    public Label createConfigErrorLabel(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        Label result = null;
        CreateLabelDto request = new CreateLabelDto(configErrorLabelNameNew, configErrorLabelColor, configErrorLabelDescription);

        String owner = scmIdentifiers.getOwnerName();
        String repository = scmIdentifiers.getRepoName();
        LabelDto response = glsConnector.createLabel(logContext, getScmUrl(), userToken, owner, repository, request);
        labelCache.remove(logContext, buildLabelCacheKey(owner, repository, request.getName()));
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext,"Failed to create label '" + request.getName() + "'");
        }
        return result;
    }

    /**
     * Common path for label creation: the label carries its own owner and repository, and the
     * cache key for its name is removed after the request whatever the outcome.
     */
    @Override
    public Label createLabel(LogContext logContext, String userToken, Label label) {
        Label result = null;
        CreateLabelDto request = new CreateLabelDto(label.getName(), label.getColor(), label.getDescription());
        LabelDto response = glsConnector.createLabel(logContext, getScmUrl(), userToken, label.getOwner(), label.getRepository(), request);
        labelCache.remove(logContext, buildLabelCacheKey(label.getOwner(), label.getRepository(), request.getName()));
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext,"Failed to create label '" + request.getName() + "'");
        }
        return result;
    }

    /**
     * Builds a Label from the arguments and the repo identifiers, then delegates to createLabel
     * above.
     */
    @Override
    public Label createLabel(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, String labelName, String labelDescription, String labelColor) {
        Label label = new Label();
        label.setName(labelName);
        label.setColor(labelColor);
        label.setDescription(labelDescription);
        label.setOwner(scmIdentifiers.getOwnerName());
        label.setRepository(scmIdentifiers.getRepoName());
        return createLabel(logContext, userToken, label);
    }

    /**
     * Uses a fixed description and colour for custom label names.
     */
    @Override
    public Label createLabel(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, String labelName) {
        return createLabel(logContext, userToken, scmIdentifiers, labelName, "Custom label for issues opened by LorleRix", "636363");
    }

    /**
     * Deletes by name without touching the label cache, so a cached hit may outlive the label
     * until its time to live ends.
     */
    @Override
    public void deleteLabel(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, String labelName) {
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        glsConnector.deleteLabel(logContext, getScmUrl(), userToken, owner, repoName, labelName);
    }

    /**
     * True when a label with exactly this name exists in the project; with label caching on, a
     * cached hit answers without a request.
     */
    @Override
    public boolean isLabelExist(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, String name) {
        String owner = scmIdentifiers.getOwnerName();
        String repository = scmIdentifiers.getRepoName();
        LabelDto label;
        if (enhancedCachingSettings.shouldCacheLabels()) {
            label = getLabelWithCaching(logContext, token, owner, repository, name);
        } else {
            label = getLabel(logContext, token, owner, repository, name);
        }

        return label != null;
    }

    @Override
    public String getDefaultBranch(ScmLogContext ctx, String token, String repoFullName) {
        return null;
    }

    /**
     * Looks the project up by owner and name; null and an error log when not found.
     */
    @Override
    public com.valsanor.bolt.model.gh.Repository getRepository(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers) {
        Repository result = null;
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        ProjectDto response = glsConnector.getProject(logContext, getScmUrl(), token, owner, repoName);
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Repository.class);
        } else {
            logger.error(logContext,"Failed to get GL project.");
        }
        return result;
    }

    /**
     * Same as above, but by project id.
     */
    @Override
    public com.valsanor.bolt.model.gh.Repository getRepository(LogContext logContext, String token, String repoId) {
        Repository result = null;
        ProjectDto response = glsConnector.getProject(logContext, getScmUrl(), token, repoId);
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Repository.class);
        } else {
            logger.error(logContext,"Failed to get GL project.");
        }
        return result;
    }

    /**
     * Returns the text after customProductMappingPrefix in the first topic that starts with it;
     * for prefix P and topic "Pweb" the result is "web". The repository is fetched again when the
     * given one is null or has no topics; null when no topic matches.
     */
    @Override
    public String getRepoCustomMappedProductName(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, Repository repository) {
        String customProductName = null;
        if (repository == null || repository.getTopics() == null) {
            repository = getRepository(logContext, token, scmIdentifiers);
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
     * Contributor data is not collected for GitLab; both methods return null.
     */
    @Override
    public String requestRepositoryContributorIds(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers) {
        return null;
    }

    @Override
    public Map<Long, String> getRepositoryContributorIds(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, Date startingDate, int pageCount, boolean includeExternalContributors) {
        return null;
    }

    /**
     * Lists a group's projects; an empty list, with an error log, when the request fails.
     */
    @Override
    public List<Repository> getGroupRepositories(LogContext logContext, String token, ScmOwnerIdentifiers scmIdentifiers) {
        List<Repository> result = new ArrayList<>();
        String owner = scmIdentifiers.getOwnerName();
        List<ProjectDto> repositoriesDtos = glsConnector.getGroupProjects(logContext, getScmUrl(), token, owner);
        if (repositoriesDtos != null) {
            for (ProjectDto project : repositoriesDtos) {
                Repository repo = DtoMapperHandler.getModel(project, Repository.class);
                result.add(repo);
            }
        } else {
            logger.error(logContext,"Failed to get GL projects.");
        }
        return result;
    }

    @Override
    public List<Repository> getAccountRepositories(LogContext logContext, String token, ScmOwnerIdentifiers scmIdentifiers) {
        return null;
    }

    /**
     * Requires a resolvable token user who is a member of the project at Developer level or above.
     */
    @Override
    public boolean isUserAuthorised(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers) {
        String scmUrl = getScmUrl();
        UserDto user = glsConnector.getConnectedUser(logContext, scmUrl, token);
        if (user == null) {
            return false;
        }
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        MemberDto memberDto = glsConnector.getProjectMember(logContext, scmUrl, token, owner, repoName, user.getId());

        return memberDto != null && memberDto.getAccess_level() >= DEVELOPER_ACCESS_LEVEL;
    }

    /**
     * Same rule at group level; the final true is passed on to GlsConnector.getGroupMember
     * unchanged.
     */
    @Override
    public boolean isUserAuthorised(LogContext logContext, String token, ScmOwnerIdentifiers scmIdentifiers) {
        String scmUrl = getScmUrl();
        UserDto user = glsConnector.getConnectedUser(logContext, scmUrl, token);
        if (user == null) {
            return false;
        }

        String owner = scmIdentifiers.getOwnerName();
        MemberDto memberDto = glsConnector.getGroupMember(logContext, scmUrl, token, owner, user.getId(), true);

        return memberDto != null && memberDto.getAccess_level() >= DEVELOPER_ACCESS_LEVEL;
    }

    /**
     * Queries issues with the new SAST label first. Only when that gives nothing and the new label
     * does not exist is the current label name queried, so a project that already has the new
     * label never reads issues under the old one.
     */
    @Override
    public List<Issue> getSastIssues(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        List<IssueDto> issuesDto = glsConnector.getProjectIssues(logContext, getScmUrl(), userToken, owner, repoName, sastVulnerabilityLabelNameNew, null);

        if (issuesDto.isEmpty() && !isLabelExist(logContext, userToken, scmIdentifiers, sastVulnerabilityLabelNameNew)) {
            List<IssueDto> oldLabelIssues = glsConnector.getProjectIssues(logContext, getScmUrl(), userToken, owner, repoName, sastVulnerabilityLabelName, null);
            if (oldLabelIssues != null) {
                issuesDto = oldLabelIssues;
            }
        }
        for (IssueDto glIssue : issuesDto) {
            Issue issue = DtoMapperHandler.getModel(glIssue, Issue.class);
            issues.add(issue);
        }
        return issues;
    }

    /**
     * The label argument is ignored; one project-wide query is used.
     */
    @Override
    public List<Issue> getSastIssues(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, String repoNameLabel) {
        return getSastIssues(logContext, userToken, scmIdentifiers);
    }

    /**
     * Same new-then-current label rule as getSastIssues, for dependency vulnerability issues.
     * These feed the FOUND_VULNERABILITIES check-run markdown.
     */
    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        List<IssueDto> issuesDto = glsConnector.getProjectIssues(logContext, getScmUrl(), userToken, owner, repoName, vulnerabilityLabelNameNew, null);
        if (issuesDto.isEmpty() && !isLabelExist(logContext, userToken, scmIdentifiers, vulnerabilityLabelNameNew)) {
            List<IssueDto> oldLabelIssues = glsConnector.getProjectIssues(logContext, getScmUrl(),  userToken, owner, repoName, vulnerabilityLabelName, null);
            if (oldLabelIssues != null) {
                issuesDto = oldLabelIssues;
            }
        }
        for (IssueDto glIssue : issuesDto) {
            Issue issue = DtoMapperHandler.getModel(glIssue, Issue.class);
            issues.add(issue);
        }
        return issues;
    }

    @Override
    public List<Issue> getVulnerabilityIssues(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, String repoNameLabel) {
        return getVulnerabilityIssues(logContext, userToken, scmIdentifiers);
    }

    /**
     * Same label rule for license violation issues.
     */
    @Override
    public List<Issue> getLicenseIssues(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        List<IssueDto> issuesDto = glsConnector.getProjectIssues(logContext, getScmUrl(), userToken, owner, repoName, licenseViolationLabelNameNew, null);
        if (issuesDto.isEmpty() && !isLabelExist(logContext, userToken, scmIdentifiers, licenseViolationLabelNameNew)) {
            List<IssueDto> oldLabelIssues = glsConnector.getProjectIssues(logContext, getScmUrl(), userToken, owner, repoName, licenseViolationLabelName, null);
            if (oldLabelIssues != null) {
                issuesDto = oldLabelIssues;
            }
        }
        for (IssueDto glIssue : issuesDto) {
            Issue issue = DtoMapperHandler.getModel(glIssue, Issue.class);
            issues.add(issue);
        }
        return issues;
    }

    @Override
    public List<Issue> getLicenseIssues(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, String repoLabelName) {
        return this.getLicenseIssues(logContext, userToken, scmIdentifiers);
    }

    /**
     * Same label rule for IaC violation issues.
     */
    @Override
    public List<Issue> getIaCIssues(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        List<IssueDto> issuesDto = glsConnector.getProjectIssues(logContext, getScmUrl(), userToken, owner, repoName, iacViolationLabelNameNew, null);
        if (issuesDto.isEmpty() && !isLabelExist(logContext, userToken, scmIdentifiers, iacViolationLabelNameNew)) {
            List<IssueDto> oldLabelIssues = glsConnector.getProjectIssues(logContext, getScmUrl(), userToken, owner, repoName, iacViolationLabelName, null);
            if (oldLabelIssues != null) {
                issuesDto = oldLabelIssues;
            }
        }
        for (IssueDto glIssue : issuesDto) {
            Issue issue = DtoMapperHandler.getModel(glIssue, Issue.class);
            issues.add(issue);
        }
        return issues;
    }

    @Override
    public List<Issue> getIaCIssues(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, String repoLabelName) {
        return this.getIaCIssues(logContext, userToken, scmIdentifiers);
    }

    /**
     * Same label rule for configuration error issues.
     */
    @Override
    public List<Issue> getConfigErrorIssues(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        List<IssueDto> issuesDto = glsConnector.getProjectIssues(logContext, getScmUrl(), userToken, owner, repoName, configErrorLabelNameNew, null);
        if (issuesDto.isEmpty() && !isLabelExist(logContext, userToken, scmIdentifiers, configErrorLabelNameNew)) {
            List<IssueDto> oldLabelIssues = glsConnector.getProjectIssues(logContext, getScmUrl(), userToken, owner, repoName, configErrorLabelName, null);
            if (oldLabelIssues != null) {
                issuesDto = oldLabelIssues;
            }
        }
        for (IssueDto glIssue : issuesDto) {
            Issue issue = DtoMapperHandler.getModel(glIssue, Issue.class);
            issues.add(issue);
        }
        return issues;
    }

    /**
     * Maintenance notices and development process lookups are not supported; both return null.
     */
    @Override
    public List<Issue> getMaintenanceNoticeIssues(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers) {
        return null;
    }

    @Override
    public DevelopmentProcess getProjectDevelopmentProcess(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers) {
        return null;
    }

    /**
     * Creates the issue with title, body, labels and the confidential flag. The set in the
     * returned pair is always empty here.
     */
    @Override
    public Pair<Set<String>, Issue> createIssue(LogContext logContext, String userToken, IssueRequestParams issueRequest) {
        CreateIssueDto request = new CreateIssueDto(issueRequest.getTitle(), issueRequest.getIssueBody());
        request.getLabels().addAll(issueRequest.getLabels());
        request.setConfidential(issueRequest.isConfidential());
        IssueDto issuesDto = glsConnector.createIssue(logContext, getScmUrl(), userToken, issueRequest.getOwner(), issueRequest.getRepository(), request);
        Issue issue = DtoMapperHandler.getModel(issuesDto, Issue.class);
        return new Pair<>(new HashSet<>(), issue);
    }

    /**
     * Updates title and body, replacing labels only when a non-empty list is given, and reopens
     * the issue when requested. A comment is added as a separate note only when the update
     * returned an issue.
     */
    @Override
    public Pair<Set<String>, Issue> updateIssue(LogContext logContext, String userToken, Integer issueNumber, IssueRequestParams issueRequest) {
        UpdateIssueDto request = new UpdateIssueDto();
        request.setTitle(issueRequest.getTitle());
        request.setDescription(issueRequest.getIssueBody());
        if (issueRequest.getLabels() != null && !issueRequest.getLabels().isEmpty()) {
            request.setLabels(issueRequest.getLabels());
        }

        if (issueRequest.isReopened()) {
            request.setState_event("reopen");
        }

        IssueDto issuesDto = glsConnector.updateIssue(logContext, getScmUrl(), userToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, request);
        Issue issue = DtoMapperHandler.getModel(issuesDto, Issue.class);
        if (issue != null) {
            if (StringUtils.isNotBlankOrWhitespace(issueRequest.getComment())) {
                glsConnector.createIssueNote(logContext, getScmUrl(), userToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, issueRequest.getComment());
            }
        }
        return new Pair<>(new HashSet<>(), issue);
    }

    /**
     * Closes with a " - autoclosed" suffix on the title, replacing the body only when updateBody
     * is set; a comment is added as a note after a successful update.
     */
    @Override
    public com.valsanor.bolt.model.gh.Issue closeIssue(LogContext logContext, String userToken, Integer issueNumber, IssueRequestParams issueRequest, boolean updateBody) {
        UpdateIssueDto request = new UpdateIssueDto();
        request.setTitle(issueRequest.getTitle() + " - autoclosed");
        request.setState_event("close");
        if (updateBody) {
            request.setDescription(issueRequest.getIssueBody());
        }

        IssueDto issuesDto = glsConnector.updateIssue(logContext, getScmUrl(), userToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, request);
        Issue issue = DtoMapperHandler.getModel(issuesDto, Issue.class);
        if (issue != null) {
            if (StringUtils.isNotBlankOrWhitespace(issueRequest.getComment())) {
                glsConnector.createIssueNote(logContext, getScmUrl(), userToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, issueRequest.getComment());
            }
        }

        return issue;
    }

    /**
     * Renders the issue body markdown from the scan issue and the environment type; isIgnoredUser
     * does not affect the result here.
     */
    @Override
    public String createIssueMarkdown(LogContext logContext, LorleRixIssue lorleRixIssue, String ignoreUrl, boolean isIgnoredUser) {
        IssuePublishModel issueModels = IssueModelFactory.getIssueModel(lorleRixIssue, ignoreUrl, getEnvironmentType());
        Markdown markdown = markdownFactory.getMarkdown(issueModels, jsonSerializer);
        String issueBody = markdown.createMarkdown();
        return issueBody;
    }

    @Override
    public ScmType getScmType() {
        return ScmType.GITLAB_SERVER;
    }

    /**
     * Code insight reports are not supported; no-op.
     */
    @Override
    public void createCodeInsightReport(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmIdentifiers, String shaHead, LorleRixScanResults lorleRixScanResults) {

    }

    /**
     * Creates the branch from the given sha and maps the result.
     */
    @Override
    public Branch createBranch(LogContext logContext, String userToken, ScmRepoBranchIdentifiers scmIdentifiers, String shaHash) {
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        String branchName = scmIdentifiers.getBranchName();
        BranchDto referenceDto = glsConnector.createBranch(logContext, getScmUrl(), userToken, owner, repoName, branchName, shaHash);
        Branch branch = DtoMapperHandler.getModel(referenceDto, Branch.class);
        return branch;
    }

    /**
     * Not implemented; always false.
     */
    @Override
    public boolean doesBranchExist(LogContext logContext, String userToken, ScmRepoBranchIdentifiers scmIdentifiers) {
        return false;
    }

    /**
     * Open merge requests whose source branch is the given branch.
     */
    @Override
    public List<PullRequest> getAllOpenPullRequests(LogContext logContext, String userToken, ScmRepoBranchIdentifiers scmIdentifiers) {
        List<PullRequest> pullRequests = new ArrayList<>();
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        String branchName = scmIdentifiers.getBranchName();
        List<MergeRequestDto> openPullRequests = glsConnector.getProjectMergeRequestsByStateAndSourceBranch(logContext, getScmUrl(), userToken, owner, repoName, "opened", branchName);
        for (MergeRequestDto pullRequestDto : openPullRequests) {
            PullRequest pullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
            pullRequests.add(pullRequest);
        }
        return pullRequests;
    }

    /**
     * Pull request search is not supported; returns null.
     */
    @Override
    public List<Issue> searchPullRequests(LogContext ctx, String ghAccessToken, String query) {
        return null;
    }

    /**
     * Note the argument order for CreateMergeRequestDto: title, then the base (target) branch,
     * then the head (source) branch.
     */
    @Override
    public com.valsanor.bolt.model.gh.PullRequest createPullRequest(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, String headBranchName, String baseBranchName, String title, String prBodyText) {
        CreateMergeRequestDto createPullRequestDto = new CreateMergeRequestDto(title, baseBranchName, headBranchName);
        createPullRequestDto.setDescription(prBodyText);
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        MergeRequestDto mergeRequestDto = glsConnector.createMergeRequest(logContext, getScmUrl(), userToken, owner, repoName, createPullRequestDto);
        PullRequest pullRequest = DtoMapperHandler.getModel(mergeRequestDto, PullRequest.class);
        return pullRequest;
    }

    /**
     * Closes by internal merge request number, renaming the title with " - autoclosed".
     * getLatestConfigurationFilePullRequestStatus reads that suffix back to treat such a request
     * as never having existed.
     */
    @Override
    public void closePullRequest(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, com.valsanor.bolt.model.gh.PullRequest pullRequest) {
        UpdateMergeRequestDto updatePullRequestDto = new UpdateMergeRequestDto();
        updatePullRequestDto.setState_event("close");
        updatePullRequestDto.setTitle(pullRequest.getTitle() + " - autoclosed");
        String mergeRequestInternalId = pullRequest.getNumber();
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        // Without a number no request is sent; the failure is only logged.
        if (StringUtils.isBlankOrWhitespace(mergeRequestInternalId)) {
            logger.error(logContext,"Failed to close pull request, pull number empty. Pull ID: " + pullRequest.getId() + ", repo: " + owner + "/" + repoName);
        } else {
            MergeRequestDto updatedPullRequest = glsConnector.updateMergeRequest(logContext, getScmUrl(), userToken, owner, repoName, mergeRequestInternalId, updatePullRequestDto);
            if (updatedPullRequest == null) {
                logger.error(logContext,"Failed to close pull request number: " + mergeRequestInternalId + ", repo: " + owner + "/" + repoName);
            }
        }
    }

    /**
     * Maps each commit of a merge request and fills its removed, added and modified lists from one
     * diff request per commit. Deleted files use the old path; renames and edits count as modified
     * under the new path.
     */
    @Override
    public List<Commit> getPullRequestCommits(LogContext ctx, String token, ScmRepoIdentifiers scmIdentifiers, String pullRequestNumber) {
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        List<CommitDto> commitDtos = glsConnector.getMergeRequestCommits(ctx, getScmUrl(), token, owner, repoName, pullRequestNumber);
        List<Commit> result = new ArrayList<>();
        if (commitDtos != null) {
            for (CommitDto item : commitDtos) {
                Commit commit = DtoMapperHandler.getModel(item, Commit.class);
                List<CommitDiffDto> diffList = glsConnector.getCommitDiff(ctx, getScmUrl(), token, owner, repoName, commit.getId());
                for (CommitDiffDto diff : diffList) {
                    if (diff.isDeleted_file()) {
                        commit.getRemoved().add(diff.getOld_path());
                    } else if (diff.isNew_file()) {
                        commit.getAdded().add(diff.getNew_path());
                    } else {
                        commit.getModified().add(diff.getNew_path());
                    }
                }
                result.add(commit);
            }
        }
        return result;
    }

    /**
     * Reports on the merge requests from the configuration branch in any state, taking the first
     * one returned as the latest.
     */
    @Override
    public PullRequestStatus getLatestConfigurationFilePullRequestStatus(LogContext ctx, String token, ScmRepoIdentifiers scmIdentifiers) {
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        List<MergeRequestDto> pullRequests = glsConnector.getProjectMergeRequestsByStateAndSourceBranch(ctx, getScmUrl(), token, owner, repoName, "all", "lorlerix/configure");
        if (pullRequests == null || pullRequests.isEmpty()) {
            return PullRequestStatus.NOT_EXISTS;
        }
        MergeRequestDto pullRequest = pullRequests.get(0);
        // Locked requests count as open.
        if (pullRequest.getState().equals("opened") || pullRequest.getState().equals("locked")) {
            return PullRequestStatus.OPEN;
        } else if (pullRequest.getState().equals("merged")) {
            return PullRequestStatus.MERGED;
        } else {
            // A closed request carrying the " - autoclosed" suffix counts as NOT_EXISTS, so an
            // automatically closed configuration request can be opened again; one closed any other
            // way counts as CLOSED.
            return pullRequest.getTitle().endsWith(" - autoclosed") ? PullRequestStatus.NOT_EXISTS : PullRequestStatus.CLOSED;
        }
    }

    /**
     * Pull request check status is not used on GitLab; no-op.
     */
    @Override
    public void updatePullRequestCheckStatus(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers,
            String pullrequestId,
            CheckRun checkRun, String checkRunName, RepositorySettings repoSettings) {

    }

    @Override
    public GlRepositorySettings getRepoSettings(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers) {
        return getRepoSettings(logContext, token, scmIdentifiers, false);
    }

    /**
     * Settings are always read from the project's default branch; a missing project leaves the
     * branch null for the inherited reader.
     */
    @Override
    public GlRepositorySettings getRepoSettings(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, boolean checkFileExistenceOnly) {
        Repository repository = getRepository(logContext, token, scmIdentifiers);
        return getRepoSettings(logContext, token, scmIdentifiers.withBranch(repository == null ? null : repository.getDefaultBranch()), GlRepositorySettings.class, checkFileExistenceOnly);
    }

    /**
     * Reads the inherited initial file from the config repo and merges it with its parents as
     * repo-config.json. Errors found while merging are added to the settings, which are always
     * marked as present in the repository.
     */
    @Override
    public RepositorySettings getRepoSettingsDirectlyFromConfigRepo(LogContext logContext, String token, ScmRepoBranchIdentifiers configRepo) {
        String fileContent = getInitialInheritedConfigurationFile(configRepo);
        List<SettingsError> settingsErrors = new ArrayList<>();
        GlRepositorySettings repoSettings = mergeRepoConfigFileWithParent(logContext, token, configRepo, "repo-config.json", fileContent, GlRepositorySettings.class, settingsErrors);
        repoSettings.setFileExistsInRepository(true);
        repoSettings.getErrors().addAll(settingsErrors);
        return repoSettings;
    }

    /**
     * Looks for the configuration repository under the caller's owner first, then under the global
     * configuration account. The global lookup is skipped on GitLab cloud while the account name
     * is still "lorlerix-config". The returned search result may hold a null repo.
     */
    @Override
    public ConfigRepoSearchResult findConfigurationRepo(LogContext logContext, String token, ScmOwnerIdentifiers scmIdentifiers) {
        ScmRepoBranchIdentifiers configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, token, scmIdentifiers.withRepoName(configurationRepoName));
        if (configRepo == null) {
            if (glsConnector.isGitLabCloud(getScmUrl()) && "lorlerix-config".equals(configurationAccountName)) {
                logger.info(logContext, "Running GLS on GLC. Skipping configuration repo search in global account: " + configurationAccountName +
                        ". To enable global configuration account search, please set the WS_CONFIG_ACCOUNT_NAME env var to a valid account name.");

            } else {
                configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, token, new ScmRepoIdentifiers(configurationAccountName, configurationRepoName));
            }
        }
        return new ConfigRepoSearchResult(token, configRepo);
    }

    /**
     * A group-level lookup uses the same path as a repo lookup with a null repository name.
     */
    @Override
    public GlobalSettings getGlobalSettings(LogContext logContext, String token, ScmOwnerIdentifiers scmIdentifiers) {
        return getGlobalSettings(logContext, token, scmIdentifiers.withRepoName(null));
    }

    @Override
    public GlobalSettings getGlobalSettings(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers) {
        return getGlobalSettings(logContext, token, scmIdentifiers, GlobalSettings.class);
    }

    @Override
    public GlobalSettings getGlobalSettingsDirectlyFromConfigRepo(LogContext logContext, String token, ScmRepoBranchIdentifiers configRepo) {
        return getGlobalSettingsByConfigRepo(logContext, token, configRepo, GlobalSettings.class);
    }

    /**
     * True when at least one merge request from the configuration branch is open.
     */
    @Override
    public boolean isOpenConfigurationPullRequestsExist(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers) {
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        List<MergeRequestDto> openPullRequests = glsConnector.getProjectMergeRequestsByStateAndSourceBranch(logContext, getScmUrl(), token, owner, repoName, "opened", "lorlerix/configure");
        return openPullRequests != null && !openPullRequests.isEmpty();
    }

    /**
     * Not implemented; always false.
     */
    @Override
    public boolean isOpenPullRequestsExistWithHeadAndBase(LogContext ctx, String token, String baseBranch, String headBranch, ScmRepoIdentifiers scmIdentifiers) {
        return false;
    }

    /**
     * Deletes the fixed configuration branch through deleteBranch.
     */
    @Override
    public void deleteConfigurationBranch(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        deleteBranch(logContext, userToken, scmIdentifiers.withBranch("lorlerix/configure"));
    }

    /**
     * Checks that the branch exists first, so a missing branch causes no delete request.
     */
    @Override
    public void deleteBranch(LogContext logContext, String userToken, ScmRepoBranchIdentifiers scmIdentifiers) {
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        String branchName = scmIdentifiers.getBranchName();
        BranchDto referenceDto = glsConnector.getBranch(logContext, getScmUrl(), userToken, owner, repoName, branchName);
        if (referenceDto != null) {
            glsConnector.deleteBranch(logContext, getScmUrl(), userToken, owner, repoName, branchName);
        }
    }

    /**
     * Branch protection is not managed for GitLab; both calls are no-ops.
     */
    @Override
    public void updateBranchProtection(LogContext ctx, String token, ScmRepoIdentifiers scmIdentifiers,
            List<String> patterns, List<String> checkNames) {

    }

    @Override
    public void removeBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmIdentifiers, List<String> checkNames, List<String> protectionPatterns) {

    }

    /**
     * Prefers the inherited file from a configuration repository when one is found; otherwise the
     * default file is chosen from the entitlement.
     */
    @Override
    public String getInitialRepoConfigurationFile(LogContext logContext, String token, ScmOwnerIdentifiers scmIdentifiers, boolean isTrialUser, OrganizationEntitlement orgEntitlement) {

        // get initial configuration from inherited repo if exists
        ConfigRepoSearchResult repoSearchResult = findConfigurationRepo(logContext, token, scmIdentifiers);
        ScmRepoBranchIdentifiers configRepo = repoSearchResult.getConfigRepo();
        if (configRepo != null) {
            return getInitialInheritedConfigurationFile(configRepo);
        }

        return getDefaultRepoConfigurationFile(logContext, isTrialUser, orgEntitlement);
    }

    /**
     * Precedence: a valid user-provided file, then the default file when no entitlement is given,
     * then the combined file for SCA plus SAST, the SAST-only file for SAST alone, and the default
     * file for every other case. isTrialUser does not change the choice.
     */
    @Override
    public String getDefaultRepoConfigurationFile(LogContext logContext, boolean isTrialUser, OrganizationEntitlement orgEntitlement) {
        if (userConfigFile != null) {
            return userConfigFile;
        }

        if (orgEntitlement == null) {
            return defaultConfigFile;
        }

        if (orgEntitlement.hasSCA() && orgEntitlement.hasSAST()) {
            return scaAndSastConfigFile;
        }

        if (orgEntitlement.hasSAST()) {
            return sastOnlyConfigFile;
        }

        return defaultConfigFile;
    }

    /**
     * README linking and cache clearing on removal are not used here; no-ops.
     */
    @Override
    public void linkRepoReadMeToProjectDescription(LogContext ctx, String ghAccessToken, ScmRepoIdentifiers scmIdentifiers) {
    }

    /**
     * Markdown link whose visible text is docLink, pointing at the private registry section of the
     * GitLab install documentation.
     */
    @Override
    public String getLinkToHostRuleDocs(String docLink) {
        return "[" + docLink + "](https://docs.mend.io/bundle/integrations/page/installing_mend_for_gitlab.html#InstallingMendforGitLab-PrivateRegistrySettings(hostRules))";
    }

    @Override
    public void clearCacheOnIntegrationRemoval(LogContext ctx, String token) {
    }

    /**
     * Pull request comment publishing is not used for GitLab; no-op.
     */
    @Override
    public void updateComments(LogContext ctx, String ghAccessToken, ScmRepoBranchIdentifiers scmIdentifiers, String baseBranch, String commitId, String prId, List<PullRequestCommentPublishModel> commentPublishModels) {

    }

    /**
     * Adds a note to the issue. Returns the note id, or null when there is no markdown for the
     * comment kind or the note was not created.
     */
    @Override
    public String createIssueComment(LogContext ctx, String ghAccessToken, ScmRepoIdentifiers scmIdentifiers, String issueNumber, CommentPublishModel commentModel) {
        // issueNumber must be numeric text, since Integer.valueOf throws on anything else.
        Markdown markdown = markdownFactory.getMarkdown(commentModel, jsonSerializer);
        if (markdown == null) {
            return null;
        }
        NoteDto note = glsConnector.createIssueNote(ctx, getScmUrl(), ghAccessToken, scmIdentifiers.getOwnerName(), scmIdentifiers.getRepoName(),
                Integer.valueOf(issueNumber), markdown.createMarkdown());
        return note == null ? null : String.valueOf(note.getId());
    }

    // GitLab addresses an issue note only under its issue, and only the note id is given here.
    @Override
    public void updateIssueComment(LogContext ctx, String ghAccessToken, ScmRepoIdentifiers scmIdentifiers, String commentId, CommentPublishModel commentModel) {
    }

    // Only used for SAST comments, which are posted on the commit:
    @Override
    public void updateComment(LogContext ctx, String ghAccessToken, ScmRepoIdentifiers scmIdentifiers, String pullId, String comment) {
        // The pullId argument is used as the commit id; the comment is found or created under
        // SAST_HIDDEN_HEADER, so repeated calls rewrite the same note.
        updateOrCreateCheckRunComment(ctx, getScmUrl(), ghAccessToken, scmIdentifiers.getOwnerName(), scmIdentifiers.getRepoName(), pullId, comment, SAST_HIDDEN_HEADER);
    }

    /**
     * Comment deletion is not supported; no-op.
     */
    @Override
    public void deleteComment(LogContext ctx, String ghAccessToken, ScmRepoIdentifiers scmIdentifiers, String commentId) {
    }


    /**
     * Registers the configured webhook URL with the configured secret as its token, plus issue and
     * note events, including confidential ones. Does nothing beyond an error log when the URL is
     * blank.
     */
    @Override
    public void createProjectWebhook(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        String webhookSecret = config.getString(GITHUB_WEBHOOK_SECRET);

        String webhookUrl = config.getString(GITHUB_WEBHOOK_URL);
        if (StringUtils.isBlankOrWhitespace(webhookUrl)) {
            logger.error(logContext,"Webhook URL is empty - please recreate the activation key with a proper webhook URL.");
        } else {
            CreateProjectHookDto request = new CreateProjectHookDto(webhookUrl, webhookSecret, true);
            request.setIssues_events(true);
            request.setConfidential_issues_events(true);
            request.setNote_events(true);
            request.setConfidential_note_events(true);
            String owner = scmIdentifiers.getOwnerName();
            String repoName = scmIdentifiers.getRepoName();
            glsConnector.createProjectHook(logContext, getScmUrl(), userToken, owner, repoName, request);
        }
    }

    /**
     * Group-level webhook management is not used; the create methods report true and the others do
     * nothing.
     */
    @Override
    public List<String> getSupportedWebhookTypes() {
        return null;
    }

    @Override
    public Map<String, List<Webhook>> getWebhooks(LogContext ctx, String token, ScmOwnerIdentifiers scmIdentifiers) {
        return null;
    }

    @Override
    public boolean createWebhooks(LogContext ctx, String token, ScmOwnerIdentifiers scmIdentifiers) {
        return true;
    }

    @Override
    public void deleteWebhook(LogContext ctx, String token, String owner, String repo) {

    }

    @Override
    public void deleteAllWebhooks(LogContext ctx, String token, ScmOwnerIdentifiers scmIdentifiers) {

    }

    @Override
    public boolean createWebhook(LogContext ctx, String scmToken, String owner, String repository, String webhookType) {
        return true;
    }

    /**
     * True only when a project hook's URL equals the configured URL exactly; a blank configured
     * URL logs an error and gives false.
     */
    @Override
    public boolean doesProjectWebhookExist(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers) {
        String webhookUrl = config.getString(GITHUB_WEBHOOK_URL);
        if (StringUtils.isBlankOrWhitespace(webhookUrl)) {
            logger.error(logContext,"Webhook URL is empty - please recreate the activation key with a proper webhook URL.");
        } else {
            String owner = scmIdentifiers.getOwnerName();
            String repoName = scmIdentifiers.getRepoName();
            List<ProjectHookDto> hooks = glsConnector.getProjectHooks(logContext, getScmUrl(), userToken, owner, repoName);
            if (hooks != null) {
                for (ProjectHookDto hook : hooks) {
                    if (webhookUrl.equals(hook.getUrl())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Searches the commit's pipelines, in ascending id order, for a manual job named
     * securityDashboardManualJobName and returns the first job id found, or null. A null branch is
     * passed by createCheckRun to search all branches.
     */
    @Override
    public String getSecurityDashboardJobIdByCommitIdAndBranchName(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, String commitId, String branchName) {
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        List<PipelineDto> pipelines = glsConnector.getProjectPipelinesByCommitIdAndBranchName(logContext, getScmUrl(), userToken, owner, repoName, commitId, branchName);
        if (pipelines != null) {
            // Sorting changes the list returned by the connector, so the oldest pipeline is
            // searched first.
            pipelines.sort(Comparator.comparing(PipelineDto::getId));
            for (PipelineDto pipeline : pipelines) {
                List<JobDto> pipelineJobs = glsConnector.getPipelineJobs(logContext, getScmUrl(), userToken, owner, repoName, pipeline.getId(), "manual");
                if (pipelineJobs != null) {
                    for (JobDto pipelineJob : pipelineJobs) {
                        if (securityDashboardManualJobName.equals(pipelineJob.getName())) {
                            return String.valueOf(pipelineJob.getId());
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Starts a manual job by id, for example the dashboard job found above.
     */
    @Override
    public void runCICDJob(LogContext logContext, String userToken, ScmRepoIdentifiers scmIdentifiers, String jobId) {
        String owner = scmIdentifiers.getOwnerName();
        String repoName = scmIdentifiers.getRepoName();
        glsConnector.playJob(logContext, getScmUrl(), userToken, owner, repoName, jobId);
    }

    @Override
    public String getSecurityDashboard(LogContext ctx, List<Alert> alerts) {
        //GitLab toJson uses "package" field name instead of packageName, need to do replace
        GitLabSecurityDashboard dashboard = new GitLabSecurityDashboard("2.0");
        dashboard.fromAlerts(alerts);
        // Every "packageName" key in the serialized text is renamed, including any inside nested
        // objects.
        return jsonSerializer.serialize(dashboard).replace("\"packageName\":", "\"package\":");
    }

    /**
     * No app permissions or events apply; empty results.
     */
    @Override
    public Map<String, String> getAppPermissions(LogContext logContext, String ghAppId, String secretName) {
        return new HashMap<>();
    }

    @Override
    public Set<String> getAppEvents(LogContext logContext, String ghAppId, String secretName) {
        return new HashSet<>();
    }

    /**
     * The global default file for GitLab is loaded by this fixed name.
     */
    @Override
    public String getDefaultGlobalConfigurationFile(LogContext logContext, String token, ScmOwnerIdentifiers scmIdentifiers) {
        return getDefaultGlobalConfigurationFile(logContext, token, scmIdentifiers, "gl-global-config.json");
    }

    // HELPERS

    /**
     * Maps a check run name to the hidden header that marks its comments.
     */
    private String getHiddenHeaderFromCheckRunName(String checkRunName) {
        String checkRunType = VULNERABILITY_HIDDEN_HEADER;
        // Unmatched names, including every security check name, map to the vulnerability header;
        // there is no SAST mapping because code security check names never reach this lookup
        // through getCheckRunByName.
        if ("Mend License Check".equals(checkRunName) || ("LorleRix License Check").equals(checkRunName)) {
            checkRunType = LICENSE_HIDDEN_HEADER;
        } else if (("Mend Configuration Change").equals(checkRunName) || ("LorleRix Configuration Change").equals(checkRunName)) {
            checkRunType = CONFIGURATION_HIDDEN_HEADER;
        } else if (("Mend Configuration Migration").equals(checkRunName) || ("LorleRix Configuration Migration").equals(checkRunName)) {
            checkRunType = MIGRATION_HIDDEN_HEADER;
        } else if (("Mend IaC Check").equals(checkRunName) || ("LorleRix IaC Check").equals(checkRunName)) {
            checkRunType = IAC_HIDDEN_HEADER;
        }

        return checkRunType;
    }

    /**
     * Validated once at construction: a blank value, a parse result of null or a parse exception
     * yields null, and getDefaultRepoConfigurationFile then falls back to the entitlement-based
     * files. The raw content is written to the error log on failure.
     */
    private String getUserConfigFile() {
        // if no user provided file, continue with the default config
        String userConfigurationFile = getUserProvidedDefaultConfigurationFile();
        if (StringUtils.isBlankOrWhitespace(userConfigurationFile)) {
            return null;
        }

        boolean error = false;
        try {
            // try to parse file
            GlRepositorySettings parsedFile = jsonSerializer.deserialize(userConfigurationFile, GlRepositorySettings.class);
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
     * Removes one trailing slash so paths can be appended; for example "abc/" becomes "abc", while
     * "/" alone stays because its length is 1.
     */
    private String getScmUrl() {
        String githubApiUrl = config.getString(SCM_SERVER_URL);
        if (githubApiUrl != null && githubApiUrl.length() > 1 && githubApiUrl.endsWith("/")) {
            githubApiUrl = githubApiUrl.substring(0, githubApiUrl.length() - 1);
        }

        return githubApiUrl;
    }

    /**
     * Appends the marker "<!-- <T></T> -->" for type T to the body, then rewrites the note that
     * already carries T (or its OLD_HEADER_NAMES alternate) or creates a new commit comment. This
     * keeps one comment per commit and type across repeated runs.
     */
    private void updateOrCreateCheckRunComment(LogContext logContext, String url, String userAccessToken, String owner, String repo, String commitId, String body, String type) {
        String hiddenHeaderOpen = "<" + type + ">";
        String hiddenHeaderClose = "</" + type + ">";
        String bodyWithHiddenHeader = body + "<!-- " + hiddenHeaderOpen + hiddenHeaderClose + " -->";
        // Searching before writing is what keeps updates idempotent; posting without it would add
        // one more comment on every run.
        Pair<DiscussionDto, NoteDto> discussionNoteDtoPair = getCheckRunComment(logContext, url, userAccessToken, owner, repo, commitId, type);

        if (discussionNoteDtoPair != null) {
            glsConnector.updateDiscussionNote(logContext, url, userAccessToken, owner, repo, commitId, discussionNoteDtoPair.getKey().getId(), discussionNoteDtoPair.getValue().getId(), bodyWithHiddenHeader);
        } else {
            glsConnector.createCommitComment(logContext, url, userAccessToken, owner, repo, commitId, bodyWithHiddenHeader);
        }
    }

    /**
     * Returns the first discussion and note on the commit whose body contains "<T>" or the
     * alternate header; null when none match or the discussions could not be read.
     */
    private Pair<DiscussionDto, NoteDto> getCheckRunComment(LogContext logContext, String url, String userAccessToken, String owner, String repo, String commitId, String type) {
        String hiddenHeaderOpen = "<" + type + ">";
        // Without an alternate, the alternate equals the current header, so the second contains
        // test repeats the first.
        String hiddenHeaderOpenOld = hiddenHeaderOpen;
        if (OLD_HEADER_NAMES.containsKey(type)) {
            hiddenHeaderOpenOld = "<" + OLD_HEADER_NAMES.get(type) + ">";
        }
        List<DiscussionDto> discussions = glsConnector.getCommitDiscussions(logContext, url, userAccessToken, owner, repo, commitId);
        if (discussions != null) {
            for (DiscussionDto discussion : discussions) {
                if (discussion.getNotes() != null) {
                    for (NoteDto note : discussion.getNotes()) {
                        // Matching on the opening tag alone means any note that quotes the tag
                        // also matches.
                        if (note.getBody() != null && (note.getBody().contains(hiddenHeaderOpen) || note.getBody().contains(hiddenHeaderOpenOld))) {
                            return new Pair<>(discussion, note);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only for a base-branch run whose settings ask to show project info in check runs; false
     * whenever data or settings are null.
     */
    private boolean shouldAddWsInfo(LogContext ctx, RepositorySettings repoSettings, CheckRunExtraData data) {
        boolean addProjectToken = false;
        if (data != null && repoSettings != null && repoSettings.shouldShowWsInfoInCheckRuns()) {
            addProjectToken = data.isBaseBranch();
        }
        return addProjectToken;
    }

    /**
     * Fetches all project labels and returns the first with exactly this name, case-sensitive;
     * null when none match or the request fails.
     */
    private LabelDto getLabel(LogContext logContext, String token, String owner, String repo, String name) {
        List<LabelDto> labelDtos = glsConnector.getLabels(logContext, getScmUrl(), token, owner, repo);
        if (labelDtos != null) {
            for (LabelDto labelDto : labelDtos) {
                if (name.equals(labelDto.getName())) {
                    return labelDto;
                }
            }
        }
        return null;
    }

    /**
     * Queries issues by label and title, then keeps the first whose title contains the title as a
     * substring.
     */
    private Issue getIssueByTitle(LogContext logContext, String userToken, String owner, String repoName, String label, String title) {
        List<IssueDto> issuesDto = glsConnector.getProjectIssues(logContext, getScmUrl(), userToken, owner, repoName, label, title);
        if (issuesDto != null) {
            for (IssueDto issueDto : issuesDto) {
                if (issueDto.getTitle() != null && issueDto.getTitle().contains(title)) {
                    Issue issue = DtoMapperHandler.getModel(issueDto, Issue.class);
                    return issue;
                }
            }
        }
        return null;
    }

    /**
     * Looks in the label cache before asking GitLab; only found labels are stored, so a missing
     * label is queried again on every call until it is created.
     */
    private LabelDto getLabelWithCaching(LogContext logContext, String userToken, String ownerName, String repoName, String name) {
        String cacheKey = buildLabelCacheKey(ownerName, repoName, name);
        LabelDto response = labelCache.get(logContext, cacheKey);
        if (response == null) {
            response = getLabel(logContext, userToken, ownerName, repoName, name);
            if (response != null) {
                labelCache.put(logContext, cacheKey, response);
            }
        }

        return response;
    }

    /**
     * Owner, repository and label name joined with underscores; for owner "grp", repo "app" and
     * label "x" the key is "glsConnector.getLabel_grp_app_x".
     */
    private String buildLabelCacheKey(String ownerName, String repoName, String labelName) {
        return "glsConnector.getLabel_" + ownerName + "_" + repoName + "_" + labelName;
    }

    /**
     * Update Neutral check run details url with failed check run details url for reporting logic
     * @param checkRun with details url to updated with failed check run details url
     */
    private void updateDetailsUrlToFailedCheckRunUrlForNeutralCheckRun(CheckRun checkRun, NoteDto note) {
        final String previousCheckRunSummary = note != null ? note.getBody() : null;
        if(StringUtils.isNotBlankOrWhitespace(previousCheckRunSummary)) {
            // Matches a hidden markdown reference line of the form "[failedDetailsUrl]: <>
            // (value)" and captures value up to the first closing parenthesis; for example "(abc)"
            // gives "abc". Without a match the check run is left unchanged.
            Pattern pattern = Pattern.compile("\\[failedDetailsUrl\\]: <> \\((.*?)\\)");
            Matcher matcher = pattern.matcher(previousCheckRunSummary);

            if (matcher.find()) {
                String detailsUrl = matcher.group(1);
                checkRun.getOutputExtraData().put("failedDetailsUrlForNeutralCheckRun", detailsUrl);
            }
        }
    }

    /**
     * When the commit statuses span more than one pipeline, returns the pipeline id of the
     * status named jobName, so the commit status is updated in the right pipeline
     */
    public Double getPipelineIdForJobName(List<CommitStatusesDto> commitStatuses, String jobName) {
        // Example: statuses in pipelines 5, 5 and 7 give a count of 2, so the pipeline id of the
        // first status named jobName is returned; when all are in pipeline 5 the count is 1 and
        // null is returned, so createCheckRun sets no pipeline id. A list containing only nulls or
        // an empty list also gives null.
        long pipelineCount = commitStatuses.stream()
                .map(CommitStatusesDto::getPipelineId)
                .distinct()
                .count();

        if (pipelineCount > 1) {
            return commitStatuses.stream()
                    .filter(status -> jobName.equals(status.getName()))
                    .findFirst()
                    .map(CommitStatusesDto::getPipelineId)
                    .orElse(null);
        }

        return null;
    }
}
