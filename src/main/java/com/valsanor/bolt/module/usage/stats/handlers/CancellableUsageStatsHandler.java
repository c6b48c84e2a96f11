/*
 * Base for usage-stat handlers that can be stopped partway. The constructor takes the organization
 * service and a logger from the container, and subclasses poll isCancelled between units of work.
 */
package com.valsanor.bolt.module.usage.stats.handlers;

import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.Set;

abstract class CancellableUsageStatsHandler implements UsageStatsHandler {
    protected Logger logger;
    protected OrganizationService organizationService;

    public CancellableUsageStatsHandler(IocContainer ioc) {
        organizationService = ioc.get(OrganizationService.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(CancellableUsageStatsHandler.class);
    }

    /**
     * Fetches the organization's disabled jobs on every call and reports cancellation when that
     * set holds this handler's getType() value, so callers decide how often to pay for the lookup.
     */
    protected boolean isCancelled(LogContext logContext, String wssUrl, String wssAccessToken, String wsOrgToken) {
        Set<String> cancelledJobs = organizationService.getDisabledJobs(logContext, wssUrl, wssAccessToken, wsOrgToken);
        if (cancelledJobs.contains(getType().value())) {
            logger.warn(logContext, "Usage stats job cancelled.");
            return true;
        }
        return false;
    }
}
