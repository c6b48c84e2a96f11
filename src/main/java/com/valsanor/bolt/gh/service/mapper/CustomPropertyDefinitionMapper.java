/*
 * Reads a custom-property definition DTO into a CustomPropertyDefinition made of the property name
 * and its default value; writing back returns null.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCustomPropertyDefinitionDto;
import com.valsanor.bolt.model.gh.CustomPropertyDefinition;

public class CustomPropertyDefinitionMapper extends GhBaseModelMapper<GhCustomPropertyDefinitionDto, CustomPropertyDefinition> {

	@Override
	public GhCustomPropertyDefinitionDto toGhModel(CustomPropertyDefinition model) {
		return null;
	}

	@Override
	public CustomPropertyDefinition fromGHModel(GhCustomPropertyDefinitionDto ghModel) {
		CustomPropertyDefinition customPropertyDefinition = null;
		
		if (ghModel != null) {
			String value = null;
			// Only a String default survives; a null default or any other type, such as a list,
			// leaves the default null.
			if (ghModel.getDefault_value() instanceof String) {
				value = (String) ghModel.getDefault_value();
			}
			customPropertyDefinition = new CustomPropertyDefinition(ghModel.getProperty_name(), value);
		}
		
		return customPropertyDefinition;
	}

}
