package com.valsanor.bolt.jobs.bitbucket;

import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.model.scheduler.JobType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * BbRemediateJob: the scheduler (the job of config/bitbucket/scheduled-jobs.json) and GET /remediate/scheduledJob on
 * the intake put the job on the scheduled-job queue; its handler reads the repositories the plugin integrates (plugin
 * repositories servlet: projects, then each project's repositories, which come without links) and forwards a scan of
 * each to the remediate server.
 */
class RemediateJobTest {

    private static Deployment deployment;

    @BeforeAll
    static void start() throws Exception {
        deployment = Bitbucket.deployment();
    }

    @Test
    void scheduledJobForwardsEachIntegratedRepository() throws Exception {
        String project = Bitbucket.project("rem", "alpha", "beta", "gamma");
        Bitbucket.integrate(project, "alpha", "beta");

        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(Deployment.INTAKE_URL + "/remediate/scheduledJob?timestamp=" + System.currentTimeMillis()
                        + "&jobType=BbRemediateJob")).GET().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());

        for (String repo : new String[] {"alpha", "beta"}) {
            await("scan of " + repo + " forwarded", () -> deployment.remediate().webhooks().stream()
                    .anyMatch(w -> w.body().contains("\"" + project + "/" + repo + "\"")));
        }
        assertEquals(0, deployment.remediate().webhooks().stream()
                .filter(w -> w.body().contains("\"" + project + "/gamma\"")).count());
    }

    @Test
    void schedulerRunsTheJobOfScheduledJobsJson() throws Exception {
        String project = Bitbucket.project("sched", "alpha");
        Bitbucket.integrate(project, "alpha");

        deployment.runScheduledJob(JobType.BB_REMEDIATE_JOB);

        await("scan of alpha forwarded", () -> deployment.remediate().webhooks().stream()
                .anyMatch(w -> w.body().contains("\"" + project + "/alpha\"")));
    }
}
