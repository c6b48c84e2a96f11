/*
 * Builds the body for creating or updating a webhook subscription: an event type, a publisher side
 * scoped to one project, and a consumer side with a callback URL and optional password. The
 * no-argument constructor fills fixed defaults for description, publisher, consumer, action and
 * status. The two other constructors call it first, then set the event type from AzdoWebhookType
 * and build both input DTOs. Every field stays writable, so defaults can be replaced after
 * construction.
 */
package com.valsanor.bolt.azdo.connector.dto;

import com.valsanor.bolt.azdo.connector.impl.AzdoWebhookType;

/**
 * A webhook consists of a publisher and a consumer; which event in the publisher (identified by eventType) triggers the webhook,
 * and what are the details of how the external consumer that will be informed about the event occurrence.
 */
public class AzdoCreateOrUpdateWebhookDto {

    private String eventType;
    private String eventDescription;
    /**
     * Null by default; no constructor sets it.
     */
    private String actionDescription;
    /**
     * Null by default; no constructor sets it, so it stays unset unless a caller supplies it.
     */
    private String resourceVersion;
    private String publisherId;
    private AzdoPublisherInputsDto publisherInputs;
    private String consumerId;
    private String consumerActionId;
    private AzdoConsumerInputsDto consumerInputs;
    private String status;

    /**
     * Sets the defaults every webhook starts with; eventType, inputs, actionDescription and
     * resourceVersion stay null here and must be filled by the other constructors or setters.
     */
    public AzdoCreateOrUpdateWebhookDto() {
        // default values for the webhook
        eventDescription = "Any branch on any repository.";
        publisherId = "tfs";
        consumerId = "webHooks";
        consumerActionId = "httpRequest";
        status = "enabled";
    }

    /**
     * Calls this() first so the defaults are in place, then stores eventType.getValue(), so a null
     * eventType throws a NullPointerException. projectId goes into a fresh publisher inputs DTO
     * and callbackUrl into consumer inputs with no password.
     */
    public AzdoCreateOrUpdateWebhookDto(AzdoWebhookType eventType, String callbackUrl, String projectId) {
        this();
        this.eventType = eventType.getValue();
        this.consumerInputs = new AzdoConsumerInputsDto(callbackUrl);
        this.publisherInputs = new AzdoPublisherInputsDto();
        this.publisherInputs.setProjectId(projectId);
    }

    /**
     * Same steps as the three-argument constructor, except the consumer inputs also carry
     * basicAuthPassword, which may still be null if the caller passes null.
     */
    public AzdoCreateOrUpdateWebhookDto(AzdoWebhookType eventType, String callbackUrl, String projectId, String basicAuthPassword) {
        this();
        this.eventType = eventType.getValue();
        this.consumerInputs = new AzdoConsumerInputsDto(callbackUrl, basicAuthPassword);
        this.publisherInputs = new AzdoPublisherInputsDto();
        this.publisherInputs.setProjectId(projectId);
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public String getActionDescription() {
        return actionDescription;
    }

    public void setActionDescription(String actionDescription) {
        this.actionDescription = actionDescription;
    }

    public String getResourceVersion() {
        return resourceVersion;
    }

    public void setResourceVersion(String resourceVersion) {
        this.resourceVersion = resourceVersion;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public AzdoPublisherInputsDto getPublisherInputs() {
        return publisherInputs;
    }

    public void setPublisherInputs(AzdoPublisherInputsDto publisherInputs) {
        this.publisherInputs = publisherInputs;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getConsumerActionId() {
        return consumerActionId;
    }

    public void setConsumerActionId(String consumerActionId) {
        this.consumerActionId = consumerActionId;
    }

    public AzdoConsumerInputsDto getConsumerInputs() {
        return consumerInputs;
    }

    public void setConsumerInputs(AzdoConsumerInputsDto consumerInputs) {
        this.consumerInputs = consumerInputs;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
