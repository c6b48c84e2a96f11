/*
 * Carries an issue comment event's action, sender, issue, comment, repository and organization. It
 * builds repository-branch identifiers from the inherited installation id and the repository.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class IssueCommentPayload extends RepoBasedPayload {
  private String action;
  private String cloneUrl;
  private Account sender;
  private Issue issue;
  private Comment comment;
  private Repository repository;
  private Organization organization;

  /**
   * Only the installation id and the repository feed the identifiers; the issue and comment play
   * no part.
   */
  @Override
  public ScmRepoBranchIdentifiers getScmRepoBranchIdentifiers() {
    return ScmRepoBranchIdentifiers.fromRepo(getInstallationId(), repository);
  }
}
