/*
 * Mutable record that pairs an owner name with a business unit name, plus a tags string and a line
 * number.
 */
package com.valsanor.bolt.model.settings;

public class BusinessUnitMapping {
    private String ownerName;
    private String businessUnitName;
    /**
     * Tags are held as a single string, not split into parts.
     */
    private String tags;
    private int lineNumber;

    /**
     * Tags are not a constructor argument, so they stay null until setTags is called.
     */
    public BusinessUnitMapping(String ownerName, String businessUnitName, int lineNumber) {
        this.ownerName = ownerName;
        this.businessUnitName = businessUnitName;
        this.lineNumber = lineNumber;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getBusinessUnitName() {
        return businessUnitName;
    }

    public void setBusinessUnitName(String businessUnitName) {
        this.businessUnitName = businessUnitName;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}
