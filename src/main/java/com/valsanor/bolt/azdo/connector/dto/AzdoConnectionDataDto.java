package com.valsanor.bolt.azdo.connector.dto;

/**
 * Subset of the response of the AZDO {@code _apis/connectionData} endpoint.
 */
public class AzdoConnectionDataDto {

    /** Id of the AZDO instance. */
    private String instanceId;

    /** The user the validated token belongs to. */
    private AuthenticatedUser authenticatedUser;

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Returns null when the response had no authenticatedUser object.
     */
    public String getAuthenticatedUserId() {
        return authenticatedUser == null ? null : authenticatedUser.getId();
    }

    public static class AuthenticatedUser {
        private String id;

        public String getId() {
            return id;
        }
    }
}
