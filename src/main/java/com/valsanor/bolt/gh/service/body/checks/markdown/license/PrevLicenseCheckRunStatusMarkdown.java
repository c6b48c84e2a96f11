/*
 * Produces the summary for a commit that did not trigger a scan by restating the previous license
 * check run on the branch. createMarkdown picks a link to that run's details and writes success or
 * failure text from its conclusion. getConclusion copies the same previous conclusion, so the new
 * run mirrors the earlier one.
 */
package com.valsanor.bolt.gh.service.body.checks.markdown.license;

import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;

public class PrevLicenseCheckRunStatusMarkdown extends LicenseCheckRunMarkdown {

    public PrevLicenseCheckRunStatusMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
        super(checkRunPublishModel);
    }

    @Override
    public String createMarkdown() {
        LicenseCheckRunPublishModel templateParams = (LicenseCheckRunPublishModel) checkRunPublishModel;
        // When the previous run's output extra data holds this key, its string form becomes the
        // link. Otherwise the previous run's own details URL is used.
        Object previousExtraDataDetailsUrl = templateParams.getPreviousCheckRun().getOutputExtraData().get("failedDetailsUrlForNeutralCheckRun");
        String detailsUrl = previousExtraDataDetailsUrl != null ? previousExtraDataDetailsUrl.toString() : templateParams.getPreviousCheckRun().getDetailsUrl();

        // Only a SUCCESS conclusion gets the success text; any other value, including null, gets
        // the failure text.
        if (templateParams.getPreviousCheckRun().getConclusion() == CheckRunConclusionType.SUCCESS) {
            return "✅ This commit did not trigger a Mend scan. " +
                    "The conclusion status of this License Check is 'Successful' because there was no commit in this branch that introduced " +
                    "new vulnerabilities with a score higher than the configured threshold. " +
                    "[Review](" + detailsUrl + ") the Mend License check associated with that commit." +
                    "<br>" + createScanTokenRow();
        } else {
            // The failure text ends with a reference-style link definition whose target is "<>".
            // Markdown renders it invisibly, yet the body still carries detailsUrl in text form.
            return "❌ This commit did not trigger a Mend scan. " +
                    "The conclusion status of this License Check is 'Failure' because another commit in this branch may introduce " +
                    "new vulnerabilities. " +
                    "[Review](" + detailsUrl + ") the Mend License check associated with that commit." +
                    "<br>" + createScanTokenRow() +
                    "\n\n[failedDetailsUrl]: <> (" + detailsUrl + ")";
        }
    }

    @Override
    public String getConclusion() {
        LicenseCheckRunPublishModel templateParams = (LicenseCheckRunPublishModel) checkRunPublishModel;
        // Copies the previous conclusion in lower case, e.g. SUCCESS becomes "success". A missing
        // conclusion yields "failure".
        if (templateParams.getPreviousCheckRun().getConclusion() != null) {
            return templateParams.getPreviousCheckRun().getConclusion().name().toLowerCase();
        } else {
            return "failure";
        }
    }

    @Override
    public String getStatus() {
        return "completed";
    }

}
