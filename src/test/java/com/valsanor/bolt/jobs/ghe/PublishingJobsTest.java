/*
 * Drives each publishing queue of the shared deployment end to end. A test seeds a fresh
 * repository on the fake GitHub and builds one message aimed at it. It records the private-key
 * request count and enqueues the message, through either the deployment's QueueFactory bean or the
 * scanning service's queue endpoint. It then waits for that message on the matching dead queue.
 * The assertions check the dead-letter reason, a rise in key requests and the GitHub requests
 * logged under the repository owner's path. The deployment and org are static and set once, and
 * the tests run concurrently, so every read of a shared log is filtered by the owner, which embeds
 * a fresh id.
 */
package com.valsanor.bolt.jobs.ghe;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsanor.bolt.checkrun.timeout.CheckRunCreatedMsg;
import com.valsanor.bolt.jobs.Deployment;
import com.valsanor.bolt.jobs.Deployment.OnPremisesOrg;
import com.valsanor.bolt.model.scan.results.queue.B4GScanInitiatedMsg;
import com.valsanor.bolt.model.scan.results.queue.PublishIssuesMsgType;
import com.valsanor.common.queue.QueueFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The publishing modules of the GitHub Enterprise deployment on its queue factory (WssQueueFactoryImpl: the
 * scanning service's queues of the activation key's organisation): one message each reaches its module, which asks
 * for the App private key (refused with the agent configuration) and goes on without an installation token as far
 * as its code does; the message then ends on its dead queue with the reason the module gave.
 */
@Execution(ExecutionMode.CONCURRENT)
class PublishingJobsTest {

    /**
     * Shared by every concurrently running test; start sets it once before any test runs, so no
     * test may replace it.
     */
    private static Deployment deployment;
    /**
     * Obtained from the deployment with an empty map; its org token goes into every message and
     * queue put below.
     */
    private static OnPremisesOrg org;

    @BeforeAll
    static void start() throws Exception {
        deployment = Ghe.deployment();
        org = deployment.behindTheCheck(Map.of());
    }

    /**
     * b4gpublishresults (op IssuesPublisherModule): the scan request is FINISHED, the issues are not published for
     * want of a token, and the check run is updated as failed, which GitHub refuses.
     */
    @Test
    void scaResultsStopAtTheInstallationTokenAndFailTheCheckRun() throws Exception {
        // The prefix plus a fresh id gives an owner such as "sca-12", which keeps this test's dead
        // letter and GitHub requests apart from those of the other concurrent tests.
        Repo repo = repo("sca");
        // The request must already be FINISHED before the message is sent; the later
        // getRequestState check matches this same token.
        String requestToken = finishedScanRequest(repo.owner());
        B4GScanInitiatedMsg msg = new B4GScanInitiatedMsg();
        msg.setType(PublishIssuesMsgType.SCAN_INITIATE);
        msg.setRequestToken(requestToken);
        // The user org token and the org token are both the org's one token.
        msg.setUserOrgToken(org.orgToken());
        msg.setOrgToken(org.orgToken());
        msg.setOrgName(repo.owner());
        // Tokens derive from the repository id and names from the owner, so id 12 with owner
        // "sca-12" gives "product-12", "project-12", "GHE_sca-12" and "sca-12/api".
        msg.setProductToken("product-" + repo.id());
        msg.setProductName("GHE_" + repo.owner());
        msg.setProjectToken("project-" + repo.id());
        msg.setProjectName(repo.owner() + "/api");
        msg.getExtraProperties().setOwner(repo.owner());
        msg.getExtraProperties().setRepository("api");
        // The check run and commit are the ones seeded by repo, so the check-run read asserted
        // below names this exact id.
        msg.getExtraProperties().setCheckRunId(repo.checkRunId());
        msg.getExtraProperties().setCommitId(repo.sha());
        // The installation id is the repository id as text, matching the installation that repo
        // registers under the same id.
        msg.getExtraProperties().setScmInstallationId(Long.toString(repo.id()));
        msg.getExtraProperties().setBranchName("main");
        // Taken before sending; the check after sending only demands a strict rise, because
        // concurrent tests also ask for the key.
        int keyRequests = Ghe.privateKeyRequests(deployment);
        // Sent as a typed message through the bean's producer, while the JSON-payload tests put
        // raw text through the scanning service's queue.
        deployment.bean(QueueFactory.class).getQueueProducer("b4gpublishresults").sendMessage(msg);

        // Blocks until the dead queue holds a message containing this owner; the returned text is
        // the dead letter with the module's reason.
        String failed = deadLetter("b4gpublishresults", repo.owner());
        assertTrue(failed.contains("SCM Access token is not valid - skipping issue creation"), failed);
        // Shows that the module asked the scanning service for the state of this test's own scan
        // request.
        assertTrue(deployment.scanning().getReceived("getRequestState").stream()
                .anyMatch(call -> requestToken.equals(call.get("requestToken").getAsString())));
        assertTrue(Ghe.privateKeyRequests(deployment) > keyRequests);
        // to fail the check run the module reads it first, which GitHub refuses without a token
        assertTrue(gitHubRequests(repo.owner()).contains("GET /repos/" + repo.owner() + "/api/check-runs/" + repo.checkRunId()),
                gitHubRequests(repo.owner()).toString());
        // The status is still the in-progress one that repo seeded, since the failing update never
        // reached GitHub.
        assertEquals("in_progress", checkRunStatus(repo));
    }

    /** checkruntimeout (CheckRunTimeoutModule): without a token the check run cannot be read; the message fails. */
    @Test
    void aCheckRunTimeoutStopsAtTheInstallationToken() throws Exception {
        Repo repo = repo("timeout");
        CheckRunCreatedMsg msg = new CheckRunCreatedMsg();
        msg.setOrgName(repo.owner());
        msg.setOwner(repo.owner());
        msg.setRepoName("api");
        msg.setCheckRunId(repo.checkRunId());
        msg.setCommitId(repo.sha());
        msg.setInstallationId(Long.toString(repo.id()));
        msg.setAppId(Long.toString(Ghe.APP_ID));
        // The secret name is the deployment's own configured github.private.key value.
        msg.setSecretName(deployment.config().getString("github.private.key"));
        msg.setBranchName("main");
        msg.setExistingUser(true);
        int keyRequests = Ghe.privateKeyRequests(deployment);
        // Snapshot of this owner's requests, including those from seeding; equality after sending
        // shows that the module made no GitHub call.
        List<String> seeded = gitHubRequests(repo.owner());
        deployment.bean(QueueFactory.class).getQueueProducer("checkruntimeout").sendMessage(msg);

        String failed = deadLetter("checkruntimeout", repo.owner());
        assertTrue(failed.contains("Failed to handle check run timeout"), failed);
        assertTrue(Ghe.privateKeyRequests(deployment) > keyRequests);
        assertEquals(seeded, gitHubRequests(repo.owner()), "GitHub was not called");
    }

    /** scm-scanner-failure (CheckRunFailModule): the failed scan's check run is not found without a token. */
    @Test
    void aScannerFailureStopsAtTheInstallationToken() throws Exception {
        Repo repo = repo("scanfail");
        // One status entry describing a cloning failure; the module is expected to stop at the
        // token before this content matters.
        JsonObject status = new JsonObject();
        status.addProperty("errorType", "CLONING");
        status.addProperty("exitCode", 128);
        status.addProperty("message", "fatal: could not read from remote repository");
        JsonArray statuses = new JsonArray();
        statuses.add(status);
        JsonObject msg = new JsonObject();
        msg.addProperty("ownerName", repo.owner());
        msg.addProperty("repoName", "api");
        msg.addProperty("commitId", repo.sha());
        msg.addProperty("branchName", "main");
        msg.addProperty("scmInstallationId", Long.toString(repo.id()));
        msg.addProperty("scanType", "SCA");
        msg.add("status", statuses);
        msg.add("extraData", new JsonObject());
        int keyRequests = Ghe.privateKeyRequests(deployment);
        List<String> seeded = gitHubRequests(repo.owner());
        // The JSON text goes through the scanning service's queue for the org token rather than
        // the bean producer.
        deployment.scanning().putQueueMessage(org.orgToken(), "scm-scanner-failure", msg.toString());

        String failed = deadLetter("scm-scanner-failure", repo.owner());
        assertTrue(failed.contains("Failed to get scm access token"), failed);
        assertTrue(Ghe.privateKeyRequests(deployment) > keyRequests);
        assertEquals(seeded, gitHubRequests(repo.owner()), "GitHub was not called");
    }

    /**
     * sastpublishresults (SastResultsPublisherModule): the finished SAST scan and its findings are read through
     * API 2.0; the commit they are published to is then looked up on GitHub, which refuses it without a token, and
     * the message fails.
     */
    @Test
    void sastResultsStopAtTheInstallationToken() throws Exception {
        // The scan id and app id derive from the repository, so the seeded scan, its findings and
        // the message all refer to one another.
        Repo repo = repo("sast");
        String scanId = "scan-" + repo.id();
        String appId = "app-" + repo.owner();
        // The scan's scm commit is the repository sha, which is the commit the module later looks
        // up on GitHub; parentAppId matches the findings' appId.
        deployment.scanning().addSastScan("""
                {"id": "%s", "name": "api", "status": "Finished", "message": "done", "parentAppId": "%s",
                 "createdTime": "%s", "languages": ["Java"],
                 "stats": {"findingsCount": 1, "highSeverityFindingsCount": 1, "testedFiles": 12},
                 "scm": {"branch": {"type": "default"}, "commit": "%s"}}""".formatted(scanId, appId, Instant.now(), repo.sha()));
        // The format arguments fill the placeholders in order: the scan id three times, the
        // creation time, then the app id twice.
        deployment.scanning().addSastFindings(scanId, """
                [{"id": "f-%s", "globalId": "g-%s", "snapshotId": "s-%s", "severity": "High", "rating": 8.0,
                  "createdTime": "%s", "hasRemediation": false, "suppressed": false, "projectId": "%s", "appId": "%s",
                  "type": {"id": "SQL-Injection", "sarif": "SQLInjection", "name": "SQL Injection", "language": "Java",
                           "engineId": "java", "severity": "High", "cwe": {"id": "CWE-89", "url": "https://cwe.example/89"}},
                  "sharedStep": {"line": 7, "startLine": 7, "endLine": 7, "file": "src/Db.java", "snippet": "call();"},
                  "dataFlows": []}]""".formatted(scanId, scanId, scanId, Instant.now(), appId, appId));
        JsonObject msg = new JsonObject();
        msg.addProperty("sastResultsUrl", "https://results.example/" + scanId);
        msg.addProperty("sastScanId", scanId);
        msg.addProperty("ownerName", repo.owner());
        msg.addProperty("repoName", "api");
        msg.addProperty("commitId", repo.sha());
        msg.addProperty("branchName", "main");
        msg.addProperty("baseBranch", "main");
        msg.addProperty("scmInstallationId", Long.toString(repo.id()));
        // The org token is carried in the payload as well as being the queue's org.
        msg.addProperty("orgToken", org.orgToken());
        msg.add("extraProperties", new JsonObject());
        int keyRequests = Ghe.privateKeyRequests(deployment);
        deployment.scanning().putQueueMessage(org.orgToken(), "sastpublishresults", msg.toString());

        String failed = deadLetter("sastpublishresults", repo.owner());
        // Only checks that the dead letter carries a failReason entry, not its wording.
        assertTrue(failed.contains("failReason"), failed);
        assertTrue(Ghe.privateKeyRequests(deployment) > keyRequests);
        // Shows that the module got as far as the commit lookup, which is where the missing token
        // stops it.
        assertTrue(gitHubRequests(repo.owner()).contains("GET /repos/" + repo.owner() + "/api/commits/" + repo.sha()),
                gitHubRequests(repo.owner()).toString());
    }

    /**
     * sastpublishupdate (SastUpdatePublisherModule): without a token the repository's settings cannot be read, so
     * the default (no issue per finding) holds; nothing is posted and the message ends unhandled.
     */
    @Test
    void aSastUpdateStopsAtTheInstallationToken() throws Exception {
        Repo repo = repo("sastupd");
        JsonObject msg = new JsonObject();
        msg.addProperty("ownerName", repo.owner());
        msg.addProperty("repoName", "api");
        msg.addProperty("type", "comment");
        msg.addProperty("issueId", "1");
        msg.addProperty("comment", "Is this reachable from the login form?");
        msg.addProperty("author", "dana@mail.example");
        msg.addProperty("scmInstallationId", Long.toString(repo.id()));
        msg.addProperty("orgToken", org.orgToken());
        int keyRequests = Ghe.privateKeyRequests(deployment);
        deployment.scanning().putQueueMessage(org.orgToken(), "sastpublishupdate", msg.toString());

        // Only the arrival on the dead queue is awaited; the reason is not checked here.
        deadLetter("sastpublishupdate", repo.owner());
        assertTrue(Ghe.privateKeyRequests(deployment) > keyRequests);
        List<String> calls = gitHubRequests(repo.owner());
        // This contents read of the repository's .lorlerix file is the settings lookup that fails
        // without a token.
        assertTrue(calls.contains("GET /repos/" + repo.owner() + "/api/contents/.lorlerix"), calls.toString());
        // No request path contains /issues, so no issue or comment was posted for the finding.
        assertTrue(calls.stream().noneMatch(call -> call.contains("/issues")), calls.toString());
    }

    // ---------------------------------------------------------------- seeding and reading

    /** A repository of an installation of the App, with a commit and an in-progress check run on it. */
    private record Repo(long id, String owner, String sha, String checkRunId) {
    }

    /**
     * The sha returned by putFile is the commit the check run is created on, so the file must be
     * put before the check run exists.
     */
    private static Repo repo(String prefix) throws Exception {
        // Every call takes a new id, which also serves as the installation id and as part of the
        // owner name.
        long id = Ghe.nextId();
        String owner = prefix + "-" + id;
        Ghe.gitHub().addRepository(owner, "api", "main");
        String sha = Ghe.gitHub().putFile(owner, "api", "main", "pom.xml", "<project><artifactId>" + owner + "</artifactId></project>");
        // The installation is an Organization account under the same id that the messages send as
        // their installation id.
        Ghe.gitHub().addInstallation(id, owner, "Organization", "api");
        String checkRunId = Ghe.inProgressCheckRun(id, owner, "api", sha);
        return new Repo(id, owner, sha, checkRunId);
    }

    /** A scan request of the organisation that the scanning service has FINISHED; returns its token. */
    private static String finishedScanRequest(String owner) throws Exception {
        // Registers a source-control scan request through the public /v1.1 API with the org's
        // admin key, then forces its state so the module sees it as finished.
        JsonObject body = new JsonObject();
        body.addProperty("requestType", "sourceControlScanRequest");
        body.addProperty("userKey", org.adminKey());
        body.addProperty("orgToken", org.orgToken());
        // The environment identifier is set to the org token too.
        body.addProperty("environmentIdentifier", org.orgToken());
        body.addProperty("projectName", owner + "/api");
        String token = Deployment.wsApi("/v1.1", body).get("requestToken").getAsString();
        deployment.scanning().setScanRequestState(token, "FINISHED");
        return token;
    }

    /** Waits for the message naming the owner on the queue's dead queue; returns it. */
    private static String deadLetter(String queue, String owner) {
        // The supplier returns null while no dead message contains the owner, and the first match
        // otherwise; the queue's dead queue is its name plus "-dead-queue".
        return await("the message on " + queue + "-dead-queue", () -> deployment.scanning().getQueueMessages(queue + "-dead-queue")
                .stream().filter(m -> m.contains(owner)).findFirst().orElse(null));
    }

    /**
     * Returns the status of the run whose id matches the repository's check run, or null when
     * GitHub holds no such run.
     */
    private static String checkRunStatus(Repo repo) {
        return Ghe.gitHub().checkRuns(repo.owner(), "api").stream()
                .filter(run -> repo.checkRunId().equals(run.get("id").getAsString()))
                .map(run -> run.get("status").getAsString()).findFirst().orElse(null);
    }

    private static List<String> gitHubRequests(String owner) {
        // The owner is matched between slashes, so "/sca-1/" does not pick up requests for
        // "sca-12".
        return Ghe.gitHub().requests().stream().filter(r -> r.contains("/" + owner + "/")).toList();
    }
}
