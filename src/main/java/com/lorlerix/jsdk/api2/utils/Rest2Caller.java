/*
 * Sends one API 2.0 request through a fresh RestTemplate and returns the typed response, turning
 * any failure into WsApiException. performRequest joins the stored base URI with the path, and
 * populateHeaders lays the caller's headers over a JSON content type. No proxy, timeout or query
 * string is applied here.
 */
package com.lorlerix.jsdk.api2.utils;

import com.lorlerix.jsdk.api.model.API2.request.common.Api2Request;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.utils.WsApiException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

// !!!Deprecated - use RestCallerV2 when making actual calls!!!
@Deprecated
public class Rest2Caller {

    private static final Logger logger = LoggerFactory.getLogger(Rest2Caller.class);
    /**
     * Base URI prefixed verbatim to every path; no slash is added between them.
     */
    private final String wsApiUri;

    public Rest2Caller(final String wsApiUri) { this.wsApiUri = wsApiUri; }

    public <T> ResponseEntity<Api2ResponseWrapper<T>> performRequest(String url, Api2Request request,
                                                                     HttpMethod method, Map<String, String> headers,
                                                                     ParameterizedTypeReference<Api2ResponseWrapper<T>> parameterizedTypeReference)
            throws WsApiException {

        ResponseEntity<Api2ResponseWrapper<T>> responseEntity = null;
        logger.debug("performRequest - Start - API 2.0 endpoint: {}", url);
        try {
            String endpoint = this.wsApiUri + url;
            logger.debug("API 2.0 - performRequest - Initializing request");
            HttpHeaders httpHeaders = populateHeaders(headers);
            // A new template per call, with Spring's default request factory and message
            // converters.
            RestTemplate restTemplate = new RestTemplate();

            logger.debug("API 2.0 - performRequest - Sending request");
            responseEntity = restTemplate.exchange(endpoint, method, new HttpEntity<>(request, httpHeaders),
                    parameterizedTypeReference);
            HttpStatus responseStatus = (HttpStatus) responseEntity.getStatusCode();
            String reasonPhrase = responseStatus.getReasonPhrase();
            logger.debug("performRequest - End - response StatusCode: {} ({})", responseStatus, reasonPhrase);
            return responseEntity;
        } catch (RestClientException e) {
            logger.warn("API 2.0 - performRequest - End - Error: {}", e.getMessage());
            throw new WsApiException("Failed to call rest template exchange method", e);
        } catch (InvalidMediaTypeException e) {
            logger.warn("API 2.0 - performRequest - End - Error: {}", e.getMessage());
            throw new WsApiException("Failed to parse Http headers, request headers should be a viable MediaType", e);
        } catch (Exception e) {
            logger.warn("API 2.0 - performRequest - End - Error: {}", e.getMessage());
            throw new WsApiException(e);
        }
    }

    private HttpHeaders populateHeaders(Map<String, String> headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // set replaces any earlier value, so a caller-supplied Content-Type overrides the
                // JSON default; a null map leaves just that default.
                httpHeaders.set(header.getKey(), header.getValue());
            }
        }
        return httpHeaders;
    }

}
