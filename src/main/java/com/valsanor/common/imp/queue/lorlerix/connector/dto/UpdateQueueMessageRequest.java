/*
 * Builds the request that updates one queue message by id. The delay for its next update is given
 * at construction, and the status is taken from a queue message through convertFrom.
 */
package com.valsanor.common.imp.queue.lorlerix.connector.dto;

import com.valsanor.common.imp.queue.lorlerix.connector.WssQueueMessage;
import com.valsanor.common.utils.StringUtils;

public class UpdateQueueMessageRequest extends WssQueueMessageRequest {
	private static final String REQUEST_TYPE = "updateQueueMessage";

	private String messageId;
	private int nextUpdateDelay;
	/**
	 * Null until setStatus is called or convertFrom sees a non-blank status.
	 */
	private String status;

	public UpdateQueueMessageRequest(String accessToken,
			String environmentIdentifier, String queueName, String messageId, int nextUpdateDelay) {
		super(REQUEST_TYPE, accessToken, environmentIdentifier, queueName);
		this.messageId = messageId;
		this.nextUpdateDelay = nextUpdateDelay;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public int getNextUpdateDelay() {
		return nextUpdateDelay;
	}

	public void setNextUpdateDelay(int nextUpdateDelay) {
		this.nextUpdateDelay = nextUpdateDelay;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Only the status is copied, and a blank or null status leaves the current value unchanged.
	 */
	public void convertFrom(WssQueueMessage queueMessage) {
		
		if (StringUtils.isNotBlank(queueMessage.getStatus())) {
			this.status = queueMessage.getStatus();
		}
	}
}
