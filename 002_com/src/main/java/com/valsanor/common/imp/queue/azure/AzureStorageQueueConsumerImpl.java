/*
 * Polls an Azure Storage queue on its own thread, turns each message's JSON into the handler's
 * message type, passes it to a QueueMessageHandler, and acts on the returned HandleMessageResults
 * by deleting the message, delaying it, or moving it to a companion "-dead-queue". While the
 * handler runs, a task on a cached thread pool keeps pushing back the message's visibility timeout
 * so it stays hidden from other receivers. The polling loop and that task lock on cloudQueue, so a
 * keep-alive update never overlaps the final delete or update. One of the init methods must be
 * called before start, because init sets the message type and the running flag the loop checks.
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
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueMessage;
import com.valsanor.common.queue.QueueMessageHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AzureStorageQueueConsumerImpl<T extends QueueMessage> implements Runnable, QueueConsumer {

    /**
     * Floors for the constructor's timing arguments; any smaller value passed in, including 0 from
     * the factory overloads, is raised to these.
     */
    private static final int VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 30;
    private static final int DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 60;
    private static final int LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 60;
    private static final int DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT = 5;
    /**
     * Pause after a failed read from the queue, on top of the empty-queue pause that follows it.
     */
    private static final int DELAY_BETWEEN_ERROR_FROM_QUEUE_IN_MILLISECOND = 10000;

    private JsonSerializer JsonSerializer;
    private CloudQueue cloudQueue;
    private CloudQueue cloudDeadQueue;
    private QueueMessageHandler messageHandler;
    /**
     * Target type for JSON deserialization, set by init; run depends on it.
     */
    private Type classT;
    private boolean isRunning;
    private Logger logger;
    private ExecutorService executor;
    /**
     * Counts empty polls only, and is used just to thin out the "queue is empty" debug log.
     */
    private long retries = 0;

    private String queueName;
    private int visibilityTimeoutInSeconds;
    private int longPauseRetryVisibilityTimeoutInSeconds;
    private int deadQueueRetryVisibilityTimeoutInSeconds;
    private long sleepAfterEmptyMessageInSeconds;

    /**
     * Clamps each timing value to its floor, e.g. a visibility timeout of 10 becomes 30 and a
     * sleep of 0 becomes 5, then opens the main queue and its dead queue, creating either if
     * absent; a bad connection string or storage failure surfaces as a thrown exception.
     */
    public AzureStorageQueueConsumerImpl(QueueMessageHandler messageHandler, String connectionString, IocContainer ioc,
            String queueName, int visibilityTimeoutInSeconds, int deadQueueRetryVisibilityTimeoutInSeconds,
            int longPauseRetryVisibilityTimeoutInSeconds, long sleepAfterEmptyMessageInSeconds)
            throws URISyntaxException, InvalidKeyException, StorageException {
        this.messageHandler = messageHandler;
        JsonSerializer = ioc.get(JsonSerializer.class);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(AzureStorageQueueConsumerImpl.class);

        executor = Executors.newCachedThreadPool();

        this.queueName = queueName;

        if (visibilityTimeoutInSeconds < VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE) {
            this.visibilityTimeoutInSeconds = VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE;
        } else {
            this.visibilityTimeoutInSeconds = visibilityTimeoutInSeconds;
        }

        if (deadQueueRetryVisibilityTimeoutInSeconds < DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE) {
            this.deadQueueRetryVisibilityTimeoutInSeconds = DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE;
        } else {
            this.deadQueueRetryVisibilityTimeoutInSeconds = deadQueueRetryVisibilityTimeoutInSeconds;
        }

        if (longPauseRetryVisibilityTimeoutInSeconds < LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE) {
            this.longPauseRetryVisibilityTimeoutInSeconds = LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE;
        } else {
            this.longPauseRetryVisibilityTimeoutInSeconds = longPauseRetryVisibilityTimeoutInSeconds;
        }

        if (sleepAfterEmptyMessageInSeconds < DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT) {
            this.sleepAfterEmptyMessageInSeconds = DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT;
        } else {
            this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
        }

        CloudStorageAccount storageAccount = CloudStorageAccount.parse(connectionString);

        CloudQueueClient cloudQueueClient = storageAccount.createCloudQueueClient();
        cloudQueue = cloudQueueClient.getQueueReference(queueName);
        cloudQueue.createIfNotExists();
        // The dead queue's name is derived from the main one, so each main queue has exactly one
        // dead queue.
        cloudDeadQueue = cloudQueueClient.getQueueReference(queueName + "-dead-queue");
        cloudDeadQueue.createIfNotExists();
    }

    @Override
    public void init() {
        // Reads the type argument of the handler class's first directly implemented interface; a
        // handler whose first interface is not parameterized makes this cast fail.
        classT = ((ParameterizedType) messageHandler.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        isRunning = true;
    }

    @Override
    public <T extends QueueMessage> void init(Class<T> messageType) {
        // The method's own type parameter shadows the class's T; only the Class value is kept.
        classT = messageType;
        isRunning = true;
    }

    @Override
    public void start() {
        // Each call starts another thread running the same loop over the same fields.
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {
        // Only clears the flag; the loop finishes its current pass, including any sleep, before it
        // exits.
        isRunning = false;
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                T message = null;
                CloudQueueMessage cloudMessage = null;
                try {
                    // Receiving hides the message for visibilityTimeoutInSeconds; if nothing
                    // deletes or updates it, it becomes visible again after that.
                    cloudMessage = cloudQueue.retrieveMessage(visibilityTimeoutInSeconds, null, null);
                } catch (StorageException ex) {
                    logger.error("Failed to read message form Azure queue", ex);
                    // After this pause cloudMessage is still null, so the empty-queue branch below
                    // sleeps once more before the next poll.
                    Thread.sleep(DELAY_BETWEEN_ERROR_FROM_QUEUE_IN_MILLISECOND);
                }

                // no message found
                if (cloudMessage == null) {
                    // With the default 5-second sleep, the debug line appears roughly once every
                    // 500 seconds of empty polling.
                    retries++;
                    if (retries % 100 == 0)
                        logger.debug("Azure queue [" + queueName + "] is empty");
                    Thread.sleep(sleepAfterEmptyMessageInSeconds * 1000);
                    continue;
                }

                String strMessage = cloudMessage.getMessageContentAsString();

                boolean success = false;
                HandleMessageResults handleResults = HandleMessageResults.OTHER;
                CompletableFuture receiveTask = null;
                try {
                    // Starts the keep-alive before deserializing, so slow parsing or handling
                    // cannot let the message reappear to other receivers.
                    receiveTask = waitForEnter(cloudMessage);

                    // Empty or null content skips deserialization, and the handler is then called
                    // with a null message.
                    if (strMessage != null && !strMessage.isEmpty()) {
                        InputStream is = new ByteArrayInputStream(strMessage.getBytes());
                        message = (T) JsonSerializer.deserialize(is, classT);

                        if (message != null) {
                            message.setInsertionDate(cloudMessage.getInsertionTime());
                        }
                    }

                    handleResults = messageHandler.handleMessage(message);
                } catch (Exception ex) {
                    logger.error("Failed to handle message from queue", ex);
                } finally {
                    // Cancelling under the same lock the keep-alive uses ensures any update it has
                    // begun finishes first and none starts afterwards, before the delete or update
                    // below runs.
                    synchronized (cloudQueue) {
                        if (receiveTask != null)
                            receiveTask.cancel(true);
                    }
                }

                if (handleResults == HandleMessageResults.SUCCESS) {
                    cloudQueue.deleteMessage(cloudMessage);
                } else if (handleResults == HandleMessageResults.RETRY) {
                    // Without a positive per-message timeout nothing is done here, and the message
                    // reappears once its current visibility timeout runs out.
                    if (message != null && message.getManualRetryVisibilityTimeoutInSeconds() != null
                            && message.getManualRetryVisibilityTimeoutInSeconds() > 0) {
                        cloudQueue.updateMessage(cloudMessage, message.getManualRetryVisibilityTimeoutInSeconds());
                    }
                } else if (handleResults == HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE) {
                    int timeoutMultiplier = visibilityTimeoutInSeconds;
                    if (message != null && message.getManualRetryVisibilityTimeoutInSeconds() != null
                            && message.getManualRetryVisibilityTimeoutInSeconds() > 0) {
                        timeoutMultiplier = message.getManualRetryVisibilityTimeoutInSeconds();
                    }
                    // The pause grows with the dequeue count, capped at 30 deliveries: with a
                    // 30-second timeout, a third delivery waits 30 × 3 = 90 seconds and the
                    // longest wait is 30 × 30 = 900 seconds.
                    int increasingVisibilityTimeout = timeoutMultiplier *
                            Math.min(cloudMessage.getDequeueCount(),
                                    VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE);
                    cloudQueue.updateMessage(cloudMessage, increasingVisibilityTimeout);
                } else if (handleResults == HandleMessageResults.RETRY_AFTER_PAUSE) {
                    cloudQueue.updateMessage(cloudMessage, longPauseRetryVisibilityTimeoutInSeconds);
                } else {
                    // All other results, including OTHER after an exception, copy the message to
                    // the dead queue and then remove it here.
                    if (handleResults == HandleMessageResults.FAILED_UPDATE_MESSAGE) {
                        // Writes the handler's changes back into the content, so the dead queue
                        // receives the modified message rather than the one read.
                        String messageStr = JsonSerializer.serialize(message);
                        cloudMessage.setMessageContent(messageStr);
                    }

                    // A new message is built from the content alone, so the dead-queue copy starts
                    // with its own dequeue count.
                    CloudQueueMessage deadMessage = new CloudQueueMessage(cloudMessage.getMessageContentAsString());
                    // A null message, or one with a nonzero dead-queue retry count, uses the
                    // configured delay; otherwise the copy becomes visible after the 60-second
                    // floor.
                    if (message == null || message.getDeadQueueRetries() != 0) {
                        cloudDeadQueue.addMessage(deadMessage, 0, deadQueueRetryVisibilityTimeoutInSeconds, null, null);
                    } else {
                        cloudDeadQueue.addMessage(deadMessage, 0, DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE, null, null);
                    }

                    // Runs only after the copy was added; if adding fails, the exception skips
                    // this delete and the message later reappears in the main queue.
                    cloudQueue.deleteMessage(cloudMessage);
                }

            } catch (Throwable ex) {
                // Catching Throwable keeps the polling loop alive after any failure in a single
                // pass.
                logger.error("Failed to handle message from queue", ex);
            }
        }
    }

    /**
     * The returned future is only a stop signal: it finishes after run cancels it, or
     * exceptionally if an update fails, which ends the keep-alive without telling the handler.
     */
    private CompletableFuture waitForEnter(CloudQueueMessage cloudMessage) throws Exception {
        CompletableFuture currentTask = new CompletableFuture();

        executor.execute(() -> {
            try {
                while (!currentTask.isCancelled()) {
                    logger.debug("keep alive message [" + queueName + "] Azure queue " + cloudMessage.getId());

                    // Renews at half the timeout, e.g. every 15 000 ms for 30 seconds, so each
                    // renewal lands before the message would reappear.
                    Thread.sleep(1000 * visibilityTimeoutInSeconds / 2);

                    // The cancel check is repeated inside the lock because run may have cancelled
                    // during the sleep.
                    synchronized (cloudQueue) {
                        if (!currentTask.isCancelled())
                            cloudQueue.updateMessage(cloudMessage, visibilityTimeoutInSeconds);
                    }
                }

                // Cancelling a CompletableFuture does not interrupt this thread, so the loop stops
                // only at its next check, up to half a timeout after cancel.
                currentTask.complete(null);
            } catch (Throwable ex) {
                currentTask.completeExceptionally(ex);
            }
        });

        return currentTask;
    }

}
