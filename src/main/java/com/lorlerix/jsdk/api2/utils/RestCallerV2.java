/*
 * Performs API 2.0 HTTP calls through RestTemplate instances kept in a static map shared by all
 * RestCallerV2 objects and keyed by proxy host. The constructor makes sure a template exists for
 * its proxy key. createRestTemplate builds that template with either a proxied Apache HttpClient
 * factory or a buffered JDK factory, plus a lenient Jackson converter. performRequest looks the
 * template up again by the proxy it is given, sends the request, logs the status and wraps every
 * failure in WsApiException.
 */
package com.lorlerix.jsdk.api2.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.utils.WsApiException;
import com.lorlerix.jsdk.api.utils.WsProxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.HttpHost;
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
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

public class RestCallerV2 {

    private static final Logger logger = LoggerFactory.getLogger(RestCallerV2.class);

    /**
     * Shared across instances: the first RestCallerV2 for a key decides that template's timeouts,
     * proxy port and credentials. Later constructors with the same key reuse it unchanged.
     */
    private static final Map<String, RestTemplate> restTemplatesMap = new HashMap<>();
    private final String mendApiEndpoint;

    public RestCallerV2(String mendApiEndpoint, WsProxy proxy, int connectTimeout, int readTimeout) {
        this.mendApiEndpoint = mendApiEndpoint;
        String restTemplateKey = getRestTemplateKey(proxy);
        if (!restTemplatesMap.containsKey(restTemplateKey)) {
            restTemplatesMap.put(restTemplateKey, createRestTemplate(proxy, connectTimeout, readTimeout));
        }
    }

    public <T> ResponseEntity<Api2ResponseWrapper<T>> performRequest(String apiPath, Object payload, HttpMethod method,
                                                                     Map<String, String> headers, WsProxy proxy, String queryString,
                                                                     ParameterizedTypeReference<Api2ResponseWrapper<T>> parameterizedTypeReference)
            throws WsApiException {

        logger.debug("performRequest - Start - API 2.0 endpoint: {}", apiPath);
        try {
            // Plain concatenation, so apiPath and queryString must already hold any separator such
            // as a leading question mark. With encoding turned off in createRestTemplate, they are
            // sent exactly as given.
            String endpoint = this.mendApiEndpoint + apiPath + queryString;
            logger.debug("API 2.0 - performRequest - Initializing request");

            HttpHeaders httpHeaders = populateHeaders(headers);

            logger.debug("API 2.0 - performRequest - Sending request");
            // The template is chosen by the proxy passed here, not the one given to the
            // constructor. A key with no template yields null, and the resulting
            // NullPointerException reaches the generic catch and becomes a WsApiException.
            ResponseEntity<Api2ResponseWrapper<T>> responseEntity = restTemplatesMap.get(getRestTemplateKey(proxy)).exchange(endpoint, method, new HttpEntity<>(payload, httpHeaders), parameterizedTypeReference);
            HttpStatus responseStatus = (HttpStatus) responseEntity.getStatusCode();
            String reasonPhrase = responseStatus.getReasonPhrase();
            logger.debug("performRequest - End - response StatusCode: {} ({})", responseStatus, reasonPhrase);
            return responseEntity;
        } catch (RestClientException e) {
            logger.warn("API 2.0 - performRequest - End with Error", e);
            throw new WsApiException("Failed to call rest template exchange method", e);
        } catch (InvalidMediaTypeException e) {
            logger.warn("API 2.0 - performRequest - End with Error", e);
            throw new WsApiException("Failed to parse Http headers, request headers should be a viable MediaType", e);
        } catch (Exception e) {
            logger.warn("API 2.0 - performRequest - End with Error", e);
            throw new WsApiException(e);
        }
    }

    private HttpHeaders populateHeaders(Map<String, String> headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // A caller-supplied Content-Type replaces the JSON default because set overwrites.
                httpHeaders.set(header.getKey(), header.getValue());
            }
        }
        return httpHeaders;
    }


    // *************************************************************************************************************
    // * Rest template
    // *************************************************************************************************************

    private RestTemplate createRestTemplate(WsProxy proxy, int connectTimeout, int readTimeout) {
        ClientHttpRequestFactory factory;
        if (proxy != null) {
            // On this path only the connect timeout is applied; readTimeout is used only when
            // there is no proxy.
            factory = getClientHttpRequestProxyFactory(connectTimeout, proxy);
        } else {
            factory = getClientHttpRequestFactory(connectTimeout, readTimeout);
        }

        RestTemplate restTemplate = new RestTemplate(factory);
        DefaultUriBuilderFactory defaultUriBuilderFactory = new DefaultUriBuilderFactory();
        // NONE leaves the URL string unencoded, so any percent-encoding in paths or query strings
        // must be done beforehand.
        defaultUriBuilderFactory.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.NONE);
        restTemplate.setUriTemplateHandler(defaultUriBuilderFactory);

        for (int i = 0; i < restTemplate.getMessageConverters().size(); i++) {
            HttpMessageConverter<?> httpMessageConverter = restTemplate.getMessageConverters().get(i);
            if (httpMessageConverter instanceof MappingJackson2HttpMessageConverter) {
                ((MappingJackson2HttpMessageConverter) httpMessageConverter)
                        .setSupportedMediaTypes(Collections.singletonList(MediaType.ALL));
                ObjectMapper objectMapper = ((MappingJackson2HttpMessageConverter) httpMessageConverter)
                        .getObjectMapper();
                // Lenient Jackson settings: unknown JSON fields are ignored, unknown enum values
                // become null, and a single value may fill a list field. Objects with no
                // properties also serialize without error.
                objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
                objectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
                objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
                objectMapper.configure(DeserializationFeature.WRAP_EXCEPTIONS, true);
            }
        }

        return restTemplate;
    }

    private HttpComponentsClientHttpRequestFactory getClientHttpRequestProxyFactory(int connectTimeout, WsProxy proxy) {
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();

        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // Credentials are scoped to the proxy host and port only; getProxyPass must not return
        // null, since toCharArray is called on it.
        credentialsProvider.setCredentials(new AuthScope(proxy.getProxyHost(), proxy.getProxyPort()),
                new UsernamePasswordCredentials(proxy.getProxyUser(), proxy.getProxyPass().toCharArray()));

        HttpHost proxyHost = new HttpHost(proxy.getProxyHost(), proxy.getProxyPort());

        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        clientBuilder.setProxy(proxyHost).setDefaultCredentialsProvider(credentialsProvider);
        CloseableHttpClient httpClient = clientBuilder.build();
        factory.setHttpClient(httpClient);
        factory.setConnectTimeout(connectTimeout);
        return factory;
    }

    private ClientHttpRequestFactory getClientHttpRequestFactory(int connectTimeout, int readTimeout) {
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        simpleClientHttpRequestFactory.setConnectTimeout(connectTimeout);
        simpleClientHttpRequestFactory.setReadTimeout(readTimeout);
        // Buffering keeps the whole response in memory, which lets the body be read more than
        // once.
        return new BufferingClientHttpRequestFactory(simpleClientHttpRequestFactory);
    }

    private String getRestTemplateKey(WsProxy proxy) {
        // The port is not part of the key, so proxies on one host with different ports share the
        // first template created there. All calls without a proxy share one fixed key.
        return (proxy == null) ? "" : proxy.getProxyHost();
    }

}
