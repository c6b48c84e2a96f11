/*
 * A check run publish model for manual scans: the parent takes the type and the support token, and
 * this class adds an error message and a list of results.
 */
package com.valsanor.bolt.model.markdown.checkrun;

import com.valsanor.bolt.model.manual.scan.ManualScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds an error message and the per-repository results of a manual scan.
 */
public class ManualScanCheckRunPublishModel extends CheckRunPublishModel {
	private String errorMessage;
	/**
	 * Starts empty; the getter returns the live list so callers add to it.
	 */
	private List<ManualScanResult> manualScanResults = new ArrayList<>();

	public ManualScanCheckRunPublishModel(ManualScanCheckRunType markdownType, String supportToken) {
		super(markdownType, supportToken);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * No setter exists, so the list is never replaced and never null.
	 */
	public List<ManualScanResult> getManualScanResults() {
		return manualScanResults;
	}
}
