/*
 * Mutable bean holding one organization's name, token, creation time, four counts and extra data,
 * read and written only through plain getters and setters that store and return each value as
 * given, with no validation or defaulting.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

/**
 * Plain holder of organization metadata. The counts are boxed Longs, so a missing value stays null
 * rather than 0, and callers that unbox them must check first. creationTime is kept as a String,
 * unparsed.
 */
public class OrganizationDetails extends Model {

    private String orgName;
    /**
     * Set separately from orgName and not tied to it, so either may be null while the other is
     * set.
     */
    private String orgToken;
    private String creationTime;
    /**
     * The four counts below are independent of one another; nothing here keeps them consistent or
     * non-negative, so a negative count passes through unchanged.
     */
    private Long numberOfProducts;
    private Long numberOfProjects;
    private Long numberOfGroups;
    private Long numberOfUsers;
    /**
     * Opaque String with no format checked here; null or empty is stored as is.
     */
    private String extraData;

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public void setOrgToken(String orgToken) {
        this.orgToken = orgToken;
    }

    public String getCreationTime() {
        return creationTime;
    }

    /**
     * Any string is accepted here, malformed or empty included.
     */
    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public Long getNumberOfProducts() {
        return numberOfProducts;
    }

    public void setNumberOfProducts(Long numberOfProducts) {
        this.numberOfProducts = numberOfProducts;
    }

    public Long getNumberOfProjects() {
        return numberOfProjects;
    }

    public void setNumberOfProjects(Long numberOfProjects) {
        this.numberOfProjects = numberOfProjects;
    }

    public Long getNumberOfGroups() {
        return numberOfGroups;
    }

    public void setNumberOfGroups(Long numberOfGroups) {
        this.numberOfGroups = numberOfGroups;
    }

    public Long getNumberOfUsers() {
        return numberOfUsers;
    }

    public void setNumberOfUsers(Long numberOfUsers) {
        this.numberOfUsers = numberOfUsers;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
