/*
 * Builds the body of a create-issue request. The constructor sets the request type, state "open"
 * and empty assignee and label lists, then derives severity and cve from the title. For a
 * vulnerability title, the first word becomes cve and the second word, with its parentheses
 * removed, becomes severity. Any other title gets a fixed severity chosen from its text.
 */
package com.valsanor.bolt.bb.connector.dto.request;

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

    public BbCreateIssueDto(String title, String issueBody, boolean isVulnerability){
        super(RequestTypes.CREATE_ISSUE.getValue());
        this.title = title;
        this.body = issueBody;
        this.assignees = new ArrayList<>();
        this.labels = new ArrayList<>();
        this.state = "open";
        this.initSeverityAndCve(isVulnerability);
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

    /**
     * Example for the vulnerability title "X-1 (High) in lib": the first space gives cve "X-1",
     * and the rest, "(High) in lib", gives severity "High". A title without spaces leaves both
     * null, because the rest is then the whole title and has no space either.
     */
    private void initSeverityAndCve(boolean isVulnerability) {
        if(isVulnerability){
            int indexFirstSpace = title.indexOf(" ");
            if(indexFirstSpace!= -1){
                this.cve = title.substring(0, indexFirstSpace);
            }
            String titleWithoutCve = title.substring(indexFirstSpace + 1);
            int indexSecondSpace = titleWithoutCve.indexOf(" ");
            if(indexSecondSpace!= -1){
                this.severity = titleWithoutCve.substring(0, indexSecondSpace).replace("(", "").replace(")", "");
            }
        }
        else{
            if(title.trim().contains("Mend Config")){
                this.severity = "CONFIG";
                this.cve = title;
            }else if(title.trim().contains("License Policy Violation")){
                this.severity = "LICENSE";
                // Takes the text after " detected in ", so the title must contain that phrase. For
                // example, "... detected in lib.jar (Multiple Licenses)" yields "lib.jar".
                this.cve = title.split(" detected in ")[1].replace(" (Multiple Licenses)", "");
            }else{
                this.severity = "IAC";
                this.cve = title;
            }
        }
    }
}
