/*
 * Payload for a change to an organization's custom property definition.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomPropertiesPayload extends AccountBasedPayload {

    private String action;
    private Account sender;
    private Organization organization;
    private CustomPropertyDefinition definition;

    /**
     * Custom properties are defined on the organization, so it is the owner.
     */
    @Override
    public ScmOwnerIdentifiers getScmOwnerIdentifiers() {
        // organization must be set before this is called, or getName throws NullPointerException.
        return new ScmOwnerIdentifiers(getInstallationId(), organization.getName());
    }
}
