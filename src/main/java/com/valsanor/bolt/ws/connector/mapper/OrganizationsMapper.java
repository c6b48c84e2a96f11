/*
 * Maps the "organizations" array of a response to a list, converting each element through
 * WsMapperFactory from its JSON string with Organization as the target type.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Organization;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps {@link Organization}s model.
 */
public class OrganizationsMapper extends BaseModelMapper {

	@Override
	public List<Organization> getModel(JsonNode jsonNode) {
		List<Organization> orgs = null;

		JsonNode orgsNode = jsonNode.get("organizations");
		// A missing "organizations" key gives null, while an empty array gives an empty list;
		// elements that map to null are dropped.
		if (orgsNode != null) {
			orgs = new ArrayList<>();

			for (JsonNode org : orgsNode) {
				Organization organization = WsMapperFactory.getModel(org.toString(), Organization.class);
				if (organization != null) {
					orgs.add(organization);
				}
			}
		}

		return orgs;
	}

}
