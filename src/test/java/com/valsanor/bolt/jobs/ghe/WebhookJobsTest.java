/*
 * Builds webhook payloads with the Ghe helpers, posts them to the shared deployment with a good
 * signature, a bad one or none, then uses await to poll the deployment's recordings until the
 * expected effect appears. Every test takes a fresh id from Ghe.nextId, so owners, commit shas and
 * installation strings are unique to it. The recordings build up across tests, so each check
 * filters on the test's own sha, owner or installation string instead of counting every entry.
 */
package com.valsanor.bolt.jobs.ghe;

import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.jobs.Deployment.OnPremisesOrg;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.ws.connector.WsConnector;
import com.valsanor.common.logger.LogContext;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.standin.remediate.RemediateStandIn.Webhook;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GitHub Enterprise webhooks from POST /payload on 4567 through the scanning service's queues to the op handler: a
 * push signed with github.webhook.secret is queued, taken by the handler, dispatched to the push job and forwarded
 * to Remediate; the push job asks for the App private key (an entry of the refused agent configuration) and stops
 * at the installation token, so GitHub is never called and nothing is scanned. A wrongly signed or unsigned push is
 * refused (401) and never queued. A payload over 3 MB goes to the queue webhook-large, which the handler reads too.
 * The deletion of an installation, which needs no token, runs through.
 */
class WebhookJobsTest {

    /**
     * Set once in start and never reset, so all three tests share it and its recorded requests and
     * queue messages build up across them.
     */
    private static Deployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = Ghe.deployment();
    }

    @Test
    void aSignedPushGoesThroughTheQueueAndTheHandlerToTheInstallationToken() throws Exception {
        // Owner, installation id and the installation string below all come from this id, which
        // keeps this test's filters from matching another test's traffic.
        long id = Ghe.nextId();
        String owner = "acme-" + id;
        Ghe.gitHub().addRepository(owner, "api", "main");
        // putFile returns the new commit's sha: before is the README commit and sha the pom.xml
        // commit, used as the push's before and after and as the key that forwarded(sha) filters
        // on.
        String before = Ghe.gitHub().putFile(owner, "api", "main", "README.md", "api");
        String sha = Ghe.gitHub().putFile(owner, "api", "main", "pom.xml", "<project><artifactId>" + owner + "</artifactId></project>");
        Ghe.gitHub().addInstallation(id, owner, "Organization", "api");
        String body = Ghe.push(Ghe.repository(owner, "api", id), id, before, sha, "add pom.xml", "pom.xml").toString();

        // The refused sends go first with the same body, so if either had been queued a second
        // webhook with this sha would be forwarded and the size check below would fail.
        assertEquals(401, Ghe.sendWebhook("push", body, GithubDeployment.signature("not-the-secret", body)));
        assertEquals(401, Ghe.sendWebhook("push", body, null));
        // Baseline taken after the refused sends and just before the accepted one, so the later
        // greater-than check is tied to the accepted push.
        int keyRequests = Ghe.privateKeyRequests(deployment);
        assertEquals(200, Ghe.sendWebhook("push", body, Ghe.sign(body)));

        // await keeps calling the supplier until it gives a non-null value and returns it, here
        // the first forwarded webhook whose body contains sha.
        Webhook forwarded = await("the push forwarded to Remediate by the handler", () -> forwarded(sha).stream().findFirst().orElse(null));
        // The third argument is only the failure message; it prints all forwarded headers if the
        // event header is wrong.
        assertEquals("push", forwarded.headers().get("X-github-event").get(0), forwarded.headers().toString());
        assertEquals(1, forwarded(sha).size(), "the refused pushes were not queued");
        assertTrue(Ghe.privateKeyRequests(deployment) > keyRequests, "the push job asked for the App private key");
        // The test fails if any recorded GitHub request names the owner or this installation's
        // path.
        assertTrue(Ghe.gitHub().requests().stream().noneMatch(r -> r.contains(owner) || r.contains("/installations/" + id)),
                Ghe.gitHub().requests().toString());
        // No scan request in the scanning service may contain this commit.
        assertTrue(deployment.scanning().getScanRequests().stream().noneMatch(r -> r.getBody().toString().contains(sha)));
    }

    @Test
    void aPayloadOver3MbGoesToTheLargeQueueAndIsHandledFromThere() throws Exception {
        long id = Ghe.nextId();
        String owner = "large-" + id;
        // Builds a 40-character hex sha from the id padded with zeros; for example id 26 gives
        // "1a" followed by 38 zeros. No repository is added for this owner.
        String sha = Long.toHexString(id) + "0".repeat(40 - Long.toHexString(id).length());
        // the commit message is in commits and head_commit
        String body = Ghe.push(Ghe.repository(owner, "api", id), id, "0".repeat(40), sha, "x".repeat(1_600_000), "pom.xml").toString();
        // The 1,600,000-character message appears twice, so the body is over 3,200,000 characters,
        // above the 3 × 1024 × 1024 = 3,145,728 this asserts.
        assertTrue(body.length() > 3 * 1024 * 1024);
        int keyRequests = Ghe.privateKeyRequests(deployment);

        assertEquals(200, Ghe.sendWebhook("push", body, Ghe.sign(body)));

        await("the large push forwarded to Remediate by the handler", () -> !forwarded(sha).isEmpty());
        // Matches the recorded addQueueMessage call by its queueName field and also by sha, so
        // another test's large message cannot satisfy the check.
        assertTrue(deployment.scanning().getReceived("addQueueMessage").stream()
                .anyMatch(call -> "webhook-large".equals(call.get("queueName").getAsString()) && call.toString().contains(sha)));
        // Checks the queue's current messages after forwarding, which shows the message was
        // consumed and not just enqueued.
        assertTrue(deployment.scanning().getQueueMessages("webhook-large").stream().noneMatch(m -> m.contains(sha)),
                "the message was taken off webhook-large");
        assertTrue(Ghe.privateKeyRequests(deployment) > keyRequests, "the push job asked for the App private key");
    }

    /**
     * installation deleted needs no token: the installation's account and installation attributes are removed from
     * the activation key's organisation (where the installation job put them), which is marked uninstalled.
     */
    @Test
    void aDeletedInstallationIsRemovedFromTheOrganisation() throws Exception {
        // The organisation whose admin key and org token are used below to write and read the
        // attributes the deletion job should clear.
        OnPremisesOrg org = deployment.behindTheCheck(Map.of());
        long id = Ghe.nextId();
        String owner = "gone-" + id;
        // The installation attribute value is the org token, an underscore and the id; for token T
        // and id 7 it is T_7. The removal check compares against this exact string.
        String installation = org.orgToken() + "_" + id;
        WsConnector ws = deployment.bean(WsConnector.class);
        LogContext ctx = new LogContext();
        // The three attributes are written directly through WsConnector on the organisation found
        // by its token, as the installation job would have stored them.
        String orgId = ws.getOrganization(ctx, Deployment.WSS_URL, org.adminKey(), org.orgToken()).getId();
        ws.addEntityAttribute(ctx, Deployment.WSS_URL, org.adminKey(), Organization.class, orgId, EntityAttributeType.GH_ACCOUNT_ID, installation);
        ws.addEntityAttribute(ctx, Deployment.WSS_URL, org.adminKey(), Organization.class, orgId, EntityAttributeType.GH_INSTALLATION_ID, installation);
        ws.addEntityAttribute(ctx, Deployment.WSS_URL, org.adminKey(), Organization.class, orgId, EntityAttributeType.GH_ACCOUNT_NAME, owner);
        String body = Ghe.installation("deleted", owner, id).toString();

        assertEquals(200, Ghe.sendWebhook("installation", body, Ghe.sign(body)));

        // No attribute may still hold the installation string or the owner name, which covers all
        // three attributes added above.
        await("the installation's attributes removed", () -> organisationAttributes(org).stream()
                .noneMatch(a -> installation.equals(a.getAttributeValue()) || owner.equals(a.getAttributeValue())));
        // The uninstalled flag is matched by its key and the string value true.
        assertTrue(organisationAttributes(org).stream().anyMatch(a -> EntityAttributeType.GH_IS_UNINSTALLED_ENTITY.getValue()
                .equals(a.getAttributeKey()) && "true".equals(a.getAttributeValue())));
    }

    /**
     * Reads the attributes anew on each call, so the polling in await sees what the job changed.
     */
    private static List<EntityAttribute> organisationAttributes(OnPremisesOrg org) {
        return deployment.bean(OrganizationService.class).getOrgEntityAttributes(new LogContext(), Deployment.WSS_URL,
                org.adminKey(), org.orgToken());
    }

    /**
     * Searches every webhook the deployment has forwarded, from all tests, keeping those whose
     * body contains the given sha.
     */
    private static List<Webhook> forwarded(String sha) {
        return deployment.remediate().webhooks().stream().filter(w -> w.body().contains(sha)).toList();
    }
}
