/*
 * Turns a scanned Library into an issue entry for one package: its name, type, version and
 * coordinates, its path, the dependency file that declares it, its dependency tree and an optional
 * fix. The constructor derives the coordinates from the library type. Maven-style artifacts are
 * split into group and artifact, and for any other type the group id is used as the package name.
 * Setters then allow any of these fields to be replaced.
 */
package com.valsanor.bolt.model.scan.results.issues;

import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssuePackageFix;
import com.valsanor.bolt.model.ws.Library;

import java.util.ArrayList;
import java.util.List;

public class IssuePackage extends IssueLibrary {

    private String path;
    private String dependencyFilePath;
    private List<Library> dependencyTree;
    private String type;
    private String version;
    private String packageName;
    private String groupId;
    private boolean isMaven;
    private VulnerabilityIssuePackageFix fix;

    public IssuePackage(Library library, String libPath, String dependencyFilePath, List<Library> dependencyTree, VulnerabilityIssuePackageFix fix) {
        super(library);
        super.setName(library.getFilename());
        this.type = library.getType();
        this.version = library.getVersionId();
        // The library type must be non-null, since equalsIgnoreCase is called on it. For "java" or
        // "maven_artifact" in any case, groupId gets the group and packageName gets the artifact
        // id. Any other type, for example "npm", puts the group id into packageName and leaves
        // groupId null.
        if (library.getType().equalsIgnoreCase("java") || library.getType().equalsIgnoreCase("MAVEN_ARTIFACT")) {
            this.groupId = library.getGroupId();
            this.packageName = library.getArtifactId();
            this.isMaven = true;
        } else {
            this.packageName = library.getGroupId();
            this.isMaven = false;
        }
        // The tree is copied into a new list, so later changes to the caller's list do not reach
        // this issue. A null tree yields an empty list.
        this.dependencyTree = new ArrayList<>();
        this.path = libPath;
        this.dependencyFilePath = dependencyFilePath;
        if (dependencyTree != null) {
            this.dependencyTree.addAll(dependencyTree);
        }
        this.fix = fix;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDependencyFilePath() {
        return dependencyFilePath;
    }

    public void setDependencyFilePath(String dependencyFilePath) {
        this.dependencyFilePath = dependencyFilePath;
    }

    public List<Library> getDependencyTree() {
        return dependencyTree;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isMaven() {
        return isMaven;
    }

    public void setMaven(boolean maven) {
        isMaven = maven;
    }

    /**
     * Unlike the constructor, this stores the given list itself, including null.
     */
    public void setDependencyTree(List<Library> dependencyTree) {
        this.dependencyTree = dependencyTree;
    }

    public VulnerabilityIssuePackageFix getFix() {
        return fix;
    }

    public void setFix(VulnerabilityIssuePackageFix fix) {
        this.fix = fix;
    }
}
