/*
 * Sends one ACTIVE_USERS usage-stats message through the deployment's QueueFactory producer. It
 * then waits until the scanning service has received an addEntityAttribute call keyed
 * ghActiveUsers. The attribute value is JSON held in a string, which is parsed to check for zero
 * active users. A rise in private-key requests shows that the App key was asked for.
 */
package com.valsanor.bolt.jobs.ghe;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.model.usage.stats.UsageStatType;
import com.valsanor.bolt.model.usage.stats.queue.UsageStatsMsg;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.queue.QueueFactory;

import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * UsageStatsModule on GitHub Enterprise (GheActiveUsersCalculator): the App's installations are listed with the App
 * key, which the refused agent configuration doesn't give, so none is counted; the organisation's totals are still
 * saved (no active users).
 */
class UsageStatsJobTest {

    @Test
    void activeUsersStopAtTheAppKeyAndSaveEmptyTotals() throws Exception {
        Deployment deployment = Ghe.deployment();
        // Taken before sending; only a strict rise is checked afterwards, since other tests share
        // the deployment.
        int keyRequests = Ghe.privateKeyRequests(deployment);
        UsageStatsMsg msg = new UsageStatsMsg();
        msg.setLogContext(new LogContext().getLogContext());
        msg.setType(UsageStatType.ACTIVE_USERS.value());
        // An empty JSON object, so the message carries no parameters.
        msg.setParameters("{}");
        deployment.bean(QueueFactory.class).getQueueProducer("usagestats").sendMessage(msg);

        // Other attributes the scanning service receives are skipped; only the first body keyed
        // ghActiveUsers is awaited.
        JsonObject attribute = await("the organisation's active users", () -> deployment.scanning().getReceived("addEntityAttribute")
                .stream().filter(b -> "ghActiveUsers".equals(b.get("attributeKey").getAsString())).findFirst().orElse(null));
        // The attribute value is itself JSON text, hence this second parse.
        JsonObject stats = JsonParser.parseString(attribute.get("attributeValue").getAsString()).getAsJsonObject();
        assertEquals(0, stats.get("activeUsers").getAsInt(), stats.toString());
        assertTrue(Ghe.privateKeyRequests(deployment) > keyRequests);
    }
}
