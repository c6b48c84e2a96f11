package com.valsanor.bolt.start;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobConsumerModule;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueFactory;

import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scheduled-job consumer: a GhRemediateJob message on the scheduled-job queue (Azurite) reaches
 * the GitHub remediate handler, which forwards a scan of every repository of the registered
 * installations to the Remediate stand-in; a job type this deployment has no handler for fails.
 */
class ScheduledJobConsumerModuleTest {

    @Test
    void dispatchesGhRemediateJobToItsHandler() throws Exception {
        GithubDeployment deployment = GithubDeployment.get();
        BoltDataService dataService = deployment.bean(BoltDataService.class);
        String installationId = "5" + System.nanoTime() % 1_000_000_000L;
        String repo = "svc-" + installationId;
        GitHubAppInstallationProperties installation = new GitHubAppInstallationProperties();
        installation.setGhInstallationId(installationId);
        installation.setGitHubAppId(GithubDeployment.APP_ID);
        installation.setSecretName(GithubDeployment.PRIVATE_KEY_SECRET);
        installation.setRegistrationStatus(RegistrationStatus.SUCCESS);
        installation.setRegistrationType(RegistrationType.EXISTING_WS_ORG);
        installation.setCreatedDate(new Date());
        dataService.add(installation);
        deployment.gitHub().addRepository("acme", repo, "main");
        deployment.gitHub().addInstallation(Long.parseLong(installationId), "acme", "Organization", repo);

        ScheduledJobConsumerModule module = deployment.bean("ScheduledJobConsumerModule", ScheduledJobConsumerModule.class);
        module.init();
        module.start();
        try {
            ScheduledJobMsg msg = new ScheduledJobMsg();
            msg.setLogContext(new LogContext().getLogContext());
            msg.setJobType(JobType.GH_REMEDIATE_JOB);
            deployment.bean(QueueFactory.class).getQueueProducer(GithubDeployment.SCHEDULED_JOB_QUEUE).sendMessage(msg);

            boolean forwarded = false;
            for (int i = 0; i < 180 && !forwarded; i++) {
                forwarded = deployment.remediate().webhooks().stream().anyMatch(w -> w.body().contains(repo));
                if (!forwarded) {
                    Thread.sleep(500);
                }
            }
            assertTrue(forwarded, "no scan of " + repo + " reached the Remediate stand-in");
        } finally {
            module.stop();
        }
    }

    @Test
    void jobTypeWithoutHandlerFails() throws Exception {
        ScheduledJobConsumerModule module = GithubDeployment.get().bean("ScheduledJobConsumerModule", ScheduledJobConsumerModule.class);
        module.init();
        ScheduledJobMsg msg = new ScheduledJobMsg();
        msg.setJobType(JobType.AZDO_REMOVE_PAT);

        assertEquals(HandleMessageResults.FAILED, module.handleMessage(msg));
    }
}
