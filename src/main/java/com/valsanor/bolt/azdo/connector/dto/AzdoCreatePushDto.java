/*
 * Request body for a push: the ref updates to apply and the commits with their changes, both lists
 * stored by reference and null until set.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.List;

public class AzdoCreatePushDto {
    private List<AzdoRefUpdateDto> refUpdates;
    private List<AzdoCommitWithChangesDto> commits;

    public List<AzdoRefUpdateDto> getRefUpdates() {
        return refUpdates;
    }

    public void setRefUpdates(List<AzdoRefUpdateDto> refUpdates) {
        this.refUpdates = refUpdates;
    }

    public List<AzdoCommitWithChangesDto> getCommits() {
        return commits;
    }

    public void setCommits(List<AzdoCommitWithChangesDto> commits) {
        this.commits = commits;
    }
}
