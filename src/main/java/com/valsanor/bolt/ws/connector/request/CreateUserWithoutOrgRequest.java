/*
 * Request body for creating a user outside any organization. The constructor sets the request type
 * and access token and stores the user's email, name and three flags, all read-only afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "createUserWithoutOrg". Creates a user that belongs to no organization yet.
 */
public class CreateUserWithoutOrgRequest extends WsAccessTokenRequest {

    private static final String CREATE_USER_WITHOUT_ORG = "createUserWithoutOrg";

    private String email;
    private String name;
    /**
     * These are primitive booleans, so none of the three flags can be null and the caller has to
     * choose each one in the constructor.
     */
    private boolean isBlocked;
    private boolean isEmailValidation;
    private boolean serviceUser;

    public CreateUserWithoutOrgRequest(String accessToken, String email, String name, boolean isBlocked, boolean isEmailValidation, boolean serviceUser) {
        super(CREATE_USER_WITHOUT_ORG, accessToken);
        this.email = email;
        this.name = name;
        this.isBlocked = isBlocked;
        this.isEmailValidation = isEmailValidation;
        this.serviceUser = serviceUser;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public boolean isEmailValidation() {
        return isEmailValidation;
    }

    public boolean isServiceUser() {
        return serviceUser;
    }
}
