/*
 * Reads queue settings from ConfigurationMgr once when constructed and then creates Azure Storage
 * queue producers and consumers that share the connection string and retry delays. All consumer
 * overloads go through the five-argument one, passing 0 for values not given, which the consumer
 * raises to its own minimums. Creation failures are logged and returned as null, so callers must
 * check the result.
 */
package com.valsanor.common.imp.queue.azure;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.common.queue.QueueProducer;

public class AzureStorageQueueFactoryImpl implements QueueFactory {

    private static final String AZURE_QUEUE_CONNECTION_STRING_KEY = "azure.storage.queue.connection.string";
    /**
     * Used when no connection string is configured.
     */
    private static final String DEFAULT_AZURE_QUEUE_CONNECTION_STRING = "UseDevelopmentStorage=true";
    private static final String DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_KEY = "dead.queue.retry.visibility.timeout.in.seconds";
    /**
     * Defaults of 3600 seconds before a dead-queue copy shows up and 300 seconds for a
     * RETRY_AFTER_PAUSE delay.
     */
    private static final int DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE = 60 * 60;
    private static final String LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_KEY = "queue.long.pause.retry.visibility.timeout.in.seconds";
    private static final int LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE = 5 * 60;

    private IocContainer ioc;
    private String connectionString;
    private Logger logger;
    private int deadQueueRetryVisibilityTimeoutInSeconds;
    private int longPauseRetryVisibilityTimeoutInSeconds;

    public AzureStorageQueueFactoryImpl(IocContainer ioc) {
        this.ioc = ioc;

        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(AzureStorageQueueConsumerImpl.class);

        // Both delays come from configuration once and are shared by every consumer this factory
        // creates.
        deadQueueRetryVisibilityTimeoutInSeconds = config.getInt(DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_KEY,
            DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE);

        longPauseRetryVisibilityTimeoutInSeconds = config.getInt(LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_KEY,
            LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE);

        connectionString = config.getString(AZURE_QUEUE_CONNECTION_STRING_KEY, DEFAULT_AZURE_QUEUE_CONNECTION_STRING);
    }

    @Override
    public QueueProducer getQueueProducer(String queueName) {
        try {
            return new AzureStorageQueueProducerImpl(connectionString, ioc, queueName);
        } catch (Exception ex) {
            logger.error("Failed to create Producer at Azure Storage Queue " + queueName, ex);
            return null;
        }
    }

    @Override
    public QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName) {
        // Zeros here become a 30-second visibility timeout and a 5-second empty-queue sleep inside
        // the consumer.
        return getQueueConsumer(messageHandler, queueName, 0, 0, 0);
    }

    @Override
    public QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName,
            int visibilityTimeoutInSeconds) {
        return getQueueConsumer(messageHandler, queueName, visibilityTimeoutInSeconds, 0, 0);
    }

    @Override
    public QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName,
            int visibilityTimeoutInSeconds, int maxRetries) {
        return getQueueConsumer(messageHandler, queueName, visibilityTimeoutInSeconds, maxRetries, 0);
    }

    @Override
    public QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName,
            int visibilityTimeoutInSeconds, int maxRetries, int sleepAfterEmptyMessageInSeconds) {
        try {
            // maxRetries is not passed to the consumer, so it has no effect on the consumer built
            // here.
            return new AzureStorageQueueConsumerImpl(messageHandler, connectionString, ioc, queueName,
                                                     visibilityTimeoutInSeconds, deadQueueRetryVisibilityTimeoutInSeconds,
                                                     longPauseRetryVisibilityTimeoutInSeconds,
                                                     sleepAfterEmptyMessageInSeconds);
        } catch (Exception ex) {
            logger.error("Failed to create Consumer at Azure Storage Queue "+queueName, ex);
            // The exception is only logged, so a null return is the caller's only sign that the
            // queue could not be opened.
            return null;
        }
    }
}
