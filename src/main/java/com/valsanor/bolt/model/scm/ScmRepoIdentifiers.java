/*
 * Identifies a repository by owner fields inherited from ScmOwnerIdentifiers plus a repository
 * name. It can be built from a Repository, extended with a branch, or reduced back to its owner.
 */
package com.valsanor.bolt.model.scm;

import com.valsanor.bolt.model.gh.Repository;

public class ScmRepoIdentifiers extends ScmOwnerIdentifiers {
    protected String repoName;

    public Repository toRepository() {
        return new Repository(ownerName, repoName, null);
    }

    /**
     * This four-argument form passes null as the owner full name.
     */
    public ScmRepoIdentifiers(String collectionId, String ownerName, String ownerId, String repoName) {
        super(collectionId, ownerName, null, ownerId);
        this.repoName = repoName;
    }

    public ScmRepoIdentifiers(String collectionId, String ownerName, String ownerFullName, String ownerId, String repoName) {
        super(collectionId, ownerName, ownerFullName, ownerId);
        this.repoName = repoName;
    }

    public ScmRepoIdentifiers(String collectionId, String ownerName, String repoName) {
        super(collectionId, ownerName);
        this.repoName = repoName;
    }

    public ScmRepoIdentifiers(String ownerName, String repoName) {
        super(ownerName);
        this.repoName = repoName;
    }

    public static ScmRepoIdentifiers fromRepo(Repository repository) {
        return fromRepo(null, repository);
    }

    /**
     * The owner full name is the text before the first "/" of the repository's full name, so
     * "acme/tool" gives "acme". A full name without a slash is used whole. A null full name leaves
     * it null.
     */
    public static ScmRepoIdentifiers fromRepo(String collectionId, Repository repository) {
        String repoFullName = repository.getFullName();
        String ownerFullName = null;
        if (repoFullName != null) {
             ownerFullName = repoFullName.split("/")[0];
        }
        return new ScmRepoIdentifiers(
                collectionId,
                repository.getAccount().getName(),
                ownerFullName,
                repository.getAccount().getId(),
                repository.getName()
        );
    }

    /**
     * The new object copies this one's fields, including ownerFullName and ownerId, through the
     * branch constructor.
     */
    public ScmRepoBranchIdentifiers withBranch(String branchName) {
        return new ScmRepoBranchIdentifiers(this, branchName);
    }

    public ScmOwnerIdentifiers getScmOwnerIdentifiers() {
        return new ScmOwnerIdentifiers(collectionId, ownerName);
    }

    /**
     * Joins ownerName, not ownerFullName, with the repository name, so owner "acme" and repository
     * "tool" give "acme/tool".
     */
    public String getFullName() {
        return ownerName + "/" + repoName;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }
}
