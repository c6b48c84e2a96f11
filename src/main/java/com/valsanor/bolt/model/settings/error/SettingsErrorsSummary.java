/*
 * Mutable aggregate of settings errors, holding a set of distinct check-run messages, a map from
 * each issue message to the errors behind it, and three flags. Nothing here fills the collections
 * or derives the flags. Callers change the returned collections directly and set each flag, and
 * every flag starts as false.
 */
package com.valsanor.bolt.model.settings.error;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsErrorsSummary {

    /**
     * A set, so an identical message from several errors is stored once.
     */
    private Set<String> checkRunErrorMessages = new HashSet<>();
    //<errorMessage, list of settingsErrors in error message>
    private Map<String, List<SettingsError>> issueErrorMessages = new HashMap<>();
    private boolean shouldStopWorkflow;
    private boolean shouldCreateCheckRun;
    private boolean shouldCreateIssue;

    public Set<String> getCheckRunErrorMessages() {
        return checkRunErrorMessages;
    }

    public Map<String, List<SettingsError>> getIssueErrorMessages() {
        return issueErrorMessages;
    }

    public boolean shouldStopWorkflow() {
        return shouldStopWorkflow;
    }

    public void setShouldStopWorkflow(boolean shouldStopWorkflow) {
        this.shouldStopWorkflow = shouldStopWorkflow;
    }

    public boolean shouldCreateCheckRun() {
        return shouldCreateCheckRun;
    }

    public void setShouldCreateCheckRun(boolean shouldCreateCheckRun) {
        this.shouldCreateCheckRun = shouldCreateCheckRun;
    }

    public boolean shouldCreateIssue() {
        return shouldCreateIssue;
    }

    public void setShouldCreateIssue(boolean shouldCreateIssue) {
        this.shouldCreateIssue = shouldCreateIssue;
    }
}
