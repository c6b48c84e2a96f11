/*
 * Consumer lifecycle: init, optionally with a message class, then start and stop.
 */
package com.valsanor.common.queue;

public interface QueueConsumer {
    void init();
    <T extends QueueMessage> void init(Class<T> clazz);
    void start();
    void stop();
}
