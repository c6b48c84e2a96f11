/*
 * Plain holder for one license's name, its URL, a reference file and the name of the violated
 * policy. All four are set together, and each can be replaced later.
 */
package com.valsanor.bolt.model.scan.results.issues.license.violations;

public class LicenseDetails {

    private String name;
    private String url;
    private String referenceFile;
    private String violatedPolicyName;

    /**
     * All four parameters are strings, so the compiler will not catch swapped arguments. Pass them
     * in the order name, url, referenceFile, violatedPolicyName.
     */
    public LicenseDetails(String name, String url, String referenceFile, String violatedPolicyName) {
        this.name = name;
        this.url = url;
        this.referenceFile = referenceFile;
        this.violatedPolicyName = violatedPolicyName;
    }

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

    public String getReferenceFile() {
        return referenceFile;
    }

    public void setReferenceFile(String referenceFile) {
        this.referenceFile = referenceFile;
    }

    public String getViolatedPolicyName() {
        return violatedPolicyName;
    }

    public void setViolatedPolicyName(String violatedPolicyName) {
        this.violatedPolicyName = violatedPolicyName;
    }
}
