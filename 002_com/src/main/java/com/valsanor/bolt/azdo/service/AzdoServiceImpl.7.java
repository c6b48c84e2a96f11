package com.valsanor.bolt.azdo.service;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateOrUpdateWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectDto;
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
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.WebHookPayload;
import com.valsanor.bolt.model.gh.Webhook;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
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

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

    private static List<String> supportedWebhookTypes = null;

    private final LorleRixIdentifiersService lorleRixIdentifiersService;
    private final AzdoConnectorImpl azdoConnector;
    private final String initialConfigurationFile;
    private final String webhookInterceptorUrl;
    private final String webhookInterceptorUrlToRemove;

    private Cache<String> patCache;

    @Override
    public Map<String, List<Webhook>> getWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers);

        if (StringUtils.isBlankOrWhitespace(this.webhookInterceptorUrl)) {
            logger.error(logContext, "Webhook interceptor URL is empty, skipping webhook deletion.");
            return null;
        }

        AzdoWebhooksDto webhooksDto = azdoConnector.getWebhooks(logContext, scmToken, collectionName);
        Map<String, List<Webhook>> webhooks = new HashMap<>();
        if (webhooksDto == null) {
            logger.error(logContext, "Failed to get webhooks");
            webhooks = null;
        } else if (webhooksDto.getValue() == null) {
            logger.warn(logContext, "webhooksDto.getValue() is null!");
        } else {
            for (AzdoWebhookDto webhookDto : webhooksDto.getValue()) {
                if (webhookDto.getConsumerInputs() != null && this.webhookInterceptorUrl.equalsIgnoreCase(webhookDto.getConsumerInputs().getUrl())) {
                    String projectId = webhookDto.getPublisherInputs() == null ? null : webhookDto.getPublisherInputs().getProjectId();

                    Webhook webhook = DtoMapperHandler.getModel(webhookDto, Webhook.class);

                    if (webhooks.containsKey(projectId)) {
                        webhooks.get(projectId).add(webhook);
                    } else {
                        List<Webhook> whList = new ArrayList<>();
                        whList.add(webhook);
                        webhooks.put(projectId, whList);
                    }
                } else if (webhookDto.getConsumerInputs() != null && this.webhookInterceptorUrlToRemove != null && this.webhookInterceptorUrlToRemove.equalsIgnoreCase(webhookDto.getConsumerInputs().getUrl())) {
                    String projectId = webhookDto.getPublisherInputs() == null ? null : webhookDto.getPublisherInputs().getProjectId();

                    logger.info(logContext, "Removed old webhook with URL: " + webhookDto.getConsumerInputs().getUrl() + ", collectionName: " + collectionName + ", projectId: " + projectId);

                    deleteWebhook(logContext, scmToken, collectionName, webhookDto.getId());
                }
            }
        }

        return webhooks;
    }

    @Override
    public boolean createWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        if (StringUtils.isBlankOrWhitespace(this.webhookInterceptorUrl)) {
            logger.error(logContext, "Webhook interceptor URL is empty, skipping webhook creation.");
            return false;
        }

        String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers);
        AzdoProjectDto projectDto = getProject(logContext, scmToken, collectionName, scmOwnerIdentifiers.getOwnerName());
        String projectId = projectDto.getId();

        boolean allWebhooksCreated = true;
        for (String webhookType : supportedWebhookTypes) {
            boolean success = createWebhook(logContext, scmToken, collectionName, projectId, webhookType);
            if (!success) {
                allWebhooksCreated = false;
            }
        }

        return allWebhooksCreated;
    }

    @Override
    public boolean createWebhook(LogContext logContext, String scmToken, String collectionName, String projectId, String webhookTypeStr) {
        AzdoWebhookType webhookType = AzdoWebhookType.getType(webhookTypeStr);
        if (webhookType == null) {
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
        AzdoCreateOrUpdateWebhookDto request = new AzdoCreateOrUpdateWebhookDto(webhookType, this.webhookInterceptorUrl,
                projectId, basicAuthPassword);

        AzdoWebhookDto azdoWebhookDto = azdoConnector.createWebhook(logContext, scmToken, collectionName, request);
        if (azdoWebhookDto == null || azdoWebhookDto.getId() == null) {
            logger.warn(logContext, "Failed to create webhook. Type: " + webhookType.getValue() + ", project-id: " +
                    projectId);

            return false;
        }

        return true;
    }

    @Override
    public void deleteWebhook(LogContext logContext, String scmToken, String collectionName, String webhookId) {
        logger.info(logContext, "Deleting webhook for collection " + collectionName + " with id: " + webhookId);
        azdoConnector.deleteWebhook(logContext, scmToken, collectionName, webhookId);
    }

    @Override
    public void deleteAllWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        if (StringUtils.isBlankOrWhitespace(webhookInterceptorUrl)) {
            logger.error(logContext, "Webhook interceptor URL is empty, skipping webhook deletion.");
            return;
        }

        String projectIdToDelete = scmOwnerIdentifiers.getOwnerName();
        String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers);

        AzdoWebhooksDto webhooksDto = azdoConnector.getWebhooks(logContext, scmToken, collectionName);
        if (webhooksDto == null || webhooksDto.getValue() == null) {
            return;
        }

        for (AzdoWebhookDto webhookDto : webhooksDto.getValue()) {
            if (webhookDto.getConsumerInputs() != null && webhookInterceptorUrl.equalsIgnoreCase(webhookDto.getConsumerInputs().getUrl())) {
                String projectId = webhookDto.getPublisherInputs() == null ? "null" : webhookDto.getPublisherInputs().getProjectId();

                if (StringUtils.isBlankOrWhitespace(projectIdToDelete) || projectIdToDelete.equals(projectId)) {
                    logger.info(logContext, "Deleting webhook for project: " + projectId +
                            ", eventType: " + webhookDto.getEventType() + ", actionDescription: " +
                            webhookDto.getActionDescription());
                    azdoConnector.deleteWebhook(logContext, scmToken, collectionName, webhookDto.getId());
                }
            }
        }
    }

    @Override
    public boolean doesProjectWebhookExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return true;
    }

    @Override
    public String getSecurityDashboardJobIdByCommitIdAndBranchName(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                                                   String commitId, String branchName) {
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
    public AzdoRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, boolean validateFileExistence) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = scmRepoIdentifiers.withBranch(null);
        scmRepoBranchIdentifiers.setCollectionName(collectionName);

        return getRepoSettings(logContext, scmToken, scmRepoBranchIdentifiers, AzdoRepositorySettings.class, validateFileExistence);
    }

    @Override
    public AzdoRepositorySettings getRepoSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo) {
        String fileContent = getInitialInheritedConfigurationFile(configRepo);

        List<SettingsError> settingsErrors = new ArrayList<>();
        AzdoRepositorySettings repoSettings = mergeRepoConfigFileWithParent(
                logContext, scmToken, configRepo,
                "repo-config.json", fileContent, AzdoRepositorySettings.class,
                settingsErrors);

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
    public GlobalSettings getGlobalSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        return getGlobalSettingsByConfigRepo(logContext, scmToken, scmRepoBranchIdentifiers, GlobalSettings.class);
    }

    @Override
    public ConfigRepoSearchResult findConfigurationRepo(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        ScmRepoBranchIdentifiers configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, scmToken, scmOwnerIdentifiers.withRepoName(configurationRepoName));

        if (configRepo == null) {
            configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, scmToken, scmOwnerIdentifiers.toNewOwner(configurationAccountName).withRepoName(configurationRepoName));
        }

        return new ConfigRepoSearchResult(scmToken, configRepo);
    }

    @Override
    public boolean isOpenConfigurationPullRequestsExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return false;
    }

    @Override
    public boolean isOpenPullRequestsExistWithHeadAndBase(LogContext logContext, String token, String baseBranch, String headBranch, ScmRepoIdentifiers scmRepoIdentifiers) {
        return false;
    }

    @Override
    public String getInitialRepoConfigurationFile(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers, boolean isExistingUser, OrganizationEntitlement entitlement) {
        ScmRepoBranchIdentifiers configRepo = findConfigurationRepo(logContext, token, scmOwnerIdentifiers).getConfigRepo();
        if (configRepo != null) {
            return getInitialInheritedConfigurationFile(configRepo);
        }

        // If the parent's config does not exist, fall back to the default repo settings file
        return getDefaultRepoConfigurationFile(logContext, isExistingUser, entitlement);
    }

    @Override
    public String getDefaultRepoConfigurationFile(LogContext logContext, boolean isExistingUser, OrganizationEntitlement entitlement) {
        return initialConfigurationFile;
    }

    @Override
    public void linkRepoReadMeToProjectDescription(LogContext logContext, String token, ScmRepoIdentifiers repoIdentifiers) {
        logger.info(logContext, "Linking Readme to vendorco-config project description");

        String collectionName = getCollectionName(logContext, token, repoIdentifiers);
        Repository wsConfigRepo = getRepository(logContext, token, repoIdentifiers);

        azdoConnector.setProjectDescriptionReadMe(logContext, token, collectionName, wsConfigRepo.getAccount().getId(), wsConfigRepo.getId());
    }

    @Override
    public String getLinkToHostRuleDocs(String linkText) {
        return "<a target=\"_blank\" href=\"https://docs.vendorco.example/integrations/azure-repos-installation.html#PrivateRegistrySettings(hostRules)\">" + linkText + "</a>";
    }

    @Override
    public void clearCacheOnIntegrationRemoval(LogContext logContext, String wsOrgToken) {
        try {
            String secretName = ChecksumCalculator.calculateSha1(wsOrgToken);
            String cacheKey = "AZDO_KEY__" + secretName;
            patCache.remove(logContext, cacheKey);
        } catch (Exception e) {
            logger.error(logContext, "Failed to retrieve PAT", e);
        }
    }

    @Override
    public void updateComments(LogContext ctx, String token, ScmRepoBranchIdentifiers scmRepoIdentifiers, String baseBranch, String commitId, List<CommentPublishModel> models) {

    }

    @Override
    public void updateComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId, String body) {

    }

    @Override
    public void deleteComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId) {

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
                requestDto = DtoMapperHandler.getModel(obj, PushPayload.class);
            } else if (AzdoWebhookType.PULL_REQUEST_CREATED.getValue().equalsIgnoreCase(eventType) ||
                    AzdoWebhookType.PULL_REQUEST_UPDATED.getValue().equalsIgnoreCase(eventType)) {
                obj = jsonSerializer.deserialize(payload, AzdoPullRequestWebhookDto.class);
                requestDto = DtoMapperHandler.getModel(obj, PullRequestPayload.class);
            } else if (AzdoWebhookType.WORK_ITEM_CREATED.getValue().equalsIgnoreCase(eventType)) {
                // ignore
            } else if (AzdoWebhookType.WORK_ITEM_UPDATED.getValue().equalsIgnoreCase(eventType)) {
                obj = jsonSerializer.deserialize(payload, AzdoWorkItemUpdatedWebhookDto.class);
                requestDto = DtoMapperHandler.getModel(obj, IssuesPayload.class);
            }

        } else {
            requestDto = jsonSerializer.deserialize(payload, sClass);
        }
        return requestDto;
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

        if (payloadObject.getResourceContainers() == null || payloadObject.getResourceContainers().getProject() == null ||
                payloadObject.getResourceContainers().getProject().getId() == null) {
            logger.warn(logContext, "resource containers attribute is empty!");
            return new Pair<>(false, null);
        }

        if (headers == null || headers.isEmpty() || !headers.containsKey("Authorization")) {
            logger.warn(logContext, "webhook did not contain and authorisation headers!");
            return new Pair<>(false, null);
        }

        String projectId = payloadObject.getResourceContainers().getProject().getId();

        // The webhook's basic-auth password is the SHA-1 of the project id
        String hashedProjectId;
        try {
            hashedProjectId = ChecksumCalculator.calculateSha1(projectId);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to calculate hash for project id: " + projectId, ex);

            return new Pair<>(false, null);
        }

        String headerVal = headers.get("Authorization").get(0);
        String decodedHeader = new String(Base64.getDecoder().decode(headerVal.split(" ")[1]))
                .replace(":", "");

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
            LorleRixIdentifiers lorleRixIdentifiers = lorleRixIdentifiersService.getLorleRixIdentifiers(logContext,
                    LorleRixIdentifiersParameters.azdoByCollectionId(collectionId));
            return lorleRixIdentifiers.getWssEnvId();
        } catch (Exception ex) {
            logger.error(logContext, "Failed to get integration properties by collection id", ex);
            return null;
        }
    }
}
