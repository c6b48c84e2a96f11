/*
 * Builds the request that fetches the next queue message. It carries the delay and retry limit
 * given at construction, plus a list of routing keys that convertFrom fills from queue messages.
 */
package com.valsanor.common.imp.queue.lorlerix.connector.dto;

import com.valsanor.common.imp.queue.lorlerix.connector.WssQueueMessage;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GetNextQueueMessageRequest extends WssQueueMessageRequest {
	public static final String REQUEST_TYPE = "getNextQueueMessage";
	
	private List<String> routingKey;
	private int nextUpdateDelay;
	private int maxRetries;

	public GetNextQueueMessageRequest(String accessToken, String environmentIdentifier, String queueName, int nextUpdateDelay, int maxRetries) {
		super(REQUEST_TYPE, accessToken, environmentIdentifier, queueName);
		this.nextUpdateDelay = nextUpdateDelay;
		// Starts empty rather than null so that convertFrom can add to it. A list passed to
		// setRoutingKey must likewise be non-null and modifiable.
		this.routingKey = new ArrayList<>();
		this.maxRetries = maxRetries;
	}
	
	public List<String> getRoutingKey() {
		return routingKey;
	}

	public void setRoutingKey(List<String> routingKey) {
		this.routingKey = routingKey;
	}

	public int getNextUpdateDelay() {
		return nextUpdateDelay;
	}

	public void setNextUpdateDelay(int nextUpdateDelay) {
		this.nextUpdateDelay = nextUpdateDelay;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	/**
	 * Appends rather than replaces, so calling it with two messages routed by different keys
	 * leaves both keys in the list.
	 */
	public void convertFrom(WssQueueMessage queueMessage) {
		if (StringUtils.isNotBlank(queueMessage.getRoutingKey())) {
			this.routingKey.add(queueMessage.getRoutingKey());
		}
	}
}
