/*
 * Tests of the scheduled remediate job, run once through the HTTP trigger and once through the
 * scheduler directly, and of key rotation on the operation API. Each test registers a fresh
 * installation and adds bare repositories. Each remediate scan is then found among the webhooks
 * received by the remediate server by its quoted "workspace/repository" name. Key rotation is
 * checked by comparing the keys captured at registration with those now stored in the installation
 * row.
 */
package com.valsanor.bolt.jobs.bitbucketcloud;

import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;
import com.valsanor.common.utils.StringUtils;
import com.valsanor.standin.remediate.RemediateStandIn.Webhook;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scheduled remediate job and the key rotation of the operation API. The scheduler (the job of
 * config/bitbucket-cloud/scheduled-jobs.json) and GET /remediate/scheduledJob queue the BbcRemediateJob, whose handler forwards a scan of every repository of the active installations to the remediate
 * server. POST /keyRotation/{id} and POST /keyRotation (a campaign with a fixed cutoff, called until nothing is left)
 * on 8087 have the scanning service regenerate the service user's and the shadow user's keys of the installations
 * and store the new ones; without the rotation secret of config/bitbucket-cloud they are refused.
 */
class OperationJobsTest {

    private static Bbc bbc;

    @BeforeAll
    static void start() throws Exception {
        bbc = Bbc.get();
    }

    @Test
    void scheduledRemediateJobForwardsEveryRepositoryOfTheInstallations() throws Exception {
        Bbc.Registered registered = bbc.registered("remedy");
        String ws = registered.workspace();
        // The repositories need no files: the job forwards every repository of an active
        // installation.
        bbc.bitbucket.addRepository(ws, "api", "main");
        bbc.bitbucket.addRepository(ws, "web", "main");

        HttpResponse<String> response = Bbc.httpGet(Deployment.INTAKE_URL + "/remediate/scheduledJob?jobType=BbcRemediateJob&timestamp="
                + System.currentTimeMillis());
        assertEquals(200, response.statusCode(), response.body());

        for (String repo : new String[] {"api", "web"}) {
            // The surrounding quotes make "ws/api" match only that exact name, not a longer one
            // that starts the same way.
            Webhook webhook = await("the remediate scan of " + repo, () -> bbc.deployment.remediate().webhooks().stream()
                    .filter(w -> w.body().contains("\"" + ws + "/" + repo + "\"")).findFirst().orElse(null));
            JsonObject scan = Bbc.json(webhook.body());
            // Each forwarded scan names its installation by client key and is flagged as
            // scheduled.
            assertEquals(registered.app().clientKey(), Bbc.string(scan, "installationId"));
            assertTrue(scan.get("isScheduled").getAsBoolean(), webhook.body());
        }
    }

    @Test
    void schedulerRunsTheJobOfScheduledJobsJson() throws Exception {
        Bbc.Registered registered = bbc.registered("sched");
        String ws = registered.workspace();
        bbc.bitbucket.addRepository(ws, "api", "main");

        // Runs the job through the scheduler, without the HTTP trigger, so this test covers the
        // scheduled path alone.
        bbc.deployment.runScheduledJob(JobType.BBC_REMEDIATE_JOB);

        await("the remediate scan of api", () -> bbc.deployment.remediate().webhooks().stream()
                .anyMatch(w -> w.body().contains("\"" + ws + "/api\"")));
    }

    @Test
    void keyRotationRegeneratesTheServiceKeysWithTheSecretOnly() throws Exception {
        // Two installations: the first is rotated by id, the second only by the batch campaign
        // below.
        Bbc.Registered first = bbc.registered("rotate");
        Bbc.Registered second = bbc.registered("rotate");
        BitbucketAppInstallationProperties row = bbc.row(first.app());
        String url = Bbc.OPERATION_URL + "/keyRotation";
        String secret = bbc.deployment.config().getString("mend.key.rotation.secret");

        // Without the header, or with a wrong secret, the call is refused and the stored key stays
        // the one issued at registration.
        assertEquals(401, Bbc.post(url + "/" + row.getId(), "", Map.of()).statusCode());
        assertEquals(401, Bbc.post(url + "/" + row.getId(), "", Map.of("Authorization", secret + "-not")).statusCode());
        assertEquals(first.userKey(), bbc.row(first.app()).getWsServiceUserKey());

        HttpResponse<String> single = Bbc.post(url + "/" + row.getId(), "", Map.of("Authorization", secret));
        assertEquals(200, single.statusCode(), single.body());
        // Rotating a single id reports exactly one rotated installation.
        assertEquals(1, Bbc.json(single.body()).get("rotated").getAsInt(), single.body());
        rotated(first);

        // The cutoff is taken once, so every batch call of the campaign uses the same value. The
        // loop runs until hasMore is false, so the second installation must have been reached by
        // the end.
        long cutoff = System.currentTimeMillis();
        JsonObject summary;
        do {
            HttpResponse<String> batch = Bbc.post(url + "?batchSize=100&ignoreKeysAfter=" + cutoff, "", Map.of("Authorization", secret));
            assertEquals(200, batch.statusCode(), batch.body());
            summary = Bbc.json(batch.body());
        } while (summary.get("hasMore").getAsBoolean());
        rotated(second);
    }

    /** The row holds new service and shadow keys and the time of the rotation. */
    private static void rotated(Bbc.Registered registered) {
        // The comparison is against the keys captured at registration; both must be replaced and
        // neither left blank.
        BitbucketAppInstallationProperties row = bbc.row(registered.app());
        assertNotEquals(registered.userKey(), row.getWsServiceUserKey());
        assertNotEquals(registered.shadowUserKey(), row.getWsShadowServiceUserKey());
        assertTrue(StringUtils.isNotBlanks(row.getWsServiceUserKey(), row.getWsShadowServiceUserKey()));
        assertTrue(row.getLastRotatedAt() != null);
    }
}
