/*
 * Result of comparing two commits: the changed items, the common commit, ahead and behind counts,
 * and whether every change was included.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.List;

public class AzdoDiffDto {
    private List<AzdoCommitChangeDto> changes;
    private String commonCommit;
    /**
     * Boxed Integer so a count missing from the input stays null instead of 0.
     */
    private Integer aheadCount;
    private Integer behindCount;
    /**
     * Boxed Boolean, so three states exist: true, false, or null when unset.
     */
    private Boolean allChangesIncluded;

    public List<AzdoCommitChangeDto> getChanges() {
        return changes;
    }

    public void setChanges(List<AzdoCommitChangeDto> changes) {
        this.changes = changes;
    }

    public String getCommonCommit() {
        return commonCommit;
    }

    public void setCommonCommit(String commonCommit) {
        this.commonCommit = commonCommit;
    }

    public Integer getAheadCount() {
        return aheadCount;
    }

    public void setAheadCount(Integer aheadCount) {
        this.aheadCount = aheadCount;
    }

    public Integer getBehindCount() {
        return behindCount;
    }

    public void setBehindCount(Integer behindCount) {
        this.behindCount = behindCount;
    }

    public Boolean getAllChangesIncluded() {
        return allChangesIncluded;
    }

    public void setAllChangesIncluded(Boolean allChangesIncluded) {
        this.allChangesIncluded = allChangesIncluded;
    }
}
