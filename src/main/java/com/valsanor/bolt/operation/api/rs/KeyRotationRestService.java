/*
 * Exposes two POST endpoints under /keyRotation that start GitHub key rotation through
 * KeyRotationManager, one for a batch run and one for a single id. Each handler builds a log
 * context and checks the Authorization header through KeyRotationEndpointSupport, returning 401 if
 * the check fails. The batch handler also validates the ignoreKeysAfter cutoff and answers 400 if
 * it is rejected; otherwise it clamps the batch size and converts the cutoff before calling the
 * manager. Both handlers pass the manager's summary through toResponse.
 */
package com.valsanor.bolt.operation.api.rs;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.KeyRotationManager;
import com.valsanor.bolt.manager.KeyRotationSummary;
import com.valsanor.bolt.utils.KeyRotationEndpointSupport;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.Date;
import java.util.NoSuchElementException;

@Path("/keyRotation")
public class KeyRotationRestService extends BaseRestService {

    /**
     * Field initializers run after super(context), so the inherited ioc and config are read only
     * once the base constructor has finished.
     */
    private final KeyRotationManager keyRotationManager = new KeyRotationManager(ioc);
    private final KeyRotationEndpointSupport support = new KeyRotationEndpointSupport(config);

    public KeyRotationRestService(@Context SecurityContext context) {
        super(context);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response rotateKeys(@Context HttpHeaders headers,
                                @QueryParam("batchSize") @DefaultValue("0") int batchSize,
                                @QueryParam("ignoreKeysAfter") @DefaultValue("0") long ignoreKeysAfterEpochMs,
                                @QueryParam("includeFailed") @DefaultValue("false") boolean includeFailed) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setAction("ROTATE_SERVICE_USER_KEYS");

        // Authorization is checked before any parameter, so an unauthenticated caller gets 401
        // even when its parameters are bad.
        if (!support.isAuthorized(headers.getHeaderString(HttpHeaders.AUTHORIZATION))) {
            logger.error(logContext, "Failed to authenticate GitHub key rotation request");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (!support.isValidCampaignCutoff(ignoreKeysAfterEpochMs)) {
            logger.error(logContext, "Rejected GitHub key rotation request: missing or invalid ignoreKeysAfter");
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("ignoreKeysAfter must be a positive epoch-millis timestamp pinned to the start of this rotation campaign, and held constant across every call in it.")
                    .build();
        }

        // Any requested size, including the default 0, goes through clampBatchSize, and the
        // manager only ever sees the clamped value.
        int clampedBatchSize = support.clampBatchSize(batchSize);
        Date ignoreKeysAfter = support.toCampaignCutoff(ignoreKeysAfterEpochMs);
        KeyRotationSummary summary = keyRotationManager.rotateGithubKeys(
                logContext, ignoreKeysAfter, clampedBatchSize, includeFailed);
        return toResponse(summary);
    }

    @POST
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response rotateSingle(@Context HttpHeaders headers, @PathParam("id") String id) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setAction("ROTATE_SERVICE_USER_KEY_BY_ID");

        if (!support.isAuthorized(headers.getHeaderString(HttpHeaders.AUTHORIZATION))) {
            logger.error(logContext, "Failed to authenticate targeted GitHub key rotation request");
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            return toResponse(keyRotationManager.rotateGithubInstallation(logContext, id));
        } catch (NoSuchElementException | NumberFormatException ex) {
            logger.error(logContext, "No GitHub row found for targeted key rotation [ID=" + id + "]");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    private Response toResponse(KeyRotationSummary summary) {
        // An aborted run still returns its summary as the body, but with status 500 instead of
        // 200.
        if (summary.isAborted()) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(summary).build();
        }
        return Response.ok(summary).build();
    }

}
