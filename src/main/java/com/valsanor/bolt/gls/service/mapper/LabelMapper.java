/*
 * Maps a label DTO to the Label model, copying colour and description and taking the name from
 * either the name or the title field.
 */
package com.valsanor.bolt.gls.service.mapper;

import com.valsanor.bolt.gls.connector.dto.LabelDto;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.common.utils.StringUtils;

public class LabelMapper extends BaseModelMapper<LabelDto, Label> {

	@Override
	public LabelDto getDto(Label model) {
		LabelDto glDto = null;
		
		return glDto;
	}

	
	@Override
	public Label getModel(LabelDto glDto) {
		Label model = null;
		if (glDto != null) {
			model = new Label();
			// Title is used whenever name is null or blank, and title itself may also be null.
			if(StringUtils.isNotBlankOrWhitespace(glDto.getName())) {
				model.setName(glDto.getName());
			} else {
				model.setName(glDto.getTitle());
			}
			model.setColor(glDto.getColor());
			model.setDescription(glDto.getDescription());
		}

		return model;
	}

}
