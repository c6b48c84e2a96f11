/*
 * Defines what a mail template exposes, plus shared constants for the template directory, the file
 * encoding and the default sender.
 */
package com.valsanor.common.email;

public interface MailTemplate {
    /* Templates location
     */
    String TEMPLATE_DIR = "mailtemplates/";
    String TEMPLATE_ENCODING = "UTF-8";
    String DEFAULT_SENDER_PERSONAL = "Mend";
    String DEFAULT_SENDER_ADDRESS = "noreply@mailer.example";

    String getName();

    String getLocation();

    String getSubjectTemplate();

}
