/*
 * Sends one message through the queue system and checks that it comes back. performCheck sends a
 * QueueCheckMsg to a queue named from the log context. It then starts a consumer with this object
 * as the handler and polls config for a flag that handleMessage sets when a message arrives. That
 * config property is the only state shared between the poll loop and handleMessage. Creating the
 * producer, sending, and setting up the consumer each have their own failure message. If the flag
 * never appears within the poll limit, the result reports that nothing was received.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.bolt.module.system.diagnostics.checks.queue.QueueCheckMsg;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.common.queue.QueueProducer;

import java.util.HashSet;
import java.util.Set;

public class QueueCheck extends BaseCheck implements QueueMessageHandler<QueueCheckMsg> {

    private final static String CHECK_NAME = "Queue Implementation";

    private QueueFactory queueFactory;

    private final static String QUEUE_NAME_PREFIX = "queue-test-";
    private final static String CHECK_RESULT_KEY  = "queue.text.success";
    /**
     * With 10 polls of 2 seconds each, the loop waits at most about 20 seconds for the message,
     * not counting consumer start-up.
     */
    private int sleepBetweenQueueRetriesInSeconds = 2;
    private int maxQueueRetries = 10;

    public QueueCheck(IocContainer ioc)
    {
        super(ioc, CHECK_NAME, QueueCheck.class);

        this.queueFactory = ioc.get(QueueFactory.class);
    }

    @Override
    protected CheckResult performCheck(LogContext inLogContext) {

        // Producer and consumer both use this name, so they meet on the same queue; for example,
        // log context "abc" gives "queue-test-abc".
        String queueName = QUEUE_NAME_PREFIX + inLogContext.getLogContext();

        try {
            QueueProducer<QueueCheckMsg> producer = this.queueFactory.getQueueProducer(queueName);

            if(producer == null) {
                return new CheckResult("Failed to create queue producer");
            }

            QueueCheckMsg msg = new QueueCheckMsg();
            msg.setLogContext(inLogContext.getLogContext());
            // The message carries the log context text so handleMessage can log under the same
            // context.
            producer.sendMessage(msg);
        }
        catch(Exception inEx) {
            return new CheckResult("Failed to send test message to queue");
        }

        QueueConsumer consumer;

        boolean success;
        int i;

        try {
            consumer = this.queueFactory.getQueueConsumer(this, queueName);

            if(consumer == null) {
                return new CheckResult("Failed to create queue consumer");
            }

            // The consumer is created and started only after the message was sent, so it reads a
            // message that was already on the queue.
            consumer.init(QueueCheckMsg.class);
            consumer.start();

            // give the message a chance to arrive - check for it

            success = false;
            i = 0;
        }
        catch(Exception inEx) {
            return new CheckResult("Failed initialize queue consumer");
        }

        // The sleep comes before each flag test, so even a message handled at once is seen only
        // after the first two-second wait.
        while(!success && i < maxQueueRetries) {
            try {
                Thread.sleep(1000 * sleepBetweenQueueRetriesInSeconds);
            }
            catch(Exception inEx) {
                // A failed sleep is only logged, and the attempt still counts toward
                // maxQueueRetries.
                this.logger.error(inLogContext, "Failed to sleep");
            }

            // Any non-null value counts as received; handleMessage writes "true".
            success = (config.getString(CHECK_RESULT_KEY) != null);
            i++;
        }

        // The consumer is stopped on both the success and the timeout path before the result is
        // returned.
        consumer.stop();

        if(success) {
            return new CheckResult();
        }

        return new CheckResult("Failed to receive test message from queue");
    }

    /**
     * Called by the consumer for each message it receives. A null message skips only the log line
     * and still sets the flag, and the method returns SUCCESS in every case.
     */
    @Override public HandleMessageResults handleMessage(QueueCheckMsg inObj) {

        if(inObj != null) {
            LogContext ctx = new LogContext();
            ctx.setLogContext(inObj.getLogContext());
            logger.info(ctx, "Received queue test message");
        }

        config.setProperty(CHECK_RESULT_KEY, "true");
        return HandleMessageResults.SUCCESS;
    }

    /**
     * Depends on the API connectivity check through its constant and on "Activation Key
     * Validation" by literal name.
     */
    @Override
    public Set<String> getDependsOn() {
        return new HashSet<String>()
            {{
                add(LorleRixApiCheck.CHECK_NAME);
                add("Activation Key Validation");
            }};
    }

    /**
     * Defaults are three retries, ten seconds apart, and this check does not ask to stop the
     * controller from starting.
     */
    @Override
    protected int getDefaultRetryCount() {
        return 3;
    }

    @Override
    protected int getDefaultSleepBetweenRetriesInSeconds() {
        return 10;
    }

    @Override
    public boolean shouldPreventControllerFromStartingDefault() {
        return false;
    }
}
