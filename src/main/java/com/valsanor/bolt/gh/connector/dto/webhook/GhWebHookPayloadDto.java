/*
 * Base class for the webhook payloads, holding the installation that each subclass inherits
 * through getInstallation and setInstallation; it stays null until set.
 */
package com.valsanor.bolt.gh.connector.dto.webhook;

import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;

public class GhWebHookPayloadDto {

    private GhInstallationDto installation;
    public GhWebHookPayloadDto() {

    }

    public GhInstallationDto getInstallation() {
        return installation;
    }

    public void setInstallation(GhInstallationDto installation) {
        this.installation = installation;
    }
}
