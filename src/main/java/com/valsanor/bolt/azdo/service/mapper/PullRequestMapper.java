/*
 * Converts a pull request DTO into the shared pull request model. The pull request id, as a
 * string, serves as both id and number. Title, description, status and URL are copied as they are.
 * Source and target refs become short head and base branch names, and the head commit comes from
 * the last merge source commit.
 */
package com.valsanor.bolt.azdo.service.mapper;

import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestDto;
import com.valsanor.bolt.model.gh.PullRequest;

/**
 * The pull request id serves as id and number. Branch names lose their "refs/heads/" prefix, as in
 * the pull request webhook mapping.
 */
public class PullRequestMapper extends BaseModelMapper<AzdoPullRequestDto, PullRequest> {

    @Override
    public PullRequest getModel(AzdoPullRequestDto dto) {
        if (dto == null) {
            return null;
        }
        // A missing pull request id leaves both id and number null rather than failing.
        String id = dto.getPullRequestId() == null ? null : dto.getPullRequestId().toString();
        PullRequest model = new PullRequest(id);
        model.setNumber(id);
        model.setTitle(dto.getTitle());
        model.setBody(dto.getDescription());
        model.setState(dto.getStatus());
        model.setUrl(dto.getUrl());
        model.setHeadRef(branchName(dto.getSourceRefName()));
        model.setBaseRef(branchName(dto.getTargetRefName()));
        // The head sha is set only when a last merge source commit exists; otherwise it stays
        // unset.
        if (dto.getLastMergeSourceCommit() != null) {
            model.setHeadSha(dto.getLastMergeSourceCommit().getCommitId());
        }
        return model;
    }

    private String branchName(String ref) {
        // The anchored pattern strips only a leading prefix, so "refs/heads/feature/x" becomes
        // "feature/x" while "refs/tags/v1" stays unchanged.
        return ref == null ? null : ref.replaceFirst("^refs/heads/", "");
    }
}
