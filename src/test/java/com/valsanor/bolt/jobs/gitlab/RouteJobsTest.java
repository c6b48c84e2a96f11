/*
 * Checks the scheduled remediate job and three intake routes against the shared fixture. Both
 * remediate tests end in forwarded, which waits at the remediate server for a webhook whose body
 * carries the project's numeric id and whose headers carry ws-scan-repository. The scheduled-job
 * test reaches the producer's private job list by reflection and runs the job at once instead of
 * waiting for its time. The other tests call routes over HTTP and check the answers, and for the
 * manual scan also the requests GitLab received.
 */
package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.scheduler.producer.ScheduleProducerModule;
import com.valsanor.bolt.scheduler.producer.ScheduledJob;
import com.valsanor.standin.remediate.RemediateStandIn.Webhook;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.jobs.Deployment.INTAKE_URL;
import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The GitLab remediate job and the intake's REST routes: the GlsRemediateJob of scheduled-jobs.json (due daily at
 * 03:00; run by the producer, handled by the consumer) and GET /remediate/scheduledJob forward each project of the
 * service user to the remediate server; GET /remediate/getRepoSettings answers an onboarded project's settings and
 * nothing for a project without them; POST /api/manual-scan refuses a request without the controller secret and
 * looks the project up with it.
 */
@Execution(ExecutionMode.CONCURRENT)
class RouteJobsTest {

    /**
     * One client is shared by the class for the manual scan POSTs; the GET calls go through
     * GitLab.httpGet.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static GitLab gl;

    @BeforeAll
    static void start() throws Exception {
        gl = GitLab.get();
    }

    /**
     * The id is matched with its quotes, so a project id that is a prefix of another, such as 12
     * inside 123, does not match. The header check keeps out webhooks of other kinds.
     */
    private static Webhook forwarded(String project) {
        String id = Long.toString(gl.gitLab.projectId(project));
        return await("scan-repository webhook of " + project, () -> gl.deployment.remediate().webhooks().stream()
                .filter(w -> w.body().contains("\"" + id + "\"") && w.headers().toString().contains("ws-scan-repository"))
                .findFirst().orElse(null));
    }

    @Test
    void scheduledRemediateJobForwardsEachProjectToTheRemediateServer() throws Exception {
        String project = gl.project("sched", "app");
        // The producer is fetched by bean name from the deployment, so the test works on the
        // instance that holds the schedule.
        ScheduleProducerModule producer = gl.deployment.bean("ScheduleProducerModule", ScheduleProducerModule.class);
        // jobs, jobType and nextDateToRun are private and read by reflection, so renaming any of
        // them makes getDeclaredField throw here.
        Field jobsField = ScheduleProducerModule.class.getDeclaredField("jobs");
        jobsField.setAccessible(true);
        Field type = ScheduledJob.class.getDeclaredField("jobType");
        type.setAccessible(true);
        Field next = ScheduledJob.class.getDeclaredField("nextDateToRun");
        next.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<ScheduledJob> jobs = (List<ScheduledJob>) jobsField.get(producer);
        // The lambda cannot throw the checked IllegalAccessException, so it is wrapped. The first
        // GLS_REMEDIATE_JOB is taken, and an AssertionError is raised if none is configured.
        ScheduledJob job = jobs.stream().filter(j -> {
            try {
                return type.get(j) == JobType.GLS_REMEDIATE_JOB;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }).findFirst().orElseThrow(() -> new AssertionError("no GlsRemediateJob in scheduled-jobs.json"));
        // Only the hour of the next run is checked, so any day at hour 3 passes.
        assertEquals(3, ((LocalDateTime) next.get(job)).getHour());

        // Calling runJob directly skips the wait for the next run time, and the test then only
        // watches for the job's effect.
        job.runJob();

        Webhook webhook = forwarded(project);
        // Besides the project id, the forwarded body must also name the repository app.
        assertTrue(webhook.body().contains("app"), webhook.body());
    }

    @Test
    void scheduledJobRouteForwardsEachProjectToTheRemediateServer() throws Exception {
        String project = gl.project("route", "app");

        // The route is sent the current time in milliseconds and jobType=remediate; after its 200
        // the forwarded webhook is awaited.
        assertEquals(200, GitLab.httpGet(INTAKE_URL + "/remediate/scheduledJob?timestamp=" + System.currentTimeMillis()
                + "&jobType=remediate").statusCode());

        forwarded(project);
    }

    @Test
    void repoSettingsRouteAnswersTheSettingsOfAnOnboardedProjectOnly() throws Exception {
        String project = gl.project("settings", "app");
        // The extra fragment turns license violations on, and the settings answer must show that
        // flag.
        gl.scannable(project, ",\"enableLicenseViolations\":true");
        String bare = gl.project("settings", "bare");
        // bare gets only a pom.xml and no settings file, so it is the project the route must
        // answer {} for.
        gl.gitLab.putFile(bare, "main", "pom.xml", "<project/>");

        HttpResponse<String> response = GitLab.httpGet(INTAKE_URL + "/remediate/getRepoSettings?owner=" + GitLab.group(project) + "&repository=app");
        HttpResponse<String> none = GitLab.httpGet(INTAKE_URL + "/remediate/getRepoSettings?owner=" + GitLab.group(bare) + "&repository=bare");

        assertEquals(200, response.statusCode());
        JsonObject settings = JsonParser.parseString(response.body()).getAsJsonObject();
        assertTrue(settings.getAsJsonObject("scanSettings").get("enableLicenseViolations").getAsBoolean(), response.body());
        assertEquals("{}", none.body());
    }

    @Test
    void manualScanRouteRefusesARequestWithoutTheSecretAndLooksTheProjectUpWithIt() throws Exception {
        String project = gl.project("manualapi", "app");
        gl.scannable(project, "");
        String body = "{\"fullName\":\"" + project + "\",\"branchName\":\"main\"}";
        // Prefix of the logged GitLab request that looks this project up. Its absence after the
        // refused call and its presence after the accepted one are what the test measures.
        String lookup = "GET /projects/" + GitLab.encoded(project);

        HttpResponse<String> refused = HTTP.send(HttpRequest.newBuilder(URI.create(INTAKE_URL + "/api/manual-scan"))
                .header("Content-Type", "application/json").header("Authorization", "wrong")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, refused.statusCode(), refused.body());
        // Checked straight after the 401: the refused request must not have reached GitLab at all.
        assertTrue(gl.gitLab.requests().stream().noneMatch(r -> r.startsWith(lookup)));

        // The answer to the accepted call is not checked; only the lookup that follows is.
        HTTP.send(HttpRequest.newBuilder(URI.create(INTAKE_URL + "/api/manual-scan"))
                .header("Content-Type", "application/json").header("Authorization", GitLab.CONTROLLER_SECRET)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // on premises the single manual scan hands no SCM token on (see README): it stops at this lookup
        assertTrue(gl.gitLab.requests().stream().anyMatch(r -> r.startsWith(lookup)));
    }
}
