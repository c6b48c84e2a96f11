/*
 * Maintenance module whose HTTP endpoints reconcile stored GitHub App installation records with
 * the installations GitHub still reports. getAllAppInstallations stamps a last-sync time on every
 * stored record the SCM still lists, so records left with a null last-sync time count as inactive.
 * The delete methods build a synthetic "deleted" installation payload for such records and push it
 * onto the webhook queue as an installation event. addToAllInstallationAcountId fills in the SCM
 * account id from each record's stored payload, and deleteInstallation needs that id before it
 * will act. The queue producer is static, so every instance shares it.
 */
package com.valsanor.bolt.module.sync;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubAppPrivateKey;
import com.valsanor.bolt.model.th.GitHubPayload;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.webhook.WebHookMsg;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.PlainHttpServer;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncGhCom extends BaseModule
{

	/**
	 * The queue name property in the property file
	 */
	public static final String WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.webhook.queue.name";
	/**
	 * The default queue name if property doesn't exist
	 */
	public static final String WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook";

	private Logger logger;
	private ScmService scmService;
	private ScmWebhookService scmWebhookService;
	private BoltDataService boltDataService;
	/**
	 * Shared by all instances and set only by the first constructor that finds it null, so later
	 * instances reuse that producer and ignore any changed queue name.
	 */
	private static QueueProducer webHookQueue = null;

	public SyncGhCom(ModuleHandler moduleHandler, IocContainer ioc)
	{
		super(moduleHandler);
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		logger = loggerFactory.getLogger(SyncGhCom.class);
		ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
		boltDataService = ioc.get(BoltDataService.class);
		scmService = ioc.get(ScmService.class);
		scmWebhookService = ioc.get(ScmWebhookService.class);
		if (webHookQueue == null)
		{
			String webhookQueueName = config.getString(WEBHOOK_QUEUE_NAME_KEY, WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
			QueueFactory queueFactory = ioc.get(QueueFactory.class);
			webHookQueue = queueFactory.getQueueProducer(webhookQueueName);
		}
	}

	/**
	 * The lifecycle hooks do nothing; all work is done by the public and HTTP-mapped methods
	 * below.
	 */
	@Override
	public void init()
	{

	}

	@Override
	protected void runModule()
	{

	}

	@Override
	public void stop()
	{

	}

	/**
	 * Loops over every stored app private key, lists that app's installations from the SCM, and
	 * stamps the current UTC time on each matching stored record. Example: two apps reporting 3
	 * and 2 installations, of which 4 exist in storage, returns "Success getAllAppInstallations
	 * 4". An exception is logged and ends the loop, but the success text is still returned with
	 * the count reached so far.
	 */
	@PlainHttpServer.Path("/getAllAppInstallations")
	public String getAllAppInstallations()
	{
		int countInstallationUpdated = 0;
		ScmLogContext logContext = new ScmLogContext();
		try
		{
			List<GitHubAppPrivateKey> gitHubAppPrivateKeys = boltDataService.getAll(GitHubAppPrivateKey.class);
			for (GitHubAppPrivateKey gitHubAppKey : gitHubAppPrivateKeys)
			{
				String ghAppId = gitHubAppKey.getGitHubAppId();
				String secretName = gitHubAppKey.getSecretName();
				List<Installation> installations = scmService.getAllAppInstallations(logContext, ghAppId, secretName);
				if (installations != null && !installations.isEmpty())
				{
					for (Installation installation : installations)
					{
						String instId = installation.getId();
						// Only the first record with this installation id is stamped; any further
						// duplicates keep their old last-sync time.
						List<GitHubAppInstallationProperties> properties = boltDataService.getEntitiesByField("ghInstallationId", boltDataService.valueAsString(instId),
								GitHubAppInstallationProperties.class);
						if (properties != null && !properties.isEmpty())
						{
							GitHubAppInstallationProperties instProperties = properties.get(0);
							instProperties.setLastSyncTime(DateTimeUtils.getUtcDateTime());
							boltDataService.update(instProperties);
							countInstallationUpdated++;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			logger.error(logContext, "Failed to get All GitHub App Installations.", ex);
		}

		return "Success getAllAppInstallations  " + countInstallationUpdated;
	}

	/**
	 * Boolean.parseBoolean makes force true only for "true" in any letter case; a missing or blank
	 * value leaves it false. Any exception is logged and its message is returned in place of the
	 * result text.
	 */
	@PlainHttpServer.Path("/deleteInstallation")
	public String deleteInstallation(@PlainHttpServer.QueryParam("installationId") String instId, @PlainHttpServer.QueryParam("force") String force)
	{
		boolean forceDelete = false;
		String result = "Success delete installation.";
		ScmLogContext logContext = new ScmLogContext();
		try
		{
			logger.info(logContext, "Start to delete installation " + instId);
			if (StringUtils.isNotBlank(force))
			{
				forceDelete = Boolean.parseBoolean(force);
			}
			List<GitHubAppInstallationProperties> gitHubAppInstallations = boltDataService.getEntitiesByField("ghInstallationId", boltDataService.valueAsString(instId),
					GitHubAppInstallationProperties.class);
			if (gitHubAppInstallations != null && !gitHubAppInstallations.isEmpty())
			{
				GitHubAppInstallationProperties instProp = gitHubAppInstallations.get(0);
				// Acts only on a record that the last sync did not see and that has an SCM account
				// id, because the delete payload is built from that id.
				if (instProp.getLastSyncTime() == null && StringUtils.isNotBlank(instProp.getScmAccountId()))
				{
					String ghAppId = instProp.getGitHubAppId();
					String secretName = instProp.getSecretName();
					String token = scmService.getInstallationAccessToken(logContext, instProp.getGhInstallationId(), ghAppId, secretName);
					// A blank access token means GitHub no longer grants access to this
					// installation, so the delete is queued; force queues it even when a token is
					// still issued.
					if (StringUtils.isBlank(token) || forceDelete)
					{
						String payload = createDeleteInstallationPayload(logContext, instProp);
						sendPayloadToQueue(logContext, instProp.getWsOrgToken(), instProp.getWsGitHubAppId(), payload);
					}
					else
					{
						result = "GitHub application is still installed.";
					}
				}
				else
				{
					result = "LastSyncTime is not NULL OR Scm account id is not exist to perform delete";
				}
			}
			else
			{
				result = "Can't find the installation.";
			}
			return result;
		}
		catch (Exception ex)
		{
			logger.error(logContext, "Failed to delete Installations.", ex);
			return ex.getMessage();
		}

	}

	/**
	 * Queues a delete for every stored record with a null last-sync time, without the token or
	 * account-id checks of deleteInstallation. getAllAppInstallations must therefore run first, or
	 * every record that was never stamped is deleted. An exception returns only its message, so
	 * deletes already queued are not counted in the reply.
	 */
	public String deleteInstallationsThatNoActive()
	{
		int countDeletedInstallation = 0;
		ScmLogContext logContext = new ScmLogContext();
		try
		{
			List<GitHubAppInstallationProperties> gitHubAppInstallations = boltDataService.getAll(GitHubAppInstallationProperties.class);
			for (GitHubAppInstallationProperties installation : gitHubAppInstallations)
			{
				if (installation.getLastSyncTime() == null)
				{
					String payload = createDeleteInstallationPayload(logContext, installation);
					sendPayloadToQueue(logContext, installation.getWsOrgToken(), installation.getWsGitHubAppId(), payload);
					countDeletedInstallation++;
				}
			}
		}
		catch (Exception ex)
		{
			logger.error(logContext, "Failed to delete Installations that are no active.");
			return ex.getMessage();
		}
		return "Success delete " + countDeletedInstallation + " installations.";
	}

	/**
	 * For each stored installation, loads the payloads linked by its numeric id, parses the first
	 * as an InstallationPayload, and copies the account id into scmAccountId. Records with no
	 * payload or no account are left unchanged. Exceptions return their message and are not
	 * logged.
	 */
	public String addToAllInstallationAcountId()
	{
		int countInstallationUpdated = 0;
		try
		{
			ScmLogContext logContext = new ScmLogContext();
			List<GitHubAppInstallationProperties> gitHubAppInstallations = boltDataService.getAll(GitHubAppInstallationProperties.class);
			for (GitHubAppInstallationProperties installation : gitHubAppInstallations)
			{
				List<GitHubPayload> gitHubPayloads = boltDataService.getEntitiesByField("ghAppInstPropertiesId", boltDataService.valueAsNum(installation.getId()),
						GitHubPayload.class);
				if (gitHubPayloads != null && !gitHubPayloads.isEmpty())
				{
					String payload = gitHubPayloads.get(0).getGhInstallationPayload();
					InstallationPayload installationPayload = scmWebhookService.getPayload(logContext, payload, InstallationPayload.class);
					if (installationPayload != null && installationPayload.getAccount() != null)
					{
						String scmAccountId = installationPayload.getAccount().getId();
						installation.setScmAccountId(scmAccountId);
						boltDataService.update(installation);
						countInstallationUpdated++;
					}
				}
			}
		}
		catch (Exception ex)
		{
			return ex.getMessage();
		}
		return "Success update " + countInstallationUpdated + " installation.";
	}

	/**
	 * The payload carries only action "deleted", an account holding the SCM account id, and an
	 * installation holding the GitHub installation id, serialized by the webhook service.
	 */
	private String createDeleteInstallationPayload(LogContext logContext, GitHubAppInstallationProperties installationProperties)
	{
		InstallationPayload installationPayload = new InstallationPayload();
		Account account = new Account(installationProperties.getScmAccountId());
		Installation installation = new Installation(installationProperties.getGhInstallationId());
		installationPayload.setAction("deleted");
		installationPayload.setAccount(account);
		installationPayload.setInstallation(installation);
		String payload = scmWebhookService.getPayloadAsString(logContext, installationPayload);
		return payload;
	}

	/**
	 * Wraps the payload as an "installation" webhook event with the ws-component header, the
	 * organization token and the app's ws id, then hands it to the shared producer.
	 */
	private void sendPayloadToQueue(LogContext logContext, String wsOrgToken, String wsGitHubAppId, String payload)
	{
		WebHookMsg msg = new WebHookMsg();
		msg.setLogCtx(logContext.getLogContext());
		msg.setWebHookEvent("installation");
		// Records with no ws app id fall back to the ws id of the first stored private key.
		if (wsGitHubAppId == null)
		{
			List<GitHubAppPrivateKey> gitHubAppPrivateKeys = boltDataService.getAll(GitHubAppPrivateKey.class);
			msg.setGhAppWsId(gitHubAppPrivateKeys.get(0).getWsGitHubAppId());
		}
		else
		{
			msg.setGhAppWsId(wsGitHubAppId);
		}
		msg.setWsOrgToken(wsOrgToken);
		msg.setPayload(payload);
		Map<String, String> httpHeaders = new HashMap<>();
		httpHeaders.put("ws-component", "ws-bolt");
		msg.setHttpHeaders(httpHeaders);
		// With no producer, the message is dropped without any error.
		if (webHookQueue != null)
		{
			webHookQueue.sendMessage(msg);
		}

	}

}
