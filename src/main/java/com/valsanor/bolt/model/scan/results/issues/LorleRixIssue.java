/*
 * Abstract base shared by all issue types: title, branch set and published SCM issue are plain
 * state, while each subclass decides what getSingleLibrary returns. Branch names keep the order in
 * which they were first added, and duplicates are dropped, because the set is a LinkedHashSet.
 * scmIssue stays null until it is set after publishing.
 */
package com.valsanor.bolt.model.scan.results.issues;

import com.valsanor.bolt.model.gh.Issue;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base type of every issue built from scan results. It carries the title the publisher gives it,
 * the branches it was found in, and the SCM issue it was published as (if any).
 */
public abstract class LorleRixIssue {

    private String title;

    /**
     * Starts empty. getBranchNames returns this same mutable set, so callers add to it directly.
     */
    protected Set<String> branchNames = new LinkedHashSet<>();

    private Issue scmIssue;

    /**
     * The library the issue is about, or null for issue types that have no single library.
     */
    public abstract IssueLibrary getSingleLibrary();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Set<String> getBranchNames() {
        return branchNames;
    }

    /**
     * Replaces the set itself, so any set obtained earlier from getBranchNames no longer belongs
     * to this issue; passing null makes getBranchNames return null.
     */
    public void setBranchNames(Set<String> branchNames) {
        this.branchNames = branchNames;
    }

    public Issue getScmIssue() {
        return scmIssue;
    }

    public void setScmIssue(Issue scmIssue) {
        this.scmIssue = scmIssue;
    }
}
