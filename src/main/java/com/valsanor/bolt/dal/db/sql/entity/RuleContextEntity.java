/*
 * Maps a row of bolt_ruleContext to a JPA entity that keeps rule data as long text, along with a
 * type, an installation id string and a last-update time. It also links to a
 * GitHubAppInstallationPropertiesEntity. The lazily fetched relation writes ghAppInstPropertiesId,
 * and a read-only Integer mirrors that column. The id setter fills the relation with a placeholder
 * that carries only the id. equals and hashCode are not overridden here, so they come from
 * AbstractEntity.
 */
package com.valsanor.bolt.dal.db.sql.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;

@Entity(name = "RuleContext")
@Table(name = "bolt_ruleContext")
public class RuleContextEntity extends AbstractEntity {

    private static final long serialVersionUID = 5852960349019723538L;

    @ManyToOne(targetEntity = GitHubAppInstallationPropertiesEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "ghAppInstPropertiesId")
    private GitHubAppInstallationPropertiesEntity ghAppInstProperties;

    @Column(name = "ghAppInstPropertiesId", insertable = false, updatable = false)
    private Integer ghAppInstPropertiesId;

    /**
     * This field is protected rather than private, so subclasses and classes in this package can
     * read it directly.
     */
    @Column(name = "type")
    protected String type;

    /**
     * Stored in its own column, separate from the relation. Nothing here keeps it matching the
     * linked installation's ghInstallationId.
     */
    @Column(name = "ghInstallationId")
    protected String ghInstallationId;

    @Lob
    @Column(name = "ruleData", columnDefinition = "LONGTEXT")
    private String ruleData;

    @Column(name = "lastUpdate")
    private Date lastUpdate;

    public RuleContextEntity() {
    }

    public GitHubAppInstallationPropertiesEntity getGhAppInstProperties() {
        return ghAppInstProperties;
    }

    public void setGhAppInstProperties(GitHubAppInstallationPropertiesEntity ghAppInstProperties) {
        this.ghAppInstProperties = ghAppInstProperties;
    }

    public Integer getGhAppInstPropertiesId() {
        return ghAppInstPropertiesId;
    }

    /**
     * Builds a placeholder installation entity with only the id set, so the join column takes its
     * value from this id. Passing null still creates a placeholder; it does not clear the
     * relation.
     */
    public void setGhAppInstPropertiesId(Integer ghAppInstPropertiesId) {
        this.ghAppInstProperties = new GitHubAppInstallationPropertiesEntity();
        this.ghAppInstProperties.setId(ghAppInstPropertiesId);
        this.ghAppInstPropertiesId = ghAppInstPropertiesId;
    }

    public String getGhInstallationId() {
        return ghInstallationId;
    }

    public void setGhInstallationId(String ghInstallationId) {
        this.ghInstallationId = ghInstallationId;
    }

    public String getRuleData() {
        return ruleData;
    }

    public void setRuleData(String ruleData) {
        this.ruleData = ruleData;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
