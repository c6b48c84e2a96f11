/*
 * Builds organization details only when an orgToken field is present, so a null result marks a
 * response without one. Name, creation time and message are copied as text, and the message is
 * stored as extra data.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.OrganizationDetails;

public class OrganizationDetailsMapper extends BaseModelMapper {

    @Override
    public OrganizationDetails getModel(JsonNode jsonNode) {

        OrganizationDetails orgDetails = null;

        String orgToken = getNodeString(jsonNode, "orgToken");
        // A JSON null orgToken still passes this check, because getNodeString returns the text
        // "null" for it.
        if (orgToken != null) {

            orgDetails = new OrganizationDetails();
            orgDetails.setOrgToken(orgToken);

            String orgName =  getNodeString(jsonNode, "orgName");
            orgDetails.setOrgName(orgName);

            String creationTime =  getNodeString(jsonNode, "creationTime");
            orgDetails.setCreationTime(creationTime);

            String message =  getNodeString(jsonNode, "message");
            orgDetails.setExtraData(message);

            // Each count is null unless its field is a JSON number, so a quoted "3" is dropped
            // while 3 becomes 3L.
            Long numberOfProducts = getNodeLong(jsonNode, "numberOfProducts");
            orgDetails.setNumberOfProducts(numberOfProducts);

            Long numberOfProjects = getNodeLong(jsonNode, "numberOfProjects");
            orgDetails.setNumberOfProjects(numberOfProjects);
            
            Long numberOfGroups = getNodeLong(jsonNode, "numberOfGroups");
            orgDetails.setNumberOfGroups(numberOfGroups);

            Long numberOfUsers = getNodeLong(jsonNode, "numberOfUsers");
            orgDetails.setNumberOfUsers(numberOfUsers);
        }

        return orgDetails;
    }
}
