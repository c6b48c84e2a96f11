/*
 * Delete request. The type constant, access token, environment identifier and queue name go to the
 * base request, and the message id, fixed at construction, names the message to remove.
 */
package com.valsanor.common.imp.queue.lorlerix.connector.dto;

/**
 * Request that deletes a message from a queue, identified by its id.
 */
public class DeleteQueueMessageRequest extends WssQueueMessageRequest {
	private static final String REQUEST_TYPE = "deleteQueueMessage";

	private String messageId;

	public DeleteQueueMessageRequest(String accessToken,
			String environmentIdentifier, String queueName, String messageId) {
		super(REQUEST_TYPE, accessToken, environmentIdentifier, queueName);
		this.messageId = messageId;
	}
}
