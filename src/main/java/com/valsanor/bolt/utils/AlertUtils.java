/*
 * Static helpers that filter vulnerability alerts by severity rank or score range and normalise
 * their source file paths. The severity and score getters choose which rating of an alert to use.
 * When the display mode is VER_3_0 and the alert has a CVSS 3 or CVSS 4 severity, the CVSS 4 value
 * is taken if it is present, otherwise the CVSS 3 value. In every other case the base severity or
 * score is used. Severity names are mapped to ranks 1 to 4 so they can be compared as numbers.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.bolt.model.ws.policies.enums.VulnerabilitySeverity;
import com.valsanor.common.utils.StringUtils;

import java.util.List;
import java.util.Locale;

public class AlertUtils {

	/**
	 * 
	 * @param vulSeverity
	 * @return the numeric severity for comparable compare
	 */
	private static int getComparableSeverityValue(String vulSeverity) {
		VulnerabilitySeverity severity = null;
		try {
			// The name is upper-cased with Locale.ROOT, so "medium" matches MEDIUM under any
			// default locale. A null or unknown name throws inside the try and yields 0.
			severity = VulnerabilitySeverity.valueOf(vulSeverity.toUpperCase(Locale.ROOT));
		} catch (Exception e) {
			return 0;
		}
		// Rank 0 sits below LOW. For example, "high" against "Medium" compares 3 >= 2, which is
		// true, while an unknown minimum ranks 0 and so admits every alert.
		switch (severity) {
		case LOW:
			return 1;
		case MEDIUM:
			return 2;
		case HIGH:
			return 3;
		case CRITICAL:
			return 4;
		default:
			return 0;
		}
	}

	public static boolean isAlertSeverityAboveMinimum(VulnerabilityAlert vulnerabilityAlert, String minimalSeverity, CvssDisplayMode cvssDisplayMode) {
		String vulSeverity = getVulnerabilityAlertSeverity(vulnerabilityAlert, cvssDisplayMode);
		return getComparableSeverityValue(vulSeverity) >= getComparableSeverityValue(minimalSeverity);
	}
	
	public static boolean isAlertScoreInRangeVulnerabilityScore(VulnerabilityAlert vulnerabilityAlert, Double minVulnerabilityScore, Double maxVulnerabilityScore, CvssDisplayMode cvssDisplayMode) {
		// Unlike the severity path, no exception is caught here. A null score string throws
		// NullPointerException and a non-numeric one throws NumberFormatException, and both reach
		// the caller.
		Double vulScore = Double.parseDouble(getVulnerabilityAlertScore(vulnerabilityAlert, cvssDisplayMode));
		return isAlertScoreInRangeVulnerabilityScore(vulScore, minVulnerabilityScore, maxVulnerabilityScore);
	}
	
	public static boolean isAlertSeverityAboveMinimum(String vulSeverity, String minimalSeverity) {
		return getComparableSeverityValue(vulSeverity) >= getComparableSeverityValue(minimalSeverity);
	}
	
	public static boolean isAlertScoreInRangeVulnerabilityScore(Double alertScore, Double minVulnerabilityScore, Double maxVulnerabilityScore) {
		// Both bounds are inclusive, so 7.0 with the range 7.0 to 10.0 is in range. A null Double
		// throws when it is unboxed.
		return alertScore >= minVulnerabilityScore && alertScore <= maxVulnerabilityScore;
	}
	
	
	public static List<SourceFile> getAlertSourceFiles(VulnerabilityAlert vulnerabilityAlert, String repositoryName) {
		if(vulnerabilityAlert != null) {
			return getAlertSourceFiles(vulnerabilityAlert.getVulnerableSourceFiles(), repositoryName);
		}
		return null;
	}
	
	/**
	 * The SourceFile objects are changed in place, and the same list is returned; a null list
	 * returns null.
	 */
	public static List<SourceFile> getAlertSourceFiles(List<SourceFile> sourceFiles, String repositoryName) {
		if(sourceFiles != null) {
			for (SourceFile sourceFile : sourceFiles) {
				if (StringUtils.isNotBlankOrWhitespace(sourceFile.getLocalPath())) {
					sourceFile.setLocalPath(StringUtils.cleanFilePath(sourceFile.getLocalPath(), repositoryName));
				} else {
					// Path is used only when the local path is blank. When both are blank, the
					// file is left unchanged.
					if (StringUtils.isNotBlankOrWhitespace(sourceFile.getPath())) {
						sourceFile.setLocalPath(StringUtils.cleanFilePath(sourceFile.getPath(), repositoryName));
					}
				}
			}
			return sourceFiles;
		} else {
			return null;
		}
	}
	
	public static boolean isCvss3Score(VulnerabilityAlert vulnerabilityAlert, CvssDisplayMode cvssDisplayMode) {
		// A CVSS 4 severity alone is enough to switch to the newer ratings; any other display mode
		// always uses the base values.
		return (cvssDisplayMode == CvssDisplayMode.VER_3_0 && (StringUtils.isNotBlank(vulnerabilityAlert.getCvss3Severity()) || StringUtils.isNotBlank(vulnerabilityAlert.getCvss4Severity())));
	}
	
	public static String getVulnerabilityAlertSeverity(VulnerabilityAlert vulnerabilityAlert, CvssDisplayMode cvssDisplayMode) {
		if (isCvss3Score(vulnerabilityAlert, cvssDisplayMode)) {
			if(StringUtils.isNotBlank(vulnerabilityAlert.getCvss4Severity())) {
				return vulnerabilityAlert.getCvss4Severity();
			} else {
				return vulnerabilityAlert.getCvss3Severity();
			}
		}
		return vulnerabilityAlert.getSeverity();
	}
	
	public static String getVulnerabilityAlertScore(VulnerabilityAlert vulnerabilityAlert, CvssDisplayMode cvssDisplayMode) {
		if (isCvss3Score(vulnerabilityAlert, cvssDisplayMode)) {
			if(StringUtils.isNotBlank(vulnerabilityAlert.getCvss4Score())) {
				return vulnerabilityAlert.getCvss4Score();
			} else {
				return vulnerabilityAlert.getCvss3Score();
			}
		}
		return vulnerabilityAlert.getScore();
	}
	
}
