/*
 * Runs the Azure DevOps integration sync by fanning out. For each active integration not already
 * being synced, it records a sync marker and enqueues an AZDO_INSTALLATION_SYNC message on the
 * scheduled job queue, which AzdoInstallationSyncHandler then handles. The marker, kept through
 * EntitySyncService, stops a later run from enqueuing a second sync for the same integration while
 * the first is still within the timeout. The queue name and the timeout come from configuration,
 * with defaults.
 */
package com.valsanor.bolt.scheduler.consumer.handlers;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.scheduler.InstallationSyncMessagePayload;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.service.EntitySyncService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;

import java.util.List;

public class AzdoIntegrationSyncHandler extends ScheduledJobHandler {

    /**
     * Configuration key for the queue name; when it is unset, the default scheduled-job is used.
     */
    private static final String SCHEDULED_JOB_QUEUE_NAME_KEY = "bolt.azdo.scheduled.job.queue.name";
    private static final String SCHEDULED_JOB_QUEUE_NAME_DEFAULT_VALUE = "scheduled-job";

    private static final String INTEGRATION_SYNC_TIMEOUT_KEY = "bolt.azdo.integration.sync.timeout";
    /**
     * 3*60*60 evaluates to 10800. This value is passed as the timeout argument to
     * EntitySyncService.get when looking up an existing marker.
     */
    private static final int INTEGRATION_SYNC_TIMEOUT_DEFAULT_VALUE = 3*60*60;

    private Logger logger;

    private BoltDataService dataService;

    private EntitySyncService entitySyncService;

    private JsonSerializer jsonSerializer;

    private ConfigurationMgr config;

    /**
     * The producer is opened once in the constructor for the configured queue and reused for every
     * enqueued message.
     */
    private QueueProducer jobsQueue;

    private int integrationSyncTimeout;

    public AzdoIntegrationSyncHandler(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(AzdoIntegrationSyncHandler.class);
        this.dataService = ioc.get(BoltDataService.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.entitySyncService = ioc.get(EntitySyncService.class);

        // Reading the timeout once here means a configuration change only takes effect for newly
        // constructed handlers.
        integrationSyncTimeout = config.getInt(INTEGRATION_SYNC_TIMEOUT_KEY, INTEGRATION_SYNC_TIMEOUT_DEFAULT_VALUE);

        String jobsQueueName = config.getString(SCHEDULED_JOB_QUEUE_NAME_KEY, SCHEDULED_JOB_QUEUE_NAME_DEFAULT_VALUE);
        QueueFactory queueFactory = ioc.get(QueueFactory.class);
        jobsQueue = queueFactory.getQueueProducer(jobsQueueName);
    }

    @Override
    public JobType getJobType() {
        return JobType.AZDO_INTEGRATION_SYNC;
    }

    @Override
    public HandleMessageResults handleMessage(LogContext logContext, ScheduledJobMsg msg) {
        if (!this.isValidMessage(logContext, msg)) {
            return HandleMessageResults.FAILED;
        }

        List<AzdoIntegrationProperties> integrations = dataService.getAllActiveAzdoIntegrations();
        for (AzdoIntegrationProperties integration : integrations) {
            // check we have not already started handling an integration that has not completed
            if (entitySyncService.get(logContext, EntitySyncService.EntityType.AZDO_INTEGRATION, integration.getId(), integrationSyncTimeout) != null) {
                logger.warn(logContext, "Skipping sync for integration " + integration.getId());
                continue;
            }
            // mark we are handling an integration
            entitySyncService.add(logContext, EntitySyncService.EntityType.AZDO_INTEGRATION, integration.getId());

            ScheduledJobMsg installationMsg = new ScheduledJobMsg();
            installationMsg.setLogContext(logContext.getLogContext());
            installationMsg.setJobType(JobType.AZDO_INSTALLATION_SYNC);
            // The payload carries the org token, the Azure DevOps user id and the integration id,
            // which are the three fields the installation handler requires to be non-blank.
            installationMsg.setPayload(jsonSerializer.serialize(new InstallationSyncMessagePayload(integration.getWsOrgToken(), integration.getAzdoUserId(), integration.getId())));
            // The environment id and log context are copied from the triggering message, so the
            // child job runs under the same environment.
            installationMsg.setEnvId(msg.getEnvId());
            logger.info(logContext, "Enqueuing AzdoInstallationSyncJob Message.");
            jobsQueue.sendMessage((installationMsg));
        }

        // SUCCESS is returned once every integration has been enqueued or skipped. The
        // installation sync itself happens later, when the enqueued messages are consumed.
        return HandleMessageResults.SUCCESS;
    }
}
