/*
 * Pairs a branch name with two AccessLevelsDto objects, one for push and one for merge
 * permissions; both are null until set.
 */
package com.valsanor.bolt.gls.connector.dto;

public class ProtectedBrancheDto {
    private String name;
    private AccessLevelsDto push_access_levels;
    /**
     * Kept separate from push_access_levels, so push and merge rights can differ for the same
     * branch.
     */
    private AccessLevelsDto merge_access_levels;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AccessLevelsDto getPush_access_levels() {
        return push_access_levels;
    }

    public void setPush_access_levels(AccessLevelsDto push_access_levels) {
        this.push_access_levels = push_access_levels;
    }

    public AccessLevelsDto getMerge_access_levels() {
        return merge_access_levels;
    }

    public void setMerge_access_levels(AccessLevelsDto merge_access_levels) {
        this.merge_access_levels = merge_access_levels;
    }
}
