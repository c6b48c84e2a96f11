/*
 * Opens and refreshes v2 API sessions over a RestTemplate that the constructor routes through an
 * HTTP proxy when one is configured. The constructor builds one Rest2Caller and gives it, with the
 * shared headers map, to a WsApi2 fetcher. After a successful login or refresh, the returned JWT
 * goes both to jwtToken and to the fetcher's setAuthHeader, so the two change together. Login goes
 * through the fetcher, while refreshToken sends its own header map straight through rest2Caller.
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
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class ApiV2ConnectorImpl implements ApiV2Connector {
    /**
     * Configuration key for the API base URL, read only when getApiUrl receives a null or
     * localhost environment URL.
     */
    private static final String WSS_API_V2_URL = "wss.api.v2.url";
    private static final String WSS_API_V2_URL_DEFAULT = "https://api-dev.vendor.example/api/v2.0";
    /**
     * HashMap lookup is case-sensitive, so refreshToken drops only an entry with exactly this
     * lowercase key.
     */
    private static final String AUTHORIZATION_HEADER = "authorization";
    private static final String REFRESH_TOKEN_HEADER = "wss-refresh-token";


    private static final String PROXY_HOST_KEY = "proxy.host";
    private static final String PROXY_PORT_KEY = "proxy.port";
    private static final String PROXY_USER_KEY = "proxy.user";
    private static final String PROXY_PASSWORD_KEY = "proxy.password";
    private static final String PROXY_FOR_ALL_KEY = "proxy.for.all";
    private static final boolean PROXY_FOR_ALL_DEFAULT = false;
    /**
     * Kept after construction because getApiUrl reads the base URL from it on every call.
     */
    private final ConfigurationMgr config;
    private Logger logger;
    /**
     * Base headers shared with the fetcher; refreshToken copies them for each request instead of
     * changing them.
     */
    private Map<String, String> headers;

    /**
     * Null until login or refreshToken succeeds; each success overwrites it with the newest token.
     */
    private String jwtToken;
    private WsApi2 fetcher;
    private Rest2Caller rest2Caller;




    public ApiV2ConnectorImpl(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(RestApiConnector.class);

        headers = new HashMap<>();

        config = ioc.get(ConfigurationMgr.class);
        String user = config.getString(PROXY_USER_KEY, null);
        String password = config.getString(PROXY_PASSWORD_KEY, null);
        String hostname = config.getString(PROXY_HOST_KEY, null);
        String port = config.getString(PROXY_PORT_KEY, null);
        RestTemplate restTemplate = new RestTemplate();

        if (StringUtils.isNotBlank(hostname)) {
                // A blank host keeps the default request factory. With a host set, the port must
                // be numeric, because Integer.parseInt throws NumberFormatException on null or
                // non-digits.
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostname, Integer.parseInt(port)));
                SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
                requestFactory.setProxy(proxy);
                restTemplate.setRequestFactory(requestFactory);

                // Only when both user and password are non-empty, the JVM-wide default Authenticator
                // (as in HttpClient.setProxy) answers the proxy's challenge, also for the CONNECT of
                // an https tunnel; it answers proxy requests only.
                if (ObjectUtils.isNotEmpty(user) && ObjectUtils.isNotEmpty(password)){
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password.toCharArray()) : null;
                        }
                    });
                }

        }
        // WsApi2 gets this same headers map.
        rest2Caller = new Rest2Caller(logger, restTemplate);
        fetcher = new WsApi2(headers, rest2Caller);
        }


    public String getJwtToken(){
        return jwtToken;
    }
    /**
     * Posts the email and user key to the login path and returns the session; a WsApi2Exception
     * from the fetcher propagates and leaves the stored token as it was.
     */
    @Override
    public WsSessionResponse login(LogContext logContext, String environmentUrl, String email, String userKey) throws WsApi2Exception {
        WsLoginRequest request = new WsLoginRequest(email, null,null, userKey);
        WsSessionResponse response  = (WsSessionResponse) fetcher.call(logContext, getApiUrl(environmentUrl) + "/login", request, HttpMethod.POST, new ParameterizedTypeReference<Api2ResponseWrapper<WsSessionResponse>>() {});
        jwtToken = response.getJwtToken();
        fetcher.setAuthHeader(response.getJwtToken());
        return response;
    }

    /**
     * Throws WsApi2Exception when the response, its body or its retVal is null; the stored token
     * then stays unchanged.
     */
    @Override
    public WsSessionResponse refreshToken(LogContext logContext, String environmentUrl, String refreshToken) throws WsApi2Exception {
        // Build headers without Authorization but with the refresh token
        Map<String, String> refreshHeaders = new HashMap<>(headers);
        // Removing the entry from the copy leaves the shared map, which the fetcher holds, with
        // any authorization entry it had.
        refreshHeaders.remove(AUTHORIZATION_HEADER);
        refreshHeaders.put(REFRESH_TOKEN_HEADER, refreshToken);

        // Goes through rest2Caller with a null body and the per-request header map, not through
        // the fetcher.
        ResponseEntity<Api2ResponseWrapper<WsSessionResponse>> responseEntity =
                rest2Caller.performRequest(logContext, getApiUrl(environmentUrl) + "/login/accessToken", null, HttpMethod.POST,
                        refreshHeaders, new ParameterizedTypeReference<Api2ResponseWrapper<WsSessionResponse>>() {});

        if (responseEntity != null && responseEntity.getBody() != null && responseEntity.getBody().getRetVal() != null) {
            WsSessionResponse response = responseEntity.getBody().getRetVal();
            jwtToken = response.getJwtToken();
            fetcher.setAuthHeader(response.getJwtToken());
            return response;
        }
        throw new WsApi2Exception("Failed to refresh access token, response is null.");
    }

    @Override
    public String getApiUrl(String environmentUrl) {

        if (environmentUrl == null || environmentUrl.contains("localhost")) {
            return config.getString(WSS_API_V2_URL, WSS_API_V2_URL_DEFAULT);
        } else {
            String apiUrl = environmentUrl.replace("https://", "https://api-");
            return apiUrl + "/v2.0";
        }
    }


}
