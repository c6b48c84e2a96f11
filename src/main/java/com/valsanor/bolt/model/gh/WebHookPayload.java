/*
 * Base webhook payload carrying the installation the event belongs to; the String constructor and
 * the setter overload wrap a bare id in a new Installation.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.Model;

public class WebHookPayload extends Model {

    private Installation installation;

    public WebHookPayload() {
    }

    public WebHookPayload(String installId) {
        installation = new Installation(installId);
    }

    /**
     * Returns null when no installation is set, instead of throwing.
     */
    public String getInstallationId() {
        if (installation == null) {
            return null;
        }
        return installation.getId();
    }

    public Installation getInstallation() {
        return installation;
    }

    public void setInstallation(Installation installation) {
        this.installation = installation;
    }

    public void setInstallation(String installationId) {
        this.installation = new Installation(installationId);
    }
}
