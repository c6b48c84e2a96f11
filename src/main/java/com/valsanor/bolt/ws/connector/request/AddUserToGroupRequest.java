/*
 * Builds an addUsersToGroups request that puts one user, named by email, into one group, named by
 * group name, within an organization, authenticated with an access token instead of a user key.
 */
package com.valsanor.bolt.ws.connector.request;

import com.valsanor.bolt.ws.connector.response.GroupATO;
import com.valsanor.bolt.ws.connector.response.UserATO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public class AddUserToGroupRequest extends WsAccessTokenRequest {

    private static final String ADD_USERS_TO_GROUPS = "addUsersToGroups";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private Collection<Collection<Object>> assignedUsers;
    //CHECKSTYLE:ON

    public AddUserToGroupRequest(final String accessToken, final String orgToken, final String userEmail,
                                 final String groupName) {
        super(ADD_USERS_TO_GROUPS, accessToken);
        this.orgToken = orgToken;
        // Each inner collection pairs a group with the users to add to it, so the element type has
        // to be Object to hold both kinds.
        this.assignedUsers = new ArrayList<>();

        final LinkedList<Object> innerList = new LinkedList<>();
        innerList.add(new GroupATO(null, groupName, null));
        // For group name G and email E, assignedUsers ends up as [[GroupATO(null, G, null),
        // [UserATO(null, E, null)]]]; the user list is an immutable singleton, so no more users
        // can be added to that pair.
        innerList.add(Collections.singletonList(new UserATO(null, userEmail, null)));
        this.assignedUsers.add(innerList);
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public Collection<Collection<Object>> getAssignedUsers() {
        return this.assignedUsers;
    }
}
