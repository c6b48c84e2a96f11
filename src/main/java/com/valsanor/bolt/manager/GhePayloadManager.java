/*
 * Builds installation webhook payloads for created, modified and deleted events, serializes them
 * to JSON strings through ScmWebhookService, and puts a payload on a message queue. Callers first
 * build a payload string with one of the create methods, then pass it with its event type to
 * sendPayloadToQueue. The queue producer is a static field shared by every instance: the first
 * constructor call that finds it null creates it, and later instances reuse it. Application id and
 * org token are read from configuration on each send, not cached.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.webhook.GhWebHookEventTypes;
import com.valsanor.bolt.webhook.WebHookMsg;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GhePayloadManager {

    /**
     * Configuration key for the queue name; when it is unset the constructor falls back to the
     * default value below.
     */
    private static final String WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.webhook.queue.name";
    private static final String WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook";
    private static final String GH_APPLICATION_ID = "gh.application.id";
    private static final String WSS_ORG_TOKEN = "wss.org.token";
    private static final String WS_COMPONENT_HEADER = "ws-component";

    /**
     * Static, so one producer serves all instances; it stays null until a constructor runs.
     */
    private static QueueProducer webHookQueue = null;

    private Logger logger;
    private ScmWebhookService scmWebhookService;
    private ConfigurationMgr config;

    public GhePayloadManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(GhePayloadManager.class);
        this.scmWebhookService = ioc.get(ScmWebhookService.class);
        this.config = ioc.get(ConfigurationMgr.class);
        String webhookQueueName;
        // Only the first construction looks up the queue name and factory; later ones skip this
        // block, so a changed queue name setting has no effect once the producer exists.
        if (webHookQueue == null) {
            webhookQueueName = config.getString(WEBHOOK_QUEUE_NAME_KEY, WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
            QueueFactory queueFactory = ioc.get(QueueFactory.class);
            webHookQueue = queueFactory.getQueueProducer(webhookQueueName);

        }
    }

    /**
     * Create InstallationPayload Json String
     */
    public String createInstallationPayload(LogContext logContext, Installation installation, List<Repository> repositories,
                                             List<User> wsUsers) {
        InstallationPayload installationPayload = new InstallationPayload();
        // Repositories are added into the list the payload already holds rather than replacing it.
        installationPayload.getRepositories().addAll(repositories);
        installationPayload.setAction(ActionTypes.CREATED.value());
        installationPayload.setAccount(installation.getAccount());
        // The installation's account is used as both account and sender.
        installationPayload.setSender(installation.getAccount());
        installationPayload.setInstallation(installation);
        installationPayload.setWsUsers(wsUsers);
        String payload = scmWebhookService.getPayloadAsString(logContext, installationPayload);
        return payload;
    }

    /**
     * Create ModifyRepoInstallPayload Json String
     */
    public String createModifiedRepoInstallationPayload(LogContext logContext, Installation installation,
                                                        List<Repository> reposToAdd, List<Repository> reposToRemove) {
        // The action is passed to the constructor here, while the other payloads set it
        // afterwards.
        ModifyRepoInstallPayload modifyRepoInstallPayload = new ModifyRepoInstallPayload(ActionTypes.MODIFIED.value());
        modifyRepoInstallPayload.getAddedRepos().addAll(reposToAdd);
        modifyRepoInstallPayload.getRemovedRepos().addAll(reposToRemove);
        modifyRepoInstallPayload.setAccount(installation.getAccount());
        modifyRepoInstallPayload.setSender(installation.getAccount());
        modifyRepoInstallPayload.setInstallation(installation);
        String payload = scmWebhookService.getPayloadAsString(logContext, modifyRepoInstallPayload);
        return payload;
    }

    /**
     * Create InstallationPayload Json String
     */
    public String createDeleteInstallationPayload(LogContext logContext, String installationId, Account account) {
        // A delete payload holds only a new Installation built from the id plus the account;
        // repositories, sender and users are left unset.
        InstallationPayload installationPayload = new InstallationPayload();
        Installation installation = new Installation(installationId);
        installationPayload.setAction(ActionTypes.DELETED.value());
        installationPayload.setAccount(account);
        installationPayload.setInstallation(installation);
        String payload = scmWebhookService.getPayloadAsString(logContext, installationPayload);
        return payload;
    }
    /**
     * Add GH payload to the queue
     */
    public void sendPayloadToQueue(LogContext logContext, GhWebHookEventTypes type, String payload) {
        // Both values are read from configuration with no default, so each message carries
        // whatever the configuration returns for these keys.
        String ghAppId = config.getString(GH_APPLICATION_ID);
        String wsOrgToken = config.getString(WSS_ORG_TOKEN);

        WebHookMsg msg = new WebHookMsg();
        msg.setPayload(payload);
        msg.setLogCtx(logContext.getLogContext());
        msg.setWebHookEvent(type.value());
        msg.setGhAppWsId(ghAppId);
        msg.setWsOrgToken(wsOrgToken);
        // Every message sent from here is marked sync.
        msg.setSync(true);
        Map<String,String> httpHeaders = new HashMap<>();
        // Fixed header naming the sending component, attached to each message.
        httpHeaders.put(WS_COMPONENT_HEADER, "ws-bolt");
        msg.setHttpHeaders(httpHeaders);
        // If no producer was created, the message is not sent and nothing is logged.
        if (webHookQueue != null) {
            logger.info(logContext, "Sending event to queue. Type: " + type.value() + ", payload: " + payload);
            webHookQueue.sendMessage(msg);
        }
    }



    /**
     * Maps each action to the lowercase string written into the payload's action field, e.g.
     * MODIFIED gives "modified".
     */
    public enum ActionTypes {
        CREATED("created"), DELETED("deleted"), MODIFIED("modified");

        private String action;

        ActionTypes(String action) {
            this.action = action;
        }

        public String value() {
            return this.action;
        }
    }
}
