/*
 * Copies a pull request dto's id, state, title and description into a PullRequest, with the
 * description becoming the body. The state string passes through without the open/closed
 * translation that IssueMapper applies.
 */
package com.valsanor.bolt.bbc.service.mapper;

import com.valsanor.bolt.bbc.connector.dto.BbcPullRequestDto;
import com.valsanor.bolt.model.gh.PullRequest;

public class PullRequestMapper extends BaseModelMapper<BbcPullRequestDto, PullRequest> {

    @Override
    public PullRequest getModel(BbcPullRequestDto dto) {
        if (dto == null) {
            return null;
        }

        PullRequest pullRequest = new PullRequest("");
        pullRequest.setId(dto.getId());
        pullRequest.setState(dto.getState());
        pullRequest.setTitle(dto.getTitle());
        pullRequest.setBody(dto.getDescription());

        return pullRequest;
    }
}
