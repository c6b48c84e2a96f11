/*
 * Invites one user to an organization. The constructor builds the inviter as a UserATO from the
 * inviter email, with its other two constructor arguments null. It also starts a new set that
 * contains the single invitee email.
 */
package com.valsanor.bolt.ws.connector.request;

import com.valsanor.bolt.ws.connector.response.UserATO;

import java.util.HashSet;
import java.util.Set;

public class InviteUserRequest extends WsAccessTokenRequest {
    private static final String INVITE_USERS = "inviteUsers";
    private String orgToken;
    private UserATO inviter;
    /**
     * A HashSet, so duplicate addresses collapse. getEmails returns the set itself, which lets
     * callers add more addresses.
     */
    private Set<String> emails;

    public InviteUserRequest(String accessToken, String orgToken, String email, String inviterEmail) {
        super(INVITE_USERS, accessToken);
        this.orgToken = orgToken;
        inviter = new UserATO(null, inviterEmail, null);
        emails = new HashSet<>();
        emails.add(email);
    }

    public String getOrgToken() {
        return orgToken;
    }

    public UserATO getInviter() {
        return inviter;
    }

    public Set<String> getEmails() {
        return emails;
    }
}
