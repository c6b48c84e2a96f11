/*
 * Sends HTTP requests and turns each reply into an HttpResponse holding the status code, the body
 * or error body, the headers and the elapsed milliseconds. GET, POST, PUT and DELETE go through
 * HttpURLConnection. For these, prepareConnection applies the proxy, redirect, timeout and header
 * settings, writeToConnection sends any body, and readResponse reads either the 2xx input stream
 * or the error stream under a byte limit. PATCH builds a java.net.http client on each call
 * instead. setProxy has to run before a request for that request to use the proxy, and its
 * credential settings are process-wide, so they reach every instance.
 */
package com.valsanor.common.http;

import com.valsanor.common.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Setter;

/**
 * Each instance keeps its own proxy and size limit, but the credentials set by setProxy go to the
 * JVM-wide Authenticator and system properties.
 */
public class HttpClient {

    private static final String UTF_8 = "UTF-8";

    /**
     * Used by prepareConnection for the HttpURLConnection methods; while null, connections open
     * without an explicit proxy.
     */
    private Proxy proxy = null;

    /**
     * Read only by sendPatchRequest, which hands it to the java.net.http client builder.
     */
    private ProxySelector proxySelector = null;

    /**
     * Basic credentials that only sendPatchRequest sends, as Proxy-Authorization; they stay null
     * unless setProxy got a non-blank user.
     */
    private String proxyHeader = null;

    /**
     * A static lock, so setProxy calls from different instances do not interleave their writes to
     * the shared Authenticator and system properties.
     */
    private static Object syncObj = new Object();
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes.
     */
    private static final int DEFAULT_MAX_RESPONSE_SIZE_BYTES = 200 * 1024 * 1024; // 200MB
    /**
     * Lombok generates setMaxResponseSizeBytes; readResponse checks this limit, so PATCH responses
     * are not bounded by it.
     */
    @Setter
    private int maxResponseSizeBytes = DEFAULT_MAX_RESPONSE_SIZE_BYTES;

    /**
     * Sets the limit from a size in megabytes, as the ".mb" settings give it; a size past the int
     * range is capped.
     */
    public void setMaxResponseSizeMegabytes(int megabytes) {
        // The cast to long comes before multiplying, so the product cannot overflow int; 3000 MB
        // gives 3,145,728,000, which is above 2,147,483,647 and so becomes Integer.MAX_VALUE.
        maxResponseSizeBytes = (int) Math.min((long) megabytes * 1024 * 1024, Integer.MAX_VALUE);
    }

    public void setProxy(String hostname, String port, String user, String password) {

        // Integer.valueOf throws NumberFormatException for a port that is not a decimal number.
        InetSocketAddress address = new InetSocketAddress(hostname, Integer.valueOf(port));
        this.proxy = new Proxy(Proxy.Type.HTTP, address);
        this.proxySelector = ProxySelector.of(address);

        // A blank user skips this block, which leaves any earlier Authenticator, header and
        // properties in place.
        synchronized (syncObj) {

            if (StringUtils.isNotBlank(user)) {

                Authenticator authenticator = new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        // A null password is sent as an empty one here, in the header and in the
                        // system property alike.
                        return (new PasswordAuthentication(user, (password == null ? "" : password).toCharArray()));
                    }
                };

                // Proxy auth for java.net
                Authenticator.setDefault(authenticator);

                // Proxy-Authorization header used by java.net.http requests
                this.proxyHeader =
                    "Basic " + new String(Base64.getEncoder().encode((user + ":" + (password == null ? "" : password)).getBytes()));

                // These properties are global to the JVM, so a later setProxy call from any
                // instance overwrites them.
                System.setProperty("http.proxyUser", user);
                System.setProperty("http.proxyPassword", password == null ? "" : password);
            }
        }

    }

    /**
     * Sends no params and no extra headers, and follows redirects.
     */
    public HttpResponse sendGetRequest(String url, int conTimeout, int readTimeout) throws IOException {
        return sendGetRequest(url, null, null, conTimeout, readTimeout, true);
    }

    /**
     * Params are URL-encoded and written as the request body, not appended to the URL.
     */
    public HttpResponse sendGetRequest(String url, Map<String, String> params, Map<String, String> headers, int conTimeout, int readTimeout,
        Boolean autoRedirect) throws IOException {
        HttpResponse httpResponse = null;
        HttpURLConnection con = null;

        try {
            // The elapsed time covers connecting, sending and reading the body.
            long startApiCall = System.currentTimeMillis();
            con = prepareConnection(url, headers, conTimeout, readTimeout, autoRedirect);
            con.setRequestMethod("GET");

            if (params != null) {
                // Send the request
                con.setDoOutput(true);
                String paramsString = getParamsString(params);
                OutputStream outputStream = con.getOutputStream();
                try (DataOutputStream out = new DataOutputStream(outputStream)) {
                    out.writeBytes(paramsString);
                    out.flush();
                }
            }

            // Read the response
            String responseCode = Integer.toString(con.getResponseCode());
            String responseBody = null;
            String errorBody = null;
            // Only 2xx codes read the input stream; any other code reads the error stream, which
            // can be null, and readResponse turns a null stream into "".
            if (responseCode.startsWith("2")) {
                // response from server
                responseBody = readResponse(con, con.getInputStream());
            } else {
                // error from server
                errorBody = readResponse(con, con.getErrorStream());
            }
            long apiCallTime = System.currentTimeMillis() - startApiCall;

            // Exactly one of the body and the error body is non-null, depending on the status
            // class.
            httpResponse = new HttpResponse(responseCode, responseBody, con.getHeaderFields(), apiCallTime);
            httpResponse.setErrorBody(errorBody);

            // The raw Link header is kept, so callers can follow paging links.
            String nextPageHeader = con.getHeaderField("Link");
            if (StringUtils.isNotBlank(nextPageHeader)) {
                httpResponse.setLinkHeader(nextPageHeader);
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return httpResponse;

    }


    /**
     * Sends the body as UTF-8 with POST and reads the reply like sendGetRequest, but keeps no Link
     * header.
     */
    public HttpResponse sendPostRequest(String url, Map<String, String> headers, int conTimeout, int readTimeout, Boolean autoRedirect,
        String body) throws IOException {

        HttpURLConnection con = null;
        String responseBody = null;
        String errorBody = null;
        String responseCode = null;
        long startApiCall = System.currentTimeMillis();
        try {

            con = prepareConnection(url, headers, conTimeout, readTimeout, autoRedirect);
            con.setRequestMethod("POST");
            // writeToConnection returns the same connection it was given, after the body has been
            // sent.
            con = writeToConnection(con, body);

            // Read the response
            responseCode = Integer.toString(con.getResponseCode());
            if (responseCode.startsWith("2")) {
                // response from server
                responseBody = readResponse(con, con.getInputStream());
            } else {
                // error from server
                errorBody = readResponse(con, con.getErrorStream());
            }

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // This time is measured after the finally block, so it also includes disconnecting.
        long apiCallTime = System.currentTimeMillis() - startApiCall;

        HttpResponse httpResponse = new HttpResponse(responseCode, responseBody, con.getHeaderFields(), apiCallTime);
        httpResponse.setErrorBody(errorBody);

        return httpResponse;
    }


    /**
     * HttpURLConnection rejects the PATCH method, so this request goes through java.net.http. The
     * connect timeout goes on the client and the read timeout becomes the whole-request timeout.
     */
    public HttpResponse sendPatchRequest(String url, Map<String, String> headers, int conTimeout, int readTimeout, Boolean autoRedirect,
        String body) throws IOException, InterruptedException, URISyntaxException {

        String responseBody = null;
        String errorBody = null;
        String responseCode = null;
        long startApiCall = System.currentTimeMillis();

        // HttpURLConnection does not support PATCH, so java.net.http is used here
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(new URL(url).toURI()).method("PATCH", HttpRequest.BodyPublishers.ofString(body));

        if (headers != null) {
            for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                requestBuilder.header(headerEntry.getKey(), headerEntry.getValue());
            }
        }

        // A request timeout bounds the wait for the response as a whole, not each separate read as
        // on HttpURLConnection.
        if (readTimeout > 0) {
            requestBuilder.timeout(Duration.ofMillis(readTimeout));
        }

        // Proxy auth
        if (this.proxyHeader != null) {
            // java.net.http does not use the default Authenticator set in setProxy, so proxy
            // credentials are added here as an explicit header.
            requestBuilder.header("Proxy-Authorization", this.proxyHeader);
        }

        HttpRequest request = requestBuilder.build();

        java.net.http.HttpClient.Builder clientBuilder = java.net.http.HttpClient.newBuilder();
        if (conTimeout > 0) {
            clientBuilder.connectTimeout(Duration.ofMillis(conTimeout));
        }
        // When this is false the builder keeps its default of never following redirects.
        if (autoRedirect) {
            clientBuilder.followRedirects(java.net.http.HttpClient.Redirect.ALWAYS);
        }

        if (this.proxySelector != null) {
            clientBuilder.proxy(this.proxySelector);
        }

        // A new client is built on every call, and the whole body is read into a String with no
        // size limit.
        java.net.http.HttpResponse<String> response = clientBuilder.build().send(request, java.net.http.HttpResponse.BodyHandlers.ofString());

        // Read the response
        responseCode = String.valueOf(response.statusCode());
        if (responseCode.startsWith("2")) {
            // response from server
            responseBody = response.body();
        } else {
            // error from server
            errorBody = response.body();
        }

        long apiCallTime = System.currentTimeMillis() - startApiCall;

        // Copy this to a Map<String, List<String>> for consistency
        Map<String, List<String>> headersAsList = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // The copy uses a case-insensitive TreeMap, so lookups such as "Link" or "link" both
        // match.
        headersAsList.putAll(response.headers().map());

        HttpResponse httpResponse = new HttpResponse(responseCode, responseBody, headersAsList, apiCallTime);
        httpResponse.setErrorBody(errorBody);

        return httpResponse;

    }


    /**
     * Behaves like sendPostRequest, but with the PUT method.
     */
    public HttpResponse sendPutRequest(String url, Map<String, String> headers, int conTimeout, int readTimeout, Boolean autoRedirect,
        String body) throws IOException {
        HttpURLConnection con = null;
        String responseBody = null;
        String errorBody = null;
        String responseCode = null;
        long startApiCall = System.currentTimeMillis();
        try {

            // prepareConnection will throw an exception if the URL is malformed
            con = prepareConnection(url, headers, conTimeout, readTimeout, autoRedirect);
            con.setRequestMethod("PUT");
            con = writeToConnection(con, body);
            responseCode = Integer.toString(con.getResponseCode());
            if (responseCode.startsWith("2")) {
                // response from server
                responseBody = this.readResponse(con, con.getInputStream());
            } else {
                errorBody = this.readResponse(con, con.getErrorStream());
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        long apiCallTime = System.currentTimeMillis() - startApiCall;

        HttpResponse httpResponse = new HttpResponse(responseCode, responseBody, con.getHeaderFields(), apiCallTime);
        httpResponse.setErrorBody(errorBody);
        return httpResponse;
    }

    /**
     * Sends a DELETE with no body and reads no reply body. The code stays null if getResponseCode
     * returns -1 because the reply was not valid HTTP.
     */
    public HttpResponse sendDeleteRequest(String url, Map<String, String> headers, int conTimeout, int readTimeout, Boolean autoRedirect)
        throws IOException {
        HttpURLConnection con = null;
        String responseCode = null;
        long startApiCall = System.currentTimeMillis();
        try {
            con = prepareConnection(url, headers, conTimeout, readTimeout, autoRedirect);
            con.setRequestMethod("DELETE");
            con.connect();
            // Read the response
            int intResponseCode = con.getResponseCode();
            if (intResponseCode > 0) {
                responseCode = Integer.toString(intResponseCode);
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        long apiCallTime = System.currentTimeMillis() - startApiCall;

        return new HttpResponse(responseCode, null, con.getHeaderFields(), apiCallTime);
    }

    /**
     * Behaves like sendPostRequest, but with DELETE, and still writes the body, even when it is
     * null.
     */
    public HttpResponse sendDeleteRequest(String url, Map<String, String> headers, int conTimeout, int readTimeout, Boolean autoRedirect,
        String body) throws IOException {
        HttpURLConnection con = null;
        String responseBody = null;
        String errorBody = null;
        String responseCode = null;
        long startApiCall = System.currentTimeMillis();
        try {

            con = prepareConnection(url, headers, conTimeout, readTimeout, autoRedirect);
            con.setRequestMethod("DELETE");
            con = writeToConnection(con, body);
            responseCode = Integer.toString(con.getResponseCode());
            if (responseCode.startsWith("2")) {
                // response from server
                responseBody = readResponse(con, con.getInputStream());
            } else {
                errorBody = readResponse(con, con.getErrorStream());
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        long apiCallTime = System.currentTimeMillis() - startApiCall;

        HttpResponse httpResponse = new HttpResponse(responseCode, responseBody, con.getHeaderFields(), apiCallTime);
        httpResponse.setErrorBody(errorBody);
        return httpResponse;
    }


    /**
     * openConnection does not connect yet, so the settings below take effect only because they are
     * applied before the caller sends anything. The cast fails with ClassCastException for URLs
     * that are not http or https.
     */
    private HttpURLConnection prepareConnection(String url, Map<String, String> headers, int conTimeout, int readTimeout, Boolean autoRedirect)
        throws IOException {

        URL destinationUrl = new URL(url);

        HttpURLConnection connection;

        // Proxy server code
        if (proxy != null) {
            connection = (HttpURLConnection) destinationUrl.openConnection(proxy);
        } else {
            connection = (HttpURLConnection) destinationUrl.openConnection();
        }


        // A null autoRedirect keeps HttpURLConnection's default, which comes from
        // getFollowRedirects.
        if (autoRedirect != null) {
            connection.setInstanceFollowRedirects(autoRedirect.booleanValue());
        }

        // A timeout of zero or less is skipped, so the connection keeps its own default.
        if (conTimeout > 0) {
            connection.setConnectTimeout(conTimeout);
        }

        if (readTimeout > 0) {
            connection.setReadTimeout(readTimeout);
        }


        if (headers != null) {
            for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
                // setRequestProperty replaces any earlier value under the same header name.
                connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
            }
        }

        return connection;
    }

    /**
     * Reads the stream fully into a UTF-8 string and refuses anything larger than
     * maxResponseSizeBytes. There are two checks: one on the declared length and one on the bytes
     * actually read.
     */
    private String readResponse(HttpURLConnection connection, InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }

        // Fast-fail if server declares size
        long contentLength = (connection == null) ? -1L : connection.getContentLengthLong();
        // getContentLengthLong returns -1 when the length is unknown, which skips this check. With
        // the default limit, a declared 300,000,000 bytes throws here before anything is read.
        if (contentLength >= 0 && contentLength > maxResponseSizeBytes) {
            throw new IOException("Response too large: Content-Length " + contentLength + " exceeds limit of " + maxResponseSizeBytes + " bytes");
        }

        try (InputStream in = new BufferedInputStream(inputStream); ByteArrayOutputStream out = new ByteArrayOutputStream(8 * 1024)) {

            byte[] buf = new byte[8 * 1024];
            long total = 0L;
            int read;

            // The running total also covers chunked or undeclared bodies. With the default limit,
            // reading stops with an exception once the total passes 209,715,200 bytes.
            while ((read = in.read(buf)) != -1) {
                total += read;
                if (total > maxResponseSizeBytes) {
                    throw new IOException("Response too large (>" + maxResponseSizeBytes + " bytes). Aborting read.");
                }
                out.write(buf, 0, read);
            }
            // Bytes are always decoded as UTF-8, whatever charset the response declares.
            return out.toString(StandardCharsets.UTF_8);
        }
    }


    /**
     * Builds the form-encoded string in the map's iteration order; for example, {a="x y", b="1"}
     * gives "a=x+y&b=1", and an empty map gives "".
     */
    private String getParamsString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            result.append(URLEncoder.encode(entry.getKey(), UTF_8));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), UTF_8));
            result.append("&");
        }

        String resultString = result.toString();
        // Every pair is followed by "&", so one trailing character is cut off whenever anything
        // was appended.
        return resultString.length() > 0 ? resultString.substring(0, resultString.length() - 1) : resultString; // remove
                                                                                                                // last
                                                                                                                // `&`
    }


    /**
     * Enables output and writes the body as UTF-8; a null body still opens and closes the output
     * stream, which sends an empty body.
     */
    private HttpURLConnection writeToConnection(HttpURLConnection con, String body) throws IOException {
        con.setDoOutput(true);

        // Closing the stream in try-with-resources ends the request body before the caller asks
        // for the response code.
        try (OutputStream out = con.getOutputStream();) {
            if (body != null) {
                out.write(body.getBytes(UTF_8));
            }
            out.flush();
        }
        return con;
    }

}
