/*
 * Holds the callback URL and optional basic-auth password for a webhook consumer;
 * AzdoCreateOrUpdateWebhookDto builds it from its constructor arguments.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoConsumerInputsDto {

    private String url;
    private String basicAuthPassword;

    public AzdoConsumerInputsDto() {
    }

    /**
     * Leaves basicAuthPassword null, so no password is sent unless set later.
     */
    public AzdoConsumerInputsDto(String url) {
        this.url = url;
    }

    /**
     * Sets both values at once; AzdoCreateOrUpdateWebhookDto's four-argument constructor uses this
     * one.
     */
    public AzdoConsumerInputsDto(String url, String basicAuthPassword) {
        this.url = url;
        this.basicAuthPassword = basicAuthPassword;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public void setBasicAuthPassword(String basicAuthPassword) {
        this.basicAuthPassword = basicAuthPassword;
    }
}
