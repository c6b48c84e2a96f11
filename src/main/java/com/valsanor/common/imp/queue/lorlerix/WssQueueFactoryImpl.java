/*
 * Creates queue producers and consumers that talk to the remote queue service. The two retry
 * visibility timeouts are read from configuration once, in the constructor. The service URL, admin
 * key and org token are read again on every create call, stored in fields and passed on, the admin
 * key as the access token and the org token as the environment identifier. The consumer overloads
 * chain down to the five-argument form. If reading configuration or constructing the object
 * throws, the error is logged and null is returned in place of a producer or consumer.
 */
package com.valsanor.common.imp.queue.lorlerix;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.common.queue.QueueProducer;

public class WssQueueFactoryImpl implements QueueFactory
{
    /**
     * Configuration keys for the service URL, org token and admin key, read with no default on
     * each create call.
     */
    protected static final String WSS_API_URL_KRY = "wss.api.url";
    protected static final String WSS_ORG_TOKEN_KRY = "wss.org.token";
    protected static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";

    private static final String DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_KEY = "dead.queue.retry.visibility.timeout.in.seconds";
    /**
     * The defaults are 3600 seconds for dead-queue retries and 300 seconds for long-pause retries;
     * both go unchanged to every consumer.
     */
    private static final int DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE = 60 * 60; //1H
    private static final String LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_KEY = "queue.long.pause.retry.visibility.timeout.in.seconds";
    private static final int LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE = 5 * 60; //5 Min

    private IocContainer ioc;
    private Logger logger;
    /**
     * Overwritten on each create call, so these fields hold only what the latest call read.
     */
    private String wssUrl;
    private String userKey;
    private String envIdentifier;
    private ConfigurationMgr config;
    private int deadQueueRetryVisibilityTimeoutInSeconds;
    private int longPauseRetryVisibilityTimeoutInSeconds;

    public WssQueueFactoryImpl(IocContainer ioc)
    {
        this.ioc = ioc;
        this.config = ioc.get(ConfigurationMgr.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WssQueueFactoryImpl.class);

        this.deadQueueRetryVisibilityTimeoutInSeconds = this.config.getInt(DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_KEY,DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE);
        this.longPauseRetryVisibilityTimeoutInSeconds = this.config.getInt(LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_KEY,LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE);
    }

    @Override
    public QueueProducer getQueueProducer(String queueName)
    {
        try{
            wssUrl = config.getString(WSS_API_URL_KRY);
            userKey = config.getString(WSS_ORG_ADMIN_KEY);
            envIdentifier = config.getString(WSS_ORG_TOKEN_KRY);
            return new WssQueueProducerImpl(ioc, wssUrl, userKey, envIdentifier, queueName);
        }
        catch (Exception ex)
        {
            // Callers receive null on failure and must check for it before use.
            logger.error("Failed to create mend queue producer" + queueName, ex );
            return null;
        }
    }

    @Override
    public QueueConsumer getQueueConsumer( QueueMessageHandler messageHandler, String queueName)
    {
        return getQueueConsumer(messageHandler, queueName, 0);
    }


    @Override
    public QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName, int visibilityTimeoutInSeconds)
    {
        return getQueueConsumer(messageHandler, queueName, visibilityTimeoutInSeconds, 0);
    }

    @Override
    public QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName,
                                          int visibilityTimeoutInSeconds, int maxRetries)
    {
        return getQueueConsumer(messageHandler, queueName,visibilityTimeoutInSeconds, maxRetries, 0);
    }

    /**
     * Each shorter overload ends here with 0 for every argument it omits, so
     * getQueueConsumer(handler, name) becomes (handler, name, 0, 0, 0).
     */
    @Override
    public QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName,
                                          int visibilityTimeoutInSeconds, int maxRetries, int sleepAfterEmptyMessageInSeconds)
    {
        try{
            wssUrl = config.getString(WSS_API_URL_KRY);
            userKey = config.getString(WSS_ORG_ADMIN_KEY);
            envIdentifier = config.getString(WSS_ORG_TOKEN_KRY);
            // Each call builds a separate consumer from freshly read settings plus the two
            // timeouts fixed at construction.
            return new WssQueueConsumerImpl( messageHandler, ioc, wssUrl, userKey, envIdentifier, queueName,
                visibilityTimeoutInSeconds,maxRetries,deadQueueRetryVisibilityTimeoutInSeconds,longPauseRetryVisibilityTimeoutInSeconds,
                sleepAfterEmptyMessageInSeconds );
        }
        catch (Exception ex)
        {
            logger.error("Failed to create mend queue consumer queue " + queueName, ex );
            return null;
        }
    }
}
