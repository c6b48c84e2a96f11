package com.valsanor.bolt.bbc.operation.api.rs;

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

/**
 * REST endpoint that rotates the persisted keys of Bitbucket installations.
 *
 * <ul>
 *   <li>{@code ignoreKeysAfter} is a <strong>campaign cutoff</strong>: every call in one rotation
 *       campaign must carry the same value, pinned to when the campaign started — see
 *       {@link KeyRotationEndpointSupport#isValidCampaignCutoff} and
 *       {@link KeyRotationEndpointSupport#toCampaignCutoff}.</li>
 *   <li>{@code batchSize} is clamped before use — see
 *       {@link KeyRotationEndpointSupport#clampBatchSize}.</li>
 * </ul>
 */
@Path("/keyRotation")
public class KeyRotationRestService extends BaseRestService {

   /**
    * Field initializers run only after the super constructor returns, so ioc and config must
    * already be set by BaseRestService by the time these are built.
    */
   private final KeyRotationManager keyRotationManager = new KeyRotationManager(ioc);

   private final KeyRotationEndpointSupport support = new KeyRotationEndpointSupport(config);

   public KeyRotationRestService(@Context SecurityContext securityContext) {
      super(securityContext);
   }

   /**
    * Bulk rotation of Bitbucket installation rows.
    *
    * @param ignoreKeysAfterEpochMs required, must be &gt; 0, and must be the same value for every
    *                               call in one rotation campaign (it is the campaign cutoff, not
    *                               a per-call boundary).
    */
   @POST
   @Produces(MediaType.APPLICATION_JSON)
   public Response rotateKeys(@Context HttpHeaders headers,
                              @QueryParam("batchSize") @DefaultValue("0") int batchSize,
                              @QueryParam("ignoreKeysAfter") @DefaultValue("0") long ignoreKeysAfterEpochMs,
                              @QueryParam("includeFailed") @DefaultValue("false") boolean includeFailed) {
      ScmLogContext logContext = new ScmLogContext();
      logContext.setAction("ROTATE_SERVICE_USER_KEYS");

      // Authorization is checked before any parameter, so a caller without valid credentials gets
      // 401 even when its parameters are also bad.
      if (!support.isAuthorized(headers.getHeaderString(HttpHeaders.AUTHORIZATION))) {
         logger.error(logContext, "Failed to authenticate Bitbucket key rotation request");
         return Response.status(Response.Status.UNAUTHORIZED).build();
      }

      // An omitted ignoreKeysAfter defaults to 0 and is rejected here with 400 along with any
      // other invalid value. It is never treated as "no cutoff".
      if (!support.isValidCampaignCutoff(ignoreKeysAfterEpochMs)) {
         logger.error(logContext, "Rejected Bitbucket key rotation request: missing or invalid ignoreKeysAfter");
         return Response.status(Response.Status.BAD_REQUEST)
               .entity("ignoreKeysAfter must be a positive epoch-millis timestamp pinned to the start of this "
                     + "rotation campaign, and held constant across every call in it.").build();
      }

      // The caller's batchSize, including the default 0, is never passed through as given. Only
      // the clamped value reaches the manager.
      int clampedBatchSize = support.clampBatchSize(batchSize);
      Date ignoreKeysAfterCutoff = support.toCampaignCutoff(ignoreKeysAfterEpochMs);

      KeyRotationSummary summary =
            keyRotationManager.rotateBitbucketKeys(logContext, ignoreKeysAfterCutoff, clampedBatchSize, includeFailed);
      return toResponse(summary);
   }

   /**
    * Targeted rotation of a single Bitbucket installation row by its ID; an unknown ID returns
    * {@code 404}. No campaign cutoff is required here.
    */
   @POST
   @Path("/{id}")
   @Produces(MediaType.APPLICATION_JSON)
   public Response rotateSingle(@Context HttpHeaders headers, @PathParam("id") String id) {
      ScmLogContext logContext = new ScmLogContext();
      logContext.setAction("ROTATE_SERVICE_USER_KEY_BY_ID");

      if (!support.isAuthorized(headers.getHeaderString(HttpHeaders.AUTHORIZATION))) {
         logger.error(logContext, "Failed to authenticate targeted Bitbucket key rotation request");
         return Response.status(Response.Status.UNAUTHORIZED).build();
      }

      try {
         return toResponse(keyRotationManager.rotateBitbucketInstallation(logContext, id));
      } catch (NoSuchElementException | NumberFormatException ex) {
         logger.error(logContext, "No Bitbucket row found for targeted key rotation [ID=" + id + "]");
         return Response.status(Response.Status.NOT_FOUND).build();
      }
   }

   /**
    * Maps a {@link KeyRotationSummary} to the HTTP status: an aborted summary returns {@code 500},
    * otherwise {@code 200}.
    */
   private Response toResponse(KeyRotationSummary summary) {
      // An aborted run still returns the summary as the body, so a 500 response carries whatever
      // counts were recorded before the abort.
      if (summary.isAborted()) {
         return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(summary).build();
      }
      return Response.ok(summary).build();
   }

}
