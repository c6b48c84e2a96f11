/*
 * Builds the license check comment when policy violations exist. Any partial-failure message comes
 * first, then a headline whose wording depends on diff mode and the resolved count. A table
 * follows with one row per violation sorted by library name, then a resolved-violations table when
 * there are any, base-branch totals in diff mode, and the library-count and scan-token rows.
 * Pull-request status and commit state are FAILED, and the commit description adds the resolved
 * count when it is nonzero.
 */
package com.valsanor.bolt.azdo.service.body.checks.markdown.license;

import com.valsanor.bolt.azdo.connector.impl.AzdoCommitStateType;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.model.gh.pojo.CheckRunHiddenLicenseAlert;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunPublishModel;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.IssueSourceLibrary;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.common.utils.StringUtils;

import java.util.Comparator;

public class FoundLicenseViolationsMarkdown extends LicenseCheckRunMarkdown {

	public FoundLicenseViolationsMarkdown(LicenseCheckRunPublishModel checkRunPublishModel) {
		super(checkRunPublishModel);
	}

	@Override
	public String createMarkdown() {
		LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;

		int totalLicenseViolations = model.getLicenseViolations().size();
		int totalResolvedPolicyViolations = model.getResolvedLicenseViolations().size();
		StringBuilder builder = new StringBuilder();

		// Called before anything else is appended, so any partial-scan notice leads the comment.
		addPartialFailureMessage(builder);

		builder.append("<a href=\"#\"><img src='https://images.example/completed_action_required.png' width=20 height=20></a> ");
		// Without diff mode the headline gives the plain total. With diff mode it speaks of new
		// violations in this branch and, when some were resolved, leads with that count, for
		// example 2 resolved but 3 new.
		if (!model.isShowDiff()) {
			builder.append("The License Check found ").append(totalLicenseViolations)
					.append(" policy violations.\n");
		} else {
			if (totalResolvedPolicyViolations == 0) {
				builder.append("<b>").append(totalLicenseViolations).append(" new policy violations</b> were introduced in this branch.");
			} else {
				builder.append("You have successfully resolved <b>").append(totalResolvedPolicyViolations).append(" policy violations</b>, but introduced <b>")
						.append(totalLicenseViolations).append(" new policy violations</b> in this branch.");

			}
			builder.append("<br><br>:x: New policy violations:");
		}

		// This table header is written in both modes; in diff mode it follows the "New policy
		// violations" label.
		builder.append("<br>\n\n | Library  | License | :no_entry: Policy Details | Work Item |\n")
				.append("| -------------  |-------------|-------------|-----|\n");
		// Sorts the model's list in place by library name, so later reads of the list see this
		// order.
		model.getLicenseViolations().sort(Comparator.comparing(LicenseIssue::getLibraryName));
		for (LicenseIssue licenseViolation : model.getLicenseViolations()) {
			// The library cell becomes a collapsible details block whose summary is the name of
			// the violation's single library.
			IssueLibrary library = licenseViolation.getSingleLibrary();

			builder.append("| <details><summary>")
					.append(library.getName())
					.append("</summary>");

			// The else branch casts every non-package library to IssueSourceLibrary, so it expects
			// no other library kind.
			if (library instanceof IssuePackage) {
				IssuePackage issuePackage = (IssuePackage) library;
				// Each path paragraph is added only when its value is not blank, but the
				// dependency hierarchy heading is always written for packages.
				if (StringUtils.isNotBlank(issuePackage.getDependencyFilePath())) {
					builder.append("<p>Path to dependency file: ").append(issuePackage.getDependencyFilePath()).append("</p>");
				}
				if (StringUtils.isNotBlank(issuePackage.getPath())) {
					builder.append("<p>Path to library: ").append(issuePackage.getPath()).append("</p>");
				}
				builder.append("<p>Dependency Hierarchy:</p>")
						.append(getHierarchyString(issuePackage.getDependencyTree()));
			} else {
				IssueSourceLibrary sourceLibrary = (IssueSourceLibrary) library;
				// With an empty source inventory, the details block holds only the summary.
				if (!sourceLibrary.getSourceFileInventory().isEmpty()) {
					builder.append("<p>")
							.append("Source Files: ")
							.append("</p>");

					for (SourceFile sourceFile : sourceLibrary.getSourceFileInventory()) {
						builder
								.append("<p>")
								.append(" :x: ")
								.append(sourceFile.getLocalPath())
								.append("</p>");
					}
				}
			}
			builder.append("</details> |");

			// A policy name on the violation itself takes precedence. Otherwise the violated
			// policy names of the licenses are joined, each followed by " <br> ".
			String policyName = licenseViolation.getPolicyName();
			StringBuilder policyNames = new StringBuilder();
			for (LicenseDetails licenseDetails : licenseViolation.getLicenses()){
				if (StringUtils.isNotBlankOrWhitespace(licenseDetails.getViolatedPolicyName())){
					policyNames.append(licenseDetails.getViolatedPolicyName()).append(" <br> ");
				}
				// A license with a URL becomes a link followed by " <br> ". One without a URL is
				// appended as its bare name with no separator.
				if (StringUtils.isBlankOrWhitespace(licenseDetails.getUrl())) {
					builder.append(licenseDetails.getName());
				} else {
					builder.append("[").append(licenseDetails.getName()).append("]").append("(").append(licenseDetails.getUrl()).append(" \"Go to License\")").append(" <br> ");
				}
			}

			// The fallback applies only when the violation's policy name is null, not when it is
			// blank.
			if (policyName == null){
				policyName = policyNames.toString();
			}
			builder.append(" | ").append(policyName).append(" |");

			// Without a linked SCM issue, the work-item cell reads None.
			if (licenseViolation.getScmIssue() != null) {
				builder.append("[#").append(licenseViolation.getScmIssue().getNumber()).append("]")
						.append("(").append(licenseViolation.getScmIssue().getHtmlUrl()).append(" \"Go to Issue\")");
			} else {
				builder.append("None");
			}
			builder.append("\n");
		}

		// Resolved violations get their own two-column table after the new ones, listed in model
		// order without sorting.
		if (totalResolvedPolicyViolations > 0) {
			builder.append("\n\n:heavy_check_mark: Resolved policy violations:\n\n")
					.append("| Library  | License\n")
					.append("| -------------  |-------------|\n");
			for (CheckRunHiddenLicenseAlert resolvedViolation
					: model.getResolvedLicenseViolations()) {
				builder.append("| ").append(resolvedViolation.getLibraryName()).append(" |  ")
						.append(resolvedViolation.getLicenseName()).append("  |")
						.append("\n");
			}
		}

		// Diff mode appends the base branch's remaining total and a link to the base commit.
		if (model.isShowDiff()) {
			builder.append("\n\n").append("Base branch total remaining license policy violations: **")
					.append(model.getTotalLicenseViolationsInBaseBranch()).append("**")
					.append("<br>\n").append("Base branch commit: <b>[").append(model.getBaseBranchCommitId())
					.append("](").append(model.getBaseBranchCommitUrl()).append(")</b>");
		}

		// The footer uses the model's total library count, not the number of violations.
		builder.append("\n<br>\n\n")
			   .append(createTotalLibrariesRow(model.totalLibraryCount()))
			   .append(createScanTokenRow());
		return builder.toString();
	}

	@Override
	public AzdoPullRequestCheckStatusType getPullRequestCheckStatus()
	{
		return AzdoPullRequestCheckStatusType.FAILED;
	}

    @Override
    protected AzdoCommitStateType getAzdoCommitStateType()
    {
        return AzdoCommitStateType.FAILED;
    }

    @Override
    protected String getCommitStatusDescription()
    {
    	// Example: 3 violations and 2 resolved give "License policy violations: 3; Resolved: 2".
    	// With none resolved, the suffix is omitted.
    	LicenseCheckRunPublishModel model = (LicenseCheckRunPublishModel) checkRunPublishModel;
        int totalLicenseViolations = model.getLicenseViolations().size();
        int totalResolvedPolicyViolations = model.getResolvedLicenseViolations().size();
        
        if( totalResolvedPolicyViolations == 0)
        {
        	return "License policy violations: " + totalLicenseViolations;
        }
        
        return "License policy violations: " + totalLicenseViolations + "; Resolved: " + totalResolvedPolicyViolations;
    }

}
