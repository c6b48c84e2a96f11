/*
 * Holds a repository creation webhook event with the sender and the new repository.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RepoCreatedPayload extends RepoBasedPayload {

    private Account sender;
    private Repository repository;

    /**
     * Built from the installation id and the repository alone, on its default branch.
     */
    @Override
    public ScmRepoBranchIdentifiers getScmRepoBranchIdentifiers() {
        // Needs repository to be set; the sender plays no part in the result.
        return ScmRepoBranchIdentifiers.fromRepo(getInstallationId(), repository);
    }
}
