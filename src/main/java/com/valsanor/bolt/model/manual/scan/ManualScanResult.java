/*
 * Holds the outcome of one manual repository scan request as a mutable bean: its status, target,
 * error and identifiers, each with a plain getter and setter. The full constructor starts a result
 * as pending. Callers later change its status and fill in scan type and check-run URL through the
 * setters.
 */
package com.valsanor.bolt.model.manual.scan;

import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.manual.scan.RepositoryToScan;

public class ManualScanResult {
    /**
     * Set by both constructors. The status-only form takes it from the caller, so it is null if
     * null is passed in.
     */
    private ManualScanStatus status;
    /**
     * Left null by the status-only constructor, so getRepository returns null for results built
     * that way.
     */
    private Repository repository;
    private RepositoryToScan repositoryToScan;
    /**
     * Null after the full constructor; only the status-only constructor or the setter fills it.
     */
    private String errorMessage;
    private String installationId;
    private String scanType;
    /**
     * Only the full constructor or its setter fills this; the status-only form leaves it null.
     */
    private LorleRixIdentifiers lorleRixIdentifiers;
    private String checkRunUrl;

    /**
     * Starts the result as PENDING with no error. scanType and checkRunUrl stay null until set, so
     * readers must handle them being absent.
     */
    public ManualScanResult(Repository repository, RepositoryToScan repositoryToScan, String installationId, LorleRixIdentifiers lorleRixIdentifiers) {
        this.repository = repository;
        this.repositoryToScan = repositoryToScan;
        this.status = ManualScanStatus.PENDING;
        this.installationId = installationId;
        this.errorMessage = null;
        this.lorleRixIdentifiers = lorleRixIdentifiers;
    }

    /**
     * Status-only form: repository, installationId, LorleRix identifiers, scanType and
     * checkRunUrl all stay null.
     */
    public ManualScanResult(ManualScanStatus status, RepositoryToScan repositoryToScan, String errorMessage) {
        this.status = status;
        this.repositoryToScan = repositoryToScan;
        this.errorMessage = errorMessage;
    }

    public ManualScanStatus getStatus() {
        return status;
    }

    public void setStatus(ManualScanStatus status) {
        this.status = status;
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public RepositoryToScan getRepositoryToScan() {
        return repositoryToScan;
    }

    public void setRepositoryToScan(RepositoryToScan repositoryToScan) {
        this.repositoryToScan = repositoryToScan;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public LorleRixIdentifiers getLorleRixIdentifiers() {
        return lorleRixIdentifiers;
    }

    public void setLorleRixIdentifiers(LorleRixIdentifiers lorleRixIdentifiers) {
        this.lorleRixIdentifiers = lorleRixIdentifiers;
    }

	public String getCheckRunUrl() {
		return checkRunUrl;
	}

	public void setCheckRunUrl(String checkRunUrl) {
		this.checkRunUrl = checkRunUrl;
	}

	public String getScanType() {
		return scanType;
	}

	public void setScanType(String scanType) {
		this.scanType = scanType;
	}
}
