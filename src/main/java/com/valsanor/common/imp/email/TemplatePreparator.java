/*
 * Builds an e-mail MimeMessage from Velocity templates and file attachments. prepare first lets
 * the base class fill the message, then renders the subject from the template's subject string
 * with subjectModel. It then renders the body from the template file with model and passes that
 * body through a fixed layout file, which sees it as mailContent. The result is set as HTML, and
 * the inline and regular attachments are added last. The template and velocityEngine must be set
 * before prepare runs, either through the constructors or the setters.
 */
package com.valsanor.common.imp.email;

import com.valsanor.common.email.Locale;
import com.valsanor.common.email.MailAddresses;
import com.valsanor.common.email.MailTemplate;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.mail.javamail.MimeMessageHelper;

public class TemplatePreparator extends BasePreparator {

	/**
	 * Variable name under which the rendered body is exposed to layout.vm, so the layout must
	 * reference it as $mailContent.
	 */
	private static final String MAIL_CONTENT_KEYWORD = "mailContent";

	/**
	 * Passed to Velocity as the log tag for the layout step, so it only labels error messages.
	 */
	private static final String LAYOUT_NAME = "Layout";

	/**
	 * Resolved under the "mailtemplates/" prefix in wrapWithLayout, giving the resource path
	 * "mailtemplates/layout.vm".
	 */
	private static final String LAYOUT_LOCATION = "layout.vm";

	/**
	 * Template which is used for generating email
	 */
	private MailTemplate template;

	/**
	 * data model. Contains values which will be replaced in template
	 */
	private Map<String, Object> model = new HashMap<String, Object>();

	/**
	 * Variables visible only to the subject template; the body is rendered from model instead.
	 */
	private Map<String, Object> subjectModel = new HashMap<String, Object>();

	/**
	 * Map which contains inline attachments
	 */
	private Map<String, File> inlineAttachmentMap = new HashMap<String, File>();

	/**
	 * Map which contains attachments
	 */
	private Map<String, File> attachmentMap = new HashMap<String, File>();

	/**
	 * VelocityEngine used for evaluating templates
	 */
	private VelocityEngine velocityEngine;

	private Locale locale;

	public TemplatePreparator() {
	}

	/**
	 * The model and attachment maps keep their empty HashMap defaults, so prepare can run with no
	 * variables and no attachments.
	 */
	public TemplatePreparator(MailAddresses addresses,
			MailTemplate template, VelocityEngine velocityEngine) {
		this();
		this.addresses = addresses;
		this.template = template;
		this.velocityEngine = velocityEngine;
	}

	/**
	 * Null attachment maps keep the empty defaults, so the attachment loops in prepare always have
	 * a map to iterate. model and subjectModel are stored exactly as given.
	 */
	public TemplatePreparator(MailAddresses addresses,
			MailTemplate template, VelocityEngine velocityEngine,
			Map<String, Object> model, Map<String, Object> subjectModel,
			Map<String, File> inlineAttachmentMap,
			Map<String, File> attachmentMap, Locale locale) {
		this(addresses, template, velocityEngine);
		this.model = model;
		this.subjectModel = subjectModel;
		if (inlineAttachmentMap != null) {
			this.inlineAttachmentMap = inlineAttachmentMap;
		}
		if (attachmentMap != null) {
			this.attachmentMap = attachmentMap;
		}
		this.locale = locale;
	}

	@Override
	public void prepare(MimeMessage mimeMessage) throws MessagingException {
		// The base class fills its part of the message before the subject, body and attachments
		// are set here.
		super.prepare(mimeMessage);
		// Multipart mode is switched on only when at least one attachment map is non-empty.
		// MimeMessageHelper rejects addInline and addAttachment unless it is in multipart mode.
		MimeMessageHelper message = new MimeMessageHelper(mimeMessage,
				MapUtils.isNotEmpty(this.inlineAttachmentMap) || MapUtils.isNotEmpty(this.attachmentMap));

		// evaluating subject
		StringWriter writer = new StringWriter();
		VelocityContext context = new VelocityContext(subjectModel);
		// The subject is a template string rather than a file, so it is rendered with evaluate;
		// the template name only labels log messages.
		velocityEngine.evaluate(context, writer, template.getName(),
				template.getSubjectTemplate());

		message.setSubject(writer.toString());

		// evaluating message content
		StringWriter templateStringWriter = new StringWriter();
		VelocityContext baseContext = new VelocityContext(model);
		// The body is loaded by location through the engine's resource loader and read as UTF-8.
		velocityEngine.mergeTemplate(template.getLocation(), "UTF-8",
				baseContext, templateStringWriter);
		String text = templateStringWriter.toString();
		// true marks the text as HTML.
		message.setText(wrapWithLayout(text, model), true);

		for (Map.Entry<String, File> entry : this.inlineAttachmentMap
				.entrySet()) {
			// The key becomes the Content-ID, which the HTML refers to as cid:key.
			message.addInline(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<String, File> entry : this.attachmentMap.entrySet()) {
			// The key becomes the attachment file name the recipient sees.
			message.addAttachment(entry.getKey(), entry.getValue());
		}
	}

	private String wrapWithLayout(String mailContent,
			Map<String, Object> subjectModel) {
		// The layout gets a fresh context that holds only mailContent, so variables from the
		// caller's model are not visible in layout.vm.
		Map<String, Object> model = new HashMap<String, Object>();
		model.put(MAIL_CONTENT_KEYWORD, mailContent);
		// evaluating subject
		StringWriter writer = new StringWriter();
		VelocityContext context = new VelocityContext(model);
		velocityEngine.evaluate(context, writer, LAYOUT_NAME,
				template.getSubjectTemplate());

		StringWriter resultWriter = new StringWriter();
		// The layout is merged with the context that holds the rendered body, and its output
		// becomes the complete mail text.
		velocityEngine.mergeTemplate("mailtemplates/" + LAYOUT_LOCATION,
				"UTF-8", context, resultWriter);

		return resultWriter.toString();
	}

	// getters & setters

	public MailTemplate getTemplate() {
		return template;
	}

	public void setTemplate(MailTemplate template) {
		this.template = template;
	}

	public Map<String, Object> getModel() {
		return model;
	}

	public void setModel(Map<String, Object> model) {
		this.model = model;
	}

	public Map<String, Object> getSubjectModel() {
		return subjectModel;
	}

	public void setSubjectModel(Map<String, Object> subjectModel) {
		this.subjectModel = subjectModel;
	}

	public Map<String, File> getInlineAttachmentMap() {
		return inlineAttachmentMap;
	}

	public void setInlineAttachmentMap(Map<String, File> inlineAttachmentMap) {
		// A null map set here reaches prepare unchanged, and prepare iterates it with no null
		// check.
		this.inlineAttachmentMap = inlineAttachmentMap;
	}

	public Map<String, File> getAttachmentMap() {
		return attachmentMap;
	}

	public void setAttachmentMap(Map<String, File> attachmentMap) {
		this.attachmentMap = attachmentMap;
	}

	public VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}

	public void setVelocityEngine(VelocityEngine velocityEngine) {
		this.velocityEngine = velocityEngine;
	}

}
