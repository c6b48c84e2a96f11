package com.valsanor.bolt.gh.service;

import com.valsanor.bolt.gh.connector.GhConnector;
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
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunPayload;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.CreateBranchPayload;
import com.valsanor.bolt.model.gh.CustomPropertiesPayload;
import com.valsanor.bolt.model.gh.CustomProperty;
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
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GhServiceImpl extends ScmService implements ScmWebhookService {
	
	private GhConnector ghConnector;
	private String payloadSecret;
	private ConfigurationMgr config;
	private int lastCheckRunTimeoutInHours;
	private Cache<CustomProperty> repoCustomPropetiesCache;

	
	@Override
	public void setRepoCustomPropertiesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers, String propertyName, String propertyValue) {
		String cacheKey = getCustomPropCacheKey(repoIdentifiers, propertyName);
		this.repoCustomPropetiesCache.put(logContext, cacheKey, new CustomProperty(propertyName, propertyValue));
	}
	
	@Override
	public void clearRepoCustomPropertiesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers, String propertyName) {
		String cacheKey = getCustomPropCacheKey(repoIdentifiers, propertyName);
		this.repoCustomPropetiesCache.remove(logContext, cacheKey);	
	}
	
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

		payloadSecret =  config.getString("github.webhook.secret");

		if(StringUtils.isNotBlank(payloadSecret) && !"NONE".equals(payloadSecret)) {
			List<String> signatureHeader = headers.get("X-Hub-Signature");
			if(signatureHeader != null && !signatureHeader.isEmpty() && StringUtils.isNotBlank(signatureHeader.get(0))) {
				String signature = signatureHeader.get(0);
				try {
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

		return new Pair<Boolean, String>(isPayloadAuthenticated, null);
	}

	private static boolean hmacMatches(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		byte[] expectedBytes = expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
		byte[] actualBytes = actual.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
		return MessageDigest.isEqual(expectedBytes, actualBytes);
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
		return ghConnector.getInstallationAccessToken(logContext, installationId, ghAppId, secretName);
	}

	@Override
	public CheckRun createCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId) {
		return createCheckRun(logContext, token, scmRepoIdentifiers, repoSettings, commitId, VulnerabilityCheckRunType.QUEUED, null);
	}

	@Override
	public CheckRun createCheckRun(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, CheckRunMarkdownType checkRunType, CheckRunExtraData extraData) {

		if (isCheckRunDisabled(checkRunType, repoSettings)) {
			logger.info(logContext, "Check runs are disabled. Skipping check run creation.");
			return new CheckRun();
		}
		logger.info(logContext, "Creating queued check run for ahead commit. Type: " + checkRunType.getClass().getSimpleName() + "." + checkRunType.toString());
		CheckRun checkRun = null;
		try {
			GhCheckRunDto checkRunDto;

			if(StringUtils.isBlank(commitId)) {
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
	public CheckRun getCheckRun(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunId) {
		CheckRun checkRun = null;
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();

		try {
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


	@Override
	public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress) {
		return getLastCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, includeInProgress, null);
	}

	@Override
	public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId) {
		return getLastCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, includeInProgress, pullRequestId, null);
	}

	@Override
	public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId, String baseBranchCommit) {
		String oldestCommitId = null;
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();

		if (StringUtils.isNotBlankOrWhitespace(pullRequestId)) {
			List<GhCommitInfoDto> pullRequestFirstCommit = ghConnector.getPullRequestCommits(logContext, scmToken, owner, repoName, pullRequestId, 1);
			if (pullRequestFirstCommit != null && !pullRequestFirstCommit.isEmpty()) {
				oldestCommitId = pullRequestFirstCommit.get(0).getSha();
			}
		}

		int commitsSearched = 0;
		String lastCommit = commitId;
		Date yesterday = DateTimeUtils.subtractHoursFromCurrentDate(lastCheckRunTimeoutInHours);
		while (commitsSearched < maxCommitsToSearch) {
			List<GhCommitInfoDto> commits = ghConnector.getCommits(logContext, scmToken, owner, repoName, lastCommit);

			if (commits != null && !commits.isEmpty() &&  commits.size() != 1) {
				for (GhCommitInfoDto commitInfo : commits) {
					commitsSearched++;
					String currentCommitId = commitInfo.getSha();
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
					lastCommit = currentCommitId;
					if (currentCommitId.equals(oldestCommitId)) {
						return null;
					}
				}
			} else {
				//no more available commits to check
				return null;
			}
		}

		return null;
	}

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
				GhCheckRunDto checkRunDto = ghConnector.getSingleCheckRun(ctx, token, owner, repoName, checkRunId);

				if (checkRunDto != null) {
					prepareCheckRunData(ctx, checkRunDto, token, scmRepoIdentifiers, commitId, checkRunType, data, repoSettings);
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
}
