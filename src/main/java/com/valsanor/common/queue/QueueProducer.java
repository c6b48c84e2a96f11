/*
 * Sends typed queue messages, optionally with an explicit retriesCount.
 */
package com.valsanor.common.queue;

public interface QueueProducer<T extends QueueMessage> {
    void sendMessage(T message);
    void sendMessage(T message, int retriesCount);
}
