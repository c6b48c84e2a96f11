/*
 * Builds and runs one dead-queue retry handler per application queue. The constructor reads each
 * queue name and the shared retry limit from configuration, falling back to the defaults below.
 * init then creates the handlers, and with them their consumers and producers, so init must run
 * before runModule starts them. runModule reports the module running before starting the handlers,
 * and stop stops them before reporting the module stopped.
 */
package com.valsanor.bolt.module.deadqueue.retry;

import com.valsanor.bolt.checkrun.timeout.CheckRunCreatedMsg;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scan.results.queue.ScanFailedMsg;
import com.valsanor.bolt.webhook.WebHookMsg;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for registering consumers of the dead queues of the queues. Each of our queues has a
 * queue with '-dead-queue' suffix where failed messages from the original queue, are being declined. This module creates a consumer
 * for each of those, and resend the messages to the original queue.
 */
public class DeadQueueRetryModule extends BaseModule {
    /* Constants */
    private static final String CHECKRUN_TIMEOUT_QUEUE_NAME_KEY = "bolt4gh.checkrun.timeout.queue.name";
    /**
     * Default names used by the constructor when the matching key is not configured; each also
     * becomes the prefix of that queue's dead-queue and manual-review names.
     */
    private static final String CHECKRUN_TIMEOUT_QUEUE_DEFAULT_VALUE = "checkruntimeout";
    private static final String BOLT4GH_QUEUE_PUBLISH_ALERTS_NAME_KEY = "bolt4gh.queue.publish.alerts.name";
    private static final String BOLT4GH_QUEUE_PUBLISH_ALERTS_NAME_DEFAULT = "b4gpublishresults";
    private static final String WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.webhook.queue.name";
    private static final String WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook";
    public static final String INSTALLATION_WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.installation.webhook.queue.name";
    public static final String INSTALLATION_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "instwebhook";
    private static final String SCAN_FAIL_QUEUE_NAME_KEY = "bolt4gh.scan.fail.queue.name";
    private static final String SCAN_FAIL_QUEUE_DEFAULT_VALUE = "scm-scanner-failure";
    private static final String SAST_RESULTS_QUEUE_NAME_KEY = "bolt4gh.publish.sast.results.queue.name";
    private static final String SAST_RESULTS_QUEUE_NAME_DEFAULT = "sastpublishresults";
    /**
     * A single limit shared by every handler created in init.
     */
    public static final String DEAD_QUEUE_MAX_RETRIES_KEY = "dead.queue.max.retries";
    public static final int DEAD_QUEUE_MAX_RETRIES_DEFAULT_VALUE = 5;

    /* Members */
    private Logger logger;
    private IocContainer ioc;
    private int maxRetries;
    private String checkRunTimeoutQueueName;
    private String checkRunFailQueueName;
    private String publishResultsQueueName;
    private String sastPublishResultsQueueName;
    private String webhookQueueName;
    private String installationWebhookQueueName;
    /**
     * Filled by init and empty until then, so runModule or stop called before init starts or stops
     * nothing.
     */
    List<DeadQueueHandler> deadQueueHandlers;

    /* Constructor */
    public DeadQueueRetryModule(ModuleHandler moduleHandler, IocContainer ioc) throws Exception {
        super(moduleHandler);
        this.ioc = ioc;

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(DeadQueueRetryModule.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.checkRunTimeoutQueueName = config.getString(CHECKRUN_TIMEOUT_QUEUE_NAME_KEY, CHECKRUN_TIMEOUT_QUEUE_DEFAULT_VALUE);
        this.checkRunFailQueueName = config.getString(SCAN_FAIL_QUEUE_NAME_KEY, SCAN_FAIL_QUEUE_DEFAULT_VALUE);
        this.publishResultsQueueName = config.getString(BOLT4GH_QUEUE_PUBLISH_ALERTS_NAME_KEY, BOLT4GH_QUEUE_PUBLISH_ALERTS_NAME_DEFAULT);
        this.sastPublishResultsQueueName = config.getString(SAST_RESULTS_QUEUE_NAME_KEY, SAST_RESULTS_QUEUE_NAME_DEFAULT);
        this.webhookQueueName = config.getString(WEBHOOK_QUEUE_NAME_KEY, WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
        this.installationWebhookQueueName = config.getString(INSTALLATION_WEBHOOK_QUEUE_NAME_KEY, INSTALLATION_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
        this.maxRetries = config.getInt(DEAD_QUEUE_MAX_RETRIES_KEY, DEAD_QUEUE_MAX_RETRIES_DEFAULT_VALUE);
        this.deadQueueHandlers = new ArrayList<>();
    }

    /* Public Methods */
    @Override
    public void init() {
        // Both webhook queues carry WebHookMsg; these two and the check-run timeout handler use
        // the non-persistence factory.
        DeadQueueHandler webhookDeadQueueHandler = new GenericDeadQueueHandler<>(ioc, webhookQueueName, maxRetries, WebHookMsg.class);
        DeadQueueHandler installationWebhookDeadQueueHandler = new GenericDeadQueueHandler<>(ioc, installationWebhookQueueName, maxRetries, WebHookMsg.class);
        DeadQueueHandler checkRunTimeoutDeadQueueHandler = new GenericDeadQueueHandler<>(ioc, checkRunTimeoutQueueName, maxRetries, CheckRunCreatedMsg.class);
        // Scan-failure and SAST-results queues are persistence queues, so outside on-premise
        // environments their handlers use the multi-env factory and fill in a missing env id.
        DeadQueueHandler checkRunFailDeadQueueHandler = new GenericDeadQueueHandler<>(ioc, checkRunFailQueueName, maxRetries, ScanFailedMsg.class, true);
        DeadQueueHandler sastPublishResultsDeadQueueHandler = new GenericDeadQueueHandler<>(ioc, sastPublishResultsQueueName, maxRetries, PublishSastResultsMsg.class, true);
        // The publish-results queue is the only one whose handler is not a
        // GenericDeadQueueHandler.
        DeadQueueHandler publishResultsDeadQueueHandler = new IssuePublisherDeadQueueHandler(ioc, publishResultsQueueName, maxRetries);

        // List order sets the order of the start and stop calls; it differs from the creation
        // order above only for the publish-results handler.
        deadQueueHandlers.add(webhookDeadQueueHandler);
        deadQueueHandlers.add(installationWebhookDeadQueueHandler);
        deadQueueHandlers.add(checkRunTimeoutDeadQueueHandler);
        deadQueueHandlers.add(publishResultsDeadQueueHandler);
        deadQueueHandlers.add(checkRunFailDeadQueueHandler);
        deadQueueHandlers.add(sastPublishResultsDeadQueueHandler);
    }

    @Override
    protected void runModule() {
        // The module is reported running before any consumer starts; if a start throws, the loop
        // ends and later handlers stay unstarted.
        if (moduleHandler != null) {
            moduleHandler.moduleRunning(this);
        }
        if (deadQueueHandlers != null) {
            for (DeadQueueHandler deadQueueHandler : deadQueueHandlers) {
                deadQueueHandler.start();
            }
        }
    }

    @Override
    public void stop() {
        // Handlers are stopped in list order before the module is reported stopped.
        if (deadQueueHandlers != null) {
            for (DeadQueueHandler deadQueueHandler : deadQueueHandlers) {
                deadQueueHandler.stop();
            }
        }

        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

}
