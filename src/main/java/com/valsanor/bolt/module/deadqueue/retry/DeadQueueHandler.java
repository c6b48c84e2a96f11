/*
 * Retries messages that landed in a queue's dead queue by sending them back to the original queue,
 * and moves them to a manual-review queue once they exceed the retry limit or handling throws. The
 * constructor derives the dead-queue and manual-review names from the base queue name, builds a
 * consumer on the dead queue with this object as its handler, and builds producers for the
 * original and review queues. start and stop control only that consumer. Subclasses decide for
 * each message whether to resend it and which log context to use.
 */
package com.valsanor.bolt.module.deadqueue.retry;

import com.valsanor.bolt.logs.DeadQueueRetryLogContext;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.imp.queue.lorlerix.WssMultiEnvQueueFactoryImpl;
import com.valsanor.common.imp.queue.lorlerix.WssMultiEnvQueueProducerImpl;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueMessage;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.StringUtils;

/**
 * This class consumes messages from the dead queue of a queue and resends the messages to the original queue a few
 * times.
 */
public abstract class DeadQueueHandler<T extends QueueMessage> implements QueueMessageHandler<T> {
    /* Constants */
    private static final String DEAD_QUEUE_SUFFIX = "-dead-queue";
    /**
     * Both suffixes are appended to the base name, e.g. "webhook" gives "webhook-dead-queue" and
     * "webhook-manual-review".
     */
    private static final String MANUAL_REVIEW_SUFFIX = "-manual-review";

    /* Members */
    private QueueConsumer deadQueueConsumer;
    private QueueProducer<T> queueProducer;
    private QueueProducer<T> manualReviewQueueProducer;
    protected Logger logger;
    private String queueName;
    private String deadQueueName;
    private String manualReviewQueueName;
    /**
     * Compared in handleMessage against the retry counter carried by each message.
     */
    private int maxRetries;

    /* Constructor */
    public DeadQueueHandler(IocContainer ioc, String queueName, int maxRetries, Class<T> messageType) {
        // Defaults to a non-persistence queue, which always uses the container's QueueFactory.
        this(ioc, queueName, maxRetries, messageType, false);
    }

    public DeadQueueHandler(IocContainer ioc, String queueName, int maxRetries, Class<T> messageType, boolean isPersistenceQueue) {
        QueueFactory queueFactory;
        // A persistence queue uses the multi-env factory except in an on-premise environment,
        // where the container's factory is used as for other queues.
        if (isPersistenceQueue) {
            // in case of persistence queue - we should use the env ids, to support the multi env queue consumer functionallity.
            ScmService scmService = ioc.get(ScmService.class);
            if (scmService.getEnvironmentType() == EnvironmentType.ON_PREMISE) {
                queueFactory = ioc.get(QueueFactory.class);
            }
            else {
                queueFactory = new WssMultiEnvQueueFactoryImpl(ioc);
            }
        }
        else {
            queueFactory = ioc.get(QueueFactory.class);
        }

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(DeadQueueHandler.class);

        this.queueName = queueName;
        this.deadQueueName = this.queueName + DEAD_QUEUE_SUFFIX;
        this.manualReviewQueueName = this.queueName + MANUAL_REVIEW_SUFFIX;
        this.maxRetries = maxRetries;
        // This object is the consumer's handler, so handleMessage receives the dead-queue
        // messages; init is given the message class.
        this.deadQueueConsumer = queueFactory.getQueueConsumer(this, this.deadQueueName, 1800);
        this.deadQueueConsumer.init(messageType);

        this.queueProducer = queueFactory.getQueueProducer(this.queueName);
        this.manualReviewQueueProducer = queueFactory.getQueueProducer(this.manualReviewQueueName);
    }

    /* Public Methods */
    @Override
    public HandleMessageResults handleMessage(T msg) {
        DeadQueueRetryLogContext logContext = new DeadQueueRetryLogContext();
        try {
            logContext.setLogContext(getLogContext(logContext, msg));
            logContext.setQueueName(deadQueueName);
            // The counter is increased before the check, so with maxRetries 5 and a counter
            // starting at 0 the message is resent on arrivals one to five and goes to manual
            // review on the sixth.
            logContext.setRetryCount(msg.increaseDeadQueueRetries());
            logger.info(logContext, "Starting to handle dead queue message.");
            if (msg.getDeadQueueRetries() > maxRetries) {
                logger.info(logContext, "Dead queue message has reached its maximal number of retries: " + maxRetries);
                manualReviewQueueProducer.sendMessage(msg);
            }
            else {
                // If the subclass returns false, the message is neither resent nor moved to
                // review, and SUCCESS is still returned.
                if (additionalHandleLogic(logContext, msg)) {
                    // in case of undefined env id
                    if (queueProducer instanceof WssMultiEnvQueueProducerImpl && StringUtils.isBlankOrWhitespace(msg.getEnvId())) {
                        logger.warn(logContext, "Queue message missing env id. Using default env.");
                        msg.setEnvId("1");
                    }
                    logger.info(logContext, "Retrying dead queue message - moving it back to original queue");
                    queueProducer.sendMessage(msg);
                }
            }
        }
        catch (Exception ex) {
            logger.error(logContext, "Failed to retry dead queue message due to an unexpected error", ex);
            // An unexpected error skips any remaining retries by setting the counter to 999 and
            // sending the message to manual review; if that send throws, the exception leaves this
            // method.
            msg.setDeadQueueRetries(999);
            manualReviewQueueProducer.sendMessage(msg);
        }
        logger.info(logContext, "Finished handling dead queue message.");

        // Returned on every path that does not throw: resend, manual review, and a false result
        // from additionalHandleLogic.
        return HandleMessageResults.SUCCESS;
    }

    /**
     * Only the dead-queue consumer is started; the producers are used directly from handleMessage.
     */
    public void start() {
        this.deadQueueConsumer.start();
    }

    public void stop() {
        this.deadQueueConsumer.stop();
    }

    /* Abstract Methods */
    protected abstract boolean additionalHandleLogic(LogContext logContext, T msg);

    /**
     * Supplies the log context string for the retry log; it is called first in handleMessage, so
     * an exception here sends the message to manual review.
     */
    protected abstract String getLogContext(LogContext logContext, T msg);
}
