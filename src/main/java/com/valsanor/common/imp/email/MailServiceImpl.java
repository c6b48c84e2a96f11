/*
 * Sends templated mail through Spring's JavaMailSender. The constructor takes ConfigurationMgr and
 * LoggerFactory from the IoC container, builds the SMTP sender from configuration, and sets up a
 * Velocity engine that loads templates from the classpath. sendMail stamps a fixed sender on the
 * addresses and hands addresses, template, models and attachment files to a TemplatePreparator
 * that fills the MimeMessage. It then sends the message and deletes the attachment files.
 * sendEmail sends one template type to a single fixed recipient with empty models.
 */
package com.valsanor.common.imp.email;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.email.Locale;
import com.valsanor.common.email.MailAddresses;
import com.valsanor.common.email.MailService;
import com.valsanor.common.email.MailServiceException;
import com.valsanor.common.email.MailTemplate;
import com.valsanor.common.email.TemplateType;
import com.valsanor.common.filesystem.FileSystem;
import com.valsanor.common.imp.filesystem.FileSystemImpl;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * @see MailService
 */
public class MailServiceImpl implements MailService {

    // Mail server properties
    public static final String PROPERTIES_SOURCE = "mail";
    /**
     * Read through ConfigurationMgr, so each key can be overridden by an env var such as
     * W4D_EMAIL_SERVER_HOST.
     */
    public static final String EMAIL_SERVER_HOST = "email.server.host";
    public static final String EMAIL_SERVER_PORT = "email.server.port";
    public static final String EMAIL_SERVER_USERNAME = "email.server.username";
    public static final String EMAIL_SERVER_PASSWORD = "email.server.password";
    /**
     * These keys serve as configuration keys; without the JAVA_MAIL_PREFIX part they are the JavaMail property names.
     */
    public static final String MAIL_SMTP_AUTH = "javax.mail.smtp.auth";
    public static final boolean MAIL_SMTP_AUTH_DEFAULT = true;
    public static final String MAIL_SMTP_STARTTLS = "javax.mail.smtp.starttls.enable";
    public static final boolean MAIL_SMTP_STARTTLS_DEFAULT = true;
    public static final String NAME = "name";
    public static final String ADDRESS = "address";

    public static final String JAVA_MAIL_PREFIX = "javax";

    private JavaMailSender sender;
    private VelocityEngine velocityEngine;
    private FileSystem fileSystem;
    private Logger logger;
    private ConfigurationMgr config;


    /**
     * Class constructor
     */
    public MailServiceImpl(IocContainer ioc) {

        // config must be assigned before configureMailSender runs below, because that method reads
        // it.
        this.config = ioc.get(ConfigurationMgr.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);

        this.logger = loggerFactory.getLogger(MailServiceImpl.class);
        sender = configureMailSender();

        try {
            velocityEngine = new VelocityEngine();
            velocityEngine.setProperty("UTF-8", "UTF-8");
            // Templates are resolved from the classpath by ClasspathResourceLoader; any failure
            // while configuring or initialising Velocity aborts construction.
            velocityEngine.setProperty("resource.loader", "classpath");
            velocityEngine.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            velocityEngine.init();
        } catch (Exception e) {
            throw new RuntimeException("Error configuring velocity", e);
        }

        // Used only to delete the attachment files after a send.
        this.fileSystem = new FileSystemImpl();
    }

    public void sendEmail(IocContainer ioc) throws AddressException, MailServiceException {

        MailTemplate mailTemplate = TemplateType.getMailTemplate(TemplateType.DUMMY_TEMPLATE_TYPE);
        if(mailTemplate != null) {

            MailAddresses addresses = new MailAddresses();
            addresses.addToRecipient("recipient@mailer.example");

            Map<String,Object> model = new LinkedHashMap<>();
            Map<String,Object> subjectModel = new LinkedHashMap<>();
            Map<String,File> inlineAttachmentMap = new LinkedHashMap<>();
            Map<String,File> attachmentMap = new LinkedHashMap<>();

            // Builds a second service, with its own sender and Velocity engine, instead of using
            // this instance.
            MailService mailService = new MailServiceImpl(ioc);
            // The null log context and locale are passed through, and the empty attachment maps
            // mean nothing is deleted afterwards.
            mailService.sendMail(null,
                    TemplateType.DUMMY_TEMPLATE_TYPE.toString(),
                    mailTemplate,
                            addresses,
                            model,
                            subjectModel,
                            inlineAttachmentMap,
                            attachmentMap,
                            null);
        }
    }

    /**
     * @see MailService
     */
    @Override
    public void sendMail(LogContext logContext,
                         String templateType,
                         MailTemplate template,
                         MailAddresses addresses,
                         Map<String,Object> model,
                         Map<String,Object> subjectModel,
                         Map<String,File> inlineAttachmentMap,
                         Map<String,File> attachmentMap,
                         Locale locale) throws MailServiceException {

        // The cast assumes sender is the JavaMailSenderImpl from configureMailSender. Any
        // exception in this block is only logged, and sending continues.
        try {
            ((JavaMailSenderImpl)sender).setDefaultEncoding("utf-8");
            // These fixed values overwrite any sender the caller had put in addresses; the default
            // encoding is reset on every call.
            String senderAddress = "noreply@mailer.example";
            String senderName = "Mailer";
            if(StringUtils.isNotBlank(senderAddress)) {
                addresses.setSender(senderAddress);
                if(StringUtils.isNotBlank(senderName)) {
                    addresses.setSenderName(senderName);
                }
            }
        } catch (Exception e) {
            logger.info(logContext,"Unable to read -address- and/or -name- from mail.properties file");
        }

        // Log the email addresses to be notified
        for (String emailAddress : addresses.getToRecipients()) {
            logger.info(logContext,"Sending '" + templateType + "' mail notification to " + emailAddress);
        }

        // With no To recipients nothing is sent, even when Cc or Bcc are set, but the attachment
        // files are still deleted below.
        if (!addresses.getToRecipients().isEmpty()) {
            MimeMessage message = sender.createMimeMessage();
            TemplatePreparator preparator = new TemplatePreparator(
                    addresses,
                    template,
                    velocityEngine,
                    model,
                    subjectModel,
                    inlineAttachmentMap,
                    attachmentMap,
                    locale);
            try {
                // A preparation failure is rethrown as MailServiceException, and the attachment
                // files stay on disk because the deletion below is skipped.
                preparator.prepare(message);
            }
            catch (Exception e) {
                logger.warn(logContext,"Unable to send mail message.", e);
                throw new MailServiceException(e);
            }
            // Exceptions from send are not caught here, so they also skip the file cleanup.
            sender.send(message);
        }

        // Files in both maps are deleted after a send, so callers should pass temporary copies
        // they no longer need.
        for(File tempFile : inlineAttachmentMap.values()) {
            fileSystem.deleteFile(tempFile.getPath());
        }

        for(File tempFile : attachmentMap.values()) {
            fileSystem.deleteFile(tempFile.getPath());
        }
    }

    private JavaMailSenderImpl configureMailSender() {

        JavaMailSenderImpl senderImp = new JavaMailSenderImpl();

        // Retrieve mail server settings
        String emailHost = config.getString(EMAIL_SERVER_HOST);
        // -1 is JavaMailSenderImpl's marker for the protocol's default port, used when the port is
        // unset or still a placeholder.
        int emailPort = config.getInt(EMAIL_SERVER_PORT, -1);
        String emailUserName = config.getString(EMAIL_SERVER_USERNAME);
        String emailPassword = config.getString(EMAIL_SERVER_PASSWORD);
        // Looked up under "javax.mail.smtp.auth", so its env override is W4D_JAVAX_MAIL_SMTP_AUTH.
        boolean mailSmtpAuth = config.getBoolean(MAIL_SMTP_AUTH, MAIL_SMTP_AUTH_DEFAULT);
        boolean mailSmtpStarttls = config.getBoolean(MAIL_SMTP_STARTTLS, MAIL_SMTP_STARTTLS_DEFAULT);

        // Configure mail server settings
        senderImp.setHost(emailHost);
        senderImp.setPort(emailPort);
        senderImp.setUsername(emailUserName);
        senderImp.setPassword(emailPassword);

        Properties mailProperties = new Properties();
        // These values are stored as Boolean objects, not strings.
        // The auth key keeps its prefix, so JavaMail ignores it: it authenticates whenever a user
        // name and password are set, and mail.smtp.auth=true without them would fail every send.
        mailProperties.put(MAIL_SMTP_AUTH, mailSmtpAuth);
        // "javax".length() + 1 = 6 characters are cut, turning "javax.mail.smtp.starttls.enable"
        // into the JavaMail name "mail.smtp.starttls.enable".
        mailProperties.put(MAIL_SMTP_STARTTLS.substring(JAVA_MAIL_PREFIX.length() + 1), mailSmtpStarttls);
        senderImp.setJavaMailProperties(mailProperties);

        return senderImp;
    }
}
