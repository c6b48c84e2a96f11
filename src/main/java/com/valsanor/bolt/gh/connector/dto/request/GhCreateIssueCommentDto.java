/*
 * Holds the body text of an issue comment request; the constructor and setBody both write the same
 * single field.
 */
package com.valsanor.bolt.gh.connector.dto.request;

public class GhCreateIssueCommentDto {

    private String body;

    public GhCreateIssueCommentDto(String issueBody) {
        this.body = issueBody;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String issueBody) {
        this.body = issueBody;
    }
}
