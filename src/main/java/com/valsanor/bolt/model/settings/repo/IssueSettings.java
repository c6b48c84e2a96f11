/*
 * Lombok bean whose defaults open issues from LOW severity up, one per vulnerability, with license
 * violations shown and IaC and confidential issues off.
 */
package com.valsanor.bolt.model.settings.repo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Options for the vulnerability and license issues opened on the SCM. The lists start empty and
 * are handed out directly.
 */
@Data
public class IssueSettings {

    /**
     * Lowest severity an issue is opened for; "NONE" opens no vulnerability issues.
     */
    private String minSeverityLevel = "LOW";
    /**
     * Defaults to VULNERABILITY grouping.
     */
    private IssueType issueType = IssueType.VULNERABILITY;
    private boolean displayLicenseViolations = true;
    private boolean iacIssues;
    private boolean openConfidentialIssues;
    /**
     * Another repository of the same owner to open the issues in; blank means the scanned one.
     */
    private String issueRepoName;
    /**
     * customLabels and assignees start empty, but customFields has no initializer and starts null,
     * so readers need a null check for it.
     */
    private List<String> customLabels = new ArrayList<>();
    private List<String> assignees = new ArrayList<>();
    /**
     * Extra work item fields, by field name.
     */
    private Map<String, String> customFields;
}
