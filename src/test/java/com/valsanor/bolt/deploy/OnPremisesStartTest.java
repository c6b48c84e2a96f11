/*
 * Runs four child JVMs at once: AppRunner for github-enterprise, and DeploymentContextMain for
 * github-enterprise, gitlab and bitbucket, with the interceptor resources as arguments.
 * AppRunner's output is checked for the failing start-up table and an exit code of 1. Each context
 * child must exit with 0 and report the expected module set, SCM type, ON_PREMISE environment,
 * queue factory and built resources. The helpers value and status pull single values out of the
 * captured output with line-anchored regular expressions.
 */
package com.valsanor.bolt.deploy;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The on-premises deployments (config/github-enterprise, config/gitlab, config/bitbucket) as the README starts
 * them: without an activation key. The three take the same path (only the SCM service and the SCM's own check
 * differ), so AppRunner is run for GitHub Enterprise: its start-up checks fail, the table is printed, no module is
 * initialised and the program exits with 1. Behind the check, the three folders are checked in the same run by
 * building their Spring contexts (every module constructed, and the webhook receiver's REST resources).
 */
class OnPremisesStartTest {

    /**
     * Modules shared by every deployment checked here; assertContext starts from ON_PREMISES, adds
     * the extras and these, then removes the ones left out.
     */
    private static final List<String> GENERIC = List.of("CheckRunTimeoutModule", "CheckRunFailModule",
            "SastResultsPublisherModule", "SastUpdatePublisherModule", "ReachabilityModule", "DeadQueueRetryModule",
            "ScheduleProducerModule", "ScheduledJobConsumerModule");
    private static final List<String> ON_PREMISES = List.of("ConfigurationModule", "SystemsCheckModule",
            "WebhookInterceptorModule", "WebhookHandlerModule", "IssuesPublisherModule");
    private static final String RS = "com.valsanor.bolt.op.webhook.interceptor.rs.";
    /**
     * Passed to DeploymentContextMain as class names, so these classes are referred to only as
     * strings.
     */
    private static final String[] INTERCEPTOR_RESOURCES = {RS + "WebHookInterceptorRestService",
            RS + "RemediateApiRestService", RS + "ManualScanRestService", RS + "SyncRepoAttributesRestService",
            RS + "SecurityDashboardPublisherRestService"};

    @Test
    void githubEnterpriseStopsAtTheActivationCheckAndTheGitLabAndBitbucketContextsBuild() throws Exception {
        // All four children start before any wait, so they run in parallel, and try-with-resources
        // closes every child even when an assertion fails.
        try (ChildJvm ghe = ChildJvm.start("github-enterprise", "com.valsanor.bolt.AppRunner");
             ChildJvm gheContext = ChildJvm.start("github-enterprise", DeploymentContextMain.class.getName(), INTERCEPTOR_RESOURCES);
             ChildJvm gitlab = ChildJvm.start("gitlab", DeploymentContextMain.class.getName(), INTERCEPTOR_RESOURCES);
             ChildJvm bitbucket = ChildJvm.start("bitbucket", DeploymentContextMain.class.getName(), INTERCEPTOR_RESOURCES)) {

            // A null exit means AppRunner was still running after 90 s, so it did not stop at the
            // checks.
            Integer exit = ghe.awaitExit(Duration.ofSeconds(90));
            String out = ghe.output();
            assertNotNull(exit, "AppRunner still runs:\n" + out);
            assertEquals(1, exit, out);
            assertTrue(out.contains("Controller Startup Checks"), "no check table:\n" + out);
            assertEquals("SKIPPED", status(out, "Activation Key Validation"), out);
            assertEquals("SKIPPED", status(out, "Cache Implementation"), out);
            assertEquals("SKIPPED", status(out, "GitHub App Permissions"), out);
            assertTrue(out.contains("critical checks failing"), out);
            assertTrue(out.contains("Startup systems check failed. Exiting..."), out);
            assertFalse(out.contains("Module initialized"), "a module was initialised:\n" + out);
            assertFalse(out.contains("Modules started"), out);

            // Only github-enterprise adds modules to the shared ones.
            assertContext(gheContext, "GITHUB", List.of("GheSyncModule", "UsageStatsModule"), List.of());
            // none of SastUpdatePublisherModule's jobs applies to GitLab (see config/gitlab/module.xml)
            assertContext(gitlab, "GITLAB_SERVER", List.of(), List.of("SastUpdatePublisherModule"));
            // Bitbucket Server's code offers no SAST step
            assertContext(bitbucket, "BITBUCKET", List.of(), List.of("SastResultsPublisherModule", "SastUpdatePublisherModule"));
        }
    }

    private static void assertContext(ChildJvm child, String scmType, List<String> extraModules, List<String> leftOut) throws Exception {
        Integer exit = child.awaitExit(Duration.ofSeconds(90));
        String out = child.output();
        assertEquals(0, exit, out);
        // Compared as sets, so the order of names in the MODULES line does not matter. For gitlab,
        // for example, the expected set is the 5 ON_PREMISES names plus the 8 GENERIC names minus
        // SastUpdatePublisherModule, which leaves 12.
        Set<String> expected = new LinkedHashSet<>(ON_PREMISES);
        expected.addAll(extraModules);
        expected.addAll(GENERIC);
        expected.removeAll(leftOut);
        // A missing MODULES line fails inside value, with the whole output as the message.
        assertEquals(expected, new LinkedHashSet<>(Arrays.asList(value(out, "MODULES").split(","))), out);
        assertEquals(scmType, value(out, "SCM"), out);
        assertEquals("ON_PREMISE", value(out, "ENVIRONMENT"), out);
        assertEquals("WssQueueFactoryImpl", value(out, "QUEUE_FACTORY"), out);
        for (String resource : INTERCEPTOR_RESOURCES) {
            assertTrue(out.contains("RESOURCE=" + resource), resource + " not built:\n" + out);
        }
    }

    private static String value(String out, String key) {
        // MULTILINE anchors ^ and $ at each line, so the first line starting with KEY= is taken.
        // The key is not quoted, which works for the plain upper-case keys used here.
        Matcher m = Pattern.compile("^" + key + "=(.*)$", Pattern.MULTILINE).matcher(out);
        assertTrue(m.find(), "no " + key + " in:\n" + out);
        return m.group(1).trim();
    }

    /** The status column of a row of the start-up check table. */
    private static String status(String out, String check) {
        // Matches a row such as "| Activation Key Validation   | SKIPPED ...": the quoted check
        // name, padding spaces, a bar, then the first word, which is returned.
        Matcher m = Pattern.compile("^\\| " + Pattern.quote(check) + " +\\| (\\w+) ", Pattern.MULTILINE).matcher(out);
        assertTrue(m.find(), "no row " + check + " in:\n" + out);
        return m.group(1);
    }
}
