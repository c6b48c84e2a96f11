/*
 * Runs each scheduled Azure DevOps job end to end and checks its effect on the surrounding
 * services. Each test seeds its own integration through AzdoJobs. It then starts a job with
 * runScheduledJob or over HTTP on the intake, and polls with AzdoJobs.await until the effect
 * shows. The effects are service hooks on the organisation, forwarded webhooks on the remediate
 * server, deleted or rotated Key Vault secrets, and dates stamped on the integration row. A PAT is
 * kept in Key Vault under the SHA-1 of the organisation token, and a refresh token under the same
 * name with the suffix -oauth.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonObject;
import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.jobs.azdo.AzdoJobs.Integration;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.common.utils.ChecksumCalculator;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.azdo.AzdoJobs.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scheduled jobs of the deployment (config/azure-devops/scheduled-jobs.json), put on the scheduled-job queue by
 * the scheduler (ScheduleProducerModule) or by GET /remediate/scheduledJob on 4567, and run by
 * ScheduledJobConsumerModule: the integration sync fans out to one installation sync per active integration, which
 * onboards projects without service hooks; the remediate job forwards a scan of every repository of every integration
 * to the remediate server; the PAT removal deletes the Key Vault secrets of integrations removed more than a
 * week ago; the OAuth keep-alive
 * refreshes the Entra grant of dormant OAuth integrations.
 */
class ScheduledJobsTest {

    @Test
    void integrationSyncFansOutToAnInstallationSyncThatOnboardsTheProjects() throws Exception {
        Integration integration = AzdoJobs.seedUnboarded("isync", "shop/api");

        AzdoJobs.runScheduledJob(JobType.AZDO_INTEGRATION_SYNC);

        // The supplier returns the list only once the organisation holds exactly four
        // subscriptions and null before that, so a partial set of hooks never reaches the
        // assertion.
        List<JsonObject> hooks = AzdoJobs.await("the service hooks of project shop", () -> {
            try {
                List<JsonObject> subscriptions = AzdoJobs.devOps().subscriptions(integration.org());
                return subscriptions.size() == 4 ? subscriptions : null;
            } catch (Exception e) {
                // Lambdas can't throw checked exceptions, so a failed lookup is wrapped in an
                // unchecked one.
                throw new IllegalStateException(e);
            }
        });
        // Every one of the four hooks must name project shop's id in its publisherInputs; on
        // failure the message prints all hooks.
        assertTrue(hooks.stream().allMatch(h -> integration.projectId("shop")
                .equals(string(h.getAsJsonObject("publisherInputs"), "projectId"))), hooks.toString());
    }

    @Test
    void remediateJobForwardsAScanOfEveryRepository() throws Exception {
        Integration integration = AzdoJobs.seed("remediate", "shop/api", "shop/web", "billing/ledger");

        // Starts the remediate job through the HTTP route rather than the scheduler; the timestamp
        // query parameter carries the current time in milliseconds.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(Deployment.INTAKE_URL + "/remediate/scheduledJob?timestamp=" + System.currentTimeMillis())).GET().build(),
                HttpResponse.BodyHandlers.ofString());

        // A 200 only means the request was taken; the scans reach the remediate server later, so
        // each repository is awaited on its own.
        assertEquals(200, response.statusCode());
        for (String repo : List.of("shop/api", "shop/web", "billing/ledger")) {
            AzdoJobs.await("the remediate scan of " + repo, () -> {
                try {
                    // A forwarded webhook counts as this repository's scan only if its body has
                    // the organisation id and the repository name in quotes, so a longer name that
                    // contains shop/api does not match "shop/api".
                    return AzdoJobs.deployment().remediate().webhooks().stream()
                            .anyMatch(w -> w.body().contains(integration.orgId()) && w.body().contains("\"" + repo + "\""));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Test
    void patRemovalDeletesTheSecretOfARemovedIntegration() throws Exception {
        // Two integrations: the first gets a removal date past the week, the second stays active
        // and its PAT must survive the job.
        Integration removed = AzdoJobs.seed("removedpat");
        Integration active = AzdoJobs.seed("activepat");
        BoltDataService data = AzdoJobs.bean(BoltDataService.class);
        AzdoIntegrationProperties row = data.getById(removed.id(), AzdoIntegrationProperties.class);
        // removed eight days ago: the PATs of removed integrations are kept for a week
        row.setRemovedDate(new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        // The removal date must be saved before the job runs, because the job sees the stored row;
        // 8L keeps the product long, giving 691,200,000 ms.
        data.update(row);
        String secret = ChecksumCalculator.calculateSha1(removed.orgToken());

        AzdoJobs.runScheduledJob(JobType.AZDO_REMOVE_PAT);

        AzdoJobs.await("the removed integration's PAT deleted", () -> {
            try {
                // A null secret means the PAT was deleted.
                return AzdoJobs.deployment().keyVault().secret(secret) == null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The row is read again on each poll, so the stamp written by the job becomes visible.
        AzdoJobs.await("the removal stamped on the row", () -> data.getById(removed.id(), AzdoIntegrationProperties.class)
                .getPersonalAccessTokenRemovedDate() != null);
        // The active integration's PAT is still under its name, which shows the job deleted only
        // the integration past the week.
        assertEquals(active.pat(), AzdoJobs.deployment().keyVault().secret(ChecksumCalculator.calculateSha1(active.orgToken())));
    }

    @Test
    void oauthKeepAliveRefreshesTheGrantOfADormantOauthIntegration() throws Exception {
        Integration integration = AzdoJobs.seed("keepalive");
        // The refresh token the grant starts with is kept to compare with the one the keep-alive
        // leaves.
        String refreshToken = AzdoJobs.oauth(integration);
        String refreshSecret = ChecksumCalculator.calculateSha1(integration.orgToken()) + "-oauth";
        BoltDataService data = AzdoJobs.bean(BoltDataService.class);

        AzdoJobs.runScheduledJob(JobType.AZDO_OAUTH_KEEP_ALIVE);

        AzdoJobs.await("the keep-alive refresh stamped", () -> data.getById(integration.id(), AzdoIntegrationProperties.class)
                .getOauthLastRefreshedAt() != null);
        // After the refresh, a different refresh token must sit under the same secret name.
        String rotated = AzdoJobs.deployment().keyVault().secret(refreshSecret);
        assertNotNull(rotated);
        assertNotEquals(refreshToken, rotated);
        // The token endpoint must have received a refresh_token grant, so the rotation came from a
        // refresh.
        assertTrue(AzdoJobs.devOps().tokenRequests().stream().anyMatch(r -> "refresh_token".equals(string(r, "grant_type"))));
    }
}
