/*
 * Wraps an HTTP client with typed helpers for GET, POST, PUT, PATCH and DELETE calls to REST APIs.
 * The helpers return raw strings, deserialized objects, lists, or pairs that also carry the status
 * code or the whole HTTP response. The constructor takes the serializer, logger and configuration
 * from the IoC container, reads the connect and read timeouts, and may install a proxy on the
 * shared client. Most helpers follow one path: serialize the request, send it through the client,
 * pass the response through getResponse for logging and body selection, then deserialize.
 * Transport failures are logged and turned into null or pairs with null parts. GET lists can
 * follow "next" links from the Link header, and PATCH can be retried with exponential backoff.
 */
package com.valsanor.common.http;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for HTTP REST API connectors
 */
public class RestApiConnector {
    /**
     * Shared by every request method. The constructor may call setProxy on it, so a client handed
     * in by a caller is configured through that same instance.
     */
    protected HttpClient httpClient;
    /**
     * Always obtained for RestApiConnector.class, even when a subclass is being constructed.
     */
    protected Logger logger;

    /**
     * Taken from the IoC container at construction and used for every request body and response
     * body that is not a plain String.
     */
    private JsonSerializer jsonSerializer;

    /**
     * Read from configuration once in the constructor and passed to every send call; no overload
     * lets a caller change it per request.
     */
    protected int httpConnectTimeout;
    /**
     * Default read timeout for all calls. Overloads that take a readTimeout argument replace only
     * this value for that one request, while the connect timeout stays shared.
     */
    protected int httpReadTimeout;

    private final static String HTTP_READ_TIMEOUT_KEY = "http.read.timeout";
    /**
     * Used when the configuration has no value under HTTP_READ_TIMEOUT_KEY. It is handed to
     * HttpClient unchanged, in whatever unit that client expects.
     */
    private final static int HTTP_READ_TIMEOUT_DEFAULT = 10000;

    private final static String HTTP_CONNECT_TIMEOUT_KEY = "http.connect.timeout";
    /**
     * Used when HTTP_CONNECT_TIMEOUT_KEY is absent, and passed through to HttpClient like the read
     * timeout.
     */
    private final static int HTTP_CONNECT_TIMEOUT_DEFAULT = 3000;

    private final static String PROXY_HOST_KEY = "proxy.host";
    private final static String PROXY_PORT_KEY = "proxy.port";
    private final static String PROXY_USER_KEY = "proxy.user";
    /**
     * The four proxy settings are read as strings. Only the host decides whether a proxy is set;
     * port, user and password go to the client as they are, each possibly null.
     */
    private final static String PROXY_PASSWORD_KEY = "proxy.password";

    private final static String PROXY_FOR_ALL_KEY = "proxy.for.all";
    /**
     * With this default of false, the public constructors install no proxy unless proxy.for.all is
     * switched on in configuration.
     */
    private final static boolean PROXY_FOR_ALL_DEFAULT = false;

    /**
     * Written over each tokensToHide entry found in request bodies before they reach the log.
     */
    private static final String HIDDEN_TOKEN_STRING = "**********";

    /**
     * Passes ignoreProxyForAllSetting as false, so the configured proxy is used only when
     * proxy.for.all is true.
     */
    public RestApiConnector(IocContainer ioc, HttpClient httpClient) {
        this(ioc, httpClient, false);
    }

    /**
     * A subclass passing true gets the proxy whenever a host is configured, regardless of
     * proxy.for.all.
     */
    protected RestApiConnector(IocContainer ioc, HttpClient httpClient, boolean ignoreProxyForAllSetting) {
        this.httpClient = httpClient;
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(RestApiConnector.class);

        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        // Both timeouts are copied into fields here, so later configuration changes do not reach
        // an existing connector.
        this.httpConnectTimeout = config.getInt(HTTP_CONNECT_TIMEOUT_KEY, HTTP_CONNECT_TIMEOUT_DEFAULT);
        this.httpReadTimeout = config.getInt(HTTP_READ_TIMEOUT_KEY, HTTP_READ_TIMEOUT_DEFAULT);

        //  Setting up proxy
        String user = config.getString(PROXY_USER_KEY, null);
        String password = config.getString(PROXY_PASSWORD_KEY, null);
        String hostname = config.getString(PROXY_HOST_KEY, null);
        String port = config.getString(PROXY_PORT_KEY, null);

        // Both branches need a non-blank host, so a port, user or password without a host is
        // ignored. The flag only decides whether proxy.for.all is consulted at all.
        if (ignoreProxyForAllSetting) {
            if (StringUtils.isNotBlank(hostname)) {
                httpClient.setProxy(hostname, port, user, password);
            }
        } else {
            boolean enableProxyForAll = config.getBoolean(PROXY_FOR_ALL_KEY, PROXY_FOR_ALL_DEFAULT);
            if (enableProxyForAll && StringUtils.isNotBlank(hostname)) {
                httpClient.setProxy(hostname, port, user, password);
            }
        }
    }

    /**
     * Creates its own HttpClient, so each connector built this way has a separate client and its
     * own proxy setting.
     */
    public RestApiConnector(IocContainer ioc) {
        this(ioc, new HttpClient());
    }

    /**
     * Hands the request to the JSON serializer even when it is a String, whereas serializeRequest
     * would send a String as it is. An error status yields null because getResponse returns no
     * error body. An IOException also yields null after logging.
     */
    protected <T> T deleteForObject(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass) {
        try {
            String requestBody = jsonSerializer.serialize(request);
            HttpResponse httpResponse = httpClient.sendDeleteRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true, requestBody);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "DELETE", requestBody);
            return deserializeResponse(logContext, strUrl, response, tClass);
        } catch (IOException e) {
            logger.error(logContext, "Failed to send DELETE Request " + strUrl, e);
            return null;
        }
    }

    /**
     * Like deleteForObject but also returns the raw HttpResponse. On IOException it returns null
     * itself rather than a pair, so callers must check the pair before calling getValue.
     */
    protected <T> Pair<HttpResponse, T> deleteForObjectWithHttpResponse(LogContext logContext , String apiName ,Map<String, String> headers, String strUrl, Object request, Class<T> tClass){
        try {
            String requestBody = jsonSerializer.serialize(request);
            HttpResponse httpResponse = httpClient.sendDeleteRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true, requestBody);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "DELETE", requestBody);
            return new Pair<>(httpResponse, deserializeResponse(logContext, strUrl, response, tClass));
        } catch (IOException e) {
            logger.error(logContext, "Failed to send DELETE Request " + strUrl, e);
            return null;
        }
    }

    /**
     * Sends a DELETE with no body and no token masking. It returns the response code string
     * instead of the body.
     */
    protected String sendDeleteRequest(LogContext logContext, String apiName, Map<String, String> headers, String strUrl) {
        return sendDeleteRequest(logContext, apiName, headers, strUrl, null);
    }

    /**
     * Skips getResponse and logs through logResponse directly, because the body is never read. A
     * null result means no response, no response code, or an IOException. The logged request body
     * is empty, so tokensToHide has nothing to mask here.
     */
    protected String sendDeleteRequest(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, List<String> tokensToHide) {
        try {
            HttpResponse httpResponse = httpClient.sendDeleteRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true);

            if (httpResponse != null && httpResponse.getResponseCode() != null) {
                logResponse(logContext, apiName, strUrl, httpResponse, "DELETE", "", tokensToHide);
                return httpResponse.getResponseCode();
            }
            return null;
        } catch (IOException e) {
            logger.error(logContext, "Failed to send DELETE Request " + strUrl, e);
            return null;
        }
    }

    /**
     * Same as the body-less DELETE but with a serialized request body and no masking.
     */
    protected String sendDeleteRequest(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request) {
        return sendDeleteRequest(logContext, apiName, headers, strUrl, request, null);
    }

    /**
     * Uses serializeRequest, so a String request goes out verbatim. tokensToHide masks the request
     * body only when logResponse prints it, which happens only for responses with a non-blank
     * error body.
     */
    protected String sendDeleteRequest(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, List<String> tokensToHide) {
        try {
            String requestBody = serializeRequest(request);
            HttpResponse httpResponse = httpClient.sendDeleteRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true, requestBody);

            if (httpResponse != null && httpResponse.getResponseCode() != null) {
                logResponse(logContext, apiName, strUrl, httpResponse, "DELETE", requestBody, tokensToHide);
                return httpResponse.getResponseCode();
            }
            return null;
        } catch (IOException e) {
            logger.error(logContext, "Failed to send DELETE Request " + strUrl, e);
            return null;
        }
    }

    /**
     * Returns the success body only. An error response gives null because getResponse is called
     * without returnErrorBody.
     */
    protected String getForString(LogContext logContext, String apiName, Map<String, String> headers, String strUrl) {
        try {
            HttpResponse httpResponse = httpClient.sendGetRequest(strUrl, null, headers, httpConnectTimeout, httpReadTimeout, true);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "GET");
            return response;
        } catch (IOException e) {
            logger.error(logContext, "Failed to send GET Request " + strUrl, e);
            return null;
        }
    }

    /**
     * Catches every Exception, not only IOException. The first slot then holds "Error: " plus the
     * message and the body slot is null, so the first value is either a response code or that
     * error text.
     */
    protected Pair<String, String> getForStringWithResponseCode(LogContext logContext, String apiName, Map<String, String> headers, String strUrl) {
        try {
            HttpResponse httpResponse = httpClient.sendGetRequest(strUrl, null, headers, httpConnectTimeout, httpReadTimeout, true);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "GET");
            return new Pair<String, String>(httpResponse.getResponseCode(), response);
        } catch (Exception e) {
            logger.error(logContext, "Failed to send GET Request " + strUrl, e);
            return new Pair<String, String>("Error: " + e.getMessage(),null);
        }
    }

    /**
     * getValue cannot hit a null pair here, because the overload below returns a pair on both its
     * success and failure paths.
     */
    protected <T> T getForObject(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Class<T> tClass) {
        return getForObjectWithHttpResponse(logContext, apiName, headers, strUrl, tClass).getValue();
    }

    protected <T> Pair<HttpResponse, T> getForObjectWithHttpResponse(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Class<T> tClass) {
        return getForObjectWithHttpResponse(logContext, apiName, headers, strUrl, this.httpReadTimeout, tClass);
    }

    /**
     * On IOException it returns a pair whose HttpResponse is built from null and the exception
     * message. Callers can still read the first element, while the object is null.
     */
    protected <T> Pair<HttpResponse, T> getForObjectWithHttpResponse(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, int readTimeout, Class<T> tClass) {
        try {
            HttpResponse httpResponse = httpClient.sendGetRequest(strUrl, null, headers, httpConnectTimeout, readTimeout, true);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "GET");
            return new Pair<HttpResponse, T>(httpResponse, deserializeResponse(logContext, strUrl, response, tClass));
        } catch (IOException e) {
            logger.error(logContext, "Failed to send GET Request " + strUrl, e);
            return new Pair<>(new HttpResponse(null, e.getMessage()), null);
        }
    }

    /**
     * Defaults: follow every page and expect a JSON array in each page body.
     */
    protected <T> Pair<String, List<T>> getForListWithStatusCode(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Class<T> tClass) {
        return getForListWithStatusCode(logContext, apiName, headers, strUrl, tClass, true, false);
    }

    /**
     * Drops the status code. After an IOException the list is null rather than empty.
     */
    protected <T> List<T> getForList(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Class<T> tClass) {
        return getForList(logContext, apiName, headers, strUrl, tClass, true, false);
    }

    protected <T> List<T> getForList(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Class<T> tClass, boolean getAllPages) {
        return getForList(logContext, apiName, headers, strUrl, tClass, getAllPages, false);
    }

    protected <T> List<T> getForList(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Class<T> tClass, boolean getAllPages, boolean singleObjectPerResponse) {
        return getForListWithStatusCode(logContext, apiName, headers, strUrl, tClass, getAllPages, singleObjectPerResponse).getValue();
    }

    protected <T> Pair<String, List<T>> getForListWithStatusCode(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Class<T> tClass, boolean getAllPages, boolean singleObjectPerResponse) {
        // Uses the connector's default read timeout for every page request.
        return getForListWithStatusCode(logContext, apiName, headers, strUrl,this.httpReadTimeout, tClass, getAllPages, singleObjectPerResponse);
    }

    // Fetches a list, following "next" links from the Link header when getAllPages is set
    protected <T> Pair<String, List<T>> getForListWithStatusCode(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, int readTimeout, Class<T> tClass, boolean getAllPages, boolean singleObjectPerResponse) {
        try {
            // Ends up holding the code of the last page fetched, not of the first one.
            String statusCode = null;
            List<T> results = new ArrayList<T>();
            boolean paginate = true;
            // originalUrl stays fixed, so every next link is checked against the first request's
            // origin rather than the previous page's. visitedUrls starts with that URL; Set.add
            // returns false for a URL already fetched, which stops a server that links back to an
            // earlier page from looping forever.
            final String originalUrl = strUrl;
            Set<String> visitedUrls = new HashSet<>();
            visitedUrls.add(strUrl);
            while (paginate){
                HttpResponse httpResponse = httpClient.sendGetRequest(strUrl, null, headers, httpConnectTimeout, readTimeout, true);
                statusCode = httpResponse.getResponseCode();
                String response = getResponse(logContext, apiName, strUrl, httpResponse, "GET");
                List<T> pageResults;
                // Check if single object
                if(singleObjectPerResponse){
                    pageResults = new ArrayList<T>();
                    T pageResult = deserializeResponse(logContext, strUrl, response, tClass);
                    pageResults.add(pageResult);
                } else {
                    pageResults = deserializeListResponse(logContext, strUrl, response, tClass);
                }

                // A page that fails to deserialize adds nothing but does not by itself stop
                // paging.
                if (pageResults != null) {
                    results.addAll(pageResults);
                }
                // Check page information
                if (getAllPages && StringUtils.isNotBlankOrWhitespace(httpResponse.getLinkHeader()))  {
                    paginate = false;
                    // Splits the header on commas into relation segments; a header with a "next"
                    // and a "last" entry gives two segments. The loop reuses one PaginationInfo
                    // and stops at the first segment whose relation is next, whether or not that
                    // link is followed.
                    String[] headerPageInfo = httpResponse.getLinkHeader().split(",");
                    PaginationInfo nextReqPage = new PaginationInfo();
                    for (int i = 0; i < headerPageInfo.length; i++) {
                        nextReqPage.getPageFromHeader(headerPageInfo[i]);
                        if ("next".equals(nextReqPage.getRelation())) {
                            String nextLink = nextReqPage.getPageLink();
                            // A next link with another scheme, host or port, or one already
                            // fetched, is logged and skipped. The loop then ends with the results
                            // gathered so far.
                            if (isSameOrigin(originalUrl, nextLink) && visitedUrls.add(nextLink)) {
                                strUrl = nextLink;
                                paginate = true;
                            } else {
                                logger.warn(logContext, "Not following pagination link " + nextLink + " for url: " + originalUrl);
                            }
                            break;
                        }
                    }
                } else {
                    paginate = false;
                }
            }
            // Results from every page fetched are returned, including pages before one that failed
            // to deserialize.
            return new Pair<>(statusCode, results);
        } catch (IOException e) {
            // On IOException all gathered results are dropped and both parts of the pair are null.
            // strUrl here is the page that failed, which can be a later page rather than the first
            // URL.
            logger.error(logContext, "Failed to send Request " + strUrl, e);
            return new Pair<>(null, null);
        }
    }

    /**
     * Same failure shape as the GET variant: a pair holding an HttpResponse built from null and
     * the message, plus a null object.
     */
    protected <T> Pair<HttpResponse, T> putForObjectWithHttpResponse(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass) {
        try {
            String requestBody = serializeRequest(request);
            HttpResponse httpResponse = httpClient.sendPutRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true, requestBody);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "PUT", requestBody);
            return new Pair<>(httpResponse, deserializeResponse(logContext, strUrl, response, tClass));
        } catch (IOException e) {
            logger.error(logContext, "Failed to send PUT Request " + strUrl, e);
            return new Pair<>(new HttpResponse(null, e.getMessage()), null);
        }
    }

    /**
     * Sends fields whose value is null as explicit nulls via serializeWithNulls. It does not
     * return error bodies.
     */
    protected <T> T putForObjectWithNulls(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass) {
        return putForObject(logContext, apiName, headers, strUrl, request, tClass, false, true);
    }

    protected <T> T putForObject(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass) {
        return putForObject(logContext, apiName, headers, strUrl, request, tClass, false, false);
    }

    /**
     * includeNulls picks serializeRequestWithNulls over serializeRequest. With returnErrorBody, a
     * response without a success body hands its error body to deserialization, so tClass may be
     * filled from an error payload.
     */
    protected <T> T putForObject(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass, boolean returnErrorBody, boolean includeNulls) {
        try {
            String requestBody;
            if(includeNulls) {
                requestBody = serializeRequestWithNulls(request);
            } else {
                requestBody = serializeRequest(request);
            }
            HttpResponse httpResponse = httpClient.sendPutRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true, requestBody);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "PUT", requestBody, returnErrorBody);
            return deserializeResponse(logContext, strUrl, response, tClass);
        } catch (IOException e) {
            logger.error(logContext, "Failed to send PUT Request " + strUrl, e);
            return null;
        }
    }

    /**
     * Returns the success body as a string, or null on an error status or IOException.
     */
    protected String putForString(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request) {
        try {
            String requestBody = serializeRequest(request);
            HttpResponse httpResponse = httpClient.sendPutRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true, requestBody);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "PUT", requestBody);
            return response;
        } catch (IOException e) {
            logger.error(logContext, "Failed to send PUT Request " + strUrl, e);
            return null;
        }
    }

    protected <T> Pair<HttpResponse, T> patchForObjectWithHttpResponse(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass) {
        return patchForObjectWithHttpResponse(logContext, apiName, headers, strUrl, request, tClass, null);
    }

    /**
     * The catch also lists InterruptedException and URISyntaxException because sendPatchRequest
     * can throw them, unlike the other send methods used here.
     */
    protected <T> Pair<HttpResponse, T> patchForObjectWithHttpResponse(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass, String sanitizeRegex) {
        try {
            String requestBody = serializeRequest(request);
            HttpResponse httpResponse = httpClient.sendPatchRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true, requestBody);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "PATCH", requestBody);
            if(sanitizeRegex != null && response != null){
                // Removes every match from the response before deserializing. For example, the
                // body {"id":1,"debug":"x"} with the regex ,"debug":"[^"]*" becomes {"id":1}. A
                // null regex or null response skips this step.
                response = sanitizeJsonByRegex(response, sanitizeRegex);
            }
            return new Pair<>(httpResponse, deserializeResponse(logContext, strUrl, response, tClass));
        } catch (IOException | InterruptedException | URISyntaxException e) {
            logger.error(logContext, "Failed to send PATCH Request " + strUrl, e);
            return new Pair<>(new HttpResponse(null, e.getMessage()), null);
        }
    }

    /**
     * No retry, and the attempt and delay counts are unused.
     */
    protected <T> T patchForObject(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass) {
        return patchForObject(logContext, apiName, headers, strUrl, request, tClass, false, 0, 0);
    }

    /**
     * retryCount is the total number of calls, including the first, and retryDelay is the first
     * wait. For example, 3 and 500 allow up to three calls, with waits of 500 and then 1000.
     */
    protected <T> T patchForObject(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass,
                                   boolean withRetry, int retryCount, int retryDelay) {
        try {
            if(withRetry) {
                // Only IOException, InterruptedException and their subclasses are retried;
                // URISyntaxException fails on the first attempt. Whatever checked exception
                // withRetry finally rethrows reaches the catch below, so the caller gets null
                // either way.
                return withRetry(logContext, retryCount, retryDelay, apiName, Set.of(IOException.class, InterruptedException.class),
                        () -> innerPatchForObject(logContext, apiName, headers, strUrl, request, tClass));
            }
            else {
                return innerPatchForObject(logContext, apiName, headers, strUrl, request, tClass);
            }
        } catch (IOException | InterruptedException | URISyntaxException e) {
            logger.error(logContext, "Failed to send PATCH Request " + strUrl, e);
            return null;
        }
    }


    /**
     * Makes one attempt and lets exceptions escape so withRetry can decide whether to repeat. An
     * HTTP error status raises nothing here, so only failures the client throws can trigger a
     * retry.
     */
    private <T> T innerPatchForObject(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass) throws IOException, URISyntaxException, InterruptedException {
        String requestBody = serializeRequest(request);
        HttpResponse httpResponse = httpClient.sendPatchRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true, requestBody);
        String response = getResponse(logContext, apiName, strUrl, httpResponse, "PATCH", requestBody);
        return deserializeResponse(logContext, strUrl, response, tClass);
    }

    protected HttpResponse patchWithEmptyHttpResponse(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request){
        return patchWithEmptyHttpResponse(logContext, apiName, headers, strUrl, request, null);
    }

    /**
     * Returns the raw HttpResponse without reading its body. A response without a response code is
     * returned unlogged. Null means an exception was caught.
     */
    protected HttpResponse patchWithEmptyHttpResponse(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, List<String> tokensToHide){
        try {
            String requestBody = serializeRequest(request);
            HttpResponse httpResponse = httpClient.sendPatchRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true, requestBody);
            if (httpResponse != null && httpResponse.getResponseCode() != null) {
                logResponse(logContext, apiName, strUrl, httpResponse, "PATCH", requestBody, tokensToHide);
            }
            return httpResponse;
        } catch (IOException | InterruptedException | URISyntaxException e) {
            logger.error(logContext, "Failed to send PATCH Request " + strUrl, e);
            return null;
        }
    }

    protected <T> T postForObject(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass) {
        // Uses the default read timeout, with no sanitizing and no masking. getValue cannot meet
        // null because the final overload always builds a pair.
        return postForObjectWithHttpResponse(logContext, apiName, headers, strUrl, request, tClass, null).getValue();
    }

    protected <T> Pair<HttpResponse, T> postForObjectWithHttpResponse(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass) {
        return postForObjectWithHttpResponse(logContext, apiName, headers, strUrl, request, tClass, null);
    }

    protected <T> Pair<HttpResponse, T> postForObjectWithHttpResponse(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass, String sanitizeRegex) {
        return postForObjectWithHttpResponse(logContext, apiName, headers, strUrl, request, tClass, sanitizeRegex, null);
    }

    protected <T> Pair<HttpResponse, T> postForObjectWithHttpResponse(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass, String sanitizeRegex, List<String> tokensToHide) {
           // Fills in the connector's default read timeout.
           return postForObjectWithHttpResponse(logContext, apiName, headers, strUrl, this.httpReadTimeout, request, tClass, sanitizeRegex, tokensToHide);
        }

    /**
     * tokensToHide is passed down to getResponse, so secrets in the request body are masked both
     * in the error log line and in the warning for a missing response code. returnErrorBody is
     * false, so error responses deserialize to null.
     */
    protected <T> Pair<HttpResponse, T> postForObjectWithHttpResponse(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, int readTimeout, Object request, Class<T> tClass, String sanitizeRegex, List<String> tokensToHide) {
        try {
            String requestBody = serializeRequest(request);
            HttpResponse httpResponse = httpClient.sendPostRequest(strUrl, headers, httpConnectTimeout, readTimeout, true, requestBody);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "POST", requestBody, false, tokensToHide);
            if(sanitizeRegex != null && response != null){
                response = sanitizeJsonByRegex(response, sanitizeRegex);
            }
            return new Pair<>(httpResponse, deserializeResponse(logContext, strUrl, response, tClass));
        } catch (IOException e) {
            logger.error(logContext, "Failed to send POST Request " + strUrl, e);
            return new Pair<>(new HttpResponse(null, e.getMessage()), null);
        }
    }
    // Post with list return types
    protected <T> List<T> postForList(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, Class<T> tClass) {
        // Expects a JSON array in the response. An error status or IOException gives null rather
        // than an empty list.
        try {
            String requestBody = serializeRequest(request);
            HttpResponse httpResponse = httpClient.sendPostRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true, requestBody);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "POST", requestBody);
            return deserializeListResponse(logContext, strUrl, response, tClass);
        } catch (IOException e) {
            logger.error(logContext, "Failed to send POST Request " + strUrl, e);
            return null;
        }
    }

    protected String postForString(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request) {
        return postForString(logContext, apiName, headers, strUrl, request, null);
    }

    /**
     * Masks each listed token in the request body wherever it is logged, and returns only a
     * success body.
     */
    protected String postForString(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Object request, List<String> tokensToHide) {
        try {
            String requestBody = serializeRequest(request);
            HttpResponse httpResponse = httpClient.sendPostRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true, requestBody);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "POST", requestBody, false, tokensToHide);
            return response;
        } catch (IOException e) {
            logger.error(logContext, "Failed to send POST Request " + strUrl, e);
            return null;
        }
    }

    /**
     * Passes null to the client as the body, and logs the request with an empty body string.
     */
    protected <T> T postForObject(LogContext logContext, String apiName, Map<String, String> headers, String strUrl, Class<T> tClass) {
        try {
            HttpResponse httpResponse = httpClient.sendPostRequest(strUrl, headers, httpConnectTimeout, httpReadTimeout, true, null);
            String response = getResponse(logContext, apiName, strUrl, httpResponse, "POST");
            return deserializeResponse(logContext, strUrl, response, tClass);
        } catch (IOException e) {
            logger.error(logContext, "Failed to send POST Request " + strUrl, e);
            return null;
        }
    }

    /**
     * Compares scheme and host, both case-insensitively, and the effective port, ignoring path and
     * query. A null or malformed URL gives false, so an unparsable next link is never followed.
     */
    private boolean isSameOrigin(String baseUrl, String link) {
        if (baseUrl == null || link == null) {
            return false;
        }
        try {
            URL base = new URL(baseUrl);
            URL next = new URL(link);
            // getPort returns -1 when no port is written, so the scheme's default is used instead.
            // An https link with no port and one with :443 both compare as 443, while :8443
            // differs.
            int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
            int nextPort = next.getPort() == -1 ? next.getDefaultPort() : next.getPort();
            return base.getProtocol().equalsIgnoreCase(next.getProtocol())
                    && base.getHost().equalsIgnoreCase(next.getHost())
                    && basePort == nextPort;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    // Removes every part of the body that matches the given regex pattern
    private String sanitizeJsonByRegex(String body, String regex){
        // String.replaceAll reads the argument as a Java regular expression. A malformed pattern
        // throws PatternSyntaxException, which propagates out of the calling helper.
        return body.replaceAll(regex, "");
    }

    /**
     * For String.class the raw text is returned unparsed, null included. Otherwise a null response
     * gives null, a null result from the serializer is logged as a warning, and a thrown exception
     * is logged as an error and returns null. The full response body is written to the log in both
     * failure cases.
     */
    private <T> T deserializeResponse(LogContext logContext, String apiUrl, String response, Class<T> tClass) {
        if (tClass == String.class) {
            return (T) response;
        }
        if (response != null) {
            try {
                T retVal = jsonSerializer.deserialize(response, tClass);
                if (retVal == null) {
                    logger.warn(logContext, "Failed to serialize API response for url: " + apiUrl + ", class: " + tClass.getName()
                            + ", response: " + response);
                }
                return retVal;
            } catch (Exception ex) {
                logger.error(logContext, "Failed to serialize API response for url: " + apiUrl + ", class: " + tClass.getName()
                        + ", response: " + response, ex);
                return null;
            }
        }
        return null;
    }

    /**
     * IllegalStateException is logged at warn with only its message. Any other exception is logged
     * at error with its stack trace. Both return null.
     */
    private <T> List<T> deserializeListResponse(LogContext logContext, String apiUrl, String response, Class<T> tClass) {
        if (response != null) {
            try {
                List<T> retVal = jsonSerializer.deserializeList(response, tClass);
                if (retVal == null) {
                    logger.warn(logContext, "Failed to serialize API list response for url: " + apiUrl + ", class: " + tClass.getName()
                            + ", response: " + response);
                }
                return retVal;
            } catch (IllegalStateException ex) {
                logger.warn(logContext, "Failed to serialize API list response for url: " + apiUrl + ", class: " + tClass.getName()
                        + ", response: " + response + ", error: " + ex.getMessage());
                return null;
            } catch (Exception ex) {
                logger.error(logContext, "Failed to serialize API list response for url: " + apiUrl + ", class: " + tClass.getName()
                        + ", response: " + response, ex);
                return null;
            }
        }
        return null;
    }

    private String getResponse(LogContext logContext, String apiName, String url, HttpResponse httpResponse, String type) {
        // Calls without a request body log it as an empty string.
        return getResponse(logContext, apiName, url, httpResponse, type, "");
    }

    private String getResponse(LogContext logContext, String apiName, String url, HttpResponse httpResponse, String type, String requestBody) {
        // returnErrorBody defaults to false, so an error-only response gives null.
        return getResponse(logContext, apiName, url, httpResponse, type, requestBody, false);
    }

    private String getResponse(LogContext logContext, String apiName, String url, HttpResponse httpResponse, String type, String requestBody, boolean returnErrorBody) {
        return getResponse(logContext, apiName, url, httpResponse, type, requestBody, returnErrorBody, null);
    }

    /**
     * Logs only when a response code exists. The success body wins; the error body is used only
     * when requested and no success body exists. Without a response or a code, it warns and
     * returns null.
     */
    private String getResponse(LogContext logContext, String apiName, String url, HttpResponse httpResponse, String type, String requestBody, boolean returnErrorBody, List<String> tokensToHide) {
        String response = null;
        if (httpResponse != null && httpResponse.getResponseCode() != null) {
            logResponse(logContext, apiName, url, httpResponse, type, requestBody, tokensToHide);
            if (httpResponse.getResponseBody() != null) {
                response = httpResponse.getResponseBody();
            } else if (returnErrorBody && httpResponse.getErrorBody() != null){
                response = httpResponse.getErrorBody();
            }
        } else {
            // This warning has no logContext. The request body in it is still masked.
            logger.warn("Could not log response as httpResponse or response code is null for url: " + url +
                    ", type: " + type + ", requestBody: " +
                    cleanRequestBody(requestBody, tokensToHide));
        }
        return response;
    }

    /**
     * The caller must ensure httpResponse and its response code are non-null; every caller shown
     * checks both first. The request body appears only when a non-blank error body is present.
     * Codes starting with 404 are then logged at info, and all others at error.
     */
    private void logResponse(LogContext logContext, String apiName, String url, HttpResponse httpResponse, String type, String requestBody, List<String> tokensToHide){

        if (StringUtils.isNotBlankOrWhitespace(httpResponse.getErrorBody())) {
            String logMessage = "Called SCM API [API_NAME=" + processApiName(apiName) + ";RESPONSE_CODE="
                    + httpResponse.getResponseCode() + ";RESPONSE_TIME=" + httpResponse.getResponseTime()
                    + ";REQUEST_TYPE=" + type + ";REQUEST_URL=" + url + "]" + ", errorBody: " + httpResponse.getErrorBody() +
                    ", requestBody: " + cleanRequestBody(requestBody, tokensToHide);
            if (httpResponse.getResponseCode().startsWith("404")) {
                logger.info(logContext, logMessage);
            } else {
                logger.error(logContext, logMessage);
            }
        } else {
            // Without an error body, only the name, code, time, type and URL are logged, never the
            // request body.
            logger.info(logContext, "Called SCM API [API_NAME=" + processApiName(apiName) + ";RESPONSE_CODE="
                    + httpResponse.getResponseCode() + ";RESPONSE_TIME=" + httpResponse.getResponseTime()
                    + ";REQUEST_TYPE=" + type + ";REQUEST_URL=" + url + "]");
        }
    }

    /**
     * Puts an underscore before each capital letter and uppercases the result. For example,
     * "getUserList" becomes "GET_USER_LIST" and "FetchAll" becomes "_FETCH_ALL". Null stays null.
     */
    private String processApiName(String apiName) {
        if (apiName == null) {
            return null;
        }
        try {
            return apiName.replaceAll("([A-Z])", "_$1").toUpperCase();
        } catch (Exception ex) {
            logger.warn("Failed to process API name: " +  apiName, ex);
        }

        // Reached only if the regex step throws, and returns the name unchanged.
        return apiName;
    }

    /**
     * A String request is taken as an already-built body and sent verbatim instead of going
     * through the serializer.
     */
    private String serializeRequest(Object request) {
        if (request instanceof String) {
            return request.toString();
        }
        return jsonSerializer.serialize(request);
    }

    /**
     * Same String rule as serializeRequest, but objects keep their null fields in the output.
     */
    private String serializeRequestWithNulls(Object request) {
        if (request instanceof String) {
            return request.toString();
        }
        return jsonSerializer.serializeWithNulls(request);
    }

    /**
     * Uses literal String.replace, not a regex. For example, the body {"key":"abc"} with token abc
     * logs as {"key":"**********"}. Blank tokens are skipped because replacing an empty target
     * would insert the mask between every character.
     */
    private String cleanRequestBody(String requestBody, List<String> tokensToHide){
        String cleanRequestBody = requestBody;
        if(StringUtils.isNotBlankOrWhitespace(cleanRequestBody) && tokensToHide != null && tokensToHide.size() > 0){
            for (String token : tokensToHide) {
                if(StringUtils.isNotBlankOrWhitespace(token)) {
                    cleanRequestBody = cleanRequestBody.replace(token, HIDDEN_TOKEN_STRING);
                }
            }
        }
        return cleanRequestBody;
    }

    // Retries the task with exponential backoff for the given exception classes
    @SneakyThrows
    private <T> T withRetry(LogContext logContext, int maxAttempts, long initialDelay,
                            String callerName, Set<Class<? extends Exception>> retryExceptions, Callable<T> task){
        // attempt counts the calls made so far, and maxAttempts is the total allowed. A
        // maxAttempts of 1 or less therefore rethrows the first retryable failure at once.
        int attempt = 0;
        long delay = initialDelay;

        while (true) {
            attempt++;
            try {
                return task.call();
            } catch (Exception e) {
                // The exception must be an instance of a type in the set, subclasses included.
                // Any other exception counts as non-retryable and is rethrown at once.
                if (retryExceptions.stream().anyMatch(c -> c.isInstance(e))) {
                    // For example, with maxAttempts 3 and initialDelay 100: fail, sleep 100, fail,
                    // sleep 200, fail, then rethrow after 300 waited in all.
                    if (attempt >= maxAttempts) {
                        logger.error(logContext, "Max attempts reached for " + callerName +
                                ". Throwing exception after " + attempt + " attempts.", e);
                        // @SneakyThrows lets this checked exception be rethrown even though the
                        // method declares none.
                        throw e;
                    }
                    logger.warn(logContext, "Attempt " + attempt + " failed for " + callerName +
                            ". Retrying in " + delay + " ms...", e);
                    try {
                        // An interrupt during the wait restores the thread's interrupted flag and
                        // rethrows the task's last exception, not the InterruptedException.
                        Thread.sleep(delay);
                        // The delay doubles only after a full wait, so the n-th wait is
                        // initialDelay times 2 to the power n-1.
                        delay *= 2;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        logger.error(logContext, "Thread was interrupted during sleep. Aborting retries.", ie);
                        throw e;
                    }
                } else {
                    // Any exception outside the retry set ends the loop on its first occurrence.
                    logger.error(logContext, "Non-retryable exception encountered: ", e);
                    throw e;
                }
            }
        }
    }

    /**
     * Holds the result of parsing one comma-separated Link header segment into a link, a page
     * number and a relation.
     */
    private class PaginationInfo {
        private int page;
        private String pageLink;
        private String relation;

        public PaginationInfo(){}

        public void getPageFromHeader(String linkHeader){
            // For a segment like <...?page=3>; rel="next", group 1 is the text between the angle
            // brackets, group 2 is the digits after "page=" (here 3), and group 3 is the text
            // inside the quotes after rel=. The pattern is compiled again on every call.
            String patternString = "\\<(.*page=(\\d*).*)\\>.*rel=\\\"(.*)\\\"";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(linkHeader);

            // Fields change only when the segment matches; a blank group also leaves its field as
            // it was.
            if(matcher.find()) {
                String link = matcher.group(1);
                String page = matcher.group(2);
                String relation = matcher.group(3);

                if (StringUtils.isNotBlank(link)){
                    this.pageLink = link;
                }

                // \d* may match nothing, and Integer.parseInt would throw on an empty string, so a
                // blank group is skipped.
                if (StringUtils.isNotBlank(page)){
                    this.page = Integer.parseInt(page);
                }

                if (StringUtils.isNotBlank(relation)){
                    this.relation = relation;
                }
            }
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public String getPageLink() {
            return pageLink;
        }

        public void setPageLink(String pageLink) {
            this.pageLink = pageLink;
        }

        public String getRelation() {
            return relation;
        }

        public void setRelation(String relation) {
            this.relation = relation;
        }
    }

}
