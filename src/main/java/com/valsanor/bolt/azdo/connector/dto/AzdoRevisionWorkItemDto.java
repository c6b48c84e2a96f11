/*
 * Holds one revision of a work item: its id, revision number, URL and field values keyed by field
 * name.
 */
package com.valsanor.bolt.azdo.connector.dto;

import java.util.Map;

/**
 * The work item revision a work item webhook carries. Its field keys keep their "System." prefix.
 */
public class AzdoRevisionWorkItemDto {
    private Integer id;
    private Integer rev;
    /**
     * Values stay Object because a field may hold text, a number or a nested object; callers cast
     * per key, and a missing key gives null.
     */
    private Map<String, Object> fields;
    private String url;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getRev() {
        return rev;
    }

    public void setRev(Integer rev) {
        this.rev = rev;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
