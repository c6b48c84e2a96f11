/*
 * Drives the Note Hook handler end to end against GitLab and the scanning service. Each test seeds
 * a SAST scan and its findings, posts a commit comment whose hidden data block names a finding,
 * then sends a Note Hook whose edited body has the suppression box checked. The suppression state
 * is read back from the scanning service and the note text from GitLab by polling after the 200
 * reply. Tests run concurrently and share one helper, so each test makes its own project and fresh
 * UUIDs.
 */
package com.valsanor.bolt.jobs.gitlab;

import com.google.gson.JsonObject;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

import static com.valsanor.bolt.jobs.Deployment.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Note Hook: checking the suppression box in the program's SAST comment on a commit (note updated) suppresses the
 * finding on the scanning service and rewrites the comment on GitLab; the same box in a user's own note suppresses
 * nothing.
 */
@Execution(ExecutionMode.CONCURRENT)
class NoteJobsTest {

    /**
     * Shared by both concurrent tests; it holds no per-test state, since each test creates its own
     * project.
     */
    private static GitLab gl;

    /**
     * Runs once before any test, so both tests use the helper that GitLab.get() returns.
     */
    @BeforeAll
    static void start() throws Exception {
        gl = GitLab.get();
    }

    @Test
    void checkedSuppressionBoxInCommitCommentSuppressesTheFinding() throws Exception {
        // A project of its own keeps this commit's notes apart from the other test's notes under
        // concurrent execution.
        String project = gl.project("note", "app");
        // The second element of the returned array is used as the commit that the comment is
        // posted to and read back from.
        String sha = gl.scannable(project, "")[1];
        // Random ids keep this scan and finding apart from others held by the shared scanning
        // service.
        String scanId = UUID.randomUUID().toString();
        String appId = UUID.randomUUID().toString();
        String findingId = UUID.randomUUID().toString();
        gl.deployment.scanning().addSastScan("{\"id\":\"" + scanId + "\",\"name\":\"app\",\"status\":\"Done\",\"parentAppId\":\""
                + appId + "\",\"createdTime\":\"2026-01-05T10:00:00Z\"}");
        // The finding starts unsuppressed, so the await below can only pass once the handler has
        // changed it.
        gl.deployment.scanning().addSastFindings(scanId, "[{\"id\":\"" + findingId + "\",\"globalId\":\"g-" + findingId
                + "\",\"snapshotId\":\"s-" + findingId + "\",\"projectId\":\"" + appId + "\",\"appId\":\"" + appId
                + "\",\"type\":{\"id\":89,\"name\":\"SQL Injection\",\"cwe\":{\"id\":\"89\"}},\"severity\":\"high\","
                + "\"suppressed\":false,\"sharedStep\":{\"file\":\"App.java\",\"line\":1}}]");
        // The %s is the box mark: formatting with " " gives the unchecked "- [ ]" line and
        // formatting with "x" gives the checked "- [x]" line. The hidden data block carries the
        // finding, scan and project ids that locate the finding.
        String body = "**Finding**: SQL Injection\n<!-- SAST-SUPPRESSION-START -->\n- [%s] Suppress finding as false alarm\n"
                + "<!-- <SAST-FINDING-DATA>{\"findingId\":\"" + findingId + "\",\"scanId\":\"" + scanId
                + "\",\"projectId\":\"" + appId + "\"}</SAST-FINDING-DATA> -->\n<!-- SAST-SUPPRESSION-END -->\n"
                + "<!-- <BRANCH_NAME>main</BRANCH_NAME> -->\n<!-- <MEND-SAST></MEND-SAST> -->";
        JsonObject comment = new JsonObject();
        comment.addProperty("note", String.format(body, " "));
        // Posted with the helper's default token, so the note's author is the program.
        gl.api("POST", "/projects/" + GitLab.encoded(project) + "/repository/commits/" + sha + "/comments", comment);
        // In this fresh project, the note just posted is read back as the commit's first note to
        // get its id.
        JsonObject note = gl.gitLab.notes(project, sha).get(0);

        // The hook carries the same note id with the checked body, imitating a user ticking the
        // box; a 200 only confirms receipt, so the effects are awaited below.
        assertEquals(200, gl.send("Note Hook", gl.noteHook(project, sha, note.get("id").getAsLong(), String.format(body, "x"))));

        // has() is checked first because Gson's get returns null for an absent key, and calling
        // getAsBoolean on that null would throw inside the poll.
        await("finding suppressed", () -> gl.deployment.scanning().getSastFinding(scanId, findingId).has("suppressed")
                && gl.deployment.scanning().getSastFinding(scanId, findingId).get("suppressed").getAsBoolean());
        // The note is read back from GitLab, which shows the handler rewrote the comment after
        // suppressing.
        await("comment rewritten", () -> gl.gitLab.notes(project, sha).get(0).get("body").getAsString().contains("Finding was suppressed"));
    }

    @Test
    void checkedSuppressionBoxInAUsersOwnCommitCommentSuppressesNothing() throws Exception {
        String project = gl.project("own", "app");
        String sha = gl.scannable(project, "")[1];
        // nextId keeps the user name unique against the shared GitLab.
        String devName = "dev-" + GitLab.nextId();
        long dev = gl.gitLab.addUser(devName, "Dev", devName + "@mail.example");
        // 30 is GitLab's Developer access level, which lets the user comment on the project's
        // commits.
        gl.gitLab.addProjectMember(project, dev, 30);
        String scanId = UUID.randomUUID().toString();
        String appId = UUID.randomUUID().toString();
        // Index 0 is named in the user's note and index 1 in the program's note, so each outcome
        // can be checked on its own.
        String[] findingIds = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        gl.deployment.scanning().addSastScan("{\"id\":\"" + scanId + "\",\"name\":\"app\",\"status\":\"Done\",\"parentAppId\":\""
                + appId + "\",\"createdTime\":\"2026-01-05T10:00:00Z\"}");
        // %1$s is the finding id, used three times, and %2$s is the app id, used twice.
        String finding = "{\"id\":\"%1$s\",\"globalId\":\"g-%1$s\",\"snapshotId\":\"s-%1$s\",\"projectId\":\"%2$s\",\"appId\":\"%2$s\","
                + "\"type\":{\"id\":89,\"name\":\"SQL Injection\",\"cwe\":{\"id\":\"89\"}},\"severity\":\"high\","
                + "\"suppressed\":false,\"sharedStep\":{\"file\":\"App.java\",\"line\":1}}";
        gl.deployment.scanning().addSastFindings(scanId, "[" + String.format(finding, findingIds[0], appId) + ","
                + String.format(finding, findingIds[1], appId) + "]");
        // the same edit by the user, first in a note the user wrote, then in the program's: the handler takes the queue in order
        String[] authors = {gl.gitLab.addToken(dev), gl.token};
        for (int i = 0; i < 2; i++) {
            String body = "**Finding**: SQL Injection\n<!-- SAST-SUPPRESSION-START -->\n- [%s] Suppress finding as false alarm\n"
                    + "<!-- <SAST-FINDING-DATA>{\"findingId\":\"" + findingIds[i] + "\",\"scanId\":\"" + scanId
                    + "\",\"projectId\":\"" + appId + "\"}</SAST-FINDING-DATA> -->\n<!-- SAST-SUPPRESSION-END -->\n"
                    + "<!-- <BRANCH_NAME>main</BRANCH_NAME> -->\n<!-- <MEND-SAST></MEND-SAST> -->";
            JsonObject comment = new JsonObject();
            comment.addProperty("note", String.format(body, " "));
            gl.api(authors[i], "POST", "/projects/" + GitLab.encoded(project) + "/repository/commits/" + sha + "/comments", comment);
            // Notes are expected in posting order, so note i is the one posted in this pass.
            JsonObject hook = gl.noteHook(project, sha, gl.gitLab.notes(project, sha).get(i).get("id").getAsLong(), String.format(body, "x"));
            // The editor is always note 0's author, the user, so both hooks report the user as
            // editing and only the note's author differs.
            JsonObject editor = gl.gitLab.notes(project, sha).get(0).getAsJsonObject("author");
            // Removing state reshapes the author object before it becomes the hook's user field.
            editor.remove("state");
            hook.add("user", editor);
            assertEquals(200, gl.send("Note Hook", hook));
        }

        // Waiting on the program's note, which was sent second, means both hooks have been
        // handled, given the in-order queue.
        await("the program's finding suppressed", () -> gl.deployment.scanning().getSastFinding(scanId, findingIds[1]).has("suppressed")
                && gl.deployment.scanning().getSastFinding(scanId, findingIds[1]).get("suppressed").getAsBoolean());
        // Read without waiting: the earlier hook has already been handled by now, so false here
        // shows the user's own note suppressed nothing.
        assertFalse(gl.deployment.scanning().getSastFinding(scanId, findingIds[0]).get("suppressed").getAsBoolean());
    }
}
