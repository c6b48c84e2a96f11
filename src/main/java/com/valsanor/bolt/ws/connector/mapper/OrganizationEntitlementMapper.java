/*
 * Collects the text of each element under "domainEntitlements" into a list of strings and stores
 * that list on a new OrganizationEntitlement.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps organization entitlement model.
 *
 * @see OrganizationEntitlement
 */
public class OrganizationEntitlementMapper extends BaseModelMapper<OrganizationEntitlement> {

    @Override
    public OrganizationEntitlement getModel(JsonNode jsonNode) {

        OrganizationEntitlement response = new OrganizationEntitlement();

        JsonNode entitlements = jsonNode.get("domainEntitlements");
        List<String> entitlementsList = new ArrayList<>();
        // When the node is absent the list stays empty, so the setter always receives a list and
        // never null.
        if (entitlements != null) {
            for (JsonNode entitlement : entitlements) {
                // asText renders each element as text, so a numeric entry such as 5 is stored as
                // "5".
                entitlementsList.add(entitlement.asText());
            }
        }
        response.setDomainEntitlements(entitlementsList);
        return response;
    }
}
