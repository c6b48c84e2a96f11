/*
 * Publishes messages to one named queue by serializing each object to JSON, wrapping the text in a
 * WssQueueMessage and adding it through a connector built in the constructor. Both send methods
 * report failure by logging and then throwing a RuntimeException, including when the connector
 * returns null.
 */
package com.valsanor.common.imp.queue.lorlerix;

import com.valsanor.common.imp.queue.lorlerix.connector.WssQueueConnector;
import com.valsanor.common.imp.queue.lorlerix.connector.WssQueueMessage;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueMessage;
import com.valsanor.common.queue.QueueProducer;

public class WssQueueProducerImpl<T extends QueueMessage> implements QueueProducer<T>
{
    private JsonSerializer JsonSerializer;
    private Logger logger;
    private String queueName;
    private String wssUrl;
    /**
     * One connector per producer, built from the given URL, token and environment identifier; its
     * proxy and failure limit are read from configuration at that point.
     */
    private WssQueueConnector queueConnector;

    public WssQueueProducerImpl(IocContainer ioc, String wssUrl, String accessToken, String envIdentifier, String queueName)
    {
        this.JsonSerializer = ioc.get(JsonSerializer.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WssQueueProducerImpl.class);
        this.queueName = queueName;
        this.wssUrl = wssUrl;
        this.queueConnector = new WssQueueConnector(ioc, wssUrl, accessToken, envIdentifier);
    }


    @Override
    public void sendMessage( T object)
    {
        try
        {
            // Errors are logged and rethrown and the connector's null result is treated as a failure,
            // so the caller is told when the message was not queued.
            String content = this.JsonSerializer.serialize(object);
            WssQueueMessage message = new WssQueueMessage(content);
            // The short addMessage overload sends a delay of 0.
            Object result = this.queueConnector.addMessage(new LogContext(), this.queueName, message);
            if (result == null)
            {
                // This exception is caught by the block below and wrapped, so callers always see a
                // RuntimeException whose cause holds the reason.
                throw new IllegalStateException("Queue " + this.wssUrl + ":" + this.queueName + " did not accept the message");
            }
        }
        catch (Exception ex)
        {
            logger.error("Failed to send message mend queue " + this.wssUrl + ":" + this.queueName, ex);
            throw new RuntimeException("Failed to send message to queue " + this.wssUrl + ":" + this.queueName, ex);
        }
    }

    @Override
    public void sendMessage( T object, int visibilityDelayInSeconds)
    {
        try
        {
            String content = this.JsonSerializer.serialize(object);
            WssQueueMessage message = new WssQueueMessage(content);
            // The delay reaches the connector as its sleepDelay with no minimum applied, so 10
            // stays 10.
            Object result = this.queueConnector.addMessage(new LogContext(), this.queueName, message, visibilityDelayInSeconds);
            if (result == null)
            {
                throw new IllegalStateException("Queue " + this.wssUrl + ":" + this.queueName + " did not accept the message");
            }
        }
        catch (Exception ex)
        {
            logger.error("Failed to send message mend queue " + this.wssUrl + ":" + this.queueName, ex);
            throw new RuntimeException("Failed to send message to queue " + this.wssUrl + ":" + this.queueName, ex);
        }
    }
}
