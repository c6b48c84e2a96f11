/*
 * Builds the request that adds a message to a named queue. The constructor hands the fixed request
 * type to the base class, the setters return this so they can be chained, and convertFrom copies
 * content and routing key from a queue message.
 */
package com.valsanor.common.imp.queue.lorlerix.connector.dto;

import com.valsanor.common.imp.queue.lorlerix.connector.WssQueueMessage;
import com.valsanor.common.utils.StringUtils;

public class AddQueueMessageRequest extends WssQueueMessageRequest {
	private static final String REQUEST_TYPE = "addQueueMessage";
	private String message;
	private String routingKey = null;
	/**
	 * Stays 0 unless setSleepDelay is called, because neither the constructor nor convertFrom sets
	 * it.
	 */
	private int sleepDelay;
	
	public AddQueueMessageRequest(String accessToken,
			String environmentIdentifier, String queueName) {
		super(REQUEST_TYPE, accessToken, environmentIdentifier, queueName);
	}

	public String getMessage() {
		return message;
	}

	public AddQueueMessageRequest setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getRoutingKey() {
		return routingKey;
	}

	public AddQueueMessageRequest setRoutingKey(String routingKey) {
		this.routingKey = routingKey;
		return this;
	}

	public int getSleepDelay() {
		return sleepDelay;
	}

	public AddQueueMessageRequest setSleepDelay(int sleepDelay) {
		this.sleepDelay = sleepDelay;
		return this;
	}

	/**
	 * Blank or null fields in the source are skipped, so values set earlier through the setters
	 * survive.
	 */
	public void convertFrom(WssQueueMessage queueMessage) {
		if (StringUtils.isNotBlank(queueMessage.getContent())) {
			this.message = queueMessage.getContent();
		}
		if (StringUtils.isNotBlank(queueMessage.getRoutingKey())) {
			this.routingKey = queueMessage.getRoutingKey();
		}
	}
}
