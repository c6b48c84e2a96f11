/*
 * Outcome values that QueueMessageHandler.handleMessage returns for each message.
 */
package com.valsanor.common.queue;

public enum HandleMessageResults {
    OTHER,
    SUCCESS,
    RETRY,
    RETRY_AFTER_PAUSE,
    RETRY_AFTER_INCREASING_PAUSE,
    FAILED,
    FAILED_UPDATE_MESSAGE
}
