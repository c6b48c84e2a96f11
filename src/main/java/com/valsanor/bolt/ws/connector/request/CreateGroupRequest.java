/*
 * Builds a createGroup request from an organization token and a group name and description,
 * authenticated with an access token passed to WsAccessTokenRequest.
 */
package com.valsanor.bolt.ws.connector.request;

import com.valsanor.bolt.ws.connector.response.GroupATO;

public class CreateGroupRequest extends WsAccessTokenRequest {

    private static final String CREATE_GROUP = "createGroup";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private GroupATO group;
    //CHECKSTYLE:ON

    public CreateGroupRequest(final String accessToken, final String orgToken, final String groupName, final String groupDescription) {
        super(CREATE_GROUP, accessToken);
        this.orgToken = orgToken;
        // The GroupATO gets null first, then the name and description; setGroup can later replace
        // the whole object.
        group = new GroupATO(null, groupName, groupDescription);
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public GroupATO getGroup() {
        return this.group;
    }

    public void setGroup(final GroupATO group) {
        this.group = group;
    }
}
