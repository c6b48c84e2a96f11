package com.lorlerix.jsdk.api.model.API2.response.login;

import com.lorlerix.jsdk.api.model.API2.response.WsSessionResponse;

/**
 * retVal of a login: the session fields of WsSessionResponse (jwtToken, orgUuid, ...).
 */
public class MendSessionDto extends WsSessionResponse {
}
