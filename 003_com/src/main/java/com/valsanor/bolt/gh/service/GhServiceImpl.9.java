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

public class GhServiceImpl extends ScmService implements ScmWebhookService {

    private GhConnector ghConnector;

    private ConfigurationMgr config;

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

    private EnhancedCachingSettings enhancedCachingSettings;

    private String getUserConfigFile() {
        String userConfigurationFile = getUserProvidedDefaultConfigurationFile();
        if (StringUtils.isBlankOrWhitespace(userConfigurationFile)) {
            return null;
        }
        boolean error = false;
        try {
            // The content is returned only if it deserializes to a non-null GhRepositorySettings.
            // Otherwise null is returned, exactly as for blank content.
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
     * There are three outcomes. An error result keeps the caller's accessToken when the
     * installation or its token cannot be obtained. A found result carries the installation token.
     * Null is returned when the installation has no id or the repo cannot be resolved.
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

    private String getHmacFromHeaderMsg(String hmacHeaderMsg) {
        // split drops trailing empty strings, so "sha256=abc" yields "abc", while "sha256=" and
        // "a=b=c" both get the placeholder. A value that is present but blank also gets the
        // placeholder.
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

    private String getUserConclusionLevel(
            CheckRunMarkdownType checkRunType,
            RepositorySettings repoSettings,
            String branchName,
            CheckRunExtraData data) {
        ReleaseBranchSettings releaseBranchSettings = null;
        CheckRunSettings checkRunSettings;
        // Release-branch overrides are only read from GhRepositorySettings. Other settings use a
        // fresh CheckRunSettings with its defaults and never see release-branch rules.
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
        // Any check-run type that is neither license nor vulnerability is treated as IaC here.
        return (releaseBranchSettings != null)
                ? (releaseBranchSettings.getCheckRunSettings().getFailOnIacFindings() ?
                   "failure" : "success") :
                checkRunSettings.getIacCheckRunConclusionLevel();
    }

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
        // Only a "failure" is rewritten, to the user's configured level, so a "success" is never
        // turned into a failure here. A blank configured level keeps the original "failure".
        if("failure".equals(conclusion)) {
            updatedConclusion = getUserConclusionLevel(checkRunType, repoSettings, branchName, data);
            if(StringUtils.isBlank(updatedConclusion)) {
                updatedConclusion = conclusion;
            }
        }
        return updatedConclusion;
    }

    protected String decideConclusionSca(CheckRunExtraData data, CheckRunSettings checkRunSettings, ReleaseBranchSettings releaseBranchSettings) {
        // Strict modes and thresholds only apply when the configured level is "failure". Any other
        // level is returned unchanged.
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

    private String checkVulnerabilities(CheckRunExtraData data, String minCvss, String minSeverity) {
        try {
            // A positive minCvss switches to score mode and minSeverity is then ignored. At "0.0",
            // which is the default when only a severity is set, alerts are compared by severity
            // instead.
            boolean prioritizeScore = Double.parseDouble(minCvss) > Double.parseDouble("0.0");
            
            // With no alerts, or none carrying a VulnerabilityAlert, the result is "success".
            for (Alert alert : data.getAlerts()) {
                VulnerabilityAlert vulnerabilityAlert = alert.getVulnerabilityAlert();
                if (vulnerabilityAlert != null) {
                    if (prioritizeScore) {
                        String scoreStr = AlertUtils.getVulnerabilityAlertScore(vulnerabilityAlert, CvssDisplayMode.VER_3_0);
                        // An alert with no score counts as 10.0, so it fails any threshold up to
                        // 10.0.
                        double score = (scoreStr != null) ? Double.parseDouble(scoreStr) : 10.0;

                        if (score >= Double.parseDouble(minCvss)) {
                            return "failure";
                        }
                    } else {
                        String severity = AlertUtils.getVulnerabilityAlertSeverity(vulnerabilityAlert, CvssDisplayMode.VER_3_0);
                        int comparisonSeverity;

                        try {
                            // This compares the two enum constants by declaration order. A
                            // minSeverity or alert severity that is not a constant name lands in
                            // the catch below and fails the run.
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

    private String decideConclusionSAST(CheckRunExtraData data, RepositorySettings repoSettings) {
        SASTCheckRunSettings checkRunSettings = new SASTCheckRunSettings();
        if (repoSettings instanceof GhRepositorySettings) {
            checkRunSettings = ((GhRepositorySettings)repoSettings).getCheckRunSettingsSAST();
        }

        // The level is compared lowercased, so "Failure" behaves like "failure".
        String conclusionLevel = checkRunSettings.getCheckRunConclusionLevel().toLowerCase();
        if (conclusionLevel.equals("success")) {
            return "success";
        }
        if (conclusionLevel.equals("failure") && data != null) {
            SastScanResults scanResults = data.getSastScanResults();
            String severityThreshold = checkRunSettings.getSeverityThreshold().toLowerCase();

            // The cases fall through on purpose, so a lower threshold also checks every higher
            // severity. LOW fails on any new low, medium or high finding, MEDIUM on medium or
            // high, and HIGH on high only. An unmatched threshold gives "success".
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

    private String getPrimaryEmail(List<GhEmailDto> emailsDto) {
        // try to get primary email
        for (GhEmailDto emailDto : emailsDto) {
            // getPrimary is compared as a string. Without a "true" entry the first email is used,
            // and an empty list gives null.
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
            // The public-repo exclusion runs after the settings check and overrides it.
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
        // Spaces in the label become '+', and terms are joined with '+'. For example, label
        // "config error", owner "o", repo "r" and title "T" give
        // label:"config+error"+repo:"o/r"+"T"in:title.
        String query = "label:\"" + label.replace(" ", "+") + "\"+" +
                "repo:\"" + owner + "/" + repoName + "\"+" +
                "\"" + title + "\"" + "in:title";

        GhIssueSearchDto searchResults = ghConnector.searchIssues(logContext, scmToken, query);
        if (searchResults != null && searchResults.getTotal_count() > 0 && searchResults.getItems() != null && searchResults.getItems().size() > 0) {
            // Only the first search hit is used.
            Issue issue = DtoMapperHandler.getModel(searchResults.getItems().get(0), Issue.class);
            return issue;
        } else {
            return null; //if we got 0 results \ fail
        }
    }

    private Issue extractIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest, GhIssueDto issuesDto) {
        Issue issue = DtoMapperHandler.getModel(issuesDto, Issue.class);
        // The comment is posted only when the issue mapped, a number was given and the comment is
        // not blank. The mapped issue is returned either way.
        if (issue != null && issueNumber != null &&StringUtils.isNotBlankOrWhitespace(issueRequest.getComment())) {
            ghConnector.createIssueComment(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, issueRequest.getComment());
        }
        return issue;
    }

    private boolean shouldCacheGlobalSettings(String repoName) {
        // The repo name is matched against configurationRepoName ignoring case.
        return ( enhancedCachingSettings.shouldCacheGlobalSettings() && configurationRepoName.equalsIgnoreCase(repoName));
    }

    private boolean shouldCacheRepo(String repoName) {
        // && binds tighter than ||. This is true when repo caching is on for every repo, or when
        // global-settings caching is on and the repo is the configuration repo.
        return ( enhancedCachingSettings.shouldCacheGlobalSettings() && configurationRepoName.equalsIgnoreCase(repoName)   || enhancedCachingSettings.shouldCacheRepo());
    }

    private String buildRepoCacheKey(String ownerName, String repoName) {
        return "ghConnector.getRepository_"+ownerName+"_"+repoName;
    }

    private String buildLabelCacheKey(String ownerName, String repoName, String labelName) {
        return "ghConnector.getLabel_"+ownerName+"_"+repoName+"_"+labelName;
    }

    private String buildConfigIssueCacheKey(String ownerName, String repoName) {
        return "ghConnector.getIssues_configError_"+ownerName+"_"+repoName;
    }

    /**
     * The parts are joined with '_', so ("o", "r", "main", "a.json") gives
     * "ghConnector.getFileContent_o_r_main_a.json".
     */
    private String buildRepoFileCacheKey(String ownerName, String repoName, String branchName, String fileName) {
        return "ghConnector.getFileContent_"+ownerName+"_"+repoName+"_"+branchName+"_"+fileName;
    }
}
