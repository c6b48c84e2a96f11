/*
 * Turns a list of custom property DTOs into a repository custom properties model, keeping the name
 * and value of each property. toGhModel returns null.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCustomPropertyDto;
import com.valsanor.bolt.model.gh.CustomProperty;
import com.valsanor.bolt.model.gh.RepositoryCustomProperties;

import java.util.ArrayList;
import java.util.List;

public class RepositoryCustomPropertiesMapper
		extends GhBaseModelMapper<List<GhCustomPropertyDto>, RepositoryCustomProperties> {

	@Override
	public List<GhCustomPropertyDto> toGhModel(RepositoryCustomProperties model) {
		return null;
	}

	@Override
	public RepositoryCustomProperties fromGHModel(List<GhCustomPropertyDto> ghModel) {
		RepositoryCustomProperties repositoryCustomProperties = null;
		// An empty list still yields a model, with an empty property list; only null input yields
		// null.
		if (ghModel != null) {
			repositoryCustomProperties = new RepositoryCustomProperties();
			List<CustomProperty> customProperties = new ArrayList<>();
			for (GhCustomPropertyDto property : ghModel) {
				Object value = property.getValue();
				// Only null or String values are kept. A value of any other type is dropped, so
				// that property is absent from the result.
				if (value == null) {
					customProperties.add(new CustomProperty(property.getProperty_name(), null));
				} else if (value instanceof String) {
					customProperties.add(new CustomProperty(property.getProperty_name(), (String) value));
				}
			}
			repositoryCustomProperties.setCustomProperties(customProperties);
		}
		return repositoryCustomProperties;
	}

}
