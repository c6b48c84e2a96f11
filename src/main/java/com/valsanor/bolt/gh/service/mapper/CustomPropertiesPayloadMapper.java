/*
 * Reads a custom-property definition webhook DTO into a CustomPropertiesPayload. The action is
 * copied, while sender, organization, installation and the property definition are converted
 * through DtoMapperHandler. No repository is read from this DTO, and toGhModel returns null.
 */
package com.valsanor.bolt.gh.service.mapper;

import com.valsanor.bolt.gh.connector.dto.webhook.GhCustomPropertiesPayloadDto;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CustomPropertiesPayload;
import com.valsanor.bolt.model.gh.CustomPropertyDefinition;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Organization;

public class CustomPropertiesPayloadMapper extends GhBaseModelMapper<GhCustomPropertiesPayloadDto, CustomPropertiesPayload> {

	@Override
	public GhCustomPropertiesPayloadDto toGhModel(CustomPropertiesPayload model) {
		return null;
	}

	@Override
	public CustomPropertiesPayload fromGHModel(GhCustomPropertiesPayloadDto ghModel) {
		CustomPropertiesPayload customPropertiesPayload = null;

		if (ghModel != null) {
			customPropertiesPayload = new CustomPropertiesPayload();

			// The action string is copied unchanged, with no check against known values.
			customPropertiesPayload.setAction(ghModel.getAction());

			Account sender = DtoMapperHandler.getModel(ghModel.getSender(), Account.class);
			customPropertiesPayload.setSender(sender);

			Organization organization = DtoMapperHandler.getModel(ghModel.getOrganization(), Organization.class);
			customPropertiesPayload.setOrganization(organization);

			Installation installation = DtoMapperHandler.getModel(ghModel.getInstallation(), Installation.class);
			customPropertiesPayload.setInstallation(installation);
			
			// The definition is converted by requested type through DtoMapperHandler, the same way
			// as the other nested objects.
			CustomPropertyDefinition definition = DtoMapperHandler.getModel(ghModel.getDefinition(), CustomPropertyDefinition.class);
			customPropertiesPayload.setDefinition(definition);
		}
		return customPropertiesPayload;
	}

}
