/*
 * Describes one infrastructure-as-code check result by name, check type, file path and line range,
 * with no library attached. A key built from the file name and the check name identifies it.
 */
package com.valsanor.bolt.model.scan.results.issues.iac.violations;

import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;

import java.util.Collections;
import java.util.List;

public class IaCIssue extends LorleRixIssue {

	private String name;
	private String checkType;
	private String filepath;
	private List<Integer> lineRange;
	private String uniqueKey;

	@Override
	public IssueLibrary getSingleLibrary() {
		return null;
	}

	public IaCIssue(String name, String checkType, String filepath, List<Integer> lineRange) {
		this.name = name;
		this.checkType = checkType;
		this.filepath = filepath;
		this.lineRange = lineRange;
		// filepath must be non-null here. The passed lineRange list is edited in place, so it must
		// be modifiable, and the caller sees its nulls removed too.
		this.uniqueKey = computeUniqueTitle(filepath, name);
		if (lineRange != null) {
			lineRange.removeAll(Collections.singletonList(null));    //  Remove null elements

		}
	}

	public String getName() {
		return name;
	}

	public String getCheckType() {
		return checkType;
	}

	public String getFilepath() {
		return filepath;
	}

	public List<Integer> getLineRange() {
		return lineRange;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	// Uses the last segment of the file path.
	public static String computeUniqueTitle(String filepath, String name) {
		// For example, "infra/net/main.tf" and "Check A" give "main.tf - Check A"; a path without
		// slashes is used whole.
		String[] parts = filepath.split("/");
		return parts[parts.length - 1] + " - " + name;
	}

	/**
	 * A one-item list gives its single number, and a longer list gives its first two numbers
	 * joined by a dash, so [12, 20, 31] gives "12-20". Null or empty gives an empty string.
	 */
	public static String computeLineRange(List<Integer> lineRange) {
		if (lineRange == null || lineRange.isEmpty()) {
			return "";
		}
		else {
			if (lineRange.size() == 1) {
				return Integer.toString(lineRange.get(0));
			}
			else {
				return lineRange.get(0) + "-" + lineRange.get(1);
			}
		}
	}
}
