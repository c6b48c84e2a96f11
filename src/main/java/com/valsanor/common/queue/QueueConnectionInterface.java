/*
 * Opens a connection, hands out its channel of type T, and closes it.
 */
package com.valsanor.common.queue;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public interface QueueConnectionInterface<T> {
    void openConnection() throws IOException, TimeoutException;
    T getChanel();
    void closeConnection();
}
