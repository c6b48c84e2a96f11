/*
 * Processes one typed queue message and returns a HandleMessageResults value.
 */
package com.valsanor.common.queue;

public interface QueueMessageHandler<T extends QueueMessage> {
    HandleMessageResults handleMessage(T message);
}
