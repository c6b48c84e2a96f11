/*
 * Carries one scan's outcome to its consumers: license and vulnerability alerts, library
 * hierarchies and locations, workflow rules, suggested fixes, and IaC and SAST results. It can
 * instead carry one of two alternative payloads, settings errors or maintenance notices. Each
 * constructor with arguments fills one group of fields and leaves the rest null, so a reader must
 * check which group is present before using it. Getters return the stored lists themselves, so
 * changes made through them show in every holder of the same list.
 */
package com.valsanor.bolt.model.scan.results;

import com.valsanor.bolt.model.iac.IaCScanResultsFile;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.issues.maintenance.notice.MaintenanceNotice;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.IntegrationWorkflowRule;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.suggestedFix.SuggestedFix;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the alerts and related results of a WS scan.
 */
public class LorleRixScanResults {
	private List<Alert> vulAlerts;
	private List<Alert> licenseAlerts;
	private List<Library> libHierarchies;
	private List<Library> libLocations;
	private List<IntegrationWorkflowRule> workflowRules;
	private List<IaCScanResultsFile> iacScanResults;
	private List<SuggestedFix> suggestedFixes;

	private SastScanResults sastScanResults;
	private String projectToken;
	private String branchName;

	private List<SettingsError> settingsErrors;

	private List<MaintenanceNotice> maintenanceNotices;
	private String collectionName;

	public LorleRixScanResults() {
	}

	/**
	 * Null lists are stored as given. Unlike the eight-argument form, this constructor puts no
	 * empty lists in their place, and it leaves workflow rules, token, branch and fixes null.
	 */
	public LorleRixScanResults(List<Alert> licenseAlerts, List<Alert> vulAlerts, List<Library> libHierarchies,
			List<Library> libLocations) {
		this.licenseAlerts = licenseAlerts;
		this.vulAlerts = vulAlerts;
		this.libHierarchies = libHierarchies;
		this.libLocations = libLocations;
	}

	/**
	 * Only license alerts, vulnerability alerts and suggested fixes are replaced by new empty
	 * lists when null, so callers can iterate those three without a null check; the library lists
	 * and workflow rules keep any null passed in.
	 */
	public LorleRixScanResults(List<Alert> licenseAlerts, List<Alert> vulAlerts, List<Library> libHierarchies,
			List<Library> libLocations, List<IntegrationWorkflowRule> workflowRules, String projectToken,
			String branchName, List<SuggestedFix> suggestedFixes) {
		this.licenseAlerts = licenseAlerts;
		if (this.licenseAlerts == null) {
			this.licenseAlerts = new ArrayList<>();
		}
		this.vulAlerts = vulAlerts;
		if (this.vulAlerts == null) {
			this.vulAlerts = new ArrayList<>();
		}
		this.suggestedFixes = suggestedFixes;
		if (this.suggestedFixes == null) {
			this.suggestedFixes = new ArrayList<>();
		}
		this.libHierarchies = libHierarchies;
		this.libLocations = libLocations;
		this.workflowRules = workflowRules;
		this.projectToken = projectToken;
		this.branchName = branchName;
	}

	/**
	 * Carries settings errors only; every alert and library list stays null.
	 */
	public LorleRixScanResults(List<SettingsError> settingsErrors) {
		this.settingsErrors = settingsErrors;
	}

	/**
	 * Carries maintenance notices and the collection name only; all scan lists stay null.
	 */
	public LorleRixScanResults(List<MaintenanceNotice> notices, String collectionName) {
		maintenanceNotices = notices;
		this.collectionName = collectionName;
	}

	@Override
	public LorleRixScanResults clone() {
		LorleRixScanResults results = new LorleRixScanResults(licenseAlerts, vulAlerts, libHierarchies,
				libLocations, workflowRules, projectToken, branchName, suggestedFixes);
		return results;
	}

	public List<Alert> getLicenseAlerts() {
		return licenseAlerts;
	}

	public void setVulAlerts(List<Alert> vulAlerts) {
		this.vulAlerts = vulAlerts;
	}

	public List<Alert> getVulAlerts() {
		return vulAlerts;
	}

	public List<Library> getLibHierarchies() {
		return libHierarchies;
	}

	public List<Library> getLibLocations() {
		return libLocations;
	}

	public List<IntegrationWorkflowRule> getWorkflowRules() {
		return workflowRules;
	}

	public void setIacScanResults(List<IaCScanResultsFile> iacScanResults) {
		this.iacScanResults = iacScanResults;
	}

	public List<IaCScanResultsFile> getIacScanResults() {
		return iacScanResults;
	}

	public String getProjectToken() {
		return projectToken;
	}

	public String getBranchName() {
		return branchName;
	}

	public List<SettingsError> getSettingsErrors() {
		return settingsErrors;
	}

	public List<MaintenanceNotice> getMaintenanceNotices() {
		return maintenanceNotices;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public SastScanResults getSastScanResults() {
		return sastScanResults;
	}

	public void setSastScanResults(SastScanResults sastScanResults) {
		this.sastScanResults = sastScanResults;
	}

	public List<SuggestedFix> getSuggestedFixes() {
		return this.suggestedFixes;
	}
}
