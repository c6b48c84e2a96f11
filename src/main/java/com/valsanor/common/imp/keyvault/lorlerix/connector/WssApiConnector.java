/*
 * Posts a JSON request for agent configuration and returns the parsed response with its encrypted
 * values decrypted. getAgentConfiguration rewrites the URL onto the internal path and builds the
 * request. It hands off to getForObject, which serializes the request, sends it through
 * postRequest and deserializes the body. The constructor builds one HttpClient, with an optional
 * proxy and response-size cap, and every request shares it. HTTP failures, unexpected statuses,
 * error bodies and parse failures are logged and returned as null instead of thrown.
 */
package com.valsanor.common.imp.keyvault.lorlerix.connector;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.crypto.Crypto;
import com.valsanor.common.http.HttpClient;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.imp.keyvault.lorlerix.connector.dto.AgentConfigurationRequestDto;
import com.valsanor.common.imp.keyvault.lorlerix.connector.dto.AgentConfigurationResponseDto;
import com.valsanor.common.imp.keyvault.lorlerix.connector.dto.ErrorResponseDto;
import com.valsanor.common.imp.keyvault.lorlerix.connector.dto.WsBaseRequestDto;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WssApiConnector {
	private static final String PROXY_HOST = "proxy.host";
	private static final String PROXY_PORT = "proxy.port";
	private static final String PROXY_USER = "proxy.user";
	private static final String PROXY_PASSWORD = "proxy.password";
	private static final String APP_INTERNAL_API_PATH = "app.internal.api.path";
	private static final String APP_INTERNAL_API_PATH_DEFAULT = "/internal";
	private static final String LOG_CONTEXT_ID = "ctxId";
	private static final String POST_HTTP_METHOD = "POST";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String APPLICATION_JSON = "application/json";
	/**
	 * Read timeout in milliseconds. Together with the 3000 ms connect timeout below, it is passed
	 * on every postRequest call.
	 */
	private static final int HTTP_READ_TIMEOUT_DEFAULT = 5000;
	private static final int HTTP_CONNECT_TIMEOUT_DEFAULT = 3000;
	private static final String BOLT_OP_SECRET_KEY = "bolt.op.secret.Key";
	public static final String MAX_API_RESPONSE_SIZE_KEY = "mend.api.max.response.size.mb";
	public static final String MAX_API_RESPONSE_SIZE_ENV_VAR_NAME = "MEND_MAX_API_RESPONSE_SIZE";
	/**
	 * Zero leaves the HttpClient's own limit in place, because only positive values are applied.
	 */
	public static final int MAX_API_RESPONSE_SIZE_DEFAULT_VALUE = 0;

	private JsonSerializer jsonSerializer;
	private Logger logger;
	private String internalApiPath;
	protected ConfigurationMgr config;
	private Crypto crypto;
	private HttpClient httpClient;

	public WssApiConnector(IocContainer ioc) {
		this.config = ioc.get(ConfigurationMgr.class);
		this.crypto = ioc.get(Crypto.class);
		this.jsonSerializer = ioc.get(JsonSerializer.class);
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(WssApiConnector.class);
		ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
		this.internalApiPath = config.getString(APP_INTERNAL_API_PATH, APP_INTERNAL_API_PATH_DEFAULT);
		// Prefixes a slash when one is missing, for example "internal" becomes "/internal", so
		// that setInternalApiUrl replaces and appends a proper path segment.
		if (!internalApiPath.startsWith("/")) {
			internalApiPath = "/" + internalApiPath;
		}

		this.httpClient = new HttpClient();
		String user = config.getString(PROXY_USER, null);
		String password = config.getString(PROXY_PASSWORD, null);
		String hostname = config.getString(PROXY_HOST, null);
		String port = config.getString(PROXY_PORT, null);
		// The proxy is set only when a host is configured. Port, user and password are passed as
		// read, and any of them may be null.
		if (StringUtils.isNotBlanks(hostname)) {
			httpClient.setProxy(hostname, port, user, password);
		}
		// The limit, in megabytes, is looked up under the configuration key with the environment
		// variable name as a further source.
		int maxApiResponseSize = config.getInt(MAX_API_RESPONSE_SIZE_KEY, MAX_API_RESPONSE_SIZE_DEFAULT_VALUE, MAX_API_RESPONSE_SIZE_ENV_VAR_NAME);
		if (maxApiResponseSize > 0) {
			httpClient.setMaxResponseSizeMegabytes(maxApiResponseSize);
		}
	}

	public AgentConfigurationResponseDto getAgentConfiguration(LogContext logContext, String url, String userKey, String orgToken, String agentType, String agentVersion) {

		url = setInternalApiUrl(url);
		// The decryption key is read from configuration on every call.
		String secretKey = this.config.getString(BOLT_OP_SECRET_KEY);

		AgentConfigurationRequestDto request = new AgentConfigurationRequestDto(userKey, orgToken, agentType, agentVersion);

		AgentConfigurationResponseDto agentConf = getForObject(logContext, url, request, AgentConfigurationResponseDto.class);
		// A missing or empty configuration map is logged as a failure, but the response object is
		// still returned, so callers can receive a non-null value with no entries.
		if (agentConf != null && agentConf.getConfiguration() != null && !agentConf.getConfiguration().isEmpty()) {
			// values prefixed with "encrypt:" are decrypted in place with the configured secret key
			Map<String, String> config = agentConf.getConfiguration();
			for (String key : config.keySet()) {
				String paramValue = config.get(key);
				if (paramValue.startsWith("encrypt:")) {
					// Strips the marker before decrypting, for example "encrypt:abc" passes "abc"
					// to decrypt. The result overwrites the value in the same map the caller
					// receives.
					paramValue = paramValue.replace("encrypt:", "");
					paramValue = crypto.decrypt(paramValue, secretKey, null);
					config.put(key, paramValue);
				}
			}
		} else {
			logger.error(logContext, "Failed to get agent configuration from server");
		}

		return agentConf;
	}

	/**
	 * Returns null in three cases: a blank body, a body treated as an error, or a body that fails
	 * to deserialize into tClass.
	 */
	protected <T> T getForObject(LogContext logContext, String strUrl, WsBaseRequestDto requestMessage, Class<T> tClass) {
		String requestBody;
		String response;
		requestBody = jsonSerializer.serialize(requestMessage);

		// The elapsed time covers only the HTTP post and is logged at debug level.
		long start = System.currentTimeMillis();
		logger.debug(logContext, "Start Mend request [WSS_REQUEST_TYPE=" + requestMessage.getRequestType() + "]");
		response = postRequest(logContext, strUrl, requestBody);
		long requestTime = System.currentTimeMillis() - start;
		logger.debug(logContext, "End Mend request [WSS_REQUEST_TYPE=" + requestMessage.getRequestType() + ";WSS_REQUEST_TIME=" + requestTime + "]");

		if (StringUtils.isNotBlank(response)) {
			try {
				// Any body that contains the text "errorCode" anywhere is parsed as an error
				// response, logged, and turned into null.
				if (response.contains("errorCode")) {
					ErrorResponseDto errorResponse = jsonSerializer.deserialize(response, ErrorResponseDto.class);
					logger.error(logContext, "Mend KeyVault - Mend Server return " + errorResponse.toString());
					return null;
				} else {
					return jsonSerializer.deserialize(response, tClass);
				}
			} catch (Exception e) {
				logger.error(logContext, "Mend KeyVault - Failed to deserialize response");
				return null;
			}
		}
		logger.error(logContext, "Mend KeyVault - Failed to get response from Mend Server");
		return null;
	}
	/**
	 * Returns the response body only for status 200, 201 or 202. Any other status and any
	 * IOException are logged and yield null.
	 */
	private String postRequest(LogContext logContext, String strUrl, String dataJson) {
		Map<String,String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");

		if (dataJson != null && !dataJson.isEmpty()) {
			byte[] postDataBytes = dataJson.getBytes(StandardCharsets.UTF_8);
			// Content-Length counts UTF-8 bytes, not characters. For example, "é" contributes 2.
			headers.put("Content-Length", String.valueOf(postDataBytes.length));
		}

		try {
			HttpResponse httpResponse = httpClient.sendPostRequest(strUrl, headers, HTTP_CONNECT_TIMEOUT_DEFAULT, HTTP_READ_TIMEOUT_DEFAULT, true, dataJson);
			// The response code is a String, so it is compared against the string forms "200",
			// "201" and "202".
			if (!httpResponse.getResponseCode().equals(String.valueOf(HttpURLConnection.HTTP_OK)) && !httpResponse.getResponseCode().equals(String.valueOf(HttpURLConnection.HTTP_CREATED)) &&
					!httpResponse.getResponseCode().equals(String.valueOf(HttpURLConnection.HTTP_ACCEPTED))) {
				logger.error(logContext, "Failed to get agent configuration from Mend. ResponseCode: " + httpResponse.getResponseCode());
				return null;
			}
			return httpResponse.getResponseBody();
		} catch (IOException e) {
			logger.error(logContext, "Failed to get agent configuration from Mend", e);
		}
		return null;
	}

	private String postRequestOld(LogContext logContext, String strUrl, String dataJson) {
		try {
			URL url = new URL(strUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod(POST_HTTP_METHOD);
			connection.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON);
			this.setLogContextIdHeader(logContext, connection);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(3000);

			if (dataJson != null && !dataJson.isEmpty()) {
				byte[] postDataBytes = dataJson.getBytes(StandardCharsets.UTF_8);
				connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
				connection.getOutputStream().write(postDataBytes);
			}

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_CREATED &&
					connection.getResponseCode() != HttpURLConnection.HTTP_ACCEPTED) {
				logger.error(logContext, "Mend KeyVault - Failed to send message request to Mend KeyVault ResponseCode: " + connection.getResponseCode());
				return null;
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			StringBuilder response = new StringBuilder();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			return response.toString();
		} catch (IOException e) {
			logger.error(logContext, "Mend KeyVault - Failed to send message request to Mend KeyVault", e);
		}
		return null;
	}

	private void setLogContextIdHeader(LogContext logContext, HttpURLConnection connection) {
		if (logContext != null) {
			connection.setRequestProperty(LOG_CONTEXT_ID, logContext.getLogContext());
		}
	}

	// maps the public "/api" endpoint onto the internal API path
	private String setInternalApiUrl(String url) {
		// Every "/api" after the host becomes the internal path. For example, "x/api" becomes "x/internal".
		String internalApiUrl = StringUtils.replaceInUrlPath(url, "/api", internalApiPath);
		// Appends the internal path when the rewritten URL does not already end with it, so a URL
		// with no "/api" segment still reaches the internal endpoint.
		if (!internalApiUrl.endsWith(internalApiPath)) {
			internalApiUrl = internalApiUrl + internalApiPath;
		}
		return internalApiUrl;
	}

}
