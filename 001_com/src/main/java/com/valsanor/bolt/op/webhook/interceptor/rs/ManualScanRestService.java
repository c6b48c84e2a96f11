/*
 * Serves a JSON endpoint that starts a single manual repository scan, plus a health check with no
 * authentication. The constructor pulls the logger, serializer, user service and configuration
 * from the IoC container once, which fixes the auth mode and secret for the life of the instance.
 * triggerManualScan deserializes the body and calls authenticateRequest, and hands the payload to
 * ScanManager only when that returns null. Authentication errors map to 401 or 403, and a scan
 * exception or any result other than TRIGGERED maps to 500; every one of these responses carries a
 * serialized ManualScanResponse.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.manual.scan.ManualScanResponse;
import com.valsanor.bolt.model.manual.scan.ManualScanResult;
import com.valsanor.bolt.model.manual.scan.ManualScanStatus;
import com.valsanor.bolt.model.settings.manual.scan.RepositoryToScan;
import com.valsanor.bolt.service.UserService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

// POST /api/manual-scan
@Path("/api/manual-scan")
public class ManualScanRestService {

    /**
     * Header names read in authenticateRequest; the role-based mode needs all three, while the
     * secret mode reads only Authorization.
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String USER_EMAIL_HEADER = "user-email";
    private static final String ORG_TOKEN_HEADER = "org-token";

    /**
     * Config key and environment variable name passed together to ConfigurationMgr for the shared
     * secret; the default is null, and a null secret makes secret mode reject every request.
     */
    private static final String MEND_CONTROLLER_API_SECRET_KEY = "mend.controller.api.secret";
    private static final String MEND_CONTROLLER_API_SECRET_ENV_VAR_NAME = "MEND_CONTROLLER_API_SECRET";

    /**
     * Config key and environment variable for the auth mode switch; the default is false, which
     * selects the shared-secret comparison.
     */
    private static final String MEND_CONTROLLER_API_USE_RBAC_KEY = "mend.controller.api.use.rbac";
    private static final String MEND_CONTROLLER_API_USE_RBAC_ENV_VAR_NAME = "MEND_CONTROLLER_API_USE_RBAC";


    private static final String PRODUCT_INTEGRATOR_ROLE = "PRODUCT_INTEGRATOR";
    private static final String SCAN_MANAGER_ROLE = "SCAN_MANAGER";
    /**
     * Config key for the base URL passed to UserService for role lookups; it is read without a
     * default.
     */
    private static final String WSS_API_URL = "wss.api.url";


    private Logger logger;
    private JsonSerializer jsonSerializer;
    private ScanManager scanManager;
    private String apiSecret;
    private UserService wsUserService;
    private String wssUrl;
    private boolean useRbac;

    /**
     * Configuration is read only here, so a changed secret, RBAC flag or URL takes effect only in
     * a new instance; the ScanManager is built from the container here rather than fetched from
     * it.
     */
    public ManualScanRestService(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(ManualScanRestService.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        this.scanManager = new ScanManager(ioc);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.wsUserService = ioc.get(UserService.class);
        apiSecret = config.getString(MEND_CONTROLLER_API_SECRET_KEY,null, MEND_CONTROLLER_API_SECRET_ENV_VAR_NAME);
        useRbac = config.getBoolean(MEND_CONTROLLER_API_USE_RBAC_KEY, false,  MEND_CONTROLLER_API_USE_RBAC_ENV_VAR_NAME);
        wssUrl = config.getString(WSS_API_URL);
    }

    /**
     * Returns an empty 200 without reading any header, so this path never goes through
     * authenticateRequest.
     */
    @GET
    @Path("/healthcheck")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response healthcheck() {
        return Response.status(200).build();
    }

    /**
     * Takes the body as a raw String and parses it with the injected JsonSerializer instead of
     * relying on framework binding.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response triggerManualScan(@Context HttpHeaders headers, String payloadStr) {
        // Deserialization runs before authentication so that the payload can be embedded in the
        // SKIPPED result even when the request is rejected.
        RepositoryToScan payload = jsonSerializer.deserialize(payloadStr, RepositoryToScan.class);
        ScmLogContext logContext = new ScmLogContext();
        logContext.setAction("TRIGGER_MANUAL_SCAN");

        // Authenticate the request
        String authenticationError = authenticateRequest(logContext, headers);
        // authenticateRequest signals success with null, so any non-null message, including the
        // role failure, ends the request here.
        if (authenticationError != null){
            logger.error(logContext, "Failed to authenticate request: " + authenticationError);
            ManualScanResponse manualScanResponse = ManualScanResponse.fromManualScanResult(logContext,
                    new ManualScanResult(ManualScanStatus.SKIPPED, payload, authenticationError));
            /* if the error message is not "User does not have SCAN_MANAGER or PRODUCT_INTEGRATOR role. Unauthorized manual scan request.",
               and we hit this block, it is likely that the secrets were incorrect so return 401. */
            int status = "User does not have SCAN_MANAGER or PRODUCT_INTEGRATOR role. Unauthorized manual scan request.".equals(authenticationError) ?
                    403 : 401;
            // The 403 depends on exact string equality with the role-failure message returned by
            // authenticateRequest, so editing either text turns a role failure into a 401; missing
            // headers, a failed role lookup and a wrong secret all give 401.
            return Response.status(status)
                    .entity(jsonSerializer.serialize(manualScanResponse))
                    .build();
        }

        // Try to scan the repo
        int statusCode = 200;
        ManualScanResponse manualScanResponse;
        try {
            // An exception thrown here is turned into a SKIPPED response carrying the exception's
            // message, so it does not propagate out of the resource method.
            manualScanResponse = scanManager.triggerSingleManualScanForOnPrem(logContext, payload);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to create manual scan", ex);
            // If creating manual scan failed, populate response with skipped status
            manualScanResponse = ManualScanResponse.fromManualScanResult(logContext,
                    new ManualScanResult(ManualScanStatus.SKIPPED, payload, "Failed to create manual scan: " + ex.getMessage()));
        }

        // If the request did not succeed, send 500 back
        if (manualScanResponse.getStatus() != ManualScanStatus.TRIGGERED) {
            // Any status other than TRIGGERED becomes 500, including a SKIPPED result returned
            // normally without an exception.
            statusCode = 500;
        }

        return Response.status(statusCode)
                .entity(jsonSerializer.serialize(manualScanResponse))
                .build();
    }

    /**
     * Returns null when the request is authorized and otherwise a readable reason that the caller
     * puts into the response; useRbac selects either the role lookup or the shared-secret
     * comparison, never both.
     */
    private String authenticateRequest(LogContext logContext, HttpHeaders headers){
        if (useRbac) {
            String userEmail = headers.getHeaderString(USER_EMAIL_HEADER);
            // Headers are checked in a fixed order, so the message names only the first one
            // missing; a value made only of whitespace counts as missing.
            if (StringUtils.isBlankOrWhitespace(userEmail)) {
                logger.info("user-email header not present. Cannot auth via CORE for manual scan request.");
                return "user-email header not present, cannot authenticate";
            }
            String userKey = headers.getHeaderString(AUTHORIZATION_HEADER);
            if (StringUtils.isBlankOrWhitespace(userKey)) {
                logger.info("Authorization header not present. Cannot auth via CORE for manual scan request.");
                return "Authorization header not present, cannot authenticate";
            }
            String orgToken = headers.getHeaderString(ORG_TOKEN_HEADER);
            if (StringUtils.isBlankOrWhitespace(orgToken)) {
                logger.info("org-token header not present. Cannot auth via CORE for manual scan request.");
                return "org-token header not present, cannot authenticate";
            }

            // Sends the caller's email, Authorization value and org token to the remote service at
            // wssUrl; a null list is treated as bad credentials and ends up as 401.
            List<String> roles = wsUserService.getUserRoles(logContext, wssUrl, userEmail,userKey, orgToken);
            if (roles == null) {
                logger.info("Incorrect authorization, could not get roles for manual scan request.");
                return "Invalid auth headers.";
            }
            // SCAN_MANAGER and PRODUCT_INTEGRATOR are checked, using exact, case-sensitive matching. An empty
            // role list is rejected.
            if (roles.stream().anyMatch(role -> PRODUCT_INTEGRATOR_ROLE.equals(role) || SCAN_MANAGER_ROLE.equals(role))) {
                logger.info("Manual scan request authorized.");
                return null;
            }
            logger.info("User does not have SCAN_MANAGER or PRODUCT_INTEGRATOR role. Unauthorized request.");
            return "User does not have SCAN_MANAGER or PRODUCT_INTEGRATOR role. Unauthorized manual scan request.";
        }
        else {
            // With RBAC off and no secret configured, every request fails here before any header
            // is read.
            if (apiSecret == null) {
                logger.info("API secret property not configured, but useRbac=false, cannot authenticate manual scan request.");
                return "No API secret configured";
            }
            String authorizationHeader = headers.getHeaderString(AUTHORIZATION_HEADER);
            if (StringUtils.isBlankOrWhitespace(authorizationHeader)) {
                logger.info("Authorization header not present, Unauthorized manual scan request.");
                return "No authorization header found";
            }
            // Compares the whole raw header value with the secret as UTF-8 bytes, using
            // MessageDigest.isEqual, whose time does not depend on where the bytes first differ;
            // no scheme prefix is stripped, so a header of "Bearer x" matches only a secret with
            // that exact text.
            if (!MessageDigest.isEqual(authorizationHeader.getBytes(StandardCharsets.UTF_8),
                    apiSecret.getBytes(StandardCharsets.UTF_8))) {
                logger.info("Authorization header does not match configured secret. Unauthorized manual scan request.");
                return  "Invalid authorization header";
            }
            logger.info("Manual scan request authorized");
            return null;
        }
    }
}
