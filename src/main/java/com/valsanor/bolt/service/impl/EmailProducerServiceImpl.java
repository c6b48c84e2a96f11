/*
 * Builds email request messages for several user notifications and puts them on a message queue
 * for something else to deliver. The constructor reads the base repository URL, the
 * post-installation URL template and the issue-tab email switch from configuration, then creates
 * the queue producer. The producer is kept in a static field, so it is created only on the first
 * construction and shared by every later instance. Each send method returns early with a warning
 * when the recipient is blank. Otherwise it fills an EmailPropertiesMsg with the log context, the
 * fixed sender, one recipient and a type string, and queues it only if the shared producer exists.
 */
package com.valsanor.bolt.service.impl;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.email.EmailPropertiesMsg;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.EmailProducerService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.StringUtils;

import java.text.MessageFormat;

public class EmailProducerServiceImpl implements EmailProducerService {

	private static final String SEND_EMAIL_QUEUE_NAME_KEY = "bolt4gh.send.email.queue.name";
	private static final String SEND_EMAIL_QUEUE_NAME_DEFAULT_VALUE = "sendemail";

	private static final String GITHUB_URL_KEY = "bolt4gh.github.url";
	private static final String GITHUB_URL_DEFAULT_VALUE = "https://github.com";

	private static final String SEND_ISSUE_TAB_EMAIL_KEY = "bolt4scm.send.issue.tab.email";
	private static final boolean SEND_ISSUE_TAB_EMAIL_DEFAULT_VALUE = false;

	private static final String SENDER_EMAIL = "notifications@mailer.example";

	/**
	 * Static and shared by every instance; it stays null until the first constructor call assigns
	 * it. If the factory returns null, it stays null and every send method silently skips queuing.
	 */
	private static QueueProducer emailQueue = null;
	private String ghUrl;
	private boolean shouldSendIssueTabEmail;

	/*-------------------------------------properties keys-------------------------------------------*/
	public static final String BOLT4GITHUB_POST_INSTALLATION_URL_KEY = "bolt4gh.post.installation.url";

	/*--------------------------------properties default values-------------------------------------*/
	public static final String BOLT4GITHUB_POST_INSTALLATION_URL_DEFAULT_VALUE = "http://localhost:8080/Wss/WSS.html?installation_id={0}&setup_action=install#!bolt4github";

	protected Logger logger;
	protected ConfigurationMgr config;
	private String postInstallationUrlTemplate;

	public EmailProducerServiceImpl(IocContainer ioc) {
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(EmailProducerServiceImpl.class);
		this.config = ioc.get(ConfigurationMgr.class);
		this.ghUrl = config.getString(GITHUB_URL_KEY, GITHUB_URL_DEFAULT_VALUE);
		this.postInstallationUrlTemplate = config.getString(BOLT4GITHUB_POST_INSTALLATION_URL_KEY, BOLT4GITHUB_POST_INSTALLATION_URL_DEFAULT_VALUE);
		this.shouldSendIssueTabEmail = config.getBoolean(SEND_ISSUE_TAB_EMAIL_KEY, SEND_ISSUE_TAB_EMAIL_DEFAULT_VALUE);
		// Only the first construction looks up the queue name. A later instance reuses the
		// existing producer, even if the configured queue name has changed since then.
		if (emailQueue == null) {
			QueueFactory queueFactory = ioc.get(QueueFactory.class);
			String sendEmailQueueName = config.getString(SEND_EMAIL_QUEUE_NAME_KEY, SEND_EMAIL_QUEUE_NAME_DEFAULT_VALUE);
			emailQueue = queueFactory.getQueueProducer(sendEmailQueueName);
		}
	}


	@Override
	public void sendUserIssueNotEnableEmail(LogContext logContext, String userEmail, String owner, String repo, ScmApplicationType applicationType) {
		// This switch gates only this notification and defaults to false, so nothing is queued for
		// it unless configuration turns it on.
		if (!shouldSendIssueTabEmail) {
			logger.info(logContext, "shouldSendIssueTabEmail = false, skipping email.");
			return;
		}
		if (StringUtils.isBlank(userEmail)) {
			logger.warn(logContext, "Issue Not Enable email was not send to the user, email is empty");
			return;
		}

		String destinationUrl = ghUrl + "/" + owner + "/" + repo;

		EmailPropertiesMsg emailMsg = new EmailPropertiesMsg();
		emailMsg.setLogCtx(logContext.getLogContext());
		emailMsg.setSenderEmail(SENDER_EMAIL);
		emailMsg.getToRecipients().add(userEmail);
		emailMsg.setType("ISSUE_NOT_ENABLE_ON_SUBMIT");
		emailMsg.setAttachedUrl(destinationUrl);
		emailMsg.setScmApplicationType(applicationType);

		// When no producer exists, the message is dropped without any log line, and the caller
		// gets no indication either way.
		if (emailQueue != null) {
			emailQueue.sendMessage(emailMsg);
			logger.info(logContext, "Email issues not create Send to user " + userEmail);
		}
	}

	@Override
	public void sendUserInstallationFailedEmail(ScmLogContext logContext, String userEmail, String owner, String repo) {
		if (StringUtils.isBlank(userEmail)) {
			logger.warn(logContext, "Installation failed email was not send to the user, email is empty");
			return;
		}
		String destinationUrl = ghUrl + "/" + owner + "/" + repo;

		EmailPropertiesMsg emailMsg = new EmailPropertiesMsg();
		emailMsg.setLogCtx(logContext.getLogContext());
		emailMsg.setSenderEmail(SENDER_EMAIL);
		emailMsg.getToRecipients().add(userEmail);
		// Unlike the issue-not-enabled message, no application type is set here. This notification
		// is also not gated by the issue-tab switch.
		emailMsg.setType("INSTALLATION_FAILED_EMAIL");
		emailMsg.setAttachedUrl(destinationUrl);

		if (emailQueue != null) {
			emailQueue.sendMessage(emailMsg);
			logger.info(logContext, "Email Installation failed Send to user " + userEmail + " ");
		}
	}

	@Override
	public void sendDeleteEmailToUser(LogContext logContext, String userEmail) {
		if (StringUtils.isBlank(userEmail)) {
			logger.warn(logContext, "Email is empty, deletion email was not sent to the user");
			return;
		}

		EmailPropertiesMsg emailMsg = new EmailPropertiesMsg();
		emailMsg.setLogCtx(logContext.getLogContext());
		emailMsg.setSenderEmail(SENDER_EMAIL);
		emailMsg.getToRecipients().add(userEmail);
		// This message carries no attached URL, only the sender, the recipient and the type.
		emailMsg.setType("DELETE_USER_DATA");

		if (emailQueue != null) {
			emailQueue.sendMessage(emailMsg);
			logger.info(logContext, "Send " + emailMsg.getType() + " email to user " + userEmail);
		}
	}

	@Override
	public void sendScanLimitAlertEmailToUser(LogContext logContext, String userEmail, String owner, String repo, int dailyUsageLimit) {
		if (StringUtils.isBlank(userEmail)) {
			logger.warn(logContext, "Email is empty, scan limit alert email will not sent to the user");
			return;
		}
		String destinationUrl = ghUrl + "/" + owner + "/" + repo;

		EmailPropertiesMsg emailMsg = new EmailPropertiesMsg();
		emailMsg.setLogCtx(logContext.getLogContext());
		emailMsg.setSenderEmail(SENDER_EMAIL);
		emailMsg.getToRecipients().add(userEmail);
		emailMsg.setType("SCAN_LIMIT_ALERT");
		emailMsg.setAttachedUrl(destinationUrl);
		// The limit travels as a decimal string in the push-limit field; for example, 50 becomes
		// "50".
		emailMsg.setPushLimit(Integer.toString(dailyUsageLimit));

		if (emailQueue != null) {
			emailQueue.sendMessage(emailMsg);
			logger.info(logContext, "Send " + emailMsg.getType() + " email to user " + userEmail);
		}
	}

	@Override
	public void sendPostInstallEmailToUser(LogContext logContext, String userEmail, String installationId) {
		if (StringUtils.isBlank(userEmail)) {
			logger.warn(logContext, "Email is empty, post installation email was not sent to the user");
			return;
		}
		// MessageFormat puts installationId in place of {0}. With the default template and id
		// "123", the query becomes "installation_id=123&setup_action=install". Single quotes in a
		// configured template are treated as quoting by MessageFormat and do not appear literally.
		String postInstallationUrl = MessageFormat.format(this.postInstallationUrlTemplate, installationId);
		EmailPropertiesMsg emailMsg = new EmailPropertiesMsg();
		emailMsg.setLogCtx(logContext.getLogContext());
		emailMsg.setSenderEmail(SENDER_EMAIL);
		emailMsg.getToRecipients().add(userEmail);
		emailMsg.setType("POST_INSTALLATION");
		emailMsg.setAttachedUrl(postInstallationUrl);

		if (emailQueue != null) {
			emailQueue.sendMessage(emailMsg);
			logger.info(logContext, "Send " + emailMsg.getType() + " email to user " + userEmail);
		}
	}
}
