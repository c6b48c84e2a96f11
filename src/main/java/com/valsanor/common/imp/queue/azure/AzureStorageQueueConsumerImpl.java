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

/**
 * Polls one storage queue on its own thread and keeps each message hidden while the handler runs.
 * It then routes the message by the handler's result: delete it, requeue it after a delay, or move
 * it to "<queueName>-dead-queue".
 */
public class AzureStorageQueueConsumerImpl<T extends QueueMessage> implements Runnable, QueueConsumer {
	private CloudQueue cloudQueue;
	private CloudQueue cloudDeadQueue;

	private static final int VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 30;
	private static final int DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 60;
	private static final int LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE = 60;
	private static final int DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT = 5;
	private static final int DELAY_BETWEEN_ERROR_FROM_QUEUE_IN_MILLISECOND = 10000;

	private JsonSerializer JsonSerializer;
	private QueueMessageHandler messageHandler;
	private Type classT;
	private boolean isRunning;
	private Logger logger;
	private ExecutorService executor;
	private long retries = 0;

	private String queueName;
	private int visibilityTimeoutInSeconds;
	private int longPauseRetryVisibilityTimeoutInSeconds;
	private int deadQueueRetryVisibilityTimeoutInSeconds;
	private long sleepAfterEmptyMessageInSeconds;

	/**
	 * Any timing argument below its floor is raised to that floor, so a visibility timeout of 10
	 * becomes 30. The queue and its dead queue are created here if absent, so a bad connection
	 * string or an unreachable account fails construction.
	 */
	public AzureStorageQueueConsumerImpl(QueueMessageHandler messageHandler, String connectionString, IocContainer ioc,
			String queueName, int visibilityTimeoutInSeconds, int deadQueueRetryVisibilityTimeoutInSeconds,
			int longPauseRetryVisibilityTimeoutInSeconds, long sleepAfterEmptyMessageInSeconds)
			throws URISyntaxException, InvalidKeyException,
			StorageException {
		this.messageHandler = messageHandler;
		this.JsonSerializer = ioc.get(JsonSerializer.class);
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(AzureStorageQueueConsumerImpl.class);
		executor = Executors.newCachedThreadPool();

		this.queueName = queueName;

		// validation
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

		// Despite its name, the default acts as a minimum: any shorter empty-queue sleep becomes 5
		// seconds.
		if (sleepAfterEmptyMessageInSeconds < DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT) {
			this.sleepAfterEmptyMessageInSeconds = DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_SECONDS_DEFAULT;
		} else {
			this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
		}

		CloudStorageAccount storageAccount = CloudStorageAccount.parse(connectionString);
		CloudQueueClient cloudQueueClient = storageAccount.createCloudQueueClient();

		this.cloudQueue = cloudQueueClient.getQueueReference(queueName);
		this.cloudQueue.createIfNotExists();

		this.cloudDeadQueue = cloudQueueClient.getQueueReference(queueName + "-dead-queue");
		this.cloudDeadQueue.createIfNotExists();
	}

	/**
	 * The message type is read from the first interface the handler class implements, and that
	 * interface must be parameterized. A raw or missing interface throws here. One of the init
	 * methods must run before start; otherwise isRunning is false and run returns at once.
	 */
	public void init() {
		this.classT = ((ParameterizedType) messageHandler.getClass().getGenericInterfaces()[0])
				.getActualTypeArguments()[0];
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

	/**
	 * The loop checks the flag only between iterations, so it ends after the current message or
	 * sleep.
	 */
	public void stop() {
		this.isRunning = false;
	}

	public void run() {
		while (this.isRunning) {
			// Declared outside the try so the Error handler can log the payload. It stays null
			// when the failure happened before the content was read.
			String strMessage = null;
			try {
				T message = null;
				CloudQueueMessage cloudMessage = null;

				try {
					cloudMessage = cloudQueue.retrieveMessage(visibilityTimeoutInSeconds, null, null);
				} catch (StorageException ex) {
					logger.error("Failed to read message form Azure queue", ex);
					// After a read failure cloudMessage stays null, so the empty-queue sleep also
					// runs: at least 10 s plus 5 s before the next poll.
					Thread.sleep(DELAY_BETWEEN_ERROR_FROM_QUEUE_IN_MILLISECOND);
				}

				if (cloudMessage == null) {
					// no message available, sleep before polling again
					this.retries++;
					// Logs every 100th empty poll, which is about every 500 seconds at the
					// 5-second floor. The counter is never reset.
					if (this.retries % 100 == 0) {
						logger.debug("Azure queue [" + queueName + "] is empty");
					}
					Thread.sleep(sleepAfterEmptyMessageInSeconds * 1000);
					continue;
				}
				// normal flow
				strMessage = cloudMessage.getMessageContentAsString();
				boolean success = false;
				HandleMessageResults handleResults = HandleMessageResults.OTHER;
				CompletableFuture receiveTask = null;
				try {
					// run thread to update message visibility timeout
					receiveTask = waitForEnter(cloudMessage);

					// Empty content leaves message null, and the handler is still called with
					// null. If deserializing or handling throws, handleResults stays OTHER and the
					// message goes to the dead queue.
					if (strMessage != null && !strMessage.isEmpty()) {
						InputStream is = new ByteArrayInputStream(strMessage.getBytes());
						message = (T) this.JsonSerializer.deserialize(is, classT);
						if (message != null) {
							message.setInsertionDate(cloudMessage.getInsertionTime());
						}
					}

					handleResults = this.messageHandler.handleMessage(message);

				} catch (Exception ex) {
					logger.error("Failed to handle message from queue", ex);
				} finally {
					// stop thread to update message visibility timeout
					synchronized (cloudQueue) {
						// Cancelling under the same lock the renewal thread checks means no
						// renewal update starts after this point. So a renewal cannot override the
						// delete or the visibility change below. Cancelling does not wake the
						// sleeping renewal thread; it exits at its next check. The executor
						// gives the next message's renewal its own thread, so it does not wait.
						if (receiveTask != null) {
							receiveTask.cancel(true);
						}
					}
				}

				// non failed message flow
				if (handleResults == HandleMessageResults.SUCCESS) {
					// delete message after successful handling
					this.cloudQueue.deleteMessage(cloudMessage);
				} else if (handleResults == HandleMessageResults.RETRY) {
					// set manual retry visibility timeout if Message
					// have such parameter
					if (message != null && message.getManualRetryVisibilityTimeoutInSeconds() != null
							&& message.getManualRetryVisibilityTimeoutInSeconds() > 0) {
						// Without a positive manual timeout nothing is updated, and the message
						// reappears when its current visibility timeout lapses.
						this.cloudQueue.updateMessage(cloudMessage, message.getManualRetryVisibilityTimeoutInSeconds());
					}
				} else if (handleResults == HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE) {
					// get manual retry visibility timeout if Message
					// have such parameter or use default, increase the
					// visibility timeout for each retry and push back
					// to queue
					int timeoutMultiplier = visibilityTimeoutInSeconds;
					if (message != null && message.getManualRetryVisibilityTimeoutInSeconds() != null
							&& message.getManualRetryVisibilityTimeoutInSeconds() > 0) {
						timeoutMultiplier = message.getManualRetryVisibilityTimeoutInSeconds();
					}
					// The dequeue count is capped at 30, reusing the visibility floor. Example: a
					// multiplier of 30 on the third dequeue gives 90 seconds; from the 30th
					// dequeue on, the pause stays at 900.
					int increasingVisibilityTimeout = (int) (timeoutMultiplier
							* Math.min(cloudMessage.getDequeueCount(), VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE));

					this.cloudQueue.updateMessage(cloudMessage, increasingVisibilityTimeout);
				} else if (handleResults == HandleMessageResults.RETRY_AFTER_PAUSE) {
					// requeue with long pause to make sure it is not
					// optimistically read again
					this.cloudQueue.updateMessage(cloudMessage, longPauseRetryVisibilityTimeoutInSeconds);

				} else {
					// failed message
					// The tested message is deleted once its copy is in the dead queue.

					// when handling of message returns FAILED_UPDATE_MESSAGE
					// then update message before sending to dead queue
					// this will be usefull in case message handler is doing
					// some data cleaning
					if (handleResults == HandleMessageResults.FAILED_UPDATE_MESSAGE) {
						// Only in this case is the handler's possibly modified message written
						// into the copy sent to the dead queue.
						String messageStr = this.JsonSerializer.serialize(message);
						cloudMessage.setMessageContent(messageStr);
					}

					// add to dead queue
					CloudQueueMessage deadMessage = new CloudQueueMessage(cloudMessage.getMessageContentAsString());
					if (message != null && message.getDeadQueueRetries() == 0) {
						// The message is deleted from the main queue only after this add. The third
						// argument delays its visibility in the dead queue: 60 seconds when
						// dead-queue retries are zero, otherwise (including a null message) the
						// configured value.
						this.cloudDeadQueue.addMessage(deadMessage, 0,
								DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_MINIMAL_VALUE, null, null);
					} else {
						this.cloudDeadQueue.addMessage(deadMessage, 0, deadQueueRetryVisibilityTimeoutInSeconds, null,
								null);
					}
					this.cloudQueue.deleteMessage(cloudMessage);

				}
			} catch (Exception e) {
				logger.error("Failed to handle message from queue", e);
			} catch (Error er) {
				// unrecoverable error: shut the app down right away
				logger.error("WARNING! Failed to handle message from queue with UNRECOVERABLE ERROR", er);
				logger.error(
						"APP WILL NOW SHUTDOWN SO IT CAN REPAIR ON RESTART. PAYLOAD THAT CAUSED THIS: " + strMessage);
				System.exit(1);
			}
		}
	}

	/**
	 * Returns a future whose cancellation stops the keep-alive loop. If an update throws, the
	 * future completes exceptionally and renewals for this message stop, but handling continues.
	 */
	private CompletableFuture waitForEnter(CloudQueueMessage cloudMessage) throws Exception {
		CompletableFuture currentTask = new CompletableFuture();
		executor.execute(() -> {
			try {
				while (true) {
					if (currentTask.isCancelled()) {
						break;
					}
					// in Azure message visibility is kept by the
					// visibility timeout, so it is renewed periodically
					// at half the interval
					logger.debug("keep alive message [" + queueName + "] Azure queue " + cloudMessage.getId());
					// Renews at half the visibility timeout so the lease is refreshed before it
					// lapses. 30 s gives a 15000 ms sleep; 31 s gives 15500 ms.
					Thread.sleep(1000 * visibilityTimeoutInSeconds / 2);
					synchronized (cloudQueue) {
						if (!currentTask.isCancelled()) {
							this.cloudQueue.updateMessage(cloudMessage, visibilityTimeoutInSeconds);
						}
					}
				}
				currentTask.complete(null);
			} catch (Exception ex) {
				currentTask.completeExceptionally(ex);
			}
		});
		return currentTask;
	}

}
