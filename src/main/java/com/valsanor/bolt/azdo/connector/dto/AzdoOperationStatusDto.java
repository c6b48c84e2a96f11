/*
 * Has the same three strings as AzdoOperationDto in a separate type; none is checked, and each is
 * null until set, so status may be absent.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoOperationStatusDto {
    private String id;
    private String status;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
