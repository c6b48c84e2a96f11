/*
 * Creates producers and consumers for a named queue. Each longer consumer overload adds one more
 * int, in the order successSleepSeconds, exceptionSleepSeconds, noMessageSleepSeconds, so callers
 * can set only the leading values.
 */
package com.valsanor.common.queue;

public interface QueueFactory {
    QueueProducer getQueueProducer(String queueName);
    QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName);
    QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName, int successSleepSeconds);
    QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName, int successSleepSeconds, int exceptionSleepSeconds);
    QueueConsumer getQueueConsumer(QueueMessageHandler messageHandler, String queueName, int successSleepSeconds, int exceptionSleepSeconds, int noMessageSleepSeconds);
}
