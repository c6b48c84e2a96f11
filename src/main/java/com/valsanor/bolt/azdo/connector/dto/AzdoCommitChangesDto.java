/*
 * Wraps a list of commit change records; the list is stored by reference and null until set.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.List;

/**
 * Collection of changes in a commit.
 */
public class AzdoCommitChangesDto {

    private List<AzdoCommitChangeDto> changes;

    public List<AzdoCommitChangeDto> getChanges() {
        return changes;
    }

    public void setChanges(List<AzdoCommitChangeDto> changes) {
        this.changes = changes;
    }
}
