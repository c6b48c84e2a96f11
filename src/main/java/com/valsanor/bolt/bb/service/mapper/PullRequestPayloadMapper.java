/*
 * Turns a webhook pull-request payload DTO into a new PullRequestPayload without copying any DTO
 * fields, so only null versus non-null input changes the result.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.bb.connector.dto.webhook.BbPullRequestPayloadDto;
import com.valsanor.bolt.model.gh.PullRequestPayload;

public class PullRequestPayloadMapper extends BbBaseModelMapper<BbPullRequestPayloadDto, PullRequestPayload> {

    @Override
    public BbPullRequestPayloadDto toModel(PullRequestPayload model) {
        BbPullRequestPayloadDto dto = null;
        return dto;
    }

    @Override
    public PullRequestPayload fromBbDto(BbPullRequestPayloadDto dto) {
        // Null input gives null; any other DTO gives a fresh payload with default fields.
        PullRequestPayload model = null;
        if (dto != null) {
            model = new PullRequestPayload();
        }
        return model;
    }

}
