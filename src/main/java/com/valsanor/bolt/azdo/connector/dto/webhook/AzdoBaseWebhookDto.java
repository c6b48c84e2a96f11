/*
 * Holds the fields every webhook payload shares, the event type string and its resource
 * containers; the typed payload classes extend it and add their own resource field.
 */
package com.valsanor.bolt.azdo.connector.dto.webhook;

public class AzdoBaseWebhookDto {
    private String eventType;

    private AzdoResourceContainerDto resourceContainers;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
    public AzdoResourceContainerDto getResourceContainers() {
        return resourceContainers;
    }

    public void setResourceContainers(AzdoResourceContainerDto resourceContainers) {
        this.resourceContainers = resourceContainers;
    }
}
