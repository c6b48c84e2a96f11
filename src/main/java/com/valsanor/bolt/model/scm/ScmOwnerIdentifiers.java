/*
 * Identifies a repository owner. The shorter constructors leave the missing fields null.
 * collectionName is never set by a constructor: it comes from setCollectionName, or is copied by
 * withRepoName and toNewOwner. Only collectionName, ownerName and ownerId have setters, so
 * collectionId and ownerFullName are fixed once constructed (the fields are protected, so
 * subclasses can still reach them).
 */
package com.valsanor.bolt.model.scm;

import com.valsanor.bolt.model.gh.Account;

/**
 * Names the owner (account, group, project...) of repositories on an SCM. collectionId is the
 * installation or collection the owner is reached through, where the SCM has one.
 */
public class ScmOwnerIdentifiers {
    protected String collectionId;
    protected String collectionName;
    protected String ownerName;
    protected String ownerFullName;
    protected String ownerId;

    public ScmOwnerIdentifiers(String collectionId, String ownerName, String ownerFullName, String ownerId) {
        this.collectionId = collectionId;
        this.ownerName = ownerName;
        this.ownerFullName = ownerFullName;
        this.ownerId = ownerId;
    }

    /**
     * An owner inside a collection whose full name and id are unknown, so both stay null.
     */
    public ScmOwnerIdentifiers(String collectionId, String ownerName) {
        this(collectionId, ownerName, null, null);
    }

    /**
     * An owner reached without a collection: collectionId, ownerFullName and ownerId are all null.
     */
    public ScmOwnerIdentifiers(String ownerName) {
        this(null, ownerName, null, null);
    }

    /**
     * The account gives the owner name and id; collectionId stays null.
     */
    public static ScmOwnerIdentifiers fromAccount(Account account) {
        // ownerFullName is left null; a null account throws NullPointerException.
        return new ScmOwnerIdentifiers(null, account.getName(), null, account.getId());
    }

    /**
     * Keeps every owner field and the collection name; a null repo name is allowed.
     */
    public ScmRepoIdentifiers withRepoName(String repoName) {
        ScmRepoIdentifiers repoIdentifiers = new ScmRepoIdentifiers(collectionId, ownerName, ownerFullName, ownerId, repoName);
        // Copied after construction because the constructor call above does not pass it; without
        // this line the repo identifier would lose the collection name.
        repoIdentifiers.collectionName = collectionName;
        return repoIdentifiers;
    }

    /**
     * Another owner in the same collection: ownerFullName and ownerId are not carried over.
     */
    public ScmOwnerIdentifiers toNewOwner(String newOwnerName) {
        ScmOwnerIdentifiers ownerIdentifiers = new ScmOwnerIdentifiers(collectionId, newOwnerName);
        // Example: collection c1 named Team, owner alice with id 7, then toNewOwner("bob") gives
        // collection c1 named Team, owner bob, and null full name and id.
        ownerIdentifiers.collectionName = collectionName;
        return ownerIdentifiers;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerFullName() {
        return ownerFullName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
}
