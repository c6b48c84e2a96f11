/*
 * Maps a row of bolt_gitHubPayload to a JPA entity that stores one installation payload as long
 * text and links to its GitHubAppInstallationPropertiesEntity. As in that entity, the lazily
 * fetched relation writes the ghAppInstPropertiesId column and a read-only Integer mirrors it.
 * setGhAppInstPropertiesId fills the relation with a placeholder that carries only the id. equals
 * and hashCode are written out by hand over the relation, its id and the payload.
 */
package com.valsanor.bolt.dal.db.sql.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity(name = "GitHubPayload")
@Table(name = "bolt_gitHubPayload")
public class GitHubPayloadEntity extends AbstractEntity {

    private static final long serialVersionUID = 7964831889360652231L;

    @ManyToOne(targetEntity = GitHubAppInstallationPropertiesEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "ghAppInstPropertiesId")
    private GitHubAppInstallationPropertiesEntity ghAppInstProperties;

    /**
     * This is a read-only view of the join column; only the relation above writes it.
     */
    @Column(name = "ghAppInstPropertiesId", insertable = false, updatable = false)
    private Integer ghAppInstPropertiesId;

    /**
     * The LONGTEXT column definition takes effect only when the schema is generated from these
     * mappings.
     */
    @Lob
    @Column(name = "ghInstallationPayload", columnDefinition = "LONGTEXT")
    private String ghInstallationPayload;

    public GitHubPayloadEntity() {
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o )
            return true;
        if( o == null || getClass() != o.getClass() )
            return false;
        if( !super.equals( o ) )
            return false;

        GitHubPayloadEntity that = (GitHubPayloadEntity) o;

        // Null-safe comparison: a null field matches only another null. Comparing the relations
        // calls the installation entity's equals, which in turn compares its own fields and its
        // related key and environment.
        if( ghAppInstProperties != null ? !ghAppInstProperties.equals( that.ghAppInstProperties ) :
                that.ghAppInstProperties != null )
            return false;
        if( ghAppInstPropertiesId != null ? !ghAppInstPropertiesId.equals( that.ghAppInstPropertiesId ) :
                that.ghAppInstPropertiesId != null )
            return false;
        return ghInstallationPayload != null ? ghInstallationPayload.equals( that.ghInstallationPayload ) :
                that.ghInstallationPayload == null;
    }

    @Override
    public int hashCode() {
        // Uses the usual fold with multiplier 31, starting from the superclass hash and using 0
        // for null fields. For example, a superclass hash of 1 with all three fields null gives
        // 31*(31*(31*1+0)+0)+0 = 29791. Products wrap silently on int overflow.
        int result = super.hashCode();
        result = 31 * result + (ghAppInstProperties != null ? ghAppInstProperties.hashCode() : 0);
        result = 31 * result + (ghAppInstPropertiesId != null ? ghAppInstPropertiesId.hashCode() : 0);
        result = 31 * result + (ghInstallationPayload != null ? ghInstallationPayload.hashCode() : 0);
        return result;
    }

    public GitHubAppInstallationPropertiesEntity getGhAppInstProperties() {
        return ghAppInstProperties;
    }

    public void setGhAppInstProperties( GitHubAppInstallationPropertiesEntity ghAppInstProperties ) {
        this.ghAppInstProperties = ghAppInstProperties;
    }

    public Integer getGhAppInstPropertiesId() {
        return ghAppInstPropertiesId;
    }

    /**
     * Replaces the relation with a new placeholder carrying only this id, so the join column takes
     * its value from it. setGhAppInstProperties, by contrast, leaves this Integer unchanged.
     */
    public void setGhAppInstPropertiesId( Integer ghAppInstPropertiesId ) {
        this.ghAppInstProperties = new GitHubAppInstallationPropertiesEntity();
        this.ghAppInstProperties.setId(ghAppInstPropertiesId);
        this.ghAppInstPropertiesId = ghAppInstPropertiesId;
    }

    public String getGhInstallationPayload() {
        return ghInstallationPayload;
    }

    public void setGhInstallationPayload( String ghInstallationPayload ) {
        this.ghInstallationPayload = ghInstallationPayload;
    }
}
