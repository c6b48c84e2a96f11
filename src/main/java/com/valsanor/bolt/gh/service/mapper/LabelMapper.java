/*
 * Maps labels between DTO and model; on the way out, only name, color and description are sent.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhLabelDto;
import com.valsanor.bolt.model.gh.Label;

public class LabelMapper extends GhBaseModelMapper<GhLabelDto, Label> {

    @Override
    public GhLabelDto toGhModel(Label model) {
        // The model must be non-null, and its id is not passed to the DTO.
        GhLabelDto request = new GhLabelDto(model.getName(), model.getColor(), model.getDescription());
        return request;
    }

    @Override
    public Label fromGHModel(GhLabelDto ghModel) {
        Label label = null;
        if(ghModel!=null) {
            // A non-null DTO must have an id.
            label = new Label(ghModel.getId().toString());
            label.setName(ghModel.getName());
            label.setDescription(ghModel.getDescription());
            label.setColor(ghModel.getColor());
        }
        return label;
    }
}
