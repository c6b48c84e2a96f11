/*
 * Sends queue operations (add, get next, update, delete) as JSON POSTs to an endpoint derived from
 * the configured URL by replacing "/api" with "/internal" in its path. Each public method builds a
 * request carrying the access token, environment identifier and queue name, then hands it to
 * getForObject, which serializes it, posts it through postRequest and deserializes the reply. A
 * successful PersistenceQueueResponse is converted back into a WssQueueMessage. HTTP errors, I/O
 * failures, non-zero error codes and unreadable replies all come back to the caller as null rather
 * than as exceptions. Failed get-next calls increment a static counter shared by every instance
 * and are logged only after that counter passes a configured limit, while failures of other
 * actions are logged every time.
 */
package com.valsanor.common.imp.queue.lorlerix.connector;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.HttpClient;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.imp.queue.lorlerix.connector.dto.AddQueueMessageRequest;
import com.valsanor.common.imp.queue.lorlerix.connector.dto.ApiResponse;
import com.valsanor.common.imp.queue.lorlerix.connector.dto.DeleteQueueMessageRequest;
import com.valsanor.common.imp.queue.lorlerix.connector.dto.GetNextQueueMessageRequest;
import com.valsanor.common.imp.queue.lorlerix.connector.dto.PersistenceQueueResponse;
import com.valsanor.common.imp.queue.lorlerix.connector.dto.UpdateQueueMessageRequest;
import com.valsanor.common.imp.queue.lorlerix.connector.dto.WssQueueMessageRequest;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class WssQueueConnector {
    /*
     * HTTP connection configuration keys
     */
    private static final String PROXY_HOST = "proxy.host";
    private static final String PROXY_PORT = "proxy.port";
    private static final String PROXY_USER = "proxy.user";
    private static final String PROXY_PASSWORD = "proxy.password";

    /**
     * Floor applied to sleepDelay in retrieveMessage and to nextUpdateDelay in updateMessage, but
     * not to addMessage's sleepDelay; for example, 10 is sent as 30 and 45 is left unchanged.
     */
    private static final int MIN_SLEEP_DELAY = 30;
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Both timeouts are fixed constants passed on every POST and cannot be set through
     * configuration.
     */
    private static final int HTTP_READ_TIMEOUT_DEFAULT = 5000;
    private static final int HTTP_CONNECT_TIMEOUT_DEFAULT = 3000;
    /**
     * Sets how many consecutive get-next failures stay silent before they start being logged.
     */
    private static final String MAX_GET_NEXT_FAILURES_KEY = "mend.max.get.next.failures";
    private static final int MAX_GET_NEXT_FAILURES_DEFAULT = 15;
    /**
     * Static, so a single count is shared by all connectors in the process; only a successful
     * get-next resets it to 0.
     */
    private static long getNextMessageFailureCount = 0;
    /**
     * Read in the constructor together with the environment variable name below; any value of 0 or
     * less leaves the HttpClient's own limit in place.
     */
    public static final String MAX_API_RESPONSE_SIZE_KEY = "mend.api.max.response.size.mb";
    public static final String MAX_API_RESPONSE_SIZE_ENV_VAR_NAME = "MEND_MAX_API_RESPONSE_SIZE";

    private JsonSerializer jsonSerializer;
    private Logger logger;
    private String accessToken;
    private String wssUrl;
    private String environmentIdentifier;
    private HttpClient httpClient;
    /**
     * Per-instance limit that is compared against the shared static failure counter.
     */
    private long maxNextMessageFailureCount;

    /********************************************* Init Methods *********************************************/

    public WssQueueConnector(IocContainer ioc, String wssUrl, String accessToken, String envIdentifier) {
        // The container must supply a ConfigurationMgr, a JsonSerializer and a LoggerFactory.
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WssQueueConnector.class);
        this.wssUrl = wssUrl;
        this.accessToken = accessToken;
        this.environmentIdentifier = envIdentifier;

        // Each connector owns its own HttpClient, and the proxy and size settings below are
        // applied to it before any request is sent.
        this.httpClient = new HttpClient();

        maxNextMessageFailureCount = config.getInt(MAX_GET_NEXT_FAILURES_KEY, MAX_GET_NEXT_FAILURES_DEFAULT);
        //proxy settings
        String user = config.getString(PROXY_USER, null);
        String password = config.getString(PROXY_PASSWORD, null);
        String hostname = config.getString(PROXY_HOST, null);
        String port = config.getString(PROXY_PORT, null);

        // A proxy is set only when the host passes this check; port, user and password are passed
        // exactly as read, so any of them may be null.
        if (StringUtils.isNotBlanks(hostname)) { //has a proxy
            httpClient.setProxy(hostname, port, user, password);
        }

        int maxApiResponseSize = config.getInt(MAX_API_RESPONSE_SIZE_KEY, 0, MAX_API_RESPONSE_SIZE_ENV_VAR_NAME);
        // 0 is the default, so without configuration the client keeps its existing response size
        // limit.
        if (maxApiResponseSize > 0) {
            httpClient.setMaxResponseSizeMegabytes(maxApiResponseSize);
        }
    }

    /********************************************* Client Interface *********************************************/

    /**
     * add a new message to the queue.
     *
     * @param queueName   the queue to which the message should be added
     * @param queueMessage   the message to add to the queue
     * @param logContext
     * @return the message as persisted to the queue if the persistence was successful. null if it was not.
     */
    public WssQueueMessage addMessage(LogContext logContext,  String queueName, WssQueueMessage queueMessage) {
        // Sends a sleep delay of 0 as is, because the add path does not apply MIN_SLEEP_DELAY.
        return addMessage(logContext,queueName, queueMessage, 0);
    }

    public WssQueueMessage addMessage(LogContext logContext, String queueName, WssQueueMessage queueMessage, int sleepDelay) {
        PersistenceQueueResponse response;
        AddQueueMessageRequest queueMessageRequest = new AddQueueMessageRequest(accessToken, environmentIdentifier, queueName);
        // Copies the message content into the request, while the constructor supplies the token,
        // environment and queue name.
        queueMessageRequest.convertFrom(queueMessage);
        queueMessageRequest.setSleepDelay(sleepDelay);
        response = getForObject(logContext,wssUrl,queueMessageRequest, PersistenceQueueResponse.class);
        if (response == null) {
            return null;
        }
        // Returns the message built from the server's response, not the argument that was passed
        // in.
        queueMessage = response.convertTo();
        return queueMessage;
    }

    /**
     * get the next message from the queue.
     *
     * @param queueName the queue from which the message should be retrieved
     * @param sleepDelay   the delay sent with the request, raised to at least 30
     * @param maxRetries number of retries sent with the request
     * @param logContext
     * @return the message from the queue or null if none was returned
     */
    public WssQueueMessage retrieveMessage(LogContext logContext,  String queueName, int sleepDelay, int maxRetries) {
        WssQueueMessage queueMessage;
        PersistenceQueueResponse response;
        // Example: a sleepDelay of 5 is raised to 30 before the request is built.
        if (sleepDelay < MIN_SLEEP_DELAY) {
            sleepDelay = MIN_SLEEP_DELAY;
        }
        GetNextQueueMessageRequest queueMessageRequest = new GetNextQueueMessageRequest(accessToken, environmentIdentifier, queueName, sleepDelay, maxRetries);
        // postRequest changes the failure counter only when this request's type equals
        // "getNextQueueMessage", ignoring case.
        response = getForObject(logContext,wssUrl,queueMessageRequest, PersistenceQueueResponse.class);
        // A null result does not tell the caller whether the queue was empty, the call failed or
        // the server returned an error code.
        if (response == null) {
            return null;
        }
        queueMessage = response.convertTo();
        return queueMessage;
    }


    /**
     * Update the specified queue message.
     *
     * @param queueName   The name of the queue where the message is located.
     * @param queueMessage   The message to update.
     * @param nextUpdateDelay    The duration of when the message should next be processed.
     * @param logContext
     * @return the updated message, or null if the update failed
     */
    public WssQueueMessage updateMessage(LogContext logContext, String queueName, WssQueueMessage queueMessage, int nextUpdateDelay) {
        WssQueueMessage responseQueueMessage;
        PersistenceQueueResponse response;
        if (nextUpdateDelay < MIN_SLEEP_DELAY) {
            nextUpdateDelay = MIN_SLEEP_DELAY;
        }
        // queueMessage must not be null, because its id is read here and passed to the request
        // separately from the content copied below.
        UpdateQueueMessageRequest queueMessageRequest = new UpdateQueueMessageRequest(accessToken, environmentIdentifier, queueName, queueMessage.getId(), nextUpdateDelay);
        queueMessageRequest.convertFrom(queueMessage);
        response = getForObject(logContext,wssUrl,queueMessageRequest, PersistenceQueueResponse.class);
        if (response == null) {
            return null;
        }
        responseQueueMessage = response.convertTo();
        return responseQueueMessage;
    }

    /**
     * Delete the specified queue message.
     *
     * @param queueName   The name of the queue where the message is located.
     * @param queueMessage   the message to delete
     * @param logContext
     */
    public void deleteMessage(LogContext logContext,  String queueName, WssQueueMessage queueMessage) {
        // queueMessage must not be null, because its id is read here.
        DeleteQueueMessageRequest queueMessageRequest = new DeleteQueueMessageRequest(accessToken, environmentIdentifier, queueName, queueMessage.getId());
        // The result is discarded, so a failed delete is at most logged and the caller receives no
        // signal of it.
        getForObject(logContext,wssUrl,queueMessageRequest, ApiResponse.class);
    }

    /********************************************* Inner Methods *********************************************/

    protected <T extends ApiResponse> T getForObject(LogContext logContext, String strUrl, WssQueueMessageRequest requestMessage, Class<T> tClass) {
        String response;
        String requestBody;
        String internalApiUrl;
        //extract the internal URL
        //replace /api/ token after the host with /internal/ this is our internal endpoint for the persistence queue
        internalApiUrl = StringUtils.replaceInUrlPath(strUrl, "/api", "/internal");
        requestBody = jsonSerializer.serialize(requestMessage);
        // The request type doubles as the action name, which postRequest uses for failure counting
        // and logging.
        response = postRequest(logContext,internalApiUrl, requestBody, requestMessage.getRequestType());
        // A blank or null body returns null without any log entry at this level.
        if (StringUtils.isNotBlank(response)) {
            try {
                // The cast is unchecked; tClass determines the type that is actually created.
                T deserializedResponse = (T) jsonSerializer.deserialize(response, tClass);
                // A null or 0 error code counts as success; any other code is logged along with
                // its message, and the method returns null.
                if (deserializedResponse.getErrorCode() == null || deserializedResponse.getErrorCode() == 0) {
                    return deserializedResponse;
                }
                else {
                    logger.error(logContext,
                            "Mend Queue - Mend Server return: "+"errorCode="+  deserializedResponse.getErrorCode()+  ", errorMessage=" +   deserializedResponse.getErrorMessage());
                    return null;
                }
            } catch (Exception ignored) {
                logger.error(logContext,"Mend Queue - Failed to deserialize response");
            }
        }
        return null;
    }

    /********************************************* Internal Methods *********************************************/


    private String postRequest(LogContext logContext, String strUrl, String dataJson, String action) {
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, APPLICATION_JSON);
        try {
            HttpResponse httpResponse = httpClient.sendPostRequest(strUrl, headers, HTTP_CONNECT_TIMEOUT_DEFAULT, HTTP_READ_TIMEOUT_DEFAULT, true, dataJson);
            // The response code is compared as a string, and only 200, 201 and 202 are treated as
            // success.
            if (httpResponse.getResponseCode().equals(String.valueOf(HttpURLConnection.HTTP_OK)) ||
                    httpResponse.getResponseCode().equals(String.valueOf(HttpURLConnection.HTTP_CREATED)) ||
                    httpResponse.getResponseCode().equals(String.valueOf(HttpURLConnection.HTTP_ACCEPTED))) {
                // Only a successful get-next resets the counter; successful calls of other actions
                // leave it untouched.
                if ("getNextQueueMessage".equalsIgnoreCase(action)) {
                    getNextMessageFailureCount = 0;
                }
                return httpResponse.getResponseBody();
            } else {
                if ("getNextQueueMessage".equalsIgnoreCase(action)) {
                    getNextMessageFailureCount++;
                }
                // Example: with the default limit of 15, get-next failures 1 through 15 are silent
                // and the 16th and later ones are logged until a success resets the count. The log
                // shows wssUrl, not the internal URL that was actually posted to.
                if ( getNextMessageFailureCount > maxNextMessageFailureCount || !"getNextQueueMessage".equalsIgnoreCase(action) ) {
                    logger.error(logContext, "Mend Queue - Failed to call Mend persistence queue. Action:" + action + ", url: " + wssUrl + ", ResponseCode: " + httpResponse.getResponseCode());
                }
                return null;
            }
        } catch (IOException e) {
            // IOExceptions follow the same counting and logging rules as error responses, while
            // other exceptions from the client are not caught here and propagate to the caller.
            if ("getNextQueueMessage".equalsIgnoreCase(action)) {
                getNextMessageFailureCount++;
            }
            if ( getNextMessageFailureCount > maxNextMessageFailureCount || !"getNextQueueMessage".equalsIgnoreCase(action)) {
                logger.error(logContext, "Mend Queue - Failed to call Mend persistence queue. Action:" + action + ", url: " + wssUrl + ", Exception: " + e.getMessage(), e);
            }
            return null;
        }

    }
}
