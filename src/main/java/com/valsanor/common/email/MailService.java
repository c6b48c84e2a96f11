/*
 * Declares a single operation that sends a templated email. The MailTemplate gives the body
 * location and the subject pattern, the parameter maps fill the body and the subject, and the
 * files are attached or embedded inline. A Locale and a LogContext are passed through, and any
 * failure surfaces as MailServiceException.
 */
package com.valsanor.common.email;

import com.valsanor.common.logger.LogContext;

import java.io.File;
import java.util.Map;

public interface MailService {

    /**
     * Mail transfer service.
     *
     * @param subjectParams      List of parmeters to put in subject of the template if exist.
     * @param template           Template Of the email.
     * @param addresses          Destination address of the mail.
     * @param templateParams     List of parameters to put in the subject of the email in the template place.
     * @param attachedFilesList  List of the files full path to attach to the mail.
     * @param inlineImageList    List of the files full path to attach to the mail.
     * @throws MailServiceException problem in sending the mail.
     */
    void sendMail(LogContext log, String subjectParams, MailTemplate template, MailAddresses addresses, Map<String, Object> templateParams, Map<String, Object> subjectParamsMap, Map<String, File> attachedFilesList, Map<String, File> inlineImageList, Locale locale) throws MailServiceException;

}
