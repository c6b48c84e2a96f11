/*
 * License record with a name, URL, optional risk profile, a list of references and the name of a
 * violated policy.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

import java.util.ArrayList;
import java.util.List;

public class License extends Model {
    private String name;
    private String url;
    private LicenseProfile licenseProfile;
    /**
     * Created empty and given no setter, so callers fill it through getReferences(), which returns
     * this list itself.
     */
    private List<LicenseReference> references = new ArrayList<>();
    private String violatedPolicyName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public LicenseProfile getLicenseProfile() {
        return licenseProfile;
    }

    public void setLicenseProfile(LicenseProfile licenseProfile) {
        this.licenseProfile = licenseProfile;
    }

    public List<LicenseReference> getReferences() {
        return references;
    }

    public String getViolatedPolicyName() {
        return violatedPolicyName;
    }

    public void setViolatedPolicyName(String violatedPolicyName) {
        this.violatedPolicyName = violatedPolicyName;
    }
}
