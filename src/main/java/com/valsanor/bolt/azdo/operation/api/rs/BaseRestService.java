/*
 * Supplies each REST resource with services from the shared IoC container, configuration, a logger
 * and the caller's principal, all obtained when the resource is constructed. getLogCtx turns that
 * principal's name into the log context that subclasses attach to their log entries.
 */
package com.valsanor.bolt.azdo.operation.api.rs;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

public class BaseRestService {

    protected IocContainer ioc = IocContainer.getInstance();
    protected ScmService scmService;
    protected BoltDataService dataService;
    protected Logger logger;
    protected ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
    protected Principal securityContext;

    public BaseRestService(SecurityContext context) {
        scmService = ioc.get(ScmService.class);
        dataService = ioc.get(BoltDataService.class);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        // this.getClass() is the runtime subclass, so log entries carry the concrete resource's
        // name.
        logger = loggerFactory.getLogger(this.getClass());

        // getLogCtx calls getName on this value, so requests need an authenticated principal.
        securityContext = context.getUserPrincipal();
    }

    protected String getLogCtx() {
        String logCtx = securityContext.getName();
        return logCtx;
    }

}
