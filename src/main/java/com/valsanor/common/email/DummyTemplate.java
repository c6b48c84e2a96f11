/*
 * Supplies a placeholder mail template with a fixed name and subject. Its body location is built
 * by prefixing the shared TEMPLATE_DIR, which gives mailtemplates/empty.vm.
 */
package com.valsanor.common.email;

public class DummyTemplate implements MailTemplate {

    private static final String NAME = "Dummy";
    private static final String SUBJECT_TEMPLATE = "Welcome to LorleRix";
    private static final String LOCATION = "empty.vm";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getLocation() {
        return TEMPLATE_DIR + LOCATION;
    }

    @Override
    public String getSubjectTemplate() {
        return SUBJECT_TEMPLATE;
    }
}
