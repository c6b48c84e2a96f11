/*
 * Webhook payload for a comment on a pull request, with the action, the changed properties, the
 * sender, the pull request, the comment, the repository and the organization; Lombok generates the
 * accessors. It supplies repository and branch identifiers for the repo-based payload base class.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.gh.pojo.PropertyChange;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CommentPayload extends RepoBasedPayload
{
    private String action;
    private String cloneUrl;
    private Map<String,PropertyChange> changes;
    private Account sender;
    private PullRequest pullRequest;
    private Comment comment;
    private Repository repository;
    private Organization organization;

    /**
     * Builds the repository identifiers from the installation id and repository, then adds the
     * pull request's head ref as the branch; it throws NullPointerException if pullRequest was
     * never set.
     */
    @Override
    public ScmRepoBranchIdentifiers getScmRepoBranchIdentifiers()
    {
        return ScmRepoIdentifiers.fromRepo(getInstallationId(), repository).withBranch(pullRequest.getHeadRef());
    }
}
