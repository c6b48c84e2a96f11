/*
 * Builds one HTTP client at construction, with a proxy only when the configuration names a proxy
 * host, and keeps the org token and user key for later requests. Each public operation wraps the
 * cache key, plus value and time to live for a set, in its own request object and passes it to
 * getForObject. getForObject rewrites the URL, serializes the request and sends it through
 * postRequest, then parses the reply and checks its error code. Callers tell success from failure
 * only by whether the result is null.
 */
package com.valsanor.common.imp.cahching.lorlerix.connector;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.HttpClient;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.imp.cahching.lorlerix.connector.dto.ApiResponse;
import com.valsanor.common.imp.cahching.lorlerix.connector.dto.CacheOperationResponse;
import com.valsanor.common.imp.cahching.lorlerix.connector.dto.DeleteCacheObjectRequest;
import com.valsanor.common.imp.cahching.lorlerix.connector.dto.GetCacheObjectRequest;
import com.valsanor.common.imp.cahching.lorlerix.connector.dto.SetCacheObjectRequest;
import com.valsanor.common.imp.cahching.lorlerix.connector.dto.WssCacheMessageRequest;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP client for the remote cache. Every operation is a JSON POST that carries the org token and
 * user key, and every failure is logged and returned as null.
 */
public class WssCacheConnector {

    private static final String PROXY_HOST = "proxy.host";
    private static final String PROXY_PORT = "proxy.port";
    private static final String PROXY_USER = "proxy.user";
    private static final String PROXY_PASSWORD = "proxy.password";

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";

    /**
     * Values are in milliseconds: 3 s to connect and 5 s to read the response.
     */
    private static final int HTTP_READ_TIMEOUT_DEFAULT = 5000;
    private static final int HTTP_CONNECT_TIMEOUT_DEFAULT = 3000;

    /**
     * All fields are assigned once in the constructor and shared by every later call, so the proxy
     * settings and credentials cannot change after construction.
     */
    private JsonSerializer jsonSerializer;
    private Logger logger;
    private String wssUrl;
    private String orgToken;
    private String userKey;
    private HttpClient httpClient;

    /**
     * The container must supply ConfigurationMgr, JsonSerializer and LoggerFactory. Proxy settings
     * are read once here, so later configuration changes do not reach this client.
     */
    public WssCacheConnector(IocContainer ioc, String wssUrl, String orgToken, String userKey) {
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WssCacheConnector.class);
        this.wssUrl = wssUrl;
        this.orgToken = orgToken;
        this.userKey = userKey;
        this.httpClient = new HttpClient();

        String user = config.getString(PROXY_USER, null);
        String password = config.getString(PROXY_PASSWORD, null);
        String hostname = config.getString(PROXY_HOST, null);
        String port = config.getString(PROXY_PORT, null);
        // A proxy is used only when a host is configured; port, user and password may then be
        // null.
        if (StringUtils.isNotBlanks(hostname)) {
            this.httpClient.setProxy(hostname, port, user, password);
        }
    }

    /**
     * Set, get and delete all post to the same URL and differ only in the request object sent.
     */
    public CacheOperationResponse setCacheObject(LogContext logContext, String cacheKey, String cacheValues, Integer timeToLive) {
        // cacheValues is sent as an already-built string, and timeToLive is passed through
        // unchanged, null included, to the request object.
        SetCacheObjectRequest queueMessageRequest = new SetCacheObjectRequest(orgToken, userKey, cacheKey, cacheValues, timeToLive);
        CacheOperationResponse response = getForObject(logContext, this.wssUrl, queueMessageRequest, CacheOperationResponse.class);
        return response;
    }

    public CacheOperationResponse getCacheObject(LogContext logContext, String cacheKey) {
        GetCacheObjectRequest queueMessageRequest = new GetCacheObjectRequest(orgToken, userKey, cacheKey);
        CacheOperationResponse response = getForObject(logContext, this.wssUrl, queueMessageRequest, CacheOperationResponse.class);
        return response;
    }

    public CacheOperationResponse deleteCacheObject(LogContext logContext, String cacheKey) {
        DeleteCacheObjectRequest queueMessageRequest = new DeleteCacheObjectRequest(orgToken, userKey, cacheKey);
        CacheOperationResponse response = getForObject(logContext, this.wssUrl, queueMessageRequest, CacheOperationResponse.class);
        return response;
    }

    /**
     * Returns null in three cases: a blank or null body from postRequest, a nonzero error code, or
     * any exception while parsing. Only the body text is passed on from postRequest, so the HTTP
     * status is not visible here.
     */
    protected <T extends ApiResponse> T getForObject(LogContext logContext, String strUrl, WssCacheMessageRequest requestMessage, Class<T> tClass) {
        // Cache requests go to the internal endpoint instead of the public API
        String internalApiUrl = StringUtils.replaceInUrlPath(strUrl, "/api", "/internal");
        String requestBody = this.jsonSerializer.serialize(requestMessage);
        String response = postRequest(logContext, internalApiUrl, requestBody);
        // A null body means postRequest has already logged the failure. A 2xx reply with an empty
        // body also ends here and returns null without any log entry.
        if (StringUtils.isNotBlank(response)) {
            try {
                // If deserialize returns null, the getErrorCode call below throws
                // NullPointerException. The catch block below handles it and logs it as a failed
                // deserialization.
                T deserializedResponse = jsonSerializer.deserialize(response, tClass);
                // A missing error code counts as success, the same as 0.
                if (deserializedResponse.getErrorCode() == null || deserializedResponse.getErrorCode() == 0) {
                    return deserializedResponse;
                } else {
                    logger.error(logContext, "Mend Cache - Mend Server return: errorCode=" + deserializedResponse.getErrorCode() +
                            ", errorMessage=" + deserializedResponse.getErrorMessage());
                    return null;
                }
            } catch (Exception ex) {
                logger.error(logContext, "Mend Cache - Failed to deserialize response", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the body of a 2xx reply, or null after logging any other status or an IOException. A
     * new header map is built on each call, so calls share no header state.
     */
    private String postRequest(LogContext logContext, String strUrl, String dataJson) {
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, APPLICATION_JSON);
        try {
            // The connect timeout (3000 ms) and the read timeout (5000 ms) are passed separately,
            // in that order, ahead of the body.
            HttpResponse httpResponse = this.httpClient.sendPostRequest(strUrl, headers, HTTP_CONNECT_TIMEOUT_DEFAULT, HTTP_READ_TIMEOUT_DEFAULT, true, dataJson);
            // Only 200, 201 and 202 count as success. The code is compared as a string, so it must
            // match that exact decimal text.
            if (httpResponse.getResponseCode().equals(String.valueOf(200)) ||
                    httpResponse.getResponseCode().equals(String.valueOf(201)) ||
                    httpResponse.getResponseCode().equals(String.valueOf(202))) {
                return httpResponse.getResponseBody();
            } else {
                // Any other status, such as "204" or "500", is logged with its code, and null is
                // returned whether the request was a set, get or delete.
                logger.error(logContext, "Mend Cache - Failed to store object in Mend cache. ResponseCode: "
                        + httpResponse.getResponseCode());
                return null;
            }
        } catch (IOException e) {
            // Any IOException raised while sending or reading is logged with its stack trace, and
            // null is returned instead of the exception reaching the caller.
            logger.error(logContext, "Mend Cache - Failed to store object in Mend cache, Exception: " +
                    e.getMessage(), e);
            return null;
        }
    }
}
