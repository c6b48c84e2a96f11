/*
 * Base class for REST resources that resolves shared services from the IocContainer singleton and
 * records the request's user principal at construction. Subclasses use getNoCacheResponseBuilder
 * for bodiless responses that caches must not reuse, and getLogCtx to tag logs with the
 * principal's name.
 */
package com.valsanor.bolt.operation.api.rs;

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

    protected IocContainer ioc = IocContainer.getInstance();
    protected ScmService scmService;
    protected ScmWebhookService scmWebhookService;
    protected BoltDataService boltDataService;
    protected Logger logger;
    /**
     * Field initializers run in declaration order, so this line depends on ioc being declared
     * above it; moving it higher would throw NullPointerException.
     */
    protected ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
    protected Principal securityContext;

    public BaseRestService(SecurityContext context) {
        scmService = ioc.get(ScmService.class);
        scmWebhookService = ioc.get(ScmWebhookService.class);
        boltDataService = ioc.get(BoltDataService.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        // getClass() returns the runtime subclass, so each concrete resource logs under its own
        // name.
        logger = loggerFactory.getLogger(getClass());
        this.securityContext = context.getUserPrincipal();
    }

    protected Response getNoCacheResponseBuilder(Response.Status status) {
        CacheControl cc = new CacheControl();
        cc.setNoCache(true);
        // In JAX-RS, a max-age of -1 means the header is left unset.
        cc.setMaxAge(-1);
        cc.setMustRevalidate(true);
        return Response.status(status).cacheControl(cc).build();
    }

    /**
     * Requires an authenticated principal; if getUserPrincipal returned null, this throws
     * NullPointerException.
     */
    protected String getLogCtx() {
        String logCtx = securityContext.getName();
        return logCtx;
    }
}
