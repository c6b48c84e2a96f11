package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

public class LicenseProfile extends Model {
    /**
     * Scores are held as strings, not numbers, so nothing here enforces a range or numeric format.
     */
    private String copyrightRiskScore;
    private String patentRiskScore;
    private String linking;
    private String royaltyFree;
    /**
     * The only non-string attribute; it reads false until setCopyleft(true) is called.
     */
    private boolean copyleft;

    public String getCopyrightRiskScore() {
        return copyrightRiskScore;
    }

    public void setCopyrightRiskScore(String copyrightRiskScore) {
        this.copyrightRiskScore = copyrightRiskScore;
    }

    public String getPatentRiskScore() {
        return patentRiskScore;
    }

    public void setPatentRiskScore(String patentRiskScore) {
        this.patentRiskScore = patentRiskScore;
    }

    public String getLinking() {
        return linking;
    }

    public void setLinking(String linking) {
        this.linking = linking;
    }

    public String getRoyaltyFree() {
        return royaltyFree;
    }

    public void setRoyaltyFree(String royaltyFree) {
        this.royaltyFree = royaltyFree;
    }

    public boolean isCopyleft() {
        return copyleft;
    }

    public void setCopyleft(boolean copyleft) {
        this.copyleft = copyleft;
    }
}
