/*
 * Holds a persisted queue message as read back from the queue service, with every date kept as
 * text, and turns it into a WssQueueMessage through convertTo. Only non-null fields are copied
 * across. Each date string is parsed as UTC by getTimestampUTC before it is set on the result.
 */
package com.valsanor.common.imp.queue.lorlerix.connector.dto;

import com.valsanor.common.imp.queue.lorlerix.connector.WssQueueMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PersistenceQueueResponse extends ApiResponse {
	/**
	 * Both the 'T' and the trailing 'Z' are literal text, so the parsed digits are read in the
	 * time zone set on the formatter, not taken from the string.
	 */
	public static final String UTC_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private String id;
	private String queueName;
	/**
	 * Boxed so that a missing value stays null and is left out by convertTo instead of becoming 0.
	 */
	private Integer retries;
	private String status;
	private String routingKey;
	private String messageContent;
	private String environmentIdentifier;
	private String insertDate;
	private String lastUpdateDate;
	private String nextPullTime;
	private String expirationDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public Integer getRetries() {
		return retries;
	}

	public void setRetries(Integer retries) {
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

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public String getEnvironmentIdentifier() {
		return environmentIdentifier;
	}

	public void setEnvironmentIdentifier(String environmentIdentifier) {
		this.environmentIdentifier = environmentIdentifier;
	}

	public String getInsertDate() {
		return insertDate;
	}

	public void setInsertDate(String insertDate) {
		this.insertDate = insertDate;
	}

	public String getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(String lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public String getNextPullTime() {
		return nextPullTime;
	}

	public void setNextPullTime(String nextPullTime) {
		this.nextPullTime = nextPullTime;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * The content goes into the constructor even when it is null. Every other field is set only
	 * when present, so the message's own defaults stay in place for absent ones.
	 */
	public WssQueueMessage convertTo() {
		WssQueueMessage response = new WssQueueMessage(messageContent);

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmX");

		if (id != null) {
			response.setId(id);
		}

		if (queueName != null) {
			response.setQueueName(queueName);
		}

		if (retries != null) {
			response.setRetries(retries);
		}

		if (status != null) {
			response.setStatus(status);
		}

		if (routingKey != null) {
			response.setRoutingKey(routingKey);
		}

		if (environmentIdentifier != null) {
			response.setEnvironmentIdentifier(environmentIdentifier);
		}

		if (insertDate != null) {
			response.setInsertDate(getTimestampUTC(insertDate));
		}
		
		if (lastUpdateDate != null) {
			response.setLastUpdateDate(getTimestampUTC(lastUpdateDate));
		}
		
		if (nextPullTime != null) {
			response.setNextPullTime(getTimestampUTC(nextPullTime));
		}
		
		if (expirationDate != null) {
			response.setExpirationDate(getTimestampUTC(expirationDate));
		}

		return response;
	}

	/**
	 * A new formatter is made on each call, so no formatter instance is shared between callers. A
	 * string that doesn't fit the pattern yields the current time instead of an exception, so a
	 * malformed date can't be told apart from one stamped now.
	 */
	private Date getTimestampUTC(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat(UTC_TIME_PATTERN);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			return formatter.parse(strDate);
		} catch (ParseException e) {
			return new Date();
		}
	}
}
