/*
 * Consumes usage-stat requests from a named queue and runs a calculator chosen by SCM type,
 * environment type and the message's stat type. The constructor resolves services and reads the
 * queue name and environment from configuration. init creates the consumer. runModule reports the
 * module as running and then starts the consumer, and stop reverses that order. handleMessage
 * restores the log context and picks a calculator. Failures are recorded as a "failReason" extra
 * property and return FAILED_UPDATE_MESSAGE. Unsupported combinations are only logged and still
 * return SUCCESS.
 */
package com.valsanor.bolt.module.usage.stats;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.usage.stats.UsageStatType;
import com.valsanor.bolt.model.usage.stats.params.CountActiveUsersParams;
import com.valsanor.bolt.model.usage.stats.queue.UsageStatsMsg;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.module.usage.stats.handlers.UsageStatsHandler;
import com.valsanor.bolt.module.usage.stats.handlers.gh.GhcActiveUsersCalculator;
import com.valsanor.bolt.module.usage.stats.handlers.gh.GheActiveUsersCalculator;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.common.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class UsageStatsModule extends BaseModule implements QueueMessageHandler<UsageStatsMsg>
{
    /**
     * The queue name falls back to "usagestats" when the key is not configured.
     */
    private static final String USAGE_STATS_QUEUE_KEY           = "usage.stats.queue.name";
    private static final String USAGE_STATS_QUEUE_DEFAULT_VALUE = "usagestats";

    private static final String BOLT_ENVIRONMENT_TYPE_KEY = "bolt.environment.type";
    private static final EnvironmentType BOLT_ENVIRONMENT_TYPE_DEFAULT = EnvironmentType.SAAS;

    private IocContainer   ioc;
    private QueueConsumer  queueConsumer;
    private Logger         logger;
    private String         queueName;
    private QueueFactory   queueFactory;
    private ScmService     scmService;
    private JsonSerializer jsonSerializer;
    private EnvironmentType boltEnvType;

    public UsageStatsModule(ModuleHandler moduleHandler, IocContainer ioc)
    {
        super(moduleHandler);

        this.ioc = ioc;
        this.queueFactory = ioc.get(QueueFactory.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(UsageStatsModule.class);
        this.scmService = ioc.get(ScmService.class);

        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        this.queueName = config.getString(USAGE_STATS_QUEUE_KEY, USAGE_STATS_QUEUE_DEFAULT_VALUE);

        // The environment is read as a string defaulting to SAAS's toString form, then mapped back
        // through EnvironmentType.getType.
        String strEnvType = config.getString(BOLT_ENVIRONMENT_TYPE_KEY, BOLT_ENVIRONMENT_TYPE_DEFAULT.toString());
        this.boltEnvType = EnvironmentType.getType(strEnvType);
    }

    @Override
    public void init()
    {
        // The factory result may be null. Every later use is guarded, so without init, runModule
        // only reports the module as running and stop only reports it stopped.
        queueConsumer = queueFactory.getQueueConsumer(this, queueName);
        if (queueConsumer != null)
        {
            queueConsumer.init();
        }
    }

    @Override
    protected void runModule()
    {
        if (moduleHandler != null)
        {
            moduleHandler.moduleRunning(this);
        }

        if (queueConsumer != null)
        {
            queueConsumer.start();
        }
    }

    @Override
    public void stop()
    {
        if (queueConsumer != null)
        {
            queueConsumer.stop();
        }

        if (moduleHandler != null)
        {
            moduleHandler.moduleStopped(this);
        }
    }

    @Override
    public HandleMessageResults handleMessage(UsageStatsMsg msg)
    {
        // A fresh context is created per message. It takes the message's context string only when
        // that string is non-blank.
        ScmLogContext logContext = new ScmLogContext();
        try
        {
            if(msg != null && StringUtils.isNotBlankOrWhitespace(msg.getLogContext()))
            {
                logContext.setLogContext(msg.getLogContext());
            }

            // A null message or a blank type fails before any SCM lookup. A null msg is passed
            // through, and updateMessageFailReason tolerates it.
            if (msg == null || StringUtils.isBlankOrWhitespace(msg.getType()))
            {
                return updateMessageFailReason(logContext, msg, "Message is empty, skipping");
            }

            String type = msg.getType();
            UsageStatsHandler statsHandler = null;
            // Only GitHub builds a handler, and only for ACTIVE_USERS. For example, GITHUB with
            // ON_PREMISE and ACTIVE_USERS gives GheActiveUsersCalculator, while GITHUB with SAAS
            // and any other type logs a warning and leaves the handler null.
            if(scmService.getScmType() == ScmType.GITHUB)
            {
                if(boltEnvType == EnvironmentType.SAAS)
                {
                    if(UsageStatType.ACTIVE_USERS.value().equals(type))
                    {
                        statsHandler = new GhcActiveUsersCalculator(ioc);
                    }
                    else
                    {
                        logger.warn(logContext, "Unsupported stats type: " + type);
                    }
                }
                else if(boltEnvType == EnvironmentType.ON_PREMISE)
                {
                    if(UsageStatType.ACTIVE_USERS.value().equals(type))
                    {
                        statsHandler = new GheActiveUsersCalculator(ioc);
                    }
                    else
                    {
                        logger.warn(logContext, "Unsupported stats type: " + type);
                    }
                }
                else
                {
                    logger.error(logContext, "Unsupported environment type: " + boltEnvType.name());
                }
            }
            else if(scmService.getScmType() == ScmType.BITBUCKET)
            {
                 // BitBucket and GitLab server only log a warning, so the handler stays null.
                 logger.warn(logContext, "Usage stats functionality not supported in BitBucket");
            }
            else if(scmService.getScmType() == ScmType.GITLAB_SERVER)
            {
                logger.warn(logContext, "Usage stats functionality not supported in GitLab");
            }
            else
            {
                logger.error(logContext, "Unsupported SCM type: " + scmService.getScmType().name());
            }

            // When no handler was chosen, the method falls through to SUCCESS, so unsupported
            // requests are acknowledged rather than failed.
            if(statsHandler != null)
            {
                String paramsStr = msg.getParameters();
                Model requestParameters = parseModel(logContext, type, paramsStr);
                long start = System.currentTimeMillis();
                logger.info(logContext, "Started handling stats request. Type: " + type + ", params: " + paramsStr);
                // calculate reports failure by returning a non-blank error string, not by
                // throwing.
                String error = statsHandler.calculate(logContext, requestParameters);
                if (StringUtils.isNotBlankOrWhitespace(error))
                {
                    return updateMessageFailReason(logContext, msg, error);
                }

                // The duration is truncated to whole seconds, so 2500 ms is logged as 2.
                long totalTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start);
                logger.info(logContext, "Finished handling stats request. [TYPE=" + type + ";DURATION=" + totalTimeInSeconds + "]");
            }
        }
        catch (Exception ex)
        {
            logger.error(logContext, "Failed to handle webhook due to an unexpected exception.", ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString();
            pw.close();

            // A null log context is passed because the exception was already logged just above.
            // The fail reason carries the full stack trace text.
            return updateMessageFailReason(null, msg, "Exception: " + ex.toString() + ", StackTrace: " + sStackTrace);
        }

        return HandleMessageResults.SUCCESS;
    }

    private Model parseModel(LogContext logContext, String type, String paramsStr)
    {
        // Blank parameters become an empty JSON object, so the deserializer gets valid input and
        // returns a params object with default field values.
        if(StringUtils.isBlankOrWhitespace(paramsStr))
        {
            paramsStr = "{}";
        }

        if(UsageStatType.ACTIVE_USERS.value().equals(type))
        {
            return jsonSerializer.deserialize(paramsStr, CountActiveUsersParams.class);
        }

        // Types other than ACTIVE_USERS yield null, since they have no parameter class.
        return null;
    }

    private HandleMessageResults updateMessageFailReason(LogContext logContext, UsageStatsMsg msg, String failReason)
    {
        // A null context means the caller already logged, so this method skips logging.
        if(logContext != null)
        {
            logger.error(logContext, failReason);
        }

        // A null message has nowhere to record the reason
        if (msg != null)
        {
            // The extra-properties map is created lazily so the fail reason can always be stored
            // on a non-null message.
            if (msg.getExtraProperties() == null)
            {
                msg.setExtraProperties(new HashMap<>());
            }

            msg.getExtraProperties().put("failReason", failReason);
        }
        // Returned in every case, including a null message where nothing was recorded.
        return HandleMessageResults.FAILED_UPDATE_MESSAGE;
    }
}
