/*
 * Exposes a manual-scan endpoint. It checks the Authorization header against a shared secret and,
 * when they match, passes the deserialized repository payload to ScanManager to trigger a scan.
 * The secret is read once in the constructor, from configuration or an environment variable, and
 * authenticateRequest checks it on each POST. Authentication failures and scan outcomes are both
 * wrapped in a ManualScanResponse and returned as JSON. The status is 401 for authentication
 * failures, 200 only when the result is TRIGGERED, and 500 otherwise.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.model.manual.scan.ManualScanResponse;
import com.valsanor.bolt.model.manual.scan.ManualScanResult;
import com.valsanor.bolt.model.manual.scan.ManualScanStatus;
import com.valsanor.bolt.model.settings.manual.scan.RepositoryToScan;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/api/manual-scan")
public class ManualScanRestService {

    private static final String AUTHORIZATION_HEADER = "Authorization";

    private static final String MEND_CONTROLLER_API_SECRET_KEY = "mend.controller.api.secret";
    private static final String MEND_CONTROLLER_API_SECRET_ENV_VAR_NAME = "MEND_CONTROLLER_API_SECRET";

    private Logger logger;
    private JsonSerializer jsonSerializer;
    private ScanManager scanManager;
    /**
     * Stays null when neither the configuration key nor the environment variable is set, and
     * authenticateRequest then rejects every request.
     */
    private String apiSecret;

    public ManualScanRestService(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(ManualScanRestService.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        this.scanManager = new ScanManager(ioc);

        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.apiSecret = config.getString(MEND_CONTROLLER_API_SECRET_KEY, null, MEND_CONTROLLER_API_SECRET_ENV_VAR_NAME);
    }

    @GET
    @Path("/healthcheck")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response healthcheck() {
        // Performs no authentication, so this can be probed without the secret.
        return Response.status(200).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response triggerManualScan(@Context HttpHeaders headers, String payloadStr) {
        // The body is deserialized before authentication so that a rejected request can still echo
        // the payload in its SKIPPED result.
        RepositoryToScan payload = jsonSerializer.deserialize(payloadStr, RepositoryToScan.class);
        ScmLogContext logContext = new ScmLogContext();
        logContext.setAction("TRIGGER_MANUAL_SCAN");

        // A non-null value is the reason for rejecting the request; null means the header matched.
        String authenticationError = authenticateRequest(headers);
        if (authenticationError != null) {
            logger.error(logContext, "Failed to authenticate request: " + authenticationError);
            ManualScanResponse manualScanResponse = ManualScanResponse.fromManualScanResult(logContext, new ManualScanResult(ManualScanStatus.SKIPPED, payload, authenticationError));
            return Response.status(401).entity(jsonSerializer.serialize(manualScanResponse)).build();
        }

        int statusCode = 200;
        ManualScanResponse manualScanResponse;
        try {
            // Any exception from the scan manager becomes a SKIPPED response instead of
            // propagating, so the caller still receives a JSON body.
            manualScanResponse = scanManager.triggerSingleManualScanForOnPrem(logContext, payload);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to create manual scan", ex);
            manualScanResponse = ManualScanResponse.fromManualScanResult(logContext, new ManualScanResult(ManualScanStatus.SKIPPED, payload, "Failed to create manual scan: " + ex.getMessage()));
        }

        // Any status other than TRIGGERED maps to 500, including the SKIPPED result built in the
        // catch above. For example, a scan manager exception yields 500 with the exception message
        // in the body.
        if (manualScanResponse.getStatus() != ManualScanStatus.TRIGGERED) {
            statusCode = 500;
        }

        return Response.status(statusCode).entity(jsonSerializer.serialize(manualScanResponse)).build();
    }

    /**
     * Returns the message for the first failing check, in this order: no configured secret,
     * missing header, mismatch. It returns null only when the whole header value equals the secret
     * exactly, case included, so a value carrying any scheme prefix fails.
     */
    private String authenticateRequest(HttpHeaders headers) {
        if (apiSecret == null) {
            return "No API secret configured";
        }
        String authorizationHeader = headers.getHeaderString(AUTHORIZATION_HEADER);
        if (authorizationHeader == null) {
            return "No authorization header found";
        }
        if (!authorizationHeader.equals(apiSecret)) {
            return "Invalid authorization header";
        }
        return null;
    }
}
