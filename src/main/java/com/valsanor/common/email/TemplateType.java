/*
 * Maps each template type to one shared MailTemplate instance, which a static block builds once
 * when the enum loads.
 */
package com.valsanor.common.email;

import java.util.HashMap;
import java.util.Map;

public enum TemplateType {
    DUMMY_TEMPLATE_TYPE;
    private static Map<TemplateType, MailTemplate> templatesMap = new HashMap<>();

    static {
        templatesMap.put(DUMMY_TEMPLATE_TYPE, new DummyTemplate());
    }

    /**
     * Returns null for a type that has no registered template.
     */
    public static MailTemplate getMailTemplate(TemplateType type) {
        return templatesMap.get(type);
    }
}
