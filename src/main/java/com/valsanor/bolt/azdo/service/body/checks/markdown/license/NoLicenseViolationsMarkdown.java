/*
 * Builds the license check comment when no new policy violations are found. It chooses among a
 * no-libraries, a no-violations and a no-new-violations message, or lists resolved violations when
 * there are any. It then adds base-branch details in diff mode, followed by the library-count and
 * scan-token rows. Unlike the other renderers here, its pull-request status and commit state
 * depend on the strict mode and on partial SCA scan errors and warnings.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.license;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;

public class NoLicenseViolationsMarkdown extends LicenseCheckRunMarkdown {
	private static String successImage = "https://images.example/completed_success.png";

	public NoLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
		super(checkRunPublishModel);
	}

	@Override
	public String createMarkdown() {
		LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;
		int totalResolvedLicenseViolations = model.getResolvedLicenseViolations().size();
		StringBuilder builder = new StringBuilder();

		// Called before anything else is appended, so any partial-scan notice leads the comment.
		addPartialFailureMessage(builder);
		// Resolved violations replace the success line entirely. With none resolved, zero
		// libraries is checked before diff mode, so an empty scan reports no libraries even in
		// diff mode.
		if (totalResolvedLicenseViolations == 0) {
			if (model.totalLibraryCount() == 0) {
				builder.append("<a href=\"#\"><img src='").append(successImage).append("' width=20 height=20></a> The License Check did not find any open source libraries to report on.\n");
			} else if (!model.isShowDiff()) {
				builder.append("<a href=\"#\"><img src='").append(successImage).append("' width=20 height=20></a> The License Check did not find any license policy violations.\n");
			} else {
				builder.append("<a href=\"#\"><img src='").append(successImage).append("' width=20 height=20></a> The License Check did not find any new license policy violations in this branch.\n");
			}
		} else {
			// Example: 4 resolved gives "You have successfully resolved  4 policy violations in
			// this branch", followed by one library and license row per entry.
			builder.append(":heavy_check_mark: :thumbsup: You have successfully resolved  ").append(totalResolvedLicenseViolations).append(" policy violations in this branch:\n\n");
			builder.append("| Library  | License\n")
					.append("| -------------  |-------------|\n");
			for (CheckRunHiddenLicenseAlert resolvedViolation
					: model.getResolvedLicenseViolations()) {
				builder.append("| ").append(resolvedViolation.getLibraryName()).append(" |  ")
						.append(resolvedViolation.getLicenseName()).append("  |")
						.append("\n");
			}
		}
		// Base-branch details appear in diff mode, whichever message was chosen above.
		if (model.isShowDiff()) {
			builder.append("\n\n").append("Base branch total remaining policy violations: **")
					.append(model.getTotalLicenseViolationsInBaseBranch()).append("**<br>\n");
			builder.append("Base branch commit: <b>[").append(model.getBaseBranchCommitId())
					.append("](").append(model.getBaseBranchCommitUrl())
					.append(")</b>");
		}

		builder.append("\n<br>\n\n")
			   .append(createTotalLibrariesRow(model.totalLibraryCount()))
			   .append(createScanTokenRow());
		return builder.toString();
	}

	@Override
	public AzdoPullRequestCheckStatusType getPullRequestCheckStatus()
	{
		
		// FAILURE mode fails only on partial scan errors, and FAIL_ON_WARNING fails on warnings or
		// errors. Any other mode, or a scan without those problems, falls through to the inherited
		// status.
		if (checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAILURE && hasPartialScaScanErrors()) {
			return AzdoPullRequestCheckStatusType.FAILED;
		} else if (checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAIL_ON_WARNING && (hasPartialScaScanWarnings() || hasPartialScaScanErrors())) {
			return AzdoPullRequestCheckStatusType.FAILED;
		}
		
		return super.getPullRequestCheckStatus();
	}
	
	@Override
    protected AzdoCommitStateType getAzdoCommitStateType()
    {
		// Applies the same strict-mode rules as the pull-request status, so a check that fails
		// there also gets a FAILED commit state; otherwise the state is SUCCEEDED.
		if (checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAILURE && hasPartialScaScanErrors()) {
			return AzdoCommitStateType.FAILED;
		} else if (checkRunPublishModel.getStrictMode() == CheckRunStrictMode.FAIL_ON_WARNING && (hasPartialScaScanWarnings() || hasPartialScaScanErrors())) {
			return AzdoCommitStateType.FAILED;
		}
        return AzdoCommitStateType.SUCCEEDED;
    }
	
	@Override
    protected String getCommitStatusDescription()
    {
    	LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;
        // The description mentions resolved violations only when there are some, and it does not
        // reflect a strict-mode failure.
        int totalResolvedPolicyViolations = model.getResolvedLicenseViolations().size();
        
        if( totalResolvedPolicyViolations == 0)
        {
        	return "No license policy violations";
        }
        
        return "No license policy violations. Resolved: " + totalResolvedPolicyViolations;
    }
}
