/*
 * Holds per-repository SAST scan settings as a Lombok data bean and derives two answers from them:
 * which suppression reasons apply, and whether a branch counts as a base branch.
 */
package com.valsanor.bolt.model.settings.repo;

import com.valsanor.bolt.model.sast.MendCommandData;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class SASTSettings implements ExternalSettingsConfiguration {

	//
	// Finding suppressions settings
	//

	public final static String SAST_FINDING_SUPPRESSIONS_ENABLED = "enabled";

	public final static String SAST_FINDING_SUPPRESSIONS_DISABLED = "disabled";

	public final static String SAST_FINDING_SUPPRESSIONS_APPROVAL = "requireApproval";


	private ConfigMode configMode;
	private String configExternalURL = "";

	private Integer snippetSize;

	private boolean enableScan;

	private boolean enableRemediation;

	private boolean scanPullRequests;

	private boolean incrementalScan = true;

	private boolean persistClonedRepo;

	/**
	 * Expected to hold one of the three suppression mode constants above; it starts as enabled.
	 */
	private String findingSuppressions = SAST_FINDING_SUPPRESSIONS_ENABLED;

	private boolean enableSecretsScan;

	private boolean exportToGHAS;

	private boolean skipSupersededResults;

	private List<String> baseBranches = new ArrayList<>();

	private List<String> earlyAccessEngines;

	private List<String> suppressionReasons;

	/**
	 * A null or empty list gives the two defaults; otherwise only values in the SuppressionType
	 * available set are kept, in their first-seen order with duplicates removed, and if none
	 * survive the defaults are used again. For example, ["x","y","x"] with only "x" allowed gives
	 * ["x"].
	 */
	public List<String> getEffectiveSuppressionReasons() {
		List<String> defaults = List.of("acceptable-risk", "false-positive");
		if (suppressionReasons == null || suppressionReasons.isEmpty()) {
			return defaults;
		}
		Set<String> allowed = MendCommandData.SuppressionType.availableValues();
		List<String> filtered = suppressionReasons.stream()
				.filter(allowed::contains)
				.distinct()
				.toList();
		return filtered.isEmpty() ? defaults : filtered;
	}

	/**
	 * A non-empty baseBranches list alone decides, and defaultBranch is then ignored. Without it,
	 * a blank defaultBranch makes every branch a base branch; otherwise only an exact,
	 * case-sensitive match counts, and branch must be non-null there.
	 */
	public boolean isBaseBranch(String defaultBranch, String branch) {
		if (baseBranches != null && !baseBranches.isEmpty()) {
			return baseBranches.contains(branch);
		}
		return StringUtils.isBlank(defaultBranch) || branch.equals(defaultBranch);
	}
}
