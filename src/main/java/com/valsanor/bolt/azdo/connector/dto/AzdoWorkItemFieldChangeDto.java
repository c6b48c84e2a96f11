/*
 * Pairs a field's value before and after one change; either side may be null, so callers check for
 * null and for the runtime type before casting.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * The old and new value of one work item field in an update webhook. The values are text, numbers
 * or identity objects depending on the field, so they are kept as read.
 */
public class AzdoWorkItemFieldChangeDto {
    private Object oldValue;
    private Object newValue;

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
