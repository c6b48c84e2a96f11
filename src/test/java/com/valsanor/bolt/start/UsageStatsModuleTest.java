/*
 * Sends an active-users request through the usage-stats queue. The test registers an installation
 * with two repositories and commits files to them as two users. It queues the message before
 * starting the module, looks up the organization's id in the scanning service, then waits for the
 * ghActiveUsers attribute on that id. It parses the attribute's JSON value and expects two
 * repositories and two distinct users.
 */
package com.valsanor.bolt.start;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.usage.stats.UsageStatType;
import com.valsanor.bolt.model.usage.stats.queue.UsageStatsMsg;
import com.valsanor.bolt.module.usage.stats.UsageStatsModule;
import com.valsanor.bolt.start.GithubDeployment.Installation;
import com.valsanor.bolt.ws.connector.WsConnector;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.queue.QueueFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Usage statistics (UsageStatsModule on usage.stats.queue.name; GhcActiveUsersCalculator on GitHub.com): an
 * active-users request for an installation counts the distinct users with commits in its repositories within the
 * days back (the repositories' contributor statistics on GitHub) and stores the count on the installation's
 * scanning-service organization.
 */
@Execution(ExecutionMode.CONCURRENT)
class UsageStatsModuleTest {

    @Test
    void activeUsersOfAnInstallationAreCountedOntoItsOrganization() throws Exception {
        GithubDeployment deployment = GithubDeployment.get();
        Installation inst = deployment.register("usage", RegistrationType.EXISTING_WS_ORG, "api", "web");
        for (String login : new String[] {"ann", "bob"}) {
            // Logins are suffixed with the installation id, so concurrent tests never share users;
            // the second argument is the bare name.
            deployment.gitHub().addUser(login + "-" + inst.id(), login, login + "-" + inst.id() + "@mail.example");
        }
        // The last argument is the commit author's login. Ann commits to both repositories and Bob
        // to one, so counting distinct users gives 2, not 3.
        deployment.gitHub().putFile(inst.account(), "api", "main", "a.txt", "a\n", "ann-" + inst.id());
        deployment.gitHub().putFile(inst.account(), "api", "main", "b.txt", "b\n", "bob-" + inst.id());
        deployment.gitHub().putFile(inst.account(), "web", "main", "c.txt", "c\n", "ann-" + inst.id());

        UsageStatsMsg msg = new UsageStatsMsg();
        msg.setLogContext(new LogContext().getLogContext());
        msg.setType(UsageStatType.ACTIVE_USERS.value());
        // The parameters are a JSON string naming the installation by its id and setting
        // includeUnscannedRepos, since neither repository has been scanned.
        msg.setParameters("{\"ghInstallationId\":\"" + inst.id() + "\",\"includeUnscannedRepos\":true}");
        deployment.bean(QueueFactory.class).getQueueProducer(GithubDeployment.USAGE_STATS_QUEUE).sendMessage(msg);
        // Started after the message is queued, so it finds the message waiting.
        deployment.startModule("UsageStatsModule", UsageStatsModule.class);

        // The attribute request names the organization by id, not by token, so the id is fetched
        // first.
        String orgId = deployment.bean(WsConnector.class).getOrganization(new LogContext(), GithubDeployment.WSS_URL,
                deployment.environment().getWssAccessToken(), inst.orgToken()).getId();
        JsonObject attribute = GithubDeployment.await("the active users of " + inst.account(), () -> deployment.scanning()
                .getReceived("addEntityAttribute").stream()
                .filter(b -> orgId.equals(b.get("entityToken").getAsString()) && "ghActiveUsers".equals(b.get("attributeKey").getAsString()))
                .findFirst().orElse(null));
        // attributeValue is itself JSON text, so it is parsed a second time.
        JsonObject stats = JsonParser.parseString(attribute.get("attributeValue").getAsString()).getAsJsonObject();
        assertEquals(2, stats.get("totalRepos").getAsInt(), stats.toString());
        assertEquals(2, stats.get("activeUsers").getAsInt(), stats.toString());
    }
}
