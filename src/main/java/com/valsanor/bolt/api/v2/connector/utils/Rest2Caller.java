/*
 * Sends one API 2.0 request through an injected RestTemplate and returns the typed response
 * entity, turning every failure into a WsApi2Exception. performRequest builds headers with
 * populateHeaders, calls exchange with the request as body, logs the status and reason phrase, and
 * returns the entity unchanged. Each failure path logs a warning with its cause before rethrowing.
 */
package com.valsanor.bolt.api.v2.connector.utils;

import com.valsanor.bolt.api.v2.connector.request.Api2Request;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;

import java.util.Map;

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

public class Rest2Caller {
    private Logger logger;
    private RestTemplate restTemplate;



    public Rest2Caller(Logger logger, RestTemplate restTemplate) {
        this.logger = logger;
        this.restTemplate = restTemplate;
    }

    /**
     * The type reference carries the full generic type including T, which a plain Class cannot, so
     * exchange can deserialize the body into Api2ResponseWrapper of T. Returning normally says
     * nothing about generalErrorCode in the body, which is not checked here.
     */
    public <T> ResponseEntity<Api2ResponseWrapper<T>> performRequest(LogContext logContext, String url, Api2Request request, HttpMethod method, Map<String, String> headers, ParameterizedTypeReference<Api2ResponseWrapper<T>> parameterizedTypeReference) throws WsApi2Exception {

        ResponseEntity<Api2ResponseWrapper<T>> responseEntity = null;
        logger.debug(logContext, String.format("performRequest - Start - API 2.0 endpoint: %s", url));
        try {
            logger.debug(logContext, "API 2.0 - performRequest - Initializing request");
            HttpHeaders httpHeaders = populateHeaders(headers);
            logger.debug(logContext, "API 2.0 - performRequest - Sending request");
            // With RestTemplate's default error handler, 4xx and 5xx responses throw a
            // RestClientException subclass here rather than returning.
            responseEntity = this.restTemplate.exchange(url, method, new HttpEntity<>(request, httpHeaders), parameterizedTypeReference);
            HttpStatus responseStatus = (HttpStatus) responseEntity.getStatusCode();
            String reasonPhrase = responseStatus.getReasonPhrase();
            logger.info(logContext, String.format("performRequest - End - response StatusCode: %s (%s)", responseStatus, reasonPhrase));
            return responseEntity;
        } catch (RestClientException e) {
            logger.warn(logContext, String.format("API 2.0 - performRequest - End - Error: %s", e.getMessage()), e);
            throw new WsApi2Exception("Failed to call rest template exchange method", e);
        } catch (InvalidMediaTypeException e) {
            logger.warn(logContext, String.format("API 2.0 - performRequest - End - Error: %s", e.getMessage()), e);
            throw new WsApi2Exception("Failed to parse Http headers, request headers should be a viable MediaType", e);
        } catch (Exception e) {
            logger.warn(logContext, String.format("API 2.0 - performRequest - End - Error: %s", e.getMessage()), e);
            throw new WsApi2Exception(e);
        }
    }

    /**
     * Sets Content-Type to application/json first, then copies each caller header with set, which
     * replaces earlier values, so a caller Content-Type entry wins; a null map gives only the JSON
     * header, and {X-Trace: abc} gives two headers.
     */
    private HttpHeaders populateHeaders(Map<String, String> headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                httpHeaders.set(header.getKey(), header.getValue());
            }
        }
        return httpHeaders;
    }

}
