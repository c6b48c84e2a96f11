/*
 * Exercises the SAST results publisher through one GitHub deployment shared by all tests. Each
 * test registers its own installation so that issues, branches and check runs do not collide. A
 * test writes repository settings with Publishing.settings, seeds finished scans and findings with
 * scan(), queues results messages with publish(), and starts the publisher module; the base-branch
 * test starts it between publishes to fix the order of handling. Outcomes are read back from
 * GitHub as check-run conclusions, issues with their state, labels and titles, and pull-request
 * review comments, mostly by await polling.
 */
package com.valsanor.bolt.jobs.publishing;

import com.google.gson.JsonObject;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.sast.results.publisher.SastResultsPublisherModule;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.start.GithubDeployment;
import com.valsanor.bolt.start.GithubDeployment.Installation;

import java.util.List;
import java.util.function.Predicate;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valsanor.bolt.jobs.publishing.Publishing.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SAST results (sastpublishresults, SastResultsPublisherModule of the github deployment): the scanning
 * service holds a finished SAST scan of a commit and puts the results message on its queue for the
 * installation's environment. On the default branch the findings at or above the repository's
 * minimum severity become issues (one per finding, or one for the repository), the issue of a
 * finding the next scan no longer has is closed, and the check run reports the new findings; on a
 * pull request's branch the new findings are commented on the pull request, once however often the
 * results are published.
 */
class SastResultsPublishingTest {

    /**
     * publish() writes messages to this queue, and the pull-request test reads it back to know
     * when they were handled.
     */
    private static final String QUEUE = "sastpublishresults";

    private static GithubDeployment deployment;

    @BeforeAll
    static void setUp() throws Exception {
        deployment = Publishing.deployment();
    }

    @Test
    void defaultBranchFindingsBecomeIssuesPerFindingOrPerRepositoryAndTheCheckRunFails() throws Exception {
        // Two repositories under one installation let the per-finding and per-repository issue
        // types be checked side by side.
        Installation inst = deployment.register("sast", RegistrationType.EXISTING_WS_ORG, "api", "web");
        // Grants SAST on the installation's org token before any results are published.
        deployment.scanning().setEntitlements(inst.orgToken(), "SAST");
        // api gets issueType "finding" (an issue per finding) and web gets "repo" (one issue for
        // the repository); the returned commit serves as api's first scanned commit.
        String firstSha = Publishing.settings(deployment, inst, "api", settings("finding"));
        // A later commit on main, scanned by apiScan.
        String apiSha = deployment.gitHub().putFile(inst.account(), "api", "main", "src/Db.java", "class Db {}\n");
        String webSha = Publishing.settings(deployment, inst, "web", settings("repo"));

        // api: the previous scan's finding gets an issue, which the next scan (finding gone) closes
        String firstScan = scan(inst, "api", "BASE", firstSha, 3600, finding("High", "Command Injection", "src/Run.java"));
        // This scan is made now, so it is newer than firstScan's hour-old scan. Weak Hash is Low,
        // below the "high" minimum, so only SQL Injection should become an issue.
        String apiScan = scan(inst, "api", "BASE", apiSha, finding("High", "SQL Injection", "src/Db.java"),
                finding("Low", "Weak Hash", "src/Hash.java"));
        // An hour-old web scan with no findings, so webScan is not web's only scan.
        scan(inst, "web", "BASE", "0".repeat(40), 3600);
        String webScan = scan(inst, "web", "BASE", webSha, finding("High", "Cross-Site Scripting", "src/View.java"),
                finding("High", "Path Traversal", "src/Files.java"));
        // firstScan is published before apiScan, so its issue exists by the time the later results
        // show the finding gone.
        publish(inst, "api", firstSha, "main", "main", null, firstScan);
        publish(inst, "api", apiSha, "main", "main", null, apiScan);
        publish(inst, "web", webSha, "main", "main", null, webScan);
        // Started only after all three messages are queued.
        Publishing.start(deployment, "SastResultsPublisherModule", SastResultsPublisherModule.class);

        // High findings meet the "high" severityThreshold with conclusion level "failure", so the
        // check run fails.
        JsonObject apiRun = Publishing.completedCheckRun(deployment, inst, "api", apiSha, ScmService.SAST_CHECK_RUN_NAME_OLD);
        assertEquals("failure", string(apiRun, "conclusion"));
        List<JsonObject> apiIssues = Publishing.issues(deployment, inst, "api");
        // Worked count: Command Injection from firstScan plus SQL Injection from apiScan gives 2
        // issues, and the Low Weak Hash gives none.
        assertEquals(2, apiIssues.size(), apiIssues.toString());
        JsonObject resolved = apiIssues.stream().filter(i -> string(i, "title").contains("Command Injection")).findFirst().orElseThrow();
        // Closed because apiScan, the next scan, no longer has Command Injection.
        assertEquals("closed", string(resolved, "state"), resolved.toString());
        JsonObject found = apiIssues.stream().filter(i -> string(i, "title").contains("SQL Injection")).findFirst().orElseThrow();
        assertEquals("open", string(found, "state"), found.toString());
        // The expected label name comes from the running ScmService bean.
        assertTrue(Publishing.labels(found).contains(deployment.bean(ScmService.class).getNewSastVulnerabilityLabelName()),
                found.toString());

        // Web's check run is awaited first, but its issue may still follow; hence the poll below,
        // whose lambda gives null while web has no issue.
        Publishing.completedCheckRun(deployment, inst, "web", webSha, ScmService.SAST_CHECK_RUN_NAME_OLD);
        List<JsonObject> webIssues = GithubDeployment.await("repository issue of web",
                () -> Publishing.issues(deployment, inst, "web").isEmpty() ? null : Publishing.issues(deployment, inst, "web"));
        // With issueType "repo", the two High findings share one issue, and its body names both.
        assertEquals(1, webIssues.size(), webIssues.toString());
        String body = string(webIssues.get(0), "body");
        assertTrue(body.contains("Cross-Site Scripting") && body.contains("Path Traversal"), body);
    }

    @Test
    void pullRequestFindingsAreCommentedOnceOnThePullRequestAndFailItsCheckRun() throws Exception {
        Installation inst = deployment.register("sastpr", RegistrationType.EXISTING_WS_ORG, "api");
        deployment.scanning().setEntitlements(inst.orgToken(), "SAST");
        String owner = inst.account();
        String mainSha = Publishing.settings(deployment, inst, "api", settings("finding"));
        // The feature branch starts from main, and the pull request below goes from it into main.
        deployment.gitHub().createBranch(owner, "api", "feature/login", "main");
        String sha = deployment.gitHub().putFile(owner, "api", "feature/login", "src/Login.java", "class Login {}\n");
        JsonObject pull = new JsonObject();
        pull.addProperty("title", "Login");
        pull.addProperty("head", "feature/login");
        pull.addProperty("base", "main");
        // Opened as the installation; the number is kept as a string to match the review comments'
        // pull_number and the message's prId.
        String prNumber = deployment.gitHubAs(inst.id(), "POST", "/repos/" + owner + "/api/pulls", pull)
                .getAsJsonObject().get("number").getAsString();

        // deepCopy is needed because scan() adds ids to the objects it receives. The copies keep
        // the same id and globalId, so main's finding is already known on the feature branch.
        JsonObject known = finding("High", "Command Injection", "src/Run.java");
        scan(inst, "api", "BASE", mainSha, 3600, known.deepCopy());
        // "FEATURE" marks the pull request branch's scan; both of its new findings are in
        // src/Login.java.
        String featureScan = scan(inst, "api", "FEATURE", sha, known.deepCopy(),
                finding("High", "SQL Injection", "src/Login.java"), finding("Low", "Weak Hash", "src/Login.java"));
        // the scan published twice (e.g. a rescan of the same commit): the comments are not repeated
        publish(inst, "api", sha, "feature/login", "main", prNumber, featureScan);
        publish(inst, "api", sha, "feature/login", "main", prNumber, featureScan);
        Publishing.start(deployment, "SastResultsPublisherModule", SastResultsPublisherModule.class);

        // Fails on the High SQL Injection.
        JsonObject run = Publishing.completedCheckRun(deployment, inst, "api", sha, ScmService.SAST_CHECK_RUN_NAME_OLD);
        assertEquals("failure", string(run, "conclusion"));
        // Waiting until no queued message names featureScan ensures the second publish was handled
        // before comments are counted; otherwise a repeated comment could go unseen.
        GithubDeployment.await("both results messages handled", () -> deployment.scanning().getQueueMessages(QUEUE).stream()
                .noneMatch(message -> message.contains(featureScan)));
        List<JsonObject> comments = deployment.gitHub().reviewComments(owner, "api");
        // One comment per new finding; the known Command Injection in src/Run.java gets none, and
        // the repeated publish adds none.
        assertEquals(2, comments.size(), comments.toString());
        assertTrue(comments.stream().allMatch(comment -> prNumber.equals(string(comment, "pull_number"))
                && "src/Login.java".equals(string(comment, "path"))), comments.toString());
        assertTrue(comments.stream().anyMatch(comment -> string(comment, "body").contains("SQL Injection")), comments.toString());
        // The message carries a prId, so these results take the pull request path and make no
        // issues.
        assertTrue(Publishing.issues(deployment, inst, "api").isEmpty(), "no issues for a pull request's branch");
    }

    @Test
    void findingGoneFromOneBaseBranchDropsOnlyThatBranchFromItsIssueTitle() throws Exception {
        Installation inst = deployment.register("sastbase", RegistrationType.EXISTING_WS_ORG, "api");
        deployment.scanning().setEntitlements(inst.orgToken(), "SAST");
        String owner = inst.account();
        String mainSha = Publishing.settings(deployment, inst, "api", settings("finding"));
        deployment.gitHub().createBranch(owner, "api", "dev", "main");
        String devSha = deployment.gitHub().putFile(owner, "api", "dev", "src/Dev.java", "class Dev {}\n");
        JsonObject known = finding("High", "SQL Injection", "src/main.py");

        // the finding's issue names main, then main and dev; the next scan of main no longer has it
        publish(inst, "api", mainSha, "main", "main", null, scan(inst, "api", "BASE", mainSha, 3600, known.deepCopy()));
        // Started now so that main's issue exists before dev's results arrive, which fixes the
        // order in which the title changes.
        Publishing.start(deployment, "SastResultsPublisherModule", SastResultsPublisherModule.class);
        // The lambda returns null until an issue exists; its non-null value is unused.
        GithubDeployment.await("issue on main", () -> Publishing.issues(deployment, inst, "api").isEmpty() ? null : true);
        // 1800 seconds old: newer than main's first scan and older than the main scan below.
        publish(inst, "api", devSha, "dev", "dev", null, scan(inst, "api", "BASE", devSha, 1800, known.deepCopy()));
        // The full title naming both branches is kept so the poll below can see it change.
        String both = GithubDeployment.await("issue on main and dev", () -> title(inst, t -> t.contains("dev")));
        String sha = deployment.gitHub().putFile(owner, "api", "main", "src/Other.java", "class Other {}\n");
        // A scan with no findings: the finding is gone from main.
        publish(inst, "api", sha, "main", "main", null, scan(inst, "api", "BASE", sha));

        String title = GithubDeployment.await("main removed from the issue", () -> title(inst, t -> !t.equals(both)));
        // Only dev remains in brackets after main is dropped.
        assertTrue(title.endsWith(" in main.py:7 [dev]"), title);
        // Still open, since dev still has the finding.
        assertEquals("open", string(Publishing.issues(deployment, inst, "api").get(0), "state"));
    }

    @Test
    void flaggedFindingWithoutARemediationMakesNoRemediationPreviewBranch() throws Exception {
        Installation inst = deployment.register("sastrem", RegistrationType.EXISTING_WS_ORG, "api");
        deployment.scanning().setEntitlements(inst.orgToken(), "SAST");
        // The replace hits the one "\"enableScan\": true" in the settings text and adds
        // enableRemediation beside it.
        String sha = Publishing.settings(deployment, inst, "api",
                settings("repo").replace("\"enableScan\": true", "\"enableScan\": true, \"enableRemediation\": true"));
        JsonObject flagged = finding("High", "SQL Injection", "src/Db.java");
        // Overrides finding()'s default of false.
        flagged.addProperty("hasRemediation", true);
        // the scanning service holds no remediation of the finding
        publish(inst, "api", sha, "main", "main", null, scan(inst, "api", "BASE", sha, flagged));
        Publishing.start(deployment, "SastResultsPublisherModule", SastResultsPublisherModule.class);

        // A completed check run shows the results were handled, so the missing branch is not just
        // a timing effect.
        Publishing.completedCheckRun(deployment, inst, "api", sha, ScmService.SAST_CHECK_RUN_NAME_OLD);
        assertNull(deployment.gitHub().branchSha(inst.account(), "api", "mend/remediation-preview"));
    }

    /**
     * Returns the title only when api has exactly one issue and wanted accepts its title;
     * otherwise returns null, which the callers' await keeps polling on.
     */
    private static String title(Installation inst, Predicate<String> wanted) {
        List<JsonObject> issues = Publishing.issues(deployment, inst, "api");
        return issues.size() == 1 && wanted.test(string(issues.get(0), "title")) ? string(issues.get(0), "title") : null;
    }

    /**
     * Every test shares these settings except issueType: SAST on, pull requests scanned, High
     * findings fail the check run, and issues start at "high".
     */
    private static String settings(String issueType) {
        return """
                {
                  "scanSettings": {"enableSAST": true},
                  "scanSettingsSAST": {"enableScan": true, "scanPullRequests": true},
                  "checkRunSettingsSAST": {"checkRunConclusionLevel": "failure", "severityThreshold": "high"},
                  "issueSettingsSAST": {"minSeverityLevel": "high", "issueType": "%s"}
                }""".formatted(issueType);
    }

    /** A finished scan of the commit (made now), with its findings; returns the scan id. */
    private static String scan(Installation inst, String repo, String branchType, String sha, JsonObject... findings) {
        return scan(inst, repo, branchType, sha, 0, findings);
    }

    /** A finished scan of the commit made the given number of seconds ago, with its findings; returns the scan id. */
    private static String scan(Installation inst, String repo, String branchType, String sha, int ageSeconds,
                               JsonObject... findings) {
        // A random id makes every call a new scan, even for the same commit.
        String scanId = UUID.randomUUID().toString();
        // The same app id for every scan of a repository, e.g. account "o" with repo "api" gives
        // "app-o-api".
        String appId = "app-" + inst.account() + "-" + repo;
        // Counts an exact, case-sensitive "High": apiScan's High and Low findings give
        // findingsCount 2 and a high count of 1.
        long high = java.util.Arrays.stream(findings).filter(f -> "High".equals(string(f, "severity"))).count();
        // createdTime is now minus ageSeconds, which is how tests order scans of the same
        // repository.
        deployment.scanning().addSastScan("""
                {"id": "%s", "name": "%s", "status": "Finished", "message": "done", "parentAppId": "%s",
                 "createdTime": "%s", "languages": ["Java"],
                 "stats": {"findingsCount": %d, "highSeverityFindingsCount": %d, "testedFiles": 12},
                 "scm": {"branch": {"type": "%s"}, "commit": "%s"}}""".formatted(scanId, repo, appId,
                java.time.Instant.now().minusSeconds(ageSeconds), findings.length, high, branchType, sha));
        StringBuilder array = new StringBuilder("[");
        for (JsonObject finding : findings) {
            // This mutates the caller's objects, so a finding used in two scans must be passed as
            // copies.
            finding.addProperty("scanId", scanId);
            finding.addProperty("projectId", appId);
            finding.addProperty("appId", appId);
            // A comma is added only once something follows "["; with no findings the array is
            // "[]".
            array.append(array.length() > 1 ? "," : "").append(finding);
        }
        deployment.scanning().addSastFindings(scanId, array.append("]").toString());
        return scanId;
    }

    private static JsonObject finding(String severity, String type, String file) {
        String id = UUID.randomUUID().toString();
        return Publishing.json("""
                {"id": "%s", "globalId": "g-%s", "snapshotId": "%s", "severity": "%s", "rating": 8.0,
                 "createdTime": "%s", "hasRemediation": false, "suppressed": false,
                 "type": {"id": "%s", "sarif": "%s", "name": "%s", "language": "Java", "engineId": "java", "severity": "%s",
                          "cwe": {"id": "CWE-89", "url": "https://cwe.example/89"}},
                 "sharedStep": {"line": 7, "startLine": 7, "endLine": 7, "file": "%s", "snippet": "call();"},
                 "dataFlows": []}""".formatted(id, id, UUID.randomUUID(), severity, java.time.Instant.now(),
                type.replace(' ', '-'), type.replace(" ", ""), type, severity, file));
    }

    /**
     * prId is left out when null, as for default-branch results; the message goes on the
     * installation environment's queue.
     */
    private static void publish(Installation inst, String repo, String sha, String branch, String baseBranch, String prId,
                                String scanId) {
        JsonObject msg = new JsonObject();
        msg.addProperty("sastResultsUrl", "https://results.example/" + scanId);
        msg.addProperty("sastScanId", scanId);
        msg.addProperty("ownerName", inst.account());
        msg.addProperty("repoName", repo);
        msg.addProperty("commitId", sha);
        msg.addProperty("branchName", branch);
        msg.addProperty("baseBranch", baseBranch);
        if (prId != null) {
            msg.addProperty("prId", prId);
        }
        msg.addProperty("scmInstallationId", inst.id());
        msg.addProperty("orgToken", inst.orgToken());
        msg.add("extraProperties", new JsonObject());
        deployment.scanning().putQueueMessage(inst.envId(), QUEUE, msg.toString());
    }
}
