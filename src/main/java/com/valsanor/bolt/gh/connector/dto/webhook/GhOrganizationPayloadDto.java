/*
 * Carries an organization webhook payload as a mutable bean: an action string plus organization
 * and sender accounts, each read and written through a plain getter and setter with no validation,
 * so unset fields stay null.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;

/**
 * Dto representation of organization event payload as described at
 * https://docs.github.com/en/developers/webhooks-and-events/webhook-events-and-payloads#organization
 */
public class GhOrganizationPayloadDto extends GhWebHookPayloadDto {
    /**
     * Kept verbatim as set and never checked against a list of known actions.
     */
    private String action;
    private GhAccountDto organization;
    private GhAccountDto sender;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public GhAccountDto getOrganization() {
        return organization;
    }

    public void setOrganization(GhAccountDto organization) {
        this.organization = organization;
    }

    public GhAccountDto getSender() {
        return sender;
    }

    public void setSender(GhAccountDto sender) {
        this.sender = sender;
    }
}
