package com.valsanor.bolt.azdo.service;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateOrUpdateWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWebhooksDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.AzdoBaseWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.AzdoWorkItemUpdatedWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.push.AzdoPullRequestWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.webhook.push.AzdoPushWebhookDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoConnectorImpl;
import com.valsanor.bolt.azdo.connector.impl.AzdoWebhookType;
import com.valsanor.bolt.azdo.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.azdo.AzdoRepositorySettings;
import com.valsanor.bolt.model.gh.GhRepositorySettings;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.WebHookPayload;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.comment.PullRequestCommentPublishModel;
import com.valsanor.bolt.model.scm.ConfigRepoSearchResult;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

    private final LorleRixIdentifiersService lorleRixIdentifiersService;
    private final Cache<String> authSchemeCache;

    private final AzdoConnectorImpl azdoConnector;

    private final String initialConfigurationFile;

    private final String webhookInterceptorUrl;

    private Cache<String> patCache;

    @Override
    public boolean createWebhook(LogContext logContext, String scmToken, String collectionName, String projectId, String webhookTypeStr) {
        AzdoWebhookType webhookType = AzdoWebhookType.getType(webhookTypeStr);
        if (webhookTypeStr == null) {
            logger.error(logContext, "Undupported webhook type: " + webhookTypeStr);
            return false;
        }
        String basicAuthPassword;
        try {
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
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = scmRepoIdentifiers.withBranch(null);
        scmRepoBranchIdentifiers.setCollectionName(collectionName);
        return getRepoSettings(logContext, scmToken, scmRepoBranchIdentifiers, AzdoRepositorySettings.class, validateFileExistence);
    }

    @Override
    public AzdoRepositorySettings getRepoSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo) {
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
        ScmRepoBranchIdentifiers configRepo = findConfigurationRepo(logContext, token, scmOwnerIdentifiers).getConfigRepo();
        if (configRepo != null) {
            return getInitialInheritedConfigurationFile(configRepo);
        } else {
            return getDefaultRepoConfigurationFile(logContext, isExistingUser, entitlement);
        }
    }

    @Override
    public String getDefaultRepoConfigurationFile(LogContext logContext, boolean isExistingUser, OrganizationEntitlement entitlement) {
        return initialConfigurationFile;
    }

    @Override
    public void linkRepoReadMeToProjectDescription(LogContext logContext, String token, ScmRepoIdentifiers repoIdentifiers) {
        logger.info(logContext, "Linking Readme to lorlerix-config project description");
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
            final String hash = ChecksumCalculator.calculateSha1(wsOrgToken);
            patCache.remove(logContext, "AZDO_KEY__" + hash);
        } catch (Exception e) {
            logger.error(logContext, "Failed to clear the cached PAT for the registered integration", e);
        }
    }

    @Override
    public void clearCacheOnIntegrationRemoval(LogContext logContext, String wsOrgToken) {
        try {
            final String hash = ChecksumCalculator.calculateSha1(wsOrgToken);
            patCache.remove(logContext, "AZDO_KEY__" + hash);
            patCache.remove(logContext, "AZDO_OAUTH__" + hash);
            authSchemeCache.remove(logContext, "AZDO_AUTH_TYPE__" + hash);
        } catch (Exception e) {
            logger.error(logContext, "Failed to clear the cached credentials for the removed integration", e);
        }
    }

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
        return "repoSettings_" + scmRepoIdentifiers.getCollectionId() + "_" + scmRepoIdentifiers.getOwnerName() + "_" + scmRepoIdentifiers.getRepoName();
    }

    @Override
    protected String getGlobalSettingsKey(ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return "globalSettings_" + scmOwnerIdentifiers.getCollectionId() + "_" + scmOwnerIdentifiers.getOwnerName();
    }

    @Override
    protected String getGlobalSettingsKey(ScmOwnerIdentifiers scmOwnerIdentifiers, String settingsInheritedFrom) {
        return "globalSettings_" + scmOwnerIdentifiers.getCollectionId() + "_" + settingsInheritedFrom;
    }

    @Override
    public String getCollection(LogContext logContext, String orgToken, String collectionId) {
        String accessToken = getInstallationAccessToken(logContext, null, null, orgToken);
        if (StringUtils.isNotBlankOrWhitespace(accessToken)) {
            return getCollectionName(logContext, accessToken, collectionId);
        }
        return null;
    }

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
}
