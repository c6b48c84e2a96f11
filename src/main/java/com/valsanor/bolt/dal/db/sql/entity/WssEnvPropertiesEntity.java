/*
 * Maps a row of bolt_wssEnvProperties to a JPA entity with four string columns: an access token,
 * an environment URL, an environment id and a default org token. Installation rows point here
 * through their wsEnvPropertiesId column, but this entity has no relations of its own. equals and
 * hashCode are written out by hand and cover the four columns plus the superclass result.
 */
package com.valsanor.bolt.dal.db.sql.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

@Entity(name = "WssEnvProperties")
@Table(name = "bolt_wssEnvProperties")
public class WssEnvPropertiesEntity extends AbstractEntity {

    private static final long serialVersionUID = 2016696651221396493L;

    @Column(name = "wssAccessToken")
    private String wssAccessToken;

    @Column(name = "environmentUrl")
    private String environmentUrl;

    @Column(name = "environmentId")
    private String environmentId;

    @Column(name = "defaultOrgToken")
    private String defaultOrgToken;

    public WssEnvPropertiesEntity(){

    }

    /**
     * Each field matches when both sides are null or both are equal. The fields are checked in a
     * different order from hashCode, but both methods use the same four, so equal objects still
     * hash alike.
     */
    @Override
    public boolean equals( Object o ) {
        if( this == o )
            return true;
        if( o == null || getClass() != o.getClass() )
            return false;
        if( !super.equals( o ) )
            return false;

        WssEnvPropertiesEntity that = (WssEnvPropertiesEntity) o;

        if( wssAccessToken != null ? !wssAccessToken.equals( that.wssAccessToken ) : that.wssAccessToken != null )
            return false;
        if( environmentUrl != null ? !environmentUrl.equals( that.environmentUrl ) : that.environmentUrl != null )
            return false;
        if( defaultOrgToken != null ? !defaultOrgToken.equals( that.defaultOrgToken ) :
                that.defaultOrgToken != null )
            return false;
        return environmentId != null ? environmentId.equals( that.environmentId ) : that.environmentId == null;
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash and the four columns with multiplier 31, using 0 for nulls.
        // Take a superclass hash of 0 with only environmentId set, to a string whose hash is 5.
        // The steps give 0, then 0, then 31*0+5 = 5, then 31*5+0 = 155.
        int result = super.hashCode();
        result = 31 * result + (wssAccessToken != null ? wssAccessToken.hashCode() : 0);
        result = 31 * result + (environmentUrl != null ? environmentUrl.hashCode() : 0);
        result = 31 * result + (environmentId != null ? environmentId.hashCode() : 0);
        result = 31 * result + (defaultOrgToken != null ? defaultOrgToken.hashCode() : 0);
        return result;
    }

    public String getWssAccessToken() {
        return wssAccessToken;
    }

    public void setWssAccessToken( String wssAccessToken ) {
        this.wssAccessToken = wssAccessToken;
    }

    public String getEnvironmentUrl() {
        return environmentUrl;
    }

    public void setEnvironmentUrl( String environmentUrl ) {
        this.environmentUrl = environmentUrl;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId( String environmentId ) {
        this.environmentId = environmentId;
    }

    public String getDefaultOrgToken() {
        return defaultOrgToken;
    }

    public void setDefaultOrgToken( String defaultOrgToken ) {
        this.defaultOrgToken = defaultOrgToken;
    }
}
