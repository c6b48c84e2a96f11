/*
 * Plain bean describing how far a library lags behind: the date of the outdated library, the
 * newest version and its date, and a count of the versions between them.
 */
package com.valsanor.bolt.ws.connector.response;

import java.util.Date;

public class ApiOutdatedModel {

	private static final long serialVersionUID = -4251489199230411161L;
	private Date outdatedLibraryDate;
	private String newestVersion;
	private Date newestLibraryDate;
	/**
	 * This is a primitive int, so it reads 0 until set, while the Date and String fields start as
	 * null.
	 */
	private int versionsInBetween;

	public Date getOutdatedLibraryDate() {
		return outdatedLibraryDate;
	}

	public void setOutdatedLibraryDate(Date outdatedLibraryDate) {
		this.outdatedLibraryDate = outdatedLibraryDate;
	}

	public String getNewestVersion() {
		return newestVersion;
	}

	public void setNewestVersion(String newestVersion) {
		this.newestVersion = newestVersion;
	}


	public Date getNewestLibraryDate() {
		return newestLibraryDate;
	}

	public void setNewestLibraryDate(Date newestLibraryDate) {
		this.newestLibraryDate = newestLibraryDate;
	}

	public int getVersionsInBetween() {
		return versionsInBetween;
	}

	public void setVersionsInBetween(int versionsInBetween) {
		this.versionsInBetween = versionsInBetween;
	}


}
