/*
 * Supplies the mail system with a fixed name, subject and template path for the installations
 * report email. Each getter returns a constant.
 */
package com.valsanor.bolt.module.InstallationsReport;

import com.valsanor.common.email.MailTemplate;

/**
 * Mail template of the daily GitHub installations report. The report itself travels as a CSV
 * attachment.
 */
public class Bolt4GhSFDCTemplate implements MailTemplate {

    private static final String NAME = "Bolt4GhSFDCTemplate";
    private static final String SUBJECT_TEMPLATE = "Bolt for GitHub installations report";
    private static final String LOCATION = "bolt4GhSFDC.vm";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getLocation() {
        // Joins TEMPLATE_DIR, taken from MailTemplate, with the file name, so the template must
        // sit in that shared template directory.
        return TEMPLATE_DIR + LOCATION;
    }

    @Override
    public String getSubjectTemplate() {
        return SUBJECT_TEMPLATE;
    }
}
