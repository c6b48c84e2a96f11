/*
 * Each test drives the integration's sync or remove operation over HTTP through the AzdoJobs
 * helpers, then checks the result on the Azure DevOps side and in the database. Every test seeds
 * its own integration, so the tests share no state. Subscription checks poll with AzdoJobs.await
 * because their effect appears after the response returns. A missing error field in the JSON body
 * counts as success.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonObject;
import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.jobs.azdo.AzdoJobs.Integration;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.azdo.AzdoJobs.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sync and removal of an integration (POST /azdoIntegration/sync and /remove on 8086). The sync of a registered
 * integration onboards a project added since: its service hook subscriptions are made. An organisation token with no
 * integration has nothing to sync. The removal stamps the integration and its collections removed and queues the
 * delete, which takes the program's subscriptions off the organisation.
 */
class IntegrationJobsTest {

    @Test
    void syncOnboardsAProjectAddedSinceRegistration() throws Exception {
        Integration integration = AzdoJobs.seed("sync", "shop/api");
        // The project is added after seeding, so only the sync can have made its subscriptions.
        // Its id is kept to tell its hooks apart from those of shop.
        String projectId = AzdoJobs.devOps().addProject(integration.org(), "billing");

        // The sync gets the same four values that identify the seeded integration: organisation
        // token, service-user email, service-user key and environment id.
        HttpResponse<String> response = AzdoJobs.operation("POST", "/azdoIntegration/sync", AzdoJobs.registrationParams(
                integration.orgToken(), integration.serviceUserEmail(), integration.serviceUserKey(), integration.envId()).toString());

        // The body is passed as the assertion message, so a failure shows the error the program
        // returned.
        assertNull(string(AzdoJobs.json(response.body()), "error"), response.body());
        List<JsonObject> hooks = AzdoJobs.await("the service hooks of project billing", () -> {
            try {
                List<JsonObject> billing = AzdoJobs.devOps().subscriptions(integration.org()).stream()
                        .filter(h -> projectId.equals(string(h.getAsJsonObject("publisherInputs"), "projectId"))).toList();
                // A project gets four subscriptions. Returning null until all four exist keeps the
                // await polling, so a partial set never ends the wait.
                return billing.size() == 4 ? billing : null;
            } catch (Exception e) {
                // The DevOps helper throws checked exceptions, which the lambda cannot throw, so
                // they are wrapped in an unchecked one.
                throw new IllegalStateException(e);
            }
        });
        assertTrue(hooks.stream().allMatch(h -> "enabled".equals(string(h, "status"))), hooks.toString());
    }

    @Test
    void anOrganisationWithoutIntegrationHasNothingToSync() throws Exception {
        // ws holds the scanning organisation's token, service-user email and service-user key, in
        // the order registrationParams takes them. No integration is seeded for this organisation.
        String[] ws = AzdoJobs.scanningOrganization(AzdoJobs.unique("nosync"));

        HttpResponse<String> response = AzdoJobs.operation("POST", "/azdoIntegration/sync",
                AzdoJobs.registrationParams(ws[0], ws[1], ws[2], AzdoJobs.environment().getEnvironmentId()).toString());

        assertEquals("Could not find integration", string(AzdoJobs.json(response.body()), "error"), response.body());
    }

    @Test
    void removalStampsTheIntegrationRemovedAndTakesItsSubscriptionsOff() throws Exception {
        Integration integration = AzdoJobs.seed("remove", "shop/api");
        // Before removal the organisation has exactly shop's four subscriptions, so an empty list
        // later shows they were taken off and not simply never made.
        assertEquals(4, AzdoJobs.devOps().subscriptions(integration.org()).size());

        HttpResponse<String> response = AzdoJobs.operation("POST", "/azdoIntegration/remove", AzdoJobs.registrationParams(
                integration.orgToken(), integration.serviceUserEmail(), integration.serviceUserKey(), integration.envId()).toString());

        assertNull(string(AzdoJobs.json(response.body()), "error"), response.body());
        // The row can still be read by id after removal, so the removal stamps a date instead of
        // deleting the row.
        AzdoIntegrationProperties row = AzdoJobs.bean(BoltDataService.class).getById(integration.id(), AzdoIntegrationProperties.class);
        assertNotNull(row.getRemovedDate());
        assertTrue(AzdoJobs.bean(BoltDataService.class).getActiveAzdoCollectionsByIntegration(integration.id()).isEmpty());
        // The subscriptions go after the response. The lambda yields true only once the
        // organisation has none left.
        AzdoJobs.await("the subscriptions taken off", () -> {
            try {
                return AzdoJobs.devOps().subscriptions(integration.org()).isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
