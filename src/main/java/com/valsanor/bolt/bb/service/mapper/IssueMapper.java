/*
 * Turns a plugin issue DTO into the shared issue model. It copies the id as the string id and as
 * the number, along with title, body and state. Each label name becomes a label on the issue.
 */
package com.valsanor.bolt.bb.service.mapper;

import com.valsanor.bolt.bb.connector.dto.BbIssueDto;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;

/**
 * Maps a plugin issue; its id is also the issue number. A null DTO gives null.
 */
public class IssueMapper extends BbBaseModelMapper<BbIssueDto, Issue> {

    @Override
    public BbIssueDto toModel(Issue model) {
        return null;
    }

    @Override
    public Issue fromBbDto(BbIssueDto dto) {
        // Stays null when the DTO is null, and that null is returned.
        Issue model = null;
        if (dto != null) {
            // A null DTO id gives a null string id; the number is copied as it is.
            model = new Issue(dto.getId() == null ? null : dto.getId().toString());
            model.setNumber(dto.getId());
            model.setTitle(dto.getTitle());
            model.setBody(dto.getBody());
            model.setState(dto.getState());
            // Names are added in order to the labels list the new issue holds; a null name list
            // adds none.
            if (dto.getLabels() != null) {
                for (String labelName : dto.getLabels()) {
                    Label label = new Label();
                    label.setName(labelName);
                    model.getLabels().add(label);
                }
            }
        }
        return model;
    }

}
