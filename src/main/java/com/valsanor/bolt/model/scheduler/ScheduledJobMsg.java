/*
 * Queue message with Lombok accessors for three fields; payload is a raw JSON string that this
 * class does not parse, and it stays null for jobs without one.
 */
package com.valsanor.bolt.model.scheduler;

import com.valsanor.common.queue.QueueMessage;

import lombok.Getter;
import lombok.Setter;

/**
 * A scheduled job to run: its type, the log context it was sent with and, for some jobs, a JSON
 * payload.
 */
@Getter
@Setter
public class ScheduledJobMsg extends QueueMessage {

    private String logContext;
    private JobType jobType;
    private String payload;
}
