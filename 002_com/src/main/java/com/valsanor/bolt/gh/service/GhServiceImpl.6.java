package com.valsanor.bolt.gh.service;

import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueSearchDto;
import com.valsanor.bolt.gh.connector.dto.GhPullRequestDto;
import com.valsanor.bolt.gh.connector.dto.GhRefDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoriesDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestDto;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.GhRepositorySettings;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scm.ConfigRepoSearchResult;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.error.FailedToGetSettingsFileError;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * GitHub implementation of the SCM service. Several operations that other SCMs need are no-ops
 * here or return null or empty results. The config file fields hold the default repo configuration
 * per user type and entitlement.
 */
public class GhServiceImpl extends ScmService implements ScmWebhookService {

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
        // An owner with a config repo gets an initial file that inherits from it. Otherwise the
        // entitlement-based default is used.
        ScmRepoBranchIdentifiers configRepo = findConfigurationRepo(logContext, token, scmOwnerIdentifiers).getConfigRepo();
        if (configRepo != null) {
            return getInitialInheritedConfigurationFile(configRepo);
        } else {
            return getDefaultRepoConfigurationFile(logContext, isExistingUser, entitlement);
        }
    }

    @Override
    public String getDefaultRepoConfigurationFile(LogContext logContext, boolean isExistingUser, OrganizationEntitlement entitlement) {
        // Order matters here. A user who is not existing always gets the free config, whatever the
        // entitlement. A custom user config then wins over any entitlement. SCA plus SAST must be
        // checked before SCA alone or SAST alone, or a user with both would get a single-product
        // file.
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
        // Any branch held by the identifiers is dropped before the shared lookup.
        return getRepoSettings(logContext, scmToken, scmRepoIdentifiers.withBranch(null), GhRepositorySettings.class, validateFileExistence);
    }

    @Override
    public GhRepositorySettings getRepoSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        String accountName = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branch = scmRepoBranchIdentifiers.getBranchName();
        // Only owner, repo and branch are carried into the config repo identifiers used for the
        // fetch and the merge.
        ScmRepoBranchIdentifiers configRepo = new ScmRepoBranchIdentifiers(accountName, repoName, branch);
        List<SettingsError> settingsErrors = new ArrayList<>();

        FileRequestParams requestParams = new FileRequestParams(configRepo, "repo-config.json");
        Pair<Boolean, String> fileContentResponse = getFileContent(logContext, scmToken, requestParams);

        String fileContent;
        boolean fileExists;
        // When the file cannot be read, the error is recorded but settings are still built from
        // the inherited template. The caller then always gets a settings object, with
        // fileExistsInRepository set to false.
        if (!fileContentResponse.getKey()) {
            settingsErrors.add(new FailedToGetSettingsFileError(requestParams.getOwner(), requestParams.getRepository(), requestParams.getPath(),
                    requestParams.getBranch()));
            fileContent = getInitialInheritedConfigurationFile(configRepo);
            fileExists = false; // Got file content from inherited config file.
        } else {
            fileContent = fileContentResponse.getValue();
            // Validation runs only on content actually read from the repository, never on the
            // inherited template.
            settingsErrors.addAll(validateSettingsFile(logContext, fileContent, GhRepositorySettings.class, requestParams));
            fileExists = true; // Got file content from the repository config file.
        }

        GhRepositorySettings repoSettings = mergeRepoConfigFileWithParent(logContext, scmToken, configRepo, "repo-config.json", fileContent,
                GhRepositorySettings.class, settingsErrors);
        // The errors gathered above are added to the merged settings, so fetch and validation
        // errors reach the caller together with the merged values.
        repoSettings.getErrors().addAll(settingsErrors);
        repoSettings.setFileExistsInRepository(fileExists);
        return repoSettings;
    }

    @Override
    public ConfigRepoSearchResult findConfigurationRepo(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {

        String accountName = scmOwnerIdentifiers.getOwnerName();
        // The owner's own account is searched first. A config repo found there stops the search
        // before the configuration account is tried.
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
            ConfigRepoSearchResult configRepoInConfigAccount = findConfigurationRepoInConfigurationAccount(logContext, scmToken);
            if (configRepoInConfigAccount != null) {
                return configRepoInConfigAccount;
            }
        } else {
            logger.info(logContext, "Could not find configuration repo in current account: " + accountName);
        }

        // A miss still returns a result carrying the token, with a null config repo.
        // getInitialRepoConfigurationFile relies on a non-null result here.
        return new ConfigRepoSearchResult(scmToken, null);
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
        // No need for GH
    }

    @Override
    public List<Installation> getAllAppInstallations(LogContext logContext, String ghAppId, String secretName) {
        // A failed connector call is logged and yields an empty list, never null.
        List<Installation> installations = new ArrayList<>();
        List<GhInstallationDto> responseDto = ghConnector.getAllAppInstallations(logContext, ghAppId, secretName);
        if (responseDto != null) {
            for (GhInstallationDto ghIssue : responseDto) {
                Installation installation = DtoMapperHandler.getModel(ghIssue, Installation.class);
                // The app id is not taken from the response; it is copied from the argument onto
                // each installation.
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

    @Override
    public Installation getInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        Installation installation = null;
        GhInstallationDto response = ghConnector.getAppInstallation(logContext, ghAppId, secretName, installationId);
        if (response != null) {
            installation = DtoMapperHandler.getModel(response, Installation.class);
            installation.setAppId(ghAppId);
        } else {
            // Here, unlike getAllAppInstallations, a failed lookup yields null.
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
                // Null pages are logged and skipped. A null list from the connector yields an
                // empty result.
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
        // On premise, every installation of the app is listed, and each installation's
        // repositories are read with that installation's own access token. Each pair is keyed by
        // installation id. Elsewhere the given token is used and the key is null.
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

    @Override
    public List<ApiAccessTokenMeta> getActivePrivateAcessTokenMetaData(LogContext logContext, String token, String userId, String collectionName) {
        return new ArrayList<>(); // No need for GH
    }

    @Override
    public String getAccountToken(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // Only an organisation installation is looked up here, not a user installation as in
        // getAccountInstallationId. Off premise, or when none is found, the given token is
        // returned unchanged.
        if (this.boltEnvType == EnvironmentType.ON_PREMISE) {
            String accountName = scmOwnerIdentifiers.getOwnerName();
            logger.info(logContext, "Getting account token: " + accountName);

            String ghAppId = this.config.getString("gh.application.id");
            String secretName = this.config.getString("github.private.key");

            GhInstallationDto installationDto = ghConnector.getOrgInstallation(logContext, ghAppId, secretName, accountName);
            if ((installationDto != null) && (installationDto.getId() != null)) {
                logger.info(logContext, "Found account token: " + accountName);
                return getInstallationAccessToken(logContext, installationDto.getId().toString(), ghAppId, secretName);
            } else {
                logger.error(logContext, "Did not find account token: " + accountName);
            }
        }
        return scmToken; // If not onprem or failed to get account token, use the given token
    }

    @Override
    public String getAccountInstallationId(LogContext logContext, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        // The organisation installation is tried before the user installation. This returns null
        // when not on premise or when neither is found.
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

        // Only whether any open pull request from the configure branch comes back matters. A null
        // result from a failed call counts as none.
        List<GhPullRequestDto> openPullRequests = ghConnector.getPullRequestsByStateAndHeadBranch(logContext, token, owner,
                repoName, "open", "lorlerix/configure", Integer.valueOf(1));
        return ((openPullRequests != null) && !(openPullRequests.isEmpty()));
    }

    @Override
    public boolean isOpenPullRequestsExistWithHeadAndBase(LogContext logContext, String token, String baseBranch, String headBranch, ScmRepoIdentifiers scmRepoIdentifiers) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        List<GhPullRequestDto> openPullRequests = ghConnector.getPullRequestsByStateAndHeadBaseBranch(logContext, token, owner, repoName,
                "open", headBranch, baseBranch);
        return ((openPullRequests != null) && !(openPullRequests.isEmpty()));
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
        // Git references for branches are addressed as "heads/<branch>", so "main" becomes
        // "heads/main".
        String fullBranchName = "heads/" + branchName;

        // The reference is read first, so deleting a branch that does not exist is a no-op rather
        // than a failed delete call.
        GhRefDto referenceDto = ghConnector.getReference(logContext, token, owner, repoName, fullBranchName);
        if (referenceDto != null) {
            ghConnector.deleteReference(logContext, token, owner, repoName, fullBranchName);
        }
    }

    @Override
    public List<com.valsanor.bolt.model.gh.PullRequest> getAllOpenPullRequests(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        List<com.valsanor.bolt.model.gh.PullRequest> pullRequests = new ArrayList<>();
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();

        List<GhPullRequestDto> openPullRequests = ghConnector.getPullRequestsByStateAndHeadBranch(logContext, token, owner,
                repoName, "open", branchName);
        // A null response is logged and yields an empty list, never null.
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

        // A null response, a total count of zero or less, and null or empty items all yield
        // Collections.emptyList(). Callers must not add to that list, while a non-empty result is
        // a mutable ArrayList.
        if (searchedIssues == null || searchedIssues.getTotal_count() <= 0 || searchedIssues.getItems() == null || searchedIssues.getItems().isEmpty()) {
            return Collections.emptyList();
        }

        for (GhIssueDto issueDto : searchedIssues.getItems()) {
            Issue issue = DtoMapperHandler.getModel(issueDto, Issue.class);
            issues.add(issue);
        }

        return issues;
    }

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
        // For example, a pull request titled "Configure X" is renamed to "Configure X -
        // autoclosed".
        updatePullRequestDto.setTitle(pullRequest.getTitle() + " - autoclosed");
        String pullNumber = pullRequest.getNumber();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // The update addresses the pull request by its number, so a blank number stops here. The
        // id is used only in the log.
        if (StringUtils.isBlankOrWhitespace(pullNumber)) {
            logger.error(logContext,
                    "Failed to close pull request, pull number empty. Pull ID: " + pullRequest.getId() + ", repo: " + owner + "/" + repoName);
        } else {
            GhPullRequestDto updatedPullRequest = ghConnector.updatePullRequest(logContext, token, owner, repoName, pullNumber,
                    updatePullRequestDto);
            // A failed close is only logged, never thrown, so callers cannot tell from this method
            // whether it worked.
            if (updatedPullRequest == null) {
                logger.error(logContext, "Failed to close pull request number: " + pullNumber + ", repo: " + owner + "/" + repoName);
            }
        }
    }
}
