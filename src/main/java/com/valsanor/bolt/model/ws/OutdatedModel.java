/*
 * Plain holder for details about how far a library lags behind its newest release.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.AbsModel;

public class OutdatedModel extends AbsModel {

	/**
	 * Dates are kept as strings exactly as given; nothing here parses or compares them.
	 */
	private String outdatedLibraryDate;

	private String newestVersion;

	private String newestLibraryDate;

	/**
	 * Held as text rather than a number, so any counting of versions is left to the caller.
	 */
	private String versionsInBetween;

	public String getOutdatedLibraryDate() {
		return outdatedLibraryDate;
	}

	public void setOutdatedLibraryDate(String outdatedLibraryDate) {
		this.outdatedLibraryDate = outdatedLibraryDate;
	}

	public String getNewestVersion() {
		return newestVersion;
	}

	public void setNewestVersion(String newestVersion) {
		this.newestVersion = newestVersion;
	}

	public String getNewestLibraryDate() {
		return newestLibraryDate;
	}

	public void setNewestLibraryDate(String newestLibraryDate) {
		this.newestLibraryDate = newestLibraryDate;
	}

	public String getVersionsInBetween() {
		return versionsInBetween;
	}

	public void setVersionsInBetween(String versionsInBetween) {
		this.versionsInBetween = versionsInBetween;
	}

}
