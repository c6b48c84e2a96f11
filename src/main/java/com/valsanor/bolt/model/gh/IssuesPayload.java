/*
 * Payload for an issue event: the action, a map of property changes, the sender, the issue and its
 * repository.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.gh.pojo.PropertyChange;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IssuesPayload extends RepoBasedPayload {

    private String action;
    private Map<String, PropertyChange> changes;
    private Account sender;
    private Issue issue;
    private Repository repository;
    /**
     * The project the work item belongs to, where the SCM has projects.
     */
    private String projectName;

    public IssuesPayload() {
    }

    /**
     * Sets only the installation and the action. issue, repository and sender stay null until set,
     * and changes is null rather than empty.
     */
    public IssuesPayload(String installationId, String action) {
        setInstallation(installationId);
        this.action = action;
    }

    /**
     * Built from the installation id and the repository alone, on its default branch.
     */
    @Override
    public ScmRepoBranchIdentifiers getScmRepoBranchIdentifiers() {
        return ScmRepoBranchIdentifiers.fromRepo(getInstallationId(), repository);
    }
}
