/*
 * Base for the queue service requests, holding the request type, credentials, environment and
 * queue name. Its single constructor is the only way a subclass can set them at creation.
 */
package com.valsanor.common.imp.queue.lorlerix.connector.dto;

public abstract class WssQueueMessageRequest {
	private String userKey;
	private String requestType;
	private String accessToken;
	private String environmentIdentifier;
	private String queueName;

	/**
	 * The second argument is stored in both userKey and accessToken, so the two start equal. The
	 * subclasses pass their access token here, and the setters can later make the two fields
	 * differ.
	 */
	public WssQueueMessageRequest(String requestType, String userKey,
			String environmentIdentifier, String queueName) {
		this.requestType = requestType;
		this.accessToken = userKey;
		this.userKey = userKey;
		this.environmentIdentifier = environmentIdentifier;
		this.queueName = queueName;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getEnvironmentIdentifier() {
		return environmentIdentifier;
	}

	public void setEnvironmentIdentifier(String environmentIdentifier) {
		this.environmentIdentifier = environmentIdentifier;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
}
