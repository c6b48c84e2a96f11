/*
 * Commit model with Lombok accessors. The author and committer are Accounts, and the committer
 * field and its accessors use the spelling commiter.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Commit extends Model {

    private String id;
    private String treeId;
    private String timeStamp;
    private String message;
    private String url;
    private Account author;
    private Account commiter;
    /**
     * File paths of the commit; the lists start empty and the mappers fill them in place.
     */
    private List<String> added = new ArrayList<>();
    private List<String> modified = new ArrayList<>();
    private List<String> removed = new ArrayList<>();
    /**
     * True when the SCM could not list all the commit's files.
     */
    private boolean oversized;
    /**
     * Set on the common commit of a branch and its base branch.
     */
    private String baseBranchName;
    /**
     * behindBy is an Integer, so it is null when not set, unlike oversized, which defaults to
     * false.
     */
    private Integer behindBy;
}
