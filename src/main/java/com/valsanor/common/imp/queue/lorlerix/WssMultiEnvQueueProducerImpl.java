/*
 * Sends each outgoing message through the per-environment WssQueueProducerImpl for the same queue
 * name, chosen by the message's envId. The producers are built from EnvironmentsProvider in the
 * constructor and keyed by each environment's unique id. Both send overloads first re-run the
 * builder, which does work only while the map is empty, then delegate to the selected producer.
 */
package com.valsanor.common.imp.queue.lorlerix;

import com.valsanor.common.environment.Environment;
import com.valsanor.common.environment.EnvironmentsProvider;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueMessage;
import com.valsanor.common.queue.QueueProducer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WssMultiEnvQueueProducerImpl<T extends QueueMessage> implements QueueProducer<T> {

    private IocContainer ioc;
    private Logger logger;
    private String queueName;
    private EnvironmentsProvider environmentsProvider;
    /**
     * Keyed by Environment.getUniqueId(), so a message's getEnvId must equal that value to be
     * routed. Environments sharing a unique id keep only the last producer built.
     */
    private Map<String, WssQueueProducerImpl<T>> envQueueProducers;


    /*************************
     * Constructor
     *************************/

    public WssMultiEnvQueueProducerImpl(IocContainer ioc, String queueName) {
        this.ioc = ioc;
        this.environmentsProvider = ioc.get(EnvironmentsProvider.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WssMultiEnvQueueProducerImpl.class);
        this.queueName = queueName;

        initializeEnvironments();
    }

    /*************************
     * Interface
     *************************/

    @Override
    public void sendMessage(T object) {
        try {
            // Rebuilds only when the map is empty, for example when no environment existed at
            // construction. Once the map is non-empty, environments added to the provider later
            // get no producer.
            initializeEnvironments();
            QueueProducer<T> producer = this.envQueueProducers.get(object.getEnvId());
            // A message for an unknown environment is logged and dropped; a send failure is logged
            // and rethrown to the caller.
            if (producer == null) {
                this.logger.error("Could not find queue producer for env: " + object.getEnvId());
                return;
            }
            producer.sendMessage(object);
        } catch (Exception ex) {
            this.logger.error("Failed to send message acme queue " + object.getEnvId() + ":" + this.queueName, ex);
            throw new RuntimeException("Failed to send message to queue " + object.getEnvId() + ":" + this.queueName, ex);
        }
    }

    @Override
    public void sendMessage(T object, int visibilityDelayInSeconds) {
        try {
            initializeEnvironments();
            QueueProducer<T> producer = this.envQueueProducers.get(object.getEnvId());
            if (producer == null) {
                this.logger.error("Could not find queue producer for env: " + object.getEnvId());
                return;
            }
            // Same routing as the overload above; the delay goes unchanged to the environment's
            // producer.
            producer.sendMessage(object, visibilityDelayInSeconds);
        } catch (Exception ex) {
            this.logger.error("Failed to send message acme queue " + object.getEnvId() + ":" + this.queueName, ex);
            throw new RuntimeException("Failed to send message to queue " + object.getEnvId() + ":" + this.queueName, ex);
        }
    }

    /*************************
     * methods
     *************************/

    private void initializeEnvironments() {
        // A rebuild starts from a new map, filled in provider order.
        if (this.envQueueProducers == null || this.envQueueProducers.isEmpty()) {
            this.envQueueProducers = new HashMap<>();
            List<Environment> environmentMap = this.environmentsProvider.getAll();

            for (Environment environment : environmentMap) {
                String envUniqueId = environment.getUniqueId();
                WssQueueProducerImpl<T> envProducer = new WssQueueProducerImpl<>(this.ioc, environment.getUrl(), environment.getAccessToken(), environment.getEnvIdentifier(), this.queueName);
                this.envQueueProducers.put(envUniqueId, envProducer);
            }
        }
    }
}
