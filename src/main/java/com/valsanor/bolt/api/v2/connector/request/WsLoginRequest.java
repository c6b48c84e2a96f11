/*
 * Adds nothing to MendLoginRequest, so method, path, body and response type are all inherited; it
 * only gives that request a name in this package.
 */
package com.valsanor.bolt.api.v2.connector.request;

import com.lorlerix.jsdk.api.model.API2.request.login.MendLoginRequest;

/**
 * Body of POST {apiUrl}/login: the API 2.0 login request.
 */
public class WsLoginRequest extends MendLoginRequest {

    public WsLoginRequest(String email, String password, String orgToken, String userKey) {
        super(email, password, orgToken, userKey);
    }
}
