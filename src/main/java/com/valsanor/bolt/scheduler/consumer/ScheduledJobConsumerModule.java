/*
 * Dispatches scheduled-job queue messages to handlers keyed by job type. The constructor reads the
 * queue name from configuration; init finds the handler factories by reflection, keeps the handler
 * of each factory enabled for this deployment, and builds the queue consumer; runModule starts
 * consuming and stop halts it. The handlers map is filled only in init and read by handleMessage
 * for every message, so init must run before runModule.
 */
package com.valsanor.bolt.scheduler.consumer;

import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.common.reflections.ReflectionsHelper;
import com.valsanor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Consumes the scheduled-job queue that ScheduleProducerModule (and the REST services that enqueue
 * jobs) fill, and hands each message to the handler of its job type.
 */
public class ScheduledJobConsumerModule extends BaseModule implements QueueMessageHandler<ScheduledJobMsg> {
    /**
     * Configuration key of the queue name; when it is not set, the default below is used.
     */
    private static final String SCHEDULED_JOB_QUEUE_NAME_KEY = "bolt.scheduled.job.queue.name";
    private static final String SCHEDULED_JOB_QUEUE_NAME_DEFAULT_VALUE = "scheduled-job";
    /**
     * Only factories that ReflectionsHelper finds under this package are loaded in init.
     */
    private static final String FACTORIES_ROOT_PACKAGE = "com.valsanor.bolt.scheduler.consumer.factory";

    private IocContainer ioc;
    private Logger logger;
    private QueueFactory queueFactory;
    private QueueConsumer queueConsumer;
    private String queueName;
    /**
     * One handler per job type; filled in init and read for every message.
     */
    private Map<JobType, ScheduledJobHandler> handlers = new HashMap<>();

    public ScheduledJobConsumerModule(ModuleHandler moduleHandler, IocContainer ioc) {
        super(moduleHandler);
        this.ioc = ioc;
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(ScheduledJobConsumerModule.class);
        this.queueFactory = ioc.get(QueueFactory.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        // Read once here, so the queue name is fixed for the life of this module.
        this.queueName = config.getString(SCHEDULED_JOB_QUEUE_NAME_KEY, SCHEDULED_JOB_QUEUE_NAME_DEFAULT_VALUE);
    }

    @Override
    public void init() {
        try {
            ReflectionsHelper reflectionsHelper = ioc.get(ReflectionsHelper.class);
            // Each factory class needs a public constructor taking only an IocContainer, since
            // getConstructor finds public constructors only; otherwise the exception ends the
            // loop.
            for (Class factoryClass : reflectionsHelper.getClasses(FACTORIES_ROOT_PACKAGE, ScheduledJobHandlerFactory.class)) {
                ScheduledJobHandlerFactory factory = (ScheduledJobHandlerFactory) factoryClass
                        .getConstructor(IocContainer.class).newInstance(ioc);
                if (factory.shouldInstantiate()) {
                    // A second factory for the same job type replaces the earlier handler; which
                    // one wins depends on the order getClasses returns.
                    handlers.put(factory.getJobType(), factory.createHandler());
                    logger.info("Scheduled job handler created. Type: " + factory.getJobType());
                }
            }
        } catch (Exception ex) {
            // One try covers the whole loop, so a failing factory skips every factory after it;
            // the consumer below is still set up, and messages of the missing types then fail in
            // handleMessage.
            logger.error("Failed to create the scheduled job handlers", ex);
        }

        // A null consumer is tolerated here, in runModule and in stop: the module then runs
        // without consuming.
        queueConsumer = queueFactory.getQueueConsumer(this, queueName);
        if (queueConsumer != null) {
            queueConsumer.init();
        }
    }

    @Override
    protected void runModule() {
        // The module reports itself running before the consumer starts.
        if (moduleHandler != null) {
            moduleHandler.moduleRunning(this);
        }
        if (queueConsumer != null) {
            queueConsumer.start();
        }
    }

    @Override
    public void stop() {
        // The consumer is stopped first, then the stop is reported.
        if (queueConsumer != null) {
            queueConsumer.stop();
        }
        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    @Override
    public HandleMessageResults handleMessage(ScheduledJobMsg msg) {
        // A new context per message; it takes the message's own log context only when that is not
        // blank.
        LogContext logContext = new LogContext();
        if (msg != null && StringUtils.isNotBlankOrWhitespace(msg.getLogContext())) {
            logContext.setLogContext(msg.getLogContext());
        }
        // A null message or job type fails without reaching any handler.
        if (msg == null || msg.getJobType() == null) {
            logger.error(logContext, "Scheduled job message has no job type, skipping");
            return HandleMessageResults.FAILED;
        }
        ScheduledJobHandler handler = handlers.get(msg.getJobType());
        if (handler == null) {
            logger.error(logContext, "No handler for scheduled job type: " + msg.getJobType());
            return HandleMessageResults.FAILED;
        }
        // Exceptions from a handler are logged and turned into FAILED, so they never reach the
        // queue consumer; Errors are not caught.
        try {
            logger.info(logContext, "Handling scheduled job. Type: " + msg.getJobType());
            return handler.handleMessage(logContext, msg);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to handle scheduled job. Type: " + msg.getJobType(), ex);
            return HandleMessageResults.FAILED;
        }
    }
}
