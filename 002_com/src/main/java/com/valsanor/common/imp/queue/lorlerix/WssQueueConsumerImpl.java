/*
 * Runs a polling loop that takes one message at a time from a named queue through
 * WssQueueConnector, turns its JSON content into the type fixed by init, and passes it to the
 * QueueMessageHandler. While the handler runs, a task on a single-thread executor keeps extending
 * the message's visibility. That task is cancelled under a lock on the connector before the
 * handler's result is acted on. The result then decides whether the record is deleted, rescheduled
 * with a new visibility timeout, or deleted and re-added to the queue named with a "-dead-queue"
 * suffix. init must run before start, because only init sets the flag the loop checks.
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
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WssQueueConsumerImpl<T extends QueueMessage> implements Runnable, QueueConsumer {

	/**
	 * Floors for the constructor arguments: a smaller value, such as the 0 the factory passes for
	 * an omitted setting, is replaced by the constant.
	 */
	private static final int VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 30;
	private static final int DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 60;
	private static final int LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 60;
	private static final int DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT = 15;
	/**
	 * After a failed retrieval the message is null, so the empty-queue sleep follows this pause.
	 * With the 15-second floor the loop waits at least 30 seconds before trying again.
	 */
	private static final int DELAY_BETWEEN_ERROR_FROM_QUEUE_IN_MILLISECOND = 15000;
	private static final String VERSION = "module.version";
	private static final String HEALTH_CHECK_PROPERTIES_DESTINATION = "/HealthCheck.properties";

	private JsonSerializer jsonSerializer;
	private QueueMessageHandler messageHandler;
	/**
	 * Type the JSON content is deserialized into; it stays null until one of the init overloads
	 * runs.
	 */
	private Type classT;
	/**
	 * Set only by init and cleared only by stop.
	 */
	private boolean isRunning;

	private Logger logger;
	private ExecutorService executor;
	private WssQueueConnector queueConnector;
	private String queueName;
	private int visibilityTimeoutInSeconds;
	private int deadQueueRetryVisibilityTimeoutInSeconds;
	private int longPauseRetryVisibilityTimeoutInSeconds;
	private long sleepAfterEmptyMessageInSeconds;
	private int maxRetries;
	/**
	 * These are written only into messages the handler reports as FAILED_UPDATE_MESSAGE.
	 */
	private String controllerVersion;
	private String controllerHostAddress;

	/*************************
	 * Constructor
	 *************************/

	public WssQueueConsumerImpl(QueueMessageHandler messageHandler, IocContainer ioc, String wssUrl, String accessToken, String envIdentifier,
	                            String queueName, int visibilityTimeoutInSeconds, int maxRetries, int deadQueueRetryVisibilityTimeoutInSeconds,
	                            int longPauseRetryVisibilityTimeoutInSeconds, long sleepAfterEmptyMessageInSeconds) {
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(WssQueueConsumerImpl.class);
		this.jsonSerializer = ioc.get(JsonSerializer.class);

		this.messageHandler = messageHandler;

		// Example: a requested visibility of 0 becomes 30 seconds, which also makes the keep-alive
		// interval 15 seconds.
		if (visibilityTimeoutInSeconds < VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE)
			this.visibilityTimeoutInSeconds = VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE;
		else
			this.visibilityTimeoutInSeconds = visibilityTimeoutInSeconds;

		if (deadQueueRetryVisibilityTimeoutInSeconds < DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE)
			this.deadQueueRetryVisibilityTimeoutInSeconds = DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE;
		else
			this.deadQueueRetryVisibilityTimeoutInSeconds = deadQueueRetryVisibilityTimeoutInSeconds;

		if (longPauseRetryVisibilityTimeoutInSeconds < LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE)
			this.longPauseRetryVisibilityTimeoutInSeconds = LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE;
		else
			this.longPauseRetryVisibilityTimeoutInSeconds = longPauseRetryVisibilityTimeoutInSeconds;

		if (sleepAfterEmptyMessageInSeconds < DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT)
			this.sleepAfterEmptyMessageInSeconds = DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT;
		else
			this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;

		// maxRetries gets no floor and is passed unchanged to every retrieveMessage call.
		this.maxRetries = maxRetries;
		// Any failure here, including a missing resource (getResourceAsStream returns null and
		// Properties.load then throws), is only logged. Construction still succeeds, and whichever
		// field was not yet set stays null.
		try {
			InputStream resourceAsStream = this.getClass().getResourceAsStream(HEALTH_CHECK_PROPERTIES_DESTINATION);
			Properties prop = new Properties();
			prop.load(resourceAsStream);
			this.controllerVersion = prop.getProperty(VERSION);
			this.controllerHostAddress = InetAddress.getLocalHost().toString();
		}
		catch (Exception ex) {
			this.logger.warn("Failed to get controller version and ip", ex);
		}

		this.queueName = queueName;
		this.queueConnector = new WssQueueConnector(ioc, wssUrl, accessToken, envIdentifier);
		// One worker thread serves every keep-alive task, so each task runs only after the
		// previous one has left its loop.
		this.executor = Executors.newSingleThreadExecutor();
	}

	/*************************
	 * Interface
	 *************************/

	@Override
	public void init() {
		// Uses the first type argument of the first interface the handler class itself implements.
		// That interface must be parameterized, or this cast or array index fails.
		this.classT = ((ParameterizedType) messageHandler.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
		this.isRunning = true;
	}

	@Override
	public <T extends QueueMessage> void init(Class<T> messageType) {
		this.classT = messageType;
		this.isRunning = true;
	}

	@Override
	public void start() {
		// Each call starts another thread that runs the same loop on this instance and its shared
		// connector.
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void stop() {
		// The loop finishes its current iteration, including any sleep or handler call, before it
		// sees the cleared flag.
		this.isRunning = false;
	}

	@Override
	public void run() {
		while (this.isRunning) {
			// A new log context for each iteration, shared by the connector calls, the logger and
			// the keep-alive task for this message.
			LogContext logContext = new LogContext();
			try {
				T message = null;
				WssQueueMessage wssQueueMessage = null;
				try {
					wssQueueMessage = this.queueConnector.retrieveMessage(logContext,
							this.queueName, this.visibilityTimeoutInSeconds, this.maxRetries);
				} catch (Exception ex) {
					// The error is logged and the iteration goes on with a null message, which the
					// check below turns into the empty-queue wait.
					this.logger.error(logContext, "Failed to read message from queue. queueName: " + this.queueName, ex);
					Thread.sleep(DELAY_BETWEEN_ERROR_FROM_QUEUE_IN_MILLISECOND);
				}

				if (wssQueueMessage == null || StringUtils.isBlank(wssQueueMessage.getId())) {
					Thread.sleep(this.sleepAfterEmptyMessageInSeconds * 1000);
					continue;
				}
				String strMessage = wssQueueMessage.getContent();
				CompletableFuture receiveTask = null;
				boolean success = false;
				HandleMessageResults handleResults = HandleMessageResults.OTHER;
				try {
					// The keep-alive starts before deserialization, so parsing time is also
					// covered by visibility extensions.
					receiveTask = this.waitForEnter(logContext, wssQueueMessage);

					// Null or empty content leaves message null, and the handler is still called
					// with null. A parsed message gets its insertion date and retry count copied
					// from the queue record.
					if (strMessage != null && !strMessage.isEmpty()) {
						InputStream is = new ByteArrayInputStream(strMessage.getBytes());
						message = (T)this.jsonSerializer.deserialize(is, this.classT);
						if (message != null) {
							message.setInsertionDate(wssQueueMessage.getInsertDate());
							message.setRetryCount(wssQueueMessage.getRetries());
						}
					}
					handleResults = this.messageHandler.handleMessage(message);
				} catch (Exception ex) {
					// A thrown exception leaves handleResults at OTHER, which sends the record to
					// the dead queue below.
					this.logger.error(logContext, "Failed to handle message from queue... Error: " + ex.getMessage() + ", queueName: " + this.queueName, ex);
				} finally {
					// The keep-alive takes this same lock before each update and checks for
					// cancellation inside it. Once this block ends, no further update for this
					// message starts, so none can overlap the delete or update below.
					synchronized (this.queueConnector) {
						if (receiveTask != null) {
							receiveTask.cancel(true);
						}
					}
				}

				if (handleResults == HandleMessageResults.SUCCESS) {
					this.queueConnector.deleteMessage(logContext, this.queueName, wssQueueMessage);
				} else if (handleResults == HandleMessageResults.RETRY) {
					// Without a positive manual timeout on the message, RETRY makes no connector
					// call.
					if (message != null && message.getManualRetryVisibilityTimeoutInSeconds() != null
							&& message.getManualRetryVisibilityTimeoutInSeconds() > 0) {
						this.queueConnector.updateMessage(logContext, this.queueName, wssQueueMessage,
								message.getManualRetryVisibilityTimeoutInSeconds());
					}
				} else if (handleResults == HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE) {
					int timeoutMultiplier = this.visibilityTimeoutInSeconds;
					if (message != null && message.getManualRetryVisibilityTimeoutInSeconds() != null
							&& message.getManualRetryVisibilityTimeoutInSeconds() > 0) {
						timeoutMultiplier = message.getManualRetryVisibilityTimeoutInSeconds();
					}
					// Example: a 30-second visibility and 4 retries give 120 seconds. Retries are
					// capped at 30, so without a manual timeout the largest value is 900, and 0
					// retries give 0.
					int increasingVisibilityTimeout = timeoutMultiplier * Math.min(wssQueueMessage.getRetries(), 30);
					this.queueConnector.updateMessage(logContext, this.queueName, wssQueueMessage,
							increasingVisibilityTimeout);
				} else if (handleResults == HandleMessageResults.RETRY_AFTER_PAUSE) {
					this.queueConnector.updateMessage(logContext, this.queueName, wssQueueMessage,
							this.longPauseRetryVisibilityTimeoutInSeconds);
				} else {
					// OTHER, FAILED_UPDATE_MESSAGE and every other unmatched result end here.
					wssQueueMessage.setStatus(QueueRecordStatusType.FAILED.toString());
					this.queueConnector.deleteMessage(logContext, this.queueName, wssQueueMessage);
					// For FAILED_UPDATE_MESSAGE, the record's content is replaced by the
					// re-serialized message, stamped with this consumer's host and version. The
					// dead-queue copy therefore carries the handler's changes.
					if (handleResults == HandleMessageResults.FAILED_UPDATE_MESSAGE && message != null) {
						message.setConsumerHostAddress(this.controllerHostAddress);
						message.setConsumerVersion(this.controllerVersion);
						String messageStr = this.jsonSerializer.serialize(message);
						wssQueueMessage.setContent(messageStr);
					}

					// A null message or a nonzero dead-queue retry count uses the configured
					// timeout (factory default 3600 seconds). A message with zero dead-queue
					// retries is re-added after the 60-second minimum.
					if (message == null || message.getDeadQueueRetries() != 0) {
						this.queueConnector.addMessage(logContext, this.queueName + "-dead-queue", wssQueueMessage,
								this.deadQueueRetryVisibilityTimeoutInSeconds);
					} else {
						this.queueConnector.addMessage(logContext, this.queueName + "-dead-queue", wssQueueMessage,
								DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE);
					}
				}
			} catch (Throwable ex) {
				// Catching Throwable keeps the loop running after any failure, including an
				// interrupted sleep.
				this.logger.error(logContext, "Failed to handle message from queue. Error: " + ex.getMessage() + ", queueName: " + this.queueName, ex);
			}
		}
	}

	/*************************
	 * methods
	 *************************/

	// Keeps the message invisible in the queue while it is being handled, until the returned task is cancelled
	private CompletableFuture waitForEnter(LogContext logContext, WssQueueMessage wssQueueMessage) throws Exception {
		CompletableFuture currentTask = new CompletableFuture();
		this.executor.execute(() -> {
			try {
				while (!currentTask.isCancelled()) {
					// Example: with a 30-second visibility this waits 15000 ms, so each extension
					// comes halfway through the current window. A cancel is noticed only after the
					// sleep ends.
					Thread.sleep(1000 * this.visibilityTimeoutInSeconds / 2);
					synchronized (this.queueConnector) {
						// Checked again under the lock because the task may have been cancelled
						// during the sleep.
						if (!currentTask.isCancelled()) {
							this.queueConnector.updateMessage(logContext, this.queueName, wssQueueMessage, this.visibilityTimeoutInSeconds);
						}
					}
				}
				currentTask.complete(null);
			} catch (Exception ex) {
				// An update failure stops further extensions for this message; run does not
				// inspect the future's outcome.
				currentTask.completeExceptionally(ex);
			}
		});
		return currentTask;
	}
}
