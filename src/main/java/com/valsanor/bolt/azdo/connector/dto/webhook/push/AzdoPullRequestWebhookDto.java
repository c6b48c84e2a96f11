/*
 * Adds a pull request resource on top of the common webhook fields, giving one typed payload class
 * for pull request events.
 */
package com.valsanor.bolt.azdo.connector.dto.webhook.push;

import com.valsanor.bolt.azdo.connector.dto.webhook.AzdoBaseWebhookDto;

public class AzdoPullRequestWebhookDto extends AzdoBaseWebhookDto {
    private AzdoPullRequestResourceDto resource;

    public AzdoPullRequestResourceDto getResource() {
        return resource;
    }

    public void setResource(AzdoPullRequestResourceDto resource) {
        this.resource = resource;
    }
}
