/*
 * Holds a project token and a key UUID for a getLibrarySourceFiles call, with the operation name
 * and user key passed to BaseWsRequest.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetLibrarySourceFilesRequest extends BaseWsRequest {
    private static final String GET_LIBRARY_SOURCE_FILES = "getLibrarySourceFiles";
    private String projectToken;
    private String keyUuid;

    public GetLibrarySourceFilesRequest(final String userKey, final String projectToken, final String keyUuid) {
        // Both values are Strings taken as projectToken then keyUuid, so the order at the call
        // site matters.
        super(GET_LIBRARY_SOURCE_FILES, userKey);
        this.projectToken = projectToken;
        this.keyUuid = keyUuid;
    }

    public String getProjectToken() {
        return this.projectToken;
    }

    public void setProjectToken(final String projectToken) {
        this.projectToken = projectToken;
    }

    public String getKeyUuid() {
        return this.keyUuid;
    }

    public void setKeyUuid(final String keyUuid) {
        this.keyUuid = keyUuid;
    }
}
