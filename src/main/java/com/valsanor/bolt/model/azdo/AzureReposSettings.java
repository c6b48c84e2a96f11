/*
 * Holds a work item type and a map of custom field names to values, both unset by default.
 */
package com.valsanor.bolt.model.azdo;

import java.util.Map;

public class AzureReposSettings {
    private String workItemType;
    private Map<String,String> customFields;


    /**
     * The accessors are spelled "WorkItemTyps" and "CustomField" while the fields are workItemType
     * and customFields; they read and write those fields directly.
     */
    public String getWorkItemTyps() {
        return workItemType;
    }

    public void setWorkItemTyps(String workItemTyps) {
        this.workItemType = workItemTyps;
    }

    public Map<String, String> getCustomField() {
        return customFields;
    }

    /**
     *
     * @param customField {"fieldName": "fieldValue", "fieldsName2": "fieldValue2"}
     */
    public void setCustomField(Map<String, String> customField) {
        this.customFields = customField;
    }
}
