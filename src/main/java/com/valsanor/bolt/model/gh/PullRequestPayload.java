/*
 * Holds a pull request webhook event and maps it to the repository and branch it concerns. The
 * identifiers join the installation id with the repository and the pull request's head ref, so
 * both repository and pullRequest must be set first.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PullRequestPayload extends RepoBasedPayload {

    private String action;
    private String number;
    private String before;
    private String after;
    private Account sender;
    private Repository repository;
    private PullRequest pullRequest;
    /**
     * When the webhook message was first put on the queue.
     */
    private Date insertionDate;

    public PullRequestPayload() {
    }

    /**
     * Stores the installation through the inherited setter; the sender, repository and pull
     * request stay null.
     */
    public PullRequestPayload(String installationId, String action, String number) {
        setInstallation(installationId);
        this.action = action;
        this.number = number;
    }

    /**
     * The branch is the pull request's head ref, so pullRequest must be set.
     */
    @Override
    public ScmRepoBranchIdentifiers getScmRepoBranchIdentifiers() {
        return ScmRepoIdentifiers.fromRepo(getInstallationId(), repository).withBranch(pullRequest.getHeadRef());
    }
}
