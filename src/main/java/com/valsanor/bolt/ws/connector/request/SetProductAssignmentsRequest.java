/*
 * Sets a product's member and admin assignments, each given as a single group name. For each
 * non-null name the constructor builds an AssignmentATO that holds a one-entry GroupATO list and
 * an empty second list. A null name leaves that assignment null, and setters can replace either
 * assignment later.
 */
package com.valsanor.bolt.ws.connector.request;

import com.valsanor.bolt.ws.connector.response.AssignmentATO;
import com.valsanor.bolt.ws.connector.response.GroupATO;

import java.util.ArrayList;
import java.util.List;

public class SetProductAssignmentsRequest extends WsAccessTokenRequest {
    private static final String SET_PROD_ASSIGNMENT_REQUEST = "setProductAssignments";
    private String productToken;
    private AssignmentATO productMembership;
    private AssignmentATO productAdmins;

    public SetProductAssignmentsRequest(String accessToken, String productToken, String usersGroupName, String adminsGroupName) {
        super(SET_PROD_ASSIGNMENT_REQUEST, accessToken);
        this.productToken = productToken;
        // With usersGroupName "devs" and adminsGroupName null, productMembership gets one GroupATO
        // built from "devs" while productAdmins stays null.
        if (usersGroupName != null) {
            List<GroupATO> groupAssignments = new ArrayList<>();
            // The group is built from the name alone, with its first and third constructor
            // arguments null.
            groupAssignments.add(new GroupATO(null, usersGroupName, null));
            productMembership = new AssignmentATO(groupAssignments, new ArrayList<>());
        }
        if (adminsGroupName != null) {
            List<GroupATO> groupAssignments = new ArrayList<>();
            groupAssignments.add(new GroupATO(null, adminsGroupName, null));
            productAdmins = new AssignmentATO(groupAssignments, new ArrayList<>());
        }
    }

    public String getProductToken() {
        return productToken;
    }

    public void setProductToken(String productToken) {
        this.productToken = productToken;
    }

    public AssignmentATO getProductMembership() {
        return productMembership;
    }

    public void setProductMembership(AssignmentATO productMembership) {
        this.productMembership = productMembership;
    }

    public AssignmentATO getProductAdmins() {
        return productAdmins;
    }

    public void setProductAdmins(AssignmentATO productAdmins) {
        this.productAdmins = productAdmins;
    }
}
