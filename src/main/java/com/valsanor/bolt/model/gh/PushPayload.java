/*
 * Holds a push webhook event: the ref, the before and after commits, the created and deleted
 * flags, the commits and the pusher. Its identifiers use the separate branch field, not ref.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PushPayload extends RepoBasedPayload {

    private String ref;
    /**
     * The branch pushed to, taken from the ref by the mappers.
     */
    private String branch;
    private String before;
    private String after;
    private boolean created;
    private boolean deleted;
    private String cloneUrl;
    private Commit headCommit;
    private List<Commit> commits = new ArrayList<>();
    private Account pusher;
    private Account sender;
    private Repository repository;

    @Override
    public ScmRepoBranchIdentifiers getScmRepoBranchIdentifiers() {
        // Reads branch and not ref, so a payload with only ref set yields identifiers built with a
        // null branch.
        return ScmRepoIdentifiers.fromRepo(getInstallationId(), repository).withBranch(branch);
    }
}
