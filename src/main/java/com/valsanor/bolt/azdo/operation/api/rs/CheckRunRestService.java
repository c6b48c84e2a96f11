package com.valsanor.bolt.azdo.operation.api.rs;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.service.CheckRunSnapshotRead;
import com.valsanor.common.utils.StringUtils;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.time.Clock;
import java.time.Instant;
import java.util.regex.Pattern;

/**
 * Read-only check-run status endpoint for the Mend Azure DevOps Extension's panel ({@code GET
 * /azdoIntegration/checkruns/{repoId}/{commitSha}}).
 *
 * <p>The request carries two credentials: an app token ({@code Authorization: Bearer}) and the user's own ADO access token, so the read runs as that user.
 *
 * <p>The app token and the routing values are checked before the user token is ever forwarded. Responses are {@code Cache-Control: no-store}.
 */
@Path("/azdoIntegration/checkruns")
public class CheckRunRestService extends BaseRestService {

  // Validate the ADO identifiers on the way in rather than forwarding arbitrary strings upstream.
  private static final Pattern GUID = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
  /**
   * Only lowercase 40-character hex is accepted, so an uppercase SHA gets a 400 rather than being
   * normalised.
   */
  private static final Pattern SHA = Pattern.compile("^[0-9a-f]{40}$");
  /**
   * One to 50 characters in total: a letter or digit first, then letters, digits or hyphens.
   */
  private static final Pattern ORG = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9-]{0,49}$");

  private static final String BEARER = "Bearer ";
  private static final String NO_STORE = "no-store";

  private final AppTokenVerifier appTokenVerifier;

  public CheckRunRestService(@Context SecurityContext securityContext) {
    super(securityContext);
    this.appTokenVerifier = new AppTokenVerifier(
        config.getString("bolt.azdo.extension.cert", null, "MEND_AZDO_EXTENSION_CERT"),
        config.getString("bolt.azdo.extension.cert.previous", null, "MEND_AZDO_EXTENSION_CERT_PREVIOUS"),
        parseInstant(config.getString("bolt.azdo.extension.cert.previous.until", null, "MEND_AZDO_EXTENSION_CERT_PREVIOUS_UNTIL")),
        config.getString("bolt.azdo.extension.audience", null, "MEND_AZDO_EXTENSION_AUDIENCE"),
        Clock.systemUTC());
  }

  /** Test seam: inject a verifier directly. */
  CheckRunRestService(SecurityContext securityContext, AppTokenVerifier appTokenVerifier) {
    super(securityContext);
    this.appTokenVerifier = appTokenVerifier;
  }

  @GET
  @Path("/{repoId}/{commitSha}")
  @Produces("application/json")
  public Response getCheckRuns(
      @PathParam("repoId") String repoId,
      @PathParam("commitSha") String commitSha,
      @HeaderParam("Authorization") String authorization,
      @HeaderParam("X-Azdo-Access-Token") String userToken,
      @HeaderParam("X-Azdo-Organization") String organization) {

    // Runs before the app token check, so malformed routing values get a 400 even without a valid
    // bearer token. A null header fails through matches().
    if (!matches(GUID, repoId) || !matches(SHA, commitSha) || !matches(ORG, organization)
        || StringUtils.isBlankOrWhitespace(userToken)) {
      return status(Response.Status.BAD_REQUEST);
    }

    ScmLogContext logContext = new ScmLogContext();
    logContext.setLogContext(getLogCtx());

    // Fail closed: the app token is checked BEFORE the user token is ever forwarded.
    String rejection = appTokenRejection(authorization);
    if (rejection != null) {
      logger.warn(logContext, "Check-run app token rejected: " + rejection);
      return status(Response.Status.UNAUTHORIZED);
    }

    CheckRunSnapshotRead read;
    try {
      read = scmService.readCheckRunSnapshots(logContext, organization, userToken, repoId, commitSha);
    } catch (RuntimeException e) {
      // Logged by exception class only and answered with a 500.
      logger.error(logContext, "Check-run read failed (" + e.getClass().getSimpleName() + ")");
      return status(Response.Status.INTERNAL_SERVER_ERROR);
    }

    // Any outcome other than OK or DENIED answers 404.
    switch (read.getOutcome()) {
      case OK:
        // Each snapshot string is spliced in as-is, so each must already be a JSON value. No
        // snapshots gives {"checkRuns":[]}.
        return Response.ok("{\"checkRuns\":[" + String.join(",", read.getSnapshots()) + "]}").header("Cache-Control", NO_STORE).build();
      case DENIED:
        logger.info(logContext, "Check-run read denied: " + read.getReason());
        return status(Response.Status.FORBIDDEN);
      default:
        return status(Response.Status.NOT_FOUND);
    }
  }

  /** Null when the app token verifies; otherwise the rejection reason. */
  private String appTokenRejection(String authorization) {
    // The scheme match ignores case, so "bearer abc" passes. Everything after the seven-character
    // prefix, including extra spaces, goes to the verifier.
    if (authorization == null || !authorization.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
      return "missing-bearer";
    }
    return appTokenVerifier.rejectionReason(authorization.substring(BEARER.length()));
  }

  /**
   * A missing, blank or unparseable value gives null. Instant.parse expects an ISO-8601 instant in
   * UTC with a trailing Z.
   */
  private Instant parseInstant(String value) {
    if (value == null || value.isBlank()) {
      return null;
    }
    try {
      return Instant.parse(value.trim());
    } catch (RuntimeException e) {
      logger.warn("Ignoring unparseable bolt.azdo.extension.cert.previous.until");
      return null;
    }
  }

  /**
   * Error responses carry no-store as well, so no status from this endpoint is cached.
   */
  private static Response status(Response.Status status) {
    return Response.status(status).header("Cache-Control", NO_STORE).build();
  }

  private static boolean matches(Pattern pattern, String value) {
    return value != null && pattern.matcher(value).matches();
  }
}
