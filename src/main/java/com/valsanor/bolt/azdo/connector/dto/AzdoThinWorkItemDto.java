/*
 * Carries only a work item's id and URL, with no field values; the id is an Integer, so it reads
 * null when unset.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * A work item reference as a WIQL query returns it.
 */
public class AzdoThinWorkItemDto {
    private Integer id;
    private String url;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
