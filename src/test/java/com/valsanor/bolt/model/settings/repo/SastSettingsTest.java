/*
 * Checks how SAST settings interpret their values: severity names, the fallback for suppression
 * reasons, issue types and the pull-request comment type.
 */
package com.valsanor.bolt.model.settings.repo;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SastSettingsTest {

    private static final Gson GSON = new Gson();

    @Test
    void severityThresholdsAreReadCaseSensitivelyWithHighByDefault() {
        assertEquals(SastFindingSeverity.MEDIUM, SastFindingSeverity.getType("medium"));
        // The lookup is case-sensitive: "medium" gives MEDIUM, while "Medium" is unknown and falls
        // back to HIGH.
        assertEquals(SastFindingSeverity.HIGH, SastFindingSeverity.getType("Medium"));
        // The two-argument form lets the caller choose the fallback, which is used here for null.
        assertEquals(SastFindingSeverity.LOW, SastFindingSeverity.getType(null, SastFindingSeverity.LOW));
    }

    @Test
    void suppressionReasonsFallBackToTheDefaultsWhenNoneIsKnown() {
        List<String> defaults = List.of("acceptable-risk", "false-positive");
        assertEquals(defaults, new SASTSettings().getEffectiveSuppressionReasons());

        // A list holding only unknown reasons counts as having none, so the defaults come back.
        SASTSettings settings = GSON.fromJson("{\"suppressionReasons\": [\"no-such-reason\"]}", SASTSettings.class);
        assertEquals(defaults, settings.getEffectiveSuppressionReasons());
    }

    @Test
    void bothFindingIssueTypesMeanOneIssuePerFinding() {
        // FindingIncludingPullRequests counts as one issue per finding, "none" does not, and
        // default settings give one issue per repository.
        assertTrue(GSON.fromJson("{\"issueType\": \"FindingIncludingPullRequests\"}", SastIssueSettings.class).isIssuePerFinding());
        assertFalse(GSON.fromJson("{\"issueType\": \"none\"}", SastIssueSettings.class).isIssuePerFinding());
        assertTrue(new SastIssueSettings().isIssuePerRepo());
    }

    @Test
    void onlyTheSummaryCommentTypeGivesASummaryComment() {
        // Default settings give no summary comment; the JSON value "Summary" turns it on.
        assertFalse(new SASTCheckRunSettings().isPullRequestSummaryComment());
        assertTrue(GSON.fromJson("{\"pullRequestResultsCommentType\": \"Summary\"}", SASTCheckRunSettings.class)
                .isPullRequestSummaryComment());
    }
}
