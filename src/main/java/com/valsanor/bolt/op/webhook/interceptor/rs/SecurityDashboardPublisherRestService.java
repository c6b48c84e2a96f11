/*
 * Serves two GET endpoints under /securityReport: a health check that answers 200 with no body,
 * and a report endpoint that gathers four configuration values and an SCM access token and then
 * hands them, together with the query parameters, to SecurityDashboardManager. The logger, SCM
 * service and configuration come from the IoC container once, in the constructor, and are shared
 * by every request. The report endpoint reads its configuration on each call rather than caching
 * it, and it returns the manager's string unchanged.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SecurityDashboardManager;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/securityReport")
public class SecurityDashboardPublisherRestService {
    /**
     * Keys of the four configuration values that createSecurityDashboardReport reads on every
     * request.
     */
    protected static final String WSS_ORG_TOKEN = "wss.org.token";
    protected static final String WSS_API_URL = "wss.api.url";
    protected static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";
    protected static final String BOLT_OP_SHADOW_USER = "bolt.op.shadow.user";

    private IocContainer ioc;
    private Logger logger;
    private ScmService scmService;
    private SecurityDashboardManager securityDashboardManager;
    private ConfigurationMgr config;

    public SecurityDashboardPublisherRestService(IocContainer ioc) {
        this.ioc = ioc;
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(SecurityDashboardPublisherRestService.class);
        this.scmService = ioc.get(ScmService.class);
        this.config = ioc.get(ConfigurationMgr.class);
        // The manager is built per service instance from the same container; it is not fetched
        // from it.
        this.securityDashboardManager = new SecurityDashboardManager(ioc);
    }

    @GET
    @Path("/healthcheck")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response handlePayloadRequest() {
        // Touches no collaborator, so it answers 200 even when configuration or the SCM service is
        // unavailable.
        return Response.status(Response.Status.OK.getStatusCode()).build();
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String createSecurityDashboardReport(@QueryParam("repoId") String repoId,
                                                @QueryParam("repoName") String repoName,
                                                @QueryParam("ownerName") String ownerName,
                                                @QueryParam("branchName") String branchName,
                                                @QueryParam("defaultBranchName") String defaultBranchName,
                                                @QueryParam("commitId") String commitId){

        // Only the repo id and action are put on the log context; the owner is not set here.
        ScmLogContext logContext = new ScmLogContext();
        logContext.setRepo(repoId);
        logContext.setAction("CREATE_SECURITY_DASHBOARD_REPORT");

        String wsOrgToken = config.getString(WSS_ORG_TOKEN);
        String wssUrl = config.getString(WSS_API_URL);
        String wssUserKey = config.getString(WSS_ORG_ADMIN_KEY);
        String wssShadowUserKey = config.getString(BOLT_OP_SHADOW_USER);

        // The three trailing arguments are passed as null, so no installation id, app id or secret
        // name is chosen here.
        String scmToken = scmService.getInstallationAccessToken(logContext, null, null, null);

        // Query parameters go through without checks; an omitted parameter reaches the manager as
        // null.
        String report = securityDashboardManager.createSecurityDashboardReport(logContext, wsOrgToken, wssUrl, wssUserKey, wssShadowUserKey, scmToken,
                repoId, repoName, ownerName, branchName, defaultBranchName, commitId);
        // The full report is logged at debug level before it is returned as the response body.
        logger.debug(report);
        return report;
    }
}
