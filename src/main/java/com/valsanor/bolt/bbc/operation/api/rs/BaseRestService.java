/*
 * Base for REST resources. The constructor pulls shared services and a per-class logger from the
 * IocContainer singleton and captures the caller's principal from the JAX-RS security context.
 * Subclasses use these fields, plus getLogCtx for that principal's name and
 * getNoCacheResponseBuilder for bodiless responses.
 */
package com.valsanor.bolt.bbc.operation.api.rs;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

public class BaseRestService {

    /**
     * Field initializers run in order before the constructor body, so ioc is set before config and
     * before the lookups in the constructor.
     */
    protected IocContainer ioc = IocContainer.getInstance();

    protected ScmService scmService;
    protected ScmWebhookService scmWebhookService;
    protected BoltDataService boltDataService;
    protected Logger logger;
    protected ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
    protected Principal securityContext;

    public BaseRestService(SecurityContext context) {
        scmService = ioc.get(ScmService.class);
        scmWebhookService = ioc.get(ScmWebhookService.class);
        boltDataService = ioc.get(BoltDataService.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        // getClass() is the concrete subclass, so log lines carry the resource's own class name.
        logger = loggerFactory.getLogger(getClass());
        // Captured once per instance; getLogCtx later calls getName on it, so a null principal
        // there throws NullPointerException.
        securityContext = context.getUserPrincipal();
    }

    protected Response getNoCacheResponseBuilder(Response.Status status) {
        CacheControl cc = new CacheControl();
        cc.setNoCache(true);
        // In JAX-RS, -1 leaves max-age out of the header; no-cache plus must-revalidate make
        // clients revalidate on every use.
        cc.setMaxAge(-1);
        cc.setMustRevalidate(true);
        return Response.status(status).cacheControl(cc).build();
    }

    protected String getLogCtx() {
        String logCtx = securityContext.getName();
        return logCtx;
    }

}
