package com.valsanor.bolt.gh.service;

import com.google.common.annotations.VisibleForTesting;
import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunSearchDto;
import com.valsanor.bolt.gh.connector.dto.GhCustomPropertyDto;
import com.valsanor.bolt.gh.connector.dto.GhInstallationAccessToken;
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
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunPayload;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.CreateBranchPayload;
import com.valsanor.bolt.model.gh.CustomPropertiesPayload;
import com.valsanor.bolt.model.gh.CustomProperty;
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
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.service.token.ScmTokenCache;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GhServiceImpl extends ScmService implements ScmWebhookService {

    private GhConnector ghConnector;

    private String payloadSecret;

    private ConfigurationMgr config;

    private final ScmTokenCache installationTokenCache = new ScmTokenCache(
            Duration.ofMinutes(5),
            Duration.ofMinutes(10),
            Duration.ofMinutes(10),
            Duration.ofSeconds(30),
            5);

    private Cache<CustomProperty> repoCustomPropetiesCache;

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
        String cacheKey = "custom_prop_" +
                scmRepoIdentifiers.getOwnerName() + "_" +
                scmRepoIdentifiers.getRepoName() + "_" +
                propertyName;
        return cacheKey;
    }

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

    @Override
    public <T extends Model> String getPayloadAsString(LogContext logContext, T model) {
        GhWebHookPayloadDto payloadDto = (GhWebHookPayloadDto) DtoMapperHandler.getGhModel(model);
        String payload = jsonSerializer.serialize(payloadDto);
        return payload;
    }

    @Override
    public String getWsEnvIdByPayload(ScmLogContext logContext, String payload) {
        return null;
    }

    @Override
    public List<String> getScmPayloadEvent(Map<String, List<String>> requestHeaders, String payload) {
        return requestHeaders.get("X-GitHub-Event");
    }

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
                    String calculatedHmac = ChecksumCalculator.calculateRFC2104HMAC(payload, payloadSecret);
                    String hmac = getHmacFromHeaderMsg(signature);
                    isPayloadAuthenticated = calculatedHmac != null && hmac != null
                            && MessageDigest.isEqual(
                                    calculatedHmac.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                                    hmac.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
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

    @Override
    public String getInstallationAccessToken(LogContext logContext, String installationId, String ghAppId, String secretName) {
        ScmTokenCache.Token minted = mintInstallationToken(logContext, installationId, ghAppId, secretName);
        return minted == null ? null : minted.value();
    }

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

    @Override
    public CheckRun createCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId) {
        // run a queued check run by default
        return createCheckRun(logContext, token, scmRepoIdentifiers, repoSettings, commitId, VulnerabilityCheckRunType.QUEUED, null);
    }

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

    @Override
    public CheckRun getCheckRun(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunId) {
        CheckRun checkRun = null;
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        try {
            // Without a check run id, look the check run up by its name
            if (checkRunId == null) {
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

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress) {
        return this.getLastCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, includeInProgress, null);
    }

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId) {
        return this.getLastCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, includeInProgress, pullRequestId, null);
    }

}
