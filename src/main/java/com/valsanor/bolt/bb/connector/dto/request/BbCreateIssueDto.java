/*
 * Request payload for creating an issue, tagged with the create-issue request type through its
 * parent. The constructor opens the issue with empty assignee and label lists, then derives the
 * severity and CVE from the title. Vulnerability titles are parsed by position; other titles are
 * put into a fixed category by the phrases they contain.
 */
package com.valsanor.bolt.bb.connector.dto.request;

import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BbCreateIssueDto extends BbRequestType {

    private String state;
    private String title;
    private String body;
    private List<String> assignees;
    private List<String> labels;
    private String severity;
    private String cve;

    /**
     * Allowed severities; initSeverityAndCve compares them against the upper-cased value but keeps
     * the stored severity in its original case.
     */
    private static final List<String> SEVERITY_TYPES = List.of(
            "LOW", "MEDIUM", "HIGH", "CRITICAL", "LICENSE", "CONFIG", "IAC");

    public BbCreateIssueDto(String title, String issueBody, boolean isVulnerability) {
        super(RequestTypes.CREATE_ISSUE.getValue());
        this.title = title;
        this.body = issueBody;
        this.assignees = new ArrayList<>();
        this.labels = new ArrayList<>();
        this.state = "open";
        initSeverityAndCve(isVulnerability);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String issueBody) {
        this.body = issueBody;
    }

    public List<String> getAssignees() {
        return assignees;
    }

    public List<String> getLabels() {
        return labels;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getCve() {
        return cve;
    }

    public void setCve(String cve) {
        this.cve = cve;
    }

    private void initSeverityAndCve(boolean isVulnerability) {
        if (isVulnerability) {
            // Example: "CVE-2021-1234 (High), detected in x" gives cve "CVE-2021-1234". If the
            // title has no space, cve stays null and the substring below falls back to the whole
            // title.
            int indexFirstSpace = this.title.indexOf(" ");
            if (indexFirstSpace != -1) {
                this.cve = this.title.substring(0, indexFirstSpace);
            }

            String titleWithoutCve = this.title.substring(indexFirstSpace + 1);
            // In the example, "(High), detected in x" has its first space after "(High),", so
            // stripping the brackets and comma leaves severity "High"; with no second space,
            // severity stays null.
            int indexSecondSpace = titleWithoutCve.indexOf(" ");
            if (indexSecondSpace != -1) {
                this.severity = titleWithoutCve
                        .substring(0, indexSecondSpace)
                        .replace("(", "")
                        .replace(")", "")
                        .replace(",", "");
            }
        } else {
            // Checked in order, so a title containing both phrases gets CONFIG.
            if (this.title.trim().contains("Mend Config")) {
                this.severity = "CONFIG";
                this.cve = this.title;
            } else if (this.title.trim().contains("License Policy Violation")) {
                this.severity = "LICENSE";
                // The title must contain " detected in " or index 1 throws; "... detected in
                // lib.jar (Multiple Licenses)" yields "lib.jar".
                this.cve = this.title.split(" detected in ")[1].replace(" (Multiple Licenses)", "");
            } else {
                this.severity = "IAC";
                this.cve = this.title;
            }
        }

        // A null or blank severity is left as is; any other value outside the allowed list is
        // cleared.
        if (StringUtils.isNotBlankOrWhitespace(this.severity) && !SEVERITY_TYPES.contains(this.severity.toUpperCase())) {
            this.severity = null;
        }
    }
}
