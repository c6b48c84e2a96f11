/*
 * Logs in to the v2 API through a Spring RestTemplate, going through an HTTP proxy when
 * configuration names one. The constructor builds the template, wraps it in Rest2Caller and
 * WsApi2, and shares one header map with WsApi2. Login posts the credentials, keeps the returned
 * JWT and puts it into that map as a bearer header, so later WsApi2 calls on this instance carry
 * it. getApiUrl supplies the base URL that login posts to.
 */
package com.valsanor.bolt.api.v2.connector.impl;

import com.valsanor.bolt.api.v2.connector.ApiV2Connector;
import com.valsanor.bolt.api.v2.connector.WsApi2;
import com.valsanor.bolt.api.v2.connector.request.WsLoginRequest;
import com.valsanor.bolt.api.v2.connector.response.WsSessionResponse;
import com.valsanor.bolt.api.v2.connector.utils.Api2ResponseWrapper;
import com.valsanor.bolt.api.v2.connector.utils.Rest2Caller;
import com.valsanor.bolt.api.v2.connector.utils.WsApi2Exception;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.RestApiConnector;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class ApiV2ConnectorImpl implements ApiV2Connector {
	private static final String WSS_API_V2_URL = "wss.api.v2.url";
	private static final String WSS_API_V2_URL_DEFAULT = "https://api-dev.service.example/api/v2.0";
	private static final String PROXY_HOST_KEY = "proxy.host";
	private static final String PROXY_PORT_KEY = "proxy.port";
	private static final String PROXY_USER_KEY = "proxy.user";
	private static final String PROXY_PASSWORD_KEY = "proxy.password";
	private static final String PROXY_FOR_ALL_KEY = "proxy.for.all";
	private static final boolean PROXY_FOR_ALL_DEFAULT = false;
	private final ConfigurationMgr config;
	private Logger logger;
	private Map<String, String> headers;
	/**
	 * Last token returned by login; null until a login succeeds.
	 */
	private String jwtToken;
	private WsApi2 fetcher;

	public ApiV2ConnectorImpl(IocContainer ioc) {
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(RestApiConnector.class);
		// This map goes to WsApi2 without copying, so the bearer token set at login goes into it.
		headers = new HashMap<>();
		this.config = ioc.get(ConfigurationMgr.class);
		final String user = config.getString(PROXY_USER_KEY, null);
		final String password = config.getString(PROXY_PASSWORD_KEY, null);
		final String hostname = config.getString(PROXY_HOST_KEY, null);
		final String port = config.getString(PROXY_PORT_KEY, null);

		final RestTemplate restTemplate = new RestTemplate();
		// The proxy is used only when a host is configured; the port is then parsed as an int, so
		// it must be set and numeric or the constructor throws NumberFormatException.
		if (StringUtils.isNotBlank(hostname)) {
			final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostname, Integer.parseInt(port)));
			final SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
			requestFactory.setProxy(proxy);
			restTemplate.setRequestFactory(requestFactory);
			// Only when both values are non-empty, the JVM-wide default Authenticator (as in
			// HttpClient.setProxy) answers the proxy's challenge, also for the CONNECT of an https
			// tunnel; it answers proxy requests only.
			if (ObjectUtils.isNotEmpty(user) && ObjectUtils.isNotEmpty(password)) {
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password.toCharArray()) : null;
					}
				});
			}
		}

		final Rest2Caller rest2Caller = new Rest2Caller(logger, restTemplate);
		fetcher = new WsApi2(headers, rest2Caller);
	}

	public String getJwtToken() {
		return jwtToken;
	}

	@Override
	public WsSessionResponse login(LogContext logContext, String environmentUrl, String email, String userKey) throws WsApi2Exception {
		// Only email and userKey are filled in; the two middle arguments stay null.
		WsLoginRequest request = new WsLoginRequest(email, null, null, userKey);
		// The explicit wrapper type lets WsApi2 unwrap the retVal of Api2ResponseWrapper into a
		// WsSessionResponse.
		WsSessionResponse response = fetcher.call(logContext, getApiUrl(environmentUrl) + "/login", request, HttpMethod.POST, new ParameterizedTypeReference<Api2ResponseWrapper<WsSessionResponse>>() {
		});
		// The token is stored and set as the header only after the call returns, so a failed call
		// throws before either changes; a blank token leaves any earlier header in place.
		this.jwtToken = response.getJwtToken();
		fetcher.setAuthHeader(response.getJwtToken());
		return response;
	}

	@Override
	public void refreshToken(LogContext logContext, String refreshToken) {

	}

	@Override
	public String getApiUrl(String environmentUrl) {

		if (environmentUrl != null && !environmentUrl.contains("localhost")) {
			String apiUrl = environmentUrl.replace("https://", "https://api-");
			return apiUrl + "/v2.0";
		} else {
			// A null URL, or one containing localhost, falls back to the configured wss.api.v2.url
			// or to the built-in default.
			return this.config.getString(WSS_API_V2_URL, WSS_API_V2_URL_DEFAULT);
		}
	}
}
