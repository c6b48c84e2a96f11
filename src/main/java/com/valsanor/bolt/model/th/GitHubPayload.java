/*
 * Carries one stored GitHub installation payload as text, together with its creation date and the
 * id of the installation properties it belongs to.
 */
package com.valsanor.bolt.model.th;

import com.valsanor.bolt.model.AbsModel;

import java.util.Date;

public class GitHubPayload extends AbsModel {
    private Date createdDate;
    private String ghAppInstPropertiesId;
    /**
     * Kept as a raw string; nothing here parses or checks its contents.
     */
    private String ghInstallationPayload;


    public String getGhAppInstPropertiesId() {
        return ghAppInstPropertiesId;
    }

    public void setGhAppInstPropertiesId(String ghAppInstPropertiesId) {
        this.ghAppInstPropertiesId = ghAppInstPropertiesId;
    }

    public String getGhInstallationPayload() { return ghInstallationPayload; }

    public void setGhInstallationPayload(String ghInstallationPayload) { this.ghInstallationPayload = ghInstallationPayload; }


    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }


}
