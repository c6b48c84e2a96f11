/*
 * Base for requests authorized by an access token. A subclass passes its fixed request type and
 * the token; this class keeps the token in its own field and also hands it to BaseWsRequest as
 * userKey.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * A request authorised by an access token. The token is sent as accessToken and also fills
 * userKey (so it goes out in the ws-userkey header as well); the two fields are separate
 * afterwards.
 */
public abstract class WsAccessTokenRequest extends BaseWsRequest {

    private String accessToken;

    protected WsAccessTokenRequest(String requestType, String accessToken) {
        super(requestType, accessToken);
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
