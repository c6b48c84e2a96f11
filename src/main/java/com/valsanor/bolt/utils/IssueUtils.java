package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.iac.IaCCheck;
import com.valsanor.bolt.model.iac.IaCScanResultsFile;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.IssueSourceLibrary;
import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseDetails;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastFindingIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssuePackageFix;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import com.valsanor.bolt.model.settings.repo.ScannerSettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.IntegrationWorkflowRule;
import com.valsanor.bolt.model.ws.IntegrationWorkflowRuleValue;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.License;
import com.valsanor.bolt.model.ws.LicenseReference;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.bolt.model.ws.VulnerabilityFix;
import com.valsanor.bolt.model.ws.VulnerabilityPackageLevelFix;
import com.valsanor.common.imp.logger.Logger4JImpl;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Utilities class to operate on Lorlerix alerts
 */
public class IssueUtils {

	private static final String LORLERIX_EXPERT = "LORLERIX_EXPERT";
	
	public static final String SOURCE_LIBRARY = "Source Library"; 
	
	public static final String UNKNOWN_LICENSE_NAME = "Unknown (Requires Review)";

	public static String DEFAULT_BRANCH_PLACEHOLDER = "DEFAULT_BRANCH";

	public static final String LICENSE_ISSUE_TITLE_STATIC_TEXT = "License Policy Violation detected in ";

	public static final String LICENSE_ISSUE_TITLE_STATIC_TEXT_PLURAL = "License Policy Violations detected in ";

	public static final String MULTIPLE_LICENSES_SUFFIX = " (Multiple Licenses)";

	public static final String CONFIG_ISSUE_TITLE_STATIC_TEXT = "Action Required: Fix Mend Configuration File - ";

	public static final String MAINTENANCE_ISSUE_TITLE_STATIC_TEXT = "Action required: PAT for Mend is about to expire - ";

	public static final String UNKNOWN_FINDING_ID = "unknown";

	/**
	 * These marker patterns match within one line, because "." does not cross line breaks here.
	 * find() reads the first marker, and the greedy ".*" runs to the last closing tag on that
	 * line.
	 */
	private static final Pattern FINDING_GLOBAL_ID_PATTERN = Pattern
			.compile("<!-- <SAST-FINDING>(.*)</SAST-FINDING> -->");
	private static final Pattern FINDING_SNAPSHOT_ID_PATTERN = Pattern
			.compile("<!-- <SAST-FINDING-SNAPSHOT>(.*)</SAST-FINDING-SNAPSHOT> -->");
	private static final Pattern FINDING_BASE_BRANCHES_PATTERN = Pattern
			.compile("<!-- <SAST-FINDING-BRANCHES>(.*)</SAST-FINDING-BRANCHES> -->");
	private static final Pattern FINDING_FEATURE_BRANCHES_PATTERN = Pattern
			.compile("<!-- <SAST-FINDING-FEATURE-BRANCHES>(.*)</SAST-FINDING-FEATURE-BRANCHES> -->");
	/**
	 * Matches a trailing count such as " + 3 feature branches" or "1 feature branch". The plus
	 * sign is optional.
	 */
	private static final Pattern FEATURE_BRANCH_SUFFIX_PATTERN = Pattern.compile("\\s*\\+?\\s*(\\d+)\\s+feature\\s+branch(es)?$");

	/**
	 * Each pattern needs a checked box, "[x]" or "[X]", at the start of a line that follows a
	 * newline. The lazy tail means only the fixed prefix is matched.
	 */
	private static final Pattern SAST_SUPPRESSION_REASON_1_PATTERN = Pattern
			.compile("(\n- \\[[xX]] \\.\\.\\. as False Alarm.*?)", Pattern.DOTALL);
	private static final Pattern SAST_SUPPRESSION_REASON_2_PATTERN = Pattern
			.compile("(\n- \\[[xX]] \\.\\.\\. as Acceptable Risk.*?)", Pattern.DOTALL);
	private static final Pattern SAST_REMEDIATION_FEEDBACK_POSITIVE_PATTERN = Pattern
			.compile("(\n- \\[[xX]] :thumbsup: Like.*?)", Pattern.DOTALL);
	/**
	 * Maps alert library types to the package type names used in package-level fixes. Types not
	 * listed keep their own name in getPackageFix, and convertType returns null for them.
	 */
	private static final Map<String, String> packageTypeConverter = new HashMap<String, String>() {
		{
			put("javascript/Node.js", "NPM");
			put("Java", "JAVA");
			put("Python", "PYTHON");
			put("PHP", "PHP");
			put("Nuget", "NUGET");
			put("GO", "GO");
		}
	};

	protected static Logger logger = new Logger4JImpl(IssueUtils.class);

	/**
	 * Group scm issues by the vulnerability identifier extracted from the title line of the github issue.
	 * 
	 * Input param is a list of github issues. The method returns a map, which key is the vulnerability
	 * identifier and the value is the list of scm issue objects of this vulnerability matching this key. 
	 * 
	 * @param scmIssues	nullable
	 * @return	a map of scm issues grouped by vulnerability
	 */
	public static Map<String, List<Issue>> groupScmIssuesByVulnerability(List<Issue> scmIssues) {
		Map<String, List<Issue>> issuesMap = new HashMap<>();
		
		if (scmIssues != null) {
			for (Issue issue : scmIssues) {
				// The key is the first space-separated word of the title, upper-cased, so
				// "cve-2020-0001 in lib.jar" groups under "CVE-2020-0001". The title must not be
				// null.
				String vulIdentifier = issue.getTitle().split(" ")[0].toUpperCase().trim();
				if (issuesMap.containsKey(vulIdentifier)) { // Adding to a vulnerability group 
					issuesMap.get(vulIdentifier).add(issue);
				} else { // Adding a new vulnerability group
					issuesMap.put(vulIdentifier, new LinkedList<Issue>() {{add(issue);}});
				}
			}
		}
		return issuesMap;
	}
	
	
	
	/**
	 * Group scm issues by the library identifier extracted from the title line of the github issue.
	 * 
	 * Input param is a list of github issues. The method returns a map, which key is the library identifier
	 * and the value is the list of scm issue objects of this library matching this key. 
	 * 
	 * @param issues	nullable
	 * @return	a map of scm issues grouped by library
	 */
	public static Map<String, List<Issue>> groupScmIssuesByLibrary(List<Issue> issues) {
		Map<String, List<Issue>> issuesMap = new HashMap<>();
		
		if (issues != null) {
			for (Issue issue : issues) {
				String issueIdentifier;
                // Only the singular title text is matched. A plural title does not contain it and
                // is keyed by its whole trimmed title. For singular titles the key is the text
                // after the static part, minus the autoclosed and multiple-licenses suffixes. For
                // example, "License Policy Violation detected in a.jar (Multiple Licenses) -
                // autoclosed" becomes "a.jar".
                if (issue.getTitle().contains(LICENSE_ISSUE_TITLE_STATIC_TEXT)) {
                    issueIdentifier = issue.getTitle().split(LICENSE_ISSUE_TITLE_STATIC_TEXT)[1].replace(" - autoclosed", "").replace(MULTIPLE_LICENSES_SUFFIX, "").trim();
                } else {
                	issueIdentifier = issue.getTitle().trim();
                }
				if (issuesMap.containsKey(issueIdentifier)) { // Adding to a library group 
					issuesMap.get(issueIdentifier).add(issue);
				} else { // Adding a new library group
					issuesMap.put(issueIdentifier, new LinkedList<Issue>() {{add(issue);}});
				}
			}
		}
		return issuesMap;
	}
	
	/**
	 * Group scm issues by the title line of the github issue.
	 * 
	 * Input param is a list of github issues. The method returns a map, which key is the issue title
	 * and the value is the list of scm issue objects of this library matching this key. 
	 * 
	 * @param issues	nullable
	 * @return	a map of scm issues grouped by title
	 */
	public static Map<String, List<Issue>> groupScmIssuesByTitle(List<Issue> issues) {
		Map<String, List<Issue>> issuesMap = new HashMap<>();
		
		if (issues != null) {
			for (Issue issue : issues) {
				// Trims before removing the autoclosed suffix, so "X - autoclosed" and "X" fall in
				// the same group.
				String title = issue.getTitle().trim().replace(" - autoclosed", "");
				if (issuesMap.containsKey(title)) { // Adding to a title group 
					issuesMap.get(title).add(issue);
				} else { // Adding a new title group
					issuesMap.put(title, new LinkedList<Issue>() {{add(issue);}});
				}
			}
		}
		return issuesMap;
	}

	/**
	 * Group scm issues by the SAST issue identifier extracted from the title line of the github issue.
	 * Group issues by repo based on branch
	 * 
	 * Input param is a list of github issues. The method returns a map, which key is the repo based identifier
	 * and the value is the list of scm issue objects of this library matching this key. 
	 * 
	 * @param issues	nullable
	 * @return	a map of scm issues grouped by title
	 */
	public static Map<String, List<Issue>> groupSastIssuesByTitle(List<Issue> issues) {
		Map<String, List<Issue>> issuesMap = new HashMap<>();
		
		if (issues != null) {
			for (Issue issue : issues) {
				String identifier = extractSastRepoIssueIdentifier(issue.getTitle());
				if (issuesMap.containsKey(identifier)) {
					issuesMap.get(identifier).add(issue);
				} else {
					issuesMap.put(identifier, new LinkedList<Issue>() {{
						add(issue);
					}});
				}
			}
		}
		
		return issuesMap;
	}

	/**
	 * The key is the text before the first ": " plus the bracket content up to "]". For example,
	 * "Code Security Report: 5 findings [main]" gives "Code Security Report[main]". The bracket
	 * must follow a space, otherwise the key is only the prefix. Without a closing bracket,
	 * everything after " [" is kept.
	 */
	private static String extractSastRepoIssueIdentifier(String issueTitle) {
		String identifier = issueTitle.split(": ")[0];
		String[] splitByBracket = issueTitle.split(" \\[");
		if (splitByBracket.length > 1) {
			String bracketContent = splitByBracket[1];
			int closingBracketIdx = bracketContent.indexOf(']');
			if (closingBracketIdx >= 0) {
				bracketContent = bracketContent.substring(0, closingBracketIdx + 1);
			}
			identifier += "[";
			identifier += bracketContent;
		}
		
		return identifier;
	}

	/**
	 * Checks if the issue is a sast repo issue, based on the issue title
	 * @param issueTitle
	 */
	public static boolean isSastRepoIssue(String issueTitle) {
		// Requires both the exact prefix and a " [" anywhere in the title.
		String identifierPrefix = issueTitle.split(": ")[0];
		String[] splitByBracket = issueTitle.split(" \\[");
		return ("Code Security Report".equals(identifierPrefix) && splitByBracket.length > 1);
	}
	
	/**
	 * Get the branch name from a SAST repo issue branch name(branch name is between the brackets)
	 * Will return the default branch name if the branch name is not found in the issue title
	 * @param issue
	 * @param defaultBranch
	 */
	public static String getSastRepoIssueBranchName(Issue issue, String defaultBranch) {
		if (issue != null && issue.getTitle() != null) {
		    // matches() needs the whole title to fit, and the greedy ".+" makes the last "[" start
		    // the branch, so "Code Security Report: x [a] [dev]" yields "dev". The title must end
		    // in "]".
		    Pattern p = Pattern.compile("Code Security Report: .+\\[(.+)]");
		    Matcher m = p.matcher(issue.getTitle());
		    if (m.matches()) {
		    	return m.group(1);
		    }
		}
		return defaultBranch;
	}

	/**
	 * Get the branch name of a SAST issue from the branch markers in the issue body (base branches first, then feature branches),
	 * falling back to the branch name between the brackets of a SAST repo issue title.
	 * Will return the default branch name if the branch name is not found
	 * @param issue
	 * @param defaultBranch
	 */
	public static String getSastIssueBranchName(Issue issue, String defaultBranch) {
		// Branch markers in the body take precedence over the title, and base branches over
		// feature branches.
		if (issue != null) {
			List<String> baseBranches = getFindingBaseBranchNamesFromIssueBody(issue.getBody());
			if (ObjectUtils.isNotEmpty(baseBranches)) {
				return baseBranches.get(0);
			}
			List<String> featureBranches = getFindingFeatureBranchNamesFromIssueBody(issue.getBody());
			if (ObjectUtils.isNotEmpty(featureBranches)) {
				return featureBranches.get(0);
			}
		}
		return getSastRepoIssueBranchName(issue, defaultBranch);
	}

	/**
	 * Checks if the issue is a sast finding issue, based on the issue title
	 * @param issueTitle
	 */
	public static boolean isSastFindingIssue(String issueTitle) {
		String identifierPrefix = issueTitle.split(": ")[0];
		String[] splitByBracket = issueTitle.split(" \\[");
		return ("Code Security Finding".equals(identifierPrefix) && splitByBracket.length > 1);
	}
	
	/**
	 * Get the base branch names from a SAST finding issue branch names(branch names are a comma-separated list between the brackets)
	 * Will return empty list if not found
	 * @param issueTitle
	 * @param issueBody
	 */
	public static List<String> getSastFindingIssueBaseBranchNames(String issueTitle, String issueBody) {
		List<String> branchNames = getFindingBaseBranchNamesFromIssueBody(issueBody);
		if (ObjectUtils.isNotEmpty(branchNames)) {
			return branchNames;
		}
		if (issueTitle != null) {
			Pattern p = Pattern.compile("Code Security Finding: .+\\[(.+)]");
			Matcher m = p.matcher(issueTitle);
			if (m.matches() && ObjectUtils.isNotEmpty(m.group(1))) {
				// Drops a trailing feature-branch count so only base branch names remain:
				// "main,dev + 2 feature branches" gives "main" and "dev". Names are split on
				// commas without trimming. A bracket that holds only the suffix yields an empty
				// list.
				String bracketContent = FEATURE_BRANCH_SUFFIX_PATTERN.matcher(m.group(1)).replaceFirst("").trim();
				if (bracketContent.isEmpty()) {
					return List.of();
				}
				String[] branches = bracketContent.split(",");
		    	return List.of(branches);
		    }
		}
		return List.of();
	}

	/**
	 * Get the feature branch count from a SAST finding issue (parsed from the title suffix like "+ X feature branches")
	 * Will return 0 if count is not found
	 * @param issueTitle
	 */
	public static int getSastFindingIssueFeatureBranchCount(String issueTitle) {
		if (issueTitle != null) {
			Pattern p = Pattern.compile("Code Security Finding: .+\\[(.+)]");
			Matcher m = p.matcher(issueTitle);
			if (m.matches() && ObjectUtils.isNotEmpty(m.group(1))) {
				Matcher countMatcher = FEATURE_BRANCH_SUFFIX_PATTERN.matcher(m.group(1));
				if (countMatcher.find()) {
					// The count is the digit run of that suffix, for example 2 for "main + 2
					// feature branches". Digits beyond int range make parseInt throw
					// NumberFormatException.
					return Integer.parseInt(countMatcher.group(1));
				}
			}
		}
		return 0;
	}

	/**
	 * extracts the Finding ID from the issue body and groups the issues by it
	 * @param issues list of issue
	 */
	public static Map<String, List<Issue>> groupSastIssuesByFindingId(List<Issue> issues) {
		Map<String, List<Issue>> issuesMap = new HashMap<>();

		if (issues != null) {
			for (Issue issue : issues) {
				// All issues without a finding marker share one group under UNKNOWN_FINDING_ID.
				String findingId = getFindingGlobalIdFromIssueBody(issue.getBody());
				if (issuesMap.containsKey(findingId)) {
					issuesMap.get(findingId).add(issue);
				} else {
					issuesMap.put(findingId, new LinkedList<Issue>() {{add(issue);}});
				}
			}
		}

		return issuesMap;
	}

	/**
	 * The body must not be null here, unlike the snapshot and branch lookups, which accept null or
	 * empty bodies. Bodies without the marker get UNKNOWN_FINDING_ID.
	 */
	public static String getFindingGlobalIdFromIssueBody(String issueBody) {
		Matcher matcher = FINDING_GLOBAL_ID_PATTERN.matcher(issueBody);
		if (matcher.find()) {
			return matcher.group(1);
		} else {
			return UNKNOWN_FINDING_ID;
		}
	}

	public static String getFindingSnapshotIdFromIssueBody(String issueBody) {
		if (ObjectUtils.isNotEmpty(issueBody)) {
			Matcher matcher = FINDING_SNAPSHOT_ID_PATTERN.matcher(issueBody);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return UNKNOWN_FINDING_ID;
	}

	public static boolean hasFindingSnapshotId(String issueBody) {
		return ObjectUtils.isNotEmpty(issueBody) && (FINDING_SNAPSHOT_ID_PATTERN.matcher(issueBody).find());
	}

	public static List<String> getFindingBaseBranchNamesFromIssueBody(String issueBody) {
		if (ObjectUtils.isNotEmpty(issueBody)) {
			Matcher m = FINDING_BASE_BRANCHES_PATTERN.matcher(issueBody);
			if (m.find() && ObjectUtils.isNotEmpty(m.group(1))) {
				return List.of(m.group(1).split(","));
			}
		}
		return List.of();
	}

	public static List<String> getFindingFeatureBranchNamesFromIssueBody(String issueBody) {
		if (ObjectUtils.isNotEmpty(issueBody)) {
			Matcher m = FINDING_FEATURE_BRANCHES_PATTERN.matcher(issueBody);
			if (m.find() && ObjectUtils.isNotEmpty(m.group(1))) {
				return List.of(m.group(1).split(","));
			}
		}
		return List.of();
	}

	public static String getSuppressionReason(Account sender, String checkBoxText) {
		StringBuilder reason = new StringBuilder();
		reason.append("Suppressed");
		// If both boxes are checked, the false alarm reason wins.
		if (SAST_SUPPRESSION_REASON_1_PATTERN.matcher(checkBoxText).find()) {
			reason.append(" as false positive");
		} else if (SAST_SUPPRESSION_REASON_2_PATTERN.matcher(checkBoxText).find()) {
			reason.append(" as acceptable risk");
		}
		if (sender != null) {
			reason.append(String.format(" by %s", sender.getName()));
		}
		return reason.toString();
	}

	public static String getSuppressionRequestReason(Account sender, String checkBoxText) {
		StringBuilder reason = new StringBuilder();
		reason.append("Suppression requested");
		if (SAST_SUPPRESSION_REASON_1_PATTERN.matcher(checkBoxText).find()) {
			reason.append(" as **false positive**");
		} else if (SAST_SUPPRESSION_REASON_2_PATTERN.matcher(checkBoxText).find()) {
			reason.append(" as **acceptable risk**");
		}
		if (sender != null) {
			reason.append(String.format(" by *%s*", sender.getName()));
		}
		return reason.toString();
	}

	public static boolean isFeedbackPositive(String checkBoxText) {
		return SAST_REMEDIATION_FEEDBACK_POSITIVE_PATTERN.matcher(checkBoxText).find();

	}

	/**
	 * match the pattern and extract the result part of the checkbox container. Will return null if the checkbox is not found
	 * @param body the body of the comment
	 * @param checkBoxPattern the pattern of the checkbox
	 */
	public static String extractCheckBoxText(String body, Pattern checkBoxPattern) {
		// checkBoxPattern must define capturing group 1, because that group is returned.
		Matcher checkBoxMatcher = checkBoxPattern.matcher(body);
		if (checkBoxMatcher.find()) {
			return checkBoxMatcher.group(1);
		}
		return null;
	}

	/**
	 * match the pattern and extract the result of the checkbox container. Will return null if the checkbox is not found or empty
	 * @param body the body of the comment
	 * @param checkBoxPattern the pattern of the checkbox
	 * @param jsonPattern the json part of the checkbox
	 */
	public static String extractInputJson(String body, Pattern checkBoxPattern, Pattern jsonPattern) {
		// jsonPattern must also define capturing group 1. The result is null when either the
		// checkbox or the JSON part is missing.
		String checkBoxText = extractCheckBoxText(body, checkBoxPattern);
		if (checkBoxText != null) {
			Matcher jsonMatcher = jsonPattern.matcher(checkBoxText);
			if (jsonMatcher.find()) {
				return jsonMatcher.group(1);
			}
		}
		return null;
	}

	/**
	 * Group scm issues by the direct dependency extracted from the title line of the github issue.
	 * 
	 * Input param is a list of github issues. The method returns a map, which key is the dependency
	 * identifier and the value is the list of scm issue objects of this library matching this key. 
	 * 
	 * @param issues	nullable
	 * @return	a map of scm issues grouped by direct dependency
	 */
	public static Map<String, List<Issue>> groupScmIssuesByDirectDependency(List<Issue> issues) {
		Map<String, List<Issue>> issuesMap = new HashMap<>();
		
		if (issues != null) {
			for (Issue issue : issues) {
				// The key is the title text before the first ": ", trimmed. A title without ": "
				// is keyed whole.
				String depIdentifier = issue.getTitle().split(": ")[0].trim();
				if (issuesMap.containsKey(depIdentifier)) { // Adding to a direct dependency group 
					issuesMap.get(depIdentifier).add(issue);
				} else { // Adding a new direct dependency group
					issuesMap.put(depIdentifier, new LinkedList<Issue>() {{add(issue);}});
				}
			}
		}
		return issuesMap;
	}


	/**
	 * Constructs license issue objects out of the lib alerts in WS alert file to create a license policy violation issue in the repository.
	 * <p>
	 * This method constructs a license issue object to be used in issue generation in GH/GL, following a WS scan.
	 * <p>
	 * The method returns a map of prepared license issue objects, one per each library alerted.
	 * Uses an empty default branch name.
	 * @param lorleRixSecurityScanResults
	 * @param repoName
	 * @return Map of prepared license issue objects by library identifier
	 */
	public static Map<String, LicenseIssue> getLicenseIssues(LorleRixScanResults lorleRixSecurityScanResults, String repoName) {
		return getLicenseIssues(lorleRixSecurityScanResults, repoName, "");

	}
	
	public static Map<String, LicenseIssue> getLicenseIssues(LorleRixScanResults lorleRixSecurityScanResults, String repoName, String defaultBranch) {
		Map<String, LicenseIssue> licenseIssues = new HashMap<>();
		
		// Group the alerts by library
		Map<String, Alert> libAlerts = groupAlertsByLibrary(lorleRixSecurityScanResults.getLicenseAlerts());
		
		// Build license issue objects based on group alerts and scan input
		for (Entry<String, Alert> libAlert : libAlerts.entrySet()) {
			String libIdentifier = libAlert.getKey();
			Alert alert = libAlert.getValue();
			LicenseIssue licenseIssue = new LicenseIssue();
			
			if (StringUtils.isNotBlankOrWhitespace(lorleRixSecurityScanResults.getBranchName())) {
				// The branch name may carry the default-branch placeholder, which is replaced by
				// the given default branch.
				licenseIssue.getBranchNames().add(lorleRixSecurityScanResults.getBranchName().replace(DEFAULT_BRANCH_PLACEHOLDER, defaultBranch));
			}
			
			Library library = alert.getLibrary();
			
			IssueLibrary issueLibrary;
			
				if (library.getType().equals(SOURCE_LIBRARY)) {
					List<SourceFile> sourceFiles = AlertUtils.getAlertSourceFiles(library.getSourceFiles(), repoName);
					issueLibrary = new IssueSourceLibrary(library, sourceFiles);
				} else {
					String keyUuid = library.getKeyUuid();
					String libPath = LibraryUtils.getPackagePath(keyUuid, lorleRixSecurityScanResults.getLibLocations(), repoName);
					String dependencyFilePath = LibraryUtils.findDependencyFile(keyUuid, lorleRixSecurityScanResults.getLibLocations(), repoName);
					List<Library> dependencyTree = new ArrayList<>();
					LibraryUtils.getDependencyTree(lorleRixSecurityScanResults.getLibHierarchies(), keyUuid, dependencyTree);
					Collections.reverse(dependencyTree); // Reverse the tree
					issueLibrary = new IssuePackage(library, libPath, dependencyFilePath, dependencyTree, null);
				}
				
			// Libraries with a blank name produce no license issue.
			if (StringUtils.isBlankOrWhitespace(issueLibrary.getName())) { // Skipping libraries without valid name
				continue;
			}
				
			licenseIssue.setLibrary(issueLibrary);
			licenseIssue.setPolicyName(alert.getDescription());
			
			if (library.getLicenses() != null && !library.getLicenses().isEmpty()) {
				for (License license : library.getLicenses()) {
					String licenseName = license.getName();
					String licenseUrl = license.getUrl();
					String licenseReference = null;
					String violatedPolicyName = license.getViolatedPolicyName();
					
					if (license.getReferences() != null && !license.getReferences().isEmpty()) {
						for (LicenseReference reference : license.getReferences()) {
							if (reference != null && StringUtils.isNotBlankOrWhitespace(reference.getUrl())) {
								// A reference counts only if its URL starts with "http", which
								// also covers https. With several such references, the last one
								// wins.
								if (reference.getUrl().startsWith("http")) {
									licenseReference = reference.getUrl();
								}
							}
						}
					}
					if (StringUtils.isNotBlankOrWhitespace(violatedPolicyName)) {
						// Set as soon as any license names a violated policy, and never cleared
						// for this library.
						licenseIssue.setCascadingPoliciesEnabled(true);
					}
					LicenseDetails licenseDetails = new LicenseDetails(licenseName, licenseUrl, licenseReference, violatedPolicyName);
					licenseIssue.getLicenses().add(licenseDetails);
				}
				
				licenseIssues.put(libIdentifier, licenseIssue);
			} else { // No licenses detected -> unknown license
				LicenseDetails licenseDetails = new LicenseDetails(UNKNOWN_LICENSE_NAME, null, null, null);
				licenseIssue.getLicenses().add(licenseDetails);
				licenseIssues.put(libIdentifier, licenseIssue);
			}
		} 
		return licenseIssues;
	}
	
	/**
	 * Builds issues for each branch and merges them by direct dependency key. The group object
	 * from the first branch that has a key is kept, and later branches only add to its
	 * vulnerability map.
	 */
	public static Map<String, DependencyGroupedVulnerabilityIssue> getDependencyGroupedVulnerabilityIssues(LogContext logContext, RepositorySettings repoSettings,
			List<LorleRixScanResults> scanResultsByBranch, String repoName, String defaultBranchName, CvssDisplayMode cvssDisplayMode) {

		Map<String, DependencyGroupedVulnerabilityIssue> mergedVulnerabilityIssues = new HashMap<>();
	
		for (LorleRixScanResults scanResultByBranch : scanResultsByBranch) {
			Map<String, DependencyGroupedVulnerabilityIssue> vulnerabilityIssues = getDependencyGroupedVulnerabilityIssues(logContext, repoSettings,
					scanResultByBranch, repoName, defaultBranchName, cvssDisplayMode);
			
			mergeDependencyGroupedVulnerabilityIssues(mergedVulnerabilityIssues, vulnerabilityIssues);
		}
			
		return mergedVulnerabilityIssues;
	}
	
	/**
	 * Constructs dependency grouped vulnerability issue objects out of the vulnerability alerts in WS alert file to create a vulnerabilities issue in the repository.
	 * <p>
	 * This method constructs a grouped vulnerability issue object to be used in issue generation in GH/GL, following a WS scan.
	 * <p>
	 * The method returns a map of prepared grouped vulnerability issue objects, one per each direct dependency.
	 * 
	 * Uses an empty default branch name.
	 * 
	 * @param lorleRixSecurityScanResults
	 * @param repoName
	 * @param cvssDisplayMode 
	 * @return
	 */
	public static Map<String, DependencyGroupedVulnerabilityIssue> getDependencyGroupedVulnerabilityIssues(LogContext logContext, RepositorySettings repoSettings,
			LorleRixScanResults lorleRixSecurityScanResults, String repoName, CvssDisplayMode cvssDisplayMode) {

		return getDependencyGroupedVulnerabilityIssues(logContext, repoSettings, lorleRixSecurityScanResults, repoName, "", cvssDisplayMode);
	}
	
	public static Map<String, DependencyGroupedVulnerabilityIssue> getDependencyGroupedVulnerabilityIssues(LogContext logContext, RepositorySettings repoSettings,
			LorleRixScanResults lorleRixSecurityScanResults, String repoName, String defaultBranch, CvssDisplayMode cvssDisplayMode) {
	
		// Grouping alerts by direct dependency
		Map<String, List<Alert>> dependencyGroupedAlerts = new HashMap<>();
		Map<String, IssuePackage> directDepRecord = new HashMap<String, IssuePackage>();
		
		List<Alert> alerts = lorleRixSecurityScanResults.getVulAlerts();
		
		for (Alert alert : alerts) {
			Library library = alert.getLibrary();
			
			if (alert.isDirectDependency()) { // FD is direct dependency
				String libraryId;
				// Direct alerts are keyed by name for source libraries and by file name otherwise.
				// Nested alerts always use the direct library's file name.
				if (library.getType().equals(SOURCE_LIBRARY)) {
					libraryId = library.getName();
				} else {
					libraryId = library.getFilename();
				}
				if (dependencyGroupedAlerts.containsKey(libraryId)) {
					dependencyGroupedAlerts.get(libraryId).add(alert);
				} else {
					dependencyGroupedAlerts.put(libraryId, new ArrayList<Alert>(Arrays.asList(alert)));
				}
			} else {
				// FD is nested, need to find all direct dependencies which brought it
				String keyUuid = library.getKeyUuid();
				Map<String, List<Library>> dependencyTrees = LibraryUtils.getDependencyTrees(lorleRixSecurityScanResults.getLibHierarchies(), keyUuid);
				
				// A nested alert without any dependency tree is logged and left out of every
				// group.
				if (dependencyTrees == null || dependencyTrees.isEmpty()) {
					logger.error(logContext, "Skipping Dependency - Failed to find dependency tree for library: " + library.getFilename() + " with keyUuid: " + keyUuid);
				}
				else {
					// A nested alert reached through several direct dependencies is added to the
					// group of each of them. The direct dependency is taken as the last element of
					// each tree.
					for (List<Library> dependencyTree : dependencyTrees.values()) {
						Library directLib = dependencyTree.get(dependencyTree.size() - 1);
						
						if (dependencyGroupedAlerts.containsKey(directLib.getFilename())) {
							dependencyGroupedAlerts.get(directLib.getFilename()).add(alert);
						} else {
							dependencyGroupedAlerts.put(directLib.getFilename(), new ArrayList<Alert>(Arrays.asList(alert)));
						}
						
						String libPath = LibraryUtils.getPackagePath(keyUuid, lorleRixSecurityScanResults.getLibLocations(), repoName);
						String dependencyFilePath = LibraryUtils.findDependencyFile(directLib.getKeyUuid(), lorleRixSecurityScanResults.getLibLocations(), repoName);
						// This record is only a fallback for the group's library, and its tree
						// holds just the direct library. A later tree with the same direct
						// dependency replaces an earlier record.
						directDepRecord.put(directLib.getFilename(), new IssuePackage(directLib, libPath, dependencyFilePath, Arrays.asList(directLib), null));
						}
					}
				}
		}
	
		Map<String, DependencyGroupedVulnerabilityIssue> dependencyGroupedVulnerabilityIssues = new HashMap<>();
		
		for (Entry<String, List<Alert>> entry : dependencyGroupedAlerts.entrySet()) {
			// Works on a clone so that narrowing the vulnerability alerts to this dependency's
			// group leaves the caller's scan results with their full list.
			LorleRixScanResults tempScanResults = lorleRixSecurityScanResults.clone();
			tempScanResults.setVulAlerts(entry.getValue());
			Map<String, VulnerabilityIssue> vulnerabilityIssues = getVulnerabilityIssues(repoSettings, tempScanResults, repoName, defaultBranch, cvssDisplayMode, entry.getKey());
			IssueLibrary issueLibrary = null;
			for (VulnerabilityIssue issue : vulnerabilityIssues.values()) {
				// Prefers the issue library whose name equals the group key, which exists when the
				// direct dependency is itself vulnerable. Otherwise the record built for nested
				// alerts is used. issueLibrary stays null when neither applies.
				if(entry.getKey().equals(issue.getSingleLibrary().getName())) {
					issueLibrary = issue.getSingleLibrary();
					break;
				}
			}
			if(issueLibrary == null && directDepRecord.containsKey(entry.getKey())) {
				issueLibrary = directDepRecord.get(entry.getKey());
			}
			dependencyGroupedVulnerabilityIssues.put(entry.getKey(),
					new DependencyGroupedVulnerabilityIssue(issueLibrary, vulnerabilityIssues));
		}

		return dependencyGroupedVulnerabilityIssues;
	}
	
	public static Map<String, VulnerabilityIssue> getVulnerabilityIssues(RepositorySettings repoSettings,
			List<LorleRixScanResults> scanResultsByBranch, String repoName, String defaultBranchName, CvssDisplayMode cvssDisplayMode) {
		
		Map<String, VulnerabilityIssue> mergedVulnerabilityIssues = new HashMap<>();
		
		for (LorleRixScanResults scanResultByBranch : scanResultsByBranch) {
			Map<String, VulnerabilityIssue> vulnerabilityIssues = getVulnerabilityIssues(repoSettings, scanResultByBranch, repoName, defaultBranchName, cvssDisplayMode);
			
			mergeVulnerabilityIssues(mergedVulnerabilityIssues, vulnerabilityIssues);
		}
		
		return mergedVulnerabilityIssues;
	}
	
	public static Map<String, VulnerabilityIssue> getVulnerabilityIssues(RepositorySettings repoSettings, 
			LorleRixScanResults lorleRixSecurityScanResults, String repoName, CvssDisplayMode cvssDisplayMode) {
		return getVulnerabilityIssues(repoSettings, lorleRixSecurityScanResults, repoName, "", cvssDisplayMode);
	}
	
	/**
	 * Constructs vulnerability issue objects out of the vulnerability alerts in WS alert file to create a vulnerabilities issue in the repository.
	 * <p>
	 * This method constructs a vulnerability issue object to be used in issue generation in GH/GL, following a WS scan.
	 * <p>
	 * The method returns a map of prepared vulnerability issue objects, one per each vulnerability alerted.
	 * 
	 * @param lorleRixSecurityScanResults
	 * @param repoName
	 * @param cvssDisplayMode 
	 * @return
	 */
	public static Map<String, VulnerabilityIssue> getVulnerabilityIssues(RepositorySettings repoSettings, LorleRixScanResults lorleRixSecurityScanResults, String repoName, String defaultBranch, CvssDisplayMode cvssDisplayMode) {
		return getVulnerabilityIssues(repoSettings, lorleRixSecurityScanResults, repoName, defaultBranch, cvssDisplayMode, null);
	
	}
	
	
	public static Map<String, VulnerabilityIssue> getVulnerabilityIssues(RepositorySettings repoSettings, LorleRixScanResults lorleRixSecurityScanResults, String repoName, String defaultBranch, CvssDisplayMode cvssDisplayMode, String directDependencyName) {			
		Map<String, VulnerabilityIssue> vulnerabilityIssues = new HashMap<>();
		
		// Group the alerts by vulnerability, for each we have set of affected libs. Grouping supports WS issue logic.
		Map<String, Pair<Alert, List<Library>>> alertLibsPairs = getVulToAlertsAndLibMap(lorleRixSecurityScanResults.getVulAlerts());
		
		
		// Build vulnerability issue objects based on grouped alerts and scan input
		for (Entry<String, Pair<Alert,List<Library>>> alertLibPair : alertLibsPairs.entrySet()) {
			
			String vulIdentifier = alertLibPair.getKey();
			Alert alert = alertLibPair.getValue().getKey();
			List<Library> libs = alertLibPair.getValue().getValue();
			VulnerabilityAlert vulnerabilityAlert = alert.getVulnerabilityAlert();
			
			
			VulnerabilityFix topFix = vulnerabilityAlert.getTopFix();
			
			// If the top fix has another origin, prefer a LorleRix expert fix from all fixes when one exists
			if (topFix != null && topFix.getOrigin() != null && !LORLERIX_EXPERT.equals(topFix.getOrigin())) {
				for (VulnerabilityFix allFix : vulnerabilityAlert.getAllFixes()) {
					if (LORLERIX_EXPERT.equals(allFix.getOrigin())) {
						topFix = allFix;
						break;
					}
				}
			}
			
			// Missing repoSettings or scan settings read as exploitability off, as the checks
			// further down accept null.
			VulnerabilityIssue vulnerabilityIssue = new VulnerabilityIssue(vulnerabilityAlert, topFix, AlertUtils.isCvss3Score(vulnerabilityAlert, cvssDisplayMode),repoSettings != null && repoSettings.getScanSettings() != null && repoSettings.getScanSettings().isExploitability());
			
			if (StringUtils.isNotBlankOrWhitespace(lorleRixSecurityScanResults.getBranchName())) {
				vulnerabilityIssue.getBranchNames().add(lorleRixSecurityScanResults.getBranchName().replace(DEFAULT_BRANCH_PLACEHOLDER, defaultBranch));
			}

			VulnerabilityIssuePackageFix fix; // Used if not source file alert
			String keyUuid;
			String libPath;
			String dependencyFilePath;
			List<Library> dependencyTree;
			for (Library library : libs) {
				
				IssueLibrary issueLibrary;
				
				if (library.getType().equals(SOURCE_LIBRARY)) {
					List<SourceFile> sourceFiles = AlertUtils.getAlertSourceFiles(vulnerabilityAlert, repoName);
					issueLibrary = new IssueSourceLibrary(library, sourceFiles);
				} else {
					fix = getPackageFix(topFix, library);
					keyUuid = library.getKeyUuid();
					libPath = LibraryUtils.getPackagePath(keyUuid, lorleRixSecurityScanResults.getLibLocations(), repoName);
					dependencyFilePath = LibraryUtils.findDependencyFile(keyUuid, lorleRixSecurityScanResults.getLibLocations(), repoName);

					if(StringUtils.isBlankOrWhitespace(directDependencyName))
					{
						dependencyTree = new ArrayList<>();
						LibraryUtils.getDependencyTree(lorleRixSecurityScanResults.getLibHierarchies(), keyUuid, dependencyTree);

					} else
					{
						// With a direct dependency name, only the tree running through that
						// dependency is used. An alert that this dependency does not reach gets an
						// empty tree.
						dependencyTree = LibraryUtils.getDependencyTrees(lorleRixSecurityScanResults.getLibHierarchies(), keyUuid).getOrDefault(directDependencyName, new ArrayList<>());
					}
					// Reversal moves the last element to the front. For trees from
					// getDependencyTrees, that element is the direct dependency.
					Collections.reverse(dependencyTree); // Reverse the tree
					issueLibrary = new IssuePackage(library, libPath, dependencyFilePath, dependencyTree, fix);
				}
				
				vulnerabilityIssue.getLibraries().add(issueLibrary);
			}
			boolean addRemediateData = false;
			List<IntegrationWorkflowRule> rules;
			Map<String, Object> remediateSettings = repoSettings == null ? null : repoSettings.getRemediateSettings();

			try {
				// A workflowRules map with an "enabled" key in the repository's remediate settings
				// takes precedence over the rules delivered with the scan results. Any exception
				// while reading or interpreting it, such as a failed cast, leaves an empty rule
				// list and so disables remediation for this issue.
				if (remediateSettings != null
						&& remediateSettings.containsKey("workflowRules")
						&& remediateSettings.get("workflowRules") instanceof Map
						&& ((Map<String, Object>) remediateSettings.get("workflowRules")).containsKey("enabled")) {
					rules = getInterpretWorkflowRules((Map<String, Object>) remediateSettings.get("workflowRules"));
				} else {
					rules = lorleRixSecurityScanResults.getWorkflowRules();
				}
			} catch (Exception e) {
				rules = new ArrayList<IntegrationWorkflowRule>();
			}
			addRemediateData = applyIntegrationWorkflowRules(rules, vulnerabilityIssue);

			vulnerabilityIssue.setRemediationEnabled(addRemediateData);
			// Both flags start equal here. They can differ only after merging, where one merges as
			// a plain OR and the other as a tri-state.
			vulnerabilityIssue.setRemediationConfigEnabled(addRemediateData);
			
			vulnerabilityIssue.setReachabilityEnabled(isReachabilityEnabled(repoSettings));
			
			vulnerabilityIssues.put(vulIdentifier, vulnerabilityIssue);
		}
		
		return vulnerabilityIssues;
	}

	
	/**
	 * Reachability is off when the settings or their scanner settings are missing.
	 */
	private static boolean isReachabilityEnabled(RepositorySettings repoSettings) {
		if (repoSettings != null) {
			ScannerSettings scanSettings = repoSettings.getScanSettings();
			if (scanSettings != null) {
				return scanSettings.isEnableReachability();
			}
		}
		return false;
	}

	public static String convertType(String type){
		return packageTypeConverter.get(type);
	}
	
	/**
	 * Builds at most one organization-scope generateFixPR rule from the repository's workflowRules
	 * map. "enabled" must hold Boolean true, otherwise the list is empty. A missing or non-Boolean
	 * value throws, and the caller turns that into an empty rule list.
	 */
	private static List<IntegrationWorkflowRule> getInterpretWorkflowRules(Map<String, Object> workflowRules){
		List<IntegrationWorkflowRule> rules = new ArrayList<IntegrationWorkflowRule>();
		if (workflowRules.containsKey("enabled") && (Boolean) workflowRules.get("enabled")){
			IntegrationWorkflowRule rule = new IntegrationWorkflowRule();
			rule.setScope("Organization");
			rule.setAction("generateFixPR");
			IntegrationWorkflowRuleValue ruleValue = new IntegrationWorkflowRuleValue();
			boolean useDefaultProperties = true;
			// Score bounds are cast to Double, so a value of any other numeric type throws
			// ClassCastException and again leaves the caller with no rules. An absent bound
			// defaults to 0.0 or 10.0.
			if (workflowRules.containsKey("minVulnerabilityScore")) {
				ruleValue.setFromScore((Double) workflowRules.get("minVulnerabilityScore"));
				rule.setType("securityVulnerabilityScore");
				useDefaultProperties = false;
			}else {
				ruleValue.setFromScore(0.0);
			}
			if (workflowRules.containsKey("maxVulnerabilityScore")) {
				ruleValue.setToScore((Double) workflowRules.get("maxVulnerabilityScore"));
				rule.setType("securityVulnerabilityScore");
				useDefaultProperties = false;
			}else {
				ruleValue.setToScore(10.0);
			}
			// This branch runs last and its setType wins. When both score bounds and a severity
			// are given, the rule is judged by severity and the scores are ignored. A severity
			// outside the four upper-case names falls back to LOW.
			if (workflowRules.containsKey("minVulnerabilitySeverity")) {
				String[] allowedValues = {"CRITICAL", "HIGH", "MEDIUM", "LOW"};
				String minSeverity = (String) workflowRules.get("minVulnerabilitySeverity");
				if (Arrays.stream(allowedValues).anyMatch(val -> val.equals(minSeverity))) {
					ruleValue.setSeverity((String) workflowRules.get("minVulnerabilitySeverity"));
				}else {
					ruleValue.setSeverity("LOW");
				}
				rule.setType("securityVulnerabilitySeverity");
				useDefaultProperties = false;
			}else {
				ruleValue.setSeverity("LOW");
			}
			// With none of the three keys present, the rule becomes a LOW severity rule, which
			// accepts alerts of every severity in applyIntegrationWorkflowRules.
			if (useDefaultProperties) {
				rule.setType("securityVulnerabilitySeverity");
				ruleValue.setSeverity("LOW");
			}
			rule.setValue(ruleValue);
			rules = Stream.of(rule).collect(Collectors.toList());
		}
		return rules;
	}
	
	/**
	 * Constructs an IaC issue objects out of the checks found in the WS iac scan results file.
	 * @param iacScanResultFiles - all the iac scan results files 
	 * @param skippedIaCIssueIdentifiers - a list of unique keys of iac violation issues that need to be skipped
	 * @return A map of unique keys and iac violation issues ready to create git issues
	 */
	public static Map<String, IaCIssue> getUnskippedIaCViolationIssues(List<IaCScanResultsFile> iacScanResultFiles, List<String> skippedIaCIssueIdentifiers) {
		Map<String, IaCIssue> iacIssues = new HashMap<>();
		for (IaCScanResultsFile iacScanResults : iacScanResultFiles) {
			IaCCheck[] failedChecks = iacScanResults.getResults().getFailedChecks();
			String checkType = iacScanResults.getCheckType();
			for (IaCCheck check : failedChecks) {
				IaCIssue issue = new IaCIssue(StringUtils.trim(check.getCheckName()), checkType, check.getFilePath(), check.getFileLineRange());
				// Checks with identical unique keys collapse to the last one found.
				if (skippedIaCIssueIdentifiers == null || !skippedIaCIssueIdentifiers.contains(issue.getUniqueKey())) {
					iacIssues.put(issue.getUniqueKey(), issue);
				}
			}
		}
		return iacIssues;
	}
	
	public static Map<String, IaCIssue> getIaCViolationIssues(List<IaCScanResultsFile> iacScanResultFiles) {
		return getUnskippedIaCViolationIssues(iacScanResultFiles, null);
	}

	/**
	 * Constructs a SAST issue object out of the SAST scan results for the repository
	 * @param sastScanResults
	 * @param repoBranchIdentifiers
	 * @return A map holding the SAST issue ready to create a git issue, with branch based identifier as key
	 */
	public static Map<String, SastRepoIssue> getSastRepoIssues(SastScanResults sastScanResults, ScmRepoBranchIdentifiers repoBranchIdentifiers) {
		// Set.of throws on a null branch name. The returned single-entry map is immutable.
		SastRepoIssue issue = new SastRepoIssue(sastScanResults, Set.of(repoBranchIdentifiers.getBranchName()));
		String identifier = extractSastRepoIssueIdentifier(issue.createIssueTitle());
		return Map.of(identifier, issue);
	}

	/**
	 * Constructs SAST finding issue objects out of the SAST findings in the scan results for the repository
	 * @param scanResults
	 * @param minSeverityLevel
	 * @param repoBranchIdentifiers
	 * @param isBaseBranch
	 * @return A map holding the SAST findings issues ready to create git issues, with global id as key
	 */
	public static Map<String, SastFindingIssue> getSastFindingIssues(SastScanResults scanResults, String minSeverityLevel, ScmRepoBranchIdentifiers repoBranchIdentifiers, boolean isBaseBranch) {
		// A finding is kept when the minimum severity compares at or above the finding's severity
		// (compareTo >= 0). The minimum level is lower-cased before the lookup, so it must not be
		// null. distinct() drops findings that are equal, but two unequal findings that share a
		// global id still make Collectors.toMap throw IllegalStateException.
		return scanResults.getFindings().stream().distinct().filter(finding -> SastFindingSeverity.getType(minSeverityLevel.toLowerCase()).compareTo(finding.getSeverity()) >= 0)
				.collect(Collectors.toMap(SastFinding::getGlobalId, finding -> {
					SastFindingIssue issue = new SastFindingIssue(finding);
					if (isBaseBranch) {
						issue.setBranchNames(Set.of(repoBranchIdentifiers.getBranchName()));
					} else {
						issue.setFeatureBranchNames(Set.of(repoBranchIdentifiers.getBranchName()));
					}
					issue.setOnFeatureBranch(!isBaseBranch);
					issue.setSuppressionReasons(scanResults.getSuppressionReasons());
					issue.setStartTime(scanResults.getStartTime());
					issue.setResultsUrl(scanResults.getResultsUrl());
					issue.setUnifiedPlatform(scanResults.isUnifiedPlatform());
					issue.setSuppressionEnabled(scanResults.isSuppressionEnabled());
					issue.setSuppressionRequestEnabled(scanResults.isSuppressionRequestEnabled());
					issue.setCommentActionsEnabled(scanResults.isCommentActionsEnabled());
					issue.setCommentInfoEnabled(scanResults.isCommentInfoEnabled());
					issue.setCodeTrainingEnabled(scanResults.isCodeTrainingEnabled());
					issue.setDiscussionEnabled(scanResults.isDiscussionEnabled());
					return issue;
				}));
	}
	
	
	


	/* Internal functions for operations on WS alerts */
	
	/**
	 * Group together all the alerts for same library, take the identifier into regard.
	 * Only the first alert per library is kept.
	 *
	 * @param alerts
	 * @return
	 */
	private static Map<String, Alert> groupAlertsByLibrary(List<Alert> alerts) {
		
		// Insertion order is kept and only the first alert per library survives, so later license
		// alerts for that library never reach the issue. Source libraries are keyed by name, all
		// others by file name.
		Map<String, Alert> libToAlertMap = new LinkedHashMap<String, Alert>();
		
		for (Alert alert : alerts) {
			String libIdentifier;
			if (alert.getLibrary().getType().equals(SOURCE_LIBRARY)) {
				libIdentifier = alert.getLibrary().getName();
			} else {
				libIdentifier = alert.getLibrary().getFilename();
			}
			if (!libToAlertMap.containsKey(libIdentifier)) {
				libToAlertMap.put(libIdentifier, alert);
			}			
		}			
		
		return libToAlertMap;
	}
	
	/**
	 * Group together all the alerts/libs details per same vulnerability.
	 * 
	 * Note that this method assumes that these libs are alerted ones,
	 * contains the vulnerability in cause.
	 * 
	 * @param alerts
	 * @return
	 */
	private static Map<String, Pair<Alert, List<Library>>> getVulToAlertsAndLibMap(List<Alert> alerts) {
		// Insertion order is kept. The first alert seen for a vulnerability becomes its
		// representative, and later alerts for the same vulnerability only add their library.
		// Names are upper-cased and trimmed, so "abc " and "ABC" fall in the same group.
		Map<String, Pair<Alert, List<Library>>> vulToAlertAndLibMap = new LinkedHashMap<String, Pair<Alert,List<Library>>>();

		for (Alert alert : alerts) {

			String vulIdentifier = alert.getVulnerabilityAlert().getName().toUpperCase().trim();
			Pair<Alert, List<Library>> alertLibsPair;
			if (vulToAlertAndLibMap.containsKey(vulIdentifier)) {
				alertLibsPair = vulToAlertAndLibMap.get(vulIdentifier);
			}
			else {
				List<Library> libs = new ArrayList<Library>();
				alertLibsPair = new Pair<Alert, List<Library>>(alert, libs);
				vulToAlertAndLibMap.put(vulIdentifier, alertLibsPair);
			}


			alertLibsPair.getValue().add(alert.getLibrary());
		}

		return vulToAlertAndLibMap;
	}
	
	/**
	 * Prepare library fix to attach to each vulnerability alert (if applies)
	 * @param topFix
	 * @param lib
	 * @return a package fix object with info about such package fix details
	 */
	private static VulnerabilityIssuePackageFix getPackageFix(VulnerabilityFix topFix, Library lib) {
		
		if (topFix == null || lib == null) {
			return null;
		}
		
		if (LORLERIX_EXPERT.equals(topFix.getOrigin())) {
			
			String oldFixVersion = topFix.getFixResolution();
			String packageVersion = lib.getVersionId();
			String packageType = lib.getType();
			String packageName;
			// Java and Maven packages are named groupId:artifactId, for example
			// "org.example:core", so they line up with the package names in package-level fixes.
			if (packageType.equalsIgnoreCase("java") || packageType.equalsIgnoreCase("MAVEN_ARTIFACT")) {
				packageName = lib.getGroupId() + ":" +  lib.getArtifactId();
			} 
			else {
				packageName = lib.getName();
			}
			
			if (packageTypeConverter.containsKey(packageType)) {
				packageType = packageTypeConverter.get(packageType);
			}
			
			String newMinimalFixVersion = topFix.getMinimalFixVersionFromExtraData();
			String minimalAffectedVersion = topFix.getMinimalAffectedVersionFromExtraData();

			// Starts from the versions in the fix's extra data and lets each matching
			// package-level fix override them, so the last match wins. A match needs the same
			// package name, the same converted type ignoring case, and the library's exact version
			// string among the affected versions.
			for (VulnerabilityPackageLevelFix fix : topFix.getPackageLevelFixes()) {
				if (!packageName.equals(fix.getPackageName()) || !packageType.equalsIgnoreCase(fix.getPackageType())) {
					continue;
				}
				
				if (!fix.getAffectedVersions().contains(packageVersion)) {
					continue;
				}

				// "no_fix" might be a value for the minimum fix version, such package level fixes are skipped
				if ("no_fix".equals(fix.getMinFixVersion())) {
					continue;
				}
				newMinimalFixVersion = fix.getMinFixVersion();
				minimalAffectedVersion = fix.getMinimalAffectedVersion();
			}
			
			// If neither the extra data nor a matching package-level fix gives a minimal fix
			// version, this library gets no package fix.
			if (newMinimalFixVersion == null) {
				return null;
			}

			
			VulnerabilityIssuePackageFix fix = new VulnerabilityIssuePackageFix(packageType, packageName, 
					packageVersion, newMinimalFixVersion, oldFixVersion, minimalAffectedVersion);
			
			return fix;
		}
		
		// A fix from any origin other than the expert one never yields a package fix.
		return null;
		
	}

	private static void mergeDependencyGroupedVulnerabilityIssues(
			Map<String, DependencyGroupedVulnerabilityIssue> mergedIssues,
			Map<String, DependencyGroupedVulnerabilityIssue> additionalIssues) {
		
		for (Entry<String, DependencyGroupedVulnerabilityIssue> depIssueEntry : additionalIssues.entrySet()) {
			String libraryId = depIssueEntry.getKey();
			DependencyGroupedVulnerabilityIssue depIssueToMerge = depIssueEntry.getValue();
			
			if (mergedIssues.containsKey(libraryId)) {
				DependencyGroupedVulnerabilityIssue depIssue = mergedIssues.get(libraryId);
				mergeDependencyIssue(depIssue, depIssueToMerge);
			} else {
				mergedIssues.put(libraryId, depIssueToMerge);
			}
		}
		
	}

	private static void mergeDependencyIssue(DependencyGroupedVulnerabilityIssue depIssue,
			DependencyGroupedVulnerabilityIssue depIssueToMerge) {
		
		mergeVulnerabilityIssues(depIssue.getVulnerabilityIssues(), depIssueToMerge.getVulnerabilityIssues());
	}
	
	private static void mergeVulnerabilityIssues(Map<String, VulnerabilityIssue> mergedVulnerabilityIssues,
			Map<String, VulnerabilityIssue> additionalVulnerabilityIssues) {
		
		for (Entry<String, VulnerabilityIssue> vulnerabilityIssue : additionalVulnerabilityIssues.entrySet()) {
			String vulIdentifier = vulnerabilityIssue.getKey();
			VulnerabilityIssue vulnerabilityIssueToMerge = vulnerabilityIssue.getValue();

			if (mergedVulnerabilityIssues.containsKey(vulIdentifier)) {
				VulnerabilityIssue existingVulnerabilityIssue = mergedVulnerabilityIssues.get(vulIdentifier);
				mergeVulnerabilityIssue(existingVulnerabilityIssue,vulnerabilityIssueToMerge);

			} else {
				mergedVulnerabilityIssues.put(vulIdentifier, vulnerabilityIssueToMerge);
			}
		}

	}

	private static void mergeVulnerabilityIssue(VulnerabilityIssue mergedVulnerabilityIssue, VulnerabilityIssue vulnerabilityIssueToMerge) {
		// The later issue's branches are appended to the kept issue, and remediation is enabled if
		// either side had it.
		mergedVulnerabilityIssue.getBranchNames().addAll(vulnerabilityIssueToMerge.getBranchNames());
		mergedVulnerabilityIssue.setRemediationEnabled(vulnerabilityIssueToMerge.isRemediationEnabled() ||
				mergedVulnerabilityIssue.isRemediationEnabled());

		Boolean first = mergedVulnerabilityIssue.getRemediationConfigEnabled();
		Boolean second = vulnerabilityIssueToMerge.getRemediationConfigEnabled();

		// Tri-state merge: true beats everything, false beats null, and null survives only when
		// both sides are null. For example, (null, false) gives false and (false, true) gives
		// true.
		Boolean merged = null;
		if (Boolean.TRUE.equals(first) || Boolean.TRUE.equals(second)) {
			merged = true;
		} else if (Boolean.FALSE.equals(first) || Boolean.FALSE.equals(second)) {
			merged = false;
		} else {
			merged = null;
		}

		mergedVulnerabilityIssue.setRemediationConfigEnabled(merged);
	}
	
	/**
	 * Returns whether remediation data should be attached. Only the first rule of a recognised
	 * type decides, because the loop breaks after it. Rules of unknown type are passed over, and
	 * so is a severity rule whose alert severity is not one of the four lower-case values. A null
	 * rule list means no remediation.
	 */
	private static boolean applyIntegrationWorkflowRules(List<IntegrationWorkflowRule> integrationWorkflowRules,
			VulnerabilityIssue vulnerabilityIssue) {
		if (integrationWorkflowRules == null) {
			return false;
		};
		boolean isAddRemediateData = false;
		integrationWorkflowRules = findMinSeverityRuleToApply(integrationWorkflowRules);

		for (IntegrationWorkflowRule integrationWorkflowRule : integrationWorkflowRules) {
			String type = integrationWorkflowRule.getType();
			IntegrationWorkflowRuleValue value = integrationWorkflowRule.getValue();

			// Alert severities are lower-case while rule severities are upper-case. A critical
			// alert qualifies under any rule severity, and a high one under any rule except
			// CRITICAL. A medium one qualifies only under MEDIUM or LOW, and a low one only under
			// LOW. In every case the action must be generateFixPR.
			if (type.equals("securityVulnerabilitySeverity")) {
				String alertSeverity = vulnerabilityIssue.getVulnerabilityDetails().getSeverity();
				String ruleSeverity = value.getSeverity();
				String action = integrationWorkflowRule.getAction();
				if (alertSeverity.equals("critical") && action.equals("generateFixPR")) {
					isAddRemediateData = true;
				} else if (alertSeverity.equals("high")) {
					if (!ruleSeverity.equals("CRITICAL") && action.equals("generateFixPR")) {
						isAddRemediateData = true;
					}
				} else if (alertSeverity.equals("medium")) {
					if (!ruleSeverity.equals("CRITICAL") && !ruleSeverity.equals("HIGH") &&
							action.equals("generateFixPR")) {
						isAddRemediateData = true;
					}
				} else if (alertSeverity.equals("low")) {
					if (ruleSeverity.equals("LOW") && action.equals("generateFixPR")) {
						isAddRemediateData = true;
					}
				} else {
					continue;
				}
			} else if (type.equals("securityVulnerabilityScore")) {
				// The score string must parse as a number, or parseDouble throws
				// NumberFormatException here. Both bounds are inclusive, so a score of 7.0 passes
				// a 7.0 to 10.0 rule.
				String alertScore = vulnerabilityIssue.getScore().getScore();
				Double comparableAlertScore = Double.parseDouble(alertScore);
				String action = integrationWorkflowRule.getAction();
				Double fromScore = value.getFromScore();
				Double toScore = value.getToScore();
				if (comparableAlertScore >= fromScore && comparableAlertScore <= toScore &&
						action.equals("generateFixPR")) {
					isAddRemediateData = true;
				}
			} else {
				continue;
			}

			break;
		}
		return isAddRemediateData;
	}

	/**
	 * Reduces several severity rules to the single most permissive one, checking LOW, then MEDIUM,
	 * HIGH and CRITICAL. A list of zero or one rule comes back unchanged, and so does any list
	 * that holds a rule of another type. When two rules share a severity, the later one replaces
	 * the earlier in the map.
	 */
	private static List<IntegrationWorkflowRule> findMinSeverityRuleToApply(List<IntegrationWorkflowRule> integrationWorkflowRules){
		if (integrationWorkflowRules.size() <= 1) {
			return integrationWorkflowRules;
		}
		Map<String,IntegrationWorkflowRule> severityToRuleMap = new HashMap<String,IntegrationWorkflowRule>();

		for (IntegrationWorkflowRule rule : integrationWorkflowRules) {
			String type = rule.getType();
			IntegrationWorkflowRuleValue value = rule.getValue();
			if (type.equals("securityVulnerabilitySeverity")) {
				String ruleSeverity = value.getSeverity();
				severityToRuleMap.put(ruleSeverity,rule);
			}else {
				return integrationWorkflowRules;
			}
		}

		if (severityToRuleMap.get("LOW") != null) {
			return Collections.singletonList(severityToRuleMap.get("LOW"));
		} else if (severityToRuleMap.get("MEDIUM") != null) {
			return Collections.singletonList(severityToRuleMap.get("MEDIUM"));
		} else if (severityToRuleMap.get("HIGH") != null) {
			return Collections.singletonList(severityToRuleMap.get("HIGH"));
		} else {
			return Collections.singletonList(severityToRuleMap.get("CRITICAL"));
		}
	}
}
