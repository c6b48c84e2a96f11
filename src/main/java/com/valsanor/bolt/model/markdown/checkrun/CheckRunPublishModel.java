/*
 * Base data model handed to markdown rendering for a check run. The markdown type passes up to
 * MarkdownModel, and the support token is set here. Everything else is plain mutable state that
 * callers fill through setters before publishing, and subclasses add fields for their own kind of
 * check.
 */
package com.valsanor.bolt.model.markdown.checkrun;

import com.valsanor.bolt.model.scaresults.ScaRepoResults;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderResult;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.common.markdown.MarkdownModel;

public class CheckRunPublishModel extends MarkdownModel {
	/**
	 * The only field the constructor sets; every other field starts as null or false.
	 */
	private String supportToken;
	private String projectToken;
	private String detailedErrorMessage;
	private CheckRunStrictMode strictMode;
	/**
	 * A primitive flag, so it reads false until set and, unlike the object fields, has no unset
	 * state.
	 */
	private boolean useLorleRixCheckNames;
	private String branchName;
	private String baseBranchName;
	private String prId;
	/**
	 * Null unless set; the class holds the reference and does not copy the results.
	 */
	private ScaRepoResults scaRepoResults;
	/**
	 * Exposed as getPsbResult and setPsbResult rather than under the field name.
	 */
	private PreStepBuilderResult preStepBuilderResult;
	/**
	 * Both partial PSB strings hold text chosen by the caller; this class does not parse or check
	 * them.
	 */
	private String partialPsbScanErrorsDepsManagers;
	private String partialPsbScanWarnDepsManagers;
	private String strictModeCustomMessage;
	/**
	 * Kept apart from strictMode: whether to show strict-mode info is set by the caller and is not
	 * derived from strictMode here.
	 */
	private boolean showStrictModeInfo;
	/**
	 * Read through isRerun and written through setRerun; false by default.
	 */
	private boolean isRerun;

	/**
	 * The token is stored as given without checks, and the type goes to MarkdownModel unchanged.
	 */
	public CheckRunPublishModel(CheckRunMarkdownType markdownType, String supportToken) {
		super(markdownType);
		this.supportToken = supportToken;
	}

	public String getSupportToken() {
		return supportToken;
	}

	public void setSupportToken(String supportToken) {
		this.supportToken = supportToken;
	}

	public String getProjectToken() {
		return projectToken;
	}

	public void setProjectToken(String projectToken) {
		this.projectToken = projectToken;
	}

	public boolean isUseLorleRixCheckNames() {
		return useLorleRixCheckNames;
	}

	public void setUseLorleRixCheckNames(boolean useLorleRixCheckNames) {
		this.useLorleRixCheckNames = useLorleRixCheckNames;
	}

	public String getDetailedErrorMessage() {
		return detailedErrorMessage;
	}

	public void setDetailedErrorMessage(String detailedErrorMessage) {
		this.detailedErrorMessage = detailedErrorMessage;
	}

	public CheckRunStrictMode getStrictMode() {
		return strictMode;
	}

	public void setStrictMode(CheckRunStrictMode strictMode) {
		this.strictMode = strictMode;
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public String getBaseBranchName() {
		return baseBranchName;
	}

	public void setBaseBranchName(String baseBranchName) {
		this.baseBranchName = baseBranchName;
	}

	public String getPrId() {
		return prId;
	}

	public void setPrId(String prId) {
		this.prId = prId;
	}

	public ScaRepoResults getScaRepoResults() {
		return scaRepoResults;
	}

	public void setScaRepoResults(ScaRepoResults scaRepoResults) {
		this.scaRepoResults = scaRepoResults;
	}

	public PreStepBuilderResult getPsbResult() {
		return preStepBuilderResult;
	}

	public void setPsbResult(PreStepBuilderResult preStepBuilderResult) {
		this.preStepBuilderResult = preStepBuilderResult;
	}

	public void setPartialPsbScanErrorsDepsManagers(String partialPsbSkipDepsManagers) {
		this.partialPsbScanErrorsDepsManagers = partialPsbSkipDepsManagers;
	}

	public String getPartialPsbScanErrorsDepsManagers() {
		return partialPsbScanErrorsDepsManagers;
	}

	public String getPartialPsbScanWarnDepsManagers() {
		return partialPsbScanWarnDepsManagers;
	}

	public void setPartialPsbScanWarnDepsManagers(String partialPsbScanWarnDepsManagers) {
		this.partialPsbScanWarnDepsManagers = partialPsbScanWarnDepsManagers;
	}

	public boolean isShowStrictModeInfo() {
		return showStrictModeInfo;
	}

	public void setShowStrictModeInfo(boolean showStrictModeInfo) {
		this.showStrictModeInfo = showStrictModeInfo;
	}

	public boolean isRerun() {
		return isRerun;
	}

	public void setRerun(boolean rerun) {
		isRerun = rerun;
	}

	public String getStrictModeCustomMessage() {
		return strictModeCustomMessage;
	}

	public void setStrictModeCustomMessage(String strictModeCustomMessage) {
		this.strictModeCustomMessage = strictModeCustomMessage;
	}
}
