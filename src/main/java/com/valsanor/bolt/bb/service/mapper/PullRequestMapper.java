/*
 * Converts a connector pull-request DTO into the shared PullRequest model by copying its id,
 * timestamps, description, title, first self link, state and version.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.bb.connector.dto.PullRequestDto;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.common.utils.DateTimeUtils;

public class PullRequestMapper extends BbBaseModelMapper<PullRequestDto, PullRequest> {

    /**
     * Pattern for the DTO's created and updated timestamps: seconds with three-digit milliseconds
     * and an ISO offset such as +02:00 or Z.
     */
    private static String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    @Override
    public PullRequestDto toModel(PullRequest model) {
        PullRequestDto dto = null;
        return dto;
    }

    @Override
    public PullRequest fromBbDto(PullRequestDto dto) {
        PullRequest model = null;
        // A DTO without an id maps to null, because the id becomes the model's identifier.
        if (dto != null && dto.getId() != null) {
            model = new PullRequest(dto.getId().toString());
            model.setCreatedAt(DateTimeUtils.parseDate(dto.getCreatedDate(), dateFormat));
            model.setUpdatedAt(DateTimeUtils.parseDate(dto.getUpdatedDate(), dateFormat));
            model.setBody(dto.getDescription());
            model.setTitle(dto.getTitle());
            // Only the first self link becomes the URL; a missing or empty link list leaves the
            // URL unset.
            if (dto.getLinks() != null && dto.getLinks().getSelf() != null && !dto.getLinks().getSelf().isEmpty()) {
                model.setUrl(dto.getLinks().getSelf().get(0).getHref());
            }
            model.setState(dto.getState());
            // The DTO's version value fills the model's number field.
            model.setNumber(dto.getVersion().toString());
        }
        return model;
    }

}
