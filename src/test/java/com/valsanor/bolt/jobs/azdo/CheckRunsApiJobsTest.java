/*
 * Tests the extension's check-runs endpoint on the operation API. Each request carries an
 * HMAC-signed app token, the user's Azure DevOps access token, and the organisation name as
 * headers, all built by checkRuns. The first test pushes a manifest and polls the endpoint until
 * the pending security check appears. The second signs the app token with an altered key and then
 * checks, from the requests AzureDevOpsStandIn recorded, that the user's token was never used
 * against the organisation.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.azdo.AzdoJobs.Integration;

import io.jsonwebtoken.Jwts;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.azdo.AzdoJobs.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The check-runs API of the Azure DevOps extension (GET /azdoIntegration/checkruns/{repoId}/{sha} on 8086): with an
 * app token signed with the extension's certificate and the user's own Azure DevOps token, the program confirms the
 * organisation and the repository with that token and answers the check runs published on the commit (here the
 * pending security check of a push). An app token signed with another key is refused before the user's token is
 * used.
 */
class CheckRunsApiJobsTest {

    @Test
    void theExtensionReadsTheCheckRunsOfACommit() throws Exception {
        Integration integration = AzdoJobs.seed("checkruns", "shop/api");
        String[] shas = AzdoHooks.scannableRepo(integration, "shop", "api", "");
        String repoId = string(AzdoHooks.repository(integration, "shop", "api"), "id");
        assertEquals(200, AzdoJobs.projectHook(AzdoHooks.push(integration, "shop", "api", "main", shas[0], shas[1]),
                integration.projectId("shop")));
        // An access token of the seeded user, sent as X-Azdo-Access-Token so the program can
        // confirm the organisation and repository with it.
        String userToken = AzdoJobs.devOps().issueAccessToken(integration.userId());

        JsonArray checkRuns = AzdoJobs.await("the check runs of " + shas[1], () -> {
            try {
                // A fresh app token is made on every poll, so each attempt is inside its
                // five-minute validity.
                HttpResponse<String> response = checkRuns(integration, repoId, shas[1], appToken(certificate()), userToken);
                // A failed assertion is an Error, not an Exception, so it passes the catch below
                // and ends the wait at once instead of being retried.
                assertEquals(200, response.statusCode(), response.body());
                JsonArray runs = AzdoJobs.json(response.body()).getAsJsonArray("checkRuns");
                return runs.isEmpty() ? null : runs;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The first check run is expected to be the security check; it is still pending because no
        // scan results are ever reported.
        JsonObject security = checkRuns.get(0).getAsJsonObject();
        assertEquals(shas[1], string(security, "commitId"));
        assertEquals("pending", string(security, "state"), security.toString());
    }

    @Test
    void anAppTokenSignedWithAnotherKeyIsRefused() throws Exception {
        Integration integration = AzdoJobs.seed("checkrunsauth", "shop/api");
        // A plain file commit gives a real sha; no push hook is sent, because only the rejection
        // is checked.
        String sha = AzdoJobs.devOps().putFile(integration.org(), "shop", "api", "main", "README.md", "read me\n");
        String repoId = string(AzdoHooks.repository(integration, "shop", "api"), "id");

        HttpResponse<String> response = checkRuns(integration, repoId, sha,
                appToken(certificate().replace('a', 'b')), AzdoJobs.devOps().issueAccessToken(integration.userId()));

        assertEquals(401, response.statusCode());
        // No recorded request reached the organisation's connectionData, showing the user's token
        // was not used after the app token was refused.
        assertTrue(AzdoJobs.devOps().requests().stream().noneMatch(r -> r.contains(integration.org() + "/_apis/connectionData")));
    }

    private static HttpResponse<String> checkRuns(Integration integration, String repoId, String sha, String appToken,
                                                  String userToken) throws Exception {
        // The app token goes in Authorization as a bearer token, next to the user's token and the
        // organisation name.
        return AzdoJobs.operation("GET", "/azdoIntegration/checkruns/" + repoId + "/" + sha, null,
                "Authorization", "Bearer " + appToken, "X-Azdo-Access-Token", userToken,
                "X-Azdo-Organization", integration.org());
    }

    private static String certificate() throws Exception {
        return AzdoJobs.deployment().config().getString("bolt.azdo.extension.cert");
    }

    /** The app token the extension gets: a JWT signed with the certificate text as HMAC key, valid five minutes. */
    private static String appToken(String certificate) {
        // 300_000 ms is five minutes; the HmacSHA256 key is the UTF-8 bytes of the certificate
        // text.
        return Jwts.builder().subject("extension").expiration(new Date(System.currentTimeMillis() + 300_000))
                .signWith(new SecretKeySpec(certificate.getBytes(StandardCharsets.UTF_8), "HmacSHA256")).compact();
    }
}
