/*
 * Sends add, get-next, update and delete queue requests as JSON POSTs to a remote queue service
 * and turns the replies back into WssQueueMessage objects. Each public method builds a request DTO
 * that carries the access token, environment identifier and queue name, then calls getForObject.
 * getForObject rewrites the URL, serializes the request, posts it through postRequest and
 * deserializes the reply. Every failure comes back as null rather than as an exception: a status
 * other than 200, 201 or 202, an IO error, a blank body, a parse error or a nonzero errorCode.
 * Failed get-next calls raise a static counter, which keeps them out of the log until a
 * configurable number in a row is exceeded.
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

public class WssQueueConnector
{
    /**
     * Configuration keys for an optional HTTP proxy; the constructor sets a proxy only when the
     * host value is present.
     */
    private static final String PROXY_HOST = "proxy.host";
    private static final String PROXY_PORT = "proxy.port";
    private static final String PROXY_USER = "proxy.user";
    private static final String PROXY_PASSWORD = "proxy.password";

    /**
     * Lower bound applied to retrieveMessage's sleepDelay and updateMessage's nextUpdateDelay;
     * addMessage passes its delay through without raising it to this value.
     */
    private static final int MIN_SLEEP_DELAY = 30; //30 Sec
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";

    /**
     * Timeout values handed to every sendPostRequest call; they are fixed here and not read from
     * configuration.
     */
    private static final int HTTP_READ_TIMEOUT_DEFAULT = 5000;
    private static final int HTTP_CONNECT_TIMEOUT_DEFAULT = 3000;
    /**
     * Configuration key for how many consecutive failed get-next calls stay out of the log; when
     * the key is absent, 15 is used.
     */
    private static final String MAX_GET_NEXT_FAILURES_KEY = "mend.max.get.next.failures";
    private static final int MAX_GET_NEXT_FAILURES_DEFAULT = 15; //To avoid printing too many errors
    /**
     * Static, so one count is shared by every connector instance; only getNextQueueMessage
     * failures raise it, and only a getNextQueueMessage success resets it to zero.
     */
    private static long getNextMessageFailureCount = 0L; //Do not print errors until MAX_GET_NEXT_FAILURES_DEFAULT calling failures

    private JsonSerializer jsonSerializer;
    private Logger logger;
    private String accessToken;
    private String wssUrl;
    private String environmentIdentifier;
    private HttpClient httpClient;
    /**
     * Threshold compared against the shared static counter in postRequest; it is read per
     * instance, so two connectors can apply different limits to the same count.
     */
    private long maxNextMessageFailureCount;

    public WssQueueConnector(IocContainer ioc, String wssUrl, String accessToken, String envIdentifier) {
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WssQueueConnector.class);
        this.wssUrl = wssUrl;
        this.accessToken = accessToken;
        this.environmentIdentifier = envIdentifier;
        this.httpClient = new HttpClient();
        maxNextMessageFailureCount = config.getInt(MAX_GET_NEXT_FAILURES_KEY, MAX_GET_NEXT_FAILURES_DEFAULT);

        String user = config.getString(PROXY_USER, null);
        String password = config.getString(PROXY_PASSWORD, null);
        String hostname = config.getString(PROXY_HOST, null);
        String port = config.getString(PROXY_PORT, null);
        // The proxy is set only when the host is non-blank; port, user and password are passed
        // exactly as read and may be null.
        if (StringUtils.isNotBlanks(hostname)) this.httpClient.setProxy(hostname, port, user, password);
    }


    public WssQueueMessage addMessage( LogContext logContext, String queueName, WssQueueMessage queueMessage )
    {
        return addMessage(logContext, queueName, queueMessage, 0);
    }


    /**
     * Sends sleepDelay unchanged, so the overload above sends 0, and returns the message as the
     * service sends it back.
     */
    public WssQueueMessage addMessage( LogContext logContext, String queueName, WssQueueMessage queueMessage, int sleepDelay )
    {
        AddQueueMessageRequest queueMessageRequest = new AddQueueMessageRequest(this.accessToken, this.environmentIdentifier, queueName);
        queueMessageRequest.convertFrom(queueMessage);
        queueMessageRequest.setSleepDelay(sleepDelay);

        PersistenceQueueResponse response = this.getForObject(logContext, wssUrl, queueMessageRequest, PersistenceQueueResponse.class);
        // A null response covers transport, status, parse and service-side errors alike, so
        // callers cannot tell them apart.
        if (response == null) return null;

        //Convert message
        queueMessage = response.convertTo();

        return queueMessage;
    }


    /**
     * maxRetries is passed to the service untouched; null is returned whenever getForObject yields
     * null.
     */
    public WssQueueMessage retrieveMessage( LogContext logContext, String queueName, int sleepDelay, int maxRetries )
    {
        // Raises short delays to the minimum: a sleepDelay of 5 becomes 30, while 45 is kept.
        if (sleepDelay < MIN_SLEEP_DELAY) sleepDelay = MIN_SLEEP_DELAY;
        GetNextQueueMessageRequest queueMessageRequest = new GetNextQueueMessageRequest(this.accessToken, this.environmentIdentifier, queueName, sleepDelay, maxRetries);
        PersistenceQueueResponse response = this.getForObject(logContext, wssUrl, queueMessageRequest, PersistenceQueueResponse.class);
        if (response == null) return null;

        //Convert message
        WssQueueMessage queueMessage = response.convertTo();

        return queueMessage;
    }


    /**
     * queueMessage must be non-null, since its id is read before any request is built.
     */
    public WssQueueMessage updateMessage( LogContext logContext, String queueName, WssQueueMessage queueMessage, int nextUpdateDelay )
    {
        // The same clamp as in retrieveMessage: a nextUpdateDelay of 0 is sent as 30.
        if (nextUpdateDelay < MIN_SLEEP_DELAY) nextUpdateDelay = MIN_SLEEP_DELAY;
        UpdateQueueMessageRequest queueMessageRequest = new UpdateQueueMessageRequest(this.accessToken, this.environmentIdentifier, queueName, queueMessage.getId(), nextUpdateDelay);
        queueMessageRequest.convertFrom(queueMessage);

        PersistenceQueueResponse response = this.getForObject(logContext, wssUrl, queueMessageRequest, PersistenceQueueResponse.class);
        if (response == null) return null;

        //Convert message
        queueMessage = response.convertTo();
        return queueMessage;
    }


    /**
     * The reply is parsed as a plain ApiResponse and then discarded, so a failed delete is visible
     * only in the log.
     */
    public void deleteMessage( LogContext logContext, String queueName, WssQueueMessage queueMessage )
    {
        DeleteQueueMessageRequest queueMessageRequest = new DeleteQueueMessageRequest(this.accessToken, this.environmentIdentifier,queueName, queueMessage.getId());
        getForObject(logContext, wssUrl, queueMessageRequest, ApiResponse.class);
    }

    /***========================================================================================================
     ****** Http interface
     *=========================================================================================================**/
    protected <T extends ApiResponse> T getForObject(LogContext logContext, String strUrl, WssQueueMessageRequest requestMessage, Class<T> tClass )
    {
        // Every occurrence of /api in the configured URL is replaced with /internal, so a base URL
        // ending in /api posts to the matching /internal path.
        String internalApiUrl = strUrl.replace("/api", "/internal");

        String requestBody = jsonSerializer.serialize(requestMessage);
        // The request type also serves as the action name that postRequest uses for failure
        // counting and log text.
        String response = postRequest(logContext, internalApiUrl, requestBody, requestMessage.getRequestType());
        // A blank or null body skips parsing and yields null.
        if (StringUtils.isNotBlank(response))
        {
            try
            {
                T deserializedResponse = jsonSerializer.deserialize(response, tClass);
                // A null or 0 errorCode counts as success; any other value is logged together with
                // the service's message and turned into null.
                if (deserializedResponse.getErrorCode() != null && deserializedResponse.getErrorCode() != 0)
                {
                    logger.error(logContext, "Mend Queue - Mend Server return: errorCode=" + deserializedResponse.getErrorCode() +
                        ", errorMessage=" + deserializedResponse.getErrorMessage());
                    return null;
                }
                return deserializedResponse;
            }
            catch (Exception ignored)
            {
                // Any exception raised while deserializing or reading the error code ends here,
                // and its details are not logged.
                logger.error(logContext, "Mend Queue - Failed to deserialize response");
                return null;
            }
        }
        return null;
    }


    /**
     * Returns the response body for status 200, 201 or 202 and null otherwise; the codes are
     * compared as strings against getResponseCode().
     */
    private String postRequest(LogContext logContext, String strUrl, String dataJson, String action ) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(CONTENT_TYPE, APPLICATION_JSON);

        try
        {
            HttpResponse httpResponse = httpClient.sendPostRequest(strUrl, headers, HTTP_CONNECT_TIMEOUT_DEFAULT, HTTP_READ_TIMEOUT_DEFAULT, true, dataJson);

            if (!httpResponse.getResponseCode().equals(String.valueOf(HttpURLConnection.HTTP_OK)) &&
                !httpResponse.getResponseCode().equals(String.valueOf(HttpURLConnection.HTTP_CREATED)) &&
                !httpResponse.getResponseCode().equals(String.valueOf(HttpURLConnection.HTTP_ACCEPTED)))
            {
                //In case of failure in one of the 'get next message' calls, avoid warning flooding in the log
                if ("getNextQueueMessage".equalsIgnoreCase(action)) getNextMessageFailureCount++;
                // With the default limit of 15, consecutive get-next failures 1 to 15 return
                // silently and the 16th onward is logged; other actions never take this return and
                // are always logged.
                if (getNextMessageFailureCount <= maxNextMessageFailureCount && "getNextQueueMessage".equalsIgnoreCase(action)) return null;

                logger.error(logContext,"Mend Queue - Failed to call Mend persistence queue. Action:" +
                    action + ", url: " +  wssUrl + ", ResponseCode: " + httpResponse.getResponseCode());
                return null;
            }
            else{
                // Any successful get-next call restarts the silent window from zero.
                if ("getNextQueueMessage".equalsIgnoreCase(action)) getNextMessageFailureCount = 0L; //Reset the counter
                return httpResponse.getResponseBody();
            }
        }
        catch (IOException e)
        {
            // IO errors feed the same counter as bad status codes, so a mix of both counts toward
            // the one limit.
            if ("getNextQueueMessage".equalsIgnoreCase(action)) getNextMessageFailureCount++;
            if (getNextMessageFailureCount > maxNextMessageFailureCount || !"getNextQueueMessage".equalsIgnoreCase(action))
            {
                logger.error(logContext, "Mend Queue - Failed to call Mend persistence queue. Action:" +
                    action + ", url: " + wssUrl + ", Exception: " + e.getMessage(), e);
            }
            return null;
        }
    }
}
