/*
 * Renders the license check body for a commit that was not scanned, pointing at a previous check
 * run and copying its outcome; the model must hold that previous run. The details URL comes from
 * the previous run's extra output data when present, else from the run's own details URL. That URL
 * is written both as a visible review link and as the trailing reference.
 */
package com.valsanor.bolt.gls.service.body.checks.markdown.license;

import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;

public class PrevLicenseCheckRunStatusMarkdown extends LicenseCheckRunMarkdown {

    public PrevLicenseCheckRunStatusMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        LicenseCheckRunPublishModel templateParams = (LicenseCheckRunPublishModel) checkRunPublishModel;
        // The stored value wins over the previous run's details URL. Any non-null object found
        // there is turned into text with toString.
        Object previousExtraDataDetailsUrl = templateParams.getPreviousCheckRun().getOutputExtraData().get("failedDetailsUrlForNeutralCheckRun");
        String detailsUrl;
        if (previousExtraDataDetailsUrl != null) {
            detailsUrl = previousExtraDataDetailsUrl.toString();
        } else {
            detailsUrl = templateParams.getPreviousCheckRun().getDetailsUrl();
        }

        // The trailing markdown link reference is not rendered and keeps the details url for later runs
       return "\u274c This commit did not trigger a Acme scan. " +
                "The conclusion status of this License Check is 'Failure' " +
                " because another commit in this branch may introduce new vulnerabilities." +
                " [Review](" + detailsUrl + ") the Acme License check associated with that commit.<br>" +
                createScanTokenRow() +
                "\n\n[failedDetailsUrl]: <>" + " ("  +  detailsUrl + ")";
    }

    @Override
    public String getStatus() {
        LicenseCheckRunPublishModel templateParams = (LicenseCheckRunPublishModel) checkRunPublishModel;

        // Only a previous SUCCESS conclusion yields success; a missing conclusion or any other
        // value yields failed.
        if(templateParams.getPreviousCheckRun().getConclusion() != null) {
            if(templateParams.getPreviousCheckRun().getConclusion() == CheckRunConclusionType.SUCCESS) {
                return "success";
            }
            return "failed";
        }
        return "failed";
    }
}
