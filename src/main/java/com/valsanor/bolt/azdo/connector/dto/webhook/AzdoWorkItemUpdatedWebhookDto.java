/*
 * Adds a changed work item as the resource on top of the common webhook fields, giving the typed
 * payload for work item update events.
 */
package com.valsanor.bolt.azdo.connector.dto.webhook;

import com.valsanor.bolt.azdo.connector.dto.AzdoChangedWorkItemDto;

public class AzdoWorkItemUpdatedWebhookDto extends AzdoBaseWebhookDto {
    private AzdoChangedWorkItemDto resource;

    public AzdoChangedWorkItemDto getResource() {
        return resource;
    }

    public void setResource(AzdoChangedWorkItemDto resource) {
        this.resource = resource;
    }
}
