/*
 * Sends v2 API requests through Rest2Caller, using a header map it shares with its creator, and
 * unwraps the retVal from each Api2ResponseWrapper reply. setAuthHeader writes the bearer token
 * into that map. authCall refuses to send until that token is present, then delegates to call.
 */
package com.valsanor.bolt.api.v2.connector;

import com.valsanor.bolt.api.v2.connector.request.Api2Request;
import com.valsanor.bolt.api.v2.connector.utils.Api2ResponseWrapper;
import com.valsanor.bolt.api.v2.connector.utils.Rest2Caller;
import com.valsanor.bolt.api.v2.connector.utils.WsApi2Exception;
import com.valsanor.common.logger.LogContext;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class WsApi2 {

	private static final String AUTHORIZATION = "authorization";

	public static final int DEFAULT_TIMEOUT = 600000;

	private final Rest2Caller rest2Caller;

	private final Map<String, String> headers;

	public WsApi2(Map<String, String> headers, Rest2Caller rest2Caller) {
		this.rest2Caller = rest2Caller;
		this.headers = headers;
	}

	/**
	 * Blank tokens are ignored, so an earlier authorization header stays in effect.
	 */
	public void setAuthHeader(String jwtToken) {
		if (StringUtils.isNotBlank(jwtToken)) {
			this.headers.put(AUTHORIZATION, "Bearer " + jwtToken);
		}
	}

	public <G> G authCall(final LogContext logContext, String url, Api2Request request, HttpMethod method, ParameterizedTypeReference<Api2ResponseWrapper<G>> responseClass)
			throws WsApi2Exception {
		// make sure authorization header exists
		if (this.headers.get(AUTHORIZATION) == null) {
			throw new WsApi2Exception("authorization header not found.");
		} else {
			return call(logContext, url, request, method, responseClass);
		}
	}

	// generic type for call return
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <R> R call(final LogContext logContext, String url, Api2Request request, HttpMethod method, ParameterizedTypeReference typeReference)
			throws WsApi2Exception {
		if (StringUtils.isBlank(url)) {
			throw new WsApi2Exception("url is null");
		}
		// The live headers map is passed on each call, so headers set later apply to the requests
		// that follow.
		ResponseEntity<Api2ResponseWrapper<R>> responseEntity = rest2Caller.performRequest(logContext, url, request, method, this.headers, typeReference);
		// A missing entity or body becomes WsApi2Exception, while a body whose retVal is null is
		// returned as null.
		if (responseEntity == null || responseEntity.getBody() == null) {
			throw new WsApi2Exception("response is null.");
		}
		R result = responseEntity.getBody().getRetVal();

		return result;
	}
}
