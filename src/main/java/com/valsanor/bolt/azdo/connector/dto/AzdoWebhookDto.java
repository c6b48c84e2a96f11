/*
 * Adds the subscription id to the inherited creation fields; the id stays null until set from a
 * response.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * A service hook subscription as the API returns it: the fields it was created with plus its id.
 */
public class AzdoWebhookDto extends AzdoCreateOrUpdateWebhookDto {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
