/*
 * Wraps one template type id string, which the only constructor requires and the setter can
 * replace afterwards.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoProcessTemplateDto {
    private String templateTypeId;

    public AzdoProcessTemplateDto(String templateTypeId) {
        this.templateTypeId = templateTypeId;
    }

    public String getTemplateTypeId() {
        return templateTypeId;
    }

    public void setTemplateTypeId(String templateTypeId) {
        this.templateTypeId = templateTypeId;
    }
}
