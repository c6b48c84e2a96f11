/*
 * Queue message with Lombok accessors; parameters is raw JSON text, and extraProperties has no
 * initializer, so it is null until a map is set.
 */
package com.valsanor.bolt.model.usage.stats.queue;

import com.valsanor.common.queue.QueueMessage;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A usage statistics request: its type, its parameters as JSON and the log context it was sent
 * with.
 */
@Getter
@Setter
public class UsageStatsMsg extends QueueMessage {

    private String logContext;
    private String type;
    private String parameters;
    /**
     * Added to by the consumer, e.g. with the "failReason" of a failed request.
     */
    private Map<String, Object> extraProperties;
}
