/*
 * Spreads one queue consumer over every environment EnvironmentsProvider returns. It builds a
 * WssQueueConsumerImpl for each environment, with that environment's URL, access token and
 * identifier, and the shared queue name, handler and timing settings. init, start and stop are
 * forwarded to every child. Each child's start runs its own thread, so environments are polled
 * independently.
 */
package com.valsanor.common.imp.queue.lorlerix;

import com.valsanor.common.environment.Environment;
import com.valsanor.common.environment.EnvironmentsProvider;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueMessage;
import com.valsanor.common.queue.QueueMessageHandler;

import java.util.ArrayList;
import java.util.List;

public class WssMultiEnvQueueConsumerImpl<T extends QueueMessage> implements Runnable, QueueConsumer {

    private IocContainer ioc;
    private Logger logger;
    private String queueName;
    private EnvironmentsProvider environmentsProvider;
    private int visibilityTimeoutInSeconds;
    private int deadQueueRetryVisibilityTimeoutInSeconds;
    private int longPauseRetryVisibilityTimeoutInSeconds;
    private int maxRetries;
    private long sleepAfterEmptyMessageInSeconds;
    private QueueMessageHandler messageHandler;
    /**
     * One consumer per environment in provider order. Settings are passed through unchanged, and
     * each child applies its own minimums.
     */
    private List<WssQueueConsumerImpl<T>> envQueueConsumers;


    /*************************
     * Constructor
     *************************/

    public WssMultiEnvQueueConsumerImpl(QueueMessageHandler messageHandler, IocContainer ioc, String queueName, int visibilityTimeoutInSeconds, int maxRetries,
                                        int deadQueueRetryVisibilityTimeoutInSeconds, int longPauseRetryVisibilityTimeoutInSeconds, long sleepAfterEmptyMessageInSeconds) {
        this.ioc = ioc;
        this.environmentsProvider = ioc.get(EnvironmentsProvider.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WssMultiEnvQueueConsumerImpl.class);
        this.messageHandler = messageHandler;
        this.visibilityTimeoutInSeconds = visibilityTimeoutInSeconds;
        this.deadQueueRetryVisibilityTimeoutInSeconds = deadQueueRetryVisibilityTimeoutInSeconds;
        this.longPauseRetryVisibilityTimeoutInSeconds = longPauseRetryVisibilityTimeoutInSeconds;
        this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
        this.maxRetries = maxRetries;
        this.queueName = queueName;

        initializeEnvironments();
    }

    /*************************
     * interface
     *************************/

    @Override
    public void init() {
        // Needed before start, since only the children's init sets their running flag. Children
        // are rebuilt only if none exist, so a later environment is not picked up while the list
        // is non-empty.
        initializeEnvironments();
        for (WssQueueConsumerImpl<T> envConsumer : this.envQueueConsumers) {
            envConsumer.init();
        }
    }

    @Override
    public <M extends QueueMessage> void init(Class<M>  messageType) {
        initializeEnvironments();
        for (WssQueueConsumerImpl<T> envConsumer : this.envQueueConsumers) {
            // Every child deserializes into the same messageType.
            envConsumer.init(messageType);
        }
    }

    @Override
    public void start() {
        for (WssQueueConsumerImpl<T> envConsumer : this.envQueueConsumers) {
            envConsumer.start();
        }
    }

    @Override
    public void stop() {
        for (WssQueueConsumerImpl<T> envConsumer : this.envQueueConsumers) {
            envConsumer.stop();
        }
    }

    /*************************
     * methods
     *************************/

    @Override
    public void run() {
        for (WssQueueConsumerImpl<T> envConsumer : this.envQueueConsumers) {
            envConsumer.run();
        }
    }

    private void initializeEnvironments() {
        // Null and empty both trigger a rebuild, so a provider that returned no environments is
        // asked again on the next init. A non-empty list is never replaced.
        if (this.envQueueConsumers == null || this.envQueueConsumers.isEmpty()) {
            this.envQueueConsumers = new ArrayList<>();
            List<Environment> environmentMap = this.environmentsProvider.getAll();

            for (Environment environment : environmentMap) {
                // Each child also reads the health-check resource and creates its own connector
                // and executor thread.
                WssQueueConsumerImpl<T> envConsumer = new WssQueueConsumerImpl<>(this.messageHandler, this.ioc, environment.getUrl(), environment.getAccessToken(), environment.getEnvIdentifier(), this.queueName, this.visibilityTimeoutInSeconds, this.maxRetries, this.deadQueueRetryVisibilityTimeoutInSeconds, this.longPauseRetryVisibilityTimeoutInSeconds, this.sleepAfterEmptyMessageInSeconds);
                this.envQueueConsumers.add(envConsumer);
            }
        }
    }
}
