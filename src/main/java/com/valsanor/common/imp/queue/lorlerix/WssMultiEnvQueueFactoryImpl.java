/*
 * Creates queue producers and consumers that span all environments. It passes the IoC container
 * through and adds two retry timeouts read once from configuration. The shorter getQueueConsumer
 * overloads chain into the longest one, filling each omitted setting with 0, which the
 * per-environment consumer raises to its minimum. A construction failure is logged and returned as
 * null, so callers must check for null.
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

public class WssMultiEnvQueueFactoryImpl implements QueueFactory {

	/**
	 * A configured dead-queue or long-pause value below 60 is raised to 60 by each per-environment
	 * consumer.
	 */
	private static final String DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_KEY = "dead.queue.retry.visibility.timeout.in.seconds";
	private static final int DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE = 3600;
	private static final String LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_KEY = "queue.long.pause.retry.visibility.timeout.in.seconds";
	private static final int LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE = 300;

	private IocContainer ioc;
	private Logger logger;
	private int deadQueueRetryVisibilityTimeoutInSeconds;
	private int longPauseRetryVisibilityTimeoutInSeconds;

	public WssMultiEnvQueueFactoryImpl(IocContainer ioc) {
		this.ioc = ioc;
		ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(WssMultiEnvQueueFactoryImpl.class);
		this.deadQueueRetryVisibilityTimeoutInSeconds = config.getInt(DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_KEY, DEAD_QUEUE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE);
		this.longPauseRetryVisibilityTimeoutInSeconds = config.getInt(LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_KEY, LONG_PAUSE_RETRY_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE);
	}

	@Override
	public QueueProducer getQueueProducer(String queueName) {
		try {
			return new WssMultiEnvQueueProducerImpl<>(this.ioc, queueName);
		}
		catch (Exception ex) {
			logger.error("Failed to create acme queue producer" + queueName, ex);
		}
		return null;
	}

	@Override
	public QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName) {
		// Example: this overload yields visibility 0 raised to 30 seconds, maxRetries 0 passed
		// unchanged, and empty-queue sleep 0 raised to 15 seconds.
		return getQueueConsumer(messageHandler, queueName, 0);
	}

	@Override
	public QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName, int visibilityTimeoutInSeconds) {
		return getQueueConsumer(messageHandler, queueName, visibilityTimeoutInSeconds, 0);
	}

	@Override
	public QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName, int visibilityTimeoutInSeconds, int maxRetries) {
		return getQueueConsumer(messageHandler, queueName, visibilityTimeoutInSeconds, maxRetries, 0);
	}

	@Override
	public QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName, int visibilityTimeoutInSeconds, int maxRetries, int sleepAfterEmptyMessageInSeconds) {
		try {
			// The dead-queue and long-pause timeouts come from this factory's configuration, never
			// from the caller.
			return new WssMultiEnvQueueConsumerImpl<>(messageHandler, this.ioc, queueName, visibilityTimeoutInSeconds, maxRetries, this.deadQueueRetryVisibilityTimeoutInSeconds, this.longPauseRetryVisibilityTimeoutInSeconds, sleepAfterEmptyMessageInSeconds);
		}
		catch (Exception ex) {
			logger.error("Failed to create multi env acme queue consumer queue " + queueName, ex);
		}
		return null;
	}
}
