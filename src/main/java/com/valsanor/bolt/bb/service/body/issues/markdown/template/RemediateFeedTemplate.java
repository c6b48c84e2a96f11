/*
 * Appends remediation data to an issue body: an optional notice or marker when automatic
 * remediation applies, then the whole feed serialized to JSON inside an HTML comment. Whether
 * remediation applies is decided from the feed and its packages alone.
 */
package com.valsanor.bolt.bb.service.body.issues.markdown.template;

import com.valsanor.bolt.model.remediate.RemediateFeed;
import com.valsanor.bolt.model.remediate.RemediatePackage;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Json representation of Remediation information
 */
public class RemediateFeedTemplate {

	private RemediateFeed remediateFeed;
	private JsonSerializer jsonSerializer;

	//Supported Languages
	private static Set<String> SUPPORTED_LANGUAGES = new HashSet<>();
	static {
		// Package types are matched exactly and case-sensitively, so "GO" is accepted but "Go" is
		// not.
		SUPPORTED_LANGUAGES.add("Java");
		SUPPORTED_LANGUAGES.add("GO");
		SUPPORTED_LANGUAGES.add("javascript/Node.js");
		SUPPORTED_LANGUAGES.add("Nuget");
		SUPPORTED_LANGUAGES.add("PHP");
		SUPPORTED_LANGUAGES.add("Python");
		SUPPORTED_LANGUAGES.add("Ruby");

	}

	public RemediateFeedTemplate(RemediateFeed remediateFeed, JsonSerializer jsonSerializer) {
		this.remediateFeed = remediateFeed;
		this.jsonSerializer = jsonSerializer;
	}

	public String createTemplate() {
		StringBuilder result = new StringBuilder();
		if (isRemediationAvailable()) {
			if (remediateFeed.isOpenPROnVulnerability()) {
				result.append("\n<hr>\n⛑️ Automatic Remediation will be attempted for this issue.");
			} else {
				// Without the open-PR flag, a fixed marker comment is written instead of visible
				// text.
				result.append("<!-- REMEDIATE-OPEN-PR-CHECKBOX-IND -->\n");
			}
		}


		// The JSON is always emitted, even when no remediation applies, and it sits inside a
		// comment so it stays out of the rendered text.
		result.append("\n<!-- <REMEDIATE>");
		String serializedData = jsonSerializer.serialize(remediateFeed);
		result.append(serializedData);
		result.append("</REMEDIATE> -->");
		return result.toString();
	}

	private boolean isRemediationAvailable() {
		//Support remediation only for packages and only if we scanned the default branch
		if (remediateFeed.isPackageBased() && remediateFeed.isDefaultBranch() && remediateFeed.getPackages() != null) {
			// Returns true as soon as one direct, non-binary package of a supported type has a
			// usable, non-blank minimum fix version; otherwise the method falls through to false.
			for (RemediatePackage remediatePackage: remediateFeed.getPackages()) {
				if (!remediatePackage.isBinary()
						&& !remediatePackage.isTransitiveDependency()
						&& remediatePackage.isMinimumFixVersionAvailable()
						&& SUPPORTED_LANGUAGES.contains(remediatePackage.getPackageType())
						&& StringUtils.isNotBlankOrWhitespace(remediatePackage.getMinimumFixVersion()) && hasUsableMinimumFix(remediatePackage.getMinimumFixVersion())) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * A version without a semicolon, such as 1.2.3, is usable; one with a semicolon is usable only
	 * when the whole string does not match the pattern.
	 */
	private boolean hasUsableMinimumFix(String minFixStr){
		boolean isInvalid = Pattern.compile("[A-Za-z-_]+").matcher(minFixStr).matches();
		return !minFixStr.contains(";") || (minFixStr.contains(";") && !isInvalid);
	}
}
