/*
 * Reads a custom-property values webhook DTO into a CustomPropertyValuesPayload. Sender,
 * organization, installation and repository are converted through DtoMapperHandler, and each new
 * property value becomes a name and String value pair. Values that are neither null nor a String
 * are left out of the list altogether, and toGhModel returns null.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.GhCustomPropertyDto;
import com.valsanor.bolt.gh.connector.dto.webhook.GhCustomPropertyValuesPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CustomProperty;
import com.valsanor.bolt.model.gh.CustomPropertyValuesPayload;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Organization;
import com.valsanor.bolt.model.gh.Repository;

import java.util.ArrayList;
import java.util.List;

public class CustomPropertyValuesPayloadMapper extends GhBaseModelMapper<GhCustomPropertyValuesPayloadDto, CustomPropertyValuesPayload> {

	@Override
	public GhCustomPropertyValuesPayloadDto toGhModel(CustomPropertyValuesPayload model) {
		return null;
	}

	@Override
	public CustomPropertyValuesPayload fromGHModel(GhCustomPropertyValuesPayloadDto ghModel) {
		CustomPropertyValuesPayload customPropertyValuesPayload = null;

		if (ghModel != null) {
			customPropertyValuesPayload = new CustomPropertyValuesPayload();

			customPropertyValuesPayload.setAction(ghModel.getAction());

			Account sender = DtoMapperHandler.getModel(ghModel.getSender(), Account.class);
			customPropertyValuesPayload.setSender(sender);

			Organization organization = DtoMapperHandler.getModel(ghModel.getOrganization(), Organization.class);
			customPropertyValuesPayload.setOrganization(organization);

			Installation installation = DtoMapperHandler.getModel(ghModel.getInstallation(), Installation.class);
			customPropertyValuesPayload.setInstallation(installation);
			
			Repository repository = DtoMapperHandler.getModel(ghModel.getRepository(), Repository.class);
			customPropertyValuesPayload.setRepository(repository);
			
			// When the DTO has no new values, the setter is not called and the payload keeps
			// whatever list it was created with.
			if (ghModel.getNew_property_values() != null) {
				List<CustomProperty> customProperties = new ArrayList<>();
				for (GhCustomPropertyDto property : ghModel.getNew_property_values()) {
					Object value = property.getValue();
					// A null value is kept as an explicit null entry, a String is kept as is, and
					// other types are dropped: values a="x", b=null, c=[p, q] give [(a, "x"), (b,
					// null)].
					if (value == null) {
						customProperties.add(new CustomProperty(property.getProperty_name(), null));
					} else if (value instanceof String){
						customProperties.add(new CustomProperty(property.getProperty_name(), (String) value));
					}
				}
				customPropertyValuesPayload.setNewPropertyValues(customProperties);
			}
		}
		return customPropertyValuesPayload;
	}

}
