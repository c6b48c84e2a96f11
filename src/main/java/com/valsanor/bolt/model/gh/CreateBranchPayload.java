/*
 * Payload for a branch creation event.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateBranchPayload extends RepoBasedPayload {

    /**
     * The name of the branch created.
     */
    private String ref;
    private Account sender;
    private Repository repository;

    /**
     * Identifies the repository by installation id and repository, then adds ref as the branch, so
     * the identifiers point at the new branch.
     */
    @Override
    public ScmRepoBranchIdentifiers getScmRepoBranchIdentifiers() {
        return ScmRepoIdentifiers.fromRepo(getInstallationId(), repository).withBranch(ref);
    }
}
