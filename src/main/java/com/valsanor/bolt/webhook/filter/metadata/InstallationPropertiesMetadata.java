/*
 * Holds an installation's registration status; InstallationPropertiesRule lets a push through only
 * when this status is SUCCESS and otherwise logs the installation id.
 */
package com.valsanor.bolt.webhook.filter.metadata;

import com.valsanor.bolt.model.th.RegistrationStatus;

public class InstallationPropertiesMetadata extends Metadata {

    private RegistrationStatus registrationStatus;

    @Override
    public String toString() {
        return "InstallationPropertiesMetadata{" +
                "registrationStatus=" + registrationStatus +
                '}';
    }

    public RegistrationStatus getRegistrationStatus() {
        return registrationStatus;
    }

    public void setRegistrationStatus(RegistrationStatus registrationStatus) {
        this.registrationStatus = registrationStatus;
    }
}
