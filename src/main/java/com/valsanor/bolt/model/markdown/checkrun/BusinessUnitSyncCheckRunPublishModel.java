/*
 * Carries the counts and failures of a business-unit sync into check-run markdown, on top of the
 * shared check-run fields.
 */
package com.valsanor.bolt.model.markdown.checkrun;

import java.util.List;

public class BusinessUnitSyncCheckRunPublishModel extends CheckRunPublishModel {
	private String errorMessage;
	/**
	 * The counts are boxed Integers, so each stays null until set rather than defaulting to zero.
	 */
	private Integer totalInstallations;
	private Integer totalDiscrepancies;
	private Integer successfulSyncs;
	/**
	 * Stored and returned by reference, not copied, so a change made through either side shows up
	 * in the model.
	 */
	private List<String> failedSyncs;

	/**
	 * Accepts only business-unit sync types, which fixes the markdown type family for this model.
	 */
	public BusinessUnitSyncCheckRunPublishModel(BusinessUnitSyncCheckRunType markdownType,
			String supportToken) {
		super(markdownType, supportToken);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Integer getTotalInstallations() {
		return totalInstallations;
	}

	public void setTotalInstallations(Integer totalInstallations) {
		this.totalInstallations = totalInstallations;
	}

	public Integer getTotalDiscrepancies() {
		return totalDiscrepancies;
	}

	public void setTotalDiscrepancies(Integer totalDiscrepancies) {
		this.totalDiscrepancies = totalDiscrepancies;
	}

	public Integer getSuccessfulSyncs() {
		return successfulSyncs;
	}

	public void setSuccessfulSyncs(Integer successfulSyncs) {
		this.successfulSyncs = successfulSyncs;
	}

	public List<String> getFailedSyncs() {
		return failedSyncs;
	}

	public void setFailedSyncs(List<String> failedSyncs) {
		this.failedSyncs = failedSyncs;
	}
}
