/*
 * Tests user_destroy for the service user. The test first onboards a project through
 * user_add_to_team, then captures its project token, its scanning-service project id and the
 * organisation token. It captures them before sending the hook because every later assertion
 * matches on them. Attribute deletions and markers are then checked on the calls the scanning
 * service received.
 */
package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonObject;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Isolated;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * System Hook user_destroy of the service user: the integration leaves the scanning service (the attributes of its
 * projects replaced by the uninstalled marker, the activation key's organisation stripped of the installation and
 * marked uninstalled, the installation and user ids taken off the service user). Isolated, so it runs after every other class of the execution: they all use the organisation it deletes.
 */
@Isolated
class UserDestroyJobsTest {

    @Test
    void serviceUserDestroyedRemovesTheIntegrationFromTheScanningService() throws Exception {
        GitLab gl = GitLab.get();
        String project = gl.project("userdestroy", "app");
        String head = gl.scannable(project, "")[1];
        assertEquals(200, gl.send("System Hook", gl.teamHook("user_add_to_team", project, gl.serviceUserId, GitLab.SERVICE_USER)));
        // Only the project token is kept; the scan itself is not needed afterwards.
        String projectToken = await("scan of " + head, () -> gl.deployment.scanning().getScanRequests().stream()
                .filter(r -> r.getBody().toString().contains(head)).findFirst().orElse(null)).getProjectToken();
        String projectId = gl.wsProjectId(projectToken);
        String orgToken = gl.org.orgToken();
        // Built by hand because no helper covers user_destroy.
        JsonObject hook = new JsonObject();
        hook.addProperty("event_name", "user_destroy");
        hook.addProperty("user_id", gl.serviceUserId);
        hook.addProperty("username", GitLab.SERVICE_USER);
        hook.addProperty("name", "Service user");
        hook.addProperty("email", GitLab.SERVICE_USER + "@mail.example");

        // The 200 only means the hook was accepted; its effects are awaited below.
        assertEquals(200, gl.send("System Hook", hook));

        // the organisation loses the installation's attributes and is marked uninstalled
        await("organisation marked uninstalled", () -> gl.received("addEntityAttribute", "entityType", "domain").stream()
                .anyMatch(b -> b.get("attributeKey").getAsString().endsWith("IsUninstalledEntity")));
        // Checked without waiting, so the test relies on this deletion being recorded by the time
        // the marker awaited above is seen.
        assertTrue(gl.received("deleteEntityAttributeKeyValue", "entityType", "domain").stream()
                .anyMatch(b -> orgToken.equals(b.get("attributeValue").getAsString())));
        // the attributes of the installation's projects were replaced by the uninstalled marker before
        assertTrue(gl.received("addEntityAttribute", "attributeValue", "true").stream()
                .anyMatch(b -> b.get("attributeKey").getAsString().endsWith("IsUninstalledEntity") && projectId.equals(b.get("entityToken").getAsString())));
        // the service user keeps its account, without the installation and user ids
        assertEquals(Set.of(orgToken, orgToken + "_" + gl.serviceUserId), await("user ids removed", () -> {
            // Collects the values of user attribute deletions; for example, with service user id 7
            // the expected set is the organisation token and that token followed by _7.
            Set<String> removed = gl.received("deleteEntityAttributeKeyValue", "entityType", "user").stream()
                    .map(b -> b.get("attributeValue").getAsString()).collect(Collectors.toSet());
            // null keeps await polling until exactly two distinct values have been seen; any other
            // count never matches.
            return removed.size() == 2 ? removed : null;
        }));
    }
}
