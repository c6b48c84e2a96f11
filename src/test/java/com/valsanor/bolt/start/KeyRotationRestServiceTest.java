/*
 * Exercises the operation API's key-rotation routes against the shared deployment. The API is
 * started once and the rotation secret read from config. Each test then registers its own
 * installation and calls the batch route or the single-row route, with or without the secret. It
 * checks the installation row's rotation stamps and how many regenerateUserKey requests the
 * scanning service recorded for each organization token.
 */
package com.valsanor.bolt.start;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.start.GithubDeployment.Installation;

import java.net.http.HttpResponse;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Isolated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Key rotation on the operation API (KeyRotationRestService on 8085, Authorization = config's
 * mend.key.rotation.secret): the batch of registered installations not rotated since the campaign's cutoff, and
 * one installation by its row id, get their service-user keys (the installation's user and the shadow user)
 * regenerated in the scanning service and the row's rotation time stamped; without the secret both routes refuse.
 * Isolated: the batch rotates the keys of every registered installation of the test database.
 */
@Isolated
class KeyRotationRestServiceTest {

    private static GithubDeployment deployment;
    private static String secret;

    @BeforeAll
    static void start() throws Exception {
        deployment = GithubDeployment.get();
        deployment.startOperationApi();
        // Sent unchanged as the whole Authorization header value, with no scheme prefix.
        secret = deployment.config().getString("mend.key.rotation.secret");
    }

    @Test
    void rotatesTheKeysOfInstallationsNotRotatedYetAndOfOneById() throws Exception {
        Installation inst = deployment.register("rot", RegistrationType.EXISTING_WS_ORG);
        // The shadow user's key is regenerated under the environment's default org token, which
        // every registered installation shares.
        String shadowOrg = deployment.environment().getDefaultOrgToken();

        // a cutoff before any rotation: the rows never rotated, a batch at a time
        JsonObject summary;
        // Batches of up to 100 are requested while the summary reports more and this row is still
        // unstamped. This reaches the row even when many older unrotated rows come first, and
        // stops as soon as it is rotated.
        do {
            HttpResponse<String> batch = GithubDeployment.operationApi("POST", "/keyRotation?ignoreKeysAfter=1&batchSize=100", null,
                    "Authorization", secret);
            assertEquals(200, batch.statusCode(), batch.body());
            summary = JsonParser.parseString(batch.body()).getAsJsonObject();
        } while (summary.get("hasMore").getAsBoolean() && deployment.installationRow(inst.id()).getLastRotatedAt() == null);
        GitHubAppInstallationProperties rotated = deployment.installationRow(inst.id());
        // The last batch summary is the failure message, to show why the row was never reached.
        assertNotNull(rotated.getLastRotatedAt(), summary.toString());
        assertNull(rotated.getLastRotatedFailedAt());
        // Exactly one, because the loop stops at the batch that stamped this row, and other
        // installations rotate under their own org tokens.
        assertEquals(1, regenerated(inst.orgToken()));
        // At least one rather than exactly one, since every installation rotated in the batches
        // also regenerates a key under this shared token.
        assertTrue(regenerated(shadowOrg) >= 1, "the shadow user's key");

        // The single route takes the row id from the stored properties, not the installation id
        // used for registering.
        HttpResponse<String> single = GithubDeployment.operationApi("POST", "/keyRotation/" + rotated.getId(), null,
                "Authorization", secret);
        assertEquals(200, single.statusCode(), single.body());
        assertEquals(1, JsonParser.parseString(single.body()).getAsJsonObject().get("rotated").getAsInt(), single.body());
        // The batch left a count of one, so the single rotation brings it to two.
        assertEquals(2, regenerated(inst.orgToken()));
        Date again = deployment.installationRow(inst.id()).getLastRotatedAt();
        // Checked as not-before rather than strictly after, because both stamps can fall on the
        // same clock tick.
        assertTrue(!again.before(rotated.getLastRotatedAt()), again + " after " + rotated.getLastRotatedAt());
    }

    @Test
    void refusedWithoutTheSecret() throws Exception {
        // A separate installation, so its regeneration count and rotation stamp start at zero and
        // untouched.
        Installation inst = deployment.register("norot", RegistrationType.EXISTING_WS_ORG);
        String rowId = deployment.installationRow(inst.id()).getId();

        assertEquals(401, GithubDeployment.operationApi("POST", "/keyRotation?ignoreKeysAfter=1", null).statusCode());
        // A value with a Bearer prefix is refused as well, so the secret works only when sent bare
        // as in the other test.
        assertEquals(401, GithubDeployment.operationApi("POST", "/keyRotation/" + rowId, null,
                "Authorization", "Bearer " + secret).statusCode());

        // Neither refused call reached the scanning service or stamped the row.
        assertEquals(0, regenerated(inst.orgToken()));
        assertNull(deployment.installationRow(inst.id()).getLastRotatedAt());
    }

    /** How many regenerateUserKey requests the scanning service received for the organisation. */
    private static long regenerated(String orgToken) {
        // The recorded requests span every test on the deployment, so filtering by org token
        // isolates one organization.
        List<JsonObject> received = deployment.scanning().getReceived("regenerateUserKey");
        return received.stream().filter(b -> orgToken.equals(b.get("orgToken").getAsString())).count();
    }
}
