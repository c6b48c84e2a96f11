/*
 * Sends queue messages to one Azure Storage queue. The constructor resolves a JSON serializer and
 * a logger from the IoC container, parses the connection string and binds a queue reference. Each
 * send call then serializes the message to JSON text and adds it to that queue. Both send methods
 * log a StorageException and rethrow it wrapped in a RuntimeException; the second one also keeps
 * the message hidden from consumers for a given delay.
 */
package com.valsanor.common.imp.queue.azure;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.queue.CloudQueue;
import com.microsoft.azure.storage.queue.CloudQueueClient;
import com.microsoft.azure.storage.queue.CloudQueueMessage;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueMessage;
import com.valsanor.common.queue.QueueProducer;

import java.net.URISyntaxException;
import java.security.InvalidKeyException;

/**
 * Serializes each message to JSON and adds it to one Azure queue.
 */
public class AzureStorageQueueProducerImpl<T extends QueueMessage> implements QueueProducer<T> {

    /**
     * Bound once in the constructor and reused by every send.
     */
    private CloudQueue cloudQueue;
    private JsonSerializer JsonSerializer;
    private Logger logger;
    /**
     * Used only to name the queue in error logs and exception messages.
     */
    private String queueName;

    public AzureStorageQueueProducerImpl(String connectionString, IocContainer ioc, String queueName)
            throws URISyntaxException, InvalidKeyException, StorageException {
        // JsonSerializer.class names the type here, while the bare name on the left is the field.
        JsonSerializer = ioc.get(JsonSerializer.class);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(AzureStorageQueueProducerImpl.class);

        this.queueName = queueName;

        // A malformed connection string makes this throw one of the checked exceptions the
        // constructor declares.
        CloudStorageAccount storageAccount = CloudStorageAccount.parse(connectionString);

        CloudQueueClient cloudQueueClient = storageAccount.createCloudQueueClient();
        cloudQueue = cloudQueueClient.getQueueReference(queueName);
        // Creates the queue if missing, so construction needs a reachable storage account.
        cloudQueue.createIfNotExists();
    }

    @Override
    public void sendMessage(T object) {
        try {
            // Only StorageException is caught below, so unchecked errors from serialization
            // propagate unwrapped.
            String content = JsonSerializer.serialize(object);

            CloudQueueMessage message = new CloudQueueMessage(content);

            cloudQueue.addMessage(message);
        } catch (StorageException ex) {
            logger.error("Failed to send message to Azure Storage Queue " + queueName, ex);
            // Wrapping lets this method throw without declaring a checked exception, and the
            // StorageException stays as the cause.
            throw new RuntimeException("Failed to send message to Azure Storage Queue " + queueName, ex);
        }

    }

    @Override
    public void sendMessage(T object, int visibilityDelayInSeconds) {
        try {
            String content = JsonSerializer.serialize(object);
            CloudQueueMessage message = new CloudQueueMessage(content);
            // The message stays invisible to consumers for visibilityDelayInSeconds after it is
            // added.
            cloudQueue.addMessage(message, 0, visibilityDelayInSeconds, null, null);
        } catch (StorageException ex) {
            logger.error("Failed to send message to Azure Storage Queue " + queueName, ex);
            throw new RuntimeException("Failed to send message to Azure Storage Queue " + queueName, ex);
        }
    }
}
