/*
 * Pairs a commit comment with its list of change records; AzdoCreatePushDto holds a list of these
 * as its commits.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.List;

public class AzdoCommitWithChangesDto {

    private String comment;
    private List<AzdoCommitChangeDto> changes;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<AzdoCommitChangeDto> getChanges() {
        return changes;
    }

    public void setChanges(List<AzdoCommitChangeDto> changes) {
        this.changes = changes;
    }
}
