/*
 * Describes where in a repository a file request points and what to write there, taking the
 * collection, owner and repository names from SCM identifiers. The content, the commit message and
 * the commit id are set afterwards through setters. The copy constructor lets a caller derive a
 * variant of a request without changing the original.
 */
package com.valsanor.bolt.model.gh.pojo;

import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;

import lombok.Getter;
import lombok.Setter;

/**
 * A file of a repository to read, create or update. With no branch the SCM's default branch is
 * meant.
 */
@Getter
@Setter
public class FileRequestParams {

    private String collectionId;
    private String collectionName;
    private String owner;
    private String repository;
    private String branch;
    private String path;
    private String content;
    private String commitMsg;
    /**
     * The commit the change is based on, where the SCM asks for one.
     */
    private String commitId;

    /**
     * The branch is taken from the identifiers when they name one.
     */
    public FileRequestParams(ScmRepoIdentifiers repoIdentifiers, String path) {
        // repoIdentifiers must be non-null: a null fails the instanceof test and then throws at
        // the first getter call in the delegated constructor.
        this(repoIdentifiers, path, repoIdentifiers instanceof ScmRepoBranchIdentifiers
                ? ((ScmRepoBranchIdentifiers) repoIdentifiers).getBranchName() : null);
    }

    public FileRequestParams(ScmRepoIdentifiers repoIdentifiers, String path, String branch) {
        this.collectionId = repoIdentifiers.getCollectionId();
        this.collectionName = repoIdentifiers.getCollectionName();
        this.owner = repoIdentifiers.getOwnerName();
        this.repository = repoIdentifiers.getRepoName();
        this.path = path;
        this.branch = branch;
    }

    /**
     * Copies all nine fields; any new field must be added here as well, or copies will drop it.
     */
    public FileRequestParams(FileRequestParams other) {
        this.collectionId = other.collectionId;
        this.collectionName = other.collectionName;
        this.owner = other.owner;
        this.repository = other.repository;
        this.branch = other.branch;
        this.path = other.path;
        this.content = other.content;
        this.commitMsg = other.commitMsg;
        this.commitId = other.commitId;
    }
}
