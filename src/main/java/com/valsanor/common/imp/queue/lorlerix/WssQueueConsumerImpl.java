/*
 * Polls one named queue through a WssQueueConnector in a loop on its own thread, turns each
 * claimed record's JSON content into the handler's message type, and passes it to a
 * QueueMessageHandler. While the handler runs, a task on a cached thread pool keeps extending the
 * record's visibility timeout. That task is cancelled, under a lock on the connector, as soon as
 * handling ends. The handler's HandleMessageResults then decides what happens to the record: it is
 * deleted, hidden again for a fixed or growing pause, or marked FAILED, copied to
 * "<queueName>-dead-queue" and then deleted. Call one of the init methods before start, because
 * init sets both the payload type and the running flag the loop checks.
 */
package com.valsanor.common.imp.queue.lorlerix;

import com.valsanor.common.imp.queue.lorlerix.connector.QueueRecordStatusType;
import com.valsanor.common.imp.queue.lorlerix.connector.WssQueueConnector;
import com.valsanor.common.imp.queue.lorlerix.connector.WssQueueMessage;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueMessage;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.common.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WssQueueConsumerImpl<T extends QueueMessage> implements Runnable, QueueConsumer {

    // Constants
    private static final int VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 30;
    /**
     * Floor for the configured dead-queue timeout; it is also used as-is for a record's first
     * dead-queue entry.
     */
    private static final int DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 60;
    private static final int LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 60;
    private static final int DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT = 15;
    /**
     * Extra pause after a failed claim call, on top of the empty-queue sleep that follows it.
     */
    private static final int DELAY_BETWEEN_ERROR_FROM_QUEUE_IN_MILLISECOND = 15 * 1000;
    private static final String VERSION = "module.version";
    private static final String HEALTH_CHECK_PROPERTIES_DESTINATION = "/HealthCheck.properties";
    /** When set to true, each queue claim attempt is logged. Enable via MEND_QUEUE_CLAIM_DIAGNOSTIC_LOG=true. */
    private static final String QUEUE_CLAIM_DIAGNOSTIC_LOG_ENV_VAR = "MEND_QUEUE_CLAIM_DIAGNOSTIC_LOG";
    /** When set to true, a log line is written before sleeping on an empty queue. Enable via MEND_QUEUE_EMPTY_SLEEP_DIAGNOSTIC_LOG=true. */
    private static final String QUEUE_EMPTY_SLEEP_DIAGNOSTIC_LOG_ENV_VAR = "MEND_QUEUE_EMPTY_SLEEP_DIAGNOSTIC_LOG";

    // Parameters
    private JsonSerializer jsonSerializer;
    private QueueMessageHandler messageHandler;
    /**
     * Payload type passed to the JSON serializer; it stays null until an init method sets it.
     */
    private Type classT;
    /**
     * Loop flag for run: init sets it to true and stop clears it. The loop only sees the change
     * when it comes back to its while check.
     */
    private boolean isRunning;
    private Logger logger;
    /**
     * Runs the visibility-renewal tasks started by waitForEnter.
     */
    private ExecutorService executor;
    private WssQueueConnector queueConnector;
    private String queueName;
    private int visibilityTimeoutInSeconds;
    private int deadQueueRetryVisibilityTimeoutInSeconds;
    private int longPauseRetryVisibilityTimeoutInSeconds;
    private long sleepAfterEmptyMessageInSeconds;
    /**
     * Passed unchanged to every retrieveMessage call.
     */
    private int maxRetries;
    /**
     * Filled from HealthCheck.properties in the constructor, and null if loading failed. It is
     * copied onto FAILED_UPDATE_MESSAGE payloads.
     */
    private String controllerVersion;
    private String controllerHostAddress;
    private boolean queueClaimDiagnosticLogEnabled;
    private boolean queueEmptySleepDiagnosticLogEnabled;
    // Constructor

    public WssQueueConsumerImpl(QueueMessageHandler messageHandler, IocContainer ioc, String wssUrl, String accessToken, String envIdentifier, String queueName, int visibilityTimeoutInSeconds, int maxRetries,
                         int deadQueueRetryVisibilityTimeoutInSeconds, int longPauseRetryVisibilityTimeoutInSeconds, long sleepAfterEmptyMessageInSeconds) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WssQueueConsumerImpl.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        this.messageHandler = messageHandler;
        // Each timing argument is raised to its floor, so a visibility timeout of 10 becomes 30
        // while 45 is kept.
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
        // An empty-queue sleep below 15 seconds, including zero or a negative value, becomes 15.
        if (sleepAfterEmptyMessageInSeconds < DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT) {
            this.sleepAfterEmptyMessageInSeconds = DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT;
        } else {
            this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
        }
        this.maxRetries = maxRetries;
        try {
            // If the resource is absent the stream is null and Properties.load throws. The catch
            // below only logs this, so the version and host address stay null and construction
            // goes on.
            InputStream resourceAsStream = this.getClass().getResourceAsStream(WssQueueConsumerImpl.HEALTH_CHECK_PROPERTIES_DESTINATION);
            Properties prop = new Properties();
            prop.load(resourceAsStream);
            this.controllerVersion = prop.getProperty(WssQueueConsumerImpl.VERSION);
            this.controllerHostAddress = InetAddress.getLocalHost().toString();
        } catch (Exception ex) {
            logger.warn("Failed to get controller version and ip", ex);
        }

        this.queueName = queueName;
        // This one connector instance is also the monitor that run and the renewal task lock on.
        queueConnector = new WssQueueConnector(ioc, wssUrl, accessToken, envIdentifier);
        // A cached pool creates threads on demand, so a new renewal task never queues behind one
        // that is still sleeping.
        executor = Executors.newCachedThreadPool();
        // Boolean.parseBoolean gives false for an unset variable or anything other than "true" in
        // any case, so both logs are off by default.
        this.queueClaimDiagnosticLogEnabled = Boolean.parseBoolean(System.getenv(QUEUE_CLAIM_DIAGNOSTIC_LOG_ENV_VAR));
        this.queueEmptySleepDiagnosticLogEnabled = Boolean.parseBoolean(System.getenv(QUEUE_EMPTY_SLEEP_DIAGNOSTIC_LOG_ENV_VAR));
    }

    @Override
    public void init() {
        // Uses the first type argument of the first generic interface the handler class declares
        // directly. A handler declared as implementing QueueMessageHandler<MyMsg> gives MyMsg. A
        // raw or non-parameterized first interface makes the cast throw.
        this.classT = ((ParameterizedType) messageHandler.getClass()
            .getGenericInterfaces()[0]).getActualTypeArguments()[0];
        isRunning = true;
    }

    @Override
    public <T extends QueueMessage> void init(Class<T> messageType) {
        this.classT = messageType;
        isRunning = true;
    }

    @Override
    public void start() {
        // Each call starts another thread that runs the same loop over the same fields.
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {

        isRunning = false;
    }

    @Override
    public void run() {
        // A new LogContext is created for each pass, so connector calls and log lines for one
        // record share a context.
        while (isRunning) {
            String strMessage = null;
            LogContext logContext = new LogContext();
            try {

                T message = null;
                WssQueueMessage wssQueueMessage = null;
                boolean claimFailed = false;
                try {
                    wssQueueMessage = queueConnector.retrieveMessage(logContext, queueName, visibilityTimeoutInSeconds, maxRetries);
                } catch (Exception ex) {
                    claimFailed = true;
                    logger.error(logContext, "Failed to read message from queue. queueName: " + queueName, ex);
                    // wssQueueMessage stays null, so the empty branch below also sleeps. With the
                    // defaults, a failed claim waits 15 + 15 = 30 seconds.
                    Thread.sleep(DELAY_BETWEEN_ERROR_FROM_QUEUE_IN_MILLISECOND);

                }
                // A returned record with a blank id is treated the same as no record.
                boolean emptyClaim = (wssQueueMessage == null) || StringUtils.isBlank(wssQueueMessage.getId());
                if (this.queueClaimDiagnosticLogEnabled) {
                    logger.info(logContext, "Queue claim call. queueName: " + queueName + ", outcome: " + (claimFailed ? "error" : emptyClaim ? "empty" : "message received"));
                }
                if (emptyClaim) {
                    long sleepMs = sleepAfterEmptyMessageInSeconds * 1000;
                    // Skipped after a failed claim, so this line only reports a queue that is
                    // really empty.
                    if (this.queueEmptySleepDiagnosticLogEnabled && !claimFailed) {
                        logger.info(logContext, "Queue empty, sleeping. queueName: " + queueName + ", sleepSeconds: " + sleepAfterEmptyMessageInSeconds);
                    }
                    Thread.sleep(sleepMs);
                } else {
                    // Null or empty content leaves message null, and the handler is then called
                    // with null.
                    strMessage = wssQueueMessage.getContent();
                    boolean success = false;
                    HandleMessageResults handleResults = HandleMessageResults.OTHER;
                    CompletableFuture receiveTask = null;
                    try {

                        // Renewal starts before deserialization, so parsing time also counts as
                        // time the record is kept hidden.
                        receiveTask = waitForEnter(logContext, wssQueueMessage);
                        if (strMessage != null && !strMessage.isEmpty()) {
                            InputStream is = new ByteArrayInputStream(strMessage.getBytes(StandardCharsets.UTF_8));
                            message = (T) jsonSerializer.deserialize(is, this.classT);
                            if (message != null) {
                                message.setInsertionDate(wssQueueMessage.getInsertDate());
                                message.setRetryCount(wssQueueMessage.getRetries());
                            }
                        }
                        // If deserialization or the handler throws, handleResults stays OTHER,
                        // which sends the record to the dead queue below.
                        handleResults = messageHandler.handleMessage(message);
                    } catch (Exception ex) {
                        logger.error(logContext, "Failed to handle message from queue... Error: " + ex.getMessage() + ", queueName: " + queueName, ex);
                    } finally {
                        // stop the visibility-extension task for this message
                        synchronized (queueConnector) {
                            // The renewal task checks for cancellation while holding the same
                            // lock, so once this block ends no further updateMessage is sent for
                            // this record.
                            if (receiveTask != null) {
                                receiveTask.cancel(true);
                            }
                        }
                    }
                    if (handleResults == HandleMessageResults.SUCCESS) {
                        queueConnector.deleteMessage(logContext, queueName, wssQueueMessage);

                    } else if (handleResults == HandleMessageResults.RETRY) {
                        // When there is no positive manual timeout, RETRY makes no connector call
                        // here.
                        if (message != null && message.getManualRetryVisibilityTimeoutInSeconds() != null && message.getManualRetryVisibilityTimeoutInSeconds() > 0) {
                            queueConnector.updateMessage(logContext, queueName, wssQueueMessage, message.getManualRetryVisibilityTimeoutInSeconds());
                        }
                    } else if (handleResults == HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE) {
                        int timeoutMultiplier = visibilityTimeoutInSeconds;
                        if (message.getManualRetryVisibilityTimeoutInSeconds() != null && message.getManualRetryVisibilityTimeoutInSeconds() > 0) {
                            timeoutMultiplier = message.getManualRetryVisibilityTimeoutInSeconds();
                        }
                        // The pause grows with the retry count, capped at 30 multiples. With a
                        // 30-second timeout, 4 retries gives 120 seconds and 50 retries gives 900;
                        // 0 retries gives 0.
                        int increasingVisibilityTimeout = timeoutMultiplier * Math.min(wssQueueMessage.getRetries(), 30);
                        queueConnector.updateMessage(logContext, queueName, wssQueueMessage, increasingVisibilityTimeout);
                    } else if (handleResults == HandleMessageResults.RETRY_AFTER_PAUSE) {
                        // A fixed pause of at least 60 seconds, whatever the retry count.
                        queueConnector.updateMessage(logContext, queueName, wssQueueMessage, longPauseRetryVisibilityTimeoutInSeconds);

                    } else {
                        //add msg to dead-queue, then delete it from cms...
                        wssQueueMessage.setStatus(QueueRecordStatusType.FAILED.toString());

                        // The FAILED status is set first, and the same record is then added to
                        // "<queueName>-dead-queue". It is deleted only once that add succeeded.

                        if (handleResults == HandleMessageResults.FAILED_UPDATE_MESSAGE && message != null) {
                            // Only FAILED_UPDATE_MESSAGE rewrites the stored content, stamping
                            // this consumer's host and version. Other failures keep the original
                            // content.
                            message.setConsumerHostAddress(this.controllerHostAddress);
                            message.setConsumerVersion(this.controllerVersion);
                            String messageStr = jsonSerializer.serialize(message);
                            wssQueueMessage.setContent(messageStr);
                        }
                        WssQueueMessage deadQueueMessage;
                        // The first dead-queue entry (deadQueueRetries 0) uses the 60-second
                        // floor. Later entries, and records whose payload is null, use the
                        // configured value.
                        if (message != null && message.getDeadQueueRetries() == 0) {
                            deadQueueMessage = queueConnector.addMessage(logContext, queueName + "-dead-queue", wssQueueMessage, WssQueueConsumerImpl.DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE);
                        } else {
                            deadQueueMessage = queueConnector.addMessage(logContext, queueName + "-dead-queue", wssQueueMessage, deadQueueRetryVisibilityTimeoutInSeconds);
                        }
                        // When the add returns null, the original record is not deleted; its
                        // FAILED status was set only on the local object.
                        if (deadQueueMessage != null) {
                            queueConnector.deleteMessage(logContext, queueName, wssQueueMessage);
                        }
                    }

                }
            } catch (Exception ex) {
                // Exceptions from delete, update, add or sleep are logged here and the loop moves
                // on to the next claim.
                logger.error(logContext, "Failed to handle message from queue. Error: " + ex.getMessage() + ", queueName: " + queueName, ex);
            } catch (Error er) {
                // Any Error ends the process with status 1 once the raw payload is logged. The
                // payload is null if the Error came before a record's content was read.
                logger.error(logContext, "WARNING! Failed to handle message from queue with UNRECOVERABLE ERROR", er);
                logger.error(logContext, "APP WILL NOW SHUTDOWN SO IT CAN REPAIR ON RESTART. PAYLOAD THAT CAUSED THIS: " + strMessage);
                System.exit(1);
            }
        }
    }

    /**
     * Each renewal task gets its own thread, so a new message's renewal does not wait for the
     * previous loop to wake and see its cancellation.
     */
    private CompletableFuture waitForEnter(LogContext logContext, WssQueueMessage wssQueueMessage) throws Exception {
        // The future is the cancellation flag shared with the finally block in run. Cancelling it
        // completes it, so the later complete(null) has no effect.
        CompletableFuture currentTask = new CompletableFuture();
        executor.execute(() -> {
            try {
                while (!currentTask.isCancelled()) {
                    // Renews at half the timeout, so 30 seconds gives 15000 ms between updates.
                    // Cancelling a CompletableFuture does not interrupt this sleep, so the thread
                    // exits only after it wakes.
                    Thread.sleep(1000 * visibilityTimeoutInSeconds / 2);
                    synchronized (queueConnector) {
                        if (!currentTask.isCancelled()) {
                            // The flag is checked again under the lock, because the cancel may
                            // have happened while this thread was asleep.
                            queueConnector.updateMessage(logContext, queueName, wssQueueMessage, visibilityTimeoutInSeconds);
                        }
                    }
                }
                currentTask.complete(null);
            } catch (Exception ex) {
                // A failed update ends renewal for this record, and the exception is stored in the
                // future.
                currentTask.completeExceptionally(ex);
            }
        });
        return currentTask;
    }
}
