/*
 * Holds one changed work item as a map of per-field change records plus a revision DTO, both null
 * until set.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.Map;

/**
 * Changed work item.
 */
public class AzdoChangedWorkItemDto {

    /**
     * Each entry pairs a field key with its change record; keys are used as given and not checked
     * here.
     */
    private Map<String, AzdoWorkItemFieldChangeDto> fields;
    private AzdoRevisionWorkItemDto revision;

    public Map<String, AzdoWorkItemFieldChangeDto> getFields() {
        return fields;
    }

    public void setFields(Map<String, AzdoWorkItemFieldChangeDto> fields) {
        this.fields = fields;
    }

    public AzdoRevisionWorkItemDto getRevision() {
        return revision;
    }

    public void setRevision(AzdoRevisionWorkItemDto revision) {
        this.revision = revision;
    }
}
