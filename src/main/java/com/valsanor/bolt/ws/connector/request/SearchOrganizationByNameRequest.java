/*
 * Searches organizations by a name value, sending the fixed type name and an access token to
 * WsAccessTokenRequest. The search value is set only in the constructor, since there is no setter.
 */
package com.valsanor.bolt.ws.connector.request;

public class SearchOrganizationByNameRequest extends WsAccessTokenRequest {
    private static final String SEARCH_ORGANIZATION_BY_NAME = "searchOrganizationByName";
    private String searchValue;

    public SearchOrganizationByNameRequest(String accessToken, String searchValue) {
        super(SEARCH_ORGANIZATION_BY_NAME, accessToken);
        this.searchValue = searchValue;
    }

    public String getSearchValue() {
        return searchValue;
    }
}
