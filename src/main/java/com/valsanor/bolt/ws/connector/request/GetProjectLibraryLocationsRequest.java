/*
 * Request body asking where a project's libraries were found, keyed by project token. It extends
 * BaseWsRequest directly, so the key it is given is carried only as userKey and there is no
 * accessToken field.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "getProjectLibraryLocations". Reads where each library of the project was found.
 */
public class GetProjectLibraryLocationsRequest extends BaseWsRequest {

    private static final String GET_PROJECT_LIBRARY_LOCATIONS = "getProjectLibraryLocations";

    private String projectToken;

    public GetProjectLibraryLocationsRequest(String userKey, String projectToken) {
        super(GET_PROJECT_LIBRARY_LOCATIONS, userKey);
        this.projectToken = projectToken;
    }

    public String getProjectToken() {
        return projectToken;
    }
}
