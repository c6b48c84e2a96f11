/*
 * Converts between git references and the Branch model; a null input gives a null result.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhRefDto;
import com.valsanor.bolt.model.gh.Branch;

/**
 * Maps a git reference ("refs/heads/<name>") to a branch: the name without the refs/heads/ prefix
 * and the commit the reference points at.
 */
public class BranchMapper extends GhBaseModelMapper<GhRefDto, Branch> {
    private static final String HEADS_PREFIX = "refs/heads/";

    @Override
    public GhRefDto toGhModel(Branch model) {
        if (model == null) {
            return null;
        }
        return new GhRefDto(HEADS_PREFIX + model.getName(), model.getCommitId());
    }

    @Override
    public Branch fromGHModel(GhRefDto ghModel) {
        if (ghModel == null) {
            return null;
        }
        // API answers put the SHA under object, while the request form of GhRefDto carries only
        // sha.
        String commitId = ghModel.getObject() != null ? ghModel.getObject().getSha() : ghModel.getSha();
        Branch branch = new Branch(commitId);
        String ref = ghModel.getRef();
        // Example: "refs/heads/main" gives "main"; "refs/tags/v1" is kept whole, and a null ref
        // stays null.
        branch.setName(ref != null && ref.startsWith(HEADS_PREFIX) ? ref.substring(HEADS_PREFIX.length()) : ref);
        return branch;
    }
}
