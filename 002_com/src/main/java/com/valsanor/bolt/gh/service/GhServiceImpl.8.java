package com.valsanor.bolt.gh.service;

import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhEmailDto;
import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueSearchDto;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.gh.GhRepositorySettings;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.ReleaseBranchCheckRunSettings;
import com.valsanor.bolt.model.gh.ReleaseBranchSettings;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scm.ConfigRepoSearchResult;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.error.FailedToGetSettingsFileError;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.repo.CheckRunSettings;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SASTCheckRunSettings;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.bolt.model.ws.policies.enums.VulnerabilitySeverity;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.utils.AlertUtils;
import com.valsanor.bolt.utils.ScaResultsBuilderUtils;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import java.util.List;
import java.util.Optional;

import lombok.Data;

@SuppressWarnings("fb-contrib:NAB_NEEDLESS_BOOLEAN_CONSTANT_CONVERSION")
public class GhServiceImpl extends ScmService implements ScmWebhookService {

    private GhConnector ghConnector;
    private ConfigurationMgr config;

    private EnhancedCachingSettings enhancedCachingSettings;

    private String getUserConfigFile() {
        String userConfigurationFile = getUserProvidedDefaultConfigurationFile();
        // Returns null for blank content, unparseable content, or content that deserializes to
        // null. Valid content is returned as the raw string, not re-serialized.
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

    private ConfigRepoSearchResult findConfigurationRepoInConfigurationAccount(LogContext logContext, String accessToken) {
        String ghAppId = config.getString("gh.application.id");
        String secretName = config.getString("github.private.key");
        //gets installation of configuration repo
        Pair<Boolean, GhInstallationDto> getRepoInstallationResponse = ghConnector.getRepoInstallation(logContext, ghAppId, secretName, configurationAccountName, configurationRepoName);
        if (!getRepoInstallationResponse.getKey()) {
            logger.error(logContext, "Failed to get installation for repo: " + configurationAccountName + "/" + configurationRepoName);
            SettingsError error = new FailedToGetSettingsFileError(configurationAccountName, configurationRepoName, "global-config.json", "default branch");
            // An error result still carries the caller's access token, not an installation token.
            return new ConfigRepoSearchResult(error, accessToken);
        }

        //gets access token for configuration repo
        GhInstallationDto installationDto = getRepoInstallationResponse.getValue();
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
        // Returning null, rather than an error result, means either the installation had no id or
        // the configuration repo was not resolved.
        return null;
    }

    private String getHmacFromHeaderMsg(String hmacHeaderMsg) {
        // For a header such as "sha256=abc", this returns "abc". Any other shape, including a
        // value that itself contains "=", returns the fixed placeholder instead of null.
        String[] split = hmacHeaderMsg.split("=");
        if (split.length == 2 && StringUtils.isNotBlank(split[1])) {
            return split[1];
        }
        return "fakeHmacValue";
    }

    private String getUserConclusionLevel(CheckRunMarkdownType checkRunType, RepositorySettings repoSettings, String branchName, CheckRunExtraData data) {
        ReleaseBranchSettings releaseBranchSettings = null;
        CheckRunSettings checkRunSettings;
        // Only GitHub repository settings supply check-run and release-branch settings. Any other
        // settings type gets a default CheckRunSettings and no release-branch override.
        if (repoSettings instanceof GhRepositorySettings) {
            checkRunSettings = ((GhRepositorySettings) repoSettings).getCheckRunSettings();
            if (repoSettings.getScanSettings().isReleaseBranch(branchName)) {
                releaseBranchSettings = ((GhRepositorySettings) repoSettings).getReleaseBranchSettings();
            }
        } else {
            checkRunSettings = new CheckRunSettings();
        }
        if (checkRunType instanceof LicenseCheckRunType) {
            // On a release branch, the boolean flag replaces the configured level. It maps
            // directly to "failure" or "success".
            return releaseBranchSettings != null ? (releaseBranchSettings.getCheckRunSettings().getFailOnLicenseViolation() ? "failure" : "success") : checkRunSettings.getLicenseCheckRunConclusionLevel();
        } else if (checkRunType instanceof VulnerabilityCheckRunType) {
            return decideConclusionSca(data, checkRunSettings, releaseBranchSettings);
        } else {
            return releaseBranchSettings != null ? (releaseBranchSettings.getCheckRunSettings().getFailOnIacFindings() ? "failure" : "success") : checkRunSettings.getIacCheckRunConclusionLevel();
        }
    }

    private String decideConclusion(String conclusion, CheckRunMarkdownType checkRunType, RepositorySettings repoSettings, String branchName, CheckRunExtraData data) {
        String updatedConclusion = conclusion;
        // A previous-status check run keeps its incoming conclusion. Only a "failure" can be
        // rewritten, and the user level may turn it into "success".
        if (LicenseCheckRunType.PREV_CHECK_RUN_STATUS.equals(checkRunType) || VulnerabilityCheckRunType.PREV_CHECK_RUN_STATUS.equals(checkRunType)) {
            //nothing changed, do nothing
        } else if ("failure".equals(conclusion)) {
            updatedConclusion = getUserConclusionLevel(checkRunType, repoSettings, branchName, data);
            // A blank user level keeps the original "failure".
            if (StringUtils.isBlank(updatedConclusion)) {
                //user settings not defined
                updatedConclusion = conclusion;
            }
        }
        return updatedConclusion;
    }

    @SuppressWarnings({"BC_BAD_CAST_TO_ABSTRACT_COLLECTION", "fb-contrib:BC_IMPOSSIBLE_CAST"})
    protected String decideConclusionSca(CheckRunExtraData data, CheckRunSettings checkRunSettings, ReleaseBranchSettings releaseBranchSettings) {
        String minCvss;
        String minSeverity;

        //Check if one of the strict mode (fail on warnings/ failure) is set in vul check run
        if (checkRunSettings.getVulnerableCheckRunConclusionLevel().equals("failure")) {
            if (CheckRunStrictMode.FAILURE.equals(checkRunSettings.getStrictMode())) {
                if (ScaResultsBuilderUtils.hasPartialScanFailure(data.getPartialErrorsFailedDepManagers(), data.getScaRepoResults())) {
                    return "failure";
                }
            } else if (CheckRunStrictMode.FAIL_ON_WARNING.equals(checkRunSettings.getStrictMode())) {
                if (ScaResultsBuilderUtils.hasPartialScanFailure(data.getPartialErrorsFailedDepManagers(), data.getScaRepoResults()) || StringUtils.isNotBlankOrWhitespace(data.getPartialWarningDepManagers())) {
                    return "failure";
                }
            }
            // When a release-branch settings object exists, its thresholds take precedence. If it
            // sets neither threshold, the regular check-run thresholds are not consulted, and the
            // configured level is returned.
            if (releaseBranchSettings != null) {
                ReleaseBranchCheckRunSettings checkRunSettingsForReleaseBranch = releaseBranchSettings.getCheckRunSettings();
                if (checkRunSettingsForReleaseBranch.getFailOnVulnerabilityMinCvss() != null || checkRunSettingsForReleaseBranch.getFailOnVulnerabilityMinSeverity() != null) {
                    // Once either threshold is set, the missing one defaults to "0.0" or "Low".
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
            // A minimum CVSS above 0.0 switches to score mode, and the severity threshold is then
            // ignored. At exactly 0.0, which is the default when only a severity is configured,
            // alerts are compared by severity instead.
            boolean prioritizeScore = Double.parseDouble(minCvss) > Double.parseDouble("0.0");
            for (Alert alert : data.getAlerts()) {
                VulnerabilityAlert vulnerabilityAlert = alert.getVulnerabilityAlert();
                if (vulnerabilityAlert != null) {

                    if (prioritizeScore) {
                        String scoreStr = AlertUtils.getVulnerabilityAlertScore(vulnerabilityAlert, CvssDisplayMode.VER_3_0);
                        // An alert with no score counts as 10.0, so it fails any threshold up to
                        // 10. For example, with minCvss "7.0", a score of 7.0 fails and a score of
                        // 6.9 passes.
                        double score = scoreStr != null ? Double.parseDouble(scoreStr) : 10.0;
                        if (score >= Double.parseDouble(minCvss)) {
                            return "failure";
                        }
                    } else {
                        String severity = AlertUtils.getVulnerabilityAlertSeverity(vulnerabilityAlert, CvssDisplayMode.VER_3_0);
                        int comparisonSeverity;
                        try {
                            // This compares enum ordinals. The result is zero or more when
                            // minSeverity is declared at or after the alert's severity in
                            // VulnerabilitySeverity, so the outcome depends on that declaration
                            // order.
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
            // Reached only when no vulnerability alert meets the threshold. An empty alert list
            // gives "success".
            return "success";
        } catch (Exception e) {
            logger.warn("An error occurred", e);
            return "failure";
        }
    }

    private String decideConclusionSAST(CheckRunExtraData data, RepositorySettings repoSettings) {
        SASTCheckRunSettings checkRunSettings = new SASTCheckRunSettings(); //default settings values
        if (repoSettings instanceof GhRepositorySettings) {
            checkRunSettings = ((GhRepositorySettings) repoSettings).getCheckRunSettingsSAST();
        }
        // The comparison is case-insensitive because the level is lowercased.
        String conclusionLevel = checkRunSettings.getCheckRunConclusionLevel().toLowerCase();
        if (conclusionLevel.equals("success")) {
            return "success";
        } else if (conclusionLevel.equals("failure") && data != null) {
            SastScanResults scanResults = data.getSastScanResults();
            String severityThreshold = checkRunSettings.getSeverityThreshold().toLowerCase();
            // The cases fall through on purpose, so a threshold covers its own level and every
            // level above it. LOW checks low, medium and high. MEDIUM checks medium and high. HIGH
            // checks only high. For example, with threshold "medium", counts of 3 low, 0 medium
            // and 0 high give "success".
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
        // Reached for a conclusion level that is neither "success" nor "failure", or for "failure"
        // when data is null.
        return "failure";
    }

    @SuppressWarnings({"DCN_NULLPOINTER_EXCEPTION", "ReturnValueIgnored", "NP_NULL_ON_SOME_PATH"})
    private String getPrimaryEmail(List<GhEmailDto> emailsDto) {
        for (GhEmailDto emailDto : emailsDto) {
            if (emailDto.getPrimary().equals("true")) {
                return emailDto.getEmail();
            }
        }
        //get first in case there is no primary
        if (!emailsDto.isEmpty()) {
            return emailsDto.get(0).getEmail();
        }
        return null;
    }

    private boolean shouldAddWsInfo(LogContext ctx, RepositorySettings repoSettings, CheckRunExtraData data) {
        boolean addProjectToken = false;
        // Ws info needs data, and either an existing user or an application type other than Bolt
        // for GitHub. It is added only on the base branch.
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
                if (data.isRepoPublic()) {
                    return false;
                }
            }
        }
        return addProjectToken;
    }

    private Issue getIssueByTitle(LogContext logContext, String scmToken, String owner, String repoName, String label, String title) {
        // Spaces in the label become "+" to match the separators used in the rest of the query.
        // Only the first search hit is returned.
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
            ghConnector.createIssueComment(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, issueRequest.getComment());
        }
        return issue;
    }

    //=========================================================== CACHING =========================================================

    private boolean shouldCacheGlobalSettings(String repoName) {
        // The configuration repo name is matched case-insensitively.
        return enhancedCachingSettings.shouldCacheGlobalSettings() && configurationRepoName.equalsIgnoreCase(repoName);
    }

    private boolean shouldCacheRepo(String repoName) {
        // The configuration repo is cached whenever global-settings caching is on, even if repo
        // caching is off.
        return (enhancedCachingSettings.shouldCacheGlobalSettings() && configurationRepoName.equalsIgnoreCase(repoName)) ||
                enhancedCachingSettings.shouldCacheRepo();
    }

    private String buildRepoCacheKey(String ownerName, String repoName) {
        String name = "ghConnector.getRepository";
        // Keys join the method name and its arguments with "_". For example, owner "acme" and repo
        // "app" give "ghConnector.getRepository_acme_app".
        return name + "_" + ownerName + "_" + repoName;
    }

    private String buildLabelCacheKey(String ownerName, String repoName, String labelName) {
        String name = "ghConnector.getLabel";
        return name + "_" + ownerName + "_" + repoName + "_" + labelName;
    }

    private String buildConfigIssueCacheKey(String ownerName, String repoName) {
        String name = "ghConnector.getIssues_configError";
        return name + "_" + ownerName + "_" + repoName;
    }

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

        /**
         * Every cache flag is also gated by the master "enabled" switch.
         */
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
