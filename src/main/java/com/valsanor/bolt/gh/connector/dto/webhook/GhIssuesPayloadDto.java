/*
 * Holds an issues webhook payload: action, issue, repository, sender and a map of changes, with
 * the installation inherited from GhWebHookPayloadDto. Each map entry pairs a String key with a
 * GhPropertyChange that holds one from string, so a caller reads an earlier value as
 * getChanges().get(key).getFrom().
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;

import java.util.Map;

public class GhIssuesPayloadDto extends GhWebHookPayloadDto {

    private String action;
    private GhIssueDto issue;
    /**
     * No default is given, so getChanges() returns null until setChanges runs, and callers must
     * check before calling get.
     */
    private Map<String, GhPropertyChange> changes;
    private GhRepositoryDto repository;
    private GhAccountDto sender;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public GhIssueDto getIssue() {
        return issue;
    }

    public void setIssue(GhIssueDto issue) {
        this.issue = issue;
    }

    public Map<String, GhPropertyChange> getChanges() {
        return changes;
    }

    public void setChanges(Map<String, GhPropertyChange> changes) {
        this.changes = changes;
    }

    public GhRepositoryDto getRepository() {
        return repository;
    }

    public void setRepository(GhRepositoryDto repository) {
        this.repository = repository;
    }

    public GhAccountDto getSender() {
        return sender;
    }

    public void setSender(GhAccountDto sender) {
        this.sender = sender;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing GhIssuesPayloadDto;
     * creating one outside this class needs the form payload.new GhPropertyChange("x").
     */
    public class GhPropertyChange {
        private String from;

        public GhPropertyChange() {
        }

        public GhPropertyChange(String from) {
            this.from = from;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }
    }
}
