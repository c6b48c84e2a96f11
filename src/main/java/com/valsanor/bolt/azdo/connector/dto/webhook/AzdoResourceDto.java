/*
 * Gives the id and base URL of a resource named in a webhook, both kept as the strings received.
 */
package com.valsanor.bolt.azdo.connector.dto.webhook;

public class AzdoResourceDto {
    private String id;
    private String baseUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
