/*
 * Adds a push resource on top of the common webhook fields, giving the typed payload for push
 * events, whose details sit in AzdoPushResourceDto.
 */
package com.valsanor.bolt.azdo.connector.dto.webhook.push;

import com.valsanor.bolt.azdo.connector.dto.webhook.AzdoBaseWebhookDto;

public class AzdoPushWebhookDto extends AzdoBaseWebhookDto {
    private AzdoPushResourceDto resource;

    public AzdoPushResourceDto getResource() {
        return resource;
    }

    public void setResource(AzdoPushResourceDto resource) {
        this.resource = resource;
    }
}
