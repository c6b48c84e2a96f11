/*
 * Runs the OAuth keep-alive pass for Azure DevOps integrations. It computes a cutoff that lies the
 * configured number of days before now, and asks the data service for the integrations due for
 * refresh against that cutoff. It then asks ScmService to refresh each integration's OAuth
 * credential by its org token. Each integration is tried on its own and failures are counted, so a
 * single failed refresh makes the job return FAILED without stopping the others.
 */
package com.valsanor.bolt.scheduler.consumer.handlers;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.HandleMessageResults;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

/**
 * Proactively refreshes the OAuth credentials of Azure DevOps integrations that are due for a
 * keep-alive refresh, i.e. that look dormant for the configured number of days.
 */
public class AzdoOauthKeepAliveHandler extends ScheduledJobHandler {

    /** Config key for how many days back an integration counts as dormant. */
    private static final String KEEP_ALIVE_DAYS_BACK_KEY = "bolt.azdo.entra.keep.alive.days.back";

    /**
     * Fallback passed to getInt, so without a configured value the cutoff sits 30 days before the
     * run.
     */
    private static final int KEEP_ALIVE_DAYS_BACK_DEFAULT_VALUE = 30;

    private final Logger logger;
    private final BoltDataService dataService;
    private final ScmService scmService;
    /**
     * Read once at construction, so a later configuration change only affects handlers created
     * afterwards.
     */
    private final int daysBack;

    public AzdoOauthKeepAliveHandler(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(AzdoOauthKeepAliveHandler.class);
        dataService = ioc.get(BoltDataService.class);
        scmService = ioc.get(ScmService.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        daysBack = config.getInt(KEEP_ALIVE_DAYS_BACK_KEY, KEEP_ALIVE_DAYS_BACK_DEFAULT_VALUE);
    }

    @Override
    public JobType getJobType() {

        return JobType.AZDO_OAUTH_KEEP_ALIVE;
    }

    @Override
    public HandleMessageResults handleMessage(LogContext logContext, ScheduledJobMsg msg) {

        if (!isValidMessage(logContext, msg)) {
            return HandleMessageResults.FAILED;
        }

        // Subtracting days from an Instant removes whole 24-hour periods in UTC. With daysBack 30,
        // the cutoff is exactly 720 hours before now, unaffected by time zones or daylight-saving
        // changes.
        Date cutoff = Date.from(Instant.now().minus(daysBack, ChronoUnit.DAYS));
        List<AzdoIntegrationProperties> dormantIntegrations = dataService.getAzdoIntegrationsNeedingOauthKeepAlive(cutoff);
        logger.info(logContext, "Total OAuth integrations due for a keep-alive refresh: "
                + dormantIntegrations.size());

        int failedCounter = 0;
        for (AzdoIntegrationProperties integration : dormantIntegrations) {
            // A false return and a thrown exception are handled alike: both increase failedCounter
            // and log the integration id.
            if (!refreshed(logContext, integration)) {
                failedCounter++;
                logger.error(logContext,
                        "Keep-alive refresh failed - this integration needs re-authorisation. Integration: "
                                + integration.getId());
            }
        }

        // The refreshed count is derived rather than tracked. For example, 10 integrations due
        // with 3 failures logs "Refreshed: 7, needing re-authorisation: 3".
        logger.info(logContext, "Finished the Entra keep-alive pass. Refreshed: "
                + (dormantIntegrations.size() - failedCounter) + ", needing re-authorisation: " + failedCounter);
        // An empty list leaves the counter at zero and yields SUCCESS.
        return failedCounter == 0 ? HandleMessageResults.SUCCESS : HandleMessageResults.FAILED;
    }

    /**
     * Converts any exception from the refresh into false, so handleMessage only has to deal with a
     * boolean per integration.
     */
    private boolean refreshed(LogContext logContext, AzdoIntegrationProperties integration) {

        try {
            return scmService.refreshOauthCredential(logContext, integration.getWsOrgToken());
        } catch (Exception ex) {
            // One org failing to refresh must not stop the pass for all the others.
            logger.error(logContext,
                    "Keep-alive refresh threw for integration " + integration.getId(), ex);
            return false;
        }
    }
}
