/*
 * Turns scan output (vulnerability alerts, license alerts, IaC failed checks and SAST findings)
 * into issue models keyed by stable identifiers, and groups existing SCM issues by keys taken from
 * their titles or bodies so they can be matched against the new ones. Vulnerability issues are
 * built once per vulnerability name from the alerts. LibraryUtils supplies each library's package
 * path, dependency file and dependency tree. The per-branch variants build each branch's issues
 * and merge them, joining branch names and OR-ing remediation flags. Remediation is enabled by
 * workflow rules, which are either built from the repository's remediate settings or taken from
 * the scan results. Every method is static, and the only shared state is the constants, the type
 * map, the logger and the non-final DEFAULT_BRANCH_PLACEHOLDER.
 */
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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

public class IssueUtils {
    /**
     * Fix origin that getVulnerabilityIssues prefers when choosing the top fix, and the only
     * origin for which getPackageFix returns a package fix.
     */
    private static final String LORLERIX_EXPERT = "LORLERIX_EXPERT";
    /**
     * Library type compared with equals throughout: a source library is keyed by its name and
     * becomes an IssueSourceLibrary, while any other type is keyed by its filename and becomes an
     * IssuePackage.
     */
    public static final String SOURCE_LIBRARY = "Source Library";
    /**
     * License name given to a library that reports no licenses, so its license issue still lists
     * one entry.
     */
    public static final String UNKNOWN_LICENSE_NAME = "Unknown (Requires Review)";
    /**
     * Substring replaced in scan branch names with the caller's default branch; the field is not
     * final, so assigning it changes the replacement for every caller.
     */
    public static String DEFAULT_BRANCH_PLACEHOLDER = "DEFAULT_BRANCH";
    /**
     * groupScmIssuesByLibrary splits titles on this text. Plural titles contain "Violations
     * detected" rather than "Violation detected", so they do not match it and are keyed by their
     * whole trimmed title.
     */
    public static final String LICENSE_ISSUE_TITLE_STATIC_TEXT = "License Policy Violation detected in ";
    public static final String LICENSE_ISSUE_TITLE_STATIC_TEXT_PLURAL = "License Policy Violations detected in ";
    /**
     * Removed from license titles when their library key is computed, so single-license and
     * multi-license titles for one library share a key.
     */
    public static final String MULTIPLE_LICENSES_SUFFIX = " (Multiple Licenses)";
    public static final String CONFIG_ISSUE_TITLE_STATIC_TEXT = "Action Required: Fix Mend Configuration File - ";
    public static final String MAINTENANCE_ISSUE_TITLE_STATIC_TEXT = "Action required: PAT for Mend is about to expire - ";
    /**
     * Captures the finding id from an HTML comment marker in an issue body; without DOTALL the
     * capture stays on one line.
     */
    private static final Pattern FINDING_ID_PATTERN = Pattern.compile("<!-- <SAST-FINDING>(.*)</SAST-FINDING> -->");
    /**
     * Matches a checked markdown checkbox, with x in either case, that starts after a newline and
     * reads "... as False Alarm". The lazy tail may match nothing, so this pattern is only useful
     * with find().
     */
    private static final Pattern SAST_SUPPRESSION_REASON_1_PATTERN = Pattern.compile("(\n- \\[[xX]] \\.\\.\\. as False Alarm.*?)", Pattern.DOTALL);
    private static final Pattern SAST_SUPPRESSION_REASON_2_PATTERN = Pattern.compile("(\n- \\[[xX]] \\.\\.\\. as Acceptable Risk.*?)", Pattern.DOTALL);
    /**
     * Detects a checked "Like" feedback checkbox in the given checkbox text.
     */
    private static final Pattern SAST_REMEDIATION_FEEDBACK_POSITIVE_PATTERN = Pattern.compile("(\n- \\[[xX]] :thumbsup: Like.*?)", Pattern.DOTALL);

    /**
     * Maps scan language labels to the package type names used by package-level fixes; for
     * example, "Java" becomes "JAVA". getPackageFix keeps an unmapped type unchanged, while
     * convertType returns null for it.
     */
    private static final Map<String, String> packageTypeConverter = new HashMap<String, String>()
    {
        {
            put("javascript/Node.js", "NPM");
            put("Java", "JAVA");
            put("Python", "PYTHON");
            put("PHP", "PHP");
            put("Nuget", "NUGET");
            put("GO", "GO");
        }
    };

    /**
     * Used only to report alerts whose dependency tree cannot be found.
     */
    protected static Logger logger = new Logger4JImpl(IssueUtils.class);

    /**
     * Keys each issue by the first space-separated word of its title, upper-cased; for example,
     * "abc-1 detected in x" becomes "ABC-1". These keys line up with the upper-cased, trimmed
     * names that getVulnerabilityIssues uses as keys. A null list gives an empty map, and every
     * issue must have a non-null title.
     */
    public static Map<String, List<Issue>> groupScmIssuesByVulnerability(List<Issue> scmIssues){
        Map<String, List<Issue>> issuesMap = new HashMap<>();

        if (scmIssues != null) {

            for (Issue issue : scmIssues) {
                String vulIdentifier = issue.getTitle().split(" ")[0].toUpperCase().trim();

                if (issuesMap.containsKey(vulIdentifier)) {
                    issuesMap.get(vulIdentifier).add(issue);
                } else {
                    // The first issue for a key starts a new list, and later issues are appended,
                    // so each group keeps the input order.
                    issuesMap.put(vulIdentifier, new LinkedList<Issue>() {{
                        add(issue);
                    }});
                }
            }
        }

        return issuesMap;
    }

    /**
     * Groups issues by library, so the license issues for one library land together even when they
     * differ only in suffixes.
     */
    public static Map<String, List<Issue>> groupScmIssuesByLibrary(List<Issue> issues){
        Map<String, List<Issue>> issuesMap = new HashMap<>();

        if (issues != null) {

            for (Issue issue : issues) {
                String issueIdentifier;

                if (issue.getTitle().contains(LICENSE_ISSUE_TITLE_STATIC_TEXT)) {
                    // For "License Policy Violation detected in lib.jar (Multiple Licenses) -
                    // autoclosed", the text after the static prefix loses both suffixes and is
                    // trimmed, which gives "lib.jar".
                    issueIdentifier = issue.getTitle().split(LICENSE_ISSUE_TITLE_STATIC_TEXT)[1]
                            .replace(" - autoclosed", "").replace(MULTIPLE_LICENSES_SUFFIX, "").trim();
                }
                else {
                    issueIdentifier = issue.getTitle().trim();
                }

                if (issuesMap.containsKey(issueIdentifier)) {
                    issuesMap.get(issueIdentifier).add(issue);
                } else {
                    issuesMap.put(issueIdentifier, new LinkedList<Issue>() {{ add(issue); }});
                }
            }
        }

        return issuesMap;
    }

    public static Map<String, List<Issue>> groupScmIssuesByTitle(List<Issue> issues) {
        Map<String, List<Issue>> issuesMap = new HashMap<>();

        if (issues != null) {

            for (Issue issue : issues) {
                // Trimming happens before " - autoclosed" is removed, so "X - autoclosed " and "X"
                // both become the key "X".
                String title = issue.getTitle().trim().replace(" - autoclosed", "");

                if (issuesMap.containsKey(title)) {
                    issuesMap.get(title).add(issue);
                } else {
                    issuesMap.put(title, new LinkedList<Issue>() {{
                        add(issue);
                    }});
                }
            }
        }

        return issuesMap;
    }

    /**
     * Uses the same identifier extraction as getSastRepoIssues, so an existing repo issue and a
     * newly built one get the same key.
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

    // Identifier is the title prefix before ": " plus the bracketed branch part, if any
    private static String extractSastRepoIssueIdentifier(String issueTitle){
        // A title without ": " keeps its whole text here, and only the segment after the first "
        // [" is appended below.
        String identifier = issueTitle.split(": ")[0];
        String[] splitByBracket = issueTitle.split(" \\[");
        if(splitByBracket.length > 1){
            // For "Code Security Report: 3 high [main]", the split gives "main]", and the
            // identifier becomes "Code Security Report[main]".
            identifier += "[";
            identifier += splitByBracket[1];
        }
        return identifier;
    }

    /**
     * True only when the text before the first ": " is exactly "Code Security Report" and the
     * title contains " [".
     */
    public static boolean isSastRepoIssue(String issueTitle){
        String identifierPrefix = issueTitle.split(": ")[0];
        String[] splitByBracket = issueTitle.split(" \\[");
        return "Code Security Report".equals(identifierPrefix) && splitByBracket.length > 1;
    }

    /**
     * Returns the branch from the title's final bracket, or defaultBranch when the issue or title
     * is null or the pattern does not match.
     */
    public static String getSastRepoIssueBranchName(Issue issue, String defaultBranch){
        if(issue == null || issue.getTitle() == null){
            return defaultBranch;
        }
        // The whole title must match. Because the leading .+ is greedy, the group holds the text
        // between the last "[" and the closing "]" at the end; for example, "Code Security Report:
        // x [main]" gives "main".
        Pattern p=Pattern.compile("Code Security Report: .+\\[(.+)]");
        Matcher m=p.matcher(issue.getTitle());
        if (m.matches()){
            return m.group(1);
        }

        return defaultBranch;
    }

    /**
     * Works like isSastRepoIssue, but the prefix must be "Code Security Finding".
     */
    public static boolean isSastFindingIssue(String issueTitle){
        String identifierPrefix = issueTitle.split(": ")[0];
        String[] splitByBracket = issueTitle.split(" \\[");
        return "Code Security Finding".equals(identifierPrefix) && splitByBracket.length > 1;
    }

    /**
     * Returns an immutable list of branch names from the final bracket of a finding title, or an
     * empty list when the issue or title is null or the title does not match.
     */
    public static List<String> getSastFindingIssueBranchNames(Issue issue){
        if(issue == null || issue.getTitle() == null){
            return List.of();
        }

        Pattern p=Pattern.compile("Code Security Finding: .+\\[(.+)]");
        Matcher m=p.matcher(issue.getTitle());
        if (m.matches() && ObjectUtils.isNotEmpty(m.group(1))){
            // The names are split on commas without trimming, so "[main,dev]" gives "main" and
            // "dev", while "[main, dev]" gives "main" and " dev".
            String[] branches = m.group(1).split(",");
            return List.of(branches);
        }

        return List.of();
    }

    /**
     * Groups issues by the finding id marker in their bodies; every issue without a marker falls
     * under the shared key "unknown". Each body must be non-null, because Pattern.matcher rejects
     * null.
     */
    public static Map<String, List<Issue>> groupSastIssuesByFindingId(List<Issue> issues) {
        Map<String, List<Issue>> issuesMap = new HashMap<>();

        if (issues != null) {

            for (Issue issue : issues) {
                String findingId = getFindingIdFromIssueBody(issue.getBody());

                if (issuesMap.containsKey(findingId)) {
                    issuesMap.get(findingId).add(issue);
                } else {
                    issuesMap.put(findingId, new LinkedList<Issue>() {{
                        add(issue);
                    }});
                }
            }
        }

        return issuesMap;
    }

    /**
     * Returns the capture from the first marker found, or "unknown" when the body has none.
     */
    public static String getFindingIdFromIssueBody(String issueBody){
        Matcher matcher = FINDING_ID_PATTERN.matcher(issueBody);
        if(matcher.find()){
            return matcher.group(1);
        }
        return "unknown";
    }

    /**
     * Builds text such as "Suppressed as false positive by <sender name>". If both checkboxes are
     * checked, False Alarm wins. With neither checked, only "Suppressed" and the sender remain.
     * checkBoxText must not be null.
     */
    public static String getSuppressionReason(Account sender, String checkBoxText){
        StringBuilder reason = new StringBuilder();
        reason.append("Suppressed");
        if(SAST_SUPPRESSION_REASON_1_PATTERN.matcher(checkBoxText).find()) {
            reason.append(" as false positive");
        }else if(SAST_SUPPRESSION_REASON_2_PATTERN.matcher(checkBoxText).find()) {
            reason.append(" as acceptable risk");
        }
        if(sender != null){
            reason.append(String.format(" by %s", sender.getName()));
        }
        return reason.toString();
    }

    /**
     * Same structure as getSuppressionReason, but the text starts with "Requested suppression".
     */
    public static String getSuppressionRequestReason(Account sender, String checkBoxText){
        StringBuilder reason = new StringBuilder();
        reason.append("Requested suppression");
        if(SAST_SUPPRESSION_REASON_1_PATTERN.matcher(checkBoxText).find()) {
            reason.append(" as false positive");
        }else if(SAST_SUPPRESSION_REASON_2_PATTERN.matcher(checkBoxText).find()) {
            reason.append(" as acceptable risk");
        }
        if(sender != null){
            reason.append(String.format(" by %s", sender.getName()));
        }
        return reason.toString();
    }

    /**
     * True if a checked Like line appears anywhere in the text.
     */
    public static boolean isFeedbackPositive(String checkBoxText){
        return SAST_REMEDIATION_FEEDBACK_POSITIVE_PATTERN.matcher(checkBoxText).find();
    }

    /**
     * Returns group 1 of the first match, so the caller's pattern must define at least one
     * capturing group. Returns null when nothing matches.
     */
    public static String extractCheckBoxText(String body, Pattern checkBoxPattern){
        Matcher checkBoxMatcher = checkBoxPattern.matcher(body);
        if (checkBoxMatcher.find()) {
            return checkBoxMatcher.group(1);
        }
        return null;
    }

    /**
     * Two stages: jsonPattern is applied only inside the text captured by checkBoxPattern, and its
     * group 1 is returned. The result is null if either stage finds nothing.
     */
    public static String extractInputJson(String body, Pattern checkBoxPattern, Pattern jsonPattern) {
        String checkBoxText = extractCheckBoxText(body, checkBoxPattern);
        if(checkBoxText != null){
            Matcher jsonMatcher = jsonPattern.matcher(checkBoxText);
            if (jsonMatcher.find()) {
                return jsonMatcher.group(1);
            }
        }
        return null;
    }

    public static Map<String, List<Issue>> groupScmIssuesByDirectDependency(List<Issue> issues) {
        Map<String, List<Issue>> issuesMap = new HashMap<>();

        if (issues != null) {

            for (Issue issue : issues) {
                // The key is the title text before the first ": ", trimmed; a title without ": "
                // uses the whole trimmed title.
                String depIdentifier = issue.getTitle().split(": ")[0].trim();

                if (issuesMap.containsKey(depIdentifier)) {
                    issuesMap.get(depIdentifier).add(issue);
                } else {
                    issuesMap.put(depIdentifier, new LinkedList<Issue>() {{
                        add(issue);
                    }});
                }
            }
        }

        return issuesMap;
    }

    /**
     * Passes an empty default branch, so the placeholder is simply removed from the scan's branch
     * name.
     */
    public static Map<String, LicenseIssue> getLicenseIssues(LorleRixScanResults lorleRixSecurityScanResults,
                                                             String repoName){

        return getLicenseIssues(lorleRixSecurityScanResults,repoName, "");
    }

    /**
     * Builds one license issue per library, keyed by the identifier from groupAlertsByLibrary.
     * Only the first alert for each library is used, so the policy name comes from that alert.
     * Libraries whose built name is blank are skipped.
     */
    public static Map<String,LicenseIssue> getLicenseIssues(LorleRixScanResults lorleRixSecurityScanResults,
                                                            String repoName, String defaultBranch){
        Map<String, LicenseIssue> licenseIssues = new HashMap<>();

        Map<String, Alert> libAlerts = groupAlertsByLibrary(lorleRixSecurityScanResults.getLicenseAlerts());

        for(Map.Entry<String, Alert> libAlert : libAlerts.entrySet()){
            String libIdentifier = libAlert.getKey();
            Alert alert = libAlert.getValue();
            LicenseIssue licenseIssue = new LicenseIssue();

            if(StringUtils.isNotBlankOrWhitespace(lorleRixSecurityScanResults.getBranchName())){
                // The branch is recorded only when the scan names one, with the placeholder
                // replaced by defaultBranch.
                licenseIssue.getBranchNames().add(lorleRixSecurityScanResults.getBranchName().replace(DEFAULT_BRANCH_PLACEHOLDER, defaultBranch));
            }

            Library library = alert.getLibrary();
            IssueLibrary issueLibrary;

            // The type must be non-null here. Source libraries take their source files, filtered
            // for this repo, from AlertUtils, while packages get a path, a dependency file and a
            // dependency tree instead.
            if(library.getType().equals(SOURCE_LIBRARY)){ //source library
                List<SourceFile> sourceFiles = AlertUtils.getAlertSourceFiles(library.getSourceFiles(), repoName);
                issueLibrary = new IssueSourceLibrary(library, sourceFiles);
            }
            else {
                String keyUuid = library.getKeyUuid();
                String libPath = LibraryUtils.getPackagePath(keyUuid,
                        lorleRixSecurityScanResults.getLibLocations(), repoName);
                String dependencyFilePath = LibraryUtils.findDependencyFile(keyUuid,
                        lorleRixSecurityScanResults.getLibLocations(), repoName);

                List<Library> dependencyTree = new ArrayList<>();
                LibraryUtils.getDependencyTree(lorleRixSecurityScanResults.getLibHierarchies(), keyUuid, dependencyTree);
                // The list is reversed in place before IssuePackage receives it, so the stored
                // order is the opposite of the order LibraryUtils filled in.
                Collections.reverse(dependencyTree);
                issueLibrary = new IssuePackage(library, libPath, dependencyFilePath, dependencyTree, null);
            }

            // Skip libraries without a name
            if (StringUtils.isBlankOrWhitespace((issueLibrary.getName())))
                continue;

            licenseIssue.setLibrary(issueLibrary);
            licenseIssue.setPolicyName(alert.getDescription());
            // With no licenses, a single "unknown" entry is stored and the loop moves on, skipping
            // the per-license details below.
            if(library.getLicenses() == null || library.getLicenses().isEmpty()) {
                LicenseDetails licenseDetails = new LicenseDetails(UNKNOWN_LICENSE_NAME, null, null, null);
                licenseIssue.getLicenses().add(licenseDetails);
                licenseIssues.put(libIdentifier, licenseIssue);
                continue;
            } else{
                for(License license : library.getLicenses()){
                    String licenseName = license.getName();
                    String licenseUrl = license.getUrl();
                    String licenseReference = null;
                    String violatedPolicyName = license.getViolatedPolicyName();


                    if(license.getReferences() != null && !license.getReferences().isEmpty()) {
                        for (LicenseReference reference : license.getReferences()) {
                            if (reference != null && StringUtils.isNotBlankOrWhitespace(reference.getUrl()) && reference.getUrl().startsWith("http"))
                                licenseReference = reference.getUrl();
                        }
                    }
                    // One license with a violated policy name is enough to set the flag for the
                    // whole issue, and nothing here clears it again.
                    if(StringUtils.isNotBlankOrWhitespace(violatedPolicyName)){
                        licenseIssue.setCascadingPoliciesEnabled(true);
                    } 

                    LicenseDetails licenseDetails = new LicenseDetails(licenseName, licenseUrl, licenseReference, violatedPolicyName);
                    licenseIssue.getLicenses().add(licenseDetails);
                }
            }

            // groupAlertsByLibrary has already removed duplicates, so each library key is written
            // only once.
            licenseIssues.put(libIdentifier, licenseIssue);
        }

        return licenseIssues;
    }

    /**
     * Builds the grouped issues for each branch and merges them by library key. When a library
     * appears in several branches, its vulnerability maps are merged, and the library object from
     * the first branch that produced it is kept. An empty list gives an empty map.
     */
    public static Map<String, DependencyGroupedVulnerabilityIssue> getDependencyGroupedVulnerabilityIssues(LogContext logContext, RepositorySettings repoSettings, List<LorleRixScanResults> scanResultsByBranch, String repoName,
                                                                                                           String defaultBranchName, CvssDisplayMode cvssDisplayMode) {
        Map<String, DependencyGroupedVulnerabilityIssue> mergedVulnerabilityIssues = new HashMap<>();
        for(LorleRixScanResults scanResultByBranch : scanResultsByBranch) {
            Map<String, DependencyGroupedVulnerabilityIssue> vulnerabilityIssues = getDependencyGroupedVulnerabilityIssues(logContext,
                    repoSettings, scanResultByBranch, repoName, defaultBranchName, cvssDisplayMode);
            mergeDependencyGroupedVulnerabilityIssues(mergedVulnerabilityIssues, vulnerabilityIssues);
        }
        return mergedVulnerabilityIssues;
    }

    /**
     * Passes an empty default branch, so the placeholder is removed from branch names.
     */
    public static Map<String, DependencyGroupedVulnerabilityIssue> getDependencyGroupedVulnerabilityIssues(LogContext logContext, RepositorySettings repoSettings, LorleRixScanResults lorleRixSecurityScanResults,
                                                                                                           String repoName, CvssDisplayMode cvssDisplayMode) {
        return getDependencyGroupedVulnerabilityIssues(logContext, repoSettings, lorleRixSecurityScanResults, repoName, "", cvssDisplayMode);
    }

    /**
     * Groups vulnerability alerts under the direct dependency that brings them in. A direct alert
     * is grouped under its own key. A transitive alert is grouped under the last library of every
     * tree that getDependencyTrees returns, so one alert can appear in several groups. Each group
     * is then turned into vulnerability issues, with the group key as the direct dependency name.
     */
    public static Map<String, DependencyGroupedVulnerabilityIssue> getDependencyGroupedVulnerabilityIssues(LogContext logContext, RepositorySettings repoSettings, LorleRixScanResults lorleRixSecurityScanResults,
                                                                                                           String repoName, String defaultBranch, CvssDisplayMode cvssDisplayMode) {

        Map<String, List<Alert>> dependencyGroupedAlerts = new HashMap<>();
        Map<String, IssuePackage> directDepRecord = new HashMap<>();
        List<Alert> alerts = lorleRixSecurityScanResults.getVulAlerts();

        for(Alert alert : alerts){
            Library library = alert.getLibrary();
            if(alert.isDirectDependency()){
                String libraryId;
                // The key is the name for source libraries and the filename otherwise, matching
                // groupAlertsByLibrary.
                if(library.getType().equals(SOURCE_LIBRARY)){
                    libraryId = library.getName();
                }
                else{
                    libraryId = library.getFilename();
                }
                if(dependencyGroupedAlerts.containsKey(libraryId)){
                    dependencyGroupedAlerts.get(libraryId).add(alert);
                }
                else {
                    dependencyGroupedAlerts.put(libraryId, new ArrayList<>(Arrays.asList(alert)));
                }
            }
            else{
                String keyUuid = library.getKeyUuid();
                Map<String, List<Library>> dependencyTrees = LibraryUtils.getDependencyTrees(lorleRixSecurityScanResults.getLibHierarchies(), keyUuid);

                // An alert with no trees is logged and left out of every group.
                if(dependencyTrees != null && !dependencyTrees.isEmpty()) {
                    for (List<Library> dependencyTree : dependencyTrees.values()) {
                        // The last element of each tree is treated as the direct dependency that
                        // brings the vulnerable library in.
                        Library directLib = dependencyTree.get(dependencyTree.size() - 1);
                        if(dependencyGroupedAlerts.containsKey(directLib.getFilename())){
                            dependencyGroupedAlerts.get(directLib.getFilename()).add(alert);
                        }
                        else {
                            dependencyGroupedAlerts.put(directLib.getFilename(), new ArrayList<>(Arrays.asList(alert)));
                        }
                        // The package path comes from the vulnerable library's keyUuid, while the
                        // dependency file comes from the direct library's keyUuid.
                        String libPath = LibraryUtils.getPackagePath(keyUuid,
                                lorleRixSecurityScanResults.getLibLocations(), repoName);
                        String dependencyFilePath = LibraryUtils.findDependencyFile(directLib.getKeyUuid(),
                                lorleRixSecurityScanResults.getLibLocations(), repoName);
                        // Records a fallback library for the group. Its tree holds only the direct
                        // library, and a later tree with the same direct filename replaces it.
                        directDepRecord.put(directLib.getFilename(),
                                new IssuePackage(directLib, libPath, dependencyFilePath, Arrays.asList(directLib), null));
                    }
                }
                else {
                    logger.error(logContext, "Skipping Dependency - Failed to find dependency tree for library: " + library.getFilename() + " with keyUuid: " + keyUuid);
                }
            }
        }

        Map<String, DependencyGroupedVulnerabilityIssue> dependencyGroupedVulnerabilityIssues = new HashMap<>();
        for(Map.Entry<String, List<Alert>> entry : dependencyGroupedAlerts.entrySet()){
            // getVulnerabilityIssues reads alerts only through getVulAlerts, so swapping the alert
            // list on a clone limits that call to this group's alerts.
            LorleRixScanResults tempScanResults = lorleRixSecurityScanResults.clone();
            tempScanResults.setVulAlerts(entry.getValue());
            Map<String, VulnerabilityIssue> vulnerabilityIssues = getVulnerabilityIssues(repoSettings, tempScanResults, repoName, defaultBranch,
                    cvssDisplayMode, entry.getKey());

            IssueLibrary issueLibrary = null;
            for(VulnerabilityIssue issue : vulnerabilityIssues.values()) {
                // Looks for an issue whose single library name equals the group key. If none
                // matches, the fallback recorded from a transitive alert is used. A group made
                // only of direct alerts with no match is stored with a null library.
                if (entry.getKey().equals(issue.getSingleLibrary().getName())) {
                    issueLibrary = issue.getSingleLibrary();
                    break;
                }
            }

            if((issueLibrary == null)  && directDepRecord.containsKey(entry.getKey())){
                issueLibrary = directDepRecord.get(entry.getKey());
            }
            dependencyGroupedVulnerabilityIssues.put(entry.getKey(), new DependencyGroupedVulnerabilityIssue(issueLibrary, vulnerabilityIssues));
        }
        return dependencyGroupedVulnerabilityIssues;
    }

    /**
     * Builds vulnerability issues for each branch and merges them by vulnerability id. Branch
     * names are joined and remediation flags are combined. The libraries of the issue built first
     * are kept.
     */
    public static Map<String, VulnerabilityIssue> getVulnerabilityIssues(RepositorySettings repoSettings, List<LorleRixScanResults> scanResultsByBranch, String repoName,
                                                                         String defaultBranchName, CvssDisplayMode cvssDisplayMode) {
        Map<String, VulnerabilityIssue> mergedVulnerabilityIssues = new HashMap<>();
        for(LorleRixScanResults scanResultByBranch : scanResultsByBranch) {
            Map<String, VulnerabilityIssue> vulnerabilityIssues = getVulnerabilityIssues(repoSettings, scanResultByBranch, repoName, defaultBranchName, cvssDisplayMode);
            mergeVulnerabilityIssues(mergedVulnerabilityIssues, vulnerabilityIssues);
        }
        return mergedVulnerabilityIssues;
    }

    /**
     * Passes an empty default branch and no direct dependency name.
     */
    public static Map<String, VulnerabilityIssue> getVulnerabilityIssues(RepositorySettings repoSettings, LorleRixScanResults lorleRixSecurityScanResults,
                                                                         String repoName, CvssDisplayMode cvssDisplayMode) {
        return getVulnerabilityIssues(repoSettings, lorleRixSecurityScanResults, repoName, "", cvssDisplayMode);
    }

    public static Map<String, VulnerabilityIssue> getVulnerabilityIssues(RepositorySettings repoSettings, LorleRixScanResults lorleRixSecurityScanResults,
                                                                         String repoName, String defaultBranch, CvssDisplayMode cvssDisplayMode){
        return getVulnerabilityIssues(repoSettings, lorleRixSecurityScanResults, repoName, defaultBranch, cvssDisplayMode, null);
    }

    /**
     * Builds one issue per upper-cased, trimmed vulnerability name. The vulnerability details and
     * fix come from the first alert with that name, and the libraries come from every alert with
     * it. A non-blank directDependencyName picks, for each package, the dependency tree that ends
     * at that dependency.
     */
    public static Map<String, VulnerabilityIssue> getVulnerabilityIssues(RepositorySettings repoSettings, LorleRixScanResults lorleRixSecurityScanResults,
                                                                         String repoName, String defaultBranch, CvssDisplayMode cvssDisplayMode, String directDependencyName){

        Map<String, VulnerabilityIssue> vulnerabilityIssues = new HashMap<>();

        Map<String, Pair<Alert, List<Library>>> alertLibsPairs = getVulToAlertsAndLibMap(lorleRixSecurityScanResults.getVulAlerts());
        for(Map.Entry<String, Pair<Alert, List<Library>>> alertLibPair : alertLibsPairs.entrySet()){
            String vulIdentifier = alertLibPair.getKey();
            Alert alert = alertLibPair.getValue().getKey();
            List<Library> libs = alertLibPair.getValue().getValue();

            VulnerabilityAlert vulnerabilityAlert = alert.getVulnerabilityAlert();
            VulnerabilityFix topFix = vulnerabilityAlert.getTopFix();
            // A top fix from another origin is replaced by the first LORLERIX_EXPERT entry in
            // getAllFixes, and kept if there is none. A top fix with a null origin is kept without
            // any search.
            if(topFix != null && topFix.getOrigin() != null && !LORLERIX_EXPERT.equals(topFix.getOrigin())){
                // search in all the fix list for "LORLERIX_EXPERT"
                for(VulnerabilityFix allFix : vulnerabilityAlert.getAllFixes()){
                    if(LORLERIX_EXPERT.equals(allFix.getOrigin())){
                        topFix = allFix;
                        break;
                    }
                }
            }

            // Exploitability is true only when both the settings and their scan settings are
            // present and the setting is on.
            VulnerabilityIssue vulnerabilityIssue = new VulnerabilityIssue(vulnerabilityAlert, topFix,
                    AlertUtils.isCvss3Score(vulnerabilityAlert, cvssDisplayMode), repoSettings != null && repoSettings.getScanSettings() != null && repoSettings.getScanSettings().isExploitability());
            if(StringUtils.isNotBlankOrWhitespace(lorleRixSecurityScanResults.getBranchName())){
                vulnerabilityIssue.getBranchNames().add(lorleRixSecurityScanResults.getBranchName().replace(DEFAULT_BRANCH_PLACEHOLDER, defaultBranch));
            }


            for(Library library : libs){                 
                IssueLibrary issueLibrary;

                if(library.getType().equals(SOURCE_LIBRARY)){ //source library
                    // Source files for source libraries come from the vulnerability alert rather
                    // than from the library.
                    List<SourceFile> sourceFiles = AlertUtils.getAlertSourceFiles(vulnerabilityAlert, repoName);
                    issueLibrary = new IssueSourceLibrary(library, sourceFiles);
                }
                else{
                    // This is null unless the chosen top fix has origin LORLERIX_EXPERT and a fix
                    // version can be found for this package.
                    VulnerabilityIssuePackageFix fix = getPackageFix(topFix, library);

                    String keyUuid = library.getKeyUuid();
                    String libPath = LibraryUtils.getPackagePath(keyUuid,
                            lorleRixSecurityScanResults.getLibLocations(), repoName);
                    String dependencyFilePath = LibraryUtils.findDependencyFile(keyUuid,
                            lorleRixSecurityScanResults.getLibLocations(), repoName);

                    List<Library> dependencyTree;
                    // Without a direct dependency name, a single tree comes from
                    // getDependencyTree. With one, the tree keyed by that name is used, or an
                    // empty list if it is absent.
                    if(StringUtils.isBlankOrWhitespace(directDependencyName)){
                        dependencyTree = new ArrayList<>();
                        LibraryUtils.getDependencyTree(lorleRixSecurityScanResults.getLibHierarchies(), keyUuid, dependencyTree);
                    }
                    else {
                        Map<String, List<Library>> dependencyTrees = LibraryUtils.getDependencyTrees(lorleRixSecurityScanResults.getLibHierarchies(), keyUuid);
                        dependencyTree = dependencyTrees.getOrDefault(directDependencyName, new ArrayList<>());
                    }
                    Collections.reverse(dependencyTree);
                    issueLibrary = new IssuePackage(library, libPath, dependencyFilePath, dependencyTree, fix);
                }

                vulnerabilityIssue.getLibraries().add(issueLibrary);
            }
            boolean addRemediateData = false;
            List<IntegrationWorkflowRule> rules;
            Map<String, Object> remediateSettings =  repoSettings == null ? null : repoSettings.getRemediateSettings();

            // When the remediate settings hold a "workflowRules" map with an "enabled" key, a rule
            // is built from that map; otherwise the scan results' rules are used. Any exception
            // here, such as a ClassCastException from wrongly typed values, leaves an empty rule
            // list, and remediation then stays false.
            try{
                if(remediateSettings != null && remediateSettings.containsKey("workflowRules")
                        && remediateSettings.get("workflowRules") instanceof Map &&
                        ((Map<?, ?>) remediateSettings
                                .get("workflowRules")).containsKey("enabled")) {
                    rules = getInterpretWorkflowRules((Map<String, Object>) remediateSettings.get("workflowRules"));
                }
                else{
                    rules = lorleRixSecurityScanResults.getWorkflowRules();
                }
            }
            catch(Exception e){
                rules = new ArrayList<>();
            }
            // Null or empty rules give false.
            addRemediateData = applyIntegrationWorkflowRules(rules, vulnerabilityIssue);

            vulnerabilityIssue.setRemediationEnabled(addRemediateData);
            // Both flags get the same value here; they can only differ after merging, where the
            // config flag is three-valued.
            vulnerabilityIssue.setRemediationConfigEnabled(addRemediateData);
            vulnerabilityIssue.setReachabilityEnabled(isReachabilityEnabled(repoSettings));
            vulnerabilityIssues.put(vulIdentifier, vulnerabilityIssue);
        }


        return vulnerabilityIssues;
    }

    /**
     * False when the settings or their scan settings are missing.
     */
    private static boolean isReachabilityEnabled(RepositorySettings repoSettings) {
        if(repoSettings != null){
            var scanSettings = repoSettings.getScanSettings();
            if(scanSettings != null){
                return scanSettings.isEnableReachability();
            }
        }
        return false;
    }

    /**
     * Returns null for any type that is not in the map.
     */
    public static String convertType(String type) {
        return packageTypeConverter.get(type);
    }

    /**
     * Builds at most one rule, with scope "Organization" and action "generateFixPR". It returns an
     * empty list when "enabled" is false. Score bounds default to 0.0–10.0 and severity defaults
     * to "LOW". For example, {enabled: true, minVulnerabilityScore: 7.0} gives a score rule
     * covering 7.0 to 10.0.
     */
    private static List<IntegrationWorkflowRule> getInterpretWorkflowRules(Map<String, Object> workflowRules) {
        List<IntegrationWorkflowRule> rules = new ArrayList<>();
        // The value is cast and unboxed, so a non-Boolean value throws ClassCastException and a
        // null value throws NullPointerException; the caller catches both.
        if(workflowRules.containsKey("enabled") && (Boolean) workflowRules.get("enabled")){
            IntegrationWorkflowRule rule = new IntegrationWorkflowRule();
            rule.setScope("Organization");
            rule.setAction("generateFixPR");

            IntegrationWorkflowRuleValue ruleValue = new IntegrationWorkflowRuleValue();
            final String[] allowedValues = { "CRITICAL", "HIGH", "MEDIUM", "LOW" };

            boolean useDefaultProperties = true;

            if(workflowRules.containsKey("minVulnerabilityScore")) {
                // Only a Double is accepted; for example, an Integer value throws
                // ClassCastException, which the caller turns into an empty rule list.
                ruleValue.setFromScore((Double)workflowRules.get("minVulnerabilityScore"));
                rule.setType("securityVulnerabilityScore");
                useDefaultProperties = false;
            }
            else{
                ruleValue.setFromScore(0.0);
            }
            if(workflowRules.containsKey("maxVulnerabilityScore")) {
                ruleValue.setToScore((Double)workflowRules.get("maxVulnerabilityScore"));
                rule.setType("securityVulnerabilityScore");
                useDefaultProperties = false;
            }
            else{
                ruleValue.setToScore(10.0);
            }
                
            if(workflowRules.containsKey("minVulnerabilitySeverity")){
                String minSeverity = (String)workflowRules.get("minVulnerabilitySeverity");
                // The match is case-sensitive, so "high" or any unknown text falls back to "LOW".
                if (Arrays.stream(allowedValues).anyMatch(val -> val.equals(minSeverity))) {
                        ruleValue.setSeverity((String)workflowRules.get("minVulnerabilitySeverity"));
                }     
                else { // default to low
                    ruleValue.setSeverity("LOW");
                }                
                

                // This step runs after the score steps, so when both score keys and a severity key
                // are present, the rule's type is severity. The stored score bounds are then
                // ignored by applyIntegrationWorkflowRules.
                rule.setType("securityVulnerabilitySeverity");
                useDefaultProperties = false;
            }
            else{
                ruleValue.setSeverity("LOW");
            }

            // True only when none of the three keys is present; the rule then becomes a severity
            // rule at LOW.
            if(useDefaultProperties){
                rule.setType("securityVulnerabilitySeverity");
                ruleValue.setSeverity("LOW");
            }

            rule.setValue(ruleValue);
            rules = Stream.of(rule).collect(Collectors.toList());
            return rules;
        }
        return rules;
    }

    /**
     * Creates one IaC issue per failed check, keyed by its unique key, and leaves out keys listed
     * in skippedIaCIssueIdentifiers. A null skip list keeps everything, and a later check with the
     * same key replaces an earlier one.
     */
    public static Map<String, IaCIssue> getUnskippedIaCViolationIssues(List<IaCScanResultsFile> iacScanResultFiles,
                                                             List<String> skippedIaCIssueIdentifiers) {
        Map<String, IaCIssue> iacIssues = new HashMap<>();
        for (IaCScanResultsFile iacScanResults : iacScanResultFiles) {
            IaCCheck[] failedChecks = iacScanResults.getResults().getFailedChecks();
            String checkType = iacScanResults.getCheckType();
            for (IaCCheck check : failedChecks) {
                IaCIssue issue = new IaCIssue(StringUtils.trim(check.getCheckName()), checkType,
                        check.getFilePath(), check.getFileLineRange());
                if (skippedIaCIssueIdentifiers == null ||
                        !skippedIaCIssueIdentifiers.contains(issue.getUniqueKey())) {
                    iacIssues.put(issue.getUniqueKey(), issue);
                }
            }
        }
        return iacIssues;
    }

    /**
     * Same as getUnskippedIaCViolationIssues with nothing skipped.
     */
    public static Map<String, IaCIssue> getIaCViolationIssues(List<IaCScanResultsFile> iacScanResultFiles) {
        return getUnskippedIaCViolationIssues(iacScanResultFiles, null);
    }

    /**
     * Returns an immutable single-entry map for the scan's branch. The key comes from the issue's
     * own title through the same extraction that groupSastIssuesByTitle uses.
     */
    public static Map<String, SastRepoIssue> getSastRepoIssues(SastScanResults sastScanResults, ScmRepoBranchIdentifiers repoBranchIdentifiers) {
        var issue = new SastRepoIssue(sastScanResults, Set.of(repoBranchIdentifiers.getBranchName()));
        String identifier = extractSastRepoIssueIdentifier(issue.createIssueTitle());
        return Map.of(identifier, issue);
    }

    /**
     * Removes duplicate findings using equals, then keeps each finding whose severity the
     * threshold type compares at or above, in SastFindingSeverity's order. The threshold is
     * minSeverityLevel lower-cased, so it must be non-null. Findings are keyed by global id;
     * Collectors.toMap throws IllegalStateException if two distinct findings share one.
     */
    public static Map<String, SastFindingIssue> getSastFindingIssues(SastScanResults scanResults, String minSeverityLevel, ScmRepoBranchIdentifiers repoBranchIdentifiers) {
        return scanResults.getFindings().stream()
                .distinct()
                .filter(finding -> SastFindingSeverity.getType(minSeverityLevel.toLowerCase())
                        .compareTo(finding.getSeverity()) >= 0)
                .collect(Collectors.toMap(SastFinding::getGlobalId, finding -> {
                    // Each issue receives the scan-level timing, results link and suppression
                    // settings.
                    var issue = new SastFindingIssue(finding, Set.of(repoBranchIdentifiers.getBranchName()));
                    issue.setStartTime(scanResults.getStartTime());
                    issue.setResultsUrl(scanResults.getResultsUrl());
                    issue.setUnifiedPlatform(scanResults.isUnifiedPlatform());
                    issue.setSuppressionEnabled(scanResults.isSuppressionEnabled());
                    issue.setSuppressionRequestEnabled(scanResults.isSuppressionRequestEnabled());
                    return issue;
                }));
    }

    /**
     * The LinkedHashMap keeps the order in which names are first seen, and the first alert for
     * each name is kept as its representative. The library of every alert is appended, including
     * the first one. For example, alerts (abc-1, libA) and ("ABC-1 ", libB) give "ABC-1" with the
     * first alert and [libA, libB].
     */
    private static Map<String, Pair<Alert, List<Library>>> getVulToAlertsAndLibMap(List<Alert> alerts) {
        Map<String, Pair<Alert, List<Library>>> vulToAlertAndLibMap = new LinkedHashMap<>();

        for (Alert alert : alerts) {
            String vulIdentifier = alert.getVulnerabilityAlert().getName().toUpperCase().trim();
            Pair<Alert, List<Library>> alertLibsPair;

            // Duplicated CVE-ID / WS-ID
            if (vulToAlertAndLibMap.containsKey(vulIdentifier)) {
                alertLibsPair =  vulToAlertAndLibMap.get(vulIdentifier);

            } else { // New CVE-ID / ID
                List<Library> libs = new ArrayList<>();

                alertLibsPair = new Pair<>(alert, libs);

                vulToAlertAndLibMap.put(vulIdentifier, alertLibsPair);
            }

            alertLibsPair.getValue().add(alert.getLibrary());
        }

        return vulToAlertAndLibMap;
    }

    /**
     * Keeps the first alert for each library identifier, in order of first appearance; later
     * alerts for the same library are ignored.
     */
    private static Map<String, Alert> groupAlertsByLibrary(List<Alert> alerts) {
        Map<String, Alert> libToAlertMap = new LinkedHashMap<>();
        for (Alert alert : alerts) {
            String libIdentifier;

            if(alert.getLibrary().getType().equals(SOURCE_LIBRARY)){
                libIdentifier = alert.getLibrary().getName();
            }
            else{
                libIdentifier = alert.getLibrary().getFilename();
            }
            if (!libToAlertMap.containsKey(libIdentifier)) {
                libToAlertMap.put(libIdentifier, alert);
            }
        }

        return libToAlertMap;
    }

    /**
     * Builds a package fix only for a non-null fix from LORLERIX_EXPERT and a non-null library. It
     * starts from the version values in the fix's extra data and lets each matching package-level
     * fix override them. It returns null when no minimal fix version results.
     */
    private static VulnerabilityIssuePackageFix getPackageFix(VulnerabilityFix topFix, Library lib){
        if(topFix == null || lib == null){
            return null;
        }

        if(LORLERIX_EXPERT.equals(topFix.getOrigin())){
            String oldFixVersion = topFix.getFixResolution();

            String packageVersion = lib.getVersionId();
            String packageType = lib.getType();

            String packageName;
            // The type check ignores case, but the converter lookup below does not. For example,
            // type "Java" with group g and artifact a gives the name "g:a" and the type "JAVA".
            if(packageType.equalsIgnoreCase("java") || packageType.equalsIgnoreCase("MAVEN_ARTIFACT")){
                packageName = lib.getGroupId() + ":" + lib.getArtifactId();
            }
            else{
                packageName = lib.getName();
            }

            if(packageTypeConverter.containsKey(packageType)){
                packageType = packageTypeConverter.get(packageType);
            }

            String newMinimalFixVersion = topFix.getMinimalFixVersionFromExtraData();
            String minimalAffectedVersion = topFix.getMinimalAffectedVersionFromExtraData();

            for(VulnerabilityPackageLevelFix fix : topFix.getPackageLevelFixes()){
                // A package-level fix applies only if the name matches exactly, the type matches
                // ignoring case, and this exact version string is among its affected versions.
                if(!packageName.equals(fix.getPackageName()) ||
                        !packageType.equalsIgnoreCase(fix.getPackageType()) ||
                        !fix.getAffectedVersions().contains(packageVersion)){
                    continue;
                }
                // A matching fix marked "no_fix" leaves the earlier values unchanged, and when
                // several fixes match, the last one wins. For example, a match with min fix 1.2
                // sets the new minimal fix version to 1.2.
                if(!"no_fix".equals(fix.getMinFixVersion())){
                    newMinimalFixVersion = fix.getMinFixVersion();
                    minimalAffectedVersion = fix.getMinimalAffectedVersion();
                }
            }

            if(newMinimalFixVersion != null){
                VulnerabilityIssuePackageFix fix = new VulnerabilityIssuePackageFix(packageType, packageName, packageVersion,
                        newMinimalFixVersion, oldFixVersion, minimalAffectedVersion);
                return fix;
            }
            return null;
        }

        return null;
    }

    /**
     * Updates mergedIssues in place. A library key not seen before is added as the same object,
     * and an existing key has its vulnerability map merged.
     */
    private static void mergeDependencyGroupedVulnerabilityIssues(Map<String, DependencyGroupedVulnerabilityIssue> mergedIssues,
                                                                  Map<String, DependencyGroupedVulnerabilityIssue> additionalIssues){
        for (Map.Entry<String, DependencyGroupedVulnerabilityIssue> depIssueEntry : additionalIssues.entrySet()) {
            String libraryId = depIssueEntry.getKey();
            DependencyGroupedVulnerabilityIssue depIssueToMerge = depIssueEntry.getValue();
            if(mergedIssues.containsKey(libraryId)) {
                mergeDependencyIssue(mergedIssues.get(libraryId), depIssueToMerge);
            }
            else{
                mergedIssues.put(libraryId, depIssueToMerge);
            }
        }
    }

    /**
     * Only the vulnerability maps are merged; the existing entry keeps its own library.
     */
    private static void mergeDependencyIssue(DependencyGroupedVulnerabilityIssue depIssue, DependencyGroupedVulnerabilityIssue depIssueToMerge){
        mergeVulnerabilityIssues(depIssue.getVulnerabilityIssues(), depIssueToMerge.getVulnerabilityIssues());
    }

    /**
     * Updates mergedVulnerabilityIssues in place: new ids are added as they are, and existing ids
     * are combined through mergeVulnerabilityIssue.
     */
    private static void mergeVulnerabilityIssues(Map<String, VulnerabilityIssue> mergedVulnerabilityIssues,
                                                                  Map<String, VulnerabilityIssue> additionalVulnerabilityIssues) {
        for (Map.Entry<String, VulnerabilityIssue> vulnerabilityIssue : additionalVulnerabilityIssues.entrySet()) {
            String vulIdentifier = vulnerabilityIssue.getKey();
            VulnerabilityIssue vulnerabilityIssueToMerge = vulnerabilityIssue.getValue();
            if(mergedVulnerabilityIssues.containsKey(vulIdentifier)) {
                mergeVulnerabilityIssue(mergedVulnerabilityIssues.get(vulIdentifier), vulnerabilityIssueToMerge);
            }
            else{
                mergedVulnerabilityIssues.put(vulIdentifier, vulnerabilityIssueToMerge);
            }
        }
    }

    /**
     * Adds the other issue's branch names and ORs the remediation flag; libraries and details are
     * not merged.
     */
    private static void mergeVulnerabilityIssue(VulnerabilityIssue mergedVulnerabilityIssue, VulnerabilityIssue vulnerabilityIssueToMerge){
       mergedVulnerabilityIssue.getBranchNames().addAll(vulnerabilityIssueToMerge.getBranchNames());
       mergedVulnerabilityIssue.setRemediationEnabled(vulnerabilityIssueToMerge.isRemediationEnabled() || mergedVulnerabilityIssue.isRemediationEnabled());

        Boolean first = mergedVulnerabilityIssue.getRemediationConfigEnabled();
        Boolean second = vulnerabilityIssueToMerge.getRemediationConfigEnabled();

        Boolean merged;

        // The config flag is three-valued: true wins, false comes next, and null remains only when
        // both are null. For example, null with false gives false.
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
     * Narrows the rules with findMinSeverityRuleToApply, then decides using the first rule whose
     * type is known and, for severity rules, whose issue severity is one of the four lowercase
     * values. The loop stops after that rule whether or not it enabled remediation. The action
     * must be "generateFixPR".
     */
    private static boolean applyIntegrationWorkflowRules(List<IntegrationWorkflowRule> integrationWorkflowRules, VulnerabilityIssue vulnerabilityIssue) {
        if (integrationWorkflowRules == null) return false;
        boolean isAddRemediateData = false;
        integrationWorkflowRules = findMinSeverityRuleToApply(integrationWorkflowRules);

        for (IntegrationWorkflowRule integrationWorkflowRule :  integrationWorkflowRules) {
            String type = integrationWorkflowRule.getType();
            IntegrationWorkflowRuleValue value = integrationWorkflowRule.getValue();

            if (type.equals("securityVulnerabilitySeverity")) {
                String alertSeverity = vulnerabilityIssue.getVulnerabilityDetails().getSeverity();
                String ruleSeverity = value.getSeverity();
                String action = integrationWorkflowRule.getAction();

                // A critical issue passes any severity rule. A high issue fails only against
                // CRITICAL. A medium issue passes against MEDIUM or LOW. A low issue passes only
                // against LOW. For example, a HIGH rule with a "medium" issue gives false.
                if (alertSeverity.equals("critical") && action.equals("generateFixPR")) {
                    isAddRemediateData = true;

                } else if (alertSeverity.equals("high")) {
                    if (!ruleSeverity.equals("CRITICAL") && action.equals("generateFixPR")) {
                        isAddRemediateData = true;

                    }
                } else if (alertSeverity.equals("medium")) {
                    if (!ruleSeverity.equals("CRITICAL") && !ruleSeverity.equals("HIGH") && action.equals("generateFixPR")) {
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
                // The score string is parsed here, and the bounds are inclusive. For example,
                // "7.5" with bounds 7.0–10.0 passes. A non-numeric score throws
                // NumberFormatException, which is not caught at this point.
                String alertScore = vulnerabilityIssue.getScore().getScore();
                Double comparableAlertScore = Double.parseDouble(alertScore);
                String action = integrationWorkflowRule.getAction();
                Double fromScore = value.getFromScore();
                Double toScore = value.getToScore();

                if ((comparableAlertScore >= fromScore) && (comparableAlertScore <= toScore) && action.equals("generateFixPR")) {
                    isAddRemediateData = true;
                }
            } else {
                continue;
            }
            // Reached only after a rule has been evaluated, so later rules are ignored.
            break;

        }
        return isAddRemediateData;
    }

    /**
     * Returns the list unchanged when it has at most one rule or contains any rule that is not a
     * severity rule. Otherwise it returns the single rule with the lowest severity present, in the
     * order LOW, MEDIUM, HIGH, CRITICAL; for a repeated severity, the last such rule wins.
     */
    private static List<IntegrationWorkflowRule> findMinSeverityRuleToApply(List<IntegrationWorkflowRule> integrationWorkflowRules) {
        if(integrationWorkflowRules.size() <= 1) {
            return integrationWorkflowRules;
        }

        Map<String, IntegrationWorkflowRule> severityToRuleMap = new HashMap<>();

        for (IntegrationWorkflowRule rule : integrationWorkflowRules) {
            String type = rule.getType();
            IntegrationWorkflowRuleValue value = rule.getValue();

            if(type.equals("securityVulnerabilitySeverity")) {
                String ruleSeverity = value.getSeverity();

                severityToRuleMap.put(ruleSeverity, rule);
            } else {
                return integrationWorkflowRules;
            }
        }

        // Return only the min severity rule
        if(severityToRuleMap.get("LOW") != null) {
            return Collections.singletonList(severityToRuleMap.get("LOW"));
        }else if(severityToRuleMap.get("MEDIUM") != null) {
            return Collections.singletonList(severityToRuleMap.get("MEDIUM"));
        } else if(severityToRuleMap.get("HIGH") != null) {
            return Collections.singletonList(severityToRuleMap.get("HIGH"));
        }

        return Collections.singletonList(severityToRuleMap.get("CRITICAL"));
    }
}
