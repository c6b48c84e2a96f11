/*
 * Declares the v2 API contract: log in with email and user key, refresh a token, and turn an
 * environment URL into the API base URL.
 */
package com.valsanor.bolt.api.v2.connector;

import com.valsanor.bolt.api.v2.connector.response.WsSessionResponse;
import com.valsanor.bolt.api.v2.connector.utils.WsApi2Exception;
import com.valsanor.common.logger.LogContext;

@Deprecated
public interface ApiV2Connector {

	@Deprecated
	WsSessionResponse login(LogContext logContext, String environmentUrl, String email, String userKey) throws WsApi2Exception;

	void refreshToken(LogContext logContext, String refreshToken);

	String getApiUrl(String environmentUrl);
}
