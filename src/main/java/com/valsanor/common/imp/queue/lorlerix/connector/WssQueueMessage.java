/*
 * Mutable record of one persisted queue message. Only the content is given at construction; every
 * other field is filled in through its setter.
 */
package com.valsanor.common.imp.queue.lorlerix.connector;

import java.util.Date;

/**
 * One message of the scanning-service persistence queue: its content plus the record fields the
 * service keeps (id, queue, retries, status, routing key, environment and dates).
 */
public class WssQueueMessage {

    private String id;
    private String queueName;
    /**
     * An int, so it reads 0 rather than null for a message whose retries were never set.
     */
    private int retries;
    private String status;
    private String routingKey;
    private String content;
    private String environmentIdentifier;
    private Date insertDate;
    private Date lastUpdateDate;
    /**
     * Like the other dates, null until set; a newly built message carries no dates.
     */
    private Date nextPullTime;
    private Date expirationDate;

    /**
     * Id, status and routing key stay null until their setters run, so code reading them from a
     * fresh message must expect null.
     */
    public WssQueueMessage(String content) {
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEnvironmentIdentifier(String environmentIdentifier) {
        this.environmentIdentifier = environmentIdentifier;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public void setNextPullTime(Date nextPullTime) {
        this.nextPullTime = nextPullTime;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }
}
