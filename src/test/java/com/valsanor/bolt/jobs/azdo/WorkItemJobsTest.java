/*
 * Tests the workitem.updated path for a manual SAST trigger on project shop. It creates the
 * findings work item, adds the trigger tag to it on Azure DevOps with a PATCH, then posts an
 * update hook that carries the same tag change. It then waits for this organisation's agent
 * configuration request on the scanning service. Finally it reads the work item back to show that
 * its description is unchanged.
 */
package com.valsanor.bolt.jobs.azdo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.jobs.azdo.AzdoJobs.Integration;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.azdo.AzdoJobs.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * workitem.updated (POST /payload on 4567): when a user adds the manual-SAST tag to the code security findings work
 * item of a repository (the repository named by its other tag), the program goes for a SAST scan of the repository's
 * default branch and asks the scanning service for the SAST token of the Azure DevOps scanner, from the organisation's
 * agent configuration. The scanning service gives no agent configuration (the activation rule), so the job ends there:
 * no scan, the work item unchanged.
 */
class WorkItemJobsTest {

    /**
     * The sentence the findings description carries; it must still be there after the job, which
     * shows the work item was not rewritten.
     */
    private static final String SAST_PATTERN = "To manually trigger a scan add tag <b><tt>trigger SAST scan</tt></b> to this work item.";

    @Test
    void addingTheManualSastTagGoesForTheSastTokenOfTheRepositorysOrganisation() throws Exception {
        Integration integration = AzdoJobs.seed("wisast", "shop/api");
        // Makes repository api scannable, with the extra setting enableSAST set to true.
        AzdoHooks.scannableRepo(integration, "shop", "api", ",\"enableSAST\":true");
        int id = sastWorkItem(integration);
        // The tags the findings item was created with: the fixed tag and the repository name api,
        // which names the repository.
        String before = "code security findings; api";
        AzdoHooks.devOpsCall(integration, "PATCH", "/" + integration.org() + "/shop/_apis/wit/workitems/" + id + "?api-version=6.1-preview.3",
                patch(AzdoHooks.addField("System.Tags", before + "; trigger SAST scan")));

        JsonObject fields = new JsonObject();
        // The hook's tag change runs from the old tags to the old tags plus the trigger, the same
        // change the PATCH made on the work item.
        fields.add("System.Tags", AzdoHooks.change(before, before + "; trigger SAST scan"));
        assertEquals(200, AzdoJobs.projectHook(AzdoHooks.workItemUpdated(integration, "shop", id, fields), integration.projectId("shop")));

        // Takes the first agent configuration request with this integration's organisation token;
        // requests from other tests are filtered out.
        JsonObject asked = AzdoJobs.await("the SAST token asked for", () -> agentConfigurationRequests(integration).stream()
                .findFirst().orElse(null));
        assertEquals("bolt-4-azure-repos-scanner", string(asked, "agentType"), asked.toString());
        // Takes the first work item of project shop, the one sastWorkItem created.
        String description = string(AzdoJobs.devOps().workItems(integration.org(), "shop").get(0).getAsJsonObject("fields"), "System.Description");
        assertTrue(description.contains(SAST_PATTERN), description);
    }

    /** The code security findings work item of repository api, as the SAST publishing made it. */
    private static int sastWorkItem(Integration integration) throws Exception {
        // Creates an issue through the work item API's JSON patch form; $issue in the path gives
        // the type, and the returned object carries the new id.
        JsonObject item = AzdoHooks.devOpsPost(integration, "/" + integration.org() + "/shop/_apis/wit/workitems/$issue?api-version=6.1-preview.3",
                patch(AzdoHooks.addField("System.Title", "Code security findings of api"),
                        AzdoHooks.addField("System.Description", "Findings of the last scan. " + SAST_PATTERN),
                        AzdoHooks.addField("System.Tags", "code security findings; api")));
        return item.get("id").getAsInt();
    }

    /**
     * Collects the patch operations into the JSON array the work item API takes as its body.
     */
    private static JsonArray patch(JsonObject... ops) {
        JsonArray a = new JsonArray();
        for (JsonObject op : ops) {
            a.add(op);
        }
        return a;
    }

    private static List<JsonObject> agentConfigurationRequests(Integration integration) {
        try {
            // Only requests whose orgToken equals this integration's token are kept, so the result
            // is empty until this organisation asks.
            return AzdoJobs.scanning().getReceived("getAgentConfiguration").stream()
                    .filter(r -> integration.orgToken().equals(string(r, "orgToken"))).toList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
