/*
 * Base record for a rule attached to a GitHub App installation: a type tag, the installation
 * properties id, the installation id and a last-update time. Subclasses set the type in their
 * constructor and extend equals and hashCode by calling these versions first, so the shared fields
 * take part in their comparisons.
 */
package com.valsanor.bolt.model.th.rules;

import com.valsanor.bolt.model.AbsModel;

import java.util.Date;

public class RuleContext extends AbsModel {
    /**
     * Left null unless a subclass constructor or setType fills it, so a plain RuleContext has no
     * type until one is set.
     */
    protected RuleContextType type;

    protected String ghAppInstPropertiesId;
    protected String ghInstallationId;
    protected Date lastUpdate;


    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || this.getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        RuleContext that = (RuleContext)o;

        // Enum constants are singletons, so a reference comparison is enough, and it also treats
        // two null types as equal.
        if (this.type != that.type)
            return false;
        if (this.ghAppInstPropertiesId != null ? !this.ghAppInstPropertiesId.equals(that.ghAppInstPropertiesId) : that.ghAppInstPropertiesId != null)
            return false;
        if (this.ghInstallationId != null ? !this.ghInstallationId.equals(that.ghInstallationId) : that.ghInstallationId != null)
            return false;
        return this.lastUpdate != null ? this.lastUpdate.equals(that.lastUpdate) : that.lastUpdate == null;
    }


    /**
     * Combines the same four fields as equals, using 31 as the multiplier and 0 for a null field.
     */
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
        result = 31 * result + (this.ghAppInstPropertiesId != null ? this.ghAppInstPropertiesId.hashCode() : 0);
        result = 31 * result + (this.ghInstallationId != null ? this.ghInstallationId.hashCode() : 0);
        result = 31 * result + (this.lastUpdate != null ? this.lastUpdate.hashCode() : 0);
        return result;
    }

    public String getGhAppInstPropertiesId() {
        return ghAppInstPropertiesId;
    }

    public void setGhAppInstPropertiesId(String ghAppInstPropertiesId) {
        this.ghAppInstPropertiesId = ghAppInstPropertiesId;
    }

    public String getGhInstallationId() {
        return ghInstallationId;
    }

    public void setGhInstallationId(String ghInstallationId) {
        this.ghInstallationId = ghInstallationId;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public RuleContextType getType() {
        return type;
    }

    public void setType(RuleContextType type) {
        this.type = type;
    }
}
