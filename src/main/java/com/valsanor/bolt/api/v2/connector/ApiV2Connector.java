/*
 * Declares a v2 API session contract: log in with an email and user key, refresh a token, and
 * derive the API base URL from an environment URL.
 */
package com.valsanor.bolt.api.v2.connector;

import com.valsanor.bolt.api.v2.connector.response.WsSessionResponse;
import com.valsanor.bolt.api.v2.connector.utils.WsApi2Exception;
import com.valsanor.common.logger.LogContext;

@Deprecated
public interface ApiV2Connector {

    @Deprecated
    WsSessionResponse login(LogContext logContext, String environmentUrl, String email, String userKey) throws WsApi2Exception;

    WsSessionResponse refreshToken(LogContext logContext, String environmentUrl, String refreshToken) throws WsApi2Exception;

    String getApiUrl(String environmentUrl);
}
