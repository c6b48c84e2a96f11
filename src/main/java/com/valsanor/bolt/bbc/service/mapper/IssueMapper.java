/*
 * Builds an Issue model from an issue dto. It reduces the provider's states to open or closed and
 * fills the web link even when only the API link is present.
 */
package com.valsanor.bolt.bbc.service.mapper;

import com.valsanor.bolt.bbc.connector.dto.BbcIssueDto;
import com.valsanor.bolt.bbc.connector.enums.BbcIssueState;
import com.valsanor.bolt.model.gh.Issue;

public class IssueMapper extends BaseModelMapper<BbcIssueDto, Issue> {

    @Override
    public Issue getModel(BbcIssueDto dto) {
        if (dto == null) {
            return null;
        }
        Issue model = new Issue(dto.getId().toString());
        if (dto.getLinks() != null) {
            if (dto.getLinks().getHtml() != null) {
                model.setHtmlUrl(dto.getLinks().getHtml().getHref());
            } else if (dto.getLinks().getSelf() != null && dto.getLinks().getSelf().getHref() != null) {
                model.setHtmlUrl(dto.getLinks().getSelf().getHref().replace("https://api.", "https://").replace("/2.0/repositories/", "/"));
            }
        }

        model.setNumber(dto.getId());
        // A missing state counts as open. Only NEW and OPEN, in any letter case, stay open; every
        // other value becomes closed.
        if (dto.getState() == null
                || BbcIssueState.NEW.getValue().equalsIgnoreCase(dto.getState())
                || BbcIssueState.OPEN.getValue().equalsIgnoreCase(dto.getState())
        ) {
            model.setState("open");
        } else {
            model.setState("closed");
        }
        model.setTitle(dto.getTitle());
        // Content is read without a null check, so the dto must carry it.
        model.setBody(dto.getContent().getRaw());

        return model;
    }
}
