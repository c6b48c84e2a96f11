/*
 * Payload for changed custom property values of a repository. newPropertyValues holds the new
 * values and is null until set.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomPropertyValuesPayload extends RepoBasedPayload {

    private String action;
    /**
     * sender and organization are carried along but take no part in building the identifiers.
     */
    private Account sender;
    private Organization organization;
    private Repository repository;
    private List<CustomProperty> newPropertyValues;

    /**
     * Built from the installation id and the repository alone, on its default branch.
     */
    @Override
    public ScmRepoBranchIdentifiers getScmRepoBranchIdentifiers() {
        return ScmRepoBranchIdentifiers.fromRepo(getInstallationId(), repository);
    }
}
