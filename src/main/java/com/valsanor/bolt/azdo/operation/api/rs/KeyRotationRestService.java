/*
 * Exposes two POST endpoints that rotate Azure DevOps service-user keys: a campaign batch across
 * many rows, and a targeted rotation of one row by id. Each request is first authorized from its
 * Authorization header by the shared endpoint support object. Only then does the key rotation
 * manager run. The batch path also validates a cutoff timestamp and clamps the batch size before
 * that call. Both paths map the manager's summary to an HTTP status through toResponse.
 */
package com.valsanor.bolt.azdo.operation.api.rs;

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
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.Date;
import java.util.NoSuchElementException;

@Path("/keyRotation")
public class KeyRotationRestService extends BaseRestService {

  private final KeyRotationManager keyRotationManager = new KeyRotationManager(ioc);
  private final KeyRotationEndpointSupport support = new KeyRotationEndpointSupport(config);

  public KeyRotationRestService(@Context SecurityContext securityContext) {
    super(securityContext);
  }

  /**
   * Absent query parameters fall back to 0, 0 and false, so a request without ignoreKeysAfter
   * reaches the cutoff check as 0 rather than failing to bind.
   */
  @POST
  @Produces("application/json")
  public Response rotateKeys(
      @Context HttpHeaders headers,
      @QueryParam("batchSize") @DefaultValue("0") int batchSize,
      @QueryParam("ignoreKeysAfter") @DefaultValue("0") long ignoreKeysAfterEpochMs,
      @QueryParam("includeFailed") @DefaultValue("false") boolean includeFailed) {

    ScmLogContext logContext = new ScmLogContext();
    logContext.setAction("ROTATE_SERVICE_USER_KEYS");

    if (!support.isAuthorized(headers.getHeaderString(HttpHeaders.AUTHORIZATION))) {
      logger.error(logContext, "Failed to authenticate Azure DevOps key rotation request");
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // Authorization is checked first, so an unauthenticated caller gets 401 even when its cutoff
    // is also invalid.
    if (!support.isValidCampaignCutoff(ignoreKeysAfterEpochMs)) {
      logger.error(logContext, "Rejected Azure DevOps key rotation request: missing or invalid ignoreKeysAfter");
      return Response.status(Response.Status.BAD_REQUEST)
          .entity("ignoreKeysAfter must be a positive epoch-millis timestamp pinned to the start of this rotation campaign, and held constant across every call in it.")
          .build();
    }

    // The raw batch size, including the default 0, is always passed through the support clamp; the
    // allowed range is defined there.
    int clampedBatchSize = support.clampBatchSize(batchSize);
    Date ignoreKeysAfter = support.toCampaignCutoff(ignoreKeysAfterEpochMs);
    KeyRotationSummary summary =
        keyRotationManager.rotateAzdoKeys(logContext, ignoreKeysAfter, clampedBatchSize, includeFailed);
    return toResponse(summary);
  }

  @POST
  @Path("/{id}")
  @Produces("application/json")
  public Response rotateSingle(@Context HttpHeaders headers, @PathParam("id") String id) {
    ScmLogContext logContext = new ScmLogContext();
    logContext.setAction("ROTATE_SERVICE_USER_KEY_BY_ID");

    if (!support.isAuthorized(headers.getHeaderString(HttpHeaders.AUTHORIZATION))) {
      logger.error(logContext, "Failed to authenticate targeted Azure DevOps key rotation request");
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // A NumberFormatException from the manager is answered with 404, the same as a missing row,
    // rather than surfacing as a server error.
    try {
      return toResponse(keyRotationManager.rotateAzdoIntegration(logContext, id));
    } catch (NoSuchElementException | NumberFormatException ex) {
      logger.error(logContext, "No Azure DevOps row found for targeted key rotation [ID=" + id + "]");
      return Response.status(Response.Status.NOT_FOUND).build();
    }
  }

  /**
   * An aborted run still returns its summary as the body, but with status 500 instead of 200.
   */
  private Response toResponse(KeyRotationSummary summary) {
    if (summary.isAborted()) {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(summary).build();
    }
    return Response.ok(summary).build();
  }
}
