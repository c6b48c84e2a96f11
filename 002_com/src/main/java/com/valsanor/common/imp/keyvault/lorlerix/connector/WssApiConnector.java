/*
 * Fetches an agent configuration map from a remote HTTP API by posting a JSON request, then
 * decrypts the values marked as encrypted. getAgentConfiguration rewrites the base URL to the
 * internal API path and builds the request DTO. It hands the DTO to getForObject, which serializes
 * it, sends it through postRequest and deserializes the reply. The HTTP client, proxy and internal
 * path are fixed in the constructor. Transport errors, rejected status codes, error replies and
 * parse failures are logged and become null rather than exceptions.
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
import java.util.HashMap;
import java.util.Map;

public class WssApiConnector {
    private static final String PROXY_HOST = "proxy.host";
    private static final String PROXY_PORT = "proxy.port";
    private static final String PROXY_USER = "proxy.user";
    private static final String PROXY_PASSWORD = "proxy.password";
    private static final String APP_INTERNAL_API_PATH = "app.internal.api.path";
    private static final String APP_INTERNAL_API_PATH_DEFAULT = "/internal";
    /**
     * Header name that carries the log context ID, set only by setLogContextIdHeader.
     */
    private static final String LOG_CONTEXT_ID = "ctxId";
    private static final String POST_HTTP_METHOD = "POST";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Both timeouts are in milliseconds.
     */
    private static final int HTTP_READ_TIMEOUT_DEFAULT = 5000;
    private static final int HTTP_CONNECT_TIMEOUT_DEFAULT = 3000;
    /**
     * Configuration key of the secret used to decrypt the values marked "encrypt:".
     */
    private static final String BOLT_OP_SECRET_KEY = "bolt.op.secret.Key";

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
            // Forces a leading slash, so a configured "internal" becomes "/internal". This keeps
            // setInternalApiUrl from joining the host and the path without a separator.
            if (!this.internalApiPath.startsWith("/")) {
                this.internalApiPath = "/" + internalApiPath;
            }
            this.httpClient = new HttpClient();
            String user = config.getString(PROXY_USER, null);
            String password = config.getString(PROXY_PASSWORD, null);
            String hostname = config.getString(PROXY_HOST, null);
            String port = config.getString(PROXY_PORT, null);
            // The proxy is set only when a host is given. The port, user and password are passed
            // as read, so each may be null.
            if (StringUtils.isNotBlanks(hostname)) {
                this.httpClient.setProxy(hostname, port, user, password);
            }
    }

    public AgentConfigurationResponseDto getAgentConfiguration(LogContext logContext, String url, String userKey, String orgToken, String agentType, String agentVersion) {
        // The base URL is rewritten before the request, so callers pass the public API URL, not
        // the internal one.
        url = setInternalApiUrl(url);
        // The same decryption key is used for every encrypted value in the reply.
        String secretKey = config.getString(BOLT_OP_SECRET_KEY);
        AgentConfigurationRequestDto request = new AgentConfigurationRequestDto(userKey, orgToken, agentType, agentVersion);
        AgentConfigurationResponseDto agentConf = getForObject(logContext, url, request, AgentConfigurationResponseDto.class);
        // A null reply, a null map and an empty map are all logged as a failure. The reply object
        // is still returned unchanged, so callers get either null or a response with no usable
        // entries.
        if (agentConf != null && agentConf.getConfiguration() != null && !agentConf.getConfiguration().isEmpty()) {
            Map<String, String> config = agentConf.getConfiguration();
            // Values prefixed with "encrypt:" are decrypted in place
            for (String key : config.keySet()) {
                String paramValue = config.get(key);
                // For example, "encrypt:abc" is stripped to "abc" and decrypted with secretKey,
                // while a value without the prefix is left as it is. Note that replace removes
                // every occurrence of "encrypt:", not only the leading one.
                if (paramValue.startsWith("encrypt:")) {
                    paramValue = paramValue.replace("encrypt:", "");
                    paramValue = crypto.decrypt(paramValue, secretKey, null);
                    // Replaces the value under an existing key, so the map inside the returned DTO
                    // holds the decrypted values.
                    config.put(key, paramValue);
                }
            }
        } else {
            logger.error(logContext, "Failed to get agent configuration from server");
        }
        return agentConf;
    }

    /**
     * Generic so that a subclass can post any request DTO and choose the response type. A null
     * result stands for every kind of failure, and the log line tells them apart.
     */
    protected <T> T getForObject(LogContext logContext, String strUrl, WsBaseRequestDto requestMessage, Class<T> tClass) {
        String requestBody = jsonSerializer.serialize(requestMessage);
        long startApiCall = System.currentTimeMillis();
        logger.debug(logContext, "Start Mend request [WSS_REQUEST_TYPE=" + requestMessage.getRequestType() + "]");
        String response = postRequest(logContext, strUrl, requestBody);
        long apiCallTime = System.currentTimeMillis() - startApiCall;
        logger.debug(logContext, "End Mend request [WSS_REQUEST_TYPE=" + requestMessage.getRequestType() + ";WSS_REQUEST_TIME=" + apiCallTime + "]");
        if (StringUtils.isNotBlank(response)) {
            try {
                // Errors are detected by substring: any reply body containing "errorCode", even
                // inside a normal value, is treated as an error reply and yields null.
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
        } else {
            logger.error(logContext, "Mend KeyVault - Failed to get response from Mend Server");
            return null;
        }
    }

    private String postRequest(LogContext logContext, String strUrl, String dataJson) {
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, APPLICATION_JSON);
        if (dataJson != null && !dataJson.isEmpty()) {
            byte[] postDataBytes = dataJson.getBytes();
            // Content-Length counts bytes in the platform default charset, the same one getBytes
            // uses to encode the body.
            headers.put("Content-Length", String.valueOf(postDataBytes.length));
        }
        try {
            HttpResponse httpResponse = httpClient.sendPostRequest(strUrl, headers, HTTP_CONNECT_TIMEOUT_DEFAULT,
                    HTTP_READ_TIMEOUT_DEFAULT, true, dataJson);
            // Only 200, 201 and 202 are accepted, and the codes are compared as strings. A 204,
            // for example, logs an error and returns null.
            if (!httpResponse.getResponseCode().equals(String.valueOf(201)) &&
                    !httpResponse.getResponseCode().equals(String.valueOf(200)) &&
                    !httpResponse.getResponseCode().equals(String.valueOf(202))) {
                logger.error(logContext, "Failed to get agent configuration from Mend. ResponseCode: " + httpResponse.getResponseCode());
                return null;
            }
            return httpResponse.getResponseBody();
        } catch (IOException e) {
            logger.error(logContext, "Failed to get agent configuration from Mend", e);
            return null;
        }
    }

    /**
     * Sends the same POST through HttpURLConnection directly. It adds the log-context header,
     * writes the body only when it is non-empty, and reads the reply line by line.
     */
    private String postRequestOld(LogContext logContext, String strUrl, String dataJson) {
        try {
            URL url = new URL(strUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod(POST_HTTP_METHOD);
            connection.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON);
            setLogContextIdHeader(logContext, connection);
            connection.setConnectTimeout(HTTP_READ_TIMEOUT_DEFAULT);
            connection.setReadTimeout(HTTP_CONNECT_TIMEOUT_DEFAULT);
            if (dataJson != null && !dataJson.isEmpty()) {
                byte[] postDataBytes = dataJson.getBytes();
                connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                connection.getOutputStream().write(postDataBytes);
            }
            // Accepts the same three status codes as postRequest.
            if (connection.getResponseCode() != 200 && connection.getResponseCode() != 201 && connection.getResponseCode() != 202) {
                logger.error(logContext, "Mend KeyVault - Failed to send message request to Mend KeyVault ResponseCode: " + connection.getResponseCode());
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            // readLine drops the line breaks, so a multi-line JSON reply is joined into one line.
            // It still parses, because JSON treats newlines as whitespace.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            return response.toString();
        } catch (IOException e) {
            logger.error(logContext, "Mend KeyVault - Failed to send message request to Mend KeyVault", e);
            return null;
        }
    }

    private void setLogContextIdHeader(LogContext logContext, HttpURLConnection connection) {
        // Without a log context the header is simply left out.
        if (logContext != null) {
            connection.setRequestProperty(LOG_CONTEXT_ID, logContext.getLogContext());
        }
    }

    private String setInternalApiUrl(String url) {
        String internalApiUrl = url.replace("/api", internalApiPath);
        if (!internalApiUrl.endsWith(internalApiPath)) {
            internalApiUrl = internalApiUrl + internalApiPath;
        }
        return internalApiUrl;
    }
}
