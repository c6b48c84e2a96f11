/*
 * Queue message, a QueueMessage subtype, that describes one email to send: a type string, the
 * sender, the recipients, an attached URL, a log context, a push-limit string and the
 * source-control application type. Recipients start as an empty list so they can be added to
 * without a setter call.
 */
package com.valsanor.bolt.model.email;

import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.common.queue.QueueMessage;

import java.util.ArrayList;
import java.util.Collection;

public class EmailPropertiesMsg extends QueueMessage
{

	/**
	 * Fixed serialization version; keeping it unchanged lets instances serialized under this value
	 * still deserialize after compatible field changes.
	 */
	private static final long serialVersionUID = -3022137757062960162L;

	private String type;
	
	private String senderEmail;

	/**
	 * Starts empty; setToRecipients replaces the whole collection reference rather than merging
	 * into it.
	 */
	private Collection<String> toRecipients = new ArrayList<>();

	private String attachedUrl;

	private String logCtx;
	
	/**
	 * Held as a String rather than a number, so any parsing happens wherever it is read.
	 */
	private String pushLimit;
	
	private ScmApplicationType scmApplicationType;
	

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getSenderEmail()
	{
		return senderEmail;
	}

	public void setSenderEmail(String senderEmail)
	{
		this.senderEmail = senderEmail;
	}

	public Collection<String> getToRecipients()
	{
		return toRecipients;
	}

	public void setToRecipients(Collection<String> toRecipients)
	{
		this.toRecipients = toRecipients;
	}

	public String getAttachedUrl()
	{
		return attachedUrl;
	}

	public void setAttachedUrl(String attachedUrl)
	{
		this.attachedUrl = attachedUrl;
	}

	public String getLogCtx()
	{
		return logCtx;
	}

	public void setLogCtx(String logCtx)
	{
		this.logCtx = logCtx;
	}

	public String getPushLimit()
	{
		return pushLimit;
	}

	public void setPushLimit(String pushLimit)
	{
		this.pushLimit = pushLimit;
	}

	/**
	 * Static accessor that returns the serialization constant declared above.
	 */
	public static long getSerialVersionUID()
	{
		return serialVersionUID;
	}

	public ScmApplicationType getScmApplicationType()
	{
		return scmApplicationType;
	}

	public void setScmApplicationType(ScmApplicationType scmApplicationType)
	{
		this.scmApplicationType = scmApplicationType;
	}
	
	
}
