/*
 * Requests statistics for one named queue in one environment, and the constructor stores envId as
 * environmentIdentifier. Lombok's @Getter and @Setter generate accessors for both instance fields.
 */
package com.valsanor.bolt.ws.connector.request;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class QueueStatisticRequest extends BaseWsRequest {

    private static final String QUEUE_STATISTIC_REQUEST = "getQueueStatistics";
    private String environmentIdentifier;
    private String queueName;

    public QueueStatisticRequest(String userKey, String envId, String queueName) {
        super(QUEUE_STATISTIC_REQUEST, userKey);
        this.environmentIdentifier = envId;
        this.queueName = queueName;
    }
}
