/*
 * Builds a client for the API 2.0 endpoints. The nested Builder collects a base URL, headers,
 * timeouts and an optional proxy. It rewrites the URL's host with an api- prefix and creates a
 * RestCallerV2 for it. call and callList send one request and unwrap the response body.
 * callListFetchAllPages repeats the request page by page while the response's additional data says
 * more pages remain, merging each page's list into the next. All three calls send the same header
 * map and proxy given at build time.
 */
package com.lorlerix.jsdk.api2;

import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseListRequest;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2BaseResponseDto;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.utils.WsApiException;
import com.lorlerix.jsdk.api.utils.WsProxy;
import com.lorlerix.jsdk.api2.utils.RestCallerV2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

public class MendApi2 {

    private static final String CTX_HEADER = "ctxId";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER_HEADER_VALUE = "Bearer ";
    private static final String IS_LAST_PAGE = "isLastPage";
    /**
     * Caps callListFetchAllPages at 1000 requests in total: the first one plus pages 1 to 999.
     */
    private static final int MAX_PAGES = 1000;
    private static final Logger logger = LoggerFactory.getLogger(MendApi2.class);
    private final RestCallerV2 restCallerV2;
    /**
     * This is the builder's own map, not a copy, so headers added through the same Builder after
     * build() also reach this instance's requests.
     */
    private final Map<String, String> headers;
    private final WsProxy proxy;

    private MendApi2(Map<String, String> headers, RestCallerV2 restCallerV2, WsProxy proxy) {
        this.restCallerV2 = restCallerV2;
        this.headers = headers;
        this.proxy = proxy;
    }

    /**
     * Sends one request using the request's own path, method, query string and response type. A
     * null body is returned as is; only a null ResponseEntity raises WsApiException here, while
     * transport and HTTP errors arrive as WsApiException from RestCallerV2.
     */
    public <R extends Api2BaseResponseDto> Api2ResponseWrapper<R> call(Api2BaseSingleRequest<R> request) throws WsApiException {
        ResponseEntity<Api2ResponseWrapper<R>> responseEntity = restCallerV2.performRequest(request.getPath(), request,
                request.getMethod(), headers, proxy, request.getQueryString(), request.getResponseType());
        if (responseEntity != null) {
            return responseEntity.getBody();
        } else {
            throw new WsApiException("responseEntity is null.");
        }
    }

    /**
     * Same flow as call, but for list endpoints, so the wrapped value is a List of R.
     */
    public <R extends Api2BaseResponseDto> Api2ResponseWrapper<List<R>> callList(Api2BaseListRequest<R> request) throws WsApiException {
        ResponseEntity<Api2ResponseWrapper<List<R>>> responseEntity = restCallerV2.performRequest(request.getPath(), request,
                request.getMethod(), headers, proxy, request.getQueryString(), request.getResponseType());
        if (responseEntity != null) {
            return responseEntity.getBody();
        } else {
            throw new WsApiException("responseEntity is null.");
        }
    }

    /**
     * The first request goes out with whatever page the request already holds. Later requests set
     * pages 1, 2 and so on, which changes the caller's request object and leaves it on the last
     * page asked for.
     */
    public <R> Api2ResponseWrapper<List<R>> callListFetchAllPages(Api2BaseListRequest<R> request) throws WsApiException {

        Api2ResponseWrapper<List<R>> prevResult;
        Api2ResponseWrapper<List<R>> results;

        ResponseEntity<Api2ResponseWrapper<List<R>>> responseEntity =  restCallerV2.performRequest(request.getPath(), request,
                request.getMethod(), headers, proxy, request.getQueryString(), request.getResponseType());
        if (responseEntity != null) {
            prevResult = responseEntity.getBody();
            results = responseEntity.getBody();
        } else {
            throw new WsApiException("responseEntity is null.");
        }
        boolean isLastPage = isLastPage(results);
        for (int i = 1; !isLastPage && i < MAX_PAGES; i++) {
            request.setPage(i);
            responseEntity = restCallerV2.performRequest(request.getPath(), request, request.getMethod(),
                    headers, proxy, request.getQueryString(), request.getResponseType());

            if (responseEntity != null) {
                results = responseEntity.getBody();
            } else {
                throw new WsApiException("responseEntity is null.");
            }

            isLastPage = isLastPage(results);
            // Items from earlier pages are appended after the current page's items, so pages 0, 1
            // and 2 with items A, B and C end as C, B, A. The returned wrapper is the last page's
            // and carries its additionalData. A page with a null body or list does not carry the
            // pages before it forward.
            if (results != null && results.getRetVal() != null && prevResult != null && prevResult.getRetVal() != null) {
                results.getRetVal().addAll(prevResult.getRetVal());
            }
            prevResult = results;
        }
        return results;
    }

    /**
     * Every doubtful case counts as the end and gives true: a null body, missing additionalData, a
     * missing flag, a value that is neither Boolean nor String, or any exception. A String counts
     * as true only when it equals "true" ignoring case, so "yes" keeps paging.
     */
    private <R> boolean isLastPage(Api2ResponseWrapper<List<R>> results) {
        try {
            if (results == null || results.getAdditionalData() == null) {
                return true;
            }
            Object isLastPage = results.getAdditionalData().get(IS_LAST_PAGE);
            if (isLastPage == null) {
                return true;
            }
            if (isLastPage instanceof Boolean) {
                return (Boolean) isLastPage;
            }
            if (isLastPage instanceof String) {
                return Boolean.parseBoolean((String) isLastPage);
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.warn("Failed to parse isLastPage from response", e);
            return true;
        }
    }

    /**
     * Only checks that an Authorization header exists, not what token it holds.
     */
    public boolean isJwtSet() {
        return headers.containsKey(AUTHORIZATION_HEADER);
    }

    // ****************************************************************************************************************
    // *   Builder
    // ****************************************************************************************************************

    public static class Builder {

        private final Logger logger = LoggerFactory.getLogger(Builder.class);

        /**
         * Ten minutes in milliseconds (600000), used for both the connect and read timeouts unless
         * overridden.
         */
        public static final int DEFAULT_TIMEOUT = 10 * 60 * 1000;

        private String baseUrl;
        private Map<String, String> headers;
        private int connectTimeout = DEFAULT_TIMEOUT;
        private int readTimeout = DEFAULT_TIMEOUT;
        private WsProxy wsProxy;

        private Builder() {
            headers = new HashMap<>();
        }

        public Builder setBaseUrl(String mendApiUri) {
            baseUrl = mendApiUri;
            return this;
        }

        /**
         * Zero or negative values are ignored and the earlier value stays.
         */
        public Builder setConnectTimeout(int connectTimeout) {
            if (connectTimeout > 0) {
                this.connectTimeout = connectTimeout;
            }
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            if (readTimeout > 0) {
                this.readTimeout = readTimeout;
            }
            return this;
        }

        /**
         * Entries are merged into the current map, so whichever of setHeaders, setJwt or
         * setLogContext runs last wins for a shared key.
         */
        public Builder setHeaders(Map<String, String> headers) {
            if (this.headers != null) {
                this.headers.putAll(headers);
            } else {
                this.headers = headers;
            }
            return this;
        }

        /**
         * Stores the header as "Bearer " plus the token, with no check of the token.
         */
        public Builder setJwt(String jwt) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put(AUTHORIZATION_HEADER, BEARER_HEADER_VALUE + jwt);
            return this;
        }

        public Builder setLogContext(String ctx) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put(CTX_HEADER, ctx);
            return this;
        }

        public Builder setProxy(WsProxy wssProxy) {
            wsProxy = wssProxy;
            return this;
        }

        public static Builder create() {
            return new Builder();
        }

        /**
         * Returns null, not an exception, when the base URL is blank or malformed. baseUrl is
         * restored after validateAndSet rewrites it, so calling build again does not add a second
         * api- prefix.
         */
        public MendApi2 build() {
            String configuredUrl = baseUrl;
            if (StringUtils.isNotBlank(baseUrl) && validateAndSet()) {
                String apiUrl = baseUrl;
                baseUrl = configuredUrl;
                RestCallerV2 rest2Caller = new RestCallerV2(apiUrl, wsProxy, connectTimeout, readTimeout);
                return new MendApi2(headers, rest2Caller, wsProxy);
            }
            return null;
        }

        private boolean validateAndSet() {
            boolean result;
            try {
                URL url = new URL(baseUrl);
                String protocol = url.getProtocol();
                String authority = url.getAuthority();
                baseUrl = String.format("%s://api-%s", protocol, authority);
                logger.debug("Base url:'{}' ", baseUrl);
                result = true;
            } catch (MalformedURLException e) {
                logger.error("Url :'{}' is not valid", baseUrl, e);
                result = false;
            }
            return result;
        }
    }
}
