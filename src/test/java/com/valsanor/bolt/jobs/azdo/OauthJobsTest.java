/*
 * Tests walk the OAuth connection end to end with a client that never follows redirects, so each
 * hop's status and Location header can be checked and fed into the next request. consent runs
 * start, authorize, sign-in and callback, and returns the value handed to the platform. The first
 * test then calls finish itself; the second stops at the refused callback. Each test creates its
 * own uniquely named organisation and signs its DevOps user in before consenting.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.common.utils.ChecksumCalculator;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.azdo.AzdoJobs.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Entra OAuth connection (/azdoIntegration/oauth/start, authorize, callback, finish on 8086), followed the way a
 * browser and the platform follow it: start gives the authorize address, which sends the browser to the Entra
 * sign-in (PKCE challenge); the signed-in user consents and the browser comes back to the callback with a code, which
 * the program exchanges (code verifier) and checks against what the token reaches, then sends the browser to the
 * platform with a finish reference; the platform finishes as the user who started. The integration is registered
 * with OAuth and the refresh token is in the Key Vault. A user whose token reaches more projects than a new
 * connection may have is refused at the callback (scope mismatch).
 */
class OauthJobsTest {

    /**
     * A client that followed redirects would hide the hops, so redirect could not assert each
     * status or read each Location.
     */
    private static final HttpClient BROWSER = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    @Test
    void theConnectionIsFinishedByItsInitiatorAndRegistersAnOauthIntegration() throws Exception {
        String org = AzdoJobs.unique("oauth");
        Map<String, String> devOps = AzdoJobs.devOpsOrganization(org, "shop/api");
        String[] ws = AzdoJobs.scanningOrganization(org);
        // Signing the user in gives the Entra authorize step a user to issue the code for, and
        // that user's id is what the row must carry.
        AzdoJobs.devOps().signIn(devOps.get("userId"));
        String initiator = "integrator@" + org + ".example";

        String finishRef = consent(ws, initiator, "finish");
        // The email is sent upper-cased, so the finish must match the initiator without regard to
        // case. The ref is the one taken from the callback's redirect.
        HttpResponse<String> finish = AzdoJobs.operation("POST", "/azdoIntegration/oauth/finish",
                "{\"ref\":\"" + finishRef + "\",\"orgToken\":\"" + ws[0] + "\",\"userEmail\":\"" + initiator.toUpperCase() + "\"}");

        assertNull(string(AzdoJobs.json(finish.body()), "error"), finish.body());
        List<AzdoIntegrationProperties> rows = AzdoJobs.integrations(ws[0]);
        assertEquals(1, rows.size());
        assertEquals("OAUTH", rows.get(0).getAuthType());
        assertEquals(devOps.get("userId"), rows.get(0).getAzdoUserId());
        // The refresh token's secret name is the SHA-1 of the organisation token followed by
        // "-oauth".
        assertNotNull(AzdoJobs.deployment().keyVault().secret(ChecksumCalculator.calculateSha1(ws[0]) + "-oauth"));
        // The recorded token request must be a code exchange whose redirect_uri is the callback
        // address on 8086.
        assertTrue(AzdoJobs.devOps().tokenRequests().stream().anyMatch(r -> "authorization_code".equals(string(r, "grant_type"))
                && "http://localhost:8086/bolt4azdo/operation/azdoIntegration/oauth/callback".equals(string(r, "redirect_uri"))));
    }

    @Test
    void aTokenReachingTooManyProjectsIsRefusedAtTheCallback() throws Exception {
        String org = AzdoJobs.unique("oauthwide");
        Map<String, String> devOps = AzdoJobs.devOpsOrganization(org);
        // The loop runs for i from 0 to 100 inclusive, so it adds 101 projects, p0 to p100.
        for (int i = 0; i <= 100; i++) {
            AzdoJobs.devOps().addProject(org, "p" + i);
        }
        String[] ws = AzdoJobs.scanningOrganization(org);
        AzdoJobs.devOps().signIn(devOps.get("userId"));

        assertEquals("too_many_projects", consent(ws, "integrator@" + org + ".example", "scope_mismatch"));
        // A refused callback registers nothing for the organisation token.
        assertTrue(AzdoJobs.integrations(ws[0]).isEmpty());
    }

    /**
     * Starts the connection and follows the browser through authorize, the Entra sign-in and the callback; checks
     * the status the platform is sent back with and returns its reason (scope mismatch) or finish reference.
     */
    private static String consent(String[] ws, String initiator, String expectedStatus) throws Exception {
        // integratorEmail names the user who must later finish the connection.
        JsonObject params = AzdoJobs.registrationParams(ws[0], ws[1], ws[2], AzdoJobs.environment().getEnvironmentId());
        params.addProperty("integratorEmail", initiator);
        HttpResponse<String> start = AzdoJobs.operation("POST", "/azdoIntegration/oauth/start", params.toString());
        String authorize = string(AzdoJobs.json(start.body()), "authorizeUrl");
        assertNotNull(authorize, start.body());

        // The hops are authorize answering 303 toward sign-in, sign-in answering 302 toward
        // callback, and callback answering 303 toward the platform.
        String signIn = redirect(authorize, 303);
        // The sign-in address must be under the test port's Entra path and carry an S256 PKCE
        // challenge.
        assertTrue(signIn.startsWith("http://localhost:" + AzdoJobs.PORT + "/entra/oauth2/v2.0/authorize?")
                && signIn.contains("code_challenge_method=S256"), signIn);
        String callback = redirect(signIn, 302);
        String platform = redirect(callback, 303);
        assertTrue(platform.startsWith("http://localhost:9202/azdo/connect?status=" + expectedStatus), platform);
        // A finish status carries ref, and any other status carries reason.
        String key = expectedStatus.equals("finish") ? "ref=" : "reason=";
        // The value runs from after the key to the first ampersand and is then URL-decoded. For
        // example, "status=finish&ref=a%2Bb&x=1" gives "a%2Bb&x=1", which is cut to "a%2Bb" and
        // decoded to "a+b".
        String value = platform.substring(platform.indexOf(key) + key.length());
        return java.net.URLDecoder.decode(value.contains("&") ? value.substring(0, value.indexOf('&')) : value,
                java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Sends a plain GET as a browser would, asserts the status with the URL and body as the
     * message, and returns the Location header. orElseThrow fails the test when that header is
     * missing.
     */
    private static String redirect(String url, int status) throws Exception {
        HttpResponse<String> response = BROWSER.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode(), url + " -> " + response.body());
        return response.headers().firstValue("Location").orElseThrow();
    }
}
