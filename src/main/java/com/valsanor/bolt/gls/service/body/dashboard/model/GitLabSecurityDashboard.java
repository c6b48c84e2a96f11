/*
 * Turns scan alerts into report entries. A caller builds the dashboard with a report version, then
 * calls fromAlerts, which appends one Vulnerability per qualifying alert; a second call adds to
 * the same list. Each entry is assembled from the nested value types Scanner, ReportLocation,
 * Dependency, DependencyPackage, Identifier and Link. None of these has accessors, so their data
 * only leaves the object through reflective serialization. Every entry gets the same category,
 * scanner and confidence.
 */
package com.valsanor.bolt.gls.service.body.dashboard.model;

import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A dependency scanning report in the GitLab security report format, built from the vulnerability
 * alerts of a scan. The dependency's "package" member is called packageName here because package
 * is a Java keyword; the service renames it when it serializes the report.
 */
public class GitLabSecurityDashboard {

    private static final String CATEGORY = "dependency_scanning";
    private static final String SCANNER_ID = "lorlerix";
    private static final String SCANNER_NAME = "LorleRix";

    /**
     * The report format version as passed to the constructor; it is written out as given and never
     * checked.
     */
    private String version;
    private List<Vulnerability> vulnerabilities = new ArrayList<>();
    private List<Object> remediations = new ArrayList<>();

    public GitLabSecurityDashboard(String version) {
        this.version = version;
    }

    /**
     * Adds one report vulnerability per alert that carries a vulnerability.
     */
    public void fromAlerts(List<Alert> alerts) {
        // A null list adds nothing, and entries already collected stay in place.
        if (alerts == null) {
            return;
        }
        for (Alert alert : alerts) {
            VulnerabilityAlert vulnerabilityAlert = alert.getVulnerabilityAlert();
            // Alerts with no vulnerability data are skipped, so the report can hold fewer entries
            // than there were alerts.
            if (vulnerabilityAlert == null) {
                continue;
            }
            Library library = alert.getLibrary();
            // Prefers the artifact id and falls back to the file name when the id is blank:
            // artifactId "" and filename "demo-lib-1.0.jar" give "demo-lib-1.0.jar". With no
            // library, the name, version and file all stay null.
            String libraryName = library == null ? null : (StringUtils.isNotBlank(library.getArtifactId()) ? library.getArtifactId() : library.getFilename());
            String libraryVersion = library == null ? null : library.getVersionId();
            String file = library == null ? null : library.getFilename();
            // When the first location has a non-blank dependency file, it replaces the file name
            // as the reported file; later locations are never looked at.
            if (library != null && library.getLocations() != null && !library.getLocations().isEmpty()
                    && StringUtils.isNotBlank(library.getLocations().get(0).getDependencyFile())) {
                file = library.getLocations().get(0).getDependencyFile();
            }

            Vulnerability vulnerability = new Vulnerability();
            vulnerability.category = CATEGORY;
            vulnerability.name = vulnerabilityAlert.getName();
            // With a null library, the message ends in "in null".
            vulnerability.message = vulnerabilityAlert.getName() + " in " + libraryName;
            vulnerability.description = vulnerabilityAlert.getDescription();
            // Joins file, library name and vulnerability name with colons, for example
            // "pom.xml:demo-lib:CVE-2020-1234". A null part becomes the text "null".
            vulnerability.cve = file + ":" + libraryName + ":" + vulnerabilityAlert.getName();
            vulnerability.severity = toReportSeverity(vulnerabilityAlert.getSeverity());
            vulnerability.confidence = "Confirmed";
            // solution stays null when the alert has no top fix.
            if (vulnerabilityAlert.getTopFix() != null) {
                vulnerability.solution = vulnerabilityAlert.getTopFix().getFixResolution();
            }
            vulnerability.scanner = new Scanner(SCANNER_ID, SCANNER_NAME);
            vulnerability.location = new ReportLocation(file, new Dependency(new DependencyPackage(libraryName), libraryVersion));
            // Every entry gets exactly one identifier, even when the name is null. A link is added
            // only when the URL is non-blank.
            vulnerability.identifiers.add(new Identifier(vulnerabilityAlert.getName(), vulnerabilityAlert.getUrl()));
            if (StringUtils.isNotBlank(vulnerabilityAlert.getUrl())) {
                vulnerability.links.add(new Link(vulnerabilityAlert.getUrl()));
            }
            vulnerabilities.add(vulnerability);
        }
    }

    /**
     * The report takes Info, Unknown, Low, Medium, High or Critical.
     */
    private static String toReportSeverity(String severity) {
        // A null or blank severity maps to "Unknown".
        if (StringUtils.isBlank(severity)) {
            return "Unknown";
        }
        // Trims, lowercases, then capitalizes the first letter, so " HIGH " gives "High". A value
        // outside the report's list is reshaped the same way and not mapped, so "moderate" gives
        // "Moderate".
        String lower = severity.trim().toLowerCase();
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * One report entry. fromAlerts writes its private fields directly because the class is nested.
     * identifiers and links start empty, so adding to them needs no null check.
     */
    public static class Vulnerability {
        private String category;
        private String name;
        private String message;
        private String description;
        private String cve;
        private String severity;
        private String confidence;
        private String solution;
        private Scanner scanner;
        private ReportLocation location;
        private List<Identifier> identifiers = new ArrayList<>();
        private List<Link> links = new ArrayList<>();
    }

    public static class Scanner {
        private String id;
        private String name;

        public Scanner(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class ReportLocation {
        private String file;
        private Dependency dependency;

        public ReportLocation(String file, Dependency dependency) {
            this.file = file;
            this.dependency = dependency;
        }
    }

    public static class Dependency {
        private DependencyPackage packageName;
        private String version;

        public Dependency(DependencyPackage packageName, String version) {
            this.packageName = packageName;
            this.version = version;
        }
    }

    public static class DependencyPackage {
        private String name;

        public DependencyPackage(String name) {
            this.name = name;
        }
    }

    public static class Identifier {
        private String type;
        private String name;
        private String value;
        private String url;

        public Identifier(String name, String url) {
            // The type is "cve" only for names that start with the exact, case-sensitive prefix
            // "CVE-". Any other name, null included, gets the scanner's own type string. Both name
            // and value hold the alert name.
            this.type = name != null && name.startsWith("CVE-") ? "cve" : "lorlerix";
            this.name = name;
            this.value = name;
            this.url = url;
        }
    }

    public static class Link {
        private String url;

        public Link(String url) {
            this.url = url;
        }
    }
}
