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

/**
 * Serializes each message to JSON and posts it to one named queue through its own connector.
 */
public class WssQueueProducerImpl<T extends QueueMessage> implements QueueProducer<T>
{
    private JsonSerializer JsonSerializer;
    private Logger logger;
    private String queueName;
    private String wssUrl;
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
            // Errors are only logged and the connector's null result is ignored, so sendMessage
            // never throws and the caller gets no signal that the message was not queued.
            String content = this.JsonSerializer.serialize(object);
            WssQueueMessage message = new WssQueueMessage(content);
            this.queueConnector.addMessage(new LogContext(), this.queueName, message);
        }
        catch (Exception ex)
        {
            logger.error("Failed to send message mend queue " + this.wssUrl + ":" + this.queueName, ex);
        }
    }

    @Override
    public void sendMessage( T object, int visibilityDelayInSeconds)
    {
        try
        {
            String content = this.JsonSerializer.serialize(object);
            WssQueueMessage message = new WssQueueMessage(content);
            // The delay is sent as the add request's sleep delay. Unlike retrieve and update, add
            // does not raise it to the 30-second floor, so 0 is sent unchanged.
            this.queueConnector.addMessage(new LogContext(), this.queueName, message, visibilityDelayInSeconds);
        }
        catch (Exception ex)
        {
            logger.error("Failed to send message mend queue " + this.wssUrl + ":" + this.queueName, ex);
        }
    }
}
