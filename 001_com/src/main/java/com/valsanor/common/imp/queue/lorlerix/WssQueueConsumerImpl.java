/*
 * Polls one named queue through WssQueueConnector in a background loop, turns each message's JSON
 * content into the handler's message type and passes it to a QueueMessageHandler. While the
 * handler runs, a task on a single-thread executor keeps extending the message's visibility
 * timeout. That task is cancelled under a lock on the connector before the handler's result is
 * acted on. The result decides whether the message is deleted, given a new visibility timeout, or
 * deleted and copied to a queue named after this one with "-dead-queue" appended. Callers
 * construct the consumer, call one of the init methods, then start; stop ends the loop after the
 * current message.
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
	 * Lower bounds: the constructor raises any smaller argument to these values, so a requested
	 * visibility timeout of 10 becomes 30. The value 30 also caps the retry count used for
	 * increasing pauses.
	 */
	private static final int VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 30;
	private static final int DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 60;
	private static final int LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 60;
	private static final int DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT = 15;
	private static final int DELAY_BETWEEN_ERROR_FROM_QUEUE_IN_MILLISECOND = 15000;
	private static final String VERSION = "module.version";
	private static final String HEALTH_CHECK_PROPERTIES_DESTINATION = "/HealthCheck.properties";

	private JsonSerializer jsonSerializer;
	private QueueMessageHandler messageHandler;
	private Type classT;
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
	private String controllerVersion;
	private String controllerHostAddress;

	/**
	 * Clamps each timeout to its minimum and leaves maxRetries as given; maxRetries is only passed
	 * on to retrieveMessage.
	 */
	public WssQueueConsumerImpl(QueueMessageHandler messageHandler, IocContainer ioc, String wssUrl,
								String accessToken, String envIdentifier, String queueName,
                                int visibilityTimeoutInSeconds, int maxRetries,
								int deadQueueRetryVisibilityTimeoutInSeconds, int longPauseRetryVisibilityTimeoutInSeconds,
								long sleepAfterEmptyMessageInSeconds) {
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(WssQueueConsumerImpl.class);

		this.jsonSerializer = ioc.get(JsonSerializer.class);
		this.messageHandler = messageHandler;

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

		this.maxRetries = maxRetries;

		try
		{
			// If the resource is missing, load fails on the null stream, and the host lookup after
			// it is skipped. Both fields then stay null and only a warning is logged.
			InputStream resourceAsStream = getClass().getResourceAsStream(HEALTH_CHECK_PROPERTIES_DESTINATION);
			Properties prop = new Properties();
			prop.load(resourceAsStream);
			this.controllerVersion = prop.getProperty(VERSION);
			this.controllerHostAddress = InetAddress.getLocalHost().toString();
		}
		catch (Exception ex)
		{
			logger.warn("Failed to get controller version and ip",ex);
		}
		this.queueName = queueName;
		queueConnector = new WssQueueConnector(ioc, wssUrl, accessToken, envIdentifier);
		// One thread runs every renewal task in turn. The next message's renewal starts only after
		// the previous task wakes and sees that it was cancelled.
		executor = Executors.newSingleThreadExecutor();
	}

	public void init() {
		// Takes the first type argument of the handler class's first directly implemented
		// interface. Any other shape of handler class makes this cast or index fail.
		this.classT = ((ParameterizedType) messageHandler.getClass().getGenericInterfaces()[0])
				.getActualTypeArguments()[0];
		// Until one of the init methods sets this flag, run exits at once.
		this.isRunning = true;
	}

	public <T extends QueueMessage> void init(Class<T> messageType) {
		this.classT = messageType;
		this.isRunning = true;
	}

	public void start() {
		Thread thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		// The loop checks the flag only at the top of each pass, so a message already being
		// handled is finished and acted on first.
		this.isRunning = false;
	}

	public void run() {
		while (this.isRunning) {
			String strMessage = null;
			// A fresh context per message, shared with that message's renewal task so their log
			// lines match.
			LogContext logContext = new LogContext();
			try {
				T message = null;
				WssQueueMessage wssQueueMessage = null;

				try {
					wssQueueMessage = queueConnector.retrieveMessage(logContext,queueName,visibilityTimeoutInSeconds, maxRetries);
				} catch (Exception ex) {
					logger.error(logContext,"Failed to read message from queue. queueName: " + queueName, ex);
					// After this pause wssQueueMessage is still null, so the empty-queue sleep
					// below also runs, about 30 seconds in all with the defaults.
					Thread.sleep(DELAY_BETWEEN_ERROR_FROM_QUEUE_IN_MILLISECOND);
				}

				// A message without an id is treated like an empty queue. The sleep is given in
				// seconds, so 15 becomes 15000 ms.
				if (wssQueueMessage == null || StringUtils.isBlank(wssQueueMessage.getId())){
					Thread.sleep(sleepAfterEmptyMessageInSeconds * 1000L);
					continue;
				}
				// normal flow
				strMessage = wssQueueMessage.getContent();
				boolean success = false;
				HandleMessageResults handleResults = HandleMessageResults.OTHER;
				CompletableFuture receiveTask = null;
				try {
					// run thread to update message visibility timeout
					receiveTask = waitForEnter(logContext, wssQueueMessage);

					// Empty content leaves message null, and the handler is still called with
					// null.
					if (strMessage != null && !strMessage.isEmpty()) {
						InputStream is = new ByteArrayInputStream(strMessage.getBytes());
						message = (T) this.jsonSerializer.deserialize(is, classT);
						if (message != null) {
							// Copies queue-side metadata into the deserialized payload so the
							// handler can see its age and retry count.
							message.setInsertionDate(wssQueueMessage.getInsertDate());
							message.setRetryCount(wssQueueMessage.getRetries());
						}
					}

					handleResults = this.messageHandler.handleMessage(message);

				} catch (Exception ex) {
					logger.error(logContext,"Failed to handle message from queue... Error: " + ex.getMessage() + ", queueName: " + queueName, ex);
				} finally {
					// stop thread to update message visibility timeout
					synchronized (queueConnector) {
						// The renewal task checks for cancellation inside this same lock, so no
						// renewal update can start after this point and override the delete or
						// update below. Cancelling a CompletableFuture does not interrupt the
						// sleeping task; it stops at its next check.
						if (receiveTask != null) {
							receiveTask.cancel(true);
						}
					}
				}

				// non failed message flow
				if (handleResults == HandleMessageResults.SUCCESS) {
					// delete message after successful handling
					queueConnector.deleteMessage(logContext, queueName, wssQueueMessage);
				} else if (handleResults == HandleMessageResults.RETRY) {
					// set manual retry visibility timeout if Message have such parameter
					if (message != null && message.getManualRetryVisibilityTimeoutInSeconds() != null
							&& message.getManualRetryVisibilityTimeoutInSeconds() > 0) {
						// Without a positive manual timeout, no update is sent and the message
						// keeps the visibility timeout it was last given.
						queueConnector.updateMessage(logContext, queueName, wssQueueMessage, message.getManualRetryVisibilityTimeoutInSeconds());
					}
				} else if (handleResults == HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE) {
					// get manual retry visibility timeout if Message have such parameter or use default,
					// increase the visibility timeout for each retry and push back to queue
					int timeoutMultiplier = visibilityTimeoutInSeconds;
					if (message != null && message.getManualRetryVisibilityTimeoutInSeconds() != null
							&& message.getManualRetryVisibilityTimeoutInSeconds() > 0) {
						timeoutMultiplier = message.getManualRetryVisibilityTimeoutInSeconds();
					}
					// Example: with the default multiplier of 30 and 3 retries, the pause is 90
					// seconds. From 30 retries on, it stays at 30 × 30 = 900.
					int increasingVisibilityTimeout = (int) (timeoutMultiplier
							* Math.min(wssQueueMessage.getRetries(), VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE));

					queueConnector.updateMessage(logContext, queueName, wssQueueMessage, increasingVisibilityTimeout);
				} else if (handleResults == HandleMessageResults.RETRY_AFTER_PAUSE) {
					// handle failed message and requeue with long pause to
					// make sure it is not optimistically read again
					queueConnector.updateMessage(logContext, queueName, wssQueueMessage, longPauseRetryVisibilityTimeoutInSeconds);
				}
				else {
					// failed message Delete the tested message.
					wssQueueMessage.setStatus(QueueRecordStatusType.FAILED.toString());
					// The message is deleted from this queue before its copy is added to the dead
					// queue.
					queueConnector.deleteMessage(logContext, queueName, wssQueueMessage);

					// when handling of message returns FAILED_UPDATE_MESSAGE then update message before sending to dead queue
					// this will be useful in case message handler is doing some data cleaning
					if (handleResults == HandleMessageResults.FAILED_UPDATE_MESSAGE) {
						if (message != null) {
							message.setConsumerHostAddress(controllerHostAddress);
							message.setConsumerVersion(controllerVersion);
						}
						// Runs even when message is null, and the result replaces the content sent
						// to the dead queue.
						String messageStr = jsonSerializer.serialize(message);
						wssQueueMessage.setContent(messageStr);
					}

					// add to dead queue
					if (message != null && message.getDeadQueueRetries() == 0) {
						// When dead-queue retries are zero, the dead-queue copy gets the fixed 60
						// seconds. Otherwise, including when message is null, it gets the
						// configured value.
						queueConnector.addMessage(logContext, queueName + "-dead-queue", wssQueueMessage, DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE);
					}
					else {
						queueConnector.addMessage(logContext, queueName + "-dead-queue", wssQueueMessage, deadQueueRetryVisibilityTimeoutInSeconds);
					}
				}
			} catch (Exception e) {
				// The loop goes straight on to the next poll with no pause.
				logger.error(logContext,"Failed to handle message from queue. Error: " + e.getMessage() + ", queueName: " + queueName, e);
			} catch (Error er) {
				// unrecoverable error: shut the app down right away
				logger.error(logContext, "WARNING! Failed to handle message from queue with UNRECOVERABLE ERROR",er);
				logger.error(logContext,"APP WILL NOW SHUTDOWN SO IT CAN REPAIR ON RESTART. PAYLOAD THAT CAUSED THIS: " + strMessage);
				System.exit(1);
			}
		}
	}

	/**
	 * Starts a renewal loop for one message and returns its future, which the caller cancels to
	 * stop it. The loop sleeps half the visibility timeout, then, if it has not been cancelled,
	 * sets the timeout back to its full value.
	 */
	private CompletableFuture waitForEnter(LogContext logContext, WssQueueMessage wssQueueMessage) throws Exception {
		CompletableFuture currentTask = new CompletableFuture();
		executor.execute(() -> {
			try {
				while (true) {
					if (currentTask.isCancelled()) {
						break;
					}
					// Integer arithmetic: with 30 seconds this sleeps 1000 × 30 / 2 = 15000 ms, so
					// each renewal comes before the timeout runs out.
					Thread.sleep(1000 * visibilityTimeoutInSeconds/2);
					synchronized (queueConnector) {
						if (!currentTask.isCancelled()) {
							queueConnector.updateMessage(logContext, queueName,wssQueueMessage, visibilityTimeoutInSeconds);
						}
					}
				}
				// A future that was already cancelled stays cancelled, so this only completes a
				// future ended some other way.
				currentTask.complete(null);
			} catch (Exception ex) {
				currentTask.completeExceptionally(ex);
			}
		});
		return currentTask;
	}

}
