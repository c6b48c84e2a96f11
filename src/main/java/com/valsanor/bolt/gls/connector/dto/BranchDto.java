/*
 * Mutable bean describing a branch: its name, boolean flags for merge state, protection, default
 * status and push or merge permissions, and the commit it points to, each read and written through
 * plain accessors.
 */
package com.valsanor.bolt.gls.connector.dto;

public class BranchDto {
    private String name;
    private boolean merged;
    /**
     * The underscore prefix is needed because protected and default are Java keywords; the
     * accessors drop it, as in isProtected and setDefault.
     */
    private boolean _protected;
    private boolean _default;
    private boolean developers_Can_Push;
    private boolean developers_Can_Merge;
    private boolean canPush;
    /**
     * Null until setCommit is called, while the boolean fields instead default to false when never
     * set.
     */
    private CommitDto commit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public boolean isProtected() {
        return _protected;
    }

    public void setProtected(boolean _protected) {
        this._protected = _protected;
    }

    public boolean isDefault() {
        return _default;
    }

    public void setDefault(boolean _default) {
        this._default = _default;
    }

    public boolean isDevelopers_Can_Push() {
        return developers_Can_Push;
    }

    public void setDevelopers_Can_Push(boolean developers_Can_Push) {
        this.developers_Can_Push = developers_Can_Push;
    }

    public boolean isDevelopers_Can_Merge() {
        return developers_Can_Merge;
    }

    public void setDevelopers_Can_Merge(boolean developers_Can_Merge) {
        this.developers_Can_Merge = developers_Can_Merge;
    }

    public boolean isCanPush() {
        return canPush;
    }

    public void setCanPush(boolean canPush) {
        this.canPush = canPush;
    }

    public CommitDto getCommit() {
        return commit;
    }

    public void setCommit(CommitDto commit) {
        this.commit = commit;
    }
}
