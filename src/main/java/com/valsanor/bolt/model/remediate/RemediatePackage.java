/*
 * Describes one dependency package: its type, group, name and version, the files it appears in,
 * whether it is transitive or binary, its dependency tree, a minimum fix version, and
 * vulnerability data for its current, suggested and latest versions. The constructor sets only the
 * type, group, name, version and transitive flag and creates an empty path set; everything else
 * starts null or false and is filled through setters.
 */
package com.valsanor.bolt.model.remediate;

import com.valsanor.bolt.model.ws.suggestedFix.RmdVersionVulnerabilities;

import java.util.LinkedHashSet;
import java.util.Set;

public class RemediatePackage {
    private String packageType;
    private String groupId;
    private String packageName;
    private String packageVersion;
    /**
     * A LinkedHashSet keeps each path once, in the order it was added; there is no setter, so
     * callers add paths through getPackageFilePaths().
     */
    private Set<String> packageFilePaths;
    private boolean isTransitiveDependency;
    private String dependencyTree;
    /**
     * Set independently of minimumFixVersion; no setter keeps the flag and the version string in
     * step, so callers have to update both.
     */
    private boolean isMinimumFixVersionAvailable;
    private String minimumFixVersion;
    /**
     * The explicit false matches Java's default, and the constructor never changes it.
     */
    private boolean isBinary = false;
    /**
     * These three start null and are assigned only by their setters, so readers must handle null.
     */
    private RmdVersionVulnerabilities currentVersionVulnerabilities;
    private RmdVersionVulnerabilities suggestedVersionVulnerabilities;
    private RmdVersionVulnerabilities latestVersionVulnerabilities;

    /**
     * No argument is checked, so null values are stored as given; the parameters come in the order
     * type, group, name, version.
     */
    public RemediatePackage(String packageType, String groupId, String packageName, String packageVersion, boolean isTransitiveDependency) {
        this.packageType = packageType;
        this.packageName = packageName;
        this.groupId = groupId;
        this.packageVersion = packageVersion;
        this.isTransitiveDependency = isTransitiveDependency;
        this.packageFilePaths = new LinkedHashSet<>();
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public boolean isTransitiveDependency() {
        return isTransitiveDependency;
    }

    public void setTransitiveDependency(boolean transitiveDependency) {
        isTransitiveDependency = transitiveDependency;
    }

    public String getDependencyTree() {
        return dependencyTree;
    }

    public void setDependencyTree(String dependencyTree) {
        this.dependencyTree = dependencyTree;
    }

    public boolean isMinimumFixVersionAvailable() {
        return isMinimumFixVersionAvailable;
    }

    public void setMinimumFixVersionAvailable(boolean minimumFixVersionAvailable) {
        isMinimumFixVersionAvailable = minimumFixVersionAvailable;
    }

    public String getMinimumFixVersion() {
        return minimumFixVersion;
    }

    public void setMinimumFixVersion(String minimumFixVersion) {
        this.minimumFixVersion = minimumFixVersion;
    }

    /**
     * Returns the live set, not a copy, so additions through it change this package.
     */
    public Set<String> getPackageFilePaths() {
        return packageFilePaths;
    }

    public boolean isBinary() {
        return isBinary;
    }

    public void setBinary(boolean binary) {
        isBinary = binary;
    }

    public RmdVersionVulnerabilities getCurrentVersionVulnerabilities() {
        return currentVersionVulnerabilities;
    }

    public void setCurrentVersionVulnerabilities(RmdVersionVulnerabilities currentVersionVulnerabilities) {
        this.currentVersionVulnerabilities = currentVersionVulnerabilities;
    }

    public RmdVersionVulnerabilities getLatestVersionVulnerabilities() {
        return latestVersionVulnerabilities;
    }

    public void setLatestVersionVulnerabilities(RmdVersionVulnerabilities latestVersionVulnerabilities) {
        this.latestVersionVulnerabilities = latestVersionVulnerabilities;
    }

    public RmdVersionVulnerabilities getSuggestedVersionVulnerabilities() {
        return suggestedVersionVulnerabilities;
    }

    public void setSuggestedVersionVulnerabilities(RmdVersionVulnerabilities suggestedVersionVulnerabilities) {
        this.suggestedVersionVulnerabilities = suggestedVersionVulnerabilities;
    }
}
