/*
 * Adds a branch name to repository identifiers. Static fromRepo overloads build an instance from a
 * Repository and an Account, using the repository's default branch.
 */
package com.valsanor.bolt.model.scm;

import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Repository;

public class ScmRepoBranchIdentifiers extends ScmRepoIdentifiers {
    private String branchName;

    /**
     * Carries the owner full name and owner id across. collectionName is set after super because
     * none of the superclass constructors used here take it.
     */
    public ScmRepoBranchIdentifiers(ScmRepoIdentifiers scmRepoIdentifiers, String branchName) {
        super(
                scmRepoIdentifiers.collectionId,
                scmRepoIdentifiers.ownerName,
                scmRepoIdentifiers.ownerFullName,
                scmRepoIdentifiers.ownerId,
                scmRepoIdentifiers.repoName);
        this.branchName = branchName;
        this.collectionName = scmRepoIdentifiers.collectionName;
    }

    /**
     * Copy constructor that keeps collectionId, ownerName, repoName, branchName and collectionName
     * only. ownerFullName and ownerId are not copied from the source.
     */
    public ScmRepoBranchIdentifiers(ScmRepoBranchIdentifiers scmRepoIdentifiers) {
        super(
                scmRepoIdentifiers.collectionId,
                scmRepoIdentifiers.ownerName,
                scmRepoIdentifiers.repoName);
        this.branchName = scmRepoIdentifiers.branchName;
        this.collectionName = scmRepoIdentifiers.collectionName;
    }

    public ScmRepoBranchIdentifiers(String collectionId, String ownerName, String repoName, String branchName) {
        super(collectionId, ownerName, repoName);
        this.branchName = branchName;
    }

    public ScmRepoBranchIdentifiers(String collectionId, String collectionName, String ownerName, String repoName, String branchName) {
        super(collectionId, ownerName, repoName);
        this.branchName = branchName;
        this.collectionName = collectionName;
    }

    /**
     * Sets no collection id, only owner, repository and branch.
     */
    public ScmRepoBranchIdentifiers(String ownerName, String repoName, String branchName) {
        super(ownerName, repoName);
        this.branchName = branchName;
    }

    /**
     * Every fromRepo overload ends in the four-argument one; those without a collectionId pass
     * null.
     */
    public static ScmRepoBranchIdentifiers fromRepo(Repository repository) {
        return fromRepo(null, repository);
    }

    public static ScmRepoBranchIdentifiers fromRepo(String collectionId, Repository repository) {
        return fromRepo(
                collectionId,
                repository.getAccount(),
                repository);
    }

    public static ScmRepoBranchIdentifiers fromRepo(Repository repository, Account account) {
        return fromRepo(null, account, repository);
    }

    /**
     * Uses the account's name as the owner and the repository's default branch as the branch.
     * collectionName, ownerFullName and ownerId are left unset.
     */
    public static ScmRepoBranchIdentifiers fromRepo(String collectionId, Account account, Repository repository) {
        return new ScmRepoBranchIdentifiers(
                collectionId,
                account.getName(),
                repository.getName(),
                repository.getDefaultBranch());
    }

    /**
     * Drops the repository and branch, keeping only collectionId and ownerName.
     */
    public ScmOwnerIdentifiers toOwner() {
        return new ScmOwnerIdentifiers(collectionId, ownerName);
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }
}
