/*
 * Exposes a JAX-RS endpoint that takes a JSON repository description, authenticates the caller and
 * asks ScanManager to start a single manual scan. Configuration is read once in the constructor
 * and picks one of two authentication modes: a permission lookup through UserService when RBAC is
 * on, or a match of the Authorization header against a configured secret when it is off.
 * authenticateRequest returns null on success or an error message, which triggerManualScan turns
 * into a 401 or 403 response. Otherwise the scan outcome chooses between 200 and 500, and every
 * response body is a serialized ManualScanResponse.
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
import jakarta.ws.rs.core.Response.Status;

import java.util.List;

/**
 * Single scan REST service for on-prem, triggered via API.
 * <p>
 * The format of the payload for this REST API is a JSON representation
 * of {@link RepositoryToScan}.
 * <p>
 * When RBAC is disabled, the authorization header must be added to the request.
 * The expected value of the authorization header is just the full <code>mend.controller.api.secret</code>
 * config setting with nothing else (e.g., on client side if your key is
 * "abc123", then the header value should be just "abc123").
 */
@Path("/api/manual-scan")
public class ManualScanRestService {

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String USER_EMAIL_HEADER = "user-email";
    private static final String ORG_TOKEN_HEADER = "org-token";
    private static final String MEND_CONTROLLER_API_SECRET_KEY = "mend.controller.api.secret";
    private static final String MEND_CONTROLLER_API_SECRET_ENV_VAR_NAME = "MEND_CONTROLLER_API_SECRET";
    private static final String MEND_CONTROLLER_API_USE_RBAC_KEY = "mend.controller.api.use.rbac";
    private static final String MEND_CONTROLLER_API_USE_RBAC_ENV_VAR_NAME = "MEND_CONTROLLER_API_USE_RBAC";
    /**
     * Permission name that must appear in the user's permission list for an RBAC request to be
     * accepted.
     */
    private static final String SCAN_ADD_PERMISSION = "ENTITYMGMT__SCAN__ADD";
    private static final String WSS_API_URL = "wss.api.url";
    /**
     * authenticateRequest returns this exact string, and triggerManualScan compares against it to
     * choose 403 instead of 401.
     */
    private static final String USER_UNAUTHORIZED_SCAN_MESSAGE = "User does not have ENTITYMGMT__SCAN__ADD permission. Unauthorized manual scan request.";

    private Logger logger;
    private JsonSerializer jsonSerializer;
    private ScanManager scanManager;
    /**
     * Stays null when the setting is absent, and secret mode then rejects every request.
     */
    private String apiSecret;
    private UserService wsUserService;
    private String wssUrl;
    /**
     * Defaults to false, so secret-based authentication applies unless RBAC is switched on.
     */
    private boolean useRbac;

    /**
     * All settings are copied into fields here, so configuration changes made after construction
     * are not seen by this instance.
     */
    public ManualScanRestService(IocContainer iocContainer){
        LoggerFactory loggerFactory = iocContainer.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(ManualScanRestService.class);

        this.jsonSerializer = iocContainer.get(JsonSerializer.class);
        // Created directly from the container rather than fetched from it, so each service
        // instance owns its own ScanManager.
        this.scanManager = new ScanManager(iocContainer);

        ConfigurationMgr config = iocContainer.get(ConfigurationMgr.class);
        this.wsUserService = iocContainer.get(UserService.class);
        this.apiSecret = config.getString(MEND_CONTROLLER_API_SECRET_KEY, null, MEND_CONTROLLER_API_SECRET_ENV_VAR_NAME);
        this.useRbac = config.getBoolean(MEND_CONTROLLER_API_USE_RBAC_KEY, false, MEND_CONTROLLER_API_USE_RBAC_ENV_VAR_NAME);
        // Used only in RBAC mode, as the address passed to the permission lookup.
        this.wssUrl = config.getString(WSS_API_URL);
    }

    @GET
    @Path("/healthcheck")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response healthcheck() {
        // Answers 200 with an empty body and does no authentication.
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response triggerManualScan(@Context HttpHeaders headers, String payloadStr) {
        // The payload is parsed before authentication so that rejection responses can still carry
        // the requested repository in their result.
        RepositoryToScan payload = this.jsonSerializer.deserialize(payloadStr, RepositoryToScan.class);
        ScmLogContext logContext = new ScmLogContext();
        logContext.setAction("TRIGGER_MANUAL_SCAN");

        String authenticationError = this.authenticateRequest(logContext, headers);
        if(authenticationError != null){
            this.logger.error(logContext, "Failed to authenticate request: " + authenticationError);
            ManualScanResponse manualScanResponse = ManualScanResponse.fromManualScanResult(
                    logContext,
                    new ManualScanResult(ManualScanStatus.SKIPPED, payload, authenticationError));
            // Failed authentication defaults to 401. Only the missing-permission case, where the
            // credentials were valid but the permission was absent, becomes 403.
            int status = Status.UNAUTHORIZED.getStatusCode();
            if(USER_UNAUTHORIZED_SCAN_MESSAGE.equals(authenticationError)){
                status = Status.FORBIDDEN.getStatusCode();
            }
            return Response.status(status).entity(this.jsonSerializer.serialize(manualScanResponse)).build();

        }

        int statusCode = Status.OK.getStatusCode();
        ManualScanResponse manualScanResponse;
        try {
            // Any exception from the scan manager becomes a SKIPPED result whose message holds the
            // exception text, so the caller always receives a JSON body.
            manualScanResponse = this.scanManager.triggerSingleManualScanForOnPrem(logContext, payload);
        }catch (Exception ex){
            this.logger.error(logContext, "Failed to create manual scan", ex);
            manualScanResponse = ManualScanResponse.fromManualScanResult(
                    logContext,
                    new ManualScanResult(ManualScanStatus.SKIPPED, payload, "Failed to create manual scan: " + ex.getMessage()));
        }

        // Any status other than TRIGGERED maps to 500, including the SKIPPED result built in the
        // catch block.
        if(manualScanResponse.getStatus() != ManualScanStatus.TRIGGERED){
            statusCode = Status.INTERNAL_SERVER_ERROR.getStatusCode();
        }
        return Response.status(statusCode).entity(this.jsonSerializer.serialize(manualScanResponse)).build();
    }

    private String authenticateRequest(LogContext logContext, HttpHeaders headers) {
        // In RBAC mode the three headers are checked in order: user-email, then Authorization,
        // then org-token. The first one that is blank ends the check with its own message.
        if (this.useRbac) {
            String userEmail = headers.getHeaderString(USER_EMAIL_HEADER);
            if (StringUtils.isBlankOrWhitespace(userEmail)) {
                this.logger.info("user-email header not present. Cannot auth via CORE for manual scan request.");
                return "user-email header not present, cannot authenticate";
            }

            String userKey = headers.getHeaderString(AUTHORIZATION_HEADER);
            if (StringUtils.isBlankOrWhitespace(userKey)) {
                this.logger.info("Authorization header not present. Cannot auth via CORE for manual scan request.");
                return "Authorization header not present, cannot authenticate";
            }

            String orgToken = headers.getHeaderString(ORG_TOKEN_HEADER);
            if (StringUtils.isBlankOrWhitespace(orgToken)) {
                this.logger.info("org-token header not present. Cannot auth via CORE for manual scan request.");
                return "org-token header not present, cannot authenticate";
            }

            // A null list means the credentials were not accepted. An empty list passes this check
            // and then fails the permission match, giving 403.
            List<String> permissions = this.wsUserService.getUserPermissions(logContext, this.wssUrl, userEmail, userKey, orgToken);
            if (permissions == null) {
                this.logger.info("Incorrect authorization, could not get roles for manual scan request.");
                return "Invalid auth headers";
            }

            // The match is exact and case-sensitive, and one matching entry is enough.
            if(permissions.stream().anyMatch(permission -> SCAN_ADD_PERMISSION.equals(permission))){
                this.logger.info("Manual scan request authorized");
                return null;
            }

            this.logger.info(String.format("User does not have %s permission. Unauthorized request.", SCAN_ADD_PERMISSION));
            return USER_UNAUTHORIZED_SCAN_MESSAGE;
        }

        // No RBAC, compare against secret instead
        if (this.apiSecret == null) {
            // Without a configured secret there is nothing to compare against, so every request
            // fails here with 401.
            this.logger.info("API secret property not configured, but useRbac=false, cannot authenticate manual scan request.");
            return "No API secret configured";
        }

        // In secret mode the header must carry the secret alone, with no scheme prefix such as
        // Bearer.
        String authorizationHeader = headers.getHeaderString(AUTHORIZATION_HEADER);
        if(StringUtils.isBlankOrWhitespace(authorizationHeader)){
            this.logger.info("Authorization header not present, Unauthorized manual scan request.");
            return "No authorization header found";
        }

        // The full header value must equal the secret. A header holding the secret plus extra
        // spaces or a prefix does not match.
        if(!StringUtils.equalsInConstantTime(authorizationHeader, this.apiSecret)){
            this.logger.info("Authorization header does not match configured secret. Unauthorized manual scan request.");
            return "Invalid authorization header";
        }

        // Returning null is the only success signal that triggerManualScan checks for.
        this.logger.info("Manual scan request authorized");
        return null;
    }
}
