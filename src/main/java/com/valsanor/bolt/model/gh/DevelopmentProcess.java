/*
 * Describes a work-item process by a named template, a type id and an optional parent type id. The
 * issue type and the open and close state strings are derived from the name, so name must be set
 * before any of those three getters is called.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

public class DevelopmentProcess  extends Model{
    private DevelopmentProcessName name;
    private String typeId;
    private String parentTypeId;

    public DevelopmentProcess(DevelopmentProcessName name, String typeId, String parentTypeId) {
        this.name = name;
        this.typeId = typeId;
        this.parentTypeId = parentTypeId;
    }

    /**
     * Delegates to the three-argument constructor with a null parent type id.
     */
    public DevelopmentProcess(DevelopmentProcessName name, String typeId) {
        this(name, typeId, null);
    }

    /**
     * Leaves name null; calling getIssueType, getOpenState or getCloseState on such an instance
     * throws NullPointerException until setName is called.
     */
    public DevelopmentProcess() {}

    public DevelopmentProcessName getName() {
        return name;
    }

    public void setName(DevelopmentProcessName name) {
        this.name = name;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getParentTypeId() {
        return parentTypeId;
    }

    public void setParentTypeId(String parentTypeId) {
        this.parentTypeId = parentTypeId;
    }

    /**
     * Only SCRUM gives "Impediment"; BASIC, AGILE and CMMI all give "Issue".
     */
    public String getIssueType() {
        if(name.equals(DevelopmentProcessName.SCRUM)) {
            return "Impediment";
        }
        return "Issue";
    }

    /**
     * BASIC gives "To Do", AGILE and CMMI give "Active", SCRUM gives "Open"; the final "Active"
     * covers any other name.
     */
    public String getOpenState() {
        if(name.equals(DevelopmentProcessName.BASIC)) {
            return "To Do";
        } else if(name.equals(DevelopmentProcessName.AGILE)
                ||name.equals(DevelopmentProcessName.CMMI)) {
            return "Active";
        } else if(name.equals(DevelopmentProcessName.SCRUM)) {
            return "Open";
        }
        return "Active";
    }

    /**
     * BASIC gives "Done"; every other name gives "Closed".
     */
    public String getCloseState() {
        if(name.equals(DevelopmentProcessName.BASIC)) {
            return "Done";
        }
        return "Closed";
    }
}
